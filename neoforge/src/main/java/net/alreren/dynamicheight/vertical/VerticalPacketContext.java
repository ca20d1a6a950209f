/*
 * Holds, per thread, the player and centre section Y the current packet work is for, so deeper
 * code can read them without extra parameters.
 */
package net.alreren.dynamicheight.vertical;

import net.minecraft.server.level.ServerPlayer;

public final class VerticalPacketContext {
   private static final ThreadLocal<ServerPlayer> CURRENT_PLAYER = new ThreadLocal<>();
   private static final ThreadLocal<Integer> CURRENT_CENTER_SECTION_Y = new ThreadLocal<>();

   private VerticalPacketContext() {
   }

   /**
    * Values persist on this thread until clear() removes them.
    */
   public static void set(ServerPlayer player, int sectionY) {
      CURRENT_PLAYER.set(player);
      CURRENT_CENTER_SECTION_Y.set(sectionY);
   }

   public static void clear() {
      CURRENT_PLAYER.remove();
      CURRENT_CENTER_SECTION_Y.remove();
   }

   public static ServerPlayer playerOrNull() {
      return CURRENT_PLAYER.get();
   }

   /**
    * Null when set was never called on this thread or clear() ran since.
    */
   public static Integer centerSectionYOrNull() {
      return CURRENT_CENTER_SECTION_Y.get();
   }
}
