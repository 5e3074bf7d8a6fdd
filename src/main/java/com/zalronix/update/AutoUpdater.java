package com.zalronix.update;

import com.zalronix.broker.BrokerConfig;
import com.zalronix.instance.InstanceProfile;
import com.zalronix.instance.StartupLog;
import com.zalronix.bsl.runtime.BSLEngine;
import com.zalronix.controller.MainController;
import com.zalronix.platform.PlatformPaths;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.HostServices;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * BS Agent AutoUpdater V3 — Version-aware updater with TamperGuard integration
 *
 * Downloads the new JAR, verifies it, and prepares a refreshed
 * data/integrity.bin so the next start passes TamperGuard.
 *
 * Platforms:
 *   - Windows (installed mode): replaces the JAR in lib/ via _apply_update.bat
 *   - Windows (dev/portable mode): replaces the JAR in the app directory via _apply_update.bat
 *   - Windows (MSIX): checks for updates through the Microsoft Store and opens
 *     the Store page instead of the download flow
 *   - Linux/macOS: opens the download page in the browser
 *
 * Usage:
 *   AutoUpdater updater = new AutoUpdater(stage);
 *   updater.checkForUpdates();
 *
 * Server structure:
 *   <update server>/update/win/version.json
 *   <update server>/update/linux/version.json
 *   <update server>/update/mac/version.json
 */
public class AutoUpdater {

    // ═══════════════════════════════════════════════════════════════
    // VERSION — loaded from version.properties at startup
    // ═══════════════════════════════════════════════════════════════

    private static String currentVersion = "1.0.0";
    private static int currentBuild = 1;
    private static final String VERSION_FILE_NAME = "version.properties";

    // ═══════════════════════════════════════════════════════════════
    // DOWNLOAD CONFIG
    // ═══════════════════════════════════════════════════════════════

    private static final int CONNECT_TIMEOUT_MS = 5000;
    private static final int READ_TIMEOUT_MS = 10000;
    private static final int BUFFER_SIZE = 65536;

    // ═══════════════════════════════════════════════════════════════
    // INSTANCE FIELDS
    // ═══════════════════════════════════════════════════════════════

    private Stage ownerWindow;
    private HostServices hostServices;
    private boolean updateAvailable = false;
    private Map<String, Object> updateInfo = null;

    // ═══════════════════════════════════════════════════════════════
    // STATIC INITIALIZER — Load version
    // ═══════════════════════════════════════════════════════════════

    static {
        loadVersion();
    }

    /**
     * Load version from version.properties.
     * Search order:
     *   - MSIX (Microsoft Store): the classpath resource first; if it is
     *     missing, the external search below is used.
     *   - app directory → root → working directory → version file
     *     (from PlatformInfo) → classpath as last resort.
     */
    private static void loadVersion() {
        Properties props = new Properties();
        boolean loaded = false;

        // MSIX: version from the package resource
        boolean msix = false;
        try { msix = InstanceProfile.isMsixPackaged(); } catch (Throwable t) { /* no profile: non-MSIX */ }
        if (msix) {
            try (InputStream in =
                    AutoUpdater.class.getResourceAsStream("/" + VERSION_FILE_NAME)) {
                if (in != null) {
                    props.load(in);
                    currentVersion = props.getProperty("platform.version", currentVersion);
                    try {
                        currentBuild = Integer.parseInt(props.getProperty("platform.build", String.valueOf(currentBuild)));
                    } catch (NumberFormatException ignored) {}
                    System.out.println("📋 Version loaded from the Store package: " + currentVersion);
                    return;
                }
            } catch (Exception ignored) {}
            // No usable version resource — continue with the external search.
        }

        // 1. Try external files via File I/O
        String appDir = getAppDirectory();
        String rootDir = getRootDirectory();
        String[] paths = {
            appDir + File.separator + VERSION_FILE_NAME,
            rootDir + File.separator + VERSION_FILE_NAME,
            System.getProperty("user.dir") + File.separator + VERSION_FILE_NAME,
            PlatformPaths.getVersionFile().getAbsolutePath()
        };

        for (String path : paths) {
            if (path == null) continue;
            File file = new File(path);
            if (file.exists()) {
                try (FileInputStream fis = new FileInputStream(file)) {
                    props.load(fis);
                    loaded = true;
                    System.out.println("📋 Version loaded from: " + file.getAbsolutePath());
                    break;
                } catch (Exception e) {
                    // continue
                }
            }
        }

        // 2. Fallback: try classpath (in case it's in the JAR)
        if (!loaded) {
            try (InputStream in =
                    AutoUpdater.class.getResourceAsStream("/" + VERSION_FILE_NAME)) {
                if (in != null) {
                    props.load(in);
                    loaded = true;
                    System.out.println("📋 Version loaded from classpath");
                }
            } catch (Exception e) { /* no file anywhere */ }
        }

        if (loaded) {
            currentVersion = props.getProperty("platform.version", currentVersion);
            try {
                currentBuild = Integer.parseInt(
                    props.getProperty("platform.build", String.valueOf(currentBuild)));
            } catch (NumberFormatException e) { /* keep default */ }
            System.out.println("📋 Current version: " + currentVersion + " build " + currentBuild);
        } else {
            System.out.println("⚠️ No version.properties found — using default: "
                + currentVersion + " build " + currentBuild);
        }
    }

    /**
     * Get the directory containing the running JAR.
     */
    private static String getAppDirectory() {
        try {
            String path = AutoUpdater.class.getProtectionDomain()
                .getCodeSource().getLocation().toURI().getPath();
            if (PlatformPaths.IS_WINDOWS && path.startsWith("/")) path = path.substring(1);
            return new File(path).getParent();
        } catch (Exception e) {
            return System.getProperty("user.dir");
        }
    }

    /**
     * Get the root installation directory (parent of lib/).
     */
    private static String getRootDirectory() {
        String appDir = getAppDirectory();
        if (appDir != null && appDir.endsWith("lib")) {
            return new File(appDir).getParent();
        }
        return appDir;
    }

    /**
     * Save version to version.properties file after successful update.
     */
    private static void saveVersion(String version, int build) {
        String[] writePaths = {
            getAppDirectory() + File.separator + VERSION_FILE_NAME,
            getRootDirectory() + File.separator + VERSION_FILE_NAME,
            PlatformPaths.getVersionFile().getAbsolutePath()
        };

        for (String wp : writePaths) {
            try {
                Properties props = new Properties();
                props.setProperty("platform.version", version);
                props.setProperty("platform.build", String.valueOf(build));
                try (FileOutputStream fos = new FileOutputStream(wp)) {
                    props.store(fos, "BS Trade Platform Version - Auto-updated");
                }
                System.out.println("✅ Version saved to: " + wp);
                return;
            } catch (Exception e) {
                // try next
            }
        }
        System.err.println("⚠️ Could not save version.properties");
    }

