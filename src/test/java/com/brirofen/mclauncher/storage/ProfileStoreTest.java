/*
 * Uses ProfileStore, which reads and writes the JSON file given to its constructor. Tests reopen a
 * second store on the same file to check what was saved. Also checks the join-token freshness of
 * AuthSession and how LaunchProfile formats its server address.
 */
package com.brirofen.mclauncher.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brirofen.mclauncher.model.AuthSession;
import com.brirofen.mclauncher.model.LaunchProfile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class ProfileStoreTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void firstStartWritesTheDefaultProfile() {
        File file = new File(tmp.getRoot(), "profiles.json");
        ProfileStore store = new ProfileStore(file);
        // The constructor writes the file right away when it is missing, and a second store reads
        // back the single default profile.
        assertTrue(file.isFile());
        assertEquals("prizmarin-1.21.4-default", store.getActiveProfile().getId());
        assertEquals(1, new ProfileStore(file).getProfiles().size());
    }

    @Test
    public void upsertKeepsPositionAndDeleteKeepsTheLastProfile() {
        File file = new File(tmp.getRoot(), "profiles.json");
        ProfileStore store = new ProfileStore(file);
        LaunchProfile second = new LaunchProfile();
        // Upserting a new profile appends it and makes it the active one.
        store.upsertProfile(second);
        assertEquals(second.getId(), store.getActiveProfile().getId());

        // createDefault() returns the same id as the stored default, so this upsert replaces index
        // 0 in place and leaves the active profile unchanged.
        LaunchProfile edited = LaunchProfile.createDefault();
        edited.setName("Düzenlendi");
        store.upsertProfile(edited);
        assertEquals("Düzenlendi", store.getProfiles().get(0).getName());
        assertEquals(second.getId(), store.getActiveProfile().getId());
        assertEquals("Düzenlendi", new ProfileStore(file).getProfiles().get(0).getName());

        // Deleting the active profile makes the remaining one active; deleting the last profile is
        // refused with false.
        assertTrue(store.deleteProfile(second.getId()));
        assertEquals(edited.getId(), store.getActiveProfile().getId());
        assertFalse(store.deleteProfile(edited.getId()));
        assertEquals(1, store.getProfiles().size());
    }

    @Test
    public void staleActiveIdIsRepairedOnLoad() throws Exception {
        File file = new File(tmp.getRoot(), "profiles.json");
        Files.write(file.toPath(), ("{\"activeProfileId\":\"gone\",\"profiles\":[{\"id\":\"p1\",\"name\":\"Bir\"},"
                + "{\"id\":\"p2\",\"name\":\"Iki\"}]}").getBytes(StandardCharsets.UTF_8));
        // The stored active id matches no profile, so loading falls back to the first one, "p1".
        assertEquals("p1", new ProfileStore(file).getActiveProfile().getId());
    }

    @Test
    public void joinTokenFreshnessAndServerAddress() {
        AuthSession session = new AuthSession("ali", "u", "", "", "lt", "jt", 1010);
        // With the last constructor argument 1010, a check at 1000 is not fresh but one at 999 is.
        assertFalse(session.hasFreshJoinToken(1000));
        assertTrue(session.hasFreshJoinToken(999));
        // An empty join token is never fresh, even with expiry 5000 checked at 0.
        assertFalse(session.withJoinToken("", 5000).hasFreshJoinToken(0));

        LaunchProfile profile = LaunchProfile.createDefault();
        // The host is trimmed. With the default port only the host shows; after setting 25566 it
        // becomes "play:25566". A null host gives "".
        profile.setServerHost(" play ");
        assertEquals("play", profile.getServerAddress());
        profile.setServerPort(25566);
        assertEquals("play:25566", profile.getServerAddress());
        profile.setServerHost(null);
        assertEquals("", profile.getServerAddress());
    }
}
