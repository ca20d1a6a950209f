/*
 * Lets a player choose a world's lowest and highest build height and applies those limits per
 * dimension on the server. On the client, two edit boxes on the create-world screen write clamped
 * values into the shared statics minHeight and maxHeight, and on login a HeightPacket carries them
 * to the server, whose handler writes them into the same statics. When a server level loads, its
 * HeightData comes from the level's data storage, with a new entry built from those statics. The
 * entry is kept in a map by dimension key and used to rebuild the level's DimensionType. Block
 * placements by entities outside the stored range are then cancelled.
 */
package net.alreren.dynamicheight;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

@Mod("dynamicheight")
public class DynamicHeightMod {

    /**
     * Shared by the screen boxes, the login packet, the packet handler and newly created
     * HeightData; the defaults match resetLimits and HeightData's field defaults.
     */
    static int minHeight = -64;
    static int maxHeight = 320;

    /**
     * Only the two setup listeners go on the mod event bus; every other listener is added from
     * them to the Forge event bus.
     */
    public DynamicHeightMod() {

        IEventBus eventBus = FMLJavaModLoadingContext.get().getModEventBus();

        eventBus.addListener(this::onCommonSetup);
        eventBus.addListener(this::onClientSetup);
    }

    private void onCommonSetup(FMLCommonSetupEvent event) {

        // Messages are registered directly during common setup on both sides, so HeightPacket gets
        // the same id on client and server; only the level listeners are deferred.
        NetworkChannel.registerMessages();

        event.enqueueWork(LevelHandler::register);
    }

    private void onClientSetup(FMLClientSetupEvent event) {

        // Client-only; resetting first makes the create-world boxes start from -64 and 320.
        event.enqueueWork(() -> {
            resetLimits();
            LoginSync.register();
            ScreenFields.register();
        });
    }

    static void resetLimits() {
        minHeight = -64;
        maxHeight = 320;
    }

    /**
     * Keeps min between -2032 and 320, then rounds toward negative infinity to a multiple of 16,
     * since the arithmetic shift floors: -100 >> 4 is -7, giving -112, and 5000 becomes 320.
     */
    static int clampMin(int min) {
        if (min < -2032) min = -2032;
        if (min > 320) min = 320;
        return min >> 4 << 4; // down to a section boundary
    }

    /**
     * Keeps max between 320 and 2032, and adding 15 before the shifts rounds up to a multiple of
     * 16: 330 gives 345 >> 4 = 21, so 336, while 2032 stays 2032.
     */
    static int clampMax(int max) {
        if (max < 320) max = 320;
        if (max > 2032) max = 2032;
        return (max + 15) >> 4 << 4; // up to a section boundary
    }

    static final class LoginSync {

        static void register() {
            // do login sync
            MinecraftForge.EVENT_BUS.addListener(LoginSync::onLoggingIn);
        }

        /**
         * Sends whatever the create-world boxes or an earlier received packet last put in the
         * statics.
         */
        private static void onLoggingIn(ClientPlayerNetworkEvent.LoggingIn event) {

            // send the local values to the server
            NetworkChannel.channel.sendToServer(new NetworkChannel.HeightPacket(minHeight, maxHeight));
        }
    }

    static final class ScreenFields {

        /**
         * Replaced on each create-world screen init; onScreenRender reads them, so it relies on
         * init having run for that screen first.
         */
        static EditBox minField;
        static EditBox maxField;

        static void register() {
            // do screen config
            MinecraftForge.EVENT_BUS.addListener(ScreenFields::onScreenInit);
            MinecraftForge.EVENT_BUS.addListener(ScreenFields::onScreenRender);
        }

