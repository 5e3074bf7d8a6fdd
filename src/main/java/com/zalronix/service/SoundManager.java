package com.zalronix.service;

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

/**
 * Sound manager backed by the Java Sound API (javax.sound.sampled.Clip).
 *
 * - WAV files are read from the classpath (sounds/) into memory once at startup
 * - Each playback creates a new independent Clip, so sounds can overlap
 * - A thread pool prepares and starts clips off the calling thread
 * - Clips are closed automatically when playback stops
 */
public class SoundManager {

    /**
     * Lazy singleton; getInstance is synchronized, so only one instance is ever built.
     */
    private static SoundManager instance;

    // ========== CONFIGURATION ==========
    private boolean masterEnabled = true;
    private double  volume        = 0.70d;   // 0.0 - 1.0

    /**
     * A missing key means enabled, so only events switched off explicitly are muted.
     */
    private final ConcurrentHashMap<String, Boolean> eventEnabled = new ConcurrentHashMap<>();

    // ==========================================================================
    // SHARED WAV BYTE CACHE
    // Each .wav is read once at SoundManager init and kept as a byte[] in RAM.
    // At playback time, a fresh ByteArrayInputStream wraps these bytes.
    // A fresh stream is required per Clip because streams are stateful
    // (reading advances position).
    // ==========================================================================
    private final Map<String, byte[]> clipCache = new HashMap<>();

    // Clips currently playing; closed on dispose
    private final Set<Clip> activeClips = ConcurrentHashMap.newKeySet();

    // ==========================================================================
    // THREAD POOL - Clip.open() + AudioSystem.getAudioInputStream() do
    // blocking work, so they run on daemon pool threads.
    // Pool size 4 allows 4 sounds to load/prepare simultaneously.
    // ==========================================================================
    private final ExecutorService playbackPool = Executors.newFixedThreadPool(4, r -> {
        // Daemon threads keep the pool from holding the JVM open at exit.
        Thread t = new Thread(r, "bstrader-sound");
        t.setDaemon(true);
        return t;
    });

    // All WAV files to load at startup. Key = event name, Value = filename.
    // Filenames are relative to sounds/ on the classpath.
    private static final Map<String, String> EVENT_FILE_MAP = new HashMap<>();
    static {
        // Keys must stay lowercase and trimmed, because playEvent normalises names that way before
        // lookup.
        EVENT_FILE_MAP.put("connect",    "connect.wav");
        EVENT_FILE_MAP.put("disconnect", "disconnect.wav");
        EVENT_FILE_MAP.put("login",      "login.wav");
        EVENT_FILE_MAP.put("ok",         "ok.wav");
        EVENT_FILE_MAP.put("error",      "error.wav");
        EVENT_FILE_MAP.put("alert",      "alert.wav");
        EVENT_FILE_MAP.put("news",       "news.wav");
        EVENT_FILE_MAP.put("notify",     "notify.wav");
        EVENT_FILE_MAP.put("robot",      "robot.wav");

        EVENT_FILE_MAP.put("tick",       "tick.wav");
        EVENT_FILE_MAP.put("email",      "email.wav");
        EVENT_FILE_MAP.put("requote",    "requote.wav");
        EVENT_FILE_MAP.put("alert2",     "alert2.wav");     // also used for margin-call
    }

    // ==========================================================================
    // TYPE_TO_EVENT - maps every SoundType enum value to its WAV event key
    // ==========================================================================
    private static final Map<String, String> TYPE_TO_EVENT = new HashMap<>();
    static {
        // Keys are SoundType names. A type without an entry makes playSound(SoundType) silent.
        TYPE_TO_EVENT.put("LOGIN",         "login");
        TYPE_TO_EVENT.put("LOGOUT",        "disconnect");
        TYPE_TO_EVENT.put("CONNECT",       "connect");
        TYPE_TO_EVENT.put("DISCONNECT",    "disconnect");
        TYPE_TO_EVENT.put("ORDER_OPEN",    "ok");
        TYPE_TO_EVENT.put("ORDER_CLOSE",   "ok");
        TYPE_TO_EVENT.put("ORDER_MODIFY",  "ok");
        TYPE_TO_EVENT.put("ERROR",         "error");
        TYPE_TO_EVENT.put("NOTIFICATION",  "notify");
        TYPE_TO_EVENT.put("ALERT",         "alert");
        TYPE_TO_EVENT.put("TICK",          "tick");
        TYPE_TO_EVENT.put("NEWS",          "news");
        TYPE_TO_EVENT.put("OK",            "ok");
        TYPE_TO_EVENT.put("EMAIL",         "notify");
        TYPE_TO_EVENT.put("ROBOT",         "robot");
        TYPE_TO_EVENT.put("REQUOTE",       "error");
        TYPE_TO_EVENT.put("TIMEOUT",       "error");
    }

