/*
 * Immutable description of one file to download: source URL, destination file, expected size,
 * expected checksums and a category tag. The checksums are trimmed and lowercased, with null
 * becoming an empty string, so a lowercase digest string can be compared with them directly.
 */
package com.brirofen.mclauncher.model;

import java.io.File;
import java.util.Locale;

public final class DownloadTaskItem {
    public enum Category {
        CLIENT,
        LIBRARY,
        ASSET,
        RUNTIME,
        NATIVE
    }

    private final String label;
    private final String url;
    private final File targetFile;
    private final long expectedSize;
    private final String expectedSha1;
    private final String expectedSha256;
    private final Category category;

    public DownloadTaskItem(
            String label,
            String url,
            File targetFile,
            long expectedSize,
            String expectedSha1,
            String expectedSha256,
            Category category) {
        // A null label falls back to the target file name, so targetFile must not be null in that
        // case; url and category are stored as given, null included.
        this.label = label != null ? label : targetFile.getName();
        this.url = url;
        this.targetFile = targetFile;
        this.expectedSize = expectedSize;
        this.expectedSha1 = expectedSha1 != null ? expectedSha1.trim().toLowerCase(Locale.ROOT) : "";
        this.expectedSha256 = expectedSha256 != null ? expectedSha256.trim().toLowerCase(Locale.ROOT) : "";
        this.category = category;
    }

    public String getLabel() {
        return label;
    }

    public String getUrl() {
        return url;
    }

    public File getTargetFile() {
        return targetFile;
    }

    public long getExpectedSize() {
        return expectedSize;
    }

    public String getExpectedSha1() {
        return expectedSha1;
    }

    public String getExpectedSha256() {
        return expectedSha256;
    }

    public Category getCategory() {
        return category;
    }
}
