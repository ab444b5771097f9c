/*
 * Reacts to a recipient being picked from the messages list. When a messages fragment was
 * supplied, that fragment's selection is updated in place. Otherwise the activity opens the
 * messages menu fragment, with the recipient's id in a bundle.
 */
package app.ui;

import android.os.Bundle;

import pl.renrovel.jatrax_kt_mobile.activities.Main_Activity;
import pl.renrovel.jatrax_kt_mobile.helpers.Messages_helper;

public final class MessageMenuListener implements Messages_helper.SelectionListener {

    public final Main_Activity activity;

    public final MessagesFragment navigation;

    public MessageMenuListener(Main_Activity activity, MessagesFragment navigation) {
        this.activity = activity;
        this.navigation = navigation;
    }

    @Override
    public final void onSelected(final Recipient message) {
        Main_Activity activity = this.activity;
        MessagesFragment navigation = this.navigation;

        // Without a fragment, the activity must be non-null, because it is then used to show the
        // menu.
        if (navigation != null) {
            navigation.updateSpeditorSelection(message);
        }else {
            final Bundle data = new Bundle();
            // The id travels under this key, so the receiving fragment must read the same key.
            data.putString("SHOW_RECIPIENT_ACCOUNT_ID", message.getId());
            activity.showMenuFragment("MENU_ID_MESSAGES", data);
        }
    }
}
