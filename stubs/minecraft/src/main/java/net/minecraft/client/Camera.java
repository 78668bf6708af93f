// Stand-in for Minecraft: where the world is seen from this frame: the camera entity's eye and rotation.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class Camera {
    private Vec3 position = Vec3.ZERO;
    private float xRot;
    private float yRot;

    /** Taken from the camera entity at the start of each frame. */
    public void setup(Entity entity) {
        // Always at the eye, unlike Minecraft, which pulls back in third person and interpolates.
        position = entity.getEyePosition();
        xRot = entity.getXRot();
        yRot = entity.getYRot();
    }

    public Vec3 position() { return position; }

    public float xRot() { return xRot; }

    public float yRot() { return yRot; }
}
