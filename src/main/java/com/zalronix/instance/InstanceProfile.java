package com.zalronix.instance;

import java.io.File;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.Comparator;
import java.util.prefs.Preferences;
import java.util.regex.Pattern;

/**
 * Resolves the "platform" — an independent bstrader trading instance — of the
 * currently running process, and hands out a SEPARATE preferences node and data
 * directory for it. Windows opened on different platforms get isolated
 * preferences and data, while windows on the SAME platform share everything.
 *
 * <p><b>Platform selection</b> comes from the JVM system property
 * {@code bstrader.instance} (set via {@code -Dbstrader.instance=<name>}).
 * When absent the process belongs to the default platform "{@value #DEFAULT_INSTANCE}",
 * whose empty nodes and files are seeded once from the older shared locations.
 *
 * <p>Platform names are 1..20 lowercase letters or digits after trimming and
 * lowercasing. The STORAGE key ({@link #getInstanceKey()}) of a named platform is
 * {@code sha256(locationIdentity + "|platform:" + name)} truncated, so the same
 * platform name on two different installations cannot collide.
 *
 * <p>Every accessor is defensive: failures are swallowed (sandboxed / read-only
 * preference backends) and sensible fallbacks are returned.
 */
public final class InstanceProfile {

    /** Preferences parent node holding one sub-node per platform. */
    private static final String INSTANCES_NODE = "com/zalronix/instances";

    /** Root app preferences node seeded into the default platform. */
    private static final String APP_NODE = "com/zalronix";

    /** Name of the data directory under the user's home. */
    private static final String DATA_DIR_NAME = ".bstrader";

    /** Platform feature switch; always on. */
    private static final boolean ENABLED = true;

    /** Storage key of the current platform; lazy. */
    private static volatile String instanceKey;

    /** Canonical directory of the running code; lazy. */
    private static volatile String codeDirectory;

    /** Per-installation storage profile key of the default platform; lazy. */
    private static volatile String profileKey;

    /** Normalized instance name; lazy. */
    private static volatile String instanceName;

    /** System property with the requested platform name. */
    public static final String PROPERTY_KEY = "bstrader.instance";
    /** Platform used when none is specified. */
    public static final String DEFAULT_INSTANCE = "main";

    /**
     * Static members only.
     */
    private InstanceProfile() {
    }

    /**
     * Canonical directory of the running code, computed once and cached.
     */
    public static String getCodeDirectory() {
        // The volatile field is read once into a local, so the fast path costs one volatile read;
        // the null check is repeated under the lock so the value is computed only once.
        String localCodeDirectory = codeDirectory;
        if (localCodeDirectory != null) {
            return localCodeDirectory;
        }
        synchronized (InstanceProfile.class) {
            if (codeDirectory == null) {
                codeDirectory = computeCodeDirectory();
            }
            return codeDirectory;
        }
    }

    /**
     * The storage key of the current platform, as computed by
     * {@link #toInstanceKey(String)} from {@link #getInstanceName()}. Never null.
     */
    public static String getInstanceKey() {
        String localInstanceKey = instanceKey;
        if (localInstanceKey != null) {
            return localInstanceKey;
        }
        synchronized (InstanceProfile.class) {
            if (instanceKey == null) {
                instanceKey = toInstanceKey(getInstanceName());
            }
            return instanceKey;
        }
    }

    /**
     * The first call may read and write the preferences store to migrate legacy data.
     */
    public static String getProfileKey() {
        String localProfileKey = profileKey;
        if (localProfileKey != null) {
            return localProfileKey;
        }
        synchronized (InstanceProfile.class) {
            if (profileKey == null) {
                profileKey = computeProfileKey();
            }
            return profileKey;
        }
    }

