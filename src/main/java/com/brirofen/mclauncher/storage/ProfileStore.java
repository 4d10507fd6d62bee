/*
 * Keeps the launch profiles and the active profile's id in one JSON file, mirrored by an in-memory
 * container. The constructor loads the file once. Each mutating method changes the container and
 * then rewrites the whole file through save. Public methods are synchronized, and loading leaves
 * the container with at least one profile and an active id that points into the list.
 */
package com.brirofen.mclauncher.storage;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.brirofen.mclauncher.model.LaunchProfile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ProfileStore {

    private final File storageFile;
    private final Gson gson;
    private ProfileContainer container;

    public ProfileStore(Context context) {
        this(new File(context.getApplicationContext().getFilesDir(), "profiles.json"));
    }

    public ProfileStore(File storageFile) {
        this.storageFile = storageFile;
        this.gson = new GsonBuilder().setPrettyPrinting().create();
        // Loading happens here, so construction does disk I/O on the calling thread and may write
        // a default file.
        load();
    }

    private synchronized void load() {
        if (storageFile.exists()) {
            try (InputStreamReader reader = new InputStreamReader(
                    new FileInputStream(storageFile), StandardCharsets.UTF_8)) {
                ProfileContainer loaded = gson.fromJson(reader, ProfileContainer.class);
                // A missing file, a parse error, a null result or an empty list all fall through
                // to the default below.
                if (loaded != null && loaded.profiles != null && !loaded.profiles.isEmpty()) {
                    container = loaded;
                    // An absent or dangling active id is repaired to the first profile, but only
                    // in memory until the next save.
                    if (container.activeProfileId == null || findById(container.activeProfileId) == null) {
                        container.activeProfileId = container.profiles.get(0).getId();
                    }
                    return;
                }
            } catch (Exception ignored) {
            }
        }

        container = new ProfileContainer();
        LaunchProfile profile = LaunchProfile.createDefault();
        container.profiles.add(profile);
        container.activeProfileId = profile.getId();
        save();
    }

    private synchronized void save() {
        File parent = storageFile.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }

        try (OutputStreamWriter writer = new OutputStreamWriter(
                new FileOutputStream(storageFile), StandardCharsets.UTF_8)) {
            gson.toJson(container, writer);
        } catch (Exception ignored) {
        }
    }

    public synchronized List<LaunchProfile> getProfiles() {
        // Returns a copied, read-only snapshot: later changes do not show in it, and callers
        // cannot alter the store through it.
        return Collections.unmodifiableList(new ArrayList<>(container.profiles));
    }

    public synchronized LaunchProfile getActiveProfile() {
        LaunchProfile profile = findById(container.activeProfileId);
        // Falls back to the first profile and records its id without saving; the default returned
        // below is never stored.
        if (profile == null && !container.profiles.isEmpty()) {
            profile = container.profiles.get(0);
            container.activeProfileId = profile.getId();
        }
        return profile != null ? profile : LaunchProfile.createDefault();
    }

    public synchronized void setActiveProfileId(String id) {
        if (findById(id) != null) {
            container.activeProfileId = id;
            save();
        }
    }

    public synchronized void upsertProfile(LaunchProfile profile) {
        if (profile == null) {
            return;
        }

        // Matches by id. A hit is replaced in place, keeping its position and the current active
        // id, while a new id is appended and becomes active.
        for (int i = 0; i < container.profiles.size(); i++) {
            if (container.profiles.get(i).getId().equals(profile.getId())) {
                container.profiles.set(i, profile);
                save();
                return;
            }
        }

        container.profiles.add(profile);
        container.activeProfileId = profile.getId();
        save();
    }

    public synchronized boolean deleteProfile(String id) {
        // Refused when one or fewer profiles remain, so the store keeps a profile to fall back on.
        if (container.profiles.size() <= 1) {
            return false;
        }

        boolean removed = container.profiles.removeIf(profile -> profile.getId().equals(id));
        if (removed) {
            // Example: with [A, B] and A active, deleting A leaves [B] with B active; an id not in
            // the list returns false without saving.
            if (id.equals(container.activeProfileId)) {
                container.activeProfileId = container.profiles.get(0).getId();
            }
            save();
        }
        return removed;
    }

    private LaunchProfile findById(String id) {
        if (id == null) {
            return null;
        }
        for (LaunchProfile profile : container.profiles) {
            if (id.equals(profile.getId())) {
                return profile;
            }
        }
        return null;
    }

    private static final class ProfileContainer {
        String activeProfileId;
        List<LaunchProfile> profiles = new ArrayList<>();
    }
}
