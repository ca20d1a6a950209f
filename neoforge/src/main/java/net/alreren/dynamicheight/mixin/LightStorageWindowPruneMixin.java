/*
 * After each swapSectionMap call on a light section storage, removes section entries whose Y lies
 * outside the server's active vertical window. It does this for every LongSet and Long2ObjectMap
 * field found by reflection on the storage class and its superclasses. To look up the window, the
 * height accessor is resolved in order: the storage itself, fields typed as LevelHeightAccessor, a
 * no-argument getter on the storage class, then such getters on each field's value. A collection
 * whose sampled keys all have section Y zero is treated as keyed by column and left untouched.
 * Field lists and getters are cached per class in concurrent maps.
 */
package net.alreren.dynamicheight.mixin;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.lighting.LayerLightSectionStorage;
import net.alreren.dynamicheight.vertical.ServerActiveVerticalWindowManager;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LayerLightSectionStorage.class)
public abstract class LightStorageWindowPruneMixin {

    /**
     * Only up to this many keys are inspected when deciding whether a collection is keyed by
     * column rather than by section.
     */
    @Unique private static final int SAMPLE_KEYS = 64;

    /**
     * Holds, per class, all declared fields of that class and its superclasses, each made
     * accessible.
     */
    @Unique
    private static final Map<Class<?>, Field[]> fieldsCache = new ConcurrentHashMap<>();

    @Unique
    private static final Map<Class<?>, Method> heightAccessorGetterCache = new ConcurrentHashMap<>();

    /**
     * Negative cache: classes recorded here skip the getter search on later calls.
     */
    @Unique
    private static final Set<Class<?>> noHeightAccessorGetter = ConcurrentHashMap.newKeySet();

    @Inject(method = "swapSectionMap", at = @At("TAIL"))
    private void dynamicheight$pruneOutOfWindowLightData(final CallbackInfo ci) {
        final LayerLightSectionStorage<?> self = (LayerLightSectionStorage<?>) (Object) this;

        final LevelHeightAccessor height = dynamicheight$resolveHeightAccessor(self);
        if (height == null) return;

        final ServerActiveVerticalWindowManager.Bounds bounds = ServerActiveVerticalWindowManager.get(height);
        // A window with no sections disables pruning altogether instead of removing every entry.
        if (bounds.count() <= 0) return;

        for (final Field field : dynamicheight$getAllFields(self.getClass())) {
            Object value = dynamicheight$getFieldValue(field, self);
            if (value == null) continue;

            // Sets and maps are pruned in place, so the storage's own collections lose the
            // out-of-window entries.
            if (value instanceof LongSet set) {
                dynamicheight$pruneLongSetIfSectionLike(set, bounds);
            }
            else if (value instanceof Long2ObjectMap<?> map) {
                dynamicheight$pruneLong2ObjectMapIfSectionLike(map, bounds);
            }
        }
    }

    @Nullable @Unique
    private static LevelHeightAccessor dynamicheight$resolveHeightAccessor(final Object self) {
        // The lookup stops at the first source that yields a height accessor.
        if (self instanceof LevelHeightAccessor) return (LevelHeightAccessor) self;

        for (final Field field : dynamicheight$getAllFields(self.getClass())) {
            final Class<?> type = field.getType();
            if (LevelHeightAccessor.class.isAssignableFrom(type)) {
                Object value = dynamicheight$getFieldValue(field, self);
                if (value instanceof LevelHeightAccessor) return (LevelHeightAccessor) value;
            }
        }

        Class<?> ownerClass = self.getClass();

        if (!noHeightAccessorGetter.contains(ownerClass)) {
            Method getter = heightAccessorGetterCache.get(ownerClass);
            if (getter == null) {
                getter = dynamicheight$findHeightAccessorGetter(ownerClass);
                if (getter != null) {
                    heightAccessorGetterCache.put(ownerClass, getter);
                } else {
                    noHeightAccessorGetter.add(ownerClass);
                }
            }

            // Invocation failures are swallowed, and resolution falls through to the field-value
            // search below.
            try {
                if (getter != null) {
                    final Object result = getter.invoke(self);
                    if (result instanceof LevelHeightAccessor) return (LevelHeightAccessor) result;
                }
            } catch (Throwable ignored) {
            }
        }

        // This last step searches for getters on each field value's runtime class without caching
        // the result, so the reflection repeats on every call that reaches it.
        for (final Field field : dynamicheight$getAllFields(self.getClass())) {
            Object value = dynamicheight$getFieldValue(field, self);
            if (value != null) {
                Class<?> cls = value.getClass();
                Method g = dynamicheight$findHeightAccessorGetter(cls);
                if (g != null) {
                    try {
                        Object res = g.invoke(value);
                        if (res instanceof LevelHeightAccessor) return (LevelHeightAccessor) res;
                    } catch (Throwable ignored) {
                    }
                }
            }
        }

        return null;
    }

