package fuck_you;

/**
 * Holds only a static method and no instance state.
 */
final class ClassNameResolver
{
    // Nothing hands this a table of other names, so a class is looked up under its own.
    static String mapName(String name)
    {
        return name;
    }
}
