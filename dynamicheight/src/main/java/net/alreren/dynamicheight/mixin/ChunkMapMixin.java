/*
 * Resends chunk packets to one player around a center chunk in budgeted slices, and can send
 * class_2666 packets for a square around a center. dynamicheight$resendVerticalWindow walks a
 * per-radius offset table ordered from the center outward, starting at a caller-supplied index. It
 * sends each chunk whose lookup is non-null, collects the rest, and returns the next index so the
 * caller can resume until it gets -1. While sending with VerticalStreaming.WINDOWED_PACKETS set,
 * the center goes into VerticalPacketContext and is cleared in a finally block.
 */
package net.alreren.dynamicheight.mixin;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1923;
import net.minecraft.class_2666;
import net.minecraft.class_2672;
import net.minecraft.class_2818;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3227;
import net.minecraft.class_3898;
import net.alreren.dynamicheight.debug.MixinDebug;
import net.alreren.dynamicheight.vertical.VerticalPacketContext;
import net.alreren.dynamicheight.vertical.VerticalStreaming;
import net.alreren.dynamicheight.vertical.ext.ChunkMapVerticalExt;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(class_3898.class)
public abstract class ChunkMapMixin implements ChunkMapVerticalExt {

    @Shadow
    class_3218 field_17214;

    @Shadow
    protected abstract class_3227 method_17212();

    @Shadow
    abstract int method_52350(class_3222 player);

    /**
     * Read from a system property; 0 or less leaves the radius alone, while a positive value caps
     * it but never below 2, so 1 acts as 2.
     */
    private static final int RESEND_HORIZONTAL_RADIUS_OVERRIDE = Integer.getInteger("dynamicheight.resendHorizontalRadius", 0);
    /**
     * Kept at 1 or more so maxAttempts is never below budget; with the default 2, a budget of 8
     * allows 16 attempts, so absent chunks can be skipped without ending the slice.
     */
    private static final int RESEND_ATTEMPT_MULTIPLIER = Math.max(1, Integer.getInteger("dynamicheight.resendAttemptMultiplier", 2));
    private static final int VERTICAL_FORGET_RADIUS_OVERRIDE = Math.max(0, Integer.getInteger("dynamicheight.verticalForgetRadius", 12));

    /**
     * Sends at most budget chunks, trying positions in ring order from startIndex; absent chunks
     * use up attempts but not budget, and are returned as longs built by class_1923.method_8331.
     */
    @Override
    public ResendResult dynamicheight$resendVerticalWindow(class_3222 player, class_1923 centerChunk, int centerSectionY, int startIndex, int budget) {
        int cx = centerChunk.field_9181;
        int cz = centerChunk.field_9180;
        class_3227 light = this.method_17212();

        // The radius is recomputed on each call, and the side is 2r+1, so r = 3 gives 49 positions
        // indexed 0 to 48.
        int radius = this.method_52350(player);
        if (RESEND_HORIZONTAL_RADIUS_OVERRIDE > 0) {
            radius = Math.min(radius, Math.max(2, RESEND_HORIZONTAL_RADIUS_OVERRIDE));
        }
        int side = radius * 2 + 1;
        int total = side * side;

        // A start outside the square, such as an index saved before the radius shrank, ends the
        // pass with -1 and an empty list.
        if (startIndex < 0 || startIndex >= total) {
            return new ResendResult(-1, new LongArrayList());
        }

        MixinDebug.log("chunkmap", "resendStart", "player=%s centerChunk=(%d,%d) centerSectionY=%d radius=%d start=%d budget=%d total=%d",
            player.method_7334().name(), centerChunk.field_9181, centerChunk.field_9180, centerSectionY, radius, startIndex, budget, total);

        int[][] offsets = dynamicheight$offsetsForRadius(radius);
        int[] dxs = offsets[0];
        int[] dzs = offsets[1];

        int sent = 0;
        int idx = startIndex;
        int missing = 0;
        int attempts = 0;
        int maxAttempts = Math.max(budget, budget * RESEND_ATTEMPT_MULTIPLIER);

        LongArrayList missingChunks = new LongArrayList();

        // Set once for the whole loop so every packet built inside it sees the same center.
        if (VerticalStreaming.WINDOWED_PACKETS) {
            VerticalPacketContext.set(centerSectionY, centerChunk.field_9181, centerChunk.field_9180);
        }

        try {
            // Ends when every position was tried, budget chunks were sent, or attempts hit
            // maxAttempts; e.g. budget 4 with every chunk absent stops after 8 positions.
            while (idx < total && sent < budget && attempts < maxAttempts) {
                int i = idx++;
                int dx = dxs[i];
                int dz = dzs[i];
                int x = cx + dx;
                int z = cz + dz;

                attempts++;

                // The chunk packet carries its light data, so no separate light packet is sent.
                boolean chunkSent = dynamicheight$sendChunkIfReady(player, light, x, z);
                if (!chunkSent) {
                    missing++;
                    missingChunks.add(class_1923.method_8331(x, z));
                    continue;
                }

                sent++;
            }
        } finally {
            if (VerticalStreaming.WINDOWED_PACKETS) {
                VerticalPacketContext.clear();
            }
        }

        if (idx >= total) {
            MixinDebug.log("chunkmap", "resendDone", "player=%s sent=%d missing=%d attempts=%d next=-1",
                player.method_7334().name(), sent, missing, attempts);
            return new ResendResult(-1, missingChunks);
        }
        MixinDebug.log("chunkmap", "resendProgress", "player=%s sent=%d missing=%d attempts=%d next=%d",
            player.method_7334().name(), sent, missing, attempts, idx);
        return new ResendResult(idx, missingChunks);
    }

