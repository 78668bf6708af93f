package com.vellania.minecraft.profile;

/** One cell while building one player's heat view. */
record Row(String dim, int cx, int cz, int seconds) {}
