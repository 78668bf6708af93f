// Stand-in for Minecraft: where the camera sits relative to the camera entity.
package net.minecraft.client;

public enum CameraType { FIRST_PERSON, THIRD_PERSON_BACK, THIRD_PERSON_FRONT }
