/*
 * Manages named workspace profiles as folders on disk around one live folder, _Workspace, whose
 * chart_states and session file hold the running state. Loading a profile wipes the live folder
 * and copies that profile's .chartstate files and session file into it; saving copies the live
 * folder back out under a profile name. Both then switch activeProfile and record it through
 * SessionStore, which initialize reads at startup before seeding an empty workspace from that
 * profile. The class is a lazily created singleton, and several path helpers create missing
 * folders as a side effect.
 */
package com.zalronix.sound;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import com.zalronix.platform.PlatformPaths;

/**
 * ProfileManager
 * ==============
 * Filesystem-based workspace model:
 *
 *    BASE SNAPSHOT              +                 LIVE WORKSPACE
 *  Profiles/<Name>                           Profiles/_Workspace
 *
 * Runtime state is executed ONLY from:
 *
 *   _Workspace/
 *
 * Switching imports a baseline from the saved-profiles tree.
 */
public class ProfileManager {
    public static final String DEFAULT_PROFILE = "Default";
    public static final String SESSION_FILE_NAME = "session.properties";
    public static final String WORKSPACE_NAME = "_Workspace";

    // ── Singleton ───────────────────────────────────────────────────────────

    private static ProfileManager instance;
    /**
     * synchronized so two threads calling first at the same time cannot build two instances.
     */
    public static synchronized ProfileManager getInstance() {
        if (instance == null) instance = new ProfileManager();
        return instance;
    }
    private ProfileManager() { }

    // ── State ───────────────────────────────────────────────────────────────

    private String activeProfile = DEFAULT_PROFILE;
    /**
     * volatile so other threads see changes at once; this class only stores and reports the flag,
     * apart from resetting it in initialize.
     */
    private volatile boolean switching = false;

    public boolean isSwitching() { return switching; }
    public void setSwitching(boolean s){
        this.switching = s;
        System.out.println(s ? "⏸️ Profile switch STARTED — all state writes frozen"
                : "▶️ Profile switch FINISHED — state writes released");
    }

    /**
     * activeProfile must be set before migrateLegacyProfile, which copies from that profile's
     * folders; a null or empty stored name falls back to Default.
     */
    public void initialize() {
        String saved = SessionStore.getActiveProfile();

        activeProfile = (saved != null && !saved.isEmpty())
                ? saved
                : DEFAULT_PROFILE;

        getWorkspaceChartStatesDir().mkdirs();
        getProfileChartStatesDir(DEFAULT_PROFILE).mkdirs();

        switching = false;
        migrateLegacyProfile();

        System.out.println("📁 ProfileManager: active profile = "
                + activeProfile + " | workspace = "
                + getWorkspaceChartStatesDir().getAbsolutePath());
    }

    // ── Startup migration ───────────────────────────────────────────────────

    private void migrateLegacyProfile() {
        try {
            File liveDir = getWorkspaceChartStatesDir();
            File liveSession = getWorkspaceSessionFile();

            File[] liveStates = liveDir.listFiles((d, n) -> n.endsWith(".chartstate"));
            // Seeds only a workspace with no .chartstate files and no session file, so existing
            // live state is not overwritten; listFiles returning null counts as empty.
            boolean needsBootstrap = (liveStates == null || liveStates.length == 0) && !liveSession.exists();
            if (!needsBootstrap) return;

            File oldDir = getProfileChartStatesDir(activeProfile);
            // getProfileSessionFile creates the profile folder if it is absent, as a side effect
            // of this lookup.
            File oldSession = getProfileSessionFile(activeProfile);
            if (!oldDir.exists() && !oldSession.exists()) return;

            copyChartStates(oldDir, liveDir);
            if (oldSession.exists()) java.nio.file.Files.copy(oldSession.toPath(), liveSession.toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);

            System.out.println("🔄 Migrated profile \"" + activeProfile + "\" into the live workspace");

        } catch (Exception e) {
            System.err.println("⚠️ Workspace migration failed: " + e.getMessage());
        }
    }

    // ── Path Resolution ─────────────────────────────────────────────────────

    public String getActiveProfile() { return activeProfile; }

    public File getProfilesRoot() {
        return PlatformPaths.getProfilesDir();
    }

    public File getProfileDir(String profileName) {
        return PlatformPaths.getProfileDir(profileName);
    }

    public File getProfileChartStatesDir(String profileName) {
        return PlatformPaths.getChartStatesDir(profileName);
    }

