/*
 * Binds rows of a message cursor to chat list rows, picking one of seven layouts from each row's
 * direction and data_type columns. getViewType maps a row to a type from 0 to 6; newView inflates
 * that type's layout, looks up its child views once and keeps them in a ViewHolder stored as the
 * view tag, and bindView reads that holder back to fill in text, colours, icons and timestamps.
 * Both passes call getViewType on the same row, so every view a type's bind code touches must have
 * been looked up in that type's newView case. The public sets translatedMessageIds and
 * hiddenMessageIds are read during binding to decide which body text, spinner and translation icon
 * a row shows. fallbackLanguage is set while the constructor picks the localized body column.
 */
package app.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import pl.renrovel.atrax_kt_mobile.R;
import pl.renrovel.jatrax_kt_mobile.AtraxKT;
import app.ui.ActionClickListener;
import app.ui.JsonHelper;
import app.ui.MessagesFragment;
import app.ui.Translations;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;

/**
 * Starts with no cursor, so the list shows no rows until a cursor is given to the adapter; every
 * row is expected to have the columns read below by name.
 */
public final class MessagesAdapter extends CursorAdapter {
    public static final int DEFAULT_MODE = 0;
    /**
     * Message ids that get the progress spinner and the translation icon. This set is only checked
     * on the translation branch of types 0 and 4, so it has no effect when that branch is skipped.
     */
    public HashSet<String> hiddenMessageIds = new HashSet<>();
    public final LayoutInflater inflater;
    public final View.OnClickListener clickListener;
    public final View.OnLongClickListener longClickListener;
    public final View.OnLongClickListener statusLongClickListener;
    /**
     * Timestamp text colour on an order bubble whose readed value is 1.
     */
    public final int dateNotReadFontColor;
    public final ReadListener readListener;
    public final ActionClickListener clickHandler;
    /**
     * Message ids for which binding skips the localized column and shows the plain "body" column.
     * Type 4 rows in this set also lose the order title line, and no row in it gets the spinner or
     * translation icon.
     */
    public HashSet<String> translatedMessageIds = new HashSet<>();

    /**
     * Upper-cased with the device's default locale, unlike the order labels below, which use
     * Locale.ROOT.
     */
    public final String reminderLabel;
    /**
     * Always ends with a colon. bindView puts it, plus a space, in front of the sender name of
     * every incoming row.
     */
    public final String schedulerPrefix;
    public final String confirmOrderTitle;
    public final String orderLabel;
    public final String revokedLabel;
    public final String seeLabel;
    /**
     * Applied with SRC_ATOP to the reminder bubble's icon, so it recolours only the icon's opaque
     * pixels.
     */
    public final int confirmImageColor;
    public final int newOrderButtonColor;
    public final int orderButtonBackgroundColor;
    public final int newOrderColor;
    /**
     * Single-colour tint lists for the two order icons, one for new orders and one for read
     * orders. They are built once here, so bindView only swaps references.
     */
    public final ColorStateList newOrderImageTint;
    public final ColorStateList readOrderImageTint;
    public final int readOrderColor;
    public final int dateColor;
    public final String finishedLabel;
    public final String orderUpdateLabel;
    public final String newOrderLabel;
    /**
     * Name of the cursor column that holds the body in the driver's language, for example
     * "body_de". It is plain "body" when the language code is not one getBodyColumn knows.
     */
    public final String localizedBodyColumn;
    /**
     * Set to true only by getBodyColumn's default case. While it is true, the translation branches
     * of types 0 and 4 are skipped.
     */
    public boolean fallbackLanguage;
    /**
     * Shared JsonHelper instance. Here it is used only for getStringOrEmpty lookups on the geo
     * station JSON.
     */
    public final JsonHelper appConfig = JsonHelper.InstanceHolder.instance;

