package com.vellania.minecraft.profile;

/** One cell of a player's file, used while pruning it. */
record Cell(String dim, long key, int seconds) {}
