/*
 * Resolves the 1.21.4 game release into a list of files to fetch and a classpath to launch it
 * with. resolveMinecraft1214 downloads the version list, finds the 1.21.4 entry, saves that
 * entry's JSON, then reuses or downloads the asset index and passes both JSON strings to
 * parseVersionAndAssets. That method does no network or disk access of its own. It turns the
 * client jar, the libraries that pass the rule filter and every asset object into download items,
 * and returns them with the launch details in a ResolvedVersion.
 */
package com.brirofen.mclauncher.download;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.brirofen.mclauncher.model.DownloadTaskItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class MinecraftManifestParser {

    /**
     * Caller-supplied client used by fetchText for every request; it is never closed here.
     */
    private final OkHttpClient httpClient;

    public MinecraftManifestParser(OkHttpClient httpClient) {
        this.httpClient = httpClient;
    }

    /**
     * Makes up to three blocking HTTP requests on the calling thread. It throws IOException if a
     * fetch fails or if 1.21.4 is not in the list, and it rewrites the saved version JSON on every
     * call.
     */
    public ResolvedVersion resolveMinecraft1214(File gameDir, String manifestUrl) throws IOException {
        // A null or empty URL falls back to the fixed default manifest endpoint.
        String url = manifestUrl == null || manifestUrl.isEmpty()
                ? "https://piston-meta.mojang.com/mc/game/version_manifest_v2.json"
                : manifestUrl;
        String manifestJson = fetchText(url);
        String versionUrl = findVersionUrl(manifestJson, "1.21.4");
        if (versionUrl == null) {
            throw new IOException("Mojang manifestinde Minecraft 1.21.4 bulunamadı.");
        }

        String versionJson = fetchText(versionUrl);
        File versionDir = new File(gameDir, "versions/1.21.4");
        writeUtf8(new File(versionDir, "1.21.4.json"), versionJson);

        JsonObject root = JsonParser.parseString(versionJson).getAsJsonObject();
        JsonObject assetIndexObj = root.getAsJsonObject("assetIndex");
        String assetIndexId = assetIndexObj.get("id").getAsString();
        String assetIndexUrl = assetIndexObj.get("url").getAsString();
        String assetIndexSha1 = assetIndexObj.get("sha1").getAsString();
        File indexFile = new File(gameDir, "assets/indexes/" + assetIndexId + ".json");
        String assetIndexJson;
        // The index is downloaded and saved only when the verify call rejects the file on disk
        // against the version JSON's SHA-1; otherwise the cached copy is read back, so a repeat
        // run makes no request for it.
        if (HashVerifier.verifyFile(indexFile, -1L, assetIndexSha1, "")) {
            assetIndexJson = new String(Files.readAllBytes(indexFile.toPath()), StandardCharsets.UTF_8);
        } else {
            assetIndexJson = fetchText(assetIndexUrl);
            writeUtf8(indexFile, assetIndexJson);
        }

        return parseVersionAndAssets(versionJson, assetIndexJson, gameDir);
    }

    /**
     * Returns the url of the first entry whose id equals the target exactly, case-sensitive. It
     * returns null when the versions array is missing or nothing matches, and the caller decides
     * what a miss means.
     */
    public static String findVersionUrl(String manifestJson, String targetVersionId) {
        JsonArray versions = JsonParser.parseString(manifestJson).getAsJsonObject().getAsJsonArray("versions");
        if (versions == null) {
            return null;
        }
        for (JsonElement el : versions) {
            JsonObject obj = el.getAsJsonObject();
            if (targetVersionId.equals(obj.get("id").getAsString())) {
                return obj.get("url").getAsString();
            }
        }
        return null;
    }

    /**
     * A null or empty asset index produces no asset items, but the client and library items are
     * still listed. The client jar path uses the version JSON's own id: versions/<id>/<id>.jar.
     */
    public static ResolvedVersion parseVersionAndAssets(String versionJson, String assetIndexJson, File gameDir) {
        JsonObject root = JsonParser.parseString(versionJson).getAsJsonObject();
        String versionId = root.get("id").getAsString();
        String mainClass = root.get("mainClass").getAsString();
        JsonObject assetIndex = root.getAsJsonObject("assetIndex");
        String assetIndexId = assetIndex.get("id").getAsString();

        List<DownloadTaskItem> downloads = new ArrayList<DownloadTaskItem>();
        List<File> classpathJars = new ArrayList<File>();

        JsonObject clientDl = root.getAsJsonObject("downloads").getAsJsonObject("client");
        File clientJar = new File(gameDir, "versions/" + versionId + "/" + versionId + ".jar");
        downloads.add(new DownloadTaskItem(
                versionId + ".jar",
                clientDl.get("url").getAsString(),
                clientJar,
                clientDl.get("size").getAsLong(),
                clientDl.get("sha1").getAsString(),
                "",
                DownloadTaskItem.Category.CLIENT));

        // A library is kept only if its rules allow linux, it has a downloads.artifact entry, and
        // its path names none of the three natives variants. Kept libraries join the classpath in
        // manifest order.
        JsonArray libs = root.getAsJsonArray("libraries");
        if (libs != null) {
            for (JsonElement el : libs) {
                JsonObject lib = el.getAsJsonObject();
                if (!isLibraryAllowedForAndroid(lib)) {
                    continue;
                }
                if (!lib.has("downloads")) {
                    continue;
                }
                if (!lib.getAsJsonObject("downloads").has("artifact")) {
                    continue;
                }
                JsonObject artifact = lib.getAsJsonObject("downloads").getAsJsonObject("artifact");
                String path = artifact.get("path").getAsString();
                if (path.contains("-natives-windows") || path.contains("-natives-macos")) {
                    continue;
                }
                // Linux natives are dropped as well, even though the rule filter treats the
                // platform as linux, so these jars reach neither the classpath nor the download
                // list.
                if (path.contains("-natives-linux")) {
                    continue;
                }
                File libFile = new File(gameDir, "libraries/" + path);
                classpathJars.add(libFile);
                downloads.add(new DownloadTaskItem(
                        libFile.getName(),
                        artifact.get("url").getAsString(),
                        libFile,
                        artifact.get("size").getAsLong(),
                        artifact.get("sha1").getAsString(),
                        "",
                        DownloadTaskItem.Category.LIBRARY));
            }
        }
        // The client jar is appended after all libraries, so it is always the last classpath
        // entry.
        classpathJars.add(clientJar);

        if (assetIndexJson != null && !assetIndexJson.isEmpty()) {
            JsonObject indexRoot = JsonParser.parseString(assetIndexJson).getAsJsonObject();
            JsonObject objects = indexRoot.getAsJsonObject("objects");
            if (objects != null) {
                for (Map.Entry<String, JsonElement> entry : objects.entrySet()) {
                    JsonObject obj = entry.getValue().getAsJsonObject();
                    String hash = obj.get("hash").getAsString();
                    long size = obj.get("size").getAsLong();
                    // Objects are stored under a directory named by the first two hash characters:
                    // a hash starting with ab goes to assets/objects/ab/<hash>. It is fetched from
                    // the same prefix/hash path, and the hash is passed where the other items pass
                    // their sha1.
                    String prefix = hash.substring(0, 2);
                    File target = new File(gameDir, "assets/objects/" + prefix + "/" + hash);
                    downloads.add(new DownloadTaskItem(
                            entry.getKey(),
                            "https://resources.download.minecraft.net/" + prefix + "/" + hash,
                            target,
                            size,
                            hash,
                            "",
                            DownloadTaskItem.Category.ASSET));
                }
            }
        }

        return new ResolvedVersion(versionId, mainClass, assetIndexId, clientJar, classpathJars, downloads);
    }

    /**
     * Rules are applied in order, starting from disallowed, and the last matching rule decides; a
     * library with no rules array is allowed. A rule matches when it has no os.name, or when
     * os.name is linux in any case. Example: [allow, disallow os=osx] ends allowed because only
     * the first rule matches; [allow os=windows] and an empty rules array both return false.
     */
    static boolean isLibraryAllowedForAndroid(JsonObject lib) {
        if (!lib.has("rules") || !lib.get("rules").isJsonArray()) {
            return true;
        }
        JsonArray rules = lib.getAsJsonArray("rules");
        boolean allowed = false;
        for (JsonElement ruleEl : rules) {
            JsonObject rule = ruleEl.getAsJsonObject();
            String action = rule.get("action").getAsString();
            boolean matches = true;
            if (rule.has("os") && rule.get("os").isJsonObject()) {
                JsonObject os = rule.getAsJsonObject("os");
                if (os.has("name")) {
                    String name = os.get("name").getAsString();
                    matches = "linux".equalsIgnoreCase(name);
                }
            }
            if (matches) {
                allowed = "allow".equalsIgnoreCase(action);
            }
        }
        return allowed;
    }

    /**
     * Sends a blocking GET and returns the whole body. A non-2xx status or a missing body becomes
     * an IOException naming the URL and status; try-with-resources closes the response on both
     * paths.
     */
    private String fetchText(String url) throws IOException {
        Request request = new Request.Builder().url(url).get().build();
        try (Response response = httpClient.newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                throw new IOException("İndirme başarısız (" + url + "): HTTP " + response.code());
            }
            return response.body().string();
        }
    }

    /**
     * Creates missing parent directories, then writes the text as UTF-8, replacing any existing
     * file.
     */
    private static void writeUtf8(File file, String content) throws IOException {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try (OutputStreamWriter writer = new OutputStreamWriter(
                new FileOutputStream(file),
                StandardCharsets.UTF_8)) {
            writer.write(content);
        }
    }

    public static final class ResolvedVersion {
        private final String versionId;
        private final String mainClass;
        private final String assetIndexId;
        private final File clientJar;
        private final List<File> classpathJars;
        private final List<DownloadTaskItem> downloads;

        public ResolvedVersion(
                String versionId,
                String mainClass,
                String assetIndexId,
                File clientJar,
                List<File> classpathJars,
                List<DownloadTaskItem> downloads) {
            this.versionId = versionId;
            this.mainClass = mainClass;
            this.assetIndexId = assetIndexId;
            this.clientJar = clientJar;
            // unmodifiableList wraps the caller's lists instead of copying them, so later changes
            // to those lists show through the getters.
            this.classpathJars = Collections.unmodifiableList(classpathJars);
            this.downloads = Collections.unmodifiableList(downloads);
        }

        public String getVersionId() {
            return versionId;
        }

        public String getMainClass() {
            return mainClass;
        }

        public String getAssetIndexId() {
            return assetIndexId;
        }

        public File getClientJar() {
            return clientJar;
        }

        public List<File> getClasspathJars() {
            return classpathJars;
        }

        public List<DownloadTaskItem> getDownloads() {
            return downloads;
        }
    }
}
