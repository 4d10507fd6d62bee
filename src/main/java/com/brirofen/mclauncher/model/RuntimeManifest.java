/*
 * Immutable manifest stating what one game version needs on the device: the required ABI, a
 * manifest URL, the default server, and two downloadable packages, a Java 21 runtime and a native
 * bundle. Each package is a PackageArtifact holding version, ABI, URL, SHA-256 and size. The outer
 * constructor stores its arguments as given, null included, while PackageArtifact swaps null
 * strings for empty ones and normalises the hash.
 */
package com.brirofen.mclauncher.model;

import java.util.Locale;

public final class RuntimeManifest {
    private final String mcVersion;
    private final String requiredAbi;
    private final String mojangManifestUrl;
    private final String defaultServerHost;
    private final int defaultServerPort;
    private final PackageArtifact java21Runtime;
    private final PackageArtifact nativeBundle;

    public RuntimeManifest(
            String mcVersion,
            String requiredAbi,
            String mojangManifestUrl,
            String defaultServerHost,
            int defaultServerPort,
            PackageArtifact java21Runtime,
            PackageArtifact nativeBundle) {
        // No null handling here, so any string or artifact getter can return null.
        this.mcVersion = mcVersion;
        this.requiredAbi = requiredAbi;
        this.mojangManifestUrl = mojangManifestUrl;
        this.defaultServerHost = defaultServerHost;
        this.defaultServerPort = defaultServerPort;
        this.java21Runtime = java21Runtime;
        this.nativeBundle = nativeBundle;
    }

    public String getMcVersion() {
        return mcVersion;
    }

    public String getRequiredAbi() {
        return requiredAbi;
    }

    public String getMojangManifestUrl() {
        return mojangManifestUrl;
    }

    public String getDefaultServerHost() {
        return defaultServerHost;
    }

    public int getDefaultServerPort() {
        return defaultServerPort;
    }

    public PackageArtifact getJava21Runtime() {
        return java21Runtime;
    }

    public PackageArtifact getNativeBundle() {
        return nativeBundle;
    }

    /**
     * One downloadable package; every string is non-null after construction, and size is stored
     * without any range check.
     */
    public static final class PackageArtifact {
        private final String version;
        private final String abi;
        private final String url;
        private final String sha256;
        private final long size;

        public PackageArtifact(String version, String abi, String url, String sha256, long size) {
            this.version = version != null ? version : "";
            this.abi = abi != null ? abi : "";
            this.url = url != null ? url : "";
            // Lowercased with Locale.ROOT so the stored hash does not depend on the device's
            // default locale.
            this.sha256 = sha256 != null ? sha256.trim().toLowerCase(Locale.ROOT) : "";
            this.size = size;
        }

        public String getVersion() {
            return version;
        }

        public String getAbi() {
            return abi;
        }

        public String getUrl() {
            return url;
        }

        public String getSha256() {
            return sha256;
        }

        public long getSize() {
            return size;
        }

        public boolean hasDownloadUrl() {
            return url.startsWith("https://");
        }
    }
}
