/*
 * Checks that NegatingFileFilter gives the opposite answer of its wrapped filter for both accept
 * forms, names the wrapped filter in its toString, and throws IllegalArgumentException for a null
 * filter.
 */
package fuck_you;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import org.junit.jupiter.api.Test;

class NegatingFileFilterTest
{
    // Accepts only names that start with "keep".
    static class KeepFilter extends FileFilterBase
    {
        @Override
        public boolean accept(File file)
        {
            return file.getName().startsWith("keep");
        }

        @Override
        public boolean accept(File dir, String name)
        {
            return name.startsWith("keep");
        }
    }

    @Test
    void answersTheOppositeOfTheWrappedFilter()
    {
        KeepFilter wrapped = new KeepFilter();
        NegatingFileFilter filter = new NegatingFileFilter(wrapped);

        // KeepFilter accepts "keep.txt", so the negated filter refuses it, and the opposite holds
        // for "drop.txt".
        assertFalse(filter.accept(new File("keep.txt")));
        assertTrue(filter.accept(new File("drop.txt")));
        // The name form looks only at the name, so the directory "." does not affect the answer.
        assertFalse(filter.accept(new File("."), "keep.txt"));
        assertTrue(filter.accept(new File("."), "drop.txt"));
        assertTrue(filter.toString().contains(wrapped.toString()));
    }

    @Test
    void refusesNullFilter()
    {
        assertThrows(IllegalArgumentException.class, () -> new NegatingFileFilter(null));
    }
}
