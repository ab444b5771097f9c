/*
 * Abstract CursorAdapter base that keeps a layout resource id and a LayoutInflater taken from the
 * given Context, for subclasses to inflate item views.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;

import androidx.cursoradapter.widget.CursorAdapter;

public abstract class BaseLayoutInflaterView extends CursorAdapter {

    public LayoutInflater layoutInflater;
    public int layoutResId;
    public int layoutResource;

    /**
     * Stores the layout resource id and obtains a LayoutInflater.
     */
    @Deprecated
    public BaseLayoutInflaterView(Context context, int resource){
        // Passing a null cursor means the adapter starts with no rows until a cursor is supplied.
        super(context, null);
        layoutResId = resource;
        // Both fields always hold the same resource id.
        layoutResource = resource;
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
}
