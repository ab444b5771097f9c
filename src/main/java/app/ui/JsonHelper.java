/*
 * A singleton utility that gathers several jobs: storing chat messages, loading and saving
 * per-login SharedPreferences, null-tolerant JSON accessors, and device helpers for opening files,
 * the keyboard, network state, screen timeout and brightness, running-task checks, hashing,
 * server-time correction and location stamping. The class has no fields of its own, so every piece
 * of state lives in SharedPreferences, DatabaseHelper or static fields of AtraxKT. insertMessage
 * and insertMediaUrlMessage both pass their data to insertChatMessage, which builds one
 * ContentValues row for "chatMsgs" and, for image files, a JPEG thumbnail first. loadSettings and
 * saveSettings must keep the same keys and the same pairing of DataCodec encode/decodeDefault so
 * that values round-trip.
 */
package app.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.custom.CustomDeviceManager;
import com.samsung.android.knox.custom.SystemManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.RSAPublicKeySpec;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.renrovel.atrax_kt_mobile.R;
import pl.renrovel.jatrax_kt_mobile.AtraxKT;
import pl.renrovel.jatrax_kt_mobile.activities.Main_Activity;
import pl.renrovel.jatrax_kt_mobile.helpers.Media_helper;
import pl.renrovel.jatrax_kt_mobile.services.Foreground_Service;

