/*
 * Renders the driver-entered JSON of an order into an Android card. showEnteredData parses the
 * order's enteredData text and walks its top-level keys. For each recognised section it appends a
 * separator, a translated header and label/value rows to the card's mainView LinearLayout. Every
 * row builder ends in addBoldRow, which skips rows whose caption or value is null, so absent JSON
 * fields produce no row. Enum-like strings are translated through statusTranslations, durations
 * and booleans go through formatDuration and formatYesNo, and views are only appended, never
 * removed.
 */
package app.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.renrovel.atrax_kt_mobile.R;
import androidx.core.content.ContextCompat;

/// Responsible for showing the entered data in the card layout. 
public final class EnteredDataView {
	public final TimeFormatter units = new TimeFormatter();
	public final Context context;
	/// Translations of the enum values.
	public final HashMap statusTranslations;
	/**
	 * Used by addObjectValues for JSON booleans inside list entries; formatYesNo reads separate
	 * upper-case strings instead.
	 */
	public final String yesText;
	public final String noText;
	
	/**
	 * Resolves the translation map and the yes/no strings once, so every card rendered with this
	 * instance reuses them.
	 */
	public EnteredDataView(Context context) {
		this.context = context;
		this.statusTranslations = Translations.getInstance(this.context).translations;
		this.yesText = this.context.getString(R.string.yes);
		this.noText = this.context.getString(R.string.no);
	}
	
