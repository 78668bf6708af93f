// Stand-in for Minecraft: the client's options (render distance, hidden HUD, camera type, key bindings).
package net.minecraft.client;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Options {
    public boolean hideGui;
    /** Stand-in: the key bindings, the game's and those mods added. */
    public final List<KeyMapping> keyMappings = new CopyOnWriteArrayList<>();
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>(12);
    private final OptionInstance<Double> notificationDisplayTime = new OptionInstance<>(1.0);
    private CameraType cameraType = CameraType.FIRST_PERSON;

    public OptionInstance<Integer> renderDistance() { return renderDistance; }

    public OptionInstance<Double> notificationDisplayTime() { return notificationDisplayTime; }

    public CameraType getCameraType() { return cameraType; }

    public void setCameraType(CameraType type) { cameraType = type; }
}
