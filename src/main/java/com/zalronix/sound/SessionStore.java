/*
 * Persists desktop platform state in two stores: chart layouts go to a per-profile properties file
 * whose location comes from ProfileManager, while Market Watch symbols, window geometry, splits,
 * order-panel values and the login session go to the "platform-state" and "auth" Preferences nodes
 * obtained from InstanceProfile. PlatformState carries everything savePlatformState writes and
 * loadPlatformState rebuilds, and ChartLayout and Indicator turn each chart into one
 * pipe-separated line. When the profile file has no charts.count, loading copies any charts.* keys
 * from platformPrefs into the file and then deletes them from Preferences. The static getters,
 * setters and validity checks read and write the same two nodes as the instance methods.
 */
package com.zalronix.sound;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.prefs.Preferences;

import com.zalronix.audio.ProfileManager;
import com.zalronix.instance.InstanceProfile;

// ═══════════════════════════════════════════════════════════════════
//  SessionStore
//  - Persists platform/chart layout to a properties file per profile and
//    auth session/tokens using Java Preferences API (OS registry/plist).
// ═══════════════════════════════════════════════════════════════════
public class SessionStore {

    /**
     * Lazily created by getInstance; the Preferences nodes below are static, so every instance and
     * every static method shares the same stored data.
     */
    private static SessionStore instance;


    /**
     * Synchronized so that concurrent first calls cannot create two instances; later calls return
     * the same object.
     */
    public static synchronized SessionStore getInstance() {
        if (instance == null) {
            instance = new SessionStore();
        }
        return instance;
    }

    private SessionStore() {
    }
    /**
     * Node holding the login session and tokens; clearAuthSession wipes every key in it.
     */
    private static final Preferences authPrefs =
            InstanceProfile.getInstancePrefs("auth");

    /**
     * Node holding window, split, order-panel, Market Watch and profile settings, plus any
     * charts.* keys not yet moved into the profile file.
     */
    private static final Preferences platformPrefs =
            InstanceProfile.getInstancePrefs("platform-state");
    /**
     * Key names in authPrefs; saveAuthSession, loadAuthSession and the getters must use the same
     * constants or the values will not be found.
     */
    private static final String KEY_ACCESS_TOKEN        = "accessToken";
    private static final String KEY_ACCESS_TOKEN_EXP    = "accessTokenExpiry";
    private static final String KEY_REFRESH_TOKEN       = "refreshToken";
    private static final String KEY_REFRESH_TOKEN_EXP   = "refreshTokenExpiry";
    private static final String KEY_REMEMBER_TOKEN      = "rememberToken";
    private static final String KEY_REMEMBER_TOKEN_EXP  = "rememberTokenExpiry";
    private static final String KEY_USER_ID             = "userId";
    private static final String KEY_USERNAME            = "username";
    private static final String KEY_EMAIL               = "email";
    private static final String KEY_FULL_NAME           = "fullName";
    private static final String KEY_ROLE                = "role";
    private static final String KEY_BROKER_ID           = "brokerId";
    private static final String KEY_ACTIVE              = "active";
    private static final String KEY_ACCOUNT_TYPE        = "accountType";
    private static final String KEY_REMEMBER_ME_ENABLED = "rememberMeEnabled";
    private static final String KEY_LAST_LOGIN_TIME     = "lastLoginTime";
    private static final String KEY_DEVICE_INFO         = "deviceInfo";

    /**
     * Both keys live in platformPrefs, so clearPlatformState also removes them.
     */
    private static final String KEY_ACTIVE_PROFILE = "activeProfile";
    private static final String KEY_AUTO_TRADING_ENABLED = "autoTradingEnabled";
    /**
     * One chart's saved settings; serialize and parse carry only symbol, timeframe, visibility,
     * indicators and windowId, while drawings and robot data are stored as separate charts.i.*
     * keys by savePlatformState.
     */
    public static class ChartLayout {
        public String symbol;
        public String timeframe;
        public boolean visible = false;
        public List<Indicator> indicators = new ArrayList<>();
        public String drawingToolsJson = null;
        public String robotName = null;
        public String robotInputs = null;
        public boolean autoTradingEnabled = false;
        public String windowId = null; // persisted with the chart layout

        public ChartLayout() {
        }

        public ChartLayout(String symbol, String timeframe) {
            this.symbol = symbol;
            this.timeframe = timeframe;
        }

