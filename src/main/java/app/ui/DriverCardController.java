/*
 * Keeps a per-login driver card that alternates between status 1 (started, with a start time) and
 * status 2 (stopped, with a stop time). The constructor loads the first "driverCardHistory" record
 * for the standby driver into lastEvent. autoStart and resumeOnLogin check their conditions and
 * then call recordEvent. recordEvent reads the card's current row in "driverCardEvents", flips its
 * status and writes it back, then adds a history row. It then sends a JSON status, either through
 * the status store's waiting packets or through the message queue.
 */
package app.ui;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import pl.renrovel.atrax_kt_mobile.R;
import pl.renrovel.jatrax_kt_mobile.AtraxKT;
import app.StatusStore;

public final class DriverCardController {

    /**
     * Used to build dialog strings and to add location data to outgoing JSON.
     */
    public final Context context;

    /**
     * May be null; autoStart, resumeOnLogin and recordEvent then return null without touching
     * storage.
     */
    public OrderItem settings;

    /**
     * Assigned only in the constructor, and recordEvent never refreshes it, so the dialog and
     * resume checks use the history state from construction time.
     */
    public MessageRecord lastEvent;

    public DriverCardController(final Context context, final OrderItem driverCardSettings) {
        this.context = context;
        settings = driverCardSettings;
        lastEvent = findFirstEvent("driverCardHistory", AtraxKT.serverConfig.getStandbyDriver().login);
    }

    /**
     * Returns the first element readStatuses gives for this table and login, or null when that
     * result is null or empty.
     */
    public static MessageRecord findFirstEvent(
            final String tableEvents, final String accountLogin) {
        final List<MessageRecord> result = new StatusStore().readStatuses(
                tableEvents,
                null,
                null,
                "1",
                accountLogin);
        if (result != null && result.size() > 0) {
            return result.get(0);
        }
        return null;
    }

    /**
     * Starts only when card permission is on, settings exist, and automatic start is wanted
     * outside login. The dialog must also have been shown, so a card whose last history status is
     * 1 is not toggled to stopped here.
     */
    public final MessageRecord autoStart() {
        if ((AtraxKT.serverConfig.getStandbyDriver().permissions.drivercardEnabled) && (settings != null)) {
            if (settings.startAutomatically && !settings.startAutomaticallyOnLogin) {
                if (showDriverCardStartedDialog()) {
                    return recordEvent();
                }
            }
        }
        return null;
    }

    /**
     * recordEvent toggles based on the "driverCardEvents" row, not on lastEvent. If that row is
     * also at status 1, this call records a stop.
     */
    public final MessageRecord resumeOnLogin() {
        if ((settings != null) && (lastEvent != null)) {
            if (lastEvent.getStatus() == 1) {
                return recordEvent();
            }
        }
        return null;
    }

    /**
     * Returns true after showing the dialog when there is no history or the last status is 0 or 2;
     * for status 1 it shows nothing and returns false.
     */
    public final boolean showDriverCardStartedDialog() {
        if (lastEvent == null
                || lastEvent.getStatus() == 2
                || lastEvent.getStatus() == 0) {
            final DialogHelper dialogHelper = new DialogHelper();
            dialogHelper.showCustomDialog(context, null, context.getString(R.string.driverCardHasBeenStarted),
                    2, true, false, null,
                    context.getString(R.string.btnOK_upperCase),
                    null, null, null);
            return true;
        }
        return false;
    }

