package app.ui;

import android.os.Build;
import android.view.ViewGroup;

public final class TransitionGroups {
    /**
     * From API 21 the view decides. Before that, a true tag, a background, or a non-null result
     * from UnhandledKeyEvents.getTransition makes it a group.
     */
    public static boolean isTransitionGroup(ViewGroup viewGroup) {
        int n = Build.VERSION.SDK_INT;
        int n2 = 21;
        if (n >= n2) {
            return viewGroup.isTransitionGroup();
        }
        Boolean tag = (Boolean) viewGroup.getTag(ResourceIds.tag_transition_group);
        return tag != null && tag || viewGroup.getBackground() != null
                || UnhandledKeyEvents.getTransition(viewGroup) != null;
    }
}
