/*
 * A non-pausing screen that shows the link status, the last result message and the saved views,
 * with buttons that call into CamClient. Widget positions depend on top(), which grows with the
 * wrapped status and message text. Each tick compares a state string with the one taken at init
 * and rebuilds the widgets when anything in it has changed. Drawing in render repeats the same row
 * arithmetic as init, so text lines up with the buttons.
 */
package com.vellania.minecraft.cam.client;

import com.vellania.minecraft.cam.CamConfig;
import com.vellania.minecraft.cam.CamView;

import java.util.Locale;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The mod's VellaNia screen: connection state, saved views and their controls.
 * It does not pause the game.
 */
final class VellaNiaScreen extends Screen {

	private static final int WHITE   = 0xFFFFFFFF;
	private static final int GREY    = 0xFFAAAAAA;
	private static final int GREEN   = 0xFF55FF55;

	private static final int MAX_ROWS = 6;
	/** Where the text lines begin, below the title. They start lower when the
	 *  server's badge has been reported. */
	private static final int TEXT_TOP = 30;
	/** The badge line's own row, sitting between the title and the text. */
	private static final int SERVER_LINE = 26;
	private static final int LINE = 10;
	/** The interval button's choices, minutes. */
	private static final int[] INTERVALS = {5, 15, 30, 60, 120, 240};

	private final CamClient client;
	private final Screen parent;

	private EditBox nameBox;
	/**
	 * The state() string captured by the last init(), compared on each tick.
	 */
	private String shown = "";

	/** Results land on the message line under the status. */
	private final CamClient.Out out = new CamClient.Out() {
		// Both kinds of result go to lastMessage, which messageLines() shows; a new message can
		// change top(), and so the state, triggering a rebuild.
		@Override public void say(String text) { client.lastMessage = text; }
		@Override public void error(String text) { client.lastMessage = text; }
	};

	VellaNiaScreen(CamClient client, Screen parent) {
		super(Component.literal("VellaNia"));
		this.client = client;
		this.parent = parent;
	}

	/**
	 * Joins every value the layout depends on, including top(), so a change in wrapped line count
	 * moves the buttons on the next tick.
	 */
	private String state() {
		CamConfig c = client.config;
		return c.linked() + "|" + c.gatewayToken().isEmpty() + "|" + c.server() + "|"
				+ c.intervalMinutes() + "|" + c.views().keySet() + "|"
				+ c.badge() + "|" + client.badge.line() + "|" + top() + "|"
				+ client.voice.line() + "|" + client.voice.buttonAction();
	}

	private record Status(String text, int color) {}

	/**
	 * Checks run in order: no server address, not linked, linked for a different server, then
	 * connected; an empty gateway token means the link was made by code.
	 */
	private Status status() {
		CamConfig c = client.config;
		String where = client.serverAddress();
		if (where == null) return new Status("Join a multiplayer server to use VellaNia here.", GREY);
		if (!c.linked()) return new Status(
				"Not connected. With the VellaNia app running on this computer, press Connect and allow it there.", GREY);
		if (!c.isFor(where)) return new Status(
				"Connected for " + c.server() + ", not this server. Screenshots are not taken here.", GREY);
		return new Status((c.gatewayToken().isEmpty() ? "Connected by code" : "Connected through the VellaNia app")
				+ ". Screenshots of each saved view go to VellaNia every " + c.intervalMinutes() + " minutes.", GREEN);
	}

	private java.util.List<net.minecraft.util.FormattedCharSequence> statusLines() {
		// Wrapped at 300 pixels, the width of the content column from left to left + 300.
		return font.split(Component.literal(status().text()), 300);
	}

	private java.util.List<net.minecraft.util.FormattedCharSequence> messageLines() {
		// The last result message, under the status line.
		String msg = client.lastMessage;
		return msg == null || msg.isEmpty() ? java.util.List.of()
				: font.split(Component.literal(msg), 300);
	}

	private int textTop() {
		return client.badge.reported() ? TEXT_TOP + 20 : TEXT_TOP;
	}

