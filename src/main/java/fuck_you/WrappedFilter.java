/*
 * Combines FileFilter and FilenameFilter so one object can filter by File or by directory and
 * name.
 */
package fuck_you;

import java.io.FileFilter;
import java.io.FilenameFilter;

public interface WrappedFilter extends FileFilter, FilenameFilter {}