    /**
     * Resolves every colour and label once, so binding a row does no resource lookups for them.
     * serverConfig's standby driver must already be set with a non-null language, or getBodyColumn
     * throws NullPointerException.
     */
    public MessagesAdapter(Context ctx, View.OnClickListener listener,
                          View.OnLongClickListener longClickListener,
                          View.OnLongClickListener statusLongClickListener,
                          ReadListener readListener) {
        // Flags of 0 register no automatic requery or content observer, so refreshing the data is
        // left to whoever supplies cursors.
        super(ctx, null, 0);
        this.clickListener = listener;
        this.longClickListener = longClickListener;
        this.statusLongClickListener = statusLongClickListener;
        this.readListener = readListener;
        this.newOrderButtonColor = ContextCompat.getColor(ctx, R.color.msg_bubble_newOrderButton_left);
        this.orderButtonBackgroundColor = ContextCompat.getColor(ctx, R.color.msg_orderButtonBackground_left);
        this.dateNotReadFontColor = ContextCompat.getColor(ctx, R.color.msg_bubble_date_notReadedFont_left);
        this.newOrderImageTint = ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.msg_bubble_newOrder_img_left));
        this.readOrderImageTint = ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.msg_bubble_readedOrder_img_left));
        this.newOrderColor = ContextCompat.getColor(ctx, R.color.font_white);
        this.readOrderColor = ContextCompat.getColor(ctx, R.color.msg_bubble_status_left);
        this.dateColor = ContextCompat.getColor(ctx, R.color.msg_bubble_date_left);
        this.confirmImageColor = ContextCompat.getColor(ctx, R.color.color3);
        // Locale.ROOT keeps the upper-casing independent of locale-specific case rules, such as
        // the Turkish dotless i.
        this.newOrderLabel = ctx.getString(R.string.newOrder).toUpperCase(Locale.ROOT);
        this.orderLabel = ctx.getString(R.string.order).toUpperCase(Locale.ROOT);
        this.orderUpdateLabel = ctx.getString(R.string.orderUpdate).toUpperCase(Locale.ROOT);
        this.seeLabel = ctx.getString(R.string.see);
        this.finishedLabel = ctx.getString(R.string.finished);
        this.revokedLabel = ctx.getString(R.string.revoked);

        // These three labels come from the shared Translations map rather than from string
        // resources, each looked up by a group name and a key.
        HashMap translations = Translations.getInstance(ctx).translations;
        this.reminderLabel = Translations.translateOrKey(translations, "transportOrder", "reminder", "").toUpperCase();
        // For example, a lookup result of "Ops" gives the prefix "Ops:", and bindView then shows a
        // sender "X" as "Ops: X".
        this.schedulerPrefix = Translations.translateOrKey(translations, "scheduler", "speditor", "") + ":";
        this.confirmOrderTitle = Translations.translateOrKey(translations, "transportOrder", "confirm-order", "");
        this.inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // One listener instance serves the geo buttons of every row. It tells rows apart by the
        // station JSON that bindView stores as each button's tag.
        this.clickHandler = new ActionClickListener(readListener, 2);
        // Besides returning the column name, this call may set fallbackLanguage, which then holds
        // for the adapter's whole life.
        this.localizedBodyColumn = getBodyColumn(AtraxKT.serverConfig.getStandbyDriver().language);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        int type = getViewType(cursor);
        ViewHolder holder = new ViewHolder();
        View view;
        switch (type) {
            // Types 0 and 6 share the left bubble layout, so both get the geo buttons wired.
            // bindView hides the buttons for type 0 and shows them for type 6.
            case 0: // LEFT_MESSAGE
            case 6: // GEO_STATION_LEFT
                view = inflater.inflate(R.layout.message_bubble_left_layout, parent, false);
                holder.operatorText = view.findViewById(R.id.msgOperator);
                holder.bodyText = view.findViewById(R.id.msgBody);
                holder.timestampText = view.findViewById(R.id.msgTimestamp);
                holder.geoButtons = view.findViewById(R.id.msgGeoButtons);
                holder.geoNavigateButton = view.findViewById(R.id.msgGeoNavigate);
                holder.geoCopyButton = view.findViewById(R.id.msgGeoCopy);
                holder.geoNavigateButton.setOnClickListener(clickHandler);
                holder.geoCopyButton.setOnClickListener(clickHandler);
                holder.translationImage = view.findViewById(R.id.msgTranslationImg);
                holder.progress = view.findViewById(R.id.msgProgress);
                break;
            // Attachment layouts hold both a thumbnail and a generic icon. bindView shows one or
            // the other depending on the MIME type.
            case 1: // LEFT_ATTACHMENT
                view = inflater.inflate(R.layout.message_attachment_left_layout, parent, false);
                holder.operatorText = view.findViewById(R.id.msgOperator);
                holder.image = view.findViewById(R.id.msg_image);
                holder.thumbImage = view.findViewById(R.id.msg_thumb);
                holder.bodyText = view.findViewById(R.id.msg_attachmentName);
                holder.timestampText = view.findViewById(R.id.msgTimestamp);
                break;
            case 2: // RIGHT_MESSAGE
                view = inflater.inflate(R.layout.message_bubble_right_layout, parent, false);
                holder.operatorText = view.findViewById(R.id.msgOperator);
                holder.bodyText = view.findViewById(R.id.msgBody);
                holder.timestampText = view.findViewById(R.id.msgTimestamp);
                holder.statusIcon = view.findViewById(R.id.msgStatusIcon);
                break;
            case 3: // RIGHT_ATTACHMENT
                view = inflater.inflate(R.layout.message_attachment_right_layout, parent, false);
                holder.operatorText = view.findViewById(R.id.msgOperator);
                holder.image = view.findViewById(R.id.msg_image);
                holder.thumbImage = view.findViewById(R.id.msg_thumb);
                holder.bodyText = view.findViewById(R.id.msg_attachmentName);
                holder.timestampText = view.findViewById(R.id.msgTimestamp);
                holder.statusIcon = view.findViewById(R.id.msgStatusIcon);
                break;
            case 4: // LEFT_ORDER
                view = inflater.inflate(R.layout.message_order_bubble_left_layout, parent, false);
                holder.operatorText = view.findViewById(R.id.msgOrderOperator);
                holder.image = view.findViewById(R.id.msgOrderImage);
                holder.bodyText = view.findViewById(R.id.msgOrderBody);
                // In order bubbles, seeLabel points at the view with id msgOrderNo. bindView fills
                // it from the media_url column.
                holder.seeLabel = view.findViewById(R.id.msgOrderNo);
                holder.orderButtonText = view.findViewById(R.id.msgOrderButtonText);
                holder.orderButtonLayout = view.findViewById(R.id.msgOrderButtonLayout);
                holder.orderImage = view.findViewById(R.id.msgOrderButtonImage);
                // SRC_ATOP makes the tint lists set in bindView recolour only the icon's drawn
                // pixels and keep its transparent areas.
                ImageViewCompat.setImageTintMode(holder.orderImage, PorterDuff.Mode.SRC_ATOP);
                holder.timestampText = view.findViewById(R.id.msgOrderTimestamp);
                holder.translationImage = view.findViewById(R.id.msgTranslationImg);
                holder.progress = view.findViewById(R.id.msgProgress);
                break;
            case 5: // ORDER_REMINDER_LEFT
                view = inflater.inflate(R.layout.message_order_confirmation_bubble_left_layout, parent, false);
                holder.image = view.findViewById(R.id.msgOrderConfirmImage);
                holder.operatorText = view.findViewById(R.id.msgOrderConfirmOperator);
                holder.bodyText = view.findViewById(R.id.msgOrderConfirmReminder);
                holder.seeLabel = view.findViewById(R.id.msgOrderConfirmBody);
                holder.timestampText = view.findViewById(R.id.msgOrderConfirmTimestamp);
                break;
            default:
                return null;
        }
        // Each of these layouts must contain a view with id msgLayout. It is the click target and
        // the bubble background that bindView restyles for send status and read state.
        holder.layout = view.findViewById(R.id.msgLayout);
        holder.layout.setOnClickListener(clickListener);
        // The holder travels with the view, so bindView can get its children without calling
        // findViewById again.
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();
        int type = getViewType(cursor);
        String operatorName = cursor.getString(cursor.getColumnIndex("sender"));
        View.OnLongClickListener longClick = longClickListener;
        // A null or empty sender is shown as the senderEmpty string. On incoming rows the
        // scheduler prefix is then added in front of that string.
        if (operatorName == null || operatorName.isEmpty()) {
            operatorName = context.getString(R.string.senderEmpty);
        }
        // only incoming messages carry the read state
        boolean incoming;
        // Types 0, 1, 4, 5 and 6 come from rows with direction 0. Outgoing types 2 and 3 keep the
        // bare sender name and have no read state.
        if (type != 0 && type != 6 && type != 1 && type != 4 && type != 5) {
            incoming = false;
        } else {
            operatorName = schedulerPrefix + " " + operatorName;
            incoming = true;
        }
        // Null for outgoing rows, so every later readed check fails for them without another type
        // test.
        Integer readState;
        if (incoming) {
            readState = cursor.getInt(cursor.getColumnIndex("readed"));
        } else {
            readState = null;
        }
        String messageId = cursor.getString(cursor.getColumnIndex("message_id"));
        // A "readed" value of 1 is treated as new. Non-order incoming rows are reported through
        // markRead as soon as they are bound. Orders (type 4) are not reported here and get the
        // new-order styling further down instead. readListener must implement
        // MessagesFragment.MessageReadCallback, or this cast throws ClassCastException.
        if (type != 4 && readState != null && readState.intValue() == 1) {
            ReadListener listener = readListener;
            long timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
            ((MessagesFragment.MessageReadCallback) listener).markRead(timestamp, messageId, true);
        }
        String status = "";
        boolean isSending = false;
        // Only outgoing rows have a send status. 0 means the message is still sending: the bubble
        // gets the sending colour, its long press goes to statusLongClickListener and isSending is
        // set. 1 gets the normal selector with no icon. Any other value gets the normal selector
        // plus the error icon.
        switch (type) {
            case 2: // RIGHT_MESSAGE
            case 3: // RIGHT_ATTACHMENT
                int sendStatus = cursor.getInt(cursor.getColumnIndex("status"));
                int iconId = 0;
                switch (sendStatus) {
                    case 0:
                        status = context.getString(R.string.sendingDotDotDot);
                        holder.layout.setBackgroundResource(R.color.msg_bubble_status_right_sending);
                        longClick = statusLongClickListener;
                        isSending = true;
                        break;
                    case 1:
                        holder.layout.setBackgroundResource(R.drawable.message_bubble_right_selector);
                        break;
                    default:
                        holder.layout.setBackgroundResource(R.drawable.message_bubble_right_selector);
                        iconId = R.drawable.ic_sending_error;
                        break;
                }
                // A resource id of 0 clears any status icon left over from the row this view
                // showed before.
                holder.statusIcon.setImageResource(iconId);
                break;
        }
        // Set on every bind so that a reused view does not keep the status listener from an
        // earlier sending row.
        holder.layout.setOnLongClickListener(longClick);
        holder.operatorText.setText(operatorName);
        switch (type) {
            case 0: { // LEFT_MESSAGE
                holder.progress.setVisibility(View.GONE);
                holder.translationImage.setVisibility(View.GONE);
                holder.geoButtons.setVisibility(View.GONE);
                // The localized body is used only when the driver may translate chats, privateAPN
                // is off, the language has its own column and the message is not in
                // translatedMessageIds. Otherwise the plain body below is shown.
                if (AtraxKT.serverConfig.getStandbyDriver().permissions.chatTranslation
                        && !AtraxKT.serverConfig.privateAPN
                        && !fallbackLanguage
                        && !translatedMessageIds.contains(messageId)) {
                    // A null localized value means no translation is stored yet, so the plain body
                    // is shown. For example, with body_pl null and the id in hiddenMessageIds, the
                    // row shows the plain body with both the spinner and the icon visible.
                    String translatedBody = cursor.getString(cursor.getColumnIndex(localizedBodyColumn));
                    boolean isTranslated = translatedBody != null;
                    if (!isTranslated) {
                        translatedBody = cursor.getString(cursor.getColumnIndex("body"));
                    }
                    holder.bodyText.setText(translatedBody);
                    boolean isHidden = hiddenMessageIds.contains(messageId);
                    if (isHidden) {
                        holder.progress.setVisibility(View.VISIBLE);
                    }
                    if (isHidden || isTranslated) {
                        holder.translationImage.setVisibility(View.VISIBLE);
                    }
                    break;
                }
                holder.bodyText.setText(cursor.getString(cursor.getColumnIndex("body")));
                break;
            }
            case 1: // LEFT_ATTACHMENT
            case 3: { // RIGHT_ATTACHMENT
                // For type 1, data_type here is anything other than 0, 3, 4 or 5, since
                // getViewType sends those to other types. For type 3 it is any value other than 0.
                int dataType = cursor.getInt(cursor.getColumnIndex("data_type"));
                int iconId2 = R.drawable.attachment;
                switch (dataType) {
                    case 0:
                        iconId2 = 0;
                        break;
                    // An image MIME type shows only the thumbnail and hides the icon and file
                    // name. Any other or missing MIME type shows the generic attachment icon
                    // together with the file name.
                    case 1: // MEDIA
                        String mimeType = cursor.getString(cursor.getColumnIndex("media_mime_type"));
                        if (mimeType != null) {
                            if (mimeType.startsWith("image")) {
                                holder.thumbImage.setVisibility(View.VISIBLE);
                                holder.image.setVisibility(View.GONE);
                                holder.bodyText.setVisibility(View.GONE);
                                byte[] bArr = cursor.getBlob(cursor.getColumnIndex("raw_data"));
                                if (bArr != null) {
                                    // decodeByteArray returns null for bytes it cannot decode, in
                                    // which case the thumbnail is left empty.
                                    holder.thumbImage.setImageBitmap(BitmapFactory.decodeByteArray(bArr, 0, bArr.length));
                                }
                                iconId2 = 0;
                            } else if (mimeType.startsWith("application")) {
                                holder.thumbImage.setVisibility(View.GONE);
                                holder.image.setVisibility(View.VISIBLE);
                                holder.bodyText.setVisibility(View.VISIBLE);
                            } else {
                                holder.thumbImage.setVisibility(View.GONE);
                                holder.image.setVisibility(View.VISIBLE);
                                holder.bodyText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            holder.thumbImage.setVisibility(View.GONE);
                            holder.image.setVisibility(View.VISIBLE);
                            holder.bodyText.setVisibility(View.VISIBLE);
                            holder.timestampText.setVisibility(View.VISIBLE);
                        }
                        break;
                    case 2: // GEOLOCATION
                        holder.thumbImage.setVisibility(View.GONE);
                        holder.image.setVisibility(View.VISIBLE);
                        holder.bodyText.setVisibility(View.VISIBLE);
                        holder.timestampText.setVisibility(View.VISIBLE);
                        // Location attachments swap the generic paperclip icon for a map pin and
                        // still show the name taken from media_url.
                        iconId2 = R.drawable.map_pin;
                        break;
                    default:
                        holder.thumbImage.setVisibility(View.GONE);
                        holder.image.setVisibility(View.VISIBLE);
                        holder.bodyText.setVisibility(View.VISIBLE);
                        holder.timestampText.setVisibility(View.VISIBLE);
                        break;
                }
                // iconId2 is 0 for image rows, whose icon view is hidden anyway, so no stale icon
                // stays in the view.
                holder.image.setImageResource(iconId2);
                String mediaUrl = cursor.getString(cursor.getColumnIndex("media_url"));
                if (mediaUrl != null) {
                    // Only the last path segment is shown; for example "/files/in/report.pdf"
                    // becomes "report.pdf".
                    holder.bodyText.setText(new File(mediaUrl).getName());
                }
                // Incoming attachments break to the shared receiver timestamp at the end, while
                // outgoing ones return here with their own time.
                if (type == 1) {
                    break;
                }
                if (!isSending) {
                    // Outgoing rows show the local send time from the timestamp column. A
                    // non-breaking space joins date and time so they do not wrap apart. While the
                    // message is still sending, the sendingDotDotDot text is shown in place of the
                    // time.
                    status = DateFormat.format("yyyy.MM.dd\u00a0HH:mm:ss", cursor.getLong(cursor.getColumnIndex("timestamp"))).toString();
                    holder.timestampText.setText(status);
                    return;
                }
                holder.timestampText.setText(status);
                return;
            }
            case 2: // RIGHT_MESSAGE
                holder.bodyText.setText(cursor.getString(cursor.getColumnIndex("body")));
                if (!isSending) {
                    status = DateFormat.format("yyyy.MM.dd\u00a0HH:mm:ss", cursor.getLong(cursor.getColumnIndex("timestamp"))).toString();
                    holder.timestampText.setText(status);
                    return;
                }
                holder.timestampText.setText(status);
                return;
            // Order bubbles combine three inputs: media_size picks the action label and icon,
            // readed picks the colours and whether the title reads as new, and the translation
            // settings pick the body text.
            case 4: { // ORDER_LEFT
                holder.progress.setVisibility(View.GONE);
                holder.translationImage.setVisibility(View.GONE);
                // With orders disabled the bubble is hidden and nothing else is bound.
                if (!AtraxKT.serverConfig.getStandbyDriver().permissions.ordersEnabled) {
                    holder.layout.setVisibility(View.GONE);
                    return;
                }
                // media_size 3 gives the finished label with a check icon, 5 gives the revoked
                // label with a cancel icon, and 4 switches the title to the update label. Every
                // other value gives the see label with no icon. The icon is visible only for 3 and
                // 5.
                long mediaSize = cursor.getLong(cursor.getColumnIndex("media_size"));
                int visibility = View.GONE;
                String orderTitle = newOrderLabel;
                String orderActionStatus;
                if (mediaSize == 0) {
                    orderActionStatus = seeLabel;
                } else if (mediaSize == 3) {
                    orderActionStatus = finishedLabel;
                    holder.orderImage.setImageResource(R.drawable.check_47);
                    visibility = View.VISIBLE;
                } else if (mediaSize == 4) {
                    orderTitle = orderUpdateLabel;
                    orderActionStatus = seeLabel;
                } else if (mediaSize != 5) {
                    orderActionStatus = seeLabel;
                } else {
                    orderActionStatus = revokedLabel;
                    holder.orderImage.setImageResource(R.drawable.cancel_47);
                    visibility = View.VISIBLE;
                }
                // A readed value of 1 keeps the new or update title with the bright styling. Any
                // other value uses muted colours and replaces the title with orderLabel, so, for
                // example, media_size 4 with readed 0 shows orderLabel, not the update title.
                if (readState != null && readState.intValue() == 1) {
                    ImageViewCompat.setImageTintList(holder.image, newOrderImageTint);
                    ImageViewCompat.setImageTintList(holder.orderImage, newOrderImageTint);
                    holder.operatorText.setTextColor(newOrderColor);
                    holder.bodyText.setTextColor(newOrderColor);
                    holder.seeLabel.setTextColor(newOrderColor);
                    holder.timestampText.setTextColor(dateNotReadFontColor);
                    holder.orderButtonText.setTextColor(newOrderColor);
                    holder.orderButtonLayout.setBackgroundColor(newOrderButtonColor);
                    holder.layout.setBackground(null);
                    holder.layout.setBackgroundResource(R.drawable.message_bubble_order_new_left_selector);
                } else {
                    ImageViewCompat.setImageTintList(holder.image, readOrderImageTint);
                    ImageViewCompat.setImageTintList(holder.orderImage, readOrderImageTint);
                    holder.operatorText.setTextColor(readOrderColor);
                    holder.bodyText.setTextColor(readOrderColor);
                    holder.seeLabel.setTextColor(readOrderColor);
                    holder.timestampText.setTextColor(dateColor);
                    holder.orderButtonText.setTextColor(readOrderColor);
                    holder.orderButtonLayout.setBackgroundColor(orderButtonBackgroundColor);
                    holder.layout.setBackgroundResource(R.drawable.message_bubble_left_selector);
                    orderTitle = orderLabel;
                }
                // Only this translated path and the no-permission path below put the title line
                // before the body. When fallbackLanguage is set or the id is in
                // translatedMessageIds, the bubble shows the plain body with no title.
                if (AtraxKT.serverConfig.getStandbyDriver().permissions.chatTranslation
                        && !AtraxKT.serverConfig.privateAPN) {
                    if (!fallbackLanguage && !translatedMessageIds.contains(messageId)) {
                        String translatedBody2 = cursor.getString(cursor.getColumnIndex(localizedBodyColumn));
                        boolean isTranslated2 = translatedBody2 != null;
                        if (!isTranslated2) {
                            translatedBody2 = cursor.getString(cursor.getColumnIndex("body"));
                        }
                        holder.bodyText.setText(orderTitle.concat("\n").concat(translatedBody2));
                        boolean isHidden2 = hiddenMessageIds.contains(messageId);
                        if (isHidden2) {
                            holder.progress.setVisibility(View.VISIBLE);
                        }
                        if (isHidden2 || isTranslated2) {
                            holder.translationImage.setVisibility(View.VISIBLE);
                        }
                    } else {
                        holder.bodyText.setText(cursor.getString(cursor.getColumnIndex("body")));
                    }
                } else {
                    holder.bodyText.setText(new StringBuilder().append(orderTitle).append("\n")
                        .append(cursor.getString(cursor.getColumnIndex("body"))).toString());
                }
                // The order's media_url text fills the view with id msgOrderNo.
                holder.seeLabel.setText(cursor.getString(cursor.getColumnIndex("media_url")));
                holder.orderButtonText.setText(orderActionStatus);
                holder.orderImage.setVisibility(visibility);
                break;
            }
            // Reminder rows follow the same orders permission as order rows, hiding the bubble
            // when orders are disabled.
            case 5: // ORDER_REMINDER_LEFT
                if (!AtraxKT.serverConfig.getStandbyDriver().permissions.ordersEnabled) {
                    holder.layout.setVisibility(View.GONE);
                    return;
                }
                holder.image.setColorFilter(new PorterDuffColorFilter(confirmImageColor, PorterDuff.Mode.SRC_ATOP));
                holder.bodyText.setText(reminderLabel);
                TextView seeLabel = holder.seeLabel;
                // The body goes below the confirm title after a colon and newline; for example,
                // title "Confirm" and body "Load 12" give "Confirm:\nLoad 12".
                seeLabel.setText(confirmOrderTitle.concat(":\n").concat(cursor.getString(cursor.getColumnIndex("body"))));
                break;
            case 6: // GEO_STATION_LEFT
                holder.progress.setVisibility(View.GONE);
                holder.translationImage.setVisibility(View.GONE);
                holder.geoButtons.setVisibility(View.VISIBLE);
                try {
                    // The body column holds station JSON with type, stationName and stationAddress
                    // fields and a coordinates object with x and y fields.
                    String stationJson = cursor.getString(cursor.getColumnIndex("body"));
                    JSONObject station = new JSONObject(cursor.getString(cursor.getColumnIndex("body")));
                    // A body that is not JSON, or that has no coordinates object, throws
                    // JSONException, and the method returns before any timestamp is set.
                    JSONObject coordinates = station.getJSONObject("coordinates");
                    String stationText = context.getString(R.string.station) + ": "
                            + appConfig.getStringOrEmpty(station, "type") + "\n"
                            + context.getString(R.string.stationName) + ": "
                            + appConfig.getStringOrEmpty(station, "stationName") + "\n"
                            + context.getString(R.string.address) + ": "
                            + appConfig.getStringOrEmpty(station, "stationAddress") + "\n"
                            + context.getString(R.string.coordinates) + ": "
                            + appConfig.getStringOrEmpty(coordinates, "x") + ", "
                            + appConfig.getStringOrEmpty(coordinates, "y");
                    holder.bodyText.setText(stationText);
                    // Both buttons carry the raw station JSON as their tag, so the shared
                    // clickHandler gets the station from whichever view was clicked.
                    holder.geoNavigateButton.setTag(stationJson);
                    holder.geoCopyButton.setTag(stationJson);
                    break;
                } catch (JSONException e) {
                    return;
                }
            default:
                return;
        }
        // Reached only by the incoming types 0, 1, 4, 5 and 6. They show when the message was
        // received, not the sender's timestamp.
        Object date3 = DateFormat.format("yyyy.MM.dd\u00a0HH:mm:ss", cursor.getLong(cursor.getColumnIndex("receiver_timestamp")));
        TextView timestampWhenReceived = holder.timestampText;
        timestampWhenReceived.setText(date3.toString());
    }

    @Override
    public int getItemViewType(int position) {
        return getViewType((Cursor) getItem(position));
    }

    @Override
    public int getViewTypeCount() {
        // Matches the seven values 0 to 6 that getViewType can return.
        return 7;
    }

    /**
     * Direction 0 counts as incoming and any other value as outgoing. Incoming rows map data_type
     * 5 to 6, 0 to 0, 3 to 4, 4 to 5 and anything else to 1. Outgoing rows map 0 to 2 and anything
     * else to 3; for example, direction 1 with data_type 3 becomes type 3, the outgoing attachment
     * layout.
     */
    public final int getViewType(Cursor cursor) {
        int direction = cursor.getInt(cursor.getColumnIndex("direction"));
        int dataType = cursor.getInt(cursor.getColumnIndex("data_type"));
        if (direction == 0) { // INCOMING
            if (dataType == 5) { // GEOSTATION_DATA
                return 6;
            }
            if (dataType == 0) { // TEXT
                return 0;
            }
            if (dataType == 3) {
                return 4;
            }
            if (dataType == 4) {
                return 5;
            }
            return 1;
        }
        if (dataType == 0) { // TEXT
            return 2;
        }
        return 3;
    }

    /**
     * Matches the language code exactly and case-sensitively, so "PL" or "pt" both fall to "body"
     * and set fallbackLanguage. A null language throws NullPointerException from requireNonNull.
     */
    public final String getBodyColumn(String language) {
        switch (Objects.requireNonNull(language)) {
            case "uk": return "body_uk";
            case "cs": return "body_cs";
            case "pl": return "body_pl";
            case "en": return "body_en";
            case "es": return "body_es";
            case "ru": return "body_ru";
            case "de": return "body_de";
            case "fr": return "body_fr";
            default:
                fallbackLanguage = true;
                return "body";
        }
    }

    /**
     * Has no methods of its own. The constructor also passes it to ActionClickListener.
     */
    public interface ReadListener {}

    /**
     * newView fills only the fields that its type's layout uses, and the rest stay null; for
     * example, statusIcon is set only for types 2 and 3. bindView must touch only the fields that
     * the row's type has set.
     */
    public static final class ViewHolder {
        public TextView operatorText;
        public TextView bodyText;
        public TextView timestampText;
        public ImageView statusIcon;
        public AppCompatImageView image;
        public View layout;
        public ImageView thumbImage;
        public AppCompatImageView orderImage;
        public TextView seeLabel;
        public TextView orderButtonText;
        public View orderButtonLayout;
        public View geoButtons;
        public Button geoNavigateButton;
        public Button geoCopyButton;
        public AppCompatImageView translationImage;
        public View progress;
    }
}
