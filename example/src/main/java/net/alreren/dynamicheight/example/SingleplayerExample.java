/*
 * Runs a singleplayer session from the command line and prints what the mod did at each step. Text
 * fields on the create-world screen set WorldHeightSettings, and an integrated server writes the
 * config and loads the overworld. The player is then moved through the given heights while chunk
 * packets, windows and render rebuilds are counted. A second server on the same folder shows the
 * range was kept. Client and server advance together through tickBoth, so every figure is read
 * after a fixed number of ticks.
 */
package net.alreren.dynamicheight.example;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LongSummaryStatistics;
import java.util.function.Consumer;

import net.fabricmc.loader.StandInLoader;
import net.minecraft.IntegratedServer;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2626;
import net.minecraft.class_2666;
import net.minecraft.class_2672;
import net.minecraft.class_2680;
import net.minecraft.class_2818;
import net.minecraft.class_2826;
import net.minecraft.class_2874;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_3244;
import net.minecraft.class_4076;
import net.minecraft.class_342;
import net.minecraft.class_437;
import net.minecraft.class_525;
import net.minecraft.class_638;
import net.alreren.dynamicheight.client.WorldHeightSettings;
import net.alreren.dynamicheight.mixin.LevelRendererAccessor;
import net.alreren.dynamicheight.vertical.ServerActiveVerticalWindowManager;
import net.alreren.dynamicheight.vertical.ext.ChunkSectionSentinelExt;
import net.alreren.dynamicheight.vertical.ext.ViewAreaWindowExt;
import net.alreren.dynamicheight.worldheight.WorldHeightData;

/**
 * A singleplayer session on the stand-in host, played as a player would: launch, type a height range on the
 * Create World screen, create and join the world, walk to a few heights, leave and load the world again.
 * Arguments: minY maxY y... worldFolder. Every figure printed is what the mod computed.
 */
public final class SingleplayerExample {
    /**
     * Ticks run after joining and after each move before anything is printed; the 10 ticks after
     * each move are counted separately.
     */
    private static final int TICKS_PER_MOVE = 40;

    private SingleplayerExample() {
    }