    public File getWorkspaceDir() {
        // Created on demand so callers can write into the result without checks; it sits beside
        // the saved profiles, which is why listProfiles skips it.
        File dir = new File(getProfilesRoot(), WORKSPACE_NAME);
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    public File getWorkspaceChartStatesDir() {
        File dir = new File(getWorkspaceDir(), "chart_states");
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    public File getWorkspaceSessionFile() {
        return new File(getWorkspaceDir(), SESSION_FILE_NAME);
    }

    public File getActiveChartStatesDir() {
        return getWorkspaceChartStatesDir();
    }

    public File getProfileSessionFile(String profileName) {
        File profileDir = getProfileDir(profileName);
        if (!profileDir.exists()) profileDir.mkdirs();
        return new File(profileDir, SESSION_FILE_NAME);
    }

    /** Alias — session always maps to the live workspace. */
    public File getSessionFile() { return getWorkspaceSessionFile(); }

    /**
     * Panel "Main" gives <workspace>/chart_states/Main.chartstate; a null or empty panel with
     * symbol EURUSD and timeframe H1 gives EURUSD_H1.chartstate. Names are used as given, without
     * sanitizing.
     */
    public String chartStateFilePath(String panelName, String symbol, String timeframe) {
        File dir = getActiveChartStatesDir();
        if (panelName != null && !panelName.isEmpty()) {
            return dir.getAbsolutePath() + File.separator + panelName + ".chartstate";
        }
        return dir.getAbsolutePath() + File.separator + symbol + "_" + timeframe + ".chartstate";
    }

    public List<String> listProfiles() {
        List<String> names = new ArrayList<>();
        File root = getProfilesRoot();
        if (root.exists()) {
            File[] dirs = root.listFiles(File::isDirectory);
            if (dirs != null) {
                for (File d : dirs) {
                    if (WORKSPACE_NAME.equals(d.getName())) continue;
                    names.add(d.getName());
                }
            }
        }
        // Removing and then inserting at index 0 puts Default first exactly once, whether or not
        // its folder exists; the others follow listFiles order, which is unspecified.
        names.remove(DEFAULT_PROFILE);
        names.add(0, DEFAULT_PROFILE);
        return names;
    }

    public boolean loadProfile(String name) {
        if (name == null || name.trim().isEmpty()) return false;

        File srcDir = getProfileDir(name);
        if (!srcDir.exists()) {
            System.err.println("❌ Profile not found: " + name);
            return false;
        }

        File srcStates = getProfileChartStatesDir(name);
        File srcSession = getProfileSessionFile(name);

        File dstStates = getWorkspaceChartStatesDir();
        File dstSession = getWorkspaceSessionFile();

        try {
            // Clear workspace first — no ghosts
            File[] stale = dstStates.listFiles();
            // Every regular file in the workspace chart folder is deleted, not only .chartstate
            // ones, so nothing from the previous profile remains; subfolders are left.
            if (stale != null) for (File f : stale) if (f.isFile()) f.delete();
            if (dstSession.exists()) dstSession.delete();

            // Import profile baseline into workspace
            copyChartStates(srcStates, dstStates);

            // If the profile has no session file, the workspace is left without one.
            if (srcSession.exists()) java.nio.file.Files.copy(srcSession.toPath(), dstSession.toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);

            // The active name changes and is persisted only after every copy has succeeded; on
            // failure the workspace may be partly filled while activeProfile still names the old
            // profile.
            activeProfile = name;
            SessionStore.setActiveProfile(activeProfile);

            System.out.println("✅ Profile loaded into workspace: " + activeProfile);
            return true;

        } catch (Exception e) {
            System.err.println("❌ Could not load profile " + name + ": " + e.getMessage());
            return false;
        }
    }

    public boolean saveProfile(String name) {
        if (name == null || name.trim().isEmpty()) return false;
        name = name.trim();
        // The characters \ / : * ? " < > | become underscores, so "Desk:1" is saved as "Desk_1";
        // the reserved-name test runs on this result.
        name = sanitizeName(name);

        if (WORKSPACE_NAME.equals(name)) {
            System.err.println("❌ Reserved profile name: " + name);
            return false;
        }

        File dstStates = getProfileChartStatesDir(name);
        File dstSession = getProfileSessionFile(name);

        try {
            // Overwrite the saved baseline
            File[] old = dstStates.listFiles((d, n) -> n.endsWith(".chartstate"));
            // Only .chartstate files are cleared, so other files in the profile folder survive; if
            // the workspace has no session file, the profile's old one is kept as well.
            if (old != null) for (File f : old) f.delete();

            copyChartStates(getWorkspaceChartStatesDir(), dstStates);

            File liveSession = getWorkspaceSessionFile();
            if (liveSession.exists()) java.nio.file.Files.copy(liveSession.toPath(), dstSession.toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);

            // Saving also makes the saved name active, so saving under a new name switches to it.
            activeProfile = name;
            SessionStore.setActiveProfile(activeProfile);

            System.out.println("✅ Profile snapshot saved: " + activeProfile);
            return true;

        } catch (Exception e) {
            System.err.println("❌ Could not save profile " + name + ": " + e.getMessage());
            return false;
        }
    }

    public boolean saveActiveProfile() {
        return saveProfile(activeProfile);
    }

    /**
     * Only .chartstate files are copied. A file that fails is logged and the copy is aborted with
     * an unchecked exception, so the caller reports failure instead of success.
     */
    private void copyChartStates(File src, File dst) {
        if (src == null || !src.exists()) return;
        if (!dst.exists()) dst.mkdirs();

        File[] files = src.listFiles((d, n) -> n.endsWith(".chartstate"));
        if (files == null) return;

        for (File f : files) {
            try {
                File out = new File(dst, f.getName());
                java.nio.file.Files.copy(f.toPath(), out.toPath(),
                        java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception e) {
                System.err.println("⚠️ Could not copy " + f.getName() + ": " + e.getMessage());
                throw new IllegalStateException("Could not copy " + f.getName() + ": " + e.getMessage(), e);
            }
        }
    }

    public boolean deleteProfile(String name) {
        // Default, _Workspace and the active profile are refused with false.
        if (DEFAULT_PROFILE.equals(name)) return false;
        if (WORKSPACE_NAME.equals(name)) return false;

        if (activeProfile.equals(name)) return false;

        return deleteRecursive(getProfileDir(name));
    }

    // ── Utilities ───────────────────────────────────────────────────────────

    private String sanitizeName(String name) {
        return name.replaceAll("[\\\\/:*?\"<>|]", "_");
    }

    /**
     * Children go first because File.delete fails on a non-empty directory; the children's results
     * are ignored, but any leftover child makes the final delete return false.
     */
    private boolean deleteRecursive(File f) {
        if (f.isDirectory()) {
            File[] kids = f.listFiles();
            if (kids != null) for (File k : kids) deleteRecursive(k);
        }
        return f.delete();
    }
}
