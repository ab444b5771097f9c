/*
 * Turns the on-screen acceptance checklist into a JSON protocol, checks it together with the
 * surrounding report form, and hands it to the message queue. The run method first walks each
 * group's element views, reading checkbox state, typed amounts, notes and attachment lists into
 * group JSON, a memo copy and attachment items. An invalid amount, or a required element left
 * unchecked without a note, stops it at that point. A result with JSON is then checked against the
 * owning report fragment's driver, vehicle, odometer, signature and address inputs, one problem
 * per dialog. Once all pass, the protocol, its signatures and its attachments are queued under one
 * local file name, the memo is saved and the screen is closed.
 */
package app.ui;

import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.renrovel.atrax_kt_mobile.R;
import pl.renrovel.jatrax_kt_mobile.AtraxKT;
import pl.renrovel.jatrax_kt_mobile.activities.Main_Activity;
import pl.renrovel.jatrax_kt_mobile.helpers.Media_helper;
import com.google.android.material.snackbar.Snackbar;

/**
 * Builds the acceptance protocol result from the checked groups, validates the form
 * and queues the finished protocol for upload.
 */
public final class AcceptanceBuildResultTask implements Runnable {

    /**
     * Supplies the context for strings, the protocol-level note and attachments, and the mode that
     * is reset when required notes are missing.
     */
    public final AcceptanceProtocol protocol;
    /**
     * Cast in run to AcceptanceReportFragment.ClearFocusCallback, so any other implementation
     * fails with ClassCastException; its outer fragment supplies the form views and state checked
     * after building.
     */
    public final AcceptanceProtocol.AttachmentHost fragment;
    /**
     * Raw list that run treats as ReportSetting groups; when it is null or empty no result is
     * built and only the focus clearing happens.
     */
    public final List groups;

    /**
     * Stores the three references without checking them; nothing is read until run.
     */
    public AcceptanceBuildResultTask(AcceptanceProtocol protocol, AcceptanceProtocol.AttachmentHost fragment,
            List groups) {
        this.protocol = protocol;
        this.fragment = fragment;
        this.groups = groups;
    }

