/*
 * Plays short WAV notification sounds through Java Sound for application events. A lazily created
 * singleton reads every listed resource under sounds/ on the classpath into memory once, keyed by
 * a short name. play and its wrappers look up those bytes, apply the master switch and per-key
 * toggles, then hand decoding to a pool of four daemon threads. Each worker builds a fresh Clip,
 * converts the format to 16-bit signed PCM when needed and supported, sets gain from the volume,
 * and closes the clip when it stops. dispose closes open clips, empties the caches and stops the
 * pool.
 */
package com.zalronix.audio;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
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

public class SoundManager {
    /**
     * Set on the first getInstance call and never cleared afterwards.
     */
    private static SoundManager instance;
    /**
     * Master switch checked first by play: when false, every key-based play returns at once, while
     * playFile does not consult it.
     */
    private boolean enabled = true;
    /**
     * Linear loudness kept in the range 0.0 to 1.0 by setVolume and converted to decibels in
     * playClip.
     */
    private double volume = 0.7;
    /**
     * Per-key on/off toggles stored under lowercased names. A missing key counts as on, so
     * clearing the map turns every sound back on.
     */
    private final java.util.concurrent.ConcurrentHashMap<String, Boolean> keyEnabled = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Raw WAV file bytes per sound key, filled once by loadSounds. Each play decodes a new stream
     * from these bytes instead of reusing a Clip, so the same sound can overlap itself.
     */
    private final Map<String, byte[]> sampleData = new HashMap<>();
    /**
     * Clips currently open, kept so dispose can close them. Workers add to this concurrent set,
     * the STOP listener removes from it, and dispose may iterate it at the same time.
     */
    private final Set<Clip> activeClips = java.util.concurrent.ConcurrentHashMap.newKeySet();
    /**
     * At most four clips are prepared at once, and extra requests wait in the queue. The threads
     * are daemons, so they never keep the JVM alive.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r, "bstrader-sound");
        t.setDaemon(true); return t;
    });

    /**
     * Maps each sound key to its file name under sounds/. These keys are the only names play can
     * find data for.
     */
    private static final Map<String, String> soundFiles = new HashMap<>();
    static {
        soundFiles.put("connect",    "connect.wav");
        soundFiles.put("disconnect", "disconnect.wav");
        soundFiles.put("login",      "login.wav");
        soundFiles.put("ok",         "ok.wav");
        soundFiles.put("error",      "error.wav");
        soundFiles.put("alert",      "alert.wav");
        soundFiles.put("news",       "news.wav");
        soundFiles.put("notify",     "notify.wav");
        soundFiles.put("robot",      "robot.wav");
        soundFiles.put("tick",       "tick.wav");
        soundFiles.put("email",      "email.wav");
        soundFiles.put("requote",    "requote.wav");
        soundFiles.put("alert2",     "alert2.wav");
    }

    public enum SoundEvent {
        LOGIN, LOGOUT, CONNECT, DISCONNECT,
        ORDER_OPEN, ORDER_CLOSE, ORDER_MODIFY,
        ERROR, NOTIFICATION, ALERT, TICK, NEWS,
        OK, EMAIL, ROBOT, REQUOTE, TIMEOUT
    }

    /**
     * Maps each SoundEvent constant's name to a sound key. Several events share one sound: for
     * example, REQUOTE and TIMEOUT both play error.
     */
    private static final Map<String, String> eventSounds = new HashMap<>();
    static {
        eventSounds.put("LOGIN", "login"); eventSounds.put("LOGOUT", "disconnect");
        eventSounds.put("CONNECT", "connect"); eventSounds.put("DISCONNECT", "disconnect");
        eventSounds.put("ORDER_OPEN", "ok"); eventSounds.put("ORDER_CLOSE", "ok");
        eventSounds.put("ORDER_MODIFY", "ok"); eventSounds.put("ERROR", "error");
        eventSounds.put("NOTIFICATION", "notify"); eventSounds.put("ALERT", "alert");
        eventSounds.put("TICK", "tick"); eventSounds.put("NEWS", "news");
        eventSounds.put("OK", "ok"); eventSounds.put("EMAIL", "notify");
        eventSounds.put("ROBOT", "robot"); eventSounds.put("REQUOTE", "error");
        eventSounds.put("TIMEOUT", "error");
    }

