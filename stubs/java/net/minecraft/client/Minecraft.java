// Stand-in for the host (Minecraft): the client. Making it starts the mods through the Fabric Loader
// stand-in; each tick moves the level's entities, then runs the END_CLIENT_TICK listeners.
package net.minecraft.client;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelExtractor;
import net.minecraft.client.renderer.LevelRenderer;

public class Minecraft {
    private static Minecraft instance;

    public ClientLevel level;
    public LocalPlayer player;
    public final LevelRenderer levelRenderer = new LevelRenderer();
    public final LevelExtractor levelExtractor = new LevelExtractor();
    public final MultiPlayerGameMode gameMode = new MultiPlayerGameMode(this);
    private final ClientPacketListener connection = new ClientPacketListener();

    public Minecraft() {
        instance = this;
        FabricLoader.getInstance().startClient();
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public void tick() {
        if (level != null) {
            level.tick();
        }
        // Only END_CLIENT_TICK fires here, whereas Fabric also fires START_CLIENT_TICK at the
        // start of each client tick.
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }
}
