/*
 * Applies Windows shell identity and window icons to an already open top-level window through JNA
 * calls into user32, gdi32, shell32, kernel32 and ole32. setIcons and setWindowAppUserModelID find
 * their window by exact title, so they only have an effect once a window with that title exists;
 * when none is found they log and return. setAppUserModelID sets the process-wide ID. The
 * window-level ID is set by calling methods of a COM property store through raw vtable slots.
 * Icons are loaded as classpath resources, scaled, converted to 32-bit BGRA pixels and sent to the
 * window as native icon handles, and every public method catches Throwable and reports its
 * outcome, including HRESULTs, to StartupLog.
 */
package com.zalronix.platform.windows;

import com.zalronix.instance.StartupLog;
import com.sun.jna.Function;
import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.Structure.FieldOrder;
import com.sun.jna.WString;
import com.sun.jna.platform.win32.Guid.GUID;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.InputStream;

import javax.imageio.ImageIO;

// ⚠️ Windows-specific native APIs via JNA
public final class WindowsTaskbarHelper {

    /**
     * Interface ID passed to SHGetPropertyStoreForWindow to request the store whose vtable is
     * called below; it is parsed with GUID.fromString on each call.
     */
    private static final String propertyStoreIid = "{886D8EEB-8CF2-4446-8D02-CDBA1DBDCF99}";
    /**
     * Format ID of the property key that is written and read back; it is paired with
     * appIdPropertyPid to build the PROPERTYKEY.
     */
    private static final String appIdPropertyFmtid = "{9F4C2855-9F79-4B39-A8D0-E1D42DE1D5F3}";
    private static final int appIdPropertyPid = 5;
    /**
     * Type tag stored in the first two bytes of the 24-byte variant buffers, and checked on read
     * back before the pointer at offset 8 is read as a string.
     */
    private static final short vtLpwstr = 31;
    /**
     * Zero-based vtable indices of the store's methods; the byte offset is index times
     * Native.POINTER_SIZE, e.g. setValueSlot 6 on a 64-bit JVM reads the function pointer at
     * offset 48.
     */
    private static final int releaseSlot = 2;
    private static final int getValueSlot = 5;
    private static final int setValueSlot = 6;
    private static final int commitSlot = 7;
    /**
     * Message code sent with SendMessageA; wParam picks iconBig (1) or iconSmall (0), and lParam
     * carries the icon handle.
     */
    private static final int wmSetIcon = 0x0080;
    private static final int iconBig = 1;
    private static final int iconSmall = 0;

    private WindowsTaskbarHelper() {}

    /**
     * INSTANCE loads the DLL when the interface is first initialized, so a load failure surfaces
     * as an Error inside the callers' Throwable handlers.
     */
    interface User32Ex extends Library {
        User32Ex INSTANCE = Native.load("user32", User32Ex.class);

        WinDef.HWND FindWindowA(String lpClassName, String lpWindowName);

        WinDef.HWND FindWindowW(WString lpClassName, WString lpWindowName);

        /**
         * Parameters are declared long so the raw handle from CreateIconIndirect passes straight
         * through as lParam.
         */
        long SendMessageA(WinDef.HWND hWnd, int msg, long wParam, long lParam);

        WinDef.HDC GetDC(WinDef.HWND hWnd);

        int ReleaseDC(WinDef.HWND hWnd, WinDef.HDC hdc);

        /**
         * Returns the icon handle as a raw long; 0 means failure, which setIcons checks before
         * sending.
         */
        long CreateIconIndirect(ICONINFO piconinfo);
    }

    interface Gdi32Ex extends Library {
        Gdi32Ex INSTANCE = Native.load("gdi32", Gdi32Ex.class);

        /**
         * ppvBits receives the address of the bitmap's pixel memory, which createHIcon fills
         * directly.
         */
        WinDef.HBITMAP CreateDIBSection(WinDef.HDC hdc, BITMAPINFOHEADER pbmi, int usage,
                                        PointerByReference ppvBits, Pointer hSection, int offset);