        private static void onScreenInit(ScreenEvent.Init.Post event) {

            Screen screen = event.getScreen();

            if (!(screen instanceof CreateWorldScreen)) {
                return;
            }

            // add edit boxes for minHeight and maxHeight

            Font font = Minecraft.m_91087_().f_91062_;

            minField = new EditBox(font, 20, 45, 80, 20, Component.m_237113_("Min"));
            minField.m_94144_("" + minHeight);
            // Each text change is parsed and clamped straight into minHeight, so typing -100
            // stores -112; text that fails to parse, such as a lone minus sign, leaves the last
            // good value in place.
            minField.m_94151_(val -> {
                try {
                    minHeight = clampMin(Integer.parseInt(val));
                } catch (Exception e) {
                    // do nothing if parse fails somehow
                }
            });
            event.addListener(minField);

            maxField = new EditBox(font, 20, 95, 80, 20, Component.m_237113_("Max"));
            maxField.m_94144_("" + maxHeight);
            // Same as the min box but through clampMax, so typing 100 stores 320.
            maxField.m_94151_(val -> {
                try {
                    maxHeight = clampMax(Integer.parseInt(val));
                } catch (Exception e) {
                    // do nothing if parse fails somehow
                }
            });
            event.addListener(maxField);
        }

        private static void onScreenRender(ScreenEvent.Render.Post event) {

            Screen screen = event.getScreen();

            if (!(screen instanceof CreateWorldScreen)) {
                return;
            }

            PoseStack matrix = event.getPoseStack();

            // render labels
            Font font = Minecraft.m_91087_().f_91062_;

            // Labels sit ten pixels above the boxes at y 45 and 95.
            font.m_92883_(matrix, "Height Min", 20f, 35f, 0xFFFFFF);
            font.m_92883_(matrix, "Height Max", 20f, 85f, 0xFFFFFF);

            // refresh fields that aren't being edited

            if (!minField.m_93696_()) {
                // A box is rewritten only when m_93696_ returns false, so one being typed in keeps
                // its raw text while the other shows the clamped value, such as 336 for 330.
                minField.m_94144_("" + minHeight);
            }

            if (!maxField.m_93696_()) {
                maxField.m_94144_("" + maxHeight);
            }
        }
    }

    static final class NetworkChannel {

        static int nextMessageId = 0;

        /**
         * The channel offers version "1" and accepts only a peer reporting exactly "1", on client
         * and server alike.
         */
        static final SimpleChannel channel = NetworkRegistry.newSimpleChannel(
                new ResourceLocation("dynamicheight", "main"),
                () -> "1",
                v -> "1".equals(v),
                v -> "1".equals(v)
        );

        static void registerMessages() {
            // nextMessageId++ gives HeightPacket id 0; any later message must be registered after
            // it, in the same order on both sides.
            channel.registerMessage(
                    nextMessageId++,
                    HeightPacket.class,
                    HeightPacket::write,
                    HeightPacket::read,
                    HeightPacket::handle
            );
        }

        public record HeightPacket(int min, int max) {

            /**
             * Writes min then max as two ints; read must take them in this order.
             */
            static void write(HeightPacket packet, FriendlyByteBuf buf) {
                buf.writeInt(packet.min());
                buf.writeInt(packet.max());
            }

            static HeightPacket read(FriendlyByteBuf buf) {
                // Java evaluates arguments left to right, so the first int read becomes min.
                return new HeightPacket(buf.readInt(), buf.readInt());
            }

            static void handle(HeightPacket packet, Supplier<NetworkEvent.Context> supplier) {
                NetworkEvent.Context context = supplier.get();
                // The statics change inside enqueueWork, on the receiving side's main thread
                // rather than the network thread, and incoming values are clamped again here.
                context.enqueueWork(() -> {

                    // take over the received limits
                    minHeight = clampMin(packet.min());
                    maxHeight = clampMax(packet.max());
                });
                context.setPacketHandled(true);
            }
        }
    }

    static final class LevelHandler {

        /**
         * Filled on each server level load and read by onEntityPlace; reloading a dimension
         * replaces its entry.
         */
        static final Map<ResourceKey<Level>, HeightData> heightByDimension = new ConcurrentHashMap<>();

