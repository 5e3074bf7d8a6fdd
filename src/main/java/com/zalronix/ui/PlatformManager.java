package com.zalronix.ui;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.prefs.Preferences;

/** Registry of platforms under a per-user Preferences node, with Desktop
 *  shortcuts, launching and window title suffixes. Launch uses BSTrader.exe
 *  (MSIX) or wscript + BSTrader.vbs with an --instance argument. */
public final class PlatformManager {

    /** Name of the MSIX app execution alias. */
    public static final String EXE_NAME = "BSTraderPlatform.exe";

    /** "com/zalronix/platforms/<installId>/..." */
    private static final String ROOT_PATH = "com/zalronix/platforms";
    private static final String NEXT_SEQ_KEY = "nextSeq";
    private static final String NAME_KEY     = "name";
    private static final String SHORTCUT_KEY = "shortcut";
    private static final String CREATED_KEY  = "created";

    /** Fixed name for the default platform. */
    public static final String MAIN_TITLE = "Main Platform";
    /** Maximum allowed custom platform name length. */
    public static final int MAX_NAME_LENGTH = 40;

    private static javafx.stage.Stage stage;
    private static String baseTitle = "";
    private static boolean updatingTitle;

    private PlatformManager() {}

    // ---------------------------------------------------------------------
    // Preferences registry
    // ---------------------------------------------------------------------

    private static Preferences platformsNode() {
        return Preferences.userRoot().node(ROOT_PATH + "/" + InstanceInfo.getInstallId());
    }

    private static boolean isRegistered(String id) {
        try {
            return platformsNode().nodeExists(id);
        } catch (Throwable t) {
            return false;
        }
    }

    /** Stored custom name, or null when absent/corrupt. */
    private static String readCustomName(String id) {
        try {
            if (!isRegistered(id)) return null;
            String name = platformsNode().node(id).get(NAME_KEY, null);
            // A name of only whitespace counts as absent.
            return name == null || name.trim().isEmpty() ? null : name.trim();
        } catch (Throwable t) {
            return null;
        }
    }

    /** Resolved display name: stored name, else Main Platform or "Platform <id>". */
    public static String getDisplayName(String id) {
        String custom = readCustomName(id);
        if (custom != null) return custom;
        return "main".equals(id) ? MAIN_TITLE : "Platform " + id;
    }

    /** Registers the current platform under a default name when it is not the
     *  main platform and not registered yet. The main platform is not in the
     *  registry. */
    public static void registerCurrentPlatform() {
        String id = InstanceInfo.getCurrentId();
        // The main platform is never written to the registry.
        if ("main".equals(id) || isRegistered(id)) return;
        try {
            Preferences node = platformsNode().node(id);
            node.put(NAME_KEY, "Platform " + id);
            node.putLong(CREATED_KEY, System.currentTimeMillis());
            platformsNode().flush();
        } catch (Throwable ignored) {
        }
    }

    // ---------------------------------------------------------------------
    // Listing
    // ---------------------------------------------------------------------

    public static final class PlatformInfo {
        public final String id;
        public final String displayName;
        public final boolean isMain;
        public final boolean isCurrent;
        public final boolean isOpen;

        PlatformInfo(String id, String displayName, boolean isMain,
                     boolean isCurrent, boolean isOpen) {
            this.id = id;
            this.displayName = displayName;
            this.isMain = isMain;
            this.isCurrent = isCurrent;
            this.isOpen = isOpen;
        }
    }

    /** Main Platform first, then registered platforms by creation date. */
    public static List<PlatformInfo> listPlatforms() {
        List<PlatformInfo> result = new ArrayList<>();
        String currentId = InstanceInfo.getCurrentId();

        result.add(new PlatformInfo("main",
                getDisplayName("main"), true,
                "main".equals(currentId),
                InstanceInfo.isOpen("main")));

        try {
            String[] ids = platformsNode().childrenNames();
            List<String> custom = new ArrayList<>();
            for (String id : ids) {
                // A "main" child or an invalid id in the registry is never listed.
                if (!"main".equals(id) && InstanceInfo.isValidInstanceId(id)) custom.add(id);
            }
            // A missing creation time counts as 0, so such entries sort first. Each comparison
            // reads Preferences again.
            custom.sort((a, b) -> Long.compare(
                    platformsNode().node(a).getLong(CREATED_KEY, 0L),
                    platformsNode().node(b).getLong(CREATED_KEY, 0L)));
            for (String id : custom) {
                result.add(new PlatformInfo(id, getDisplayName(id), false,
                        id.equals(currentId), InstanceInfo.isOpen(id)));
            }
        } catch (Throwable ignored) {
        }
        return result;
    }

