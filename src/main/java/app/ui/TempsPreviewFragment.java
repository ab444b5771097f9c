package app.ui;

import androidx.fragment.app.Fragment;

/**
 * Screen of the drawer id MENU_ID_TEMPS_PREVIEW (temperature preview). refreshMenu never adds this
 * entry and the code base holds no layout or data source for it, so the fragment has no content
 * view of its own.
 */
public final class TempsPreviewFragment extends Fragment {
}