    // ==========================================================================
    // SoundType
    // ==========================================================================
    public enum SoundType {
        LOGIN, LOGOUT, CONNECT, DISCONNECT,
        ORDER_OPEN, ORDER_CLOSE, ORDER_MODIFY,
        ERROR, NOTIFICATION, ALERT, TICK,
        NEWS, OK, EMAIL, ROBOT, REQUOTE, TIMEOUT
    }

    // ==========================================================================
    // CONSTRUCTOR - preload all clips into memory on first use
    // ==========================================================================
    private SoundManager() {
        // Preloading runs synchronously, so the first getInstance call blocks while every WAV is
        // read from the classpath.
        preloadAllClips();               // store bytes in RAM
    }

    public static synchronized SoundManager getInstance() {
        if (instance == null) instance = new SoundManager();
        return instance;
    }

    // ==========================================================================
    // PRELOAD - reads every WAV fully into memory exactly once at startup.
    // At playback time, a fresh ByteArrayInputStream is wrapped around the
    // cached bytes, so each clip gets an independent stream.
    // ==========================================================================
    private void preloadAllClips() {
        int loaded = 0;
        for (Map.Entry<String, String> entry : EVENT_FILE_MAP.entrySet()) {
            String eventKey = entry.getKey();
            String fileName = entry.getValue();
            if (clipCache.containsKey(eventKey)) continue;
            try (InputStream is = getClass().getClassLoader().getResourceAsStream("sounds/" + fileName)) {
                // A missing file leaves its event out of the cache; playEvent then returns without
                // sound or error.
                if (is == null) {
                    System.err.println("\u26a0\ufe0f Sound not found on classpath: sounds/" + fileName);
                    continue;
                }
                // Read entire file into byte[]
                byte[] data = is.readAllBytes();
                clipCache.put(eventKey, data);
                loaded++;
                System.out.println("\u2705 Sound pre-loaded: " + fileName + " (" + data.length + " bytes)");
            } catch (Exception e) {
                System.err.println("\u274c Failed to load sound: " + fileName + " - " + e.getMessage());
            }
        }
        System.out.println("\u2705 SoundManager v5.0 initialized (" + loaded + " WAV clips, Java Sound backend)");
    }

    // ==========================================================================
    // CORE PLAYBACK - called by ALL public methods
    //
    // Flow:
    //   1. Check master enable + per-event enable
    //   2. Look up byte[] in clipCache
    //   3. Off-load to playbackPool thread, which plays the bytes in a new Clip
    // ==========================================================================
    public void playEvent(String eventName) {
        // Calls are no-ops when sound is disabled, the name is null, the event is muted or the
        // event has no cached bytes. "OK " normalises to "ok".
        if (!masterEnabled) return;
        if (eventName == null) return;

        String key = eventName.toLowerCase().trim();

        // Check per-event enable flag
        if (!eventEnabled.getOrDefault(key, true)) return;

        // Get pre-loaded bytes
        byte[] wavBytes = clipCache.get(key);
        if (wavBytes == null) return;

        // The volume is captured at submit time; a change made later does not affect a sound
        // already queued.
        double vol = this.volume;

        try {
            // After dispose the pool rejects submissions. The rejection is swallowed, though the
            // emptied cache already returns earlier.
            playbackPool.submit(() -> playBytes(wavBytes, vol));
        } catch (Exception ignored) {}
    }