    // ---------------------------------------------------------------------
    // Capability check
    // ---------------------------------------------------------------------

    /** Reason multi-platform is unsupported, or null. MSIX packages need
     *  BSTrader.exe; other installs need a current BSTrader.vbs, while older
     *  installs or missing files return explanatory text. */
    public static String getUnsupportedReason() {
        if (!System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win")) {
            return "Multiple platforms are available on Windows only.";
        }
        File dir = new File(InstanceInfo.getInstallDir());
        if (InstanceInfo.isMsixPackaged()) {
            if (!new File(dir, "BSTrader.exe").isFile()) {
                return "The platform launcher was not found. Please reinstall BS Trader from the Microsoft Store.";
            }
            return null;
        }
        File vbs = new File(dir, "BSTrader.vbs");
        try {
            if (vbs.isFile()) {
                String text = new String(Files.readAllBytes(vbs.toPath()), StandardCharsets.UTF_8);
                // Only the marker's presence is checked; the script is not parsed.
                if (text.contains("bstrader.instance"))  // marker of the current launcher
                    return null;
            }
        } catch (Throwable ignored) {
            // An unreadable launcher counts as unsupported.
        }
        return "This installation was made with an older setup that does not support multiple platforms.\n\n"
            + "Please install the latest BS Trader setup, or install a second copy into a different folder.";
    }

    // ---------------------------------------------------------------------
    // Name validation and shortcuts
    // ---------------------------------------------------------------------

    /** Characters Windows cannot use in a file name. */
    private static final String ILLEGAL_FILE_CHARS = "\\\\/:*?\"<>|";

    /** Validates a custom platform name before it is saved. Duplicate checks
     *  include both icon file names and display names, case-insensitively.
     *  During rename {@code idOrNull} prevents the name from conflicting with
     *  itself and its current icon. Returns the issue text, or null for a
     *  valid name. */
    public static String validateName(String name, String idOrNull) {
        // Null is treated as an empty name.
        String n = name == null ? "" : name.trim();
        if (n.isEmpty()) return "Please enter a name.";
        if (n.length() > MAX_NAME_LENGTH)
            return "The name can have at most " + MAX_NAME_LENGTH + " characters.";
        for (int i = 0; i < n.length(); i++) {
            if (Character.isISOControl(n.charAt(i)))
                return "The name contains an invalid character.";
        }
        // Only names made of dots and spaces reach empty here. For example, "." sanitizes to "",
        // while "?" becomes "_".
        if (sanitizeFileName(n).isEmpty())
            return "Please use letters or digits in the name.";

        // An icon with the same file name on any desktop blocks the name.
        if (desktopShortcutExists(n, idOrNull)) {
            return "An icon named \"" + sanitizeFileName(n) + "\" is already on the desktop.\n"
                + "Please choose another name.";
        }

        // Case-insensitive display name and sanitized file-name checks.
        for (PlatformInfo p : listPlatforms()) {
            // Skipping the renamed platform lets it keep its name or change only its case.
            if (idOrNull != null && p.id.equals(idOrNull)) continue;
            // Sanitized names are compared as well, because different names can share one shortcut
            // file. For example, "A:B" and "A?B" both become "A_B".
            if (p.displayName.equalsIgnoreCase(n)
                    || sanitizeFileName(p.displayName).equalsIgnoreCase(sanitizeFileName(n))) {
                return "A platform with this name already exists.";
            }
        }
        return null;
    }

