/*
 * Gives scripts integer handles to UTF-8 text files, kept under a per-user data folder, a common
 * folder or a history folder. The shared singleton maps each handle id to a FileHandle holding the
 * file, its reader and/or writer and its field separator. Callers open a handle, read or write
 * through it, then close it, and shutdown closes every handle still open. Every file name passes
 * through childOf, which rejects any path that would leave its base folder.
 */
package com.zalronix.bsl.runtime;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Used as a process-wide singleton, so every script shares one handle table and one id counter.
 */
public class FileManager {
    
    /**
     * Built when the class loads, so the data folder is created at that point, not at the first
     * file call.
     */
    private static final FileManager INSTANCE = new FileManager();
    
    public static FileManager getInstance() {
        return INSTANCE;
    }
    
    /**
     * Mode bits are OR-ed together, and this class tests only READ, WRITE and COMMON_FOLDER. For
     * example READ | COMMON_FOLDER is 0x1001.
     */
    public static final int READ = 0x01;          // 1
    public static final int WRITE = 0x02;         // 2
    public static final int MODE_4 = 0x04;        // 4
    public static final int MODE_8 = 0x08;        // 8
    public static final int MODE_16 = 0x10;       // 16
    public static final int MODE_32 = 0x20;       // 32
    public static final int COMMON_FOLDER = 0x1000; // 4096
    
    /**
     * Ids start at 1 and only count upward, so a valid handle is positive and never collides with
     * the -1 failure result.
     */
    private final AtomicInteger nextHandleId = new AtomicInteger(1);
    
    /**
     * A concurrent map, so handles can be opened, used and closed from different threads without
     * extra locking.
     */
    private final ConcurrentHashMap<Integer, FileHandle> openHandles = new ConcurrentHashMap<>();
    
    private final File dataDir;
    
    /**
     * The data folder sits under APPDATA when that variable is set, otherwise under ~/.config, and
     * always ends in Trading/Files.
     */
    private FileManager() {
        String appData = System.getenv("APPDATA");
        if (appData != null) {
            dataDir = new File(appData + File.separator + "BSTrader" + File.separator + "Trading" + File.separator + "Files");
        } else {
            dataDir = new File(System.getProperty("user.home") + File.separator + ".config" + File.separator + "BSTrader" + File.separator + "Trading" + File.separator + "Files");
        }
        
        if (!dataDir.exists()) {
            dataDir.mkdirs();
        }
    }
    
    /**
     * COMMON_FOLDER selects the common folder, and any other flags fall through to the data
     * folder. Flags such as READ and WRITE do not affect the location.
     */
    private File resolveFile(String filename, int flags) {
        if ((flags & COMMON_FOLDER) != 0) {
            String appData = System.getenv("APPDATA");
            File commonDir;
            if (appData != null) {
                commonDir = new File(appData + File.separator + "BSTrader" + File.separator + "Common" + File.separator + "Files");
            } else {
                // Without APPDATA, two levels above dataDir is the application folder, so
                // ~/.config/<app>/Trading/Files gives ~/.config/<app>/Common/Files.
                commonDir = new File(dataDir.getParentFile().getParentFile(), "Common" + File.separator + "Files");
            }
            if (!commonDir.exists()) {
                commonDir.mkdirs();
            }
            return childOf(commonDir, filename);
        }
        return childOf(dataDir, filename);
    }
    
    /**
     * Returns null for a null name, an invalid path, or a path that normalizes to the base folder
     * itself or to anywhere outside it. Every caller treats null as failure.
     */
    private static File childOf(File base, String filename) {
        if (filename == null) return null;
        try {
            Path root = base.toPath().toAbsolutePath().normalize();
            Path target = root.resolve(filename).normalize();
            // After normalize, "../x.txt" resolves outside root and is rejected, while
            // "sub/../x.txt" becomes root/x.txt and is accepted. An empty name or "." equals root
            // and is also rejected.
            if (!target.startsWith(root) || target.equals(root)) {
                return null;
            }
            return target.toFile();
        } catch (InvalidPathException e) {
            return null;
        }
    }
    

