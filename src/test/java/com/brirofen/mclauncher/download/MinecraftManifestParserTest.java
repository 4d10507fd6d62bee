/*
 * Feeds inline JSON strings to the static MinecraftManifestParser methods. The tests cover looking
 * up a version URL by id, evaluating library OS rules, and resolving a version JSON plus an asset
 * index into a classpath and a download list rooted at /game. The helpers lib() and allowed()
 * build the library objects so that each test varies only the rules fragment.
 */
package com.brirofen.mclauncher.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brirofen.mclauncher.model.DownloadTaskItem;
import com.google.gson.JsonParser;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MinecraftManifestParserTest {

    private static final File GAME = new File("/game");

    @Test
    public void findsTheVersionUrlById() {
        String manifest = "{\"versions\":[{\"id\":\"1.21.5\",\"url\":\"u5\"},{\"id\":\"1.21.4\",\"url\":\"u4\"}]}";
        // The lookup matches by id, not by position; an unknown id, or a manifest with no
        // "versions" array, gives null.
        assertEquals("u4", MinecraftManifestParser.findVersionUrl(manifest, "1.21.4"));
        assertNull(MinecraftManifestParser.findVersionUrl(manifest, "1.20"));
        assertNull(MinecraftManifestParser.findVersionUrl("{}", "1.21.4"));
    }

    @Test
    public void libraryRulesAreEvaluatedForLinux() {
        // A library with no rules is allowed.
        assertTrue(allowed(""));
        // The disallow rule names osx, so it does not apply and the earlier allow stands.
        assertTrue(allowed(",\"rules\":[{\"action\":\"allow\"},{\"action\":\"disallow\",\"os\":{\"name\":\"osx\"}}]"));
        // An allow that is limited to osx leaves the library disallowed.
        assertFalse(allowed(",\"rules\":[{\"action\":\"allow\",\"os\":{\"name\":\"osx\"}}]"));
        // A matching disallow for linux overrides the earlier general allow.
        assertFalse(allowed(",\"rules\":[{\"action\":\"allow\"},{\"action\":\"disallow\",\"os\":{\"name\":\"linux\"}}]"));
    }

    @Test
    public void downloadsAndClasspathFollowTheVersionJson() {
        // The libraries are a plain jar, a linux natives jar, an osx-only jar, another plain jar,
        // and an entry with no downloads block.
        String version = "{\"id\":\"1.21.4\",\"mainClass\":\"M\",\"assetIndex\":{\"id\":\"19\"},"
                + "\"downloads\":{\"client\":{\"url\":\"c\",\"sha1\":\"C1\",\"size\":3}},\"libraries\":["
                + lib("a/a.jar", "") + "," + lib("b/b-natives-linux.jar", "") + ","
                + lib("m/m.jar", ",\"rules\":[{\"action\":\"allow\",\"os\":{\"name\":\"osx\"}}]") + ","
                + lib("z/z.jar", "") + ",{\"name\":\"no:downloads\"}]}";
        String assets = "{\"objects\":{\"icons/a.png\":{\"hash\":\"3fab\",\"size\":7}}}";
        MinecraftManifestParser.ResolvedVersion resolved =
                MinecraftManifestParser.parseVersionAndAssets(version, assets, GAME);

        List<String> classpath = new ArrayList<>();
        for (File jar : resolved.getClasspathJars()) {
            classpath.add(jar.getPath());
        }
        // Only a and z reach the classpath, in library order, and the client jar comes last under
        // versions/<id>/<id>.jar. The natives jar, the osx-only jar and the entry without
        // downloads are left out.
        assertEquals(List.of("/game/libraries/a/a.jar", "/game/libraries/z/z.jar", "/game/versions/1.21.4/1.21.4.jar"),
                classpath);

        List<DownloadTaskItem> downloads = resolved.getDownloads();
        // The client comes first and the asset is at index 3, so only two library downloads sit
        // between them.
        assertEquals(4, downloads.size());
        assertEquals(DownloadTaskItem.Category.CLIENT, downloads.get(0).getCategory());
        // The SHA-1 "C1" comes back as "c1", so hashes are lower-cased.
        assertEquals("c1", downloads.get(0).getExpectedSha1());
        DownloadTaskItem asset = downloads.get(3);
        assertEquals("icons/a.png", asset.getLabel());
        // The asset hash "3fab" is split into its first two characters as a subdirectory,
        // "3f/3fab", both in the URL and under assets/objects.
        assertEquals("https://resources.download.minecraft.net/3f/3fab", asset.getUrl());
        assertEquals(new File("/game/assets/objects/3f/3fab"), asset.getTargetFile());
        assertEquals("19", resolved.getAssetIndexId());
    }

    /**
     * Wraps the rules fragment into a library object named "x" and passes it to the rule check.
     */
    private static boolean allowed(String rules) {
        return MinecraftManifestParser.isLibraryAllowedForAndroid(
                JsonParser.parseString("{\"name\":\"x\"" + rules + "}").getAsJsonObject());
    }

    private static String lib(String path, String rules) {
        return "{\"name\":\"" + path + "\",\"downloads\":{\"artifact\":{\"path\":\"" + path
                + "\",\"url\":\"https://l/" + path + "\",\"sha1\":\"s\",\"size\":1}}" + rules + "}";
    }
}
