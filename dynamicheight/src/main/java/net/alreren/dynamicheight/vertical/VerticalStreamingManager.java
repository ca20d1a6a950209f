/*
 * Tracks each player's vertical position every server tick and, when the stabilized center section
 * changes, starts a paced resend of the chunk window around that center through the chunk map's
 * vertical extension. All state lives in static per-UUID maps shared by the tick handler and its
 * helpers; join and disconnect clear a player's entries, and a periodic sweep drops players who
 * are no longer in any world. A resend round moves a cursor forward by a per-tick budget. When the
 * send queue is saturated, the round backs off and restarts from the beginning. Chunks the window
 * reports as missing go into a near priority queue or a farther pending queue; during a round only
 * the priority queue is drained, and after it ends both are, with a cooldown when attempts send
 * nothing. register must run before ticks so that the default read values are in place.
 */
package net.alreren.dynamicheight.vertical;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1923;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3532;
import net.minecraft.class_4076;
import net.minecraft.server.MinecraftServer;
import net.alreren.dynamicheight.debug.MixinDebug;
import net.alreren.dynamicheight.vertical.ext.ChunkMapVerticalExt;

/**
 * Per-player state machine for vertical chunk column streaming.
 * Detects sectionY changes each tick and triggers paced resends.
 */
public final class VerticalStreamingManager {

    /** Last known center sectionY per player (UUID -> sectionY). */
    private static final Object2IntMap<UUID> LAST_CENTER_SECTION_Y = new Object2IntOpenHashMap<>();

    /** Last known block Y per player for large-jump detection. */
    private static final Object2IntMap<UUID> LAST_BLOCK_Y = new Object2IntOpenHashMap<>();

    /** Resend cursor per player; -1 = no active resend pending. */
    private static final Object2IntMap<UUID> RESEND_CURSOR = new Object2IntOpenHashMap<>();

    /** Retry count for a resend when queue saturation forces re-attempts. */
    private static final Object2IntMap<UUID> RESEND_RETRY_COUNT = new Object2IntOpenHashMap<>();

    /** Retry cooldown ticks before continuing a resend. */
    private static final Object2IntMap<UUID> RESEND_RETRY_COOLDOWN = new Object2IntOpenHashMap<>();

    /** Retry cooldown ticks before attempting missing chunk resends. */
    private static final Object2IntMap<UUID> RESEND_MISSING_COOLDOWN = new Object2IntOpenHashMap<>();

    /** Cached center sectionY for the active resend window. */
    private static final Object2IntMap<UUID> RESEND_CENTER_SECTION_Y = new Object2IntOpenHashMap<>();

    /** Cached center chunk X for the active resend window. */
    private static final Object2IntMap<UUID> RESEND_CENTER_CHUNK_X = new Object2IntOpenHashMap<>();

    /** Cached center chunk Z for the active resend window. */
    private static final Object2IntMap<UUID> RESEND_CENTER_CHUNK_Z = new Object2IntOpenHashMap<>();

    /** Resend budget per tick per player; adapts to jump size. */
    private static final Object2IntMap<UUID> RESEND_BUDGET = new Object2IntOpenHashMap<>();

    /** Priority missing chunk packed keys per player (near chunks, high priority). */
    private static final Object2ObjectMap<UUID, LongLinkedOpenHashSet> RESEND_PRIORITY_MISSING = new Object2ObjectOpenHashMap<>();

    /** Missing chunk packed keys per player waiting for corrective resends. */
    private static final Object2ObjectMap<UUID, LongLinkedOpenHashSet> RESEND_PENDING_MISSING = new Object2ObjectOpenHashMap<>();

    /** Players seen this tick — used for cleanup. */
    private static final ObjectOpenHashSet<UUID> ACTIVE_PLAYERS = new ObjectOpenHashSet<>();

