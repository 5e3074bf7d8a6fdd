/*
 * Plays short WAV sounds from the classpath folder sounds/ without blocking the caller. The
 * constructor reads each file named in soundFiles into memory once. playSound is the single path
 * to audio: it checks the master switch and the per-name toggle, then hands the bytes and the
 * current volume to a pool of four daemon threads, where playClip decodes, converts and starts a
 * Clip. playEvent and playByName translate events and alias names into sound names first, and the
 * convenience methods are fixed calls into one of those three. activeClips tracks clips from start
 * until they stop, so dispose can close them.
 */
package com.zalronix.sound;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineEvent;

/**
 * SoundManager v5.0 — Using Java Sound API
 *
 * ✅ WAV clips pre-loaded from the classpath folder sounds/, several clips can play at once
 * ✅ Per-sound toggles kept in memory
 * ✅ Volume via FloatControl.Type.MASTER_GAIN
 * ✅ playSound(String) unified entry point; playEvent(SoundEvent);
 *    playByName(String) alias
 *
 * Sound names map to files:
 *   connect, disconnect, login, ok, error, alert, news,
 *   notify, robot, tick, email, requote, alert2
 */
public class SoundManager {

    private static SoundManager instance;

    /**
     * Master switch that playSound reads before anything else; toggles and volume are kept while
     * it is off.
     */
    private boolean soundEnabled = true;
    /**
     * Linear gain from 0.0 to 1.0, kept in that range by setVolume and turned into decibels for
     * each clip in playClip.
     */
    private double volume = 0.7;

    /**
     * Keys are lowercase names, and a missing key counts as on, so every sound plays until it is
     * switched off.
     */
    private final ConcurrentHashMap<String, Boolean> soundToggles = new ConcurrentHashMap<>();
    /**
     * Filled only by the constructor and read by the pool threads afterwards. A name whose file
     * could not be read has no entry and plays nothing.
     */
    private final Map<String, byte[]> preloadedSounds = new HashMap<>();
    private final Set<Clip> activeClips = ConcurrentHashMap.newKeySet();

    /**
     * Four threads let up to four clips be decoded and opened in parallel. Daemon threads do not
     * keep the JVM alive at exit.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r, "bstrader-sound");
        t.setDaemon(true);
        return t;
    });

    // ============================================================
    // SOUND FILE MAPPING
    // ============================================================
    private static final Map<String, String> soundFiles = new HashMap<>();

    static {
        // These names are the keys of preloadedSounds and the only names that playSound can make
        // audible.
        soundFiles.put("connect", "connect.wav");
        soundFiles.put("disconnect", "disconnect.wav");
        soundFiles.put("login", "login.wav");
        soundFiles.put("ok", "ok.wav");
        soundFiles.put("error", "error.wav");
        soundFiles.put("alert", "alert.wav");
        soundFiles.put("news", "news.wav");
        soundFiles.put("notify", "notify.wav");
        soundFiles.put("robot", "robot.wav");
        soundFiles.put("tick", "tick.wav");
        soundFiles.put("email", "email.wav");
        soundFiles.put("requote", "requote.wav");
        soundFiles.put("alert2", "alert2.wav");
    }

    // ============================================================
    // SoundEvent ENUM
    // ============================================================
    public enum SoundEvent {
        LOGIN, LOGOUT, CONNECT, DISCONNECT,
        ORDER_OPEN, ORDER_CLOSE, ORDER_MODIFY,
        ERROR, NOTIFICATION, ALERT, TICK, NEWS, OK,
        EMAIL, ROBOT, REQUOTE, TIMEOUT
    }

    /**
     * Keyed by SoundEvent.name(), with one entry for each constant. Several events share a sound;
     * for example, all three ORDER_ events map to ok.
     */
    private static final Map<String, String> eventSounds = new HashMap<>();

