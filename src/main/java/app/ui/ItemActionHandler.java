/*
 * Binds a list of ClickTarget orders into cards inflated from orders_v2_card_item and keeps each
 * recycled card in step with its order. The constructor resolves drawable ids, colors and strings
 * once. setItems swaps the list and asks for a full rebind. The two-argument onBindViewHolder
 * fills the address, number, stage, additional-info panel and read button (through styleButton),
 * and for the first row only it builds the stage button row. The payload overload handles payload
 * 1 (animate the info panel) and payload 2 (show the read button as read) without a full rebind.
 * Binding the first row also writes order.allowedButtonClick, which other code can read.
 */
package app.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import pl.renrovel.atrax_kt_mobile.R;
import pl.renrovel.jatrax_kt_mobile.AtraxKT;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;

/**
 * Extends the raw RecyclerView.Adapter type, so both bind methods cast the holder to
 * OrderViewHolder, the only holder type onCreateViewHolder creates.
 */
public final class ItemActionHandler extends RecyclerView.Adapter {

    /**
     * The adapter does not call these methods itself; it passes the listener to each
     * OrderViewHolder it creates.
     */
    public interface OnCardActionListener {

        void onMenuItemClick(MenuItem menuItem, OrderViewHolder holder);

        void onButtonClick(View view, int btnId);

        void onItemExpand(int position);

    }

    /**
     * Used for all resource lookups during binding and passed to every holder.
     */
    public final Context context;
    public final OnCardActionListener listener;
    /**
     * The background fields hold drawable resource ids that setBackgroundResource loads on each
     * bind, while the color fields below hold ARGB values already resolved by
     * ContextCompat.getColor.
     */
    public final int blue2Background;
    public final int blueBackground;
    public final int whiteDisabledBackground;
    public final int grayDisabledBackground;
    public final int yellowBackground;
    public final int green2Background;
    public final int selectedButtonTextColor;
    public final int whiteTextColor;
    public final int disabledTextColor;
    public final int finishedTextColor;
    public final int canceledTextColor;
    public final int readButtonTextColor;
    public final int readedButtonTextColor;
    /**
     * These strings are resolved once, so they follow the configuration of the context at
     * construction time.
     */
    public final String stageFinishedText;
    public final String stageCanceledText;
    public final String readText;
    public final String readedText;

    /**
     * Null until setItems is called; while it is null, getItemCount reports 0 and both bind
     * methods return early. setItems stores the caller's list itself, so later changes to that
     * list need their own notify call.
     */
    public List<ClickTarget> items;

    public ItemActionHandler(Context context, OnCardActionListener listener) {
        this.context = context;
        this.listener = listener;
        this.blue2Background = R.drawable.button_blue2_rounded_background;
        this.blueBackground = R.drawable.button_blue_rounded_background;
        this.whiteDisabledBackground = R.drawable.button_white_rounded_disabled_background;
        this.grayDisabledBackground = R.drawable.button_gray_rounded_disabled_background;
        this.yellowBackground = R.drawable.button_yellow_rounded_background;
        this.green2Background = R.drawable.button_green2_rounded_background;
        this.selectedButtonTextColor = ContextCompat.getColor(context, R.color.ordersV2_selectedButtonFont);
        this.whiteTextColor = ContextCompat.getColor(context, R.color.font_white);
        this.disabledTextColor = ContextCompat.getColor(context, R.color.ordersV2_cardButtonFontDisabled);
        this.finishedTextColor = ContextCompat.getColor(context, R.color.ordersV2_finishedTextButton);
        this.canceledTextColor = ContextCompat.getColor(context, R.color.color3);
        this.readButtonTextColor = ContextCompat.getColor(context, R.color.ordersV2_readButton);
        this.readedButtonTextColor = ContextCompat.getColor(context, R.color.ordersV2_readedButton);
        this.stageFinishedText = context.getString(R.string.stageFinished);
        this.stageCanceledText = context.getString(R.string.stageCanceled);
        this.readText = context.getString(R.string.read);
        this.readedText = context.getString(R.string.readed);
    }