        /**
         * Produces symbol|timeframe|visible|indicators|windowId, with indicators joined by
         * semicolons. For example, EURUSD on H1, visible, with RSI value 14 and no windowId gives
         * "EURUSD|H1|true|RSI::14|". The field order must match the part indices that parse reads.
         */
        public String serialize() {
            StringBuilder sb = new StringBuilder();
            sb.append(symbol).append("|").append(timeframe).append("|").append(visible);
            sb.append("|");
            for (int i = 0; i < indicators.size(); i++) {
                if (i > 0) sb.append(";");
                sb.append(indicators.get(i).serialize());
            }
            sb.append("|").append(windowId != null ? windowId : "");
            return sb.toString();
        }

        /**
         * Returns null for null, empty, or single-field input. Missing or empty trailing fields
         * keep the defaults: visible false, no indicators, windowId null. Indicator entries that
         * Indicator.parse rejects are dropped rather than failing the whole chart.
         */
        public static ChartLayout parse(String data) {
            if (data == null || data.isEmpty()) return null;
            // The -1 limit keeps trailing empty fields, so "EURUSD|H1|true||" splits into five
            // parts instead of three. That keeps the indices of later fields stable.
            String[] parts = data.split("\\|", -1);
            if (parts.length < 2) return null;

            ChartLayout chart = new ChartLayout(parts[0], parts[1]);

            if (parts.length >= 3 && !parts[2].isEmpty()) {
                chart.visible = Boolean.parseBoolean(parts[2]);
            }
            if (parts.length >= 4 && !parts[3].isEmpty()) {
                // Indicator text cannot itself contain a semicolon or pipe, because those
                // characters separate indicators and layout fields.
                for (String indStr : parts[3].split(";")) {
                    Indicator ind = Indicator.parse(indStr);
                    if (ind != null) chart.indicators.add(ind);
                }
            }
            if (parts.length >= 5 && !parts[4].isEmpty()) {
                chart.windowId = parts[4];
            }
            return chart;
        }
    }

    /**
     * Name and value pair stored inside a chart line. The value is free text, such as a number or
     * a JSON-like object.
     */
    public static class Indicator {
        public String name;


        public String value;

        public Indicator() {
        }

        public Indicator(String name, String value) {
            this.name = name;
            this.value = value;
        }

        /**
         * A null value is written as "name::", and parse reads that back as "{}", not null.
         */
        public String serialize() {
            return name + "::" + (value != null ? value : "");
        }


        /**
         * Tries three formats in order and returns null only for null or empty input. An empty
         * value always becomes "{}". For example, "RSI::14" gives ("RSI", "14"), "BSL:Trend:5"
         * gives ("BSL:Trend", "5"), and "MACD" gives ("MACD", "{}"). A BSL string that contains
         * "::" takes the first branch.
         */
        public static Indicator parse(String str) {
            if (str == null || str.isEmpty()) return null;

            // ── Primary delimiter: :: (double colon) ────────────────────────
            // Used by all records written with the current serialize().
            int ddIdx = str.indexOf("::");
            // Only the first "::" splits, so a value that itself contains "::" stays whole.
            // "A::b::c" gives name "A" and value "b::c".
            if (ddIdx >= 0) {
                String name  = str.substring(0, ddIdx).trim();
                String value = str.substring(ddIdx + 2).trim();
                if (value.isEmpty()) value = "{}";
                return new Indicator(name, value);
            }

            // ── Fallback: custom indicators (BSL:) without :: ────────────────
            // Splitting on the FIRST single colon would cut the name into
            // "BSL" + the rest, so split on the SECOND colon instead.
            if (str.startsWith("BSL:")) {
                int colonIdx = str.indexOf(':', 4); // skip the colon inside "BSL:"
                // With no second colon, the whole string becomes the name. "BSL:Trend" gives
                // ("BSL:Trend", "{}").
                if (colonIdx < 0) return new Indicator(str.trim(), "{}");
                String name  = str.substring(0, colonIdx).trim();
                String value = str.substring(colonIdx + 1).trim();
                if (value.isEmpty()) value = "{}";
                return new Indicator(name, value);
            }

            // ── Fallback: legacy rows without :: ────────────────────────────
            // Split on FIRST single colon  →  "RSI:9" → ("RSI", "9")
            int colonIdx = str.indexOf(':');
            if (colonIdx < 0) return new Indicator(str.trim(), "{}");
            String name  = str.substring(0, colonIdx).trim();
            String value = str.substring(colonIdx + 1).trim();
            if (value.isEmpty()) value = "{}";
            return new Indicator(name, value);
        }
    }

    /**
     * Mutable carrier passed to savePlatformState and returned by loadPlatformState. The field
     * defaults equal the fallback values loadPlatformState passes to the Preferences getters, so a
     * fresh object matches a load with nothing stored.
     */
    public static class PlatformState {
        public List<ChartLayout> charts = new ArrayList<>(); //  All charts for current profile
        public int activeChartIndex = 0; //  Which chart is active (0, 1, 2...)

