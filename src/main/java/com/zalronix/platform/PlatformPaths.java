/*
 * Resolves the per-OS application data directory and builds every other path beneath it, creating
 * directories when they are requested. Nothing is cached, so each getter recomputes its path from
 * system properties and environment variables. Instance data nests under Instances/<id>, and
 * profiles nest under that. The first call to getProfilesDir for an instance copies the old shared
 * Profiles tree into it, and a .seeded marker file stops this from happening again. Creation and
 * copy errors are swallowed, so a returned File may not exist on disk. getPlatformInfo calls the
 * getters, so it also creates directories and may trigger seeding.
 */
package com.zalronix.platform;

import com.zalronix.instance.InstanceProfile;

import java.io.File;
import java.nio.file.Files;

/**
 * WINDOWS · MAC · LINUX — Evrensel kullanıcı veri dizini aracı.
 *
 * Her işletim sisteminde uygulamanın veri dizinlerini (ayarlar, profiller, grafik
 * durumları, güncellemeler, sürüm dosyaları, geçmiş önbelleği vb.) çözer.
 *
 *   - WINDOWS → %APPDATA%\BSTrader  (örneğin C:\Users\NAME\AppData\Roaming\BSTrader)
 *   - macOS → ~/Library/Application Support/BSTrader
 *   - LINUX/UNIX → $XDG_CONFIG_HOME/BSTrader  (tanımlı değilse ~/.config/BSTrader)
 *
 * Dizinler ihtiyaç duyulduğunda oluşturulur.
 */
public final class PlatformPaths {

    /** Uygulama veri klasörünün adı. */
    public static final String APP_NAME = "BSTrader";

    /**
     * The private constructor keeps the class as a holder of static methods only.
     */
    private PlatformPaths() {}

    // ── İşletim sistemi tespiti ──────────────────────────────────────────────────
    private static final String OS = System.getProperty("os.name", "").toLowerCase();
    /**
     * os.name defaults to "" when absent, which makes all three flags false. getAppDataDir then
     * falls into the XDG or ~/.config branch.
     */
    public static final boolean IS_WINDOWS = OS.contains("win");
    public static final boolean IS_MAC     = OS.contains("mac") || OS.contains("darwin");
    public static final boolean IS_LINUX   = OS.contains("linux") || OS.contains("nix") || OS.contains("nux");

    // ── Genel app-data dizini ────────────────────────────────────────────────────
    public static File getAppDataDir() {
        File dir;
        if (IS_WINDOWS) {
            String appData = System.getenv("APPDATA");
            if (appData != null && !appData.isEmpty()) {
                dir = new File(appData, APP_NAME);
            } else {
                String home = System.getProperty("user.home");
                dir = new File(home + File.separator + "AppData" + File.separator + "Roaming", APP_NAME);
            }
        } else if (IS_MAC) {
            dir = new File(System.getProperty("user.home") + File.separator + "Library"
                         + File.separator + "Application Support", APP_NAME);
        } else {
            // Linux + diğer UNIX gibi sistemler — XDG Base Dizin spesifikasına saygı göster
            String xdg = System.getenv("XDG_CONFIG_HOME");
            // An empty XDG_CONFIG_HOME counts as unset. With user.home /home/u the result is then
            // /home/u/.config/BSTrader.
            if (xdg != null && !xdg.isEmpty()) {
                dir = new File(xdg, APP_NAME);
            } else {
                dir = new File(System.getProperty("user.home") + File.separator + ".config", APP_NAME);
            }
        }
        return ensureDirectory(dir);
    }

    /**
     * Bu örneğin (instance) profillerinin ve grafik durumlarının tutulduğu dizin.
     *
     * Her örnek kendi dizinine sahiptir: <appData>/Instances/<InstanceId>/
     */
    public static File getInstanceDataDir() {
        String id;
        // Any Throwable from the id lookup, including errors raised while initialising that class,
        // falls back to "default". A null or blank id gets the same fallback.
        try { id = InstanceProfile.getInstanceId(); }
        catch (Throwable e) { id = "default"; }
        if (id == null || id.trim().isEmpty()) id = "default";
        File dir = new File(new File(getAppDataDir(), "Instances"), id);
        return ensureDirectory(dir);
    }

    // ── Spesifik/Belirtilen alt dizinler ────────────────────────────────────────
    /** Örneğe özel profil dizini. */
    public static File getProfilesDir() {
        // Seeding is called on every request, but after the first completed run the marker check
        // makes it return at once.
        File dir = ensureDirectory(new File(getInstanceDataDir(), "Profiles"));
        // Eski paylaşılan profiller bu örneğe bir kez kopyalanır.
        seedProfiles(dir);
        return dir;
    }

    /** Profillerin örnek başına ayrılmasından önceki paylaşılan profil dizini. */
    public static File getLegacyProfilesDir() { return new File(getAppDataDir(), "Profiles"); }