    @Override
    public final int getItemCount() {
        // A null list counts as empty, so the RecyclerView shows no cards before the first
        // setItems.
        return items == null
                ? 0
                : items.size();
    }

    public final void setItems(List<ClickTarget> items) {

        this.items = items;
        // Rebinds every visible card through the two-argument onBindViewHolder, because no payload
        // is given.
        notifyDataSetChanged();

    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Inflates with the parent so the card receives the parent's layout params, and passes
        // false because RecyclerView attaches the view itself.
        OrderViewHolder orderViewHolder = new OrderViewHolder(context, LayoutInflater.from(parent.getContext()).inflate(R.layout.orders_v2_card_item, parent, false), listener);

        // Below API 23 (M), the left compound drawable of the arrival text is recolored to
        // fontColor with SRC_IN, which keeps the icon's alpha shape and replaces its colors. This
        // happens once per created holder, not on every bind.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {

            Drawable arrivalDrawable = orderViewHolder.getOrderArrivalInfo().getCompoundDrawables()[0];

            if (arrivalDrawable != null)
                arrivalDrawable.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(context, R.color.fontColor),
                        PorterDuff.Mode.SRC_IN));

        }

        return orderViewHolder;

    }

    /**
     * Shows or hides the read button and styles it; the additional buttons layout stays visible
     * while either the read button or the additional info button is shown.
     */
    public final void styleButton(OrderViewHolder holder, boolean isVisible, boolean buttonClickable, String text,
            int textColor, int iconRes, int backgroundRes) {

        AppCompatButton button = holder.getOrderReadOrderButton();

        // When the global flag is on, the spacer takes the opposite visibility of the read button,
        // so exactly one of the two fills that slot.
        if (AtraxKT.showReadOrderSpace)
            holder.getOrderReadOrderSpace().setVisibility(isVisible ? View.GONE : View.VISIBLE);

        button.setVisibility(isVisible ? View.VISIBLE : View.GONE);

        if (holder.getOrderAdditionalInfoButton().getVisibility() != View.GONE
                && holder.getOrderAdditionalInfoButton().getVisibility() != View.INVISIBLE
                || button.getVisibility() != View.GONE && button.getVisibility() != View.INVISIBLE)
            holder.getOrderAdditionalButtonsLayout().setVisibility(View.VISIBLE);
        else
            holder.getOrderAdditionalButtonsLayout().setVisibility(View.GONE);

        // Clickable and focusable always change together, so a read button cannot be tapped or
        // focused.
        button.setClickable(buttonClickable);
        button.setFocusable(buttonClickable);
        button.setText(text);
        button.setTextColor(textColor);
        // A backgroundRes of 0 removes the background; the read state passes 0.
        button.setBackgroundResource(backgroundRes);
        // Places the icon as the start (left) drawable at its intrinsic size, replacing any other
        // compound drawables.
        button.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(iconRes), null, null, null);

        // Reads the icon back and tints it with the text color through SRC_IN, so the icon and the
        // label share one color.
        Drawable icon = button.getCompoundDrawables()[0];

        if (icon != null)
            icon.setColorFilter(new PorterDuffColorFilter(textColor, PorterDuff.Mode.SRC_IN));

    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder hodler, int position) {

        OrderViewHolder holder = (OrderViewHolder) hodler;

        // Returns before items.get would be called on a null list; the card then keeps whatever it
        // showed before.
        if (items == null)
            return;

        ClickTarget order = items.get(position);
        OrdersHelper.setAddressView(context, order, holder.getOrderAddress());
        holder.getOrderNumber().setText(order.getOrderNoOrEmpty());
        holder.getOrderStageName().setText(order.stageName);
        holder.getOrderArrivalInfo().setText(order.processedData.arrivalInfo);

        // Resets views that later branches only ever switch on, which recycled holders need. For
        // example, the more button becomes VISIBLE only for status 3 with enteredData, so without
        // this reset a reused card could keep it visible.
        holder.getOrderMoreButton().setVisibility(View.GONE);
        holder.getOrderFinishedInformation().setVisibility(View.GONE);
        holder.getOrderAdditionalButtonsLayout().setVisibility(View.GONE);

        boolean hasAdditionalInformation;

        // status 3: stage finished, status 5: stage canceled
        if (order.status != 3 && order.status != 5) {

            // Uses non-short-circuit | so every setter runs and fills or hides its own view. With
            // ||, the setters after the first true result would be skipped and leave stale content
            // from the recycled card.
            hasAdditionalInformation = OrdersHelper.setSubCustomerView(order, holder.getOrderCustomer())
                    | OrdersHelper.setReferenceNoView(order, holder.getReferenceNo())
                    | OrdersHelper.setDescriptionView(order, holder.getOrderDescription())
                    | OrdersHelper.setTextOrHide(order.processedData.files, holder.getOrderFiles());

        } else
            hasAdditionalInformation = false;

        if (hasAdditionalInformation) {

            View additionalInfo = holder.getOrderAdditionalInfoLayout();
            int iconRes;

            // The panel state comes from processedData.isAdditionalInformationShown, which
            // outlives rebinding, so a card scrolled back into view shows the same expanded or
            // collapsed state.
            if (order.processedData.isAdditionalInformationShown) {

                iconRes = R.drawable.expand_up;
                additionalInfo.setVisibility(View.VISIBLE);

            } else {

                iconRes = R.drawable.expand_down;
                additionalInfo.setVisibility(View.GONE);

            }

            // Resets the height to WRAP_CONTENT so a fixed height left on the recycled panel is
            // dropped before it is shown.
            additionalInfo.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

            // The expand arrow goes in the end (right) compound slot and points up while the panel
            // is open.
            holder.getOrderAdditionalInfoButton().setCompoundDrawablesWithIntrinsicBounds(null, null, context.getResources().getDrawable(iconRes), null);
            holder.getOrderAdditionalInfoButton().setVisibility(View.VISIBLE);

        } else {

            if (order.status == 3 || order.status == 5)
                holder.getOrderAdditionalButtonsLayout().setVisibility(View.GONE);

            // INVISIBLE rather than GONE keeps the button's space in the layout, and styleButton
            // still treats it as hidden.
            holder.getOrderAdditionalInfoButton().setVisibility(View.INVISIBLE);
            holder.getOrderAdditionalInfoLayout().setVisibility(View.GONE);

        }

        String currentText;
        boolean buttonClickable;
        int currentTextColor;
        int iconRes;
        int iconTint;
        // A readStatus of 0 gives a clickable button with the read label; any other value gives
        // the readed label and a button that cannot be clicked.
        boolean isVisible = order.showReadButton;

        if (order.readStatus == 0) {

            currentText = readText;
            currentTextColor = readButtonTextColor;
            buttonClickable = true;
            iconRes = R.drawable.visibility;
            // iconTint is passed to styleButton as its backgroundRes argument, so here it selects
            // the button background; 0 in the other branch removes the background.
            iconTint = R.drawable.button_red_rounded_background;

        } else {

            currentText = readedText;
            currentTextColor = readedButtonTextColor;
            buttonClickable = false;
            iconRes = R.drawable.visibility_clicked;
            iconTint = 0;

        }

        // Must run after the info button's visibility is set above, because styleButton reads it
        // to decide whether the additional buttons layout shows.
        styleButton(holder, isVisible, buttonClickable, currentText, currentTextColor, iconRes, iconTint);

        // Only the first row gets the stage buttons, and only while its progressStatus is not 3;
        // all other rows take the else branch and hide them.
        if (position == 0 && order.processedData.progressStatus != 3) {

            holder.getOrderNavigateStartButton().setVisibility(View.VISIBLE);

            View orderDriveToLayout = holder.getOrderDriveToButtonLayout();
            TextView driveToText = holder.getOrderDriveToButtonText();
            AppCompatImageView driveToTextIcon = holder.getOrderDriveToButtonIcon();

            View orderBeginLayout = holder.getOrderBeginButtonLayout();
            TextView beginText = holder.getOrderBeginButtonText();
            AppCompatImageView beginTextIcon = holder.getOrderBeginButtonIcon();

            View orderAwaitLayout = holder.getOrderAwaitButtonLayout();
            TextView awaitText = holder.getOrderAwaitButtonText();
            AppCompatImageView awaitTextIcon = holder.getOrderAwaitButtonIcon();

            View orderFinishLayout = holder.getOrderFinishButtonLayout();
            TextView finishText = holder.getOrderFinishButtonText();
            AppCompatImageView finishTextIcon = holder.getOrderFinishButtonIcon();

            // bit 1: drive to, bit 4: await, bit 8: begin
            boolean firstVisible = (order.buttonsVisible & 1) == 1;
            boolean secondVisible = (order.buttonsVisible & 4) == 4;
            boolean thirdVisible = (order.buttonsVisible & 8) == 8;
            // The finish button starts as a candidate in every case; it is dropped only by the
            // three-button rule further down.
            boolean fourthVisible = true;

            int visibleButtons = 0;

            if (firstVisible)
                visibleButtons++;

            if (secondVisible)
                visibleButtons++;

            if (thirdVisible)
                visibleButtons++;

            int defaultButton = 3;
            // Starts at 3, and the branches below change it to 4 (drive to), 2 (await) or 1
            // (begin) when that button becomes active. Every branch that lights up the finish
            // button leaves it at 3.
            order.allowedButtonClick = defaultButton;

            String driveToTxt = context.getString(R.string.approach);
            String awaitTxt = context.getString(R.string.await);
            String beginTxt = context.getString(R.string.commencement);
            int progressStatus = order.processedData.progressStatus;

            // Every button starts gray and disabled. The switch then marks already-passed steps
            // with the white disabled background and selected text color, and gives one next step
            // a colored background with white text.
            int driveToBckgr = grayDisabledBackground;
            int beginBckgr = grayDisabledBackground;
            int awaitBckgr = grayDisabledBackground;
            int finishBckgr = grayDisabledBackground;
            int driveToTextColor = disabledTextColor;
            int beginTextColor = disabledTextColor;
            int awaitTextColor = disabledTextColor;
            int finishTextColor = disabledTextColor;

            // Example: with buttonsVisible 5 (bits 1 and 4), status 0 falls to default and
            // drive-to becomes active with allowedButtonClick 4. Status 4 marks drive-to as
            // approaching and makes await active with allowedButtonClick 2.
            switch (progressStatus) {

                case 1:

                    beginTxt = context.getString(R.string.started);
                    beginBckgr = whiteDisabledBackground;
                    beginTextColor = selectedButtonTextColor;
                    finishBckgr = green2Background;
                    finishTextColor = whiteTextColor;

                    // In status 1, drive-to and await show as passed only when they are enabled
                    // and their bit is also set in buttonsClicked.
                    if (firstVisible && (order.buttonsClicked & 1) == 1) {

                        driveToTxt = context.getString(R.string.approaching);
                        driveToBckgr = whiteDisabledBackground;
                        driveToTextColor = selectedButtonTextColor;

                    }

                    if (secondVisible && (order.buttonsClicked & 4) == 4) {

                        awaitTxt = context.getString(R.string.waiting);
                        awaitBckgr = whiteDisabledBackground;
                        awaitTextColor = selectedButtonTextColor;

                    }

                    break;

                case 2:

                    awaitTxt = context.getString(R.string.waiting);
                    awaitBckgr = whiteDisabledBackground;
                    awaitTextColor = selectedButtonTextColor;

                    if (firstVisible && (order.buttonsClicked & 1) == 1) {

                        driveToTxt = context.getString(R.string.approaching);
                        driveToBckgr = whiteDisabledBackground;
                        driveToTextColor = selectedButtonTextColor;

                    }

                    // After waiting, begin is next if it is enabled; otherwise the finish button
                    // becomes active.
                    if (thirdVisible) {

                        beginBckgr = blueBackground;
                        beginTextColor = whiteTextColor;
                        order.allowedButtonClick = 1;

                    } else {

                        finishBckgr = green2Background;
                        finishTextColor = whiteTextColor;

                    }

                    break;

                case 3:

                    driveToTextColor = selectedButtonTextColor;
                    break;

                case 4:

                    driveToTxt = context.getString(R.string.approaching);
                    driveToBckgr = whiteDisabledBackground;
                    driveToTextColor = selectedButtonTextColor;

                    if (secondVisible) {

                        awaitBckgr = yellowBackground;
                        awaitTextColor = whiteTextColor;
                        order.allowedButtonClick = 2;

                    } else if (thirdVisible) {

                        beginBckgr = blueBackground;
                        beginTextColor = whiteTextColor;
                        order.allowedButtonClick = 1;

                    } else {

                        finishBckgr = green2Background;
                        finishTextColor = whiteTextColor;

                    }

                    break;

                // Any status not listed, such as 0, makes the first enabled button in the order
                // drive to, await, begin active, or the finish button if none of them is enabled.
                default:

                    if (firstVisible) {

                        driveToBckgr = blue2Background;
                        driveToTextColor = whiteTextColor;
                        order.allowedButtonClick = 4;

                    } else if (secondVisible) {

                        awaitBckgr = yellowBackground;
                        awaitTextColor = whiteTextColor;
                        order.allowedButtonClick = 2;

                    } else if (thirdVisible) {

                        beginBckgr = blueBackground;
                        beginTextColor = whiteTextColor;
                        order.allowedButtonClick = 1;

                    } else {

                        finishBckgr = green2Background;
                        finishTextColor = whiteTextColor;

                    }

                    break;

            }

            // Example: buttonsVisible 13 (1+4+8) gives three enabled buttons. In status 1,
            // drive-to and await are hidden, leaving begin and finish; in any other status the
            // finish button is hidden. This runs after the switch, so the colors chosen above
            // still rest on the original flags.
            if (visibleButtons == 3) {

                if (order.processedData.progressStatus == 1) {

                    secondVisible = false;
                    firstVisible = false;

                } else
                    fourthVisible = false;

            }

            if (firstVisible)
                orderDriveToLayout.setVisibility(View.VISIBLE);
            else
                orderDriveToLayout.setVisibility(View.GONE);

            if (secondVisible)
                orderAwaitLayout.setVisibility(View.VISIBLE);
            else
                orderAwaitLayout.setVisibility(View.GONE);

            if (thirdVisible)
                orderBeginLayout.setVisibility(View.VISIBLE);
            else
                orderBeginLayout.setVisibility(View.GONE);

            if (fourthVisible)
                orderFinishLayout.setVisibility(View.VISIBLE);
            else
                orderFinishLayout.setVisibility(View.GONE);

            // Backgrounds and tints are set even on layouts that are now GONE, so a card whose
            // buttons change later already has the right style.
            orderDriveToLayout.setBackgroundResource(driveToBckgr);
            orderBeginLayout.setBackgroundResource(beginBckgr);
            orderAwaitLayout.setBackgroundResource(awaitBckgr);
            orderFinishLayout.setBackgroundResource(finishBckgr);
            // ImageViewCompat applies the icon tint across API levels, and each icon uses the same
            // color as its label.
            ImageViewCompat.setImageTintList(driveToTextIcon, ColorStateList.valueOf(driveToTextColor));
            ImageViewCompat.setImageTintList(beginTextIcon, ColorStateList.valueOf(beginTextColor));
            ImageViewCompat.setImageTintList(awaitTextIcon, ColorStateList.valueOf(awaitTextColor));
            ImageViewCompat.setImageTintList(finishTextIcon, ColorStateList.valueOf(finishTextColor));
            driveToText.setTextColor(driveToTextColor);

            driveToText.setText(driveToTxt);

            beginText.setTextColor(beginTextColor);
            beginText.setText(beginTxt);

            awaitText.setTextColor(awaitTextColor);
            awaitText.setText(awaitTxt);

            // Only the finish label's color changes; its text stays as the layout defines it.
            finishText.setTextColor(finishTextColor);

            holder.getOrderButtonsLayout().setVisibility(View.VISIBLE);
            holder.getOrderStageSelectText().setVisibility(View.VISIBLE);

        } else {

            // Rows other than the first, and a first row in progressStatus 3, show no stage
            // controls.
            holder.getOrderNavigateStartButton().setVisibility(View.GONE);
            holder.getOrderButtonsLayout().setVisibility(View.GONE);
            holder.getOrderStageSelectText().setVisibility(View.GONE);

            // For a finished (3) or canceled (5) stage, the read button is hidden even though
            // styleButton may have shown it earlier in this bind.
            if (order.status == 3 || order.status == 5) {

                holder.getOrderReadOrderButton().setVisibility(View.GONE);

                // The more button appears only for a finished stage whose enteredData is non-null
                // and non-empty.
                if (order.status == 3 && order.enteredData != null && !order.enteredData.isEmpty())
                    holder.getOrderMoreButton().setVisibility(View.VISIBLE);

                holder.getOrderFinishedInformation().setVisibility(View.VISIBLE);
                holder.getOrderAdditionalInfoButton().setVisibility(View.INVISIBLE);

                if (order.status == 5) {

                    holder.getOrderFinishedInformation().setTextColor(canceledTextColor);
                    holder.getOrderFinishedInformation().setText(stageCanceledText);
                    // Zeros clear every compound drawable, so a canceled card shows no check icon
                    // left over from a recycled finished card.
                    holder.getOrderFinishedInformation().setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

                } else {

                    holder.getOrderFinishedInformation().setTextColor(finishedTextColor);
                    holder.getOrderFinishedInformation().setText(stageFinishedText);
                    holder.getOrderFinishedInformation().setCompoundDrawablesWithIntrinsicBounds(R.drawable.check, 0, 0, 0);

                }

            }

        }

    }

    /**
     * Payload 1 animates the additional information panel, payload 2 marks the read button as read.
     */
    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder hHolder, int position, List payloads) {

        // Without payloads, the superclass method calls the two-argument onBindViewHolder, so a
        // full rebind happens.
        if (payloads.isEmpty()) {

            super.onBindViewHolder(hHolder, position, payloads);
            return;

        }

        final OrderViewHolder holder = (OrderViewHolder) hHolder;

        if (items == null)
            return;

        // Only the first payload is read and unboxed as an int; RecyclerView can merge several
        // payloads into this list, and any after the first are ignored. A payload that is not an
        // Integer throws ClassCastException.
        int progressCode = (int) payloads.get(0);
        ClickTarget order = items.get(position);

        if (progressCode == 1) {

            int iconRes;
            View orderAdditionalInfoLayout = holder.getOrderAdditionalInfoLayout();
            HeightAnimations animator = new HeightAnimations();

            // The direction comes from the flag's current value, so the flag must be toggled
            // before the payload is sent. A true flag expands the panel with an overshoot over 300
            // ms; a false flag collapses it with deceleration over 300 ms.
            if (order.processedData.isAdditionalInformationShown) {

                iconRes = R.drawable.expand_up;
                animator.expand(orderAdditionalInfoLayout, new OvershootInterpolator(), 300);

            } else {

                iconRes = R.drawable.expand_down;
                animator.collapse(orderAdditionalInfoLayout, new DecelerateInterpolator(), 300, true);

            }

            holder.getOrderAdditionalInfoButton().setCompoundDrawablesWithIntrinsicBounds(null, null,
                    context.getResources().getDrawable(iconRes), null);

        } else if (progressCode == 2) {

            // Repeats the readStatus-non-zero branch of the full bind, but forces the button
            // visible whatever order.showReadButton holds.
            int buttonIcon = R.drawable.visibility_clicked;
            boolean buttonClickable = false;
            String buttonText = readedText;
            int backgroundResId = 0;
            int textColor = readedButtonTextColor;
            boolean isVisible = true;

            styleButton(holder, isVisible, buttonClickable, buttonText, textColor, buttonIcon, backgroundResId);

        }

    }

}