    /**
     * Loading happens in the constructor, so the first getInstance call blocks until every file
     * has been read.
     */
    private SoundManager() { loadSounds(); }

    /**
     * Synchronized so that concurrent first calls cannot build two managers and load the sounds
     * twice.
     */
    public static synchronized SoundManager getInstance() {
        if (instance == null) instance = new SoundManager();
        return instance;
    }

    private void loadSounds() {
        int loaded = 0;
        for (Map.Entry<String, String> entry : soundFiles.entrySet()) {
            String key = entry.getKey();
            String file = entry.getValue();
            if (sampleData.containsKey(key)) continue;

            // A missing resource yields null and is logged and skipped. Any read error is caught
            // per file, so one bad file does not stop the rest from loading.
            try (InputStream is = getClass().getClassLoader().getResourceAsStream("sounds/" + file)) {
                if (is == null) {
                    System.err.println("⚠️ Sound not found on classpath: sounds/" + file);
                    continue;
                }
                byte[] bytes = is.readAllBytes();
                sampleData.put(key, bytes);
                loaded++;
                System.out.println("✅ Sound pre-loaded: " + file + " (" + bytes.length + " bytes)");
            } catch (Exception e) {
                System.err.println("❌ Failed to load sound: " + file + " - " + e.getMessage());
            }
        }
        // The count covers only files actually read: for example, 12 if one of the 13 resources is
        // missing.
        System.out.println("✅ SoundManager v5.0 initialized (" + loaded + " WAV clips, Java Sound backend)");
    }

    public void play(String key) {
        if (!enabled) return;
        if (key == null) return;
        // Normalizes the key, so " OK " and "ok" both find the ok sample and the ok toggle.
        String k = key.toLowerCase().trim();
        // An unknown key and a switched-off key both return silently.
        if (!keyEnabled.getOrDefault(k, true)) return;
        final byte[] data = sampleData.get(k);
        if (data == null) return;
        // Volume is captured now, so a setVolume call after queueing does not change this
        // playback.
        final double vol = volume;
        try {
            // Decoding and opening the line run on the pool, so the caller is not blocked. A
            // rejected submission, for example after dispose has shut the pool down, is dropped
            // silently.
            executor.submit(() -> playClip(data, vol));
        } catch (Exception e) {
        }
    }