    /** Whether a desktop shortcut already uses the name's sanitized file name.
     *  The shortcut registered for {@code idOrNull} is not counted, so a
     *  rename ignores its own icon. */
    private static boolean desktopShortcutExists(String name, String idOrNull) {
        String fileName = sanitizeFileName(name) + ".lnk";
        String ownPath = null;
        if (idOrNull != null && isRegistered(idOrNull)) {
            try {
                ownPath = platformsNode().node(idOrNull).get(SHORTCUT_KEY, null);
            } catch (Throwable ignored) {
            }
        }
        // Directories may repeat or not exist. A missing file or an error in one directory does
        // not stop the scan.
        for (java.nio.file.Path desktop : getDesktopDirectories()) {
            try {
                java.nio.file.Path candidate = desktop.resolve(fileName);
                if (!java.nio.file.Files.exists(candidate)) continue;
                // ownPath is the path the script reported. Matching ignores case, and only that
                // exact file is exempt.
                if (ownPath != null && candidate.toAbsolutePath().toString().equalsIgnoreCase(ownPath))
                    continue;  // the platform's own icon
                return true;
            } catch (Throwable ignored) {
            }
        }
        return false;
    }

    /** Possible Desktop directories, without filesystem or PowerShell calls. */
    private static List<java.nio.file.Path> getDesktopDirectories() {
        List<java.nio.file.Path> dirs = new ArrayList<>();
        String home = System.getProperty("user.home", "");
        if (!home.isEmpty()) {
            dirs.add(java.nio.file.Paths.get(home, "Desktop"));
            dirs.add(java.nio.file.Paths.get(home, "OneDrive", "Desktop"));
        }
        String oneDrive = System.getenv("OneDrive");
        if (oneDrive != null && !oneDrive.isEmpty())
            dirs.add(java.nio.file.Paths.get(oneDrive, "Desktop"));
        String publicProfile = System.getenv("PUBLIC");
        if (publicProfile != null && !publicProfile.isEmpty())
            dirs.add(java.nio.file.Paths.get(publicProfile, "Desktop"));
        return dirs;
    }

    /** Replaces characters Windows cannot use in a shortcut file name with {@code _}. */
    private static String sanitizeFileName(String name) {
        // For example, "My:Plat." becomes "My_Plat". Trailing dots and spaces are stripped after
        // replacement.
        String s = name.replaceAll("[" + ILLEGAL_FILE_CHARS + "]", "_").trim();
        while (s.endsWith(".") || s.endsWith(" ")) s = s.substring(0, s.length() - 1);  // trim trailing dots and spaces
        return s;
    }

    /** Unused name such as "BS Trade Platform2"; numbering starts at 2. */
    public static String suggestNewName() {
        // Each attempt runs validateName, which lists platforms and scans desktops. If 2 to 999
        // are all taken, the unvalidated base name is returned.
        for (int i = 2; i < 1000; i++) {
            String candidate = "BS Trade Platform" + i;
            if (validateName(candidate, null) == null) return candidate;
        }
        return "BS Trade Platform";
    }

    // ---------------------------------------------------------------------
    // Actions
    // ---------------------------------------------------------------------

    /** Creates a named platform and adds a Desktop shortcut.
     *  Returns the platform id. */
    public static String createPlatform(String name) throws Exception {
        String unsupported = getUnsupportedReason();
        if (unsupported != null) throw new Exception(unsupported);
        String problem = validateName(name, null);
        if (problem != null) throw new Exception(problem);

        Preferences root = platformsNode();

        // Advance to the first free ID.
        int seq = Math.max(2, root.getInt(NEXT_SEQ_KEY, 2));
        String id;
        do {
            id = "p" + seq;
            seq++;
        } while (isRegistered(id));

        // Create the icon before writing the registry entry.
        String shortcutPath = createDesktopShortcut(id, name.trim());

        // nextSeq is written only after the shortcut exists, so a failed icon leaves no node and
        // uses up no id. The stored value is one past the chosen id: with nextSeq 2 and p2 taken,
        // the id is p3 and 4 is stored.
        root.putInt(NEXT_SEQ_KEY, seq);
        Preferences node = root.node(id);
        node.put(NAME_KEY, name.trim());
        node.putLong(CREATED_KEY, System.currentTimeMillis());
        node.put(SHORTCUT_KEY, shortcutPath);
        root.flush();

        return id;
    }

