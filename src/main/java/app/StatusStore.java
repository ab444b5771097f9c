/*
 * Keeps driver statuses in SQLite tables and loads status definitions from a JSON file on disk.
 * Waiting packets live in statusesV2Waiting, keyed by id and timestamp: addWaitingPacket stores
 * the packet JSON as the row body, readWaitingPacket rebuilds a MessageQueue.QueueItem from that
 * body, and deleteWaitingPacket removes the row. Status rows are written by saveStatus, which
 * validates and collects columns through fillStatusValues, and are read back by readStatuses as
 * MessageRecord lists. loadStatusesFromFile reads statusesV2.json under getStatusesDirPath and
 * hands each entry to parseStatus, which uses parseUnitGroups and parseStringList for nested
 * arrays. All database work goes through the shared DatabaseHelper instance.
 */
package app;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.renrovel.jatrax_kt_mobile.AtraxKT;
import app.ui.DatabaseHelper;
import app.ui.Detail;
import app.ui.JsonHelper;
import app.ui.LogFiles;
import app.ui.AmountItem;
import app.ui.MessageQueue;
import app.ui.MessageRecord;
import app.ui.OrderItem;

/**
 * Has no fields. Every method works on the shared DatabaseHelper or JsonHelper instance, so any
 * instance behaves the same for every caller.
 */
public final class StatusStore {

    /**
     * Removes only the row whose id and timestamp both match. A null or empty id returns false
     * without opening the database. True means at least one row was deleted.
     */
    public final boolean deleteWaitingPacket(String id, long packetTimestamp) {
        // Starts as false, so a null or empty id skips the block below and falls through to the
        // false return.
        boolean result = false;

        SQLiteDatabase db = null;

        if (id != null && !id.isEmpty()) {

            // A null database is logged and reported as no deletion instead of throwing.
            db = DatabaseHelper.InstanceHolder.instance.getDatabase();
            if (db == null) {
                LogFiles.logMessage("(deleteFromDB) Database.getInstance().getDatabase() == null", null);
                return false;
            }

            // Both values are bound as strings, so the long timestamp goes through String.valueOf.
            // A packet with the same id but another timestamp stays in the table.
            int deletedRows = db.delete("statusesV2Waiting", "id = ? AND timestamp = ?", new String[]{id, String.valueOf(packetTimestamp)});

            // delete returns the number of rows removed. 0 means nothing matched, for example a
            // timestamp that differs by a single millisecond.
            result = deletedRows != 0;
        }

        return result;
    }

    /**
     * Removes every event row with this id. A null or empty id returns false without touching the
     * database.
     */
    public final boolean deleteEvent(String id) {
        boolean result = false;
        SQLiteDatabase db = null;

        if (id != null && !id.isEmpty()) {

            db = DatabaseHelper.InstanceHolder.instance.getDatabase();
            if (db == null) {
                LogFiles.logMessage("(deleteFromDB) Database.getInstance().getDatabase() == null", null);
                return false;
            }

            // No timestamp narrows this match. Whether one row or three are deleted, the result is
            // the same true, so callers cannot tell how many went.
            int deletedRows = db.delete("statusesV2Events", "id = ?", new String[]{id});
            result = deletedRows != 0;
        }

        return result;
    }

