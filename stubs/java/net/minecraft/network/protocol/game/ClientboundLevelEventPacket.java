// Stand-in for the host (Minecraft): the level event packet: an event type, where, and its data.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;

public class ClientboundLevelEventPacket {
    private final int type;
    private final BlockPos pos;
    private final int data;

    public ClientboundLevelEventPacket(int type, BlockPos pos, int data) {
        this.type = type;
        this.pos = pos;
        this.data = data;
    }

    public int getType() {
        return type;
    }

    public BlockPos getPos() {
        return pos;
    }

    public int getData() {
        return data;
    }
}
