/*
 * Mutable launch settings for one game profile: game version, target server, heap limits,
 * renderer, extra JVM arguments and an auto-join flag. A plain new instance gets a random UUID as
 * its id, while createDefault builds the built-in profile with a fixed id. Setters store values
 * unchecked, so getServerAddress and getExtraJvmArgs deal with null or blank values when they read
 * them.
 */
package com.brirofen.mclauncher.model;

import com.brirofen.mclauncher.config.LauncherConfig;

import java.util.UUID;

public final class LaunchProfile {
    /**
     * Known renderer names; the renderer field is a free string and its setter does not check it
     * against these.
     */
    public static final String RENDERER_GL4ES = "gl4es";
    public static final String RENDERER_ANGLE = "angle";
    public static final String RENDERER_ZINK = "zink";

    /**
     * Each new instance gets a random id; createDefault overwrites it so the built-in profile
     * keeps the same id on every run.
     */
    private String id = UUID.randomUUID().toString();
    private String name = "NovaMC 1.21.4";
    private String mcVersion = "1.21.4";
    private String serverHost = "play-mc.server.example";
    private int serverPort = LauncherConfig.DEFAULT_SERVER_PORT;
    private int minMemoryMb = LauncherConfig.DEFAULT_MIN_MEMORY_MB;
    private int maxMemoryMb = LauncherConfig.DEFAULT_MAX_MEMORY_MB;
    private String renderer = RENDERER_GL4ES;
    private String extraJvmArgs = "";
    private boolean autoJoinServer = true;

    /**
     * Most assignments repeat the field initialisers; only the id and the name differ from what a
     * plain new instance would hold.
     */
    public static LaunchProfile createDefault() {
        LaunchProfile profile = new LaunchProfile();
        profile.id = "prizmarin-1.21.4-default";
        profile.name = "NovaMC 1.21.4 (Resmi)";
        profile.mcVersion = "1.21.4";
        profile.serverHost = "play-mc.server.example";
        profile.serverPort = LauncherConfig.DEFAULT_SERVER_PORT;
        profile.minMemoryMb = LauncherConfig.DEFAULT_MIN_MEMORY_MB;
        profile.maxMemoryMb = LauncherConfig.DEFAULT_MAX_MEMORY_MB;
        profile.renderer = RENDERER_GL4ES;
        profile.extraJvmArgs = "";
        profile.autoJoinServer = true;
        return profile;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMcVersion() {
        return mcVersion;
    }

    public void setMcVersion(String mcVersion) {
        this.mcVersion = mcVersion;
    }

    public String getServerHost() {
        return serverHost;
    }

    public void setServerHost(String serverHost) {
        this.serverHost = serverHost;
    }

    public int getServerPort() {
        return serverPort;
    }

    public void setServerPort(int serverPort) {
        this.serverPort = serverPort;
    }

    public int getMinMemoryMb() {
        return minMemoryMb;
    }

    public void setMinMemoryMb(int minMemoryMb) {
        this.minMemoryMb = minMemoryMb;
    }

    public int getMaxMemoryMb() {
        return maxMemoryMb;
    }

    public void setMaxMemoryMb(int maxMemoryMb) {
        this.maxMemoryMb = maxMemoryMb;
    }

    public String getRenderer() {
        return renderer;
    }

    public void setRenderer(String renderer) {
        this.renderer = renderer;
    }

    public String getExtraJvmArgs() {
        // Null is turned into an empty string on read, because setExtraJvmArgs accepts null.
        return extraJvmArgs != null ? extraJvmArgs : "";
    }

    public void setExtraJvmArgs(String extraJvmArgs) {
        this.extraJvmArgs = extraJvmArgs;
    }

    public boolean isAutoJoinServer() {
        return autoJoinServer;
    }

    public void setAutoJoinServer(boolean autoJoinServer) {
        this.autoJoinServer = autoJoinServer;
    }

    // The default Minecraft port (25565) is left out of the address.
    public String getServerAddress() {
        // A null or blank host yields an empty address whatever the port is.
        if (serverHost == null || serverHost.trim().isEmpty()) {
            return "";
        }
        // Example: host " play-mc.server.example " with port 25566 gives
        // "play-mc.server.example:25566"; a zero or negative port returns the trimmed host alone.
        if (serverPort > 0 && serverPort != LauncherConfig.DEFAULT_SERVER_PORT) {
            return serverHost.trim() + ":" + serverPort;
        }
        return serverHost.trim();
    }
}