	/**
	 * Example without a badge, with two status lines and one message line: 30 + 3 * 10 + 2 + 8 =
	 * 70, raised to the minimum of 74.
	 */
	private int top() {
		int lines = statusLines().size() + messageLines().size();
		return Math.max(74, textTop() + lines * LINE + 2 + 8);
	}

	@Override
	protected void init() {
		// Taken before building so tick() only rebuilds after a later change.
		shown = state();
		CamConfig c = client.config;
		int cx = width / 2;
		int left = cx - 150;
		int y = top();

		// Rows sit at top, top + 26 and top + 52, and the view rows then start at top + 82, the
		// rowY that render() uses.
		if (c.linked()) {
			addRenderableWidget(Button.builder(Component.literal("Save home here"),
					b -> client.save(out, "home")).bounds(left, y, 147, 20).build());
			addRenderableWidget(Button.builder(Component.literal("Take screenshots now"),
					b -> client.shoot(out, null)).bounds(left + 153, y, 147, 20).build());
			y += 26;

			nameBox = new EditBox(font, left, y, 147, 20, Component.literal("View name"));
			nameBox.setMaxLength(24);
			nameBox.setHint(Component.literal("new view name"));
			nameBox.setResponder(v -> {
				// Lowercases and strips everything outside a-z, 0-9, _ and -, so "My View!"
				// becomes "myview"; setValue calls the responder again, which then finds nothing
				// to change.
				String clean = v.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]", "");
				if (!clean.equals(v)) nameBox.setValue(clean);
			});
			addRenderableWidget(nameBox);
			addRenderableWidget(Button.builder(Component.literal("Save a view here"), b -> {
				String n = nameBox.getValue();
				// Empty names are ignored; the box is cleared only after a save is sent.
				if (!n.isEmpty()) {
					client.save(out, n);
					nameBox.setValue("");
				}
			}).bounds(left + 153, y, 147, 20).build());
			y += 26;
			addRenderableWidget(Button.builder(Component.literal("Every " + c.intervalMinutes() + " minutes"),
					b -> {
						// Picks the first choice above the current interval, wrapping to 5: 30
						// goes to 60, 20 to 30, and 240 back to 5.
						int next = INTERVALS[0];
						for (int i = 0; i < INTERVALS.length; i++) {
							if (INTERVALS[i] > c.intervalMinutes()) { next = INTERVALS[i]; break; }
						}
						client.interval(out, next);
					}).bounds(left, y, 147, 20).build());
			addRenderableWidget(Button.builder(Component.literal("Disconnect"),
					b -> client.unlink(out)).bounds(left + 153, y, 147, 20).build());
			y += 30;

			Map<String, CamView> views = c.views();
			// Only the first MAX_ROWS views get Shoot/Remove buttons.
			int shownRows = 0;
			for (var e : views.entrySet()) {
				if (shownRows++ >= MAX_ROWS) break;
				String name = e.getKey();
				// name is a fresh local each pass, so each button acts on its own view.
				addRenderableWidget(Button.builder(Component.literal("Shoot"),
						b -> client.shoot(out, name)).bounds(left + 190, y, 52, 16).build());
				addRenderableWidget(Button.builder(Component.literal("Remove"),
						b -> client.remove(out, name)).bounds(left + 246, y, 54, 16).build());
				y += 20;
			}
		} else {
			addRenderableWidget(Button.builder(Component.literal("Connect with the VellaNia app"),
					b -> client.connect(out)).bounds(left, y, 300, 20).build());
		}

