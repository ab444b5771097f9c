/*
 * Strips every space character from text typed or pasted into a field. It returns null when there
 * is nothing to remove, and it reuses one buffer across calls.
 */
package app.ui;

import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;

/**
 * An {@link InputFilter} that removes spaces from the input string.
 */
public final class NoSpaceInputFilter implements InputFilter {
    public final StringBuilder buffer = new StringBuilder();

    @Override
    public final CharSequence filter(CharSequence source, int start, int end, Spanned spanned, int offset, int endOffset) {
        boolean noSpaces = true;
        // The buffer field is shared between calls, so it is cleared here, and the result returned
        // may be that same buffer.
        buffer.setLength(0);
        for (int i = start; i < end; i++) {
            // isSpaceChar matches Unicode space separators such as the no-break space, but not tab
            // or newline.
            if(!Character.isSpaceChar(source.charAt(i)))
                buffer.append(source.charAt(i));
            else
                noSpaces = false;
        }
        // Null tells the framework to accept the source unchanged, so typing "ab" passes through
        // untouched.
        if (noSpaces)
            return null;

        if (source instanceof Spanned) {
            SpannableString spannableString = new SpannableString(buffer);
            TextUtils.copySpansFrom((Spanned) source, start, buffer.length(), null, spannableString, 0);
            return spannableString;
        } else
            return buffer;
    }
}
