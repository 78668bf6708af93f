// Stand-in for Minecraft: what command arguments may look up while commands are built.
package net.minecraft.commands;

public interface CommandBuildContext {}