    /**
     * Get the update server base URL.
     * Returns null if no update server is configured (auto-update disabled).
     */
    private static String getUpdateServerUrl() {
        try {
            BrokerConfig config = BrokerConfig.getInstance();
            String url = config.getUpdateServerUrl();

            // No update URL configured — auto-update is disabled
            if (url == null || url.trim().isEmpty()) {
                return null;
            }

            if (url.endsWith("/")) {
                url = url.substring(0, url.length() - 1);
            }
            return url;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Get the version.json URL for this platform.
     */
    private static String getVersionUrl() {
        String base = getUpdateServerUrl();
        if (base == null) return null;
        String platform = getPlatformKey();
        return base + "/update/" + platform + "/version.json";
    }

    /**
     * Get the platform key for update directory.
     */
    private static String getPlatformKey() {
        String os = System.getProperty("os.name", "").toLowerCase();
        if (os.contains("win")) return "win";
        if (os.contains("mac") || os.contains("darwin")) return "mac";
        return "linux";
    }

    // ═══════════════════════════════════════════════════════════════
    // CONSTRUCTOR
    // ═══════════════════════════════════════════════════════════════

    public AutoUpdater() {}

    public AutoUpdater(Stage ownerWindow) {
        this.ownerWindow = ownerWindow;
    }

    /**
     * Set owner window for update dialogs.
     */
    public void setOwnerWindow(Stage owner) {
        this.ownerWindow = owner;
    }

    /**
     * Set HostServices for opening URLs.
     */
    public void setHostServices(HostServices hostServices) {
        this.hostServices = hostServices;
    }

    /**
     * Get current version string (e.g., "2.0.2").
     */
    public static String getCurrentVersion() {
        return currentVersion;
    }

    /**
     * Get current build number.
     */
    public static int getCurrentBuild() {
        return currentBuild;
    }

    /**
     * Reload version from version.properties (useful after external update).
     */
    public static void reloadVersion() {
        loadVersion();
        System.out.println("🔄 Version reloaded: " + currentVersion + " build " + currentBuild);
    }

    /**
     * Load broker_about.properties with cascading search:
     *   1. PlatformPaths.getBrokerAboutFile() — centralized path
     *   2. Root directory (next to JAR's parent)
     *   3. JAR directory (lib/)
     *   4. Working directory (last resort)
     *
     * Returns Properties loaded from the first file found.
     */
    public static Properties loadBrokerAbout() {
        Properties props = new Properties();
        String[] searchPaths = {
            PlatformPaths.getBrokerAboutFile().getAbsolutePath(),
            getRootDirectory() + File.separator + "broker_about.properties",
            getAppDirectory() + File.separator + "broker_about.properties",
            System.getProperty("user.dir") + File.separator + "broker_about.properties"
        };

        for (String path : searchPaths) {
            if (path == null) continue;
            File f = new File(path);
            if (f.exists()) {
                try (FileInputStream fis = new FileInputStream(f)) {
                    props.load(fis);
                    System.out.println("📋 broker_about.properties loaded from: " + path);
                    return props;
                } catch (Exception e) {
                    // continue
                }
            }
        }

        // Fallback: classpath
        try (InputStream in = AutoUpdater.class.getResourceAsStream("/broker_about.properties")) {
            if (in != null) {
                props.load(in);
                System.out.println("📋 broker_about.properties loaded from classpath");
            }
        } catch (Exception e) {
            // no file found, props will be empty
        }

        return props;
    }

    // ═══════════════════════════════════════════════════════════════
    // CHECK FOR UPDATES (background)
    // ═══════════════════════════════════════════════════════════════

    /**
     * Check for updates in background. Non-blocking.
     * If update available, shows dialog on JavaFX thread.
     */
    public void checkForUpdates() {
        // MSIX package: updates come from the Microsoft Store, so the
        // download-and-rewrite-lib/ flow below is not used here.
        if (InstanceProfile.isMsixPackaged()) {
            CompletableFuture.runAsync(() -> {
                if (queryStoreUpdateCount() > 0) {
                    updateAvailable = true;
                    Platform.runLater(this::showStoreUpdateDialog);
                }
            });
            return;
        }

        String versionUrl = getVersionUrl();

        // No update server configured — auto-update disabled
        if (versionUrl == null) {
            System.out.println("ℹ️ Auto-update disabled (broker.update.url not set)");
            return;
        }

        CompletableFuture.runAsync(() -> {
            try {
                System.out.println("🔄 Checking for updates...");

                // Fetch version.json
                Map<String, Object> versionInfo = fetchVersionInfo();
                if (versionInfo == null) {
                    System.out.println("⚠️ Could not reach update server");
                    return;
                }

                String serverVersion = (String) versionInfo.get("version");
                int serverBuild = versionInfo.containsKey("buildNumber")
                    ? ((Number) versionInfo.get("buildNumber")).intValue() : 0;

                System.out.println("   Current: " + currentVersion + " (build " + currentBuild + ")");
                System.out.println("   Latest:  " + serverVersion + " (build " + serverBuild + ")");

                // Compare versions — uses build number as secondary check for same-version patches
                if (isNewerVersion(serverVersion, serverBuild)) {
                    updateAvailable = true;
                    updateInfo = versionInfo;
                    boolean mandatory = versionInfo.containsKey("mandatory") &&
                        (Boolean) versionInfo.get("mandatory");
                    System.out.println("✅ Update available: " + serverVersion);

                    Platform.runLater(() -> showUpdateDialog(versionInfo, mandatory));
                } else {
                    System.out.println("✅ Platform is up to date");
                }
            } catch (Exception e) {
                System.err.println("⚠️ Update check failed: " + e.getMessage());
            }
        });
    }

    /**
     * Check for updates silently (no dialog).
     * Returns true if update is available.
     */
    public boolean checkForUpdatesSilently() {
        if (InstanceProfile.isMsixPackaged()) {
            boolean available = queryStoreUpdateCount() > 0;
            if (available) {
                updateAvailable = true;
            }
            return available;
        }

        String versionUrl = getVersionUrl();

        // No update server configured — auto-update disabled
        if (versionUrl == null) return false;

        try {
            Map<String, Object> versionInfo = fetchVersionInfo();
            if (versionInfo == null) return false;

            String serverVersion = (String) versionInfo.get("version");
            int serverBuild = versionInfo.containsKey("buildNumber")
                ? ((Number) versionInfo.get("buildNumber")).intValue() : 0;

            if (isNewerVersion(serverVersion, serverBuild)) {
                updateAvailable = true;
                updateInfo = versionInfo;
                return true;
            }
        } catch (Exception e) {
            System.err.println("⚠️ Silent update check failed: " + e.getMessage());
        }
        return false;
    }

    /**
     * Check if server version is newer than current.
     * Compares semantic version components (major.minor.patch),
     * then falls back to build number for same-version patches.
     */
    private boolean isNewerVersion(String serverVersion, int serverBuild) {
        if (serverVersion == null) return false;

        int cmp = compareVersions(serverVersion, currentVersion);
        if (cmp > 0) return true;  // server version is higher

        // Same version — compare build numbers
        if (cmp == 0 && serverBuild > currentBuild) return true;

        return false;
    }

    /**
     * Compare two semantic version strings (e.g., "2.0.2" vs "2.0.1").
     * Returns positive if v1 > v2, negative if v1 < v2, 0 if equal.
     */
    private static int compareVersions(String v1, String v2) {
        String[] parts1 = v1.split("\\.");
        String[] parts2 = v2.split("\\.");
        int len = Math.max(parts1.length, parts2.length);

        for (int i = 0; i < len; i++) {
            int n1 = i < parts1.length ? parseIntSafe(parts1[i]) : 0;
            int n2 = i < parts2.length ? parseIntSafe(parts2[i]) : 0;
            if (n1 != n2) return n1 - n2;
        }
        return 0;
    }

    private static int parseIntSafe(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Fetch version.json from update server.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> fetchVersionInfo() {
        String versionUrl = getVersionUrl();
        if (versionUrl == null) return null;

        HttpURLConnection conn = null;
        try {
            URL url = new URL(versionUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setRequestProperty("User-Agent", "BSTrader/" + currentVersion);

            if (conn.getResponseCode() != 200) return null;

            StringBuilder sb = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
            }

            return parseJson(sb.toString());
        } catch (Exception e) {
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    // ═══════════════════════════════════════════════════════════════
    // UI DIALOG
    // ═══════════════════════════════════════════════════════════════

    /**
     * Show update available dialog.
     */
    private void showUpdateDialog(Map<String, Object> info, boolean mandatory) {
        Stage dialog = new Stage();
        dialog.initStyle(StageStyle.DECORATED);
        dialog.initModality(Modality.NONE);
        if (ownerWindow != null) dialog.initOwner(ownerWindow);
        dialog.setTitle("Update Available");
        dialog.setResizable(false);

        VBox content = new VBox(8);
        content.setPadding(new Insets(15));
        content.setStyle("-fx-background-color: #f5f5f5;");

        // Header
        Label title = new Label("🔄 New Update Available!");
        title.setFont(Font.font("System", FontWeight.BOLD, 16));
        title.setTextFill(Color.web("#1a5fb4"));

        // Version info
        String newVersion = (String) info.get("version");
        String releaseDate = (String) info.getOrDefault("releaseDate", "");

        Label version = new Label("Version " + newVersion +
            (releaseDate.isEmpty() ? "" : "  (" + releaseDate + ")"));
        version.setFont(Font.font("System", 13));
        version.setTextFill(Color.web("#333"));

        Label current = new Label("Current version: " + currentVersion);
        current.setFont(Font.font("System", 12));
        current.setTextFill(Color.web("#888"));

        // Changelog
        VBox changes = new VBox(3);
        if (info.get("changelog") instanceof List) {
            List<String> changelog = (List<String>) info.get("changelog");
            Label changesTitle = new Label("What's new:");
            changesTitle.setFont(Font.font("System", FontWeight.BOLD, 12));
            changesTitle.setTextFill(Color.web("#333"));
            changes.getChildren().add(changesTitle);

            for (String change : changelog) {
                Label item = new Label("  • " + change);
                item.setFont(Font.font("System", 12));
                item.setTextFill(Color.web("#555"));
                item.setWrapText(true);
                item.setMaxWidth(370);
                changes.getChildren().add(item);
            }
        }
        ScrollPane changesScroll = new ScrollPane(changes);
        changesScroll.setFitToWidth(true);
        changesScroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        changesScroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        changesScroll.setStyle("-fx-background: transparent; -fx-background-color: transparent; -fx-border-color: transparent; -fx-padding: 0;");

        // File size
        long fileSize = info.containsKey("fileSize") ?
            ((Number) info.get("fileSize")).longValue() : 0;
        String sizeStr = fileSize > 0 ? formatBytes(fileSize) : "";

        // Progress bar (hidden initially)
        ProgressBar progressBar = new ProgressBar(0);
        progressBar.setPrefWidth(350);
        progressBar.setVisible(false);
        progressBar.setManaged(false);

        Label progressLabel = new Label();
        progressLabel.setFont(Font.font("System", 11));
        progressLabel.setTextFill(Color.web("#666"));
        progressLabel.setVisible(false);
        progressLabel.setManaged(false);

        // Buttons
        Button btnDownload = new Button(PlatformPaths.IS_WINDOWS ? "Update Now" : "Open Download Page");
        btnDownload.setStyle("-fx-background-color: #1a5fb4; -fx-text-fill: white; -fx-font-size: 13px; -fx-padding: 8 20; -fx-cursor: hand;");

        Button btnLater = new Button(mandatory ? "Exit" : "Later");
        btnLater.setStyle("-fx-background-color: transparent; -fx-text-fill: #555; -fx-font-size: 12px; -fx-padding: 8 15; -fx-cursor: hand;");

        HBox buttons = new HBox(10);
        buttons.setAlignment(Pos.CENTER_RIGHT);
        // Mandatory updates show Exit in place of Later.
        buttons.getChildren().addAll(btnLater, btnDownload);

        // Store download URL
        String downloadUrl = (String) info.get("downloadUrl");
        String sha256 = (String) info.get("sha256");

        // ── Button actions ──

        btnLater.setOnAction(e -> {
            if (mandatory) {
                prepareRestart();
                Platform.exit();
                System.exit(0);
            } else {
                dialog.close();
            }
        });

        btnDownload.setOnAction(e -> {
            if (PlatformPaths.IS_WINDOWS) {
                // Windows: Download JAR and apply automatically
                btnDownload.setDisable(true);
                btnLater.setDisable(true);
                progressBar.setVisible(true);
                progressBar.setManaged(true);
                progressLabel.setVisible(true);
                progressLabel.setManaged(true);

                downloadUpdate(downloadUrl, sha256, fileSize, progressBar, progressLabel, btnDownload, btnLater, dialog);
            } else {
                // Linux/macOS: Open download URL in browser (with proper GUI alert)
                String url = downloadUrl;
                if (url == null || url.isEmpty()) {
                    try {
                        BrokerConfig config = BrokerConfig.getInstance();
                        url = config.getBrokerWebsite();
                    } catch (Exception ignored) {}
                }
                if (url != null && !url.isEmpty()) {
                    openUrl(url);
                }

                Alert infoAlert = new Alert(Alert.AlertType.INFORMATION);
                infoAlert.setTitle("Download Update");
                infoAlert.setHeaderText("Update Download");
                if (PlatformPaths.IS_MAC) {
                    infoAlert.setContentText(
                        "The new version download page has opened in your browser.\n\n" +
                        "1. Download the new .dmg installer\n" +
                        "2. Open the .dmg file\n" +
                        "3. Drag BS Trader to your Applications folder, replacing the old version\n" +
                        "4. Re-launch BS Trader");
                } else {
                    infoAlert.setContentText(
                        "The new version download page has opened in your browser.\n\n" +
                        "Download and install the new package, then re-launch BS Trader.");
                }
                infoAlert.showAndWait();
                dialog.close();
            }
        });

        // ── Assemble ──

        content.getChildren().addAll(title, version, current);
        if (!sizeStr.isEmpty()) {
            Label sizeLabel = new Label("Size: " + sizeStr);
            sizeLabel.setFont(Font.font("System", 11));
            sizeLabel.setTextFill(Color.web("#888"));
            content.getChildren().add(sizeLabel);
        }
        if (!changes.getChildren().isEmpty()) {
            content.getChildren().add(changesScroll);
        }
        content.getChildren().addAll(progressBar, progressLabel, buttons);

        Scene scene = new Scene(content, 400, 320);
        dialog.setScene(scene);
        dialog.show();
    }

    // ═══════════════════════════════════════════════════════════════
    // MICROSOFT STORE UPDATES (MSIX package only)
    // ═══════════════════════════════════════════════════════════════

    /** BS Trader's Microsoft Store product id. */
    private static final String STORE_PRODUCT_ID = "YOUR_STORE_PRODUCT_ID";

    /** Deadline for the Store query process. */
    private static final int STORE_CHECK_TIMEOUT_SECONDS = 90;

    /**
     * Ask the Store whether updates for this package are available.
     *
     * Runs a PowerShell script that calls
     * StoreContext.GetAppAndOptionalStorePackageUpdatesAsync() and prints
     * either "STORE_UPDATES=n" or "ERROR=message".
     *
     * @return number of updates ready, -1 on failure
     */
    private static int queryStoreUpdateCount() {
        // Encoded command: no quoting pitfalls across Java/OS boundary.
        String script =
            "$ErrorActionPreference = 'Stop'\n"
            + "try {\n"
            + "  Add-Type -AssemblyName System.Runtime.WindowsRuntime\n"
            + "  $null = [Windows.Services.Store.StoreContext, Windows.Services.Store, ContentType=WindowsRuntime]\n"
            + "  $asTask = [System.WindowsRuntimeSystemExtensions].GetMethods() | Where-Object { $_.Name -eq 'AsTask' -and $_.IsGenericMethod -and $_.GetParameters().Count -eq 1 -and $_.GetParameters()[0].ParameterType.Name -eq 'IAsyncOperation`1' } | Select-Object -First 1\n"
            + "  $ctx = [Windows.Services.Store.StoreContext]::GetDefault()\n"
            + "  $op = $ctx.GetAppAndOptionalStorePackageUpdatesAsync()\n"
            + "  $task = $asTask.MakeGenericMethod([System.Collections.Generic.IReadOnlyList[Windows.Services.Store.StorePackageUpdate]]).Invoke($null, @($op))\n"
            + "  if (-not $task.Wait(60000)) { Write-Output 'ERROR=timeout'; exit 0 }\n"
            + "  $n = 0\n"
            + "  if ($null -ne $task.Result) { foreach ($u in $task.Result) { $n++ } }\n"
            + "  Write-Output ('STORE_UPDATES=' + $n)\n"
            + "} catch {\n"
            + "  Write-Output ('ERROR=' + $_.Exception.GetBaseException().Message)\n"
            + "}\n";
        String encoded = Base64.getEncoder()
            .encodeToString(script.getBytes(StandardCharsets.UTF_16LE));

        Process proc = null;
        try {
            ProcessBuilder pb = new ProcessBuilder(
                "powershell.exe", "-NoProfile", "-NonInteractive",
                "-ExecutionPolicy", "Bypass", "-WindowStyle", "Hidden",
                "-EncodedCommand", encoded);
            pb.redirectErrorStream(true);
            proc = pb.start();

            // Drain on a helper thread so a full pipe can never stall the child.
            StringBuilder out = new StringBuilder();
            Process p = proc;
            Thread drain = new Thread(() -> {
                try (BufferedReader r = new BufferedReader(
                        new InputStreamReader(p.getInputStream(),
                                StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = r.readLine()) != null) {
                        synchronized (out) { out.append(line).append('\n'); }
                    }
                } catch (IOException ignored) {
                    // Pipe torn down on timeout/crash — the caller treats it as failure.
                }
            }, "store-update-check");
            drain.setDaemon(true);
            drain.start();

            if (!proc.waitFor(STORE_CHECK_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                proc.destroyForcibly();
                StartupLog.log(
                    "Store update check: timed out after " + STORE_CHECK_TIMEOUT_SECONDS + " s");
                return -1;
            }
            drain.join(2000);

            String text;
            synchronized (out) { text = out.toString(); }
            for (String line : text.split("\\r?\\n")) {
                line = line.trim();
                if (line.startsWith("STORE_UPDATES=")) {
                    int updates = parseIntSafe(line.substring("STORE_UPDATES=".length()));
                    StartupLog.log(
                        "Store update check: " + updates + (updates > 0 ? " update(s) ready" : " - up to date")
                        + " (current " + currentVersion + ")");
                    return updates;
                }
                if (line.startsWith("ERROR=")) {
                    StartupLog.log(
                        "Store update check: Store answered " + line.substring("ERROR=".length()));
                    return -1;
                }
            }
            String detail = text.trim();
            if (detail.length() > 300) detail = detail.substring(0, 300);
            StartupLog.log(
                "Store update check: no result line (exit " + proc.exitValue() + ") " + detail);
            return -1;
        } catch (Throwable t) {
            if (proc != null) proc.destroyForcibly();
            StartupLog.log("Store update check FAILED: " + t);
            return -1;
        }
    }

    /**
     * "Update available" dialog for the MSIX build: the Microsoft Store
     * installs updates, so we only point the user there.
     */
    private void showStoreUpdateDialog() {
        Stage dialog = new Stage();
        dialog.initStyle(StageStyle.DECORATED);
        dialog.initModality(Modality.NONE);
        if (ownerWindow != null) dialog.initOwner(ownerWindow);
        dialog.setTitle("Update Available");
        dialog.setResizable(false);

        VBox content = new VBox(8);
        content.setPadding(new Insets(15));
        content.setStyle("-fx-background-color: #f5f5f5;");

        Label title = new Label("🔄 New Update Available!");
        title.setFont(Font.font("System", FontWeight.BOLD, 16));
        title.setTextFill(Color.web("#1a5fb4"));

        Label info = new Label("A new version of BS Trader is ready in the Microsoft Store.");
        info.setFont(Font.font("System", 13));
        info.setTextFill(Color.web("#333"));
        info.setWrapText(true);
        info.setMaxWidth(370);

        Label current = new Label("Current version: " + currentVersion);
        current.setFont(Font.font("System", 12));
        current.setTextFill(Color.web("#888"));

        Label note = new Label("Your platforms, accounts, charts and robots are kept.\n"
                             + "The Store may ask you to close BS Trader to finish the update.");
        note.setFont(Font.font("System", 12));
        note.setTextFill(Color.web("#555"));
        note.setWrapText(true);
        note.setMaxWidth(370);

        Button btnStore = new Button("Update in Microsoft Store");
        btnStore.setStyle("-fx-background-color: #1a5fb4; -fx-text-fill: white; -fx-font-size: 13px; -fx-padding: 8 20; -fx-cursor: hand;");

        Button btnLater = new Button("Later");
        btnLater.setStyle("-fx-background-color: transparent; -fx-text-fill: #555; -fx-font-size: 12px; -fx-padding: 8 15; -fx-cursor: hand;");

        HBox buttons = new HBox(10);
        buttons.setAlignment(Pos.CENTER_RIGHT);
        buttons.getChildren().addAll(btnLater, btnStore);

        btnLater.setOnAction(e -> dialog.close());
        btnStore.setOnAction(e -> {
            openStorePage();
            dialog.close();
        });

        content.getChildren().addAll(title, info, current, note, buttons);
        dialog.setScene(new Scene(content, 400, 220));
        dialog.show();
    }

    /**
     * Opens BS Trader's Microsoft Store page by passing the
     * ms-windows-store URI to explorer.exe.
     */
    private static void openStorePage() {
        String uri = "ms-windows-store://pdp/?productid=" + STORE_PRODUCT_ID;
        try {
            new ProcessBuilder("explorer.exe", uri).start();
            StartupLog.log("Store update: opened " + uri);
        } catch (Throwable t) {
            StartupLog.log("Store update: could not open the Store page: " + t);
        }
    }

    /**
     * Download the update JAR and verify integrity.
     *
     * Steps:
     *   1. Download new JAR (*.jar.update)
     *   2. Verify SHA-256 of new JAR against version.json (if given)
     *   3. Prepare data/integrity.bin.update with the new hash (if integrity.bin exists)
     *   4. Write a bat script that copies both files into place and cleans up
     */
    private void downloadUpdate(String downloadUrl, String expectedSha256,
                                 long fileSize, ProgressBar progressBar,
                                 Label progressLabel, Button btnDownload,
                                 Button btnLater, Stage dialog) {
        CompletableFuture.runAsync(() -> {
            HttpURLConnection conn = null;
            try {
                // Determine target path based on installation mode
                Path appRoot = getAppRootPath();
                String jarFileName = "bs-trade-1.0-SNAPSHOT.jar";

                // Check if running from installed lib/ directory
                Path libDir = appRoot.resolve("lib");
                Path targetJar;

                if (Files.exists(libDir) && Files.isDirectory(libDir)) {
                    // Installed mode — JAR in lib/ folder
                    targetJar = libDir.resolve(jarFileName);
                    if (!Files.exists(targetJar)) {
                        // Try to find any bs-trade jar in lib/
                        File[] jarFiles = libDir.toFile().listFiles(
                            (dir, name) -> name.startsWith("bs-trade") && name.endsWith(".jar"));
                        if (jarFiles != null && jarFiles.length > 0) {
                            targetJar = jarFiles[0].toPath();
                            jarFileName = targetJar.getFileName().toString();
                        }
                    }
                    System.out.println("📂 Install mode: replacing JAR in lib/ folder");
                } else {
                    // Portable/dev mode — JAR next to launcher
                    targetJar = appRoot.resolve(jarFileName);
                    System.out.println("📂 Dev/portable mode: replacing JAR in app directory");
                }

                Path tempFile = targetJar.getParent().resolve(jarFileName + ".update");
                System.out.println("📥 Downloading update from: " + downloadUrl);
                System.out.println("   Target JAR: " + targetJar);

                URL url = new URL(downloadUrl);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
                conn.setReadTimeout(30000);
                conn.setRequestProperty("User-Agent", "BSTrader/" + currentVersion);

                int httpCode = conn.getResponseCode();
                if (httpCode != 200) {
                    throw new IOException("Server returned HTTP " + httpCode);
                }

                long totalBytes = conn.getContentLengthLong();
                long downloadedBytes = 0;

                // Download JAR file
                try (InputStream in = conn.getInputStream();
                     OutputStream out = new FileOutputStream(tempFile.toFile())) {

                    byte[] buffer = new byte[BUFFER_SIZE];
                    int bytesRead;
                    long lastUpdateTime = 0;

                    while ((bytesRead = in.read(buffer)) != -1) {
                        out.write(buffer, 0, bytesRead);
                        downloadedBytes += bytesRead;

                        // Update progress bar every 100ms
                        long now = System.currentTimeMillis();
                        if (now - lastUpdateTime > 100) {
                            lastUpdateTime = now;
                            final double progress = totalBytes > 0 ?
                                (double) downloadedBytes / totalBytes : -1;
                            final String progressText = formatBytes(downloadedBytes) +
                                (totalBytes > 0 ? " / " + formatBytes(totalBytes) : "");

                            Platform.runLater(() -> {
                                progressBar.setProgress(progress);
                                progressLabel.setText("Downloading... " + progressText);
                            });
                        }
                    }
                }

                System.out.println("✅ Download complete: " + formatBytes(downloadedBytes));

                // Verify SHA-256
                String computedSha256;
                if (expectedSha256 != null && !expectedSha256.isEmpty()) {
                    Platform.runLater(() -> progressLabel.setText("Verifying integrity..."));
                    computedSha256 = computeSha256(tempFile.toFile());

                    if (!expectedSha256.equalsIgnoreCase(computedSha256)) {
                        Files.deleteIfExists(tempFile);
                        throw new IOException("Hash mismatch! Expected: " +
                            expectedSha256 + " Got: " + computedSha256);
                    }
                    System.out.println("✅ Hash verified");
                    computedSha256 = computedSha256.toLowerCase();
                } else {
                    // No expected hash from server — still compute actual hash for TamperGuard
                    computedSha256 = computeSha256(tempFile.toFile()).toLowerCase();
                }

                // ── TamperGuard: prepare integrity.bin.update with new hash ──
                Platform.runLater(() -> progressLabel.setText("Refreshing integrity manifest..."));
                Path integrityBin = appRoot.resolve("data").resolve("integrity.bin");
                Path integrityBinUpdate = null;
                if (Files.exists(integrityBin)) {
                    try {
                        // Load current manifest
                        Properties props = new Properties();
                        try (InputStream in = Files.newInputStream(integrityBin)) {
                            props.load(in);
                        }
                        // Replace hash for this JAR with the one we just computed
                        props.setProperty(jarFileName, computedSha256);

                        // Rewrite with header
                        StringBuilder sb = new StringBuilder();
                        sb.append("# BS Trader Integrity Manifest\n");
                        sb.append("# Refreshed by AutoUpdater V3 on ").append(new Date()).append("\n");
                        sb.append("# Entry refreshed: ").append(jarFileName).append("\n");
                        sb.append("# JAR count:       ").append(props.size()).append("\n");
                        sb.append("#\n");
                        sb.append("# DO NOT EDIT. TamperGuard will SelfDestruct on any modification.\n");
                        sb.append("#\n");

                        List<String> keys = new ArrayList<>(props.stringPropertyNames());
                        keys.sort(String.CASE_INSENSITIVE_ORDER);
                        for (String key : keys) {
                            sb.append(key).append("=").append(props.getProperty(key)).append("\n");
                        }

                        integrityBinUpdate = integrityBin.getParent().resolve("integrity.bin.update");
                        Files.writeString(integrityBinUpdate, sb.toString());
                        System.out.println("✅ integrity.bin.update prepared (next start will pass TamperGuard)");
                    } catch (Exception e) {
                        // Clean up and abort the update
                        Files.deleteIfExists(tempFile);
                        if (integrityBinUpdate != null) Files.deleteIfExists(integrityBinUpdate);
                        throw new IOException("Failed to refresh integrity.bin: " + e.getMessage(), e);
                    }
                } else {
                    System.out.println("⚠️ data/integrity.bin not present — assuming TamperGuard is disabled in this install");
                }

                // Prepare final filenames for script
                final Path finalIntegrityBin = integrityBin;
                final Path finalIntegrityBinUpdate = integrityBinUpdate;
                final Path finalTargetJar = targetJar;
                final String finalJarFileName = jarFileName;

                // Prepare update script
                Platform.runLater(() -> progressLabel.setText("Preparing update..."));

                Path updateScript = finalTargetJar.getParent().resolve("_apply_update.bat");
                Path launcherVbs = getAppRootPath().resolve("BSTrader.vbs");

                StringBuilder script = new StringBuilder();
                script.append("@echo off\r\n");
                script.append("echo Applying BS Trade Platform update...\r\n");
                script.append("echo Waiting for platform to close...\r\n");
                script.append("timeout /t 3 /nobreak > nul\r\n");
                script.append("echo Replacing files...\r\n");
                script.append(":retry\r\n");

                // 1. Replace the JAR
                script.append("copy /Y \"").append(tempFile.toAbsolutePath())
                      .append("\" \"").append(finalTargetJar.toAbsolutePath()).append("\" > nul 2>&1\r\n");
                script.append("if errorlevel 1 (\r\n");
                script.append("  echo File still locked, waiting...\r\n");
                script.append("  timeout /t 2 /nobreak > nul\r\n");
                script.append("  goto retry\r\n");
                script.append(")\r\n");

                // 2. Replace integrity.bin with the refreshed manifest
                if (finalIntegrityBinUpdate != null) {
                    script.append("echo Refreshing integrity manifest...\r\n");
                    script.append("copy /Y \"").append(finalIntegrityBinUpdate.toAbsolutePath())
                          .append("\" \"").append(finalIntegrityBin.toAbsolutePath()).append("\" > nul 2>&1\r\n");
                    script.append("del \"").append(finalIntegrityBinUpdate.toAbsolutePath()).append("\" > nul 2>&1\r\n");
                }

                script.append("del \"").append(tempFile.toAbsolutePath()).append("\" > nul 2>&1\r\n");
                script.append("echo Update applied successfully!\r\n");

                if (Files.exists(launcherVbs)) {
                    script.append("echo Restarting platform...\r\n");
                    script.append("explorer.exe \"").append(launcherVbs.toAbsolutePath()).append("\"\r\n");
                }

                script.append("del \"%~f0\" > nul 2>&1\r\n");

                Files.writeString(updateScript, script.toString());

                // New version; saved to the version file when the update script is launched
                String newVersion = (String) updateInfo.get("version");
                int newBuild = updateInfo.containsKey("buildNumber") ?
                    ((Number) updateInfo.get("buildNumber")).intValue() : 0;

                Platform.runLater(() -> {
                    progressBar.setProgress(1.0);
                    progressLabel.setText("✅ Download complete! Click Restart to apply.");
                    btnDownload.setText("Restart & Apply");
                    btnDownload.setDisable(false);
                    btnDownload.setStyle("-fx-background-color: #4CAF50; -fx-text-fill: white; -fx-font-size: 13px; -fx-padding: 8 20; -fx-cursor: hand;");

                    btnDownload.setOnAction(ev -> {
                        try {
                            // Create a small VBS to launch the bat hidden
                            Path hiddenLauncher = updateScript.getParent().resolve("_run_hidden.vbs");
                            String vbsContent =
                                "Set WshShell = CreateObject(\"WScript.Shell\")\r\n" +
                                "WshShell.Run chr(34) & \"" +
                                updateScript.toAbsolutePath().toString().replace("\\", "\\") +
                                "\" & chr(34), 0, False\r\n";
                            Files.writeString(hiddenLauncher, vbsContent);

                            ProcessBuilder pb = new ProcessBuilder(
                                "wscript.exe",
                                hiddenLauncher.toAbsolutePath().toString());
                            pb.directory(updateScript.getParent().toFile());
                            pb.start();
                            System.out.println("✅ Update script launched");
                            if (newVersion != null) {
                                saveVersion(newVersion, newBuild);
                                // Also update broker_about.properties for consistency
                                updateBrokerAbout(newVersion, newBuild);
                            }
                        } catch (Exception ex) {
                            System.err.println("❌ Could not launch update script: " + ex.getMessage());
                        }

                        prepareRestart();
                        Platform.exit();
                        System.exit(0);
                    });

                    btnLater.setText("Later");
                    btnLater.setDisable(false);
                    btnLater.setOnAction(e -> dialog.close());
                });

            } catch (Exception e) {
                System.err.println("❌ Update failed: " + e.getMessage());
                e.printStackTrace();

                Platform.runLater(() -> {
                    progressBar.setProgress(0);
                    progressLabel.setText("❌ Update failed: " + e.getMessage());
                    progressLabel.setTextFill(Color.RED);
                    btnDownload.setText("Retry");
                    btnDownload.setDisable(false);
                    btnLater.setDisable(false);
                });
            } finally {
                if (conn != null) conn.disconnect();
            }
        });
    }

    // ═══════════════════════════════════════════════════════════════
    // LINUX/MACOS — OPEN DOWNLOAD URL IN BROWSER
    // ═══════════════════════════════════════════════════════════════

    /**
     * Open a URL in the default browser.
     * Uses JavaFX HostServices when set, otherwise an OS-specific command.
     */
    private void openUrl(String urlStr) {
        // Try JavaFX HostServices first
        if (hostServices != null) {
            try {
                hostServices.showDocument(urlStr);
                return;
            } catch (Exception e) {
                // HostServices failed, try fallback
            }
        }

        // Fallback: OS-specific browser launch
        try {
            if (PlatformPaths.IS_MAC) {
                Runtime.getRuntime().exec(new String[]{"open", urlStr});
            } else if (PlatformPaths.IS_WINDOWS) {
                Runtime.getRuntime().exec(new String[]{"rundll32", "url.dll,FileProtocolHandler", urlStr});
            } else {
                Runtime.getRuntime().exec(new String[]{"xdg-open", urlStr});
            }
        } catch (Exception e) {
            System.err.println("❌ Could not open browser: " + e.getMessage());
        }
    }

    /**
     * Update broker_about.properties with the new version after successful update.
     * Searches ALL possible locations where broker_about.properties could be:
     *   1. PlatformPaths.getBrokerAboutFile() — centralized path
     *   2. Root directory (parent of lib/)
     *   3. JAR directory (lib/)
     *   4. Working directory (last resort)
     * If none found, creates it at the first writable of locations 1–3.
     */
    private static void updateBrokerAbout(String newVersion, int newBuild) {
        String[] searchPaths = {
            PlatformPaths.getBrokerAboutFile().getAbsolutePath(),
            getRootDirectory() + File.separator + "broker_about.properties",
            getAppDirectory() + File.separator + "broker_about.properties",
            System.getProperty("user.dir") + File.separator + "broker_about.properties"
        };

        boolean updated = false;
        for (String path : searchPaths) {
            if (path == null) continue;
            File f = new File(path);
            if (f.exists()) {
                try {
                    Properties props = new Properties();
                    try (FileInputStream fis = new FileInputStream(f)) {
                        props.load(fis);
                    }
                    props.setProperty("platform.version", newVersion);
                    props.setProperty("platform.build", String.valueOf(newBuild));
                    try (FileOutputStream fos = new FileOutputStream(f)) {
                        props.store(fos, "Updated by AutoUpdater");
                    }
                    System.out.println("✅ broker_about.properties updated at: " + path);
                    updated = true;
                } catch (Exception e) {
                    System.err.println("⚠️ Could not update " + path + ": " + e.getMessage());
                }
            }
        }

        // If no file found anywhere — create it in the most logical location
        if (!updated) {
            // First try to load defaults from classpath
            Properties props = new Properties();
            try (InputStream in = AutoUpdater.class.getResourceAsStream("/broker_about.properties")) {
                if (in != null) props.load(in);
            } catch (Exception e) { /* ignore */ }

            props.setProperty("platform.version", newVersion);
            props.setProperty("platform.build", String.valueOf(newBuild));

            // Try to write in order of preference
            String[] writePaths = {
                PlatformPaths.getBrokerAboutFile().getAbsolutePath(),
                getRootDirectory() + File.separator + "broker_about.properties",
                getAppDirectory() + File.separator + "broker_about.properties"
            };
            for (String wp : writePaths) {
                try {
                    try (FileOutputStream fos = new FileOutputStream(wp)) {
                        props.store(fos, "Created by AutoUpdater");
                    }
                    System.out.println("✅ broker_about.properties CREATED at: " + wp);
                    updated = true;
                    break;
                } catch (Exception e) {
                    // try next
                }
            }
            if (!updated) {
                System.err.println("⚠️ Could not create broker_about.properties anywhere");
            }
        }
    }

    /**
     * Get the application root directory path (parent of lib/, or JAR's parent).
     */
    private Path getAppRootPath() {
        try {
            String jarPath = getJarPath();
            if (jarPath != null) {
                Path jarDir = Paths.get(jarPath).getParent();
                // If JAR is in lib/, go up one more level
                if (!jarDir.getFileName().toString().equalsIgnoreCase("lib")) {
                    return jarDir;
                }
                return jarDir.getParent();
            }
        } catch (Exception e) { /* fallback */ }

        return Paths.get(System.getProperty("user.dir"));
    }

    /**
     * Get the path to the running JAR file.
     * @return Absolute path to JAR ending in .jar, or null if not running from JAR
     */
    private String getJarPath() {
        try {
            String path = AutoUpdater.class.getProtectionDomain().getCodeSource()
                .getLocation().toURI().getPath();
            if (PlatformPaths.IS_WINDOWS && path.startsWith("/")) path = path.substring(1);

            // Only return path if running from a .jar file
            if (path.endsWith(".jar")) {
                return path;
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    // ═══════════════════════════════════════════════════════════════
    // SHA-256 & HELPERS
    // ═══════════════════════════════════════════════════════════════

    /**
     * Compute SHA-256 hash of a file.
     */
    private static String computeSha256(File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int bytesRead;
            while ((bytesRead = in.read(buffer)) != -1) {
                digest.update(buffer, 0, bytesRead);
            }
        }
        byte[] hash = digest.digest();
        StringBuilder hex = new StringBuilder();
        for (byte b : hash) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /**
     * Format bytes to human-readable string.
     */
    private static String formatBytes(long bytes) {
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format("%.1f KB", bytes / 1024.0);
        if (bytes < 1024 * 1024 * 1024) return String.format("%.1f MB", bytes / (1024.0 * 1024));
        return String.format("%.2f GB", bytes / (1024.0 * 1024 * 1024));
    }

    /**
     * Simple JSON parser (no external dependency).
     * Handles string, number, boolean, and string arrays.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> parseJson(String json) {
        Map<String, Object> map = new LinkedHashMap<>();
        json = json.trim();
        if (json.startsWith("{")) json = json.substring(1);
        if (json.endsWith("}")) json = json.substring(0, json.length() - 1);

        int i = 0;
        while (i < json.length()) {
            // Find key
            int ks = json.indexOf('"', i);
            if (ks < 0) break;
            int ke = json.indexOf('"', ks + 1);
            if (ke < 0) break;
            String key = json.substring(ks + 1, ke);

            // Find colon
            int colon = json.indexOf(':', ke + 1);
            if (colon < 0) break;

            // Skip whitespace
            int vs = colon + 1;
            while (vs < json.length() && json.charAt(vs) == ' ') vs++;
            if (vs >= json.length()) break;

            char first = json.charAt(vs);
            Object value;

            if (first == '"') {
                // String value
                int ve = findStringEnd(json, vs + 1);
                if (ve < 0) break;
                value = unescapeJson(json.substring(vs + 1, ve));
                i = ve + 1;
            } else if (first == '[') {
                // Array value
                int ae = findArrayEnd(json, vs + 1);
                if (ae < 0) break;
                String arrStr = json.substring(vs + 1, ae).trim();
                List<String> items = new ArrayList<>();
                if (!arrStr.isEmpty()) {
                    int pos = 0;
                    while (pos < arrStr.length()) {
                        int s = arrStr.indexOf('"', pos);
                        if (s < 0) break;
                        int e = findStringEnd(arrStr, s + 1);
                        if (e < 0) break;
                        items.add(unescapeJson(arrStr.substring(s + 1, e)));
                        pos = e + 1;
                    }
                }
                value = items;
                i = ae + 1;
            } else if (first == 't' || first == 'f') {
                // Boolean
                if (json.startsWith("true", vs)) {
                    value = true;
                    i = vs + 4;
                } else {
                    value = false;
                    i = vs + 5;
                }
            } else if (first == '-' || Character.isDigit(first)) {
                // Number
                int ne = vs + 1;
                boolean isFloat = false;
                while (ne < json.length() && (Character.isDigit(json.charAt(ne)) || json.charAt(ne) == '.' || json.charAt(ne) == '-')) {
                    if (json.charAt(ne) == '.') isFloat = true;
                    ne++;
                }
                String numStr = json.substring(vs, ne).trim();
                if (isFloat) {
                    value = Double.parseDouble(numStr);
                } else {
                    value = Long.parseLong(numStr);
                }
                i = ne;
            } else {
                i = vs + 1;
                continue;
            }

            map.put(key, value);

            // Move past comma
            while (i < json.length() && (json.charAt(i) == ',' || json.charAt(i) == ' ' || json.charAt(i) == '\n' || json.charAt(i) == '\r')) {
                i++;
            }
        }

        return map;
    }

    /** Index of the closing unescaped quote of a JSON string, or -1 */
    private static int findStringEnd(String s, int from) {
        for (int k = from; k < s.length(); k++) {
            char c = s.charAt(k);
            if (c == '\\') {
                k++;
            } else if (c == '"') {
                return k;
            }
        }
        return -1;
    }

    /** Index of the ']' closing an array, skipping quoted strings, or -1 */
    private static int findArrayEnd(String s, int from) {
        for (int k = from; k < s.length(); k++) {
            char c = s.charAt(k);
            if (c == '"') {
                k = findStringEnd(s, k + 1);
                if (k < 0) return -1;
            } else if (c == ']') {
                return k;
            }
        }
        return -1;
    }

    /** Resolve simple JSON escape sequences in a string value */
    private static String unescapeJson(String s) {
        StringBuilder sb = new StringBuilder();
        for (int k = 0; k < s.length(); k++) {
            char c = s.charAt(k);
            if (c == '\\' && k + 1 < s.length()) {
                char n = s.charAt(++k);
                switch (n) {
                    case 'n': sb.append('\n'); break;
                    case 't': sb.append('\t'); break;
                    case 'r': sb.append('\r'); break;
                    default: sb.append(n);
                }
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    // ═══════════════════════════════════════════════════════════════
    // SESSION SAVE + CLEAN SHUTDOWN — before any restart or exit
    // ═══════════════════════════════════════════════════════════════

    /**
     * Save session and shut down the BSL engine.
     * Called before platform restart for auto-updates and on mandatory-update exit.
     *
     * ORDER:
     * 1. Save session for the update restart
     * 2. shutdownWithoutDeinit() — stops the engine without calling
     *    BSL deinit() callbacks.
     */
    private void prepareRestart() {
        // Step 1: Save session
        try {
            MainController mc = MainController.getInstance();
            if (mc != null) {
                System.out.println("Saving session before update restart...");
                mc.saveSessionForUpdateRestart();
            } else {
                System.err.println("MainController instance null - cannot save session before restart");
            }
        } catch (Throwable e) {
            System.err.println("Session save before restart failed: " + e.getMessage());
        }

        // Step 2: Shutdown WITHOUT deinit
        try {
            BSLEngine.getInstance().shutdownWithoutDeinit();
        } catch (Throwable e) {
            System.err.println("BSLEngine safe shutdown before restart failed: " + e.getMessage());
        }
    }
}
