/*
 * Handles the update offers carried in report replies. offer records the newest version and, when
 * notify is on, logs one notice per new version. When auto is on, offer also starts a daemon
 * thread that runs install at most once per version. noticeFor shows the latest offer to each
 * operator UUID only once. install refuses when the running jar is unknown, when the URL is not
 * https on an official host, or when the bytes fail the SHA-256 check; otherwise it writes the
 * bytes to a part file and moves that file over the jar. latest, told and fetched are guarded by
 * the instance lock, and installed is volatile because the download thread writes it.
 */
package com.vellania.minecraft;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Newer VellaNia Link builds offered in a report reply: a console line and a note to operators
 * (update.notify), and, only when the config file says update.auto, the jar downloaded from the
 * official releases host, checked against its SHA-256 and put in place for the next start.
 */
public final class Updater {

    /** The releases hosts named by the settings template and the start-up notice. */
    static final Set<String> OFFICIAL_HOSTS = Set.of("releases.updates.example", "releases.example");

    /** A build VellaNia offers. */
    public record Offer(String version, String url, String sha256) {

        /** The reply's {@code "update"} object; null when absent or bad. Never throws. */
        public static Offer fromReply(String body) {
            try {
                // The body must be an object whose update member holds non-blank version and url
                // strings. sha256 is optional and becomes empty when missing; no digest equals an
                // empty string, so install later refuses such an offer.
                if (JsonParser.parse(body) instanceof Map<?, ?> m && m.get("update") instanceof Map<?, ?> u
                        && u.get("version") instanceof String v && !v.isBlank()
                        && u.get("url") instanceof String url && !url.isBlank()) {
                    // The hash is lower-cased because HexFormat.of() prints lower-case hex and
                    // install compares the two with equals.
                    return new Offer(v.trim(), url.trim(),
                            u.get("sha256") instanceof String h ? h.trim().toLowerCase(Locale.ROOT) : "");
                }
            } catch (RuntimeException e) {
                // A reply that will not parse carries no offer.
            }
            return null;
        }
    }

    /** Fetches a download's bytes; replaceable in tests. */
    interface Fetch {
        /**
         * Must return the whole body or throw, because install hashes exactly the bytes returned.
         */
        byte[] get(String url) throws IOException, InterruptedException;
    }

    private final BuildInfo build;
    private final boolean notify;
    private final boolean auto;
    private final Supplier<Path> runningJar;
    private final Path dataDir;
    private final Consumer<String> log;
    private final Fetch fetch;

    private Offer latest;
    /** Operators already told about {@link #latest}. */
    private final Set<String> told = new HashSet<>();
    /** The version downloaded or being downloaded, so each is fetched once. */
    private String fetched;
    /** The version {@link #install} put in place. */
    private volatile String installed;