    /**
     * The USER-VISIBLE, normalized name of the current platform: the value of
     * {@code -Dbstrader.instance}, trimmed and lowercased, or {@link #DEFAULT_INSTANCE}
     * when absent or invalid. The actual storage location is {@link #getInstanceKey()}.
     * Never null.
     */
    public static String getInstanceName() {
        String localInstanceName = instanceName;
        if (localInstanceName != null) {
            return localInstanceName;
        }
        synchronized (InstanceProfile.class) {
            if (instanceName == null) {
                String requested = null;
                try {
                    requested = System.getProperty(PROPERTY_KEY);
                } catch (Throwable ignored) {
                    // no property access: default instance
                }
                // The request is normalized again here because the validity check does not return
                // its normalized form. An invalid request silently falls back to the default
                // platform.
                instanceName = isValidInstanceName(requested) ? requested.trim().toLowerCase() : DEFAULT_INSTANCE;
            }
            return instanceName;
        }
    }

    /** True for the default platform. */
    public static boolean isMainInstance() {
        return DEFAULT_INSTANCE.equals(getInstanceName());
    }

    /**
     * Whether {@code name} is a valid platform name: 1..20 lowercase letters or
     * digits after normalization (trim + lowercase).
     */
    public static boolean isValidInstanceName(String name) {
        if (name == null) {
            return false;
        }
        String candidate = name.trim().toLowerCase();
        // The pattern is anchored, so " Desk2 " passes as "desk2" while "my-desk" or a
        // 21-character name fails.
        return VALID_NAME_PATTERN.matcher(candidate).matches();
    }
    /**
     * Maps a user-visible platform name to the STORAGE KEY used for the
     * preferences node and the data directory. The default platform, and any
     * invalid name, uses the per-installation {@link #getProfileKey()}; a named
     * platform is keyed by {@code sha256(locationIdentity + "|platform:" + name)}
     * so two different installations cannot collide on the same name. Used both
     * by the active instance ({@link #getInstanceKey()}) and by {@link
     * #removeInstance(String)} to clean up any instance by its display name.
     */
    public static String toInstanceKey(String instanceName) {
        // A null name means the default platform.
        String normalized = instanceName == null ? DEFAULT_INSTANCE : instanceName.trim().toLowerCase();
        // "main" and invalid names share the default platform's storage.
        if (!isValidInstanceName(normalized) || DEFAULT_INSTANCE.equals(normalized)) {
            return getProfileKey();
        }
        // The key depends on the location identity, so moving an unpackaged installation to
        // another folder changes every named platform's key. An MSIX install keeps its keys across
        // versions.
        return shortHash(getLocationIdentity() + "|platform:" + normalized);
    }

    /**
     * Installation identity used to namespace named platforms: the MSIX package
     * identity when running from a package, the installation directory otherwise.
     */
    private static String getLocationIdentity() {
        String directory = resolveInstallDirectory();
        String packageIdentity = extractMsixPackageId(directory);
        // The "msix:" prefix keeps a package identity from ever hashing like a plain directory
        // path.
        return packageIdentity != null ? "msix:" + packageIdentity : directory;
    }

    /** Canonical installation directory. */
    public static String getInstallDirectory() {
        return resolveInstallDirectory();
    }

    /** The best available installation directory. */
    private static String resolveInstallDirectory() {
        try {
            String code = getCodeDirectory();
            if (code != null) {
                File codeDir = new File(code);
                // Code inside a "lib" folder: the installation root is its parent.
                if (codeDir.getName().equalsIgnoreCase("lib") && codeDir.getParentFile() != null) {
                    codeDir = codeDir.getParentFile();
                }
                return codeDir.getCanonicalPath();
            }
        } catch (Throwable ignored) {
            // fall back below
        }
        try {
            // Falls back to the working directory, or to its raw path if canonicalizing also
            // fails.
            return new File(System.getProperty("user.dir", ".")).getCanonicalPath();
        } catch (Throwable ignored) {
            return System.getProperty("user.dir", ".");
        }
    }

    /**
     * True when the current code runs inside an MSIX package (WindowsApps path).
     * Reuses the same extractMsixPackageId logic that resolves the location
     * identity above, so the two can never disagree.
     */
    public static boolean isMsixPackaged() {
        return extractMsixPackageId(resolveInstallDirectory()) != null;
    }

