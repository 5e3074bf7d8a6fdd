/*
 * Builds and owns a fixed tree of per-user folders under the roaming application data directory,
 * creating the folders when the single instance is first requested. Startup runs in this order:
 * resolve the root, create each folder, point the bsl alias fields at the same Trading paths, move
 * files out of an old BSL directory, then write a README if there is none. Other code reaches
 * folders either through typed getters or through a case-insensitive name lookup, which the
 * listing, single-file lookup, deletion, import, existence check and subfolder-opening methods
 * share. The public methods print I/O failures instead of throwing, so callers get null, false or
 * empty results.
 */
package com.zalronix.system;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * 📂 DataFolderManager - Manages BS Trader data folder structure
 *
 * Structure:
 * %APPDATA%/BSTrader/
 * ├── Profiles/
 * ├── Templates/
 * ├── History/
 * ├── Logs/
 * ├── Trading/
 * │   ├── Experts/
 * │   ├── Indicators/
 * │   ├── Scripts/
 * │   ├── Include/
 * │   ├── Libraries/
 * │   └── Data/             <- Data files
 * └── BSL/                  <- old structure (auto-migrated to Trading/)
 *
 * The BSL paths are aliases of the Trading folders.
 */
public class DataFolderManager {
    /**
     * Set lazily by getInstance; the first call runs the whole folder setup.
     */
    private static DataFolderManager instance;
    /**
     * Appended as the last path segment of the root, under APPDATA or under the fallback path
     * built from the home directory.
     */
    private static final String APP_NAME = "BSTrader";

    /**
     * Root of the tree; it is assigned before any folder is created, so it is non-null even if
     * creating the directories fails.
     */
    private Path dataFolder;
    /**
     * Parent of the Experts, Indicators, Scripts, Libraries, Data and Include folders.
     */
    private Path tradingFolder;
    private Path expertsFolder;
    private Path indicatorsFolder;
    private Path scriptsFolder;
    private Path librariesFolder;
    /**
     * Trading/Data, reachable by the lookup names data and files.
     */
    private Path dataFilesFolder;

    private Path profilesFolder;
    private Path templatesFolder;
    private Path historyFolder;
    private Path logsFolder;

    /**
     * Trading/Include, the same path as bslIncludeFolder, reachable as include, bsl/include or
     * bslinclude.
     */
    private Path includeFolder;

    // BSL paths (aliases of the Trading folders)
    private Path bslFolder;
    /**
     * Each of these is assigned the identical Path object as its Trading counterpart, so both
     * getters return the same location.
     */
    private Path bslExpertsFolder;
    private Path bslIndicatorsFolder;
    private Path bslScriptsFolder;
    private Path bslIncludeFolder;
    private Path bslLibrariesFolder;

    /**
     * The constructor is private, so the tree is set up only through getInstance.
     */
    private DataFolderManager() {
        initializeDataFolder();
    }

    /**
     * Returns the shared instance and runs the folder setup on the first call only.
     */
    public static DataFolderManager getInstance() {
        if (instance == null) {
            instance = new DataFolderManager();
        }
        return instance;
    }

    /**
     * Initialize data folder structure
     */
    private void initializeDataFolder() {
        try {
            // With APPDATA set: %APPDATA%/BSTrader
            // Otherwise: ~/AppData/Roaming/BSTrader
            String userHome = System.getProperty("user.home");
            // When APPDATA is unset, as usually outside Windows, the fallback still builds a
            // Windows-style path under the home directory, e.g. /home/user/AppData/Roaming
            // followed by the application name.
            String appData = System.getenv("APPDATA");

            if (appData != null) {
                dataFolder = Paths.get(appData, APP_NAME);
            } else {
                dataFolder = Paths.get(userHome, "AppData", "Roaming", APP_NAME);
            }

            // Create main folder
            Files.createDirectories(dataFolder);

            // Trading folder (unified structure)
            tradingFolder = dataFolder.resolve("Trading");
            // createDirectories also creates missing parents and does nothing when the folder
            // already exists, so later starts leave existing folders and their contents untouched.
            Files.createDirectories(tradingFolder);

            // Trading subfolders
            expertsFolder = tradingFolder.resolve("Experts");
            indicatorsFolder = tradingFolder.resolve("Indicators");
            scriptsFolder = tradingFolder.resolve("Scripts");
            librariesFolder = tradingFolder.resolve("Libraries");
            dataFilesFolder = tradingFolder.resolve("Data");

            // If any createDirectories call throws, the rest of this method is skipped, and every
            // folder field not yet assigned stays null, which getFolderPath then hands back to its
            // callers.
            Files.createDirectories(expertsFolder);
            Files.createDirectories(indicatorsFolder);
            Files.createDirectories(scriptsFolder);
            Files.createDirectories(librariesFolder);
            Files.createDirectories(dataFilesFolder);

            // Include subfolder (inside Trading)
            includeFolder = tradingFolder.resolve("Include");
            Files.createDirectories(includeFolder);

            // Other main folders
            profilesFolder = dataFolder.resolve("Profiles");
            templatesFolder = dataFolder.resolve("Templates");
            historyFolder = dataFolder.resolve("History");
            logsFolder = dataFolder.resolve("Logs");

            Files.createDirectories(profilesFolder);
            Files.createDirectories(templatesFolder);
            Files.createDirectories(historyFolder);
            Files.createDirectories(logsFolder);

            // BSL paths (aliases to Trading for compatibility)
            bslFolder = tradingFolder;
            bslExpertsFolder = expertsFolder;
            bslIndicatorsFolder = indicatorsFolder;
            bslScriptsFolder = scriptsFolder;
            bslIncludeFolder = includeFolder;
            bslLibrariesFolder = librariesFolder;

            // 🔄 Auto-migrate BSL files from old folder structure
            migrateBSLFiles();

            // Reached only when every folder was created; migration errors are caught inside
            // migrateBSLFiles and do not stop startup from getting here.
            System.out.println("BS Trader data folder initialized: " + dataFolder);
            System.out.println("   Trading folder: " + tradingFolder);

            // Create README file
            createReadmeFile();

        } catch (IOException e) {
            // The exception is not rethrown, so getInstance still returns an instance, possibly
            // with a partly built tree.
            System.err.println("❌ Failed to initialize data folder: " + e.getMessage());
            e.printStackTrace();
        }
    }

