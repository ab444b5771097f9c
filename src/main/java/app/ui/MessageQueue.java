package app.ui;

import android.os.SystemClock;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.renrovel.jatrax_kt_mobile.AtraxKT;

/**
 * MessageQueue – two-tier outbound file queue (primary/secondary) with disk persistence.
 */
public final class MessageQueue {

    // =========================================================================
    // Singleton
    // =========================================================================

    public static final class InstanceHolder {
        /**
         * The holder class is initialised on the first getInstance call. JVM class initialisation
         * makes creation happen once, even across threads.
         */
        public static final MessageQueue instance = new MessageQueue();
    }

    public static MessageQueue getInstance() { return InstanceHolder.instance; }

    /**
     * Single calls are synchronized, but iteration and check-then-act sequences must lock on the
     * list itself.
     */
    public final List<QueueItem> primaryQueue   = Collections.synchronizedList(new ArrayList<>());
    public final List<QueueItem> secondaryQueue = Collections.synchronizedList(new ArrayList<>());

    public final JsonArrayHolder bulkHolder = new JsonArrayHolder();

    // Shared storage helper
    public final ConfigStore storage = ConfigStore.InstanceHolder.INSTANCE;

    // =========================================================================
    // Public API
    // =========================================================================

    public void clearQueues() {
        // Only memory is cleared. The .que files and the bulk array remain, and loadQueue restores
        // the files.
        primaryQueue.clear();
        secondaryQueue.clear();
    }

    public List<QueueItem>     getPrimaryQueue()   { return primaryQueue; }
    public List<QueueItem>     getSecondaryQueue() { return secondaryQueue; }
    public JsonArrayHolder     getBulkHolder()     { return bulkHolder; }

    // -------------------------------------------------------------------------
    // Queue population
    // -------------------------------------------------------------------------

    /**
     * Replaces the bulk array with the JSON array stored in {@code path}.
     */
    public void loadPingBulkQueue(String path) {
        if (path != null && !path.isEmpty()) {
            String content = storage.readTextFromFile(path);
            if (!content.isEmpty()) {
                synchronized (bulkHolder) {
                    try {
                        // On a parse error the previous bulk array is kept. Empty content leaves
                        // it unchanged as well.
                        bulkHolder.array = new JSONArray(content);
                    } catch (JSONException e) {
                        LogFiles.logMessage("(loadPingBulkQueue:JSONArray parse) ", e);
                    }
                }
            }
        }
    }