    /**
     * Sends one chunk, with the context centered on that chunk itself; returns false if the chunk
     * lookup is null.
     */
    @Override
    public boolean dynamicheight$resendChunk(class_3222 player, class_1923 chunkPos, int centerSectionY) {
        class_3227 light = this.method_17212();

        if (VerticalStreaming.WINDOWED_PACKETS) {
            VerticalPacketContext.set(centerSectionY, chunkPos.field_9181, chunkPos.field_9180);
        }

        try {
            return dynamicheight$sendChunkIfReady(player, light, chunkPos.field_9181, chunkPos.field_9180);
        } finally {
            if (VerticalStreaming.WINDOWED_PACKETS) {
                VerticalPacketContext.clear();
            }
        }
    }

    @Override
    public void dynamicheight$forgetNearbyChunks(class_3222 player, class_1923 centerChunk) {
        // forgetRadius is the smaller of the player's radius and VERTICAL_FORGET_RADIUS_OVERRIDE;
        // with radius 10 and the default 12, 21 × 21 = 441 packets go out.
        int radius = this.method_52350(player);
        int forgetRadius = Math.min(radius, VERTICAL_FORGET_RADIUS_OVERRIDE);
        if (forgetRadius <= 0) return;

        for (int dz = -forgetRadius; dz <= forgetRadius; dz++) {
            for (int dx = -forgetRadius; dx <= forgetRadius; dx++) {
                class_1923 pos = new class_1923(centerChunk.field_9181 + dx, centerChunk.field_9180 + dz);
                player.field_13987.method_14364(new class_2666(pos));
            }
        }

        MixinDebug.log("chunkmap", "forgetNearbyChunks", "player=%s centerChunk=(%d,%d) radius=%d",
            player.method_7334().name(), centerChunk.field_9181, centerChunk.field_9180, forgetRadius);
    }

    /**
     * A null lookup through field_17214 sends nothing and returns false, which the window loop
     * counts as missing.
     */
    private boolean dynamicheight$sendChunkIfReady(class_3222 player, class_3227 light, int x, int z) {
        class_2818 chunk = this.field_17214.method_14178().method_21730(x, z);
        if (chunk == null) {
            return false;
        }
        player.field_13987.method_14364(new class_2672(chunk, light, null, null));
        return true;
    }

    /**
     * computeIfAbsent builds each radius's table once, and the same arrays go to every caller, so
     * they must not be modified.
     */
    private static final ConcurrentHashMap<Integer, int[][]> OFFSETS_CACHE = new ConcurrentHashMap<>();

    // Offsets ordered from the center outwards, ring by ring.
    private static int[][] dynamicheight$offsetsForRadius(int radius) {
        return OFFSETS_CACHE.computeIfAbsent(radius, r -> {
            int side = r * 2 + 1;
            int total = side * side;
            int[] dxs = new int[total];
            int[] dzs = new int[total];

            int j = 0;
            dxs[j] = 0;
            dzs[j] = 0;
            j++;

            // Ring k adds 8k entries; for r = 1, index 0 is (0,0), 1-3 have z = -1 with x rising,
            // 4 is (1,0), 5-7 have z = 1 with x falling, and 8 is (-1,0).
            for (int ring = 1; ring <= r; ring++) {
                for (int x = -ring; x <= ring; x++) {
                    dxs[j] = x;
                    dzs[j] = -ring;
                    j++;
                }
                for (int z = -ring + 1; z <= ring - 1; z++) {
                    dxs[j] = ring;
                    dzs[j] = z;
                    j++;
                }
                for (int x = ring; x >= -ring; x--) {
                    dxs[j] = x;
                    dzs[j] = ring;
                    j++;
                }
                for (int z = ring - 1; z >= -ring + 1; z--) {
                    dxs[j] = -ring;
                    dzs[j] = z;
                    j++;
                }
            }
            return new int[][]{dxs, dzs};
        });
    }
}
