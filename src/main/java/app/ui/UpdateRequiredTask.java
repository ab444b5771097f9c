/*
 * Defers one of two UI actions until run, carrying four untyped references that run casts
 * according to mode. Modes 0 and 1 refresh two file-counter text views through OrdersHelper. Any
 * other mode shows a two-button update-required dialog through DialogHelper, first registering the
 * helper in DialogHelper.cache under the task's cacheKey. Callers must pass objects of the types
 * the chosen mode casts to, or run throws ClassCastException.
 */
package app.ui;

import android.content.Context;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.List;

import pl.renrovel.atrax_kt_mobile.R;

public final class UpdateRequiredTask implements Runnable {
    /**
     * Chooses the branch in run; 0 and 1 run identical code.
     */
    public final int mode;
    public final Object owner;
    public final Object holder;
    public final Object extra;
    public final Object payload;

    @Override
    public final void run() {
        switch (mode) {
            case 0 -> {
            // owner supplies the Context, holder and extra are the two text views, and payload is
            // the list passed on.
            OrdersHelper.updateFileCounters(((OrdersHelper) owner).context, (AppCompatTextView) holder, (AppCompatTextView) extra, (List) payload);
        }
            case 1 -> {
            OrdersHelper.updateFileCounters(((OrdersHelper) owner).context, (AppCompatTextView) holder, (AppCompatTextView) extra, (List) payload);
        }
            default -> {
            // Here owner is the download task, holder the dialog helper, extra the Context, and
            // payload the action for the positive button.
            LoginRequestBuilder.DownloadUpdateTask task = (LoginRequestBuilder.DownloadUpdateTask) owner;
            DialogHelper helper = (DialogHelper) holder;
            Context context = (Context) extra;
            Runnable onPositive = (Runnable) payload;

            int dialogType = task.cacheKey;
            // only non-negative dialog types are registered in the cache
            if (dialogType > -1) {
                // The helper's dialogType is set to the same value as its cache key.
                helper.dialogType = dialogType;

                DialogHelper.cache.put(dialogType, helper);
            }

            // The positive label is the update text upper-cased, and its click runs onPositive
            // through a DelayedClickListener built with 3; the last two listener arguments are
            // null.
            helper.showCustomDialog(
                    context,
                    context.getString(R.string.updateRequired),
                    context.getString(R.string.installationRequiredMessage),
                    2,
                    false,
                    false,
                    context.getString(R.string.doUpdate).toUpperCase(),
                    context.getString(R.string.btnCANCEL_upperCase),
                    new DelayedClickListener(onPositive, 3),
                    null,
                    null
            );
            }
        }
    }

    /**
     * mode comes last here although it is the first field.
     */
    public UpdateRequiredTask(Object owner, Object holder, Object extra, Object payload, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.holder = holder;
        this.extra = extra;
        this.payload = payload;
    }
}
