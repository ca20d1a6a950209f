/*
 * Declares per-player chunk operations keyed to a center section Y. The window resend takes a
 * start index and a budget and returns a ResendResult holding the next index and a list of long
 * chunk keys.
 */
package net.alreren.dynamicheight.vertical.ext;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import net.minecraft.class_1923;
import net.minecraft.class_3222;

public interface ChunkMapVerticalExt {

    ResendResult dynamicheight$resendVerticalWindow(class_3222 player, class_1923 centerChunk, int centerSectionY, int startIndex, int budget);

    boolean dynamicheight$resendChunk(class_3222 player, class_1923 chunkPos, int centerSectionY);

    void dynamicheight$forgetNearbyChunks(class_3222 player, class_1923 pos);

    record ResendResult(int nextIndex, LongArrayList missingChunkKeys) {}
}