public final class JsonHelper {

/**
 * Holder idiom: the JVM creates instance when InstanceHolder is first initialised, so the helper
 * is built on first use rather than when JsonHelper loads.
 */
public static final class InstanceHolder {
	public static final JsonHelper instance = new JsonHelper();
}

/* Database section */

public final boolean insertMessage(Context ctx__, long timestamp__, String sender__, String to__, String senderId__, String body__, Long binaryDataLength__) {
	// The arguments go in by position: to__ becomes senderId, senderId__ becomes recipientId, and
	// body__ fills the subject slot rather than msg. insertChatMessage therefore stores body__ as
	// media_url, and it tries to thumbnail it as a file path when its name maps to an image MIME
	// type.
	return insertChatMessage(ctx__, timestamp__, null, sender__, to__, senderId__, 1, 1, null, body__, null, 0, binaryDataLength__, null, null, null);
}

public final boolean insertMediaUrlMessage(Context ctx, long timestamp, Long receiverTimestamp, String sender, String msg, String mediaUrl, int mediaSize, String messageId, Integer readed) {
	// Both ids are fixed to "all". Because mediaUrl is passed, insertChatMessage takes its
	// mediaUrl branch, which stores media_url and media_size and never builds a thumbnail.
	return insertChatMessage(ctx, timestamp, receiverTimestamp, sender, "all", "all", 0, 3, msg, null, mediaUrl, mediaSize, null, messageId, readed, null);
}

/**
 * Returns false in three cases: ctx is null, an image thumbnail cannot be made, or DatabaseHelper
 * reports a failed insert. Optional columns are left out when their argument is null, and string
 * columns are also left out when empty, so the table's defaults apply to them.
 */
public final boolean insertChatMessage(Context ctx, long timestamp_,
								  Long receiverTimestamp_, String sender, String senderId, String recipientId,
								  int direction, int dataType, String msg,
								  String subject, String mediaUrl, int mediaSize, Long binaryDataLength,
								  String messageId, Integer readed, String srcLanguage) {
	if (ctx == null) return false;

	ContentValues cv = new ContentValues();
	if (sender != null && !sender.isEmpty()) cv.put("sender", sender);
	if (senderId != null && !senderId.isEmpty()) cv.put("senderId", senderId);
	if (recipientId != null && !recipientId.isEmpty()) cv.put("recipientId", recipientId);
	// message recive timestamp (network in -> local data base)
	if (receiverTimestamp_ != null && receiverTimestamp_ > 0) cv.put("receiver_timestamp", receiverTimestamp_);

	if (msg != null) cv.put("body", msg);
	// This value is overwritten by mediaSize further down whenever mediaUrl is non-empty, because
	// the later put on the same key wins.
	if (binaryDataLength != null) cv.put("media_size", binaryDataLength);

	if (messageId != null) cv.put("message_id", messageId);
	if (readed != null) cv.put("readed", readed);
	if (srcLanguage != null) cv.put("srcLanguage", srcLanguage); // for translations

	cv.put("timestamp", timestamp_);
	cv.put("direction", direction);
	cv.put("data_type", dataType);

	// mediaUrl takes priority, so a subject passed together with a mediaUrl is ignored. If neither
	// is set, no media columns are written.
	if (mediaUrl != null && !mediaUrl.isEmpty()) {
		cv.put("media_url", mediaUrl);
		cv.put("media_size", mediaSize);
	}
	else if (subject != null && !subject.isEmpty()) {

		// The guess uses only the file-name extension. An unknown extension gives null, which
		// means no MIME type and no thumbnail, but subject is still stored as media_url below.
		String mimeType = URLConnection.guessContentTypeFromName(subject);
		if (mimeType != null) {
			cv.put("media_mime_type", mimeType);
			if (mimeType.startsWith("image")) {
				Media_helper mediaHelper = new Media_helper();
				// getDimension returns pixels as a float, and the cast drops the fraction.
				int thumbnailSize = (int) ctx.getResources().getDimension(R.dimen.msgs_thumbnailSize);
				byte[] thumbnailBin = null;
				boolean thumbnailCreated = false;
				if (!subject.isEmpty()) {
					File file = new File(subject);
					if (file.exists()) {
						// read only the image bounds to pick a power-of-two sample size
						BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
						boundsOptions.inJustDecodeBounds = true;
						BitmapFactory.decodeFile(subject, boundsOptions);
						int height = boundsOptions.outHeight;
						int width = boundsOptions.outWidth;
						int sampleSize = 1;
						// Worked example: with thumbnailSize 200 and a 1600x1200 image, the halves
						// are 800x600. The loop doubles sampleSize to 2 (400x300 still fits) and
						// then to 4 (200x150 fails on height), so the decode gives about 400x300
						// instead of the full bitmap.
						if (height > thumbnailSize || width > thumbnailSize) {
							int halfHeight = height / 2;
							int halfWidth = width / 2;
							while (halfHeight / sampleSize >= thumbnailSize && halfWidth / sampleSize >= thumbnailSize) {
								sampleSize *= 2;
							}
						}

						try (InputStream in = new FileInputStream(file);
							 ByteArrayOutputStream out = new ByteArrayOutputStream()) {
							BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
							decodeOptions.inSampleSize = sampleSize;
							Bitmap bitmap = BitmapFactory.decodeStream(in, null, decodeOptions);
							if (bitmap != null) {
								// The bitmap is stretched to a square thumbnailSize by
								// thumbnailSize without keeping its aspect ratio or filtering. The
								// result of Media_helper.rotateImageIfRequired, which is given the
								// source path, is what gets compressed.
								Bitmap thumbnail = mediaHelper.rotateImageIfRequired(Bitmap.createScaledBitmap(bitmap, thumbnailSize, thumbnailSize, false), subject);
								// JPEG quality 70 keeps the blob stored in raw_data small.
								thumbnail.compress(Bitmap.CompressFormat.JPEG, 70, out);
								thumbnail.recycle();
								thumbnailBin = out.toByteArray();
								thumbnailCreated = true;
							}
						} catch (IOException e) {
							// a failed close also counts as a failed thumbnail
							thumbnailCreated = false;
							LogFiles.logMessage("(createThumbnail) ", e);
						}
					}
				}
				// An image row is never inserted without its thumbnail. A missing file, an
				// undecodable image or a stream error all end the method here with false.
				if (!thumbnailCreated) return false;
				if (thumbnailBin != null)
					cv.put("raw_data", thumbnailBin);
			}
		}

		cv.put("media_url", subject);
	}

	if (DatabaseHelper.InstanceHolder.instance.insert("chatMsgs", cv)) return true;
	else return false;
}

/**
 * Returns defaultValue when ctx is null or either name is empty, without touching storage.
 */
public final String getStringPref(Context ctx, String prefName, String key, String defaultValue) {
	if (ctx != null && !prefName.isEmpty() && !key.isEmpty()) {
		SharedPreferences sp = ctx.getSharedPreferences(prefName, Context.MODE_PRIVATE);
		return sp.getString(key, defaultValue);
	}
	else return defaultValue;
}

/**
 * apply() updates the in-memory preferences at once and writes to disk in the background. The same
 * holds for every save method below.
 */
public final void removePref(Context ctx, String prefName, String key) {
	if (ctx != null && prefName != null && !prefName.isEmpty() && key != null && !key.isEmpty()) {
		SharedPreferences sp = ctx.getSharedPreferences(prefName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.remove(key);
		editor.apply();
	}
}

/**
 * A null or empty value is ignored rather than stored, so this method cannot clear a string. Use
 * removePref for that.
 */
public final void saveStringPref(Context ctx, String prefName, String key, String value) {
	if (ctx != null && prefName != null && !prefName.isEmpty() &&
			key != null && !key.isEmpty() && value != null && !value.isEmpty()) {
		SharedPreferences sp = ctx.getSharedPreferences(prefName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(key, value);
		editor.apply();
	}
}

public final void saveBoolPref(Context ctx, String prefName, String key, boolean value) {
	if (ctx != null && prefName != null && !prefName.isEmpty() && !key.isEmpty()) {
		SharedPreferences sp = ctx.getSharedPreferences(prefName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(key, value);
		editor.apply();
	}
}

public final void saveIntPref(Context ctx, String prefName, String key, int value) {
	if (ctx != null && prefName != null && !prefName.isEmpty() && !key.isEmpty()) {
		SharedPreferences sp = ctx.getSharedPreferences(prefName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt(key, value);
		editor.apply();
	}
}

public final void saveLongPref(Context ctx, String prefName, String key, long value) {
	if (ctx != null && !prefName.isEmpty() && key != null && !key.isEmpty()) {
		SharedPreferences sp = ctx.getSharedPreferences(prefName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putLong(key, value);
		editor.apply();
	}
}

public final int getIntPref(Context ctx, String prefName, String key, int defaultValue) {
	if (ctx != null && prefName != null && !prefName.isEmpty() && !key.isEmpty()) {
		SharedPreferences sp = ctx.getSharedPreferences(prefName, Context.MODE_PRIVATE);
		return sp.getInt(key, defaultValue);
	}
	else return defaultValue;
}

public final long getLongPref(Context ctx, String prefName, String key, long defaultValue) {
	if (ctx != null && !prefName.isEmpty() && !key.isEmpty()) {
		SharedPreferences sp = ctx.getSharedPreferences(prefName, Context.MODE_PRIVATE);
		return sp.getLong(key, defaultValue);
	}
	else return defaultValue;
}

/**
 * Unlike the other getters, this returns false rather than defaultValue when ctx is null or a name
 * is empty.
 */
public final boolean getBoolPref(Context ctx, String prefName, String key, boolean defaultValue) {
boolean value = false;
	if (ctx != null && !prefName.isEmpty() && !key.isEmpty()) {
		SharedPreferences sp = ctx.getSharedPreferences(prefName, Context.MODE_PRIVATE);
		value = sp.getBoolean(key, defaultValue);
	}
	return value;
}

/**
 * Fills account from the per-login preference file. Without a ctx or login, it resets fields to
 * fixed defaults and returns without touching storage. accessToken is cleared only in that branch.
 * It is never read from or written to the file.
 */
public final void loadSettings(Context ctx, String login, AppSettings account)
{
	if (account == null) return;

	if (ctx == null || login == null || login.isEmpty()) {
		account.accessToken = "";
		account.refreshToken = "";
		account.firstName = "";
		account.lastName = "";
		account.carPlateNo = "";
		account.hash = "";
		account.hash2 = "";
		account.accountID = "";
		account.language = SessionProvider.getDefaultLanguage();
		account.startScreen = "MENU_ID_DASHBOARD";

		account.nightModeAuto = false;
		int i = 0;
		// Picks the index of the entry equal to 60000 in FileTypes.backlightTimes, or 0 if there
		// is none. Note that this branch also defaults advancedMenuMode to false, while loading
		// from the file defaults it to true.
		for ( ; i < FileTypes.backlightTimes.length; i++) {
			if (60000 == FileTypes.backlightTimes[i]) break;
		}
		account.backlightTimeOffset = i < FileTypes.backlightTimes.length ? i : 0;
		account.nightMode_DayNight = true;
		account.advancedMenuMode = false;
		account.showOrdersConfirmations = true;

		account.vibrateInSilentMode = true;
		account.backlightOnTriggerMode = true;

		account.rodoAccepted = false;

		return;
	}

	// Each login has its own file, named by account.withConfigSuffix.
	SharedPreferences sp = ctx.getSharedPreferences(account.withConfigSuffix(login), Context.MODE_PRIVATE);
	// Every string read through decodeDefault here was written through encode in saveSettings.
	// Changing one side without the other makes these values unreadable.
	DataCodec hb = new DataCodec(4);

	account.refreshToken = hb.decodeDefault(sp.getString("refreshToken", ""));
	account.firstName = hb.decodeDefault(sp.getString("firstName", ""));
	account.lastName = hb.decodeDefault(sp.getString("lastName", ""));
	account.carPlateNo = hb.decodeDefault(sp.getString("carPlateNo", ""));
	account.hash = hb.decodeDefault(sp.getString("hash", ""));
	account.hash2 = hb.decodeDefault(sp.getString("hash2", ""));

	account.accountID = hb.decodeDefault(sp.getString("accountID", ""));
	account.driverID = hb.decodeDefault(sp.getString("driverId", ""));

	// Stored without encoding. saveSettings writing a null removes the key, so it loads back as
	// null.
	account.lastSelectedSenderId = sp.getString("lastSelectedSenderId", null);
	account.language = sp.getString("language", SessionProvider.getDefaultLanguage());
	account.startScreen = sp.getString("startScreen", "MENU_ID_DASHBOARD");

	account.nightModeAuto = sp.getBoolean("nightModeAuto", false);
	int i = 0;
	for ( ; i < FileTypes.backlightTimes.length; i++)
		if (43200000 == FileTypes.backlightTimes[i]) break;
	// Without a stored offset, the default is the index of 43200000 in FileTypes.backlightTimes,
	// or 0 if that value is absent.
	account.backlightTimeOffset = sp.getInt("backlightTimeOffset", (i < FileTypes.backlightTimes.length ? i : 0));

	account.nightMode_DayNight = sp.getBoolean("dayNightMode", true);
	account.advancedMenuMode = sp.getBoolean("advancedMenuMode", true);
	account.showOrdersConfirmations = sp.getBoolean("orderConfirmationsMode", true);

	account.permissions.locationEnabled = sp.getBoolean("locationEnabled", false);
	account.permissions.statusesEnabled = sp.getBoolean("statusesEnabled", true);
	account.permissions.sygicMapsEnabled = sp.getBoolean("sygicMapsEnabled", false);
	account.permissions.messagesEnabled = sp.getBoolean("messagesEnabled", false);
	account.permissions.messagesRecipientEnabled = sp.getBoolean("messagesRecipientEnabled", false);
	account.permissions.ordersEnabled = sp.getBoolean("ordersEnabled", false);
	account.permissions.documentsEnabled = sp.getBoolean("documentsEnabled", false);
	account.permissions.tempsPreviewEnabled = sp.getBoolean("tempsPreviewEnabled", false);
	account.permissions.dddFilesEnabled = sp.getBoolean("dddFilesEnabled", false);
	account.permissions.settingsEnabled = sp.getBoolean("settingsEnabled", true);
	account.permissions.aboutEnabled = sp.getBoolean("aboutMenuEnabled", true);
	account.permissions.autoStartAtBootCompleted = sp.getBoolean("autoStartBootCompleted", false);
	account.permissions.drivercardEnabled = sp.getBoolean("driverCardEnabled", false);
	account.permissions.acceptanceReport = sp.getBoolean("acceptanceProtocol", false);
	account.permissions.sosWidget = sp.getBoolean("sosWidget", false);
	account.permissions.trailerLock = sp.getBoolean("trailerLock", false);
	account.permissions.showETollSent = sp.getBoolean("showETollSent", false);
	account.permissions.chatTranslation = sp.getBoolean("chatTranslation", false);

	account.rodoAccepted = sp.getBoolean("rodoAccepted", false);

	// Decoded three times, matching the three nested encode calls in saveSettings.
	account.pass = hb.decodeDefault(hb.decodeDefault(hb.decodeDefault(sp.getString("", ""))));

	account.soundNotification = sp.getString("soundNotificationSelection", "single");
	account.soundNotificationInterval = sp.getInt("soundNotificationInterval", 0);
	account.soundNotificationRepeat = sp.getInt("soundNotificationRepeat", 4);
	account.soundIntervalFormat2 = sp.getBoolean("soundIntervalFormat2", false);

	account.vibrateInSilentMode = sp.getBoolean("vibrateInSilentMode", true);
	account.backlightOnTriggerMode = sp.getBoolean("backlightOnTriggerMode", true);

	// Values outside 0..100 fall back to the default repeat count of 4.
	if (account.soundNotificationRepeat < 0 || account.soundNotificationRepeat > 100) {
		account.soundNotificationRepeat = 4;
	}

	// Ensure that values have correct format
	if (!sp.getBoolean("soundIntervalFormat2", false)) {
		String cfgFileName = account.withConfigSuffix(login);
		// One-time migration of old interval values into bucket codes: 0→2, 1→3, 2–4→4, 5–11→5,
		// 12–19→6, 20–39→7, 40–59→8, and anything else→2. For example, a stored 15 becomes 6. It
		// reuses i from the backlight lookup above.
		switch (account.soundNotificationInterval) {
			case 0: {
				i = 2;
				break;
			}
			case 1: {
				i = 3;
				break;
			}
			case 2:
			case 3:
			case 4: {
				i = 4;
				break;
			}
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11: {
				i = 5;
				break;
			}
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19: {
				i = 6;
				break;
			}
			case 20:
			case 21:
			case 22:
			case 23:
			case 24:
			case 25:
			case 26:
			case 27:
			case 28:
			case 29:
			case 30:
			case 31:
			case 32:
			case 33:
			case 34:
			case 35:
			case 36:
			case 37:
			case 38:
			case 39: {
				i = 7;
				break;
			}
			case 40:
			case 41:
			case 42:
			case 43:
			case 44:
			case 45:
			case 46:
			case 47:
			case 48:
			case 49:
			case 50:
			case 51:
			case 52:
			case 53:
			case 54:
			case 55:
			case 56:
			case 57:
			case 58:
			case 59: {
				i = 8;
				break;
			}
			default:
				i = 2;
		}
		account.soundNotificationInterval = i;
		JsonHelper helper = InstanceHolder.instance;
		// Writes the converted value and the soundIntervalFormat2 flag back to the same per-login
		// file, so later loads skip the switch. saveSettings never writes this flag, so the flag
		// survives later saves.
		helper.saveIntPref(ctx, cfgFileName, "soundNotificationInterval", i);
		helper.saveBoolPref(ctx, cfgFileName, "soundIntervalFormat2", true);
	}
}

/**
 * Does nothing unless ctx, account and a non-empty login are all present. All keys go into one
 * Editor and a single apply, so they are committed together.
 */
public final void saveSettings(Context ctx, String login, AppSettings account) {

	if (ctx == null || account == null || login == null || login.isEmpty()) {
return;
}

	SharedPreferences sp = ctx.getSharedPreferences(account.withConfigSuffix(login), Context.MODE_PRIVATE);
	SharedPreferences.Editor editor = sp.edit();
	DataCodec hb = new DataCodec(4);

	editor.putString("refreshToken", hb.encode(account.refreshToken));
	editor.putString("firstName", hb.encode(account.firstName));
	editor.putString("lastName", hb.encode(account.lastName));
	editor.putString("carPlateNo", hb.encode(account.carPlateNo));
	editor.putString("hash", hb.encode(account.hash));
	editor.putString("hash2", hb.encode(account.hash2));

	editor.putString("accountID", hb.encode(account.accountID));
	editor.putString("driverId", hb.encode(account.driverID));

	// SharedPreferences treats putString with a null value as a remove, so a null sender id
	// deletes the key.
	editor.putString("lastSelectedSenderId", account.lastSelectedSenderId);
	editor.putString("language", account.language);
	editor.putString("startScreen", account.startScreen);

	editor.putBoolean("nightModeAuto", account.nightModeAuto);
	editor.putInt("backlightTimeOffset", account.backlightTimeOffset);
	editor.putBoolean("dayNightMode", account.nightMode_DayNight);
	editor.putBoolean("advancedMenuMode", account.advancedMenuMode);
	editor.putBoolean("orderConfirmationsMode", account.showOrdersConfirmations);

	editor.putBoolean("statusesEnabled", account.permissions.statusesEnabled);
	editor.putBoolean("sygicMapsEnabled", account.permissions.sygicMapsEnabled);
	editor.putBoolean("messagesEnabled", account.permissions.messagesEnabled);
	editor.putBoolean("messagesRecipientEnabled", account.permissions.messagesRecipientEnabled);
	editor.putBoolean("ordersEnabled", account.permissions.ordersEnabled);
	editor.putBoolean("documentsEnabled", account.permissions.documentsEnabled);
	editor.putBoolean("tempsPreviewEnabled", account.permissions.tempsPreviewEnabled);
	editor.putBoolean("dddFilesEnabled", account.permissions.dddFilesEnabled);
	editor.putBoolean("settingsEnabled", account.permissions.settingsEnabled);
	editor.putBoolean("aboutMenuEnabled", account.permissions.aboutEnabled);
	editor.putBoolean("autoStartBootCompleted", account.permissions.autoStartAtBootCompleted);
	editor.putBoolean("driverCardEnabled", account.
			permissions.drivercardEnabled);
	editor.putBoolean("locationEnabled", account.permissions.locationEnabled);
	editor.putBoolean("acceptanceProtocol", account.permissions.acceptanceReport);
	editor.putBoolean("sosWidget", account.permissions.sosWidget);
	editor.putBoolean("trailerLock", account.permissions.trailerLock);
	editor.putBoolean("showETollSent", account.permissions.showETollSent);
	editor.putBoolean("chatTranslation", account.permissions.chatTranslation);

	editor.putBoolean("rodoAccepted", account.rodoAccepted);

	editor.putString("", hb.encode(hb.encode(hb.encode(account.pass))));

	editor.putString("soundNotificationSelection", account.soundNotification);
	editor.putInt("soundNotificationInterval", account.soundNotificationInterval);
	editor.putInt("soundNotificationRepeat", account.soundNotificationRepeat);

	editor.putBoolean("vibrateInSilentMode", account.vibrateInSilentMode);
	editor.putBoolean("backlightOnTriggerMode", account.backlightOnTriggerMode);

	editor.apply();
}

/**
 * Appends the entries to drivers without clearing the list first. A stored "a,b" adds "a" and "b".
 * A stored empty string adds one empty entry, because "".split(",") returns a single empty
 * element.
 */
public final void loadLoggedDrivers(Context ctx, String loggedDrivers_index, List<String> drivers) {
	if (ctx == null || drivers == null) {
		return;
	}

	SharedPreferences sp = ctx.getSharedPreferences("loggedDrivers_cfg", Context.MODE_PRIVATE);
	String loggedDrivers = sp.getString(loggedDrivers_index, null);
	if (loggedDrivers != null) {
		drivers.addAll(Arrays.asList(loggedDrivers.split(",")));
	}
}

/**
 * Writes the same comma-joined list under two keys. A null list removes only "loggedDrivers" and
 * keeps "lastLoggedDrivers", so the previous list can still be read. Any name that contains a
 * comma will split in two on load.
 */
public final void saveLoggedDrivers(Context ctx, List<String> drivers) {
	if (ctx == null) {
		return;
	}

	SharedPreferences sp = ctx.getSharedPreferences("loggedDrivers_cfg", Context.MODE_PRIVATE);
	SharedPreferences.Editor editor = sp.edit();

	if (drivers != null) {
		editor.putString("loggedDrivers", TextUtils.join(",", drivers));
		editor.putString("lastLoggedDrivers", TextUtils.join(",", drivers));
	} else {
		editor.remove("loggedDrivers");
	}

	editor.apply();
}

/**
 * Clears the read flags and removes the update-news timestamp stored in "common_cfg".
 */
public final void resetCommonPrefs(Context ctx) {
	saveBoolPref(ctx, "common_cfg", "acceptanceProtocolReaded", false);
	saveBoolPref(ctx, "common_cfg", "", false);
	saveBoolPref(ctx, "common_cfg", "translationsReaded", false);
	removePref(ctx, "common_cfg", "updateNewsFileTS");
}

/* Standard section */

public final double getDoubleOrZero(JSONObject json, String key) {
	// isNull is true both for a missing key and for JSON null, so both give 0.0. A value that is
	// not numeric also gives 0.0 through optDouble.
	if (json == null || json.isNull(key)) return 0.0;
	else return json.optDouble(key, 0.0);
}

public final long getLongOrZero(JSONObject json, String key) {
	if (json == null || json.isNull(key)) return 0;
	else return json.optLong(key, 0);
}

public final Double getDoubleOrNull(JSONObject json, String key) {
	// getDouble throws for values that cannot be converted to a number, and that case is mapped to
	// null. So null means missing, JSON null or non-numeric.
	if (json != null && !json.isNull(key) && json.has(key)) {
		try { return json.getDouble(key); }
		catch (JSONException je) { return null; }
	}
else
		return null;
}

public final Long getLongOrNull(JSONObject json, String key) {
	// Same contract as getDoubleOrNull: missing, JSON null or unconvertible values all give null.
	if (json != null && !json.isNull(key)) {
		try { return json.getLong(key); }
		catch (JSONException je) { return null; }
	}
else
		return null;
}

public final String getStringOrEmpty(JSONObject json, String key) {
	// optString converts non-string values to text, so a number 5 is returned as "5".
	if (json == null || json.isNull(key)) return "";
	else return json.optString(key);
}

public final String getStringOrDefault(JSONObject json, String key, String defaultValue)
{
	if (json == null || json.isNull(key)) return defaultValue;
	else return json.optString(key, defaultValue);
}

public final int getIntOrDefault(JSONObject json, String key, int defaultValue) {
	if (json == null || json.isNull(key)) return defaultValue;
	else return json.optInt(key, defaultValue);
}

public final Boolean getBooleanOrFalse(JSONObject json, String key, Boolean defaultValue) {
	// A null json returns FALSE even when a default is given. A null defaultValue is treated as
	// FALSE.
	if (json == null) return Boolean.FALSE;
	else {
		if (defaultValue == null) defaultValue = Boolean.FALSE;
		if (json.isNull(key)) return defaultValue;
		else return json.optBoolean(key);
	}
}

public final Boolean optBooleanOrDefault(JSONObject json, String key, Boolean defaultValue) {
	// Can return null when the caller passes a null defaultValue.
	if (json == null || json.isNull(key)) return defaultValue;
	else return json.optBoolean(key);
}

public final long getPingInterval(JSONObject jsonObject) {
	// jsonObject must not be null. A missing, null or non-numeric value gives -1.
	return jsonObject.isNull("pingInterval")?-1:jsonObject.optLong("pingInterval", -1);
}

/* Common section */

public final void openFile(Context context, File file, Uri uri) {
	if (context == null) return;
	String filename;
	String extension = "";

	if (uri != null) {
		filename = uri.getPath();
		if (filename == null) extension = "";
		else {
			int startIndex = filename.lastIndexOf(".");
			extension = startIndex > 0 ? filename.substring(startIndex) : "";
		}
	}
	else {
		if (file == null) return;
		filename = file.getName();
		if (filename == null) extension = "";
		else {
			int startIndex = filename.lastIndexOf(".");
			extension = startIndex > 0 ? filename.substring(startIndex) : "";
		}
	}

	// Files with no extension, or with an extension listed in FileTypes.extensions, are not handed
	// to an external app.
	if (!(extension = extension.toLowerCase()).isEmpty() &&
		!Arrays.asList(FileTypes.extensions).contains(extension)) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		PackageManager packageManager = context.getPackageManager();
		if (packageManager.queryIntentActivities(intent, 0).size() > 0) {
			String cp = context.getPackageName() + ".provider";

			try {
				if (uri == null) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
						uri = FileProvider.getUriForFile(context, cp, file);
					else uri = Uri.fromFile(file);
				}

				// The MIME type is looked up from the extension without its dot. setFlags replaces
				// any earlier flags, leaving only the read grant the viewer needs to open the
				// content URI.
				intent.setDataAndType(uri, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.replace(".", "")));
				intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				if (context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
					context.startActivity(intent);
				} else {
					DialogHelper db2 = new DialogHelper();
					db2.showCustomDialog(
							context,
							null,
							context.getString(R.string.fileNoAssociatedApp),
							3,
							true,
							false,
							null,
							context.getString(R.string.btnCLOSE_upperCase),
							null, null, null
					);
				}
			} catch (Exception e) {
				LogFiles.logMessage("(showFile_ACTION)", e);
				context.getPackageName();
				e.toString();
			}
		}
	}
}

/**
 * The window token comes from view. A null view does nothing.
 */
public final void hideKeyboard(Context ctx, View view) {
	InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
	if (imm != null && view != null) {
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
}

public final void hideKeyboardFor(Activity activity) {
    // The decor's root view belongs to the activity window, so its token works no matter which
    // child has focus.
    hideKeyboard(activity, activity.getWindow().getDecorView().getRootView());
}

/**
 * Long.parseLong throws NumberFormatException for null as well as for malformed text, so both
 * cases return defaultValue.
 */
public final long parseLongOrDefault(String value, int defaultValue) {
	try {
		return Long.parseLong(value);
	} catch (NumberFormatException e) {
		return defaultValue;
	}
}

/**
 * Uses binary 1024 steps and at most two decimals. For example, 1536 gives "1.5" plus the kb
 * string, and 1048576 gives "1" plus the mb string. Negative input falls into the first branch.
 */
public final String formatBytes(long bytes, Context ctx) {
	String retVal = null;

	DecimalFormat df = new DecimalFormat("#.##");
	long tb = 1024L * 1024L * 1024L * 1024L;
	long gb = 1024L * 1024L * 1024L;
	long mb = 1024L * 1024L;
	long kb = 1024L;
	long pb = tb * 1024L;
	long eb = pb * 1024L;



	if (bytes < 1024) {
retVal = df.format(bytes) + " " + ctx.getString(R.string.bytes);
}
else if (bytes >= kb && bytes < mb) {
retVal = df.format((double) bytes / kb) + " " + ctx.getString(R.string.kb);
}
else if (bytes >= mb && bytes < gb) {
retVal = df.format((double) bytes / mb) + " " + ctx.getString(R.string.mb);
}
else if (bytes >= gb && bytes < tb) {
retVal = df.format((double) bytes / gb) + " " + ctx.getString(R.string.gb);
}
else if (bytes >= tb && bytes < pb) {
retVal = df.format((double) bytes / tb) + " " + ctx.getString(R.string.tb);
}
else if (bytes >= pb && bytes < eb) {
retVal = df.format((double) bytes / pb) + " " + ctx.getString(R.string.pb);
}
else if (bytes >= eb) {
retVal = df.format((double) bytes / eb) + " " + ctx.getString(R.string.eb);
}
else retVal = "???";

return retVal;
}

/**
 * The result is an out-parameter: statusCode 200 and a transport label on success, otherwise 0 and
 * an error text. If the caller passes null, a local object is filled and then discarded. Only the
 * transport type is checked, not whether the internet can actually be reached.
 */
public final boolean checkNetworkConnection(Context ctx, ActivationHelper.HttpResult result)
{
	if (ctx == null) return false;
	if (result == null) result = new ActivationHelper.HttpResult();

	ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
	result.statusCode = 0;
	result.message = ctx.getString(R.string.networkError);

	if (cm != null) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			NetworkInfo ni = cm.getActiveNetworkInfo();
			if (ni == null) {
return false;
}

			if (ni.isConnected()) {
				// Before Android M, a connected network of any type other than mobile, Wi-Fi or
				// VPN falls through and returns false with the networkError message.
				switch (ni.getType()) {
					case ConnectivityManager.TYPE_MOBILE: {
						result.statusCode = 200;
						result.message = ctx.getString(R.string.mobileData);
						return true;
					}
					case ConnectivityManager.TYPE_WIFI:
					case ConnectivityManager.TYPE_VPN: {
						result.statusCode = 200;
						result.message = ctx.getString(R.string.wifi);
						return true;
					}
				}
			}
			else {
result.message = ctx.getString(R.string.networkNotAvailable);
}
		}
		else {
			Network activeNetwork = cm.getActiveNetwork();
			if (activeNetwork == null) {
return false;
}

			NetworkCapabilities nc = cm.getNetworkCapabilities(activeNetwork);
			if (nc == null) {
return false;
}

			if (nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
				nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
				// Cellular is tested first, so a network that reports both transports is labelled
				// mobile data.
				if (nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
					result.statusCode = 200;
					result.message = ctx.getString(R.string.mobileData);
					return true;
				}
				else if (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
					result.statusCode = 200;
					result.message = ctx.getString(R.string.wifi);
					return true;
				}
			}
else {
result.message = ctx.getString(R.string.networkNotAvailable);
}
		}
	}

	return false;
}

/**
 * timeout is in milliseconds and 0 is rejected. Under an applied Knox profile it is sent in whole
 * seconds, so 30000 becomes 30, and success is a return value of 0. Without Knox, it is written to
 * the system setting, which needs the write-settings permission.
 */
public final boolean setScreenTimeout(Context ctx, int timeout) {
boolean result = false;

	if (ctx == null || timeout == 0) {
		return false;
	}

	if (KnoxPolicyManager.knoxSdkAvailable && AtraxKT.knoxProfileApplied) {

		EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(ctx);
		edm.getRestrictionPolicy();
		CustomDeviceManager customDeviceManager = CustomDeviceManager.getInstance();
		SystemManager systemManager = customDeviceManager.getSystemManager();
		customDeviceManager.getSettingsManager();
		edm.getApplicationPolicy();
		edm.getPhoneRestrictionPolicy();

		try {
			// Integer division drops any part below a second, so 1500 becomes 1.
			int resultSecs = systemManager.setScreenTimeout(timeout / 1000);
			return (resultSecs == 0);
		} catch (SecurityException se) {
			se.toString();
		} catch (UnsupportedOperationException ue) {
			ue.toString();
		}

		return result;
	}

	return Settings.System.putInt(ctx.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, timeout);
}

public final boolean isServiceRunning(Class<?> serviceClass, Context ctx) {
	if (ctx == null) return false;
	ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
	if (manager == null) return false;

	// From Android O on, getRunningServices lists only the caller's own services, which is enough
	// for checking this app's service.
	for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
		if (serviceClass.getName().equals(service.service.getClassName())) {
			return true;
		}
	}
	return false;
}

public final boolean isMainActivityRunning(Context ctx) {
	if (ctx == null) return false;
	ActivityManager activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
	if (activityManager == null) return false;

	// Only the base activity of each task is compared, so Main_Activity running on top of another
	// root activity is not found. getAppTasks lists only this app's tasks.
	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
		for (ActivityManager.RunningTaskInfo task : activityManager.getRunningTasks(Integer.MAX_VALUE)) {
			if (task.baseActivity != null) {
				if (task.baseActivity.getClassName().equalsIgnoreCase(Main_Activity.class.getCanonicalName())) {
return true;
}
			}
		}
	}
else {
		for (ActivityManager.AppTask task : activityManager.getAppTasks()) {
			if (task.getTaskInfo().baseActivity != null) {
				if (task.getTaskInfo().baseActivity.getClassName().equalsIgnoreCase(Main_Activity.class.getCanonicalName())) {
return true;
}
			}
		}
	}
	return false;
}