    static {
        eventSounds.put("LOGIN", "login");
        eventSounds.put("LOGOUT", "disconnect");
        eventSounds.put("CONNECT", "connect");
        eventSounds.put("DISCONNECT", "disconnect");
        eventSounds.put("ORDER_OPEN", "ok");
        eventSounds.put("ORDER_CLOSE", "ok");
        eventSounds.put("ORDER_MODIFY", "ok");
        eventSounds.put("ERROR", "error");
        eventSounds.put("NOTIFICATION", "notify");
        eventSounds.put("ALERT", "alert");
        eventSounds.put("TICK", "tick");
        eventSounds.put("NEWS", "news");
        eventSounds.put("OK", "ok");
        eventSounds.put("EMAIL", "notify");
        eventSounds.put("ROBOT", "robot");
        eventSounds.put("REQUOTE", "error");
        eventSounds.put("TIMEOUT", "error");
    }

    private SoundManager() {
        preloadSounds();
    }

    public static synchronized SoundManager getInstance() {
        if (instance == null) {
            instance = new SoundManager();
        }
        return instance;
    }

    // ============================================================
    // LOAD SOUNDS INTO MEMORY
    // ============================================================
    private void preloadSounds() {
        // Counts only files actually read, so the startup log shows how many of the 13 mapped
        // sounds are available.
        int loaded = 0;

        for (Map.Entry<String, String> entry : soundFiles.entrySet()) {
            String name = entry.getKey();
            String filename = entry.getValue();

            if (preloadedSounds.containsKey(name))
                continue;

            try (InputStream is = getClass().getClassLoader()
                    .getResourceAsStream("sounds/" + filename)) {
                // getResourceAsStream returns null for a missing resource. That sound is skipped,
                // and later requests for it stay silent.
                if (is == null) {
                    System.err.println("⚠️ Sound not found on classpath: sounds/" + filename);
                    continue;
                }
                byte[] bytes = is.readAllBytes();
                preloadedSounds.put(name, bytes);
                loaded++;
                System.out.println("✅ Sound pre-loaded: " + filename + " (" + bytes.length + " bytes)");
            } catch (Exception e) {
                System.err.println("❌ Failed to load sound: " + filename + " - " + e.getMessage());
            }
        }

        System.out.println("✅ SoundManager v5.0 initialized (" + loaded + " WAV clips, Java Sound backend)");
    }

    // ============================================================
    // PLAY SOUND PUBLIC API
    // ============================================================

    public void playSound(String soundName) {
        if (!soundEnabled)
            return;
        if (soundName == null)
            return;

        // Normalises the name, so " Tick " and "TICK" both resolve to tick.
        String key = soundName.toLowerCase().trim();

        // The toggle is checked against the resolved file name, so aliases and events are also
        // muted through the name they map to.
        if (!soundToggles.getOrDefault(key, true))
            return;

        // Names outside soundFiles, or names whose file failed to load, end here silently.
        byte[] wav = preloadedSounds.get(key);
        if (wav == null)
            return;

        // Capture volume for closure
        final double vol = volume;

        try {
            // Any rejection from the executor is swallowed, so callers never see an exception from
            // playback.
            executor.submit(() -> playClip(wav, vol));
        } catch (Exception e) {
        }
    }