        static void register() {
            // do server level event and entity place event
            MinecraftForge.EVENT_BUS.addListener(LevelHandler::onLevelLoad);
            MinecraftForge.EVENT_BUS.addListener(LevelHandler::onEntityPlace);
        }

        private static void onLevelLoad(LevelEvent.Load event) {

            LevelAccessor accessor = event.getLevel();

            if (!(accessor instanceof ServerLevel serverLevel)) {
                return;
            }

            DimensionDataStorage storage = serverLevel.m_8895_();
            // HeightData::load rebuilds a saved entry and the supplier makes a new one from the
            // statics, both handed to m_164861_ under the name from dataName, so the statics must
            // hold the wanted limits before the level loads.
            HeightData heightData = storage.m_164861_(HeightData::load, () -> {
                HeightData created = new HeightData();
                // set from settings, only for a level that has no saved height yet
                created.set(minHeight, maxHeight);
                return created;
            }, HeightData.dataName());
            heightByDimension.put(serverLevel.m_46472_(), heightData);

            // Runs after the map put, so placement checks and the rebuilt dimension share one
            // HeightData.
            applyToDimension(serverLevel, heightData);
        }

        private static void onEntityPlace(BlockEvent.EntityPlaceEvent event) {

            LevelAccessor accessor = event.getLevel();

            if (!(accessor instanceof ServerLevel serverLevel)) {
                return;
            }

            HeightData heightData = heightByDimension.get(serverLevel.m_46472_());

            if (heightData == null) {
                return;
            }

            // cancel block placement outside the limits
            int yPos = event.getPos().m_123342_();
            // max is exclusive: with max 320, y 319 is allowed and y 320 cancelled; with min -64,
            // y -65 is cancelled.
            if (yPos < heightData.min || yPos >= heightData.max) {
                event.setCanceled(true);
            }
        }

        private static void applyToDimension(ServerLevel serverLevel, HeightData heightData) {

            Holder<DimensionType> dimHolder = serverLevel.m_204156_();

            // Only a Holder.Reference is updated; any other holder leaves the level's dimension
            // type as it was.
            if (!(dimHolder instanceof Holder.Reference<DimensionType> ref)) {
                return;
            }

            DimensionType oldDim = ref.m_203334_();

            // Copies each value of the old type except the minimum y and the two heights, which
            // both get max - min; the defaults -64 and 320 give 384.
            DimensionType newDim = new DimensionType(
                    oldDim.f_63854_(),
                    oldDim.f_223549_(),
                    oldDim.f_63856_(),
                    oldDim.f_63857_(),
                    oldDim.f_63858_(),
                    oldDim.f_63859_(),
                    oldDim.f_63862_(),
                    oldDim.f_63863_(),
                    heightData.min,
                    heightData.max - heightData.min,
                    heightData.max - heightData.min,
                    oldDim.f_63836_(),
                    oldDim.f_63837_(),
                    oldDim.f_63838_(),
                    oldDim.f_223550_()
            );

            // The rebuilt type is handed to m_247654_ on the same reference the level holds.
            ref.m_247654_(newDim);
        }
    }

    static final class HeightData extends SavedData {

        int min = -64;
        int max = 320;

        public HeightData() {
            // do nothing
        }

        public HeightData(int min, int max) {
            this.min = min;
            this.max = max;
        }

        /**
         * Calls m_77762_ after changing the values, unlike the two-argument constructor that load
         * uses.
         */
        void set(int min, int max) {
            this.min = min;
            this.max = max;
            m_77762_();
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            // Written under "min" and "max", the same keys load reads.
            tag.m_128405_("min", min);
            tag.m_128405_("max", max);
            return tag;
        }

        static HeightData load(CompoundTag tag) {
            return new HeightData(
                    tag.m_128451_("min"),
                    tag.m_128451_("max")
            );
        }

        static String dataName() {
            return "dh";
        }
    }
}