    /** Renames a platform and recreates its Desktop shortcut under the new name.
     *  The registry name is saved before the shortcut is recreated. When the old
     *  and new shortcut file names match case-insensitively, the old icon is
     *  deleted first. */
    public static void renamePlatform(String id, String newName) throws Exception {
        String problem = validateName(newName, id);
        if (problem != null) throw new Exception(problem);
        String trimmed = newName.trim();

        Preferences root = platformsNode();
        Preferences node = root.node(id);
        // The new name is stored and flushed before any shortcut work. If the shortcut step
        // throws, the rename stays saved and SHORTCUT_KEY keeps the old path.
        node.put(NAME_KEY, trimmed);
        root.flush();

        if (!"main".equals(id) && getUnsupportedReason() == null) {
            String oldShortcut = node.get(SHORTCUT_KEY, null);
            // Windows paths are case-insensitive, so the new icon may take the old path.
            boolean sameFile = oldShortcut != null
                && Paths.get(oldShortcut).getFileName().toString().equalsIgnoreCase(sanitizeFileName(trimmed) + ".lnk");
            if (sameFile) {
                try {
                    Files.deleteIfExists(Paths.get(oldShortcut));
                } catch (Throwable ignored) {
                }
            }
            String newPath = createDesktopShortcut(id, trimmed);
            // With sameFile the old path now holds the new icon, so the old path is deleted only
            // when the file names differ.
            if (oldShortcut != null && !sameFile) {
                try {
                    Files.deleteIfExists(Paths.get(oldShortcut));
                } catch (Throwable ignored) {
                }
            }
            node.put(SHORTCUT_KEY, newPath);
            root.flush();
        }

        // Only the current platform's window title changes. This may run off the FX thread.
        if (id.equals(InstanceInfo.getCurrentId())) refreshWindowTitle();
    }

    /** Deletes a platform that is neither the main, the current nor an open one.
     *  Its shortcut and files are removed and it is taken off the list; an
     *  exception reports files that could not be deleted. */
    public static void deletePlatform(String id) throws Exception {
        // All three checks run before anything is deleted.
        if ("main".equals(id))
            throw new Exception("The main platform cannot be deleted.");
        if (id.equals(InstanceInfo.getCurrentId()))
            throw new Exception("This platform is the one you are using now.\n\n"
                + "Open another platform and delete this one from there.");
        if (InstanceInfo.isOpen(id))
            throw new Exception("This platform is open. Close it first, then delete it.");

        Preferences root = platformsNode();
        // The shortcut path is read before the node is removed, because the node is its only
        // record.
        String shortcut = isRegistered(id) ? root.node(id).get(SHORTCUT_KEY, null) : null;

        if (shortcut != null) {
            try {
                Files.deleteIfExists(Paths.get(shortcut));
            } catch (Throwable ignored) {
            }
        }
        // Remove the platform's files.
        boolean deleted = InstanceInfo.deleteInstanceData(id);

        if (isRegistered(id)) {
            // The node is removed even when file deletion failed. The exception below then reports
            // the leftovers.
            root.node(id).removeNode();  // hide from list
            root.flush();
        }

        if (!deleted) {
            throw new Exception("The platform was removed from the list, but some of its files could not be deleted. "
                + "They are not used any more.");
        }
    }

    /** Launches the selected platform directly. Shortcut text is not used. */
    public static void launchPlatform(String id) throws Exception {
        String unsupported = getUnsupportedReason();
        if (unsupported != null) throw new Exception(unsupported);
        if (InstanceInfo.isOpen(id)) throw new Exception("This platform is already open.");
        File dir = new File(InstanceInfo.getInstallDir());
        ProcessBuilder pb;
        if (InstanceInfo.isMsixPackaged()) {
            pb = new ProcessBuilder(new File(dir, "BSTrader.exe").getAbsolutePath(),
                "--instance=" + id);
        } else {
            pb = new ProcessBuilder(getWscriptPath(),
                new File(dir, "BSTrader.vbs").getAbsolutePath(),
                "--instance=" + id);
        }
        pb.directory(dir);
        pb.redirectErrorStream(true);
        // Output and error are both discarded and the child is not awaited, so launch never blocks
        // on its pipes.
        pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
        pb.start();
    }

