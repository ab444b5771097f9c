/*
 * Returns a TextClassifier for a TextView. It uses the public classifier field first, then the
 * TextClassificationManager from the view's context, then TextClassifier.NO_OP.
 */
package app.ui;

import android.view.textclassifier.TextClassificationManager;
import android.view.textclassifier.TextClassifier;
import android.widget.TextView;

import java.util.Objects;

public final class TextClassifierHolder {

    public TextClassifier classifier;

    public TextView textView;

    public TextClassifierHolder(TextView textView) {
        // A null view fails here with NullPointerException, so getClassifier can rely on it.
        Objects.requireNonNull(textView);
        this.textView = textView;
    }

    public final TextClassifier getClassifier() {
        TextClassifier classifier = this.classifier;
        if (classifier == null) {
            TextClassificationManager tcm = textView.getContext()
                .getSystemService(TextClassificationManager.class);
            if (tcm != null) {
                // The system classifier is returned without being stored, so each later call
                // queries the service again. The NO_OP fallback is also kept only in the local
                // variable.
                return tcm.getTextClassifier();
            } else {
                classifier = TextClassifier.NO_OP;
            }
        }
        return classifier;
    }
}
