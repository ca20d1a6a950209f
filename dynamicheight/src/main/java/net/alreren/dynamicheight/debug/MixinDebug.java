/*
 * Decides by branch name whether a debug line is logged, then formats it, with optional throttling
 * per branch and event. Because ENABLED is false, isEnabled returns false for every branch and log
 * returns before it builds a key or formats anything.
 */
package net.alreren.dynamicheight.debug;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lightweight structured debug flags for mixin paths.
 *
 * <p>
 * All branches are disabled in this build.
 */
public final class MixinDebug {
    private static final Logger LOGGER = LoggerFactory.getLogger("dynamicheight/MixinDebug");
    private static final boolean ENABLED = false;
    private static final Set<String> FILTERS = Collections.emptySet();
    private static final long THROTTLE_MS = 0L;
    private static final ConcurrentHashMap<String, Long> LAST_LOG_AT = null;
    private static volatile boolean bootstrapped = false;

    private MixinDebug() {
    }

    /**
     * Idempotent: the first call sets the flag, and every later call returns at once.
     */
    public static void bootstrap() {
        if (bootstrapped) {
            return;
        }
        bootstrapped = true;
    }

    public static boolean isEnabled(String branch) {
        if (!ENABLED) {
            return false;
        }
        // A filter set that contains "all" admits every branch.
        return FILTERS.contains("all") || FILTERS.contains(branch);
    }

    public static void log(String branch, String event, String message, Object... args) {
        if (!isEnabled(branch)) {
            return;
        }
        // A null event is both keyed and logged under the name "event".
        String key = branch + ":" + (event != null ? event : "event");
        // Throttling is keyed on branch and event together. A line that arrives within THROTTLE_MS
        // of the previous line with the same key is dropped, but its timestamp still replaces the
        // older one.
        if (THROTTLE_MS > 0) {
            long now = System.currentTimeMillis();
            Long last = LAST_LOG_AT.put(key, now);
            if (last != null && now - last < THROTTLE_MS) {
                return;
            }
        }
        // String.format runs with Locale.ROOT, and only when arguments are passed. A message with
        // no arguments is logged verbatim, even if it contains %.
        String formatted = args != null && args.length > 0
                ? String.format(Locale.ROOT, message, args)
                : message;
        LOGGER.info("[{}:{}] {}", branch, event != null ? event : "event", formatted);
    }

    private static Set<String> dynamicheight$parseFilters(String raw) {
        Set<String> filters = new HashSet<>();
        if (raw == null || raw.isBlank()) {
            filters.add("all");
            return filters;
        }
        Arrays.stream(raw.split(","))
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .map(s -> s.toLowerCase(Locale.ROOT))
                .forEach(filters::add);
        if (filters.isEmpty()) {
            filters.add("all");
        }
        return filters;
    }
}