	/// Displays data entered by the driver.
	public final void showEnteredData(OrdersHelper context, final View v, ClickTarget order, final int position, final ItemActionHandler.OnCardActionListener actionListener) {
		// With no entered data nothing is touched: the stage name, order number and caption keep
		// whatever the view held before.
		if (order.enteredData == null || order.enteredData.isEmpty()) {
			return;
		}
		
		((TextView) (v.findViewById(R.id.orderStageName))).setText(order.stageName);
		((TextView) (v.findViewById(R.id.orderNumber))).setText(order.getOrderNoOrEmpty());
		((TextView) (v.findViewById(R.id.enteredData))).setText(this.context.getString(R.string.enteredData));
		
		// Set by each section that counts as content; the start and stop rows are added without
		// setting it, so a payload holding only those keys still ends with the no-data caption.
		boolean hasData = false;
		LinearLayout mainView = v.findViewById(R.id.mainView);
		try {
			// A payload that is not a JSON object throws here; the outer catch logs it and returns
			// before any row is added and before the no-data check.
			JSONObject enteredDataObj = new JSONObject(order.enteredData);
			JSONObject objAux;
			
			// Sections are rendered in the order keys() yields them, and unrecognised keys fall
			// through the switch with no output; each break below leaves the switch, not the while
			// loop, so the next key is still processed.
			Iterator<String> keys = enteredDataObj.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				JSONArray jsonArray = null;
				
				switch (key) {
					case "breakdown":
						// The separator and header are added even when breakdown is null or not an
						// object; each row then gets a null value and addBoldRow drops it, leaving
						// just the header.
						addSeparator(mainView);
						
						objAux = null;
						if (!enteredDataObj.isNull("breakdown"))
							try {objAux = enteredDataObj.getJSONObject("breakdown");} catch (JSONException e) {}
						
						addHeader(mainView, key);
						addLabeledValue(
								mainView, this.context.getString(R.string.description),
								objAux != null && !objAux.isNull("description") ? objAux.optString("description", null) : null
						);
						// suggestedDelay is a count of seconds; for example 5400 is shown by
						// formatDuration as 1 hour and 30 minutes.
						Long suggestedDelay = null;
						if (objAux != null && !objAux.isNull("suggestedDelay"))
							try {suggestedDelay = objAux.getLong("suggestedDelay");} catch (JSONException e) {}
						addLabeledValue(
								mainView,
								this.context.getString(R.string.suggestedDelay),
								formatDuration(suggestedDelay)
						);
						addLabeledValue(
								mainView,
								this.context.getString(R.string.canContinue),
								formatYesNo(objAux != null && !objAux.isNull("canContinue") ? objAux.optBoolean("canContinue") : null)
						);
						
						hasData = true;
					break;
					case "fuel":
						addSeparator(mainView);
						objAux = JsonHelper.InstanceHolder.instance.getJSONObjectOrNull(enteredDataObj, "fuel");
						addHeader(mainView, key);
						addLabeledValue(
								mainView,
								this.context.getString(R.string.amount),
								JsonHelper.InstanceHolder.instance.getStringOrDefault(objAux, "amount", null)
						);
						// Unit, station, type and payment type are codes translated through the
						// messages_status section, with null as the last argument.
						addLabeledValue(
								mainView,
								this.context.getString(R.string.unit),
								Translations.translateOrKey(
										statusTranslations,
										"messages_status",
										JsonHelper.InstanceHolder.instance.getStringOrDefault(objAux, "unit", null),
										null
								)
						);
						// Each currency row pair appears only when both amount and currency are
						// present under that key (see addCurrencyValue), so a fuel entry may show
						// fewer rows than are listed here.
						addCurrencyValue(mainView, objAux, "totalCost", this.context.getString(R.string.totalCost));
						addCurrencyValue(mainView, objAux, "costPerL", this.context.getString(R.string.costPerLiter));
						addCurrencyValue(mainView, objAux, "costPerUnit", this.context.getString(R.string.costPerUnit));
						addLabeledValue(
								mainView,
								this.context.getString(R.string.station),
								Translations.translateOrKey(
										statusTranslations,
										"messages_status",
										JsonHelper.InstanceHolder.instance.getStringOrDefault(objAux, "station", null),
										null
								)
						);
						addLabeledValue(
								mainView,
								this.context.getString(R.string.type),
								Translations.translateOrKey(
										statusTranslations,
										"messages_status",
										JsonHelper.InstanceHolder.instance.getStringOrDefault(objAux, "type", null),
										null
								)
						);
						addLabeledValue(
								mainView,
								this.context.getString(R.string.paymentType),
								Translations.translateOrKey(
										statusTranslations,
										"messages_status",
										JsonHelper.InstanceHolder.instance.getStringOrDefault(objAux, "paymentType", null),
										null
								)
						);
						addLabeledValue(
								mainView,
								this.context.getString(R.string.presenceOfADR),
								formatYesNo(JsonHelper.InstanceHolder.instance.optBooleanOrDefault(objAux, "isADR", null))
						);
						
						hasData = true;
					break;
					// unload and load build the same rows and differ only in the section key and
					// in the caption for the amounts list (iPassed versus iReceived).
					case "unload":
						addSeparator(mainView);
						objAux = JsonHelper.InstanceHolder.instance.getJSONObjectOrNull(enteredDataObj, "unload");
						addHeader(mainView, key);
						addEntryList(mainView, this.context.getString(R.string.iPassed), JsonHelper.InstanceHolder.instance.getAmountsArray(objAux));
						// Two refrigeration units are read from the same refrigeration object, the
						// second using keys with a 2 suffix; each row appears only if its
						// temperature or its mode is present.
						addTemperatureRow(mainView, objAux, this.context.getString(R.string.chiller), "thermometr", "refrigerationMode");
						addTemperatureRow(mainView, objAux, this.context.getString(R.string.chiller) + " 2", "thermometr2", "refrigerationMode2");
						addLabeledValue(
								mainView,
								this.context.getString(R.string.amount),
								JsonHelper.InstanceHolder.instance.getStringOrDefault(objAux, "amount", null)
						);
						addLabeledValue(
								mainView,
								this.context.getString(R.string.unit),
								Translations.translateOrKey(
										statusTranslations,
										"messages_status",
										JsonHelper.InstanceHolder.instance.getStringOrDefault(objAux, "unit", null),
										null
								)
						);
						addLabeledValue(
								mainView,
								this.context.getString(R.string.presenceOfADR),
								formatYesNo(JsonHelper.InstanceHolder.instance.optBooleanOrDefault(objAux, "isADR", null))
						);
						addLabeledValue(
								mainView,
								this.context.getString(R.string.cargoName),
								JsonHelper.InstanceHolder.instance.getStringOrDefault(objAux, "cargoName", null)
						);
						// waitTime is in seconds and goes through formatDuration; a missing value
						// yields null and therefore no row.
						addLabeledValue(
								mainView,
								this.context.getString(R.string.expectancy),
								formatDuration(JsonHelper.InstanceHolder.instance.getLongOrNull(objAux, "waitTime"))
						);
						
						hasData = true;
					break;
					case "load":
						addSeparator(mainView);
						objAux = JsonHelper.InstanceHolder.instance.getJSONObjectOrNull(enteredDataObj, "load");
						addHeader(mainView, key);
						addEntryList(mainView, this.context.getString(R.string.iReceived), JsonHelper.InstanceHolder.instance.getAmountsArray(objAux));
						addTemperatureRow(mainView, objAux, this.context.getString(R.string.chiller), "thermometr", "refrigerationMode");
						addTemperatureRow(mainView, objAux, this.context.getString(R.string.chiller) + " 2", "thermometr2", "refrigerationMode2");
						addLabeledValue(
								mainView,
								this.context.getString(R.string.amount),
								JsonHelper.InstanceHolder.instance.getStringOrDefault(objAux, "amount", null)
						);
						addLabeledValue(
								mainView,
								this.context.getString(R.string.unit),
								Translations.translateOrKey(
										statusTranslations,
										"messages_status",
										JsonHelper.InstanceHolder.instance.getStringOrDefault(objAux, "unit", null),
										null
								)
						);
						addLabeledValue(
								mainView,
								this.context.getString(R.string.presenceOfADR),
								formatYesNo(JsonHelper.InstanceHolder.instance.optBooleanOrDefault(objAux, "isADR", null))
						);
						addLabeledValue(
								mainView,
								this.context.getString(R.string.cargoName),
								JsonHelper.InstanceHolder.instance.getStringOrDefault(objAux, "cargoName", null)
						);
						addLabeledValue(
								mainView,
								this.context.getString(R.string.expectancy),
								formatDuration(JsonHelper.InstanceHolder.instance.getLongOrNull(objAux, "waitTime"))
						);
						
						hasData = true;
					break;
					// Unlike the other sections, nothing is drawn until the payload passes the
					// checks below, so an empty or malformed trade leaves no separator or header.
					case "trade":
						objAux = null;
						if (!enteredDataObj.isNull("trade"))
							try {objAux = enteredDataObj.getJSONObject("trade");} catch (JSONException e) {}
						
						if (objAux == null)
							break;
						
						JSONArray jsonArrayAux;
						jsonArrayAux = null;
						if (!objAux.isNull("load"))
							try {jsonArrayAux = objAux.getJSONArray("load");} catch (JSONException e) {}
						
						JSONArray jsonArrayAux2;
						jsonArrayAux2 = null;
						if (!objAux.isNull("unload"))
							try {jsonArrayAux2 = objAux.getJSONArray("unload");} catch (JSONException e) {}
						
						// With neither list present there is nothing to show.
						if (jsonArrayAux == null && jsonArrayAux2 == null)
							break;
						
						// Checks the validity of the objects in trade's arrays load and unload.
						boolean tradeInvalidFlag1 = true;
						boolean tradeInvalidFlag2 = true;
						try {
							if (jsonArrayAux != null && jsonArrayAux.length() != 0)
								tradeInvalidFlag1 = jsonArrayAux.getJSONObject(0).names() == null; // names() returns null when the object has no properties
							if (jsonArrayAux2 != null && jsonArrayAux2.length() != 0)
								tradeInvalidFlag2 = jsonArrayAux2.getJSONObject(0).names() == null;
							
							// When both arrays are invalid.
							if (tradeInvalidFlag1 && tradeInvalidFlag2) {
								break;
							}
						} catch (JSONException e) {
							// A first element that is not an object throws here and drops the
							// whole trade section.
							break;
						}
						
						addSeparator(mainView);
						addHeader(mainView, key);
						// questionName is shown as a bold line with an empty value; when it is
						// absent, addBoldRow skips it.
						addBoldRow(
								mainView,
								!objAux.isNull("questionName") ? objAux.optString("questionName", null) : null,
								"",
								""
						);
						addEntryList(mainView, this.context.getString(R.string.iReceived), jsonArrayAux);
						addEntryList(mainView, this.context.getString(R.string.iPassed), jsonArrayAux2);
						
						hasData = true;
					break;
					case "questions":
						addSeparator(mainView);
						addHeader(mainView, key);
						// jsonArray stays null when questions is missing or not an array, and
						// addObjectList then adds nothing; the header is still shown.
						if (!enteredDataObj.isNull("questions"))
							try {jsonArray = enteredDataObj.getJSONArray("questions");} catch (JSONException e) {}
						addObjectList(mainView, this.context.getString(R.string.amount), jsonArray);
						
						hasData = true;
					break;
					case "notes":
						addSeparator(mainView);
						addHeader(mainView, key);
						addLabeledValue(
								mainView,
								this.context.getString(R.string.note),
								(!enteredDataObj.isNull("notes") ? enteredDataObj.optString("notes", null) : null)
						);
						
						hasData = true;
					break;
					case "attachments":
						addSeparator(mainView);
						addHeader(mainView, key);
						// Inflated with mainView only as the source of layout params, then
						// appended explicitly so it lands after the header.
						AppCompatTextView filesView = (AppCompatTextView) LayoutInflater.from(this.context).inflate(R.layout.orders_v2_files, mainView, false);
						mainView.addView(filesView);
						
						// Here context is the OrdersHelper parameter, which shadows the Android
						// Context field; this.context is used everywhere else in the method.
						context.parseAttachments(enteredDataObj, order); // This needs to be parsed first for "files" to appear.
						OrdersHelper.setTextOrHide(order.processedData.files, filesView);
						
						// Action listener.
						filesView.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								// Tapping the file list asks the listener to expand the card at
								// the position passed into this method.
								actionListener.onItemExpand(position);
							}
						});
						
