/*
 * Builds the application's on-disk layout under the roaming application data directory and maps
 * short string keys to its folders. The single instance creates every folder in its constructor,
 * then moves files from older layouts into Trading/ and writes a README. The file helpers for
 * listing, finding, deleting, importing, checking and opening in the desktop shell all go through
 * resolveFolder, which returns null for an unknown key. Each helper then answers with an empty
 * list, null, false or a logged message rather than throwing. The bsl fields alias the Trading
 * paths instead of naming separate folders.
 */
package com.zalronix.platform;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * BS Trader Data Folder Structure Manager
 *
 * Folder structure:
 * BSTrader/
 * ├── Profiles/          # User Profiles
 * ├── Templates/         # Chart Templates
 * ├── History/           # History Data
 * ├── Logs/              # System Logs
 * └── Trading/           # Unified folder (MQL5-style)
 *     ├── Robots/        # Robots (.bsl > .bse)
 *     ├── Indicators/    # Indicators (.bsl > .bsi)
 *     ├── Scripts/       # Scripts (.bsl > .bss)
 *     ├── Include/       # Include Files (.bsh)
 *     ├── Libraries/     # Shared Libraries
 *     └── Data/          # Data Files
 *
 * INSTRUCTIONS:
 * - .bsl   = Source Code
 * - .bse   = Compiled Robot
 * - .bsi   = Compiled Indicator
 * - .bss   = Compiled Script
 */
public class DataFolders {

    /**
     * Folder name appended to the roaming app data path; changing it moves every piece of data,
     * accounts.json included, to a new empty location.
     */
    private static final String appFolderName = "BSTrader";
    /**
     * Created lazily by getInstance; the constructor does all folder creation and migration, so
     * the first call performs file I/O.
     */
    private static DataFolders instance;

    // Data folders
    private Path dataFolder;

    // Unified folder (MQL5-style)
    private Path tradingFolder;

    // Cached sub-folders from tradingFolder (convenience)
    private Path expertsFolder;
    private Path indicatorsFolder;
    private Path scriptsFolder;
    private Path librariesFolder;
    private Path dataFilesFolder;

    // Other folders
    private Path profilesFolder;
    private Path templatesFolder;
    private Path historyFolder;
    private Path logsFolder;

    // Include folder
    private Path includeFolder;

    // BSL folder aliases (point to Trading/ and its sub-folders)
    private Path bslFolder;
    /**
     * Each bsl field is assigned the same Path object as its Trading counterpart, so
     * bslExpertsFolder is Trading/Robots and bslFolder is Trading/ itself.
     */
    private Path bslExpertsFolder;
    private Path bslIndicatorsFolder;
    private Path bslScriptsFolder;
    private Path bslIncludeFolder;
    private Path bslLibrariesFolder;

    private DataFolders() {
        initFolders();
    }

    public static DataFolders getInstance() {
        if (instance == null) {
            instance = new DataFolders();
        }
        return instance;
    }