    /**
     * Rebuilds a queued packet from the row with this id and timestamp. Returns null if there is
     * no database, no matching row, a body that is not valid JSON, or a failed query.
     */
    public final MessageQueue.QueueItem readWaitingPacket(String id, long dtmTimeStamp) {
        // The outer try turns query and cursor failures into a logged null. The inner try handles
        // JSON parse failures separately.
        try {
            SQLiteDatabase runningDB = DatabaseHelper.InstanceHolder.instance.getDatabase();

            if (runningDB == null) {
                LogFiles.logMessage("(readWaitingPacketFromDB) Database.getInstance().getDatabase() == null", null);
                return null;
            }

            String commend = "SELECT * FROM statusesV2Waiting WHERE id = ? AND timestamp = ?";
            // a null id is reported like any other query failure
            String[] args = {Objects.requireNonNull(id), String.valueOf(dtmTimeStamp)};

            // try-with-resources closes the cursor on every path, including the early null returns
            // inside it.
            try (final Cursor cursor = runningDB.rawQuery(commend, args)) {
                // moveToFirst positions on the first matching row. If several rows share the id
                // and timestamp, only that first one is read.
                if (cursor == null || !cursor.moveToFirst() || cursor.getCount() <= 0)
                    return null;

                // The "type" column holds the value addWaitingPacket wrote (always 10). It becomes
                // the QueueItem's constructor argument.
                final int fId = cursor.getInt(cursor.getColumnIndex("type"));
                MessageQueue.QueueItem packet = new MessageQueue.QueueItem(fId);
                // Taken from the row rather than from the dtmTimeStamp argument. The WHERE clause
                // makes the two equal.
                packet.timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));

                try {
                    // The body column holds the packet as serialized after addWaitingPacket added
                    // its fields, so "data", "login" and "callbackCmd" are present for rows
                    // written there.
                    JSONObject json = new JSONObject(cursor.getString(cursor.getColumnIndex("body")));

                    // isNull is true for a missing key and for a JSON null, so both give an empty
                    // string here.
                    packet.data = json.isNull("data") ? "" : json.optString("data");
                    packet.userLogin = json.isNull("login") ? "" : json.optString("login");
                    // Every packet rebuilt from this table is flagged storeQueueToDisk, whatever
                    // its stored content.
                    packet.storeQueueToDisk = true;
                    packet.callbackCmd = json.isNull("callbackCmd") ? "" : json.optString("callbackCmd");

                    return packet;
                } catch (JSONException exception) {
                    // After the JSON failure is logged, control leaves both try blocks and reaches
                    // the final return null.
                    LogFiles.logMessage("(readWaitingPacketFromDB:JSONObject create) ", exception);
                }
            }
        } catch (SQLiteException | NullPointerException | IllegalStateException exception) {
            // NullPointerException covers the requireNonNull on id above. All three exception
            // types end in the same null result.
            LogFiles.logMessage("(readWaitingPacketFromDB) ", exception);
        }

        return null;
    }

    /**
     * Adds timestamp, fileId, data, login, callbackCmd and type to the caller's packet object,
     * then stores the whole object as the row body.
     */
    public final boolean addWaitingPacket(JSONObject packet, String login, String id, long dtmTimeStamp, String callbackCmd) {

        // Example: a packet {"a":1} with id "f1" gets "data" set to the string {"a":1}, and its
        // stored body becomes {"a":1,"timestamp":…,"fileId":"f1","data":"{\"a\":1}",…,"type":10}.
        String body = null;

        try {
            // This is captured before the puts below, so "data" holds the packet's own JSON
            // without the added fields. readWaitingPacket reads it back from there.
            body = packet.toString();

            // These puts change the caller's JSONObject itself. The caller's packet keeps the
            // added fields even when the id check below returns false.
            packet.put("timestamp", dtmTimeStamp);
            packet.put("fileId", id);
            packet.put("data", body);
            packet.put("login", login);
            packet.put("callbackCmd", callbackCmd);
            // The type is 10 both inside the JSON and in the type column written below.
            // readWaitingPacket takes it from the column.
            packet.put("type", 10);
        } catch (JSONException exception) {
            LogFiles.logMessage("(buildWaitingPacked:JSONObject create) ", exception);

            return true;
        }

        Long timestamp = dtmTimeStamp;
        // Serialized again after the puts, so the stored body also includes the added fields.
        body = packet.toString();
        Integer type = 10;

        ContentValues contentValues = new ContentValues();

        // The id is checked only after the packet has been modified, so an empty id still leaves
        // the caller's object changed.
        if (id == null || id.isEmpty()) {
            LogFiles.logMessage("(addWaitingPacketDB) id == null || id.isEmpty()", null);
            return false;
        }
        contentValues.put("id", id);

        if (timestamp == null) {
            LogFiles.logMessage("(addWaitingPacketDB) timestamp == null || timestamp.isEmpty()", null);
            return false;
        }
        contentValues.put("timestamp", timestamp);

        // A JSONObject always serializes to at least "{}", so the body column is written on every
        // path that reaches here.
        if (body != null && !body.isEmpty()) {
            contentValues.put("body", body);
        }

        if (type != null) {
            contentValues.put("type", type);
        }

        // The insert result from DatabaseHelper is the method's result.
        return DatabaseHelper.InstanceHolder.instance.insert("statusesV2Waiting", contentValues);
    }

    /**
     * A null limit makes readStatuses use its per-table default.
     */
    public final List<MessageRecord> readStatusesFiltered(String tableName, String id, Integer status, String account) {
        // status and account are passed through unchanged, so all filtering rules are those of
        // readStatuses.
        return readStatuses(tableName, id, status, null, account);
    }

    /**
     * Returns rows as MessageRecord, or null on failure. An empty list means the query ran but matched
     * nothing.
     */
    public final List<MessageRecord> readStatuses(String tableName, String id, Integer status, String limit, String account) {
        try {
            SQLiteDatabase runningDB = DatabaseHelper.InstanceHolder.instance.getDatabase();

            if (runningDB == null) {
                LogFiles.logMessage("(readStatusesFromDB) Database.getInstance().getDatabase() == null", null);
                return null;
            }

            // commend collects only the WHERE part. tempLimitSql collects what follows "ORDER BY
            // timestamp": a direction, and possibly a limit.
            StringBuilder commend = new StringBuilder();
            StringBuilder tempLimitSql = new StringBuilder();
            // Bound values in the order their ? marks appear: the id first when present, then the
            // account.
            List<String> args = new ArrayList<>();

            String defHistoryLimitStr = "50";
            String defActualLimitStr = "130";

            // A missing limit keeps the newest 50 rows of statusesV2History, or the newest 130
            // rows of any other table.
            if (limit == null || limit.isEmpty()) {
                if ("statusesV2History".equals(tableName)) {
                    limit = defHistoryLimitStr;
                } else {
                    limit = defActualLimitStr;
                }
            }
            // The limit string is appended as text. For example, the history default gives " DESC
            // LIMIT 50". The branches below may replace this tail.
            tempLimitSql.append(" DESC LIMIT ").append(limit);

            // a query for a single id returns every matching row, without a limit
            if (id != null && !id.isEmpty() && status == null) {
                commend.append(" WHERE ").append("id").append(" = ?");
                args.add(id);
                tempLimitSql = new StringBuilder();
            } else if ((id != null && !id.isEmpty()) && (status != null)) {
                commend.append(" WHERE ").append("id").append(" = ? AND ")
                        .append("exe_status").append(" = ").append(status);
                args.add(id);
                tempLimitSql = new StringBuilder();
            } else if (id == null && status != null) {
                commend.append(" WHERE ").append("exe_status").append(" = ").append(status);
                tempLimitSql = new StringBuilder(" DESC");
            }

            if (account != null && !account.isEmpty()) {
                // The account filter joins any earlier condition with AND. For example, id null,
                // status 2 and account "a" give "SELECT * FROM t WHERE exe_status = 2 AND account
                // = ? ORDER BY timestamp DESC".
                commend.append(commend.length() != 0 ? " AND " : " WHERE ").append("account").append(" = ?");
                args.add(account);
            }

            List<MessageRecord> result = new ArrayList<>();

            // Example: table statusesV2History with id, status and account all null gives "SELECT
            // * FROM statusesV2History ORDER BY timestamp DESC LIMIT 50".
            try (final Cursor raw = runningDB.rawQuery("SELECT * FROM " + tableName + commend + " ORDER BY " + "timestamp" + tempLimitSql, args.toArray(new String[0]))) {
                // moveToFirst is false for an empty result. The empty list created above is then
                // returned, not null.
                if (raw != null && raw.moveToFirst()) {
                    // getColumnIndex returns -1 for a column the table lacks. These four fields
                    // are then left unset instead of failing the read.
                    int colMessageId = raw.getColumnIndex("message_id");
                    int colAccount = raw.getColumnIndex("account");
                    int colNameTranslable = raw.getColumnIndex("translable");
                    int colEnteredData = raw.getColumnIndex("enteredData");

                    while (!raw.isAfterLast()) {
                        // id, name and timestamp, together with start, stop and exe_status below,
                        // are read on every row. Only the four optional columns looked up before
                        // the loop are guarded.
                        MessageRecord status1 = new MessageRecord(
                                raw.getString(raw.getColumnIndex("id")),
                                raw.getString(raw.getColumnIndex("name")),
                                raw.getLong(raw.getColumnIndex("timestamp"))
                        );

                        status1.setStart(raw.getLong(raw.getColumnIndex("start")));
                        status1.setStop(raw.getLong(raw.getColumnIndex("stop")));
                        status1.setStatus(raw.getInt(raw.getColumnIndex("exe_status")));
                        if (colAccount != -1) status1.setAccount(raw.getString(colAccount));
                        if (colMessageId != -1)
                            status1.setMessageId(raw.getString(colMessageId));
                        if (colNameTranslable != -1)
                            status1.setNameTranslable(raw.getInt(colNameTranslable) == 1);
                        if (colEnteredData != -1)
                            status1.setEnteredData(raw.getString(colEnteredData));

                        result.add(status1);
                        // moveToNext runs last in each pass. isAfterLast then ends the loop after
                        // the final row.
                        raw.moveToNext();
                    }
                }
            }

            return result;
        } catch (SQLiteException | NullPointerException | IllegalStateException exception) {
            LogFiles.logMessage("(readStatusesFromDB_limit) ", exception);
        }

        return null;
    }

    /**
     * Returns null for a null json, for a non-driver-card entry whose "groups" is null or missing,
     * or when "groups" is not an array. An empty groups array gives an item with an empty list.
     */
    public final OrderItem parseStatus(JSONObject json) {
        if (json == null) return null;
        JsonHelper helper = JsonHelper.InstanceHolder.instance;

        // With no "id" key the item's id is null. The item is still built and returned.
        String id = helper.getStringOrDefault(json, "id", null);

        OrderItem item = new OrderItem();
        item.id = id;
        item.name = helper.getStringOrEmpty(json, "name");
        item.alternativeName = helper.getStringOrEmpty(json, "alternativeName");
        item.ownDriverCardName = helper.getBooleanOrFalse(json, "ownDriverCardName", false);
        // A driver card reads only its start and end flags, and any groups are ignored.
        final boolean isDriverCard = !json.isNull("driverCard") && helper.getBooleanOrFalse(json, "driverCard", false);

        if (isDriverCard) {
            item.driverCard = true;
            item.startAutomatically = helper.getBooleanOrFalse(json, "startAutomatically", false);
            item.startAutomaticallyOnLogin = helper.getBooleanOrFalse(json, "startAutomaticallyOnLogin", false);
            item.showEndDriverCard = helper.getBooleanOrFalse(json, "forceEndDriverCard", false);
        } else {

            // isNull is true both for a missing "groups" key and for an explicit JSON null.
            if (json.isNull("groups")) {
                LogFiles.logMessage("(parseStatus:groups null) ", null);
                return null;
            }

            JSONArray groups;
            try {
                // getJSONArray throws when "groups" holds something other than an array, for
                // example a string. That case returns null too.
                groups = json.getJSONArray("groups");
            } catch (JSONException e) {
                LogFiles.logMessage("(parseStatus:JSONArray parse) ", e);
                return null;
            }

            // The groups list is created only on this non-driver-card path. A driver-card item
            // keeps whatever default OrderItem gives groups.
            item.groups = new ArrayList<>();

            if (groups.length() == 0) {
                return item;
            }


            // Each group is parsed inside its own try, so one malformed group is logged and
            // skipped while the loop goes on to the rest.
            for (int i = 0; i < groups.length(); i++) {

                JSONObject group;
                try {
                    group = groups.getJSONObject(i);

                    // A missing key gives the empty string, which matches no case below, so the
                    // group is dropped without an error.
                    String key = helper.getStringOrEmpty(group, "key");
                    boolean isMandatory = helper.getBooleanOrFalse(group, "isMandatory", false);
                    // Every group needs an "options" object, even keys that read nothing from it.
                    // Without one, the JSONException skips the whole group, including the "events"
                    // flag.
                    JSONObject options = group.getJSONObject("options");

                    // Unknown keys are skipped without adding a group.
                    switch (key) {
                        case "fuel": {

                            Detail.FuelCostDetails fuel = new Detail.FuelCostDetails(key);

                            fuel.amount = helper.getBooleanOrFalse(options, "amount", false);
                            fuel.totalCost = helper.getBooleanOrFalse(options, "totalCost", false);
                            fuel.costPerL = helper.getBooleanOrFalse(options, "costPerL", false);
                            fuel.costPerUnit = helper.getBooleanOrFalse(options, "costPerUnit", false);
                            fuel.currency = helper.getBooleanOrFalse(options, "currency", false);
                            fuel.isMandatory = isMandatory;

                            if (!options.isNull("unit")) {
                                // An empty "unit" array leaves the field null through
                                // parseStringList. A non-array value throws and drops the whole
                                // fuel group.
                                fuel.unit = parseStringList(options.getJSONArray("unit"));
                            }

                            if (!options.isNull("station")) {
                                fuel.station = parseStringList(options.getJSONArray("station"));
                            }

                            if (!options.isNull("type")) {
                                fuel.typeS = parseStringList(options.getJSONArray("type"));
                            }

                            if (!options.isNull("paymentType")) {
                                fuel.paymentType = parseStringList(options.getJSONArray("paymentType"));
                            }

                            item.groups.add(fuel);
                            break;
                        }
                        // "load" and "unload" build the same CargoDetails. Only the key passed to
                        // its constructor tells them apart.
                        case "load":
                        case "unload": {

                            Detail.CargoDetails cargo = new Detail.CargoDetails(key);

                            cargo.amount = helper.getBooleanOrFalse(options, "amount", false);
                            cargo.isADR = helper.getBooleanOrFalse(options, "isADR", false);
                            cargo.cargoName = helper.getBooleanOrFalse(options, "cargoName", false);
                            cargo.waitTime = helper.getBooleanOrFalse(options, "waitTime", false);
                            cargo.isMandatory = isMandatory;

                            if (!options.isNull("unit")) {
                                cargo.unit = parseStringList(options.getJSONArray("unit"));
                            }

                            // a list of amounts replaces the single amount field
                            if (cargo.amount && !options.isNull("ammounts")) {
                                cargo.amount = false;
                                cargo.amounts = parseUnitGroups(options, "ammounts");
                            }

                            cargo.refrigerationSettings = helper.getBooleanOrFalse(options, "refrigerationSettings", false);
                            cargo.refrigerationSettings2 = helper.getBooleanOrFalse(options, "refrigerationSettings2", false);
                            item.groups.add(cargo);
                            break;
                        }
                        case "cost": {

                            // Cost groups read no "unit" list, only paymentType.
                            Detail.CostDetails cost = new Detail.CostDetails(key);

                            cost.amount = helper.getBooleanOrFalse(options, "amount", false);
                            cost.totalCost = helper.getBooleanOrFalse(options, "totalCost", false);
                            cost.costPerUnit = helper.getBooleanOrFalse(options, "costPerUnit", false);
                            cost.costName = helper.getBooleanOrFalse(options, "costName", false);
                            cost.currency = helper.getBooleanOrFalse(options, "currency", false);
                            cost.isMandatory = isMandatory;


                            if (!options.isNull("paymentType")) {
                                cost.paymentType = parseStringList(options.getJSONArray("paymentType"));
                            }

                            item.groups.add(cost);
                            break;
                        }
                        case "breakdown": {
                            Detail.ContinuationInfo info = new Detail.ContinuationInfo(key);
                            info.description = helper.getBooleanOrFalse(options, "description", false);
                            info.suggestedDelay = helper.getBooleanOrFalse(options, "suggestedDelay", false);
                            info.canContinue = helper.getBooleanOrFalse(options, "canContinue", false);
                            info.isMandatory = isMandatory;

                            item.groups.add(info);
                            break;
                        }
                        case "events": {
                            // "events" only flags the item and adds nothing to groups.
                            item.isEventStatus = true;
                            break;
                        }
                        case "attachments": {
                            // Attachments and notes read nothing from options. Their group only
                            // records the key and isMandatory.
                            Detail.Identity identity = new Detail.Identity(key);
                            identity.isMandatory = isMandatory;
                            item.groups.add(identity);
                            break;
                        }
                        case "notes": {
                            Detail.Placeholder placeholder = new Detail.Placeholder(key);
                            placeholder.isMandatory = isMandatory;
                            item.groups.add(placeholder);
                            break;
                        }
                        case "trade": {
                            Detail.TradeOptions tradeOptions = new Detail.TradeOptions(key);
                            // With no "tradeDescription" the description stays null instead of
                            // becoming an empty string.
                            tradeOptions.tradeDescription = helper.getStringOrDefault(options, "tradeDescription", null);
                            tradeOptions.isMandatory = isMandatory;

                            if (!options.isNull("tradeLoad")) {
                                // tradeLoad and tradeUnload stay unset when the key is missing.
                                // They are null when the array is empty or no entry has a usable
                                // unit list.
                                tradeOptions.tradeLoad = parseUnitGroups(options, "tradeLoad");
                            }

                            if (!options.isNull("tradeUnload")) {
                                tradeOptions.tradeUnload = parseUnitGroups(options, "tradeUnload");
                            }

                            tradeOptions.tradeLoadEnable = helper.getBooleanOrFalse(options, "tradeLoadEnable", null);
                            tradeOptions.tradeUnloadEnable = helper.getBooleanOrFalse(options, "tradeUnloadEnable", null);

                            item.groups.add(tradeOptions);
                            break;
                        }
                        case "questions": {
                            Detail.QuestionSet set = new Detail.QuestionSet(key);
                            set.isMandatory = isMandatory;

                            // Questions are kept as plain strings. An empty array leaves the field
                            // null.
                            if (!options.isNull("questions")) {
                                set.questions = parseStringList(options.getJSONArray("questions"));
                            }

                            item.groups.add(set);
                            break;
                        }
                    }
                } catch (JSONException e) {
                    // The group being built when the exception hit is never added, so fields set
                    // before the failure are lost with it.
                    LogFiles.logMessage("(parseStatus:JSONObject parse) ", e);
                }
            }

        }

        return item;
    }

    /**
     * Returns null if the key is missing, is not an array, or is empty. Entries that are not
     * objects, have no "unit" array, or give an empty unit list are skipped, so the result can be
     * an empty list.
     */
    public final List<AmountItem> parseUnitGroups(JSONObject options, String jsonKeyAmmounts) {
        JSONArray array;

        try {
            // Besides a missing key, getJSONArray throws for a non-array value. Both cases end in
            // null.
            array = options.getJSONArray(jsonKeyAmmounts);
        } catch (JSONException ignored) {
            return null;
        }

        // An empty array gives null here, while a non-empty array whose entries are all skipped
        // gives an empty list.
        if (array.length() == 0) return null;

        List<AmountItem> result = new ArrayList<>();

        for (int i = 0; i < array.length(); i++) {

            JSONObject unit;

            try {
                unit = array.getJSONObject(i);
            } catch (JSONException ignored) {
                continue;
            }

            List<String> item;

            try {
                // An entry without a "unit" array is skipped. An empty "unit" array passes here
                // but yields null from parseStringList and is dropped below.
                JSONArray unitStr = unit.getJSONArray("unit");
                item = parseStringList(unitStr);
            } catch (JSONException ignored) {
                continue;
            }

            // Example: [{"unit":["kg"]},{"unit":[]},5] gives a single AmountItem, because the
            // empty list and the non-object entry are both skipped.
            if (item != null && !item.isEmpty()) {
                result.add(new AmountItem(item));
            }
        }

        return result;
    }

    /**
     * Returns null rather than an empty list for an empty array, so callers null-check the result.
     */
    public final List<String> parseStringList(JSONArray jsonArray) throws JSONException {
        // Stays null unless the array has at least one element.
        List<String> result = null;

        if (jsonArray.length() != 0) {
            result = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                // A getString failure propagates to the caller, so one bad entry fails the whole
                // list rather than being skipped.
                result.add(jsonArray.getString(i));
            }
        }

        return result;
    }

    /**
     * Keeps driver-card statuses when forDriverCards is true, and only the other statuses
     * otherwise. Returns null instead of an empty list when nothing is kept or the file is
     * missing, unreadable or not a JSON array.
     */
    public final List<OrderItem> loadStatusesFromFile(boolean forDriverCards) {
        // Built fresh on each call from LogFiles.internalDir. Nothing here creates the directory.
        String path = getStatusesFilePath();
        String statusesStr = "";

        if (path != null && !path.isEmpty()) {
            File file = new File(path);
            // A missing file leaves statusesStr empty, which gives the null return below without
            // any log entry.
            if (file.exists()) {
                try {
                    // The whole file is read into a single buffer sized from its length.
                    byte[] bytes = new byte[(int) file.length()];

                    try (FileInputStream fis = new FileInputStream(file)) {
                        //noinspection ResultOfMethodCallIgnored
                        fis.read(bytes);
                    }

                    statusesStr = new String(bytes);
                } catch (FileNotFoundException e) {
                    LogFiles.logMessage("(readTextFromFile:fileNotFound) ", e);
                } catch (IOException e) {
                    LogFiles.logMessage("(readTextFromFile:cannotReadFile) ", e);
                }

            }
        }

        // A file that exists but has zero length also ends here with null.
        if (statusesStr.isEmpty()) return null;

        JSONArray statuses;
        try {
            // The top level must be a JSON array. An object at the top level is logged and gives
            // null.
            statuses = new JSONArray(statusesStr);
        } catch (JSONException e) {
            LogFiles.logMessage("(parseStatuses:JSONArray parse) ", e);
            return null;
        }

        if (statuses.length() == 0) return null;

        List<OrderItem> result = new ArrayList<>();

        for (int i = 0; i < statuses.length(); i++) {
            try {
                JSONObject json = statuses.getJSONObject(i);
                // Entries that parseStatus rejects with null are dropped.
                OrderItem status = parseStatus(json);

                // Example: with forDriverCards false, an entry parsed with driverCard true is
                // dropped, and one with driverCard false is kept.
                if (status != null && (forDriverCards && status.driverCard || !forDriverCards && !status.driverCard))
                    result.add(status);
            } catch (JSONException e) {
                LogFiles.logMessage("(parseStatuses:JSONObject parse) ", e);
                // Parsing stops at the first element that is not a JSON object. Statuses already
                // collected are still returned.
                break;
            }

        }

        return result.size() > 0 ? result : null;
    }

    /**
     * An update matches rows by id only. Columns not put into the values are left unchanged on
     * update.
     */
    public final boolean saveStatus(boolean isAdd, String tableName, String id, Long timestamp, String name, Long start, Long stop, String messageId, Integer status, String account, Boolean nameTranslable, String enteredData) {

        // A fresh ContentValues on every call, so a false return from fillStatusValues leaves
        // nothing to reuse.
        ContentValues contentValues = new ContentValues();

        if (!fillStatusValues(contentValues, isAdd, id, timestamp, name, start, stop, messageId, status, account, nameTranslable, enteredData))
            return false;

        DatabaseHelper database = DatabaseHelper.InstanceHolder.instance;
        // An update changes every row whose id matches, in whichever table is named. The boolean
        // comes from DatabaseHelper's insert or updateRows.
        return isAdd ? database.insert(tableName, contentValues) : database.updateRows(tableName, contentValues, "id = ?", new String[]{id});
    }

    /**
     * On false, contentValues may already hold some fields, such as id, and should not be reused.
     */
    public final boolean fillStatusValues(ContentValues contentValues, boolean isAdd, String id, Long timestamp, String name, Long start, Long stop, String messageId, Integer status, String account, Boolean nameTranslable, String enteredData) {

        // The id is required for both add and update, because an update uses it as its only match
        // key.
        if (id == null || id.isEmpty()) {
            LogFiles.logMessage("(addUpdateStatus_setCV) id == null || id.isEmpty()", null);
            return false;
        }

        // id is always written, even on update, where it equals the WHERE value.
        contentValues.put("id", id);

        // timestamp and name are required only when a new row is added
        if (isAdd) {
            // On update, timestamp and name are never written, even when passed, so an update
            // cannot change them.
            if (timestamp == null) {
                LogFiles.logMessage("(addUpdateStatus_setCV) timestamp == null || timestamp.isEmpty()", null);
                return false;
            }
            contentValues.put("timestamp", timestamp);
        }

        if (isAdd) {
            if (name == null || name.isEmpty()) {
                LogFiles.logMessage("(addUpdateStatus_setCV) name == null || name.isEmpty()", null);
                return false;
            }

            contentValues.put("name", name);
        }

        // start and stop are written only when given, so an update that passes null keeps the
        // stored values.
        if (start != null) {
            contentValues.put("start", start);
        }

        if (stop != null) {
            contentValues.put("stop", stop);
        }

        // An empty messageId or enteredData is not written, but an empty account is, since account
        // is only checked for null.
        if (messageId != null && !messageId.isEmpty()) {
            contentValues.put("message_id", messageId);
        }

        // The status goes into the exe_status column, the same column readStatuses filters on.
        if (status != null) {
            contentValues.put("exe_status", status);
        }

        if (account != null) {
            contentValues.put("account", account);
        }

        if (nameTranslable != null) {
            // Stored through ContentValues' Boolean overload. readStatuses reads it back as true
            // only when the stored integer is 1.
            contentValues.put("translable", nameTranslable);
        }

        // An empty enteredData leaves the stored value as it was on update, and leaves the column
        // unset on add.
        if (enteredData != null && !enteredData.isEmpty()) {
            contentValues.put("enteredData", enteredData);
        }
        return true;
    }

    /**
     * Example: an internalDir of "/d" and a separator of "/" give
     * "/d/nvm_common/statusesV2/statusesV2.json".
     */
    public static String getStatusesFilePath() {
        // The same AtraxKT.apiClient value joins each path segment, both here and in
        // getStatusesDirPath.
        return getStatusesDirPath() + AtraxKT.pathSeparator + "statusesV2.json";
    }

    /**
     * Only builds the string. Whether the directory exists is checked later by
     * loadStatusesFromFile's file.exists().
     */
    public static String getStatusesDirPath() {
        return LogFiles.internalDir + AtraxKT.pathSeparator + "nvm_common" + AtraxKT.pathSeparator + "statusesV2";
    }
}