/**
 * Reads "brightness" from the standby driver's per-login file. A missing value (-1) and any value
 * outside 0..255 both leave the default 127. The value applied is returned. act and the standby
 * driver must not be null.
 */
public final int applySavedBrightness(Activity act) {
int brightness = 127;
AppSettings ta = AtraxKT.serverConfig.getStandbyDriver();
Window window = act.getWindow();

	int brightness_ = getIntPref(act, ta.withConfigSuffix(ta.login), "brightness", -1);
	if (brightness_ == -1) {
		brightness_ = 127;
	}
	if (brightness_ >= 0 && brightness_ <= 255) {
		brightness = brightness_;
	}
	setWindowBrightness(window, brightness);

	return brightness;
}

/**
 * Maps 0..255 to the window's 0.0..1.0 brightness override, so 127 becomes about 0.498. This
 * affects only this window, not the system setting, and out-of-range input becomes 0.
 */
public final void setWindowBrightness(Window window, int brightness) {
if (brightness < 0 || brightness > 255) brightness = 0;
WindowManager.LayoutParams localLayoutParams = window.getAttributes();
	localLayoutParams.screenBrightness = brightness / 255.0F;
	window.setAttributes(localLayoutParams);
}

/**
 * Returns true only when the full delay passed. Throwing InterruptedException has already cleared
 * the thread's interrupted status.
 */