    /**
     * Create / read data folder structure.
     */
    private void initFolders() {
        try {
            // Resolve Roaming AppData, falling back to user.home/AppData/Roaming
            String userHome = System.getProperty("user.home");
            // APPDATA is normally set only on Windows; elsewhere the path is built from the home
            // directory, e.g. /home/u gives /home/u/AppData/Roaming/BSTrader.
            String appData = System.getenv("APPDATA");
            if (appData == null) {
                appData = userHome + File.separator + "AppData" + File.separator + "Roaming";
            }

            dataFolder = Paths.get(appData, appFolderName);
            // createDirectories also makes missing parents and does nothing for a folder that
            // already exists, so repeated starts leave existing folders as they are.
            Files.createDirectories(dataFolder);

            // Trading folder (MQL5-style: single location for robots/indicators/scripts)
            tradingFolder = dataFolder.resolve("Trading");
            Files.createDirectories(tradingFolder);

            // Create / cache sub-folders from Trading/
            expertsFolder    = tradingFolder.resolve("Robots");
            indicatorsFolder  = tradingFolder.resolve("Indicators");
            scriptsFolder    = tradingFolder.resolve("Scripts");
            librariesFolder  = tradingFolder.resolve("Libraries");
            dataFilesFolder  = tradingFolder.resolve("Data");

            Files.createDirectories(expertsFolder);
            Files.createDirectories(indicatorsFolder);
            Files.createDirectories(scriptsFolder);
            Files.createDirectories(librariesFolder);
            Files.createDirectories(dataFilesFolder);

            // Include folder (headers)
            includeFolder = tradingFolder.resolve("Include");
            Files.createDirectories(includeFolder);

            // Other folders
            profilesFolder  = dataFolder.resolve("Profiles");
            templatesFolder = dataFolder.resolve("Templates");
            historyFolder   = dataFolder.resolve("History");
            logsFolder      = dataFolder.resolve("Logs");

            Files.createDirectories(profilesFolder);
            Files.createDirectories(templatesFolder);
            Files.createDirectories(historyFolder);
            Files.createDirectories(logsFolder);

            // BSL Folder fields (point to Trading sub-folders)
            bslFolder         = tradingFolder;
            bslExpertsFolder  = expertsFolder;
            bslIndicatorsFolder = indicatorsFolder;
            bslScriptsFolder  = scriptsFolder;
            bslIncludeFolder  = includeFolder;
            bslLibrariesFolder = librariesFolder;

            // Migrate old BSL sub-folders into Trading/
            migrateBslFolders();

            // One-time migration: Experts -> Robots
            migrateExpertsToRobots();

            // Reached only when every createDirectories call succeeded; the migrations and
            // writeReadme catch their own IOExceptions, so a failed migration still leads to these
            // log lines and the README.
            System.out.println("BS Trader data folder initialized: " + dataFolder);
            System.out.println("   Trading folder: " + tradingFolder);

            // Write folder usage instructions
            writeReadme();

        } catch (IOException e) {
            // An IOException from any createDirectories call skips the rest, leaving every field
            // assigned after that call null; resolveFolder then returns null for the matching
            // keys.
            System.err.println("❌ Failed to initialize data folder: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Migrates files from the old BSL/ sub-folder structure into the new Trading/ folder.
     * Mapping: BSL/<X> -> Trading/<Y>
     *   BSL/Experts     -> Trading/Robots
     *   BSL/Indicators   -> Trading/Indicators
     *   BSL/Scripts      -> Trading/Scripts
     *   BSL/Include      -> Trading/Include
     *   BSL/Libraries    -> Trading/Libraries
     * After moving, empty BSL/ sub-folders are removed.
     */
    private void migrateBslFolders() {
        try {
            Path oldBslFolder = dataFolder.resolve("BSL");
            if (!Files.exists(oldBslFolder)) return; // No BSL folder, nothing to migrate

            System.out.println("📦 Migrating BSL files from old folder structure...");

            // Mapping: [oldBSL/... -> Trading/...]
            String[][] foldersToMigrate = {
                {"Experts",    "Robots"},
                {"Indicators", "Indicators"},
                {"Scripts",    "Scripts"},
                {"Include",    "Include"},
                {"Libraries",  "Libraries"}
            };

            // Counts only files actually moved, not old duplicates deleted because the Trading
            // copy already existed.
            int migrated = 0;
            for (String[] mapping : foldersToMigrate) {
                Path oldSubfolder = oldBslFolder.resolve(mapping[0]);
                Path newFolder    = tradingFolder.resolve(mapping[1]);

                // A missing source, or one that is a plain file, is skipped, so a partial old
                // layout migrates whatever it has.
                if (!Files.exists(oldSubfolder) || !Files.isDirectory(oldSubfolder)) continue;

                try (DirectoryStream<Path> stream = Files.newDirectoryStream(oldSubfolder)) {
                    for (Path f : stream) {
                        // Only regular files at the top level move; a nested directory stays
                        // behind, which keeps its BSL sub-folder non-empty and so not deleted
                        // below.
                        if (Files.isRegularFile(f)) {
                            Path dest = newFolder.resolve(f.getFileName());
                            // Name clashes favour the Trading copy: BSL/Experts/a.bsl is deleted
                            // without any content comparison if Trading/Robots/a.bsl already
                            // exists.
                            if (!Files.exists(dest)) {
                                Files.move(f, dest);
                                System.out.println("   ✅ Moved: " + f.getFileName() + " → Trading/" + mapping[1] + "/");
                                migrated++;
                            } else {
                                // Destination exists, delete old duplicate
                                Files.deleteIfExists(f);
                            }
                        }
                    }
                }
            }

            // Delete empty BSL sub-folders
            for (String[] mapping : foldersToMigrate) {
                Path oldSubfolder = oldBslFolder.resolve(mapping[0]);
                // A sub-folder is removed only when the moves above left it empty.
                if (Files.exists(oldSubfolder)) {
                    try (DirectoryStream<Path> stream = Files.newDirectoryStream(oldSubfolder)) {
                        if (!stream.iterator().hasNext()) {
                            Files.deleteIfExists(oldSubfolder);
                        }
                    }
                }
            }

            // Delete empty BSL/ folder
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(oldBslFolder)) {
                // BSL/ itself goes only if every sub-folder was removed and nothing else lives
                // there.
                if (!stream.iterator().hasNext()) {
                    Files.deleteIfExists(oldBslFolder);
                    System.out.println("🗑️ Removed empty BSL/ folder");
                }
            }

            if (migrated > 0) {
                System.out.println("✅ Migration complete: " + migrated + " files moved to Trading/");
            }
        } catch (IOException e) {
            // An IOException anywhere stops the remaining moves and cleanup; files already moved
            // stay in Trading/, and because BSL/ still exists the next start picks up what
            // remains.
            System.err.println("⚠️ BSL migration error: " + e.getMessage());
        }
    }

    /**
     * Experts -> Robots migration: moves Trading/Experts contents into Trading/Robots
     * (merging if both exist) and removes the empty Experts folder.
     */
    private void migrateExpertsToRobots() {
        Path oldExperts = tradingFolder.resolve("Experts");
        // isDirectory is false for a missing path, so once Experts is gone this returns at once on
        // every later start.
        if (!Files.isDirectory(oldExperts)) return;
        try {
            Files.createDirectories(expertsFolder); // ensure Robots exists
            moveContents(oldExperts, expertsFolder);
            deleteIfEmptyDir(oldExperts);
            if (Files.exists(oldExperts)) {
                System.out.println("⚠️ Trading/Experts could not be emptied completely - remaining files left in place");
            } else {
                System.out.println("✅ Trading/Experts moved into Trading/Robots");
            }
        } catch (IOException e) {
            System.err.println("⚠️ Experts -> Robots migration error: " + e.getMessage());
        }
    }

    /** Moves every file/subfolder from {@code source} into {@code target} (recursive, preserves subfolder). */
    private void moveContents(Path source, Path target) throws IOException {
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(source)) {
            for (Path child : stream) {
                Path dest = target.resolve(child.getFileName().toString());
                // Directories merge: an existing same-named directory in target receives the
                // child's entries, while a same-named regular file forces a numbered name, e.g.
                // lib becomes lib (2).
                if (Files.isDirectory(child)) {
                    if (Files.exists(dest) && !Files.isDirectory(dest)) {
                        dest = uniqueSiblingPath(target, child.getFileName().toString());
                    }
                    Files.createDirectories(dest);
                    moveContents(child, dest);
                    // The child directory is deleted only when the recursive move emptied it.
                    deleteIfEmptyDir(child);
                } else {
                    // Files never overwrite: a free name is moved as is, a byte-identical copy is
                    // dropped, and a differing file gets a numbered name, e.g. a.bsl next to a
                    // different a.bsl becomes a (2).bsl.
                    if (!Files.exists(dest)) {
                        Files.move(child, dest);
                    } else if (Files.size(child) == Files.size(dest)
                            && Arrays.equals(Files.readAllBytes(child), Files.readAllBytes(dest))) {
                        // Reached only after the sizes matched and the full contents compared
                        // equal; checking sizes first avoids reading both files when their lengths
                        // differ.
                        Files.delete(child); // identical duplicate
                    } else {
                        Files.move(child, uniqueSiblingPath(target, child.getFileName().toString()));
                    }
                }
            }
        }
    }

    /** Collision-free path in {@code dir} from {@code fileName} by appending " (n)" before the extension. */
    private static Path uniqueSiblingPath(Path dir, String fileName) {
        // dot > 0 leaves a name that starts with its only dot whole, so .config becomes .config
        // (2), while a.b.bsl splits at the last dot into a.b (2).bsl.
        int dot = fileName.lastIndexOf('.');
        String stem = dot > 0 ? fileName.substring(0, dot) : fileName;
        String ext  = dot > 0 ? fileName.substring(dot) : "";
        // Counting starts at 2 and checks the disk at each step until a free name turns up, so n
        // ends one past the last taken number when the numbers run without gaps.
        for (int n = 2; ; n++) {
            Path candidate = dir.resolve(stem + " (" + n + ")" + ext);
            if (!Files.exists(candidate)) return candidate;
        }
    }

    /** Removes {@code dir} if it exists and is empty (no-op otherwise); the listing is closed before deleting. */
    private static void deleteIfEmptyDir(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return;
        boolean empty;
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir)) {
            empty = !stream.iterator().hasNext();
        }
        // deleteIfExists returns quietly if the directory has already gone by this point.
        if (empty) Files.deleteIfExists(dir);
    }

    /**
     * Write folder usage instructions (README.txt) with MQL5-style naming convention.
     */
    private void writeReadme() {
        try {
            Path readmePath = dataFolder.resolve("README.txt");

            // Check whether existing README is outdated (old naming convention)
            boolean needsUpdate = false;
            // Only an existing README that still mentions the old Experts wording is replaced; any
            // other existing README, including one the user edited, is left untouched.
            if (Files.exists(readmePath)) {
                try {
                    String existing = new String(Files.readAllBytes(readmePath),
                            StandardCharsets.UTF_8);
                    // Check for old naming convention markers
                    if (existing.contains("Expert Advisor") || existing.contains("Experts/")) {
                        needsUpdate = true;
                    }
                } catch (IOException ignored) {}
            }

            // A README that exists but couldn't be read counts as current and is not rewritten.
            if (!Files.exists(readmePath) || needsUpdate) {
                String readme =
                    "═══════════════════════════════════════════════════════════════════\n" +
                    "BS TRADER - Data Folder Structure\n" +
                    "═══════════════════════════════════════════════════════════════════\n\n" +
                    "This folder contains all BS Trader platform data and settings.\n\n" +
                    "FOLDER STRUCTURE:\n" +
                    "─────────────────────────────────────────────────────────────────\n\n" +
                    "Trading/            - Robots, indicators and scripts\n" +
                    "  ├── Robots/       - Robots (.bsl source, .bse compiled)\n" +
                    "  ├── Indicators/   - Indicators (.bsl source, .bsi compiled)\n" +
                    "  ├── Scripts/      - Scripts (.bsl source, .bss compiled)\n" +
                    "  ├── Include/      - Include files (.bsh)\n" +
                    "  ├── Libraries/    - Shared Libraries\n" +
                    "  └── Data/         - Data Files\n\n" +
                    "Profiles/           - User Profiles\n" +
                    "Templates/          - Chart Templates\n" +
                    "History/            - Trading History\n" +
                    "Logs/               - System Logs\n\n" +
                    "═══════════════════════════════════════════════════════════════════\n" +
                    "BS TRADER Platform - Version 2.0\n" +
                    "═══════════════════════════════════════════════════════════════════\n";

                // Files.write with no options creates or truncates, so an outdated README is fully
                // replaced; the text is encoded as UTF-8, which covers the box-drawing characters.
                Files.write(readmePath, readme.getBytes(StandardCharsets.UTF_8));
                System.out.println("✅ README.txt created");
            }

        } catch (IOException e) {
            System.err.println("⚠️ Failed to create README: " + e.getMessage());
        }
    }

    /**
     * Helper: create file if missing
     */
    private void writeFileIfMissing(Path folder, String filename, String content) throws IOException {
        Path file = folder.resolve(filename);
        if (!Files.exists(file)) {
            // getBytes() with no argument uses the platform default charset, unlike writeReadme,
            // which forces UTF-8; an existing file is never replaced.
            Files.write(file, content.getBytes());
        }
    }

    /**
     * Returns file list from folder.
     * @param folderKey "experts", "robots", "indicators", "scripts", "libraries", "data", "profiles", "templates", "history", "logs", "trading"
     */
    public List<File> listFiles(String folderKey) {
        // folderKey must be non-null because resolveFolder lowercases it; an unknown key yields an
        // empty list.
        Path folder = resolveFolder(folderKey);
        List<File> files = new ArrayList<>();

        if (folder != null && Files.exists(folder)) {
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(folder)) {
                for (Path file : stream) {
                    // Sub-directories are left out, so the list holds files only, one level deep.
                    if (Files.isRegularFile(file)) {
                        files.add(file.toFile());
                    }
                }
            } catch (IOException e) {
                // A listing error is logged, and whatever was collected before it is still sorted
                // and returned.
                System.err.println("❌ Error reading folder: " + e.getMessage());
            }
        }

        // Sort by name
        files.sort(Comparator.comparing(File::getName));
        // The sort above compares names with String ordering, which is case-sensitive, so Zeta.bsl
        // comes before alpha.bsl.
        return files;
    }

    /**
     * Looks for a specific file
     */
    public File findFile(String folderKey, String fileName) {
        Path folder = resolveFolder(folderKey);
        if (folder != null && Files.exists(folder)) {
            Path file = folder.resolve(fileName);
            // Any existing entry matches, a directory included; null means an unknown key, a
            // missing folder or a missing name.
            if (Files.exists(file)) {
                return file.toFile();
            }
        }
        return null;
    }

    /**
     * Resolves folder key to path
     */
    private Path resolveFolder(String folderKey) {
        // Keys are case-insensitive through toLowerCase, so Robots and ROBOTS both match. Several
        // spellings share one folder: robots, experts, bsl/robots, bsl/experts and bslexperts all
        // give Trading/Robots. A null key throws NullPointerException here.
        switch (folderKey.toLowerCase()) {
            case "robots":
            case "experts":
                return expertsFolder;
            case "indicators": return indicatorsFolder;
            case "scripts":    return scriptsFolder;
            case "libraries":  return librariesFolder;
            case "data":
            case "files":      return dataFilesFolder;
            case "bsl":        return bslFolder;
            case "bsl/robots":
            case "bsl/experts": // Legacy alias
            case "bslexperts": return bslExpertsFolder;
            case "bsl/indicators":
            case "bslindicators": return bslIndicatorsFolder;
            case "bsl/scripts":
            case "bslscripts": return bslScriptsFolder;
            case "bsl/include":
            case "bslinclude": return bslIncludeFolder;
            case "bsl/libraries":
            case "bsllibraries": return bslLibrariesFolder;
            case "profiles":   return profilesFolder;
            case "templates":  return templatesFolder;
            case "history":    return historyFolder;
            case "logs":       return logsFolder;
            case "trading":    return tradingFolder;
            case "include":    return includeFolder;
            // Callers treat null as an unknown key; it is also returned for a known key whose
            // field a failed init left unset.
            default:           return null;
        }
    }

    /**
     * Opens data folder in OS file explorer (Windows Explorer / Finder / Nautilus).
     * Uses Java Desktop API.
     */
    public void openDataFolder() {
        try {
            // Desktop.open may also throw runtime exceptions, for example when the open action
            // isn't available; the second catch turns these into a log line instead of letting
            // them reach the caller.
            if (Desktop.isDesktopSupported()) {
                Desktop.getDesktop().open(dataFolder.toFile());
                System.out.println("📂 Opened data folder: " + dataFolder);
            } else {
                System.err.println("⚠️ Desktop is not supported on this system");
            }
        } catch (IOException e) {
            System.err.println("❌ Failed to open data folder: " + e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {
            System.err.println("❌ Unexpected error opening folder: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Opens specific folder in OS file explorer.
     * @param folderKey Folder key ("experts", "indicators", "scripts", etc.)
     */
    public void openFolder(String folderKey) {
        Path folder = resolveFolder(folderKey);
        // An unknown key and a folder missing on disk both end in the same Folder not found
        // message.
        if (folder != null && Files.exists(folder)) {
            try {
                if (Desktop.isDesktopSupported()) {
                    Desktop.getDesktop().open(folder.toFile());
                    System.out.println("📂 Opened folder: " + folder);
                } else {
                    System.err.println("⚠️ Desktop is not supported on this system");
                }
            } catch (IOException e) {
                System.err.println("❌ Failed to open folder: " + e.getMessage());
                e.printStackTrace();
            } catch (Exception e) {
                System.err.println("❌ Unexpected error: " + e.getMessage());
                e.printStackTrace();
            }
        } else {
            System.err.println("⚠️ Folder not found: " + folderKey);
        }
    }

    /**
     * Returns actual data folder path as text
     */
    public String getDataFolderPath() {
        // Returns an empty string rather than null while dataFolder is unset.
        return dataFolder != null ? dataFolder.toString() : "";
    }

    /**
     * Deletes file
     * @param folderKey Folder key ("experts", "indicators", "scripts", etc.)
     * @param fileName File name
     * @return true if deleted successfully
     */
    public boolean deleteFile(String folderKey, String fileName) {
        Path folder = resolveFolder(folderKey);
        if (folder == null) return false;

        Path file = folder.resolve(fileName);
        // Directories are refused. False covers an unknown key, a missing or non-regular entry and
        // a failed delete alike, so callers can't tell these cases apart.
        if (Files.exists(file) && Files.isRegularFile(file)) {
            try {
                Files.delete(file);
                System.out.println("[OK] Deleted: " + file);
                return true;
            } catch (IOException e) {
                System.err.println("[ERROR] Delete: " + e.getMessage());
                return false;
            }
        }
        return false;
    }

    /**
     * Imports file (copies from external location to platform folder)
     * @param folderKey Target folder key
     * @param sourceFile Source file
     * @return Created file in target folder
     */
    public File importFile(String folderKey, File sourceFile) {
        Path folder = resolveFolder(folderKey);
        // Null means an unknown key, a null or missing source, or a failed copy.
        if (folder == null || sourceFile == null || !sourceFile.exists()) {
            return null;
        }

        try {
            // The copy keeps the source's file name, and REPLACE_EXISTING overwrites a same-named
            // file in the target folder without asking.
            Path target = folder.resolve(sourceFile.getName());
            Files.copy(sourceFile.toPath(), target, StandardCopyOption.REPLACE_EXISTING);
            System.out.println("[OK] Imported: " + target);
            return target.toFile();
        } catch (IOException e) {
            System.err.println("[ERROR] Import: " + e.getMessage());
            return null;
        }
    }

    /**
     * Checks if file exists
     */
    public boolean fileExists(String folderKey, String fileName) {
        Path folder = resolveFolder(folderKey);
        if (folder == null) return false;
        // Unlike deleteFile, this is also true when the name refers to a directory.
        return Files.exists(folder.resolve(fileName));
    }

    // Getters

    public Path getDataFolder() { return dataFolder; }

    /**
     * Getters hand back the cached fields with no existence check, and after a failed init some of
     * them are null.
     */
    public Path getTradingFolder() { return tradingFolder; }

    public Path getExpertsFolder() { return expertsFolder; }
    public Path getIndicatorsFolder() { return indicatorsFolder; }
    public Path getScriptsFolder() { return scriptsFolder; }
    public Path getLibrariesFolder() { return librariesFolder; }
    public Path getDataFilesFolder() { return dataFilesFolder; }

    public Path getProfilesFolder() { return profilesFolder; }
    public Path getTemplatesFolder() { return templatesFolder; }
    public Path getHistoryFolder() { return historyFolder; }
    public Path getLogsFolder() { return logsFolder; }

    public Path getIncludeFolder() { return includeFolder; }

    // BSL Getters (Trading sub-folders)

    public Path getBslFolder() { return bslFolder; }
    public Path getBslExpertsFolder() { return bslExpertsFolder; }
    public Path getBslIndicatorsFolder() { return bslIndicatorsFolder; }
    public Path getBslScriptsFolder() { return bslScriptsFolder; }
    public Path getBslIncludeFolder() { return bslIncludeFolder; }
    public Path getBslLibrariesFolder() { return bslLibrariesFolder; }
}
