/*
 * Keeps a per-profile registry of extra app instances ("platforms") in the user Preferences tree,
 * and creates, renames, deletes and launches them. Each non-main platform gets a child node keyed
 * by its id that holds a display name, a creation time and the path of its desktop .lnk; the main
 * platform is listed even when it has no node. Name validation checks the names from listPlatforms
 * and scans the desktop folders, so the file name a new shortcut would get is unique. Shortcuts
 * are written by a PowerShell child process, and launches start a separate process with an
 * --instance argument. A bound Stage's title is kept as a base text plus a suffix that names the
 * current platform.
 */
package com.zalronix.instance;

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
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.stage.Stage;

/**
 * Manages the platforms ("instances") of one installation.
 *
 * <p>Every platform has a user-chosen display name and a fixed id ("main", or
 * "p2", "p3", ...).  Names, creation times and desktop shortcut paths are kept
 * in the user preferences under {@code com/zalronix/platforms/<profile>}.</p>
 *
 * <p>Desktop shortcuts are created through PowerShell and {@code WScript.Shell};
 * they point at {@code wscript.exe} with the .vbs launcher on a setup
 * installation, and at {@code BSTraderPlatform.exe} under
 * {@code %LOCALAPPDATA%\Microsoft\WindowsApps} on an MSIX one.</p>
 */
public final class PlatformManager {
    private PlatformManager() {
    }

    /**
     * Used only to build the MSIX shortcut target path in createDesktopShortcut.
     */
    public static final String EXE_NAME = "BSTraderPlatform.exe";

    /** Parent node of the per-profile platform records ({@code <id> -> name / created / shortcut}). */
    private static final String PLATFORMS_NODE_PATH = "com/zalronix/platforms";
    /**
     * Keys inside each platform's child node; CREATED_KEY holds epoch milliseconds and sets the
     * order of listPlatforms.
     */
    private static final String NAME_KEY = "name";
    private static final String SHORTCUT_KEY = "shortcut";
    private static final String CREATED_KEY = "created";
    /** Next id number to try when creating a platform. */
    private static final String NEXT_SEQ_KEY = "nextSeq";

    /**
     * Fallback name for the main platform when it has no stored name; buildTitleSuffix does not
     * use it.
     */
    public static final String MAIN_PLATFORM_TITLE = "Main Platform";
    /**
     * Checked against the trimmed name, so 40 characters pass and 41 are rejected.
     */
    public static final int MAX_NAME_LENGTH = 40;

    /**
     * The stage whose title is managed; a later bindWindowTitle call replaces it, and listeners on
     * earlier stages then do nothing because of the stage != window check.
     */
    private static Stage window;
    /**
     * Title text without the platform suffix, updated whenever other code sets the title.
     */
    private static String windowTitleBase = "";
    /**
     * True only while updateWindowTitle writes the title, so the title listener does not take that
     * write as a new base.
     */
    private static boolean updatingWindowTitle;

    /**
     * Snapshot row built by listPlatforms; isOpen is read once at listing time and can be stale by
     * the time it is shown.
     */
    public static final class PlatformInfo {
        public final String platformId;
        public final String displayName;
        public final boolean isMain;
        public final boolean isCurrent;
        public final boolean isOpen;

        PlatformInfo(final String platformId, final String displayName,
                final boolean main, final boolean current, final boolean open) {
            this.platformId = platformId;
            this.displayName = displayName;
            this.isMain = main;
            this.isCurrent = current;
            this.isOpen = open;
        }
    }

    /**
     * Resolved again on every call, so a profile change is picked up; Preferences.node creates the
     * node when it is absent.
     */
    private static Preferences rootNode() {
        return Preferences.userRoot()
                .node(PLATFORMS_NODE_PATH + "/" + InstanceProfile.getProfileKey());
    }

