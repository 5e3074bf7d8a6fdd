/*
 * Turns an encrypted package into plain bytes. decryptPackage first checks for the MAGIC_V1
 * prefix; if it is there, extractBinaryPayload cuts the Base64 body out of the text between the
 * MAGIC_V2 header line and the first "END_" marker, strips the 24-char blocks between 4000-char
 * chunks and decodes it, and otherwise the input is taken as the raw payload. That payload is 12
 * bytes of IV followed by AES-GCM ciphertext with its tag, and it is tried with three keys derived
 * from one string in turn. Each successful decryption passes through unwrapPayload, which returns
 * JSON as is, gunzips GZIP data and decodes Base64 text. No state is kept between calls, and
 * progress goes to standard output.
 */
package com.zalronix.chart.connection;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.zip.GZIPInputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts AES-GCM encrypted packages (binary BSPKG format or raw payload).
 * The decrypted content may be JSON, GZIP or a Base64-encoded string
 * holding either of them.
 */
public class PackageDecryptor {

    /**
     * GCM with no padding: the 16-byte authentication tag (GCM_TAG_BITS) is expected at the end of
     * the ciphertext, and a wrong key or an altered byte makes doFinal throw instead of returning
     * wrong bytes.
     */
    private static final String CIPHER_TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int GCM_TAG_BITS = 128;
    private static final int GCM_IV_LENGTH = 12;
    /**
     * MAGIC_V1 is a prefix of MAGIC_V2, so a package starting with the longer header passes
     * isBinaryPackage, while extractBinaryPayload then needs the full MAGIC_V2 text.
     */
    private static final String MAGIC_V1 = "BSPKG";
    private static final String MAGIC_V2 = "BSPKG2.0";
    private static final int SHORT_LIMIT = 1000;
    private static final int LONG_LIMIT = 3000;
    /**
     * Length of each filler block that removePadding skips between 4000-char chunks of the Base64
     * body.
     */
    private static final int PADDING_BLOCK_SIZE = 24;

    /**
     * brokerId is only written to the log. The three key attempts run in a fixed order: the
     * Base64-decoded key, then SHA-256 of the key string, then the raw UTF-8 string bytes. Any
     * exception from one attempt moves on to the next, whether it is a GCM tag failure, a Base64
     * decode error or an error inside unwrapPayload. Only the messages are logged, and the final
     * exception carries none of the causes.
     */
    public static byte[] decryptPackage(byte[] packageData, String serverKeyBase64, Long brokerId) throws Exception {
        System.out.println("🔓 Starting package decryption (v3.5 - FINAL)...");
        System.out.println("📦 Package size: " + packageData.length + " bytes");
        System.out.println("🏢 Broker ID: " + brokerId);

        byte[] encryptedData = null;

        // A binary package is parsed for its Base64 body; anything else, including input under 10
        // bytes, goes to the ciphers as is.
        if (isBinaryPackage(packageData)) {
            System.out.println("✅ Binary Package Format detected");
            encryptedData = extractBinaryPayload(packageData);
        } else {
            encryptedData = packageData;
        }

        // Stops on empty input, or on a binary package whose body decodes to nothing.
        if (encryptedData == null || encryptedData.length == 0) {
            throw new Exception("Failed to extract encrypted data");
        }

        System.out.println("📊 Encrypted payload: " + encryptedData.length + " bytes");

        try {
            System.out.println("🔑 Decrypting with Broker Key (Base64)...");
            return decryptWithBrokerKey(encryptedData, serverKeyBase64);
        } catch (Exception e) {
            System.out.println("⚠️ Broker Key failed: " + e.getMessage());

            try {
                System.out.println("🔑 Trying SHA-256 hash key...");
                return decryptWithHashKey(encryptedData, serverKeyBase64);
            } catch (Exception e2) {
                System.out.println("⚠️ Hash key failed: " + e2.getMessage());

                try {
                    System.out.println("🔑 Trying direct string key...");
                    return decryptWithStringKey(encryptedData, serverKeyBase64);
                } catch (Exception e3) {
                    System.out.println("⚠️ String key failed: " + e3.getMessage());
                    throw new Exception("Failed to decrypt with all methods");
                }
            }
        }
    }

