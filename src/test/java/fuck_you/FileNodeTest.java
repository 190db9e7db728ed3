/*
 * Tests FileNode.refresh on a real file in a temporary folder: it returns true when the file's
 * data has changed since the last call and false when nothing has changed. verbose is a static
 * flag shared by all nodes, so it is switched off after each test to keep it from leaking into the
 * next.
 */
package fuck_you;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileNodeTest
{
    @TempDir
    Path folder;

    @AfterEach
    void quiet()
    {
        FileNode.verbose = false;
    }

    @Test
    void refreshReportsOnlyChanges() throws Exception
    {
        File file = Files.writeString(folder.resolve("a.txt"), "abc").toFile();
        FileNode node = new FileNode(file);

        // The first refresh counts as a change and fills in the name and length.
        assertTrue(node.refresh(file));
        assertEquals("a.txt", node.getName());
        assertEquals(3, node.getLength());
        assertFalse(node.refresh(file));

        // Appending "de" to "abc" grows the file from 3 to 5 bytes.
        Files.writeString(file.toPath(), "de", StandardOpenOption.APPEND);
        assertTrue(node.refresh(file));
        assertEquals(5, node.getLength());
    }

    @Test
    void refreshAfterDeletionWhileVerbose() throws Exception
    {
        File file = Files.writeString(folder.resolve("b.txt"), "abc").toFile();
        FileNode node = new FileNode(file);
        FileNode.verbose = true;
        node.refresh(file);
        Files.delete(file.toPath());

        // Deleting the file counts as a change, and the node then reports that the file does not
        // exist and has length 0.
        assertTrue(node.refresh(file));
        assertFalse(node.isExists());
        assertEquals(0, node.getLength());
        assertFalse(node.refresh(file));
    }
}
