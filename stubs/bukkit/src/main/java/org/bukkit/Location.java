// Stand-in for the Bukkit API: a position with facing in a world.
package org.bukkit;

public class Location implements Cloneable {
    private World world;
    private double x;
    private double y;
    private double z;
    private float yaw;
    private float pitch;

    public Location(World world, double x, double y, double z) { this(world, x, y, z, 0f, 0f); }

    public Location(World world, double x, double y, double z, float yaw, float pitch) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public World getWorld() { return world; }

    public double getX() { return x; }

    public double getY() { return y; }

    public double getZ() { return z; }

    public float getYaw() { return yaw; }

    public float getPitch() { return pitch; }

    public int getBlockX() { return (int) Math.floor(x); }

    public int getBlockY() { return (int) Math.floor(y); }

    public int getBlockZ() { return (int) Math.floor(z); }

    /** Stand-in only: copies another location into this one. */
    public Location set(Location o) {
        world = o.world;
        x = o.x;
        y = o.y;
        z = o.z;
        yaw = o.yaw;
        pitch = o.pitch;
        return this;
    }

    public double distanceSquared(Location o) {
        if (o == null || o.world == null || world == null || !o.world.equals(world)) {
            // One message covers every case here; Bukkit words a null location, a null world and
            // different worlds apart.
            throw new IllegalArgumentException("Cannot measure distance between worlds");
        }
        double dx = x - o.x, dy = y - o.y, dz = z - o.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distance(Location o) { return Math.sqrt(distanceSquared(o)); }

    @Override public Location clone() { return new Location(world, x, y, z, yaw, pitch); }

    @Override public String toString() {
        // Bukkit's toString uses the longer Location{world=...} form.
        return String.format(java.util.Locale.ROOT, "%s %.1f %.1f %.1f", world == null ? "-" : world.getName(), x, y, z);
    }
}