        WinDef.HBITMAP CreateBitmap(int nWidth, int nHeight, int nPlanes, int nBitCount,
                                    Pointer lpBits);

        boolean DeleteObject(Pointer hObject);
    }

    interface Shell32Ex extends Library {
        Shell32Ex INSTANCE = Native.load("shell32", Shell32Ex.class);

        long SetCurrentProcessExplicitAppUserModelID(WString appId);

        int SHGetPropertyStoreForWindow(WinDef.HWND hwnd, GUID.ByReference iid,
                                        PointerByReference ppv);

        /**
         * On success appId points to a wide string that readBackAppUserModelId frees with
         * CoTaskMemFree after copying it.
         */
        int GetCurrentProcessExplicitAppUserModelID(PointerByReference appId);
    }

    interface Kernel32Ex extends Library {
        Kernel32Ex INSTANCE = Native.load("kernel32", Kernel32Ex.class);

        /**
         * packageFullNameLength is in/out: the buffer size in chars going in, the written length
         * going out.
         */
        int GetCurrentPackageFullName(IntByReference packageFullNameLength,
                                      char[] packageFullName);
    }

    interface Ole32Ex extends Library {
        Ole32Ex INSTANCE = Native.load("ole32", Ole32Ex.class);

        int PropVariantClear(Pointer pvar);

        void CoTaskMemFree(Pointer pv);
    }

    /**
     * Native layout of a 16-byte GUID followed by a 32-bit id; write() copies it to native memory
     * before its pointer goes to SetValue and GetValue.
     */
    @FieldOrder({"fmtid", "pid"})
    public static class PROPERTYKEY extends Structure {
        public GUID fmtid;
        public int pid;
    }

    /**
     * Header for CreateDIBSection; biSize 40 is the struct's byte size, the defaults give one
     * plane at 32 bits per pixel, and createHIcon fills in width and height.
     */
    @FieldOrder({"biSize", "biWidth", "biHeight", "biPlanes", "biBitCount",
                 "biCompression", "biSizeImage", "biXPelsPerMeter",
                 "biYPelsPerMeter", "biClrUsed", "biClrImportant"})
    public static class BITMAPINFOHEADER extends Structure {
        public int biSize = 40;
        public int biWidth;
        public int biHeight;
        public short biPlanes = 1;
        public short biBitCount = 32;
        public int biCompression = 0;
        public int biSizeImage = 0;
        public int biXPelsPerMeter = 0;
        public int biYPelsPerMeter = 0;
        public int biClrUsed = 0;
        public int biClrImportant = 0;
    }

    /**
     * Icon description for CreateIconIndirect; fIcon true requests an icon rather than a cursor,
     * so the hotspot fields stay 0.
     */
    @FieldOrder({"fIcon", "xHotspot", "yHotspot", "hbmMask", "hbmColor"})
    public static class ICONINFO extends Structure {
        public boolean fIcon = true;
        public int xHotspot = 0;
        public int yHotspot = 0;
        public WinDef.HBITMAP hbmMask;
        public WinDef.HBITMAP hbmColor;
    }

    /**
     * Logs both the HRESULT and the value read back, so the log shows whether the call took
     * effect.
     */
    public static void setAppUserModelID(String appUserModelId) {
        try {
            long result = Shell32Ex.INSTANCE.SetCurrentProcessExplicitAppUserModelID(
                    new WString(appUserModelId));
            StartupLog.log("Process AppUserModelID set: " + appUserModelId
                    + "  hr=" + formatHResult(result));
            // Read it back to verify the call.
            StartupLog.log("Process AppUserModelID read back: " + readBackAppUserModelId());
        } catch (Throwable t) {
            StartupLog.log("Process AppUserModelID FAILED: " + t);
        }
    }

