package fuck_you;

public abstract interface Listener
{
    public abstract void onResult(Result paramResult);

    public abstract void onStart();

    public abstract void onDone();

    public abstract void onStatus(String paramString);

    public abstract void onError(Exception paramException);
}
