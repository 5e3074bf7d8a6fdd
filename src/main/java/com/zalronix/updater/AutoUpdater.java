package com.zalronix.updater;

import com.zalronix.bsl.runtime.BSLEngine;
import com.zalronix.broker.BrokerConfig;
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
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;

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
 * AutoUpdater V3 - Single JAR Update System
 * ============================================
 *
 * Version comes from version.properties on disk.
 * Update downloads a new JAR and replaces it via external updater script.
 *
 * Server Endpoint:
 *   GET {updateUrl}/update/{platform}/version.json
 *
 * version.json format:
 * {
 *   "version": "1.5.0",
 *   "buildNumber": 10,
 *   "releaseDate": "...",
 *   "changelog": ["..."],
 *   "downloadUrl": "...",
 *   "mandatory": false,
 *   "sha256": "abc123...",
 *   "fileSize": 123456789
 * }
 *
 * Dependencies:
 *   - JavaFX (dialog UI)
 *   - BrokerConfig (broker.update.url)
 *   - No external JSON library needed (simple parser included)
 */
public class AutoUpdater {

    private static String currentVersion = "1.0.0";
    private static int currentBuild = 1;

    // Version properties file name (on disk, NOT inside JAR)
    private static final String VERSION_FILE = "version.properties";

    // HTTP timeouts (ms)
    private static final int CONNECT_TIMEOUT_MS = 5000;
    private static final int READ_TIMEOUT_MS = 10000;
    private static final int BUFFER_SIZE = 65536; // 64KB download buffer

    // Dialog owner
    private Stage ownerWindow;
    private HostServices hostServices;

    // State
    private boolean updateReady = false;
    private Map<String, Object> pendingUpdate = null;

    // ================================================================
    // INITIALIZATION
    // ================================================================

    static {
        loadVersionProperties();
    }

    /**
     * Load version from version.properties file on disk.
     * Search order:
     *   1. Next to JAR
     *   2. In install root (parent of lib/)
     *   3. In working directory (development)
     *   4. Platform version file
     *   5. In classpath root (fallback)
     */
    private static void loadVersionProperties() {
        Properties props = new Properties();
        boolean loaded = false;

        // 1. Try next to JAR (např. /path/to/ZalroNix.app/Contents/MacOS/)
        for (String candidate : new String[]{
                getAppBaseDir() + File.separator + VERSION_FILE,
                // 2. Try install root (protože JAR je v lib/, root je o úroveň výš)
                getInstallRoot() + File.separator + VERSION_FILE,
                // 3. Try working directory (development / IDE)
                System.getProperty("user.dir") + File.separator + VERSION_FILE,
                // 4. Try platform-appropriate file
                PlatformPaths.getVersionFile().getAbsolutePath()
        }) {
            if (candidate != null) {
                File f = new File(candidate);
                if (f.exists()) {
                    try (FileInputStream fis = new FileInputStream(f)) {
                        props.load(fis);
                        loaded = true;
                        System.out.println("📋 Version loaded from: " + f.getAbsolutePath());
                        break;
                    } catch (Exception e) {
                        // Try next
                    }
                }
            }
        }

        // 5. Try classpath
        if (!loaded) {
            try (InputStream is = AutoUpdater.class.getResourceAsStream("/" + VERSION_FILE)) {
                if (is != null) {
                    props.load(is);
                    loaded = true;
                    System.out.println("📋 Version loaded from classpath");
                }
            } catch (Exception e) {
                // Ignore
            }
        }

        if (loaded) {
            currentVersion = props.getProperty("platform.version", currentVersion);
            try {
                currentBuild = Integer.parseInt(props.getProperty("platform.build",
                        String.valueOf(currentBuild)));
            } catch (NumberFormatException e) {
                // Keep default
            }
            System.out.println("📋 Current version: " + currentVersion + " build " + currentBuild);
        } else {
            System.out.println("⚠️ No version.properties found — using default: "
                    + currentVersion + " build " + currentBuild);
        }
    }

    /** Directory containing the running JAR (or classes directory) */
    private static String getAppBaseDir() {
        try {
            String path = AutoUpdater.class.getProtectionDomain()
                    .getCodeSource().getLocation().toURI().getPath();
            if (PlatformPaths.IS_WINDOWS && path.startsWith("/")) {
                path = path.substring(1);
            }
            return new File(path).getParent();
        } catch (Exception e) {
            return System.getProperty("user.dir");
        }
    }

    /**
     * Get install root directory.
     * If JAR is in lib/ folder, root is parent of lib/.
     * Otherwise, root is same as JAR dir.
     */
    private static String getInstallRoot() {
        String jarDir = getAppBaseDir();
        if (jarDir != null && jarDir.endsWith("lib")) {
            return new File(jarDir).getParent();
        }
        return jarDir;
    }