    /**
     * Loads the queue items stored as JSON files in {@code pathPrimary} into memory.
     * Ping-bulk items (type 4) are merged into the bulk array, which is saved to
     * {@code pathBulkQueue}. Invalid or unreadable files are deleted.
     */
    public void loadQueue(String userLogin, String pathPrimary, String pathBulkQueue) {
        if (pathPrimary == null || pathPrimary.isEmpty()
                || userLogin == null || userLogin.isEmpty()) return;

        File fSourceDir = new File(pathPrimary);
        File[] filesList = fSourceDir.listFiles();
        // listFiles returns null when the directory does not exist or cannot be read.
        if (filesList == null) return;

        List<File> removeQueueItemList = new ArrayList<>();
        int counter = 0;
        JSONArray bulk = new JSONArray();

        for (File file : filesList) {
            JSONObject obj;

            String content = storage.readTextFromFile(file.toString());
            if (content.isEmpty()) {
                deleteFile(file);
                continue;
            }

            try {
                obj = new JSONObject(content);
                JsonHelper h = JsonHelper.InstanceHolder.instance;

                // A file without "type" loads as type -1 and ends up in the secondary queue.
                int type = h.getIntOrDefault(obj, "type", -1);
                QueueItem q = new QueueItem(type);
                q.timestamp = h.getLongOrZero(obj, "timestamp");
                q.transferName       = h.getStringOrEmpty(obj, "transferName");
                q.fileName           = h.getStringOrEmpty(obj, "fileName");
                q.fileNameWPath      = h.getStringOrEmpty(obj, "fileNameWPath");
                q.data               = h.getStringOrEmpty(obj, "data");

                // Type 1 items need a timestamp, transfer name, file name and full path. Without
                // them the file is dropped.
                if (q.type == 1 && (q.timestamp == 0L
                        || q.transferName.isEmpty()
                        || q.fileName.isEmpty()
                        || q.fileNameWPath.isEmpty())) {

                    deleteFile(file);
                    continue;
                }

                // These types carry their payload in data, so they need both a timestamp and data.
                // Types not listed, such as 8 or a missing type, are not checked.
                if ((q.type == 3 || q.type == 0 || q.type == 4 || q.type == 13 || q.type == 5 || q.type == 6
                        || q.type == 7
                        || q.type == 9
                        || q.type == 10
                        || q.type == 11
                        || q.type == 15
                        || q.type == 16) && (q.timestamp == 0L || q.data.isEmpty())) {
                    deleteFile(file);
                    continue;
                }

                q.fileId             = h.getStringOrEmpty(obj, "fileId");
                q.link               = h.getLongOrZero(obj, "link");
                q.fileType           = h.getStringOrEmpty(obj, "fileType");
                q.recipient          = h.getStringOrEmpty(obj, "recipient");
                q.orderId            = h.getStringOrEmpty(obj, "orderId");
                q.deleteAttachmentFromDisk = h.getBooleanOrFalse(obj, "deleteAttachmentFromDisk", true);
                q.storeQueueToDisk   = h.getBooleanOrFalse(obj, "storeQueueToDisk", true);
                q.senderDeviceId     = h.getStringOrEmpty(obj, "senderDeviceId");

                // The login comes from the directory owner, because addToQueue never writes
                // userLogin. localFileName is the real file name, so removal deletes this exact
                // file.
                q.userLogin = userLogin;
                q.localFileName = file.getName();

                q.updateMessageWindow = h.getBooleanOrFalse(obj, "updateMessageWindow", false);

                q.dataForCallback    = h.getStringOrEmpty(obj, "dataForCallback");
                q.callbackCmd        = h.getStringOrEmpty(obj, "callbackCmd");

                q.x = h.getDoubleOrZero(obj, "x");
                q.y = h.getDoubleOrZero(obj, "y");
                q.gpsTime = h.getLongOrZero(obj, "gpsTime");
                q.skipWhenNotComplete = h.getBooleanOrFalse(obj, "skipWhenNotComplete", false);

                if (q.type == 4) {
                    // Ping-bulk entries go to the bulk array instead of the in-memory queues
                    try { bulk.put(new JSONObject(q.data)); removeQueueItemList.add(file); }
                    catch (JSONException e) { LogFiles.logMessage("(queue_loadQueue:getPingQueueBulk().put obj parse) ", e); deleteFile(file); }
                } else if (q.type == 16) {
                    // Only the first item of type 16 is kept
                    if (counter == 0) {
                        counter++;
                        // q.type is 16 here, so the single kept item always goes to the secondary
                        // queue.
                        if (q.type == 1) primaryQueue.add(q); else secondaryQueue.add(q);
                    } else {
                        deleteFile(file);
                    }

                } else if (q.type == 1) primaryQueue.add(q); else secondaryQueue.add(q);

            } catch (JSONException e) {
                LogFiles.logMessage("(queue_loadQueue:JSONObject parse) ", e);
                deleteFile(file);
            }
        }

        if (!removeQueueItemList.isEmpty()) {

            // The loaded entries are appended to the existing bulk array. The type 4 source files
            // are deleted only after the array has been saved. If no type 4 file was found, the
            // existing bulk array is left untouched.
            synchronized (getBulkHolder()) {
                for (int i = 0; i < bulk.length(); i++) {
                    this.bulkHolder.array.put(bulk.opt(i));
                }
                if (pathBulkQueue != null) {
                    storage.saveFile_String(pathBulkQueue, this.bulkHolder.array.toString());
                }
            }

            for (File file : removeQueueItemList) {
                deleteFile(file);
            }
        }
    }

