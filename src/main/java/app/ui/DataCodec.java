/*
 * Groups stateless byte, text, JSON and zip helpers with a Parceler converter whose behaviour is
 * chosen by the mode field. The converter writes a length prefix, or -1 for null, before a boolean
 * or char array, so fromParcel can allocate the array and fill it. encode and decode are a pair:
 * encode puts a random two-byte key in front and masks each UTF-8 byte, and decode with offset 147
 * reverses it. The zip helpers copy through an 80000-byte buffer. The other helpers return an
 * empty string, zero or null on null input.
 */
package app.ui;

import android.os.Parcel;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.parceler.ParcelConverter;

public final class DataCodec implements ParcelConverter {

    /**
     * Mode 0 converts boolean arrays and any other value converts char arrays, in both toParcel
     * and fromParcel.
     */
    public final int mode;

    @Override
    public final void toParcel(Object value, Parcel parcel) {
        // The cast below throws ClassCastException if value does not match the mode, for example a
        // char[] passed with mode 0.
        switch (mode) {
            case 0:
                boolean[] arrOfBoolean = (boolean[]) value;
                if (arrOfBoolean == null) {
                    // -1 marks null, so fromParcel can return null rather than an empty array.
                    parcel.writeInt(-1);
                } else {
                    // The extra length lets fromParcel size the array before readBooleanArray
                    // fills it. A length-0 array writes 0 and reads back as an empty array, not as
                    // null.
                    parcel.writeInt(arrOfBoolean.length);
                    parcel.writeBooleanArray(arrOfBoolean);
                }
                return;
            default:
                char[] arrOfChar = (char[]) value;
                if (arrOfChar == null) {
                    parcel.writeInt(-1);
                } else {
                    parcel.writeInt(arrOfChar.length);
                    parcel.writeCharArray(arrOfChar);
                }
        }
    }

