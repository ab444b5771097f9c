/*
 * Backs a list of file-explorer rows, where each FileItem supplies the name, details text, icon,
 * type and selection flag shown in one row. getView inflates a row or reuses a recycled one,
 * keeping its child views in a ViewHolder stored as the view tag. Callers assign the items list
 * after construction; until then the adapter reports zero rows. The two listeners given to the
 * constructor are attached to each inflated row. The item type decides which of the checkbox,
 * preview button, second image and details text appear.
 */
package pl.renrovel.jatrax_kt_mobile.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatCheckBox;


import java.util.List;

import pl.renrovel.atrax_kt_mobile.R;
import androidx.core.content.ContextCompat;

public final class File_Explorer_adapter extends BaseAdapter {
    public static final class ViewHolder {
        public ImageView secondImage;
        public TextView detailsText;
        public View rootView;
        public ImageView image;
        public TextView nameText;
        public AppCompatButton previewButton;
        public AppCompatCheckBox checkBox;
    }

    public static final class FileItem {
        /**
         * getView only reads this flag, to check the row's box and to highlight selected files;
         * nothing in the adapter sets it.
         */
        public boolean selected;
        public File_Explorer_adapter.fileType type;
        public int iconResId;
        public String name;
        public String path;
        public String details;

        public FileItem(File_Explorer_adapter.fileType type, int iconResId, String name, String path) {
            this.type = type;
            this.iconResId = iconResId;
            this.name = name;
            this.path = path;
            // Starts empty, so a new item gives detailsText a non-null string until the caller
            // fills it in.
            this.details = "";
        }


    }


    public final Context context;
    public List<FileItem> items;
    /**
     * When true, file rows show neither a checkbox nor the selection highlight, though the preview
     * button still appears.
     */
    public final boolean hideCheckBoxes;
    public final CompoundButton.OnCheckedChangeListener checkedChangeListener;
    public final View.OnClickListener previewClickListener;
    public final int selectionColor;


    public File_Explorer_adapter(Context ctx, boolean bPreviewMode, android.widget.CompoundButton.OnCheckedChangeListener chboxChangeListener, View.OnClickListener PreviewClickListener) {
        context = ctx;
        items = null;
        hideCheckBoxes=bPreviewMode;
        checkedChangeListener = chboxChangeListener;
        previewClickListener = PreviewClickListener;
        // Resolve selection highlight once per adapter instance (cached for all rows)
        this.selectionColor = ContextCompat.getColor(ctx, R.color.listViewSelection);


    }


    public enum fileType {
        tCameraApp,
        tGallery,
        tDrive,
        tFile,
        tDir,
        tBack
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns null only when no list is assigned; with a list, an out-of-range index makes
        // List.get throw.
        return items == null ? null : items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is just the position, so it changes whenever the list is reordered.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        final ViewHolder holder;
        // --- Recycling: reuse existing View and ViewHolder when available ---
        if (view == null) {
            // Inflate row layout once
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.file_explorer_item, parent, false);

            // Create holder and cache child views to avoid repeated findViewById calls
            holder = new ViewHolder();
            holder.rootView = view.findViewById(R.id.rootView);
            holder.image = view.findViewById(R.id.image);
            holder.nameText = view.findViewById(R.id.name);
            holder.detailsText = view.findViewById(R.id.details);
            holder.checkBox = view.findViewById(R.id.checkBox);
            holder.secondImage = view.findViewById(R.id.image2);
            holder.previewButton = view.findViewById(R.id.previewButton);

            // Listeners are attached only when a row is inflated, and recycled rows keep them. The
            // checkbox tag therefore carries the current position, so the shared listener can tell
            // which row fired.
            holder.previewButton.setOnClickListener(previewClickListener);
            holder.checkBox.setOnCheckedChangeListener(checkedChangeListener);

            view.setTag(holder); // Store holder in view tag for later retrieval
        } else {
            // Reuse existing view's holder to avoid findViewById calls
            holder = (ViewHolder) view.getTag();
        }

        // --- Binding: bind item data to views ---
        // Determine current selection using authoritative list backing
        final boolean isSelectedThis = items.get(position).selected;
        // This is the same object as items.get(position). Dereferencing items here is valid
        // because getCount reports no rows while items is null.
        final FileItem item = (FileItem) getItem(position);

        // Set text and icon for current row
        holder.nameText.setText(item.name);
        holder.detailsText.setText(item.details);
        holder.image.setImageResource(item.iconResId);

        // Bind checkbox state and position tag
        holder.checkBox.setTag(position);
        // The position tag is set first, so if setChecked fires the change listener on a recycled
        // row, the listener reads this row's position.
        holder.checkBox.setChecked(isSelectedThis);

        // Reset preview button and background before type-specific adjustments
        holder.previewButton.setVisibility(View.GONE);
        // Recycled rows may still show a previous row's highlight, so each bind clears it before
        // the switch decides whether to set it again.
        holder.rootView.setBackgroundColor(Color.TRANSPARENT);
        boolean hideDetails = false;

        // For example, a tFile item with selected true and hideCheckBoxes false shows the preview
        // button, a visible checked box, the selection color and its details. A tBack row hides
        // the checkbox, second image and details.
        switch (item.type) {
            case tDrive:
                holder.secondImage.setVisibility(View.VISIBLE);
                holder.checkBox.setVisibility(View.GONE);
                break;
            case tFile:
                holder.secondImage.setVisibility(View.GONE);
                holder.previewButton.setVisibility(View.VISIBLE);
                if (hideCheckBoxes) {
                    holder.checkBox.setVisibility(View.GONE);
                } else {
                    // Show checkbox and cached selection color in one place
                    holder.checkBox.setVisibility(View.VISIBLE);
                    if (isSelectedThis) {
                        holder.rootView.setBackgroundColor(selectionColor);
                    }
                }
                break;
            case tBack:
                holder.secondImage.setVisibility(View.GONE);
                holder.checkBox.setVisibility(View.GONE);
                hideDetails = true;
                break;
            case tDir:
            case tCameraApp:
            case tGallery:
            // tDir, tCameraApp, tGallery and any other type share this branch, which shows the
            // second image and no checkbox.
            default:
                // show the secondary image only, without details
                holder.secondImage.setVisibility(View.VISIBLE);
                holder.checkBox.setVisibility(View.GONE);
                hideDetails = true;
                break;
        }

        // Details end up visible only for tDrive and tFile rows.
        holder.detailsText.setVisibility(hideDetails ? View.GONE : View.VISIBLE);
        return view;
    }

}
