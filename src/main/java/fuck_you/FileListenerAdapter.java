/*
 * Gives every FileListener callback an empty body, so a subclass overrides only the events it
 * handles and silently ignores the rest.
 */
package fuck_you;

import java.io.File;

/**
 * Unhandled events fall through to these no-op methods; nothing is recorded or rethrown.
 */
public class FileListenerAdapter
        implements FileListener
{
    @Override
    public void onRecordAdded(Change record) {}

    @Override
    public void onCreated(File file) {}

    @Override
    public void onDeleted(File file) {}

    @Override
    public void onModified(File file) {}

    @Override
    public void onRenamed(File file) {}

    @Override
    public void onMoved(File file) {}

    @Override
    public void onCopied(File file) {}

    @Override
    public void onRecordRemoved(Change record) {}
}
