package com.vellania.minecraft.icons;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Read-only, size-capped access to the entries of a set of jars. Reads are by
 * exact zip entry name; the first jar that holds a readable entry wins. A jar
 * that cannot be opened is skipped, and an oversized entry is never read into
 * memory whole.
 */
public final class AssetPack implements AutoCloseable {
    /** An entry larger than this is refused. */
    public static final int MAX_ENTRY = 512 * 1024;

    /**
     * Jars are searched in list order, so the earlier jar's copy of an entry shadows any later
     * one.
     */
    private final List<ZipFile> zips = new ArrayList<>();

    public static AssetPack of(List<Path> jars) {
        AssetPack pack = new AssetPack();
        for (Path jar : jars) {
            try {
                pack.zips.add(new ZipFile(jar.toFile()));
            } catch (IOException | RuntimeException e) {
                // A bad jar must not sink the pack: its entries just stay
                // unreachable.
            }
        }
        return pack;
    }

    public int jars() {
        return zips.size();
    }

    /**
     * The entry's bytes, or null when absent, a directory, larger than
     * MAX_ENTRY, or unreadable. Paths must be relative, forward-slashed, and
     * free of "..", "\" and "//" (<code>assets/ns/textures/.../name.png</code>).
     */
    public byte[] read(String path) {
        // Malformed paths are refused before any jar is searched.
        if (path.contains("..") || path.startsWith("/") || path.contains("\\") || path.contains("//")) {
            return null;
        }
        for (ZipFile zip : zips) {
            ZipEntry e = zip.getEntry(path);
            // getSize() is -1 when the header gives no size, so such entries get through here; the
            // bounded read below still enforces the cap.
            if (e == null || e.isDirectory() || e.getSize() > MAX_ENTRY) {
                continue;
            }
            try (InputStream in = zip.getInputStream(e)) {
                // Asking for one byte beyond the cap tells an entry that fits apart from one whose
                // real stream is longer than it claims.
                byte[] bytes = in.readNBytes(MAX_ENTRY + 1); // never trust the header alone
                if (bytes.length <= MAX_ENTRY) {
                    return bytes;
                }
            } catch (IOException | RuntimeException ignored) {
                // this copy is no good; keep looking
            }
        }
        return null;
    }

    @Override
    public void close() {
        for (ZipFile zip : zips) {
            try {
                zip.close();
            } catch (IOException ignored) {
                // nothing to do about a failed close
            }
        }
        // Clearing makes a second close a no-op, and after close every read returns null.
        zips.clear();
    }
}
