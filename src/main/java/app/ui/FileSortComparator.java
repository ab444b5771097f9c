/*
 * Orders file-explorer data: one instance sorts FileItem entries by type and then by name, and the
 * other sorts Recipient objects by ascending timestamp, chosen by the order field set in the
 * constructor.
 */
package app.ui;

import java.util.Comparator;

import pl.renrovel.jatrax_kt_mobile.activities.File_Explorer_Activity;
import pl.renrovel.jatrax_kt_mobile.adapters.File_Explorer_adapter;

/**
 * Raw comparator shared by two orders: order 0 expects FileItem arguments and any other order
 * expects Recipient, so mixing them throws ClassCastException.
 */
public final class FileSortComparator implements Comparator {
    /**
     * Shared instances for the two orders; any order value other than 0 behaves like TIME_ORDER.
     */
    public static final FileSortComparator NAME_ORDER = new FileSortComparator(0);
    public static final FileSortComparator TIME_ORDER = new FileSortComparator(1);
    public final int order;

    public FileSortComparator(int i) {
        this.order = i;
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        switch (this.order) {
            case 0:
                // Directories before files, otherwise case-insensitive by name; the back entry compares equal to everything
                File_Explorer_adapter.FileItem fileItem = (File_Explorer_adapter.FileItem) obj;
                File_Explorer_adapter.FileItem fileItem2 = (File_Explorer_adapter.FileItem) obj2;
                final int i = File_Explorer_Activity.wakeUpFlagKey;
                final File_Explorer_adapter.fileType filetype = fileItem.type;
                final File_Explorer_adapter.fileType tfile = File_Explorer_adapter.fileType.tFile;
                final File_Explorer_adapter.fileType tback = File_Explorer_adapter.fileType.tBack;
                // If either side is the back entry, this block is skipped and the case returns 0
                // below.
                if (filetype != tback && fileItem2.type != tback) {
                    if (filetype == File_Explorer_adapter.fileType.tDir && fileItem2.type == File_Explorer_adapter.fileType.tDir) {
                        return fileItem.name.toLowerCase().compareTo(fileItem2.name.toLowerCase());
                    }
                    // A mixed pair, e.g. directory "Docs" against file "a.txt", gives -1 so the
                    // directory sorts first regardless of name.
                    if (filetype == File_Explorer_adapter.fileType.tDir && fileItem2.type == tfile) {
                        return -1;
                    }
                    if (fileItem.type == tfile && fileItem2.type == File_Explorer_adapter.fileType.tDir) {
                        return 1;
                    }
                    // Reached for two files, or for any type pair not matched above.
                    return fileItem.name.toLowerCase().compareTo(fileItem2.name.toLowerCase());
                }
                return 0;
            default:
                Recipient resource = (Recipient) obj;
                // Long.compare gives the sign of the difference without subtracting, so earlier
                // timestamps come first and large values cannot overflow.
                int i2 = Long.compare(resource.getTimestamp(), ((Recipient) obj2).getTimestamp());
                return i2;
        }
    }
}