    public Updater(BuildInfo build, boolean notify, boolean auto, Supplier<Path> runningJar,
                   Path dataDir, Consumer<String> log) {
        // The default fetch follows normal redirects, allows 20 s to connect and 5 minutes for the
        // whole exchange, and throws IOException on any status other than 200.
        this(build, notify, auto, runningJar, dataDir, log, url -> {
            HttpClient c = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL)
                    .connectTimeout(Duration.ofSeconds(20)).build();
            HttpResponse<byte[]> r = c.send(HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofMinutes(5)).GET().build(), HttpResponse.BodyHandlers.ofByteArray());
            if (r.statusCode() != 200) throw new IOException("HTTP " + r.statusCode());
            return r.body();
        });
    }

    Updater(BuildInfo build, boolean notify, boolean auto, Supplier<Path> runningJar,
            Path dataDir, Consumer<String> log, Fetch fetch) {
        this.build = build;
        this.notify = notify;
        this.auto = auto;
        this.runningJar = runningJar;
        this.dataDir = dataDir;
        this.log = log;
        this.fetch = fetch;
    }

    /**
     * The download is staged inside the data directory and only then moved over the jar, so a
     * failed write leaves the jar as it was.
     */
    private Path part() {
        return dataDir.resolve("update").resolve("download.part");
    }

    /** Removes what an earlier update left behind. */
    public void cleanUp() {
        try {
            Files.deleteIfExists(part());
        } catch (IOException e) {
            log.accept("Could not remove an old update download: " + e.getMessage());
        }
    }

    /** Called on the reporter's I/O thread: the download, if any, runs on its own thread. */
    public void offer(Offer offer) {
        // An offer of the version already running is ignored entirely: no notice and no download.
        if (offer == null || offer.version().equals(build.version())) return;
        boolean download;
        synchronized (this) {
            // Only a change of version replaces latest and resets who has been told. Repeated
            // replies with the same version neither log again nor notify operators again.
            if (latest == null || !latest.version().equals(offer.version())) {
                latest = offer;
                told.clear();
                if (notify) log.accept(noticeText(offer) + offer.url());
            }
            // fetched is set under the lock before the thread starts, so two replies with the same
            // version start only one download. It stays set after a failure, so that version is
            // not downloaded again.
            download = auto && !offer.version().equals(fetched);
            if (download) fetched = offer.version();
        }
        if (download) {
            Thread t = new Thread(() -> install(offer), "VellaNiaLink-update");
            // Daemon thread, so a pending download does not keep the JVM from exiting.
            t.setDaemon(true);
            t.start();
        }
    }

    /** The offer to tell this operator about, once; null when there is nothing new for them. */
    public synchronized Offer noticeFor(String uuid) {
        // told.add returns false for a UUID already in the set, so each operator gets a given
        // offer once, until a new version clears the set.
        if (!notify || latest == null || !told.add(uuid)) return null;
        return latest;
    }

    public String noticeText(Offer offer) {
        // Example: on a server running 1.0 after 1.1 was installed, the parenthesis reads "(this
        // server runs 1.0; it is installed for the next restart)". The text ends with a colon and
        // a space so the caller can append the URL.
        return "VellaNia Link " + offer.version() + " is available (this server runs "
                + build.version() + (offer.version().equals(installed) ? "; it is installed for the next restart" : "") + "): ";
    }

    /** https on the official releases host, nothing else. */
    public boolean officialUrl(String url) {
        try {
            URI u = new URI(url);
            // User info and any explicit port, even 443, are refused. The host must equal a set
            // entry after lower-casing, so a subdomain of an official host does not pass.
            return "https".equalsIgnoreCase(u.getScheme()) && u.getUserInfo() == null && u.getPort() == -1
                    && u.getHost() != null && OFFICIAL_HOSTS.contains(u.getHost().toLowerCase(Locale.ROOT));
        } catch (Exception e) {
            return false;
        }
    }

    void install(Offer offer) {
        // Checked before anything is fetched, so a server whose jar cannot be found never
        // downloads.
        Path jar = runningJar.get();
        if (jar == null) {
            log.accept("Update " + offer.version() + " not installed: the running jar could not be found.");
            return;
        }
        if (!officialUrl(offer.url())) {
            log.accept("Update " + offer.version() + " not installed: " + offer.url()
                    + " is not the official releases host.");
            return;
        }
        try {
            byte[] data = fetch.get(offer.url());
            // A 64-character lower-case hex digest, compared with equals against the offer's hash.
            String sum = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
            if (!sum.equals(offer.sha256())) {
                log.accept("Update " + offer.version() + " not installed: the download does not match its SHA-256.");
                return;
            }
            Path part = part();
            Files.createDirectories(part.getParent());
            Files.write(part, data);
            Files.move(part, jar, StandardCopyOption.REPLACE_EXISTING);
            // Set only after the move succeeds, so noticeText speaks of an install only once the
            // jar file was actually replaced.
            installed = offer.version();
            log.accept("VellaNia Link " + offer.version() + " is installed and is used after the next restart.");
        } catch (IOException | NoSuchAlgorithmException e) {
            log.accept("Update " + offer.version() + " could not be installed: "
                    + (e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName()));
        } catch (InterruptedException e) {
            // Restores the interrupt flag and logs nothing.
            Thread.currentThread().interrupt();
        }
    }

    /** The first .jar file among a mod's origin paths, or null. */
    public static Path firstJar(List<Path> paths) {
        if (paths == null) return null;
        for (Path p : paths) {
            // Null entries, directories and files whose names do not end in .jar are skipped.
            if (p != null && Files.isRegularFile(p) && p.getFileName().toString().endsWith(".jar")) return p;
        }
        return null;
    }

    /** The jar a code-source URL points at, or null when it is not a jar file. */
    public static Path jarOf(URL url) {
        try {
            // toURI or Path.of throws for a URL that does not name a local file, and any such
            // failure gives null.
            return url == null ? null : firstJar(List.of(Path.of(url.toURI())));
        } catch (Exception e) {
            return null;
        }
    }
}