    // -------------------------------------------------------------------------
    // Fully-parameterised enqueue
    // -------------------------------------------------------------------------

    public void enqueueFull(ServerConfig state, String recipient, String transferName, long timestamp, String fileName,
                            String fileNameWPath, boolean deleteAfter, boolean updateMsgWnd, String dataForCb,
                            String callbackCmd) {

        QueueItem q = new QueueItem(1);
        q.timestamp = timestamp;
        q.transferName          = transferName;
        q.fileName              = fileName;
        q.fileNameWPath         = fileNameWPath;
        q.recipient             = recipient;
        q.deleteAttachmentFromDisk = deleteAfter;
        q.storeQueueToDisk      = true;
        q.userLogin             = state.getStandbyDriver().login;
        q.link                  = 0L;
        q.updateMessageWindow   = updateMsgWnd;
        q.dataForCallback       = dataForCb;
        q.callbackCmd           = callbackCmd;
        addToQueue(q);
    }

    // -------------------------------------------------------------------------
    // Type-specific helpers (thin wrappers around enqueueFull)
    // -------------------------------------------------------------------------

    public void enqueueMessage(ServerConfig state, String filePath, String transferName, long timestamp, String msgText, String extra, boolean ctx, boolean flag) {

        // The arguments map by position: filePath becomes the recipient, msgText the fileName,
        // extra the fileNameWPath, ctx deleteAfter and flag updateMsgWnd.
        enqueueFull(state, filePath, transferName, timestamp, msgText, extra, ctx, flag, null, null);
    }

    public void enqueueRemoval(ServerConfig state, long timestamp, boolean removeAfterSend) {

        // removeAfterSend is not written to disk. After loadQueue this item comes back as a plain
        // QueueItem of type 8.
        RemovableQueueItem q = new RemovableQueueItem();
        q.timestamp = timestamp;
        q.storeQueueToDisk = true;
        q.deleteAttachmentFromDisk = false;
        q.userLogin = state.getStandbyDriver().login;
        q.removeAfterSend = removeAfterSend;
        addToQueue(q);
    }

    public void enqueueDddCard(ServerConfig state, long timestamp, String transferName, String fileNameWPath) {

        QueueItem q = new QueueItem(1);
        q.timestamp = timestamp;
        // The transferName argument is stored as fileName, while transferName itself is fixed. The
        // source file is kept after removal.
        q.transferName          = "DDDcard";
        q.fileName              = transferName;
        q.fileNameWPath         = fileNameWPath;
        q.recipient             = "fileToArchive";
        q.deleteAttachmentFromDisk = false;
        q.storeQueueToDisk      = true;
        q.userLogin             = state.getStandbyDriver().login;
        q.updateMessageWindow   = false;
        addToQueue(q);
    }

    public void enqueueFileData(ServerConfig state, String fileId, long timestamp, String data) {

        // Type 9 must have non-empty data, otherwise loadQueue deletes its file on the next start.
        QueueItem q = new QueueItem(9);
        q.timestamp = timestamp;
        q.storeQueueToDisk = true;
        q.fileId = fileId;
        q.data = data;
        q.userLogin = state.getStandbyDriver().login;
        q.dataForCallback = null;
        addToQueue(q);
    }

    public void enqueueFileWithCallback(ServerConfig state, String filePath, long timestamp, String callback, String cmd, String dataCb, String extra) {

        QueueItem q = new QueueItem(10);
        q.timestamp = timestamp;
        q.storeQueueToDisk = true;
        q.fileId = filePath;
        q.data = callback;
        q.userLogin = state.getStandbyDriver().login;
        q.callbackCmd = cmd;
        q.dataForCallback = dataCb;
        q.recipient = extra;
        addToQueue(q);
    }

