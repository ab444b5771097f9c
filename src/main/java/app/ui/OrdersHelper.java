/*
 * Builds the stage-completion dialog for orders, reads its answers back as JSON, and parses server
 * order JSON into ClickTarget objects for the order list. showOrderGroupsDialog resets fileItems
 * and groupMap, inflates one section per Detail and records each section's views in groupMap.
 * buildResult later walks groupMap and turns each section into JSON through getGroupValues,
 * putFieldValue or getAttachmentValues; it queues the picked files for upload only when no field
 * error was raised. Attachment picks come back through handleActivityResult and addSelectedFiles,
 * which append to the caller's item list and refresh the counters. The remaining methods map order
 * states to and from the server JSON, the ordersV2 table and the views that show them.
 */
package app.ui;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Environment;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.method.DigitsKeyListener;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Space;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.renrovel.atrax_kt_mobile.R;
import pl.renrovel.jatrax_kt_mobile.AtraxKT;
import pl.renrovel.jatrax_kt_mobile.activities.File_Explorer_Activity;
import pl.renrovel.jatrax_kt_mobile.helpers.Media_helper;
import pl.renrovel.jatrax_kt_mobile.helpers.Media_helper.FileListItem;
import androidx.core.content.ContextCompat;
import org.parceler.Parcels;

public final class OrdersHelper {

    /**
     * Both relative folders are built once in the static block below from "KT4", the platform path
     * separator and "ordersV2". getInMediaPath and getOutMediaPath place them under the public
     * Downloads folder, and createDirectories creates them there.
     */
    public static final String inMediaDir;
    public static final String outMediaDir;

    static {
        // With a separator of "/", ordersDir becomes "KT4/ordersV2"; the two media folder names
        // are then joined onto it by StringUtils.concat.
        String ordersDir = StringUtils.newStringBuilder("KT4").append(AtraxKT.pathSeparator).append("ordersV2").toString();
        inMediaDir = StringUtils.concat(ordersDir, "ingMedia");
        outMediaDir = StringUtils.concat(ordersDir, "outMedia");
    }

    /**
     * Outcome of reading one section: values holds the JSON collected for it, and showError tells
     * buildResult that at least one field failed, in which case no file is queued.
     */
    public static final class ValuesResult {
        public JSONObject values;
        public boolean showError;
    }

    /**
     * Files picked in the open dialog. showOrderGroupsDialog replaces it with an empty list each
     * time it runs; getAttachmentValues and buildResult read it, and deleteChangedFiles cleans it
     * up when the dialog is cancelled.
     */
    public ArrayList<FileListItem> fileItems;
    /**
     * Section key, such as "fuel" or "attachments", mapped to its mandatory flag and views.
     * showOrderGroupsDialog fills it and it stays null until then; in that case buildResult
     * reports an error at once.
     */
    public HashMap<String, MandatoryViews> groupMap;
    /**
     * Used by the instance methods for inflating views, string and colour lookups and dp-to-pixel
     * conversions.
     */
    public final Context context;

    /**
     * Each new helper also makes sure both media folders exist, logging instead of failing when
     * they cannot be made.
     */
    public OrdersHelper(Context context) {
        this.context = context;
        createDirectories();
    }

    /**
     * Static, so it runs without an instance; the constructor calls it on every creation. A folder
     * counts as ready when it already is a directory or when mkdirs succeeds. A plain file with
     * the same name, an empty path or a failed mkdirs only leads to a log line with the path,
     * never to an exception.
     */
    public static void createDirectories() {
        String inPath = getInMediaPath();
        boolean outReady = false;
        boolean inReady;
        if (inPath != null && !inPath.isEmpty()) {
            File dir = new File(inPath);
            // mkdirs also creates missing parents such as the "KT4" folder, and returns false when
            // it could not make the folder.
            inReady = dir.exists() ? dir.isDirectory() : dir.mkdirs();
        } else {
            inReady = false;
        }
        if (!inReady) {
            LogFiles.logMessage("(OrdersV2_helper:createDirectory) ".concat(getInMediaPath()), null);
        }
        String outPath = getOutMediaPath();
        if (outPath != null && !outPath.isEmpty()) {
            File dir = new File(outPath);
            outReady = dir.exists() ? dir.isDirectory() : dir.mkdirs();
        }
        if (!outReady) {
            LogFiles.logMessage("(OrdersV2_helper:createDirectory) ".concat(getOutMediaPath()), null);
        }
    }

    /**
     * Returns true when the section has an error. A non-mandatory section with no files writes
     * nothing and returns false. A mandatory section with no files marks the attachment view with
     * errorMessage and returns true. Otherwise each file becomes an object with fileName,
     * fileNameWPath and orgFileNameWPath, plus fileModified when isOffline is false, and the array
     * is put into jo under elementKey.
     */
    public boolean getAttachmentValues(String errorMessage, boolean isOffline, MandatoryViews mandViews, List<View> viewsList, JSONObject jo, String elementKey) {
        // Both conditions are needed: an optional section with files still writes them, and a
        // mandatory one without files still has to show its error.
        if (!mandViews.isMandatory() && (fileItems == null || fileItems.isEmpty())) return false;
        boolean isFilesExists = false;
        if (fileItems != null && !fileItems.isEmpty()) {
            isFilesExists = true;
        }
        for (View view : viewsList) {
            FormElement viewElement = (FormElement) view.getTag();
            // Only the attachment element, built with type 4, carries the error. Clearing it on
            // success hides the error text view through setFieldError.
            if (viewElement.type == 4) {
                if (mandViews.isMandatory() && !isFilesExists) {
                    setFieldError(viewElement, errorMessage);
                    return true;
                } else {
                    setFieldError(viewElement, null);
                }
            }
        }
        JSONArray ja = new JSONArray();
        try {
            JSONObject jItem;
            for (FileListItem item : fileItems) {
                jItem = new JSONObject();
                jItem.put("fileName", item.name);
                jItem.put("fileNameWPath", item.fileNameWithPath);
                jItem.put("orgFileNameWPath", item.orgFileNameWithPath);
                if (!isOffline) {
                    jItem.put("fileModified", item.changed);
                }
                ja.put(jItem);
            }
            // With elementKey "attachments", as buildResult passes it, two picked files give
            // {"attachments": [{...}, {...}]} inside the result object.
            jo.put(elementKey, ja);
        } catch (JSONException e) {
            LogFiles.logMessage("(getAttachmentValues:JSONObject parse) ", e);
            // A JSON failure counts as an error, so buildResult queues no files.
            return true;
        }
        return false;
    }

    /**
     * Walks a section's views in order and copies each value into vr.values, or into the object
     * picked by the element's JsonGroupSpec. In a mandatory section every missing value is marked
     * with errorMessage and reading goes on. In an optional section, a view whose value could not
     * be read clears its own error, sets showError and stops the loop. upperJO is the whole result
     * object, used when the spec's isAddToRoot() is true.
     */
    public ValuesResult getGroupValues(String errorMessage, MandatoryViews mandViews, List<View> viewsList, JSONObject upperJO) {
        ValuesResult vr = new ValuesResult();
        JSONObject valueJO;
        vr.values = new JSONObject();
        // accessJO is the object the current view writes into. It carries over between views,
        // which matters when a group array entry is not an object.
        JSONObject accessJO = null;
        // Counts consecutive type 2 views: a money value field followed by its currency dropdown,
        // both sharing one jsonId.
        int currencyCount = 0;
        boolean isOk;
        for (View view : viewsList) {
            isOk = false;
            FormElement viewElement = (FormElement) view.getTag();
            if (viewElement.group != null) {
                if (viewElement.group.isGroupAsArrayOrObject()) {
                    try {
                        JSONArray ja;
                        // The group array lives either in the whole result object or in this
                        // section's values, as isAddToRoot() decides; a new array is created on
                        // first use in the same place.
                        JSONObject tmpJO = viewElement.group.isAddToRoot() ? upperJO : vr.values;
                        if (tmpJO.has(viewElement.group.getGroupKey())) {
                            ja = tmpJO.getJSONArray(viewElement.group.getGroupKey());
                        } else {
                            ja = new JSONArray();
                            if (viewElement.group.isAddToRoot()) {
                                upperJO.put(viewElement.group.getGroupKey(), ja);
                            } else {
                                vr.values.put(viewElement.group.getGroupKey(), ja);
                            }
                        }
                        // Entries are reused by index and new ones are only appended. With an
                        // empty array, index 0 appends entry 0 and index 1 (length 1) then appends
                        // entry 1; a later view with index 0 (length 2) reuses entry 0. An index
                        // that jumps ahead, such as 3 on an array of length 1, just appends at
                        // position 1.
                        if (ja.length() > 0 && ja.length() > viewElement.group.getInGroupObjectIndex()) {
                            Object groupItem = ja.get(viewElement.group.getInGroupObjectIndex());
                            // an entry that is not an object keeps the previous target
                            if (groupItem instanceof JSONObject) {
                                accessJO = (JSONObject) groupItem;
                            }
                        } else {
                            accessJO = new JSONObject();
                            ja.put(accessJO);
                        }
                    } catch (JSONException e) {
                        // A key that holds something other than an array makes getJSONArray throw.
                        // continue skips the view, including the error marking at the end of the
                        // loop.
                        LogFiles.logMessage("(getValues:group:JSONArray parse) ", e);
                        continue;
                    }
                } else {
                    try {
                        // A non-array group uses one nested object per group key, created on first
                        // use; every later view with the same key writes into that same object.
                        if (vr.values.has(viewElement.group.getGroupKey())) {
                            accessJO = vr.values.getJSONObject(viewElement.group.getGroupKey());
                        } else {
                            accessJO = new JSONObject();
                            vr.values.put(viewElement.group.getGroupKey(), accessJO);
                        }
                    } catch (JSONException e) {
                        LogFiles.logMessage("(getValues:group:JSONObject parse) ", e);
                        continue;
                    }
                }
            } else {
                // Ungrouped views write straight into this section's values.
                accessJO = vr.values;
            }
            // Any other type resets the run, so a currency dropdown only pairs with the value
            // field right before it.
            if (viewElement.type == 2) {
                currencyCount++;
            } else {
                currencyCount = 0;
            }
            if (accessJO != null) {
                try {
                    // Text fields and dropdowns both yield an Editable. An empty value is only
                    // passed on when the section is optional; in a mandatory section it stays not
                    // ok and gets the error.
                    if (viewElement.valueObject instanceof TextInputEditText || viewElement.valueObject instanceof AutoCompleteTextView) {
                        Editable ed = viewElement.valueObject instanceof TextInputEditText ? ((TextInputEditText) viewElement.valueObject).getText() : ((AutoCompleteTextView) viewElement.valueObject).getText();
                        if (ed != null) {
                            String value = ed.toString();
                            if (!value.isEmpty() || !mandViews.isMandatory()) {
                                if (viewElement.type == 1) {
                                    isOk = putFieldValue(accessJO, viewElement, viewElement.jsonId, value);
                                    // In an optional section, a type 1 value that putFieldValue
                                    // rejects, such as an empty or unparseable number, is left out
                                    // and still counts as ok.
                                    isOk = mandViews.isMandatory() ? isOk : true;
                                } else if (viewElement.type == 2) {
                                    // The money pair is stored as one nested object under jsonId.
                                    // The value field writes money.jsonId "amount" and the
                                    // currency dropdown writes "currency" into the same object,
                                    // which is read back here if the value field put it.
                                    valueJO = !accessJO.has(viewElement.jsonId) ? new JSONObject() : accessJO.getJSONObject(viewElement.jsonId);
                                    boolean isPut = putFieldValue(valueJO, viewElement, viewElement.money.jsonId, value);
                                    if (!mandViews.isMandatory() || isPut) {
                                        if (isPut) accessJO.put(viewElement.jsonId, valueJO);
                                        // Trace for totalCost with text 12,5 and currency EUR: the
                                        // value view puts {amount: 12.5} at count 1, then the
                                        // currency view adds currency, giving length 2, so it
                                        // stays. With an empty amount in an optional section, the
                                        // first view removes the key. The currency view then
                                        // starts a new object of length 1 and, at count 2, removes
                                        // it again, so a half pair is never sent.
                                        if (!isPut || (currencyCount == 2 && valueJO.length() != 2)) {
                                            accessJO.remove(viewElement.jsonId);
                                        }
                                        isOk = true;
                                    }
                                }
                            }
                        }
                    } else if (viewElement.valueObject instanceof MaterialCheckBox) {
                        // A checkbox always yields a boolean, so it is never missing.
                        accessJO.put(viewElement.jsonId, ((MaterialCheckBox) viewElement.valueObject).isChecked());
                        isOk = true;
                    } else if (viewElement.valueObject instanceof RadioGroup) {
                        // An unanswered radio group is missing only in a mandatory section. In an
                        // optional one it is stored as false, like any answer other than the yes
                        // button.
                        if (!(((RadioGroup) viewElement.valueObject).getCheckedRadioButtonId() == -1 && mandViews.isMandatory())) {
                            accessJO.put(viewElement.jsonId, ((RadioGroup) viewElement.valueObject).getCheckedRadioButtonId() == R.id.radioButtonYes);
                            isOk = true;
                        }
                    } else if (viewElement.valueObject instanceof TextView) {
                        // Labels marked UI-only count as ok without writing. Other text views,
                        // such as question names and the trade header turned into cargoName, write
                        // their text.
                        if (!viewElement.isOnlyUIObject) {
                            accessJO.put(viewElement.jsonId, ((TextView) viewElement.valueObject).getText().toString());
                        }
                        isOk = true;
                    }
                } catch (JSONException e) {
                    // A JSON failure leaves isOk false, so the view is marked or, in an optional
                    // section, ends the loop.
                    LogFiles.logMessage("(getValueFromViewObject:JSONObject parse) ", e);
                }
            }
            // a value and its currency form a pair
            if (currencyCount >= 2) currencyCount = 0;
            // Mandatory sections mark and carry on, so every missing field shows its error in one
            // pass.
            if (mandViews.isMandatory() && !isOk) {
                setFieldError(viewElement, errorMessage);
                vr.showError = true;
            } else {
                setFieldError(viewElement, null);
                // In an optional section, reaching here with isOk false means the value could not
                // be read at all, for example no Editable or a JSON failure. The remaining views
                // of the section are not read.
                if (!isOk) {
                    vr.showError = true;
                    break;
                }
            }
        }
        return vr;
    }

