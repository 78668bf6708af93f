// Stand-in for Mojang authlib: one profile property (e.g. "textures", a base64 JSON value).
package com.mojang.authlib.properties;

public record Property(String name, String value, String signature) {
    public Property(String name, String value) {
        this(name, value, null);
    }
}
