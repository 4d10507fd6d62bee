/*
 * Immutable login session holding the player's identity, the launcher token and the latest join
 * token with its expiry in epoch seconds. The constructor trims every string and turns null into
 * an empty string, so the checks below can test emptiness with no null guards. A new join token is
 * attached by building a fresh copy with withJoinToken, never by changing this object.
 */
package com.brirofen.mclauncher.model;

public final class AuthSession {
    private final String username;
    private final String uuid;
    private final String email;
    private final String fullName;
    private final String launcherToken;
    private final String lastJoinToken;
    private final long lastJoinTokenExpiresAtEpochSec;

    public AuthSession(
            String username,
            String uuid,
            String email,
            String fullName,
            String launcherToken,
            String lastJoinToken,
            long lastJoinTokenExpiresAtEpochSec) {
        this.username = username != null ? username.trim() : "";
        this.uuid = uuid != null ? uuid.trim() : "";
        this.email = email != null ? email.trim() : "";
        // A null or blank full name falls back to the already-trimmed username, so this line must
        // stay after the username assignment.
        this.fullName = fullName != null && !fullName.trim().isEmpty() ? fullName.trim() : this.username;
        this.launcherToken = launcherToken != null ? launcherToken.trim() : "";
        this.lastJoinToken = lastJoinToken != null ? lastJoinToken.trim() : "";
        this.lastJoinTokenExpiresAtEpochSec = lastJoinTokenExpiresAtEpochSec;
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

    public String getLauncherToken() {
        return launcherToken;
    }

    public String getLastJoinToken() {
        return lastJoinToken;
    }

    public long getLastJoinTokenExpiresAtEpochSec() {
        return lastJoinTokenExpiresAtEpochSec;
    }

    public boolean isValid() {
        // Only username, uuid and launcher token are required; email, full name and join token may
        // be empty.
        return !username.isEmpty() && !uuid.isEmpty() && !launcherToken.isEmpty();
    }

    // A token counts as fresh only if it stays valid for more than 10 more seconds.
    public boolean hasFreshJoinToken(long nowEpochSec) {
        // Example: with expiry 1000, now 989 gives 990 > 989 and is fresh, while now 990 is
        // already treated as stale.
        return !lastJoinToken.isEmpty() && lastJoinTokenExpiresAtEpochSec - 10L > nowEpochSec;
    }

    public AuthSession withJoinToken(String newJoinToken, long newExpiresAtEpochSec) {
        // The new token goes through the constructor again and is trimmed like the rest; every
        // other field is copied from this session.
        return new AuthSession(username, uuid, email, fullName, launcherToken, newJoinToken, newExpiresAtEpochSec);
    }
}