        // Market Watch symbols
        public List<String> symbols = new ArrayList<>();

        // Main window - position, size, state
        public double windowX = -1;
        /**
         * With windowX, -1 is both the initial value and the load fallback when no position has
         * been saved.
         */
        public double windowY = -1;
        public double windowWidth = 1280;
        public double windowHeight = 720;
        public boolean windowMaximized = false;

        // Sidebar visibility
        public boolean sidebarVisible = true;

        // Split positions
        public double mainSplit = 0.2;
        /**
         * Like windowX and windowY, -1 is the value returned when nothing has been stored for this
         * split.
         */
        public double bottomSplit = -1;

        // Order panel — last used values
        public double orderVolume = 0.1;
        public String orderSymbol = "";
        public String orderType = "Market Execution";
    }


    /**
     * Charts go to the profile file; everything else goes to platformPrefs, which is flushed once
     * at the end. Any exception is only logged, and the method returns normally, so callers cannot
     * tell whether the save worked. An exception before flush can leave later settings unwritten.
     */
    public void savePlatformState(PlatformState state) {
        try {
            System.out.println("═══════════════════════════════════════════════════════");
            System.out.println("💾 SAVING PLATFORM STATE");
            // Skip chart saving during a profile switch
            ProfileManager profileManager = ProfileManager.getInstance();
            // While a switch is reported, the profile file is left untouched. The Market Watch,
            // window, split and order-panel settings below are still written.
            if (profileManager.isSwitching()) {
                System.out.println("   ⏸️ Profile switch in progress — chart layout NOT saved");
            } else {
                Properties layout = new Properties();
                // A null chart list is stored as a count of 0, not skipped. A later load therefore
                // finds charts.count and does not run the Preferences migration.
                int chartCount = state.charts != null ? state.charts.size() : 0;
                layout.setProperty("charts.count", String.valueOf(chartCount));
                for (int i = 0; i < chartCount; i++) {
                    ChartLayout cl = state.charts.get(i);
                    layout.setProperty("charts." + i, cl.serialize());
                    // Null, empty and "[]" drawings write no key. Loading then yields a null
                    // drawingToolsJson rather than "[]".
                    if (cl.drawingToolsJson != null && !cl.drawingToolsJson.isEmpty()
                            && !cl.drawingToolsJson.equals("[]")) {
                        layout.setProperty("charts." + i + ".drawing", cl.drawingToolsJson);
                        System.out.println("   🎨 Chart " + i + " drawings: "
                                + cl.drawingToolsJson.length() + " chars");
                    }
                    // robotInputs and autoTrading are written only for charts with a non-empty
                    // robot name. loadPlatformState likewise reads them only when the robot key is
                    // present.
                    if (cl.robotName != null && !cl.robotName.isEmpty()) {
                        layout.setProperty("charts." + i + ".robot", cl.robotName);
                        if (cl.robotInputs != null && !cl.robotInputs.isEmpty()) {
                            layout.setProperty("charts." + i + ".robotInputs", cl.robotInputs);
                        }
                        layout.setProperty("charts." + i + ".autoTrading",
                                String.valueOf(cl.autoTradingEnabled));
                        System.out.println("   🤖 Chart " + i + " robot: " + cl.robotName
                                + (cl.autoTradingEnabled ? " [ACTIVE]" : " [PAUSED]"));
                    }
                }
                layout.setProperty("charts.active", String.valueOf(state.activeChartIndex));
                // Traceability: which profile produced this layout.
                layout.setProperty("profile", profileManager.getActiveProfile());
                layout.setProperty("savedAt", String.valueOf(System.currentTimeMillis()));

                // The charts.* keys in Preferences are removed only after the file is safely in
                // place. If the write fails they remain as the fallback that loadPlatformState
                // migrates.
                if (writeLayoutFile(layout)) {
                    clearLegacyChartPrefs(); // the old Preferences charts.* must never win again
                }
                System.out.println("   📊 Charts: " + chartCount + " (active: "
                        + state.activeChartIndex + ") → profile \""
                        + profileManager.getActiveProfile() + "\"");
            }


            // An empty or null list removes the key. Loading then finds no key and returns an
            // empty list, so the two cases read back the same.
            if (state.symbols != null && !state.symbols.isEmpty()) {
                platformPrefs.put("mw.symbols", String.join(",", state.symbols));
            } else {
                platformPrefs.remove("mw.symbols");
            }
            // Window
            platformPrefs.putDouble("window.x", state.windowX);
            platformPrefs.putDouble("window.y", state.windowY);
            platformPrefs.putDouble("window.width", state.windowWidth);
            platformPrefs.putDouble("window.height", state.windowHeight);
            platformPrefs.putBoolean("window.maximized", state.windowMaximized);
            System.out.println("   🪟 " + (int) state.windowWidth + "x" + (int) state.windowHeight
                    + (state.windowMaximized ? " (max)" : ""));
            // Sidebar and splits
            platformPrefs.putBoolean("sidebar.visible", state.sidebarVisible);
            platformPrefs.putDouble("split.main", state.mainSplit);
            platformPrefs.putDouble("split.bottom", state.bottomSplit);

            // Order panel
            platformPrefs.putDouble("order.volume", state.orderVolume);
            platformPrefs.put("order.symbol", state.orderSymbol != null ? state.orderSymbol : "");
            platformPrefs.put("order.type", state.orderType != null ? state.orderType : "Market Execution");
            System.out.println("   📝 Volume=" + state.orderVolume + " Symbol=" + state.orderSymbol);
            // Makes the puts above durable; the per-field setters further down flush in the same
            // way.
            platformPrefs.flush();
            System.out.println("✅ PLATFORM STATE SAVED");
            System.out.println("═══════════════════════════════════════════════════════");

        } catch (Exception e) {
            System.err.println("❌ Failed to save platform state: " + e.getMessage());
        }
    }

