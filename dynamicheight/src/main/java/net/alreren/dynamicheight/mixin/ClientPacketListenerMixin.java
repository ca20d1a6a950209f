/*
 * Re-centres the client's vertical view window on the player's section and refreshes chunk columns
 * only inside that window, by hooking packet handlers and a per-tick method of class_634. Chunk,
 * block and section-block packets add column keys to a bounded, insertion-ordered queue. The chunk
 * hook, the tick hook and full resyncs drain that queue a few keys at a time, once the view area
 * implements ViewAreaWindowExt. Join, login, move and respawn hooks reset shared counters and tick
 * sentinels and try an immediate full resync; if it fails, they leave a pending flag that later
 * hooks retry at most once per game time value. The stabilized center in lastWindowCenterSectionY
 * bounds the light-section hook, the biome redirects and the window helpers.
 */
package net.alreren.dynamicheight.mixin;

import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;

import net.minecraft.class_1923;
import net.minecraft.class_2338;
import net.minecraft.class_2626;
import net.minecraft.class_2637;
import net.minecraft.class_2672;
import net.minecraft.class_2678;
import net.minecraft.class_2680;
import net.minecraft.class_2708;
import net.minecraft.class_2724;
import net.minecraft.class_2818;
import net.minecraft.class_2826;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_3568;
import net.minecraft.class_3928;
import net.minecraft.class_4076;
import net.minecraft.class_634;
import net.minecraft.class_638;
import net.minecraft.class_746;
import net.minecraft.class_761;
import net.minecraft.class_769;
import net.minecraft.class_846;
import net.alreren.dynamicheight.debug.MixinDebug;
import net.alreren.dynamicheight.vertical.VerticalStreaming;
import net.alreren.dynamicheight.vertical.ext.ViewAreaWindowExt;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Injected members live on each class_634 instance, so every counter, sentinel and the queue are
 * kept per instance.
 */
@Mixin(class_634.class)
public abstract class ClientPacketListenerMixin {
    /**
     * Level of the hooked instance. The player must be in this same level (method_73183) before
     * the view area is moved or neighbourhood refreshes are queued.
     */
    @Shadow
    private class_638 field_3699;

    /**
     * Chunk columns refreshed per flush, read once from the system property
     * dynamicheight.clientRefreshBudget, with 4 as the default. A value of 0 or less leaves the
     * queue undrained.
     */
    @Unique
    private static final int dynamicheight$MAX_REFRESHES_PER_FLUSH = Integer.getInteger("dynamicheight.clientRefreshBudget", 4);
    /**
     * Cap on queued chunk columns; once the queue holds more than 384 keys, the oldest are
     * dropped.
     */
    @Unique
    private static final int dynamicheight$PENDING_REFRESH_LIMIT = 384;
    /**
     * Number of successful window syncs the chunk hook performs after a join or login, at most one
     * per game time value.
     */
    @Unique
    private static final int dynamicheight$JOIN_SYNC_TICKS = 12;
    /**
     * Ticks of follow-up sync plus neighbourhood refresh armed by each successful full resync.
     */
    @Unique
    private static final int dynamicheight$POST_MOVE_REFRESH_TICKS = 4;
    /**
     * The tick hook checks for drift only on game times that are a multiple of 3.
     */
    @Unique
    private static final int dynamicheight$EMERGENCY_SYNC_INTERVAL_TICKS = 3;
    /**
     * Radius in chunks around the player; 1 gives a 3x3 block of 9 columns.
     */
    @Unique
    private static final int dynamicheight$PLAYER_REPLAY_RADIUS = 1;
    /**
     * Starts at 12, so a freshly created instance also gets join syncs; it is decremented only
     * when a sync succeeds.
     */
    @Unique
    private int dynamicheight$joinSyncRemaining = dynamicheight$JOIN_SYNC_TICKS;
    /**
     * Long.MIN_VALUE is the "no tick yet" sentinel, so the first comparison with game time passes;
     * the other last...Tick fields use the same sentinel.
     */
    @Unique
    private long dynamicheight$lastJoinSyncTick = Long.MIN_VALUE;
    /**
     * Remaining follow-up ticks; at 0 tickPostMoveRefresh returns at once.
     */
    @Unique
    private int dynamicheight$postMoveRefreshRemaining;
    @Unique
    private long dynamicheight$lastPostMoveRefreshTick = Long.MIN_VALUE;
    /**
     * Set while a full resync is owed. It is cleared by a successful resync from the join tail
     * hook or runDeferredFullRefresh, or by resetAggressiveRefreshState.
     */
    @Unique
    private boolean dynamicheight$postMoveFullRefreshPending;
    @Unique
    private long dynamicheight$lastDeferredFullRefreshTick = Long.MIN_VALUE;
    @Unique
    private long dynamicheight$lastEmergencyTickSync = Long.MIN_VALUE;
    /**
     * Current stabilized window center. Every resolveStableCenterSectionY call writes it and feeds
     * it back as the previous center on the next call; resets put it back to Integer.MIN_VALUE.
     */
    @Unique
    private int dynamicheight$lastWindowCenterSectionY = Integer.MIN_VALUE;
    /**
     * Player section X and Z and the window center recorded at the last successful
     * forceViewWindowSync; needsViewWindowSync compares against these three.
     */
    @Unique
    private int dynamicheight$lastSyncedPlayerSectionX = Integer.MIN_VALUE;
    @Unique
    private int dynamicheight$lastSyncedPlayerSectionZ = Integer.MIN_VALUE;
    @Unique
    private int dynamicheight$lastSyncedWindowCenterSectionY = Integer.MIN_VALUE;
    /**
     * Created lazily by pendingChunkWindowRefresh(). Keys are chunk positions packed by
     * class_1923.method_8331, kept oldest first.
     */
    @Unique
    private LongLinkedOpenHashSet dynamicheight$pendingChunkWindowRefresh;

