package com.vellania.minecraft.cam;

/** A saved place in the world: the dimension, the position and how the player was facing. */
public record CamView(String dim, double x, double y, double z, float yaw, float pitch) {}
