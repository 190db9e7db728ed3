/*
 * Callback contract that receives one call per kind of file event, each with the affected File,
 * plus calls when a Change record is added or removed.
 */
package fuck_you;

import java.io.File;

public interface FileListener
{
    void onRecordAdded(Change record);

    void onCreated(File file);

    void onDeleted(File file);

    void onModified(File file);

    void onRenamed(File file);

    void onMoved(File file);

    void onCopied(File file);

    void onRecordRemoved(Change record);
}