    public void enqueueAttachment(ServerConfig state, String transferName, long timestamp, String fileName, String fileNameWPath, boolean deleteAfter, String dataForCb, String callbackCmd) {

        enqueueFull(state, "fileToArchive", transferName, timestamp, fileName, fileNameWPath, deleteAfter, false, dataForCb, callbackCmd);
    }

    // -------------------------------------------------------------------------
    // Low-level state management
    // -------------------------------------------------------------------------

    public boolean isQueued(QueueItem item) {
        // QueueItem does not override equals, so this is an identity check. A clone of a queued
        // item is not found.
        if (item.type == 1) {
            synchronized (primaryQueue) { return primaryQueue.contains(item); }
        } else {
            synchronized (secondaryQueue) { return secondaryQueue.contains(item); }
        }
    }

    /**
     * Removes {@code item} from its queue and deletes its stored files.
     * @return {@code null} if the item was removed, otherwise the item itself.
     */
    public QueueItem removeQueueItem(QueueItem item) {
        // The attachment and the backing file are deleted even when the item is not in its list.
        // In that case the item is returned instead of null.
        if (item.deleteAttachmentFromDisk) {
            storage._deleteFile(item.fileNameWPath);
        }
        if (item.type == 1) {
            synchronized (primaryQueue) {
                if (item.storeQueueToDisk) hasStoredFile(item);
                if (primaryQueue.remove(item)) item = null;
            }
        } else {
            synchronized (secondaryQueue) {
                if (item.storeQueueToDisk) hasStoredFile(item);
                if (secondaryQueue.remove(item)) item = null;
            }
        }
        return item;
    }

    /**
     * Removes the current element of {@code iterator} and deletes the stored files of {@code item}.
     */
    public void removeViaIterator(Iterator<QueueItem> iterator, QueueItem item) {
        // The caller must have just obtained item from this iterator's next(). When iterating a
        // synchronized list, the caller must also hold that list's lock.
        if (item.deleteAttachmentFromDisk) {
            storage._deleteFile(item.fileNameWPath);
        }
        iterator.remove();
        if (item.storeQueueToDisk) {
            hasStoredFile(item);
        }
    }

    /**
     * Deletes the on-disk file backing {@code item} if it was stored to disk.
     * @return {@code true} if deleted.
     */
    public boolean hasStoredFile(QueueItem item) {
        // Despite the name, this deletes the backing .que file. It returns false without touching
        // disk when there is no file name or the item is not stored.
        if (item == null || item.localFileName == null || item.localFileName.isEmpty() || !item.storeQueueToDisk) return false;

        return storage._deleteFile(buildQueuePath(item.userLogin) + AtraxKT.pathSeparator + item.localFileName);
    }

    public boolean deleteFile(File file) {
        return file != null && storage._deleteFile(file);
    }

    // =========================================================================
    // Helpers
    // =========================================================================

