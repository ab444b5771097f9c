/*
 * Supplies a per-installation identifier cached in the static installationId and stored in two
 * files: KT_Settings under the internal log directory, and instID in a KT_Settings folder of
 * public external storage. getInstallationId lazily runs loadOrCreateId, which reads both copies,
 * restores whichever is missing, and generates a hashed random id when both are empty. All storage
 * work happens only while a storage permission is granted. Without one, the cache stays null or
 * empty. When storage yields nothing, a device-derived id from DeviceIds2 is used.
 */
package app.ui;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

import pl.renrovel.jatrax_kt_mobile.AtraxKT;
import androidx.core.content.ContextCompat;

public final class InstallationId {
    public static String installationId;

    /**
     * Synchronized so concurrent first callers share one load instead of each generating and
     * writing a different id. A freshly built instance is used only to call the loader, which
     * writes the static field.
     */
    public static synchronized String getInstallationId() {
        if (installationId == null || installationId.isEmpty()) {
            InstallationId installationIdGenerator = new InstallationId();
            Context context = AtraxKT.appContext;
            String filesDir = LogFiles.internalDir;
            installationIdGenerator.loadOrCreateId(context, filesDir);
        }
        return installationId;
    }

    public final void loadOrCreateId(Context context, String internalStorage) {
        // A result of 0 is PERMISSION_GRANTED. Either the read or the write permission is enough
        // to enter.
        if (ContextCompat.checkSelfPermission(context, "android.permission.READ_EXTERNAL_STORAGE") == 0 || ContextCompat.checkSelfPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE") == 0) {
            if (installationId == null || installationId.isEmpty()) {
                File publicStorageDir = new File(Environment.getExternalStoragePublicDirectory(""), "KT_Settings");
                publicStorageDir.mkdir();
                String localInstallationId = "";
                String externalInstallationId = "";
                String createdId = null;
                File localIdFile = new File(internalStorage,"KT_Settings");
                File externalIdFile = new File(publicStorageDir, "instID");
                // The local copy wins; a missing copy is restored from the other one
                try
                {
                    localInstallationId = readIdFile(localIdFile);
                    externalInstallationId = readIdFile(externalIdFile);
                    // With both copies empty, writeIdFile given null generates a new id for the
                    // local file, and that same value is mirrored to the external one.
                    if (localInstallationId.isEmpty() && externalInstallationId.isEmpty())
                    {
                        createdId = writeIdFile(localIdFile, null);
                        writeIdFile(externalIdFile, createdId);
                    }
                    else if (localInstallationId.isEmpty())
                    {
                        writeIdFile(localIdFile, externalInstallationId);
                    }
                    else if (externalInstallationId.isEmpty())
                    {
                        writeIdFile(externalIdFile, localInstallationId);
                    }
                    else if (!localInstallationId.equals(externalInstallationId) )
                    {
                        writeIdFile(localIdFile, localInstallationId);
                        writeIdFile(externalIdFile, localInstallationId);
                    }
                }
                catch (Exception e)
                {
                    LogFiles.logMessage("(Instalation:createId) ", e);
                }
                String resultId;
                if (!localInstallationId.isEmpty()) {
                    resultId = localInstallationId;
                } else if (!externalInstallationId.isEmpty()) {
                    resultId = externalInstallationId;
                } else {
                    resultId = createdId;
                }
                // This happens when a write failed and returned an empty string, or when the first
                // branch threw. A second id is then generated and written to both locations
                // directly.
                if (resultId == null || resultId.isEmpty()) {
                    resultId = generateId();
                    if (!resultId.isEmpty()) {
                        publicStorageDir = new File(Environment.getExternalStoragePublicDirectory(""), "KT_Settings");
                        publicStorageDir.mkdir();
                        writeIdFile(new File(internalStorage, "KT_Settings"), resultId);
                        writeIdFile(new File(publicStorageDir, "instID"), resultId);
                    }
                }
                installationId = resultId;
            }
            if (installationId == null || installationId.isEmpty()) {
                installationId = new DeviceIds2().getDeviceInfo(context).getPreferredId();
            }
        }
    }

    /**
     * Hashes a random UUID through JsonHelper.hashString and keeps the first 16 characters. A hash
     * shorter than 16 characters would make substring throw.
     */
    public static String generateId() {
        String uuid = UUID.randomUUID().toString();
        String hash = JsonHelper.InstanceHolder.instance.hashString(new DataCodec(4).decodeDefault("1jf3uXeEtQ=="), uuid);
        return hash.substring(0, 16);
    }

    /**
     * Reads the whole file as text in the platform default charset. It returns an empty string
     * when the file is missing or reading fails, which the caller treats as "no id".
     */
    public static String readIdFile(File file) {
        if (!file.exists()) {
            return "";
        }

        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            byte[] bytes = new byte[(int) raf.length()];
            raf.readFully(bytes);
            return new String(bytes);
        } catch (IOException e) {
            LogFiles.logMessage("(Instalation:readInstallationFile) ", e);
        }
        return "";
    }

    /**
     * Opening the stream creates or truncates the file before the content check. Null or empty
     * content is replaced by a generated id. The value written is returned, or an empty string on
     * failure.
     */
    public static String writeIdFile(File file, String content) {
        try (FileOutputStream fos = new FileOutputStream(file)) {
            if (content == null || content.isEmpty()) {
                content = generateId();
            }
            fos.write(content.getBytes());
            return content;
        } catch (IOException e) {
            LogFiles.logMessage("(Instalation:writeInstallationFile) ", e);
        }
        return "";
    }
}