    /**
     * Any failure counts as not registered, so callers treat unreadable storage like a missing
     * record.
     */
    private static boolean isRegistered(final String platformId) {
        try {
            return rootNode().nodeExists(platformId);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Returns the trimmed stored name, or null when the record is missing, the name is blank or
     * reading fails.
     */
    private static String readStoredName(final String platformId) {
        try {
            if (!isRegistered(platformId)) {
                return null;
            }
            final String name = rootNode().node(platformId).get(NAME_KEY, null);
            return (name != null && !name.trim().isEmpty()) ? name.trim() : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    public static String getPlatformName(final String platformId) {
        final String stored = readStoredName(platformId);
        if (stored != null) {
            return stored;
        }
        // Example: "p3" with no stored name becomes "Platform p3"; "main" becomes
        // MAIN_PLATFORM_TITLE.
        return "main".equals(platformId)
                ? MAIN_PLATFORM_TITLE : ("Platform " + platformId);
    }

    /**
     * Records the current platform in the preferences tree so that
     * {@link #listPlatforms()} can see it.  Never writes for the main platform.
     */
    public static void registerCurrentPlatform() {
        final String id = InstanceProfile.getInstanceName();
        // An existing record is left as it is, so a name the user chose is not reset to the
        // default on every start.
        if ("main".equals(id) || isRegistered(id)) {
            return;
        }
        try {
            final Preferences node = rootNode().node(id);
            node.put(NAME_KEY, "Platform " + id);
            node.putLong(CREATED_KEY, System.currentTimeMillis());
            // Failures are swallowed, so a platform whose record could not be written stays out of
            // listPlatforms.
            rootNode().flush();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Main comes first, then the registered ids that pass isValidInstanceName, oldest creation
     * time first; a record without a created time counts as 0 and sorts before the others.
     * Example: p3 created at 1000 and p2 at 2000 give main, p3, p2.
     */
    public static List<PlatformInfo> listPlatforms() {
        final List<PlatformInfo> list = new ArrayList<>();
        final String current = InstanceProfile.getInstanceName();
        list.add(new PlatformInfo("main",
                getPlatformName("main"), true,
                "main".equals(current),
                InstanceProfile.isInstanceRunning("main")));
        // A failure part way through returns the entries added so far.
        try {
            final String[] names = rootNode().childrenNames();
            final List<String> ids = new ArrayList<>();
            for (final String name : names) {
                // "main" is skipped here because it was already added above, whether or not it has
                // a node.
                if (!"main".equals(name)
                        && InstanceProfile.isValidInstanceName(name)) {
                    ids.add(name);
                }
            }
            ids.sort((a, b) -> Long.compare(
                    rootNode().node(a).getLong(CREATED_KEY, 0L),
                    rootNode().node(b).getLong(CREATED_KEY, 0L)));
            for (final String id : ids) {
                list.add(new PlatformInfo(id, getPlatformName(id), false,
                        id.equals(current), InstanceProfile.isInstanceRunning(id)));
            }
        } catch (Throwable ignored) {
            // The main platform is always listed.
        }
        return list;
    }

    /**
     * {@code null} when the installation can run several platforms, otherwise the
     * message to show.
     */
    public static String getInstallProblem() {
        // A case-insensitive "win" in os.name is the only test for Windows.
        if (!System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win")) {
            return "Multiple platforms are available on Windows only.";
        }
        final File installDirectory = new File(InstanceProfile.getInstallDirectory());
        // A packaged install only needs the launcher exe in the install folder.
        if (InstanceProfile.isMsixPackaged()) {
            return new File(installDirectory, "BSTrader.exe").isFile() ? null
                    : "The platform launcher was not found. Please reinstall BS Trader "
                    + "from the Microsoft Store.";
        }
        // A setup install needs a .vbs launcher whose text contains "bstrader.instance"; without
        // that marker the install is reported as an older setup.
        final File launcher = new File(installDirectory, "BSTrader.vbs");
        try {
            // A missing file makes readAllBytes throw, which is caught and ends in the older-setup
            // message.
            final String body = new String(Files.readAllBytes(launcher.toPath()),
                    StandardCharsets.UTF_8);
            if (launcher.isFile() && body.contains("bstrader.instance")) {
                return null;
            }
        } catch (Throwable ignored) {
            // An unreadable launcher is treated like an old one.
        }
        return "This installation was made with an older setup that does not support "
                + "multiple platforms.\n\nPlease install the latest BS Trader setup, "
                + "or install a second copy into a different folder.";
    }

    /** {@code currentPlatformId} allows renaming to the name it already has. */
    public static String validatePlatformName(final String name, final String currentPlatformId) {
        // Returns null when the name is acceptable, otherwise the first message from this order of
        // checks: empty, too long, control character, nothing left as a file name, desktop icon
        // clash, duplicate platform.
        final String trimmed = name == null ? "" : name.trim();
        if (trimmed.isEmpty()) {
            return "Please enter a name.";
        }
        if (trimmed.length() > MAX_NAME_LENGTH) {
            return "The name can have at most " + MAX_NAME_LENGTH + " characters.";
        }
        for (int index = 0; index < trimmed.length(); index++) {
            if (Character.isISOControl(trimmed.charAt(index))) {
                return "The name contains an invalid character.";
            }
        }
        // Example: "..." trims and loses its trailing dots in sanitizeFileName, leaving an empty
        // file name, so it is rejected.
        if (sanitizeFileName(trimmed).isEmpty()) {
            return "Please use letters or digits in the name.";
        }
        // Runs before the list check so that an icon on the desktop reports its own message.
        if (hasDesktopIconConflict(trimmed, currentPlatformId)) {
            return "An icon named \"" + sanitizeFileName(trimmed) + "\" is already on the "
                    + "desktop.\nPlease choose another name.";
        }
        // Names clash when they match ignoring case, either raw or as file names; "A/B" and "a:b"
        // both give "A_B" in any case and would share one .lnk. With a null currentPlatformId, as
        // when creating, every match counts.
        for (final PlatformInfo info : listPlatforms()) {
            final boolean same = info.displayName.equalsIgnoreCase(trimmed)
                    || sanitizeFileName(info.displayName)
                    .equalsIgnoreCase(sanitizeFileName(trimmed));
            if (same && (currentPlatformId == null || !info.platformId
                    .equals(currentPlatformId))) {
                return "A platform with this name already exists.";
            }
        }
        return null;
    }

    /**
     * Looks for "<sanitized name>.lnk" in each candidate desktop folder; the shortcut stored for
     * currentPlatformId is excluded by a case-insensitive comparison of absolute paths.
     */
    private static boolean hasDesktopIconConflict(final String name, final String currentPlatformId) {
        final String linkName = sanitizeFileName(name) + ".lnk";
        // The icon this very platform owns is not a conflict.
        String own = null;
        if (currentPlatformId != null && isRegistered(currentPlatformId)) {
            try {
                own = rootNode().node(currentPlatformId).get(SHORTCUT_KEY, null);
            } catch (Throwable ignored) {
            }
        }
        for (final Path folder : desktopCandidateFolders()) {
            try {
                final Path link = folder.resolve(linkName);
                // Files.exists is false both for a missing file and for one whose state cannot be
                // read.
                if (!Files.exists(link)) {
                    continue;
                }
                if (own != null && link.toAbsolutePath().toString().equalsIgnoreCase(own)) {
                    continue;
                }
                return true;
            } catch (Throwable ignored) {
                // A folder that cannot be checked is skipped.
            }
        }
        return false;
    }

    /** Folders where the user's desktop may be. */
    private static List<Path> desktopCandidateFolders() {
        // Folders are not checked for existence here; a folder that does not exist simply yields
        // no match, and the same folder may appear twice.
        final List<Path> folders = new ArrayList<>();
        final String home = System.getProperty("user.home", "");
        if (!home.isEmpty()) {
            folders.add(Paths.get(home, "Desktop"));
            folders.add(Paths.get(home, "OneDrive", "Desktop"));
        }
        final String oneDrive = System.getenv("OneDrive");
        if (oneDrive != null && !oneDrive.isEmpty()) {
            folders.add(Paths.get(oneDrive, "Desktop"));
        }
        final String publicFolder = System.getenv("PUBLIC");
        if (publicFolder != null && !publicFolder.isEmpty()) {
            folders.add(Paths.get(publicFolder, "Desktop"));
        }
        return folders;
    }

    /**
     * Replaces each of \ / : * ? " < > | with an underscore, trims, then drops trailing dots and
     * spaces, which Windows file names do not keep. Example: "Alpha: Beta. " becomes "Alpha_
     * Beta".
     */
    private static String sanitizeFileName(final String name) {
        String sanitized = name.replaceAll("[\\\\/:*?\"<>|]", "_").trim();
        while (sanitized.endsWith(".") || sanitized.endsWith(" ")) {
            sanitized = sanitized.substring(0, sanitized.length() - 1);
        }
        return sanitized;
    }

    public static String suggestPlatformName() {
        // Numbers 2 through 999 are appended with no space, and each candidate runs the full
        // validation, including the platform list and the desktop scan.
        for (int number = 2; number < 1000; number++) {
            final String candidate = "BS Trade Platform" + number;
            if (validatePlatformName(candidate, null) == null) {
                return candidate;
            }
        }
        // When every numbered name is taken, this bare name is returned without being validated.
        return "BS Trade Platform";
    }

    /**
     * Creates, but does not start, a platform.  Returns its id.
     *
     * <p>The desktop icon is created before anything is stored, so a failure
     * there leaves no record behind.</p>
     */
    public static String createPlatform(final String displayName) throws Exception {
        // Checks run in this order: install support, then the name, then the id is chosen and the
        // icon is written, and only after that is anything stored.
        final String problem = getInstallProblem();
        if (problem != null) {
            throw new Exception(problem);
        }
        final String check = validatePlatformName(displayName, null);
        if (check != null) {
            throw new Exception(check);
        }

        final Preferences root = rootNode();
        // The floor of 2 makes ids start at p2. Example: with nextSeq missing and p2 and p3
        // registered, the loop picks p4 and leaves sequence at 5.
        int sequence = Math.max(2, root.getInt(NEXT_SEQ_KEY, 2));
        String platformId;
        do {
            platformId = "p" + sequence;
            sequence++;
        } while (isRegistered(platformId));

        // The shortcut is named from the trimmed name, the same text that gets stored.
        final String shortcutPath = createDesktopShortcut(platformId, displayName.trim());

        // Stores one past the id used, so the ids of deleted platforms are not handed out again
        // while nextSeq is kept.
        root.putInt(NEXT_SEQ_KEY, sequence);
        final Preferences node = root.node(platformId);
        node.put(NAME_KEY, displayName.trim());
        node.putLong(CREATED_KEY, System.currentTimeMillis());
        node.put(SHORTCUT_KEY, shortcutPath);
        // Flushing the root persists nextSeq and the new child node together.
        root.flush();
        return platformId;
    }

    /**
     * The name is stored first; shortcut work follows only for non-main platforms on an install
     * that supports them, so the main platform only gets its name changed.
     */
    public static void renamePlatform(final String platformId, final String newDisplayName) throws Exception {
        final String problem = validatePlatformName(newDisplayName, platformId);
        if (problem != null) {
            throw new Exception(problem);
        }
        final String name = newDisplayName.trim();
        final Preferences root = rootNode();
        final Preferences node = root.node(platformId);
        node.put(NAME_KEY, name);
        // Flushed before the shortcut is touched, so the new name persists even if creating the
        // icon then throws.
        root.flush();

        if (!"main".equals(platformId) && getInstallProblem() == null) {
            final String oldShortcut = node.get(SHORTCUT_KEY, null);
            // An old icon that already has the new file name is removed first so the
            // new one can take its place; any other old icon goes after the new one exists.
            boolean removeOld = oldShortcut != null && Paths.get(oldShortcut).getFileName()
                    .toString().equalsIgnoreCase(sanitizeFileName(name) + ".lnk");
            // Example: an old icon "Alpha.lnk" renamed to "alpha" has the same file name ignoring
            // case, so it must go first or the script would report EXISTS. Otherwise the new icon
            // is made first, so a failure leaves the old one in place.
            if (removeOld) {
                try {
                    Files.deleteIfExists(Paths.get(oldShortcut));
                } catch (Throwable ignored) {
                }
            }
            // If this throws, the new name stays stored and SHORTCUT_KEY keeps its old value.
            final String newShortcut = createDesktopShortcut(platformId, name);
            if (oldShortcut != null && !removeOld) {
                try {
                    Files.deleteIfExists(Paths.get(oldShortcut));
                } catch (Throwable ignored) {
                }
            }
            node.put(SHORTCUT_KEY, newShortcut);
            root.flush();
        }
        // Only a rename of the platform running in this process changes this window's title.
        if (platformId.equals(InstanceProfile.getInstanceName())) {
            refreshWindowTitle();
        }
    }

    /** Removing the desktop icon is best effort; the platform's files and record are removed after it. */
    public static void deletePlatform(final String platformId) throws Exception {
        // The guards reject the main platform, the platform in use here and any open platform
        // before anything is removed.
        if ("main".equals(platformId)) {
            throw new Exception("The main platform cannot be deleted.");
        }
        if (platformId.equals(InstanceProfile.getInstanceName())) {
            throw new Exception("This platform is the one you are using now.\n\n"
                    + "Open another platform and delete this one from there.");
        }
        if (InstanceProfile.isInstanceRunning(platformId)) {
            throw new Exception("This platform is open. Close it first, then delete it.");
        }

        final Preferences root = rootNode();
        // The shortcut path is read only when a record exists.
        final String shortcutPath = isRegistered(platformId)
                ? root.node(platformId).get(SHORTCUT_KEY, null) : null;
        if (shortcutPath != null) {
            try {
                Files.deleteIfExists(Paths.get(shortcutPath));
            } catch (Throwable ignored) {
            }
        }
        // The record is removed even when some files remain, so the platform leaves the list and
        // the exception below then reports the leftover files.
        final boolean files = InstanceProfile.removeInstance(platformId);
        if (isRegistered(platformId)) {
            root.node(platformId).removeNode();
            root.flush();
        }
        if (!files) {
            throw new Exception("The platform was removed from the list, but some of its "
                    + "files could not be deleted. They are not used any more.");
        }
    }

    /**
     * Starts the platform as a separate process and does not wait for it; a packaged install runs
     * its exe directly, while a setup install runs the .vbs launcher through wscript.
     */
    public static void launchPlatform(final String platformId) throws Exception {
        final String problem = getInstallProblem();
        if (problem != null) {
            throw new Exception(problem);
        }
        // This is a check at call time; nothing here holds the platform closed until the new
        // process starts.
        if (InstanceProfile.isInstanceRunning(platformId)) {
            throw new Exception("This platform is already open.");
        }
        final File installDirectory = new File(InstanceProfile.getInstallDirectory());
        final String argument = "--instance=" + platformId;
        final ProcessBuilder builder;
        if (InstanceProfile.isMsixPackaged()) {
            builder = new ProcessBuilder(new File(installDirectory, "BSTrader.exe")
                    .getAbsolutePath(), argument);
        } else {
            builder = new ProcessBuilder(getWscriptPath(),
                    new File(installDirectory, "BSTrader.vbs").getAbsolutePath(), argument);
        }
        builder.directory(installDirectory);
        builder.redirectErrorStream(true);
        // With stderr merged and the output discarded, nothing has to read the child's pipes.
        builder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
        builder.start();
    }

    private static String getWscriptPath() {
        // Falls back to C:\Windows when SystemRoot is unset or empty.
        String systemRoot = System.getenv("SystemRoot");
        if (systemRoot == null || systemRoot.isEmpty()) {
            systemRoot = "C:\\Windows";
        }
        return systemRoot + "\\System32\\wscript.exe";
    }

    /**
     * Writes one desktop .lnk through PowerShell and WScript.Shell and returns its path.
     *
     * <p>The script is passed with {@code -EncodedCommand} (Base64 of UTF-16LE), and
     * every input reaches it through {@code BST_*} environment variables, so no name,
     * path or quote is spliced into the command text.</p>
     */
    private static String createDesktopShortcut(final String platformId, final String displayName) throws Exception {
        // Chooses the target, arguments, icon and working directory for the install type, passes
        // them to a PowerShell script as environment variables, and parses the script's output for
        // the saved path.
        final File installDirectory = new File(InstanceProfile.getInstallDirectory());
        final String target;
        final String arguments;
        final String icon;
        final String workingDirectory;
        // A packaged install targets the exe under WindowsApps, uses the icon copy made by
        // prepareIconFile and sets no working directory; an empty BST_WORKDIR is false in
        // PowerShell, so the script skips it.
        if (InstanceProfile.isMsixPackaged()) {
            final String localAppData = System.getenv("LOCALAPPDATA");
            if (localAppData == null || localAppData.isEmpty()) {
                throw new Exception("LOCALAPPDATA is not set.");
            }
            target = localAppData + "\\Microsoft\\WindowsApps\\" + EXE_NAME;
            arguments = "--instance=" + platformId;
            icon = prepareIconFile(installDirectory);
            workingDirectory = "";
        } else {
            target = getWscriptPath();
            // The .vbs path is quoted so that an install folder with spaces reaches wscript as one
            // argument.
            arguments = "\"" + new File(installDirectory, "BSTrader.vbs").getAbsolutePath()
                    + "\" --instance=" + platformId;
            icon = new File(installDirectory, "bstrader.ico").getAbsolutePath();
            workingDirectory = installDirectory.getAbsolutePath();
        }

        // Stops on any error, writes UTF-8, builds the path on the folder PowerShell reports as
        // the Desktop, refuses an existing file with an EXISTS= line and exit code 3, and
        // otherwise saves the link and prints an LNK= line; ",0" picks the first icon in the file.
        final String script = ""
                + "$ErrorActionPreference = 'Stop'\n"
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

        // -EncodedCommand takes Base64 of the UTF-16LE script bytes, which is why this charset is
        // used.
        final String encoded = Base64.getEncoder().encodeToString(
                script.getBytes(StandardCharsets.UTF_16LE));
        final ProcessBuilder builder = new ProcessBuilder(
                "powershell.exe", "-NoProfile", "-NonInteractive",
                "-ExecutionPolicy", "Bypass", "-EncodedCommand", encoded);
        // The child inherits this process's environment, with the BST_* values added on top.
        final Map<String, String> env = builder.environment();
        env.put("BST_LNK_NAME", sanitizeFileName(displayName));
        env.put("BST_TARGET", target);
        env.put("BST_ARGS", arguments);
        env.put("BST_ICON", icon);
        env.put("BST_WORKDIR", workingDirectory);
        builder.redirectErrorStream(true);
        final Process process = builder.start();
        final byte[] output;
        // All output is read until the stream closes, before waiting; stderr is merged, so error
        // text ends up in the message below.
        try (InputStream input = process.getInputStream()) {
            final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            final byte[] chunk = new byte[4096];
            int read;
            while ((read = input.read(chunk)) != -1) {
                buffer.write(chunk, 0, read);
            }
            output = buffer.toByteArray();
        }
        // Waits up to 30 seconds once the output has ended; on timeout the process is killed and
        // creation fails.
        if (!process.waitFor(30, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new Exception("Creating the desktop icon timed out.");
        }
        // Decoded as UTF-8 to match the OutputEncoding the script sets.
        final String text = new String(output, StandardCharsets.UTF_8);
        String linkPath = null;
        for (final String line : text.split("\\r?\\n")) {
            final String trimmed = line.trim();
            // An EXISTS= line fails with the duplicate-icon message, whatever the exit code.
            if (trimmed.startsWith("EXISTS=")) {
                throw new Exception("An icon named \"" + sanitizeFileName(displayName)
                        + "\" is already on the desktop.\nPlease choose another name.");
            }
            if (trimmed.startsWith("LNK=")) {
                linkPath = trimmed.substring("LNK=".length()).trim();
            }
        }
        // Fails on a non-zero exit or a missing LNK= line; the message is the output cut to 400
        // characters, or a fixed text when there was no output.
        if (process.exitValue() != 0 || linkPath == null || linkPath.isEmpty()) {
            final String message = text.trim();
            throw new Exception(message.isEmpty() ? "PowerShell failed."
                    : (message.length() > 400 ? message.substring(0, 400) : message));
        }
        return linkPath;
    }

    /**
     * Copies the packaged icon into the data root directory (again when the sizes
     * differ) and returns the copy's path.
     */
    private static String prepareIconFile(final File installDirectory) throws Exception {
        // Returns the path of the copy under the data root, which the shortcut uses as its icon.
        final File source = new File(installDirectory, "bstrader.ico");
        if (!source.isFile()) {
            throw new Exception("bstrader.ico was not found in the package.");
        }
        final Path target = InstanceProfile.getDataRootDirectory().resolve("bstrader.ico");
        // Only the file size is compared, so a copy of the same size is kept as it is.
        final boolean copy = !Files.exists(target)
                || Files.size(target) != source.length();
        if (copy) {
            Files.copy(source.toPath(), target, StandardCopyOption.REPLACE_EXISTING);
        }
        return target.toAbsolutePath().toString();
    }

    /** Appends the platform name to the stage's title and keeps it there when the title changes. */
    public static void bindWindowTitle(final Stage stage) {
        // A null stage is ignored; otherwise the stage becomes the one managed and its current
        // title becomes the base.
        if (stage == null) {
            return;
        }
        window = stage;
        final String title = stage.getTitle();
        windowTitleBase = title == null ? "" : title;
        // A title set by other code becomes the new base, and the suffix is added again.
        stage.titleProperty().addListener((observable, oldValue, newValue) -> {
            if (updatingWindowTitle || stage != window) {
                return;
            }
            final String base = newValue == null ? "" : newValue;
            windowTitleBase = base;
            updateWindowTitle();
        });
        // Applies the suffix right away for the title the stage already has.
        updateWindowTitle();
    }

    /**
     * The " - Name" part of the window title, without the base; empty for the
     * main platform when it has no stored name.
     */
    public static String buildTitleSuffix() {
        // An unnamed main platform gets no suffix because readStoredName has no default; other ids
        // always get one, e.g. an unnamed "p2" gives " - Platform p2".
        final String platformId = InstanceProfile.getInstanceName();
        final String name = "main".equals(platformId)
                ? readStoredName(platformId) : getPlatformName(platformId);
        return name == null ? "" : " - " + name;
    }

    /**
     * Stage titles must be set on the FX thread, so calls from other threads, such as
     * renamePlatform, are posted with runLater.
     */
    private static void refreshWindowTitle() {
        if (Platform.isFxApplicationThread()) {
            updateWindowTitle();
        } else {
            Platform.runLater(PlatformManager::updateWindowTitle);
        }
    }

    private static void updateWindowTitle() {
        if (window == null) {
            return;
        }
        final String title = windowTitleBase + buildTitleSuffix();
        // Skipping an unchanged title avoids a redundant set and listener call.
        if (title.equals(window.getTitle())) {
            return;
        }
        // The flag makes the stage's own listener ignore this write; finally resets it even if
        // setTitle throws.
        updatingWindowTitle = true;
        try {
            window.setTitle(title);
        } finally {
            updatingWindowTitle = false;
        }
    }

}
