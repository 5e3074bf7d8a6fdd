/*
 * Downloads a small image over HTTP and turns its bytes into a JavaFX Image, returning null
 * instead of throwing on any failure. loadIcon fetches the body with timeouts and a 4 MiB cap,
 * then hands the bytes to decodeImage, which can also be called directly. decodeImage sends ICO
 * containers to decodeIco and gives every other format to the JavaFX Image reader. decodeIco picks
 * one directory entry, then either lets JavaFX read an embedded PNG or passes the raw bitmap to
 * decodeDib. decodeDib unpacks uncompressed 1/4/8/24/32-bit rows and applies transparency into an
 * ARGB buffer written to a WritableImage.
 */
package com.zalronix.ui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javafx.scene.image.Image;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.WritableImage;

/**
 * يجلب صورة أيقونة صغيرة من رابط خارجي.
 * يعيد null عند أي فشل (لا اتصال، رابط مكسور، صورة غير مدعومة).
 */
public final class IconLoader {

    private IconLoader() {}

    /**
     * Download cap, 4 * 1024 * 1024 = 4,194,304 bytes; the read loop returns null as soon as the
     * running total passes it.
     */
    private static final int MAX_ICON_BYTES = 4 * 1024 * 1024;

    public static Image loadIcon(String urlStr) {
        if (urlStr == null || urlStr.trim().isEmpty()) {
            return null;
        }
        HttpURLConnection conn = null;
        try {
            // Surrounding whitespace is dropped before parsing; a malformed URL throws into the
            // catch below, which logs and returns null.
            URL u = new URL(urlStr.trim());
            // The cast fits http and https URLs; a scheme such as file gives a ClassCastException,
            // which the catch also turns into null.
            conn = (HttpURLConnection) u.openConnection();
            // Timeouts are in milliseconds, 8 s to connect and 10 s per read, so a stalled host
            // ends in a caught SocketTimeoutException.
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(10000);
            conn.setRequestProperty("User-Agent", "BSTrader-Desktop");

            // Only 200 is accepted; any other status, other 2xx codes included, yields null
            // without reading the body.
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                return null;
            }

            byte[] data;
            // try-with-resources closes the stream on every exit, including the early return when
            // the cap is exceeded.
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                int n;
                int total = 0;
                // If every read fills the chunk, 512 chunks reach exactly 4,194,304 and pass; the
                // 513th brings 4,202,496 and returns null before it is buffered.
                while ((n = in.read(chunk)) > 0) {
                    total += n;
                    if (total > MAX_ICON_BYTES) return null;
                    buf.write(chunk, 0, n);
                }
                data = buf.toByteArray();
            }

