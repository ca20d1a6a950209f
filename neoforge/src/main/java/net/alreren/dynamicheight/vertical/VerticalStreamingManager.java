/*
 * Each server tick, follows every player's snapped centre section Y and, when it changes, starts
 * resending the vertical window around them, spread over several ticks. State sits in UUID-keyed
 * maps: the last centre, a resend cursor, and the centre section and chunk frozen when the resend
 * began. Each tick passes the cursor and a chunk budget to the chunk map's vertical extension,
 * which returns the next cursor or a negative value when finished. register() must run first,
 * since it installs the sentinel defaults the tick logic tests for. Entries for players absent
 * from every level are purged every 600 ticks.
 */
package net.alreren.dynamicheight.vertical;

import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.SectionPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.alreren.dynamicheight.vertical.ext.ChunkMapVerticalExt;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class VerticalStreamingManager {
   /**
    * MIN_VALUE (set in register) marks a player not yet seen.
    */
   private static final Object2IntMap<UUID> LAST_CENTER_SECTION_Y = new Object2IntOpenHashMap<>();
   private static final Object2IntMap<UUID> LAST_BLOCK_Y = new Object2IntOpenHashMap<>();
   /**
    * A value of -1, the default, means no resend in progress; zero or more is the position to
    * continue from.
    */
   private static final Object2IntMap<UUID> RESEND_CURSOR = new Object2IntOpenHashMap<>();
   private static final Object2IntMap<UUID> RESEND_CENTER_SECTION_Y = new Object2IntOpenHashMap<>();
   private static final Object2IntMap<UUID> RESEND_CENTER_CHUNK_X = new Object2IntOpenHashMap<>();
   private static final Object2IntMap<UUID> RESEND_CENTER_CHUNK_Z = new Object2IntOpenHashMap<>();
   /**
    * Rebuilt every tick and used only at cleanup to tell which UUIDs are still online.
    */
   private static final ObjectOpenHashSet<UUID> ACTIVE_PLAYERS = new ObjectOpenHashSet<>();
   private static int cleanupCounter = 0;
   private static final int CLEANUP_INTERVAL_TICKS = 600;
   /**
    * Chunks the extension may handle per player per tick: property default 12, clamped to 2..96.
    */
   private static final int RESEND_CHUNK_BUDGET = Mth.clamp(Integer.getInteger("dynamicheight.resendBudget", 12), 2, 96);

   private VerticalStreamingManager() {
   }

   public static void register() {
      // These defaults must be set before the first tick, or getInt would return 0 and 0 would
      // look like a real centre or cursor.
      LAST_CENTER_SECTION_Y.defaultReturnValue(Integer.MIN_VALUE);
      LAST_BLOCK_Y.defaultReturnValue(Integer.MIN_VALUE);
      RESEND_CURSOR.defaultReturnValue(-1);
      RESEND_CENTER_SECTION_Y.defaultReturnValue(Integer.MIN_VALUE);
      RESEND_CENTER_CHUNK_X.defaultReturnValue(Integer.MIN_VALUE);
      RESEND_CENTER_CHUNK_Z.defaultReturnValue(Integer.MIN_VALUE);
      NeoForge.EVENT_BUS.addListener(VerticalStreamingManager::onServerTick);
   }

   private static void onServerTick(ServerTickEvent.Post event) {
      MinecraftServer server = event.getServer();
      ACTIVE_PLAYERS.clear();

      for (ServerLevel level : server.getAllLevels()) {
         for (ServerPlayer player : level.players()) {
            UUID uuid = player.getUUID();
            ACTIVE_PLAYERS.add(uuid);
            int blockY = player.getBlockY();
            // Snapping to 8-section steps means small vertical moves do not restart the resend,
            // e.g. block Y 70 is section 4 and snaps to 0.
            int snappedCenterSectionY = VerticalStreaming.snappedCenterSectionY(SectionPos.blockToSectionCoord(blockY));
            int lastCenter = LAST_CENTER_SECTION_Y.getInt(uuid);
            ChunkPos playerChunk = player.chunkPosition();
            // On first sight the player only records a centre; no resend is started.
            if (lastCenter == Integer.MIN_VALUE) {
               LAST_CENTER_SECTION_Y.put(uuid, snappedCenterSectionY);
               LAST_BLOCK_Y.put(uuid, blockY);
            } else {
               if (snappedCenterSectionY != lastCenter) {
                  LAST_CENTER_SECTION_Y.put(uuid, snappedCenterSectionY);
                  dynamicheight$startResend(uuid, snappedCenterSectionY, playerChunk);
               }

               LAST_BLOCK_Y.put(uuid, blockY);
               // A negative cursor means nothing to send this tick.
               int cursor = RESEND_CURSOR.getInt(uuid);
               if (cursor >= 0) {
                  // If the frozen centre no longer matches the current one, the walk restarts from
                  // zero at the new centre.
                  if (RESEND_CENTER_SECTION_Y.getInt(uuid) != snappedCenterSectionY) {
                     dynamicheight$startResend(uuid, snappedCenterSectionY, playerChunk);
                     cursor = 0;
                  }

                  // Uses the chunk saved at resend start, not the current one, so the cursor keeps
                  // walking the same window even if the player moves sideways meanwhile.
                  ChunkPos frozenChunk = new ChunkPos(RESEND_CENTER_CHUNK_X.getInt(uuid), RESEND_CENTER_CHUNK_Z.getInt(uuid));
                  int nextCursor = resendWindow(level, player, RESEND_CENTER_SECTION_Y.getInt(uuid), frozenChunk, cursor, RESEND_CHUNK_BUDGET);
                  // Removing the entry makes later getInt calls return -1, ending the resend.
                  if (nextCursor < 0) {
                     RESEND_CURSOR.removeInt(uuid);
                  } else {
                     RESEND_CURSOR.put(uuid, nextCursor);
                  }
               }
            }
         }
      }

      // Only players seen in this tick's loop survive; the others lose all their map entries.
      if (++cleanupCounter >= CLEANUP_INTERVAL_TICKS) {
         cleanupCounter = 0;
         LAST_CENTER_SECTION_Y.keySet().removeIf(uuid -> !ACTIVE_PLAYERS.contains(uuid));
         RESEND_CURSOR.keySet().removeIf(uuid -> !ACTIVE_PLAYERS.contains(uuid));
         RESEND_CENTER_SECTION_Y.keySet().removeIf(uuid -> !ACTIVE_PLAYERS.contains(uuid));
         RESEND_CENTER_CHUNK_X.keySet().removeIf(uuid -> !ACTIVE_PLAYERS.contains(uuid));
         RESEND_CENTER_CHUNK_Z.keySet().removeIf(uuid -> !ACTIVE_PLAYERS.contains(uuid));
         LAST_BLOCK_Y.keySet().removeIf(uuid -> !ACTIVE_PLAYERS.contains(uuid));
      }
   }

   /**
    * Freezes the centre section and chunk and starts the cursor at 0, overwriting any resend
    * already underway.
    */
   private static void dynamicheight$startResend(UUID uuid, int centerSectionY, ChunkPos centerChunk) {
      RESEND_CURSOR.put(uuid, 0);
      RESEND_CENTER_SECTION_Y.put(uuid, centerSectionY);
      RESEND_CENTER_CHUNK_X.put(uuid, centerChunk.x);
      RESEND_CENTER_CHUNK_Z.put(uuid, centerChunk.z);
   }

   /**
    * Casts the level's chunk map to the vertical extension and returns its result unchanged as the
    * next cursor.
    */
   private static int resendWindow(ServerLevel level, ServerPlayer player, int centerSectionY, ChunkPos centerChunk, int chunkCursor, int chunkBudget) {
      ChunkMapVerticalExt ext = (ChunkMapVerticalExt)level.getChunkSource().chunkMap;
      return ext.dynamicheight$resendVerticalWindow(player, centerChunk, centerSectionY, chunkCursor, chunkBudget);
   }
}