    /**
     * Assigns localFileName and persists {@code item} to JSON on disk, then
     * adds it to the correct queue list.
     */
    public void addToQueue(QueueItem item) {

        String queuePath = buildQueuePath(item.userLogin);

        // If the directory cannot be created, the item is neither saved nor queued. When
        // storeQueueToDisk is false, no directory is needed.
        if (item.storeQueueToDisk && !storage.createDirectory(queuePath)) {
            LogFiles.logMessage("(queue_addToQueue:createDirectory) " + queuePath, null);
            return;
        }

        try {
            long nowMs = System.currentTimeMillis();

            // Use the server-synchronised clock when the device clock deviates by more than 5 minutes
            if (AtraxKT.serverTimeMillis != 0L) {
                // elapsedRealtime counts from boot and ignores wall-clock changes, so adding it to
                // the sync-time server clock keeps that clock current. A serverTime of 0 means
                // there has been no sync, and the device clock is used as is.
                long syncedMs = AtraxKT.serverTimeMillis
                        + (SystemClock.elapsedRealtime()
                        - AtraxKT.serverTimeElapsedRealtime);
                // The deviation is in whole seconds, truncated before abs. A device clock 301.5 s
                // off gives 301 and the synced time is used; 300.9 s off gives 300 and the device
                // time is kept.
                long dev = Math.abs((nowMs - syncedMs) / 1000L);

                if (dev > 300L) {
                    nowMs = syncedMs;
                }
            }

            // The backing file name is "<ms>-<random>.que", for example "12345-678.que". The
            // random part keeps two items made in the same millisecond from sharing a file. This
            // name is also what hasStoredFile later deletes.
            item.localFileName = nowMs
                    + "-"
                    + Math.abs(AtraxKT.random.nextInt())
                    + ".que";

            JSONObject obj = new JSONObject();

            obj.put("senderDeviceId", item.senderDeviceId);
            obj.put("type", item.type);
            obj.put("timestamp", item.timestamp);
            obj.put("storeQueueToDisk", item.storeQueueToDisk);
            obj.put("updateMessageWindow", item.updateMessageWindow);

            if (item.skipWhenNotComplete) {
                obj.put("skipWhenNotComplete", item.skipWhenNotComplete);
            }

            // Empty or null fields are left out of the file. On load they fall back to the
            // JsonHelper defaults.
            if (item.dataForCallback != null && !item.dataForCallback.isEmpty()) {
                obj.put("dataForCallback", item.dataForCallback);
            }
            if (item.callbackCmd != null && !item.callbackCmd.isEmpty()) {
                obj.put("callbackCmd", item.callbackCmd);
            }
            if (item.link != 0L) {
                obj.put("link", item.link);
            }
            if (item.fileId != null && !item.fileId.isEmpty()) {
                obj.put("fileId", item.fileId);
            }
            if (item.fileType != null && !item.fileType.isEmpty()) {
                obj.put("fileType", item.fileType);
            }
            if (item.data != null && !item.data.isEmpty()) {
                obj.put("data", item.data);
            }
            if (item.transferName != null && !item.transferName.isEmpty()) {
                obj.put("transferName", item.transferName);
            }
            if (item.fileName != null && !item.fileName.isEmpty()) {
                obj.put("fileName", item.fileName);
            }
            if (item.fileNameWPath != null && !item.fileNameWPath.isEmpty()) {
                obj.put("fileNameWPath", item.fileNameWPath);
            }
            if (item.deleteAttachmentFromDisk) {
                obj.put("deleteAttachmentFromDisk", item.deleteAttachmentFromDisk);
            }
            if (item.recipient != null && !item.recipient.isEmpty()) {
                obj.put("recipient", item.recipient);
            }
            if (item.orderId != null && !item.orderId.isEmpty()) {
                obj.put("orderId", item.orderId);
            }

            // Position is written only with a non-zero gpsTime. x and y given with gpsTime 0 are
            // not persisted.
            if (item.gpsTime != 0L) {

                obj.put("x", item.x);
                obj.put("y", item.y);
                obj.put("gpsTime", item.gpsTime);
            }

            // Items that are not stored still get a localFileName and are queued in memory only,
            // so they are lost on restart.
            if (item.storeQueueToDisk) {
                storage.saveFile_String(queuePath + AtraxKT.pathSeparator + item.localFileName, obj.toString());
            }

            if (item.type == 1)
                primaryQueue.add(item);
            else
                secondaryQueue.add(item);

        } catch (JSONException e) {

            // On a JSON error the item is not added to either queue.
            LogFiles.logMessage("(queue_addToQueue:JSONObject parse) ", e);
        }
    }

    /**
     * Builds the absolute queue directory path for a given user.
     * Format: {@code <internalDir>/usr_data/<login>/queue}
     */
    public String buildQueuePath(String userLogin) {

        return LogFiles.internalDir
                + AtraxKT.pathSeparator + "usr_data"
                + AtraxKT.pathSeparator + userLogin
                + AtraxKT.pathSeparator + "queue";
    }

