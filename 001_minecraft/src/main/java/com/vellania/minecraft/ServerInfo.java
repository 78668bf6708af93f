package com.vellania.minecraft;

/**
 * Per-server values sent with each report.
 *
 * @param port      {@code > 0} only when the platform reported it.
 * @param bindIp    blank unless the platform reported a bind address.
 * @param dayTime   0–23999; -1 = the platform did not report the clock
 * @param day       elapsed in-game days; -1 = unknown (never sent instead of a guess)
 */
public record ServerInfo(
        String name,
        String software,
        String version,
        int maxPlayers,
        double tps,
        long dayTime,
        long day,
        int port,
        String bindIp) {

    /** Ticks in one in-game day. */
    public static final long TICKS_PER_DAY = 24_000L;

    /** Trims the bind address; null becomes empty. */
    public ServerInfo {
        // Makes bindIp never null, so toJson can call isEmpty on it.
        bindIp = bindIp == null ? "" : bindIp.trim();
    }

    /** For callers that read no address. */
    public ServerInfo(final String name, final String software, final String version,
                      final int maxPlayers, final double tps,
                      final long dayTime, final long day) {
        // Port -1 and an empty address mean unknown, and toJson leaves both out.
        this(name, software, version, maxPlayers, tps, dayTime, day, -1, "");
    }

    /** For callers that read neither clock nor address. */
    public ServerInfo(final String name, final String software, final String version,
                      final int maxPlayers, final double tps) {
        // -1 for both clock fields means unknown, so no day_time or day is sent.
        this(name, software, version, maxPlayers, tps, -1L, -1L);
    }

    /** Copies with the address filled in. */
    public ServerInfo withAddress(final int port, final String bindIp) {
        // Returns a new record. Name, software, clock and the rest are carried over unchanged.
        return new ServerInfo(name, software, version, maxPlayers, tps, dayTime, day, port,
                bindIp);
    }

    /**
     * Splits a full clock reading into the time of day and the day count.
     *
     * <p>A negative clock means the platform did not read one, and becomes the absent clock.
     */
    public static ServerInfo withClock(final String name, final String software,
                                       final String version, final int maxPlayers,
                                       final double tps, final long fullDayTime) {
        // Any negative reading becomes -1/-1, not a wrapped time of day.
        if (fullDayTime < 0) {
            return new ServerInfo(name, software, version, maxPlayers, tps);
        }
        // For example, 50000 ticks gives day_time 2000 and day 2.
        return new ServerInfo(name, software, version, maxPlayers, tps,
                fullDayTime % TICKS_PER_DAY, fullDayTime / TICKS_PER_DAY);
    }
}