    /**
     * When both windowed flags are on, this replaces the hooked method: it walks only the section
     * Ys of the window around the stabilized center, clamped into the level's section range. For
     * each existing section it calls method_15551 with that section's emptiness and marks the
     * section with method_8571.
     */
    @Inject(method = "method_38541(Lnet/minecraft/class_2818;II)V", at = @At("HEAD"), cancellable = true)
    private void dynamicheight$enableChunkLightWindow(class_2818 chunk, int chunkX, int chunkZ, CallbackInfo ci) {
        if (!VerticalStreaming.WINDOWED_PACKETS || !VerticalStreaming.WINDOWED_LIGHT_PATCH) return;

        class_3568 lightEngine = field_3699.method_2935().method_12130();
        class_1923 chunkPos = chunk.method_12004();

        int levelMinSection = field_3699.method_32891();
        int levelMaxSection = field_3699.method_31597();
        class_310 minecraft = class_310.method_1551();
        // Without a player, the window is built around block Y 0.
        int playerBlockY = minecraft.field_1724 != null ? minecraft.field_1724.method_31478() : 0;
        // This also updates the shared center field, so each light packet can shift the window
        // that later bound calls see.
        int centerSectionY = dynamicheight$resolveStableCenterSectionY(class_4076.method_18675(playerBlockY));
        int minSection = centerSectionY - VerticalStreaming.SECTION_RADIUS;
        int maxSection = centerSectionY + VerticalStreaming.SECTION_RADIUS;
        // Example: center -2 with a radius of 4 gives [-6, 2]; with a level range of [-4, 19] the
        // lower end is raised, giving [-4, 2].
        if (minSection < levelMinSection) {
            minSection = levelMinSection;
        }
        if (maxSection > levelMaxSection) {
            maxSection = levelMaxSection;
        }

        MixinDebug.log("clientpacket", "enableChunkLightWindow",
            "chunk=(%d,%d) playerY=%d center=%d window=[%d,%d]",
            chunkPos.field_9181, chunkPos.field_9180, playerBlockY, centerSectionY,
            minSection, maxSection);

        class_761 levelRenderer = minecraft.field_1769;
        for (int sectionY = minSection; sectionY <= maxSection; sectionY++) {
            // method_31603 maps a section Y to an index in the chunk; negative indexes are
            // skipped.
            int sectionIndex = field_3699.method_31603(sectionY);
            if (sectionIndex < 0) {
                continue;
            }

            class_2826 section = chunk.method_38259(sectionIndex);
            if (section == null) {
                continue;
            }
            boolean isEmpty = section.method_38292();
            lightEngine.method_15551(class_4076.method_18681(chunkPos, sectionY), isEmpty);
            levelRenderer.method_8571(chunkX, sectionY, chunkZ);
        }
        // Cancelling at HEAD means the original body never runs, for sections inside or outside
        // the window.
        ci.cancel();
    }

    /**
     * Runs at the start of method_54133. It restores the join sync budget, clears every tick
     * sentinel, recorded position and the queue, and marks a full resync as owed, so nothing from
     * the previous level carries over.
     */
    @Inject(method = "method_54133(Lnet/minecraft/class_746;Lnet/minecraft/class_638;Lnet/minecraft/class_3928$class_9678;)V", at = @At("HEAD"))
    private void dynamicheight$resetJoinSyncState(class_746 player,
                                                  class_638 level,
                                                  class_3928.class_9678 reason,
                                                  CallbackInfo ci) {
        this.dynamicheight$joinSyncRemaining = dynamicheight$JOIN_SYNC_TICKS;
        this.dynamicheight$lastJoinSyncTick = Long.MIN_VALUE;
        this.dynamicheight$postMoveRefreshRemaining = 0;
        this.dynamicheight$lastPostMoveRefreshTick = Long.MIN_VALUE;
        this.dynamicheight$postMoveFullRefreshPending = true;
        this.dynamicheight$lastDeferredFullRefreshTick = Long.MIN_VALUE;
        this.dynamicheight$lastWindowCenterSectionY = Integer.MIN_VALUE;
        this.dynamicheight$lastSyncedPlayerSectionX = Integer.MIN_VALUE;
        this.dynamicheight$lastSyncedPlayerSectionZ = Integer.MIN_VALUE;
        this.dynamicheight$lastSyncedWindowCenterSectionY = Integer.MIN_VALUE;
        this.dynamicheight$pendingChunkWindowRefresh().clear();
        MixinDebug.log("clientpacket", "startWaitingForNewLevel",
            "joinSync=%d deferredFullRefresh=true", this.dynamicheight$joinSyncRemaining);
    }

