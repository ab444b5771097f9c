/*
 * Builds the vehicle acceptance report screen from a JSON definition of drivers, vehicles and
 * checklist settings read from the protocol path. If any of these is missing or empty, an error
 * dialog is shown instead of the form. Otherwise the layout is inflated, the driver and vehicle
 * dropdowns are sorted and filled, a recent GPS fix from the foreground service is shown, and one
 * row is added per checklist element, restoring saved values from a memo file. onCreate must run
 * before onCreateView: it fixes the per-instance signature directory, which queueSignature records
 * and onDestroy deletes unless keepSignatures is set. Static helpers queue attachments and
 * signatures for upload and keep the two driver dropdowns from offering the same driver.
 */
package app.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.format.DateFormat;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.github.gcacace.signaturepad.views.SignaturePad;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.renrovel.atrax_kt_mobile.R;
import pl.renrovel.jatrax_kt_mobile.AtraxKT;
import pl.renrovel.jatrax_kt_mobile.helpers.Media_helper;
import pl.renrovel.jatrax_kt_mobile.services.Foreground_Service;
import app.ui.AcceptanceProtocol;
import app.ui.BackButtonListener;
import app.ui.CollatedItemComparator;
import app.ui.ConfigStore;
import app.ui.DataCodec;
import app.ui.DialogHelper;
import app.ui.DropdownFocusListener;
import app.ui.HeightAnimations;
import app.ui.JsonHelper;
import app.ui.LogFiles;
import app.ui.MaxLengthInputFilter;
import app.ui.NightModeFragment;
import app.ui.OrdersHelper;
import app.ui.SignatureClickListener;
import app.ui.DialogButtonClickListener;
import app.ui.LocationTracker;
import app.ui.AcceptanceReportData;
import app.ui.ActionClickListener;
import app.ui.AttachmentItem;
import app.ui.AttachmentNote;
import app.ui.DirEntry;
import app.ui.DriverAdapter;
import app.ui.FileEntry;
import app.ui.MessageQueue;
import app.ui.ProtocolClickListener;
import app.ui.ReportSetting;
import app.ui.ReportTypeCheckedListener;
import app.ui.VehicleAdapter;

public class AcceptanceReportFragment extends NightModeFragment {
  /**
   * Assigned 0 in the static initializer below rather than at the declaration.
   */
  public static final int defaultMode;
  public boolean pendingSignature;
  /**
   * Set in onCreate to the path of returningSignature.jpg inside signatureDirectory, despite its
   * name.
   */
  public String acceptanceJsonPath;
  /**
   * The driver fields are written by the dropdown item listeners, which may also null the other
   * dropdown's selection when both would hold the same driver.
   */
  public DirEntry selectedReturningDriver;
  public DirEntry selectedRecipient;
  public FileEntry selectedVehicle;
  /**
   * When false, onDestroy removes signatureDirectory and every signature saved in it.
   */
  public boolean keepSignatures;
  /**
   * Per-instance folder under the protocol base path, named by a 10-character lowercase hash built
   * in onCreate, so two fragment instances do not share signature files.
   */
  public String signatureDirectory;
  public long lastUpdateTime;
  public boolean vehicleSelected;
  public long signatureCheckDone;
  /**
   * Both helpers are shared singletons taken from their InstanceHolder classes, not created per
   * fragment.
   */
  public final JsonHelper fileUtils = JsonHelper.InstanceHolder.instance;
  public final ConfigStore fileStorage = ConfigStore.InstanceHolder.INSTANCE;
  /**
   * Stays null unless onCreateView finds a usable position from the running foreground service;
   * null switches the form to the address field.
   */
  public Location lastLocation = null;
  public boolean isDirty;
  /**
   * Path of recipientSignature.jpg inside signatureDirectory, set in onCreate.
   */
  public String recipientSignaturePath;
  /**
   * Stays null if the report definition is invalid, because onCreateView returns before inflating.
   */
  public View rootView;
  public AppCompatTextView contextView;
  public AcceptanceProtocol fragmentContext;
  /**
   * Passed to OrdersHelper in onActivityResult together with contextView.
   */
  public List<Media_helper.FileListItem> attachmentList;
  /**
   * Parsed definition; null when parsing failed or any required section was missing or empty.
   */
  public AcceptanceReportData acceptanceReport;
  /**
   * 0 selects pick-up-and-pass-at-once, 1 give-back and 2 picking-up, both in the radio group and
   * in which layouts are hidden.
   */
  public int reportType = 0;
  static {
    defaultMode = 0;
  }
  /**
   * Handed to AcceptanceProtocol listeners so they can hide the keyboard and move focus to the
   * root layout before opening their dialogs.
   */
  public final class ClearFocusCallback implements AcceptanceProtocol.AttachmentHost {
    public final AcceptanceReportFragment outer = AcceptanceReportFragment.this;
    @Override
    public void onClearRequested() {
      hideKeyboardAndFocus(AcceptanceReportFragment.this);
    }
  }
  /**
   * Opens the signature dialog titled with the given driver label; focus is cleared first so the
   * keyboard does not cover the pad.
   */
  public final class RecipientSignatureClickListener implements View.OnClickListener {
    public final AcceptanceReportFragment outer = AcceptanceReportFragment.this;
    public final String driverName;
    public RecipientSignatureClickListener(String driverName) {
      this.driverName = driverName;
    }
    @Override
    public void onClick(View v) {
      hideKeyboardAndFocus(AcceptanceReportFragment.this);
      DialogHelper dialogHelper = new DialogHelper();
      // The two DialogButtonClickListeners get codes 2 and 3 and the SignatureClickListener gets
      // 2, distinguishing this dialog from the one in ReturningSignatureClickListener, which uses
      // 0, 1 and 1.
      dialogHelper.showMessageDialog(getContext(), driverName, new DialogButtonClickListener(dialogHelper, 2), new DialogButtonClickListener(dialogHelper, 3), new SignatureClickListener(this, dialogHelper, 2));
    }
  }

