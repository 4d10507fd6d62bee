package com.brirofen.mclauncher.config;

/**
 * Uygulama genelinde kullanılan sabit yapılandırma değerleri.
 */
public final class LauncherConfig {

    /**
     * Holds constants only, so it is never instantiated.
     */
    private LauncherConfig() {
    }

    // ── Oyun ────────────────────────────────────────────────────────────────
    /** Şu anki hedef Minecraft sürümü. */
    public static final String MC_VERSION = "1.21.4";

    /** Mojang sürüm manifest adresi (v2). */
    public static final String MOJANG_VERSION_MANIFEST_V2 =
            "https://piston-meta.mojang.com/mc/game/version_manifest_v2.json";

    /** Assets nesneleri (objects) için resmi CDN. */
    public static final String MOJANG_RESOURCES_BASE =
            "https://resources.download.minecraft.net/";

    /** Ana sunucu için varsayılan adres ve port. */
    public static final String DEFAULT_SERVER_HOST = "play.launcher.example";
    /**
     * The standard default port of a Minecraft server.
     */
    public static final int DEFAULT_SERVER_PORT = 25565;

    // ── İndirme ─────────────────────────────────────────────────────────────
    /** Eşzamanlı indirme sayısı. */
    public static final int DOWNLOAD_CONCURRENCY = 4;

    /** Başarısız indirmeler için (hash/boyut uyuşmazlığı dahil) yeniden deneme sayısı. */
    public static final int DOWNLOAD_MAX_RETRIES = 3;

    public static final int HTTP_CONNECT_TIMEOUT_SEC = 15;
    public static final int HTTP_READ_TIMEOUT_SEC = 90;

    // ── Mobil yardımcı API ──────────────────────────────────────────────────
    /** Web tarafının kök adresi. */
    public static final String WEB_BASE_URL =
            "https://launcher.example/minecraft";

    /** Mobil giriş sayfası. */
    public static final String MOBILE_LOGIN_URL = WEB_BASE_URL + "/login.php";

    /** Mobil uygulamanın oturum doğrulaması için kullanacağı yardımcı uç nokta. */
    public static final String MOBILE_AUTH_API_URL = WEB_BASE_URL + "/api/auth.php";

    /** Derin-bağlantı protokol bilgileri. */
    public static final String DEEP_LINK_SCHEME = "prizmarinmc";
    public static final String DEEP_LINK_HOST = "auth";

    // ── Java / Android modu hedefleri ───────────────────────────────────────
    /** Desteklenen tek ABI (64-bit ARM); JRE-21 çalışma zamanı da bu ABI'ı hedefler. */
    public static final String REQUIRED_ABI = "arm64-v8a";

    /** JRE-21 çalışma zamanı için varsayılan indirme adresi. */
    public static final String DEFAULT_JRE21_URL =
            "https://github.com/MojoLauncher/android-openjdk-build-multiarch/releases/download/rolling/jre21-pojav.zip";
    /**
     * Size in bytes (about 42.4 MiB). Together with the SHA-256 it pins one exact archive, so
     * change the URL, version, size and hash together.
     */
    public static final String DEFAULT_JRE21_VERSION = "21-arm64-pojav";
    public static final String DEFAULT_JRE21_SHA256 =
            "66f909c75319ba538b3181da15b6bf2ec3419f9628b9e9e0670a1bf2de5d7550";
    public static final long DEFAULT_JRE21_SIZE = 44439761L;

    /** gl4es/lwjgl3/openal yerel kütüphaneleri için varsayılan paket. */
    public static final String DEFAULT_NATIVES_URL =
            "https://launcher.example/minecraft/downloads/mobile/natives-1.21.4-arm64-v8a.zip";
    /**
     * Change this together with the natives URL, SHA-256 and size, because all four describe the
     * same archive.
     */
    public static final String DEFAULT_NATIVES_VERSION = "lwjgl3-gl4es-openal-1.21.4-arm64-v1";
    public static final String DEFAULT_NATIVES_SHA256 =
            "a72db5e12de5d0c0a48506980837e5984527d418d50a83eeced3c27b8e70b516";
    public static final long DEFAULT_NATIVES_SIZE = 5785353L;

    /**
     * The defaults must stay within the allowed range of 512 to 4096 MB. Here the minimum default
     * sits on the lower bound.
     */
    public static final int DEFAULT_MIN_MEMORY_MB = 512;
    public static final int DEFAULT_MAX_MEMORY_MB = 1536;
    public static final int MIN_ALLOWED_MEMORY_MB = 512;
    public static final int MAX_ALLOWED_MEMORY_MB = 4096;

    // ── Uygulama bilgileri ──────────────────────────────────────────────────
    public static final String APP_BRAND = "ExampleMobile";
}