    /**
     * Returns a positive handle, or -1 when the name is rejected or the open fails.
     */
    public int open(String filename, int mode, char delimiter) {
        File file = resolveFile(filename, mode);
        if (file == null) return -1;
        return openFile(file, mode, delimiter);
    }
    

    private int openFile(File file, int mode, char delimiter) {
        try {
            // Missing subfolders, as in "logs/a.csv", are created before any stream is opened.
            if (file.getParentFile() != null && !file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            
            FileHandle handle = new FileHandle();
            // The id is taken before the streams are opened, so a failed open still uses up an id.
            handle.handleId = nextHandleId.getAndIncrement();
            handle.file = file;
            handle.mode = mode;
            handle.separator = delimiter;
            
            // The stream is opened with append set to false, so WRITE always truncates an existing
            // file to empty.
            if ((mode & WRITE) != 0) {
                handle.writer = new BufferedWriter(
                    new OutputStreamWriter(new FileOutputStream(file, false), StandardCharsets.UTF_8)
                );
            }
            
            if ((mode & READ) != 0) {
                // With READ alone, a missing file returns -1. With READ and WRITE, the writer has
                // just created the file, so this check passes and the reader sees an empty file.
                if (!file.exists()) {
                    return -1;
                }
                handle.reader = new BufferedReader(
                    new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)
                );
            }
            
            // The handle is registered only after every requested stream has opened.
            openHandles.put(handle.handleId, handle);
            return handle.handleId;
            
        } catch (Exception e) {
            System.err.println("❌ FileOpen failed: " + file + " - " + e.getMessage());
            return -1;
        }
    }
    

    /**
     * History files sit in a History folder two levels above dataDir. The mode is used only for
     * READ and WRITE, because this method ignores COMMON_FOLDER.
     */
    public int openHistory(String filename, int mode, char delimiter) {
        File histDir = new File(dataDir.getParentFile().getParentFile(), "History");
        if (!histDir.exists()) {
            histDir.mkdirs();
        }
        File file = childOf(histDir, filename);
        if (file == null) return -1;
        return openFile(file, mode, delimiter);
    }
    

    public File getDirectory(int mode) {
        // The name "x" always passes childOf, so its parent is the folder that the flags select.
        File file = resolveFile("x", mode);
        return file.getParentFile();
    }
    

    public int openText(String filename, int mode) {
        return open(filename, mode, ',');
    }
    

    /**
     * The handle is removed first, so a second close of the same id does nothing. The writer is
     * flushed before it is closed, and the finally block closes it even if the flush throws.
     */
    public void close(int handle) {
        FileHandle fh = openHandles.remove(handle);
        if (fh != null) {
            try {
                if (fh.reader != null) fh.reader.close();
                if (fh.writer != null) {
                    try {
                        fh.writer.flush();
                    } finally {
                        fh.writer.close();
                    }
                }
            } catch (Exception e) {
                System.err.println("⚠️ FileClose error: " + e.getMessage());
            }
        }
    }
    

    /**
     * Returns "" at end of file, on a bad handle or on an I/O error, so an empty line cannot be
     * told apart from end of file. Check isEndOfFile instead.
     */
    public String readLine(int handle) {
        FileHandle fh = openHandles.get(handle);
        if (fh == null || fh.reader == null) return "";
        
        try {
            String line = fh.reader.readLine();
            return line != null ? line : "";
        } catch (Exception e) {
            return "";
        }
    }
    
    /**
     * The line is trimmed before parsing. An empty or unparsable line, for example "abc", gives
     * 0.0.
     */
    public double readDouble(int handle) {
        String line = readLine(handle);
        try {
            return Double.parseDouble(line.trim());
        } catch (Exception e) {
            return 0.0;
        }
    }
    
    public double readDoubleValue(int handle) {
        return readDouble(handle);
    }
    
