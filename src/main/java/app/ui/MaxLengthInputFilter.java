/*
 * Input filter for a whole-number field that accepts only edits leaving an integer from 0 to 100.
 * It rebuilds the text as it would look after the edit and returns null to accept or an empty
 * string to reject.
 */
package app.ui;

import android.text.InputFilter;
import android.text.Spanned;

public final class MaxLengthInputFilter implements InputFilter {
    public int maxLength;

    @Override // android.text.InputFilter
    public final CharSequence filter(CharSequence charSequence, int i, int i2, Spanned spanned, int i3, int i4) {
        try {
            String spanned2 = spanned.toString();
            // Once the existing text begins with "0", any typed characters are replaced by
            // nothing.
            if (spanned2.startsWith("0")) {
                return "";
            }
            // A maxLength of 0 disables the length check; the check uses the text before the edit.
            if (this.maxLength == 0 || spanned.length() <= this.maxLength) {
                String substring = spanned2.substring(0, i3);
                String substring2 = spanned2.substring(i4);
                String str = substring + substring2;
                // Cuts out the selected range, then inserts the new characters at its start. For
                // example, "5" with "0" typed at position 1 gives "50", which is accepted, while
                // "10" with "1" typed at the end gives "101", which is rejected.
                String str2 = str.substring(0, i3) + ((Object) charSequence) + str.substring(i3);
                "-".equalsIgnoreCase(str2);
                if (!(Integer.parseInt(str2) >= 0 && Integer.parseInt(str2) <= 100)) {
                    return "";
                }
                return null;
            }
            return "";
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return "";
        }
    }

    public MaxLengthInputFilter() {
    }
}