  /**
   * Same flow as RecipientSignatureClickListener, but with codes 0, 1 and 1 passed to the dialog
   * listeners.
   */
  public final class ReturningSignatureClickListener implements View.OnClickListener {
    public final AcceptanceReportFragment outer = AcceptanceReportFragment.this;
    public String driverName;
    public ReturningSignatureClickListener(String driverName) {
      this.driverName = driverName;
    }
    @Override
    public void onClick(View v) {
      hideKeyboardAndFocus(AcceptanceReportFragment.this);
      DialogHelper dialogHelper = new DialogHelper();
      dialogHelper.showMessageDialog(getContext(), driverName, new DialogButtonClickListener(dialogHelper, 0), new DialogButtonClickListener(dialogHelper, 1), new SignatureClickListener(this, dialogHelper, 1));
    }
  }

  /**
   * Attached to the returning dropdown; it stores the pick in selectedRecipient and filters the
   * recipient dropdown.
   */
  public final class ReturningDriverItemClickListener implements AdapterView.OnItemClickListener {
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
      DriverAdapter driverAdapter = (DriverAdapter)adapterView.getAdapter();
      selectedRecipient = (DirEntry) driverAdapter.getItem(position);
      // the chosen driver is taken out of the recipient list
      AutoCompleteTextView autoCompleteTextView = rootView.findViewById(R.id.ar_recipientDropdown);
      // resetDriverDropdown returns true when the two picks differ, so both selections stay; on a
      // clash it clears the other dropdown's text and returns false.
      if(resetDriverDropdown(AcceptanceReportFragment.this, autoCompleteTextView, selectedRecipient, selectedReturningDriver)) {
        return;
      }
      // Reached only on a clash: the other dropdown's stale selection is dropped so the same
      // driver cannot fill both roles.
      selectedReturningDriver = null;
    }
  }
  /**
   * Mirror of ReturningDriverItemClickListener for the recipient dropdown: the pick goes to
   * selectedReturningDriver and the returning dropdown is filtered.
   */
  public final class RecipientDriverItemClickListener implements AdapterView.OnItemClickListener {
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
      DriverAdapter driverAdapter = (DriverAdapter)adapterView.getAdapter();
      selectedReturningDriver = (DirEntry) driverAdapter.getItem(position);
      // the chosen driver is taken out of the returning driver list
      AutoCompleteTextView autoCompleteTextView = rootView.findViewById(R.id.ar_returningDropdown);
      if(resetDriverDropdown(AcceptanceReportFragment.this, autoCompleteTextView, selectedReturningDriver, selectedRecipient)) {
        return;
      }
      // Reached only when the picked driver equals selectedRecipient, whose dropdown text was just
      // cleared.
      selectedRecipient = null;
    }
  }
  public final class VehicleItemClickListener implements AdapterView.OnItemClickListener {
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
      // The vehicle needs no cross-check with the driver lists, so only the selection is stored.
      selectedVehicle = (FileEntry) adapterView.getAdapter().getItem(position);
    }
  }

  /**
   * Writes the pad's signature as a JPEG to filePath and returns the bitmap, or null when the
   * directory cannot be created, the signature is rejected or writing fails.
   */
  public static Bitmap saveSignature(AcceptanceReportFragment fragment, DialogHelper dialogHelper, String directory, String filePath) {
    // If the directory cannot be created, null is returned without any dialog.
    if(fragment.fileStorage.createDirectory(directory)) {
      SignaturePad signaturePad = dialogHelper.dialogView.findViewById(R.id.ad_signature_signatureLayout);
      // A signature counts only when the pad is not empty and its SVG text is at least 1000
      // characters long. Otherwise the wrong-signature dialog is shown and null is returned.
      if(!signaturePad.isEmpty() && signaturePad.getSignatureSvg().length() >= 1000) {
        try {
          Bitmap signatureBitmap;
          // The stream is closed by try-with-resources even if compress throws; the IOException is
          // then swallowed and null returned.
          try (FileOutputStream stream = new FileOutputStream(filePath)) {
            signatureBitmap = signaturePad.getSignatureBitmap();
            // Quality 30 on the 0 to 100 JPEG scale keeps the files small for upload.
            signatureBitmap.compress(Bitmap.CompressFormat.JPEG, 30, stream);
          }
          return signatureBitmap;
        }
        catch(IOException e) {
        }
      }
      else {
        new DialogHelper().showActivityDialog(fragment.getActivity(), fragment.getString(R.string.wrongSignature), 3, true, false, null, fragment.getString(R.string.btnCLOSE_upperCase), null, null, null);
      }
    }
    // Callers must treat null as "no signature saved", whether caused by a short or empty pad, a
    // directory failure or a write error.
    return null;
  }

  /**
   * Shows a dialog of type 3 with only the close button, passing no listeners.
   */
  public static void showInfoDialog(AcceptanceReportFragment fragment, String message) {
    new DialogHelper().showActivityDialog(fragment.getActivity(), message, 3, false, false, null, fragment.getString(R.string.btnCLOSE_upperCase), null, null, null);
  }

  /**
   * Creates the protocol helper and derives the fragment's signature paths before any view exists.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    fragmentContext = new AcceptanceProtocol(getContext());
    JsonHelper appHelper = fileUtils;
    DataCodec hashBuilder = new DataCodec(4);
    // The decoded value is used only as the first argument of hashString below.
    String hashParameter = hashBuilder.decodeDefault("1jf3uXeEtQ==");
    long timeFactor = System.currentTimeMillis();
    long uptime = SystemClock.elapsedRealtime();
    UUID randomId = UUID.randomUUID();
    // The two longs are added as numbers before the UUID is appended, e.g. 1000 + 50 + "abc" gives
    // "1050abc"; the hash is cut to 10 characters and lowercased for the folder name.
    String signatureHash = appHelper.hashString(hashParameter, timeFactor + uptime + randomId.toString()).substring(0,10).toLowerCase();
    String baseDir = AcceptanceProtocol.getProtocolBasePath();
    String sep = AtraxKT.pathSeparator;
    // For example, with base "/p" and separator "/" this gives "/p/signatures/<hash>".
    signatureDirectory = baseDir.concat(sep).concat("signatures").concat(sep).concat(signatureHash);
    acceptanceJsonPath = signatureDirectory.concat(sep).concat(("returningSignature.jpg"));
    recipientSignaturePath = signatureDirectory.concat(sep).concat("recipientSignature.jpg");
  }
  /**
   * Parses the report definition, builds the form and restores saved element states; each parsing
   * or reading failure leaves the form unbuilt or the values empty rather than throwing.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    // A null or empty path, a missing file or a read error leaves _RAdata empty, which later
    // counts as an empty definition.
    String dataPath = AcceptanceProtocol.getProtocolJsonUrl();
    String _RAdata = "";
    if(dataPath != null && !dataPath.isEmpty()) {
      File dataFile = new File(dataPath);
      if(dataFile.exists()) {
        try {
          // The buffer is sized from the file length and filled by one read call, then decoded
          // with the platform's default charset.
          byte[] buffer = new byte[(int) dataFile.length()];
          try (FileInputStream stream = new FileInputStream(dataFile)) {
            stream.read(buffer);
          }
          _RAdata = new String(buffer);
        }
        catch(FileNotFoundException e) {
          LogFiles.logMessage("(readTextFromFile:fileNotFound) ", e);
        }
        catch(IOException e) {
          LogFiles.logMessage("(readTextFromFile:cannotReadFile) ", e);
        }
      }
    }
    AcceptanceReportData parsedReport = null;
    try {
      // The label lets a setting with an empty elements array abandon the whole parse, leaving
      // parsedReport null.
      parsing:
      if(!_RAdata.isEmpty()) {
        AcceptanceReportData reportData;
        JSONObject json = new JSONObject(_RAdata);
        // Each section is checked in turn: drivers, then vehicles, then settings; a missing or
        // empty one stops the nesting and parsedReport stays null.
        if(!json.isNull("drivers")) {
          JSONArray jArray = json.getJSONArray("drivers");
          if(jArray.length() != 0) {
            reportData = new AcceptanceReportData();
            reportData.drivers = new ArrayList<>();
            for(int i = 0; i < jArray.length(); i++) {
              JSONObject iJobj = jArray.getJSONObject(i);
              // A null array entry or a null field yields null, so that driver is skipped by the
              // check below.
              String id = (iJobj != null && !iJobj.isNull("id")) ? iJobj.optString("id", null) : null;
              String firstName = (iJobj != null && !iJobj.isNull("firstName")) ? iJobj.optString("firstName", null) : null;
              String lastName = (iJobj != null && !iJobj.isNull("lastName")) ? iJobj.optString("lastName", null) : null;
              // A driver needs a non-empty id, first name and last name; its display name is
              // "First Last".
              if(id != null && !id.isEmpty() && firstName != null && !firstName.isEmpty() && lastName != null && !lastName.isEmpty()) {
                DirEntry currentDriver = new DirEntry(id, firstName + " " + lastName);
                reportData.drivers.add(currentDriver);
              }
            }
            // If every driver entry was skipped, parsing stops here and the definition is treated
            // as empty.
            if(reportData.drivers.size() != 0) {
              if (!json.isNull("vehicles")) {
                jArray = json.getJSONArray("vehicles");
                if (jArray.length() != 0) {
                  reportData.vehicles = new ArrayList<>();
                  for (int i = 0; i < jArray.length(); i++) {
                    JSONObject iJobj = jArray.getJSONObject(i);
                    // Unlike drivers, vehicles are kept even with empty id or name, because
                    // missing values default to "".
                    String id = (iJobj != null && !iJobj.isNull("id")) ? iJobj.optString("id", "") : "";
                    String name = (iJobj != null && !iJobj.isNull("name")) ? iJobj.optString("name", "") : "";
                    FileEntry vehicle = new FileEntry(id, name);
                    reportData.vehicles.add(vehicle);
                  }
                  if (reportData.vehicles.size() != 0) {
                    if (!json.isNull("settings")) {
                      jArray = json.getJSONArray("settings");
                      if (jArray.length() != 0) {
                        reportData.settings = new ArrayList<>();
                        for (int i = 0; i < jArray.length(); i++) {
                          JSONObject iJobj = jArray.getJSONObject(i);
                          // A setting with no "elements" key is skipped without being added, while
                          // one with an empty array ends the whole parse.
                          if(!iJobj.isNull("elements")) {
                            JSONArray elemArray = iJobj.getJSONArray("elements");
                            // a setting without elements makes the whole definition invalid
                            if (elemArray.length() == 0)
                              break parsing;
                            ReportSetting setting = new ReportSetting();
                            setting.id = iJobj.isNull("id") ? "" :  iJobj.optString("id");
                            setting.name = iJobj.isNull("name") ? "" : iJobj.optString("name");
                            reportData.settings.add(setting);
                            for (int z = 0; z < elemArray.length(); z++) {
                              JSONObject curr = elemArray.getJSONObject(z);
                              AttachmentNote aNote = new AttachmentNote((curr != null && !curr.isNull("elementName")) ? curr.optString("elementName") : "");
                              String entryField = (curr != null && !curr.isNull("entryField")) ? curr.optString("entryField") : "";
                              // requireNonNull cannot fail here, since both branches give a
                              // non-null string.
                              switch (Objects.requireNonNull(entryField)) {
                                // The case labels must match the JSON spelling exactly: "AMMOUNT"
                                // maps to 2 (amount in pieces), "PERCENT" to 1 and any other value
                                // to 0 (no amount field).
                                case "AMMOUNT": {
                                  aNote.entryField = 2;
                                  break;
                                }
                                case "PERCENT": {
                                  aNote.entryField = 1;
                                  break;
                                }
                                default: {
                                  aNote.entryField = 0;
                                  break;
                                }
                              }
                              // Elements default to not required when the flag is absent or null.
                              aNote.isRequired = false;
                              if (curr != null && !curr.isNull("isRequired")) {
                                aNote.isRequired = curr.optBoolean("isRequired");
                              }
                              setting.elements.add(aNote);
                            }
                          }
                        }
                        // If all settings lacked "elements", the list is empty and the definition
                        // counts as invalid.
                        if (reportData.settings.size() != 0) {
                          parsedReport = reportData;
                        }
                      }
                    }
                  }
                }
              }
            }
          }
        }
      }
    }
    catch(JSONException e) {
      // A malformed document or a wrongly typed field lands here, so acceptanceReport stays null
      // and the error dialog follows.
      LogFiles.logMessage("(parseProtocol:JSONObject parse) ", e);
    }
    acceptanceReport = parsedReport;
    // Drivers need no separate check: a non-null report always has a non-empty driver list.
    if(acceptanceReport == null || acceptanceReport.settings == null || acceptanceReport.vehicles == null) {
      DialogHelper dialogHelper = new DialogHelper();
      BackButtonListener dialogListener = new BackButtonListener(this, dialogHelper, 0);
      // The same BackButtonListener is passed for all three dialog callbacks, so every way of
      // closing the dialog is handled alike.
      dialogHelper.showActivityDialog(getActivity(), getString(R.string.raportDefinitionEmpty), 3, false, false, null, getString(R.string.btnCLOSE_upperCase), dialogListener, dialogListener, dialogListener);
      // rootView has not been inflated on this path.
      return rootView;
    }
    rootView = inflater.inflate(R.layout.fragment_acceptance_report, container, false);
    if(acceptanceReport != null) {
      // Sorting follows the collation rules of the standby driver's configured language, so
      // accented names sort where users of that language expect them.
      Collator collator = Collator.getInstance(new Locale(AtraxKT.serverConfig.getStandbyDriver().language));
      // The comparator gets 0 for drivers and 1 for vehicles further down.
      Collections.sort(acceptanceReport.drivers, new CollatedItemComparator(collator, 0));
      int resourceId = R.layout.simple_spinner_dropdown_item_day_night;
      AutoCompleteTextView rDropdown = rootView.findViewById(R.id.ar_returningDropdown);
      // Each dropdown gets its own copy of the driver list, so later filtering of one does not
      // change the other or acceptanceReport.drivers.
      rDropdown.setAdapter(new DriverAdapter(getContext(), resourceId, new ArrayList<>(acceptanceReport.drivers)));
      setupDropdown(rDropdown, new ReturningDriverItemClickListener());
      rDropdown = rootView.findViewById(R.id.ar_recipientDropdown);
      rDropdown.setAdapter(new DriverAdapter(getContext(), resourceId, new ArrayList<>(acceptanceReport.drivers)));
      setupDropdown(rDropdown, new RecipientDriverItemClickListener());
      Collections.sort(acceptanceReport.vehicles, new CollatedItemComparator(collator, 1));
      AutoCompleteTextView vDropdown = rootView.findViewById(R.id.ar_vehicleRegisterNoDropdown);
      vDropdown.setAdapter(new VehicleAdapter(getContext(), new ArrayList<>(acceptanceReport.vehicles)));
      setupDropdown(vDropdown, new VehicleItemClickListener());
      TextInputLayout gpsEditTextLayout = rootView.findViewById(R.id.ar_gpsEditTextLayout);
      TextInputEditText gpsField = rootView.findViewById(R.id.ar_gpsEditText);
      View addressEditTextLayout = rootView.findViewById(R.id.ar_addressEditTextLayout);
      // Input type 0 makes the GPS field read-only for typing; it only shows the position.
      gpsField.setInputType(0);
      // A position is taken only when the foreground service is running and its instance is set.
      if(fileUtils.isServiceRunning(Foreground_Service.class, getContext()) && AtraxKT.foregroundService != null) {
        LocationTracker syncState = AtraxKT.foregroundService.locationManager;
        if(syncState != null) {
          // The flag is cleared so the tracker's current fix counts as already consumed by this
          // form.
          syncState.newLocationAvailable = false;
          if(syncState.bestLocation != null) {
            syncState.newLocationAvailable = false;
            lastLocation = syncState.bestLocation;
          }
          else if(syncState.previousLocation != null) {
            // The fallback fix is dropped if it is more than 120000 ms (two minutes) older than
            // the current server time.
            lastLocation = syncState.previousLocation;
            // an older position is not older than two minutes
            if(fileUtils.toServerTime(System.currentTimeMillis()) - lastLocation.getTime() > 120000L)
              lastLocation = null;
          }
        }
      }
      if(lastLocation != null) {
        gpsEditTextLayout.setVisibility(View.VISIBLE);
        addressEditTextLayout.setVisibility(View.GONE);
        // Coordinates are rounded to five decimals, e.g. 52.1234567 becomes 5212345.67, rounds to
        // 5212346 and gives 52.12346.
        double value = (((double)(Math.round(lastLocation.getLatitude() * 100000d))) / 100000d);
        double longitude = (((double)(Math.round(lastLocation.getLongitude() * 100000d))) / 100000d);
        gpsField.setText(value + "/" + longitude);
        gpsEditTextLayout.setErrorIconDrawable(0);
        // The error line of the layout, with its icon removed, is used as a caption showing when
        // the fix was taken.
        gpsEditTextLayout.setError(getString(R.string.positionTime).concat(" ").concat(DateFormat.format("yyyy.MM.dd\u00a0HH:mm:ss", lastLocation.getTime()).toString()));
      }
      else {
        gpsEditTextLayout.setVisibility(View.GONE);
        addressEditTextLayout.setVisibility(View.VISIBLE);
      }
      TextInputEditText odometerStateField = rootView.findViewById(R.id.ar_odometerStateEditText);
      // Allows only unsigned whole numbers in the odometer field.
      odometerStateField.setKeyListener(DigitsKeyListener.getInstance(false, false));
      View rSignatureLayout = rootView.findViewById(R.id.ar_returningSignatureLayout);
      // The returning-signature area opens a dialog titled with the returning driver label; the
      // recipient area below uses the recipient label.
      rSignatureLayout.setOnClickListener(new RecipientSignatureClickListener(getString(R.string.returningDriver)));
      rSignatureLayout = rootView.findViewById(R.id.ar_recipientSignatureLayout);
      rSignatureLayout.setOnClickListener(new ReturningSignatureClickListener(getString(R.string.recipientDriver)));
      final RadioGroup radioGroup = rootView.findViewById(R.id.acceptanceReport_radioGroup);
      // The radio button is checked before the listener is attached at the end of this block, so
      // this initial check does not run the listener.
      switch(reportType) {
        case 1: {
          radioGroup.check(R.id.acceptanceReport_giveBackVehicleRb);
          break;
        }
        case 2: {
          radioGroup.check(R.id.acceptanceReport_pickingUpVehicleRb);
          break;
        }
        default: {
          radioGroup.check(R.id.acceptanceReport_pickingUpAndPassVehicleAtOnceRb);
        }
      }
      final View pickingStateLayout = rootView.findViewById(R.id.acceptanceReport_pickingPassLayout);
      // The tag stores the current report type on the layout, which is also passed to
      // ReportTypeCheckedListener.
      pickingStateLayout.setTag(reportType);
      final HeightAnimations animations = new HeightAnimations();
      // Give-back (1) and picking-up (2) collapse the pass section and hide the other role's
      // signature area; the combined type expands it.
      switch(reportType) {
        case 1: {
          animations.collapse(pickingStateLayout, new LinearInterpolator(),1, false);
          rootView.findViewById(R.id.pickingUpSignatureLayout).setVisibility(View.GONE);
          break;
        }
        case 2: {
          animations.collapse(pickingStateLayout, new LinearInterpolator(),1, false);
          rootView.findViewById(R.id.giveBackSignatureLayout).setVisibility(View.GONE);
          break;
        }
        default: {
          animations.expand(pickingStateLayout, new LinearInterpolator(),1);
        }
      }
      // From here on, changes of the radio selection are handled by the listener with the same
      // layout and animation helper.
      radioGroup.setOnCheckedChangeListener(new ReportTypeCheckedListener(this, pickingStateLayout, animations, rootView));
    }
    AcceptanceProtocol protocol = fragmentContext;
    ViewGroup parentView = (ViewGroup) rootView;
    List<ReportSetting> settings = acceptanceReport.settings;
    ClearFocusCallback clearCallback = new ClearFocusCallback();
    if(settings != null && parentView != null) {
      // The memo holds previously entered element states for this protocol; a missing or
      // unreadable file leaves memoData empty and the rows start blank.
      String memoPath = AcceptanceProtocol.getProtocolBasePath().concat(AtraxKT.pathSeparator).concat("acceptanceProtocolMemo.json");
      String memoData = "";
      if(memoPath != null && !memoPath.isEmpty()) {
        File memoFile = new File(memoPath);
        if(memoFile.exists()) {
          try {
            byte[] buffer = new byte[(int) memoFile.length()];
            try (FileInputStream stream = new FileInputStream(memoFile)) {
              stream.read(buffer);
            }
            memoData = new String(buffer);
          }
          catch(FileNotFoundException e) {
            LogFiles.logMessage("(readTextFromFile:fileNotFound) ", e);
          }
          catch(IOException e) {
            LogFiles.logMessage("(readTextFromFile:cannotReadFile) ", e);
          }
        }
      }
      // previously saved element states, by setting id
      HashMap<String, JSONObject> savedSettings = new HashMap<>();
      if(!memoData.isEmpty()) {
        try {
          // Entries without a non-empty id are ignored; with duplicate ids the later entry wins.
          JSONArray memoArray = new JSONArray(memoData);
          for(int i = 0; i < memoArray.length(); i++) {
            JSONObject memoObject = memoArray.getJSONObject(i);
            String id = (memoObject != null && !memoObject.isNull("id")) ? memoObject.optString("id", null) : null;
            if(id != null && !id.isEmpty()) {
              savedSettings.put(id, memoObject);
            }
          }
        }
        catch(JSONException e) {
        }
      }
      // Views are inflated through the protocol's context, not the fragment's inflater.
      LayoutInflater layoutInflater = (LayoutInflater) protocol.context.getSystemService("layout_inflater");
      ViewGroup mainLayout = parentView.findViewById(R.id.ar_contenerMainLayout);
      // Finish-and-send and cancel both receive the same clear-focus callback and code 5.
      parentView.findViewById(R.id.ar_finishAndSend).setOnClickListener(new ProtocolClickListener(protocol, clearCallback, settings, 5));
      parentView.findViewById(R.id.ar_cancelProtocol).setOnClickListener(new ActionClickListener(clearCallback, 5));
      View additionalThingsButton = parentView.findViewById(R.id.ar_additionalThingsButton);
      // A fresh note, named after the AttachmentNote class, holds the report-wide comments and
      // files, separate from the per-element notes.
      protocol.note = new AttachmentNote(AttachmentNote.class.getName());
      additionalThingsButton.setOnClickListener(protocol.new AttachNoteClickListener(clearCallback, protocol.context.getString(R.string.additionalCommentsAndFiles), protocol.context.getString(R.string.writeNote), protocol.note));
      String pieceShortcut = protocol.context.getString(R.string.piece_shortcut);
      int backgroundColor = ContextCompat.getColor(protocol.context, R.color.acceptanceReport_background);
      int backgroundColor2 = ContextCompat.getColor(protocol.context, R.color.acceptanceReport_background2);
      JSONObject emptyState = new JSONObject();
      String valueKey = "";
      // Counts only settings that produced a row, so the colors alternate across visible rows: the
      // first row gets backgroundColor, the second backgroundColor2.
      int index = 0;
      for(ReportSetting setting : settings) {
        List<AttachmentNote> elements = setting.elements;
        // Settings without elements get no row and do not advance the color index.
        if(elements != null && elements.size() != 0) {
          ViewGroup childGroup = (ViewGroup) layoutInflater.inflate(R.layout.acceptance_report_childs_content_layout, parentView, false);
          // rows alternate between two background colors
          childGroup.setBackgroundColor(index % 2 == 0 ? backgroundColor : backgroundColor2);
          index++;
          ((TextView) childGroup.findViewById(R.id.ar_childName)).setText(setting.name);
          mainLayout.addView(childGroup);
          // A saved state is looked up by setting id.
          JSONObject savedSetting = savedSettings.get(setting.id);
          Iterator<JSONObject> iterator;
          if(savedSetting != null) {
            String id = setting.id;
            String savedId = null;
            if(!savedSetting.isNull("id")) {
              savedId = savedSetting.optString("id", null);
            }
            // The id is checked again against the stored object.
            if(id.equals(savedId)) {
              JSONArray savedArray = savedSetting.optJSONArray("elements");
              ArrayList<JSONObject> savedElements = new ArrayList<>();
              if(savedArray != null && savedArray.length() != 0) {
                try {
                  for(int i = 0; i < savedArray.length(); i++) {
                    savedElements.add(savedArray.getJSONObject(i));
                  }
                }
                catch(JSONException e) {
                }
              }
              // saved states are used only when they match the element count
              if(savedElements.size() != 0 && savedElements.size() == setting.elements.size()) {
                // Saved states are matched to elements by position, so a changed element count
                // discards them, e.g. three stored states for four elements are all ignored.
                iterator = savedElements.iterator();
              }
              else {
                iterator = null;
              }
            }
            else {
              iterator = null;
            }
          }
          else {
            iterator = null;
          }
          if(iterator == null) {
            // An empty iterator lets the loop below treat unmatched and missing memo data the
            // same.
            iterator = Collections.emptyIterator();
          }
          // One filter array is shared by all percent fields of this setting, limiting input to 3
          // characters.
          MaxLengthInputFilter percentFilter = new MaxLengthInputFilter();
          percentFilter.maxLength = 3;
          InputFilter[] filters = {percentFilter};
          for(AttachmentNote element : setting.elements) {
            View elementView = layoutInflater.inflate(R.layout.acceptance_report_child, childGroup, false);
            childGroup.addView(elementView);
            // The element keeps its view so later code can read its checkbox and amount from it.
            element.elementView = elementView;
            ((TextView) elementView.findViewById(R.id.ac_child_checkBoxText)).setText(element.getElementName());
            JSONObject savedElement;
            if(iterator.hasNext()) {
              savedElement = iterator.next();
            }
            else {
              // Elements with no saved state use an empty object, so every has check below fails
              // and the defaults remain.
              savedElement = emptyState;
            }
            if(savedElement.has("isCorrect")) {
              MaterialCheckBox checkBox = elementView.findViewById(R.id.ac_child_checkBox);
              Boolean isCorrect = Boolean.FALSE;
              // A present but null flag leaves the checkbox unchecked.
              if(!savedElement.isNull("isCorrect")) {
                isCorrect = savedElement.optBoolean("isCorrect");
              }
              checkBox.setChecked(isCorrect);
            }
            // Entry field 0 means checkbox only; the amount input and unit stay hidden.
            if(element.entryField != 0) {
              ((TextInputLayout) elementView.findViewById(R.id.ac_child_amountLayout)).setVisibility(View.VISIBLE);
              TextView amountText = (TextInputEditText) elementView.findViewById(R.id.ac_child_amountText);
              TextView amountUnit = elementView.findViewById(R.id.ac_child_amountValue);
              amountUnit.setVisibility(View.VISIBLE);
              // The key read from the memo follows the field type: "percent" for 1 and "amount"
              // for 2.
              int entryField = element.entryField;
              if(entryField == 1) {
                amountUnit.setText("%");
                amountText.setFilters(filters);
                valueKey = "percent";
              }
              else if(entryField == 2) {
                amountUnit.setText(pieceShortcut);
                // Piece counts allow up to 10 characters.
                amountText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
                valueKey = "amount";
              }
              TextView amountField;
              if(savedElement.has(valueKey)) {
                Double savedValue;
                if(!savedElement.isNull(valueKey) && savedElement.has(valueKey)) {
                  try {
                    savedValue = savedElement.getDouble(valueKey);
                  }
                  catch(JSONException e) {
                    // A value that is not numeric is treated as absent and the field stays empty.
                    savedValue = null;
                  }
                }
                else {
                  savedValue = null;
                }
                if(savedValue != null) {
                  amountField = (TextInputEditText) elementView.findViewById(R.id.ac_child_amountText);
                  // Whole numbers are shown without a decimal part: 5.0 is shown as "5", while 2.5
                  // stays "2.5".
                  double doubleValue = savedValue;
                  int intValue = (int) doubleValue;
                  amountField.setText(doubleValue == intValue ? String.valueOf(intValue) : String.valueOf(doubleValue));
                }
                else {
                  amountField = null;
                }
              }
              else {
                amountField = null;
              }
              // the last field of the last setting finishes the input
              if(setting == settings.get(settings.size() - 1)) {
                // Identity comparison marks the last element of the last setting, whose amount
                // field gets the Done action.
                List<AttachmentNote> lastElements = setting.elements;
                if(element == lastElements.get(lastElements.size() - 1)) {
                  if(amountField == null) {
                    amountField = (TextInputEditText) elementView.findViewById(R.id.ac_child_amountText);
                  }
                  // Set only when this last element has an amount field.
                  amountField.setImeOptions(EditorInfo.IME_ACTION_DONE);
                }
              }
            }
            // Each element's plus button opens a note dialog titled with the setting's name and
            // stores the note on that element.
            elementView.findViewById(R.id.ac_child_plusBtn).setOnClickListener(protocol.new AttachNoteClickListener(clearCallback, setting.name, protocol.context.getString(R.string.writeNote), element));
          }
        }
      }
    }
    // Returned fully built when the definition was valid.
    return rootView;
  }

  /**
   * Hides the soft keyboard and moves focus to the root layout, so the field being edited loses
   * focus before a dialog opens.
   */
  public static void hideKeyboardAndFocus(AcceptanceReportFragment fragment) {
    fragment.fileUtils.hideKeyboardFor(fragment.getActivity());
    fragment.rootView.findViewById(R.id.ac_rootLayout).requestFocus();
  }

  /**
   * Builds one upload entry per attachment; a null list queues nothing.
   */
  public static void queueAttachments(AcceptanceReportFragment fragment, MessageQueue uploadQueue, List attachments, String queueFile, String flagKey) throws JSONException {
    if(attachments != null) {
      for(AttachmentItem attachment : (List<AttachmentItem>) attachments) {
        JSONObject object = new JSONObject();
        // flagKey marks the entry as true, and queueFile ties it to its report file.
        object.put(flagKey, true);
        object.put("queueFile", queueFile);
        String id = attachment.id;
        if(id != null) {
          object.put("id", id);
        }
        String id2 = attachment.id2;
        if(id2 != null) {
          object.put("id2", id2);
        }
        // The category from getFileCategory is both stored as transferName and passed to the
        // queue.
        String transferName = fragment.fileStorage.getFileCategory(attachment.fileName);
        object.put("fileName", attachment.fileName);
        object.put("transferName", transferName);
        // The timestamp is current server time, the attachment's own deleteAttachment flag is
        // passed through, and every entry uses the callback command "clbCmd_accReportAttachment".
        uploadQueue.enqueueAttachment(AtraxKT.serverConfig, fragment.fileStorage.getFileCategory(attachment.fileName), fragment.fileUtils.toServerTime(System.currentTimeMillis()), attachment.fileName, attachment.fileNameWPath, attachment.deleteAttachment, object.toString(), "clbCmd_accReportAttachment");
      }
    }
  }

  /**
   * Queues the signature file only when signed is true.
   */
  public static void queueSignature(AcceptanceReportFragment fragment, MessageQueue uploadQueue, String queueFile, boolean signed, String signaturePath, String flagKey, String fileName) throws JSONException {
    if(signed) {
      JSONObject object = new JSONObject();
      object.put("queueFile", queueFile);
      object.put("signatureDirectory", fragment.signatureDirectory);
      object.put(flagKey, true);
      // Deletion is requested for every queued signature, while attachments use their own flag.
      uploadQueue.enqueueAttachment(AtraxKT.serverConfig, fragment.fileStorage.getFileCategory(fileName), fragment.fileUtils.toServerTime(System.currentTimeMillis()), fileName, signaturePath, true, object.toString(), "clbCmd_accReportAttachment");
    }
  }

  /**
   * The picked driver is removed from the other dropdown's list; remove takes the first equal
   * entry. If it equals the other dropdown's current selection, that dropdown's text is cleared
   * and false is returned. The caller then drops that dropdown's selection.
   */
  public static boolean resetDriverDropdown(AcceptanceReportFragment fragment, AutoCompleteTextView autoCompleteTextView, DirEntry returningDriver, DirEntry recipient) {
    DriverAdapter adapter = (DriverAdapter) autoCompleteTextView.getAdapter();
    // The list is rebuilt from the full driver list each time, so a driver removed by an earlier
    // pick comes back when the other pick changes.
    List<DirEntry> dataList = new ArrayList<>((fragment.acceptanceReport.drivers));
    dataList.remove(returningDriver);
    // The new adapter gets layout resource 0 and its own copy of the list.
    autoCompleteTextView.setAdapter(new DriverAdapter(fragment.getContext(), 0, new ArrayList<>(dataList)));
    adapter.notifyDataSetChanged();
    // equals on DirEntry decides the clash; if recipient is null it is false, so nothing is
    // cleared.
    if(returningDriver.equals(recipient)) {
      autoCompleteTextView.setText("");
      return false;
    }
    return true;
  }

  public final void setupDropdown(AutoCompleteTextView vDropdown, AdapterView.OnItemClickListener listener) {
    // With threshold 1, suggestions appear after the first typed character.
    vDropdown.setThreshold(1);
    // The same focus listener, with code 0, is used for all three dropdowns.
    vDropdown.setOnFocusChangeListener(new DropdownFocusListener(this, 0));
    vDropdown.setOnItemClickListener(listener);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    OrdersHelper ordersHelper = new OrdersHelper(getContext());
    // The class name string identifies this screen to OrdersHelper when it handles the result.
    ordersHelper.handleActivityResult(getContext(), requestCode, resultCode, data, AcceptanceReportFragment.class.toString(), contextView, null, attachmentList);
  }

  @Override
  public void onDestroy() {
    // When keepSignatures is false, signature files are removed with the whole directory before
    // the fragment is destroyed.
    if(!keepSignatures)
      fileStorage.deleteRecursively(signatureDirectory);
    super.onDestroy();
  }

}
