package com.zalronix.audio;

import com.zalronix.instance.InstanceProfile;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

/**
 * A stable id of this computer, sent as "cid" so the broker can bind a session to the device.
 * Made once (a random UUID) and kept in the shared data root, so every platform on the computer
 * sends the same id.
 */
public final class DeviceId {

    private static final String FILE_NAME = "device.id";
    private static String cached;

    private DeviceId() {
    }

    /** The device id; when the file cannot be read or written, an id that lasts for this run. */
    public static synchronized String get() {
        if (cached != null) return cached;
        Path file = InstanceProfile.getDataRootDirectory().resolve(FILE_NAME);
        try {
            if (Files.isRegularFile(file)) {
                String stored = Files.readString(file, StandardCharsets.UTF_8).trim();
                if (!stored.isEmpty()) {
                    cached = stored;
                    return cached;
                }
            }
        } catch (Exception ignored) {
            // unreadable: a new id is made below
        }
        cached = UUID.randomUUID().toString();
        try {
            Files.writeString(file, cached, StandardCharsets.UTF_8);
        } catch (Exception ignored) {
            // read-only data root: the id lasts for this run only
        }
        return cached;
    }
}