    /**
     * Log the package identity the process is running under, if any.
     */
    public static void logPackageIdentity() {
        try {
            // The length and the buffer both start at 512 chars; on success the length comes back
            // including the terminating null.
            IntByReference length = new IntByReference(512);
            char[] fullName = new char[512];
            int rc = Kernel32Ex.INSTANCE.GetCurrentPackageFullName(length, fullName);
            if (rc == 0) { // ERROR_SUCCESS
                // Drops the counted null and clamps to the buffer, e.g. a returned length of 30
                // yields 29 characters; a length of 0 yields an empty string instead of a negative
                // count.
                int end = Math.max(0, Math.min(fullName.length, length.getValue()) - 1);
                StartupLog.log("Package identity: " + new String(fullName, 0, end));
            } else if (rc == 15700) { // APPMODEL_ERROR_NO_PACKAGE
                StartupLog.log("Package identity: none (not a packaged process)");
            } else {
                StartupLog.log("Package identity: GetCurrentPackageFullName rc=" + rc);
            }
        } catch (Throwable t) {
            StartupLog.log("Package identity: FAILED " + t);
        }
    }

    /**
     * Returns the current process ID, or a note in parentheses holding the HRESULT or exception
     * when there is none or the call fails; it never throws.
     */
    private static String readBackAppUserModelId() {
        try {
            PointerByReference ref = new PointerByReference();
            int hr = Shell32Ex.INSTANCE.GetCurrentProcessExplicitAppUserModelID(ref);
            if (hr != 0 || ref.getValue() == null) {
                return "(none, hr=" + formatHResult(hr) + ")";
            }
            // The string is copied into Java before the native buffer is freed, because the
            // pointer is invalid afterwards.
            String value = ref.getValue().getWideString(0);
            try { Ole32Ex.INSTANCE.CoTaskMemFree(ref.getValue()); } catch (Throwable ignore) {}
            return value;
        } catch (Throwable t) {
            return "(read failed: " + t + ")";
        }
    }

    /**
     * Resolves the window first, then loads, scales and sends each non-null icon path: 48x48 for
     * the big icon and 16x16 for the small one. A missing resource, an unreadable image or a zero
     * handle skips only that icon, and the success line is still logged.
     */
    public static void setIcons(String windowTitle, String largeIconPath, String smallIconPath) {
        try {
            WinDef.HWND hwnd = findWindowByTitle(windowTitle);
            if (hwnd == null) {
                StartupLog.log("setIcons: window NOT found for title \"" + windowTitle + "\"");
                return;
            }
            StartupLog.log("setIcons: window found for title \"" + windowTitle + "\"");
            if (largeIconPath != null) {
                // The path resolves relative to this class's package unless it starts with a
                // slash; a null stream means the resource was not found.
                try (InputStream largeStream = WindowsTaskbarHelper.class.getResourceAsStream(largeIconPath)) {
                    BufferedImage largeImage = largeStream == null ? null : ImageIO.read(largeStream);
                    if (largeImage != null) {
                        long hIcon = createHIcon(resizeImage(largeImage, 48, 48));
                        if (hIcon != 0) {
                            User32Ex.INSTANCE.SendMessageA(hwnd, wmSetIcon, iconBig, hIcon);
                        }
                    }
                }
            }
            if (smallIconPath != null) {
                try (InputStream smallStream = WindowsTaskbarHelper.class.getResourceAsStream(smallIconPath)) {
                    BufferedImage smallImage = smallStream == null ? null : ImageIO.read(smallStream);
                    if (smallImage != null) {
                        long hIcon = createHIcon(resizeImage(smallImage, 16, 16));
                        if (hIcon != 0) {
                            User32Ex.INSTANCE.SendMessageA(hwnd, wmSetIcon, iconSmall, hIcon);
                        }
                    }
                }
            }
            StartupLog.log("setIcons: taskbar / title icons applied");
        } catch (Throwable t) {
            StartupLog.log("setIcons FAILED: " + t);
        }
    }