    /** Cleanup counter — every N ticks, prune stale entries. */
    private static int cleanupCounter = 0;
    /**
     * Counted in onServerTick calls. On the tick that reaches the interval, entries for players
     * not seen in that same tick are pruned.
     */
    private static final int CLEANUP_INTERVAL_TICKS = 600; // 30 seconds
    /**
     * Read from the dynamicheight.resendBudget system property, with a default of 16. It is the
     * default value read from RESEND_BUDGET and the floor for the per-tick window budget in
     * onServerTick.
     */
    private static final int RESEND_CHUNK_BUDGET = class_3532.method_15340(
        Integer.getInteger("dynamicheight.resendBudget", 16),
        2,
        128
    );
    /**
     * The default is max(RESEND_CHUNK_BUDGET * 2, 32), so with the default base of 16 it is 32.
     * RESEND_CHUNK_BUDGET is passed as the lower argument, so a large jump is given no less than a
     * normal one.
     */
    private static final int LARGE_RESEND_CHUNK_BUDGET = class_3532.method_15340(
        Integer.getInteger("dynamicheight.largeResendBudget", Math.max(RESEND_CHUNK_BUDGET * 2, 32)),
        RESEND_CHUNK_BUDGET,
        128
    );
    /**
     * A center move of at least 16 sections, or a raw Y change of at least 16 * 16 = 256 blocks in
     * one tick, counts as a large jump.
     */
    private static final int LARGE_JUMP_SECTION_THRESHOLD = 16;
    private static final int LARGE_JUMP_BLOCK_THRESHOLD = LARGE_JUMP_SECTION_THRESHOLD * 16;
    /**
     * Consecutive saturated ticks allowed before a resend round is abandoned; any tick that makes
     * progress resets the count.
     */
    private static final int RESEND_MAX_RETRIES = class_3532.method_15340(
        Integer.getInteger("dynamicheight.resendMaxRetries", 20),
        1,
        200
    );
    /**
     * Per-tick send budget shared by the priority and pending missing queues once no window round
     * is active.
     */
    private static final int RESEND_MISSING_BUDGET = class_3532.method_15340(
        Integer.getInteger("dynamicheight.resendMissingBudget", 4),
        1,
        64
    );
    /**
     * The default is four times the missing budget, which is 16 with defaults. This caps how many
     * pending keys one tick may try, including ones that fail and are requeued.
     */
    private static final int RESEND_MISSING_ATTEMPTS = class_3532.method_15340(
        Integer.getInteger("dynamicheight.resendMissingAttempts", RESEND_MISSING_BUDGET * 4),
        RESEND_MISSING_BUDGET,
        256
    );
    /**
     * Missing chunks farther than this from the window center, measured as max(|dx|, |dz|) in
     * chunks, are never queued.
     */
    private static final int RESEND_MISSING_RADIUS = class_3532.method_15340(
        Integer.getInteger("dynamicheight.resendMissingRadius", 12),
        0,
        64
    );
    /**
     * Missing chunks within this distance of the center go to the priority queue; the default 1
     * covers the 3x3 square around the center chunk.
     */
    private static final int RESEND_PRIORITY_RADIUS = class_3532.method_15340(
        Integer.getInteger("dynamicheight.resendPriorityRadius", 1),
        0,
        4
    );
    private static final int RESEND_PRIORITY_BUDGET = class_3532.method_15340(
        Integer.getInteger("dynamicheight.resendPriorityBudget", 2),
        1,
        16
    );
    /**
     * Cap on the combined size of both missing queues per player; 0 turns missing-chunk queueing
     * off entirely.
     */
    private static final int RESEND_MISSING_MAX_QUEUE = class_3532.method_15340(
        Integer.getInteger("dynamicheight.resendMissingMaxQueue", 512),
        0,
        2048
    );
    /**
     * Ticks to wait after a pass that attempted missing chunks but sent none of them.
     */
    private static final int RESEND_MISSING_ZERO_SENT_COOLDOWN = class_3532.method_15340(
        Integer.getInteger("dynamicheight.resendMissingZeroSentCooldown", 10),
        1,
        200
    );

    private VerticalStreamingManager() {}