    private static boolean isBinaryPackage(byte[] data) {
        // Requires at least 10 bytes before reading the 5-byte prefix, so short input is never
        // read past its end and is treated as a raw payload.
        if (data == null || data.length < 10) return false;
        String magic = new String(data, 0, 5, StandardCharsets.UTF_8);
        return MAGIC_V1.equals(magic);
    }

    private static byte[] extractBinaryPayload(byte[] packageData) throws Exception {
        System.out.println("📂 Extracting from binary package...");

        // ISO-8859-1 maps every byte to exactly one char, so string indices equal byte offsets and
        // non-text bytes around the header and footer do not disturb the search.
        String dataStr = new String(packageData, StandardCharsets.ISO_8859_1);

        int headerStart = dataStr.indexOf(MAGIC_V2);
        if (headerStart == -1) throw new Exception("No header found");
        System.out.println("📍 Header at: " + headerStart);

        // All later searches work on the text from the header onward, so a newline or "END_"
        // before MAGIC_V2 is ignored.
        String rest = dataStr.substring(headerStart);
        // The header is one line, and the body starts right after its first newline. A newline
        // must follow the header before the footer, or the substring calls below throw.
        int headerEnd = rest.indexOf('\n');
        System.out.println("📝 Header: " + rest.substring(0, Math.min(60, headerEnd)));

        // The first "END_" after the header start ends the body; nothing after it is read.
        int separator = rest.indexOf("END_");
        if (separator == -1) throw new Exception("No footer found");
        System.out.println("📝 Footer found");

        String encodedData = rest.substring(headerEnd + 1, separator);
        // Line breaks are dropped before the filler blocks are removed, so the 4000-char chunk and
        // 24-char block counts apply to the body without them.
        encodedData = encodedData.replace("\n", "").replace("\r", "");

        System.out.println("📊 Obfuscated Base64: " + encodedData.length() + " chars");

        // The body must be valid Base64 once the filler blocks are gone, or the decoder below
        // throws IllegalArgumentException.
        String cleanedBase64 = removePadding(encodedData);
        System.out.println("📊 Clean Base64: " + cleanedBase64.length() + " chars");

        byte[] decoded = Base64.getDecoder().decode(cleanedBase64);
        System.out.println("✅ Decoded: " + decoded.length + " bytes");

        return decoded;
    }

    /**
     * The Base64 data is split into 4000-char chunks with a 24-char padding
     * block between consecutive chunks; keeps the chunks, drops the padding.
     */
    private static String removePadding(String encodedData) {
        System.out.println("🔧 Removing obfuscation padding...");

        StringBuilder cleaned = new StringBuilder();
        int position = 0;
        int paddingCount = 0;

        // The first 4000 chars are always kept, so a body of 4000 chars or fewer is returned
        // unchanged with no block removed.
        int firstChunk = Math.min(4000, encodedData.length());
        cleaned.append(encodedData, position, position + firstChunk);
        position += firstChunk;

        // Each round drops one 24-char block if a whole one remains, then keeps up to 4000 chars.
        // Example with 8030 chars: keep 0-3999, skip 4000-4023, keep 4024-8023, and in the next
        // round only 6 chars are left, too few for a block, so they are kept. The result is 8006
        // chars with one block removed, which shows that a tail shorter than 24 chars is kept as
        // data.
        while (position < encodedData.length()) {
            if (position + PADDING_BLOCK_SIZE <= encodedData.length()) {
                String potentialPadding = encodedData.substring(position, position + PADDING_BLOCK_SIZE);
                System.out.println("   Skipping padding at " + position + ": " + potentialPadding.substring(0, Math.min(10, potentialPadding.length())) + "...");
                position += PADDING_BLOCK_SIZE;
                paddingCount++;
            }

            int chunkSize = Math.min(4000, encodedData.length() - position);
            if (chunkSize > 0 && position < encodedData.length()) {
                cleaned.append(encodedData, position, position + chunkSize);
                position += chunkSize;
            }
        }

        System.out.println("   Removed " + paddingCount + " padding(s)");
        return cleaned.toString();
    }

