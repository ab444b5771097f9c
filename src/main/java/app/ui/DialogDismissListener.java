/*
 * When a dialog closes, the entry stored under its dialogType is removed from DialogHelper's
 * static cache; a null cache is skipped.
 */
package app.ui;

import android.content.DialogInterface;

import java.util.HashMap;
import java.util.Objects;

public final class DialogDismissListener implements DialogInterface.OnDismissListener {

    public final DialogHelper dialog;

    public DialogDismissListener(DialogHelper dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        DialogHelper dialog = this.dialog;
        Objects.requireNonNull(dialog);
        HashMap cache = DialogHelper.cache;
        if (cache != null) {
            // The int type is boxed to Integer, so it matches keys that were autoboxed from the
            // same int.
            cache.remove(Integer.valueOf(dialog.dialogType));
        }
    }
}