		// The per-player proximity voice switch, when there is one to offer.
		String voiceAction = client.voice.buttonAction();
		// The voice button appears only when there is both a state line and an action; the action
		// "off" picks the off label.
		if (client.voice.line() != null && voiceAction != null) {
			addRenderableWidget(Button.builder(Component.literal(
					voiceAction.equals("off") ? "Turn voice off for me" : "Turn voice on for me"),
					b -> client.voiceCommand(voiceAction)).bounds(cx + 2, height - 52, 150, 20).build());
		}
		addRenderableWidget(Button.builder(Component.literal("Server badge: " + c.badge().label),
				b -> client.cycleBadge(out)).bounds(cx - 152, height - 28, 150, 20).build());
		addRenderableWidget(Button.builder(Component.literal("Done"), b -> onClose())
				.bounds(cx + 2, height - 28, 150, 20).build());
	}

	@Override
	public void tick() {
		// Something the layout depends on changed: rebuild it.
		if (!shown.equals(state())) rebuildWidgets();
	}

	@Override
	public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
		// Widgets are drawn first, then the text over the free space around them.
		super.render(g, mouseX, mouseY, partial);
		CamConfig c = client.config;
		int cx = width / 2;
		int left = cx - 150;

		Cv.centered(g, font, "VellaNia", cx, 14, WHITE);
		String serverLine = client.badge.line();
		if (serverLine != null) {
			// The server's badge line, with its icon when it has one.
			int iconW = client.badge.drawIcon(g, left, SERVER_LINE);
			// The badge text starts 4 pixels after the icon when one was drawn and is fitted into
			// what remains of the 300-pixel column.
			int tx = left + (iconW > 0 ? iconW + 4 : 0);
			Cv.text(g, font, ServerBadge.fit(font, serverLine, 300 - (tx - left)),
					tx, SERVER_LINE + 4, GREEN);
		}

		Status st = status();
		// Same spacing as top(): status lines, a 2-pixel gap, then message lines.
		int y = textTop();
		for (var line : statusLines()) {
			Cv.text(g, font, line, left, y, st.color());
			y += LINE;
		}
		y += 2;
		for (var line : messageLines()) {
			Cv.text(g, font, line, left, y, WHITE);
			y += LINE;
		}

		// The proximity voice state: green when on, grey otherwise.
		String voiceLine = client.voice.line();
		if (voiceLine != null) {
			// A line starting with "on" is drawn green.
			int vc = voiceLine.startsWith("on") ? GREEN : GREY;
			Cv.text(g, font, "Proximity voice:", cx - 152, height - 52, WHITE);
			Cv.text(g, font, font.plainSubstrByWidth(voiceLine, 150), cx - 152, height - 42, vc);
		}

		int top = top();
		if (c.linked()) {
			// Matches the first Shoot/Remove row placed by init().
			int rowY = top + 52 + 30;
			Map<String, CamView> views = c.views();
			if (views.isEmpty()) {
				Cv.text(g, font, "No saved views yet. Stand where you want a screenshot and press Save home here.",
						left, rowY + 4, GREY);
			}
			// Same row count as the Shoot/Remove buttons (see init()), plus a
			// marker when there are more views than rows.
			int n = 0;
			for (var e : views.entrySet()) {
				// With 8 views, the seventh entry prints "+2 more" on the row after the sixth, and
				// return ends drawing.
				if (n++ >= MAX_ROWS) {
					Cv.text(g, font, "+" + (views.size() - MAX_ROWS) + " more (use /gvcam)", left, rowY + 4, GREY);
					return;
				}
				CamView v = e.getValue();
				String line = e.getKey() + "  " + Math.round(v.x()) + ", " + Math.round(v.y()) + ", " + Math.round(v.z());
				// Clipped to 185 pixels so the text ends before the Shoot button at left + 190.
				Cv.text(g, font, font.plainSubstrByWidth(line, 185), left, rowY + 4, WHITE);
				rowY += 20;
			}
		} else {
			Component help = Component.literal(
					"No VellaNia app on this computer? In VellaNia open the Minecraft channel's Cameras tab, make a linking code, "
							+ "and type /gvcam link <address> <code> in chat.");
			// Placed below the Connect button, which is 20 pixels tall at top.
			int hy = top + 30;
			for (var line : font.split(help, 300)) {
				Cv.text(g, font, line, left, hy, GREY);
				hy += LINE;
			}
		}
	}

	@Override
	public void onClose() {
		// Returns to the screen that was open before this one.
		Cv.setScreen(parent);
	}

	// The game keeps running behind this screen.
	@Override
	public boolean isPauseScreen() {
		return false;
	}
}
