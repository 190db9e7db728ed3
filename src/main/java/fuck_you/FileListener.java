package fuck_you;

import java.io.File;

public abstract interface FileListener
{
    public abstract void onRecordAdded(Change paramChange);

    public abstract void onCreated(File paramFile);

    public abstract void onDeleted(File paramFile);

    public abstract void onModified(File paramFile);

    public abstract void onRenamed(File paramFile);

    public abstract void onMoved(File paramFile);

    public abstract void onCopied(File paramFile);

    public abstract void onRecordRemoved(Change paramChange);
}