    /**
     * Builds a stream from the cached bytes, converts its format if needed, opens a new Clip, sets
     * the gain and starts it. Cleanup is left to the STOP listener or to the catch block.
     */
    private void playClip(byte[] rawData, double vol) {
        Clip clip = null;
        try {
            AudioInputStream ais = AudioSystem.getAudioInputStream(
                    new BufferedInputStream(new ByteArrayInputStream(rawData)));

            // Convert to PCM_SIGNED 16-bit if needed and supported
            AudioFormat fmt = ais.getFormat();
            if (fmt.getEncoding() != AudioFormat.Encoding.PCM_SIGNED || fmt.getSampleSizeInBits() != 16) {
                // The target is signed 16-bit little-endian with the same rate and channel count.
                // The frame size is two bytes per channel (4 bytes for stereo), and the frame rate
                // equals the sample rate.
                AudioFormat newFmt = new AudioFormat(
                        AudioFormat.Encoding.PCM_SIGNED,
                        fmt.getSampleRate(), 16, fmt.getChannels(),
                        fmt.getChannels() * 2, fmt.getSampleRate(), false);
                // When this conversion is unavailable, the original stream is kept and handed to
                // Clip.open as it is.
                if (AudioSystem.isConversionSupported(newFmt, fmt)) {
                    ais = AudioSystem.getAudioInputStream(newFmt, ais);
                    System.out.println("🔄 Sound converted to 16-bit PCM for playback (was " + fmt.getSampleSizeInBits() + "-bit " + fmt.getEncoding() + ")");
                }
            }

            clip = AudioSystem.getClip();
            clip.open(ais);

            if (clip.isControlSupported(FloatControl.Type.MASTER_GAIN)) {
                FloatControl gain = (FloatControl) clip.getControl(FloatControl.Type.MASTER_GAIN);
                float dB;
                // Near-zero volume maps straight to the control's minimum, because log10 of 0
                // would be negative infinity.
                if (vol <= 0.0001) dB = gain.getMinimum();
                else {
                    // Converts linear amplitude to decibels: 1.0 gives 0 dB, 0.7 about -3.1 dB and
                    // 0.5 about -6.0 dB. The result is then clamped to the control's own range.
                    dB = (float) (20.0 * Math.log10(vol));
                    dB = Math.max(gain.getMinimum(), Math.min(gain.getMaximum(), dB));
                }
                gain.setValue(dB);
            }

            final Clip c = clip;
            // Registered before start so dispose can close it. The listener removes and closes the
            // clip on STOP, which fires when playback ends or the clip is stopped.
            activeClips.add(c);
            clip.addLineListener(ev -> {
                if (ev.getType() == LineEvent.Type.STOP) {
                    activeClips.remove(c);
                    try { c.close(); } catch (Exception ignore) {}
                }
            });
            clip.start();
        } catch (Exception e) {
            System.err.println("❌ Sound play error: " + e.getMessage());
            // The clip is released here because the listener may never see a STOP if start was not
            // reached.
            if (clip != null) {
                activeClips.remove(clip);
                try { clip.close(); } catch (Exception ignore) {}
            }
        }
    }

    /**
     * Uses the enum name as the lookup key. Every SoundEvent constant has an entry, and the
     * resulting key still goes through play's switches.
     */
    public void playEvent(SoundEvent event) {
        if (event == null) return;
        String key = eventSounds.get(event.name());
        if (key != null) play(key);
    }

    /**
     * Strips ".wav" anywhere in the name and plays the cached sample directly, without the master
     * switch or the per-key toggles that play checks.
     */
    public void playFile(String fileName) {
        if (fileName == null) return;
        String clean = fileName.toLowerCase().replace(".wav", "").trim();
        byte[] data = sampleData.get(clean);
        if (data == null) return;
        double vol = volume;
        try { executor.submit(() -> playClip(data, vol)); } catch (Exception e) {}
    }

    /**
     * Translates alias names to loaded sound keys: for example, "Email.wav" becomes "email" and
     * then "notify". Names not listed pass through unchanged and still go through play's checks.
     */
    public void playMapped(String event) {
        if (event == null) return;
        String clean = event.toLowerCase().replace(".wav", "").trim();
        switch (clean) {
            case "expert":  clean = "robot"; break;
            case "notification": clean = "notify"; break;
            case "email":   clean = "notify"; break;
            case "timeout": clean = "error"; break;
            case "requote": clean = "error"; break;
            case "order": case "order_open": case "close": case "order_close": case "modify": case "order_modify":
                clean = "ok"; break;
            case "message": clean = "news"; break;
            case "logout": clean = "disconnect"; break;
        }
        play(clean);
    }

    /**
     * These wrappers differ only in the toggle and the sound key they pass. For example, login
     * checks the connect toggle but plays the login sound.
     */
    public void playLoginSound() {
        playIfEnabled("connect", "login");
    }
    public void playDisconnectSound() {
        playIfEnabled("disconnect", "disconnect");
    }
    public void playConnectSound() {
        playIfEnabled("connect", "connect");
    }
    public void playDisconnectNotice() {
        playIfEnabled("disconnect", "disconnect");
    }
    public void playOkSound() {
        playIfEnabled("ok", "ok");
    }
    public void playOkConfirm() {
        playIfEnabled("ok", "ok");
    }
    public void playOkNotify() {
        playIfEnabled("ok", "notify");
    }
    public void playTimeoutError() {
        playIfEnabled("timeout", "error");
    }

