/*
 * Wraps another filter and reports the opposite of its answer, both for a single File and for a
 * directory plus a name. Each accept method calls a static helper that, on first use, resolves a
 * bootstrap method, asks it for a CallSite of a fixed method type, and stores that site in one
 * slot of a shared three-slot atomic array. Later calls reuse the slot and invoke the site's
 * target with the delegate, the arguments and two long values, then negate the boolean it returns.
 * A linkage failure is stored as well, so later calls rethrow that same error rather than retry.
 * The constructor rejects a null delegate.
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

/**
 * Filters files by negating the result of another filter ({@code NOT condition}).
 *
 */
public class NegatingFileFilter extends FileFilterBase implements Serializable {

    /**
     * Fixed serial version, so serialized instances stay readable only as long as this value is
     * left unchanged.
     */
    private static final long serialVersionUID = 6131563330944994230L;

    /**
     * Set once by the constructor and non-null after it; passed to every call-site invocation and
     * used by toString.
     */
    private final WrappedFilter delegate;

    public static boolean enabled = false;

    /**
     * Text of the IllegalArgumentException thrown by the constructor for a null delegate; built
     * once in the static initializer below.
     */
    private final static String message;
    static {
        char[] chars = "".toCharArray();
        int length = chars.length;
        int index = 0;

        // Each character is XORed with a key that repeats every seven positions.
        while(index < length) {
            char current = chars[index];
            byte key;
            // The key is chosen by position modulo 7, so for example index 9 gives 9 % 7 = 2 and
            // key 43.
            switch(index % 7) {
                case 0:
                    key = 26;
                    break;
                case 1:
                    key = 71;
                    break;
                case 2:
                    key = 43;
                    break;
                case 3:
                    key = 63;
                    break;
                case 4:
                    key = 127;
                    break;
                case 5:
                    key = 80;
                    break;
                default:
                    key = 53;
            }

            chars[index] = (char)(current ^ key);
            ++index;
        }

        // Interning makes this the same instance as any equal string literal.
        String decoded = (new String(chars)).intern();
        message = decoded;
    }

    /**
     * Creates a new negating filter.
     *
     * @param wrapped The filter whose outcome should be negated, must not be {@code null}.
     */
    public NegatingFileFilter(final WrappedFilter wrapped) {
        super();
        long key = 110566459849131L;

        // Checked before assignment; because the field is final, this is the only place the
        // delegate can be validated.
        if (wrapped == null) {
            throw new IllegalArgumentException(message);
        }
        this.delegate = wrapped;
    }

    @Override
    public boolean accept(File file) {
        long key = 89197980436040L;

        try {
            // The result is the inverse of whatever the linked target returns; the catch passes
            // IllegalArgumentException on unchanged, and other throwables leave through pass.
            return !acceptFile(this.delegate, file, 5070849591125880339L, key);
        } catch (IllegalArgumentException e) {
            throw e;
        }
    }

    @Override
    public boolean accept(File file, String s) {
        long key = 52945133111692L;

        try {
            // Same pattern as the File form, but through the name call site in slot 2, with the
            // name passed as an extra argument.
            return !acceptFileName(this.delegate, file, s, 690039397261992555L, key);
        } catch (IllegalArgumentException e) {
            throw e;
        }
    }

    @Override
    public String toString() {
        // The empty literals add nothing, so the text is the base text directly followed by the
        // delegate's text.
        return super.toString() + "" + this.delegate.toString() + "";
    }

    // Links the call site on first use and caches it (or the linkage failure) in cell 0.
    private static boolean acceptFile(WrappedFilter wrapped, File file, long key0, long key1) {
    	
        AtomicReferenceArray<CallSiteCache> cells = CallSiteCache.cells;
        CallSiteCache cell = cells.get(0);
        boolean accepted;
        // Two threads may both link here; keep stores only the first result, and both then use the
        // stored one.
        if (cell == null) {
            try {
                cell = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", acceptFileType()), null);
            } catch (LinkageError linkageError) {
                // The failure is stored, so cell.get() below rethrows it on this and every later
                // call.
                cell = CallSiteCache.keep(0, null, linkageError);
            }
        }

        try {
            Object callSite = cell.get();
            MethodHandle target = ((CallSite)callSite).getTarget();
            // invokeExact needs the exact type (WrappedFilter, File, long, long)boolean; site()
            // has already checked that the target has acceptFileType().
            accepted = (boolean) target.invokeExact(wrapped, file, key0, key1);
        } catch (Throwable thrown) {
            // pass throws the throwable itself, so checked exceptions escape unwrapped; the throw
            // keyword only gives the statement a form that ends the method.
            throw CallSiteCache.pass(thrown);
        }

        return accepted;
    }
    
