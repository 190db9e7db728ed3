/*
 * Abstract filter that leaves both accept forms to its subclasses.
 */
package fuck_you;

public abstract class FileFilterBase implements WrappedFilter {}
