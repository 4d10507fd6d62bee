/*
 * Persists one signed-in session and a one-time OAuth state value in SharedPreferences, preferring
 * an EncryptedSharedPreferences file keyed by an AES-256-GCM master key. saveSession and
 * loadSession write and read the same set of keys, and clearSession removes them.
 * issuePendingState stores a fresh random value that consumePendingState later hands back once and
 * deletes.
 */
package com.brirofen.mclauncher.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.brirofen.mclauncher.model.AuthSession;

import java.security.SecureRandom;

public final class SecureAuthStore {

    private static final String TAG = "SecureAuthStore";
    private static final String PREF_NAME = "prizmarin_secure_auth_v1";

    private static final String KEY_USERNAME = "username";
    private static final String KEY_UUID = "uuid";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_FULL_NAME = "full_name";
    private static final String KEY_LAUNCHER_TOKEN = "launcher_token";
    private static final String KEY_LAST_JOIN_TOKEN = "last_join_token";
    private static final String KEY_LAST_JOIN_EXP = "last_join_exp";
    private static final String KEY_PENDING_STATE = "pending_oauth_state";

    private final SharedPreferences prefs;

    public SecureAuthStore(Context context) {
        this.prefs = createEncryptedPrefs(context.getApplicationContext());
    }

    /**
     * Any failure building the master key or the encrypted file is logged and answered with a
     * separately named private preferences file, so the constructor does not throw.
     */
    private static SharedPreferences createEncryptedPrefs(Context appContext) {
        try {
            MasterKey masterKey = new MasterKey.Builder(appContext)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build();
            return EncryptedSharedPreferences.create(
                    appContext,
                    PREF_NAME,
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
        } catch (Exception e) {
            Log.w(TAG, "EncryptedSharedPreferences oluşturulamadı, özel alana geçiliyor: " + e.getMessage());
            return appContext.getSharedPreferences(PREF_NAME + "_fallback", Context.MODE_PRIVATE);
        }
    }

    public void saveSession(AuthSession session) {
        // Null sessions and ones failing isValid are skipped, leaving any stored session
        // untouched.
        if (session == null || !session.isValid()) {
            return;
        }

        // apply updates the in-memory values at once and writes to disk in the background.
        prefs.edit()
                .putString(KEY_USERNAME, session.getUsername())
                .putString(KEY_UUID, session.getUuid())
                .putString(KEY_EMAIL, session.getEmail())
                .putString(KEY_FULL_NAME, session.getFullName())
                .putString(KEY_LAUNCHER_TOKEN, session.getLauncherToken())
                .putString(KEY_LAST_JOIN_TOKEN, session.getLastJoinToken())
                .putLong(KEY_LAST_JOIN_EXP, session.getLastJoinTokenExpiresAtEpochSec())
                .apply();
    }

    public AuthSession loadSession() {
        String username = prefs.getString(KEY_USERNAME, "");
        String uuid = prefs.getString(KEY_UUID, "");
        String launcherToken = prefs.getString(KEY_LAUNCHER_TOKEN, "");
        // A session counts as stored only when username, uuid and launcher token are all
        // non-empty.
        if (username == null || username.isEmpty() || uuid == null || uuid.isEmpty()
                || launcherToken == null || launcherToken.isEmpty()) {
            return null;
        }

        // Optional fields default to empty strings, the full name to the username and the expiry
        // to 0.
        return new AuthSession(
                username,
                uuid,
                prefs.getString(KEY_EMAIL, ""),
                prefs.getString(KEY_FULL_NAME, username),
                launcherToken,
                prefs.getString(KEY_LAST_JOIN_TOKEN, ""),
                prefs.getLong(KEY_LAST_JOIN_EXP, 0L)
        );
    }

    public void clearSession() {
        // The pending OAuth state key is left in place, so clearing a session does not discard an
        // issued state.
        prefs.edit()
                .remove(KEY_USERNAME)
                .remove(KEY_UUID)
                .remove(KEY_EMAIL)
                .remove(KEY_FULL_NAME)
                .remove(KEY_LAUNCHER_TOKEN)
                .remove(KEY_LAST_JOIN_TOKEN)
                .remove(KEY_LAST_JOIN_EXP)
                .apply();
    }

    public String issuePendingState() {
        // 16 random bytes become 32 lowercase hex characters, two per byte: for example -1 prints
        // as ff and 10 as 0a.
        byte[] randomBytes = new byte[16];
        new SecureRandom().nextBytes(randomBytes);
        StringBuilder sb = new StringBuilder(randomBytes.length * 2);
        for (byte b : randomBytes) {
            sb.append(String.format("%02x", b));
        }
        String state = sb.toString();
        // Overwrites any earlier state, so only the latest issued value can be consumed.
        prefs.edit().putString(KEY_PENDING_STATE, state).apply();
        return state;
    }

    public String consumePendingState() {
        // The key is removed on every read, making the value single use: a second call, or one
        // with nothing issued, returns an empty string.
        String current = prefs.getString(KEY_PENDING_STATE, "");
        prefs.edit().remove(KEY_PENDING_STATE).apply();
        return current != null ? current : "";
    }
}