    /** Register events. Should be called once during mod initialization. */
    public static void register() {
        // Default return values for safe reads
        LAST_CENTER_SECTION_Y.defaultReturnValue(Integer.MIN_VALUE);
        LAST_BLOCK_Y.defaultReturnValue(Integer.MIN_VALUE);
        // Reading -1 for unknown players makes every cursor >= 0 check treat them as having no
        // active round.
        RESEND_CURSOR.defaultReturnValue(-1);
        RESEND_RETRY_COUNT.defaultReturnValue(0);
        RESEND_RETRY_COOLDOWN.defaultReturnValue(0);
        RESEND_MISSING_COOLDOWN.defaultReturnValue(0);
        // Integer.MIN_VALUE marks an unknown window; resendPendingQueue drops a queue whose player
        // has no cached center.
        RESEND_CENTER_SECTION_Y.defaultReturnValue(Integer.MIN_VALUE);
        RESEND_CENTER_CHUNK_X.defaultReturnValue(Integer.MIN_VALUE);
        RESEND_CENTER_CHUNK_Z.defaultReturnValue(Integer.MIN_VALUE);
        // A player with no stored budget reads the base budget.
        RESEND_BUDGET.defaultReturnValue(RESEND_CHUNK_BUDGET);

        // Clean up state on join and disconnect
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            // Clearing on join makes the first tick see Integer.MIN_VALUE as the last center,
            // which starts a full resend round.
            class_3222 player = handler.field_14140;
            clearPlayerState(player.method_5667());
        });

        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            class_3222 player = handler.field_14140;
            clearPlayerState(player.method_5667());
        });

        // Server tick loop
        ServerTickEvents.END_SERVER_TICK.register(VerticalStreamingManager::onServerTick);
    }

    /**
     * For each player in every world, this computes the stabilized center and the jump size
     * against the previous tick's values. It starts a round on the first tick or on a center
     * change, advances an active round, and otherwise drains the missing-chunk queues.
     */
    private static void onServerTick(MinecraftServer server) {
        // Rebuilt every tick, so the periodic sweep keeps only players present in the tick on
        // which it runs.
        ACTIVE_PLAYERS.clear();

        for (class_3218 world : server.method_3738()) {
            List<class_3222> players = world.method_18456();
            for (class_3222 player : players) {
                UUID playerId = player.method_5667();
                ACTIVE_PLAYERS.add(playerId);

                int currentBlockY = player.method_31478();
                int lastBlockY = LAST_BLOCK_Y.getInt(playerId);
                int currentSectionY = class_4076.method_18675(currentBlockY);
                int lastCenterSectionY = LAST_CENTER_SECTION_Y.getInt(playerId);

                // Dimension-aware section bounds
                int sectionMin = world.method_32891();
                int sectionMax = world.method_31597();

                // Stabilized center (see VerticalStreaming)
                int centerSectionY = VerticalStreaming.stabilizedCenterSectionYClamped(
                    currentSectionY, lastCenterSectionY, sectionMin, sectionMax);

                // Center chunk for the horizontal resend window
                class_1923 centerChunk = player.method_31476();
                // Both values are computed before LAST_* are overwritten below, so they compare
                // against the previous tick's center and Y.
                boolean largeJump = isLargeVerticalJump(centerSectionY, lastCenterSectionY, currentBlockY, lastBlockY);
                int targetBudget = resolveResendBudget(centerSectionY, lastCenterSectionY, currentBlockY, lastBlockY);

                // Detect center sectionY transition
                if (lastCenterSectionY == Integer.MIN_VALUE) {
                    // First tick — initialize and start resend
                    LAST_CENTER_SECTION_Y.put(playerId, centerSectionY);
                    LAST_BLOCK_Y.put(playerId, currentBlockY);
                    startResend(playerId, centerSectionY, centerChunk, targetBudget);
                } else if (centerSectionY != lastCenterSectionY) {
                    // Transition detected
                    LAST_CENTER_SECTION_Y.put(playerId, centerSectionY);
                    LAST_BLOCK_Y.put(playerId, currentBlockY);
                    // On a large jump, nearby chunks are forgotten before the new round is
                    // started, so the round resends them around the new center.
                    if (largeJump) {
                        forgetNearbyChunks(world, player, centerChunk);
                    }
                    startResend(playerId, centerSectionY, centerChunk, targetBudget);
                }

                // Written every tick, not only on transitions, so the block threshold measures one
                // tick's movement. For example, going from Y 64 to Y 320 gives 256, which counts
                // as a large jump.
                LAST_BLOCK_Y.put(playerId, currentBlockY);

                // Continue ongoing resend
                int cursor = RESEND_CURSOR.getInt(playerId);
                if (cursor >= 0) {
                    int cooldown = RESEND_RETRY_COOLDOWN.getInt(playerId);
                    // While backing off, the whole player iteration is skipped, including the
                    // missing-queue stage below.
                    if (cooldown > 0) {
                        RESEND_RETRY_COOLDOWN.put(playerId, cooldown - 1);
                        continue;
                    }

                    boolean sectionWindowChanged = RESEND_CENTER_SECTION_Y.getInt(playerId) != centerSectionY;

                    // If the target sectionY changed, restart with the new window instead of
                    // resending around a center that is no longer current.
                    if (sectionWindowChanged) {
                        startResend(playerId, centerSectionY, centerChunk,
                            resolveResendBudget(centerSectionY, lastCenterSectionY, currentBlockY, lastBlockY));
                        // startResend has reset the stored cursor to 0, so the local copy is set
                        // to match.
                        cursor = 0;
                    }
                    int retryCount = RESEND_RETRY_COUNT.getInt(playerId);
                    // The stored budget is never allowed below the base budget. After a saturation
                    // the budget is halved with a floor of 4: a cached budget of 32 becomes 16,
                    // and a budget of 2 becomes 4.
                    int cachedBudget = Math.max(RESEND_CHUNK_BUDGET, RESEND_BUDGET.getInt(playerId));
                    int budget = retryCount > 0 ? Math.max(4, cachedBudget / 2) : cachedBudget;

                    // The window uses the center cached at round start, not the player's current
                    // chunk, so horizontal movement during a round does not shift it.
                    class_1923 resendCenter = new class_1923(RESEND_CENTER_CHUNK_X.getInt(playerId),
                            RESEND_CENTER_CHUNK_Z.getInt(playerId));
                    // Near missing chunks are tried before the window. For example, with budget 16
                    // and a priority budget of 2, up to 2 sends and 4 attempts are allowed, since
                    // max(x, 2x) is 2x for positive x.
                    MissingResendStats priorityStats = resendPendingQueue(
                            world,
                            player,
                            playerId,
                            RESEND_PRIORITY_MISSING,
                            Math.min(budget, RESEND_PRIORITY_BUDGET),
                            Math.max(Math.min(budget, RESEND_PRIORITY_BUDGET), Math.min(budget, RESEND_PRIORITY_BUDGET) * 2),
                            "priorityTick"
                    );

                    // Priority sends count against the window budget. If that uses it up, the
                    // cursor is left as it is and the round resumes next tick.
                    budget -= priorityStats.sent();
                    if (budget <= 0) {
                        continue;
                    }

                    ChunkMapVerticalExt.ResendResult resendResult = resendWindow(world, player,
                            RESEND_CENTER_SECTION_Y.getInt(playerId), resendCenter, cursor, budget);
                    // The keys the window reported as missing are queued for corrective resends;
                    // queueMissingChunks ignores them if the cached window no longer matches.
                    queueMissingChunks(playerId, RESEND_CENTER_SECTION_Y.getInt(playerId), resendCenter,
                            resendResult.missingChunkKeys());
                    int nextCursor = resendResult.nextIndex();
                    MixinDebug.log("verticalstream", "resendTick",
                        "player=%s center=(%d,%d) sectionY=%d cursor=%d next=%d budget=%d cooldown=%d",
                        player.method_7334().name(), resendCenter.field_9181, resendCenter.field_9180,
                        RESEND_CENTER_SECTION_Y.getInt(playerId),
                        cursor,
                        nextCursor,
                        budget,
                        RESEND_RETRY_COOLDOWN.getInt(playerId));
                    // -2 signals a saturated send queue
                    if (nextCursor == -2) {
                        // A return of -2 counts as one more consecutive saturation of the send
                        // queue.
                        int retries = RESEND_RETRY_COUNT.getInt(playerId) + 1;

                        if (retries > RESEND_MAX_RETRIES) {
                            // Giving up removes the cursor, so it reads -1 and the round ends. The
                            // missing queues and cached center are kept, so the missing-queue
                            // stage can still use them.
                            RESEND_CURSOR.removeInt(playerId);
                            RESEND_RETRY_COUNT.removeInt(playerId);
                            RESEND_RETRY_COOLDOWN.removeInt(playerId);
                            RESEND_BUDGET.removeInt(playerId);
                        } else {
                            // Queue is full: restart the cursor and retry after a backoff.
                            RESEND_RETRY_COUNT.put(playerId, retries);
                            // A saturated round restarts from index 0 instead of resuming at the
                            // cursor.
                            RESEND_CURSOR.put(playerId, 0);
                            // The backoff grows with the retry count: 1 retry gives 6 ticks, 10
                            // retries give 24, and from 18 retries on it stays at the cap of 40.
                            int backoff = Math.min(40, 4 + retries * 2);
                            RESEND_RETRY_COOLDOWN.put(playerId, backoff);
                            MixinDebug.log("verticalstream", "resendRetry",
                                "player=%s retries=%d cooldown=%d",
                                player.method_7334().name(),
                                retries,
                                backoff);
                        }
                    } else if (nextCursor < 0) {
                        // Resend round finished.
                        RESEND_CURSOR.removeInt(playerId);
                        RESEND_RETRY_COUNT.removeInt(playerId);
                        RESEND_RETRY_COOLDOWN.removeInt(playerId);
                        RESEND_BUDGET.removeInt(playerId);
                    } else {
                        RESEND_CURSOR.put(playerId, nextCursor);
                        // Progress clears the retry count, so the halved budget applies only on
                        // the tick right after a saturation.
                        RESEND_RETRY_COUNT.put(playerId, 0);
                        RESEND_RETRY_COOLDOWN.put(playerId, 0);
                    }
                }

                // Missing queues are drained only when no round is active. This includes the tick
                // on which a round finishes or is abandoned.
                if (RESEND_CURSOR.getInt(playerId) >= 0) {
                    continue;
                }

                // This cooldown is set by resendPendingMissing after a pass that sent nothing, and
                // is reset to 0 by startResend.
                int missingCooldown = RESEND_MISSING_COOLDOWN.getInt(playerId);
                if (missingCooldown > 0) {
                    RESEND_MISSING_COOLDOWN.put(playerId, missingCooldown - 1);
                    continue;
                }

                resendPendingMissing(world, player, playerId);
            }
        }

        // Periodic cleanup
        if (++cleanupCounter >= CLEANUP_INTERVAL_TICKS) {
            // The sweep covers every per-player map, so entries left by players who vanished
            // without a disconnect event are dropped.
            cleanupCounter = 0;
            LAST_CENTER_SECTION_Y.keySet().removeIf(uuid -> !ACTIVE_PLAYERS.contains(uuid));
            LAST_BLOCK_Y.keySet().removeIf(uuid -> !ACTIVE_PLAYERS.contains(uuid));
            RESEND_CURSOR.keySet().removeIf(uuid -> !ACTIVE_PLAYERS.contains(uuid));
            RESEND_RETRY_COUNT.keySet().removeIf(uuid -> !ACTIVE_PLAYERS.contains(uuid));
            RESEND_RETRY_COOLDOWN.keySet().removeIf(uuid -> !ACTIVE_PLAYERS.contains(uuid));
            RESEND_MISSING_COOLDOWN.keySet().removeIf(uuid -> !ACTIVE_PLAYERS.contains(uuid));
            RESEND_CENTER_SECTION_Y.keySet().removeIf(uuid -> !ACTIVE_PLAYERS.contains(uuid));
            RESEND_CENTER_CHUNK_X.keySet().removeIf(uuid -> !ACTIVE_PLAYERS.contains(uuid));
            RESEND_CENTER_CHUNK_Z.keySet().removeIf(uuid -> !ACTIVE_PLAYERS.contains(uuid));
            RESEND_BUDGET.keySet().removeIf(uuid -> !ACTIVE_PLAYERS.contains(uuid));
            RESEND_PRIORITY_MISSING.keySet().removeIf(uuid -> !ACTIVE_PLAYERS.contains(uuid));
            RESEND_PENDING_MISSING.keySet().removeIf(uuid -> !ACTIVE_PLAYERS.contains(uuid));
        }
    }

    /**
     * Starts a round at cursor 0, caches the window center and budget, and clears both missing
     * queues, whose keys belonged to the previous window. It also clears the missing cooldown.
     */
    private static void startResend(UUID playerId, int centerSectionY, class_1923 centerChunk, int budget) {
        RESEND_CURSOR.put(playerId, 0); // Start resend
        RESEND_RETRY_COUNT.put(playerId, 0);
        RESEND_RETRY_COOLDOWN.put(playerId, 0);
        RESEND_MISSING_COOLDOWN.put(playerId, 0);
        RESEND_CENTER_SECTION_Y.put(playerId, centerSectionY);
        RESEND_CENTER_CHUNK_X.put(playerId, centerChunk.field_9181);
        RESEND_CENTER_CHUNK_Z.put(playerId, centerChunk.field_9180);
        RESEND_BUDGET.put(playerId, budget);
        RESEND_PRIORITY_MISSING.remove(playerId);
        RESEND_PENDING_MISSING.remove(playerId);
        MixinDebug.log("verticalstream", "startResend",
            "player=%s center=(%d,%d) sectionY=%d budget=%d",
            playerId, centerChunk.field_9181, centerChunk.field_9180, centerSectionY, budget);
    }

    private static void forgetNearbyChunks(class_3218 world, class_3222 player, class_1923 center) {
        // The cast requires the world's chunk map field to implement ChunkMapVerticalExt.
        ChunkMapVerticalExt chunkMap = (ChunkMapVerticalExt) world.method_14178().field_17254;
        chunkMap.dynamicheight$forgetNearbyChunks(player, center);
    }

    /**
     * Removes the player from every per-player map, so the next tick treats them as unseen and
     * starts a fresh round.
     */
    private static void clearPlayerState(UUID playerId) {
        LAST_CENTER_SECTION_Y.removeInt(playerId);
        LAST_BLOCK_Y.removeInt(playerId);
        RESEND_CURSOR.removeInt(playerId);
        RESEND_RETRY_COUNT.removeInt(playerId);
        RESEND_RETRY_COOLDOWN.removeInt(playerId);
        RESEND_MISSING_COOLDOWN.removeInt(playerId);
        RESEND_CENTER_SECTION_Y.removeInt(playerId);
        RESEND_CENTER_CHUNK_X.removeInt(playerId);
        RESEND_CENTER_CHUNK_Z.removeInt(playerId);
        RESEND_BUDGET.removeInt(playerId);
        RESEND_PRIORITY_MISSING.remove(playerId);
        RESEND_PENDING_MISSING.remove(playerId);
    }

    /**
     * Returns the large budget when isLargeVerticalJump holds, and the base budget otherwise.
     */
    private static int resolveResendBudget(int centerSectionY, int lastCenterSectionY, int currentBlockY, int lastBlockY) {
        if (isLargeVerticalJump(centerSectionY, lastCenterSectionY, currentBlockY, lastBlockY)) {
            return LARGE_RESEND_CHUNK_BUDGET;
        }
        return RESEND_CHUNK_BUDGET;
    }

    /**
     * Returns false when either previous value is still the Integer.MIN_VALUE sentinel; otherwise
     * either the section threshold or the block threshold is enough.
     */
    private static boolean isLargeVerticalJump(int centerSectionY, int lastCenterSectionY, int currentBlockY, int lastBlockY) {
        if (lastCenterSectionY == Integer.MIN_VALUE || lastBlockY == Integer.MIN_VALUE) {
            return false;
        }
        if (Math.abs(centerSectionY - lastCenterSectionY) >= LARGE_JUMP_SECTION_THRESHOLD) {
            return true;
        }
        return Math.abs(currentBlockY - lastBlockY) >= LARGE_JUMP_BLOCK_THRESHOLD;
    }

    /**
     * Sorts window-reported missing chunks into the priority or pending queue by distance from the
     * center. For a center of (10,10): chunk (11,9) has distance 1 and goes to priority, chunk
     * (15,10) has distance 5 and goes to pending, and chunk (30,10) has distance 20, is beyond the
     * radius of 12, and is skipped.
     */
    private static void queueMissingChunks(UUID playerId, int centerSectionY, class_1923 centerChunk,
                                           LongArrayList missingChunkKeys) {
        if (missingChunkKeys.isEmpty() || RESEND_MISSING_MAX_QUEUE <= 0) {
            return;
        }

        // Keys are dropped if the cached window is no longer the one they were found for.
        if (RESEND_CENTER_SECTION_Y.getInt(playerId) != centerSectionY
            || RESEND_CENTER_CHUNK_X.getInt(playerId) != centerChunk.field_9181
            || RESEND_CENTER_CHUNK_Z.getInt(playerId) != centerChunk.field_9180) {
            return;
        }

        LongLinkedOpenHashSet priorityQueue = RESEND_PRIORITY_MISSING.computeIfAbsent(playerId,
                ignored -> new LongLinkedOpenHashSet());
        LongLinkedOpenHashSet pendingQueue = RESEND_PENDING_MISSING.computeIfAbsent(playerId,
                ignored -> new LongLinkedOpenHashSet());

        for (int i = 0; i < missingChunkKeys.size(); i++) {
            // The cap is checked before each key. A promotion from pending to priority leaves the
            // combined size unchanged.
            if (priorityQueue.size() + pendingQueue.size() >= RESEND_MISSING_MAX_QUEUE) {
                break;
            }
            class_1923 chunk = new class_1923(missingChunkKeys.getLong(i));
            int dx = Math.abs(chunk.field_9181 - centerChunk.field_9181);
            int dz = Math.abs(chunk.field_9180 - centerChunk.field_9180);
            if (Math.max(dx, dz) > RESEND_MISSING_RADIUS) {
                continue;
            }

            long packed = chunk.method_8324();
            if (Math.max(dx, dz) <= RESEND_PRIORITY_RADIUS) {
                // Removing the key from pending first means a chunk that becomes near sits in only
                // one queue.
                pendingQueue.remove(packed);
                priorityQueue.add(packed);
            } else if (!priorityQueue.contains(packed)) {
                pendingQueue.add(packed);
            }
        }
    }

    /**
     * The priority queue may send up to the priority budget, with twice as many attempts. The
     * pending queue then gets whatever is left of the missing budget: with a missing budget of 4
     * and 2 priority sends, it gets 2. The remainder never goes below 0.
     */
    private static void resendPendingMissing(class_3218 world, class_3222 player, UUID playerId) {
        MissingResendStats priorityStats = resendPendingQueue(world, player, playerId, RESEND_PRIORITY_MISSING,
            RESEND_PRIORITY_BUDGET, Math.max(RESEND_PRIORITY_BUDGET, RESEND_PRIORITY_BUDGET * 2), "priorityMissingTick");

        int remainingBudget = Math.max(0, RESEND_MISSING_BUDGET - priorityStats.sent());
        MissingResendStats pendingStats = resendPendingQueue(world, player, playerId, RESEND_PENDING_MISSING,
            remainingBudget, RESEND_MISSING_ATTEMPTS, "missingTick");

        boolean hasPending = hasPending(RESEND_PRIORITY_MISSING.get(playerId))
            || hasPending(RESEND_PENDING_MISSING.get(playerId));
        // With nothing left to send, the cooldown entry is removed instead of being set.
        if (!hasPending) {
            RESEND_MISSING_COOLDOWN.removeInt(playerId);
            return;
        }

        // The cooldown is set only if this pass attempted something and sent nothing. An empty
        // pass or a pass with any success leaves it at 0.
        boolean allZeroSent = priorityStats.sent() == 0 && pendingStats.sent() == 0
            && priorityStats.attempts() + pendingStats.attempts() > 0;
        if (allZeroSent) {
            RESEND_MISSING_COOLDOWN.put(playerId, RESEND_MISSING_ZERO_SENT_COOLDOWN);
        } else {
            RESEND_MISSING_COOLDOWN.put(playerId, 0);
        }
    }

    private static ChunkMapVerticalExt.ResendResult resendWindow(class_3218 world, class_3222 player,
                                                                  int centerSectionY, class_1923 centerChunk,
                                                                  int cursor, int budget) {
        ChunkMapVerticalExt chunkMap = (ChunkMapVerticalExt) world.method_14178().field_17254;
        return chunkMap.dynamicheight$resendVerticalWindow(player, centerChunk, centerSectionY, cursor, budget);
    }

    /**
     * Rotates through the queue: each key is taken from the front and tried, and a failed key goes
     * back to the end. The attempt limit is min(queue size, maxAttempts), so no key is tried twice
     * in one call. For example, with 5 keys, maxSends 2 and maxAttempts 4, at most 4 keys are
     * tried, stopping early after 2 successes.
     */
    private static MissingResendStats resendPendingQueue(class_3218 world, class_3222 player, UUID playerId,
                                                         Object2ObjectMap<UUID, LongLinkedOpenHashSet> queueMap,
                                                         int maxSends, int maxAttempts, String debugTag) {
        LongLinkedOpenHashSet queue = queueMap.get(playerId);

        // An empty queue is removed from the map here, so a later hasPending check sees null.
        if (!hasPending(queue) || maxSends <= 0 || maxAttempts <= 0) {
            if (queue != null && queue.isEmpty()) {
                queueMap.remove(playerId);
            }
            return MissingResendStats.EMPTY;
        }

        int centerSectionY = RESEND_CENTER_SECTION_Y.getInt(playerId);
        // Without a known window center the keys cannot be resent, so the whole queue is dropped.
        if (centerSectionY == Integer.MIN_VALUE) {
            queueMap.remove(playerId);
            return MissingResendStats.EMPTY;
        }

        ChunkMapVerticalExt chunkMap = (ChunkMapVerticalExt) world.method_14178().field_17254;
        int sent = 0;
        int attempted = 0;
        int queueSize = queue.size();
        int attemptLimit = Math.min(queueSize, maxAttempts);

        while (!queue.isEmpty() && sent < maxSends && attempted < attemptLimit) {
            long encodedPos = queue.removeFirstLong();
            class_1923 target = new class_1923(encodedPos);
            boolean resentAny = chunkMap.dynamicheight$resendChunk(player, target, centerSectionY);
            attempted++;

            if (resentAny) {
                sent++;
            } else {
                // The key was just removed, so adding it to the linked set places it at the end.
                // Untried keys therefore come first on the next call.
                queue.add(encodedPos);
            }
        }

        if (queue.isEmpty()) {
            queueMap.remove(playerId);
        }

        MixinDebug.log("verticalstream", debugTag,
            "player=%s sectionY=%d pending=%d attempted=%d sent=%d remaining=%d",
            player.method_7334().name(),
            centerSectionY,
            queueSize,
            attempted,
            sent,
            queue != null ? queue.size() : 0);

        // Reports how many keys were tried and sent, and how many are still queued; callers use
        // sent to reduce their budgets.
        return new MissingResendStats(attempted, sent, queue != null ? queue.size() : 0);
    }

    private static boolean hasPending(LongLinkedOpenHashSet queue) {
        return queue != null && !queue.isEmpty();
    }

    /**
     * EMPTY is returned for passes that send nothing, so callers always get counts instead of
     * null.
     */
    private record MissingResendStats(int attempts, int sent, int remaining) {
        private static final MissingResendStats EMPTY = new MissingResendStats(0, 0, 0);
    }
}
