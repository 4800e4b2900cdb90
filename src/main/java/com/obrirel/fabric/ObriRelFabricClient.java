package com.obrirel.fabric;

import com.obrirel.client.ObriRelClient;
import com.obrirel.platform.Platform;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;

public final class ObriRelFabricClient implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        FabricLoader loader = FabricLoader.getInstance();
        // Platform gets the config directory, loader name and mod-presence check before
        // ObriRelClient.init runs on the next line.
        Platform.init(loader.getConfigDir(), "fabric", modId -> loader.isModLoaded(modId));
        ObriRelClient.init();
        // The client tick runs once at the end of every client tick.
        ClientTickEvents.END_CLIENT_TICK.register(ObriRelClient::tick);
    }
}