    /**
     * Removes the given entries from the bulk array and saves the rest, or deletes
     * the bulk file when nothing is left.
     */
    public void removeFromBulkQueue(ServerConfig state, HashSet<JSONObject> removable) {
        synchronized (getBulkHolder()) {
            JSONArray bulq = this.bulkHolder.array;
            if (bulq.length() < 0) return;
            boolean delete = false;
            // The loop walks backwards so that removing index i does not shift entries that have
            // not been visited yet. Entries that are not objects throw and are skipped.
            for (int i = bulq.length() - 1; i >= 0; i--) {
                try {
                    JSONObject o = bulq.getJSONObject(i);
                    // JSONObject does not override equals, so this matches by identity. The
                    // removable set must hold the same instances that sit in the array, not parsed
                    // copies.
                    if (removable.contains(o)) {
                        bulq.remove(i);
                        delete = true;
                    }
                } catch (JSONException ignored) {}
            }
            if (delete) {
                String path = LogFiles.internalDir + AtraxKT.pathSeparator + "usr_data" + AtraxKT.pathSeparator
                        + state.getStandbyDriver().login + AtraxKT.pathSeparator + "queueBulk.json";
                // When nothing is left the bulk file is deleted rather than written as an empty
                // array.
                if (bulq.length() > 0) {
                    String json = bulq.toString();
                    if (path != null && json != null) {
                        try (Writer writer = new FileWriter(path)) {
                            writer.write(json);
                            writer.flush();
                        } catch (Exception e) {
                            LogFiles.logMessage("(saveFile_String) ", e);
                        }
                    }
                } else if (path != null && !path.isEmpty()) {
                    try {
                        File file = new File(path);
                        if (file.exists() && !file.isDirectory()) {
                            file.delete();
                        }
                    } catch (SecurityException e) {
                        LogFiles.logMessage("(_deleteFile) ", e);
                    }
                }
            }
        }
    }

    // =========================================================================
    // Inner types
    // =========================================================================

    public static class QueueItem implements Cloneable {
        /**
         * Item type; type 1 items go to the primary queue.
         */
        public int type;
        public String userLogin;
        public String fileId;
        public long link;
        public String fileType;
        public long timestamp;
        public String transferName;
        public String fileName;
        /**
         * Full path of the attached file
         */
        public String fileNameWPath;

        /**
         * Whether the attached file is deleted when the item is removed
         */
        public boolean deleteAttachmentFromDisk;
        public String recipient;
        public String data;
        public boolean storeQueueToDisk;
        public boolean enabled;
        public int retryCount;
        public String dataForCallback;
        public String callbackCmd;
        public double x, y;
        public long gpsTime;
        public boolean skipWhenNotComplete;
        /**
         * Name of the backing .que file in the user's queue directory
         */
        public String localFileName;
        public boolean updateMessageWindow;
        public String senderDeviceId;
        /**
         * Order whose attachment this download item fetches
         */
        public String orderId;
        /**
         * Set while a command for this item runs, so the queue loop starts no second one (not saved).
         */
        public boolean inProgress;
        /**
         * Set while the item waits in or runs on the service's internal execution queue (not saved).
         */
        public boolean queued;

        public QueueItem(int type) {

            this.type = type;
            // Strings start empty so that loadQueue and addToQueue can call isEmpty without null
            // checks. dataForCallback and callbackCmd stay null, which addToQueue tests for.
            userLogin = "";
            fileId = "";
            transferName = "";
            fileName = "";
            fileNameWPath = "";
            recipient = "";
            data = "";
            storeQueueToDisk = true;
            fileType = "";
            // This is set for every new item and overwritten from the file when loading.
            senderDeviceId = InstallationId.getInstallationId();
        }

        @Override
        public final Object clone() throws CloneNotSupportedException { return super.clone(); }
    }

    public static final class JsonArrayHolder {
        public JSONArray array = new JSONArray();

        public JSONArray getArray() { return array; }
    }

    public static final class RemovableQueueItem extends QueueItem {

        public boolean removeAfterSend;
        public RemovableQueueItem() {

            super(8);
        }
    }
}