    // ==========================================================================
    // playBytes(byte[], double) - Java Sound backend
    //
    // Full chain per sound:
    //   byte[] (cache)
    //   -> ByteArrayInputStream (fresh)
    //   -> AudioSystem.getAudioInputStream (decode)
    //   -> conversion to 16-bit signed PCM if needed and supported
    //   -> AudioSystem.getClip() -> Clip.open(AudioInputStream)
    //   -> FloatControl volume
    //   -> Clip.start()
    //   -> LineListener closes Clip when it stops
    // ==========================================================================
    private void playBytes(byte[] wavBytes, double vol) {
        Clip clip = null;
        try {
            // Fresh stream per Clip - streams are stateful, reuse breaks them
            BufferedInputStream bis = new BufferedInputStream(new ByteArrayInputStream(wavBytes));
            AudioInputStream ais = AudioSystem.getAudioInputStream(bis);

            // -- Format conversion if needed --
            AudioFormat fmt = ais.getFormat();
            // Anything that is not 16-bit signed PCM is converted, e.g. 8-bit unsigned. Frame size
            // is channels × 2 bytes (stereo: 4), little-endian.
            boolean needsConvert =
                fmt.getEncoding() != AudioFormat.Encoding.PCM_SIGNED
                || fmt.getSampleSizeInBits() != 16;
            if (needsConvert) {
                AudioFormat targetFmt = new AudioFormat(
                    AudioFormat.Encoding.PCM_SIGNED,
                    fmt.getSampleRate(), 16, fmt.getChannels(),
                    fmt.getChannels() * 2, fmt.getSampleRate(), false);
                // If conversion is unsupported, the original format is kept. Should open then
                // fail, the catch closes the clip.
                if (AudioSystem.isConversionSupported(targetFmt, fmt)) {
                    ais = AudioSystem.getAudioInputStream(targetFmt, ais);
                    System.out.println("\ud83d\udd04 Sound converted to 16-bit PCM for playback (was "
                        + fmt.getSampleSizeInBits() + "-bit " + fmt.getEncoding() + ")");
                }
            }

            clip = AudioSystem.getClip();
            clip.open(ais);

            // -- Volume control (linear volume to dB) --
            if (clip.isControlSupported(FloatControl.Type.MASTER_GAIN)) {
                FloatControl gc = (FloatControl) clip.getControl(FloatControl.Type.MASTER_GAIN);
                float dB;
                // The threshold avoids log10(0) = -infinity, and silence maps to the control's
                // minimum.
                if (vol <= 0.0001d) {
                    dB = gc.getMinimum();
                } else {
                    // Linear to dB: 1.0 gives 0 dB, 0.70 about -3.1 dB, 0.5 about -6.0 dB. The
                    // value is then clamped to the control's range.
                    dB = (float)(20.0d * Math.log10(vol));
                    dB = Math.max(gc.getMinimum(), Math.min(gc.getMaximum(), dB));
                }
                gc.setValue(dB);
            }

            // -- Auto-close when done --
            final Clip finalClip = clip;
            // The clip is registered before start so dispose can close a sound still playing. The
            // STOP listener deregisters it.
            activeClips.add(finalClip);
            clip.addLineListener(e -> {
                if (e.getType() == LineEvent.Type.STOP) {
                    activeClips.remove(finalClip);
                    try { finalClip.close(); } catch (Exception ex) {}
                }
            });

            clip.start();            // asynchronous - doesn't block the pool thread

        } catch (Exception e) {
            System.err.println("\u274c Sound play error: " + e.getMessage());
            // A failure after getClip removes and closes the clip, so it neither leaks nor stays
            // in activeClips.
            if (clip != null) {
                activeClips.remove(clip);
                try { clip.close(); } catch (Exception ex) {}
            }
        }
    }

    // ==========================================================================
    // PUBLIC API
    // ==========================================================================

    /** Play sound by SoundType enum */
    public void playSound(SoundType type) {
        if (type == null) return;
        String event = TYPE_TO_EVENT.get(type.name());
        if (event != null) playEvent(event);
    }

    /** Play sound by string name */
    public void playSound(String soundName) {
        if (soundName == null) return;
        // ".wav" is removed anywhere in the name, so "Alert.WAV" becomes "alert".
        String name = soundName.toLowerCase().replace(".wav", "").trim();

        // Map aliases to event keys
        switch (name) {
            case "expert":       name = "robot";     break;
            case "notification": name = "notify";    break;
            case "email":        name = "notify";    break;
            case "timeout":      name = "error";     break;
            case "requote":      name = "error";     break;
            case "order":
            case "order_open":
            case "close":
            case "order_close":
            case "modify":
            case "order_modify": name = "ok";        break;
            case "message":      name = "news";      break;
            case "logout":       name = "disconnect";break;
        }

        playEvent(name);
    }

