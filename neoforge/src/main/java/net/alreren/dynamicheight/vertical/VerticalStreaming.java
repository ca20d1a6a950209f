/*
 * Defines the vertical streaming window: a section radius read from a system property, and helpers
 * that turn block Y into section Y and snap it to a coarse centre.
 */
package net.alreren.dynamicheight.vertical;

import net.minecraft.core.SectionPos;
import net.minecraft.util.Mth;

public final class VerticalStreaming {
   public static final int SECTION_RADIUS = readSectionRadius();
   /**
    * The default radius of 32 gives a 65-section window; the clamp keeps the radius between 4 and
    * 127.
    */
   public static final int WINDOW_SECTION_COUNT = SECTION_RADIUS * 2 + 1;
   public static final int GENERATION_MIN_Y = -64;
   public static final int GENERATION_HEIGHT = 384;
   public static final int CENTER_STEP_SECTIONS = 8;

   private VerticalStreaming() {
   }

   private static int readSectionRadius() {
      int configured = Integer.getInteger("dynamicheight.sectionRadius", 32);
      return Mth.clamp(configured, 4, 127);
   }

   /**
    * Rounds down to a multiple of 8, also for negatives: section 13 gives 8, section -1 gives -8.
    */
   public static int snappedCenterSectionY(int blockSectionY) {
      return Math.floorDiv(blockSectionY, CENTER_STEP_SECTIONS) * CENTER_STEP_SECTIONS;
   }

   public static int sectionYFromBlockY(double blockY) {
      return SectionPos.blockToSectionCoord(Mth.floor(blockY));
   }
}