    // Toggles the driver card between started and stopped, stores the change and reports it.
    public final MessageRecord recordEvent() {
        if (settings == null) {
            return null;
        }
        // The live state comes from "driverCardEvents", a different table from the history that
        // lastEvent was read from.
        MessageRecord driverCardRecord = findFirstEvent("driverCardEvents", AtraxKT.serverConfig.getStandbyDriver().login);
        String id = null;
        boolean saved;
        Long start = null;
        Long stop = null;
        String navisionCode = "id_drivercard_start";
        // A started record keeps its own id so the stop pairs with it; a stopped one restarts
        // under settings.id. With no row, id stays null.
        if (driverCardRecord != null) {
            if (driverCardRecord.getStatus() == 1) {
                id = driverCardRecord.getId();
            } else {
                id = settings.id;
            }
        }
        // The "NO_ID" marker also keeps the id out of the start JSON further down.
        id = (id != null) ? id : "NO_ID";
        final long timestamp = System.currentTimeMillis();
        final JsonHelper appHelper = JsonHelper.InstanceHolder.instance;
        final long serverTime = appHelper.toServerTime(timestamp);
        // With no row yet, a new started record is built and saved is true, so it is written with
        // saveStatus rather than the update-or-insert path.
        if (driverCardRecord == null) {
            saved = true;
            if (settings.ownDriverCardName) {
                navisionCode = settings.name;
            }
            driverCardRecord = new MessageRecord(id, navisionCode, serverTime);
            driverCardRecord.setStatus(1);
            driverCardRecord.setStart(serverTime);
            start = serverTime;
        } else {
            saved = false;
            driverCardRecord.setTimestamp(serverTime);
            // Example: status 1 becomes 2, stop gets serverTime, start stays null, and the name
            // becomes alternativeName or "id_drivercard_stop".
            if (driverCardRecord.getStatus() == 1) {
                driverCardRecord.setStatus(2);
                driverCardRecord.setStop(serverTime);
                stop = serverTime;
                navisionCode = settings.ownDriverCardName ? settings.alternativeName : "id_drivercard_stop";
            } else {
                driverCardRecord.setStatus(1);
                driverCardRecord.setStart(serverTime);
                start = serverTime;
                if (settings.ownDriverCardName) {
                    navisionCode = settings.name;
                }
            }
        }
        driverCardRecord.setId(id);
        driverCardRecord.setName(navisionCode);
        // Built-in codes are marked translatable; own card names are not.
        driverCardRecord.setNameTranslable(!settings.ownDriverCardName);
        driverCardRecord.setAccount(AtraxKT.serverConfig.getStandbyDriver().login);
        // Detached copy handed back to the caller
        final MessageRecord record = new MessageRecord(driverCardRecord.getId(), driverCardRecord.getName(), driverCardRecord.getTimestamp());
        record.setStatus(driverCardRecord.getStatus());
        record.setMessageId(driverCardRecord.getMessageId());
        record.setStart(driverCardRecord.getStart());
        record.setStop(driverCardRecord.getStop());
        record.setAccount(driverCardRecord.getAccount());
        record.setNameTranslable(driverCardRecord.isNameTranslable());
        StatusStore statusStore = new StatusStore();
        if (saved) {
            statusStore.saveStatus(true, "driverCardEvents", driverCardRecord.getId(), driverCardRecord.getTimestamp(),
                    driverCardRecord.getName(), start, stop, null, driverCardRecord.getStatus(),
                    AtraxKT.serverConfig.getStandbyDriver().login, null, null);
        } else {
            // The row is matched on the account column equal to the login, not on the record id.
            final String account = AtraxKT.serverConfig.getStandbyDriver().login;
            String accountRecord = driverCardRecord.getId();
            Long timestampRecord = driverCardRecord.getTimestamp();
            String driverNameRecord = driverCardRecord.getName();
            Integer statusRecord = driverCardRecord.getStatus();
            ContentValues cv = new ContentValues();
            // If fillStatusValues returns false, "driverCardEvents" is left unchanged, but the
            // history row below is still written.
            if (statusStore.fillStatusValues(cv, false,
                    accountRecord,
                    timestampRecord,
                    driverNameRecord,
                    start,
                    stop,
                    null,
                    statusRecord,
                    null,
                    null,
                    null)) {
                DatabaseHelper appStore = DatabaseHelper.InstanceHolder.instance;
                final String VEHICLE = "account";
                final String COUNT_VEHICLE = VEHICLE + " = ?";
                final String[] PROJECTION = new String[]{VEHICLE};
                final String[] WHERE = new String[]{account};
                // Update the account's row if it exists, otherwise insert it
                try (final Cursor cursor = appStore.query("driverCardEvents", PROJECTION, COUNT_VEHICLE, WHERE, null)) {
                    if (cursor != null && cursor.getCount() > 0) {
                        appStore.updateRows("driverCardEvents", cv, COUNT_VEHICLE, WHERE);
                    } else {
                        appStore.insert("driverCardEvents", cv);
                    }
                }
            }
        }
        // Every toggle appends to history with the same start/stop values and the translatable
        // flag, whichever branch wrote the events table.
        statusStore.saveStatus(true, "driverCardHistory", driverCardRecord.getId(), driverCardRecord.getTimestamp(),
                navisionCode, start, stop, null, driverCardRecord.getStatus(),
                AtraxKT.serverConfig.getStandbyDriver().login, !settings.ownDriverCardName, null);
        final boolean stopEvent = driverCardRecord.getStatus() == 2;
        boolean event = false;
        String operationCodeKey;
        String messageId;
        JSONObject statusJSONObject = new JSONObject();
        try {
            // The JSON time is serverTime divided by 1000 and narrowed to int.
            final int startStopTime = (int) (serverTime / 1000);
            if (stopEvent) {
                statusJSONObject.put("stop", startStopTime);
                event = false;
                operationCodeKey = "clbCmd_statusV2SendStop";
                String _messageId = driverCardRecord.getMessageId();
                // A stop without a known message id is sent directly instead of queued
                if (_messageId == null || _messageId.isEmpty()) {
                    event = true;
                }
                messageId = _messageId;
            } else {
                // A start message carries the id (unless it is "NO_ID"), the start time and
                // driverCard=true, and has no message id.
                statusJSONObject = new JSONObject();
                if (!id.equals("NO_ID")) {
                    statusJSONObject.put("id", id);
                }
                statusJSONObject.put("start", startStopTime);
                statusJSONObject.put("driverCard", true);
                event = false;
                operationCodeKey = "clbCmd_statusV2SendStart";
                messageId = null;
            }
        } catch (JSONException jsonException) {
            // The database rows are already written, so on a JSON error the record is returned
            // without anything being sent.
            LogFiles.logMessage("(createStatusJSONObject:JSONObject parse) ", jsonException);
            return record;
        }
        // Location data is added to the JSON before either send path.
        appHelper.putLocationData(context, statusJSONObject);
        // Only a stop whose record has no message id goes to addWaitingPacket. A stop with a
        // message id, and every start, is enqueued, passing that message id (null for starts).
        if (event) {
            statusStore.addWaitingPacket(statusJSONObject, AtraxKT.serverConfig.getStandbyDriver().login, id, driverCardRecord.getTimestamp(), operationCodeKey);
        } else {
            final MessageQueue queue = MessageQueue.InstanceHolder.instance;
            queue.enqueueFileWithCallback(AtraxKT.serverConfig, id, serverTime, statusJSONObject.toString(), operationCodeKey, messageId, "driverCardEvents");
        }
        // The returned copy reflects the toggled state even when nothing was sent.
        return record;
    }

}