    /**
     * Sets the ID on one window in three steps: SetValue, then Commit, then GetValue to log what
     * was stored. Any non-zero HRESULT is logged and stops the sequence. The finally block
     * releases the store whenever one was obtained.
     */
    public static void setWindowAppUserModelID(String windowTitle, String appUserModelId) {
        Pointer store = null;
        try {
            WinDef.HWND hwnd = findWindowByTitle(windowTitle);
            if (hwnd == null) {
                StartupLog.log("Window AppUserModelID: window NOT found for title \"" + windowTitle + "\"");
                return;
            }
            StartupLog.log("Window AppUserModelID: window found for title \"" + windowTitle + "\"");
            GUID.ByReference iid = new GUID.ByReference(GUID.fromString(propertyStoreIid));
            PointerByReference result = new PointerByReference();
            int hr = Shell32Ex.INSTANCE.SHGetPropertyStoreForWindow(hwnd, iid, result);
            StartupLog.log("Window AppUserModelID: SHGetPropertyStoreForWindow hr=" + formatHResult(hr));
            if (hr != 0 || result.getValue() == null) {
                return;
            }

            // The store pointer is the COM object itself: its first word holds the vtable address,
            // and each method takes the object as its first argument.
            store = result.getValue();
            Pointer vtable = store.getPointer(0);
            PROPERTYKEY key = new PROPERTYKEY();
            key.fmtid = GUID.fromString(appIdPropertyFmtid);
            key.pid = appIdPropertyPid;
            key.write();

            // UTF-16 buffer sized for the characters plus a two-byte terminator, e.g. an
            // 11-character ID takes 24 bytes.
            Memory wideString = new Memory((appUserModelId.length() + 1L) * 2L);
            wideString.setWideString(0, appUserModelId);

            // Zeroed 24-byte variant with the type tag at offset 0 and the string pointer at
            // offset 8, the same layout read back later.
            Memory variant = new Memory(24);
            variant.clear();
            variant.setShort(0, vtLpwstr);
            variant.setPointer(8, wideString);

            int setHr = Function.getFunction(vtable.getPointer(setValueSlot * Native.POINTER_SIZE))
                    .invokeInt(new Object[]{store, key.getPointer(), variant});
            StartupLog.log("Window AppUserModelID: SetValue(" + appUserModelId + ") hr=" + formatHResult(setHr));
            if (setHr != 0) {
                return;
            }

            // Commit is reached only when SetValue returned 0.
            int commitHr = Function.getFunction(vtable.getPointer(commitSlot * Native.POINTER_SIZE))
                    .invokeInt(new Object[]{store});
            StartupLog.log("Window AppUserModelID: Commit hr=" + formatHResult(commitHr));
            if (commitHr != 0) {
                return;
            }

            // Read back the value just committed.
            Memory readBackVar = new Memory(24);
            // Zeroed so that vt reads 0 if GetValue writes nothing, which sends the log to the
            // (vt=...) branch.
            readBackVar.clear();
            int readHr = Function.getFunction(vtable.getPointer(getValueSlot * Native.POINTER_SIZE))
                    .invokeInt(new Object[]{store, key.getPointer(), readBackVar});
            short vt = readBackVar.getShort(0);
            // The string is read only when the call succeeded, the tag matches and the pointer is
            // non-null; otherwise only the tag is logged.
            String readBack = (readHr == 0 && vt == vtLpwstr && readBackVar.getPointer(8) != null)
                    ? readBackVar.getPointer(8).getWideString(0) : "(vt=" + vt + ")";
            StartupLog.log("Window AppUserModelID: read back hr=" + formatHResult(readHr) + " value=" + readBack);
            // Frees whatever GetValue allocated inside the variant; readBack was already copied
            // into Java.
            try { Ole32Ex.INSTANCE.PropVariantClear(readBackVar); } catch (Throwable ignore) {}
        } catch (Throwable t) {
            StartupLog.log("Window AppUserModelID FAILED: " + t);
        } finally {
            // Releasing through slot 2 balances the reference handed out by
            // SHGetPropertyStoreForWindow, and it runs on early returns and exceptions alike.
            if (store != null) {
                try {
                    Function.getFunction(store.getPointer(0).getPointer(releaseSlot * Native.POINTER_SIZE))
                            .invokeInt(new Object[]{store});
                } catch (Throwable ignore) {
                }
            }
        }
    }

