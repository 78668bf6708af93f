// Stand-in for Minecraft: one player's advancement progress; awarding the last criterion completes one.
package net.minecraft.server;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class PlayerAdvancements {
    private final MinecraftServer server;
    private final Path file;
    private ServerPlayer player;
    private final Map<AdvancementHolder, AdvancementProgress> progress = new LinkedHashMap<>();

    public PlayerAdvancements(MinecraftServer server, Path file, ServerPlayer player) {
        this.server = server;
        this.file = file;
        this.player = player;
    }

    public void setPlayer(ServerPlayer player) { this.player = player; }

    public AdvancementProgress getOrStartProgress(AdvancementHolder holder) {
        return progress.computeIfAbsent(holder, h -> new AdvancementProgress(h.value().criteria()));
    }

    /**
     * Grants one criterion; true when it was newly granted. Completing the advancement tells the
     * chat (when its display says so) and the server's hooks.
     */
    public boolean award(AdvancementHolder holder, String criterion) {
        AdvancementProgress p = getOrStartProgress(holder);
        boolean wasDone = p.isDone();
        if (!p.grantProgress(criterion)) return false;
        // Unlike Minecraft, which also grants the advancement's rewards when it completes and
        // announces it only if the announceAdvancements game rule allows, this stub grants no
        // rewards and checks no game rule; its chat line is fixed English text, not a translatable
        // message.
        if (!wasDone && p.isDone()) {
            DisplayInfo d = holder.value().display().orElse(null);
            if (d != null && d.shouldAnnounceChat()) {
                server.getPlayerList().broadcastSystemMessage(Component.literal(player.getGameProfile().name()
                        + " has made the advancement [" + d.getTitle().getString() + "]"), false);
            }
            server.hooks().advancement(player, holder);
        }
        return true;
    }

    /** Writes the progress as JSON: {"ns:path": {"criteria": {"name": "time"}, "done": bool}}. */
    public void save() {
        // Unlike Minecraft's saved advancements file, this output carries no DataVersion field,
        // and criterion times are written as ISO-8601 instants.
        StringBuilder sb = new StringBuilder("{\n");
        boolean first = true;
        for (var e : progress.entrySet()) {
            if (e.getValue().obtained().isEmpty()) continue;
            if (!first) sb.append(",\n");
            first = false;
            sb.append("  \"").append(e.getKey().id()).append("\": {\"criteria\": {");
            boolean f2 = true;
            for (var c : e.getValue().obtained().entrySet()) {
                if (!f2) sb.append(", ");
                f2 = false;
                sb.append('"').append(c.getKey()).append("\": \"").append(Instant.ofEpochMilli(c.getValue())).append('"');
            }
            sb.append("}, \"done\": ").append(e.getValue().isDone()).append('}');
        }
        sb.append("\n}\n");
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, sb.toString());
        } catch (IOException e) {
            server.log("Couldn't save player advancements to " + file + ": " + e);
        }
    }
}