public final boolean sleepSafely(int millis) {
	boolean retVal = false;

	try {
		Thread.sleep(millis);
		retVal = true;
	} catch (InterruptedException e) {
		// interrupted: report that the full delay did not elapse
	}

	return retVal;
}

/**
 * Each byte becomes two characters from FileTypes.hexDigits, high nibble first. For example, 0xAF
 * maps to hexDigits[10] and then hexDigits[15].
 */
public final String toHexString(byte[] value) {
	if (value == null || value.length == 0) {
return "";
}

	char[] hexChars = new char[value.length * 2];

	for (int i = 0; i < value.length; i++) {
		int v = value[i] & 0xFF;
		hexChars[i * 2] = FileTypes.hexDigits[v >>> 4];
		hexChars[i * 2 + 1] = FileTypes.hexDigits[v & 0x0F];
	}
	return new String(hexChars);
}

/**
 * Builds a public key from the modulus and exponent 0x10001 and encrypts the installation id,
 * login and password as UTF-8. It then runs repeated digests over the hex of the ciphertext. An
 * empty argument or any GeneralSecurityException returns "".
 */
public final String computeLoginHash(String login, String pass) {
	if (login == null || login.isEmpty() || pass == null || pass.isEmpty()) {
		return "";
	}

	// RSA public key of the server side
	BigInteger modulus = new BigInteger("", 16);
	BigInteger publicExponent = new BigInteger("10001", 16);
	RSAPublicKeySpec stringReturned = new RSAPublicKeySpec(modulus, publicExponent);

	try {
		DataCodec hb = new DataCodec(4);
		Cipher rsaCipher = Cipher.getInstance(hb.decodeDefault(""));
		rsaCipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance(hb.decodeDefault("")).generatePublic(stringReturned));

		byte[] data = InstallationId.getInstallationId().concat(login).concat("").concat(pass).getBytes(StandardCharsets.UTF_8);
		byte[] encryptedData = rsaCipher.doFinal(data);

		// number of hashing rounds derived from the first two encrypted bytes
		int lng = (((encryptedData[0] << 8) & 0xFFFF) | encryptedData[1]) % 1024;
		if (lng < 100) {
			lng += 300;
		}

		hb = new DataCodec(4);
		String algorithm = hb.decodeDefault("");
		String hash = hashString(algorithm, toHexString(encryptedData) + login);
		for (int i = 0; i < lng; i++) {
			// Each round hashes the previous hash twice, followed by i*2708 in decimal and the
			// login. Round 3, for example, appends "8124".
			hash = hashString(algorithm, hash + hash + Integer.toString(i * 2708) + login);
		}

		hb = new DataCodec(4);
		return hashString(hb.decodeDefault(""), hash);
	} catch (GeneralSecurityException e) {
		LogFiles.logMessage("(createLPHash) ", e);
	}

	return "";
}

