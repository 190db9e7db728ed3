/*
 * Deserializes objects while resolving class names and proxy interface names against a supplied
 * class loader, falling back to the default ObjectInputStream resolution when that fails. Each
 * name is first passed through ClassNameResolver.mapName and then to the target of a call site
 * built by InvokeBootstrap.bootstrap. The call sites, and the bootstrap handle itself, are linked
 * lazily on first use and cached in one static four-slot array shared by all instances. A slot
 * that failed to link keeps its LinkageError, so later calls rethrow that error instead of
 * retrying.
 */
package fuck_you;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class ClassLoaderObjectInputStream extends ObjectInputStream {
	/**
	 * Passed to every linked lookup and used as the defining loader for proxy classes.
	 */
	private final ClassLoader loader;

	public ClassLoaderObjectInputStream(ClassLoader loader, InputStream in) throws IOException {
		// The superclass constructor reads the stream header here, so an IOException can surface
		// before the loader is stored.
		super(in);
		this.loader = loader;
	}

	@Override
	protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
		try {
			// The dynamically linked call may throw ClassNotFoundException; this lets the catch below compile.
			if (false) {
				throw (ClassNotFoundException) null;
			}
			String className = desc.getName();
			className = ClassNameResolver.mapName(className);
			// The mapped name, initialize=false, the loader and the two long keys are forwarded
			// unchanged to the linked target.
			return resolveClassSite(className, false, loader, -5962923184662503500L, 69651338145047L);
		} catch (ClassNotFoundException e) {
			// A ClassNotFoundException from the linked lookup falls back to the standard
			// resolution of the original descriptor, not of the mapped name.
			return super.resolveClass(desc);

		}
	}

	@Override
	protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
		// When this linked flag is true, the loop stops after index 0 and the later array entries
		// stay null.
		boolean firstOnly = resolveProxyFlagSite(-1270309814307506587L, 111792878644860L);
		Class<?>[] interfacesClasses = new Class<?>[interfaces.length];
		for(int i = 0; i < interfaces.length; ++i){
			String name = interfaces[i];
			name = ClassNameResolver.mapName(name);
			interfacesClasses[i] = proxyClassSite(name, false, loader, -1273346611345007393L, 111792878644860L);
			if(firstOnly){
				break;
			}
		}
        try {
            // An IllegalArgumentException from the proxy factory falls back to the standard
            // resolution of the original, unmapped names.
            return Proxy.getProxyClass(loader, interfacesClasses);
        } catch (IllegalArgumentException e) {
            return super.resolveProxyClass(interfaces);
        }
	}

    private static Class resolveClassSite(String className, boolean initialize, ClassLoader classLoader, long key0, long key1) {
        // Slot 0 is this method's site. Slot 1 holds the bootstrap handle, slot 2 the boolean site
        // and slot 3 the proxy lookup site, which is separate even though it has the same type.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "m", classLookupType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs these exact static argument and return types to match
            // classLookupType; changing the cast or an argument type throws
            // WrongMethodTypeException.
            return (Class)((CallSite)linked.get()).getTarget().invokeExact(className, initialize, classLoader, key0, key1);
        }
        catch (Throwable throwable) {
            // Rethrows checked exceptions undeclared, which is how a ClassNotFoundException
            // reaches the catch in resolveClass.
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                // Reflective lookup failures are converted by failure into the LinkageError that
                // gets cached.
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(InvokeBootstrap.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        // Throws the cached error if linking the handle failed.
        return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class });
    }

    private static MethodType classLookupType() {
        return MethodType.methodType(Class.class, new Class[] { String.class, boolean.class, ClassLoader.class, long.class, long.class });
    }

    private static boolean resolveProxyFlagSite(long key0, long key1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "o", booleanLookupType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (boolean)((CallSite)linked.get()).getTarget().invokeExact(key0, key1);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static MethodType booleanLookupType() {
        return MethodType.methodType(Boolean.TYPE, new Class[]{long.class, long.class});
    }

    private static Class proxyClassSite(String className, boolean initialize, ClassLoader classLoader, long key0, long key1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "m", classLookupType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (Class)((CallSite)linked.get()).getTarget().invokeExact(className, initialize, classLoader, key0, key1);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    // Caches each lazily linked call site, or the linkage error it failed with.
    private static final class CallSiteLinkage {
        /**
         * The slots are indexed 0 to 3 as used by the four lazy accessors; a null slot means not
         * yet linked.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray(4);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            // Only the first stored entry wins; if two threads race, the loser's result is
            // discarded and both return the same cached entry.
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * arguments[2] must be the expected MethodType; the target's type has to equal it exactly,
         * not just be compatible.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object callSite = bootstrap.invokeWithArguments(arguments);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                MethodType actual = ((CallSite)callSite).getTarget().type();
                if (!actual.equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                MethodType bootstrapType = bootstrap.type();
                // The bootstrap must take at least two parameters, with Lookup first.
                if (bootstrapType.parameterCount() < 2 || bootstrapType.parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Passing the result through identity for the type in arguments[2] applies that
                // type's conversion to the bootstrap result.
                return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * T is inferred as RuntimeException at the call sites, so the compiler needs no throws
         * clause. The method never returns; its return type only lets callers write throw.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // A cause that is already a LinkageError is returned as is.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError)e.getCause();
            }
            // IllegalAccessException, NoSuchMethodException and NoSuchFieldException map to their
            // matching Error types, and anything else maps to IncompatibleClassChangeError.
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            // The cause is the original cause if there is one, otherwise the exception itself.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }
    }

}
