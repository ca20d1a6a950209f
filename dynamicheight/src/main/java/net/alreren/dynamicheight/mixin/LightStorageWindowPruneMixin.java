/*
 * After class_3560.method_15530 finishes, removes entries whose section Y lies outside the active
 * vertical window from every LongSet and Long2ObjectMap field of the storage, including superclass
 * fields. The window is looked up through a class_5539 found by reflection. The search tries the
 * storage itself, then a field of that type, then a no-argument getter on the storage, then such a
 * getter on any field's value. Collections whose sampled keys all decode to Y 0 are treated as
 * column-keyed and left alone. Field lists and the storage's own getter lookup are cached per
 * class in concurrent structures.
 */
package net.alreren.dynamicheight.mixin;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_3560;
import net.minecraft.class_4076;
import net.minecraft.class_5539;
import net.alreren.dynamicheight.vertical.ServerActiveVerticalWindowManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_3560.class)
public abstract class LightStorageWindowPruneMixin {

    /**
     * Cap on the keys inspected when deciding whether a collection holds column keys. It keeps the
     * check cheap on large collections.
     */
    @Unique
    private static final int dynamicheight$SAMPLE_KEYS = 64;

    /**
     * Flattened, already-accessible field arrays per class, including superclass fields.
     */
    @Unique
    private static final Map<Class<?>, Field[]> dynamicheight$fieldsCache =
            new ConcurrentHashMap<>();

    /**
     * Storage classes whose no-argument class_5539 getter has been found.
     */
    @Unique
    private static final Map<Class<?>, Method> dynamicheight$heightAccessorGetterCache =
            new ConcurrentHashMap<>();

    /**
     * Negative cache of storage classes already searched without finding a getter, so the search
     * is not repeated for them.
     */
    @Unique
    private static final Set<Class<?>> dynamicheight$noHeightAccessorGetter =
            ConcurrentHashMap.newKeySet();

    @Inject(method = "method_15530()V", at = @At("TAIL"))
    private void dynamicheight$pruneOutOfWindowLightData(CallbackInfo ci) {
        class_3560<?> self = (class_3560<?>) (Object) this;

        class_5539 heightAccessor = dynamicheight$resolveHeightAccessor(self);
        if (heightAccessor == null) {
            return;
        }

        ServerActiveVerticalWindowManager.Bounds bounds = ServerActiveVerticalWindowManager.get(heightAccessor);
        // With an empty window the prune is skipped, and the collections are left as they are.
        if (bounds.count() <= 0) {
            return;
        }

        Field[] fields = dynamicheight$getAllFields(self.getClass());
        for (Field field : fields) {
            Object value = dynamicheight$getFieldValue(field, self);
            if (value == null) {
                continue;
            }

            // Only these two fastutil shapes are pruned. Any other field value, including other
            // map types, is ignored.
            if (value instanceof LongSet longSet) {
                dynamicheight$pruneLongSetIfSectionLike(longSet, bounds);
                continue;
            }

            if (value instanceof Long2ObjectMap<?> long2ObjectMap) {
                dynamicheight$pruneLong2ObjectMapIfSectionLike(long2ObjectMap, bounds);
            }
        }
    }

    @Unique
    private static class_5539 dynamicheight$resolveHeightAccessor(Object holder) {
        // The cheapest path comes first: the storage may itself implement class_5539.
        if (holder instanceof class_5539 direct) {
            return direct;
        }

        Field[] fields = dynamicheight$getAllFields(holder.getClass());
        for (Field field : fields) {
            // The declared type is checked before reading, so only fields that can hold a
            // class_5539 are read in this pass.
            if (!class_5539.class.isAssignableFrom(field.getType())) {
                continue;
            }
            Object value = dynamicheight$getFieldValue(field, holder);
            if (value instanceof class_5539 accessor) {
                return accessor;
            }
        }

        Class<?> holderClass = holder.getClass();
        // The getter search result for this storage class is cached either way: positive in the
        // map, negative in the set.
        if (!dynamicheight$noHeightAccessorGetter.contains(holderClass)) {
            Method cached = dynamicheight$heightAccessorGetterCache.get(holderClass);
            if (cached == null) {
                Method found = dynamicheight$findHeightAccessorGetter(holderClass);
                if (found != null) {
                    dynamicheight$heightAccessorGetterCache.put(holderClass, found);
                    cached = found;
                } else {
                    dynamicheight$noHeightAccessorGetter.add(holderClass);
                }
            }

            // Any failure while invoking the getter is swallowed, and resolution moves on to the
            // next strategy.
            try {
                if (cached != null) {
                    Object value = cached.invoke(holder);
                    if (value instanceof class_5539 accessor) {
                        return accessor;
                    }
                }
            } catch (Throwable ignored) {
            }
        }

        // Last resort: one level of indirection through each field value's own getter. This lookup
        // is not cached, so it runs on every call that reaches this point.
        for (Field field : fields) {
            Object value = dynamicheight$getFieldValue(field, holder);
            if (value == null) {
                continue;
            }
            Method getter = dynamicheight$findHeightAccessorGetter(value.getClass());
            if (getter == null) {
                continue;
            }
            try {
                Object resolved = getter.invoke(value);
                if (resolved instanceof class_5539 accessor) {
                    return accessor;
                }
            } catch (Throwable ignored) {
            }
        }

        return null;
    }