    private void createSampleFiles() {
    }

    private void createBSLSampleFiles() {
    }

    /**
     * Migrate BSL files from the old BSL/ folder to Trading/
     */
    private void migrateBSLFiles() {
        // Moves regular files from BSL/<sub> into Trading/<sub> for the five code subfolders, then
        // deletes the directories that are left empty.
        try {
            Path bslPath = dataFolder.resolve("BSL");
            // When BSL is absent, no work is done and nothing is logged.
            if (!Files.exists(bslPath)) {
                return;
            }

            System.out.println("📦 Migrating BSL files from old folder structure...");

            // Migrate subfolders
            String[][] folderPairs = {
                {"Experts", "Experts"},
                {"Indicators", "Indicators"},
                {"Scripts", "Scripts"},
                {"Include", "Include"},
                {"Libraries", "Libraries"}
            };

            // Counts only real moves; files deleted because a same-named target already existed
            // are not counted.
            int movedCount = 0;

            for (String[] pair : folderPairs) {
                Path sourceDir = bslPath.resolve(pair[0]);
                Path targetDir = tradingFolder.resolve(pair[1]);

                // Missing subfolders are skipped, and nested directories inside a subfolder stay
                // where they are, since only regular files are moved.
                if (Files.exists(sourceDir) && Files.isDirectory(sourceDir)) {
                    // Move all files
                    try (DirectoryStream<Path> stream = Files.newDirectoryStream(sourceDir)) {
                        for (Path sourceFile : stream) {
                            if (Files.isRegularFile(sourceFile)) {
                                Path targetFile = targetDir.resolve(sourceFile.getFileName());
                                // The existing target wins: e.g. BSL/Scripts/a.bsl is moved only
                                // when Trading/Scripts/a.bsl is absent; otherwise the BSL copy is
                                // deleted and the Trading one is kept unchanged.
                                if (!Files.exists(targetFile)) {
                                    // Any IOException here, e.g. from a locked file, jumps to the
                                    // outer catch and skips the remaining files and all of the
                                    // cleanup.
                                    Files.move(sourceFile, targetFile);
                                    System.out.println("   ✅ Moved: " + sourceFile.getFileName() + " → Trading/" + pair[1] + "/");
                                    movedCount++;
                                } else {
                                    // File already exists, just delete source
                                    Files.deleteIfExists(sourceFile);
                                }
                            }
                        }
                    }
                }
            }

            // Remove empty subfolders
            for (String[] pair : folderPairs) {
                // A subfolder is removed only if it is empty; one still holding a nested directory
                // stays, which in turn keeps BSL itself.
                Path sourceDir = bslPath.resolve(pair[0]);
                if (Files.exists(sourceDir)) {
                    try (DirectoryStream<Path> stream = Files.newDirectoryStream(sourceDir)) {
                        if (!stream.iterator().hasNext()) {
                            Files.deleteIfExists(sourceDir);
                        }
                    }
                }
            }

            // Remove source folder if empty
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(bslPath)) {
                // Checked last, after its subfolders may have been removed; any other leftover
                // entry keeps BSL in place.
                if (!stream.iterator().hasNext()) {
                    Files.deleteIfExists(bslPath);
                    System.out.println("🗑️ Removed empty BSL/ folder");
                }
            }

            // Nothing is reported when every source file was a duplicate that got deleted.
            if (movedCount > 0) {
                System.out.println("✅ Migration complete: " + movedCount + " files moved to Trading/");
            }

        } catch (IOException e) {
            // Startup then goes on to the README step.
            System.err.println("⚠️ BSL migration error: " + e.getMessage());
            // Non-critical error, don't throw
        }
    }

    /**
     * Create README file in BS Trader folder
     */
    private void createReadmeFile() {
        try {
            Path readmePath = dataFolder.resolve("README.txt");
            // Written only once; an existing README is never overwritten.
            if (!Files.exists(readmePath)) {
                String content =
                    "═══════════════════════════════════════════════════════════════\n" +
                    "BS TRADER - Data Folder Structure\n" +
                    "═══════════════════════════════════════════════════════════════\n\n" +
                    "This folder contains all BS Trader platform data and settings.\n\n" +
                    "FOLDER STRUCTURE:\n" +
                    "───────────────────────────────────────────────────────────\n\n" +
                    "BSL/                - BSL Source Files (for BSL Editor)\n" +
                    "  ├── Experts/      - Expert Advisor source (.bsl)\n" +
                    "  ├── Indicators/   - Indicator source (.bsl)\n" +
                    "  ├── Scripts/      - Script source (.bsl)\n" +
                    "  ├── Include/      - Include files (.bsh)\n" +
                    "  └── Libraries/    - Library files\n\n" +
                    "Trading/            - Compiled Files (ready to run)\n" +
                    "  ├── Experts/      - Compiled Expert Advisors (.bse)\n" +
                    "  ├── Indicators/   - Compiled Indicators (.bsi)\n" +
                    "  ├── Scripts/      - Compiled Scripts (.bss)\n" +
                    "  ├── Libraries/    - Shared Libraries\n" +
                    "  └── Data/         - Data Files\n\n" +
                    "Profiles/           - User Profiles\n" +
                    "Templates/          - Chart Templates\n" +
                    "History/            - Trading History\n" +
                    "Logs/               - System Logs\n\n" +
                    "═══════════════════════════════════════════════════════════════\n" +
                    "BS TRADER Platform - Version 2.0\n" +
                    "═══════════════════════════════════════════════════════════════\n";
                // getBytes encodes with the platform default charset, which decides how the
                // box-drawing characters are stored.
                Files.write(readmePath, content.getBytes());
                System.out.println("✅ README.txt created");
            }
        } catch (IOException e) {
            System.err.println("⚠️ Failed to create README: " + e.getMessage());
        }
    }

    /**
     * Helper to create sample file
     */
    private void createSampleFile(Path dir, String fileName, String content) throws IOException {
        Path filePath = dir.resolve(fileName);
        if (!Files.exists(filePath)) {
            Files.write(filePath, content.getBytes());
        }
    }

    /**
     * Get list of files in a folder
     */
    public List<File> getFiles(String folderName) {
        // An unknown name makes getFolderPath return null, so the result is an empty list, not an
        // error.
        Path folderPath = getFolderPath(folderName);
        List<File> files = new ArrayList<>();

        if (folderPath != null && Files.exists(folderPath)) {
            // Lists only the regular files directly in the folder; subdirectories are not entered.
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(folderPath)) {
                for (Path path : stream) {
                    if (Files.isRegularFile(path)) {
                        files.add(path.toFile());
                    }
                }
            } catch (IOException e) {
                // Files collected before the error are still returned.
                System.err.println("❌ Error reading folder: " + e.getMessage());
            }
        }

        // Sorted by name with String order, which is case-sensitive: e.g. Zeta.bsl comes before
        // alpha.bsl.
        files.sort(Comparator.comparing(File::getName));
        return files;
    }

    /**
     * Get a specific file from folder
     */
    public File getFile(String folderName, String fileName) {
        // Returns null for an unknown folder name or a missing entry; a directory with that name
        // is returned as well, since only existence is checked.
        Path folderPath = getFolderPath(folderName);
        if (folderPath != null && Files.exists(folderPath)) {
            Path filePath = folderPath.resolve(fileName);
            if (Files.exists(filePath)) {
                return filePath.toFile();
            }
        }
        return null;
    }

    /**
     * Get folder path by name
     */
    private Path getFolderPath(String folderName) {
        // Matching ignores case, e.g. BSL/Experts and bslexperts both give the Trading Experts
        // path; a null folderName throws NullPointerException here.
        switch (folderName.toLowerCase()) {
            // Trading subfolders
            case "experts": return expertsFolder;
            case "indicators": return indicatorsFolder;
            case "scripts": return scriptsFolder;
            case "libraries": return librariesFolder;
            // data and files fall through to the same Data folder.
            case "data":
            case "files": return dataFilesFolder;

            // BSL folders (aliases of the Trading folders)
            case "bsl": return bslFolder;
            case "bsl/experts":
            case "bslexperts": return bslExpertsFolder;
            case "bsl/indicators":
            case "bslindicators": return bslIndicatorsFolder;
            case "bsl/scripts":
            case "bslscripts": return bslScriptsFolder;
            case "bsl/include":
            case "bslinclude": return bslIncludeFolder;
            case "bsl/libraries":
            case "bsllibraries": return bslLibrariesFolder;

            // Other folders
            case "profiles": return profilesFolder;
            case "templates": return templatesFolder;
            case "history": return historyFolder;
            case "logs": return logsFolder;
            case "trading": return tradingFolder;
            // include is the Trading Include folder, the same path that bsl/include gives.
            case "include": return includeFolder;
            // Unknown names return null, and every caller in this class checks for null before
            // resolving a file.
            default: return null;
        }
    }

    /**
     * Open folder in file explorer
     */
    public void openDataFolder() {
        try {
            // isDesktopSupported is false in headless environments; then only a message is
            // printed.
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
     * Open specific subfolder
     */
    public void openFolder(String folderName) {
        Path folderPath = getFolderPath(folderName);
        // The name must resolve to a folder that exists on disk; otherwise only a not-found
        // message is printed.
        if (folderPath != null && Files.exists(folderPath)) {
            try {
                if (Desktop.isDesktopSupported()) {
                    Desktop.getDesktop().open(folderPath.toFile());
                    System.out.println("📂 Opened folder: " + folderPath);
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
            System.err.println("⚠️ Folder not found: " + folderName);
        }
    }

    /**
     * Get data folder path as string
     */
    public String getDataFolderPath() {
        // Gives an empty string instead of null when no root was set.
        return dataFolder != null ? dataFolder.toString() : "";
    }

    /**
     * Delete a file from the specified folder
     */
    public boolean deleteFile(String folderName, String fileName) {
        // Returns true only when a regular file was actually deleted; an unknown folder, a missing
        // file, a directory or a failed delete all give false.
        Path folderPath = getFolderPath(folderName);
        if (folderPath == null) {
            return false;
        }

        Path filePath = folderPath.resolve(fileName);
        if (Files.exists(filePath) && Files.isRegularFile(filePath)) {
            try {
                Files.delete(filePath);
                System.out.println("[OK] Deleted: " + filePath);
                return true;
            } catch (IOException e) {
                System.err.println("[ERROR] Delete: " + e.getMessage());
                return false;
            }
        }
        return false;
    }

    /**
     * Import a file to the specified folder
     */
    public File importFile(String folderName, File sourceFile) {
        Path folderPath = getFolderPath(folderName);
        // Returns null for an unknown folder, a null source or a source that does not exist.
        if (folderPath == null || sourceFile == null || !sourceFile.exists()) {
            return null;
        }

        try {
            // Keeps the source file name and overwrites any file of that name in the target, e.g.
            // importing a.bsl into experts replaces Trading/Experts/a.bsl.
            Path targetPath = folderPath.resolve(sourceFile.getName());
            Files.copy(sourceFile.toPath(), targetPath, StandardCopyOption.REPLACE_EXISTING);
            System.out.println("[OK] Imported: " + targetPath);
            return targetPath.toFile();
        } catch (IOException e) {
            System.err.println("[ERROR] Import: " + e.getMessage());
            return null;
        }
    }

    /**
     * Check if a file exists in the specified folder
     */
    public boolean fileExists(String folderName, String fileName) {
        Path folderPath = getFolderPath(folderName);
        if (folderPath == null) {
            return false;
        }
        Path filePath = folderPath.resolve(fileName);
        // Unlike getFile, this does not check the folder first, and a directory with that name
        // also counts as existing.
        return Files.exists(filePath);
    }

    // Getters
    public Path getDataFolder() { return dataFolder; }
    /**
     * These return the fields as set during startup, so a folder whose setup was not reached gives
     * null.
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

    // BSL Getters
    public Path getBslFolder() { return bslFolder; }
    /**
     * Each returns the same Path as the matching Trading getter, e.g. getBslExpertsFolder equals
     * getExpertsFolder and getBslFolder equals getTradingFolder.
     */
    public Path getBslExpertsFolder() { return bslExpertsFolder; }
    public Path getBslIndicatorsFolder() { return bslIndicatorsFolder; }
    public Path getBslScriptsFolder() { return bslScriptsFolder; }
    public Path getBslIncludeFolder() { return bslIncludeFolder; }
    public Path getBslLibrariesFolder() { return bslLibrariesFolder; }
}