    /**
     * Save version to version.properties file on disk.
     */
    private static void saveVersionProperties(String version, int build) {
        // Priority: JAR dir > install root > platform version file (the order loading reads them)
        String[] candidates = {
                getAppBaseDir() + File.separator + VERSION_FILE,
                getInstallRoot() + File.separator + VERSION_FILE,
                PlatformPaths.getVersionFile().getAbsolutePath()
        };
        for (String path : candidates) {
            try {
                Properties props = new Properties();
                props.setProperty("platform.version", version);
                props.setProperty("platform.build", String.valueOf(build));

                try (FileOutputStream fos = new FileOutputStream(path)) {
                    props.store(fos, "BS Trade Platform Version - Auto-updated");
                }
                System.out.println("✅ Version saved to: " + path);
                return;
            } catch (Exception e) {
                // Try next
            }
        }
        System.err.println("⚠️ Could not save version.properties");
    }

    /**
     * Get update server URL from BrokerConfig.
     * Returns null if not configured.
     */
    private static String getUpdateServerUrl() {
        try {
            BrokerConfig config = BrokerConfig.getInstance();
            String url = config.getUpdateServerUrl();
            if (url == null || url.trim().isEmpty()) return null;
            // Remove trailing slash
            if (url.endsWith("/")) url = url.substring(0, url.length() - 1);
            return url;
        } catch (Exception e) {
            return null;
        }
    }

    /** Get the full URL for version check endpoint */
    private static String getVersionCheckUrl() {
        String baseUrl = getUpdateServerUrl();
        if (baseUrl == null) return null;
        return baseUrl + "/update/" + getPlatformKey() + "/version.json";
    }

    /** Get platform key for update endpoint */
    private static String getPlatformKey() {
        String os = System.getProperty("os.name", "").toLowerCase();
        if (os.contains("win")) return "win";
        if (os.contains("mac") || os.contains("darwin")) return "mac";
        return "linux";
    }

    // ================================================================
    // CONSTRUCTOR
    // ================================================================

    public AutoUpdater() {
    }

    public AutoUpdater(Stage ownerWindow) {
        this.ownerWindow = ownerWindow;
    }

    public void setOwnerWindow(Stage owner) {
        this.ownerWindow = owner;
    }

    public void setHostServices(HostServices hostServices) {
        this.hostServices = hostServices;
    }

    // ================================================================
    // PUBLIC API
    // ================================================================

    /** Get current version string */
    public static String getCurrentVersion() {
        return currentVersion;
    }

    /** Get current build number */
    public static int getCurrentBuild() {
        return currentBuild;
    }

    /** Reload version from disk (call after update) */
    public static void reloadVersion() {
        loadVersionProperties();
        System.out.println("🔄 Version reloaded: " + currentVersion + " build " + currentBuild);
    }

    /**
     * Load broker_about.properties from disk.
     * Search order: platform file → install root → JAR dir → working dir → classpath.
     */
    public static Properties loadBrokerAboutProperties() {
        Properties props = new Properties();
        // 1. PlatformPaths: primary location
        String[] paths = {
                PlatformPaths.getBrokerAboutFile().getAbsolutePath(),
                getInstallRoot() + File.separator + "broker_about.properties",
                getAppBaseDir() + File.separator + "broker_about.properties",
                System.getProperty("user.dir") + File.separator + "broker_about.properties"
        };

        for (String path : paths) {
            if (path != null) {
                File f = new File(path);
                if (f.exists()) {
                    try (FileInputStream fis = new FileInputStream(f)) {
                        props.load(fis);
                        System.out.println("📋 broker_about.properties loaded from: " + path);
                        return props;
                    } catch (Exception e) {
                        // Try next
                    }
                }
            }
        }

        // Fallback: classpath
        try (InputStream is = AutoUpdater.class.getResourceAsStream("/broker_about.properties")) {
            if (is != null) {
                props.load(is);
                System.out.println("📋 broker_about.properties loaded from classpath");
            }
        } catch (Exception e) {
            // Ignore
        }

        return props;
    }

