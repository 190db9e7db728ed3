package fuck_you;

public abstract interface StringFilter
{
    public abstract boolean accept(String paramString);
}