    /**
     * Play a sound clip using Java Sound API (javax.sound.sampled).
     * Handles PCM conversion, FloatControl volume, and clip lifecycle.
     */
    private void playClip(byte[] wavData, double volume) {
        Clip clip = null;
        try {
            AudioInputStream audioStream = AudioSystem
                    .getAudioInputStream(new BufferedInputStream(new ByteArrayInputStream(wavData)));

            // Convert to 16-bit PCM if needed for clean playback
            AudioFormat sourceFormat = audioStream.getFormat();
            AudioInputStream finalStream = audioStream;

            // Any format other than 16-bit signed PCM is requested as 16-bit signed little-endian
            // PCM with the same rate and channel count. For stereo, the frame size is 2 channels ×
            // 2 bytes = 4. If the conversion is not supported, the original stream is opened as it
            // is.
            if (sourceFormat.getEncoding() != AudioFormat.Encoding.PCM_SIGNED
                    || sourceFormat.getSampleSizeInBits() != 16) {
                AudioFormat targetFormat = new AudioFormat(
                        AudioFormat.Encoding.PCM_SIGNED,
                        sourceFormat.getSampleRate(),
                        16,
                        sourceFormat.getChannels(),
                        sourceFormat.getChannels() * 2,
                        sourceFormat.getSampleRate(),
                        false);
                if (AudioSystem.isConversionSupported(targetFormat, sourceFormat)) {
                    finalStream = AudioSystem.getAudioInputStream(targetFormat, audioStream);
                    System.out.println("🔄 Sound converted to 16-bit PCM for playback (was "
                            + sourceFormat.getSampleSizeInBits() + "-bit " + sourceFormat.getEncoding() + ")");
                }
            }

            clip = AudioSystem.getClip();
            clip.open(finalStream);

            // Apply volume via FloatControl.MASTER_GAIN (dB scale)
            if (clip.isControlSupported(FloatControl.Type.MASTER_GAIN)) {
                FloatControl gainControl = (FloatControl) clip.getControl(FloatControl.Type.MASTER_GAIN);
                float dB;
                // Zero volume maps to the control minimum because log10(0) is negative infinity.
                // Otherwise 20·log10 gives, for example, 0.7 → about −3.1 dB, 0.5 → about −6.0 dB
                // and 1.0 → 0 dB.
                if (volume <= 0.0001) {
                    dB = gainControl.getMinimum(); // near-silence
                } else {
                    dB = (float) (20.0 * Math.log10(volume)); // logarithmic mapping
                    // Clamp to control's valid range
                    dB = Math.max(gainControl.getMinimum(), Math.min(gainControl.getMaximum(), dB));
                }
                gainControl.setValue(dB);
            }

            // Play and clean up when done
            final Clip finalClip = clip;
            // Registered before start so that dispose can close a clip that is still playing.
            activeClips.add(finalClip);

            // STOP fires when playback ends or the clip is stopped; removing and closing the clip
            // here releases the line for each finished sound.
            clip.addLineListener(event -> {
                if (event.getType() == LineEvent.Type.STOP) {
                    activeClips.remove(finalClip);
                    try {
                        finalClip.close();
                    } catch (Exception ignored) {
                    }
                }
            });

            clip.start();

        } catch (Exception e) {
            System.err.println("❌ Sound play error: " + e.getMessage());
            // A clip that failed after getClip is removed and closed so its line is not left open.
            // If it never reached activeClips, the remove has no effect.
            if (clip != null) {
                activeClips.remove(clip);
                try {
                    clip.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    public void playEvent(SoundEvent event) {
        if (event == null)
            return;
        String soundName = eventSounds.get(event.name());
        // Two toggles apply: the event's own lowercase name here, and the mapped sound name inside
        // playSound. EMAIL, for example, plays only if both email and notify are on.
        if (soundName != null && soundToggles.getOrDefault(event.name().toLowerCase(Locale.ROOT), true))
            playSound(soundName);
    }

    public void playByName(String nameOrFile) {
        if (nameOrFile == null)
            return;
        // Removes .wav wherever it appears and lowercases, so Tick.WAV becomes tick. The toggle is
        // checked on this alias before mapping, and playSound then checks the mapped name as well.
        String key = nameOrFile.toLowerCase().replace(".wav", "").trim();
        if (!soundToggles.getOrDefault(key, true))
            return;
        // Names without a case, such as alert2 or tick, pass through unchanged. email and requote
        // are redirected to notify and error here, so email.wav and requote.wav are reached only
        // by calling playSound with those names directly.
        switch (key) {
            case "expert":
                key = "robot";
                break;
            case "notification":
                key = "notify";
                break;
            case "email":
                key = "notify";
                break;
            case "timeout":
                key = "error";
                break;
            case "requote":
                key = "error";
                break;
            case "order":
            case "order_open":
                key = "ok";
                break;
            case "close":
            case "order_close":
                key = "ok";
                break;
            case "modify":
            case "order_modify":
                key = "ok";
                break;
            case "message":
                key = "news";
                break;
            case "logout":
                key = "disconnect";
                break;
        }
        playSound(key);
    }

    // ============================================================
    // CONVENIENCE METHODS
    // ============================================================

    public void playLogin() {
        playSound("login");
    }

    public void playDisconnect() {
        playSound("disconnect");
    }

    public void playConnect() {
        playSound("connect");
    }

    public void playLogout() {
        playSound("disconnect");
    }

    public void playOrderOpen() {
        playSound("ok");
    }

    public void playOrderClose() {
        playSound("ok");
    }

    public void playNotification() {
        playSound("notify");
    }

    public void playError() {
        playSound("error");
    }

    /**
     * Goes through playByName, so switching off either email or notify mutes this, while
     * playNotification checks notify alone.
     */
    public void playEmail() {
        playByName("email");
    }

    public void playAlert() {
        playSound("alert");
    }

    public void playTick() {
        playSound("tick");
    }

    public void playNews() {
        playSound("news");
    }

    public void playOrderModify() {
        playSound("ok");
    }

    public void playNotify() {
        playSound("notify");
    }

    public void playRobot() {
        playSound("robot");
    }

    /**
     * As with playEmail, both the requote toggle and the error toggle apply.
     */
    public void playRequote() {
        playByName("requote");
    }

    public void playTimeout() {
        playByName("timeout");
    }

    public void playExpert() {
        playSound("robot");
    }

    public void playMessage() {
        playSound("news");
    }

    public void playOk() {
        playSound("ok");
    }

    public void playReminder() {
        playSound("notify");
    }

    public void playAlert2() {
        playSound("alert2");
    }

    public void playAlertSecondary() {
        playSound("alert2");
    }

    // ============================================================
    // SETTINGS API
    // ============================================================

    public void setEnabled(boolean enabled) {
        this.soundEnabled = enabled;
        System.out.println("🔊 Sound master: " + (enabled ? "ON" : "OFF"));
    }

    public void setSoundEnabled(boolean enabled) {
        setEnabled(enabled);
    }

    public boolean isSoundEnabled() {
        return soundEnabled;
    }

    public void setSoundActive(String soundType, boolean active) {
        if (soundType == null)
            return;
        String key = soundType.toLowerCase().trim();
        // The key is stored trimmed and lowercase, matching how playSound, playEvent and
        // playByName look names up.
        soundToggles.put(key, active);

        switch (key) {
            case "email":
                soundToggles.put("notify_email", active);
                break;
            case "timeout":
                soundToggles.put("error_timeout", active);
                break;
            case "requote":
                soundToggles.put("error_requote", active);
                break;
        }

        System.out.println("🔊 Sound '" + key + "' = " + (active ? "ON" : "OFF"));
    }

    public boolean isSoundActive(String soundType) {
        // Unknown or null names report true, matching the default that every lookup uses.
        if (soundType == null)
            return true;
        return soundToggles.getOrDefault(soundType.toLowerCase().trim(), true);
    }

    /**
     * Set global volume, clamped to 0.0 - 1.0. Converted to dB when a clip is
     * played.
     */
    public void setVolume(double vol) {
        // For example, 1.5 becomes 1.0 and −0.2 becomes 0.0. The log truncates, so 0.657 shows as
        // 65%.
        this.volume = Math.max(0.0, Math.min(1.0, vol));
        System.out.println("🔊 Volume: " + (int) (volume * 100) + "%");
    }

    public double getVolume() {
        return volume;
    }

    // ============================================================
    // CLEANUP
    // ============================================================

    public void dispose() {
        // Close any active clips
        for (Clip c : activeClips) {
            try {
                c.close();
            } catch (Exception ignored) {
            }
        }
        activeClips.clear();
        // Clearing preloadedSounds makes every later playSound return before submitting; clearing
        // soundToggles turns every sound back on.
        preloadedSounds.clear();
        soundToggles.clear();
        try {
            // shutdownNow interrupts running tasks and drops queued ones, so sounds still waiting
            // for a thread are not played.
            executor.shutdownNow();
        } catch (Exception ignored) {
        }
        System.out.println("✅ SoundManager disposed");
    }
}