    /** Absolute path to wscript.exe in System32. */
    private static String getWscriptPath() {
        String systemRoot = System.getenv("SystemRoot");
        // If SystemRoot is unset, the default Windows folder is used.
        if (systemRoot == null || systemRoot.isEmpty()) systemRoot = "C:\\Windows";
        return systemRoot + "\\System32\\wscript.exe";
    }

    /** Creates a Desktop shortcut for a platform ID and returns its path.
     *  Input is passed through BST_* environment variables, so names cannot break
     *  command structure. The script is passed Base64-encoded. */
    private static String createDesktopShortcut(String id, String name) throws Exception {
        File dir = new File(InstanceInfo.getInstallDir());
        // Choose the shortcut target for the package type.
        String target;
        String arguments;
        String icon;
        String workDir;
        if (InstanceInfo.isMsixPackaged()) {
            // The MSIX app alias lives under WindowsApps.
            String localAppData = System.getenv("LOCALAPPDATA");
            if (localAppData == null || localAppData.isEmpty())
                throw new Exception("LOCALAPPDATA is not set.");
            // The shortcut targets the per-user app alias, not the package directory.
            target = localAppData + "\\Microsoft\\WindowsApps\\" + EXE_NAME;
            arguments = "--instance=" + id;
            icon = copyIconToDataDir(dir);
            // The script sets WorkingDirectory only when BST_WORKDIR is non-empty, so an empty
            // value skips it.
            workDir = "";
        } else {
            target = getWscriptPath();
            arguments = "\"" + new File(dir, "BSTrader.vbs").getAbsolutePath()
                + "\" --instance=" + id;
            icon = new File(dir, "bstrader.ico").getAbsolutePath();
            workDir = dir.getAbsolutePath();
        }
        // The script creates the shortcut through WScript.Shell and reports
        // EXISTS=<path> or LNK=<path>.
        String ps = "$ErrorActionPreference = 'Stop'\n"
            + "[Console]::OutputEncoding = [System.Text.Encoding]::UTF8\n"
            + "$d = [Environment]::GetFolderPath('Desktop')\n"
            + "$p = Join-Path $d ($env:BST_LNK_NAME + '.lnk')\n"
            + "if (Test-Path -LiteralPath $p) { Write-Output ('EXISTS=' + $p); exit 3 }\n"
            + "$w = New-Object -ComObject WScript.Shell\n"
            + "$s = $w.CreateShortcut($p)\n"
            + "$s.TargetPath = $env:BST_TARGET\n"
            + "$s.Arguments = $env:BST_ARGS\n"
            + "$s.IconLocation = $env:BST_ICON + ',0'\n"
            + "$s.Description = $env:BST_LNK_NAME\n"
            + "if ($env:BST_WORKDIR) { $s.WorkingDirectory = $env:BST_WORKDIR }\n"
            + "$s.Save()\n"
            + "Write-Output ('LNK=' + $p)\n";
        String encoded = Base64.getEncoder()
            .encodeToString(ps.getBytes(java.nio.charset.StandardCharsets.UTF_16LE));  // -EncodedCommand takes UTF-16LE

        ProcessBuilder pb = new ProcessBuilder(
            "powershell.exe", "-NoProfile", "-NonInteractive",
            "-ExecutionPolicy", "Bypass",
            "-EncodedCommand", encoded);
        // Environment variables carry names and paths; no host command text is built.
        Map<String, String> env = pb.environment();
        // The sanitized name is used both as the .lnk file name and as its description.
        env.put("BST_LNK_NAME", sanitizeFileName(name));
        env.put("BST_TARGET", target);
        env.put("BST_ARGS", arguments);
        env.put("BST_ICON", icon);
        env.put("BST_WORKDIR", workDir);
        pb.redirectErrorStream(true);

        Process process = pb.start();
        byte[] outBytes;
        // All output is read before waitFor so the child cannot stall on a full pipe. The read
        // ends only when the child closes its output, so the 30 s limit starts after that.
        try (InputStream in = process.getInputStream()) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunkBuf = new byte[4096];
            int read;
            while ((read = in.read(chunkBuf)) != -1) buf.write(chunkBuf, 0, read);
            outBytes = buf.toByteArray();
        }
        if (!process.waitFor(30, java.util.concurrent.TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new Exception("Creating the desktop icon timed out.");
        }

        // Output is captured as UTF-8 bytes, independent of console code pages.
        String out = new String(outBytes, java.nio.charset.StandardCharsets.UTF_8);
        String createdPath = null;
        for (String line : out.split("\\r?\\n")) {
            line = line.trim();
            // EXISTS is checked before the exit code, so the script's exit 3 gives the
            // duplicate-name message rather than raw output.
            if (line.startsWith("EXISTS="))
                throw new Exception("An icon named \"" + sanitizeFileName(name) + "\" is already on the desktop.\n"
                    + "Please choose another name.");
            if (line.startsWith("LNK=")) createdPath = line.substring(4).trim();
        }
        // A zero exit without an LNK= line also fails. Raw output is cut to 400 characters, so a
        // long error becomes its first 400.
        if (process.exitValue() != 0 || createdPath == null || createdPath.isEmpty()) {
            String detail = out.trim();
            if (detail.length() > 400) detail = detail.substring(0, 400);
            throw new Exception(detail.isEmpty() ? "PowerShell failed." : detail);
        }
        return createdPath;
    }