    /**
     * Only whole integers parse, so "3.5" or " " gives 0.
     */
    public int readInt(int handle) {
        String line = readLine(handle);
        try {
            return Integer.parseInt(line.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * The result counts Java chars, not UTF-8 bytes, and is 0 for a bad handle, a read-only handle
     * or a write error.
     */
    public int writeText(int handle, String text) {
        FileHandle fh = openHandles.get(handle);
        if (fh == null || fh.writer == null) return 0;
        
        try {
            fh.writer.write(text);
            return text.length();
        } catch (Exception e) {
            return 0;
        }
    }
    
    /**
     * Values are joined with the handle's separator and end with "\n". For example "a" and "b"
     * with ',' write "a,b\n" and return 4.
     */
    public int writeLine(int handle, String... values) {
        FileHandle fh = openHandles.get(handle);
        if (fh == null || fh.writer == null) return 0;
        
        try {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < values.length; i++) {
                if (i > 0) sb.append(fh.separator);
                sb.append(values[i]);
            }
            sb.append("\n");
            
            fh.writer.write(sb.toString());
            return sb.length();
        } catch (Exception e) {
            return 0;
        }
    }
    
    public int writeDouble(int handle, double value, int digits) {
        // The decimal mark is always '.', so readDouble parses it back. Example: 3.14159
        // with digits 2 writes 3.14 and returns 4.
        String formatted = String.format(java.util.Locale.ROOT, "%." + digits + "f", value);
        return writeText(handle, formatted);
    }
    
    public int writeInt(int handle, int value) {
        return writeText(handle, String.valueOf(value));
    }

    /**
     * Returns false when the name is rejected, the file is missing or the delete fails.
     */
    public boolean deleteFileIn(String filename, int commonFlag) {
        File file = resolveFile(filename, commonFlag);
        return file != null && file.exists() && file.delete();
    }
    

    public boolean deleteFile(String filename) {
        return deleteFileIn(filename, 0);
    }

    public boolean fileExistsIn(String filename, int commonFlag) {
        File file = resolveFile(filename, commonFlag);
        return file != null && file.exists();
    }
    
    public boolean fileExists(String filename) {
        return fileExistsIn(filename, 0);
    }

    // File positions are not tracked; always 0
    public long getPosition(int handle) {
        return 0;
    }
    
    // Seeking is not supported; always fails
    public boolean seek(int handle, long offset, int origin) {
        return false;
    }

    /**
     * Reads the length on disk, so text still buffered in the writer is not counted until it is
     * flushed or the handle is closed.
     */
    public long getSize(int handle) {
        FileHandle fh = openHandles.get(handle);
        if (fh == null || fh.file == null) return 0;
        return fh.file.length();
    }

    /**
     * Flush errors are ignored, so callers get no signal that a write failed.
     */
    public void flush(int handle) {
        FileHandle fh = openHandles.get(handle);
        if (fh != null && fh.writer != null) {
            try {
                fh.writer.flush();
            } catch (Exception e) {}
        }
    }
    

    /**
     * An existing destination is replaced. A missing destination folder makes Files.copy throw,
     * which is returned as false.
     */
    public boolean copyFile(String source, int srcFlags, String dest, int dstFlags) {
        try {
            File srcFile = resolveFile(source, srcFlags);
            File dstFile = resolveFile(dest, dstFlags);
            
            if (srcFile == null || dstFile == null) return false;
            if (!srcFile.exists()) return false;
            
            Files.copy(srcFile.toPath(), dstFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * Same rules as copyFile, and the source is gone only when the call returns true.
     */
    public boolean moveFile(String source, int srcFlags, String dest, int dstFlags) {
        try {
            File srcFile = resolveFile(source, srcFlags);
            File dstFile = resolveFile(dest, dstFlags);
            
            if (srcFile == null || dstFile == null) return false;
            if (!srcFile.exists()) return false;
            
            Files.move(srcFile.toPath(), dstFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reports end of file when the reader has no input ready. Bad handles and write-only handles
     * count as end of file.
     */
    public boolean isEndOfFile(int handle) {
        FileHandle fh = openHandles.get(handle);
        if (fh == null || fh.reader == null) return true;
        
        try {
            return !fh.reader.ready();
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Iterates over a snapshot of the ids, because each close removes its own entry from the map.
     */
    public void shutdown() {
        for (Integer handleId : new ArrayList<>(openHandles.keySet())) {
            close(handleId);
        }
    }
    
    /**
     * The state of one open file. The reader and writer are each null unless the matching mode bit
     * was set.
     */
    private static class FileHandle {
        int handleId;
        File file;
        int mode;
        BufferedReader reader;
        BufferedWriter writer;
        char separator = ',';
    }
}