    public static void main(String[] args) throws Exception {
        // minY, maxY, at least one height and the folder make four arguments; fewer exits with
        // status 2.
        if (args.length < 4) {
            System.err.println("usage: SingleplayerExample <minY> <maxY> <y> [<y> ...] <world folder>");
            System.exit(2);
        }
        String minY = args[0];
        String maxY = args[1];
        // The heights are every argument between the range and the last one; "-128 4096 70 1000 w"
        // gives [70, 1000].
        int[] heights = Arrays.stream(args, 2, args.length - 1).mapToInt(Integer::parseInt).toArray();
        Path worldFolder = Path.of(args[args.length - 1]);

        System.out.println("== launch");
        class_310 client = new class_310(4);
        StandInLoader.start();
        // A position far out and at y 30000 shows whether packing it into a long and back keeps
        // the coordinates; the two dimension-type limits are printed next to it.
        class_2338 far = new class_2338(8_000_000, 30_000, -8_000_000);
        System.out.printf("BlockPos %s packs to %d and back to %s; world Y limits %d..%d%n",
                far, far.method_10063(), class_2338.method_10092(far.method_10063()), class_2874.field_28136, class_2874.field_28135);

        System.out.println("== Create World screen");
        // An unrelated screen is opened first; the printed count shows whether the mod added
        // widgets anywhere besides the create-world screen.
        class_437 otherScreen = new class_437() { };
        client.method_1507(otherScreen);
        System.out.println("widgets the mod added to another screen: " + otherScreen.children.size());
        class_525 screen = new class_525();
        client.method_1507(screen);
        // Relies on the min and max fields being the screen's first two children; with any other
        // layout the cast fails.
        class_342 minField = (class_342) screen.children.get(0);
        class_342 maxField = (class_342) screen.children.get(1);
        System.out.printf("fields %s=%s, %s=%s%n", minField.message.text(), minField.method_1882(), maxField.message.text(), maxField.method_1882());
        // Text that is not a number leaves the selected range as it was.
        minField.method_1852("abc");
        System.out.println("typed 'abc' as min: range stays " + WorldHeightSettings.selectedRange());
        // Values beyond the allowed range are clamped, and the printout shows the result.
        minField.method_1852("-40000");
        maxField.method_1852("99999");
        System.out.println("typed -40000 and 99999: clamped to " + WorldHeightSettings.selectedRange());
        minField.method_1852(minY);
        maxField.method_1852(maxY);
        System.out.printf("typed %s and %s: range %s%n", minY, maxY, WorldHeightSettings.selectedRange());
        client.method_1507(null);

        System.out.println("== create and load the world in " + worldFolder);
        IntegratedServer server = new IntegratedServer(client, worldFolder);
        // Loading writes the config, which is printed right after.
        class_3218 overworld = server.loadOverworld();
        printConfig(worldFolder);
        printLevel("server level", overworld);

        System.out.println("== join");
        // The player starts at the first height; the ticks let the client receive and apply the
        // range before the client's state is printed.
        class_3244 handler = server.join(class_1937.field_25179, "Player", 0.5, heights[0], 0.5);
        for (int i = 0; i < TICKS_PER_MOVE; i++) {
            server.tickBoth();
        }
        System.out.println("client's WorldHeightData: " + WorldHeightData.currentSnapshot());
        printLevel("client level", client.field_1687);

        // Index 0 counts chunk packets and index 1 forget packets; an array lets the lambda add to
        // them.
        int[] packets = new int[2];
        Consumer<Object> toClient = handler.toClient;
        handler.toClient = packet -> {
            packets[0] += packet instanceof class_2672 ? 1 : 0;
            packets[1] += packet instanceof class_2666 ? 1 : 0;
            // Every packet still goes on to the previous sink, so the client gets the same traffic
            // as before.
            toClient.accept(packet);
        };
        for (int y : heights) {
            System.out.println("== move to y=" + y);
            packets[0] = packets[1] = 0;
            handler.teleport(0.5, y, 0.5);
            int rebuilt = 0;
            for (int i = 0; i < TICKS_PER_MOVE; i++) {
                // tickBoth's return value is summed as the render sections rebuilt during the
                // move.
                rebuilt += server.tickBoth();
            }
            int settled = 0;
            for (int i = 0; i < 10; i++) {
                settled += server.tickBoth();
            }
            System.out.printf("chunk packets sent: %d, chunks forgotten: %d%n", packets[0], packets[1]);
            printWindows(server, overworld, client);
            System.out.printf("render sections rebuilt: %d after the move, %d in the next 10 ticks%n", rebuilt, settled);

            // The block just under the player's feet at the new height.
            class_2338 feet = new class_2338(0, y - 1, 0);
            class_2680 stone = class_2246.field_10340.method_9564();
            overworld.method_14178().method_21730(0, 0).method_12010(feet, stone, 3);
            // The server-side change is also sent as a block update, so the client's copy can be
            // compared after one more tick.
            handler.method_14364(new class_2626(feet, stone));
            server.tickBoth();
            System.out.printf("placed stone at y=%d: server chunk (0,0): %s; client sees %s there%n", y - 1,
                    describeSections(overworld.method_14178().method_21730(0, 0)), client.field_1687.method_8320(feet).method_26204().name());
        }

        System.out.println("== leave and load the world again");
        // A second server on the same folder must read the saved range from the config after the
        // first session ends.
        server.leave();
        IntegratedServer again = new IntegratedServer(client, worldFolder);
        printLevel("reloaded server level", again.loadOverworld());
        printConfig(worldFolder);
        again.stop();
    }

