package app.ui;

import android.os.Build;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;
import pl.renrovel.atrax_kt_mobile.R;

public final class TransitionGroups {
    /**
     * From API 21 the view decides. Before that, a true tag, a background, or a non-null result
     * from ViewCompat.getTransitionName makes it a group.
     */
    public static boolean isTransitionGroup(ViewGroup viewGroup) {
        int n = Build.VERSION.SDK_INT;
        int n2 = 21;
        if (n >= n2) {
            return viewGroup.isTransitionGroup();
        }
        Boolean tag = (Boolean) viewGroup.getTag(R.id.tag_transition_group);
        return tag != null && tag || viewGroup.getBackground() != null
                || ViewCompat.getTransitionName(viewGroup) != null;
    }
}