            return decodeImage(data);
        } catch (Exception ex) {
            // Timeouts, I/O errors, bad URLs and cast failures are logged to stderr with the URL
            // and mapped to null.
            System.err.println("IconImage: " + urlStr + ": " + ex.getMessage());
            return null;
        } finally {
            // conn stays null when the URL could not be built or opened; otherwise disconnect runs
            // on success and on every early return.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /** يفك ترميز بايتات صورة (ICO بعمق 1/4/8/24/32 بت أو PNG مضمّن، أو أي صيغة يدعمها JavaFX) إلى Image. */
    public static Image decodeImage(byte[] data) {
        try {
            // Inputs under 8 bytes are rejected, which also covers the 6-byte ICO header test and
            // the 4-byte PNG signature check.
            if (data == null || data.length < 8) return null;
            if (isIcoData(data)) return decodeIco(data);
            Image img = new Image(new ByteArrayInputStream(data));
            // JavaFX reports decode failure through isError, not an exception, so that flag and a
            // zero width both become null.
            return (img.isError() || img.getWidth() <= 0) ? null : img;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * An ICO header begins with the little-endian words 0 (reserved) and 1 (icon type); a cursor
     * file has type 2 and fails this test.
     */
    private static boolean isIcoData(byte[] data) {
        return data.length >= 6 && data[0] == 0 && data[1] == 0
                && (data[2] & 0xFF) == 1 && data[3] == 0;
    }

    private static int readUnsignedByte(byte[] data, int offset) {
        return data[offset] & 0xFF;
    }

    /**
     * Little-endian 16-bit read, low byte first; masking with 0xFF stops bytes above 127 from
     * sign-extending. Example: 0x10 0x01 gives 272.
     */
    private static int readUnsignedShort(byte[] data, int offset) {
        return (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8);
    }

    /**
     * Little-endian 32-bit read; a top byte of 0x80 or more gives a negative int, which the offset
     * and size checks reject.
     */
    private static int readIntLittleEndian(byte[] data, int offset) {
        return (data[offset] & 0xFF)
                | ((data[offset + 1] & 0xFF) << 8)
                | ((data[offset + 2] & 0xFF) << 16)
                | ((data[offset + 3] & 0xFF) << 24);
    }

    /** يختار الصورة الأكبر عرضاً ثم الأعمق لونياً داخل حاوية ICO (PNG أو DIB) ويفك ترميزها. */
    private static Image decodeIco(byte[] data) {
        int count = readUnsignedShort(data, 4);
        int bestIndex = -1;
        int bestWidth = -1;
        int bestBits = -1;

        for (int i = 0; i < count; i++) {
            // Directory entries are 16 bytes from offset 6: width at +0, bit count at +6, data
            // size at +8, data offset at +12; a truncated directory ends the scan.
            int e = 6 + i * 16;
            if (e + 16 > data.length) break;
            int w = readUnsignedByte(data, e);
            // A width byte of 0 stands for 256 pixels, so such an entry beats a 48-px one.
            if (w == 0) w = 256;
            int bits = readUnsignedShort(data, e + 6);
            int sz = readIntLittleEndian(data, e + 8);
            int off = readIntLittleEndian(data, e + 12);
            // Comparing sz with data.length - off keeps entries inside the buffer without the int
            // overflow that off + sz could cause.
            if (off < 0 || sz <= 0 || sz > data.length - off) continue;
            // Largest width wins, ties broken by higher bit count. Example: (32 px, 32 bit), (48
            // px, 8 bit), (48 px, 32 bit) selects the third.
            if (w > bestWidth || (w == bestWidth && bits > bestBits)) {
                bestIndex = i;
                bestWidth = w;
                bestBits = bits;
            }
        }

        // Reached when the directory is empty or every entry was skipped as out of range.
        if (bestIndex < 0) return null;

        // Size and offset of the chosen entry were validated in the loop, so this copy stays in
        // bounds.
        int e = 6 + bestIndex * 16;
        int sz = readIntLittleEndian(data, e + 8);
        int off = readIntLittleEndian(data, e + 12);
        byte[] img = new byte[sz];
        System.arraycopy(data, off, img, 0, sz);

        // An embedded PNG is recognised by its 0x89 'P' 'N' 'G' signature; anything else is read
        // as a headerless bitmap.
        if (sz > 8 && (img[0] & 0xFF) == 0x89 && img[1] == 'P' && img[2] == 'N' && img[3] == 'G') {
            Image pngImg = new Image(new ByteArrayInputStream(img));
            return (pngImg.isError() || pngImg.getWidth() <= 0) ? null : pngImg;
        }

        return decodeDib(img);
    }

    /** يفك ترميز BITMAPINFOHEADER + بكسلات XOR + قناع AND (dib بدون رأس BMP). */
    private static Image decodeDib(byte[] img) {
        // 40 bytes is the BITMAPINFOHEADER size, and every field read below lies inside it.
        if (img.length < 40) return null;
        int dibHeader = readIntLittleEndian(img, 0);
        int width = readIntLittleEndian(img, 4);
        int heightRaw = readIntLittleEndian(img, 8);
        // In an icon bitmap the height counts colour rows plus mask rows, so it is halved; abs
        // accepts a negative value. Example: 64 gives 32 rows.
        int height = Math.abs(heightRaw) / 2;
        int bitCount = readUnsignedShort(img, 14);
        int compression = readIntLittleEndian(img, 16);
        int colorsUsed = readIntLittleEndian(img, 32);

        // Each dimension is capped at 1024, bounding the pixel array to 1,048,576 ints.
        if (width <= 0 || height <= 0 || width > 1024 || height > 1024) return null;
        if (compression != 0) return null;

        int paletteCount = 0;
        if (bitCount <= 8) {
            // Indexed formats carry 4-byte BGRx palette entries after the header: colorsUsed of
            // them if set, otherwise 2^bitCount, e.g. 16 entries (64 bytes) for 4-bit.
            paletteCount = colorsUsed > 0 ? colorsUsed : (1 << bitCount);
        }
        int paletteOffset = dibHeader;
        int pixelOffset = paletteOffset + paletteCount * 4;

        int xorRowBits = width * bitCount;
        // Rows are padded to 4-byte multiples. Example: width 20 at 24 bits is 480 bits, so
        // (480+31)/32*4 = 60 bytes per row.
        int xorRowSize = ((xorRowBits + 31) / 32) * 4;
        int xorSize = xorRowSize * height;

        // The AND mask is 1 bit per pixel with the same padding; width 20 gives (20+31)/32*4 = 4
        // bytes per row.
        int andRowSize = (width + 31) / 32 * 4;
        int andSize = andRowSize * height;

        // A missing mask is tolerated; only missing colour data is fatal.
        boolean hasAndMask = (pixelOffset + xorSize + andSize <= img.length);
        if (pixelOffset + xorSize > img.length) return null;

        int[] pixels = new int[width * height];
        boolean has32BitAlpha = false;

        for (int y = 0; y < height; y++) {
            // Bitmap rows are stored bottom-up, so output row y reads source row height-1-y.
            int srcRow = height - 1 - y;
            int rowStart = pixelOffset + srcRow * xorRowSize;
            for (int x = 0; x < width; x++) {
                int a;
                int r;
                int g;
                int b;
                if (bitCount == 32) {
                    int o = rowStart + x * 4;
                    b = readUnsignedByte(img, o);
                    g = readUnsignedByte(img, o + 1);
                    r = readUnsignedByte(img, o + 2);
                    a = readUnsignedByte(img, o + 3);
                    // An all-zero alpha channel is later treated as absent rather than fully
                    // transparent.
                    if (a != 0) has32BitAlpha = true;
                } else if (bitCount == 24) {
                    int o = rowStart + x * 3;
                    b = readUnsignedByte(img, o);
                    g = readUnsignedByte(img, o + 1);
                    r = readUnsignedByte(img, o + 2);
                    a = 255;
                } else if (bitCount == 8 || bitCount == 4 || bitCount == 1) {
                    int idx;
                    if (bitCount == 8) {
                        idx = readUnsignedByte(img, rowStart + x);
                    } else if (bitCount == 4) {
                        int b0th = readUnsignedByte(img, rowStart + x / 2);
                        // In 4-bit data the even pixel is the high nibble. Example: byte 0xA3
                        // gives index 10 for x=0 and 3 for x=1.
                        idx = (x % 2 == 0) ? (b0th >> 4) & 0xF : b0th & 0xF;
                    } else {
                        int b0th = readUnsignedByte(img, rowStart + x / 8);
                        // In 1-bit data the leftmost pixel is the most significant bit.
                        idx = (b0th >> (7 - (x % 8))) & 1;
                    }
                    if (idx >= paletteCount) idx = 0;
                    int c = paletteOffset + idx * 4;
                    b = readUnsignedByte(img, c);
                    g = readUnsignedByte(img, c + 1);
                    r = readUnsignedByte(img, c + 2);
                    a = 255;
                } else {
                    // Bit counts such as 16 are not handled and give null.
                    return null;
                }
                pixels[y * width + x] = (a << 24) | (r << 16) | (g << 8) | b;
            }
        }

        // The mask sets alpha unless a 32-bit image supplied its own: bit 1 clears alpha and keeps
        // RGB, bit 0 forces full opacity.
        if (!(bitCount == 32 && has32BitAlpha) && hasAndMask) {
            for (int y = 0; y < height; y++) {
                int srcRow = height - 1 - y;
                int rowStart = pixelOffset + xorSize + srcRow * andRowSize;
                for (int x = 0; x < width; x++) {
                    int bit = (readUnsignedByte(img, rowStart + x / 8) >> (7 - (x % 8))) & 1;
                    int idx = y * width + x;
                    if (bit == 1) {
                        pixels[idx] = pixels[idx] & 0x00FFFFFF;
                    } else {
                        pixels[idx] = pixels[idx] | 0xFF000000;
                    }
                }
            }
        } else if (bitCount == 32 && !has32BitAlpha) {
            // A 32-bit image with all-zero alpha and no mask is made fully opaque instead of
            // invisible.
            for (int i = 0; i < pixels.length; i++) {
                pixels[i] = pixels[i] | 0xFF000000;
            }
        }

        WritableImage out = new WritableImage(width, height);
        // The scanline stride equals width, matching the y * width + x layout of the array.
        out.getPixelWriter().setPixels(0, 0, width, height,
                PixelFormat.getIntArgbInstance(), pixels, 0, width);
        return out;
    }
}