    /** İşaret dosyası yoksa eski paylaşılan profilleri bu dizine kopyalar, ardından işaret dosyasını oluşturur. */
    private static void seedProfiles(File instanceDir) {
        try {
            // The marker is created even when no legacy directory exists or it is empty. Seeding
            // is therefore tried only until createNewFile succeeds once for this instance.
            File marker = new File(instanceDir, ".seeded");
            if (marker.exists()) return;
            File legacy = getLegacyProfilesDir();
            if (legacy.exists() && legacy.isDirectory()) {
                File[] kids = legacy.listFiles();
                if (kids != null && kids.length > 0) {
                    // Each top-level entry of the legacy directory is copied under the same name.
                    // A failure in one entry is caught inside copyRecursively, so the remaining
                    // entries still get copied.
                    for (File k : kids) copyRecursively(k, new File(instanceDir, k.getName()));
                    System.out.println("[PlatformPaths] seeded profiles for instance -> " + instanceDir.getAbsolutePath());
                }
            }
            // If this throws, the outer catch swallows it, so the next call repeats the copy.
            // Existing files are skipped, so a repeat copy does not overwrite them.
            marker.createNewFile();
        } catch (Throwable ignore) {}
    }
    /** Dizinleri özyinelemeli kopyalar; var olan dosyaların üzerine asla yazmaz. */
    private static void copyRecursively(File src, File dst) {
        try {
            if (src.isDirectory()) {
                ensureDirectory(dst);
                File[] kids = src.listFiles();
                // listFiles returns null on an I/O error; that directory is then left empty
                // without failing the whole copy.
                if (kids != null) for (File k : kids) copyRecursively(k, new File(dst, k.getName()));
            } else if (src.isFile() && !dst.exists()) {
                // Files.copy without options throws if the target exists. The exists check before
                // it keeps copies already edited in the instance untouched.
                Files.copy(src.toPath(), dst.toPath());
            }
        } catch (Throwable ignore) {}
    }
    public static File getProfileDir(String profileName) {
        // Calls getProfilesDir, so seeding may run before the profile directory is created.
        return ensureDirectory(new File(getProfilesDir(), sanitizeFileName(profileName)));
    }
    public static File getChartStatesDir(String profileName) {
        return ensureDirectory(new File(getProfileDir(profileName), "chart_states"));
    }
    public static File getHistoryCacheDir() {
        return ensureDirectory(new File(getAppDataDir(), "HistoryCache"));
    }
    public static File getTemplatesDir() {
        return ensureDirectory(new File(getAppDataDir(), "templates"));
    }
    public static File getIndicatorsDir() {
        // The single child string holds two levels, Trading and Indicators, and mkdirs creates
        // both.
        return ensureDirectory(new File(getAppDataDir(),
                "Trading" + File.separator + "Indicators"));
    }
    public static File getRobotsDir() {
        return ensureDirectory(new File(getAppDataDir(),
                "Trading" + File.separator + "Robots"));
    }
    public static File getLogsDir() {
        return ensureDirectory(new File(getAppDataDir(), "logs"));
    }
    public static File getUpdateDir() {
        return ensureDirectory(new File(getAppDataDir(), "updates"));
    }
    public static File getVersionFile() {
        // Only the path is returned; the file itself is not created, although getAppDataDir makes
        // sure its parent directory exists.
        return new File(getAppDataDir(), "version.properties");
    }
    public static File getBrokerAboutFile() {
        return new File(getAppDataDir(), "broker_about.properties");
    }

    /**
     * Eski BSL gösterge dizini: <appData>/BSL/Indicators (oluşturulmaz).
     */
    public static File getLegacyBSLIndicatorsDir() {
        return new File(getAppDataDir(), "BSL" + File.separator + "Indicators");
    }

    // ── Yardımcılar ─────────────────────────────────────────────────────────────
    private static String sanitizeFileName(String name) {
        // Null or blank names map to "Default". Each of \ / : * ? " < > | becomes an underscore
        // before the trim, so "  EUR/USD: 1 " becomes "EUR_USD_ 1".
        if (name == null || name.trim().isEmpty()) return "Default";
        return name.replaceAll("[\\\\/:*?\"<>|]", "_").trim();
    }

    private static File ensureDirectory(File dir) {
        // The boolean result of mkdirs is ignored, and a SecurityException is caught. Either way
        // the same File is returned, whether or not the directory now exists.
        if (!dir.exists()) {
            try { dir.mkdirs(); } catch (Exception ignore) { /* yoksayılır */ }
        }
        return dir;
    }

    /** İşletim sistemi, Java ve uygulama dizinlerinin özetini döndürür. */
    public static String getPlatformInfo() {
        StringBuilder sb = new StringBuilder();
        // A missing system property is appended as the text "null" by StringBuilder.append.
        sb.append("Platform: ").append(System.getProperty("os.name"))
                .append(" ").append(System.getProperty("os.version"))
                .append(" (").append(System.getProperty("os.arch")).append(")\n");
        sb.append("Java:     ").append(System.getProperty("java.version")).append("\n");
        sb.append("App Data: ").append(getAppDataDir().getAbsolutePath()).append("\n");
        sb.append("Instance: ").append(getInstanceDataDir().getAbsolutePath()).append("\n");
        sb.append("Profiles: ").append(getProfilesDir().getAbsolutePath()).append("\n");
        sb.append("Templates:    ").append(getTemplatesDir().getAbsolutePath()).append("\n");
        sb.append("HistoryCache: ").append(getHistoryCacheDir().getAbsolutePath()).append("\n");
        sb.append("Indicators:   ").append(getIndicatorsDir().getAbsolutePath()).append("\n");
        sb.append("Robots:       ").append(getRobotsDir().getAbsolutePath());
        return sb.toString();
    }
}
