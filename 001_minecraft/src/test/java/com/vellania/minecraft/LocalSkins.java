/*
 * Builds a HeadUploader whose skin loader returns the given bytes for every URL, so tests need no
 * skin host.
 */
package com.vellania.minecraft;

/** Test helper: a head uploader that reads every skin from the given bytes instead of the skin host. */
public final class LocalSkins {
    private LocalSkins() {}

    public static HeadUploader uploader(LinkConfig cfg, byte[] skin) {
        return new HeadUploader(cfg, new JdkHttpSender(), url -> skin, m -> {}, System::currentTimeMillis, null);
    }
}