    /**
     * Stores one field value under jsonId and returns whether anything was stored. For a
     * TextInputEditText the stored inputType decides: a decimal field parses the text and
     * multiplies it by multiplyValue when that is positive, and a text field stores the string as
     * typed, even when empty. Any other view must have translation ids. It stores the visible text
     * when the type is 2 (a currency) and its stringId otherwise.
     */
    public boolean putFieldValue(JSONObject jo, FormElement fe, String jsonId, String value) throws JSONException {
        Double doubleValue;
        if (fe.valueObject instanceof TextInputEditText) {
            // The check is exact equality with the decimal flag. addTextField stores this value
            // for every field it builds, so those fields take this branch.
            if (fe.inputType == InputType.TYPE_NUMBER_FLAG_DECIMAL) {
                doubleValue = null;
                if (!value.isEmpty()) {
                    // Commas become dots before parsing, so "12,5" becomes 12.5.
                    value = value.replace(",", ".");
                    try {
                        doubleValue = Double.parseDouble(value);
                    } catch (NumberFormatException e) {
                    }
                }
                // Empty text and text that Double.parseDouble rejects, such as "1.2.3", both end
                // here as not stored rather than as an exception.
                if (doubleValue == null) return false;
                // For example, "15" with multiplyValue 60 becomes 900.0.
                if (fe.multiplyValue > 0) {
                    doubleValue *= fe.multiplyValue;
                }
                jo.put(jsonId, doubleValue);
            } else if (fe.inputType == InputType.TYPE_CLASS_TEXT) {
                jo.put(jsonId, value);
            } else {
                return false;
            }
        } else {
            if (!fe.getHaveTranslationIds()) return false;
            // setupDropdown sets stringId when the list has a single option. For a type 2
            // currency, the shown caption itself is sent.
            value = fe.type == 2 ? value : fe.stringId;
            // Nothing chosen yet means not stored.
            if (value == null || value.isEmpty()) return false;
            jo.put(jsonId, value);
        }
        return true;
    }

    /**
     * Implemented by the screen that hosts the dialog. It handles clicks on the attachment
     * controls and decides whether the filled-in sections are accepted; the dialog closes only
     * when validateGroups returns true.
     */
    public interface GroupActionCallback {
        void onAttachmentAction(View triggerView, AppCompatTextView filesTextView, AppCompatTextView fileErrorView);

        boolean validateGroups(Map<String, MandatoryViews> groupViewsMap);
    }

    /**
     * One instance is shared by the add-file button, the camera button and the file count text of
     * an attachments section. It forwards the clicked view plus that section's count and error
     * views, so the callback can tell the controls apart, as openAttachmentPicker does by view id.
     */
    public static final class AttachmentClickListener implements View.OnClickListener {
        public final GroupActionCallback callback;
        public final AppCompatTextView filesTextView;
        public final AppCompatTextView fileErrorView;

        public AttachmentClickListener(GroupActionCallback onGroupActionListener, AppCompatTextView filesTextView, AppCompatTextView fileErrorView) {
            callback = onGroupActionListener;
            this.filesTextView = filesTextView;
            this.fileErrorView = fileErrorView;
        }

        @Override
        public void onClick(View v) {
            // Without a callback the click does nothing.
            if (callback != null) callback.onAttachmentAction(v, filesTextView, fileErrorView);
        }
    }

    /**
     * Handles the file explorer result. First it shows one dialog listing the files skipped as too
     * big, one per line. Then it copies each returned item into items, keeping name, path, changed
     * and orgFileNameWithPath, and refreshes the counters. A null items list means the selected
     * files are ignored.
     */
    public void addSelectedFiles(Context context, Intent intent, AppCompatTextView filesTextView, AppCompatTextView fileErrorView, List<FileListItem> items) {
        // The refresh task is built up front but only run when files were actually added.
        UpdateRequiredTask countersUpdater = new UpdateRequiredTask(this, filesTextView, fileErrorView, items, 0);
        if (intent != null) {
            if (intent.hasExtra("me_errorList")) {
                ArrayList<String> errorList = intent.getStringArrayListExtra("me_errorList");
                if (errorList != null && !errorList.isEmpty()) {
                    StringBuilder builder = new StringBuilder();
                    for (String error : errorList) {
                        builder.append(error);
                        builder.append("\n");
                    }
                    // The skipped names are appended to the translated heading, each ending in a
                    // line break.
                    new DialogHelper().showCustomDialog(context, null, context.getString(R.string.filesAreTooBigAndWasSkipped).concat(builder.toString()), 3, true, false, null, context.getString(R.string.btnCLOSE_upperCase), null, null, null);
                }
            }
            if (intent.hasExtra("me_selectedFiles") && items != null) {
                // Parceler unwraps the Parcelable extra back into the FileListParcel the explorer
                // stored.
                Media_helper.FileListParcel parcel = (Media_helper.FileListParcel) Parcels.unwrap(intent.getParcelableExtra("me_selectedFiles"));
                if (parcel != null && !parcel.fileList.isEmpty()) {
                    for (FileListItem item : parcel.fileList) {
                        FileListItem newItem = new FileListItem(item.name, item.fileNameWithPath);
                        newItem.changed = item.changed;
                        newItem.orgFileNameWithPath = item.orgFileNameWithPath;
                        items.add(newItem);
                    }
                    // Counters are refreshed once after all items are added, not once per item.
                    countersUpdater.run();
                }
            }
        }
    }

    /**
     * Routes activity results for the attachment section; a myRequestCode extra overrides the
     * platform request code. Request 1 is the camera: on RESULT_OK (-1) the photo is prepared into
     * a copy in the user temp folder and added, and on RESULT_CANCELED (0) the captured file is
     * deleted. Requests 2 and 3 with RESULT_OK add explorer picks, but only when me_calledID
     * equals calledId, so a result for another section is ignored.
     */
    public void handleActivityResult(Context context, int requestCode, int resultCode, Intent intent, String calledId, AppCompatTextView filesTextView, AppCompatTextView fileErrorView, List<FileListItem> items) {
        if (intent != null && intent.hasExtra("myRequestCode")) {
            requestCode = intent.getIntExtra("myRequestCode", 0);
        }
        if (requestCode == 1) {
            Media_helper mediaHelper = new Media_helper();
            UpdateRequiredTask countersUpdater = new UpdateRequiredTask(this, filesTextView, fileErrorView, items, 1);
            if (resultCode == -1) {
                // The temp folder is created if needed. Without it, nothing is added and the
                // counters stay untouched.
                String mediaDir = Media_helper.getUserTempPath();
                boolean dirReady;
                if (mediaDir != null && !mediaDir.isEmpty()) {
                    File dir = new File(mediaDir);
                    dirReady = dir.exists() ? dir.isDirectory() : dir.mkdirs();
                } else {
                    dirReady = false;
                }
                if (dirReady && items != null) {
                    String name = new File(AtraxKT.capturedPhotoPath).getName();
                    StringBuilder builder = new StringBuilder();
                    String extension = "";
                    String baseName;
                    // A null name leaves an empty base, so the copy is named only by its random
                    // suffix.
                    if (name == null) {
                        baseName = "";
                    } else {
                        int dotIndex = name.lastIndexOf('.');
                        baseName = dotIndex == -1 ? name : name.substring(0, dotIndex);
                    }
                    // The new name is the base name, a dash, the absolute value of a random int,
                    // and then the original extension. For example, "IMG_7.jpg" with a random
                    // value of -42 becomes "IMG_7-42.jpg".
                    builder.append(baseName).append("-").append(Math.abs(AtraxKT.random.nextInt()));
                    if (name != null) {
                        int dotIndex = name.lastIndexOf(".");
                        // A dot at position 0, as in ".jpg", is not taken as an extension.
                        if (dotIndex > 0) {
                            extension = name.substring(dotIndex);
                        }
                    }
                    String newName = builder.append(extension).toString();
                    String targetPath = new File(mediaDir, newName).toString();
                    // preparePictureForSend may return null, in which case only the counters are
                    // refreshed.
                    FileListItem item = mediaHelper.preparePictureForSend(name, AtraxKT.capturedPhotoPath, targetPath);
                    if (item != null) {
                        FileListItem newItem = new FileListItem(item.name, item.fileNameWithPath);
                        newItem.changed = item.changed;
                        newItem.orgFileNameWithPath = item.orgFileNameWithPath;
                        // Unlike explorer picks, camera items also carry their size.
                        newItem.size = item.size;
                        items.add(newItem);
                    }
                    countersUpdater.run();
                }
            } else if (resultCode == 0) {
                // The file at capturedPhotoPath is removed; a directory at that path is never
                // deleted, and a SecurityException is only logged.
                String photoPath = AtraxKT.capturedPhotoPath;
                if (photoPath != null && !photoPath.isEmpty()) {
                    try {
                        File fileToDelete = new File(photoPath);
                        if (fileToDelete.exists() && !fileToDelete.isDirectory()) fileToDelete.delete();
                    } catch (SecurityException e) {
                        LogFiles.logMessage("(_deleteFile) ", e);
                    }
                }
            }
        } else if (intent != null && calledId.equals(intent.getStringExtra("me_calledID"))
                && (requestCode == 2 && resultCode == -1 || requestCode == 3 && resultCode == -1)) {
            // openAttachmentPicker sends request 3 with me_calledID set to the section's ID, which
            // is what the check above matches.
            addSelectedFiles(context, intent, filesTextView, fileErrorView, items);
        }
    }

