/*
 * Accepts or rejects a string based on a fixed set given at construction. The array is copied once
 * into an unmodifiable HashSet. accept then hands that set, the string and two long constants to a
 * dynamically linked call site in contains, instead of calling Set.contains directly. The call
 * site is built by InvokeBootstrap.bootstrap on first use and cached in slot 0 of
 * CallSiteLinkage.cells, and the bootstrap handle is cached in slot 1. A linking failure is cached
 * and rethrown on later calls.
 */
package fuck_you;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

final class StringSetFilter
        implements StringFilter
{
    /**
     * An unmodifiable view over a private HashSet copy, so later edits to the constructor's array
     * don't change the filter.
     */
    private final Set<String> members;

    /**
     * Duplicates collapse, so {"a","a","b"} yields two members. Null elements are kept because
     * HashSet allows null, while a null array makes Arrays.asList throw NullPointerException.
     */
    public StringSetFilter(String[] set)
    {
        this.members = Collections.unmodifiableSet(new HashSet(Arrays.asList(set)));
    }

    @Override
    public boolean accept(String string)
    {
        // The answer comes from the call site target, not from members.contains; a null string is
        // passed through as an Object.
        return contains(this.members, string, -5409770759128437746L, 88993034384590L);
    }

    // Lazily links and caches the dynamic call sites used by this class.
    private static final class CallSiteLinkage {
        /**
         * Two slots: 0 for the contains call site, 1 for the bootstrap handle it is built with.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<CallSiteLinkage>(2);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) { this.value = value; this.error = error; }

        /**
         * The first writer wins through compareAndSet, and each caller returns whatever cell ended
         * up in the slot.
         */
        static CallSiteLinkage keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new CallSiteLinkage(value, error));
            return cells.get(slot);
        }

        /**
         * A cached error is rethrown on every call, so a failed link is never retried.
         */
        Object get() { if (this.error != null) throw this.error;
            return this.value;
        }

        /**
         * Accepts only a CallSite whose target type equals the expected type in args[2]. Errors
         * propagate as is and other throwables become BootstrapMethodError.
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
         * Checks that the bootstrap's first of at least two parameters is a Lookup, then casts its
         * result to the class in args[2] through an identity handle.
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
         * Returns a LinkageError cause directly. Otherwise it maps the reflective exception to the
         * matching Error, or to IncompatibleClassChangeError, and keeps the original cause.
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
         * Rethrows any Throwable unchecked through an erased cast; callers write throw pass(t)
         * only to satisfy the compiler.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw ((T)t); } 
    }

    /**
     * Links slot 0 once with target type (Set, Object, long, long) returning boolean, then invokes
     * it with invokeExact. The boolean cast and argument types must match that type exactly, or
     * the call throws WrongMethodTypeException.
     */
    private static boolean contains(Set target, Object element, long key0, long key1) { CallSiteLinkage cell = CallSiteLinkage.cells.get(0);
        if (cell == null)
            try {
                // A LinkageError here is stored in the slot, so each later accept call rethrows it
                // without linking again.
                cell = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanSetObjectLongLong()), null);
            } catch (LinkageError e)
            {
                cell = CallSiteLinkage.keep(0, null, e);
            }
        try {
            return (boolean) ((CallSite) cell.get()).getTarget().invokeExact(target, element, key0, key1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t); } 
    }

    /**
     * Finds InvokeBootstrap.bootstrap once and caches the handle or the converted failure in slot
     * 1.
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
     * The bootstrap signature findStatic must match: Lookup, String and MethodType in, CallSite
     * out.
     */
    private static MethodType lookupType()
    {
        Class[] args = new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(CallSite.class, args);
    }

    /**
     * Expected target type; site rejects any call site whose target type differs from it.
     */
    private static MethodType booleanSetObjectLongLong() {
        Class[] args = new Class[] { Set.class, Object.class, long.class, long.class };
        return MethodType.methodType(Boolean.TYPE, args);
    }
}
