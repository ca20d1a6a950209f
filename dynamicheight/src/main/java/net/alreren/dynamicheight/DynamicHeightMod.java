/*
 * Common entry point that calls MixinDebug.bootstrap and then registers WorldHeightNetwork,
 * WorldHeightManager, ServerActiveVerticalWindowManager, VerticalStreamingManager and
 * RandomTickRangeManager, in that order.
 */
package net.alreren.dynamicheight;

import net.fabricmc.api.ModInitializer;
import net.alreren.dynamicheight.debug.MixinDebug;
import net.alreren.dynamicheight.network.WorldHeightNetwork;
import net.alreren.dynamicheight.vertical.RandomTickRangeManager;
import net.alreren.dynamicheight.vertical.ServerActiveVerticalWindowManager;
import net.alreren.dynamicheight.vertical.VerticalStreamingManager;
import net.alreren.dynamicheight.worldheight.WorldHeightManager;

public final class DynamicHeightMod implements ModInitializer {
    public static final String MOD_ID = "dynamicheight";

    @Override
    public void onInitialize() {
        MixinDebug.bootstrap();
        WorldHeightNetwork.register();
        WorldHeightManager.register();
        ServerActiveVerticalWindowManager.register();
        VerticalStreamingManager.register();
        RandomTickRangeManager.register();
    }
}
