/*
 * Links call sites to fields and methods of FileNode, WrappedFilter, NegatingFileFilter, Set and
 * Class, chosen by a long key. Each site passes its own arguments followed by two longs. On the
 * first call, link looks up the member for the first long, builds a handle that ignores both
 * longs, and makes that handle the site's new target. The static table must be filled before any
 * site links, and a missing member makes class initialization fail.
 */
package fuck_you;

import java.io.File;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

// The bootstrap that every dynamically linked call site of this package links through.
final class InvokeBootstrap
{
    // The first of a site's two trailing long keys names the member the site stands for.
    private static final Map<Long, Member> members = new HashMap<>();
    /**
     * Handle to the private link method with the type (MutableCallSite, Lookup, Object[])
     * returning Object, so every site can be bound to it.
     */
    private static final MethodHandle link;

    static {
        try {
            // Several keys may name one member, so different sites reach the same field.
            put(FileNode.class.getDeclaredField("name"), -7921385331149738474L, 5424785748259223375L, -3770945484330354771L, 2322874612762598459L);
            put(FileNode.class.getDeclaredField("length"), 5425125380871296070L, 7532531934277154695L, 2956496079723460104L);
            put(FileNode.class.getDeclaredField("verbose"), 5439081825155615894L);
            put(FileNode.class.getDeclaredField("refreshCount"), 5423115540975590244L);
            put(WrappedFilter.class.getMethod("accept", File.class), 5070849591125880339L);
            put(WrappedFilter.class.getMethod("accept", File.class, String.class), 690039397261992555L);
            put(Set.class.getMethod("contains", Object.class), -5409770759128437746L);
            put(Class.class.getMethod("forName", String.class, boolean.class, ClassLoader.class), -5962923184662503500L, -1273346611345007393L);
            put(NegatingFileFilter.class.getField("enabled"), -1270309814307506587L);
            link = MethodHandles.lookup().findStatic(InvokeBootstrap.class, "link",
                    MethodType.methodType(Object.class, MutableCallSite.class, MethodHandles.Lookup.class, Object[].class));
        } catch (ReflectiveOperationException e) {
            // Any member that cannot be found stops this class from initializing, so no site links
            // at all.
            throw new ExceptionInInitializerError(e);
        }
    }

    private static void put(Member member, long... keys)
    {
        // Each key is stored separately; a key given twice keeps the member from the later put.
        for (long key : keys) {
            members.put(key, member);
        }
    }

    // The site starts at link, which on its first call re-targets it to the member itself.
    static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type)
    {
        MutableCallSite site = new MutableCallSite(type);
        // The site and lookup are bound first, and asCollector gathers all the site's arguments,
        // the two trailing longs included, into one Object[]. asType then matches the site's exact
        // type, boxing primitive arguments on the way in and casting the result on the way out.
        site.setTarget(MethodHandles.insertArguments(link, 0, site, lookup)
                .asCollector(Object[].class, type.parameterCount()).asType(type));
        return site;
    }

    private static Object link(MutableCallSite site, MethodHandles.Lookup lookup, Object[] arguments) throws Throwable
    {
        MethodType type = site.type();
        // The key is read from the second-to-last slot and unboxed from Long; a key not in the
        // table gives null, which is not a Field, so it falls into the Method branch.
        Member member = members.get((Long) arguments[arguments.length - 2]);
        MethodHandle target;
        if (member instanceof Field) {
            Field field = (Field) member;
            // A void site type stands for a store and gets a setter handle, for example (owner,
            // value) for an instance field or (value) for a static one; any other return type
            // stands for a read and gets a getter handle.
            target = type.returnType() == void.class ? lookup.unreflectSetter(field) : lookup.unreflectGetter(field);
        } else {
            target = lookup.unreflect((Method) member);
        }
        // The two longs are appended after the member's own parameters and then ignored, so a
        // getter of type (FileNode)T becomes (FileNode, long, long)T and fits the site.
        target = MethodHandles.dropArguments(target, target.type().parameterCount(), long.class, long.class).asType(type);
        site.setTarget(target);
        // This first call still has to do the member's work, so the collected arguments are passed
        // on to the new target.
        return target.invokeWithArguments(arguments);
    }
}