    /**
     * First attempt: the key string is read as Base64 text. A string that is not valid Base64
     * throws here, and decryptPackage moves on to the hash key.
     */
    private static byte[] decryptWithBrokerKey(byte[] encryptedData, String serverKeyBase64) throws Exception {
        byte[] keyBytes = Base64.getDecoder().decode(serverKeyBase64);
        System.out.println("✅ Key decoded: " + keyBytes.length + " bytes");

        // The decoded key is zero-padded or cut to 32 bytes, always giving AES-256. A 16-byte key
        // gets 16 zero bytes appended, and a 40-byte key loses its last 8 bytes.
        if (keyBytes.length != 32) {
            System.out.println("⚠️ Key length " + keyBytes.length + " != 32, adjusting...");
            byte[] adjusted = new byte[32];
            System.arraycopy(keyBytes, 0, adjusted, 0, Math.min(keyBytes.length, 32));
            keyBytes = adjusted;
        }

        SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");

        // Needs 12 bytes of IV plus the 16-byte tag; exactly 28 bytes means an empty plaintext.
        if (encryptedData.length < GCM_IV_LENGTH + 16) {
            throw new Exception("Data too short: " + encryptedData.length);
        }

        // Layout: bytes 0-11 are the IV, and everything after them is ciphertext with the tag at
        // its end, as Cipher expects for GCM decryption.
        ByteBuffer buffer = ByteBuffer.wrap(encryptedData);
        byte[] iv = new byte[GCM_IV_LENGTH];
        buffer.get(iv);
        byte[] ciphertext = new byte[buffer.remaining()];
        buffer.get(ciphertext);

        System.out.println("✅ IV: " + iv.length + " bytes, Ciphertext: " + ciphertext.length + " bytes");

        Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
        GCMParameterSpec spec = new GCMParameterSpec(GCM_TAG_BITS, iv);
        cipher.init(Cipher.DECRYPT_MODE, key, spec);

        byte[] decrypted = cipher.doFinal(ciphertext);
        System.out.println("✅ Decrypted: " + decrypted.length + " bytes");

        return unwrapPayload(decrypted);
    }

    /**
     * Unwrap payload - handles: JSON, GZIP, Base64-encoded content
     */
    private static byte[] unwrapPayload(byte[] payload) throws IOException {
        // Preview first bytes
        String preview = new String(payload, 0, Math.min(100, payload.length), StandardCharsets.UTF_8);
        // The preview covers at most the first 100 bytes, decoded as UTF-8, and is used only for
        // the JSON check and the log.
        System.out.println("📝 Decrypted preview: " + preview.substring(0, Math.min(50, preview.length())) + "...");

        // Case 1: Direct JSON
        if (preview.trim().startsWith("{")) {
            System.out.println("✅ Direct JSON");
            return payload;
        }

        // Case 2: GZIP compressed (binary magic bytes 1f 8b)
        if (payload.length > 2 && payload[0] == (byte)0x1f && payload[1] == (byte)0x8b) {
            System.out.println("✅ GZIP compressed");
            return gunzip(payload);
        }

        // Case 3: Base64 encoded content
        String content = new String(payload, StandardCharsets.UTF_8).trim();

        // Text shorter than 20 chars is never treated as Base64, so short plain text is returned
        // as is. The line breaks and spaces the check lets through are dropped before decoding.
        if (isBase64(content)) {
            System.out.println("✅ Base64 encoded content");
            // Whitespace let through by isBase64 is removed first, because the basic decoder
            // rejects it. A misplaced '=' still makes the decoder throw, and decryptPackage then
            // treats that as a failed key.
            byte[] base64Decoded = Base64.getDecoder().decode(content.replaceAll("\\s", ""));
            System.out.println("   Decoded: " + base64Decoded.length + " bytes");

            // GZIP wrapped in Base64 is decompressed; any other decoded content, JSON or not, is
            // returned as the decoded bytes.
            if (base64Decoded.length > 2 && base64Decoded[0] == (byte)0x1f && base64Decoded[1] == (byte)0x8b) {
                System.out.println("   Content is GZIP");
                return gunzip(base64Decoded);
            }

            String decodedStr = new String(base64Decoded, StandardCharsets.UTF_8).trim();
            if (decodedStr.startsWith("{")) {
                System.out.println("   Content is JSON");
                return base64Decoded;
            }

            return base64Decoded;
        }

        // Data that is neither JSON, GZIP nor Base64-looking text is returned unchanged.
        return payload;
    }

