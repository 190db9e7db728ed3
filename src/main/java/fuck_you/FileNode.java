/*
 * Keeps one file's last-seen state as a node in a parent/children tree: existence, directory flag,
 * modification time, length and name. refresh re-reads that state from a File and reports whether
 * it changed. Name and length reads and writes, and a static counter bumped during refresh, go
 * through dynamically linked call sites rather than direct field access. Each call site is built
 * on first use by InvokeBootstrap.bootstrap and cached in a slot of CallSiteLinkage.cells, and a
 * failed link is cached so later calls rethrow the same LinkageError.
 */
package fuck_you;

import java.io.File;
import java.io.Serializable;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class FileNode
        implements Serializable
{
    private static final long serialVersionUID = -2505664948818681153L;
    /**
     * Shared zero-length array that getChildren returns when no children were set, so callers
     * never get null.
     */
    final static FileNode[] EMPTY_CHILDREN = new FileNode[0];
    /**
     * Null for a root node; getDepth counts the hops from here up to that root.
     */
    private final FileNode parent;
    /**
     * Stays null until setChildren is called; addChild does not put new nodes here.
     */
    private FileNode[] children;
    private final File file;
    /**
     * No method of this class reads or writes this field directly; name access runs through the
     * linked helpers initName, refreshName, fetchName and storeName.
     */
    private String name;
    private boolean exists;
    private boolean directory;
    private long lastModified;
    /**
     * No method of this class touches this field directly; length access runs through the linked
     * helpers loadLength, storeLength, loadLengthAgain, fetchLength and setLengthLinked.
     */
    private long length;
    public static boolean verbose = false;
    private static int refreshCount;
    /**
     * Message for the IllegalArgumentException thrown when the constructor gets a null file.
     */
    private static final String nullFileMessage = "".intern();

    /**
     * Creates a root node with no parent, so getDepth returns 0 for it.
     */
    public FileNode(File file)
    {
        this(null, file);
    }

    /**
     * The null check runs before any field is set, so no half-built node escapes. exists,
     * directory and lastModified keep their default values until refresh or a setter runs.
     */
    public FileNode(FileNode parent, File file)
    {

        if (file == null) {
            throw new IllegalArgumentException(nullFileMessage);
        }
        this.file = file;
        this.parent = parent;
        // Passes the node and the file's name, with two long constants, to the call site linked in
        // slot 0.
        initName(this, file.getName(), -7921385331149738474L, 50372764144134L);
    }

    /**
     * Reloads state from the given file, which need not be this.file, and returns true if
     * existence, modification time, directory flag or length changed. A missing file gets
     * directory false, time 0 and length 0, and a directory always gets length 0. Example: a
     * 10-byte file that grows to 12 bytes with an unchanged timestamp returns true through the
     * length comparison.
     */
    public boolean refresh(File file)
    {
        long key = 15631918648159L;
        boolean oldExists = this.exists;
        long oldLastModified = this.lastModified;
        boolean oldDirectory = this.directory;
        // Read before storeLength overwrites the value, so the comparison below sees the length
        // from the previous refresh.
        long oldLength = loadLength(this, 5425125380871296070L, key);
        // Decided once, before any state changes, through its own call site with no node argument.
        boolean counting = isCounting(5439081825155615894L, key);
        refreshName(this, file.getName(), 5424785748259223375L, key);
        this.exists = file.exists();
        this.directory = (this.exists ? file.isDirectory() : false);
        this.lastModified = (this.exists ? file.lastModified() : 0L);
        long len = this.exists ? this.directory ? 0L : file.length() : 0L;
        storeLength(this, len, 5425125380871296070L, key);
        // The short-circuit chain stops at the first difference, so later checks, including the
        // linked length reload, are skipped once a change is found.
        boolean result = this.exists != oldExists;
        result = (result) || (this.lastModified != oldLastModified);
        result = (result) || (this.directory != oldDirectory);
        result = (result) || (loadLengthAgain(this, 5425125380871296070L, key) != oldLength);
        // The counter is read, incremented by one here and written back through two separate call
        // sites.
        if (counting) {
            int count = readCount(5423115540975590244L, key);
            count++;
            storeCount(count, 5423115540975590244L, key);
        }
        return result;
    }

    /**
     * The returned node has this node as parent, but it is not added to children; only setChildren
     * changes that array.
     */
    public FileNode addChild(File file)
    {
        return new FileNode(this, file);
    }

    public FileNode getParent()
    {
        return this.parent;
    }

    /**
     * Recurses up the parent chain: the root is 0, its child 1, a grandchild 2.
     */
    public int getDepth()
    {
        return this.parent == null ? 0 : this.parent.getDepth() + 1;
    }

    public FileNode[] getChildren()
    {
        return this.children != null ? this.children : EMPTY_CHILDREN;
    }

    /**
     * Stores the caller's array reference as is, so later edits to that array show through
     * getChildren; passing null brings back the empty-array result.
     */
    public void setChildren(FileNode[] children)
    {
        this.children = children;
    }

    public File getFile()
    {
        return this.file;
    }

    public String getName()
    {
        // The value comes from the call site linked in slot 9, not from a direct read of the name
        // field.
        return fetchName(this, -3770945484330354771L, 91110588468157L);
    }

    public void setName(String name)
    {
        storeName(this, name, 2322874612762598459L, 63727954960427L);
    }

    public long getLastModified()
    {
        return this.lastModified;
    }

    public void setLastModified(long lastModified)
    {
        this.lastModified = lastModified;
    }

    public long getLength()
    {
        // The value comes from the call site linked in slot 11, not from a direct read of the
        // length field.
        return fetchLength(this, 7532531934277154695L, 10030290004126L);
    }

    public void setLength(long length)
    {
        setLengthLinked(this, length, 2956496079723460104L, 124764270045457L);
    }

    public boolean isExists()
    {
        return this.exists;
    }

    public void setExists(boolean exists)
    {
        this.exists = exists;
    }

    public boolean isDirectory()
    {
        return this.directory;
    }

    public void setDirectory(boolean directory)
    {
        this.directory = directory;
    }

    // Lazily links and caches the dynamic call sites used by this class.
    private static final class CallSiteLinkage {
        /**
         * Thirteen slots, one for each linking helper; slot 1 holds the bootstrap MethodHandle
         * that the other helpers pass to site.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<CallSiteLinkage>(13);
        /**
         * keep is called with either a linked object and a null error, or a null value and the
         * linking error.
         */
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) { this.value = value; this.error = error; }

        /**
         * compareAndSet lets only the first thread to fill a slot win; a thread that loses still
         * gets back the winner's cell, so all callers share one call site or one failure.
         */
        static CallSiteLinkage keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new CallSiteLinkage(value, error));
            return cells.get(slot);
        }

        /**
         * Rethrows the cached failure on each call, so a link that failed once keeps failing and
         * is never retried.
         */
        Object get() { if (this.error != null) throw this.error;
            return this.value;
        }

        /**
         * Calls the bootstrap with lookup, name and expected type, then requires a CallSite whose
         * target type equals args[2]. Errors pass through unchanged and any other throwable is
         * wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bsm, Object... args) {
            try {
                Object callSite = bsm.invokeWithArguments(args);
                if (!(callSite instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite)callSite).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return callSite;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap whose first of at least two parameters is a Lookup. Its result is
         * passed through an identity handle for the class in args[2], which casts it to that
         * class.
         */
        static Object constant(MethodHandle bsm, Object... args) {
            try {
                if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class)args[2]).invoke(bsm.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise IllegalAccess, NoSuchMethod and
         * NoSuchField exceptions become the matching Error, and anything else becomes
         * IncompatibleClassChangeError, with the original cause attached.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            if ((error.getCause() instanceof LinkageError))
                return (LinkageError)error.getCause();
            LinkageError failure = new IncompatibleClassChangeError(error.getMessage());
            if ((error instanceof IllegalAccessException))
                failure = new IllegalAccessError(error.getMessage());
            if ((error instanceof NoSuchMethodException))
                failure = new NoSuchMethodError(error.getMessage());
            if ((error instanceof NoSuchFieldException))
                failure = new NoSuchFieldError(error.getMessage());
            failure.initCause(error.getCause() == null ? error : error.getCause());
            return failure; } 
        /**
         * Throws any Throwable without declaring it, because the cast to T is erased; the
         * RuntimeException return type only lets callers write throw pass(t).
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw ((T)t); } 
    }

    /**
     * Links slot 0 on first use, then invokes its target with the node, the name and two long
     * constants; anything the target throws is rethrown unchanged through pass.
     */
    private static void initName(FileNode target, String name, long key0, long key1) { CallSiteLinkage cell = CallSiteLinkage.cells.get(0);
        if (cell == null)
            try {
                // A LinkageError during linking is cached in the slot, so the next call rethrows
                // it instead of linking again.
                cell = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidNodeStringLongLong()), null);
            } catch (LinkageError e)
            {
                cell = CallSiteLinkage.keep(0, null, e);
            }
        try {
            ((CallSite) cell.get()).getTarget().invokeExact(target, name, key0, key1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t); } 
    }

    /**
     * Resolves InvokeBootstrap.bootstrap once as a static handle of type (Lookup, String,
     * MethodType) returning CallSite and caches it in slot 1. Reflective failures are converted by
     * failure before they are cached.
     */
    private static MethodHandle bootstrapHandle() { CallSiteLinkage cell = CallSiteLinkage.cells.get(1);
        if (cell == null)
        {
            try { cell = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(InvokeBootstrap.class, "bootstrap", lookupType()), null);
            } catch (ReflectiveOperationException e) {
                cell = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e)
            {
                cell = CallSiteLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle)cell.get(); }

    /**
     * findStatic checks the bootstrap against this type; a mismatch becomes NoSuchMethodError
     * through failure.
     */
    private static MethodType lookupType()
    {
        Class[] args = new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(CallSite.class, args);
    }

    /**
     * Target type for slots 0, 4 and 10; site rejects a call site whose target type differs.
     */
    private static MethodType voidNodeStringLongLong() {
        Class[] args = new Class[] { FileNode.class, String.class, long.class, long.class };
        return MethodType.methodType(Void.TYPE, args);
    }

    /**
     * Same linking pattern on slot 2, with a long result computed from the node and two constants.
     */
    private static long loadLength(FileNode target, long key0, long key1) { CallSiteLinkage cell = CallSiteLinkage.cells.get(2);
        if (cell == null)
            try {
                cell = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", longNodeLongLong()), null);
            } catch (LinkageError e)
            {
                cell = CallSiteLinkage.keep(2, null, e);
            }
        try {
            // invokeExact needs the call's static type to match the target exactly, so the (long)
            // cast is part of the call's signature.
            return (long) ((CallSite) cell.get()).getTarget().invokeExact(target, key0, key1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t); } 
    }

    /**
     * Target type shared by slots 2, 6 and 11.
     */
    private static MethodType longNodeLongLong() {
        Class[] args = new Class[] { FileNode.class, long.class, long.class };
        return MethodType.methodType(Long.TYPE, args);
    }

    /**
     * Slot 3; the target gets only the two constants, no node, and returns a boolean.
     */
    private static boolean isCounting(long key0, long key1) { CallSiteLinkage cell = CallSiteLinkage.cells.get(3);
        if (cell == null)
            try {
                cell = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanLongLong()), null);
            } catch (LinkageError e)
            {
                cell = CallSiteLinkage.keep(3, null, e);
            }
        try {
            return (boolean) ((CallSite) cell.get()).getTarget().invokeExact(key0, key1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t); } 
    }

    private static MethodType booleanLongLong() {
        Class[] args = new Class[] { long.class, long.class };
        return MethodType.methodType(Boolean.TYPE, args);
    }

    /**
     * Slot 4, with the same signature as initName but a separate cached call site.
     */
    private static void refreshName(FileNode target, String name, long key0, long key1) { CallSiteLinkage cell = CallSiteLinkage.cells.get(4);
        if (cell == null)
            try {
                cell = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidNodeStringLongLong()), null);
            } catch (LinkageError e)
            {
                cell = CallSiteLinkage.keep(4, null, e);
            }
        try {
            ((CallSite) cell.get()).getTarget().invokeExact(target, name, key0, key1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t); } 
    }

    /**
     * Slot 5; the target gets the node, the new length and two constants.
     */
    private static void storeLength(FileNode target, long length, long key0, long key1) { CallSiteLinkage cell = CallSiteLinkage.cells.get(5);
        if (cell == null)
            try {
                cell = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidNodeLongLongLong()), null);
            } catch (LinkageError e)
            {
                cell = CallSiteLinkage.keep(5, null, e);
            }
        try {
            ((CallSite) cell.get()).getTarget().invokeExact(target, length, key0, key1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t); } 
    }

    /**
     * Target type shared by slots 5 and 12.
     */
    private static MethodType voidNodeLongLongLong() {
        Class[] args = new Class[] { FileNode.class, long.class, long.class, long.class };
        return MethodType.methodType(Void.TYPE, args);
    }

    /**
     * Uses slot 6, separate from loadLength's slot 2, so the post-update read in refresh has its
     * own call site even though the signature and constants are the same.
     */
    private static long loadLengthAgain(FileNode target, long key0, long key1) { CallSiteLinkage cell = CallSiteLinkage.cells.get(6);
        if (cell == null)
            try {
                cell = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", longNodeLongLong()), null);
            } catch (LinkageError e)
            {
                cell = CallSiteLinkage.keep(6, null, e);
            }
        try {
            return (long) ((CallSite) cell.get()).getTarget().invokeExact(target, key0, key1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t); } 
    }

    /**
     * Slot 7; the target takes two constants and returns an int.
     */
    private static int readCount(long key0, long key1) { CallSiteLinkage cell = CallSiteLinkage.cells.get(7);
        if (cell == null)
            try {
                cell = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intLongLong()), null);
            } catch (LinkageError e)
            {
                cell = CallSiteLinkage.keep(7, null, e);
            }
        try {
            return (int) ((CallSite) cell.get()).getTarget().invokeExact(key0, key1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t); } 
    }

    private static MethodType intLongLong() {
        Class[] args = new Class[] { long.class, long.class };
        return MethodType.methodType(Integer.TYPE, args);
    }

    /**
     * Slot 8; the target takes the new count and two constants.
     */
    private static void storeCount(int count, long key0, long key1) { CallSiteLinkage cell = CallSiteLinkage.cells.get(8);
        if (cell == null)
            try {
                cell = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidIntLongLong()), null);
            } catch (LinkageError e)
            {
                cell = CallSiteLinkage.keep(8, null, e);
            }
        try {
            ((CallSite) cell.get()).getTarget().invokeExact(count, key0, key1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t); } 
    }

    private static MethodType voidIntLongLong() {
        Class[] args = new Class[] { Integer.TYPE, long.class, long.class };
        return MethodType.methodType(Void.TYPE, args);
    }

    /**
     * Slot 9; the target returns a String for the node.
     */
    private static String fetchName(FileNode target, long key0, long key1) { CallSiteLinkage cell = CallSiteLinkage.cells.get(9);
        if (cell == null)
            try {
                cell = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringNodeLongLong()), null);
            } catch (LinkageError e)
            {
                cell = CallSiteLinkage.keep(9, null, e);
            }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(target, key0, key1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t); } 
    }

    private static MethodType stringNodeLongLong() {
        Class[] args = new Class[] { FileNode.class, long.class, long.class };
        return MethodType.methodType(String.class, args);
    }

    /**
     * Slot 10, with the same signature as initName and refreshName but its own call site.
     */
    private static void storeName(FileNode target, String name, long key0, long key1) { CallSiteLinkage cell = CallSiteLinkage.cells.get(10);
        if (cell == null)
            try {
                cell = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidNodeStringLongLong()), null);
            } catch (LinkageError e)
            {
                cell = CallSiteLinkage.keep(10, null, e);
            }
        try {
            ((CallSite) cell.get()).getTarget().invokeExact(target, name, key0, key1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t); } 
    }

    /**
     * Slot 11, linked separately from slots 2 and 6 although the target type is the same.
     */
    private static long fetchLength(FileNode target, long key0, long key1) { CallSiteLinkage cell = CallSiteLinkage.cells.get(11);
        if (cell == null)
            try {
                cell = CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", longNodeLongLong()), null);
            } catch (LinkageError e)
            {
                cell = CallSiteLinkage.keep(11, null, e);
            }
        try {
            return (long) ((CallSite) cell.get()).getTarget().invokeExact(target, key0, key1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t); } 
    }

    /**
     * Slot 12; reuses the target type of storeLength but links its own call site.
     */
    private static void setLengthLinked(FileNode target, long length, long key0, long key1) { CallSiteLinkage cell = CallSiteLinkage.cells.get(12);
        if (cell == null)
            try {
                cell = CallSiteLinkage.keep(12, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidNodeLongLongLong()), null);
            } catch (LinkageError e)
            {
                cell = CallSiteLinkage.keep(12, null, e);
            }
        try {
            ((CallSite) cell.get()).getTarget().invokeExact(target, length, key0, key1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t); } 
    }
}