    /**
     * At the end of method_54133 a full resync is tried at once. Only success clears the owed
     * flag; otherwise the chunk and tick hooks retry it.
     */
    @Inject(method = "method_54133(Lnet/minecraft/class_746;Lnet/minecraft/class_638;Lnet/minecraft/class_3928$class_9678;)V", at = @At("TAIL"))
    private void dynamicheight$kickStartJoinSync(class_746 player,
                                                 class_638 level,
                                                 class_3928.class_9678 reason,
                                                 CallbackInfo ci) {
        if (dynamicheight$forceFullViewResync()) {
            this.dynamicheight$postMoveFullRefreshPending = false;
        }
    }

    /**
     * Resets the same join and sync markers as the join hook, but leaves the queue and
     * postMoveRefreshRemaining as they were.
     */
    @Inject(method = "method_11120(Lnet/minecraft/class_2678;)V", at = @At("TAIL"))
    private void dynamicheight$prepareFullRefreshAfterLogin(class_2678 packet, CallbackInfo ci) {
        this.dynamicheight$joinSyncRemaining = dynamicheight$JOIN_SYNC_TICKS;
        this.dynamicheight$lastJoinSyncTick = Long.MIN_VALUE;
        this.dynamicheight$postMoveFullRefreshPending = true;
        this.dynamicheight$lastDeferredFullRefreshTick = Long.MIN_VALUE;
        this.dynamicheight$lastWindowCenterSectionY = Integer.MIN_VALUE;
        this.dynamicheight$lastSyncedPlayerSectionX = Integer.MIN_VALUE;
        this.dynamicheight$lastSyncedPlayerSectionZ = Integer.MIN_VALUE;
        this.dynamicheight$lastSyncedWindowCenterSectionY = Integer.MIN_VALUE;
    }

    /**
     * For each chunk packet, this does up to one join sync per game time and queues the packet's
     * column. It then retries any owed full resync, steps the follow-up counter and drains part of
     * the queue, in that order.
     */
    @Inject(method = "method_11128(Lnet/minecraft/class_2672;)V", at = @At("TAIL"))
    private void dynamicheight$syncViewWindowAfterChunk(class_2672 packet, CallbackInfo ci) {
        MixinDebug.log("clientpacket", "handleLevelChunkWithLight",
            "joinSync=%d deferredFullRefresh=%s postMoveRefresh=%d",
            dynamicheight$joinSyncRemaining, dynamicheight$postMoveFullRefreshPending,
            dynamicheight$postMoveRefreshRemaining);
        if (field_3699 != null && dynamicheight$joinSyncRemaining > 0) {
            long gameTime = field_3699.method_75260();
            // Several chunk packets in one tick share a single sync attempt, so the 12 join syncs
            // span at least 12 distinct game times.
            if (gameTime != dynamicheight$lastJoinSyncTick) {
                dynamicheight$lastJoinSyncTick = gameTime;
                if (dynamicheight$forceViewWindowSync()) {
                    dynamicheight$joinSyncRemaining--;
                }
            }
        }
        dynamicheight$queueChunkWindowRefresh(packet.method_11523(), packet.method_11524());
        dynamicheight$runDeferredFullRefresh();
        dynamicheight$tickPostMoveRefresh();
        dynamicheight$flushPendingChunkWindowRefresh();
    }

    /**
     * Clears queued work and sentinels first, so the resync starts from a fresh center. If the
     * immediate resync fails, the owed flag makes later chunk and tick hooks retry it.
     */
    @Inject(method = "method_11157(Lnet/minecraft/class_2708;)V", at = @At("TAIL"))
    private void dynamicheight$syncViewWindowAfterMovePlayer(class_2708 packet, CallbackInfo ci) {
        dynamicheight$resetAggressiveRefreshState();
        if (dynamicheight$forceFullViewResync()) {
            // Already synced immediately; skip deferred refresh
        } else {
            this.dynamicheight$postMoveFullRefreshPending = true;
        }
        MixinDebug.log("clientpacket", "handleMovePlayer",
            "deferredFullRefresh=%s", this.dynamicheight$postMoveFullRefreshPending);
    }

    /**
     * Same sequence as the move hook, applied after method_11117.
     */
    @Inject(method = "method_11117(Lnet/minecraft/class_2724;)V", at = @At("TAIL"))
    private void dynamicheight$syncViewWindowAfterRespawn(class_2724 packet, CallbackInfo ci) {
        dynamicheight$resetAggressiveRefreshState();
        if (dynamicheight$forceFullViewResync()) {
            // Already synced immediately; skip deferred refresh
        } else {
            this.dynamicheight$postMoveFullRefreshPending = true;
        }
        MixinDebug.log("clientpacket", "handleRespawn",
            "deferredFullRefresh=%s", this.dynamicheight$postMoveFullRefreshPending);
    }