    /**
     * Check if string is Base64
     */
    private static boolean isBase64(String str) {
        // Accepts only letters, digits, '+', '/', '=' and whitespace. It does not check length or
        // where the padding sits, so text that passes can still fail to decode.
        if (str == null || str.length() < 20) return false;
        return str.matches("^[A-Za-z0-9+/=\\s]+$");
    }

    /**
     * Third attempt: the UTF-8 bytes of the key string are zero-padded or cut to 32 bytes, so a
     * 44-char string keeps only its first 32 chars. There is no length check here, so a payload
     * under 12 bytes throws BufferUnderflowException from buffer.get(iv).
     */
    private static byte[] decryptWithStringKey(byte[] encryptedData, String serverKeyString) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] keyBytes = new byte[32];
        byte[] stringBytes = serverKeyString.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(stringBytes, 0, keyBytes, 0, Math.min(stringBytes.length, 32));
        SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");

        ByteBuffer buffer = ByteBuffer.wrap(encryptedData);
        byte[] iv = new byte[GCM_IV_LENGTH];
        buffer.get(iv);
        byte[] ciphertext = new byte[buffer.remaining()];
        buffer.get(ciphertext);

        Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
        GCMParameterSpec spec = new GCMParameterSpec(GCM_TAG_BITS, iv);
        cipher.init(Cipher.DECRYPT_MODE, key, spec);

        return unwrapPayload(cipher.doFinal(ciphertext));
    }

    /**
     * Second attempt: SHA-256 always yields 32 bytes, so the key is AES-256 whatever the length of
     * the key string. It uses the same IV and ciphertext layout as decryptWithBrokerKey, without
     * its length check.
     */
    private static byte[] decryptWithHashKey(byte[] encryptedData, String serverKeyString) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] keyBytes = digest.digest(serverKeyString.getBytes(StandardCharsets.UTF_8));
        SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");

        ByteBuffer buffer = ByteBuffer.wrap(encryptedData);
        byte[] iv = new byte[GCM_IV_LENGTH];
        buffer.get(iv);
        byte[] ciphertext = new byte[buffer.remaining()];
        buffer.get(ciphertext);

        Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
        GCMParameterSpec spec = new GCMParameterSpec(GCM_TAG_BITS, iv);
        cipher.init(Cipher.DECRYPT_MODE, key, spec);

        return unwrapPayload(cipher.doFinal(ciphertext));
    }

    /**
     * Reads the whole stream in 4096-byte steps until no more bytes come, collecting the output in
     * memory. A corrupt or truncated stream throws IOException, which reaches decryptPackage.
     */
    private static byte[] gunzip(byte[] data) throws IOException {
        System.out.println("📦 Decompressing GZIP (" + data.length + " bytes)...");

        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        GZIPInputStream gzipIn = new GZIPInputStream(bais);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        byte[] buffer = new byte[4096];
        int len;
        while ((len = gzipIn.read(buffer)) > 0) {
            baos.write(buffer, 0, len);
        }
        gzipIn.close();
        baos.close();

        byte[] decompressed = baos.toByteArray();
        System.out.println("✅ Decompressed: " + decompressed.length + " bytes");
        return decompressed;
    }

    /**
     * Same as decryptPackage with broker id 5, which only appears in the log.
     */
    public static byte[] decryptWithDefaultBroker(byte[] packageData, String serverKeyBase64) throws Exception {
        return decryptPackage(packageData, serverKeyBase64, 5L);
    }
}
