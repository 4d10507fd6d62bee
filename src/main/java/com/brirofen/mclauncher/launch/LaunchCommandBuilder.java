/*
 * Builds the java command line and environment for the game client as an immutable LaunchSpec,
 * which GameProcessRunner runs with the game directory as its working directory. build validates
 * inputs and clamps memory. It then assembles JVM options, classpath, main class and game
 * arguments in that order, and finally sets library paths and renderer variables. The join token
 * is passed twice, as a system property and as the access token argument, and the spec's summary
 * masks both for logging.
 */
package com.brirofen.mclauncher.launch;

import com.brirofen.mclauncher.config.LauncherConfig;
import com.brirofen.mclauncher.model.AuthSession;
import com.brirofen.mclauncher.model.LaunchProfile;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class LaunchCommandBuilder {

    private LaunchCommandBuilder() {
    }

    public static LaunchSpec build(
            File javaBinary,
            File javaHomeDir,
            File nativesDir,
            File appNativeLibDir,
            File gameDir,
            String mainClass,
            String assetIndexId,
            List<File> classpathJars,
            LaunchProfile profile,
            AuthSession session,
            String singleUseJoinToken,
            int deviceMaxMemoryCapMb) {
        // Each failed check throws IllegalArgumentException before anything is built; the session
        // must report itself valid, and a blank token counts as missing.
        if (javaBinary == null) {
            throw new IllegalArgumentException("Java 21 ikili yolu null olamaz.");
        }
        if (gameDir == null) {
            throw new IllegalArgumentException("Oyun dizini null olamaz.");
        }
        if (session == null || !session.isValid()) {
            throw new IllegalArgumentException("Geçerli kullanıcı oturumu gerekiyor.");
        }
        if (singleUseJoinToken == null || singleUseJoinToken.trim().isEmpty()) {
            throw new IllegalArgumentException("Tek kullanımlık join_token eksik.");
        }

        // The device cap is forced into the configured allowed range. The profile maximum is then
        // capped by it, and the profile minimum is capped by that maximum, with 256 as a floor.
        // Example: a device cap of 3000 inside the range gives safeCap 3000; a profile max of 4096
        // becomes 3000, and a profile min of 5000 also becomes 3000.
        int safeCap = Math.max(LauncherConfig.MIN_ALLOWED_MEMORY_MB,
                Math.min(LauncherConfig.MAX_ALLOWED_MEMORY_MB, deviceMaxMemoryCapMb));
        int maxMem = Math.max(LauncherConfig.MIN_ALLOWED_MEMORY_MB, Math.min(safeCap, profile.getMaxMemoryMb()));
        int minMem = Math.max(256, Math.min(maxMem, profile.getMinMemoryMb()));

        // Null directories are skipped, so with both null the string is empty and both
        // library-path properties are left out.
        String nativesPath = buildPathList(nativesDir, appNativeLibDir);
        List<File> effectiveClasspath = new ArrayList<File>();
        // The GLFW bridge jar, if present in the natives dir, goes first on the classpath.
        if (nativesDir != null) {
            File glfwBridgeJar = new File(nativesDir, "lwjgl-glfw-classes.jar");
            if (glfwBridgeJar.isFile()) {
                effectiveClasspath.add(glfwBridgeJar);
            }
        }
        // The caller's jars follow in their own order; buildClasspath later drops null entries.
        if (classpathJars != null) {
            effectiveClasspath.addAll(classpathJars);
        }
        String classpath = buildClasspath(effectiveClasspath);
        File assetsDir = new File(gameDir, "assets");
        File tmpDir = new File(gameDir, "tmp");

        List<String> cmd = new ArrayList<String>();
        cmd.add(javaBinary.getAbsolutePath());

        cmd.add("-Xms" + minMem + "M");
        cmd.add("-Xmx" + maxMem + "M");
        cmd.add("-XX:+UseG1GC");
        cmd.add("-XX:MaxGCPauseMillis=100");
        cmd.add("-XX:+UnlockExperimentalVMOptions");
        cmd.add("-Djava.io.tmpdir=" + tmpDir.getAbsolutePath());
        if (!nativesPath.isEmpty()) {
            cmd.add("-Djava.library.path=" + nativesPath);
            cmd.add("-Dorg.lwjgl.librarypath=" + nativesPath);
        }

        cmd.add("-Dminecraft.launcher.brand=PrizmarinMobile");
        cmd.add("-Dminecraft.launcher.version=1.0.2");
        cmd.add("-Dprizmarin.renderer=" + profile.getRenderer());
        cmd.add("-Dprizmarin.joinToken=" + singleUseJoinToken.trim());

        // Extra arguments are split on whitespace with no quote handling, so a single argument
        // containing spaces cannot be passed. They land before -cp, so the JVM reads them as its
        // own options.
        String extra = profile.getExtraJvmArgs().trim();
        if (!extra.isEmpty()) {
            for (String token : extra.split("\\s+")) {
                if (!token.isEmpty()) {
                    cmd.add(token);
                }
            }
        }

        cmd.add("-cp");
        cmd.add(classpath);
        // A missing main class, and below a missing asset index id, fall back to fixed defaults.
        cmd.add(mainClass != null && !mainClass.isEmpty() ? mainClass : "net.minecraft.client.main.Main");

        cmd.add("--username");
        cmd.add(session.getUsername());
        cmd.add("--version");
        cmd.add(profile.getMcVersion());
        cmd.add("--gameDir");
        cmd.add(gameDir.getAbsolutePath());
        cmd.add("--assetsDir");
        cmd.add(assetsDir.getAbsolutePath());
        cmd.add("--assetIndex");
        cmd.add(assetIndexId != null && !assetIndexId.isEmpty() ? assetIndexId : "19");
        cmd.add("--uuid");
        cmd.add(session.getUuid());
        // The access token argument carries the same trimmed join token, not a value from the
        // session.
        cmd.add("--accessToken");
        cmd.add(singleUseJoinToken.trim());
        cmd.add("--userType");
        cmd.add("msa");
        cmd.add("--versionType");
        cmd.add("PrizmarinMobile");

        // The quick-play argument is added only when auto-join is on and an address is set.
        if (profile.isAutoJoinServer() && !profile.getServerAddress().isEmpty()) {
            cmd.add("--quickPlayMultiplayer");
            cmd.add(profile.getServerAddress());
        }

        // LinkedHashMap keeps insertion order; the runner merges these entries over the child's
        // inherited environment.
        Map<String, String> env = new LinkedHashMap<String, String>();
        if (javaHomeDir != null) {
            env.put("JAVA_HOME", javaHomeDir.getAbsolutePath());
        }
        List<File> ldDirs = new ArrayList<File>();
        if (nativesDir != null) {
            ldDirs.add(nativesDir);
        }
        if (appNativeLibDir != null) {
            ldDirs.add(appNativeLibDir);
        }
        // The JDK's lib, lib/server and lib/jli directories are searched after the natives
        // directories.
        if (javaHomeDir != null) {
            ldDirs.add(new File(javaHomeDir, "lib"));
            ldDirs.add(new File(javaHomeDir, "lib/server"));
            ldDirs.add(new File(javaHomeDir, "lib/jli"));
        }
        String ldPath = buildPathList(ldDirs.toArray(new File[0]));
        if (!ldPath.isEmpty()) {
            env.put("LD_LIBRARY_PATH", ldPath);
        }
        // HOME and TMPDIR point into the game directory, and TMPDIR matches -Djava.io.tmpdir;
        // GameProcessRunner creates that tmp directory before launch.
        env.put("HOME", gameDir.getAbsolutePath());
        env.put("TMPDIR", tmpDir.getAbsolutePath());

        applyRendererEnv(env, profile.getRenderer());

        return new LaunchSpec(cmd, env, gameDir);
    }

    /**
     * Renderer names match case-insensitively, and anything else, including null, gets the gl4es
     * settings. The -Dprizmarin.renderer property keeps the profile value as written, so ANGLE
     * yields angle here but ANGLE in the property.
     */
    private static void applyRendererEnv(Map<String, String> env, String renderer) {
        if ("angle".equalsIgnoreCase(renderer)) {
            env.put("PRIZMARIN_RENDERER", "angle");
            env.put("LIBGL_ES", "3");
        } else if ("zink".equalsIgnoreCase(renderer)) {
            env.put("PRIZMARIN_RENDERER", "zink");
            env.put("MESA_LOADER_DRIVER_OVERRIDE", "zink");
            env.put("GALLIUM_DRIVER", "zink");
        } else {
            env.put("PRIZMARIN_RENDERER", "gl4es");
            env.put("LIBGL_ES", "2");
            env.put("LIBGL_MIPMAP", "3");
            env.put("LIBGL_NORMALIZE", "1");
        }
    }

    /**
     * Same joining rule as buildPathList, applied to a list of jars.
     */
    private static String buildClasspath(List<File> jars) {
        StringBuilder sb = new StringBuilder();
        if (jars != null) {
            for (File jar : jars) {
                if (jar == null) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append(File.pathSeparatorChar);
                }
                sb.append(jar.getAbsolutePath());
            }
        }
        return sb.toString();
    }

    /**
     * Joins absolute paths with the platform separator and skips nulls: [/a, null, /b] gives /a:/b
     * on Unix-like systems. No usable input gives an empty string.
     */
    private static String buildPathList(File... dirs) {
        StringBuilder sb = new StringBuilder();
        if (dirs != null) {
            for (File d : dirs) {
                if (d == null) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append(File.pathSeparatorChar);
                }
                sb.append(d.getAbsolutePath());
            }
        }
        return sb.toString();
    }

    public static final class LaunchSpec {
        private final List<String> command;
        private final Map<String, String> environment;
        private final File workingDirectory;

        public LaunchSpec(List<String> command, Map<String, String> environment, File workingDirectory) {
            // Unmodifiable views, so the command and environment can't be changed through the
            // spec.
            this.command = Collections.unmodifiableList(command);
            this.environment = Collections.unmodifiableMap(environment);
            this.workingDirectory = workingDirectory;
        }

        public List<String> getCommand() {
            return command;
        }

        public Map<String, String> getEnvironment() {
            return environment;
        }

        public File getWorkingDirectory() {
            return workingDirectory;
        }

        /**
         * Gives a loggable one-line command: the argument after --accessToken and the join token
         * property value are masked, and arguments containing spaces are quoted. Example: [java,
         * --accessToken, abc, "my dir"] becomes java --accessToken ***REDACTED*** "my dir".
         */
        public String getRedactedCommandSummary() {
            StringBuilder sb = new StringBuilder();
            boolean maskNext = false;
            for (int i = 0; i < command.size(); i++) {
                String arg = command.get(i);
                if (i > 0) {
                    sb.append(' ');
                }
                if (maskNext) {
                    sb.append("***REDACTED***");
                    maskNext = false;
                } else if ("--accessToken".equals(arg)) {
                    sb.append(arg);
                    maskNext = true;
                } else if (arg.startsWith("-Dprizmarin.joinToken=")) {
                    sb.append("-Dprizmarin.joinToken=***REDACTED***");
                } else if (arg.contains(" ")) {
                    sb.append('"').append(arg).append('"');
                } else {
                    sb.append(arg);
                }
            }
            return sb.toString();
        }
    }
}
