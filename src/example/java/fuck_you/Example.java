/*
 * Builds a FileNode tree for one folder and prints each kept file's name, length and SHA-256 hash.
 * A StringSetFilter of the names is adapted into a FileFilterBase and inverted by
 * NegatingFileFilter, and the result decides which files get a child node. Each file is read whole
 * and fed through a DigestSink. The finished tree is serialized to memory with ObjectOutputStream
 * and read back through ClassLoaderObjectInputStream using this class's loader.
 */
package fuck_you;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

// Lists a folder's files less the named ones, with length and SHA-256, then reads the snapshot back.
public class Example
{
    public static void main(String[] args) throws Exception
    {
        File folder = new File(args[0]);
        // Every argument after the folder path is a name to leave out; with only the folder given,
        // the name set is empty.
        StringSetFilter named = new StringSetFilter(Arrays.copyOfRange(args, 1, args.length));
        // The inner filter says yes when a name is in the set, and the negation turns that into
        // yes only for unlisted names, so "Example a.txt" skips a.txt.
        NegatingFileFilter unnamed = new NegatingFileFilter(new FileFilterBase()
        {
            @Override
            public boolean accept(File file)
            {
                return named.accept(file.getName());
            }

            @Override
            public boolean accept(File dir, String name)
            {
                return named.accept(name);
            }
        });

        FileNode root = new FileNode(folder);
        root.refresh(folder);
        List<FileNode> kept = new ArrayList<>();
        // File.listFiles returns null when the path is not a readable directory, and this loop
        // would then throw NullPointerException.
        for (File file : folder.listFiles()) {
            // Directories and other entries that are not regular files are skipped before the name
            // test.
            if (!file.isFile() || !unnamed.accept(file)) {
                continue;
            }
            FileNode node = root.addChild(file);
            node.refresh(file);
            kept.add(node);
            // A fresh digest for each file keeps one file's bytes out of the next file's hash.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = Files.readAllBytes(file.toPath());
            new DigestSink(digest).writeBytes(bytes, 0, bytes.length);
            System.out.println(node.getName() + " " + node.getLength() + " " + HexFormat.of().formatHex(digest.digest()));
        }
        root.setChildren(kept.toArray(new FileNode[0]));

        // The round trip goes only through memory, so nothing is left on disk.
        ByteArrayOutputStream snapshot = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(snapshot)) {
            out.writeObject(root);
        }
        // Classes named in the snapshot, FileNode among them, are resolved through this class's
        // own loader.
        try (ClassLoaderObjectInputStream in = new ClassLoaderObjectInputStream(Example.class.getClassLoader(),
                new ByteArrayInputStream(snapshot.toByteArray()))) {
            FileNode back = (FileNode) in.readObject();
            System.out.println("read back " + back.getName() + ":");
            for (FileNode child : back.getChildren()) {
                System.out.println("  " + child.getName() + " " + child.getLength());
            }
        }
    }
}
