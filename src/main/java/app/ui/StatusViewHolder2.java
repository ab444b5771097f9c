/*
 * Row holder for a status list that handles item clicks by opening the status's groups dialog in
 * the owning HistoryFragment. It takes the fragment's adapter items, checks the event store for
 * event statuses, and chooses between a finish or a confirm action. That choice sets the dialog
 * title, the groups shown and the StatusSender handed to the dialog.
 */
package app.ui;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.StatusStore;
import pl.renrovel.atrax_kt_mobile.R;

public final class StatusViewHolder2 extends RecyclerView.ViewHolder implements View.OnClickListener {
    private final StatusAdapter.OnClickStatusListener onClickStatusListener;
    private TextView       name;

    public StatusViewHolder2(View itemView, StatusAdapter.OnClickStatusListener listener) {
        super(itemView);
        name = (TextView) itemView.findViewById(R.id.statusV2_item);
        onClickStatusListener = listener;
        itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (onClickStatusListener != null) {
            int position = getLayoutPosition();
            // The listener is cast straight to HistoryFragment, so it must be one, or this line
            // throws ClassCastException.
            HistoryFragment fragment = (HistoryFragment) onClickStatusListener;
            MessageRecord event = null;
            // The previous selection is cleared on every click, even when the list turns out
            // empty.
            fragment.selectedStatus = null;
            fragment.selectedGroup = null;
            List<OrderItem> statuses = fragment.statusAdapter.items;
            if (statuses != null && statuses.size() != 0) {
                // The layout position is used directly as the index into the adapter's items.
                OrderItem status = statuses.get(position);
                if (status != null) {
                    List<Detail> groups = status.groups;
                    // An event status whose latest event has state 1 is shown without groups
                    boolean finishing = true;
                    List<MessageRecord> events;
                    // The store is queried only for event statuses, and event keeps the first
                    // record whenever one exists, even if its status is not 1.
                    if (status.isEventStatus
                            && (events = new StatusStore().readStatusesFiltered("statusesV2Events", status.id, 1, null)) != null
                            && events.size() > 0
                            && (event = events.get(0)).getStatus() == 1) {
                        // For example, if the first record has status 1, finishing stays true and
                        // the dialog gets null groups; otherwise finishing is false and the
                        // status's own groups are shown.
                        groups = null;
                    } else {
                        finishing = false;
                    }
                    // The title follows the finishing flag, so it matches the action sent.
                    String title = fragment.getString(finishing ? R.string.finishStatus : R.string.confirmStatus);
                    fragment.statusManager.showOrderGroupsDialog(fragment.getContext(), fragment.statusConfig, title,
                            status.name, null, null, groups,
                            fragment.new StatusSender(status, event, finishing));
                    // If translations fell back, the stored "translationsReaded" flag is reset to
                    // false and a dialog reports the missing translation.
                    if (Translations.fallbackUsed) {
                        fragment.statusStore.saveBoolPref(fragment.getContext(), "common_cfg",
                                "translationsReaded", false);
                        new DialogHelper().showActivityDialog(fragment.getActivity(),
                                fragment.getString(R.string.translationMissing), 2, true, false, null,
                                fragment.getString(R.string.btnCLOSE_upperCase), null, null, null);
                    }
                }
            }
        }
    }

    public TextView getName() {
        return name;
    }
}
