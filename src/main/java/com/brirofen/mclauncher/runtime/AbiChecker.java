/*
 * Static helpers that inspect the Android device and locate the launcher's working directories.
 * Two methods report CPU ABIs from Build, one derives a maximum heap size from total device RAM,
 * and the rest build fixed paths under the app's private files, cache or native library
 * directories. The path helpers go through the application context and only build File objects,
 * creating nothing on disk.
 */
package com.brirofen.mclauncher.runtime;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import com.brirofen.mclauncher.config.LauncherConfig;

import java.io.File;
import java.util.Arrays;

public final class AbiChecker {
    private AbiChecker() {
    }

    public static boolean isArm64Supported() {
        String[] abis = Build.SUPPORTED_64_BIT_ABIS;
        if (abis != null) {
            for (String abi : abis) {
                // Only the 64-bit ABI list is scanned, matched case-insensitively; a null list
                // counts as unsupported.
                if ("arm64-v8a".equalsIgnoreCase(abi)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static String getSupportedAbisDisplay() {
        // A null or empty ABI list returns the fixed fallback text instead of an empty string.
        if (Build.SUPPORTED_ABIS == null || Build.SUPPORTED_ABIS.length == 0) {
            return "bilinmiyor";
        }
        return String.join(", ", Arrays.asList(Build.SUPPORTED_ABIS));
    }

    // Uses 45% of total device RAM, clamped to 512..4096 MB; falls back to 1536 MB.
    public static int computeSafeMaxMemoryMb(Context context) {
        try {
            ActivityManager activityManager =
                    (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager != null) {
                ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
                activityManager.getMemoryInfo(memoryInfo);
                long totalMb = memoryInfo.totalMem / (1024L * 1024L);
                // Example: 6 GiB of RAM gives totalMb 6144 and 6144 × 0.45 = 2764.8, rounded to
                // 2765, which is then clamped between MIN_ALLOWED_MEMORY_MB and
                // MAX_ALLOWED_MEMORY_MB.
                int recommendedCap = (int) Math.round(totalMb * 0.45d);
                return Math.max(LauncherConfig.MIN_ALLOWED_MEMORY_MB,
                        Math.min(LauncherConfig.MAX_ALLOWED_MEMORY_MB, recommendedCap));
            }
        } catch (Exception ignored) {
        }
        // Reached when the service is missing or any exception is thrown; the fallback is
        // DEFAULT_MAX_MEMORY_MB, not one of the clamp bounds.
        return LauncherConfig.DEFAULT_MAX_MEMORY_MB;
    }

    public static File getGameDir(Context context) {
        // Under the app-private files directory, so the contents are removed when the app is
        // uninstalled.
        return new File(context.getApplicationContext().getFilesDir(), "minecraft");
    }

    public static File getJava21RuntimeDir(Context context) {
        return new File(context.getApplicationContext().getFilesDir(), "runtime/java21-arm64-v8a");
    }

    public static File getNativesDir(Context context) {
        return new File(context.getApplicationContext().getFilesDir(), "natives/arm64-v8a");
    }

    public static File getLogsDir(Context context) {
        return new File(context.getApplicationContext().getFilesDir(), "logs");
    }

    public static File getDownloadsCacheDir(Context context) {
        // Under the cache directory, which the system may clear, so archives kept here can
        // disappear between runs.
        return new File(context.getApplicationContext().getCacheDir(), "runtime_archives");
    }

    public static File getAppNativeLibDir(Context context) {
        String path = context.getApplicationContext().getApplicationInfo().nativeLibraryDir;
        // Returns null when the application info reports no native library path, so callers must
        // check for it.
        return path != null ? new File(path) : null;
    }
}