    /**
     * Extracts the MSIX package identity (name and publisher id, without version)
     * from an installation directory, or null when {@code dir} is not a
     * WindowsApps package directory.
     */
    private static String extractMsixPackageId(String dir) {
        try {
            if (dir == null) {
                return null;
            }
            File installDir = new File(dir);
            File parent = installDir.getParentFile();
            // Only a direct child of a folder named WindowsApps can be a package directory.
            if (parent == null || !parent.getName().equalsIgnoreCase("WindowsApps")) {
                return null;
            }
            // Name_Version_Architecture_ResourceId_PublisherId -> Name_PublisherId
            String[] parts = installDir.getName().split("_", -1);
            if (parts.length != 5 || parts[0].isEmpty() || parts[4].isEmpty() || !parts[1].matches("\\d+\\.\\d+\\.\\d+\\.\\d+")) {
                return null;
            }
            return parts[0] + "_" + parts[4];
        } catch (Throwable ignored) {
            return null;
        }
    }

    /*
     * Profile key of the default platform: derived from the MSIX package identity
     * or the installation folder; data stored under the older code-directory key
     * is migrated once.
     */
    private static String computeProfileKey() {
        String packageId = extractMsixPackageId(resolveInstallDirectory());
        if (packageId != null) {
            // Packaged installs use only the package identity and never migrate.
            return shortHash("msix:" + packageId);
        }
        String preferredKey = shortHash(resolveInstallDirectory());
        try {
            Preferences instances = Preferences.userRoot().node(INSTANCES_NODE);

            // Migration runs only while the folder-keyed node is empty, so existing data is never
            // overwritten.
            if (!hasData(instances.node(preferredKey))) {
                // Equals the preferred key unless the code lives in a "lib" folder, and then
                // nothing is migrated.
                String legacyKey = shortHash(getCodeDirectory());
                if (!legacyKey.equals(preferredKey) && hasData(instances.node(legacyKey))) {
                    copyPreferences(instances.node(legacyKey), instances.node(preferredKey));
                    instances.node(preferredKey).flush();
                    System.out.println("[InstanceProfile] migrated this folder's data: "
                            + legacyKey + " -> " + preferredKey);
                }
            }
        } catch (Throwable ignored) {
            // sandboxed/readonly preferences: keep the new folder-keyed profile
        }
        return preferredKey;
    }