    private static void printConfig(Path worldFolder) throws Exception {
        Path config = worldFolder.resolve("data/dynamic_height_minecraft_overworld.config");
        System.out.println(config + ":\n" + Files.readString(config).trim());
    }

    /**
     * Height is a span, so the last block Y is minY + height - 1; -128 and 4224 print as blocks
     * -128..4095.
     */
    private static void printLevel(String name, class_1937 level) {
        class_2874 type = level.method_8597();
        System.out.printf("%s: dimension type minY=%d height=%d (blocks %d..%d)%n",
                name, type.comp_651(), type.comp_652(), type.comp_651(), type.comp_651() + type.comp_652() - 1);
    }

    private static void printWindows(IntegratedServer server, class_3218 overworld, class_310 client) {
        ServerActiveVerticalWindowManager.Bounds active = ServerActiveVerticalWindowManager.get(overworld);
        // The bounds end is exclusive, so 1 is taken off to print an inclusive range.
        System.out.printf("server active window: sections %d..%d%n", active.minSectionY(), active.maxSectionYExclusive() - 1);

        // A minimum above the maximum means no random tick ran in the last tick.
        System.out.println("random ticks in the last tick: " + (overworld.lastRandomTickMinY > overworld.lastRandomTickMaxY ? "none"
                : "blocks y " + overworld.lastRandomTickMinY + ".." + overworld.lastRandomTickMaxY));
        // Kept sky light sections are summarised by their section Y; with none kept the min and
        // max are meaningless, so only the count is printed.
        LongSummaryStatistics light = overworld.method_14178().method_12130().skyStorage().visibleSections().keySet()
                .longStream().map(class_4076::method_18689).summaryStatistics();
        System.out.println("sky light sections kept: " + light.getCount()
                + (light.getCount() == 0 ? "" : " (sections " + light.getMin() + ".." + light.getMax() + ")"));
        System.out.println("server chunk (0,0): " + describeSections(overworld.method_14178().method_21730(0, 0)));
        class_638 level = client.field_1687;
        // The client may not have chunk 0, 0; describeSections reports null as not loaded.
        System.out.println("client chunk (0,0): " + describeSections(level.method_2935().getChunk(0, 0))
                + ", client chunks loaded: " + level.method_2935().loadedChunkCount());
        ViewAreaWindowExt viewArea = (ViewAreaWindowExt) ((LevelRendererAccessor) client.field_1769).dynamicheight$getViewArea();
        System.out.printf("client render window: sections %d..%d%n",
                viewArea.dynamicheight$getWindowMinSectionY(), viewArea.dynamicheight$getWindowMaxSectionY());
    }

    /**
     * Sorts the chunk's section slots into shared-empty, with-blocks and the rest, and reports the
     * section Y range of those with blocks.
     */
    private static String describeSections(class_2818 chunk) {
        if (chunk == null) {
            return "not loaded";
        }
        class_2826[] sections = chunk.method_12006();
        int minSection = chunk.method_32891();
        int first = Integer.MAX_VALUE;
        int last = Integer.MIN_VALUE;
        int withBlocks = 0;
        int shared = 0;
        for (int i = 0; i < sections.length; i++) {
            // The shared section is checked first, so it is never counted as a section with
            // blocks.
            if (chunk instanceof ChunkSectionSentinelExt ext && sections[i] == ext.dynamicheight$getReadOnlyEmptySection()) {
                shared++;
            } else if (sections[i] != null && !sections[i].method_38292()) {
                withBlocks++;
                // Slot i holds section minSection + i; with minSection -8, slot 70 is section 62.
                first = Math.min(first, minSection + i);
                last = Math.max(last, minSection + i);
            }
        }
        String slots = sections.length + " section slots, " + shared + " the shared empty one, ";
        // first and last keep their start values when nothing has blocks, so they are printed only
        // when withBlocks is above 0.
        return withBlocks == 0 ? slots + "none with blocks"
                : String.format("%s%d with blocks (sections %d..%d)", slots, withBlocks, first, last);
    }
}