    /**
     * Never returns null. Parts that fail to load keep their PlatformState defaults, because an
     * exception is caught after the fields read so far were already set.
     */
    public PlatformState loadPlatformState() {
        PlatformState state = new PlatformState();

        try {
            ProfileManager profileManager = ProfileManager.getInstance();
            Properties layout = loadProfileLayout();
            // A missing, empty or unreadable profile file gives Properties without charts.count,
            // and only then is the Preferences migration tried. A file that exists always wins
            // over Preferences keys.
            if (layout.getProperty("charts.count") == null) {
                layout = migrateLegacyLayout(); // fall back to the legacy Preferences layout
            }

            int chartCount = parseIntOr(layout.getProperty("charts.count"), -1);

            // The -1 fallback marks "nothing stored anywhere". A stored count that is not an
            // integer also ends up here.
            if (chartCount < 0) {
                System.out.println("ℹ️ No saved layout for profile \""
                        + profileManager.getActiveProfile() + "\"");
                // No charts are loaded, but the Market Watch, window, split and order-panel prefs
                // below are still read.
                chartCount = 0; // -1 = nothing saved yet
            }

            System.out.println("═══════════════════════════════════════════════════════");
            System.out.println("📖 LOADING LAYOUT — profile \""
                    + profileManager.getActiveProfile() + "\"");

            // Missing charts.i lines and lines that ChartLayout.parse rejects are skipped.
            // state.charts can therefore hold fewer entries than chartCount.
            for (int i = 0; i < chartCount; i++) {
                String data = layout.getProperty("charts." + i);
                if (data != null) {
                    ChartLayout chartLayout = ChartLayout.parse(data);
                    if (chartLayout != null) {
                        chartLayout.drawingToolsJson =
                                layout.getProperty("charts." + i + ".drawing");
                        if (chartLayout.drawingToolsJson != null) {
                            System.out.println("   🎨 Chart " + i + " drawings: "
                                    + chartLayout.drawingToolsJson.length() + " chars");
                        }
                        chartLayout.robotName = layout.getProperty("charts." + i + ".robot");
                        if (chartLayout.robotName != null) {
                            chartLayout.robotInputs =
                                    layout.getProperty("charts." + i + ".robotInputs");
                            chartLayout.autoTradingEnabled = Boolean.parseBoolean(
                                    layout.getProperty("charts." + i + ".autoTrading", "false"));
                            System.out.println("   🤖 Chart " + i + " robot: "
                                    + chartLayout.robotName
                                    + (chartLayout.autoTradingEnabled ? " [ACTIVE]" : " [PAUSED]"));
                        }
                        state.charts.add(chartLayout);
                    }
                }
            }

            // Active chart index
            state.activeChartIndex = parseIntOr(layout.getProperty("charts.active"), 0);
            System.out.println("   📊 Charts: " + state.charts.size());


            // Entries are comma-separated and trimmed, and blanks are dropped. "EURUSD, ,GBPUSD"
            // yields two symbols.
            String symbolsStr = platformPrefs.get("mw.symbols", "");
            if (!symbolsStr.isEmpty()) {
                for (String s : symbolsStr.split(",")) {
                    String trimmed = s.trim();
                    if (!trimmed.isEmpty()) {
                        state.symbols.add(trimmed);
                    }
                }
            }
            // Window
            state.windowX = platformPrefs.getDouble("window.x", -1);
            state.windowY = platformPrefs.getDouble("window.y", -1);
            state.windowWidth = platformPrefs.getDouble("window.width", 1280);
            state.windowHeight = platformPrefs.getDouble("window.height", 720);
            state.windowMaximized = platformPrefs.getBoolean("window.maximized", false);
            // Sidebar and splits
            state.sidebarVisible = platformPrefs.getBoolean("sidebar.visible", true);
            state.mainSplit = platformPrefs.getDouble("split.main", 0.2);
            state.bottomSplit = platformPrefs.getDouble("split.bottom", -1);

            // Order panel
            state.orderVolume = platformPrefs.getDouble("order.volume", 0.1);
            state.orderSymbol = platformPrefs.get("order.symbol", "");
            state.orderType = platformPrefs.get("order.type", "Market Execution");
            System.out.println("   🪟 " + (int) state.windowWidth + "x" + (int) state.windowHeight);
            System.out.println("   📝 Volume=" + state.orderVolume);
            System.out.println("✅ PLATFORM STATE LOADED");
            System.out.println("═══════════════════════════════════════════════════════");

        } catch (Exception e) {
            System.err.println("❌ Failed to load: " + e.getMessage());
        }

        return state;
    }

