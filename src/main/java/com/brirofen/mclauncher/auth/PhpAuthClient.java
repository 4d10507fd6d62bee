/*
 * Talks to a PHP auth endpoint for a mobile launcher over OkHttp. It builds the browser login URL
 * carrying a caller-chosen state, then turns the custom-scheme callback into an AuthSession only
 * when it returns that same state. That session is the input for requestJoinToken; verifyJoinToken
 * and fetchRuntimeManifest stand alone. Every network call blocks. JSON replies pass through the
 * opt* helpers, which fall back to defaults for missing or null fields.
 */
package com.brirofen.mclauncher.auth;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.brirofen.mclauncher.config.LauncherConfig;
import com.brirofen.mclauncher.model.AuthSession;
import com.brirofen.mclauncher.model.JoinTokenResponse;
import com.brirofen.mclauncher.model.RuntimeManifest;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sağladığı işlevler:
 * - Web giriş URL'ini üretir (state parametresiyle).
 * - Custom deep-link callback (prizmarinmc://auth/...) query'sini ayrıştırır.
 * - api/auth.php uçlarını action query parametresiyle çağırır.
 *
 * Senkron IO yapar; çağırıcılar arka thread üzerinden kullanmalıdır.
 */
public final class PhpAuthClient {

    /**
     * One media type shared by both POST bodies so the server sees UTF-8 JSON.
     */
    private static final MediaType JSON_MEDIA = MediaType.get("application/json; charset=utf-8");

    private final String loginBaseUrl;
    /**
     * Single endpoint for join tokens, verification and the manifest; the operation is chosen by
     * the action query parameter.
     */
    private final String mobileAuthApiUrl;
    /**
     * Used for every request; the default constructor supplies one from createDefaultClient.
     */
    private final OkHttpClient httpClient;

    public PhpAuthClient() {
        this(
                "https://network.launcher.example/minecraft/login.php",
                "https://network.launcher.example/minecraft/api/auth.php",
                createDefaultClient()
        );
    }

    public PhpAuthClient(String loginBaseUrl, String mobileAuthApiUrl, OkHttpClient httpClient) {
        this.loginBaseUrl = loginBaseUrl;
        this.mobileAuthApiUrl = mobileAuthApiUrl;
        this.httpClient = httpClient;
    }

    /**
     * Connect and read timeouts come from LauncherConfig while the write timeout is fixed at 15
     * seconds; redirects are followed, so the body parsed is the one from the final redirect
     * target.
     */
    public static OkHttpClient createDefaultClient() {
        return new OkHttpClient.Builder()
                .connectTimeout(LauncherConfig.HTTP_CONNECT_TIMEOUT_SEC, TimeUnit.SECONDS)
                .readTimeout(LauncherConfig.HTTP_READ_TIMEOUT_SEC, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .followRedirects(true)
                .build();
    }

    // ──────────────────────────────────────────────────────────────
    // Web Giriş URL'i + deep-link callback
    // ──────────────────────────────────────────────────────────────

    /**
     * Mobil web login sayfasını state ile birlikte açmak için tam URL üretir.
     * <code>&lt;loginBaseUrl&gt;?source=mobile&state=&lt;state&gt;</code>
     */
    public String buildWebLoginUrl(String state) {
        // A null state becomes empty, and the value is URL-encoded so it cannot add extra query
        // parameters; for example "a b&c" becomes "a+b%26c".
        String safeState;
        try {
            safeState = URLEncoder.encode(state != null ? state : "", StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            // Reached only if UTF-8 were unsupported; the raw state is then appended unencoded.
            safeState = state != null ? state : "";
        }
        return loginBaseUrl + "?source=mobile&state=" + safeState;
    }

    /**
     * Sistem tarayıcısı geri döndükten sonra uygulamaya gelen deep-link URI'sini ayrıştırır.
     * Örn: prizmarinmc://auth/callback?username=...&uuid=...&state=...&launcher_token=...
     */
    public AuthSession parseDeepLinkCallback(String rawUri, String expectedState) {
        // Blank input is rejected before URI.create, which itself throws IllegalArgumentException
        // on malformed syntax.
        if (rawUri == null || rawUri.trim().isEmpty()) {
            throw new IllegalArgumentException("Deep-link URI boş.");
        }
        URI uri = URI.create(rawUri);
        // Scheme and host are compared case-insensitively and the path is not checked, so any path
        // under the auth host is accepted; a missing scheme also fails here.
        if (!"prizmarinmc".equalsIgnoreCase(uri.getScheme())
                || !"auth".equalsIgnoreCase(uri.getHost())) {
            throw new IllegalArgumentException("Geçersiz callback şeması: " + uri.getScheme());
        }

        // The raw query is used so each key and value is decoded exactly once, in
        // parseQueryParams.
        Map<String, String> params = parseQueryParams(uri.getRawQuery());
        String returnedState = params.getOrDefault("state", "");
        // A null or empty expected state always fails. A callback without a state parameter is
        // read as "", so it can never match. This check runs before any session field is read.
        if (expectedState == null || expectedState.isEmpty() || !expectedState.equals(returnedState)) {
            throw new SecurityException("OAuth/Mobil state doğrulaması başarısız.");
        }

        String username = params.getOrDefault("username", "");
        String uuid = params.getOrDefault("uuid", "");
        String email = params.getOrDefault("email", "");
        // The display name falls back to the username when full_name is absent.
        String fullName = params.getOrDefault("full_name", username);
        String launcherToken = params.getOrDefault("launcher_token", "");
        String joinToken = params.getOrDefault("join_token", "");
        // Lifetime defaults to 120 seconds when expires_in is missing or not a number, e.g. "abc"
        // gives 120; negative values are kept as given.
        long expiresIn = 120;
        try {
            expiresIn = Long.parseLong(params.getOrDefault("expires_in", "120"));
        } catch (NumberFormatException ignore) { /* default */ }

        // Expiry is stored as absolute epoch seconds: a current time of 1,000,000 s plus
        // expires_in 120 gives 1,000,120.
        AuthSession session = new AuthSession(
                username, uuid, email, fullName,
                launcherToken, joinToken,
                System.currentTimeMillis() / 1000L + expiresIn
        );

        // Completeness is checked only after the state check, so a state mismatch is reported as
        // SecurityException even when fields are also missing.
        if (!session.isValid()) {
            throw new IllegalStateException("Sunucudan eksik kimlik bilgisi döndü (username/uuid/launcher_token).");
        }
        return session;
    }

    // ──────────────────────────────────────────────────────────────
    // Join Token Üret
    // ──────────────────────────────────────────────────────────────

    /**
     * Aktif oturum için join token ister (issue_join_token aksiyonu).
     */
    public JoinTokenResponse requestJoinToken(AuthSession session) throws IOException {
        // Without a usable session no request is sent. The caller gets a failed response with
        // reauth_required true, reason "no_session", empty strings, zero expiry and the default
        // port.
        if (session == null || !session.isValid()) {
            return new JoinTokenResponse(
                    false, true, "no_session", "Önce LauncherID ile giriş yapmalısın.",
                    "", "", "", "", "", 0, 0L,
                    "", LauncherConfig.DEFAULT_SERVER_PORT
            );
        }
        // The action travels in both the query string and the body. The launcher token is sent
        // both in the body and as a Bearer header. The requested ttl is 120 seconds.
        JsonObject body = new JsonObject();
        body.addProperty("platform", "mobile");
        body.addProperty("action", "issue_join_token");
        body.addProperty("username", session.getUsername());
        body.addProperty("email", session.getEmail());
        body.addProperty("launcher_token", session.getLauncherToken());
        body.addProperty("ttl", 120);

        Request request = new Request.Builder()
                .url(mobileAuthApiUrl + "?platform=mobile&action=issue_join_token")
                .header("Authorization", "Bearer " + session.getLauncherToken())
                .header("Accept", "application/json")
                .post(RequestBody.create(body.toString(), JSON_MEDIA))
                .build();

        // The body is read even on non-2xx status so server error JSON still reaches the parser. A
        // missing body becomes "{}", which yields a failed response. A body that is not a JSON
        // object makes the parser throw an unchecked exception rather than IOException.
        try (Response response = httpClient.newCall(request).execute()) {
            String raw = response.body() != null ? response.body().string() : "{}";
            return parseJoinTokenResponse(raw, response.isSuccessful());
        }
    }

    /**
     * Join token'ı sunucuda verify_join_token aksiyonuyla doğrular.
     */
    public JoinTokenResponse verifyJoinToken(String joinToken) throws IOException {
        // Verification sends no session or Authorization header; the token is trimmed and null
        // becomes empty.
        JsonObject body = new JsonObject();
        body.addProperty("platform", "mobile");
        body.addProperty("action", "verify_join_token");
        body.addProperty("join_token", joinToken != null ? joinToken.trim() : "");

        Request request = new Request.Builder()
                .url(mobileAuthApiUrl + "?platform=mobile&action=verify_join_token")
                .header("Accept", "application/json")
                .post(RequestBody.create(body.toString(), JSON_MEDIA))
                .build();

        // Same body handling as requestJoinToken: error bodies are parsed, and a missing body
        // becomes "{}", which reads as invalid.
        try (Response response = httpClient.newCall(request).execute()) {
            String raw = response.body() != null ? response.body().string() : "{}";
            return parseVerifyTokenResponse(raw, response.isSuccessful());
        }
    }

    // ──────────────────────────────────────────────────────────────
    // Runtime Manifest
    // ──────────────────────────────────────────────────────────────

    public RuntimeManifest fetchRuntimeManifest() throws IOException {
        // Unlike the token calls, any non-2xx status or missing body here throws IOException
        // carrying the HTTP code instead of parsing an error reply.
        Request request = new Request.Builder()
                .url(mobileAuthApiUrl + "?platform=mobile&action=manifest")
                .header("Accept", "application/json")
                .get()
                .build();
        try (Response response = httpClient.newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                throw new IOException("Manifest alınamadı: HTTP " + response.code());
            }
            String raw = response.body().string();
            JsonObject root = JsonParser.parseString(raw).getAsJsonObject();

            // A missing or non-object default_server yields an empty object, so host and port take
            // their built-in defaults.
            JsonObject defSrv = root.has("default_server") && root.get("default_server").isJsonObject()
                    ? root.getAsJsonObject("default_server")
                    : new JsonObject();

            RuntimeManifest.PackageArtifact jre = parseArtifact(root, "java21_runtime");
            RuntimeManifest.PackageArtifact natives = parseArtifact(root, "native_bundle");

            // Each top-level field falls back on its own, e.g. a manifest without mc_version still
            // produces "1.21.4" and required_abi "arm64-v8a".
            return new RuntimeManifest(
                    optString(root, "mc_version", "1.21.4"),
                    optString(root, "required_abi", "arm64-v8a"),
                    optString(root, "mojang_version_manifest_url",
                            "https://piston-meta.mojang.com/mc/game/version_manifest_v2.json"),
                    optString(defSrv, "host", "play-mc.launcher.example"),
                    optInt(defSrv, "port", LauncherConfig.DEFAULT_SERVER_PORT),
                    jre,
                    natives
            );
        }
    }

    /**
     * Returns a placeholder with empty version, url and sha256 and size 0 when the key is absent
     * or not an object, so the manifest never holds a null artifact.
     */
    private static RuntimeManifest.PackageArtifact parseArtifact(JsonObject root, String key) {
        if (root.has(key) && root.get(key).isJsonObject()) {
            JsonObject obj = root.getAsJsonObject(key);
            return new RuntimeManifest.PackageArtifact(
                    optString(obj, "version", ""),
                    optString(obj, "abi", "arm64-v8a"),
                    optString(obj, "url", ""),
                    optString(obj, "sha256", ""),
                    optLong(obj, "size", 0L)
            );
        }
        return new RuntimeManifest.PackageArtifact("", "arm64-v8a", "", "", 0L);
    }

    // ──────────────────────────────────────────────────────────────
    // JSON → model dönüşümleri
    // ──────────────────────────────────────────────────────────────

    static JoinTokenResponse parseJoinTokenResponse(String json, boolean httpOk) {
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        // Success needs both a 2xx status and status "success" in any letter case: HTTP 200 with
        // "error" is false, and HTTP 500 with "success" is also false.
        boolean ok = httpOk && "success".equalsIgnoreCase(optString(root, "status", ""));
        // The server block is optional; without it host and port take the same defaults as the
        // manifest's default server.
        JsonObject srv = root.has("server") && root.get("server").isJsonObject()
                ? root.getAsJsonObject("server")
                : new JsonObject();
        return new JoinTokenResponse(
                ok,
                optBoolean(root, "reauth_required", false),
                optString(root, "reason", ok ? "ok" : "error"),
                optString(root, "message", ""),
                optString(root, "join_token", ""),
                optString(root, "username", ""),
                optString(root, "uuid", ""),
                optString(root, "email", ""),
                optString(root, "full_name", ""),
                optInt(root, "expires_in", 0),
                optLong(root, "expires_at", 0L),
                optString(srv, "host", "play-mc.launcher.example"),
                optInt(srv, "port", LauncherConfig.DEFAULT_SERVER_PORT)
        );
    }

    static JoinTokenResponse parseVerifyTokenResponse(String json, boolean httpOk) {
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        // Validity needs both a 2xx status and a true "valid" field; a missing or unreadable field
        // counts as false.
        boolean valid = httpOk && optBoolean(root, "valid", false);
        JsonObject user = root.has("user") && root.get("user").isJsonObject()
                ? root.getAsJsonObject("user")
                : new JsonObject();
        // Verify replies are mapped into the join-token model with reauth_required always false.
        // The join token, expiry and host are empty or zero, and the port is the default, because
        // only user fields come back.
        return new JoinTokenResponse(
                valid,
                false,
                optString(root, "reason", valid ? "ok" : "invalid"),
                optString(root, "message", ""),
                "",
                optString(user, "username", ""),
                optString(user, "uuid", ""),
                optString(user, "email", ""),
                optString(user, "full_name", ""),
                0,
                0L,
                "",
                LauncherConfig.DEFAULT_SERVER_PORT
        );
    }

    /**
     * Splits on '&' and skips pairs with no '=' or an empty key. An empty value is kept, and a
     * repeated key keeps its last value. For example "state=x%20y&flag&=v&uuid=1" gives state="x
     * y" and uuid="1".
     */
    private static Map<String, String> parseQueryParams(String rawQuery) {
        Map<String, String> map = new HashMap<>();
        if (rawQuery == null || rawQuery.isEmpty()) {
            return map;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            String key;
            String value;
            try {
                key = URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8.name());
                value = URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8.name());
            } catch (UnsupportedEncodingException ex) {
                key = pair.substring(0, eq);
                value = pair.substring(eq + 1);
            }
            map.put(key, value);
        }
        return map;
    }

    /**
     * Returns the default only for a missing key or JSON null; unlike the numeric helpers it has
     * no catch, so a value that cannot be read as a string throws out of the parse.
     */
    private static String optString(JsonObject obj, String key, String def) {
        return obj.has(key) && !obj.get(key).isJsonNull() ? obj.get(key).getAsString() : def;
    }

    /**
     * Missing, null or unconvertible values return the default, e.g. "port":"abc" raises
     * NumberFormatException inside Gson and yields def.
     */
    private static int optInt(JsonObject obj, String key, int def) {
        try {
            return obj.has(key) && !obj.get(key).isJsonNull() ? obj.get(key).getAsInt() : def;
        } catch (Exception ignore) {
            return def;
        }
    }

    /**
     * Same fallback rules as optInt, used for sizes and epoch timestamps that may exceed int
     * range.
     */
    private static long optLong(JsonObject obj, String key, long def) {
        try {
            return obj.has(key) && !obj.get(key).isJsonNull() ? obj.get(key).getAsLong() : def;
        } catch (Exception ignore) {
            return def;
        }
    }

    /**
     * Same fallback rules as optInt; a missing "valid" or "reauth_required" therefore reads as
     * false at both call sites.
     */
    private static boolean optBoolean(JsonObject obj, String key, boolean def) {
        try {
            return obj.has(key) && !obj.get(key).isJsonNull() ? obj.get(key).getAsBoolean() : def;
        } catch (Exception ignore) {
            return def;
        }
    }
}
