// Stand-in for Minecraft: the built-in block and item registries, filled from Blocks and Items.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class BuiltInRegistries {
    private BuiltInRegistries() {}

    public static final Registry<Block> BLOCK = new Registry<>(Registries.BLOCK);
    public static final Registry<Item> ITEM = new Registry<>(Registries.ITEM);

    static {
        // Touching the holders registers their entries, whichever class is loaded first.
        Blocks.bootstrap();
        Items.bootstrap();
    }
}