public final String hashString(String algorithm, String string) {
	// An empty input or algorithm gives "". An algorithm the provider does not know is logged and
	// also gives "".
	if (string == null || string.isEmpty() || algorithm.isEmpty()) {
return "";
}

	MessageDigest digest;
	byte[] hash;

	try {
		digest = MessageDigest.getInstance(algorithm);
		digest.reset();
		digest.update(string.getBytes(StandardCharsets.UTF_8));
		hash = digest.digest();
	} catch (NoSuchAlgorithmException e) {
		LogFiles.logMessage("(createHASH) ", e);
		return "";
	}

	return toHexString(hash);
}

public final float dpToPx(Context conntext, float valueInDp) {
    if (conntext == null) return valueInDp;
    // Rounds to the nearest whole pixel and returns it as a float. For example, 10dp at density
    // 2.625 gives 26.25 + 0.5, which is 26.75 and truncates to 26. A null context returns the dp
    // value unchanged.
    return (int) (valueInDp * conntext.getResources().getDisplayMetrics().density + 0.5);

}

public final JSONArray getAmountsArray(JSONObject o) {
// The key is spelled "ammounts" to match the JSON it reads. Returns null when the key is missing,
// JSON null or not an array.
if (o != null && !o.isNull("ammounts")) {
try { return o.getJSONArray("ammounts"); }
catch(JSONException je) { return null; }
}
else
{
return null;
}
}