    /**
     * Turns one server order into a ClickTarget. It returns null when id or orderId is missing or
     * empty, when there is no settings object, or when a nested object cannot be read. Cancelled
     * orders return early with only ids, number, sender and status, without orderJSON or display
     * data. Other orders get SpannableStrings with bold captions, ready for the list views, and
     * server times converted from seconds to milliseconds.
     */
    public ClickTarget parseOrderToObject(JSONObject object) {
        JsonHelper utils = JsonHelper.InstanceHolder.instance;
        ClickTarget order = new ClickTarget(utils.getStringOrDefault(object, "id", null), utils.getStringOrDefault(object, "orderId", null));
        if (order.id == null || order.id.isEmpty() || order.orderId == null || order.orderId.isEmpty()) {
            return null;
        }
        order.orderNo = utils.getStringOrDefault(object, "orderNo", null);
        // A missing sender falls back to "all".
        order.senderId = utils.getStringOrDefault(object, "senderId", "all");
        String statusText = utils.getStringOrEmpty(object, "status");
        int status;
        // Server status names map to PENDING 1, IN_PROGRESS 2, COMPLETED 3, UPDATED 4, CANCELED 5,
        // and anything else to 0. These numbers also go into the status column through
        // updateOrderDB.
        switch (statusText) {
            case "IN_PROGRESS":
                status = 2;
                break;
            case "PENDING":
                status = 1;
                break;
            case "UPDATED":
                status = 4;
                break;
            case "CANCELED":
                status = 5;
                break;
            case "COMPLETED":
                status = 3;
                break;
            default:
                status = 0;
        }
        order.status = status;
        // Every parsed order starts unread.
        order.readStatus = 0;
        if (status == 5) {
            return order;
        }
        order.orderJSON = object.toString();
        String progressText = utils.getStringOrEmpty(object, "progressStatus");
        // Progress names map to NOT_READY 0, START 1, WAITING 2, END 3 and DRIVE_TO 4, the same
        // table createStatusJson uses in reverse. An unknown name leaves the progress status that
        // processedData already holds.
        switch (progressText) {
            case "END":
                order.processedData.progressStatus = 3;
                break;
            case "START":
                order.processedData.progressStatus = 1;
                break;
            case "DRIVE_TO":
                order.processedData.progressStatus = 4;
                break;
            case "NOT_READY":
                order.processedData.progressStatus = 0;
                break;
            case "WAITING":
                order.processedData.progressStatus = 2;
                break;
            default:
                break;
        }
        order.routePart = utils.getStringOrEmpty(object, "route");
        // A null or missing list leaves referenceNo unset, and an empty list sets it to null.
        if (!object.isNull("referenceNumbers")) {
            try {
                JSONArray refArray = object.getJSONArray("referenceNumbers");
                ArrayList<String> refList = null;
                if (refArray != null && refArray.length() != 0) {
                    refList = new ArrayList<>();
                    try {
                        for (int i = 0; i < refArray.length(); i++) {
                            refList.add(refArray.getString(i));
                        }
                    } catch (JSONException e) {
                        // One unreadable entry drops the whole list.
                        refList = null;
                    }
                }
                String joined = refList == null ? null : (String) refList.stream().map(Object::toString).collect(Collectors.joining(","));
                order.referenceNo = joined;
                if (joined != null && !joined.isEmpty()) {
                    order.referenceNo = order.referenceNo.replace(",", "\ufeff, ");
                }
            } catch (JSONException e) {
                // unreadable reference numbers are skipped
            }
        }
        try {
            // Empty end-time text, used when there is no positive tolerance.
            String noTimeTo = "";
            if (!object.isNull("address")) {
                JSONObject addressJson = object.getJSONObject("address");
                order.address = new MapMarker();
                // A missing name becomes empty text rather than null.
                order.address.name = addressJson != null && !addressJson.isNull("name") ? addressJson.optString("name") : "";
                if (!addressJson.isNull("countryFlag")) {
                    // For example, countryFlag "PL" gives "flag_pl", the drawable name that
                    // setAddressView looks up.
                    order.address.countryFlag = "flag_".concat((addressJson.isNull("countryFlag") ? "" : addressJson.optString("countryFlag")).toLowerCase());
                }
                // Missing coordinates become 0.0.
                order.address.x = addressJson.isNull("x") ? 0.0 : addressJson.optDouble("x", 0.0);
                order.address.y = !addressJson.isNull("y") ? addressJson.optDouble("y", 0.0) : 0.0;
            }
            if (!object.isNull("information")) {
                JSONObject infoJson = object.getJSONObject("information");
                ShipmentRequest information = order.information = new ShipmentRequest();
                JsonHelper infoUtils = JsonHelper.InstanceHolder.instance;
                // Times arrive in seconds and are stored in milliseconds, so 90 becomes 90000.
                information.arrivalTimeFrom = infoUtils.getLongOrZero(infoJson, "arrivalTimeFrom") * 1000L;
                order.information.arrivalTimeTo = infoUtils.getLongOrZero(infoJson, "arrivalTimeTo") * 1000L;
                // A tolerance of zero or less, including the default -1, shows only the start
                // time.
                order.information.tolerance = infoUtils.getIntOrDefault(infoJson, "tolerance", -1);
                order.information.subCustomerName = infoUtils.getStringOrDefault(infoJson, "subCustomerName", null);
                order.information.description = infoUtils.getStringOrDefault(infoJson, "description", null);
                // The temperature alarm flags default to null, not false, so an absent value can
                // be told apart from a disabled alarm.
                order.information.temperatureAlarm = infoUtils.optBooleanOrDefault(infoJson, "temperatureAlarm", null);
                order.information.minTemperature = infoUtils.getDoubleOrNull(infoJson, "minTemperature");
                order.information.maxTemperature = infoUtils.getDoubleOrNull(infoJson, "maxTemperature");
                order.information.temperature2Alarm = infoUtils.optBooleanOrDefault(infoJson, "temperature2Alarm", null);
                order.information.minTemperature2 = infoUtils.getDoubleOrNull(infoJson, "minTemperature2");
                order.information.maxTemperature2 = infoUtils.getDoubleOrNull(infoJson, "maxTemperature2");
                // The arrival text is the date with a trailing space, the beAt string, a space,
                // the start time and, when the tolerance is positive, " - " and the end time. Only
                // the date part, from 0 to datePart.length(), is bold.
                String datePart = DateFormat.format("dd-MM-yyyy ", order.information.arrivalTimeFrom).toString();
                String timePart = DateFormat.format("HH:mm", order.information.arrivalTimeFrom).toString();
                String timeToPart = order.information.tolerance > 0
                        ? DateFormat.format("' - 'HH:mm", order.information.arrivalTimeTo).toString() : noTimeTo;
                SpannableString arrivalText = new SpannableString(datePart.concat(context.getString(R.string.beAt))
                        .concat(" ").concat(timePart).concat(timeToPart));
                arrivalText.setSpan(new StyleSpan(Typeface.BOLD), 0, datePart.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                order.processedData.arrivalInfo = new SpannableString(arrivalText);
                // Contractor, description and reference number each get a bold "Caption: " prefix.
                // They are only set when non-empty, so the set*View helpers hide their rows
                // otherwise.
                String subCustomerName = order.information.subCustomerName;
                if (subCustomerName != null && !subCustomerName.isEmpty()) {
                    String caption = context.getString(R.string.contractor).concat(": ");
                    SpannableString text = new SpannableString(caption.concat(order.information.subCustomerName));
                    text.setSpan(new StyleSpan(Typeface.BOLD), 0, caption.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    order.processedData.subCustomerName = new SpannableString(text);
                }
                String description = order.information.description;
                if (description != null && !description.isEmpty()) {
                    String caption = context.getString(R.string.description).concat(": ");
                    SpannableString text = new SpannableString(caption.concat(order.information.description));
                    text.setSpan(new StyleSpan(Typeface.BOLD), 0, caption.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    order.processedData.description = new SpannableString(text);
                }
                String referenceNo = order.referenceNo;
                if (referenceNo != null && !referenceNo.isEmpty()) {
                    String caption = context.getString(R.string.referenceNo).concat(": ");
                    SpannableString text = new SpannableString(caption.concat(order.referenceNo));
                    text.setSpan(new StyleSpan(Typeface.BOLD), 0, caption.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    order.processedData.referenceNo = new SpannableString(text);
                }
                // parseAttachments expects the object that holds the array, here the information
                // object.
                if (!infoJson.isNull("attachments")) {
                    parseAttachments(infoJson, order);
                }
            }
            // Without settings the whole order is dropped as null, even though the fields above
            // were already filled.
            if (!object.isNull("settings")) {
                JSONObject settingsJson = object.getJSONObject("settings");
                JsonHelper settingsUtils = JsonHelper.InstanceHolder.instance;
                order.stageName = settingsUtils.getStringOrEmpty(settingsJson, "name");
                Boolean defaultValue = Boolean.FALSE;
                // Visible action buttons form a bit mask: driveTo 1, wait 4 and start 8, so
                // driveTo plus start gives 9.
                if (settingsUtils.optBooleanOrDefault(settingsJson, "driveTo", defaultValue)) {
                    order.buttonsVisible |= 1;
                }
                if (settingsUtils.optBooleanOrDefault(settingsJson, "start", defaultValue)) {
                    order.buttonsVisible |= 8;
                }
                if (settingsUtils.optBooleanOrDefault(settingsJson, "wait", defaultValue)) {
                    order.buttonsVisible |= 4;
                }
                // Like the button flags, readStage defaults to false when absent.
                order.showReadButton = settingsUtils.optBooleanOrDefault(settingsJson, "readStage", defaultValue);
                return order;
            }
            return null;
        } catch (JSONException e) {
            LogFiles.logMessage("(parseOrderToObject:JSONObject parse) ", e);
            return null;
        }
    }

    /**
     * Collects the answers of every section in groupMap into object and reports whether any field
     * failed. Fuel, load, unload, cost, breakdown, trade and questions go under their own key;
     * notes are merged into object itself; attachments go through getAttachmentValues; events are
     * skipped; unknown keys are only logged. Only when no section failed and sendAttachments is
     * true is each picked file queued, tagged with orderId and timestamp.
     */
    public BuildResult buildResult(boolean sendAttachments, JSONObject object, String orderId, long timestamp, String errorMessage) {
        BuildResult result = new BuildResult();
        result.showError = false;
        // showOrderGroupsDialog must have run on this instance first; otherwise there is nothing
        // to read and the result is an error.
        HashMap<String, MandatoryViews> groups = this.groupMap;
        if (groups == null) {
            result.showError = true;
            return result;
        }
        // HashMap order is not the order the sections were shown in, so keys reach object in no
        // fixed order.
        for (Map.Entry<String, MandatoryViews> entry : groups.entrySet()) {
            String key = entry.getKey();
            MandatoryViews mandViews = entry.getValue();
            List<View> viewsList = mandViews.getList();
            // Empty sections add nothing.
            if (viewsList.size() == 0) {
                continue;
            }
            try {
                switch (key) {
                    case "events":
                        break;
                    case "fuel":
                    case "load":
                    case "unload":
                    case "cost":
                    case "breakdown":
                    case "trade":
                    case "questions": {
                        ValuesResult vr = getGroupValues(errorMessage, mandViews, viewsList, object);
                        result.showError |= vr.showError;
                        // A group array placed at the top level through isAddToRoot is already in
                        // object via upperJO, so values may be empty here and nothing more is
                        // added.
                        if (vr.values != null && vr.values.length() > 0) {
                            object.put(key, vr.values);
                        }
                        break;
                    }
                    case "notes": {
                        ValuesResult vr = getGroupValues(errorMessage, mandViews, viewsList, object);
                        result.showError |= vr.showError;
                        if (vr.values != null && vr.values.length() > 0) {
                            // notes are stored directly in the result object
                            Iterator<String> iterator = vr.values.keys();
                            while (iterator.hasNext()) {
                                String valueKey = iterator.next();
                                try {
                                    object.put(valueKey, vr.values.get(valueKey));
                                } catch (JSONException e) {
                                    LogFiles.logMessage("(buildResult:iter JSONObject)", null);
                                }
                            }
                        }
                        break;
                    }
                    case "attachments":
                        // sendAttachments is passed as the isOffline flag, so when files are
                        // queued, the fileModified entries are left out of the attachment JSON.
                        result.showError |= getAttachmentValues(errorMessage, sendAttachments, mandViews, viewsList, object, key);
                        break;
                    default:
                        LogFiles.logMessage("(buildResult:Unsupported order stage element) ", null);
                        break;
                }
            } catch (JSONException e) {
                // A JSON failure in one section is logged and the loop moves on to the next
                // section without flagging an error.
                LogFiles.logMessage("(buildResult:JSONObject parse) ", e);
            }
        }
        // Any error, including a missing groupMap, means no file is queued.
        if (!result.showError) {
            ArrayList<FileListItem> items = this.fileItems;
            if (items != null && !items.isEmpty()) {
                MessageQueue queue = MessageQueue.InstanceHolder.instance;
                for (FileListItem item : this.fileItems) {
                    if (sendAttachments) {
                        ServerConfig channel = AtraxKT.serverConfig;
                        String name = item.name;
                        String fileType;
                        // The image check lower-cases the name, so "PHOTO.JPG" matches an image
                        // extension listed in lower case. A null or empty name gets an empty type.
                        if (name != null && !name.isEmpty()) {
                            String lowerName = name.toLowerCase();
                            fileType = null;
                            for (String extension : FileTypes.imageExtensions) {
                                if (lowerName.endsWith(extension)) {
                                    fileType = "Picture";
                                    break;
                                }
                            }
                            if (fileType == null) {
                                for (String extension : FileTypes.documentExtensions) {
                                    if (lowerName.endsWith(extension)) {
                                        break;
                                    }
                                }
                                // documents and unknown files are both sent as documents
                                fileType = "Document";
                            }
                        } else {
                            fileType = "";
                        }
                        // The queue takes milliseconds, as from its other callers; the upload
                        // sends them as seconds.
                        queue.enqueueAttachment(channel, fileType, timestamp, item.name, item.fileNameWithPath, item.changed, orderId, "clbCmd_sendOrderLink");
                    }
                }
            }
        }
        return result;
    }

    /**
     * Shows the dialog for one order stage and builds a section for each Detail, in list order. It
     * first resets fileItems and groupMap, so a second dialog on the same instance replaces the
     * state of the first. Each section registers its views in groupMap under the Detail's key;
     * validateGroups receives that map on accept and buildResult reads it later. After the
     * sections it counts fields for the fill hint and gives the last field a Done key.
     */
    public void showOrderGroupsDialog(Context context, Map<String, Map<String, String>> strings, String title, String statusBarText, String orderRef, String fillStatusText, List<Detail> groups, final GroupActionCallback groupActionCallback) {
        fileItems = new ArrayList<>();
        groupMap = new HashMap<>();

        int style = R.style.customDialogTheme;
        AlertDialog.Builder builder = new AlertDialog.Builder(context, style);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View orderView = inflater.inflate(R.layout.alertdialog_groups_orders_v2, null, false);
        builder.setView(orderView);
        final Dialog dialog = builder.create();
        dialog.setCancelable(true);
        // Back cancels the dialog, while a touch outside it does nothing.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        Window window = dialog.getWindow();
        // Clearing these flags lets the soft keyboard open for the inflated text fields, and
        // adjustResize shrinks the dialog above the keyboard.
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        AppCompatButton actionButton = (AppCompatButton) orderView.findViewById(R.id.stageCancel);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        View acceptButton = orderView.findViewById(R.id.stageAccept);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (groupActionCallback != null) {
                    // Without a callback, accept does nothing.
                    if (groupActionCallback.validateGroups(groupMap)) {
                        dialog.dismiss();
                    }
                }
            }
        });
        View cancelButton = orderView.findViewById(R.id.stageCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Files flagged changed in fileItems are deleted before cancelling. The cancel
                // listener below does the same when the dialog is cancelled by back, and deleting
                // an already removed file finds nothing.
                deleteChangedFiles();
                dialog.cancel();
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                deleteChangedFiles();
            }
        });
        ViewGroup groupsLayout = (ViewGroup) orderView.findViewById(R.id.stageGroupsLayout);
        TextView textView = (TextView) orderView.findViewById(R.id.title);
        // The header texts are only made visible when given; otherwise the layout's own visibility
        // stays.
        if (title != null) {
            textView.setText(title);
            textView.setVisibility(View.VISIBLE);
        }
        textView = (TextView) orderView.findViewById(R.id.stageName);
        if (statusBarText != null) {
            textView.setText(statusBarText);
            textView.setVisibility(View.VISIBLE);
        }
        textView = (TextView) orderView.findViewById(R.id.orderNo);
        if (orderRef != null) {
            textView.setText(orderRef);
            textView.setVisibility(View.VISIBLE);
        }
        textView = (TextView) orderView.findViewById(R.id.fillFields);
        if (fillStatusText != null) {
            textView.setText(fillStatusText);
            textView.setVisibility(View.VISIBLE);
        }
        // With no groups, only the header texts set above are shown and the fill hint keeps its
        // given text.
        if (groups == null) return;
        FormElement lastElement = null;
        int fieldsCount = 0;
        for (Detail item : groups) {
            GroupResult groupResult;
            switch (item.getKeyS()) {
                case "breakdown": {
                    // Each case casts the Detail to the subtype for its key, so a key that does
                    // not match its subtype throws ClassCastException.
                    Detail.ContinuationInfo continuation = (Detail.ContinuationInfo) item;
                    addSectionHeader(strings, groupsLayout, continuation.getKeyS());
                    List<View> viewsList = new ArrayList<>();
                    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    FormElement formElement = null;
                    if (continuation.description) {
                        formElement = new FormElement(1, "description");
                        formElement.maxWidth = true;
                        addNoteField(groupsLayout, viewsList, inflater, context.getString(R.string.description), formElement);
                    }
                    if (continuation.suggestedDelay) {
                        formElement = new FormElement(1, "suggestedDelay");
                        // The typed value is multiplied by 60 in putFieldValue, so "15" becomes
                        // 900.0.
                        formElement.multiplyValue = 60;
                        addTextField(groupsLayout, viewsList, inflater, InputType.TYPE_CLASS_NUMBER, null, context.getString(R.string.suggestedDelayMin), formElement);
                    }
                    if (continuation.canContinue) {
                        formElement = new FormElement(3, "canContinue", true);
                        addCheckboxField(groupsLayout, viewsList, inflater, context.getString(R.string.canContinue), formElement);
                    }
                    groupMap.put(continuation.getKeyS(), new MandatoryViews(continuation.isMandatory, viewsList));
                    layoutGroupViews(groupsLayout, viewsList);
                    // The last element built, or null when none of the options is on, is kept for
                    // the Done key; the view count goes into the fill hint.
                    groupResult = new GroupResult(formElement, viewsList.size());
                    break;
                }
                case "questions": {
                    Detail.QuestionSet questions = (Detail.QuestionSet) item;
                    addSectionHeader(strings, groupsLayout, questions.getKeyS());
                    List<View> viewsList = new ArrayList<>();
                    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    Typeface typeface = Typeface.create("sans-serif", Typeface.BOLD);
                    FormElement formElement = null;
                    int refQuestion = 0;
                    // Each question adds a bold label and a radio group, both grouped under
                    // "questions" with the same index. Question 0 therefore writes its name and
                    // value into the first object of the questions array, question 1 into the
                    // second, and so on.
                    for (String questionText : questions.questions) {
                        FormElement questionElement = new FormElement(6, "questionName");
                        questionElement.maxWidth = true;
                        questionElement.group = new JsonGroupSpec("questions", refQuestion, true, true);
                        // The bottom margin is 0 * density + 0.5 truncated, which is 0 px.
                        addTextView(viewsList, questionElement, questionText, ContextCompat.getColor(context, R.color.black), context.getResources().getDimension(R.dimen.ordersV2_card_caption), (int) (0 * context.getResources().getDisplayMetrics().density + 0.5), typeface);
                        formElement = new FormElement(5, "value", false);
                        formElement.maxWidth = true;
                        formElement.group = new JsonGroupSpec("questions", refQuestion, true, true);
                        View view = inflater.inflate(R.layout.orders_v2_radio_group, groupsLayout, false);
                        formElement.layoutObject = view.findViewById(R.id.ordersRadioGroupTxt);
                        formElement.valueObject = view.findViewById(R.id.radioGroup);
                        // The tag is what getGroupValues and layoutGroupViews read; the radio
                        // group's text view is the layout object setFieldError uses.
                        view.setTag(formElement);
                        viewsList.add(view);
                        refQuestion++;
                    }
                    groupMap.put(questions.getKeyS(), new MandatoryViews(questions.isMandatory, viewsList));
                    layoutGroupViews(groupsLayout, viewsList);
                    groupResult = new GroupResult(formElement, viewsList.size());
                    break;
                }
                case "unload":
                case "load": {
                    Detail.CargoDetails details = (Detail.CargoDetails) item;
                    addSectionHeader(strings, groupsLayout, details.getKeyS());
                    List<View> viewsList = new ArrayList<>();
                    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    FormElement formElement = null;
                    // Load and unload both write their amount rows under "ammounts", one object
                    // per amount entry; only the amount hint differs.
                    if (details.amounts != null && details.amounts.size() > 0) {
                        if ("load".equals(details.getKeyS())) {
                            formElement = addAmountRows("ammounts", inflater, details.amounts, viewsList, groupsLayout, strings, R.string.quantityReceived, 0);
                        } else if ("unload".equals(details.getKeyS())) {
                            formElement = addAmountRows("ammounts", inflater, details.amounts, viewsList, groupsLayout, strings, R.string.quantityDelivered, 0);
                        }
                    }
                    // A single amount field may follow the rows; it becomes the new last element.
                    if (details.amount) {
                        formElement = new FormElement(1, "amount");
                        addTextField(groupsLayout, viewsList, inflater, InputType.TYPE_NUMBER_FLAG_DECIMAL, DigitsKeyListener.getInstance(false, true), context.getString(R.string.amount), formElement);
                    }
                    if (details.unit != null) {
                        formElement = new FormElement(1, "unit", true);
                        AutoCompleteTextView dropdown = addDropdownField(groupsLayout, viewsList, inflater, context.getString(R.string.unit), formElement);
                        setupDropdownSimple(strings, details.unit, true, dropdown);
                    }
                    if (details.isADR) {
                        formElement = new FormElement(3, "isADR", true);
                        formElement.maxWidth = true;
                        addCheckboxField(groupsLayout, viewsList, inflater, context.getString(R.string.presenceOfADR), formElement);
                    }
                    if (details.cargoName) {
                        formElement = new FormElement(1, "cargoName");
                        formElement.maxWidth = true;
                        addNoteField(groupsLayout, viewsList, inflater, context.getString(R.string.cargoName), formElement);
                    }
                    if (details.waitTime) {
                        formElement = new FormElement(1, "waitTime");
                        // Like suggestedDelay, the wait time is stored multiplied by 60.
                        formElement.multiplyValue = 60;
                        formElement.maxWidth = true;
                        addTextField(groupsLayout, viewsList, inflater, InputType.TYPE_CLASS_NUMBER, null, context.getString(R.string.expectancy), formElement);
                    }
                    // Temperature and chiller mode for one or two units all share the
                    // "refrigeration" group with index 0.
                    if (details.refrigerationSettings) {
                        FormElement thermoElement = new FormElement(1, "thermometr");
                        thermoElement.group = new JsonGroupSpec("refrigeration", 0, false, true);
                        addTextField(groupsLayout, viewsList, inflater, InputType.TYPE_NUMBER_FLAG_DECIMAL, DigitsKeyListener.getInstance(true, true), context.getString(R.string.temperature), thermoElement);
                        formElement = new FormElement(1, "refrigerationMode", true);
                        formElement.group = new JsonGroupSpec("refrigeration", 0, false, true);
                        AutoCompleteTextView dropdown = addDropdownField(groupsLayout, viewsList, inflater, context.getString(R.string.chiller), formElement);
                        // Captions are shown as given while the stored values are "on", "periodic"
                        // or "off". translate is false because the captions are already app
                        // strings.
                        setupDropdown(strings, Arrays.asList(context.getString(R.string.continuous), context.getString(R.string.intermittent), context.getString(R.string.off)), Arrays.asList("on", "periodic", "off"), true, false, dropdown);
                        if (details.refrigerationSettings2) {
                            FormElement thermo2Element = new FormElement(1, "thermometr2");
                            thermo2Element.group = new JsonGroupSpec("refrigeration", 0, false, true);
                            addTextField(groupsLayout, viewsList, inflater, InputType.TYPE_NUMBER_FLAG_DECIMAL, DigitsKeyListener.getInstance(true, true), context.getString(R.string.temperature), thermo2Element);
                            formElement = new FormElement(1, "refrigerationMode2", true);
                            formElement.group = new JsonGroupSpec("refrigeration", 0, false, true);
                            dropdown = addDropdownField(groupsLayout, viewsList, inflater, context.getString(R.string.chiller), formElement);
                            setupDropdown(strings, Arrays.asList(context.getString(R.string.continuous), context.getString(R.string.intermittent), context.getString(R.string.off)), Arrays.asList("on", "periodic", "off"), true, false, dropdown);
                        }
                    }
                    groupMap.put(details.getKeyS(), new MandatoryViews(details.isMandatory, viewsList));
                    layoutGroupViews(groupsLayout, viewsList);
                    groupResult = new GroupResult(formElement, viewsList.size());
                    break;
                }
                case "attachments": {
                    Detail.Identity attachmentsDetails = (Detail.Identity) item;
                    addSectionHeader(strings, groupsLayout, attachmentsDetails.getKeyS());
                    List<View> viewsList = new ArrayList<>();
                    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // Attachments use type 4 and no value view, since getAttachmentValues reads
                    // fileItems instead. The error text view only exists for mandatory sections.
                    FormElement formElement = new FormElement(4, "attachments");
                    formElement.maxWidth = true;
                    AppCompatTextView filesText;
                    AppCompatTextView fileErrorView = null;
                    View view = inflater.inflate(R.layout.orders_v2_attach_files, groupsLayout, false);
                    filesText = (AppCompatTextView) view.findViewById(R.id.groups_files);
                    if (attachmentsDetails.isMandatory)
                        fileErrorView = (AppCompatTextView) view.findViewById(R.id.groups_attachErrorMessage);
                    View addAssestButton = view.findViewById(R.id.groups_addPicture);
                    formElement.layoutObject = fileErrorView;
                    formElement.valueObject = null;
                    // One listener serves all three controls, and it carries this section's count
                    // and error views to the callback.
                    AttachmentClickListener addClickListener = new AttachmentClickListener(groupActionCallback, filesText, fileErrorView);
                    addAssestButton.setOnClickListener(addClickListener);
                    View cameraButton = view.findViewById(R.id.groups_takePicture);
                    cameraButton.setOnClickListener(addClickListener);
                    filesText.setOnClickListener(addClickListener);
                    view.setTag(formElement);
                    viewsList.add(view);
                    groupMap.put(attachmentsDetails.getKeyS(), new MandatoryViews(attachmentsDetails.isMandatory, viewsList));
                    layoutGroupViews(groupsLayout, viewsList);
                    groupResult = new GroupResult(formElement, viewsList.size());
                    break;
                }
                case "cost": {
                    Detail.CostDetails costsDetails = (Detail.CostDetails) item;
                    addSectionHeader(strings, groupsLayout, costsDetails.getKeyS());
                    List<View> viewsList = new ArrayList<>();
                    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // One key listener is shared by the cost fields; it allows digits and a
                    // decimal point but no sign.
                    DigitsKeyListener keyListener = DigitsKeyListener.getInstance(false, true);
                    FormElement formElement = null;
                    if (costsDetails.amount) {
                        formElement = new FormElement(1, "amount");
                        addTextField(groupsLayout, viewsList, inflater, InputType.TYPE_NUMBER_FLAG_DECIMAL, keyListener, context.getString(R.string.amount), formElement);
                    }
                    if (costsDetails.totalCost) {
                        // A money pair: the value field and the currency dropdown are both type 2
                        // with jsonId totalCost, and getGroupValues combines them into {amount,
                        // currency}.
                        FormElement valueElement = new FormElement(2, "totalCost");
                        addTextField(groupsLayout, viewsList, inflater, InputType.TYPE_NUMBER_FLAG_DECIMAL, keyListener, context.getString(R.string.totalCost), valueElement);
                        formElement = new FormElement(2, "totalCost", true);
                        AutoCompleteTextView dropdown = addDropdownField(groupsLayout, viewsList, inflater, context.getString(R.string.currency), formElement);
                        // currency serves as listAll, so when it is false only the first currency
                        // is listed and, being the only option, preselected.
                        setupDropdownSimple(strings, Arrays.asList(context.getResources().getStringArray(R.array.currency)), costsDetails.currency, dropdown);
                    }
                    if (costsDetails.costPerUnit) {
                        FormElement valueElement = new FormElement(2, "costPerUnit");
                        addTextField(groupsLayout, viewsList, inflater, InputType.TYPE_NUMBER_FLAG_DECIMAL, keyListener, context.getString(R.string.costPerUnit), valueElement);
                        formElement = new FormElement(2, "costPerUnit", true);
                        AutoCompleteTextView dropdown = addDropdownField(groupsLayout, viewsList, inflater, context.getString(R.string.currency), formElement);
                        setupDropdownSimple(strings, Arrays.asList(context.getResources().getStringArray(R.array.currency)), costsDetails.currency, dropdown);
                    }
                    if (costsDetails.costName) {
                        formElement = new FormElement(1, "costName");
                        formElement.maxWidth = true;
                        addNoteField(groupsLayout, viewsList, inflater, context.getString(R.string.costName), formElement);
                    }
                    // Payment type options come from the server list and are translated for
                    // display.
                    if (costsDetails.paymentType != null) {
                        formElement = new FormElement(1, "paymentType", true);
                        AutoCompleteTextView dropdown = addDropdownField(groupsLayout, viewsList, inflater, context.getString(R.string.paymentType), formElement);
                        setupDropdownSimple(strings, costsDetails.paymentType, true, dropdown);
                    }
                    groupMap.put(costsDetails.getKeyS(), new MandatoryViews(costsDetails.isMandatory, viewsList));
                    layoutGroupViews(groupsLayout, viewsList);
                    groupResult = new GroupResult(formElement, viewsList.size());
                    break;
                }
                case "fuel": {
                    Detail.FuelCostDetails fuelDetails = (Detail.FuelCostDetails) item;
                    addSectionHeader(strings, groupsLayout, fuelDetails.getKeyS());
                    List<View> viewsList = new ArrayList<>();
                    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    DigitsKeyListener keyListener = DigitsKeyListener.getInstance(false, true);
                    FormElement formElement = null;
                    if (fuelDetails.amount) {
                        formElement = new FormElement(1, "amount");
                        addTextField(groupsLayout, viewsList, inflater, InputType.TYPE_NUMBER_FLAG_DECIMAL, keyListener, context.getString(R.string.amount), formElement);
                    }
                    if (fuelDetails.unit != null) {
                        formElement = new FormElement(1, "unit", true);
                        AutoCompleteTextView dropdown = addDropdownField(groupsLayout, viewsList, inflater, context.getString(R.string.unit), formElement);
                        setupDropdownSimple(strings, fuelDetails.unit, true, dropdown);
                    }
                    if (fuelDetails.totalCost) {
                        // Each of totalCost, costPerL and costPerUnit is its own
                        // value-and-currency pair, so the currency must directly follow its value
                        // for the pairing to work.
                        FormElement valueElement = new FormElement(2, "totalCost");
                        addTextField(groupsLayout, viewsList, inflater, InputType.TYPE_NUMBER_FLAG_DECIMAL, keyListener, context.getString(R.string.totalCost), valueElement);
                        formElement = new FormElement(2, "totalCost", true);
                        AutoCompleteTextView dropdown = addDropdownField(groupsLayout, viewsList, inflater, context.getString(R.string.currency), formElement);
                        setupDropdownSimple(strings, Arrays.asList(context.getResources().getStringArray(R.array.currency)), fuelDetails.currency, dropdown);
                    }
                    if (fuelDetails.costPerL) {
                        FormElement valueElement = new FormElement(2, "costPerL");
                        addTextField(groupsLayout, viewsList, inflater, InputType.TYPE_NUMBER_FLAG_DECIMAL, keyListener, context.getString(R.string.costPerLiter), valueElement);
                        formElement = new FormElement(2, "costPerL", true);
                        AutoCompleteTextView dropdown = addDropdownField(groupsLayout, viewsList, inflater, context.getString(R.string.currency), formElement);
                        setupDropdownSimple(strings, Arrays.asList(context.getResources().getStringArray(R.array.currency)), fuelDetails.currency, dropdown);
                    }
                    if (fuelDetails.costPerUnit) {
                        FormElement valueElement = new FormElement(2, "costPerUnit");
                        addTextField(groupsLayout, viewsList, inflater, InputType.TYPE_NUMBER_FLAG_DECIMAL, keyListener, context.getString(R.string.costPerUnit), valueElement);
                        formElement = new FormElement(2, "costPerUnit", true);
                        AutoCompleteTextView dropdown = addDropdownField(groupsLayout, viewsList, inflater, context.getString(R.string.currency), formElement);
                        setupDropdownSimple(strings, Arrays.asList(context.getResources().getStringArray(R.array.currency)), fuelDetails.currency, dropdown);
                    }
                    if (fuelDetails.station != null) {
                        formElement = new FormElement(1, "station", true);
                        AutoCompleteTextView dropdown = addDropdownField(groupsLayout, viewsList, inflater, context.getString(R.string.station), formElement);
                        setupDropdownSimple(strings, fuelDetails.station, true, dropdown);
                    }
                    if (fuelDetails.typeS != null) {
                        formElement = new FormElement(1, "type", true);
                        AutoCompleteTextView dropdown = addDropdownField(groupsLayout, viewsList, inflater, context.getString(R.string.type), formElement);
                        setupDropdownSimple(strings, fuelDetails.typeS, true, dropdown);
                    }
                    if (fuelDetails.paymentType != null) {
                        formElement = new FormElement(1, "paymentType", true);
                        AutoCompleteTextView dropdown = addDropdownField(groupsLayout, viewsList, inflater, context.getString(R.string.paymentType), formElement);
                        setupDropdownSimple(strings, fuelDetails.paymentType, true, dropdown);
                    }
                    groupMap.put(fuelDetails.getKeyS(), new MandatoryViews(fuelDetails.isMandatory, viewsList));
                    layoutGroupViews(groupsLayout, viewsList);
                    groupResult = new GroupResult(formElement, viewsList.size());
                    break;
                }
                case "notes": {
                    Detail.Placeholder notesDetail = (Detail.Placeholder) item;
                    addSectionHeader(strings, groupsLayout, notesDetail.getKeyS());
                    List<View> viewsList = new ArrayList<>();
                    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // Notes are a single full-width text field whose "notes" key buildResult
                    // merges into the top level of the result.
                    FormElement formElement = new FormElement(1, "notes");
                    formElement.maxWidth = true;
                    addNoteField(groupsLayout, viewsList, inflater, context.getString(R.string.description), formElement);
                    groupMap.put(notesDetail.getKeyS(), new MandatoryViews(notesDetail.isMandatory, viewsList));
                    layoutGroupViews(groupsLayout, viewsList);
                    groupResult = new GroupResult(formElement, viewsList.size());
                    break;
                }
                case "trade": {
                    Detail.TradeOptions tradeDetails = (Detail.TradeOptions) item;
                    // Trade is drawn only when at least one side is enabled; a null flag counts as
                    // disabled.
                    if ((tradeDetails.tradeLoadEnable == null || !tradeDetails.tradeLoadEnable) && (tradeDetails.tradeUnloadEnable == null || !tradeDetails.tradeUnloadEnable)) {
                        groupResult = null;
                        break;
                    }
                    TextView tradeTitleView = addSectionHeader(strings, groupsLayout, tradeDetails.getKeyS());
                    List<View> viewsList = new ArrayList<>();
                    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // The default description is written back into the Detail before it becomes
                    // the header text.
                    tradeDetails.tradeDescription = tradeDetails.tradeDescription == null ? context.getString(R.string.exchangeOfGoods) : tradeDetails.tradeDescription;
                    tradeTitleView.setText(tradeDetails.tradeDescription);
                    FormElement formElement = null;
                    if (tradeDetails.tradeLoad != null && tradeDetails.tradeLoadEnable != null && tradeDetails.tradeLoadEnable) {
                        // Received goods go under "load" and delivered goods under "unload", each
                        // with its own bold caption above the rows.
                        formElement = addAmountRows("load", inflater, tradeDetails.tradeLoad, viewsList, groupsLayout, strings, R.string.quantityReceived, R.string.iReceived);
                    }
                    if (tradeDetails.tradeUnload != null && tradeDetails.tradeUnloadEnable != null && tradeDetails.tradeUnloadEnable) {
                        formElement = addAmountRows("unload", inflater, tradeDetails.tradeUnload, viewsList, groupsLayout, strings, R.string.quantityDelivered, R.string.iPassed);
                    }
                    groupMap.put(tradeDetails.getKeyS(), new MandatoryViews(tradeDetails.isMandatory, viewsList));
                    layoutGroupViews(groupsLayout, viewsList);
                    // the header keeps the trade description as the cargo name
                    if (tradeTitleView.getTag() instanceof FormElement) {
                        formElement = (FormElement) tradeTitleView.getTag();
                        // Turning off UI-only makes getGroupValues write the header text instead
                        // of skipping it.
                        formElement.isOnlyUIObject = false;
                        formElement.jsonId = "cargoName";
                    }
                    // The header is added after layoutGroupViews because addSectionHeader already
                    // placed it in the layout; it still counts as a field and is read as
                    // cargoName.
                    viewsList.add(tradeTitleView);
                    groupResult = new GroupResult(formElement, viewsList.size());
                    break;
                }
                default:
                    LogFiles.logMessage("(drawGroups:Unsupported order stage element) ", null);
                    groupResult = null;
                    break;
            }
            // Skipped sections, such as a disabled trade or an unknown key, add no fields and keep
            // the previous last element.
            if (groupResult != null) {
                fieldsCount = groupResult.getFieldCount() + fieldsCount;
                lastElement = groupResult.getLastElement();
            }
        }
        String fillMsg = null;
        // A fuel section with amount and unit gives 2 and the plural hint; 0 hides the hint.
        if (fieldsCount > 1) {
            fillMsg = context.getString(R.string.fillFields);
        } else if (fieldsCount == 1) {
            fillMsg = context.getString(R.string.fillField);
        }
        textView = (TextView) orderView.findViewById(R.id.fillFields);
        if (fillMsg != null)
            textView.setText(fillMsg);
        else
            textView.setVisibility(View.GONE);
        // Only a text, dropdown or checkbox value gets Done. A radio group or a label as the last
        // element leaves the keyboard action as it was.
        if (lastElement != null) {
            Object acceptToImeKey = lastElement.valueObject;
            if (acceptToImeKey instanceof TextInputEditText) {
                ((TextInputEditText) acceptToImeKey).setImeOptions(EditorInfo.IME_ACTION_DONE);
            } else if (acceptToImeKey instanceof AutoCompleteTextView) {
                ((AutoCompleteTextView) acceptToImeKey).setImeOptions(EditorInfo.IME_ACTION_DONE);
            } else if (acceptToImeKey instanceof MaterialCheckBox) {
                ((MaterialCheckBox) acceptToImeKey).setImeOptions(EditorInfo.IME_ACTION_DONE);
            }
        }
    }

    /**
     * Remove button in each row of the file list. It is an inner class so that it can reach the
     * helper's context for updateFileCounters.
     */
    public final class RemoveItemListener implements View.OnClickListener {
        public final DialogHelper dialog;
        public final List<FileListItem> items;
        public final AppCompatTextView itemsCountTextView;

        public RemoveItemListener(DialogHelper dialog, List<FileListItem> items, AppCompatTextView itemsCountTextView) {
            this.dialog = dialog;
            this.items = items;
            this.itemsCountTextView = itemsCountTextView;
        }

        @Override
        public void onClick(View v) {
            // The button sits in the row, and the row sits directly in the ListView; any other
            // nesting breaks this cast.
            ListView carKeys = (ListView) v.getParent().getParent();
            final int position = carKeys.getPositionForView((View) v.getParent());
            if (position != ListView.INVALID_POSITION) {
                final ItemListAdapter ils = (ItemListAdapter) carKeys.getAdapter();
                ArrayList<ItemListAdapter.ListItem> adapterItems = ils.items;
                // The adapter list and items are removed at the same position. This relies on
                // showFilesDialog building one row per item, in the same order.
                if (position < adapterItems.size()) adapterItems.remove(position);
                if (items != null && position < items.size()) items.remove(position);
                // Removing the last row closes the dialog instead of refreshing it.
                if (adapterItems.size() == 0) {
                    dialog.dismiss();
                } else {
                    ils.notifyDataSetChanged();
                }
                // No error view is passed, so the section's error text is not touched here.
                updateFileCounters(context, itemsCountTextView, null, items);
            }
        }
    }

    /**
     * Deletes from disk the files in fileItems that are flagged changed. Unflagged items,
     * directories and empty paths are left alone, and a SecurityException on one file is logged
     * without stopping the others. The list itself is not cleared.
     */
    public void deleteChangedFiles() {
        if (fileItems == null || fileItems.isEmpty()) return;
        for (final FileListItem item : fileItems) {
            if (item.changed && item.fileNameWithPath != null && !item.fileNameWithPath.isEmpty()) {
                try {
                    File fileToDelete = new File(item.fileNameWithPath);
                    if (fileToDelete.exists() && !fileToDelete.isDirectory()) fileToDelete.delete();
                } catch (SecurityException e) {
                    LogFiles.logMessage("(_deleteFile) ", e);
                }
            }
        }
    }

    /**
     * Shows the file count text from formatFileCount, or hides it when items is empty. The error
     * view is only ever hidden here, once there is at least one file. items must not be null when
     * either view is passed.
     */
    public static void updateFileCounters(Context context, AppCompatTextView itemsCountTextView, AppCompatTextView fileErrorView, List<FileListItem> items) {
        if (itemsCountTextView != null) {
            if (items.size() == 0) {
                itemsCountTextView.setVisibility(View.GONE);
            } else {
                String fileLinkMsg = File_Explorer_Activity.formatFileCount(context, items.size());
                itemsCountTextView.setText(fileLinkMsg);
                itemsCountTextView.setVisibility(View.VISIBLE);
            }
        }
        if (fileErrorView != null && items.size() != 0) {
            fileErrorView.setVisibility(View.GONE);
        }
    }

    /**
     * Lists items with remove buttons, and tapping a row opens the file. this.context is used for
     * the colour and the adapter, while the passed context is used for the dialog and strings.
     */
    public void showFilesDialog(Context context, final AppCompatTextView itemsCountTextView, List<FileListItem> items) {
        ArrayList<ItemListAdapter.ListItem> listItems = new ArrayList<>();
        int fileTextColor = ContextCompat.getColor(this.context, R.color.color3);
        for (FileListItem tmpItem : items) {
            listItems.add(new ItemListAdapter.ListItem(tmpItem.name, fileTextColor, tmpItem.orgFileNameWithPath, tmpItem.name));
        }
        DialogHelper dialog = new DialogHelper();
        dialog.showListDialog(context, new ItemListAdapter(this.context, 1, listItems, new RemoveItemListener(dialog, items, itemsCountTextView)), true, context.getString(R.string.btnCLOSE_upperCase), new FileItemClickListener(context, dialog, context.getString(R.string.fileAccessUnaccessibleOrRemoved)));
    }

    public final class FileItemClickListener implements AdapterView.OnItemClickListener {

        public final DialogHelper dialog;
        public final Context context;
        public final String message;

        public FileItemClickListener(Context context, DialogHelper dialog, String message) {
            this.dialog = dialog;
            this.context = context;
            this.message = message;
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
            // The list is dismissed first, so the opened file or the message dialog takes its
            // place.
            dialog.dismiss();
            final ItemListAdapter.ListItem item = ((ItemListAdapter) adapterView.getAdapter()).items.get(position);
            // The row label holds the path; an empty path and an unreadable file both show the
            // same message.
            if (item.label != null && !item.label.isEmpty()) {
                File file = new File(item.label);
                if (file.canRead()) {
                    JsonHelper.InstanceHolder.instance.openFile(context, file, null);
                } else {
                    new DialogHelper().showCustomDialog(context, null, message, 2, true, false, null, context.getString(R.string.btnCLOSE_upperCase), null, null, null);
                }
            } else {
                new DialogHelper().showCustomDialog(context, null, message, 2, true, false, null, context.getString(R.string.btnCLOSE_upperCase), null, null, null);
            }
        }
    }

    /**
     * The checkbox's text view is set as the layout object, while the checkbox itself is the value
     * that getGroupValues reads as a boolean.
     */
    public void addCheckboxField(ViewGroup parentViewGroup, List<View> viewsList, LayoutInflater inflater, String fieldText, FormElement formElement) {
        View view = inflater.inflate(R.layout.orders_v2_checkbox_material, parentViewGroup, false);

        final MaterialCheckBox checkBox = (MaterialCheckBox) view.findViewById(R.id.groups_checkBox);
        checkBox.setText(fieldText);
        formElement.layoutObject = view.findViewById(R.id.groups_checkBoxTxt);
        formElement.valueObject = checkBox;
        view.setTag(formElement);
        viewsList.add(view);
    }

    /**
     * Adds a 2 dp coloured bar with an 8 dp gap below it, then a caption translated from the
     * defaultSettings strings by section key j, with a 10 dp bottom margin. The caption's element
     * is marked UI-only. It is returned so the trade section can retitle it and reuse its element.
     */
    public TextView addSectionHeader(Map<String, Map<String, String>> strings, ViewGroup parentViewGroup, String j) {
        View view = new View(context);
        JsonHelper utils = JsonHelper.InstanceHolder.instance;
        ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) utils.dpToPx(context, 2.0F));
        params.setMargins(0, 0, 0, (int) utils.dpToPx(context, 8.0F));
        view.setLayoutParams(params);
        view.setBackgroundColor(ContextCompat.getColor(context, R.color.ordersV2_barColor));
        parentViewGroup.addView(view);

        FormElement addAssestButton3 = new FormElement(6, "label");
        addAssestButton3.maxWidth = true;
        addAssestButton3.isOnlyUIObject = true;
        // viewsList is null, so the caption goes straight into parentViewGroup and not into the
        // section's views.
        TextView fileCaptionTextView = addTextView(null, addAssestButton3, Translations.translateOrKey(strings, "defaultSettings", j, ""), ContextCompat.getColor(context, R.color.font_alertDialog), context.getResources().getDimension(R.dimen.ordersV2_card_caption), (int) utils.dpToPx(context, 10.0F), null);
        parentViewGroup.addView(fileCaptionTextView);
        return fileCaptionTextView;
    }

    /**
     * Full-width text field stored as TYPE_CLASS_TEXT, so putFieldValue sends the string as typed.
     * Next moves focus to the following field, and showOrderGroupsDialog switches the last field
     * to Done.
     */
    public void addNoteField(ViewGroup parentViewGroup, List viewsList, LayoutInflater inflater, String fieldText, FormElement formElement) {
        View view = inflater.inflate(R.layout.orders_v2_note_material, parentViewGroup, false);

        final TextInputLayout textInputLayout = (TextInputLayout) view.findViewById(R.id.groups_noteTextLayout);
        textInputLayout.setHint(fieldText);

        final TextInputEditText editText = (TextInputEditText) view.findViewById(R.id.groups_noteText);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);

        formElement.inputType = InputType.TYPE_CLASS_TEXT;
        formElement.layoutObject = textInputLayout;
        formElement.valueObject = editText;
        view.setTag(formElement);
        viewsList.add(view);
    }

    /**
     * The inputType argument only sets the keyboard; the element keeps the decimal input type. The
     * value field of a money pair (type 2) gets money.jsonId "amount", so the currency dropdown
     * can add "currency" beside it.
     */
    public void addTextField(ViewGroup parentViewGroup, List<View> viewsList, LayoutInflater inflater, int inputType, DigitsKeyListener keyListener, String fieldText, FormElement formElement) {
        formElement.inputType = InputType.TYPE_NUMBER_FLAG_DECIMAL;
        View view = inflater.inflate(R.layout.orders_v2_edit_text_material, parentViewGroup, false);

        final TextInputLayout textInputLayout = (TextInputLayout) view.findViewById(R.id.groups_editTextLayout);
        textInputLayout.setHint(fieldText);

        final TextInputEditText editText = (TextInputEditText) view.findViewById(R.id.groups_editText);
        editText.setInputType(inputType);
        // A key listener limits which characters can be typed; getInstance(true, true) also allows
        // a minus sign, as used for temperatures.
        if (keyListener != null) editText.setKeyListener(keyListener);
        formElement.layoutObject = textInputLayout;
        formElement.valueObject = editText;
        if (formElement.type == 2) {
            formElement.money.jsonId = "amount";
        }
        view.setTag(formElement);
        viewsList.add(view);
    }

    /**
     * Adds an optional bold caption (when caption1 is not 0), then one amount field and one unit
     * dropdown per entry, each pair grouped under elementKey with an index counting from 0. Two
     * entries give four views for indices 0 and 1. type is the string resource for the amount
     * hint. Returns the last unit element, or null for an empty list.
     */
    public FormElement addAmountRows(String elementKey, LayoutInflater inflater, List<AmountItem> amountsList, List<View> viewsList, ViewGroup parentViewGroup, Map<String, Map<String, String>> strings, int type, int caption1) {
        if (caption1 != 0) {
            FormElement element = new FormElement(6, "amount");
            element.maxWidth = true;
            element.isOnlyUIObject = true;
            // This converts 4 dp to pixels, so density 2.0 gives 8; without a context, 4 is used
            // as is.
            int topMargin = this.context != null ? (int) ((4 * this.context.getResources().getDisplayMetrics().density) + 0.5) : 4;
            addTextView(viewsList, element, context.getString(caption1), ContextCompat.getColor(context, R.color.font_alertDialog), context.getResources().getDimension(R.dimen.ordersV2_card_title2), topMargin, Typeface.create("sans-serif", Typeface.BOLD));
        }
        FormElement tmpElement = null;
        int refQuantity = 0;
        for (AmountItem item : amountsList) {
            FormElement amountElement = new FormElement(1, "amount");
            amountElement.group = new JsonGroupSpec(elementKey, refQuantity, true, false);
            addTextField(parentViewGroup, viewsList, inflater, InputType.TYPE_NUMBER_FLAG_DECIMAL, DigitsKeyListener.getInstance(false, true), context.getString(type), amountElement);
            tmpElement = new FormElement(1, "unit", true);
            tmpElement.group = new JsonGroupSpec(elementKey, refQuantity, true, false);
            AutoCompleteTextView dropdown = addDropdownField(parentViewGroup, viewsList, inflater, context.getString(R.string.unit), tmpElement);
            setupDropdownSimple(strings, item.unit, true, dropdown);
            refQuantity++;
        }
        return tmpElement;
    }

    /**
     * Builds a read-only dropdown: setKeyListener(null) stops typing, so values come only from the
     * list. The element is the tag of both the wrapper view, used for layout and reading, and the
     * dropdown itself. setupDropdown picks it up from there before replacing that tag with the
     * value list.
     */
    public AutoCompleteTextView addDropdownField(ViewGroup parentViewGroup, List<View> viewsList, LayoutInflater inflater, String fieldText, FormElement formElement) {
        View view = inflater.inflate(R.layout.orders_v2_combo_material, parentViewGroup, false);
        TextInputLayout dropdownLayout = (TextInputLayout) view.findViewById(R.id.groups_dropdownLayout);
        dropdownLayout.setHint(fieldText);
        final AutoCompleteTextView dropdown = (AutoCompleteTextView) view.findViewById(R.id.groups_dropdown);

        formElement.layoutObject = dropdownLayout;
        formElement.valueObject = dropdown;
        // A type 2 dropdown is the currency half of a money pair and writes "currency" next to the
        // value field's "amount".
        if (formElement.type == 2) {
            formElement.money.jsonId = "currency";
        }
        view.setTag(formElement);
        viewsList.add(view);
        dropdown.setOnFocusChangeListener(new DropdownFocusListener(this, 1));
        dropdown.setKeyListener(null);
        dropdown.setTag(formElement);
        return dropdown;
    }

    public static String getOutMediaPath() {
        // The folder is resolved under the public Downloads folder; createDirectories makes sure
        // it exists.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), AtraxKT.pathSeparator + outMediaDir).toString();
    }

    public static String getInMediaPath() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), AtraxKT.pathSeparator + inMediaDir).toString();
    }

    /**
     * Internal folder path with a trailing separator; with "/" it ends in "/nvm_common/ordersV2/",
     * so file names can be appended directly.
     */
    public String getOrdersDataPath() {
        String baseDir = AtraxKT.pathSeparator;
        return LogFiles.internalDir.concat(baseDir).concat("nvm_common").concat(baseDir).concat("ordersV2").concat(baseDir);
    }

    /**
     * A null msg clears the error: a TextInputLayout drops its error and a text view is hidden.
     * Layout objects of any other type, or none, are left as they are.
     */
    public void setFieldError(FormElement formElement, String msg) {
        if (formElement.layoutObject != null) {
            if (formElement.layoutObject instanceof TextInputLayout) {
                ((TextInputLayout) formElement.layoutObject).setError(msg);
            } else if (formElement.layoutObject instanceof AppCompatTextView) {
                AppCompatTextView textView = ((AppCompatTextView) formElement.layoutObject);
                if (msg == null) {
                    textView.setVisibility(View.GONE);
                } else {
                    textView.setVisibility(View.VISIBLE);
                    textView.setText(msg);
                }
            }
        }
    }

    public void openAttachmentPicker(Fragment fragment, View view, String parentID) {
        // The add-file button opens the explorer for request 3, with item 0 in me_hideItems, image
        // reduction on and preview off, tagged with parentID for handleActivityResult. Any other
        // view opens the camera choice, saving into DCIM/Camera.
        if (view.getId() == R.id.groups_addPicture) {
            Intent intent = new Intent(fragment.getContext(), File_Explorer_Activity.class);
            ArrayList<Integer> hideItems = new ArrayList<>();
            hideItems.add(0);
            intent.putExtra("me_hideItems", hideItems);
            intent.putExtra("me_reduceImageSize", true);
            intent.putExtra("me_previewMode", false);
            intent.putExtra("me_calledID", parentID);
            fragment.startActivityForResult(intent, 3);
        } else {
            CameraHelper cameraHelper = new CameraHelper(fragment.getContext());
            cameraHelper.showCaptureChoice(parentID, null, fragment, new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), AtraxKT.pathSeparator.concat("Camera")));
        }
    }

    /**
     * Fills a dropdown with captions, translated from the messages_status strings when translate
     * is set, or with only the first caption when listAll is false. values, when given with the
     * same size as captions, is stored instead of the caption. With a single option, that option
     * is preselected and its stringId is set here. Otherwise ExplorerItemClickListener receives
     * values, captions and the element for later choices.
     */
    public void setupDropdown(Map<String, Map<String, String>> strings, List<String> captions, List<String> values, boolean listAll, boolean translate, final AutoCompleteTextView dropdown) {
        List<String> textList = new ArrayList<>();
        if (listAll) {
            for (String captionKey : captions) {
                if (translate) captionKey = Translations.translateOrKey(strings, "messages_status", captionKey, "");
                textList.add(captionKey);
            }
        } else {
            textList.add(translate ? Translations.translateOrKey(strings, "messages_status", captions.get(0), "") : captions.get(0));
        }
        // The tag must be read before setTag(values) below replaces it.
        FormElement formElement = (FormElement) dropdown.getTag();
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this.context, R.layout.simple_spinner_dropdown_item_white_text, textList);
        dropdown.setAdapter(adapter);
        dropdown.setTag(values);
        // Five or more options cap the list at 256 dp, which is 512 px at density 2.0.
        if (textList.size() >= 5) {
            int height = this.context != null ? (int) ((256 * this.context.getResources().getDisplayMetrics().density) + 0.5) : 256;
            dropdown.setDropDownHeight(height);
        }
        // For example, a unit list ["kg"] with values null shows the translated text and stores
        // the key "kg" as stringId.
        if (textList.size() == 1) {
            dropdown.setText(textList.get(0), false);
            if (values != null && values.size() == captions.size()) {
                formElement.stringId = values.get(0);
            } else {
                formElement.stringId = captions.get(0);
            }
        }
        dropdown.setOnItemClickListener(new ExplorerItemClickListener(values, captions, formElement, 2));
    }

    /**
     * Without a separate values list, the stored value is the untranslated caption key.
     */
    public void setupDropdownSimple(Map<String, Map<String, String>> strings, List<String> captions, boolean listAll, final AutoCompleteTextView dropdown) {
        setupDropdown(strings, captions, null, listAll, true, dropdown);
    }

    /**
     * textSize is in pixels, matching getDimension. The element's value object is the text view,
     * and the text view carries the element as its tag for layoutGroupViews and getGroupValues. A
     * null viewsList leaves adding the view to the caller.
     */
    public TextView addTextView(List<View> viewsList, FormElement formElement, String caption, int textColor, float textSize, int bottomMargin, Typeface typeface) {
        TextView textView = new TextView(context);
        textView.setText(caption);
        textView.setTextColor(textColor);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        textView.setGravity(Gravity.START);
        if (typeface != null) textView.setTypeface(typeface);

        ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, bottomMargin);
        textView.setLayoutParams(params);

        formElement.valueObject = textView;
        textView.setTag(formElement);
        if (viewsList != null) viewsList.add(textView);
        return textView;
    }

    /**
     * Places a section's views. A single view is added as is; otherwise maxWidth views take a full
     * row and the rest are paired two per row with equal weights and a 10 dp gap. Half, half,
     * full, half gives the row [A, gap, B], then full-width C, then [D, gap, empty space]. Half
     * then full gives [A, gap, empty space], then C.
     */
    public void layoutGroupViews(ViewGroup groupWrapper, List<View> groupViews) {
        if (groupViews.size() == 1) {
            groupWrapper.addView(groupViews.get(0));
        } else {
            int gap = 10;
            // 10 dp as pixels, so 30 at density 3.0.
            gap = this.context != null ? (int) ((gap * this.context.getResources().getDisplayMetrics().density) + 0.5) : gap;
            LinearLayout columnWrapper = null;
            for (int i = 0; i < groupViews.size(); i++) {
                View view = groupViews.get(i);
                FormElement formElement = (FormElement) view.getTag();
                // A full-width view first closes any open row with one half filled.
                if (formElement.maxWidth) {
                    if (columnWrapper != null) {
                        groupWrapper.addView(columnWrapper);
                        columnWrapper = null;
                    }
                    groupWrapper.addView(view);
                } else {
                    // Width 0 with weight 1 makes both columns share the row equally; the view's
                    // own height is kept.
                    TableLayout.LayoutParams layoutParams = new TableLayout.LayoutParams(0, view.getLayoutParams().height, 1.0f);
                    view.setLayoutParams(layoutParams);
                    if (columnWrapper == null) {
                        columnWrapper = new LinearLayout(this.context);
                        columnWrapper.setOrientation(LinearLayout.HORIZONTAL);
                        LinearLayout.LayoutParams vParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        columnWrapper.setLayoutParams(vParams);
                        columnWrapper.setBaselineAligned(false);
                        columnWrapper.addView(view);
                        View emptyView = new Space(this.context);
                        emptyView.setLayoutParams(new ViewGroup.LayoutParams(gap, ViewGroup.LayoutParams.WRAP_CONTENT));
                        emptyView.setVisibility(View.INVISIBLE);
                        columnWrapper.addView(emptyView);

                        // If this is not the last view and the next one is full width, the row
                        // gets an empty second column now; otherwise it waits for the next half
                        // view.
                        if (i != groupViews.size() - 1) {
                            int nextIndex = i + 1;
                            if (nextIndex <= groupViews.size() - 1 && ((FormElement) groupViews.get(nextIndex).getTag()).maxWidth) {
                                View nullView = new Space(this.context);
                                nullView.setLayoutParams(layoutParams);
                                nullView.setVisibility(View.INVISIBLE);
                                columnWrapper.addView(nullView);
                            }
                            continue;
                        }
                        // last view of the group: the second column stays empty
                        view = new Space(this.context);
                        view.setLayoutParams(layoutParams);
                        view.setVisibility(View.INVISIBLE);
                    }
                    // The second column holds either the next half view or, for the last view, the
                    // empty space; the row is then complete.
                    columnWrapper.addView(view);
                    groupWrapper.addView(columnWrapper);
                    columnWrapper = null;
                }
            }
        }
    }

    /**
     * Sorts orderList in place with OrderComparator in the given direction.
     */
    public void sortOrders(boolean desc, List<ClickTarget> orderList) {
        Collections.sort(orderList, new OrderComparator(desc));
    }

    /**
     * Builds the status message for one order: progressStatus by its server name (1 START, 2
     * WAITING, 3 END, 4 DRIVE_TO, anything else NOT_READY), id, and remoteTime in seconds. It
     * writes into jo when given, else into a new object, and returns null on a JSON failure.
     */
    public JSONObject createStatusJson(JSONObject jo, ClickTarget order) {
        jo = jo == null ? new JSONObject() : jo;
        try {
            String progressStatus;
            switch (order.processedData.progressStatus) {
                case 1:
                    progressStatus = "START";
                    break;
                case 2:
                    progressStatus = "WAITING";
                    break;
                case 3:
                    progressStatus = "END";
                    break;
                case 4:
                    progressStatus = "DRIVE_TO";
                    break;
                default:
                    progressStatus = "NOT_READY";
            }
            jo.put("progressStatus", progressStatus);
            jo.put("id", order.id);
            // Milliseconds become whole seconds, so 1234567 gives 1234.
            jo.put("remoteTime", order.processedData.actionTimestamp / 1000L);
            return jo;
        } catch (JSONException e) {
            LogFiles.logMessage("(createStatusJSONObject:JSONObject parse) ", e);
            return null;
        }
    }

    /**
     * Updates the ordersV2 row with this order_id, writing only the non-null arguments; with only
     * status and progressStatus given, just status and exe_status change. An empty cancelation
     * note is skipped too. An empty orderId is logged and returns false without touching the
     * database.
     */
    public boolean updateOrderDB(String orderId, Integer status, Integer progressStatus, Long actionTimestamp, Integer availableButtonsMask, Integer showOrderButtonStatus, String cancelationNote) {
        if (orderId == null || orderId.isEmpty()) {
            LogFiles.logMessage("(updateOrderDB) orderId == null || orderId.isEmpty()", null);
            return false;
        }
        ContentValues values = new ContentValues();
        if (status != null) values.put("status", status);
        if (progressStatus != null)
            values.put("exe_status", progressStatus);
        if (actionTimestamp != null)
            values.put("action_timestamp", actionTimestamp);
        if (availableButtonsMask != null)
            values.put("buttons", availableButtonsMask);
        if (showOrderButtonStatus != null)
            values.put("read_status", showOrderButtonStatus);
        if (cancelationNote != null && !cancelationNote.isEmpty())
            values.put("enteredData", cancelationNote);

        return DatabaseHelper.InstanceHolder.instance.updateRows("ordersV2", values, "order_id = ?", new String[]{orderId});
    }

    /**
     * Reads back the columns that updateOrderDB writes. The cursor must already be on a row, and
     * it must have all four columns.
     */
    public ClickTarget updateOrderFromCursor(ClickTarget order, Cursor cursor) {
        order.processedData.progressStatus = cursor.getInt(cursor.getColumnIndex("exe_status"));
        order.processedData.actionTimestamp = cursor.getLong(cursor.getColumnIndex("action_timestamp"));
        order.status = cursor.getInt(cursor.getColumnIndex("status"));
        order.readStatus = cursor.getInt(cursor.getColumnIndex("read_status"));
        return order;
    }

    /**
     * Reads information.attachments into FileInfo entries, each text field falling back to empty,
     * and sets an underlined file count for the list. An empty array changes nothing. A bad entry
     * ends the loop, keeping the entries read so far and setting no count text.
     */
    public void parseAttachments(JSONObject object, ClickTarget order) {
        try {
            JSONArray jsonArray = object.getJSONArray("attachments");
            if (jsonArray.length() != 0) {
                if (order.information == null) {
                    order.information = new ShipmentRequest();
                }
                // Any earlier attachment list is replaced, not extended.
                order.information.attachments = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject attachmentJson = jsonArray.getJSONObject(i);
                    JsonHelper utils = JsonHelper.InstanceHolder.instance;
                    order.information.attachments.add(new FileInfo(utils.getStringOrEmpty(attachmentJson, "fileId"),
                            utils.getStringOrEmpty(attachmentJson, "fileName"),
                            utils.getStringOrEmpty(attachmentJson, "transferName"),
                            utils.getStringOrEmpty(attachmentJson, "orgFileNameWPath"),
                            utils.getStringOrEmpty(attachmentJson, "fileNameWPath")));
                }
                String filesText = File_Explorer_Activity.formatFileCount(context, order.information.attachments.size());
                SpannableString string = new SpannableString(filesText);
                string.setSpan(new UnderlineSpan(), 0, filesText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                order.processedData.files = new SpannableString(string);
            }
        } catch (JSONException e) {
            LogFiles.logMessage("(parseAttachments:JSONObject parse) ", e);
        }
    }

    /**
     * This helper and the two below show the prepared text and return true, or hide the view and
     * return false, so the caller knows whether the row is shown.
     */
    public static boolean setReferenceNoView(final ClickTarget order, TextView referenceText) {
        if (order.processedData.referenceNo != null && order.processedData.referenceNo.length() > 0) {
            referenceText.setText(order.processedData.referenceNo);
            referenceText.setVisibility(View.VISIBLE);
            return true;
        } else {
            referenceText.setVisibility(View.GONE);
        }
        return false;
    }

    public static boolean setDescriptionView(final ClickTarget order, TextView descriptionText) {
        if (order.processedData.description != null && order.processedData.description.length() > 0) {
            descriptionText.setText(order.processedData.description);
            descriptionText.setVisibility(View.VISIBLE);
            return true;
        } else {
            descriptionText.setVisibility(View.GONE);
        }
        return false;
    }

    public static boolean setSubCustomerView(final ClickTarget order, TextView subCustomerText) {
        if (order.processedData.subCustomerName != null && order.processedData.subCustomerName.length() > 0) {
            subCustomerText.setText(order.processedData.subCustomerName);
            subCustomerText.setVisibility(View.VISIBLE);
            return true;
        } else {
            subCustomerText.setVisibility(View.GONE);
        }
        return false;
    }

    /**
     * Unlike the helpers above, an empty but non-null text is still shown.
     */
    public static boolean setTextOrHide(SpannableString value, AppCompatTextView valueTextView) {
        if (value != null) {
            valueTextView.setText(value);
            valueTextView.setVisibility(View.VISIBLE);
            return true;
        } else {
            valueTextView.setVisibility(View.GONE);
        }
        return false;
    }

    /**
     * Looks up the flag drawable by the name parseOrderToObject built, such as "flag_pl". A
     * missing name or resource leaves no icon. Orders without an address get empty text and no
     * icon.
     */
    public static void setAddressView(Context context, final ClickTarget order, TextView addressTextView) {
        int flagResource = 0;
        if (order.address != null) {
            if (order.address.countryFlag != null)
                flagResource = context.getResources().getIdentifier(order.address.countryFlag, "drawable", context.getPackageName());
            addressTextView.setCompoundDrawablesWithIntrinsicBounds(flagResource != 0 ? context.getResources().getDrawable(flagResource) : null, null, null, null);
            addressTextView.setText(order.address.name);
        } else {
            addressTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            addressTextView.setText("");
        }
    }

}