    // ===== Login / Session =====
    public void playLoginSound()      { playEvent("login"); }
    public void playLogoutSound()     { playEvent("disconnect"); }
    public void playConnectSound()    { playEvent("connect"); }
    public void playDisconnectSound() { playEvent("disconnect"); }

    // ===== Trading =====
    public void playOrderOpenSound()   { playEvent("ok"); }
    public void playOrderCloseSound()  { playEvent("ok"); }
    public void playOrderModifySound() { playEvent("notify"); }

    // ===== Error / Special =====
    public void playErrorSound()    { playEvent("error"); }
    public void playRequoteSound()  { playEvent("error"); }
    public void playTimeoutSound()  { playEvent("error"); }

    // ===== Notification / News =====
    public void playNotificationSound() { playEvent("notify"); }
    public void playNewsSound()         { playEvent("news"); }
    public void playEmailSound()        { playEvent("notify"); }
    public void playTickSound()         { playEvent("tick"); }

    // ===== System / Alert =====
    public void playAlertSound()    { playEvent("alert"); }
    public void playRobotSound()    { playEvent("robot"); }
    public void playExpertSound()   { playEvent("robot"); }
    public void playOkSound()       { playEvent("ok"); }
    public void playMessageSound()  { playEvent("news"); }
    public void playAlert2Sound()   { playEvent("alert2"); }
    public void playMarginCallSound() { playEvent("alert2"); }

    // ===== Pending Orders =====
    public void playPendingOrderSound()  { playEvent("ok"); }
    public void playPendingDeleteSound() { playEvent("notify"); }

    // ===== Configuration =====

    public void setEnabled(boolean enabled) {
        this.masterEnabled = enabled;
        System.out.println("\ud83d\udd0a Sound master: " + (enabled ? "ON" : "OFF"));
    }

    /** Alias for setEnabled() */
    public void setSoundEnabled(boolean enabled) { setEnabled(enabled); }

    public boolean isSoundEnabled() { return masterEnabled; }

    /**
     * The flag is checked against the key playEvent receives after alias mapping. A toggle only
     * takes effect under that key, e.g. "notify" for playSound("email").
     */
    public void setSoundEnabled(String eventName, boolean enabled) {
        if (eventName == null) return;
        String key = eventName.toLowerCase().trim();
        eventEnabled.put(key, enabled);
        // Propagate aliases
        switch (key) {
            case "email":   eventEnabled.put("notify_email", enabled); break;
            case "timeout": eventEnabled.put("error_timeout", enabled); break;
            case "requote": eventEnabled.put("error_requote", enabled); break;
        }
        System.out.println("\ud83d\udd0a Sound '" + key + "' = " + (enabled ? "ON" : "OFF"));
    }

    public boolean isSoundEnabled(String eventName) {
        // A null name reports enabled, matching the default for unknown keys.
        if (eventName == null) return true;
        return eventEnabled.getOrDefault(eventName.toLowerCase().trim(), true);
    }

    public void setVolume(double vol) {
        // Values are clamped: 1.5 becomes 1.0 and -0.2 becomes 0.0. The logged percent truncates,
        // so 0.705 shows 70%.
        this.volume = Math.max(0.0d, Math.min(1.0d, vol));
        System.out.println("\ud83d\udd0a Volume: " + (int)(this.volume * 100) + "%");
    }

    public double getVolume() { return volume; }

    // ==========================================================================
    // CLEANUP
    // ==========================================================================
    public void dispose() {
        // The concurrent key set lets a listener remove clips while this loop iterates, without a
        // ConcurrentModificationException.
        for (Clip clip : activeClips) {
            try { clip.close(); } catch (Exception ignored) {}
        }
        activeClips.clear();
        clipCache.clear();
        eventEnabled.clear();
        try { playbackPool.shutdownNow(); } catch (Exception ignored) {}
        System.out.println("\u2705 SoundManager disposed");
    }
}