    /**
     * May return null; the read and write helpers treat null as "no file".
     */
    private static File currentSessionFile() {
        return ProfileManager.getInstance().getSessionFile();
    }

    /**
     * Always returns a Properties object. A missing or zero-length file gives empty results, and a
     * read failure is logged and also gives empty results, which loadPlatformState treats like a
     * missing file.
     */
    private static Properties loadProfileLayout() {
        Properties p = new Properties();
        try {
            File file = currentSessionFile();
            if (file == null || !file.exists() || file.length() == 0) return p;
            try (FileInputStream in = new FileInputStream(file)) {
                p.load(in);
            }
        } catch (Exception e) {
            System.err.println("⚠️ Could not read profile layout: " + e.getMessage());
        }
        return p;
    }

    /** Returns true once the layout file is in place. */
    private static boolean writeLayoutFile(Properties p) {
        // Returns false when no session file is available or any step throws; true means the
        // target file now holds the new contents.
        try {
            File file = currentSessionFile();
            if (file == null) return false;
            File dir = file.getParentFile();
            if (dir != null && !dir.exists()) dir.mkdirs();

            // Write to .tmp, fsync, then atomic move so a crash mid-write
            // cannot leave a half-written layout.
            File tmp = new File(file.getAbsolutePath() + ".tmp");
            // sync forces the bytes to disk before the rename. Without it, the move could publish
            // a file whose data had not reached storage.
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                p.store(out, "Example Platform — profile chart layout");
                out.flush();
                out.getFD().sync();
            }
            // ATOMIC_MOVE can be refused by the file system. Any exception here falls back to a
            // plain replacing move of the same temp file.
            try {
                Files.move(tmp.toPath(), file.toPath(),
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (Exception atomicFailed) {
                Files.move(tmp.toPath(), file.toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            }
            System.out.println("   💾 Layout written: " + file.getAbsolutePath());
            return true;
        } catch (Exception e) {
            System.err.println("❌ Could not write profile layout: " + e.getMessage());
            return false;
        }
    }

    /**
     * Copies charts.* keys from platformPrefs into Properties with the same key names, so
     * loadPlatformState can read either source the same way. Returns empty Properties when
     * platformPrefs has no charts.count. The copied Properties are returned even if writing the
     * file fails, so the current load still shows the charts.
     */
    private static Properties migrateLegacyLayout() {
        Properties p = new Properties();
        try {
            // A stored count of 0 is still migrated: the file gets charts.count=0, and later loads
            // stop consulting Preferences.
            int count = platformPrefs.getInt("charts.count", -1);
            if (count < 0) return p;                     // nothing to migrate

            p.setProperty("charts.count", String.valueOf(count));
            for (int i = 0; i < count; i++) {
                String data = platformPrefs.get("charts." + i, null);
                if (data != null) p.setProperty("charts." + i, data);
                String drawing = platformPrefs.get("charts." + i + ".drawing", null);
                if (drawing != null) p.setProperty("charts." + i + ".drawing", drawing);
                String robot = platformPrefs.get("charts." + i + ".robot", null);
                if (robot != null) {
                    p.setProperty("charts." + i + ".robot", robot);
                    String inputs = platformPrefs.get("charts." + i + ".robotInputs", null);
                    if (inputs != null) p.setProperty("charts." + i + ".robotInputs", inputs);
                    p.setProperty("charts." + i + ".autoTrading",
                            String.valueOf(platformPrefs.getBoolean("charts." + i + ".autoTrading", false)));
                }
            }
            p.setProperty("charts.active",
                    String.valueOf(platformPrefs.getInt("charts.active", 0)));
            p.setProperty("profile", ProfileManager.getInstance().getActiveProfile());
            p.setProperty("savedAt", String.valueOf(System.currentTimeMillis()));

            // Clearing only after a successful write keeps the Preferences copy as the sole source
            // if the file cannot be written.
            if (writeLayoutFile(p)) {
                clearLegacyChartPrefs();
            }
            System.out.println("🔄 Legacy layout migrated into profile \""
                    + ProfileManager.getInstance().getActiveProfile() + "\"");
        } catch (Exception e) {
            System.err.println("⚠️ Legacy layout migration failed: " + e.getMessage());
        }
        // After an exception this holds whatever keys were copied before it, which may include
        // charts.count without every chart line.
        return p;
    }

    // Wipe every legacy charts.* key so a stale Preferences catalog can
    // never win again.
    private static void clearLegacyChartPrefs() {
        // With no stored count the loop still runs from 0 to 29. With a stored count of 3, indices
        // 0 through 32 are cleared. Removing a key that does not exist has no effect in
        // Preferences.
        try {
            int count = platformPrefs.getInt("charts.count", 0);
            // Clear the old count plus a margin of 30
            for (int i = 0; i < count + 30; i++) {
                // Removes all five per-chart keys that savePlatformState and migrateLegacyLayout
                // use, so no partial chart is left behind.
                platformPrefs.remove("charts." + i);
                platformPrefs.remove("charts." + i + ".drawing");
                platformPrefs.remove("charts." + i + ".robot");
                platformPrefs.remove("charts." + i + ".robotInputs");
                platformPrefs.remove("charts." + i + ".autoTrading");
            }
            platformPrefs.remove("charts.count");
            platformPrefs.remove("charts.active");
            platformPrefs.flush();
        } catch (Exception e) {
            System.err.println("⚠️ Could not clear legacy chart prefs: " + e.getMessage());
        }
    }

    /**
     * Trims before parsing: " 3 " gives 3. Null, empty and non-numeric text such as "abc" all give
     * defaultValue.
     */
    private static int parseIntOr(String s, int defaultValue) {
        if (s == null || s.isEmpty()) return defaultValue;
        try { return Integer.parseInt(s.trim()); }
        catch (NumberFormatException e) { return defaultValue; }
    }

    /**
     * Reads the same key savePlatformState writes from PlatformState.orderVolume, so whichever of
     * the two writes last wins.
     */
    public static double getLastOrderVolume() {
        return platformPrefs.getDouble("order.volume", 0.1);
    }

    /**
     * Writes and flushes only this key. Failures are swallowed without a log, unlike
     * savePlatformState.
     */
    public static void saveLastOrderVolume(double volume) {
        try {
            platformPrefs.putDouble("order.volume", volume);
            platformPrefs.flush();
        } catch (Exception e) {
        }
    }

    public static String getLastOrderSymbol() {
        return platformPrefs.get("order.symbol", "");
    }

    public static void saveLastOrderSymbol(String symbol) {
        try {
            platformPrefs.put("order.symbol", symbol != null ? symbol : "");
            platformPrefs.flush();
        } catch (Exception e) {
        }
    }

    /**
     * response must not be null, because it is dereferenced in the log line before the try. Token
     * fields are written only when present; absent ones leave earlier stored values in place
     * rather than removing them.
     */
    public static void saveAuthSession(AuthApiClient.LoginResponse response, String deviceInfo) {
        System.out.println("💾 Saving auth session for: "
                + (response.user != null ? response.user.username : null));

        try {
            // A token is stored only together with its expiry, in epoch milliseconds. The validity
            // checks compare that expiry with System.currentTimeMillis().
            if (response.accessToken != null && response.accessTokenExpiry != null) {
                authPrefs.put(KEY_ACCESS_TOKEN, response.accessToken);
                authPrefs.putLong(KEY_ACCESS_TOKEN_EXP, response.accessTokenExpiry);
            }

            if (response.refreshToken != null && response.refreshTokenExpiry != null) {
                authPrefs.put(KEY_REFRESH_TOKEN, response.refreshToken);
                authPrefs.putLong(KEY_REFRESH_TOKEN_EXP, response.refreshTokenExpiry);
            }

            if (response.rememberToken != null) {
                authPrefs.put(KEY_REMEMBER_TOKEN, response.rememberToken);
            }

            // Preferences.put rejects null values, so a null username, email, fullName or role
            // throws here. The catch logs it, and the remaining keys and the flush are skipped.
            if (response.user != null) {
                authPrefs.putLong(KEY_USER_ID, response.user.id);
                authPrefs.put(KEY_USERNAME, response.user.username);
                authPrefs.put(KEY_EMAIL, response.user.email);
                authPrefs.put(KEY_FULL_NAME, response.user.fullName);
                authPrefs.put(KEY_ROLE, response.user.role);
                authPrefs.putLong(KEY_BROKER_ID, response.user.brokerId);
                authPrefs.putBoolean(KEY_ACTIVE, response.user.active);
            }

            if (response.accountType != null) {
                authPrefs.put(KEY_ACCOUNT_TYPE, response.accountType);
            }

            // lastLoginTime is stamped with the local clock at save time, not taken from the
            // response.
            authPrefs.putBoolean(KEY_REMEMBER_ME_ENABLED, response.rememberMeEnabled);
            authPrefs.putLong(KEY_LAST_LOGIN_TIME, System.currentTimeMillis());
            authPrefs.put(KEY_DEVICE_INFO, deviceInfo != null ? deviceInfo : "UNKNOWN");
            authPrefs.flush();

            System.out.println("✅ Auth session saved");

        } catch (Exception e) {
            System.err.println("❌ Failed to save auth: " + e.getMessage());
        }
    }

    /**
     * The presence of a username decides whether a session exists; without it null is returned
     * even if tokens are stored. Numeric fields missing from Preferences come back as -1 for ids
     * and 0 for expiries and times. A 0 expiry reads as expired.
     */
    public static AuthSession loadAuthSession() {
        try {
            String username = authPrefs.get(KEY_USERNAME, null);
            if (username == null) return null;

            AuthSession session = new AuthSession();

            // The -1 default is boxed into the Long field, whereas getUserId turns any value of 0
            // or below into null.
            session.userId                  = authPrefs.getLong(KEY_USER_ID, -1);
            session.username                = username;
            session.email                   = authPrefs.get(KEY_EMAIL, null);
            session.fullName                = authPrefs.get(KEY_FULL_NAME, null);
            session.role                    = authPrefs.get(KEY_ROLE, null);
            session.brokerId                = authPrefs.getLong(KEY_BROKER_ID, -1);
            session.active                  = authPrefs.getBoolean(KEY_ACTIVE, false);
            session.accountType             = authPrefs.get(KEY_ACCOUNT_TYPE, null);

            session.accessToken             = authPrefs.get(KEY_ACCESS_TOKEN, null);
            session.accessTokenExpiry       = authPrefs.getLong(KEY_ACCESS_TOKEN_EXP, 0);

            session.refreshToken            = authPrefs.get(KEY_REFRESH_TOKEN, null);
            session.refreshTokenExpiry      = authPrefs.getLong(KEY_REFRESH_TOKEN_EXP, 0);

            session.rememberToken           = authPrefs.get(KEY_REMEMBER_TOKEN, null);
            session.rememberTokenExpiry     = authPrefs.getLong(KEY_REMEMBER_TOKEN_EXP, 0);

            session.rememberMeEnabled       = authPrefs.getBoolean(KEY_REMEMBER_ME_ENABLED, false);
            session.lastLoginTime           = authPrefs.getLong(KEY_LAST_LOGIN_TIME, 0);
            session.deviceInfo              = authPrefs.get(KEY_DEVICE_INFO, "UNKNOWN");

            return session;

        } catch (Exception e) {
            System.err.println("❌ " + e.getMessage());
            return null;
        }
    }

    /**
     * Valid only while the stored expiry lies strictly after now. A missing expiry reads as 0 and
     * is therefore never valid.
     */
    public static boolean isAccessTokenValid() {
        return authPrefs.getLong(KEY_ACCESS_TOKEN_EXP, 0) > System.currentTimeMillis();
    }

    public static boolean isRefreshTokenValid() {
        return authPrefs.getLong(KEY_REFRESH_TOKEN_EXP, 0) > System.currentTimeMillis();
    }

    public static boolean isRememberTokenValid() {
        return authPrefs.getLong(KEY_REMEMBER_TOKEN_EXP, 0) > System.currentTimeMillis();
    }

    /**
     * Requires a stored username and at least one unexpired token. For example, an expired access
     * token with a refresh expiry one hour ahead still counts as a valid session.
     */
    public static boolean hasValidSession() {
        return authPrefs.get(KEY_USERNAME, null) != null
                && (isAccessTokenValid()
                || isRefreshTokenValid()
                || isRememberTokenValid());
    }

    /**
     * Removes every key in the auth node, not only the listed ones, and flushes so the removal
     * persists.
     */
    public static void clearAuthSession() {
        System.out.println("🗑️ Clearing session...");

        try {
            authPrefs.clear();
            authPrefs.flush();
            System.out.println("✅ Auth session cleared");
        } catch (Exception e) {
            System.err.println("❌ " + e.getMessage());
        }
    }

    /**
     * Clears the whole platform-state node, including window, Market Watch, order, active-profile
     * and auto-trading keys. The profile layout file is not touched, and errors are swallowed
     * silently.
     */
    public static void clearPlatformState() {
        try {
            platformPrefs.clear();
            platformPrefs.flush();
        } catch (Exception e) { }
    }

    public static String getAccessToken() {
        return authPrefs.get(KEY_ACCESS_TOKEN, null);
    }

    public static String getRefreshToken() {
        return authPrefs.get(KEY_REFRESH_TOKEN, null);
    }

    public static String getRememberToken() {
        return authPrefs.get(KEY_REMEMBER_TOKEN, null);
    }

    /**
     * Ids of 0 or below, including the -1 missing default, are reported as null.
     */
    public static Long getUserId() {
        long id = authPrefs.getLong(KEY_USER_ID, -1);
        return id > 0 ? id : null;
    }

    public static String getUsername() {
        return authPrefs.get(KEY_USERNAME, null);
    }

    public static String getRole() {
        return authPrefs.get(KEY_ROLE, null);
    }

    public static Long getBrokerId() {
        long id = authPrefs.getLong(KEY_BROKER_ID, -1);
        return id > 0 ? id : null;
    }

    public static String getAccountType() {
        return authPrefs.get(KEY_ACCOUNT_TYPE, null);
    }

    public static String getActiveProfile() {
        return platformPrefs.get(KEY_ACTIVE_PROFILE, null);
    }

    /**
     * A null name is stored as "Default". The value lives in platformPrefs alongside the window
     * settings.
     */
    public static void setActiveProfile(String profileName) {
        try {
            platformPrefs.put(KEY_ACTIVE_PROFILE,
                    profileName != null ? profileName : "Default");
            platformPrefs.flush();
        } catch (Exception e) {
            System.err.println("⚠️ Could not save active profile: " + e.getMessage());
        }
    }

    /**
     * A single flag in platformPrefs, separate from the per-chart autoTrading keys written with
     * each chart's robot.
     */
    public static boolean getAutoTradingEnabled() {
        return platformPrefs.getBoolean(KEY_AUTO_TRADING_ENABLED, false);
    }

    public static void setAutoTradingEnabled(boolean enabled) {
        try {
            platformPrefs.putBoolean(KEY_AUTO_TRADING_ENABLED, enabled);
            platformPrefs.flush();
        } catch (Exception e) {
            System.err.println("⚠️ Could not save autoTrading state: " + e.getMessage());
        }
    }

    /**
     * Plain snapshot filled by loadAuthSession. Later changes to Preferences do not update an
     * existing instance, and its expiry checks use the values read at load time.
     */
    public static class AuthSession {

        public Long    userId;
        public String  username;
        public String  email;
        public String  fullName;
        public String  role;
        public Long    brokerId;
        public boolean active;
        public String  accountType;

        public String  accessToken;
        public long    accessTokenExpiry;

        public String  refreshToken;
        public long    refreshTokenExpiry;

        public String  rememberToken;
        public long    rememberTokenExpiry;

        public boolean rememberMeEnabled;
        public long    lastLoginTime;
        public String  deviceInfo;

        /**
         * Compares with strict greater-than, so at the exact expiry millisecond the token is
         * neither expired here nor valid in isAccessTokenValid.
         */
        public boolean isAccessTokenExpired() {
            return System.currentTimeMillis() > accessTokenExpiry;
        }

        public boolean isRefreshTokenExpired() {
            return System.currentTimeMillis() > refreshTokenExpiry;
        }

        public boolean isRememberTokenExpired() {
            return System.currentTimeMillis() > rememberTokenExpiry;
        }

        /**
         * Integer division truncates toward zero: 150,000 ms left gives 2, and 90,000 ms past
         * expiry gives -1. The cast to int keeps only the low 32 bits of very large differences.
         */
        public int getAccessTokenExpiryMinutes() {
            return (int) ((accessTokenExpiry - System.currentTimeMillis()) / (1000 * 60));
        }

        @Override
        public String toString() {
            // Includes only username, role and account type; no token or expiry appears in the
            // text.
            return "Session{user='" + username + "', role='" + role + "', type='" + accountType + "'}";
        }
    }
}