    /**
     * Per-tick driver. Example: a deferred resync that succeeds here sets the follow-up counter to
     * 4 and its sentinel to Long.MIN_VALUE. tickPostMoveRefresh in the same call therefore still
     * runs and drops the counter to 3.
     */
    @Inject(method = "method_18784()V", at = @At("TAIL"))
    private void dynamicheight$tickClientWindowRefresh(CallbackInfo ci) {
        if (!VerticalStreaming.WINDOWED_PACKETS || field_3699 == null) return;

        long gameTime = field_3699.method_75260();
        class_310 minecraft = class_310.method_1551();
        // The drift check runs on game times divisible by 3, once per value, and only when the
        // player's section X or Z, or the stabilized center, differs from the last sync.
        if (gameTime != dynamicheight$lastEmergencyTickSync
            && gameTime % dynamicheight$EMERGENCY_SYNC_INTERVAL_TICKS == 0L
            && dynamicheight$needsViewWindowSync(minecraft))
        {
            dynamicheight$lastEmergencyTickSync = gameTime;
            if (dynamicheight$forceViewWindowSync()) {
                dynamicheight$queuePlayerNeighborhoodRefresh();
            }
        }
        dynamicheight$runDeferredFullRefresh();
        dynamicheight$tickPostMoveRefresh();
        dynamicheight$flushPendingChunkWindowRefresh();
    }

    /**
     * Marks the changed section directly and queues its column. Draining is left to the next chunk
     * or tick hook.
     */
    @Inject(method = "method_11136(Lnet/minecraft/class_2626;)V", at = @At("TAIL"))
    private void dynamicheight$refreshAfterBlockUpdate(class_2626 packet, CallbackInfo ci) {
        if (!VerticalStreaming.WINDOWED_PACKETS || field_3699 == null) return;

        class_2338 pos = packet.method_11309();
        class_2680 state = packet.method_11308();
        dynamicheight$hintSectionUpdate(pos, state);
        dynamicheight$queueChunkWindowRefresh(class_4076.method_18675(pos.method_10263()),
            class_4076.method_18675(pos.method_10260()));
        MixinDebug.log("clientpacket", "blockUpdateRefresh",
            "pos=(%d,%d,%d) air=%s",
            pos.method_10263(), pos.method_10264(), pos.method_10260(), state.method_26215());
    }

    @Inject(method = "method_11100(Lnet/minecraft/class_2637;)V", at = @At("TAIL"))
    private void dynamicheight$refreshAfterSectionBlocksUpdate(class_2637 packet, CallbackInfo ci) {
        if (!VerticalStreaming.WINDOWED_PACKETS || field_3699 == null) return;

        // One-element arrays let the lambda increment counters, since captured locals must be
        // effectively final.
        int[] updatedCount = {0};
        int[] nonAirCount = {0};
        packet.method_30621((pos, state) -> {
            updatedCount[0]++;
            if (!state.method_26215()) {
                nonAirCount[0]++;
            }
            dynamicheight$hintSectionUpdate(pos, state);
            // Repeated positions in one column collapse into one queue key, which moves to the
            // back each time.
            dynamicheight$queueChunkWindowRefresh(class_4076.method_18675(pos.method_10263()),
                class_4076.method_18675(pos.method_10260()));
        });
        MixinDebug.log("clientpacket", "sectionBlocksUpdateRefresh",
            "updated=%d nonAir=%d", updatedCount[0], nonAirCount[0]);
    }

