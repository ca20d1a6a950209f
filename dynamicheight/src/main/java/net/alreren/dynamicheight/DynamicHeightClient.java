/*
 * Client entry point that fills in WorldHeightSettings defaults first and then registers
 * WorldHeightScreenHooks and WorldHeightClientNetworking, so the defaults exist before either
 * registration runs.
 */
package net.alreren.dynamicheight;

import net.fabricmc.api.ClientModInitializer;
import net.alreren.dynamicheight.client.WorldHeightClientNetworking;
import net.alreren.dynamicheight.client.WorldHeightScreenHooks;
import net.alreren.dynamicheight.client.WorldHeightSettings;

public final class DynamicHeightClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        WorldHeightSettings.initializeDefaults();
        WorldHeightScreenHooks.register();
        WorldHeightClientNetworking.register();
    }
}
