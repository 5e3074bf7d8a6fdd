/*
 * Sets Windows taskbar identity and window icons through JNA calls into user32, gdi32 and shell32.
 * setAppUserModelID gives the process an explicit AppUserModelID. setWindowIcons finds a top-level
 * window by its exact title, so that window must already exist. It then loads two classpath
 * images, scales them to 48×48 and 16×16, turns each into an icon handle with createIconHandle,
 * and sends it with WM_SETICON. Exceptions are caught and printed rather than thrown.
 */
package com.zalronix.platform.windows;

import com.sun.jna.FunctionMapper;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.Structure.FieldOrder;
import com.sun.jna.WString;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinDef.HBITMAP;
import com.sun.jna.platform.win32.WinDef.HDC;
import com.sun.jna.platform.win32.WinDef.HWND;
import com.sun.jna.ptr.PointerByReference;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public final class TaskbarIcons {

    private TaskbarIcons() {}

    /**
     * Message that assigns a window icon; its wParam selects the slot (ICON_BIG or ICON_SMALL) and
     * its lParam carries the icon handle.
     */
    private static final int WM_SETICON = 0x0080;
    private static final int ICON_SMALL  = 0;
    private static final int ICON_BIG    = 1;

    /** Load options that map Java method names to exported names, given as name/export pairs. */
    private static Map<String, Object> exportNames(String... pairs) {
        // Reads the arguments two at a time as Java name then export name, and ignores a trailing
        // unpaired name. Unmapped methods keep their own name; for example, findWindow resolves to
        // FindWindowA, while an unlisted foo would be looked up as foo.
        Map<String, String> names = new HashMap<>();
        for (int i = 0; i + 1 < pairs.length; i += 2) names.put(pairs[i], pairs[i + 1]);
        FunctionMapper mapper = (lib, method) ->
            names.getOrDefault(method.getName(), method.getName());
        return Collections.singletonMap(Library.OPTION_FUNCTION_MAPPER, mapper);
    }

    // ── JNA interfaces ────────────────────────────────────────────────────

    interface User32Api extends Library {
        /**
         * Each interface's native library is loaded when its constant is first touched, so the
         * first call carries the load cost.
         */
        User32Api USER32 = Native.load("user32", User32Api.class, exportNames(
            "findWindow", "FindWindowA", "sendMessage", "SendMessageW",
            "getWindowDC", "GetWindowDC", "releaseWindowDC", "ReleaseDC",
            "createIconIndirect", "CreateIconIndirect"));
        HWND    findWindow    (String cls, String title);
        long    sendMessage   (HWND hWnd, int msg, long wParam, long lParam);
        HDC     getWindowDC   (HWND hWnd);
        int     releaseWindowDC(HWND hWnd, HDC hDC);
        /**
         * Returns the icon handle as a raw number; 0 means failure, which callers test before
         * sending it.
         */
        long    createIconIndirect(IconInfo iconInfo);
    }

    interface Gdi32Api extends Library {
        Gdi32Api GDI32 = Native.load("gdi32", Gdi32Api.class, exportNames(
            "createDIBSection", "CreateDIBSection", "createBitmap", "CreateBitmap",
            "deleteObject", "DeleteObject"));
        /**
         * ppBits receives the address of the pixel memory that GDI allocates for the new bitmap.
         */
        HBITMAP createDIBSection (HDC hdc, BitmapInfoHeader bmi,
                                  int usage, PointerByReference ppBits,
                                  Pointer hSection, int offset);
        HBITMAP createBitmap     (int width, int height, int planes,
                                  int bitsPerPixel, Pointer bits);
        boolean deleteObject     (Pointer hObject);
    }

    interface Shell32Api extends Library {
        Shell32Api SHELL32 = Native.load("shell32", Shell32Api.class, exportNames(
            "setProcessAppUserModelId", "SetCurrentProcessExplicitAppUserModelID"));
        long setProcessAppUserModelId(WString appID);
    }

    // ── JNA structures ────────────────────────────────────────────────────

    @FieldOrder({"biSize","biWidth","biHeight","biPlanes","biBitCount",
                 "biCompression","biSizeImage","biXPelsPerMeter",
                 "biYPelsPerMeter","biClrUsed","biClrImportant"})
    public static class BitmapInfoHeader extends Structure {
        // 40 is the byte size of this header: nine 4-byte ints plus two 2-byte shorts.
        public int   biSize          = 40;
        public int   biWidth;
        // A negative value makes the rows run top-down; createIconHandle sets this.
        public int   biHeight;
        public short biPlanes        = 1;
        public short biBitCount      = 32;   // 32bpp ARGB
        public int   biCompression   = 0;    // BI_RGB
        public int   biSizeImage     = 0;
        public int   biXPelsPerMeter = 0;
        public int   biYPelsPerMeter = 0;
        public int   biClrUsed       = 0;
    public int   biClrImportant  = 0;
    }

    @FieldOrder({"fIcon","xHotspot","yHotspot","hbmMask","hbmColor"})
    public static class IconInfo extends Structure {
        // true marks an icon rather than a cursor; for icons, the hotspot fields are not used.
        public boolean        fIcon    = true;
        public int           xHotspot = 0;
        public int           yHotspot = 0;
        public WinDef.HBITMAP hbmMask;
        public WinDef.HBITMAP hbmColor;
    }

    // ── AppUserModelID ────────────────────────────────────────────────────

    public static void setAppUserModelID(String id) {
        try {
            Shell32Api.SHELL32.setProcessAppUserModelId(new WString(id));
            // The returned HRESULT is not inspected, so this line prints whenever the call returns
            // without an exception.
            System.out.println("✅ AppUserModelID set: " + id);
        } catch (Exception e) {
            System.err.println("⚠️ AppUserModelID failed: " + e.getMessage());
        }
    }

    // ── setIcons ──────────────────────────────────────────────────────────

    public static void setWindowIcons(String windowTitle,
                                      String resourcePathBig48,
                                      String resourcePathSmall16) {
        try {
            // A null class name matches any window class; the title must match exactly, and only
            // one window is returned.
            HWND hwnd = User32Api.USER32.findWindow(null, windowTitle);
            // With no window found, neither icon is touched.
            if (hwnd == null) {
                System.out.println("⚠️ HWND not found for: \"" + windowTitle + "\"");
                return;
            }

            // Large 48×48
            if (resourcePathBig48 != null) {
                // The resource path is relative to this class's package unless it starts with /.
                try (InputStream is = TaskbarIcons.class
                        .getResourceAsStream(resourcePathBig48)) {
                    // A missing resource or an image format ImageIO can't read simply skips this
                    // icon.
                    if (is != null) {
                        BufferedImage img = ImageIO.read(is);
                        if (img != null) {
                            long hIcon = createIconHandle(
                                scaleImage(img, 48, 48));
                            if (hIcon != 0) {
                                User32Api.USER32.sendMessage(
                                    hwnd, WM_SETICON, ICON_BIG, hIcon);
                            }
                        }
                    }
                }
            }

            // Small 16×16
            if (resourcePathSmall16 != null) {
                try (InputStream is = TaskbarIcons.class
                        .getResourceAsStream(resourcePathSmall16)) {
                    if (is != null) {
                        BufferedImage img = ImageIO.read(is);
                        if (img != null) {
                            long hIcon = createIconHandle(
                                scaleImage(img, 16, 16));
                            if (hIcon != 0) {
                                User32Api.USER32.sendMessage(
                                    hwnd, WM_SETICON, ICON_SMALL, hIcon);
                            }
                        }
                    }
                }
            }

            // Printed even when both images were skipped.
            System.out.println("✅ Windows Taskbar icons applied");

        } catch (Exception e) {
            System.err.println("⚠️ setIcons failed: " + e.getMessage());
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────

    private static BufferedImage scaleImage(BufferedImage src,
                                             int w, int h) {
        // Draws the whole source onto a new ARGB canvas of the target size with bicubic
        // interpolation. The alpha channel is kept and the aspect ratio is not, e.g. a 64×32 image
        // is stretched to 48×48.
        BufferedImage scaled = new BufferedImage(
            w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = scaled.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
            RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.drawImage(src, 0, 0, w, h, null);
        g.dispose();
        return scaled;
    }

    /**
     * Builds an icon handle from an ARGB image. It copies the pixels into a top-down 32-bit DIB
     * section, pairs it with a blank 1-bit mask, and calls CreateIconIndirect. It returns 0 when
     * the bitmap can't be made or an exception occurs.
     */
    private static long createIconHandle(BufferedImage img) {
        try {
            int w = img.getWidth(), h = img.getHeight();
            // Packed ARGB ints in row-major order with a scanline stride of w, so pixel (x, y)
            // sits at index y*w + x.
            int[] pixels = img.getRGB(0, 0, w, h, null, 0, w);

            // Windows needs BGRA order — extract manually from ARGB int
            // Java ARGB int: 0xAARRGGBB
            // Windows DIB:   B, G, R, A bytes in that order
            byte[] bgra = new byte[pixels.length * 4];
            // Unpacks each pixel low byte first; for example, 0x80FF2010 becomes the bytes 10, 20,
            // FF, 80, which is B, G, R, A.
            for (int i = 0; i < pixels.length; i++) {
                int argb = pixels[i];
                bgra[i*4  ] = (byte)( argb        & 0xFF); // B
                bgra[i*4+1] = (byte)((argb >> 8)  & 0xFF); // G
                bgra[i*4+2] = (byte)((argb >> 16) & 0xFF); // R
                bgra[i*4+3] = (byte)((argb >> 24) & 0xFF); // A
            }

            BitmapInfoHeader bmi = new BitmapInfoHeader();
            bmi.biWidth    = w;
            bmi.biHeight   = -h;   // negative = top-down (matches BufferedImage)
            bmi.biBitCount = 32;

            // A null window gives the screen DC, which is needed only for the DIB call and is
            // released immediately after.
            HDC hdc = User32Api.USER32.getWindowDC(null);
            PointerByReference ppBits = new PointerByReference();
            HBITMAP hBmp = Gdi32Api.GDI32.createDIBSection(
                hdc, bmi, 0, ppBits, null, 0);
            User32Api.USER32.releaseWindowDC(null, hdc);

            // No bitmap means no pixel memory to write into, so no icon is returned.
            if (hBmp == null) return 0;

            // Write BGRA pixels into DIB section
            Pointer pBits = ppBits.getValue();
            // Copies w*h*4 bytes into the bitmap's memory; for example, 48×48 gives 9216 bytes,
            // exactly the size of the section.
            pBits.write(0, bgra, 0, bgra.length);

            // Monochrome (1bpp) mask bitmap
            HBITMAP hMask = Gdi32Api.GDI32.createBitmap(w, h, 1, 1, null);

            IconInfo ii = new IconInfo();
            ii.fIcon    = true;
            ii.hbmColor = hBmp;
            ii.hbmMask  = hMask;

            // CreateIconIndirect takes its own copies of both bitmaps, which is why they can be
            // deleted right after.
            long result = User32Api.USER32.createIconIndirect(ii);

            // Cleanup temporary bitmaps
            Gdi32Api.GDI32.deleteObject(hBmp.getPointer());
            Gdi32Api.GDI32.deleteObject(hMask.getPointer());

            return result;

        } catch (Exception e) {
            // Any exception yields 0, which setWindowIcons treats as no icon.
            System.err.println("⚠️ buildHIcon failed: " + e.getMessage());
            return 0;
        }
    }
} // end class TaskbarIcons