    /**
     * Inside method_49631, each call to method_32891 returns the window's lower bound instead of
     * the level's while windowed packets are on.
     */
    @Redirect(method = "method_49631(Lnet/minecraft/class_8212;)V",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/class_638;method_32891()I"))
    private int dynamicheight$minSectionForBiomeDirtying(class_638 level) {
        if (!VerticalStreaming.WINDOWED_PACKETS) return level.method_32891();

        return dynamicheight$windowMinSection();
    }

    /**
     * Likewise, each call to method_31597 there returns the window's inclusive upper bound.
     */
    @Redirect(method = "method_49631(Lnet/minecraft/class_8212;)V",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/class_638;method_31597()I"))
    private int dynamicheight$maxSectionForBiomeDirtying(class_638 level) {
        if (!VerticalStreaming.WINDOWED_PACKETS) return level.method_31597();

        return dynamicheight$windowMaxSectionInclusive();
    }

    /**
     * Moves the view area to the player. It returns false with no changes if the renderer or
     * player is missing, the player is in another level, the level spans fewer sections than
     * WINDOW_SECTION_COUNT, or the view area is null. On success it passes the packed section
     * position to method_3330 and records X, Z and the center.
     */
    @Unique
    private boolean dynamicheight$forceViewWindowSync() {
        class_310 minecraft = class_310.method_1551();
        if (minecraft == null || minecraft.field_1769 == null || minecraft.field_1724 == null) {
            return false;
        }
        if (minecraft.field_1724.method_73183() != field_3699) {
            return false;
        }

        int playerSectionX = class_4076.method_18675(minecraft.field_1724.method_31477());
        int playerSectionY = class_4076.method_18675(minecraft.field_1724.method_31478());
        int playerSectionZ = class_4076.method_18675(minecraft.field_1724.method_31479());
        int levelMinSection = field_3699.method_32891();
        int levelMaxSection = field_3699.method_31597();
        // The span counts both ends: a range of [-4, 19] gives 24 sections.
        int levelSectionSpan = levelMaxSection - levelMinSection + 1;
        if (levelSectionSpan < VerticalStreaming.WINDOW_SECTION_COUNT) {
            MixinDebug.log("clientpacket", "forceViewSyncSkipRangeNotReady",
                "span=%d required=%d levelRange=[%d,%d]",
                levelSectionSpan, VerticalStreaming.WINDOW_SECTION_COUNT,
                levelMinSection, levelMaxSection);
            return false;
        }

        // Example: with a range of [-4, 19], player section 25 is clamped to 19, so the view area
        // is centred on the top section.
        int clampedSectionY = class_3532.method_15340(playerSectionY, levelMinSection, levelMaxSection);
        if (clampedSectionY != playerSectionY) {
            MixinDebug.log("clientpacket", "forceViewSyncClampOutOfRange",
                "playerSectionY=%d clamped=%d levelRange=[%d,%d]",
                playerSectionY, clampedSectionY, levelMinSection, levelMaxSection);
        }
        class_769 viewArea = ((LevelRendererAccessor) minecraft.field_1769).dynamicheight$getViewArea();
        if (viewArea == null) {
            MixinDebug.log("clientpacket", "forceViewSyncSkip", "viewArea=null");
            return false;
        }

        // Called only to advance the center field; the view area itself receives the clamped
        // player Y.
        dynamicheight$resolveStableCenterSectionY(clampedSectionY);
        viewArea.method_3330(class_4076.method_18676(playerSectionX, clampedSectionY, playerSectionZ));
        this.dynamicheight$lastSyncedPlayerSectionX = playerSectionX;
        this.dynamicheight$lastSyncedPlayerSectionZ = playerSectionZ;
        this.dynamicheight$lastSyncedWindowCenterSectionY = this.dynamicheight$lastWindowCenterSectionY;
        return true;
    }

    /**
     * A false return from the first sync leaves the renderer untouched, and either failure leaves
     * follow-up state alone. On success it arms 4 follow-up ticks, queues the player's 3x3
     * neighbourhood and drains up to the flush budget at once.
     */
    @Unique
    private boolean dynamicheight$forceFullViewResync() {
        class_310 minecraft = class_310.method_1551();
        if (minecraft == null || minecraft.field_1769 == null) {
            return false;
        }
        // Sync the window both before and after the renderer rebuild.
        if (!dynamicheight$forceViewWindowSync()) {
            return false;
        }

        minecraft.field_1769.method_3279();
        if (!dynamicheight$forceViewWindowSync()) {
            return false;
        }

        this.dynamicheight$postMoveRefreshRemaining = dynamicheight$POST_MOVE_REFRESH_TICKS;
        // Resetting the sentinel lets tickPostMoveRefresh run again within the current game time.
        this.dynamicheight$lastPostMoveRefreshTick = Long.MIN_VALUE;
        dynamicheight$queuePlayerNeighborhoodRefresh();
        dynamicheight$flushPendingChunkWindowRefresh();
        MixinDebug.log("clientpacket", "forceFullViewResync", "postMoveRefresh=%d",
            this.dynamicheight$postMoveRefreshRemaining);
        return true;
    }

    /**
     * joinSyncRemaining is not touched, so a move or respawn during the join phase keeps the
     * remaining join syncs.
     */
    @Unique
    private void dynamicheight$resetAggressiveRefreshState() {
        this.dynamicheight$postMoveRefreshRemaining = 0;
        this.dynamicheight$lastPostMoveRefreshTick = Long.MIN_VALUE;
        this.dynamicheight$postMoveFullRefreshPending = false;
        this.dynamicheight$lastDeferredFullRefreshTick = Long.MIN_VALUE;
        this.dynamicheight$lastWindowCenterSectionY = Integer.MIN_VALUE;
        this.dynamicheight$lastSyncedPlayerSectionX = Integer.MIN_VALUE;
        this.dynamicheight$lastSyncedPlayerSectionZ = Integer.MIN_VALUE;
        this.dynamicheight$lastSyncedWindowCenterSectionY = Integer.MIN_VALUE;
        this.dynamicheight$pendingChunkWindowRefresh().clear();
    }

    /**
     * Runs at most once per game time while the counter is positive. A failed sync uses up that
     * tick but not the counter, so the counter falls only with successful syncs.
     */
    @Unique
    private void dynamicheight$tickPostMoveRefresh() {
        if (field_3699 == null || this.dynamicheight$postMoveRefreshRemaining <= 0) {
            return;
        }

        long gameTime = field_3699.method_75260();
        if (gameTime == this.dynamicheight$lastPostMoveRefreshTick) {
            return;
        }

        this.dynamicheight$lastPostMoveRefreshTick = gameTime;
        if (!dynamicheight$forceViewWindowSync()) {
            return;
        }

        this.dynamicheight$postMoveRefreshRemaining--;
        dynamicheight$queuePlayerNeighborhoodRefresh();
        dynamicheight$flushPendingChunkWindowRefresh();
    }

    /**
     * Retries an owed full resync once per game time; the flag stays set until a resync succeeds.
     */
    @Unique
    private void dynamicheight$runDeferredFullRefresh() {
        if (field_3699 == null || !this.dynamicheight$postMoveFullRefreshPending) {
            return;
        }

        long gameTime = field_3699.method_75260();
        if (gameTime == this.dynamicheight$lastDeferredFullRefreshTick) {
            return;
        }

        this.dynamicheight$lastDeferredFullRefreshTick = gameTime;
        if (!dynamicheight$forceFullViewResync()) {
            return;
        }

        this.dynamicheight$postMoveFullRefreshPending = false;
        MixinDebug.log("clientpacket", "deferredFullRefresh", "windowSynced at tick=%d", gameTime);
    }

    /**
     * Lower bound is the stabilized center minus SECTION_RADIUS, raised to the level minimum; if
     * that still lies above the level maximum, the level minimum is returned. Example: center 30,
     * radius 4 and range [-4, 19] give 26, which is above 19, so -4 is returned. The call also
     * advances the shared center.
     */
    private int dynamicheight$windowMinSection() {
        class_310 minecraft = class_310.method_1551();
        int playerBlockY = minecraft.field_1724 != null ? minecraft.field_1724.method_31478() : 0;
        int levelMinSection = field_3699.method_32891();
        int levelMaxSection = field_3699.method_31597();
        int minSection = dynamicheight$resolveStableCenterSectionY(
            class_4076.method_18675(playerBlockY)) - VerticalStreaming.SECTION_RADIUS;
        int clampedMinSection = Math.max(levelMinSection, minSection);
        return clampedMinSection > levelMaxSection ? levelMinSection : clampedMinSection;
    }

    /**
     * Mirror of the lower bound. Example: center 17, radius 4 and range [-4, 19] give 21, which is
     * lowered to 19; a result below the level minimum falls back to the level maximum.
     */
    private int dynamicheight$windowMaxSectionInclusive() {
        class_310 minecraft = class_310.method_1551();
        int playerBlockY = minecraft.field_1724 != null ? minecraft.field_1724.method_31478() : 0;
        int levelMinSection = field_3699.method_32891();
        int levelMaxSection = field_3699.method_31597();
        int centerSectionY = dynamicheight$resolveStableCenterSectionY(
            class_4076.method_18675(playerBlockY));
        int maxSection = centerSectionY + VerticalStreaming.SECTION_RADIUS;
        int clampedMaxSection = Math.min(levelMaxSection, maxSection);
        return clampedMaxSection < levelMinSection ? levelMaxSection : clampedMaxSection;
    }

    /**
     * Feeds the previous center and the level's section range into
     * VerticalStreaming.stabilizedCenterSectionYClamped and stores the result, so every caller
     * both reads and advances the shared center.
     */
    @Unique
    private int dynamicheight$resolveStableCenterSectionY(int playerSectionY) {
        this.dynamicheight$lastWindowCenterSectionY =
            VerticalStreaming.stabilizedCenterSectionYClamped(
                playerSectionY,
                this.dynamicheight$lastWindowCenterSectionY,
                field_3699.method_32891(),
                field_3699.method_31597());
        return this.dynamicheight$lastWindowCenterSectionY;
    }

    /**
     * Read-only check: it computes the stabilized center without storing it. It reports true when
     * the player's section X or Z, or that center, differs from the last successful sync. After a
     * reset the recorded values are Integer.MIN_VALUE, so a real player position reports true.
     */
    @Unique
    private boolean dynamicheight$needsViewWindowSync(class_310 minecraft) {
        if (minecraft == null
            || minecraft.field_1724 == null
            || minecraft.field_1724.method_73183() != field_3699
            || field_3699 == null)
        {
            return false;
        }

        int playerSectionX = class_4076.method_18675(minecraft.field_1724.method_31477());
        int playerSectionY = class_4076.method_18675(minecraft.field_1724.method_31478());
        int playerSectionZ = class_4076.method_18675(minecraft.field_1724.method_31479());
        int centerSectionY = VerticalStreaming.stabilizedCenterSectionYClamped(
            playerSectionY,
            this.dynamicheight$lastWindowCenterSectionY,
            field_3699.method_32891(),
            field_3699.method_31597());
        return playerSectionX != this.dynamicheight$lastSyncedPlayerSectionX
            || playerSectionZ != this.dynamicheight$lastSyncedPlayerSectionZ
            || centerSectionY != this.dynamicheight$lastSyncedWindowCenterSectionY;
    }

    /**
     * Marks every section Y of the window in one column through method_8571. The bounds are
     * recomputed from the player's position, which also advances the shared center.
     */
    @Unique
    private void dynamicheight$markChunkWindowDirty(int chunkX, int chunkZ) {
        if (!VerticalStreaming.WINDOWED_PACKETS || field_3699 == null) {
            return;
        }

        class_310 minecraft = class_310.method_1551();
        if (minecraft == null || minecraft.field_1769 == null) {
            return;
        }

        int minSection = dynamicheight$windowMinSection();
        int maxSection = dynamicheight$windowMaxSectionInclusive();
        for (int sectionY = minSection; sectionY <= maxSection; sectionY++) {
            minecraft.field_1769.method_8571(chunkX, sectionY, chunkZ);
        }
        MixinDebug.log("clientpacket", "markChunkWindowDirty", "chunk=(%d,%d) window=[%d,%d]",
            chunkX, chunkZ, minSection, maxSection);
    }

    /**
     * Lazily creates the queue; reset paths call this so they can clear it even before first use.
     */
    @Unique
    private LongLinkedOpenHashSet dynamicheight$pendingChunkWindowRefresh() {
        if (this.dynamicheight$pendingChunkWindowRefresh == null) {
            this.dynamicheight$pendingChunkWindowRefresh = new LongLinkedOpenHashSet();
        }
        return this.dynamicheight$pendingChunkWindowRefresh;
    }

    /**
     * Removing before adding moves an existing key to the back, so columns are ordered by their
     * latest request and the oldest go first. Example: with 384 keys queued, a new column makes
     * 385 and the first key is removed.
     */
    @Unique
    private void dynamicheight$queueChunkWindowRefresh(int chunkX, int chunkZ) {
        if (!VerticalStreaming.WINDOWED_PACKETS) {
            return;
        }

        LongLinkedOpenHashSet pendingChunkWindowRefresh = dynamicheight$pendingChunkWindowRefresh();
        long key = class_1923.method_8331(chunkX, chunkZ);
        pendingChunkWindowRefresh.remove(key);
        pendingChunkWindowRefresh.add(key);
        while (pendingChunkWindowRefresh.size() > dynamicheight$PENDING_REFRESH_LIMIT) {
            MixinDebug.log("clientpacket", "pendingRefreshDropOldest",
                "size=%d limit=%d", pendingChunkWindowRefresh.size(), dynamicheight$PENDING_REFRESH_LIMIT);
            pendingChunkWindowRefresh.removeFirstLong();
        }
    }

    /**
     * Skipped when the player is missing or in another level. Otherwise it queues 9 columns row by
     * row, starting at dz = -1. If nothing else is queued, the default budget of 4 drains them
     * over three flushes as 4, 4 and 1.
     */
    @Unique
    private void dynamicheight$queuePlayerNeighborhoodRefresh() {
        class_310 minecraft = class_310.method_1551();
        if (minecraft == null
            || minecraft.field_1724 == null
            || minecraft.field_1724.method_73183() != field_3699) {
            return;
        }

        int playerSectionX = class_4076.method_18675(minecraft.field_1724.method_31477());
        int playerSectionZ = class_4076.method_18675(minecraft.field_1724.method_31479());
        for (int dz = -dynamicheight$PLAYER_REPLAY_RADIUS; dz <= dynamicheight$PLAYER_REPLAY_RADIUS; dz++) {
            for (int dx = -dynamicheight$PLAYER_REPLAY_RADIUS; dx <= dynamicheight$PLAYER_REPLAY_RADIUS; dx++) {
                dynamicheight$queueChunkWindowRefresh(playerSectionX + dx, playerSectionZ + dz);
            }
        }
    }

    /**
     * Marks the section holding a changed block. When method_26215 is false for the state, the
     * section also goes to method_62908. The section is then dirtied either through the level or
     * through the renderer, and finally its render section is flagged directly.
     */
    @Unique
    private void dynamicheight$hintSectionUpdate(class_2338 pos, class_2680 state) {
        int sectionX = class_4076.method_18675(pos.method_10263());
        int sectionY = class_4076.method_18675(pos.method_10264());
        int sectionZ = class_4076.method_18675(pos.method_10260());

        class_310 minecraft = class_310.method_1551();
        if (!state.method_26215() && minecraft != null && minecraft.field_1769 != null) {
            minecraft.field_1769.method_62908(class_4076.method_18685(sectionX, sectionY, sectionZ));
        }

        if (minecraft == null || minecraft.field_1769 == null) {
            return;
        }

        // Blocks on a section edge go through the level so that neighbouring sections are included.
        boolean boundary = (pos.method_10263() & 15) == 0 || (pos.method_10263() & 15) == 15
            || (pos.method_10264() & 15) == 0 || (pos.method_10264() & 15) == 15
            || (pos.method_10260() & 15) == 0 || (pos.method_10260() & 15) == 15;
        // Example: x = 31 gives 31 & 15 = 15, and x = -16 gives 0, so both are on an edge. x = 20
        // gives 4, so unless Y or Z is on an edge, the renderer path is taken.
        if (boundary) {
            field_3699.method_18113(sectionX, sectionY, sectionZ);
        } else {
            minecraft.field_1769.method_8571(sectionX, sectionY, sectionZ);
        }
        dynamicheight$forceRenderSectionDirty(
            ((LevelRendererAccessor) minecraft.field_1769).dynamicheight$getViewArea(),
            sectionX,
            sectionY,
            sectionZ);
    }

    /**
     * True only when windowed packets are on, the level exists and spans at least
     * WINDOW_SECTION_COUNT sections, and the renderer's view area implements ViewAreaWindowExt.
     */
    @Unique
    private boolean dynamicheight$isViewWindowReady() {
        if (!VerticalStreaming.WINDOWED_PACKETS || field_3699 == null) {
            return false;
        }

        int levelMinSection = field_3699.method_32891();
        int levelMaxSection = field_3699.method_31597();
        int levelSectionSpan = levelMaxSection - levelMinSection + 1;
        if (levelSectionSpan < VerticalStreaming.WINDOW_SECTION_COUNT) {
            return false;
        }

        class_310 minecraft = class_310.method_1551();
        if (minecraft == null || minecraft.field_1769 == null) {
            return false;
        }
        return ((LevelRendererAccessor) minecraft.field_1769).dynamicheight$getViewArea() instanceof ViewAreaWindowExt;
    }

    /**
     * Until the window is ready, queued keys wait here (within the 384 cap). After that, keys
     * drain from the oldest, at most the budget per call.
     */
    @Unique
    private void dynamicheight$flushPendingChunkWindowRefresh() {
        // Reads the field rather than the lazy getter, so a queue that was never used is not
        // allocated; null is treated as empty.
        LongLinkedOpenHashSet pendingChunkWindowRefresh = this.dynamicheight$pendingChunkWindowRefresh;
        if (!dynamicheight$isViewWindowReady() || pendingChunkWindowRefresh == null || pendingChunkWindowRefresh.isEmpty()) {
            return;
        }

        int processed = 0;
        while (!pendingChunkWindowRefresh.isEmpty() && processed < dynamicheight$MAX_REFRESHES_PER_FLUSH) {
            long key = pendingChunkWindowRefresh.removeFirstLong();
            class_1923 chunkPos = new class_1923(key);
            dynamicheight$refreshChunkWindow(chunkPos.field_9181, chunkPos.field_9180);
            processed++;
        }
    }

    /**
     * Uses the window bounds held by the view area, not bounds recomputed from the player, so it
     * matches what is rendered. It calls method_65201 for the column, then walks each section with
     * a valid index. Every such section gets method_8571 and a forced render flag; non-empty
     * sections also get method_62908. The counts feed only the debug log.
     */
    @Unique
    private void dynamicheight$refreshChunkWindow(int chunkX, int chunkZ) {
        class_310 minecraft = class_310.method_1551();
        if (minecraft == null || minecraft.field_1769 == null || field_3699 == null) {
            return;
        }

        class_769 viewArea = ((LevelRendererAccessor) minecraft.field_1769).dynamicheight$getViewArea();
        if (!(viewArea instanceof ViewAreaWindowExt ext)) {
            return;
        }

        class_2818 chunk = field_3699.method_8497(chunkX, chunkZ);
        class_761 levelRenderer = minecraft.field_1769;
        levelRenderer.method_65201(new class_1923(chunkX, chunkZ));

        int minSection = ext.dynamicheight$getWindowMinSectionY();
        int maxSection = ext.dynamicheight$getWindowMaxSectionY();
        int nonEmptyCount = 0;
        int renderDirtyCount = 0;
        for (int sectionY = minSection; sectionY <= maxSection; sectionY++) {
            int sectionIndex = field_3699.method_31603(sectionY);
            if (sectionIndex < 0) {
                continue;
            }

            class_2826 section = chunk.method_38259(sectionIndex);
            if (section == null || section.method_38292()) {
                levelRenderer.method_8571(chunkX, sectionY, chunkZ);
                if (dynamicheight$forceRenderSectionDirty(viewArea, chunkX, sectionY, chunkZ)) {
                    renderDirtyCount++;
                }
                continue;
            }

            nonEmptyCount++;
            levelRenderer.method_62908(class_4076.method_18685(chunkX, sectionY, chunkZ));
            levelRenderer.method_8571(chunkX, sectionY, chunkZ);
            if (dynamicheight$forceRenderSectionDirty(viewArea, chunkX, sectionY, chunkZ)) {
                renderDirtyCount++;
            }
        }
        MixinDebug.log("clientpacket", "refreshChunkWindow",
            "chunk=(%d,%d) window=[%d,%d] nonEmpty=%d renderDirty=%d",
            chunkX, chunkZ, minSection, maxSection, nonEmptyCount, renderDirtyCount);
    }

    /**
     * Finds the render section through the ViewAreaAccessor invoker using the packed section
     * position and calls method_3654(true) on it. It returns false when the view area or the
     * render section is null; callers use the result only for logging.
     */
    @Unique
    private boolean dynamicheight$forceRenderSectionDirty(class_769 viewArea, int sectionX, int sectionY, int sectionZ) {
        if (viewArea == null) {
            return false;
        }

        class_846.class_851 renderSection = ((ViewAreaAccessor) viewArea)
            .dynamicheight$invokeGetRenderSection(class_4076.method_18685(sectionX, sectionY, sectionZ));
        if (renderSection == null) {
            return false;
        }

        renderSection.method_3654(true);
        return true;
    }
}