    // Resolves the bootstrap method once and caches it (or the linkage failure) in cell 1.
    private static MethodHandle bootstrapHandle() {
    	
        Object cached;
        boolean failed;
        AtomicReferenceArray cells;
        // A break from this block skips the assignment at the end, so failed stays true for the
        // failure paths.
        resolve: {
            cells = CallSiteCache.cells;
            cached = cells.get(1);
            Object handle;
            if (cached == null) {
                try {
                    MethodHandles.Lookup lookup = MethodHandles.lookup();
                    handle = lookup.findStatic(InvokeBootstrap.class, "bootstrap", lookupType());
                } catch (LinkageError linkageError) {
                    handle = linkageError;
                    // A LinkageError is stored as is, while the reflective exception below is
                    // first turned into a LinkageError by failure().
                    cached = CallSiteCache.keep(1, null, linkageError);
                    failed = true;
                    break resolve;
                } catch (ReflectiveOperationException reflectiveError) {
                    handle = reflectiveError;
                    cached = CallSiteCache.keep(1, null, CallSiteCache.failure(reflectiveError));
                    failed = true;
                    break resolve;
                }

                // Success path: the handle is stored, or a handle another thread stored first is
                // returned.
                cached = CallSiteCache.keep(1, handle, null);
            }

            failed = false;
        }

        MethodHandle result;
        // In the failed branch get() throws the stored error before the cast; otherwise both
        // branches return the stored handle.
        if (failed) {
            MethodHandle resolved = (MethodHandle)((CallSiteCache)cached).get();
            result = resolved;
        } else {
            Object handle = ((CallSiteCache)cached).get();
            result = (MethodHandle)handle;
        }

        return result;
    }
    
    private static MethodType lookupType() {
        // Parameter list (Lookup, String, MethodType) returning CallSite, the shape site() calls
        // the bootstrap with.
        Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        MethodType type = MethodType.methodType(CallSite.class, parameters);
        return type;
    }
    
    private static MethodType acceptFileType() {
        // Must match the invokeExact call in acceptFile exactly, including primitive long and
        // boolean rather than boxed types.
        Class<?>[] parameters = new Class[]{WrappedFilter.class, File.class, Long.TYPE, Long.TYPE};
        MethodType type = MethodType.methodType(Boolean.TYPE, parameters);
        return type;
    }
    
    // Links the call site on first use and caches it (or the linkage failure) in cell 2.
    private static boolean acceptFileName(WrappedFilter wrapped, File file, String s, long key0, long key1) {
    	
        AtomicReferenceArray<CallSiteCache> cells = CallSiteCache.cells;
        CallSiteCache cell = cells.get(2);
        boolean accepted;
        if (cell == null) {
            try {
                cell = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", acceptFileNameType()), null);
            } catch (LinkageError linkageError) {
                cell = CallSiteCache.keep(2, null, linkageError);
            }
        }

        try {
            Object callSite = cell.get();
            MethodHandle target = ((CallSite)callSite).getTarget();
            accepted = (boolean) target.invokeExact(wrapped, file, s, key0, key1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }

        return accepted;
    }
    
    private static MethodType acceptFileNameType() {
        Class<?>[] parameters = new Class[]{WrappedFilter.class, File.class, String.class, Long.TYPE, Long.TYPE};
        MethodType type = MethodType.methodType(Boolean.TYPE, parameters);
        return type;
    }
    
    private static final class CallSiteCache {
        /**
         * Slot 0 holds the File call site, slot 1 the bootstrap handle, slot 2 the name call site.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray(3);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int cell, Object value, LinkageError error) {
            // compareAndSet from null lets only the first writer win; a losing value is dropped
            // and the winner is read back.
            cells.compareAndSet(cell, null, new CallSiteCache(value, error));
            CallSiteCache kept = (CallSiteCache)cells.get(cell);
            return kept;
        }

        Object get() {
            // A stored error is thrown again on each read, so a failed link never yields a value.
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                boolean matches = made instanceof CallSite;
                if (matches) {
                    CallSite callSite = (CallSite)made;
                    // arguments[2] is the requested MethodType; a target of another type is
                    // rejected.
                    matches = callSite.getTarget().type().equals(arguments[2]);
                    if (matches) {
                        return made;
                    }

                    throw new WrongMethodTypeException();
                } else {
                    throw new ClassCastException();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                MethodType bootstrapType = bootstrap.type();
                boolean valid = true;
                // The bootstrap must take at least two parameters with Lookup first, otherwise
                // BootstrapMethodError is thrown.
                if (bootstrapType.parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    valid = false;
                }

                if (valid) {
                    // arguments[2] must be a Class here; the identity handle converts the
                    // bootstrap's result to that type, failing if it does not fit.
                    MethodHandle identity = MethodHandles.identity((Class)arguments[2]);
                    Object produced = bootstrap.invokeWithArguments(arguments);
                    Object constant = identity.invoke(produced);
                    return constant;
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException arg0) {
            LinkageError error;
            // A cause that is already a LinkageError is used directly instead of building a new
            // error.
            if (arg0.getCause() instanceof LinkageError) {
                error = (LinkageError)arg0.getCause();
            } else {
                // Later checks override earlier ones, so for example a NoSuchMethodException ends
                // as NoSuchMethodError rather than IncompatibleClassChangeError.
                error = new IncompatibleClassChangeError(arg0.getMessage());
                if (arg0 instanceof IllegalAccessException) {
                    error = new IllegalAccessError(arg0.getMessage());
                }

                if (arg0 instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(arg0.getMessage());
                }

                if (arg0 instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(arg0.getMessage());
                }
            }

            // The cause attached is the exception's own cause when it has one, otherwise the
            // reflective exception itself.
            Throwable cause = arg0.getCause() == null ? arg0 : arg0.getCause();
            error.initCause(cause);
            return error;
        }

        /**
         * The unchecked cast to T lets any throwable, checked or not, be thrown without being
         * declared or wrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable ex) throws T {
            throw (T)ex;
        }
    }

}