    private static String formatHResult(long hr) {
        // Masking to the low 32 bits prints negative HRESULTs as unsigned hex, e.g. -1 becomes
        // 0xFFFFFFFF and 0 becomes 0x00000000.
        return "0x" + String.format("%08X", hr & 0xFFFFFFFFL);
    }

    /**
     * Matches the exact title with any window class; a null title returns null without a native
     * call, and callers treat null as not found.
     */
    private static WinDef.HWND findWindowByTitle(String title) {
        if (title == null) {
            return null;
        }
        return User32Ex.INSTANCE.FindWindowW(null, new WString(title));
    }

    /**
     * Stretches the whole source to width by height with bicubic interpolation and ignores aspect
     * ratio, e.g. a 64x32 image fills all of 48x48.
     */
    private static BufferedImage resizeImage(BufferedImage original, int width, int height) {
        BufferedImage resized = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = resized.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.drawImage(original, 0, 0, width, height, null);
        g.dispose();
        return resized;
    }

    /**
     * Returns 0 when the DIB section cannot be created or an Exception occurs; otherwise it
     * returns the icon handle.
     */
    private static long createHIcon(BufferedImage image) {
        try {
            int width = image.getWidth();
            int height = image.getHeight();
            // getRGB yields one packed ARGB int per pixel, row by row from the top.
            int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
            byte[] bgra = new byte[pixels.length * 4];
            // Unpacks each int in B, G, R, A byte order, the memory layout of a 32-bit DIB, e.g.
            // 0x80FF2010 becomes bytes 10 20 FF 80.
            for (int i = 0; i < pixels.length; i++) {
                int p = pixels[i];
                bgra[i * 4] = (byte) (p & 0xFF);
                bgra[i * 4 + 1] = (byte) ((p >> 8) & 0xFF);
                bgra[i * 4 + 2] = (byte) ((p >> 16) & 0xFF);
                bgra[i * 4 + 3] = (byte) ((p >> 24) & 0xFF);
            }

            BITMAPINFOHEADER bmi = new BITMAPINFOHEADER();
            bmi.biWidth = width;
            // A negative height makes the DIB top-down, so row 0 of bgra is the top row and
            // matches getRGB's order without flipping.
            bmi.biHeight = -height;
            bmi.biBitCount = 32;
            // The screen DC is needed only for CreateDIBSection and is released right after.
            WinDef.HDC hdc = User32Ex.INSTANCE.GetDC(null);
            PointerByReference ppvBits = new PointerByReference();
            WinDef.HBITMAP hbmColor = Gdi32Ex.INSTANCE.CreateDIBSection(hdc, bmi, 0, ppvBits, null, 0);
            User32Ex.INSTANCE.ReleaseDC(null, hdc);
            if (hbmColor == null) {
                return 0;
            }

            ppvBits.getValue().write(0, bgra, 0, bgra.length);
            // One-bit mask of the same size, created without supplied bits.
            WinDef.HBITMAP hbmMask = Gdi32Ex.INSTANCE.CreateBitmap(width, height, 1, 1, null);
            ICONINFO ii = new ICONINFO();
            ii.fIcon = true;
            ii.hbmColor = hbmColor;
            ii.hbmMask = hbmMask;
            long handle = User32Ex.INSTANCE.CreateIconIndirect(ii);
            // CreateIconIndirect works from copies of the bitmaps, so both can be deleted once the
            // handle exists.
            Gdi32Ex.INSTANCE.DeleteObject(hbmColor.getPointer());
            Gdi32Ex.INSTANCE.DeleteObject(hbmMask.getPointer());
            return handle;
        } catch (Exception ex) {
            System.err.println("\u26a0\ufe0f buildHIcon failed: " + ex.getMessage());
            return 0;
        }
    }
}
