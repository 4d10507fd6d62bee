/*
 * Immutable result of a join-token request, carrying success and reauth flags, a reason and
 * message, the issued token, the player's identity and the server to join. Each string field is
 * turned from null into an empty string so readers can test isEmpty without null guards, while
 * numbers and flags are stored exactly as given.
 */
package com.brirofen.mclauncher.model;

public final class JoinTokenResponse {
    private final boolean success;
    private final boolean reauthRequired;
    private final String reason;
    private final String message;
    private final String joinToken;
    private final String username;
    private final String uuid;
    private final String email;
    private final String fullName;
    private final int expiresIn;
    /**
     * A relative lifetime and an absolute expiry are both kept; the constructor does not check
     * that they agree.
     */
    private final long expiresAt;
    private final String serverHost;
    /**
     * Stored with no range check, so zero or negative values pass through unchanged.
     */
    private final int serverPort;

    public JoinTokenResponse(
            boolean success,
            boolean reauthRequired,
            String reason,
            String message,
            String joinToken,
            String username,
            String uuid,
            String email,
            String fullName,
            int expiresIn,
            long expiresAt,
            String serverHost,
            int serverPort) {
        // Unlike AuthSession, strings here are only null-checked and never trimmed, so surrounding
        // whitespace is kept.
        this.success = success;
        this.reauthRequired = reauthRequired;
        this.reason = reason != null ? reason : "";
        this.message = message != null ? message : "";
        this.joinToken = joinToken != null ? joinToken : "";
        this.username = username != null ? username : "";
        this.uuid = uuid != null ? uuid : "";
        this.email = email != null ? email : "";
        this.fullName = fullName != null ? fullName : "";
        this.expiresIn = expiresIn;
        this.expiresAt = expiresAt;
        this.serverHost = serverHost != null ? serverHost : "";
        this.serverPort = serverPort;
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isReauthRequired() {
        return reauthRequired;
    }

    public String getReason() {
        return reason;
    }

    public String getMessage() {
        return message;
    }

    public String getJoinToken() {
        return joinToken;
    }

    public String getUsername() {
        return username;
    }

    public String getUuid() {
        return uuid;
    }

    public String getEmail() {
        return email;
    }

    public String getFullName() {
        return fullName;
    }

    public int getExpiresIn() {
        return expiresIn;
    }

    public long getExpiresAt() {
        return expiresAt;
    }

    public String getServerHost() {
        return serverHost;
    }

    public int getServerPort() {
        return serverPort;
    }
}
