package net.alreren.dynamicheight.vertical;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.SectionPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Per dimension, holds the union of every player's vertical window, recomputed at the start of
 * each server tick.
 */
public final class ServerActiveVerticalWindowManager {
   private static final ConcurrentHashMap<ResourceKey<Level>, Bounds> ACTIVE_BOUNDS = new ConcurrentHashMap<>();
   /**
    * Allows up to four windows' worth of sections. Example: radius 32 gives 65 sections per
    * window, so the cap is 260.
    */
   private static final int MAX_ACTIVE_SECTIONS = VerticalStreaming.WINDOW_SECTION_COUNT * 4;

   private ServerActiveVerticalWindowManager() {
   }

   public static void register() {
      NeoForge.EVENT_BUS.addListener(ServerActiveVerticalWindowManager::onServerTick);
   }

   private static void onServerTick(ServerTickEvent.Pre event) {
      for (ServerLevel level : event.getServer().getAllLevels()) {
         ACTIVE_BOUNDS.put(level.dimension(), compute(level));
      }
   }

   public static Bounds get(ServerLevel level) {
      // A dimension not yet computed by a tick falls back to the generation band.
      return ACTIVE_BOUNDS.getOrDefault(level.dimension(), generationBandBounds(level));
   }

   public static Bounds get(LevelHeightAccessor levelHeightAccessor) {
      if (levelHeightAccessor instanceof ServerLevel) {
         ServerLevel level = (ServerLevel)levelHeightAccessor;
         return get(level);
      } else {
         // Accessors that are not server levels never see player windows and always get the
         // generation band.
         return generationBandBounds(levelHeightAccessor);
      }
   }

   private static Bounds compute(ServerLevel level) {
      List<ServerPlayer> players = level.players();
      // With no players in the level, the generation band is used.
      if (players.isEmpty()) {
         return generationBandBounds(level);
      } else {
         int minSection = Integer.MAX_VALUE;
         int maxSection = Integer.MIN_VALUE;

         for (ServerPlayer player : players) {
            int playerSectionY = SectionPos.blockToSectionCoord(player.getBlockY());
            int snapped = VerticalStreaming.snappedCenterSectionY(playerSectionY);
            int windowMin = snapped - VerticalStreaming.SECTION_RADIUS;
            int windowMax = snapped + VerticalStreaming.SECTION_RADIUS + 1;
            minSection = Math.min(minSection, windowMin);
            maxSection = Math.max(maxSection, windowMax);
         }

         if (maxSection <= minSection) {
            return generationBandBounds(level);
         } else {
            int rawSections = maxSection - minSection;
            // If players are spread too far apart vertically, the union is dropped in favour of
            // the generation band instead of being truncated.
            if (rawSections > MAX_ACTIVE_SECTIONS) {
               return generationBandBounds(level);
            } else {
               int clampedMin = Mth.clamp(minSection, level.getMinSection(), level.getMaxSection());
               int clampedMax = Mth.clamp(maxSection, level.getMinSection(), level.getMaxSection());
               if (clampedMax < clampedMin) {
                  clampedMax = clampedMin;
               }

               return new Bounds(clampedMin, clampedMax);
            }
         }
      }
   }

   private static Bounds generationBandBounds(LevelHeightAccessor levelHeightAccessor) {
      GenerationBounds generationBounds = GenerationBounds.from(levelHeightAccessor);
      int minSection = SectionPos.blockToSectionCoord(generationBounds.minY());
      // Taking the last block before converting, then adding 1, avoids counting an extra section
      // when the exclusive top sits exactly on a section edge.
      int maxSection = SectionPos.blockToSectionCoord(generationBounds.maxYExclusive() - 1) + 1;
      int clampedMin = Mth.clamp(minSection, levelHeightAccessor.getMinSection(), levelHeightAccessor.getMaxSection());
      int clampedMax = Mth.clamp(maxSection, levelHeightAccessor.getMinSection(), levelHeightAccessor.getMaxSection());
      if (clampedMax < clampedMin) {
         clampedMax = clampedMin;
      }

      return new Bounds(clampedMin, clampedMax);
   }

   public record Bounds(int minSectionY, int maxSectionYExclusive) {
      public int count() {
         // A collapsed range counts as 0, never a negative number.
         return Math.max(0, this.maxSectionYExclusive - this.minSectionY);
      }
   }
}
