// Stand-in for NeoForge: what a payload handler learns about the payload's origin.
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    Player player();
}
