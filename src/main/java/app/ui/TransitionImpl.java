/*
 * Base for transition adapters that handle transitions as untyped objects: subclasses supply the
 * abstract operations, and the concrete helpers here work on views directly. The helpers collect
 * named descendants as targets, strip and save transition names, hand shared-element names from
 * one view set to another and restore them before the next draw, and compute a view's on-screen
 * bounds through its ancestors.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.core.view.OneShotPreDrawListener;
import androidx.core.view.ViewCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@SuppressLint(value={"UnknownNullness"})
public abstract class TransitionImpl {
    public static boolean isNullOrEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }

    // Adds view, then its named descendants in breadth-first order, unless view is already listed.
    // Expansion starts at the old size, so only views added in this call are walked. If view has
    // no transition name, nothing is added and the loop never runs, so its named children are
    // skipped too.
    public static void collectTargetViews(List<View> list, View view) {
        int size = list.size();
        int found = 0;
        for (int i = 0; i < size; ++i) {
            if (list.get(i) == view) {
                found = 1;
                break;
            }
        }
        if (found != 0) {
            return;
        }
        if (ViewCompat.getTransitionName(view) != null) {
            list.add(view);
        }
        int index = size;
        while (index < list.size()) {
            View view2 = list.get(index);
            if (view2 instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup)view2;
                int childCount = viewGroup.getChildCount();
                for (int i = 0; i < childCount; ++i) {
                    View view3 = viewGroup.getChildAt(i);
                    int listed = 0;
                    // only the views present before this call are checked for duplicates
                    for (int j = 0; j < size; ++j) {
                        if (list.get(j) != view3) continue;
                        listed = 1;
                        break;
                    }
                    if (listed != 0 || ViewCompat.getTransitionName(view3) == null) continue;
                    list.add(view3);
                }
            }
            ++index;
        }
    }

    public abstract void mergeTransitions(Object transition, Object enterTransition, ArrayList<View> enteringViews, Object exitTransition, ArrayList<View> exitingViews, Object sharedTransition, ArrayList<View> sharedViews);

    public abstract void addSharedTargets(Object transition, View view, ArrayList<View> views);

    public abstract void addTransitionTargets(Object transition, View view, ArrayList<View> views);

    public abstract void beginDelayedTransition(ViewGroup sceneRoot, Object transition);

    public abstract boolean canHandleTransition(Object transition);

    // Returns the names in list order, with null for unnamed views, and clears each view's name,
    // so the result lines up by index for restoring later.
    public final ArrayList<String> captureTransitionNames(ArrayList<View> arrayList) {
        ArrayList<String> arrayList2 = new ArrayList<String>();
        int size = arrayList.size();
        int i = 0;
        while (i < size) {
            View view = arrayList.get(i);
            arrayList2.add(ViewCompat.getTransitionName(view));
            ViewCompat.setTransitionName(view, null);
            ++i;
        }
        return arrayList2;
    }

    public abstract Object combineTransitionSets(Object first, Object second, Object third);

    public abstract Object copyTransition(Object transition);

    public abstract void hideTransitionTargets(Object transition, ArrayList<View> views);

    public abstract Object mergeTransitionSets(Object first, Object second, Object third);

    public abstract void replaceTransitionTargets(Object transition, ArrayList<View> oldTargets, ArrayList<View> newTargets);

    // By default the callback runs at once on the calling thread.
    public void runTransitionCallback(Object transition, Runnable runnable) {
        runnable.run();
    }

    public abstract void setEpicenterRect(Object transition, Rect rect);

    public abstract void setEpicenterView(Object transition, View view);

    public abstract void setTargetView(Object transition, View view);

    // For each of the first size views of arrayList (size comes from arrayList2, so arrayList must
    // be at least that long), a non-null name is cleared, mapped through map, and given to the
    // arrayList2 view whose entry in names equals the mapped value. Every such name needs an entry
    // in map. The restorer then puts names back on arrayList2 and the saved names back on
    // arrayList once, just before view next draws.
    public final void swapSharedElementNames(View view, ArrayList<View> arrayList, ArrayList<View> arrayList2, ArrayList<String> names, Map<String, String> map) {
        int size = arrayList2.size();
        ArrayList arrayList3 = new ArrayList();
        for (int i = 0; i < size; ++i) {
            View view2 = arrayList.get(i);
            String string = ViewCompat.getTransitionName(view2);
            arrayList3.add(string);
            if (string == null) continue;
            ViewCompat.setTransitionName(view2, null);
            String mapped = map.get(string);
            for (int j = 0; j < size; ++j) {
                if (!mapped.equals(names.get(j))) continue;
                ViewCompat.setTransitionName(arrayList2.get(j), string);
                break;
            }
        }
        OneShotPreDrawListener.add(view, new SharedNameRestorer(size, arrayList2, names, arrayList, arrayList3));
    }

    public abstract Object wrapTransition(Object transition);

    // Leaves rect unchanged for a detached view. The view's own bounds are passed through its
    // matrix and moved by its left and top. Each ancestor then subtracts its scroll and applies
    // its matrix and position, and the root's screen location is added last. Example: a 100x50
    // view at (10, 20) in a plain root located at screen (0, 60) gives rect (10, 80, 110, 130).
    public final void getViewRectOnScreen(View view, Rect rect) {
        if (!view.isAttachedToWindow()) {
            return;
        }
        RectF rectF = new RectF();
        rectF.set(0.0f, 0.0f, view.getWidth(), view.getHeight());
        view.getMatrix().mapRect(rectF);
        rectF.offset(view.getLeft(), view.getTop());
        ViewParent parent = view.getParent();
        while (parent instanceof View) {
            View view2 = (View)parent;
            rectF.offset(- view2.getScrollX(), - view2.getScrollY());
            view2.getMatrix().mapRect(rectF);
            rectF.offset(view2.getLeft(), view2.getTop());
            parent = view2.getParent();
        }
        int[] location = new int[2];
        view.getRootView().getLocationOnScreen(location);
        rectF.offset(location[0], location[1]);
        rect.set(Math.round(rectF.left), Math.round(rectF.top), Math.round(rectF.right), Math.round(rectF.bottom));
    }
}
