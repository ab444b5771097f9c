/*
 * Applies a JSON array of orders from the server to local storage and reports the outcome to an
 * OrdersResultHandler. updateOrders parses each element through OrdersHelper, then either marks a
 * canceled order (status 5) in the chatMsgs and ordersV2 tables, or, for any other status, queues
 * its attachments, upserts its ordersV2 row, creates or refreshes its chat message and writes its
 * JSON to a file in the orders directory. Lists, message entries and title strings accumulate
 * across the loop and go to the callback in a single call at the end. isInsideDirectory keeps each
 * order file under that directory.
 */
package app.ui;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.renrovel.atrax_kt_mobile.R;
import pl.renrovel.jatrax_kt_mobile.AtraxKT;

public final class OrderSyncHandler {
    /**
     * Does nothing unless dataFetchOK is true, and returns without calling callback when the
     * orders directory cannot be created, when response is not a JSON array, or when no order was
     * canceled, added or updated. The callback runs at most once per call.
     */
    public final void updateOrders(Context context, JsonHelper jsonHelper,
                                   String userLogin, boolean dataFetchOK, String response,
                                   OrdersResultHandler callback) {
        if (dataFetchOK) {
            OrdersHelper ordersHelper = new OrdersHelper(context);
            // Order files are this string followed directly by the order id and ".json", so it has
            // to end with a path separator for isInsideDirectory to accept the result.
            final String oldPath = ordersHelper.getOrdersDataPath();
            ConfigStore configStore = ConfigStore.InstanceHolder.INSTANCE;
            if (!configStore.createDirectory(oldPath)) {
                return;
            }

            // Parse the orders from the response.
            List<ClickTarget> ordersFromSentFiles = null;
            // A malformed response leaves the array null, which leaves ordersFromSentFiles null
            // and ends the method below; a single bad element is logged and skipped while the rest
            // are still parsed.
            JSONArray jsonArrayNewOrders;
            try {
                jsonArrayNewOrders = new JSONArray(response);
            } catch (JSONException e) {
                LogFiles.logMessage("(parseOrdersToList:JSONArray parse) ", e);
                jsonArrayNewOrders = null;
            }
            if (jsonArrayNewOrders != null) {
                ordersFromSentFiles = new ArrayList<>();
                for (int i = 0; i < jsonArrayNewOrders.length(); i++) {
                    try {
                        ClickTarget newOrder = ordersHelper.parseOrderToObject(jsonArrayNewOrders.getJSONObject(i));
                        // Null results from parseOrderToObject are dropped without logging.
                        if (newOrder != null) {
                            ordersFromSentFiles.add(newOrder);
                        }
                    } catch (JSONException e) {
                        LogFiles.logMessage("(parseOrdersToList:JSONArray parse) ", e);
                    }
                }
            }
            // Null only after a parse failure; an empty array carries on but ends without any
            // callback because no list gets filled.
            if (ordersFromSentFiles == null) {
                return;
            }

            // Per-order ChatMessageItem lists for the callback: new orders, updates, cancels whose
            // chat message had readed 1, and updates whose chat message had readed 2.
            List<ChatMessageItem> listNewOrders = new ArrayList<>();
            List<ChatMessageItem> listUpdatedOrders = new ArrayList<>();
            List<ChatMessageItem> listDeletedCancelMessages = new ArrayList<>();
            List<ChatMessageItem> listDeletedOrders = new ArrayList<>();
            // Gets one Message2 per order that finished its branch with a break; orders skipped by
            // a continue leave no entry.
            List<Message2> messagesList = new ArrayList<>();

            // Used as a flag: set to 1 by any applied cancel, which switches the final callback to
            // the cancel form.
            int ordersCanceled = 0;
            // Collects the media_url of every canceled order's chat message, one per line; two
            // cancels give the first URL, a newline, the second URL and a newline.
            StringBuilder hubUrlStringBuilder = new StringBuilder();
            // Order id of the last new order processed; earlier new orders are overwritten.
            String titleOrderNoStr = null;
            // Created on the first update, then gathers each updated order number followed by a
            // newline.
            StringBuilder titleUpdatedOrderNoStr = null;

            for (ClickTarget order : ordersFromSentFiles) {
                // The id is set now, but the received, updated or deleted flag and the text are
                // only set once the branch completes.
                Message2 messageEntry = new Message2();
                messageEntry.id = order.id;
                switch (order.status) {
                    // Status 5: the order was canceled, mark its chat message accordingly.
                    case 5: {
                        DatabaseHelper dbh = DatabaseHelper.InstanceHolder.instance;
                        Cursor cursor = dbh.query("chatMsgs",
                            new String[]{"message_id", "media_url", "readed"},
                            "message_id = ?",
                            new String[]{order.id}, null);
                        try {
                            // A cancel is applied only when a chat message with this order id
                            // already exists; otherwise the order is skipped entirely, with no
                            // ordersV2 update and no Message2 entry.
                            if (cursor != null && cursor.moveToFirst() && cursor.getCount() != 0) {
                                // Only messages with readed 1 are reported in the cancel list; the
                                // others are just updated.
                                if (cursor.getInt(cursor.getColumnIndex("readed")) == 1) {
                                    listDeletedCancelMessages.add(new ChatMessageItem(0, null, null, order.id));
                                }
                                // readed 2 and media_size 5 mark the canceled message; the status
                                // 4 branch checks readed 2 to put an order into listDeletedOrders.
                                ContentValues cv = new ContentValues();
                                cv.put("readed", 2);
                                cv.put("media_size", 5);
                                dbh.updateRows("chatMsgs", cv, "message_id = ?", new String[]{order.id});
                                hubUrlStringBuilder.append(cursor.getString(cursor.getColumnIndex("media_url")));
                                hubUrlStringBuilder.append("\n");
                            } else {
                                // The continue still runs the finally block, so the cursor is
                                // closed.
                                continue;
                            }
                        } finally {
                            if (cursor != null) cursor.close();
                        }

                        // Use the server-synchronized clock when the device clock drifts more than five minutes.
                        long actionTimestamp = System.currentTimeMillis();
                        // A serverTimeMillis of zero means no server time is known, and the device
                        // clock is kept.
                        if (AtraxKT.serverTimeMillis != 0L) {
                            long elapsedSinceSync = SystemClock.elapsedRealtime()
                                - AtraxKT.serverTimeElapsedRealtime;
                            long serverNow = AtraxKT.serverTimeMillis + elapsedSinceSync;
                            // The gap is truncated to whole seconds before comparing, so the
                            // server clock is used only beyond 300 seconds; a device 301.5 s ahead
                            // gives 301 and switches, while 300.9 s gives 300 and keeps the device
                            // time.
                            if (Math.abs((actionTimestamp - serverNow) / 1000L) > 300L) {
                                actionTimestamp = serverNow;
                            }
                        }
                        // The canceled order is stored with status 5, progressStatus 3 and the
                        // chosen time.
                        order.processedData.actionTimestamp = actionTimestamp;
                        order.processedData.progressStatus = 3;
                        ordersHelper.updateOrderDB(order.id, 5,
                            order.processedData.progressStatus,
                            order.processedData.actionTimestamp,
                            null, null, null);
                        ordersCanceled = 1;
                        messageEntry.deleted = true;
                        break;
                    }

                    default: {
                        JSONObject orderJSONObject;
                        String orderJSON;
                        long uniqueMessageId;
                        String sender;
                        try {
                            // A bad orderJSON skips the order before any attachment, database or
                            // file work.
                            orderJSONObject = new JSONObject(order.orderJSON);
                            // The original text, "route" included, is kept for the order file
                            // written later, while order.orderJSON, which goes into the ordersV2
                            // row, loses the route key.
                            orderJSON = order.orderJSON;
                            orderJSONObject.remove("route");
                            order.orderJSON = orderJSONObject.toString();
                            // The created value is scaled by 1000 to form the chat message id,
                            // e.g. 1700 becomes 1700000; the same value is the id of the new-order
                            // ChatMessageItem.
                            uniqueMessageId = jsonHelper.getLongOrZero(orderJSONObject, "created") * 1000L;
                            sender = jsonHelper.getStringOrEmpty(orderJSONObject, "sender");
                        } catch (JSONException e) {
                            LogFiles.logMessage("(parseSSEOrderV2Response:JSONObject parse) ", e);
                            continue;
                        }

                        // Attachments are queued before the order row is saved, so an order
                        // skipped by a later check still leaves its items in MessageQueue.
                        if (order.information != null && order.information.attachments != null
                            && order.information.attachments.size() > 0) {
                            MessageQueue.QueueItem queueMessage;
                            for (FileInfo fileInfo : order.information.attachments) {
                                String attachmentPayloadJSON;
                                try {
                                    // Reusing orderJSONObject does not change the order file
                                    // content, which was captured in orderJSON above.
                                    orderJSONObject = new JSONObject();
                                    orderJSONObject.put("fileId", fileInfo.fileId);
                                    orderJSONObject.put("fileName", fileInfo.fileName);
                                    orderJSONObject.put("transferName", fileInfo.transferName);
                                    orderJSONObject.put("storeFileToDisk", true);
                                    // The payload carries order.orderId, while the queue item
                                    // below carries order.id.
                                    orderJSONObject.put("orderId", order.orderId);

                                    JSONObject attachmentRequestData = new JSONObject()
                                        .put("data", orderJSONObject);
                                    attachmentRequestData.put("type", "orderV2Attachment");
                                    // The payload ends up with "data" holding the file fields,
                                    // "type" set to orderV2Attachment, plus whatever
                                    // putLocationData adds.
                                    jsonHelper.putLocationData(context, attachmentRequestData);
                                    attachmentPayloadJSON = attachmentRequestData.toString();
                                } catch (JSONException e) {
                                    LogFiles.logMessage("(parseSSEOrderV2Response:JSONObject parse: attachemnt data error) ", e);
                                    // A failure here drops only this attachment; the loop goes on
                                    // with the next one.
                                    continue;
                                }
                                // Each item is stored to disk, keeps the attachment on disk and is
                                // stamped with toServerTime of the current time.
                                queueMessage = new MessageQueue.QueueItem(5);
                                queueMessage.fileType = "orderV2Attachment";
                                queueMessage.data = attachmentPayloadJSON;
                                queueMessage.timestamp = jsonHelper.toServerTime(System.currentTimeMillis());
                                queueMessage.deleteAttachmentFromDisk = false;
                                queueMessage.storeQueueToDisk = true;
                                queueMessage.userLogin = userLogin;
                                queueMessage.fileId = fileInfo.fileId;
                                queueMessage.orderId = order.id;
                                MessageQueue.InstanceHolder.instance.addToQueue(queueMessage);
                            }
                        }

                        ContentValues cv = new ContentValues();
                        // The order id is both the ordersV2 key and the file name; missing or
                        // empty ids are logged and skipped.
                        if (order.id != null && !order.id.isEmpty()) {
                            cv.put("order_id", order.id);
                            if (order.orderNo != null) {
                                cv.put("no", order.orderNo);
                            }
                            // arrivalTimeFrom becomes the row timestamp; orders without
                            // information or with a value of zero or less are skipped, so no row,
                            // message or file is produced for them.
                            long orderTimestamp = order.information != null ? order.information.arrivalTimeFrom : 0L;
                            if (orderTimestamp <= 0) {
                                LogFiles.logMessage("(addOrUpdateOrderToDB) arrivalTimeFrom == 0", null);
                                continue;
                            }
                            cv.put("timestamp", Long.valueOf(orderTimestamp));
                            if (order.stageName != null) {
                                cv.put("name", order.stageName);
                            }
                            if (order.orderJSON != null) {
                                cv.put("orderJSON", order.orderJSON);
                            }
                            cv.put("exe_status", order.processedData.progressStatus);
                            cv.put("buttons", order.buttonsClicked);
                            cv.put("status", order.status);
                            cv.put("read_status", order.readStatus);
                            DatabaseHelper dbh = DatabaseHelper.InstanceHolder.instance;
                            Cursor ordersCursor = dbh.query("ordersV2",
                                new String[]{"order_id"}, "order_id = ?",
                                new String[]{order.id}, null);
                            boolean orderSaved;
                            try {
                                // Upsert keyed on order_id: an existing row is updated, otherwise
                                // a new one is inserted.
                                if (ordersCursor != null && ordersCursor.getCount() > 0) {
                                    orderSaved = dbh.updateRows("ordersV2", cv, "order_id = ?",
                                        new String[]{order.id});
                                } else {
                                    orderSaved = dbh.insert("ordersV2", cv);
                                }
                            } finally {
                                if (ordersCursor != null) {
                                    ordersCursor.close();
                                }
                            }
                            // A failed write skips the chat message and file steps for this order.
                            if (!orderSaved) {
                                continue;
                            }
                        } else {
                            LogFiles.logMessage("(addOrUpdateOrderToDB) orderId == null || orderId.isEmpty()", null);
                            continue;
                        }

                        // Server-time stamp for the chat message, separate from uniqueMessageId
                        // taken from the order's created field.
                        long timestamp = jsonHelper.toServerTime(System.currentTimeMillis());
                        // Status 4: an update of an order that already exists.
                        if (order.status == 4) {
                            boolean okInsert = false;
                            DatabaseHelper dbh = DatabaseHelper.InstanceHolder.instance;
                            Cursor cursor = dbh.query("chatMsgs",
                                new String[]{"message_id", "readed"},
                                "message_id = ?",
                                new String[]{order.id}, null);
                            try {
                                // An update refreshes an existing chat message, setting readed
                                // back to 1 and media_size to 4.
                                if ( cursor != null && cursor.moveToFirst() && cursor.getCount() > 0 ) {
                                    ContentValues cv2 = new ContentValues();
                                    // readed 2 is the mark left by a cancel, so such orders are
                                    // reported in listDeletedOrders.
                                    if (cursor.getInt(cursor.getColumnIndex("readed")) == 2) {
                                        listDeletedOrders.add(new ChatMessageItem(0, null, null, order.id));
                                    }
                                    cv2.put("readed", 1);
                                    Integer mediaSize4 = 4;
                                    if (mediaSize4 != null) {
                                        cv2.put("media_size", mediaSize4);
                                    }
                                    if (cv2.size() > 0) {
                                        okInsert = dbh.updateRows("chatMsgs", cv2, "message_id = ?", new String[]{order.id});
                                    }
                                }
                            } finally {
                                if (cursor != null) {
                                    cursor.close();
                                }
                            }

                            // With no existing chat message or a failed update, the order is
                            // posted as new: status is forced to 0 before insertMediaUrlMessage,
                            // which also makes the status 4 check below false, so the order lands
                            // in listNewOrders rather than listUpdatedOrders.
                            if (!okInsert) {
                                order.status = 0;
                                if (!jsonHelper.insertMediaUrlMessage(context, timestamp,
                                    uniqueMessageId, sender, order.stageName,
                                    order.getOrderNoOrEmpty(), order.status, order.id,
                                    1)) {
                                    // If the chat message cannot be inserted, the order file is
                                    // not written and the order gets no message entry.
                                    continue;
                                }
                            }
                        } else {
                            // Every status other than 4 and 5 inserts a new chat message.
                            if (!jsonHelper.insertMediaUrlMessage(context, timestamp,
                                uniqueMessageId, sender, order.stageName,
                                order.getOrderNoOrEmpty(), order.status, order.id,
                                1)) {
                                continue;
                            }
                        }

                        // A directory ending in a separator plus id abc gives that directory's
                        // abc.json; an id with .. segments, or a directory without a trailing
                        // separator, resolves elsewhere and is rejected.
                        String orderFilePath = oldPath.concat(order.id).concat(".json");
                        if (!isInsideDirectory(oldPath, orderFilePath)) {
                            LogFiles.logMessage("(addOrUpdateOrderToDB) order file path outside orders directory", null);
                            continue;
                        }
                        // The file gets the untouched order text, route included.
                        if ( !configStore.saveFile_String(orderFilePath, orderJSON)) {
                            continue;
                        }

                        // status reflects the reset to 0 above, so only orders that refreshed an
                        // existing chat message count as updates.
                        if (order.status == 4) {
                            listUpdatedOrders.add(new ChatMessageItem(0, null, null, order.id));
                            messageEntry.updated = true;
                            messageEntry.msg = context.getString(R.string.orderUpdate);

                            if (titleUpdatedOrderNoStr == null) {
                                titleUpdatedOrderNoStr = new StringBuilder();
                            }
                            titleUpdatedOrderNoStr.append(order.getOrderNoOrEmpty().concat("\n"));
                        } else {
                            listNewOrders.add(new ChatMessageItem(
                                uniqueMessageId,
                                "all",
                                "all",
                                order.id));
                            titleOrderNoStr = order.id;
                            messageEntry.received = true;
                            messageEntry.msg = context.getString(R.string.newOrder);
                        }
                        break;
                    }
                }
                // Only reached after a break; every continue above bypasses this.
                messagesList.add(messageEntry);
            }

            Bundle data = new Bundle();
            // Cancels take priority: when any was applied, only the cancel list and the joined
            // media URLs are reported, and listNewOrders and listDeletedOrders are not passed,
            // though messagesList still holds their entries.
            if (ordersCanceled == 1) {
                data.putString("PARAM_ACTION_UPDATE_ORDERS_CANCEL_ODRDER_DATA", hubUrlStringBuilder.toString());
                ((OrdersResultHandler) callback).onResult(true, true, listDeletedCancelMessages,
                    listDeletedCancelMessages, null, data, messagesList);
            } else if (listNewOrders.size() > 0 || listUpdatedOrders.size() > 0) {
                // Either new or updated orders lead here; listUpdatedOrders itself is not passed,
                // so updates reach the callback only through the bundle string and messagesList,
                // and listNewOrders may arrive empty.
                if (listNewOrders.size() > 0) {
                    data.putString("PARAM_ACTION_UPDATE_ORDERS_ODRDER_ID", titleOrderNoStr);
                }
                if (listUpdatedOrders.size() > 0 && titleUpdatedOrderNoStr != null) {
                    data.putString("PARAM_ACTION_UPDATE_ORDERS_UPDATED_ORDER_DATA", titleUpdatedOrderNoStr.toString());
                }
                ((OrdersResultHandler) callback).onResult(true, true, listNewOrders, listNewOrders,
                    listDeletedOrders, data, messagesList);
            }
        }
    }

    /**
     * Compares canonical forms, so .. segments and symbolic links are resolved before the prefix
     * check.
     */
    private static boolean isInsideDirectory(String baseDir, String filePath) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(filePath).getCanonicalPath();
            // Appending the separator keeps a sibling such as /data/orders2/x from counting as
            // inside /data/orders; the base directory itself also fails the check.
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            // A path that cannot be resolved counts as outside, so the caller skips the file.
            return false;
        }
    }
}