    /** Check for updates asynchronously (non-blocking) */
    public void checkForUpdatesAsync() {
        String versionUrl = getVersionCheckUrl();
        if (versionUrl == null) {
            System.out.println("ℹ️ Auto-update disabled (broker.update.url not set)");
            return;
        }

        CompletableFuture.runAsync(() -> {
            try {
                System.out.println("🔄 Checking for updates...");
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

                if (isNewerVersion(serverVersion, serverBuild)) {
                    updateReady = true;
                    pendingUpdate = versionInfo;

                    boolean mandatory = versionInfo.containsKey("mandatory")
                            && (Boolean) versionInfo.get("mandatory");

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

    /** Silent check (returns boolean, no UI) */
    public boolean checkForUpdateSilently() {
        String versionUrl = getVersionCheckUrl();
        if (versionUrl == null) return false;

        try {
            Map<String, Object> versionInfo = fetchVersionInfo();
            if (versionInfo == null) return false;

            String serverVersion = (String) versionInfo.get("version");
            int serverBuild = versionInfo.containsKey("buildNumber")
                    ? ((Number) versionInfo.get("buildNumber")).intValue() : 0;

            if (isNewerVersion(serverVersion, serverBuild)) {
                updateReady = true;
                pendingUpdate = versionInfo;
                return true;
            }
            return false;

        } catch (Exception e) {
            System.err.println("⚠️ Silent update check failed: " + e.getMessage());
            return false;
        }
    }

    // ================================================================
    // VERSION COMPARISON
    // ================================================================

    /**
     * Check if server version is newer than current.
     * Compares using semantic versioning (major.minor.patch).
     * Build number is used as tiebreaker when semantic versions are equal.
     */
    private boolean isNewerVersion(String serverVersion, int serverBuild) {
        if (serverVersion == null) return false;

        int semCompare = compareVersions(serverVersion, currentVersion);
        if (semCompare > 0) return true;          // Server has higher version
        if (semCompare == 0 && serverBuild > currentBuild) return true; // Same version, higher build
        return false;
    }

    /**
     * Compare two semantic version strings.
     * Returns: negative if v1 < v2, 0 if equal, positive if v1 > v2
     */
    private static int compareVersions(String v1, String v2) {
        String[] parts1 = v1.split("\\.");
        String[] parts2 = v2.split("\\.");

        int length = Math.max(parts1.length, parts2.length);
        for (int i = 0; i < length; i++) {
            int p1 = i < parts1.length ? parseVersionPart(parts1[i]) : 0;
            int p2 = i < parts2.length ? parseVersionPart(parts2[i]) : 0;
            if (p1 != p2) return p1 - p2;
        }
        return 0;
    }

    private static int parseVersionPart(String part) {
        try {
            return Integer.parseInt(part.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    // ================================================================
    // HTTP VERSION CHECK
    // ================================================================

    /** Fetch version info from update server */
    private Map<String, Object> fetchVersionInfo() {
        String versionUrl = getVersionCheckUrl();
        if (versionUrl == null) return null;

        HttpURLConnection conn = null;
        try {
            URL url = new URL(versionUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setRequestProperty("User-Agent", "BSTrader/" + currentVersion);

            int responseCode = conn.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                return null;
            }

            StringBuilder json = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    json.append(line);
                }
            }

            return parseJson(json.toString());

        } catch (Exception e) {
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    // ================================================================
    // UPDATE DIALOG (JavaFX)
    // ================================================================

    /** Show update notification dialog */
    @SuppressWarnings("unchecked")
    private void showUpdateDialog(Map<String, Object> versionInfo, boolean mandatory) {
        Stage dialog = new Stage();
        dialog.initStyle(StageStyle.DECORATED);
        dialog.initModality(Modality.NONE);
        if (ownerWindow != null) {
            dialog.initOwner(ownerWindow);
        }
        dialog.setTitle("Update Available");
        dialog.setResizable(false);

        VBox root = new VBox(8);
        root.setPadding(new Insets(15));
        root.setStyle("-fx-background-color: #f5f5f5;");

        // Title
        Label titleLabel = new Label("🔄 New Update Available!");
        titleLabel.setFont(Font.font("System", FontWeight.BOLD, 16));
        titleLabel.setTextFill(Color.web("#1a5fb4"));

        // Version info
        String newVersion = (String) versionInfo.get("version");
        String releaseDate = (String) versionInfo.getOrDefault("releaseDate", "");

        Label versionLabel = new Label("Version " + newVersion
                + (releaseDate.isEmpty() ? "" : "  (" + releaseDate + ")"));
        versionLabel.setFont(Font.font("System", 13));
        versionLabel.setTextFill(Color.web("#333"));

        Label currentLabel = new Label("Current version: " + currentVersion);
        currentLabel.setFont(Font.font("System", 12));
        currentLabel.setTextFill(Color.web("#888"));

        // Changelog
        VBox changelogBox = new VBox(3);
        if (versionInfo.get("changelog") instanceof List) {
            List<String> changelog = (List<String>) versionInfo.get("changelog");
            Label clTitle = new Label("What's new:");
            clTitle.setFont(Font.font("System", FontWeight.BOLD, 12));
            clTitle.setTextFill(Color.web("#333"));
            changelogBox.getChildren().add(clTitle);

            for (String item : changelog) {
                Label l = new Label("  • " + item);
                l.setFont(Font.font("System", 12));
                l.setTextFill(Color.web("#555"));
                l.setWrapText(true);
                l.setMaxWidth(370);
                changelogBox.getChildren().add(l);
            }
        }

        ScrollPane scrollPane = new ScrollPane(changelogBox);
        scrollPane.setFitToWidth(true);
        scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scrollPane.setStyle("-fx-background: transparent; -fx-background-color: transparent; -fx-border-color: transparent; -fx-padding: 0;");

        // File size
        long fileSize = versionInfo.containsKey("fileSize")
                ? ((Number) versionInfo.get("fileSize")).longValue() : 0;
        String sizeText = fileSize > 0 ? formatSize(fileSize) : "";

        // Progress bar (hidden initially)
        ProgressBar progressBar = new ProgressBar(0);
        progressBar.setPrefWidth(350);
        progressBar.setVisible(false);
        progressBar.setManaged(false);

        Label statusLabel = new Label();
        statusLabel.setFont(Font.font("System", 11));
        statusLabel.setTextFill(Color.web("#666"));
        statusLabel.setVisible(false);
        statusLabel.setManaged(false);

        // Buttons
        Button updateButton = new Button(PlatformPaths.IS_WINDOWS ? "Update Now" : "Open Download Page");
        updateButton.setStyle("-fx-background-color: #1a5fb4; -fx-text-fill: white; "
                + "-fx-font-size: 13px; -fx-padding: 8 20; -fx-cursor: hand;");

        Button laterButton = new Button(mandatory ? "Exit" : "Later");
        laterButton.setStyle("-fx-background-color: transparent; -fx-text-fill: #555; "
                + "-fx-font-size: 12px; -fx-padding: 8 15; -fx-cursor: hand;");

        HBox buttons = new HBox(10);
        buttons.setAlignment(Pos.CENTER_RIGHT);
        // Mandatory updates show Exit in place of Later.
        buttons.getChildren().addAll(laterButton, updateButton);

        // Download URL and hash from version info
        String downloadUrl = (String) versionInfo.get("downloadUrl");
        String expectedSha256 = (String) versionInfo.get("sha256");

        // Button actions — Later / Exit
        laterButton.setOnAction(e -> {
            if (mandatory) {
                shutdownForRestart();
                Platform.exit();
                System.exit(0);
            } else {
                dialog.close();
            }
        });

        // Update Now:
        //  - Windows: download the new JAR and prepare the update script
        //  - other platforms: open the download page in the browser
        updateButton.setOnAction(e -> {
            if (PlatformPaths.IS_WINDOWS) {
                updateButton.setDisable(true);
                laterButton.setDisable(true);
                progressBar.setVisible(true);
                progressBar.setManaged(true);
                statusLabel.setVisible(true);
                statusLabel.setManaged(true);

                downloadAndInstall(downloadUrl, expectedSha256, fileSize,
                        progressBar, statusLabel, updateButton, laterButton, dialog);
            } else {
                // macOS / Linux: open the download page in the browser,
                // falling back to the broker website
                String pageUrl = downloadUrl;
                if (pageUrl == null || pageUrl.isEmpty()) {
                    try {
                        pageUrl = BrokerConfig.getInstance().getBrokerWebsite();
                    } catch (Exception ex) {
                        // Ignore
                    }
                }
                if (pageUrl != null && !pageUrl.isEmpty()) {
                    openDownloadPage(pageUrl);
                }
                Alert info = new Alert(Alert.AlertType.INFORMATION);
                info.setTitle("Download Update");
                info.setHeaderText("Update Download");
                if (PlatformPaths.IS_MAC) {
                    info.setContentText("The new version download page has opened in your browser.\n\n"
                            + "1. Download the new .dmg installer\n"
                            + "2. Open the .dmg file\n"
                            + "3. Drag BS Trader to your Applications folder, replacing the old version\n"
                            + "4. Re-launch BS Trader");
                } else {
                    info.setContentText("The new version download page has opened in your browser.\n\n"
                            + "Download and install the new package, then re-launch BS Trader.");
                }
                info.showAndWait();
                dialog.close();
            }
        });

        // Assemble
        root.getChildren().addAll(titleLabel, versionLabel, currentLabel);
        if (!sizeText.isEmpty()) {
            Label sizeLabel = new Label("Size: " + sizeText);
            sizeLabel.setFont(Font.font("System", 11));
            sizeLabel.setTextFill(Color.web("#888"));
            root.getChildren().add(sizeLabel);
        }
        if (!changelogBox.getChildren().isEmpty()) {
            root.getChildren().add(scrollPane);
        }
        root.getChildren().addAll(progressBar, statusLabel, buttons);

        Scene scene = new Scene(root, 400, 320);
        dialog.setScene(scene);
        dialog.show();
    }

    // ================================================================
    // DOWNLOAD & INSTALL (Single JAR Replacement)
    // ================================================================

    /**
     * Download new JAR file and prepare installation.
     *
     * Strategy:
     *   1. Download new JAR to a temp file next to the target JAR
     *   2. Verify SHA-256 hash (if supplied by the server)
     *   3. Write data/integrity.bin.update with the new JAR's SHA-256
     *   4. Create external updater script (_apply_update.bat)
     *   5. Save version.properties and broker_about.properties
     *   6. On "Restart": the script is launched hidden, copies the new JAR and
     *      integrity.bin.update over the old files, then restarts via BSTrader.vbs
     */
    @SuppressWarnings("unchecked")
    private void downloadAndInstall(String downloadUrl, String expectedSha256,
                                    long fileSize,
                                    ProgressBar progressBar, Label statusLabel,
                                    Button updateButton, Button laterButton,
                                    Stage dialog) {
        CompletableFuture.runAsync(() -> {
            HttpURLConnection conn = null;
            try {
                // 1. Determine where app is installed
                Path appRoot = getAppRootPath();

                // Installed:    root/lib/bs-trade-*.jar
                // Dev/portable: root/bs-trade-*.jar
                String jarFileName = "bs-trade-1.0-SNAPSHOT.jar";

                Path libDir = appRoot.resolve("lib");
                Path targetJar;
                if (Files.exists(libDir) && Files.isDirectory(libDir)) {
                    targetJar = libDir.resolve(jarFileName);
                    // If exact filename doesn't match, find the bs-trade jar
                    if (!Files.exists(targetJar)) {
                        File[] jars = libDir.toFile().listFiles(
                                (d, n) -> n.startsWith("bs-trade") && n.endsWith(".jar"));
                        if (jars != null && jars.length > 0) {
                            targetJar = jars[0].toPath();
                            jarFileName = targetJar.getFileName().toString();
                        }
                    }
                    System.out.println("📂 Install mode: replacing JAR in lib/ folder");
                } else {
                    // Development / portable mode
                    targetJar = appRoot.resolve(jarFileName);
                    System.out.println("📂 Dev/portable mode: replacing JAR in app directory");
                }

                Path tempJar = targetJar.getParent().resolve(jarFileName + ".update");

                System.out.println("📥 Downloading update from: " + downloadUrl);
                System.out.println("   Target JAR: " + targetJar);

                // 2. Download JAR
                URL url = new URL(downloadUrl);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
                conn.setReadTimeout(30000); // Longer timeout for large file download
                conn.setRequestProperty("User-Agent", "BSTrader/" + currentVersion);

                int responseCode = conn.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    throw new IOException("Server returned HTTP " + responseCode);
                }

                long totalSize = conn.getContentLengthLong();
                long downloaded = 0;

                try (InputStream is = conn.getInputStream();
                     OutputStream os = new FileOutputStream(tempJar.toFile())) {

                    byte[] buffer = new byte[BUFFER_SIZE];
                    int bytesRead;
                    long lastUpdate = 0;

                    while ((bytesRead = is.read(buffer)) != -1) {
                        os.write(buffer, 0, bytesRead);
                        downloaded += bytesRead;

                        // Update progress UI (throttled to every 100ms)
                        long now = System.currentTimeMillis();
                        if (now - lastUpdate > 100) {
                            lastUpdate = now;
                            double progress = totalSize > 0 ? (double) downloaded / totalSize : -1;
                            String status = formatSize(downloaded) + (totalSize > 0
                                    ? " / " + formatSize(totalSize) : "");

                            final double fProgress = progress;
                            final String fStatus = status;
                            Platform.runLater(() -> {
                                progressBar.setProgress(fProgress);
                                statusLabel.setText("Downloading... " + fStatus);
                            });
                        }
                    }
                }

                System.out.println("✅ Download complete: " + formatSize(downloaded));

                // 3. Verify SHA-256 if the server supplied one; the hash is also
                //    used as the manifest entry value in step 4.
                String manifestHash;
                if (expectedSha256 != null && !expectedSha256.isEmpty()) {
                    Platform.runLater(() -> statusLabel.setText("Verifying integrity..."));
                    String downloadedHash = computeSha256(tempJar.toFile());
                    if (!expectedSha256.equalsIgnoreCase(downloadedHash)) {
                        Files.deleteIfExists(tempJar);
                        throw new IOException("Hash mismatch! Expected: " + expectedSha256
                                + " Got: " + downloadedHash);
                    }
                    System.out.println("✅ Hash verified");
                    manifestHash = downloadedHash.toLowerCase();
                } else {
                    manifestHash = computeSha256(tempJar.toFile()).toLowerCase();
                }

                Platform.runLater(() -> statusLabel.setText("Refreshing integrity manifest..."));

                // 4. Refresh data/integrity.bin → integrity.bin.update
                //
                // The new JAR's hash is written to a sibling '.update' file; the apply
                // script copies it over integrity.bin together with the new JAR.
                Path integrityFile = appRoot.resolve("data").resolve("integrity.bin");
                Path integrityUpdate = null;
                if (Files.exists(integrityFile)) {
                    try {
                        Properties manifest = new Properties();
                        try (InputStream is = Files.newInputStream(integrityFile)) {
                            manifest.load(is);
                        }
                        manifest.setProperty(jarFileName, manifestHash);

                        StringBuilder sb = new StringBuilder();
                        sb.append("# BS Trader Integrity Manifest\n");
                        sb.append("# Refreshed by AutoUpdater V3 on ").append(new Date()).append("\n");
                        sb.append("# Entry refreshed: ").append(jarFileName).append("\n");
                        sb.append("# JAR count:       ").append(manifest.size()).append("\n");
                        sb.append("#\n");
                        sb.append("# DO NOT EDIT. TamperGuard will SelfDestruct on any modification.\n");
                        sb.append("#\n");
                        List<String> keys = new ArrayList<>(manifest.stringPropertyNames());
                        keys.sort(String.CASE_INSENSITIVE_ORDER);
                        for (String k : keys) {
                            sb.append(k).append("=").append(manifest.getProperty(k)).append("\n");
                        }
                        integrityUpdate = integrityFile.getParent().resolve("integrity.bin.update");
                        Files.writeString(integrityUpdate, sb.toString());
                        System.out.println("✅ integrity.bin.update prepared (next start will pass TamperGuard)");
                    } catch (Exception e) {
                        Files.deleteIfExists(tempJar);
                        if (integrityUpdate != null) Files.deleteIfExists(integrityUpdate);
                        throw new IOException("Failed to refresh integrity.bin: " + e.getMessage(), e);
                    }
                } else {
                    System.out.println("⚠️ data/integrity.bin not present — assuming TamperGuard is disabled in this install");
                }

                // 5. Create external updater script
                Platform.runLater(() -> statusLabel.setText("Preparing update..."));

                Path scriptPath = targetJar.getParent().resolve("_apply_update.bat");
                Path vbsPath = getAppRootPath().resolve("BSTrader.vbs");

                // Effectively-final copies so they can be referenced from lambdas below.
                final Path fScriptPath = scriptPath;
                final Path fIntegrityFile = integrityFile;
                final Path fIntegrityUpdate = integrityUpdate;
                final Path fTargetJar = targetJar;
                final String fJarFileName = jarFileName;

                // Build batch script that replaces the JAR while app is closed,
                // then restarts the platform.
                StringBuilder script = new StringBuilder();
                script.append("@echo off\r\n");
                script.append("echo Applying BS Trade Platform update...\r\n");
                script.append("echo Waiting for platform to close...\r\n");
                script.append("timeout /t 3 /nobreak > nul\r\n");
                script.append("echo Replacing files...\r\n");

                // Retry loop in case file is still locked
                script.append(":retry\r\n");
                script.append("copy /Y \"").append(tempJar.toAbsolutePath())
                        .append("\" \"").append(fTargetJar.toAbsolutePath())
                        .append("\" > nul 2>&1\r\n");
                script.append("if errorlevel 1 (\r\n");
                script.append("  echo File still locked, waiting...\r\n");
                script.append("  timeout /t 2 /nobreak > nul\r\n");
                script.append("  goto retry\r\n");
                script.append(")\r\n");

                if (fIntegrityUpdate != null) {
                    // Copy the refreshed manifest over integrity.bin, then remove the .update file
                    script.append("echo Refreshing integrity manifest...\r\n");
                    script.append("copy /Y \"").append(fIntegrityUpdate.toAbsolutePath())
                            .append("\" \"").append(fIntegrityFile.toAbsolutePath())
                            .append("\" > nul 2>&1\r\n");
                    script.append("del \"").append(fIntegrityUpdate.toAbsolutePath())
                            .append("\" > nul 2>&1\r\n");
                }

                script.append("del \"").append(tempJar.toAbsolutePath()).append("\" > nul 2>&1\r\n");
                script.append("echo Update applied successfully!\r\n");

                // Restart using the existing VBS (runs hidden, no CMD window)
                if (Files.exists(vbsPath)) {
                    script.append("echo Restarting platform...\r\n");
                    script.append("explorer.exe \"").append(vbsPath.toAbsolutePath()).append("\"\r\n");
                }

                // Self-delete the script
                script.append("del \"%~f0\" > nul 2>&1\r\n");

                Files.writeString(scriptPath, script.toString());
                final Path scriptFile = fScriptPath;

                // 6. New version; saved to disk when the update script is launched
                String newVersion = (String) pendingUpdate.get("version");
                int newBuild = pendingUpdate.containsKey("buildNumber")
                        ? ((Number) pendingUpdate.get("buildNumber")).intValue() : 0;

                // Update UI: download complete, ready to restart
                Platform.runLater(() -> {
                    progressBar.setProgress(1.0);
                    statusLabel.setText("✅ Download complete! Click Restart to apply.");
                    updateButton.setText("Restart & Apply");
                    updateButton.setDisable(false);
                    updateButton.setStyle("-fx-background-color: #4CAF50; -fx-text-fill: white; "
                            + "-fx-font-size: 13px; -fx-padding: 8 20; -fx-cursor: hand;");
                    updateButton.setOnAction(ev -> {
                        // Write and launch update script hidden (no CMD window)
                        try {
                            // Create a tiny VBS launcher to run the BAT hidden
                            Path launchVbs = scriptFile.getParent().resolve("_run_hidden.vbs");
                            String vbsContent = "Set WshShell = CreateObject(\"WScript.Shell\")\r\n"
                                    + "WshShell.Run chr(34) & \""
                                    + scriptFile.toAbsolutePath().toString().replace("\\", "\\")
                                    + "\" & chr(34), 0, False\r\n";
                            Files.writeString(launchVbs, vbsContent);

                            // Launch hidden VBS
                            ProcessBuilder pb;
                            pb = new ProcessBuilder("wscript.exe",
                                    launchVbs.toAbsolutePath().toString());
                            pb.directory(scriptFile.getParent().toFile());
                            pb.start();
                            System.out.println("✅ Update script launched");
                            if (newVersion != null) {
                                saveVersionProperties(newVersion, newBuild);
                                // Also update broker_about.properties
                                saveBrokerAbout(newVersion, newBuild);
                            }
                        } catch (Exception ex) {
                            System.err.println("❌ Could not launch update script: " + ex.getMessage());
                        }

                        // Save session then exit
                        shutdownForRestart();
                        Platform.exit();
                        System.exit(0);
                    });

                    laterButton.setText("Later");
                    laterButton.setDisable(false);
                    laterButton.setOnAction(e -> dialog.close());
                });

            } catch (Exception e) {
                System.err.println("❌ Update failed: " + e.getMessage());
                e.printStackTrace();
                Platform.runLater(() -> {
                    progressBar.setProgress(0);
                    statusLabel.setText("❌ Update failed: " + e.getMessage());
                    statusLabel.setTextFill(Color.RED);
                    updateButton.setText("Retry");
                    updateButton.setDisable(false);
                    laterButton.setDisable(false);
                });
            } finally {
                if (conn != null) conn.disconnect();
            }
        });
    }

    /** Open download page in default browser.
     *  Tries JavaFX HostServices first, then falls back to the platform's open command. */
    private void openDownloadPage(String url) {
        if (hostServices != null) {
            try {
                hostServices.showDocument(url);
                return;
            } catch (Exception e) {
                // Fall through to Runtime.exec
            }
        }
        // Fallback: Runtime.exec
        try {
            if (PlatformPaths.IS_MAC) {
                Runtime.getRuntime().exec(new String[]{"open", url});
            } else if (PlatformPaths.IS_WINDOWS) {
                Runtime.getRuntime().exec(new String[]{"rundll32", "url.dll,FileProtocolHandler", url});
            } else {
                Runtime.getRuntime().exec(new String[]{"xdg-open", url});
            }
        } catch (Exception e) {
            System.err.println("❌ Could not open browser: " + e.getMessage());
        }
    }

    /** Update broker_about.properties with new version (for About Broker display) */
    private static void saveBrokerAbout(String version, int build) {
        String[] paths = {
                PlatformPaths.getBrokerAboutFile().getAbsolutePath(),
                getInstallRoot() + File.separator + "broker_about.properties",
                getAppBaseDir() + File.separator + "broker_about.properties",
                System.getProperty("user.dir") + File.separator + "broker_about.properties"
        };

        boolean saved = false;
        for (String path : paths) {
            if (path != null) {
                File f = new File(path);
                if (f.exists()) {
                    try {
                        Properties props = new Properties();
                        try (FileInputStream fis = new FileInputStream(f)) {
                            props.load(fis);
                        }
                        props.setProperty("platform.version", version);
                        props.setProperty("platform.build", String.valueOf(build));

                        try (FileOutputStream fos = new FileOutputStream(f)) {
                            props.store(fos, "Updated by AutoUpdater");
                        }
                        System.out.println("✅ broker_about.properties updated at: " + path);
                        saved = true;
                        // Update ALL copies, not just the first
                    } catch (Exception e) {
                        System.err.println("⚠️ Could not update " + path + ": " + e.getMessage());
                    }
                }
            }
        }
        if (!saved) {
            // Create fresh from classpath template
            Properties props = new Properties();
            try (InputStream is = AutoUpdater.class.getResourceAsStream("/broker_about.properties")) {
                if (is != null) props.load(is);
            } catch (Exception e) {
                // Use empty properties
            }
            props.setProperty("platform.version", version);
            props.setProperty("platform.build", String.valueOf(build));

            String[] createPaths = {
                    PlatformPaths.getBrokerAboutFile().getAbsolutePath(),
                    getInstallRoot() + File.separator + "broker_about.properties",
                    getAppBaseDir() + File.separator + "broker_about.properties"
            };
            for (String createPath : createPaths) {
                try (FileOutputStream fos = new FileOutputStream(createPath)) {
                    props.store(fos, "Created by AutoUpdater");
                    System.out.println("✅ broker_about.properties CREATED at: " + createPath);
                    return;
                } catch (Exception ex) {
                    // Try next
                }
            }
            System.err.println("⚠️ Could not create broker_about.properties anywhere");
        }
    }

    /** Get the root installation directory */
    private Path getAppRootPath() {
        try {
            String jarPath = getJarPath();
            if (jarPath != null) {
                Path jarDir = Paths.get(jarPath).getParent();
                // Installed: JAR is in lib/, root is parent of lib/
                if (jarDir.getFileName().toString().equalsIgnoreCase("lib")) {
                    return jarDir.getParent();
                }
                // Dev mode: JAR is directly in app dir
                return jarDir;
            }
        } catch (Exception e) {
            // Fallback
        }
        return Paths.get(System.getProperty("user.dir"));
    }

    /** Get path of currently running JAR */
    private String getJarPath() {
        try {
            String path = AutoUpdater.class.getProtectionDomain()
                    .getCodeSource().getLocation().toURI().getPath();
            if (PlatformPaths.IS_WINDOWS && path.startsWith("/")) {
                path = path.substring(1);
            }
            if (path.endsWith(".jar")) {
                return path;
            }
            return null; // Running from IDE classes
        } catch (Exception e) {
            return null;
        }
    }

    // ================================================================
    // HELPER METHODS
    // ================================================================

    /** Compute SHA-256 hash of a file */
    private static String computeSha256(File file)
            throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream is = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int bytesRead;
            while ((bytesRead = is.read(buffer)) != -1) {
                digest.update(buffer, 0, bytesRead);
            }
        }
        byte[] hashBytes = digest.digest();
        StringBuilder sb = new StringBuilder();
        for (byte b : hashBytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /** Format file size for display */
    private static String formatSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format("%.1f KB", bytes / 1024.0);
        if (bytes < 1024L * 1024 * 1024) return String.format("%.1f MB", bytes / (1024.0 * 1024));
        return String.format("%.2f GB", bytes / (1024.0 * 1024 * 1024));
    }

    /**
     * Simple JSON parser — no external dependencies needed.
     * Handles flat objects with string, number, boolean, and string-array values.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> parseJson(String json) {
        Map<String, Object> map = new LinkedHashMap<>();
        String clean = json.trim();
        if (clean.startsWith("{")) clean = clean.substring(1);
        if (clean.endsWith("}")) clean = clean.substring(0, clean.length() - 1);

        int i = 0;
        while (i < clean.length()) {
            // Skip whitespace and commas
            while (i < clean.length() && (clean.charAt(i) == ',' || clean.charAt(i) == ' '
                    || clean.charAt(i) == '\n' || clean.charAt(i) == '\r')) i++;
            if (i >= clean.length()) break;

            // Parse key
            int keyStart = clean.indexOf('"', i);
            if (keyStart < 0) break;
            int keyEnd = clean.indexOf('"', keyStart + 1);
            if (keyEnd < 0) break;
            String key = clean.substring(keyStart + 1, keyEnd);

            // Skip colon
            int colonPos = clean.indexOf(':', keyEnd + 1);
            if (colonPos < 0) break;
            i = colonPos + 1;
            while (i < clean.length() && clean.charAt(i) == ' ') i++;
            if (i >= clean.length()) break;

            char ch = clean.charAt(i);
            if (ch == '"') {
                // String value
                int valEnd = findStringEnd(clean, i + 1);
                if (valEnd < 0) break;
                String val = unescapeJson(clean.substring(i + 1, valEnd));
                map.put(key, val);
                i = valEnd + 1;
            } else if (ch == '[') {
                // Array value
                int arrEnd = findArrayEnd(clean, i + 1);
                if (arrEnd < 0) break;
                String arrContent = clean.substring(i + 1, arrEnd).trim();
                List<String> list = new ArrayList<>();
                if (!arrContent.isEmpty()) {
                    int j = 0;
                    while (j < arrContent.length()) {
                        int s = arrContent.indexOf('"', j);
                        if (s < 0) break;
                        int e = findStringEnd(arrContent, s + 1);
                        if (e < 0) break;
                        list.add(unescapeJson(arrContent.substring(s + 1, e)));
                        j = e + 1;
                    }
                }
                map.put(key, list);
                i = arrEnd + 1;
            } else if (ch == 't' || ch == 'f') {
                // Boolean
                if (clean.startsWith("true", i)) {
                    map.put(key, true);
                    i += 4;
                } else {
                    map.put(key, false);
                    i += 5;
                }
            } else if (ch == '-' || Character.isDigit(ch)) {
                // Number
                int numEnd = i + 1;
                boolean isDouble = false;
                while (numEnd < clean.length() && (Character.isDigit(clean.charAt(numEnd))
                        || clean.charAt(numEnd) == '.' || clean.charAt(numEnd) == '-')) {
                    if (clean.charAt(numEnd) == '.') isDouble = true;
                    numEnd++;
                }
                String numStr = clean.substring(i, numEnd).trim();
                if (isDouble) {
                    map.put(key, Double.parseDouble(numStr));
                } else {
                    map.put(key, Long.parseLong(numStr));
                }
                i = numEnd;
            } else {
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

    /**
     * Save the session and shut the BSL engine down before the platform exits
     * for an update restart (or a mandatory-update exit).
     */
    private void shutdownForRestart() {
        try {
            MainController main = MainController.getInstance();
            if (main != null) {
                System.out.println("Saving session before update restart...");
                main.saveSessionForUpdateRestart();
            } else {
                System.err.println("MainController instance null - cannot save session before restart");
            }
        } catch (Throwable t) {
            System.err.println("Session save before restart failed: " + t.getMessage());
        }

        // Shut down the BSL engine without deinitialization.
        try {
            BSLEngine.getInstance().shutdownWithoutDeinit();
        } catch (Throwable t) {
            System.err.println("BSLEngine safe shutdown before restart failed: " + t.getMessage());
        }
    }
}
