// Stand-in for Minecraft: the client console's words (a stand-in-only type). Runs on the client thread;
// wait, tick and quit are handled by Minecraft.execute.
package net.minecraft.client;

import io.netty.buffer.Unpooled;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;

final class ClientConsole {
    private ClientConsole() {}

    static void run(Minecraft mc, String word, String arg) {
        switch (word) {
            case "connect" -> mc.connect(arg.isEmpty() ? "localhost" : arg);
            case "disconnect" -> mc.disconnect();
            case "key" -> key(mc, arg);
            case "screen" -> screen(mc);
            case "press" -> press(mc, arg);
            case "type" -> type(mc, arg);
            case "cmd" -> command(mc, arg.startsWith("/") ? arg.substring(1) : arg);
            case "payload" -> payload(mc, arg);
            case "pause" -> {
                if (mc.level == null) mc.print("Not in a world.");
                else mc.setScreen(new PauseScreen(true));
            }
            default -> mc.print("Unknown: " + word + " (connect, disconnect, key, screen, press, type, cmd, payload,"
                    + " pause, tick, wait, quit)");
        }
    }

    private static void key(Minecraft mc, String name) {
        for (KeyMapping k : mc.options.keyMappings) {
            if (k.getName().endsWith("." + name)) {
                k.click();
                return;
            }
        }
        mc.print("No key " + name);
    }

    private static void screen(Minecraft mc) {
        if (mc.screen == null) {
            mc.print("No screen open.");
        } else {
            mc.print("Screen: " + mc.screen.getTitle().getString());
            for (String d : mc.lastScreen()) mc.print("  " + d);
        }
        if (!mc.lastHud().isEmpty()) {
            mc.print("HUD:");
            for (String d : mc.lastHud()) mc.print("  " + d);
        }
    }

    private static void press(Minecraft mc, String label) {
        if (mc.screen != null) {
            for (AbstractWidget w : mc.screen.widgets()) {
                if (w instanceof Button b && b.getMessage().getString().equalsIgnoreCase(label)) {
                    b.onPress();
                    return;
                }
            }
        }
        mc.print("No button " + label);
    }

    private static void type(Minecraft mc, String text) {
        if (mc.screen != null) {
            for (AbstractWidget w : mc.screen.widgets()) {
                if (w instanceof EditBox box) {
                    box.insertText(text);
                    return;
                }
            }
        }
        mc.print("No text field on the screen.");
    }

    private static void command(Minecraft mc, String command) {
        if (mc.hooks().command(mc, command)) return;
        if (mc.getConnection() == null) mc.print("Not connected.");
        else mc.getConnection().sendCommand(command);
    }

    private static void payload(Minecraft mc, String arg) {
        String[] p = arg.split("\\s+", 2);
        if (mc.getConnection() == null) {
            mc.print("Not connected.");
            return;
        }
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.writeUtf(p.length > 1 ? p[1] : "");
        if (!mc.hooks().payload(mc, Identifier.parse(p[0]), buf)) mc.print("No receiver for " + p[0] + "; dropped.");
    }
}
