/*
 * Tests that ClassLoaderObjectInputStream looks up a stream's classes in the loader it is given. A
 * recording loader notes every class name it is asked for and then delegates to the test's loader.
 * write serializes with a plain ObjectOutputStream, and read deserializes through the stream under
 * test. One test round-trips a FileNode, a primitive class and a proxy; the other edits a class
 * name inside the raw bytes so that no loader can find it.
 */
package fuck_you;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import org.junit.jupiter.api.Test;

class ClassLoaderObjectInputStreamTest
{
    /**
     * The handler must be serializable so the proxy can be written, and it returns "answer" for
     * every call, get included.
     */
    static class Answer implements InvocationHandler, Serializable
    {
        @Override
        public Object invoke(Object proxy, Method method, Object[] args)
        {
            return "answer";
        }
    }

    /**
     * A serializable type with no fields, whose name is renamed in the raw stream.
     */
    static class Missing implements Serializable {}

    private final List<String> asked = new ArrayList<>();
    /**
     * Defining the loader as a child of the test's loader lets loading succeed while every
     * requested name is still recorded.
     */
    private final ClassLoader loader = new ClassLoader(getClass().getClassLoader())
    {
        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException
        {
            asked.add(name);
            return super.loadClass(name, resolve);
        }
    };

    private static byte[] write(Object object) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        }
        return bytes.toByteArray();
    }

    private Object read(byte[] bytes) throws Exception
    {
        try (ClassLoaderObjectInputStream in = new ClassLoaderObjectInputStream(loader, new ByteArrayInputStream(bytes))) {
            return in.readObject();
        }
    }

    @Test
    void resolvesClassesAndProxiesInTheGivenLoader() throws Exception
    {
        // The proxy is defined in the recording loader, so reading it back needs Supplier from
        // that loader.
        Object proxy = Proxy.newProxyInstance(loader, new Class<?>[] { Supplier.class }, new Answer());
        // A loader cannot load primitive names such as int, so this checks that int.class comes
        // back as the same object.
        Object[] back = (Object[]) read(write(new Object[] { new FileNode(new File("a.txt")), int.class, proxy }));

        assertEquals("a.txt", ((FileNode) back[0]).getName());
        assertSame(int.class, back[1]);
        assertEquals("answer", ((Supplier<?>) back[2]).get());
        // These names show that both the FileNode and the proxy interface went through the given
        // loader.
        assertTrue(asked.contains(FileNode.class.getName()));
        assertTrue(asked.contains(Supplier.class.getName()));
    }

    @Test
    void classThatNoLoaderFindsIsNotFound() throws Exception
    {
        // ISO-8859-1 maps each byte to one char and back, so the text round trip keeps every byte
        // unchanged.
        String stream = new String(write(new Missing()), StandardCharsets.ISO_8859_1);
        // "$Missing" and "$Nowhere" are both 8 characters, so the length prefix for the class name
        // in the stream stays valid.
        byte[] renamed = stream.replace("$Missing", "$Nowhere").getBytes(StandardCharsets.ISO_8859_1);

        assertThrows(ClassNotFoundException.class, () -> read(renamed));
    }
}