						hasData = true;
					break;
					// The cost rows read the object directly; its currency rows again need both
					// amount and currency nested under their key.
					case "cost":
						addSeparator(mainView);
						objAux = null;
						if (!enteredDataObj.isNull("cost"))
							try {objAux = enteredDataObj.getJSONObject("cost");} catch (JSONException e) {}
						addHeader(mainView, key);
						addLabeledValue(
								mainView,
								this.context.getString(R.string.amount),
								objAux != null && !objAux.isNull("amount") ? objAux.optString("amount", null) : null
						);
						addCurrencyValue(mainView, objAux, "totalCost", this.context.getString(R.string.totalCost));
						addCurrencyValue(mainView, objAux, "costPerUnit", this.context.getString(R.string.costPerUnit));
						addLabeledValue(
								mainView,
								this.context.getString(R.string.costName),
								objAux != null && !objAux.isNull("costName") ? objAux.optString("costName", null) : null
						);
						addLabeledValue(
								mainView,
								this.context.getString(R.string.paymentType),
								Translations.translateOrKey(
										statusTranslations,
										"messages_status",
										objAux != null && !objAux.isNull("paymentType") ? objAux.optString("paymentType", null) : null,
										null
								)
						);
						
						hasData = true;
					break;
					case "start":
						addSeparator(mainView);
						addHeader(mainView, key);
						addLabeledValue(
								mainView,
								this.context.getString(R.string.menu_driverCard_startStop_begin),
								DateFormat.format("yyyy.MM.dd\u00a0HH:mm:ss", (enteredDataObj.isNull("start") ? 0 : enteredDataObj.optLong("start", 0)) * 1000).toString()
						);
					break;
					case "stop":
						addSeparator(mainView);
						addHeader(mainView, key);
						addLabeledValue(
								mainView,
								this.context.getString(R.string.menu_driverCard_startStop_finish),
								DateFormat.format("yyyy.MM.dd\u00a0HH:mm:ss", (enteredDataObj.isNull("stop") ? 0 : enteredDataObj.optLong("stop", 0)) * 1000).toString()
						);
					break;
				}
			}
		} catch (JSONException e) {
			LogFiles.logMessage("(showEnteredData:enteredData:JSONObject parse) ", e);
			return;
		}
		
		// Replaces the caption set above when no counted section was found.
		if (!hasData) {
			((TextView) (v.findViewById(R.id.enteredData))).setText(this.context.getString(R.string.noDataEntered));
		}
	}
	
	/**
	 * Reads objAux[val1] as an object holding amount and currency, and adds two rows only when
	 * both are present. For example {"totalCost":{"amount":"120","currency":"PLN"}} gives "val2:
	 * 120" and a currency row "PLN". A val1 value that is not an object throws, is logged and adds
	 * nothing.
	 */
	public final void addCurrencyValue(ViewGroup mainGroup, final JSONObject objAux, final String val1, final String val2) {
		try {
			if (objAux != null && !objAux.isNull(val1)) {
				JSONObject obj = objAux.getJSONObject(val1);
				
				String amount = null;
				String currency = null;
				if (obj != null && !obj.isNull("amount")) {
					amount = obj.optString("amount", null);
				}
				if (obj != null && !obj.isNull("currency")) {
					currency = obj.optString("currency", null);
				}
				
				if (amount != null && currency != null) {
					addLabeledValue(mainGroup, val2, amount);
					addLabeledValue(mainGroup, this.context.getString(R.string.currency), currency);
				}
			}
		} catch (JSONException e) {
			LogFiles.logMessage("(createCurrencyValue:JSONObject parse) ", e);
		}
	}
	
	/**
	 * Builds one row from objAux.refrigeration: the testVal reading with a °C suffix, then a space
	 * and the modeVal code translated with itself as the fallback. For example -18 with mode code
	 * m gives "-18°C " followed by m's translation; with only a mode the text starts with the
	 * space, and with neither no row is added.
	 */
	public final void addTemperatureRow(ViewGroup mainGroup, final JSONObject objAux, final String caption, final String testVal, final String modeVal) {
		JSONObject refrigeration = null;
		if (objAux != null && !objAux.isNull("refrigeration"))
			try {refrigeration = objAux.getJSONObject("refrigeration");} catch (JSONException e) {}
		
		if (refrigeration != null) {
			String value1 = refrigeration.isNull(testVal) ? null : refrigeration.optString(testVal, null);
			String value2 = refrigeration.isNull(modeVal) ? null : refrigeration.optString(modeVal, null);
			
			String value = "";
			if (value1 != null && !value1.isEmpty()) {
				value = StringUtils.concat(value1, "°C");
			}
			if (value2 != null) {
				value = StringUtils.newStringBuilder(value).append(" ").append(Translations.translateOrKey(this.statusTranslations, "messages_status", value2, value2)).toString();
			}
			
			if (!value.isEmpty())
				addLabeledValue(
						mainGroup,
						caption,
						value
				);
		}
	}
	
	/**
	 * Caption, colon and value row; a null caption or value adds nothing, which is how missing
	 * fields are left out throughout the class.
	 */
	public final void addLabeledValue(ViewGroup group, String caption, String value) {
		addBoldRow(group, caption, value, ": ");
	}
	
	/**
	 * @param array List of JSONObjects.
	 */
	public final void addEntryList(LinearLayout group, String caption, JSONArray array) {
		addLabeledValue(group, null, "");
		addObjectList(group, caption, array);
	}
	
	/**
	 * @param array List of JSONObjects.
	 */
	public final void addObjectList(LinearLayout group, String caption, JSONArray array) {
		// An absent or empty list adds nothing.
		if (array == null || array.length() == 0)
			return;
		
		JSONObject obj;
		for (int i = 0; i < array.length(); i++) {
			try {
				obj = array.getJSONObject(i);
				// Entries are numbered from 1, but the prefix is used by addObjectValues only when
				// the list has more than one element. Elements that are not objects are skipped by
				// the catch.
				addObjectValues(group, obj, array.length(), caption, (i + 1) + ") ");
			} catch (JSONException e) {continue;}
		}
	}
	
	/**
	 * Joins the non-empty property values of obj with spaces into one row. Booleans become yesText
	 * or noText, strings are translated through messages_status with the raw text as fallback, and
	 * other values use their string form. Objects with fewer than two properties are ignored. For
	 * example {"name":"pallet","qty":3} as the second of three entries gives "2) caption: pallet
	 * 3".
	 */
	public final void addObjectValues(LinearLayout mainView, final JSONObject obj, int arrayLength, String keyCaption, String postfixSingle) {
		if (obj == null || obj.length() < 2)
			return;
		
		Iterator<String> keys = obj.keys();
		StringBuilder value = new StringBuilder();
		String key;
		Object current;
		
		while (keys.hasNext()) {
			key = keys.next();
			try {
				current = obj.get(key);
				
				String val2;
				if (current instanceof Boolean) {
					val2 = (boolean) current ? yesText : noText;
				} else {
					// getString also converts numbers and other non-string values to text.
					val2 = obj.getString(key);
				}
				
				if (current instanceof String) {
					val2 = Translations.translateOrKey(this.statusTranslations, "messages_status", obj.getString(key), val2);
				}
				
				if (val2 == null || val2.isEmpty())
					continue;
				
				if (value.length() != 0) {
					value.append(" ");
				}
				value.append(val2);
			} catch (JSONException e) {
				// A failed read stops the scan but keeps the values gathered so far.
				break;
			}
		}
		
		// Data added.
		if (value.length() > 0) {
			// Numbering is added only when several entries share the caption.
			if (arrayLength > 1) {
				addLabeledValue(mainView, StringUtils.concat(postfixSingle, keyCaption), value.toString());
			} else {
				addLabeledValue(mainView, keyCaption, value.toString());
			}
		}
	}
	
	public final void addHeader(ViewGroup group, String text) {
		TextView mainViewHeader = new TextView(this.context);
		// Section keys such as fuel are looked up in the defaultSettings section, with the key
		// itself passed as the fallback.
		text = Translations.translateOrKey(statusTranslations, "defaultSettings", text, text);
		
		mainViewHeader.setText(text);
		mainViewHeader.setTextColor(ContextCompat.getColor(this.context, R.color.font_alertDialog));
		mainViewHeader.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.context.getResources().getDimension(R.dimen.ordersV2_card_caption));
		mainViewHeader.setTypeface(null, Typeface.BOLD);
		LinearLayout.LayoutParams orderLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		mainViewHeader.setLayoutParams(orderLayoutParams);
		group.addView(mainViewHeader);
	}
	
	public final void addSeparator(ViewGroup group) {
		View separator = new View(this.context);
		JsonHelper helper = JsonHelper.InstanceHolder.instance;
		// A full-width bar 2 dp tall, with 8 dp above and 5 dp below, converted to pixels because
		// LayoutParams take pixel sizes.
		LinearLayout.LayoutParams orderLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) helper.dpToPx(this.context, 2));
		orderLayoutParams.setMargins(0, (int) helper.dpToPx(this.context, 8), 0, (int) helper.dpToPx(this.context, 5));
		separator.setLayoutParams(orderLayoutParams);
		separator.setBackgroundColor(ContextCompat.getColor(this.context, R.color.ordersV2_barColor));
		group.addView(separator);
	}
	
	/**
	 * @param caption1 Bold caption.
	 * @param caption2 Value shown after the caption.
	 * @param space1 Text between the captions.
	 */
	public final void addBoldRow(
			ViewGroup group, final String caption1, final String caption2, final String space1
	) {
		// Both captions are required; an empty string still produces a row, as with questionName.
		if (caption1 == null || caption2 == null)
			return;
		
		SpannableString mainViewText = new SpannableString(new StringBuilder(caption1).append(space1).append(caption2).toString());
		StyleSpan bss = new StyleSpan(Typeface.BOLD); // Span to make the caption and the separator bold.
		// The bold span covers caption1 and space1: for example "Unit" and ": " bold the first 6
		// characters and leave the value regular.
		mainViewText.setSpan(bss, 0, caption1.length() + space1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		TextView mainView = new TextView(this.context);
		mainView.setText(mainViewText);
		mainView.setTextColor(ContextCompat.getColor(this.context, R.color.grayDark));
		mainView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.context.getResources().getDimension(R.dimen.ordersV2_card_caption));
		LinearLayout.LayoutParams orderLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		mainView.setLayoutParams(orderLayoutParams);
		group.addView(mainView);
	}
	
	/// Formats a number of seconds as days, hours, minutes and, below one hour, seconds.
	public final String formatDuration(Long time) {
		// Null means no value, which addBoldRow turns into no row.
		if (time == null) {
			return null;
		}
		
		long seconds = time;
		String space = " ";
		String dayUnit = TimeFormatter.dayUnit;
		String hourUnit = TimeFormatter.hourUnit;
		String minuteUnit = TimeFormatter.minuteUnit;
		String secondUnit = TimeFormatter.secondUnit;
		// Each unit is derived from the whole total, so the parts shown are taken modulo the next
		// larger unit.
		long minutes = seconds / 60L;
		long hours = minutes / 60L;
		long days = hours / 24L;
		
		String ret;
		// For 90061 seconds: minutes is 1501, hours 25 and days 1. That gives 1 day, 25 % 24 = 1
		// hour and 1501 % 60 = 1 minute; seconds are not added because hours is positive.
		if (days > 0L) {
			ret = String.valueOf(days).concat(dayUnit);
		} else {
			ret = "";
		}
		if (hours > 0L) {
			String separator = ret.isEmpty() ? "" : " ";
			int hourPart = (int) (hours % 24L);
			if (hourPart != 0) {
				ret = ret.concat(separator).concat(String.valueOf(hourPart).concat(hourUnit));
			}
		}
		if (minutes > 0L) {
			String separator = ret.isEmpty() ? "" : " ";
			int minutePart = (int) (minutes % 60L);
			if (minutePart != 0) {
				ret = ret.concat(separator).concat(String.valueOf(minutePart).concat(minuteUnit));
			}
		}
		// Seconds appear only for durations under an hour: 125 gives 2 minutes, a space, then 5
		// seconds, while 3605 gives just 1 hour.
		if (days <= 0L && hours <= 0L) {
			if (ret.isEmpty()) {
				space = "";
			}
			int secondPart = (int) (seconds % 60L);
			if (secondPart != 0) {
				ret = ret.concat(space).concat(String.valueOf(secondPart).concat(secondUnit));
			}
		}
		
		// When every part shown is zero, as for 0, the result is 0 followed by the second unit.
		return ret.isEmpty() ? "0".concat(secondUnit) : ret;
	}
	
	public final String formatYesNo(Boolean value) {
		String ret = null;
		if (value != null) {
			// The upper-case button text is turned into sentence case, so YES becomes Yes; the
			// string must have at least one character.
			ret = this.context.getString(value ? R.string.btnYES_upperCase : R.string.btnNO_upperCase);
			ret = ret.substring(0, 1) + ret.substring(1).toLowerCase();
		}
		
		return ret;
	}
}
