/*
 * Checks three client rules against a test Minecraft client. A capture keeps the player's last
 * frame on screen while the camera visits a view, and only then reads the drawn view. The JPEG
 * encoder caps the width and checks the pixel count. View names are refused by the save command
 * but cleaned while typed on the screen. Each test builds its own client in the temp folder and
 * connects it before acting.
 */
package com.vellania.minecraft.cam.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vellania.minecraft.cam.CamView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.StandInClientHooks;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.world.entity.Marker;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the client jobs rest on: capture phases, the JPEG size limit and view names. */
class CamRulesTest {
    /**
     * A fresh folder for each test; it holds the client's game files and, in the name test, the
     * views file.
     */
    @TempDir
    Path dir;

    /**
     * The centre pixel that the player's upward view is expected to show; it is only ever compared
     * for equality.
     */
    private static final int SKY = 0xFF78A7FF;

    @Test
    void captureShowsThePlayersFrozenPictureWhileTheViewIsDrawnThenReadsTheView() {
        // The hooks pass each client tick and each finished world render to the capture, so its
        // phases move only as the client runs ticks.
        CamCapture cap = new CamCapture();
        Minecraft mc = new Minecraft(dir, "Alex", new StandInClientHooks() {
            public void tick(Minecraft m) { cap.tick(); }
            public void worldRendered(Minecraft m) { cap.afterWorldRender(); }
        });
        mc.connect("127.0.0.1");
        mc.player.setRot(0, -60); // the player looks at the sky
        List<CamCapture.Raw> got = new ArrayList<>();
        // The callback collects each finished picture; it gets nothing until the last phase reads
        // the rendered view.
        cap.start("v", new CamView("overworld", 40.5, 70, 40.5, 0, 60), (n, raw) -> got.add(raw));
        mc.execute("tick 2"); // SNAPSHOT copies the player's frame, then MOVE puts the camera at the view
        assertTrue(mc.getCameraEntity() instanceof Marker);
        // The camera already sits at the view, but the main target still holds the player's sky,
        // so the screen does not jump while the view is drawn.
        assertEquals(SKY, centre(mc.getMainRenderTarget().getColorTexture().pixels()));
        assertTrue(got.isEmpty());
        // Twenty more ticks let the capture finish, and the picture arrives exactly once.
        mc.execute("tick 20");
        assertEquals(1, got.size());
        int c = centre(got.get(0).argb());
        assertNotEquals(SKY, c);
        // In ARGB, bits 8 to 15 are green and bits 0 to 7 are blue; green above blue means the
        // view, pitched 60 downward, sees ground rather than sky.
        assertTrue(((c >> 8) & 255) > (c & 255), "ground below the view is green");
        // Afterwards the camera is back on the player and the capture is free for another job.
        assertSame(mc.player, mc.getCameraEntity());
        assertTrue(!cap.busy());
    }

    /**
     * Gives the middle pixel of a row-major frame: row height/2 times the width, plus width/2. For
     * a 4x2 frame that is 1*4+2 = 6.
     */
    private static int centre(int[] argb) {
        return argb[Minecraft.WINDOW_HEIGHT / 2 * Minecraft.WINDOW_WIDTH + Minecraft.WINDOW_WIDTH / 2];
    }

    @Test
    void jpegScalesWideShotsToMaxWidthAndRefusesWrongSizes() throws IOException {
        // A 1920x1080 frame is 1.5 times the 1280 cap, so the height shrinks by the same factor to
        // 720.
        byte[] jpeg = Jpeg.fromArgb(1920, 1080, new int[1920 * 1080]);
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(jpeg));
        assertEquals(1280, img.getWidth());
        assertEquals(720, img.getHeight());
        // A frame already narrower than the cap keeps its width.
        assertEquals(854, ImageIO.read(new ByteArrayInputStream(Jpeg.fromArgb(854, 480, new int[854 * 480]))).getWidth());
        // Ten by ten needs 100 pixels, so an array of 99 is refused with an IOException.
        assertThrows(IOException.class, () -> Jpeg.fromArgb(10, 10, new int[99]));
    }

    @Test
    void viewNamesAreCleanedOnTheScreenAndRefusedOtherwise() {
        Minecraft mc = new Minecraft(dir, "Alex", new StandInClientHooks() {});
        mc.connect("127.0.0.1");
        CamClient cam = new CamClient(dir.resolve("gamevoxcam.json"));
        List<String> said = new ArrayList<>();
        CamClient.Out out = new CamClient.Out() {
            public void say(String t) { said.add(t); }
            public void error(String t) { said.add("error: " + t); }
        };
        // Capital letters break the name rule, so the command refuses the name rather than
        // lowering it.
        cam.save(out, "Tower");
        assertEquals("error: A view name is 1 to 24 letters (a-z), digits, - or _.", said.get(0));
        // Fills all eight slots so that the ninth save meets the count limit.
        for (int i = 1; i <= 8; i++) cam.save(out, "v" + i);
        cam.save(out, "v9");
        assertEquals("error: You can keep at most 8 views. Remove one first.", said.get(said.size() - 1));
        // Frees one slot; without it the screen's save below would meet the same limit.
        cam.remove(out, "v8");

        cam.config.link("http://127.0.0.1:9", "T1", "127.0.0.1");
        mc.setScreen(new VellaNiaScreen(cam, null));
        EditBox box = (EditBox) mc.screen.widgets().stream().filter(w -> w instanceof EditBox).findFirst().orElseThrow();
        // Text is filtered as it goes in: capitals are lowered and the space and ! are dropped,
        // which leaves myview.
        box.insertText("My View!");
        assertEquals("myview", box.getValue());
        // Pressing the save button stores the box's cleaned value, which the check below looks up
        // by that name.
        mc.screen.widgets().stream().filter(w -> w instanceof Button b && b.getMessage().getString().equals("Save a view here"))
                .map(w -> (Button) w).findFirst().orElseThrow().onPress();
        assertNotNull(cam.config.view("myview"));
    }
}
