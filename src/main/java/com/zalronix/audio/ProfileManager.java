package com.zalronix.audio;

import com.zalronix.platform.PlatformPaths;
import com.zalronix.sound.SessionStore;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * Foundation of the multi-profile system.
 *
 * Source of truth:
 *   _Workspace/            ← live working values
 *   Profiles/<name>/       ← named snapshots
 */
public class ProfileManager {
	// =========================
	// SINGLETON
	// =========================

	private static ProfileManager instance;

	/**
	 * Lazy singleton. Synchronized so concurrent first calls still create exactly one instance.
	 */
	public static synchronized ProfileManager getInstance() {
		if (instance == null) {
			instance = new ProfileManager();
		}
		return instance;
	}

	private ProfileManager() {
	}

	// =========================
	// CONSTANTS
	// =========================

	public static final String DEFAULT_PROFILE   = "Default";
	public static final String SESSION_FILE_NAME = "session.properties";
	public static final String WORKSPACE_DIR_NAME = "_Workspace";

	// =========================
	// STATE
	// =========================

	private String activeProfile = DEFAULT_PROFILE;
	/**
	 * Volatile so a change made by one thread is seen by readers on other threads. This class only
	 * stores and logs the flag; nothing here blocks writes while it is true.
	 */
	private volatile boolean switching = false;

	public boolean isSwitching() { return switching; }

	public void setSwitching(boolean value) {
		switching = value;
		System.out.println(
			value
				? "⏸️ Profile switch STARTED — all state writes frozen"
				: "▶️ Profile switch FINISHED — state writes released");
	}

	// =========================
	// ROOT
	// =========================

	public void initialize() {

		String saved = SessionStore.getActiveProfile();
		// A null or empty saved name falls back to Default.
		activeProfile = (saved == null || saved.isEmpty()) ? DEFAULT_PROFILE : saved;

		// Ensure _Workspace/ and the Default profile's chart_states exist.
		File workspace = getWorkspaceChartStatesDir();
		if (!workspace.exists()) {
			//noinspection ResultOfMethodCallIgnored
			workspace.mkdirs();
		}
		//noinspection ResultOfMethodCallIgnored
		getProfileChartStatesDir(DEFAULT_PROFILE).mkdirs();

		// Clears any switch flag left set before this call.
		switching = false;

		// Seed an empty _Workspace from the active profile's snapshot.
		migrateLegacyWorkspace();

		System.out.println(
				"📁 ProfileManager: active profile = " + activeProfile
						+ " | workspace = " + workspace.getAbsolutePath());
	}

