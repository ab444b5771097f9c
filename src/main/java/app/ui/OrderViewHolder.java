/*
 * Caches the child views of one order card in a RecyclerView row and routes that card's clicks.
 * The constructor looks up each view once by id and stores it in a final field. It registers this
 * holder as click listener on the address, the files label, three buttons, the four stage-button
 * layouts and the more button. onClick opens a popup menu when the more button is pressed; every
 * other registered click goes, with the row's layout position, to an optional
 * OnCardActionListener. Popup menu selections reach that same listener through PopupMenuListener,
 * which passes this holder along. The getters return the stored views.
 */
package app.ui;

import android.content.Context;
import android.graphics.Paint;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import pl.renrovel.atrax_kt_mobile.R;

public final class OrderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    /**
     * May be null; every place that forwards to it checks first, so with null only the more button
     * still reacts.
     */
    private final ItemActionHandler.OnCardActionListener onClickOrderListener;
    private final TextView orderStageName;
    private final TextView orderNumber;
    private final TextView orderAddress;
    private final AppCompatTextView orderArrivalInfo;
    private final TextView orderCustomer;
    private final TextView referenceNo;
    private final TextView orderDescription;
    private final AppCompatTextView orderFiles;
    private final Button orderNavigateStartButton;
    private final Button orderAdditionalInfoButton;
    private final AppCompatButton orderReadOrderButton;
    private final AppCompatButton orderFinishedInformation;
    private final Space orderReadOrderSpace;
    private final AppCompatImageButton orderMoreButton;
    private final View orderButtonsLayout;
    private final View orderDriveToButtonLayout;
    private final AppCompatImageView orderDriveToButtonIcon;
    private final TextView orderDriveToButtonText;
    private final View orderBeginButtonLayout;
    private final AppCompatImageView orderBeginButtonIcon;
    private final TextView orderBeginButtonText;
    private final View orderAwaitButtonLayout;
    private final AppCompatImageView orderAwaitButtonIcon;
    private final TextView orderAwaitButtonText;
    private final View orderFinishButtonLayout;
    private final AppCompatImageView orderFinishButtonIcon;
    private final TextView orderFinishButtonText;
    private final CardView orderCard;
    private final View orderAdditionalInfoLayout;
    private final View orderStageSelectText;
    private final View orderAdditionalButtonsLayout;
    /**
     * Built once per holder in the constructor and reused each time the holder is recycled for
     * another row.
     */
    private final OrderPopupMenu popupFinished;

    /**
     * The item layout must contain every id looked up below. A missing id yields null from
     * findViewById, which throws NullPointerException at the first setPaintFlags or
     * setOnClickListener call on it. The context is used only to build the popup and its
     * MenuInflater.
     */
    public OrderViewHolder(final Context context, final View itemView, @Nullable final ItemActionHandler.OnCardActionListener onClickOrderListener) {
        super(itemView);
        this.onClickOrderListener = onClickOrderListener;
        orderStageName = (TextView) itemView.findViewById(R.id.orderStageName);
        orderNumber = (TextView) itemView.findViewById(R.id.orderNumber);
        orderAddress = itemView.findViewById(R.id.orderAddress);
        // ORs the underline flag into the current flags so the flags already set stay on; setting
        // the flag alone would clear them.
        orderAddress.setPaintFlags(orderAddress.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // The address shares this one listener with the other clickable views; onClick tells them
        // apart only by view id.
        orderAddress.setOnClickListener(this);
        orderArrivalInfo = itemView.findViewById(R.id.orderArrivalInfo);
        orderCustomer = (TextView) itemView.findViewById(R.id.orderCustomer);
        referenceNo = (TextView) itemView.findViewById(R.id.referenceNo);
        orderDescription = (TextView) itemView.findViewById(R.id.orderDescription);
        orderFiles = itemView.findViewById(R.id.orderFiles);
        orderFiles.setOnClickListener(this);
        orderNavigateStartButton = (Button) itemView.findViewById(R.id.orderNavigateStartButton);
        orderNavigateStartButton.setOnClickListener(this);
        orderAdditionalInfoButton = (Button) itemView.findViewById(R.id.orderAdditionalInfoButton);
        orderAdditionalInfoButton.setOnClickListener(this);
        orderReadOrderButton = (AppCompatButton) itemView.findViewById(R.id.orderReadOrderButton);
        orderReadOrderButton.setOnClickListener(this);
        // Neither this button nor the Space below gets a click listener, so this holder forwards
        // no clicks from them. The same holds for the text and icon views.
        orderFinishedInformation = (AppCompatButton) itemView.findViewById(R.id.orderFinishedInformation);
        orderReadOrderSpace = (Space) itemView.findViewById(R.id.orderReadOrderSpace);
        orderMoreButton = (AppCompatImageButton) itemView.findViewById(R.id.orderMoreButton);
        orderMoreButton.setOnClickListener(this);
        orderButtonsLayout = itemView.findViewById(R.id.orderButtonsLayout);
        // The three DriveTo fields are read from the orderApproach ids; only the layout is
        // clickable, so a tap on its icon or text reaches the listener as a click on the layout,
        // with the layout's id.
        orderDriveToButtonLayout = itemView.findViewById(R.id.orderApproachButtonLayout);
        orderDriveToButtonLayout.setOnClickListener(this);
        orderDriveToButtonIcon = (AppCompatImageView) itemView.findViewById(R.id.orderApproachButtonIcon);
        orderDriveToButtonText = (TextView) itemView.findViewById(R.id.orderApproachButtonText);
        orderBeginButtonLayout = itemView.findViewById(R.id.orderBeginButtonLayout);
        orderBeginButtonLayout.setOnClickListener(this);
        orderBeginButtonIcon = (AppCompatImageView) itemView.findViewById(R.id.orderBeginButtonIcon);
        orderBeginButtonText = (TextView) itemView.findViewById(R.id.orderBeginButtonText);
        orderAwaitButtonLayout = itemView.findViewById(R.id.orderAwaitButtonLayout);
        orderAwaitButtonLayout.setOnClickListener(this);
        orderAwaitButtonIcon = (AppCompatImageView) itemView.findViewById(R.id.orderAwaitButtonIcon);
        orderAwaitButtonText = (TextView) itemView.findViewById(R.id.orderAwaitButtonText);
        orderFinishButtonLayout = itemView.findViewById(R.id.orderFinishButtonLayout);
        orderFinishButtonLayout.setOnClickListener(this);
        orderFinishButtonIcon = (AppCompatImageView) itemView.findViewById(R.id.orderFinishButtonIcon);
        orderFinishButtonText = (TextView) itemView.findViewById(R.id.orderFinishButtonText);
        orderCard = (CardView) itemView.findViewById(R.id.orderCard);
        orderAdditionalInfoLayout = itemView.findViewById(R.id.orderAdditionalInfoLayout);
        orderStageSelectText = itemView.findViewById(R.id.orderStageSelectText);
        orderAdditionalButtonsLayout = itemView.findViewById(R.id.orderAdditionalButtonsLayout);

        //Popup Menu for "Finished" status
        this.popupFinished = new OrderPopupMenu(context, orderMoreButton);
        // A fresh inflater is built from the given context and used once, to fill the popup's
        // menu.
        MenuInflater inflater = new MenuInflater(context);
        // Takes the menu object owned by the popup, so items inflated into it are the ones the
        // popup shows.
        final Menu popupFinishedMenu = popupFinished.menu;
        // Inflating adds items to the menu rather than replacing them, so it runs exactly once,
        // here, and never at bind time.
        inflater.inflate(R.menu.ordersv2_finishedpopup_menu, popupFinishedMenu);
        // The listener receives this holder instead of a fixed position, so the receiver can read
        // the row and views as they stand when the item is chosen.
        popupFinished.menuItemListener = new PopupMenuListener(this, onClickOrderListener);
    }

    @Override
    public final void onClick(final View v) {
        // The more button is the only view handled inside the holder; all other registered views
        // fall through to the listener.
        if (v.getId() == R.id.orderMoreButton) {
            // Shows the popup built in the constructor with orderMoreButton as its anchor view.
            popupFinished.popupHelper.show();
        } else {
            if (onClickOrderListener != null) {
                // The position is read at click time, not stored when the row is bound. If a
                // recycled holder moves from row 3 to row 7, a later click reports 7.
                onClickOrderListener.onButtonClick(v, getLayoutPosition());
            }
        }
    }

    /**
     * Each getter returns the view found by the constructor. Holders are reused across rows, so
     * any text, visibility or icon set on these views stays until overwritten.
     */
    public final View getOrderAdditionalInfoLayout() {
        return orderAdditionalInfoLayout;
    }

    public final View getOrderFinishButtonLayout() {
        return orderFinishButtonLayout;
    }

    public final TextView getReferenceNo() {
        return referenceNo;
    }

    public final AppCompatImageView getOrderDriveToButtonIcon() {
        return orderDriveToButtonIcon;
    }

    public final TextView getOrderFinishButtonText() {
        return orderFinishButtonText;
    }

    public final TextView getOrderStageName() {
        return orderStageName;
    }

    public final TextView getOrderAddress() {
        return orderAddress;
    }

    public final AppCompatButton getOrderReadOrderButton() {
        return orderReadOrderButton;
    }

    public final TextView getOrderDescription() {
        return orderDescription;
    }

    public final AppCompatButton getOrderFinishedInformation() {
        return orderFinishedInformation;
    }

    public final View getOrderStageSelectText() {
        return orderStageSelectText;
    }

    public final View getOrderButtonsLayout() {
        return orderButtonsLayout;
    }

    public final AppCompatTextView getOrderArrivalInfo() {
        return orderArrivalInfo;
    }

    public final Button getOrderNavigateStartButton() {
        return orderNavigateStartButton;
    }

    public final Button getOrderAdditionalInfoButton() {
        return orderAdditionalInfoButton;
    }

    public final TextView getOrderBeginButtonText() {
        return orderBeginButtonText;
    }

    public final TextView getOrderAwaitButtonText() {
        return orderAwaitButtonText;
    }

    public final AppCompatTextView getOrderFiles() {
        return orderFiles;
    }

    public final View getOrderDriveToButtonLayout() {
        return orderDriveToButtonLayout;
    }

    public final AppCompatImageView getOrderFinishButtonIcon() {
        return orderFinishButtonIcon;
    }

    public final TextView getOrderNumber() {
        return orderNumber;
    }

    public final View getOrderAdditionalButtonsLayout() {
        return orderAdditionalButtonsLayout;
    }

    public final AppCompatImageView getOrderAwaitButtonIcon() {
        return orderAwaitButtonIcon;
    }

    public final View getOrderAwaitButtonLayout() {
        return orderAwaitButtonLayout;
    }

    public final TextView getOrderCustomer() {
        return orderCustomer;
    }

    public final TextView getOrderDriveToButtonText() { return orderDriveToButtonText; }

    public final Space getOrderReadOrderSpace() { return orderReadOrderSpace; }

    public final View getOrderBeginButtonLayout() {
        return orderBeginButtonLayout;
    }

    public final AppCompatImageButton getOrderMoreButton() {
        return orderMoreButton;
    }

    public final AppCompatImageView getOrderBeginButtonIcon() {
        return orderBeginButtonIcon;
    }


    /**
     * A static nested class, so it keeps an explicit reference to its holder instead of an
     * implicit outer-instance one.
     */
    public static final class PopupMenuListener implements OrderPopupMenu.PopupMenuItemListener {

        private final OrderViewHolder orderViewHolder;
        private final ItemActionHandler.OnCardActionListener onClickOrderListener;

        /**
         * The holder passes itself and the same listener it stores, so popup selections and button
         * clicks go to one receiver.
         */
        public PopupMenuListener(final OrderViewHolder orderViewHolder,
                                 final ItemActionHandler.OnCardActionListener onClickOrderListener) {
            this.orderViewHolder = orderViewHolder;
            this.onClickOrderListener = onClickOrderListener;
        }

        @Override
        public final void onPopupMenuItemClick(@NonNull final MenuItem item) {
            // Matches the null check in onClick: with no listener, choosing a menu item does
            // nothing.
            if (onClickOrderListener != null) {
                onClickOrderListener.onMenuItemClick(item, orderViewHolder);
            }
        }
    }
}