    @Nullable @Unique
    private static Method dynamicheight$findHeightAccessorGetter(final Class<?> ownerClass) {
        // Public methods, including inherited ones, are searched first, then declared methods of
        // this class including private ones. The first method that matches is returned.
        for (final Method m : ownerClass.getMethods()) {
            if (dynamicheight$isHeightAccessorGetter(m)) { m.setAccessible(true); return m; }
        }
        for (final Method m : ownerClass.getDeclaredMethods()) {
            if (dynamicheight$isHeightAccessorGetter(m)) { m.setAccessible(true); return m; }
        }
        return null;
    }

    @Unique
    private static boolean dynamicheight$isHeightAccessorGetter(final Method m) {
        // A match takes no parameters and returns LevelHeightAccessor or a subtype of it.
        if (m.getParameterCount() != 0) return false;
        final Class<?> rt = m.getReturnType();
        if (rt == Void.TYPE) return false;
        return LevelHeightAccessor.class.isAssignableFrom(rt);
    }

    @Unique
    private static Field[] dynamicheight$getAllFields(final Class<?> clazz) {
        Field[] cached = fieldsCache.get(clazz);
        if (cached != null) return cached;

        // Two passes are used: the first counts fields so the array is sized exactly, and the
        // second fills it. Both walks stop before Object.
        int len = 0;
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            len += c.getDeclaredFields().length;
        }
        final Field[] out = new Field[len];

        int idx = 0;
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                f.setAccessible(true);
                out[idx++] = f;
            }
        }

        fieldsCache.put(clazz, out);
        return out;
    }

    @Nullable @Unique
    private static Object dynamicheight$getFieldValue(final Field field, final Object self) {
        try {
            // Any access failure yields null, so the caller treats the field as empty.
            return field.get(self);
        } catch (Throwable ignored) {
            return null;
        }
    }

    @Unique
    private static boolean dynamicheight$inBounds(final long sectionLong, final ServerActiveVerticalWindowManager.Bounds bounds) {
        // The window is half-open. For example, with minSectionY -4 and maxSectionYExclusive 20, Y
        // -4 and Y 19 are kept, while Y -5 and Y 20 are removed.
        final int sectionY = SectionPos.y(sectionLong);
        return sectionY >= bounds.minSectionY() && sectionY < bounds.maxSectionYExclusive();
    }

    @Unique
    private static boolean dynamicheight$looksLikeColumnKeys(final LongIterator it) {
        int i = 0;
        while (it.hasNext() && i < SAMPLE_KEYS) {
            long k = it.nextLong();
            if (SectionPos.y(k) != 0) return false;
            i++;
        }
        // An iterator with no elements gives false, so a collection is never judged column-keyed
        // without at least one sampled key.
        return i > 0;
    }

    @Unique
    private static boolean dynamicheight$looksLikeColumnKeys(final Iterable<? extends Long2ObjectMap.Entry<?>> entries) {
        int i = 0;
        for (Long2ObjectMap.Entry<?> e : entries) {
            if (SectionPos.y(e.getLongKey()) != 0) return false;
            // The counter is checked after each key, so at most SAMPLE_KEYS entries are read.
            if (++i >= SAMPLE_KEYS) break;
        }
        return i > 0;
    }

    @Unique
    private static void dynamicheight$pruneLongSetIfSectionLike(final LongSet set, final ServerActiveVerticalWindowManager.Bounds bounds) {
        if (set.isEmpty()) return;
        // Sampling consumes its own iterator, so a fresh one is taken for the removal pass.
        if (dynamicheight$looksLikeColumnKeys(set.iterator())) return;

        final LongIterator it = set.iterator();
        while (it.hasNext()) {
            long sectionLong = it.nextLong();
            // Removing through the iterator avoids a concurrent modification error while the set
            // is being walked.
            if (!dynamicheight$inBounds(sectionLong, bounds)) it.remove();
        }
    }

    @Unique
    private static void dynamicheight$pruneLong2ObjectMapIfSectionLike(final Long2ObjectMap<?> map, final ServerActiveVerticalWindowManager.Bounds bounds) {
        if (map.isEmpty()) return;
        // Same test as for sets: if all sampled keys have Y 0, the map is keyed by column and
        // skipped.
        if (dynamicheight$looksLikeColumnKeys(map.long2ObjectEntrySet())) return;

        final ObjectIterator<? extends Long2ObjectMap.Entry<?>> it = map.long2ObjectEntrySet().iterator();
        while (it.hasNext()) {
            final long sectionLong = it.next().getLongKey();
            if (!dynamicheight$inBounds(sectionLong, bounds)) it.remove();
        }
    }
}
