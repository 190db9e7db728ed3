/*
 * Single-method predicate that decides whether a given string is accepted.
 */
package fuck_you;

public interface StringFilter
{
    boolean accept(String string);
}