    @Unique
    private static Method dynamicheight$findHeightAccessorGetter(Class<?> clazz) {
        // Public methods, inherited ones included, are tried before declared non-public ones. The
        // first match in reflection order wins, and the JDK does not guarantee that order.
        for (Method method : clazz.getMethods()) {
            if (!dynamicheight$isHeightAccessorGetter(method)) {
                continue;
            }
            method.setAccessible(true);
            return method;
        }

        for (Method method : clazz.getDeclaredMethods()) {
            if (!dynamicheight$isHeightAccessorGetter(method)) {
                continue;
            }
            method.setAccessible(true);
            return method;
        }

        return null;
    }

    @Unique
    private static boolean dynamicheight$isHeightAccessorGetter(Method method) {
        // Matches by signature alone: any no-argument method returning class_5539 or a subtype,
        // whatever its name.
        if (method.getParameterCount() != 0) {
            return false;
        }
        Class<?> ret = method.getReturnType();
        if (ret == void.class) {
            return false;
        }
        return class_5539.class.isAssignableFrom(ret);
    }

    @Unique
    private static Field[] dynamicheight$getAllFields(Class<?> type) {
        Field[] cached = dynamicheight$fieldsCache.get(type);
        if (cached != null) {
            return cached;
        }

        // Works in two passes. The first counts declared fields up the superclass chain, stopping
        // before Object, so the array is sized exactly. The second fills it, subclass fields
        // first.
        int count = 0;
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            count += c.getDeclaredFields().length;
        }

        Field[] out = new Field[count];
        int i = 0;
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                // Made accessible here so that getFieldValue can later read private fields of the
                // storage and its superclasses.
                field.setAccessible(true);
                out[i++] = field;
            }
        }

        // Concurrent callers may both build the array; the later put just replaces an equivalent
        // one.
        dynamicheight$fieldsCache.put(type, out);
        return out;
    }

    @Unique
    private static Object dynamicheight$getFieldValue(Field field, Object holder) {
        // Read failures become null, which callers treat the same as an unset field.
        try {
            return field.get(holder);
        } catch (Throwable ignored) {
            return null;
        }
    }

    @Unique
    private static void dynamicheight$pruneLongSetIfSectionLike(
            LongSet set,
            ServerActiveVerticalWindowManager.Bounds bounds
    ) {
        if (set.isEmpty()) {
            return;
        }

        // The sample uses its own iterator, so the pruning pass below starts again from the first
        // key.
        if (dynamicheight$looksLikeColumnKeys(set.iterator())) {
            return;
        }

        LongIterator it = set.iterator();
        while (it.hasNext()) {
            long key = it.nextLong();
            // Removal goes through the iterator so that the set can be changed while it is being
            // walked.
            if (!dynamicheight$inBounds(key, bounds)) {
                it.remove();
            }
        }
    }

    @Unique
    private static void dynamicheight$pruneLong2ObjectMapIfSectionLike(
            Long2ObjectMap<?> map,
            ServerActiveVerticalWindowManager.Bounds bounds
    ) {
        if (map.isEmpty()) {
            return;
        }

        if (dynamicheight$looksLikeColumnKeys(map.long2ObjectEntrySet())) {
            return;
        }

        var it = map.long2ObjectEntrySet().iterator();
        while (it.hasNext()) {
            long key = it.next().getLongKey();
            if (!dynamicheight$inBounds(key, bounds)) {
                it.remove();
            }
        }
    }

    @Unique
    private static boolean dynamicheight$inBounds(long sectionPos, ServerActiveVerticalWindowManager.Bounds bounds) {
        // Decodes Y with class_4076.method_18689 and applies the half-open window. For example, a
        // minimum of -4 and an exclusive maximum of 20 keep Y -4 through 19.
        int y = class_4076.method_18689(sectionPos);
        return y >= bounds.minSectionY() && y < bounds.maxSectionYExclusive();
    }

    @Unique
    private static boolean dynamicheight$looksLikeColumnKeys(LongIterator it) {
        // Returns false at the first sampled key with a nonzero Y. It returns true only if at
        // least one key was sampled and all sampled keys, up to 64, decode to Y 0. A section
        // collection whose first 64 keys all sit at Y 0 is therefore left unpruned as well.
        int sampled = 0;
        while (it.hasNext() && sampled < dynamicheight$SAMPLE_KEYS) {
            long pos = it.nextLong();
            if (class_4076.method_18689(pos) != 0) {
                return false;
            }
            sampled++;
        }
        return sampled > 0;
    }

    @Unique
    private static boolean dynamicheight$looksLikeColumnKeys(
            Iterable<? extends Long2ObjectMap.Entry<?>> entries
    ) {
        // Applies the same rule as the iterator overload to map entries. An empty map yields
        // false, but callers already return early on empty maps.
        int sampled = 0;
        for (Long2ObjectMap.Entry<?> entry : entries) {
            long pos = entry.getLongKey();
            if (class_4076.method_18689(pos) != 0) {
                return false;
            }
            sampled++;
            if (sampled >= dynamicheight$SAMPLE_KEYS) {
                break;
            }
        }
        return sampled > 0;
    }
}