    /**
     * Builds the result inside the labelled block, then runs the form checks only for a result
     * with JSON. Each failed check shows one dialog and returns with nothing queued; only full
     * success queues the protocol and navigates back.
     */
    @Override
    public final void run() {
        AcceptanceProtocol.AttachmentHost host = this.fragment;
        AcceptanceProtocol protocol = this.protocol;
        List groups = this.groups;
        // Stays null when there are no groups, when an amount is invalid, or when required notes
        // are missing; each of these skips the form checks below.
        BuildResult result = null;
        // The label lets an invalid amount leave the whole building step, skipping the
        // missing-notes handling as well as result creation.
        build:
        if (groups != null && groups.size() != 0) {
            // resultGroups is sent to the server, memoGroups always carries the group id for the
            // memo file, and elementAttachments collects files across all groups.
            JSONArray resultGroups = new JSONArray();
            JSONArray memoGroups = new JSONArray();
            ArrayList<AttachmentItem> elementAttachments = new ArrayList<>();
            String requiredMessage = protocol.context.getString(R.string.fieldRequired);
            // Required elements that are neither checked nor commented.
            ArrayList missingNotes = new ArrayList<>();
            for (ReportSetting group : (List<ReportSetting>) groups) {
                List<AttachmentNote> elements = group.elements;
                if (elements == null || elements.size() == 0) {
                    continue;
                }
                // index counts only elements that have a view, so it follows the on-screen order
                // rather than the list position.
                JSONArray groupElements = new JSONArray();
                int index = 0;
                boolean hasError = false;
                boolean hasAttachments = false;
                for (AttachmentNote element : group.elements) {
                    if (element.elementView == null) {
                        continue;
                    }
                    // Index followed by group id: index 0 in group "G5" gives "0G5". It links
                    // queued attachment items to the element JSON through id2.
                    String elementId = String.valueOf(index).concat(group.id);
                    JSONObject elementJson = new JSONObject();
                    // Incremented after the id is formed, so the first element with a view gets 0.
                    index++;
                    // Checkbox state is written back to the element, so the model matches the view
                    // even if building later aborts.
                    element.isChecked = ((MaterialCheckBox) element.elementView.findViewById(R.id.ac_child_checkBox))
                            .isChecked();
                    TextInputLayout amountLayout = (TextInputLayout) element.elementView.findViewById(R.id.ac_child_amountLayout);
                    // Clears an error left by an earlier attempt before validating again.
                    amountLayout.setError(null);
                    try {
                        int entryField = element.entryField;
                        // Entry field 1 stores the value under "percent" and 2 under "amount";
                        // other values have no numeric input here.
                        if (entryField == 1 || entryField == 2) {
                            TextInputEditText amountText = (TextInputEditText) element.elementView.findViewById(R.id.ac_child_amountText);
                            Editable amountEditable = amountText.getText();
                            if (amountEditable != null) {
                                Double amount = null;
                                String amountString = amountEditable.toString();
                                if (!amountString.isEmpty()) {
                                    try {
                                        // A comma is accepted as decimal separator: "12,5" parses
                                        // to 12.5.
                                        amount = Double.parseDouble(amountString.replace(",", "."));
                                    } catch (NumberFormatException e) {
                                        // Not a number: treated as a missing value.
                                    }
                                }
                                // A parsed number is stored even when the box is unchecked; an
                                // empty or unparsable value is an error only for a checked
                                // element.
                                if (amount != null) {
                                    elementJson.put(element.entryField == 1 ? "percent" : "amount", amount);
                                } else if (element.isChecked) {
                                    amountLayout.setError(requiredMessage);
                                    // Focus only the first invalid field of the group.
                                    if (!hasError) {
                                        // Posted to the main looper rather than called directly,
                                        // so the focus change runs later on the UI thread.
                                        new Handler(Looper.getMainLooper()).post(() -> amountText.requestFocus());
                                    }
                                    // The loop keeps going, so every invalid field of the group
                                    // gets its error shown before the abort.
                                    hasError = true;
                                }
                            }
                        }

                        List<Media_helper.FileListItem> attachmentList = element.attachmentList;
                        if (attachmentList != null && attachmentList.size() > 0) {
                            for (Media_helper.FileListItem item : element.attachmentList) {
                                AttachmentItem attachment = new AttachmentItem();
                                attachment.id = group.id;
                                attachment.id2 = elementId;
                                attachment.fileName = item.name;
                                attachment.fileNameWPath = item.fileNameWithPath;
                                // The file item's changed flag becomes the delete flag carried to
                                // the queue.
                                attachment.deleteAttachment = item.changed;
                                elementAttachments.add(attachment);
                            }
                            // id2 is written only when the element has at least one attachment.
                            elementJson.put("id2", elementId);
                            hasAttachments = true;
                        }
                        elementJson.put("elementName", element.getElementName());
                        elementJson.put("isCorrect", element.isChecked);
                        if (element.note != null && !element.note.isEmpty()) {
                            elementJson.put("notes", new JSONArray().put(element.note));
                        }
                        // A required element passes if it is checked or has a note; otherwise it
                        // is collected but still added to the group JSON.
                        if (element.isRequired && !element.isChecked && (element.note == null || element.note.isEmpty())) {
                            missingNotes.add(element);
                        }
                        // Reached only when every put above succeeded; a JSONException leaves the
                        // element out of its group.
                        groupElements.put(elementJson);
                    } catch (JSONException e) {
                        LogFiles.logMessage("(AcceptanceProtocol:buildResult:JSONObject put) ", e);
                    }
                }

                // An invalid amount aborts building the result.
                if (hasError) {
                    // Later groups are not read, so errors show only in the first group that has
                    // an invalid amount.
                    break build;
                }
                // A group whose elements all lack views adds nothing to either array.
                if (groupElements.length() > 0) {
                    JSONObject groupJson = new JSONObject();
                    try {
                        // The group id is only sent when one of its elements has attachments.
                        if (hasAttachments) {
                            groupJson.put("id", group.id);
                        }
                        groupJson.put("name", group.name);
                        // The same groupElements array is referenced from both objects, so the
                        // server result and the memo serialize identical element data.
                        groupJson.put("elements", groupElements);
                        resultGroups.put(groupJson);

                        // Copy kept for the memo file.
                        JSONObject memoJson = new JSONObject();
                        memoJson.put("id", group.id);
                        memoJson.put("name", group.name);
                        memoJson.put("elements", groupElements);
                        memoGroups.put(memoJson);
                    } catch (JSONException e) {
                        LogFiles.logMessage("(AcceptanceProtocol:buildResult:JSONObject put) ", e);
                    }
                }
            }

            // The result is built only when no required element is missing; otherwise the step
            // labels are updated and result stays null.
            if (missingNotes.size() <= 0) {
                JSONObject resultJson;
                if (resultGroups.length() > 0) {
                    resultJson = new JSONObject();
                    try {
                        resultJson.put("groups", resultGroups);
                    } catch (JSONException e) {
                        LogFiles.logMessage("(AcceptanceProtocol:buildResult:JSONObject put) ", e);
                    }
                } else {
                    // Null when no group produced entries; the protocol note or attachments below
                    // can still create the object.
                    resultJson = null;
                }

                boolean hasRootAttachments = protocol.note.attachmentList != null && protocol.note.attachmentList.size() > 0;
                boolean hasNote = protocol.note.note != null && !protocol.note.note.isEmpty();
                ArrayList<AttachmentItem> rootAttachments = new ArrayList<>();
                if (hasRootAttachments || hasNote) {
                    if (resultJson == null) {
                        resultJson = new JSONObject();
                    }
                    try {
                        if (hasRootAttachments) {
                            // Root items leave id and id2 unset; they are queued separately under
                            // "attachments".
                            for (Media_helper.FileListItem item : protocol.note.attachmentList) {
                                AttachmentItem attachment = new AttachmentItem();
                                attachment.fileName = item.name;
                                attachment.fileNameWPath = item.fileNameWithPath;
                                attachment.deleteAttachment = item.changed;
                                rootAttachments.add(attachment);
                            }
                        }
                        if (hasNote) {
                            resultJson.put("notes", new JSONArray().put(protocol.note.note));
                        }
                    } catch (JSONException e) {
                        LogFiles.logMessage("(AcceptanceProtocol:buildResult:JSONObject put) ", e);
                    }
                }
                try {
                    // Counts both kinds of files, e.g. 2 root and 3 element attachments give 5;
                    // signatures are added later.
                    int fileCount = rootAttachments.size() + elementAttachments.size();
                    // With no JSON the count is not written and the result carries null JSON, so
                    // the form checks are skipped.
                    if (resultJson != null && fileCount > 0) {
                        resultJson.put("files", fileCount);
                    }
                } catch (JSONException e) {
                    LogFiles.logMessage("(AcceptanceProtocol:buildResult:JSONObject put) ", e);
                }
                result = new BuildResult(resultJson, rootAttachments, elementAttachments, memoGroups);
            } else {
                // Mode is reset to 0 and StepLabelUpdater runs synchronously with the missing
                // elements; run then continues to the focus clearing without form checks.
                protocol.mode = 0;
                new StepLabelUpdater(protocol, missingNotes, this).run();
            }
        }

        AcceptanceReportFragment.ClearFocusCallback callback = (AcceptanceReportFragment.ClearFocusCallback) host;
        // Focus is cleared on every path, including after a failed or skipped build.
        callback.onClearRequested();
        // A result without JSON, which happens when there are no group entries, note or
        // attachments, ends here silently.
        if (result != null && result.getJson() != null) {
            AcceptanceReportFragment owner = callback.outer;

            AutoCompleteTextView returningView = (AutoCompleteTextView) owner.rootView.findViewById(R.id.ar_returningDropdown);
            Editable returningText = returningView.getText();
            // For report type 0, selectedRecipient must be set and, when the returning dropdown
            // has text, its name must equal that text; otherwise the dropdown is cleared and
            // focused and a dialog asks for the returning driver.
            if (owner.reportType == 0 && (owner.selectedRecipient == null || returningText != null
                    && !owner.selectedRecipient.getName().equals(returningText.toString()))) {
                returningView.setText("");
                returningView.requestFocus();
                AcceptanceReportFragment.showInfoDialog(owner, owner.getString(R.string.pleaseChoiceReturningDriver));
                return;
            }

            AutoCompleteTextView recipientView = (AutoCompleteTextView) owner.rootView.findViewById(R.id.ar_recipientDropdown);
            Editable recipientText = recipientView.getText();
            // The recipient dropdown is compared with selectedReturningDriver in the same way for
            // report type 0.
            if (owner.reportType == 0 && (owner.selectedReturningDriver == null || recipientText != null
                    && !owner.selectedReturningDriver.getName().equals(recipientText.toString()))) {
                recipientView.setText("");
                recipientView.requestFocus();
                AcceptanceReportFragment.showInfoDialog(owner, owner.getString(R.string.pleaseChoiceRecipientDriver));
                return;
            }

            // focusTarget starts as the vehicle field and switches to the odometer field once the
            // vehicle matches, so the final dialog focuses whichever field failed.
            EditText focusTarget = (AutoCompleteTextView) owner.rootView.findViewById(R.id.ar_vehicleRegisterNoDropdown);
            Editable vehicleText = focusTarget.getText();
            int messageId;
            // A vehicle must be selected and, unless the field text is null, its name must equal
            // that text.
            if (owner.selectedVehicle != null && (vehicleText == null
                    || owner.selectedVehicle.getName().equals(vehicleText.toString()))) {
                TextInputEditText odometerView = (TextInputEditText) owner.rootView.findViewById(R.id.ar_odometerStateEditText);
                focusTarget = odometerView;
                String odometerText = odometerView.getText().toString();
                if (!odometerText.isEmpty()) {
                    long odometer = Long.parseLong(odometerText);
                    int reportType = owner.reportType;
                    // Number of signature files sent with the protocol.
                    int signatureCount;
                    // Types 0 and 1 need the sender signature (vehicleSelected and a non-zero
                    // lastUpdateTime), types 0 and 2 the recipient one (pendingSignature and a
                    // non-zero signatureCheckDone). Type 0 therefore counts 2, types 1 and 2 count
                    // 1, any other type 0.
                    if (reportType != 0 && reportType != 1) {
                        signatureCount = 0;
                    } else {
                        if (!owner.vehicleSelected || owner.lastUpdateTime == 0L) {
                            AcceptanceReportFragment.showInfoDialog(owner,
                                    owner.getString(R.string.pleaseAddDriverReturningSignature));
                            return;
                        }
                        signatureCount = 1;
                    }
                    if (reportType == 0 || reportType == 2) {
                        if (!owner.pendingSignature || owner.signatureCheckDone == 0L) {
                            AcceptanceReportFragment.showInfoDialog(owner,
                                    owner.getString(R.string.pleaseAddDriverRecipientSignature));
                            return;
                        }
                        signatureCount++;
                    }
                    // Server-adjusted time in milliseconds, used as the queue item timestamp and
                    // sent in seconds as remoteTime.
                    long serverTime = owner.fileUtils.toServerTime(System.currentTimeMillis());
                    try {
                        JSONObject json = result.getJson();
                        if (owner.reportType == 0 || owner.reportType == 1) {
                            JSONObject sender = new JSONObject();
                            // Falls back to the standby driver's id when no driver is selected;
                            // the recipient block below does the same.
                            Object senderId = owner.selectedRecipient == null
                                    ? AtraxKT.serverConfig.getStandbyDriver().driverID
                                    : owner.selectedRecipient.getId();
                            sender.put("driverId", senderId);
                            // Dates are sent in whole seconds: 90500 ms becomes 90.
                            sender.put("date", owner.lastUpdateTime / 1000L);
                            json.put("sender", sender);
                        }
                        if (owner.reportType == 0 || owner.reportType == 2) {
                            JSONObject recipient = new JSONObject();
                            Object recipientId = owner.selectedReturningDriver == null
                                    ? AtraxKT.serverConfig.getStandbyDriver().driverID
                                    : owner.selectedReturningDriver.getId();
                            recipient.put("driverId", recipientId);
                            recipient.put("date", owner.signatureCheckDone / 1000L);
                            json.put("recipient", recipient);
                        }
                        json.put("vehicleId", owner.selectedVehicle.getId());
                        json.put("remoteTime", serverTime / 1000L);
                        json.put("odometer", odometer);
                        JSONObject address = new JSONObject();
                        // A known location wins over the typed address: longitude goes to x,
                        // latitude to y.
                        if (owner.lastLocation != null) {
                            address.put("x", owner.lastLocation.getLongitude());
                            address.put("y", owner.lastLocation.getLatitude());
                        } else {
                            // Without a location the address has to be typed in.
                            TextInputEditText addressView = (TextInputEditText) owner.rootView.findViewById(R.id.ar_addressEditText);
                            if (addressView.getText().toString().isEmpty()) {
                                AcceptanceReportFragment.showInfoDialog(owner, owner.getString(R.string.pleaseEnterAddress));
                                addressView.requestFocus();
                                // Returning here queues nothing; the partly filled JSON belongs to
                                // this run only and is rebuilt on the next one.
                                return;
                            }
                            address.put("name", addressView.getText().toString());
                        }
                        json.put("address", address);
                        // files becomes attachments plus signatures: 5 attachment files with
                        // report type 0 give 5 + 2 = 7; it is written only when the sum is
                        // non-zero.
                        if (json.has("files")) {
                            signatureCount += owner.fileUtils.getIntOrDefault(json, "files", 0);
                        }
                        if (signatureCount != 0) {
                            json.put("files", signatureCount);
                        }
                        // ver carries the report type.
                        json.put("ver", owner.reportType);
                        boolean hasFiles = result.getRootAttachments() != null && result.getRootAttachments().size() != 0
                                || result.getElementAttachments() != null && result.getElementAttachments().size() != 0
                                || signatureCount != 0;
                        MessageQueue queue = MessageQueue.InstanceHolder.instance;
                        ServerConfig config = AtraxKT.serverConfig;
                        // Set when any file follows the protocol or either signature flag is set.
                        boolean skipWhenNotComplete = hasFiles || owner.vehicleSelected || owner.pendingSignature;
                        String content = json.toString();
                        // The main item is added first; its localFileName, read after addToQueue,
                        // is passed to each signature and attachment item queued next.
                        MessageQueue.QueueItem queueItem = new MessageQueue.QueueItem(11);
                        queueItem.timestamp = serverTime;
                        queueItem.storeQueueToDisk = true;
                        queueItem.data = content;
                        queueItem.userLogin = config.getStandbyDriver().login;
                        queueItem.dataForCallback = null;
                        queueItem.skipWhenNotComplete = skipWhenNotComplete;
                        queue.addToQueue(queueItem);
                        // Signatures are queued under the same report-type conditions used for
                        // counting them.
                        if (owner.reportType == 0 || owner.reportType == 1) {
                            AcceptanceReportFragment.queueSignature(owner, queue, queueItem.localFileName,
                                    owner.vehicleSelected, owner.acceptanceJsonPath, "sender", "returningSignature.jpg");
                        }
                        if (owner.reportType == 0 || owner.reportType == 2) {
                            AcceptanceReportFragment.queueSignature(owner, queue, queueItem.localFileName,
                                    owner.pendingSignature, owner.recipientSignaturePath, "recipient",
                                    "recipientSignature.jpg");
                        }
                        // Root files are queued under "attachments", element files under "groups".
                        AcceptanceReportFragment.queueAttachments(owner, queue, result.getRootAttachments(),
                                queueItem.localFileName, "attachments");
                        AcceptanceReportFragment.queueAttachments(owner, queue, result.getElementAttachments(),
                                queueItem.localFileName, "groups");
                        // Keep the filled-in groups so the editor data can be restored.
                        if (result.getGroupsJson() != null) {
                            AcceptanceProtocol memoOwner = owner.fragmentContext;
                            String memo = result.getGroupsJson().toString();
                            // Throws NullPointerException when the fragment has no protocol
                            // context, after the items are already queued.
                            Objects.requireNonNull(memoOwner);
                            ConfigStore files = ConfigStore.InstanceHolder.INSTANCE;
                            // The memo is written only when the protocol base directory exists or
                            // can be created; otherwise nothing is saved and no message is shown.
                            if (files.createDirectory(AcceptanceProtocol.getProtocolBasePath())) {
                                files.saveFile_String(AcceptanceProtocol.getProtocolBasePath()
                                        .concat(AtraxKT.pathSeparator)
                                        .concat("acceptanceProtocolMemo.json"), memo);
                            }
                        }
                        owner.keepSignatures = true;
                        // Feedback and back navigation need an attached activity; without one the
                        // protocol stays queued and nothing is shown.
                        if (owner.getActivity() != null) {
                            Snackbar.make(owner.getActivity().findViewById(R.id.viewContainer),
                                    owner.getString(R.string.acceptanceProtocolFinished), 0).show();
                            ((Main_Activity) owner.getActivity()).onBackPressed();
                        }
                        return;
                    } catch (JSONException e) {
                        // A JSONException is only logged; no dialog is shown.
                        LogFiles.logMessage("(AcceptanceProtocol_Fragment:onAcceptFinish:JSONObject parse) ", e);
                        return;
                    }
                }
                // Reached when the odometer field is empty.
                messageId = R.string.pleaseEnterOdometer;
            } else {
                messageId = R.string.pleaseChoiceVehicle;
            }
            // One dialog for the failed check, then focus moves to the vehicle or odometer field.
            AcceptanceReportFragment.showInfoDialog(owner, owner.getString(messageId));
            focusTarget.requestFocus();
        }
    }
}
