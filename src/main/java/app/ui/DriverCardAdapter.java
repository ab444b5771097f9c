/*
 * Binds driver-card messages into RecyclerView rows showing a status text, a time and an optional
 * start/end label. The constructor looks up every display string once, so binding only chooses
 * among cached strings. A null items list acts as an empty list.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.List;

import pl.renrovel.atrax_kt_mobile.R;

public final class DriverCardAdapter extends RecyclerView.Adapter {

    /**
     * The same listener is handed to every CardViewHolder this adapter creates.
     */
    public final CardListener listener;
    /**
     * Until this is assigned, getItemCount returns zero, so no row is bound.
     */
    public List<MessageRecord> items;
    public final String startText;
    public final String stopText;
    public final String startLabel;
    public final String endLabel;

    public DriverCardAdapter(Context context, CardListener listener) {
        startLabel = context.getString(R.string.START_upperCase);
        endLabel = context.getString(R.string.end_upperCase);
        this.listener = listener;
        final HashMap translations = Translations.getInstance(context).translations;

        // The translated start and stop texts come from the "messages_status" group, with the
        // app's string resources passed along. They are resolved here once rather than on every
        // bind.
        startText = Translations.translateOrKey(translations, "messages_status", "id_drivercard_start",
                context.getString(R.string.commenced));
        stopText = Translations.translateOrKey(translations, "messages_status", "id_drivercard_stop",
                context.getString(R.string.finished2));
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final View view = inflater.inflate(R.layout.driver_card_item, parent, false);
        return new CardViewHolder(view, listener);
    }


    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        final CardViewHolder holder = (CardViewHolder) viewHolder;
        // Returns without binding, so the row keeps whatever it showed before.
        if (items == null) {
            return;
        }
        final MessageRecord item = items.get(position);

        // status 1 marks a card start, 2 a card end
        if (item.isNameTranslable()) {
            // Any status other than 1, including unknown values, gets the stop text.
            if (item.getStatus() == 1) {
                holder.getStatusView().setText(startText);
            } else {
                holder.getStatusView().setText(stopText);
            }

        } else {
            holder.getStatusView().setText(item.getName());
        }

        holder.getDetailsView().setText(item.getTime());


        // Status 1 shows startLabel and 2 shows endLabel. Any other status hides the label with
        // INVISIBLE, which keeps its space in the layout, so a recycled row never keeps a stale
        // label.
        if (item.getStatus() == 1 ||
                item.getStatus() == 2) {

            holder.getDateView().setText(item.getStatus() == 1 ? startLabel : endLabel);
            holder.getDateView().setVisibility(View.VISIBLE);
        } else {
            holder.getDateView().setVisibility(View.INVISIBLE);
        }

    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    public interface CardListener {

    }

}