	/**
	 * Copies chart_states + session.properties from the active profile
	 * into _Workspace/ — but ONLY when _Workspace is empty (never been
	 * seeded). After that, the live workspace is the source of truth.
	 */
	private void migrateLegacyWorkspace() {
		try {
			File wsDir   = getWorkspaceChartStatesDir();
			File wsSess  = getWorkspaceSessionFile();

			// The workspace counts as empty only when it has no .chartstate files AND no session
			// file. An unlistable dir (listFiles null) counts as having no chart files.
			boolean wsEmpty =
					(wsDir.listFiles((d, n) -> n.endsWith(".chartstate")) == null
					 || wsDir.listFiles((d, n) -> n.endsWith(".chartstate")).length == 0)
					&& !wsSess.exists();

			if (!wsEmpty) return;

			File profDir   = getProfileChartStatesDir(activeProfile);
			File profSess  = getProfileSessionFile(activeProfile);

			// Skip if there is literally nothing to copy.
			if (!profDir.exists() && !profSess.exists()) return;

			// A missing profile chart dir copies nothing. The session is copied only if the
			// profile has one.
			copyChartStates(profDir, wsDir);
			if (profSess.exists()) {
				java.nio.file.Files.copy(profSess.toPath(), wsSess.toPath(),
						java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			}
			System.out.println("🔄 Migrated profile \"" + activeProfile + "\" into the live workspace");
		} catch (Exception e) {
			System.err.println("⚠️ Workspace migration failed: " + e.getMessage());
		}
	}

	public String getActiveProfile() {
		return activeProfile;
	}

	public File getProfilesRoot() {
		return PlatformPaths.getProfilesDir();
	}

	public File getProfileDir(String name) {
		return PlatformPaths.getProfileDir(name);
	}

	public File getProfileChartStatesDir(String name) {
		return PlatformPaths.getChartStatesDir(name);
	}

	// =========================
	// WORKSPACE ROOT — LIVE SOURCE OF TRUTH
	// =========================

	/** Live workspace dir under <instance data>/Profiles/_Workspace/. */
	public File getWorkspaceDir() {
		File dir = new File(new File(PlatformPaths.getInstanceDataDir(), "Profiles"),
		                    WORKSPACE_DIR_NAME);
		if (!dir.exists()) {
			//noinspection ResultOfMethodCallIgnored
			dir.mkdirs();
		}
		// Called on every workspace lookup; adoptWorkspace itself does the work at most once per
		// process.
		adoptWorkspace(dir);
		return dir;
	}

	private static volatile boolean workspaceAdopted = false;

	/**
	 * Runs once per process: unless the local workspace already holds the
	 * <code>.workspace-per-platform</code> marker, a main instance copies the
	 * shared <code>_Workspace</code> (under the profiles dir) into its local
	 * workspace when the shared <code>session.properties</code> is newer than
	 * the local one. The marker is then created.
	 */
	private static synchronized void adoptWorkspace(File localWorkspace) {
		if (workspaceAdopted) return;
		// Set before the work, so a failed adoption is not retried in this process. The marker is
		// written only after success, so the next process tries again.
		workspaceAdopted = true;
		try {
			File marker = new File(localWorkspace, ".workspace-per-platform");
			// Once the marker exists, a newer shared session is never adopted again.
			if (marker.exists()) return;

			boolean main = true;
			// If the instance check throws, this instance is treated as main.
			try { main = com.zalronix.instance.InstanceProfile.isMainInstance(); } catch (Throwable ignored) {}

			File sharedRoot   = new File(PlatformPaths.getProfilesDir(), WORKSPACE_DIR_NAME);
			File sharedSess   = new File(sharedRoot, SESSION_FILE_NAME);
			File localSess    = new File(localWorkspace, SESSION_FILE_NAME);

			// Adopt the shared workspace only if there is no local session or
			// the shared one is strictly newer.
			if (main && sharedSess.exists()
					&& (!localSess.exists()
						|| sharedSess.lastModified() > localSess.lastModified())) {

				// Discard this platform's own chart_states before copying.
				File localChartStates = new File(localWorkspace, "chart_states");
				// Only plain files are removed; subdirectories of chart_states stay. Failed
				// deletes are ignored.
				File[] stale = localChartStates.listFiles();
				if (stale != null) {
					for (File f : stale) if (f.isFile()) f.delete();
				}
				localChartStates.mkdirs();

				File sharedChartStates = new File(sharedRoot, "chart_states");
				File[] cs = sharedChartStates.listFiles();
				if (cs != null) {
					for (File f : cs) {
						if (f.isFile()) {
							java.nio.file.Files.copy(f.toPath(),
								new File(localChartStates, f.getName()).toPath(),
								java.nio.file.StandardCopyOption.REPLACE_EXISTING);
						}
					}
				}
				java.nio.file.Files.copy(sharedSess.toPath(), localSess.toPath(),
						java.nio.file.StandardCopyOption.REPLACE_EXISTING);
				System.out.println(
						"🔄 Workspace: main platform took over the shared workspace " + sharedRoot);
			}
			//noinspection ResultOfMethodCallIgnored
			marker.createNewFile();
		} catch (Exception e) {
			System.err.println("⚠️ Workspace adoption failed: " + e.getMessage());
		}
	}

	public File getWorkspaceChartStatesDir() {
		File f = new File(getWorkspaceDir(), "chart_states");
		if (!f.exists()) {
			//noinspection ResultOfMethodCallIgnored
			f.mkdirs();
		}
		return f;
	}

	public File getWorkspaceSessionFile() {
		return new File(getWorkspaceDir(), SESSION_FILE_NAME);
	}

	/** Chart states dir in use — always the live workspace. */
	public File getActiveChartStatesDir() {
		return getWorkspaceChartStatesDir();
	}

	/** Snapshot session for a NAMED profile — used by save/load. */
	public File getProfileSessionFile(String profile) {
		File dir = getProfileDir(profile);
		if (!dir.exists()) {
			//noinspection ResultOfMethodCallIgnored
			dir.mkdirs();
		}
		return new File(dir, SESSION_FILE_NAME);
	}

	/** Live workspace session. */
	public File getSessionFile() {
		return getWorkspaceSessionFile();
	}

	public String chartStateFilePath(String chartStateId,
									 String strategyId,
									 String symbol) {
		// Always the workspace — chart_states/ inside the workspace dir.
		File dir = getActiveChartStatesDir();
		// A non-empty chartStateId wins. Otherwise the name is strategyId_symbol, e.g. "S1" +
		// "EURUSD" gives .../chart_states/S1_EURUSD.chartstate. Null parts become the text "null".
		if (chartStateId != null && !chartStateId.isEmpty()) {
			return dir.getAbsolutePath()
					+ File.separator
					+ chartStateId
					+ ".chartstate";
		}
		return dir.getAbsolutePath()
				+ File.separator
				+ strategyId
				+ "_"
				+ symbol
				+ ".chartstate";
	}

	// =========================
	// LISTING
	// =========================

	private static boolean profilesScanned = false;

	/**
	 * Copies the profile directories of the sibling instance with the most
	 * profiles into the local profiles dir, skipping ones that already exist.
	 *
	 * <p>No-op when the local profiles dir already has profiles other than
	 * Default or when no sibling has any.
	 */
	private void migrateLegacyProfiles() {
		try {
			File profilesDir = getProfilesRoot();
			if (countProfiles(profilesDir) > 0) return; // already populated

			File dataRoot = profilesDir.getParentFile() == null
					? null : profilesDir.getParentFile().getParentFile();
			if (dataRoot == null || !dataRoot.isDirectory()) return;

			File best = null;
			int bestCount = 0;
			String ourCanon = profilesDir.getCanonicalPath();
			File[] siblings = dataRoot.listFiles(File::isDirectory);
			if (siblings == null) return;
			for (File sib : siblings) {
				File sibProfiles = new File(sib, "Profiles");
				if (!sibProfiles.isDirectory()) continue;
				if (sibProfiles.getCanonicalPath().equals(ourCanon)) continue;
				int c = countProfiles(sibProfiles);
				if (c > bestCount) { best = sibProfiles; bestCount = c; }
			}
			if (best == null || bestCount == 0) return;

			File[] content = best.listFiles(File::isDirectory);
			if (content == null) return;
			int copied = 0;
			for (File profile : content) {
				if (WORKSPACE_DIR_NAME.equals(profile.getName())) continue;
				File target = new File(profilesDir, profile.getName());
				if (target.exists()) continue;
				copyRecursive(profile, target);
				copied++;
			}
			if (copied > 0) {
				System.out.println("[ProfileManager] migrated " + copied
						+ " profile(s) from " + best.getParentFile().getName());
			}
		} catch (Throwable t) {
		}
	}

	private int countProfiles(File profilesDir) {
		if (profilesDir == null || !profilesDir.isDirectory()) return 0;
		File[] sub = profilesDir.listFiles(File::isDirectory);
		if (sub == null) return 0;
		int n = 0;
		for (File p : sub) {
			if (WORKSPACE_DIR_NAME.equals(p.getName())) continue;
			if (DEFAULT_PROFILE.equals(p.getName())) continue;
			n++;
		}
		return n;
	}

	private void copyRecursive(File src, File dst) throws IOException {
		if (src.isDirectory()) {
			if (!dst.exists()) dst.mkdirs();
			String[] kids = src.list();
			if (kids == null) return;
			for (String k : kids) {
				copyRecursive(new File(src, k), new File(dst, k));
			}
		} else {
			java.nio.file.Files.copy(src.toPath(), dst.toPath(),
					java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		}
	}

	public List<String> listProfiles() {
		if (!profilesScanned) {
			profilesScanned = true;
			migrateLegacyProfiles();
		}
		List<String> names = new ArrayList<>();
		File root = getProfilesRoot();
		if (root.exists()) {
			File[] dirs = root.listFiles(File::isDirectory);
			if (dirs != null) {
				for (File d : dirs) {
					if (WORKSPACE_DIR_NAME.equals(d.getName())) continue;
					names.add(d.getName());
				}
			}
		}
		// Default is always listed first and exactly once, even when its directory does not exist.
		names.remove(DEFAULT_PROFILE);
		names.add(0, DEFAULT_PROFILE);
		return names;
	}

	// =========================
	// LOAD — snapshot ➜ workspace
	// =========================

	/**
	 * Loads a NAMED profile snapshot INTO the live workspace. The snapshot
	 * files themselves are left untouched so the user can reload them again.
	 */
	public boolean loadProfile(String name) {

		if (name == null || name.trim().isEmpty()) return false;

		File profDir = getProfileDir(name);
		if (!profDir.exists()) {
			System.err.println("❌ Profile not found: " + name);
			return false;
		}

		File profChart = getProfileChartStatesDir(name);
		// getProfileSessionFile creates the profile dir as a side effect.
		File profSess  = getProfileSessionFile(name);
		File wsChart   = getWorkspaceChartStatesDir();
		File wsSess    = getWorkspaceSessionFile();

		try {
			// Drop existing workspace files — we're replacing the whole set.
			File[] currentFiles = wsChart.listFiles();
			if (currentFiles != null) {
				for (File f : currentFiles) if (f.isFile()) f.delete();
			}
			if (wsSess.exists()) wsSess.delete();

			copyChartStates(profChart, wsChart);
			if (profSess.exists()) {
				java.nio.file.Files.copy(
						profSess.toPath(), wsSess.toPath(),
						java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			}

			// The active profile changes only when no exception escapes, a failed chart copy
			// included.
			activeProfile = name;
			SessionStore.setActiveProfile(activeProfile);
			System.out.println("✅ Profile loaded into workspace: " + activeProfile);
			return true;
		} catch (Exception e) {
			System.err.println("❌ Could not load profile " + name + ": " + e.getMessage());
			return false;
		}
	}

	// =========================
	// SAVE — workspace ➜ snapshot
	// =========================

	/** Saves the live workspace into the NAMED snapshot. */
	public boolean saveProfile(String name) {

		if (name == null || name.trim().isEmpty()) return false;
		// Replaces \ / : * ? " < > | with "_", e.g. "a/b" becomes "a_b". The snapshot and the
		// active profile use the sanitized name.
		name = sanitizeName(name.trim());

		// Checked after sanitizing, so only the exact name _Workspace is rejected.
		if (WORKSPACE_DIR_NAME.equals(name)) {
			// Reserved name — never save into it.
			System.err.println("❌ Reserved profile name: " + name);
			return false;
		}

		File profChart = getProfileChartStatesDir(name);
		// Creates the profile dir if missing, so saving under a new name creates the profile.
		File profSess  = getProfileSessionFile(name);
		try {
			// Drop profile's prior chart files so deleted states don't linger.
			File[] oldFiles = profChart.listFiles((d, n) -> n.endsWith(".chartstate"));
			if (oldFiles != null) for (File f : oldFiles) f.delete();

			copyChartStates(getWorkspaceChartStatesDir(), profChart);
			File wsSess = getWorkspaceSessionFile();
			// With no workspace session, the snapshot keeps its previous session file.
			if (wsSess.exists()) {
				java.nio.file.Files.copy(
						wsSess.toPath(), profSess.toPath(),
						java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			}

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
	 * Copies only .chartstate files and overwrites same-named targets. A missing source is a
	 * no-op. A failed file is logged and aborts the copy with an unchecked exception.
	 */
	private void copyChartStates(File src, File dst) {
		if (src == null || !src.exists()) return;
		if (!dst.exists()) dst.mkdirs();
		File[] files = src.listFiles((d, n) -> n.endsWith(".chartstate"));
		if (files == null) return;
		for (File f : files) {
			try {
				java.nio.file.Files.copy(
						f.toPath(),
						new File(dst, f.getName()).toPath(),
						java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			} catch (Exception ex) {
				System.err.println(
						"⚠️ Could not copy " + f.getName() + ": " + ex.getMessage());
				throw new IllegalStateException("Could not copy " + f.getName() + ": " + ex.getMessage(), ex);
			}
		}
	}

	public boolean deleteProfile(String name) {
		// Default, the reserved workspace name and the active profile are never deleted. The name
		// is used as given, without sanitizing.
		if (DEFAULT_PROFILE.equals(name)) return false;
		if (WORKSPACE_DIR_NAME.equals(name)) return false;
		if (activeProfile.equals(name)) return false;
		return deleteRecursive(getProfileDir(name));
	}

	private String sanitizeName(String name) {
		return name.replaceAll("[\\\\/:*?\"<>|]", "_");
	}

	private boolean deleteRecursive(File file) {
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) deleteRecursive(child);
			}
		}
		// Returns only whether the top entry was deleted. A child left behind keeps its directory
		// non-empty, so that delete returns false.
		return file.delete();
	}
}