    /* True when a preferences node already holds any data (keys or sub-nodes). */
    private static boolean hasData(Preferences node) {
        try {
            return node.keys().length > 0 || node.childrenNames().length > 0;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Canonical path of the directory holding the running code: the containing
     * folder for a jar code source, the directory itself otherwise, or the
     * working directory as a fallback. Never null.
     */
    private static String computeCodeDirectory() {
        try {
            java.net.URL location = InstanceProfile.class.getProtectionDomain()
                    .getCodeSource().getLocation();
            if (location != null) {
                File source = new File(location.toURI());
                // A jar resolves to its folder, and a class directory to itself.
                File dir = source.isFile() ? source.getParentFile() : source;
                if (dir != null) {
                    return dir.getCanonicalPath();
                }
            }
        } catch (Throwable ignored) {
            // fall through to the working directory
        }
        try {
            return new File(System.getProperty("user.dir", ".")).getCanonicalPath();
        } catch (Throwable ignored) {
            return System.getProperty("user.dir", ".");
        }
    }

    private static String shortHash(String value) {
        try {
            String input = value == null ? "" : value.trim();
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(input.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(12);
            // Keeps only the first 6 digest bytes, giving a 12-character lowercase hex key. Input
            // is trimmed first, so values that differ only in surrounding whitespace share a key.
            // If hashing fails, every input maps to "default".
            for (int i = 0; i < 6; i++) {
                hex.append(String.format("%02x", hash[i] & 0xff));
            }
            return hex.toString();
        } catch (Throwable ignored) {
            return "default";
        }
    }

    /**
     * Preferences node for an arbitrary app class name, isolated per platform and
     * per installation. The default platform seeds it from the old app node.
     * Never null.
     */
    public static Preferences getAppPreferences(String className) {
        String relativePath = normalizeNodePath(className);
        Preferences profileNode = Preferences.userRoot().node(INSTANCES_NODE + "/" + getInstanceKey() + "/" + relativePath);
        if (isMainInstance()) {
            // The legacy node for an app class lives under the old app node. getPreferences
            // instead seeds from the same path directly under the user root.
            seedInstanceFromNode(profileNode, APP_NODE + "/" + relativePath);
        }
        return profileNode;
    }

    /**
     * Preferences node equivalent to {@code Preferences.userNodeForPackage(cls)},
     * but isolated per platform and per installation. Never null.
     */
    public static Preferences getPackagePreferences(Class<?> cls) {
        String packageName = cls.getName();
        int lastDot = packageName.lastIndexOf('.');
        // The "pkg/" prefix keeps package nodes apart from class and path nodes. For example,
        // com.zalronix.cash.Ledger maps to "pkg/com/zalronix/cash", and a class in the unnamed
        // package maps to "pkg/unnamed".
        String relativePath = "pkg/" + (lastDot < 0 ? "unnamed" : packageName.substring(0, lastDot)).replace('.', '/');
        Preferences profileNode = Preferences.userRoot().node(INSTANCES_NODE + "/" + getInstanceKey() + "/" + relativePath);
        if (isMainInstance()) {
            try {
                if (profileNode.keys().length == 0 && profileNode.childrenNames().length == 0) {
                    Preferences legacyNode = Preferences.userNodeForPackage(cls);
                    if (legacyNode.keys().length > 0 || legacyNode.childrenNames().length > 0) {
                        copyPreferences(legacyNode, profileNode);
                        profileNode.flush();
                    }
                }
            } catch (Throwable ignored) {}
        }
        return profileNode;
    }

    /**
     * Preferences node for a package path (e.g. {@code "cash"}), isolated per
     * platform and per installation. Never null.
     */
    public static Preferences getPreferences(String path) {
        String relativePath = normalizeNodePath(path);
        Preferences profileNode = Preferences.userRoot().node(INSTANCES_NODE + "/" + getInstanceKey() + "/" + relativePath);
        if (isMainInstance()) {
            seedInstanceFromNode(profileNode, relativePath);
        }
        return profileNode;
    }

    /* Seeds an empty instance node once from its pre-profile preferences, preserving settings. */
    private static void seedInstanceFromNode(Preferences profileNode, String legacyPath) {
        try {
            // Seeding happens at most once because a copied node is no longer empty. While the
            // legacy node stays empty, the check repeats on every call.
            if (profileNode.keys().length > 0 || profileNode.childrenNames().length > 0) {
                return; // already holds this instance's own data
            }
            // Relative path, resolved from the user root.
            Preferences legacyNode = Preferences.userRoot().node(normalizeNodePath(legacyPath));
            if (legacyNode.keys().length == 0 && legacyNode.childrenNames().length == 0) {
                return; // nothing pre-existing to preserve
            }
            copyPreferences(legacyNode, profileNode);
            profileNode.flush();
            System.out.println("[InstanceProfile] seeded '" + legacyPath + "' -> instance " + getInstanceKey());
        } catch (Throwable ignored) {
            // sandboxed preferences: leave the profile node empty
        }
    }

    /* Copies all keys and sub-nodes of {@code from} into {@code to}. */
    private static void copyPreferences(Preferences from, Preferences to) throws java.util.prefs.BackingStoreException {
        for (String key : from.keys()) {
            // A null value is skipped if the key disappears between keys() and get().
            String value = from.get(key, null);
            if (value != null) {
                to.put(key, value);
            }
        }
        for (String child : from.childrenNames()) {
            // node() creates each missing child in the target, so the whole sub-tree shape is
            // copied.
            copyPreferences(from.node(child), to.node(child));
        }
    }

    /** The platform's id, i.e. its storage key ({@link #getInstanceKey()}). */
    public static String getInstanceId() {
        return getInstanceKey();
    }

    /** Preferences node of an app class name for this platform ({@link #getAppPreferences(String)}). */
    public static Preferences getInstancePrefs(String name) {
        return getAppPreferences(name);
    }

    /** Preferences node of a path for this platform ({@link #getPreferences(String)}). */
    public static Preferences getInstancePrefsRaw(String path) {
        return getPreferences(path);
    }

    /** The platform's data directory ({@link #getInstanceDirectory()}). */
    public static Path getInstanceDir() {
        return getInstanceDirectory();
    }

    /**
     * Data directory for the current platform
     * ({@code ~/.bstrader/instances/<storage key>}), created if missing. Never
     * null; may not exist if creation failed (sandboxed).
     */
    public static Path getInstanceDirectory() {
        Path dir = resolveInstanceDirectory(getInstanceKey());
        try {
            // Has no effect when the directory already exists.
            Files.createDirectories(dir);
        } catch (Throwable ignored) {
            // caller handles the missing directory like any write failure
        }
        return dir;
    }

    /* Data directory for an arbitrary storage key; never fails (no creation). */
    private static Path resolveInstanceDirectory(String storageKey) {
        // Nothing is created here, so probing or removing another platform leaves no new directory
        // behind.
        return Paths.get(System.getProperty("user.home", "."), DATA_DIR_NAME, "instances", storageKey);
    }

    /**
     * Base data root directory {@code ~/.bstrader}, shared by all platforms.
     * Created if missing; never null.
     */
    public static Path getDataRootDirectory() {
        Path dir = getDataRootPath();
        try {
            Files.createDirectories(dir);
        } catch (Throwable ignored) {
            // caller handles the missing directory like any write failure
        }
        return dir;
    }

    private static final Pattern VALID_NAME_PATTERN = Pattern.compile("^[a-z0-9]{1,20}$");

    private static final String LOCK_FILE_NAME = "running.lock";

    /**
     * The channel must stay open for the JVM lifetime, since closing it releases the lock.
     */
    private static FileChannel lockChannel;
    private static FileLock instanceLock;

    /**
     * Raises the per-platform single-instance lock: creates and exclusively
     * locks {@code running.lock} inside this platform's own directory, held for
     * the whole JVM lifetime. A second {@link #acquireInstanceLock()} on the
     * SAME platform fails because the OS grants the lock to one holder only; a
     * DIFFERENT platform uses a different directory and is unaffected. Idempotent
     * and defensive: a no-op once held, and if the lock cannot be taken at all
     * (directory not writable, sandbox) it stays silent.
     */
    public static synchronized void acquireInstanceLock() {
        if (instanceLock != null) {
            return;
        }
        try {
            Path lockFile = getInstanceDirectory().resolve(LOCK_FILE_NAME);
            lockChannel = FileChannel.open(lockFile, StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            // Returns null when another process holds the lock. The instanceLock check above keeps
            // this JVM from asking twice.
            instanceLock = lockChannel.tryLock();
            if (instanceLock == null) {
                // The channel is closed on failure so no file handle is left open.
                lockChannel.close();
                lockChannel = null;
                // Startup is not stopped here; a second window on the same platform only logs and
                // runs without the lock.
                System.out.println("[InstanceProfile] platform '" + getInstanceName() + "' is already open in another window");
            }
        } catch (Throwable ignored) {
            // sandboxed or read-only filesystem: never block startup
            instanceLock = null;
        }
    }

    /**
     * Whether the given platform already has a LIVE process holding its
     * single-instance lock. Returns {@code true} PESSIMISTICALLY when it cannot
     * be determined (unreadable lock file, busy I/O). The current process's own
     * platform is also reported running.
     */
    public static boolean isInstanceRunning(String instanceName) {
        String name = instanceName == null ? DEFAULT_INSTANCE : instanceName.trim().toLowerCase();
        /* Our own platform is live by definition. */
        if (name.equals(getInstanceName())) {
            return true;
        }
        Path lockFile = resolveInstanceDirectory(toInstanceKey(name)).resolve(LOCK_FILE_NAME);
        if (!Files.exists(lockFile)) {
            return false;
        }
        // Opens without CREATE so the probe never makes a lock file for another platform. WRITE is
        // needed because tryLock takes an exclusive lock.
        try (FileChannel channel = FileChannel.open(lockFile, StandardOpenOption.WRITE)) {
            FileLock lock = channel.tryLock();
            if (lock == null) {
                return true; // held by a live process
            }
            // The probe releases its lock at once, so it never keeps that platform from starting
            // later.
            lock.release();
            return false; // file existed but nobody holds it: stale leftover
        } catch (java.nio.channels.OverlappingFileLockException ex) {
            // Thrown when this JVM already holds a lock on the file, which tryLock reports
            // differently from another process holding it.
            return true; // held within THIS JVM
        } catch (Throwable ignored) {
            return true; // cannot tell: report as running
        }
    }

    /**
     * Completely removes the preferences and the data directory of the given
     * platform. Invalid names, the {@link #DEFAULT_INSTANCE} name, the current
     * platform and running platforms are never removed.
     * Defensive: never throws; returns {@code true} only when everything that
     * could be touched is gone.
     */
    public static boolean removeInstance(String instanceName) {
        String name = instanceName == null ? DEFAULT_INSTANCE : instanceName.trim().toLowerCase();
        if (!isValidInstanceName(name) || DEFAULT_INSTANCE.equals(name) || name.equals(getInstanceName())) {
            return false;
        }
        /* Refuse to remove a platform that is still in use. */
        if (isInstanceRunning(name)) {
            return false;
        }
        String storageKey = toInstanceKey(name);
        boolean ok = true;
        /* 1) Drop the whole preferences sub-tree of this platform. */
        try {
            Preferences instances = Preferences.userRoot();
            String nodePath = INSTANCES_NODE + "/" + storageKey;
            // Checked first because node() would create the node just to delete it.
            if (instances.nodeExists(nodePath)) {
                instances.node(nodePath).removeNode();
                // Flushing the parent persists the removal in the backing store.
                instances.node(INSTANCES_NODE).flush();
            }
        } catch (Throwable ignored) {
            ok = false;
        }
        /* 2) Delete the data directory recursively. */
        Path dir = resolveInstanceDirectory(storageKey);
        if (Files.exists(dir)) {
            try (java.util.stream.Stream<Path> walk = Files.walk(dir)) {
                // Reverse path order deletes files and sub-directories before the directories that
                // contain them.
                walk.sorted(Comparator.reverseOrder()).forEach(path -> {
                    try {
                        Files.deleteIfExists(path);
                    } catch (Throwable ignored2) {
                        // best effort per entry
                    }
                });
            } catch (Throwable ignored) {
                ok = false;
            }
            // Per-entry failures are swallowed above, so a leftover directory is the only sign of
            // partial deletion.
            if (Files.exists(dir)) {
                ok = false;
            }
        }
        return ok;
    }

    /**
     * Base data root {@code ~/.bstrader} WITHOUT creating it. Never null.
     */
    public static Path getDataRootPath() {
        return Paths.get(System.getProperty("user.home", "."), DATA_DIR_NAME);
    }

    /**
     * A {@link File} inside the current platform's data directory. For the
     * default platform a missing file is first copied from the data root, if
     * present there. Never null.
     */
    public static File getInstanceFile(String fileName) {
        File target = getInstanceDirectory().resolve(fileName).toFile();
        if (isMainInstance()) {
            try {
                if (!target.exists()) {
                    File legacy = getDataRootPath().resolve(fileName).toFile();
                    if (legacy.exists() && legacy.isFile()) {
                        // Without REPLACE_EXISTING the copy throws if the target appears
                        // meanwhile, which the catch absorbs.
                        Files.copy(legacy.toPath(), target.toPath());
                        System.out.println("[InstanceProfile] seeded file '" + fileName + "' -> instance " + getInstanceKey());
                    }
                }
            } catch (Throwable ignored) {
                // sandboxed or busy filesystem: the caller handles the missing file
            }
        }
        return target;
    }

    /**
     * Preferences paths may not end in "/", and a leading "/" would create "//" when joined below.
     * Backslashes become slashes. For example, "\\cash\\" becomes "cash", and a null, empty or
     * all-slash input becomes "default".
     */
    private static String normalizeNodePath(String className) {
        if (className == null || className.isEmpty()) {
            return "default";
        }
        String path = className.replace('\\', '/').trim();
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return path.isEmpty() ? "default" : path;
    }
}