    public void playEmailNotify() { playIfEnabled("email", "notify"); }
    public void playAlertSound()  { playIfEnabled("alert", "alert"); }
    public void playTickSound()   { playIfEnabled("tick", "tick"); }
    public void playNewsSound()   { playIfEnabled("news", "news"); }
    public void playOkAck()       { playIfEnabled("ok", "ok"); }
    public void playEmailAlert()  { playIfEnabled("email", "notify"); }
    public void playRobotSound()  { playIfEnabled("robot", "robot"); }
    public void playRequoteError(){ playIfEnabled("requote", "error"); }
    public void playTimeoutAlert(){ playIfEnabled("timeout", "error"); }
    public void playRobotNotice() { playIfEnabled("robot", "robot"); }
    public void playNewsNotice()  { playIfEnabled("news", "news"); }
    public void playOkDone()      { playIfEnabled("ok", "ok"); }
    public void playOkNotifyAlt() { playIfEnabled("ok", "notify"); }
    /**
     * Both alert variants play alert2 under the alert toggle.
     */
    public void playAlertSoundTwo() { playIfEnabled("alert", "alert2"); }
    public void playAlertSoundAlt() { playIfEnabled("alert", "alert2"); }

    /**
     * Each call is gated by two toggles: keyName here, then soundKey inside play. So
     * playTimeoutError is silenced by turning off either timeout or error. keyName is not
     * lowercased here, so callers pass it already lowercased.
     */
    private void playIfEnabled(String keyName, String soundKey) {
        if (!keyEnabled.getOrDefault(keyName, true)) return;
        play(soundKey);
    }

    /**
     * Only the flag changes, so clips already playing keep running.
     */
    public void setEnabled(boolean e) {
        this.enabled = e;
        System.out.println("🔊 Sound master: " + (e ? "ON" : "OFF"));
    }
    public void setSoundEnabled(boolean e) { setEnabled(e); }
    public boolean isSoundEnabled() { return enabled; }

    /**
     * Email, timeout and requote also set a compound key beside the plain one:
     * setKeyEnabled("Email", false) stores both email and notify_email as false.
     */
    public void setKeyEnabled(String key, boolean on) {
        if (key == null) return;
        String k = key.toLowerCase().trim();
        keyEnabled.put(k, on);
        switch (k) {
            case "email": keyEnabled.put("notify_email", on); break;
            case "timeout": keyEnabled.put("error_timeout", on); break;
            case "requote": keyEnabled.put("error_requote", on); break;
        }
        System.out.println("🔊 Sound '" + k + "' = " + (on ? "ON" : "OFF"));
    }

    /**
     * Null and never-set keys report true, matching the default that play uses.
     */
    public boolean isKeyEnabled(String key) {
        if (key == null) return true;
        return keyEnabled.getOrDefault(key.toLowerCase().trim(), true);
    }

    /**
     * Clamps out-of-range input, so 1.5 becomes 1.0 and -0.2 becomes 0.0. The log truncates to
     * whole percent, so 0.555 shows 55%.
     */
    public void setVolume(double v) {
        this.volume = Math.max(0.0, Math.min(1.0, v));
        System.out.println("🔊 Volume: " + (int)(volume * 100) + "%");
    }
    public double getVolume() { return volume; }

    /**
     * Clearing sampleData makes later play calls return early, and clearing keyEnabled turns every
     * toggle back on. shutdownNow drops queued playbacks and interrupts running workers.
     */
    public void dispose() {
        for (Clip c : activeClips) {
            try { c.close(); } catch (Exception ignore) {}
        }
        activeClips.clear();
        sampleData.clear();
        keyEnabled.clear();
        try { executor.shutdownNow(); } catch (Exception ignore) {}
        System.out.println("✅ SoundManager disposed");
    }
}