    /**
     * Extracts zip contents into a target directory; throws a SecurityException
     * for an entry that resolves outside of it.
     */
    public final void extractZip(File targetDir, ZipInputStream zipStream) throws IOException {
        byte[] buffer = new byte[80000];
        // The canonical form resolves ".." segments and symbolic links, so the prefix check below
        // compares real locations.
        String targetPath = targetDir.getCanonicalPath();
        while (true) {
            ZipEntry entry = zipStream.getNextEntry();
            if (entry == null) {
                // All entries are extracted. The ZipInputStream is left open for the caller to
                // close.
                return;
            }
            File entryFile = new File(targetDir, entry.getName());
            String entryPath = entryFile.getCanonicalPath();
            // Example: target /data/t and entry "../t2/x" resolve to /data/t2/x. The separator
            // suffix stops /data/t from matching it as a prefix, so the loop breaks and the
            // SecurityException below is thrown. Entries written before this one stay on disk.
            if (!entryPath.equals(targetPath) && !entryPath.startsWith(targetPath + File.separator)) {
                break;
            }
            // A file entry needs its parent created, because an archive need not list directory
            // entries before the files inside them.
            File dir = entry.isDirectory() ? entryFile : entryFile.getParentFile();
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new FileNotFoundException(StringUtils.newStringBuilder("Failed to ensure directory: ")
                    .append(dir.getAbsolutePath()).toString());
            }
            if (!entry.isDirectory()) {
                // FileOutputStream truncates any existing file at this path.
                try (FileOutputStream out = new FileOutputStream(entryFile)) {
                    while (true) {
                        // read returns -1 at the end of the current entry, not at the end of the
                        // whole archive.
                        int read = zipStream.read(buffer);
                        if (read == -1) {
                            break;
                        }
                        out.write(buffer, 0, read);
                    }
                }
            }
        }
        throw new SecurityException(StringUtils.concat("Directory security: ", targetPath));
    }

    @Override
    public final Object fromParcel(Parcel parcel) {
        Object result = null;
        switch (this.mode) {
            case 0: {
                // Reads the prefix written by toParcel. -1 gives null, and any other value sizes
                // the array.
                int length = parcel.readInt();
                if (length != -1) {
                    boolean[] values = new boolean[length];
                    result = values;
                    parcel.readBooleanArray(values);
                }
                return result;
            }
            default: {
                int length = parcel.readInt();
                if (length != -1) {
                    char[] values = new char[length];
                    result = values;
                    parcel.readCharArray(values);
                }
                return result;
            }
        }
    }

    /**
     * Null or empty input gives an empty string, and decode maps that back to an empty string.
     */
    public final String encode(String text) {
        if (text == null || text.isEmpty())
            return "";
        try {
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8.name());
            byte[] out = new byte[bytes.length + 2];
            // nextInt(65535) gives 0..65534, so the sum is 4096..69630. Values above 65535 drop by
            // 4096, which keeps the key in 4096..65535 so it fits the two header bytes.
            int key = new Random().nextInt(65535) + 4096;
            if (key > 65535) {
                key -= 4096;
            }
            int index = 0;
            out[0] = (byte) (key >> 8);
            out[1] = (byte) (key & 255);
            while (index < bytes.length) {
                int next = index + 1;
                // Each byte is XORed with the low eight bits of position times key, then shifted
                // by 147 modulo 256. Example: key 0x1234 and byte 0x41 at position 1 give 0x41 ^
                // 0x34 = 0x75; adding 147 gives 0x108, which is stored as 0x08.
                out[index + 2] = (byte) ((bytes[index] ^ next * key) + 147);
                index = next;
            }
            // Flag 2 is Base64.NO_WRAP, so the output has no line breaks.
            return Base64.encodeToString(out, 2);
        } catch (Exception e) {
            // Any failure is logged and becomes an empty string, which callers cannot tell apart
            // from empty input.
            LogFiles.logMessage("(enc) ", e);
            return "";
        }
    }

    public DataCodec(int mode) {
        this.mode = mode;
    }

    public final String toAsciiString(byte[] data) {
        if (data == null)
            return "";
        try {
            return new String(data, "US-ASCII");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    public final String toHex(byte[] data, int offset, int length) {
        if (data == null || data.length < length || data.length < offset) {
            return "";
        }
        // Each byte becomes two characters, high nibble first. Example: 0xAB gives hexDigits[10]
        // and then hexDigits[11].
        char[] chars = new char[length * 2];
        for (int i = offset; i < offset + length; ++i) {
            int value = data[i] & 255;
            int pos = (i - offset) * 2;
            chars[pos] = FileTypes.hexDigits[value >>> 4];
            chars[pos + 1] = FileTypes.hexDigits[value & 15];
        }
        return new String(chars);
    }

    public final byte[] copyRange(byte[] data, int offset, int length) {
        if (data == null)
            return null;
        // Only null data is handled here. System.arraycopy throws IndexOutOfBoundsException for a
        // negative or oversized range.
        byte[] copy = new byte[length];
        System.arraycopy(data, offset, copy, 0, length);
        return copy;
    }

    public final JSONArray optJsonArray(JSONObject object, String key) {
        if (object == null)
            return null;
        // A missing key, a JSON null, or a value that is not an array (where getJSONArray throws)
        // all give null.
        if (object.has(key) && !object.isNull(key)) {
            try {
                return object.getJSONArray(key);
            } catch (JSONException e) {
            }
        }
        return null;
    }

    /**
     * Decodes data from an encoded string.
     *
     * @param encoded The encoded string.
     * @param offset The value subtracted from each encoded byte.
     * @param logErrors Whether to enable error logging.
     * @return The decoded string, or empty string on error.
     */
    public final String decode(String encoded, int offset, boolean logErrors) {
        if (encoded == null || encoded.isEmpty()) {
            return "";
        }
        byte[] raw;
        try {
            raw = Base64.decode(encoded, 2);
            // Fewer than three bytes means there is a key but no payload, so the result is empty.
            if (raw.length < 3) {
                return "";
            } else {
                // The mask removes the sign extension of raw[0]. Header bytes 0x12 0x34 give key
                // 0x1234.
                int key = (raw[0] << 8 & 65535) | (raw[1] & 255);
                int index = 0;
                byte[] out = new byte[raw.length - 2];
                while (true) {
                    if (index >= raw.length - 2) {
                        return new String(out, StandardCharsets.UTF_8.name());
                    }
                    // Subtracting offset undoes encode's +147 once the result is cast to a byte.
                    // Example: stored 0x08 minus 147 is -139, whose low byte is 0x75, and 0x75 ^
                    // 0x34 gives back 0x41. Any other offset yields different bytes without
                    // raising an error.
                    int value = raw[index + 2] - offset;
                    int next = index + 1;
                    out[index] = (byte) (next * key ^ value);
                    index = next;
                }
            }
        } catch (Exception e) {
            if (logErrors)
                LogFiles.logMessage("(dec) ".concat(encoded), e);
            return "";
        }
    }

    public final int readInt(byte[] data, int offset) {
        if (data == null || offset + 4 > data.length)
            return 0;
        // The bytes are read big-endian: 00 00 01 02 gives 258. An offset past the end returns 0,
        // the same as a stored zero.
        int high = (data[offset] << 24) | ((data[offset + 1] & 255) << 16) | ((data[offset + 2] & 255) << 8);
        int low = data[offset + 3] & 255;
        return high | low;
    }

    /**
     * Decodes data with the default offset (147).
     *
     * @param encoded The encoded string.
     * @return The decoded string.
     */
    public final String decodeDefault(String encoded) {
        return this.decode(encoded, 147, true);
    }

    /**
     * Compresses multiple files into a zip archive, skipping unreadable ones.
     *
     * @param paths An array of file paths to compress.
     * @param zipPath The output zip file path.
     * @return True if the archive was written, false otherwise.
     */
    public final boolean zipFiles(String[] paths, String zipPath) {
        if (paths.length == 0 || zipPath == null || zipPath.isEmpty())
            return false;
        // Both streams are closed even on failure. An exception can leave a partial file at
        // zipPath while the method returns false.
        try (FileOutputStream out = new FileOutputStream(zipPath);
                ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(out))) {
            byte[] buffer = new byte[80000];
            for (String path : paths) {
                if (new File(path).canRead()) {
                    // Entries are named by file name only, so two paths with the same name make
                    // putNextEntry throw and the call returns false. putNextEntry also closes the
                    // previous entry.
                    zip.putNextEntry(new ZipEntry(new File(path).getName()));
                    try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(path), 80000)) {
                        while (true) {
                            int read = in.read(buffer, 0, 80000);
                            if (read == -1) {
                                break;
                            }
                            zip.write(buffer, 0, read);
                        }
                    }
                }
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Finds a JSONObject in a JSONArray by checking a field value.
     *
     * @param array The JSONArray to search.
     * @param field The field name to check.
     * @param value The value to match.
     * @return The matching JSONObject, or null if not found.
     */
    public final JSONObject findObjectByField(JSONArray array, String field, String value) {
        if (array != null && value != null) {
            for (int i = 0; i < array.length(); ++i) {
                try {
                    JSONObject object = array.getJSONObject(i);
                    // optString returns an empty string for a missing field, so an empty value
                    // matches objects that lack the field. The first match is returned.
                    String fieldValue = object.optString(field);
                    if (fieldValue != null && fieldValue.equals(value))
                        return object;
                } catch (JSONException e) {
                }
            }
        }
        return null;
    }
}
