/*
 * Reacts to a tap in one of three list dialogs: a file's context menu, a trailer picker or a value
 * picker for a form field. The host, target and payload slots are untyped, and their real types
 * depend on the mode, so a mismatched construction only fails with ClassCastException when an item
 * is tapped.
 */
package app.ui;

import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.List;

import pl.renrovel.atrax_kt_mobile.R;
import pl.renrovel.jatrax_kt_mobile.activities.File_Explorer_Activity;
import pl.renrovel.jatrax_kt_mobile.adapters.File_Explorer_adapter;

public final class ExplorerItemClickListener implements AdapterView.OnItemClickListener {
    public final int mode;
    public final Object host;
    public final Object target;
    public final Object payload;

    /**
     * Fixes mode 1: host is the fragment reference, target the open list dialog, payload the list
     * of trailer ListItems.
     */
    public ExplorerItemClickListener(ParentRef parentRef, DialogHelper dialogHelper, ArrayList arrayList) {
        this.mode = 1;
        this.host = parentRef;
        this.target = dialogHelper;
        this.payload = arrayList;
    }

    /**
     * Arguments come in the order host, payload, target, which differs from the field order.
     */
    public ExplorerItemClickListener(Object host, Object payload, Object target, int mode) {
        this.mode = mode;
        this.host = host;
        this.payload = payload;
        this.target = target;
    }

    @Override
    public final void onItemClick(AdapterView adapterView, View view, int position, long itemId) {
        // mode picks the handler: 0 = file context menu, 1 = trailer list, otherwise form value selection
        switch (this.mode) {
            case 0:
                File_Explorer_Activity.ItemLongClickListener itemLongClickListener = (File_Explorer_Activity.ItemLongClickListener) this.host;
                File_Explorer_adapter.FileItem fileItem = (File_Explorer_adapter.FileItem) this.payload;
                DialogHelper dialogHelper = (DialogHelper) this.target;
                // Only the item keyed "delete" opens a YES/NO confirmation for the file in
                // payload; any other key just closes the menu.
                if ("delete".equals(((ItemListAdapter.ListItem) adapterView.getItemAtPosition(position)).key)) {
                    DialogHelper dialogHelper2 = new DialogHelper();
                    File_Explorer_Activity file_Explorer_Activity = itemLongClickListener.owner;
                    ClickListener clickListener = new ClickListener(itemLongClickListener, dialogHelper2, fileItem, 0);
                    dialogHelper2.showActivityDialog(file_Explorer_Activity, file_Explorer_Activity.getString(R.string.deleteFiles), 1, true, true, itemLongClickListener.owner.getString(R.string.btnYES_upperCase), itemLongClickListener.owner.getString(R.string.btnNO_upperCase), clickListener, null, null);
                }
                // The menu is closed in every case, including after the confirmation has been
                // opened on top of it.
                dialogHelper.dismiss();
                return;
            case 1:
                final ParentRef parentRef = (ParentRef) this.host;
                DialogHelper dialogHelper3 = (DialogHelper) this.target;
                final ArrayList arrayList = (ArrayList) this.payload;
                // The list dialog is dismissed before the connecting dialog is shown.
                dialogHelper3.dismiss();
                // A fresh cancelable dialog names the trailer at the tapped position, and the
                // connecting work runs on its own thread, so the UI thread is not blocked; the
                // task receives that dialog along with the list and position.
                final DialogHelper dialogHelper4 = new DialogHelper();
                dialogHelper4.showCancelableDialog(parentRef.fragment.getActivity(), parentRef.fragment.getString(R.string.connectingWithTrailer) + " " + ((ItemListAdapter.ListItem) arrayList.get(position)).label, false, parentRef.fragment.getString(R.string.btnCANCEL_upperCase), null, null);
                new Thread(new DeviceEventTask(parentRef, arrayList, position, dialogHelper4)).start();
                return;
            default:
                List list = (List) this.host;
                List list2 = (List) this.payload;
                FormElement formElement = (FormElement) this.target;
                String mediaDir = OrdersHelper.inMediaDir;
                // host supplies the value only when it is non-null and as long as payload. For
                // example, host ["1","2"], payload ["One","Two"] and position 1 give "2"; with a
                // null host, the result is "Two".
                formElement.stringId = (String) ((list == null || list.size() != list2.size()) ? list2.get(position) : list.get(position));
                return;
        }
    }
}