public final JSONObject getJSONObjectOrNull(JSONObject o, String key) {
// o must not be null. Returns null when the key is missing, JSON null or not an object.
if (!o.isNull(key)) {
try { return o.getJSONObject(key); }
catch(JSONException je) { }
}
return null;
}

/**
 * AtraxKT.serverTimeMillis is paired with the elapsedRealtime reading taken at the same moment,
 * and 0 means no server time, so time is returned unchanged. Worked example: server time 1,000,000
 * ms at elapsed 5,000, now elapsed 65,000, gives serverNow 1,060,000. A local time of 1,500,000 is
 * 440 s off, so serverNow is returned.
 */
public final long toServerTime(long time) {
	if (AtraxKT.serverTimeMillis == 0L) return time;

	long elapsed = SystemClock.elapsedRealtime() - AtraxKT.serverTimeElapsedRealtime;
	long serverNow = AtraxKT.serverTimeMillis + elapsed;
	// use the server clock when the local clock is off by more than five minutes
	if (Math.abs((time - serverNow) / 1000L) > 300L) return serverNow;
	return time;
}

/**
 * jo must not be null. The device id is always added. Coordinates are added only when the
 * foreground service is running and a best location exists, with x as longitude and y as latitude.
 */
public final void putLocationData(Context ctx, JSONObject jo) {
	try {
		jo.put("senderDeviceId", InstallationId.getInstallationId());

if (!isServiceRunning(Foreground_Service.class, ctx)) return;
		Foreground_Service fs = AtraxKT.foregroundService;
		if (fs == null) return;
		LocationTracker syncHandler = fs.locationManager;
		if (syncHandler == null) return;

		Location loc;
		// The flag is cleared before bestLocation is checked, so a pending new-location notice is
		// consumed even when no location is written.
		syncHandler.newLocationAvailable = false;
		if ((loc = syncHandler.bestLocation) != null) {
			syncHandler.newLocationAvailable = false;

			// gpsTime is the send time, in seconds and corrected by toServerTime, not the fix's
			// own timestamp.
			jo.put("gpsTime", toServerTime(System.currentTimeMillis()) / 1000);
			// Rounds to five decimals, so 21.0122287 becomes 21.01223.
			jo.put("x", (double) (Math.round(loc.getLongitude() * 100000.0)) / 100000.0);
			jo.put("y", (double) (Math.round(loc.getLatitude() * 100000.0)) / 100000.0);
		}
	} catch (JSONException je) {
LogFiles.logMessage("(insertJSONData:JSONObject parse) ", je);
	}
}

}
