/*
 * Shows MediaStore rows from a cursor as square thumbnails in a RecyclerView, loading each image
 * with Glide from its file path. When selection mode is off, a tap turns the row's file into a
 * FileProvider content URI and passes it to the listener. When it is on, a tap adds or removes the
 * row in a selection that maps each _ID to its path. A long press on a selectable item turns
 * selection mode on. The adapter's cursor position is shared state that the click, toggle and bind
 * code each move before reading.
 */
package app.ui;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.File;

import pl.renrovel.atrax_kt_mobile.R;

public final class GalleryAdapter extends RecyclerView.Adapter {
    public final Context context;
    /**
     * Assigned from outside the adapter; while it is null the adapter reports zero items.
     */
    public Cursor  cursor;
    /**
     * Keyed by the MediaStore _ID, with the file path as the value, so the selection outlives
     * recycled views and rebinding.
     */
    public final SparseArray<String> selectedPaths;
    /**
     * Set to true only by a long press in this class.
     */
    public boolean selectionActive;
    // -1 means the number of selected items is not limited
    public final int selectionLimit;
    public final SignatureClickListener listener;
    public final boolean selectable;
    public final int thumbnailSize;

    public final class AboutFragment
            extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener {

        public final ImageView rootView;
        public final FrameLayout selectionView;

        public AboutFragment(View view) {
            super(view);
            rootView = view.findViewById(R.id.mediastoreImageView);
            selectionView = view.findViewById(R.id.mediastoreSelection);
            ViewGroup.LayoutParams layoutParams = rootView.getLayoutParams();
            // Both the image and the overlay get the same layout params object, so each cell is a
            // thumbnailSize by thumbnailSize square.
            layoutParams.width = layoutParams.height = thumbnailSize;
            rootView.setLayoutParams(layoutParams);
            selectionView.setLayoutParams(layoutParams);
            view.findViewById(R.id.mediastoreCardView).setOnClickListener(this);
            view.findViewById(R.id.mediastoreCardView).setOnLongClickListener(this);
        }

        @Override
        public final void onClick(View v) {
            Uri uri = null;
            // If selection mode is on but items are not selectable, neither branch builds a URI,
            // and the listener receives null.
            if (selectionActive && selectable) {
                toggleSelection(this, getAdapterPosition());
            } else {
                if (!selectionActive) {
                    int column = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
                    cursor.moveToPosition(getAdapterPosition());
                    String string =  cursor.getString(column);
                    // The authority is the package name plus ".provider", so a FileProvider must
                    // be declared under that name or getUriForFile fails.
                    String s = context.getPackageName() + ".provider";
                    uri = FileProvider.getUriForFile(context, s, new File(string));
                }
            }
            // The listener is called on every tap, and the URI is null whenever selection mode is
            // on.
            listener.onImageSelected(uri, selectionActive, getAdapterPosition());
        }

        @Override
        public final boolean onLongClick(View v) {
            if (selectable) {
                if (selectionActive) {
                    return true;
                } else {
                    // The flag is set before toggling, so the listener already sees selection mode
                    // as active.
                    selectionActive = true;
                    toggleSelection(this, getAdapterPosition());
                    listener.onImageSelected( null, selectionActive, getAdapterPosition());
                }
            }

            // Returning true consumes the long press, so no ordinary click follows it.
            return true;
        }
    }

    @Override
    public final int getItemCount() {
        return cursor == null ? 0 : cursor.getCount();
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new AboutFragment(
                LayoutInflater.from(parent.getContext()).inflate(R.layout.gallery_thumbnail, parent, false));
    }


    // Adds or removes the item at the given position from the selection and updates its overlay
    public final void toggleSelection(AboutFragment fragment, int position) {
        // The cursor must be moved to the row before reading its _ID and path, because it is
        // shared with binding.
        cursor.moveToPosition(position);
        int idIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns._ID);
        int id = cursor.getInt(idIndex);
        // A key index of zero or more means the _ID is already selected.
        if (selectedPaths.indexOfKey(id) >= 0) {
            selectedPaths.remove(id);

            // A null holder updates only the selection, with no overlay to change.
            if (fragment == null) {
                return;
            }

            fragment.selectionView.setVisibility(View.GONE);
        } else {
            // The limit applies only when adding: with a limit of 3 and three items selected, a
            // fourth tap is ignored, but removals still work.
            if (selectionLimit != -1 && selectedPaths.size() >= selectionLimit) {
                return;
            }

            selectedPaths.put(id, cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA)));

            if (fragment == null) {
                return;
            }

            fragment.selectionView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int pathIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
        cursor.moveToPosition(position);
        String path = cursor.getString(pathIndex);
        int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Files.FileColumns._ID));

        // Glide gets a plain file URI built from the path, while taps hand the listener a
        // FileProvider URI instead.
        Uri uri = Uri.parse("file://" + path);
        Glide.with(context).load(uri).centerCrop().crossFade().diskCacheStrategy(DiskCacheStrategy.RESULT).into(((AboutFragment) holder).rootView);
        if (selectable) {
            // Rebinding takes the overlay state from selectedPaths, so a recycled holder shows its
            // new row's selection.
            if (selectedPaths.indexOfKey(id) >= 0) {
                ((AboutFragment) holder).selectionView.setVisibility(View.VISIBLE);
            } else {
                ((AboutFragment) holder).selectionView.setVisibility(View.GONE);
            }
        }
    }

    public GalleryAdapter(Context context, int thumbnailSize, int selectionLimit, boolean selectionModeEnabled) {
        this.context = context;
        this.thumbnailSize = thumbnailSize;
        // The context must implement SignatureClickListener, or this cast throws
        // ClassCastException.
        this.listener = (SignatureClickListener) context;
        selectedPaths = new SparseArray<>();
        this.selectionLimit = selectionLimit;
        selectable = selectionModeEnabled;
    }

    public interface SignatureClickListener {
        void onImageSelected(Uri uri, boolean selectionModeEnabled, int position);
    }

}
