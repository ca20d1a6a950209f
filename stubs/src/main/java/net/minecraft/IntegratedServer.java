// Stand-in for the host (Minecraft); not the real code.
package net.minecraft;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Queue;

import net.minecraft.server.MinecraftServer;

/**
 * The singleplayer server: it runs beside the client in the same JVM, and the client's player joins it
 * over a loopback connection (packets cross as objects, payloads as the bytes their codecs wrote). What the
 * client sends is handled on the server's next tick (what the client answers then, on the one after).
 */
public class IntegratedServer extends MinecraftServer {
    public final class_310 client;
    private final Queue<Object> fromClient = new ArrayDeque<>();
    private class_3244 handler;

    public IntegratedServer(class_310 client, Path worldFolder) {
        super(worldFolder);
        this.client = client;
    }

    /** Loads the overworld with its vanilla dimension type. */
    public class_3218 loadOverworld() {
        return loadLevel(class_1937.field_25179, class_2960.method_60655("minecraft", "overworld"));
    }

    /** The client's player joins {@code dimension} at x, y, z. */
    public class_3244 join(class_5321<class_1937> dimension, String name, double x, double y, double z) {
        class_634 listener = this.client.connect(this.fromClient::add);
        this.handler = connectPlayer(dimension, name, x, y, z, listener::receive);
        return this.handler;
    }

    @Override
    public void tick() {
        for (int queued = this.fromClient.size(); this.handler != null && queued > 0; queued--) {
            this.handler.receive(this.fromClient.poll());
        }
        super.tick();
    }

    /** One tick of the server, then one of the client: returns how many render sections the client rebuilt. */
    public int tickBoth() {
        // Runs the server tick on the caller's thread, unlike Minecraft, whose integrated server
        // ticks on its own thread.
        tick();
        return this.client.runTick();
    }

    /** The player leaves and the server stops. */
    public void leave() {
        stop();
        this.client.disconnect();
    }
}