    /** Copies the packaged icon to the data directory and returns its path. */
    private static String copyIconToDataDir(File installDir) throws Exception {
        File src = new File(installDir, "bstrader.ico");
        if (!src.isFile()) throw new Exception("bstrader.ico was not found in the package.");
        Path dst = InstanceInfo.getDataDir().resolve("bstrader.ico");
        // Cheap check: copy only when the size differs or the file is missing.
        if (!Files.exists(dst) || Files.size(dst) != src.length()) {
            Files.copy(src.toPath(), dst, StandardCopyOption.REPLACE_EXISTING);
        }
        return dst.toAbsolutePath().toString();
    }

    // ---------------------------------------------------------------------
    // Title
    // ---------------------------------------------------------------------
    // Non-main platforms get " - <name>" appended to the title; the main
    // platform only when it has a custom name.

    /** Binds to the primary stage. External title changes become the new base
     *  title and get the platform suffix appended. */
    public static void bindStage(javafx.stage.Stage primary) {
        if (primary == null) return;
        stage = primary;
        baseTitle = primary.getTitle() == null ? "" : primary.getTitle();
        primary.titleProperty().addListener((obs, oldV, newV) -> {
            // Without this guard, the class's own setTitle would become the new base, and the
            // suffix would be appended again.
            if (updatingTitle || primary != stage) return; // own write, or a stage no longer bound
            baseTitle = newV == null ? "" : newV;      // external change = new base
            updateWindowTitle();
        });
        updateWindowTitle();
    }

    /** " - <name>" for named platforms; empty for main without a custom name. */
    public static String getTitleSuffix() {
        String id = InstanceInfo.getCurrentId();
        // Main gets a suffix only with a custom name, while other platforms always get one.
        String name = "main".equals(id) ? readCustomName(id) : getDisplayName(id);
        return name == null ? "" : " - " + name;
    }

    private static void updateWindowTitle() {
        if (stage == null) return;
        String suffix = getTitleSuffix();
        String target = baseTitle + suffix;
        // Equal titles are not set again, so the listener is not triggered.
        if (target.equals(stage.getTitle())) return;
        updatingTitle = true;
        try {
            stage.setTitle(target);
        } finally {
            updatingTitle = false;
        }
    }

    /** Updates the title on the FX thread. */
    private static void refreshWindowTitle() {
        if (javafx.application.Platform.isFxApplicationThread()) updateWindowTitle();
        else javafx.application.Platform.runLater(PlatformManager::updateWindowTitle);
    }
}
