package com.vellania.minecraft;

import java.util.List;

/** One installed mod/plugin. All strings are raw and untrusted. */
public record ModInfo(String id, String name, String version, String description,
                      List<String> authors, String website, String kind) {}
