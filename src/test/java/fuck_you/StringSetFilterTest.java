/*
 * Checks that a filter built from "a" and "b" accepts both of them and rejects "c", a string it
 * was not given.
 */
package fuck_you;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class StringSetFilterTest
{
    @Test
    void acceptsOnlyItsStrings()
    {
        StringSetFilter filter = new StringSetFilter(new String[] { "a", "b" });

        assertTrue(filter.accept("a"));
        assertTrue(filter.accept("b"));
        assertFalse(filter.accept("c"));
    }
}
