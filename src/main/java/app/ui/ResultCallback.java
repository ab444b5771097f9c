/*
 * Single-method callback that receives one result of generic type O.
 */
package app.ui;

import android.annotation.SuppressLint;

public interface ResultCallback<O> {
    void accept(@SuppressLint("UnknownNullness") O result);
}
