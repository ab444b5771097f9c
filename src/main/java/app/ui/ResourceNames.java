/*
 * Static helpers that turn resource ids and the current call site into readable strings. The id
 * lookups mostly substitute a placeholder when a name can't be found, but getLayoutResourceName
 * lets a failed lookup throw.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;

import androidx.constraintlayout.motion.widget.MotionLayout;

@SuppressLint("LogConditional")
public final class ResourceNames {

    /**
     * An id of -1 skips the lookup and yields "UNKNOWN"; any lookup failure returns "?"
     * followed by the id instead of throwing.
     */
    public static String getResourceName(final Context context, final int id) {
        try {
            return id!=-1? context.getResources().getResourceEntryName(id) : "UNKNOWN";
        } catch (Exception ex) {
            return "?" + id;
        }
    }

    public static String getCallerLocation() {
        // Index 0 is this method and index 1 is its direct caller, so wrapping this call in
        // another helper would report that helper instead.
        final StackTraceElement stackTraceElement = new Throwable().getStackTrace()[1];//caller location
        final String FileName = stackTraceElement.getFileName();
        final int LineNumber = stackTraceElement.getLineNumber();
        final String MethodName = stackTraceElement.getMethodName();
        // The extra 18 covers the fixed characters (".(", ":", ") ", "()", 7 in all) plus up to 11
        // for a signed int line number. String.valueOf keeps a null name from throwing.
        final int capacity = String.valueOf(MethodName).length() + String.valueOf(FileName).length() + 18;
        //Build a string as: ".(SourceFileName.java:111) methodName()";
        return new StringBuilder(capacity).append(".(").append(FileName).append(":").append(LineNumber).append(") ")
                .append(MethodName).append("()").toString();
    }

    public static String getViewResourceName(final View view) {
        try {
            // An id of -1 or an unknown id makes getResourceEntryName throw, and the catch turns
            // that into "UNKNOWN".
            return view.getContext().getResources().getResourceEntryName(view.getId());
        } catch (Exception ex) {
            return "UNKNOWN";
        }
    }

    public static String getLayoutResourceName(final MotionLayout motionLayout, final int layoutId) {
        // This lookup is not wrapped in a try, so an unknown id other than -1 throws to the
        // caller.
        return layoutId!=-1? motionLayout.getContext().getResources().getResourceEntryName(layoutId) : "UNDEFINED";
    }

}
