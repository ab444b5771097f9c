/*
 * Hosts a child WaitForConnectionFragment, tagged "sygic", inside the embeddedMapContainer view of
 * the inflated fragment_map layout. Because the instance is retained, its child fragment manager
 * can still hold that child when the view is rebuilt. onViewCreated therefore reuses the child if
 * the tag is found and only creates a new one otherwise. This avoids a second copy stacking in the
 * container.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import pl.renrovel.atrax_kt_mobile.R;

public class MapFragment extends NightModeFragment {

	@Override
	public final void onViewCreated(View view, Bundle bundle) {
		WaitForConnectionFragment findSygicFragment = findSygicFragment();
		androidx.fragment.app.FragmentManager childFragmentManager = getChildFragmentManager();
		androidx.fragment.app.FragmentTransaction transaction = childFragmentManager.beginTransaction();
		// On the first view creation the tag lookup returns null, so a new child is added under
		// "sygic". On later view creations the stored child is reattached instead.
		if (findSygicFragment == null) {
			transaction.add(R.id.embeddedMapContainer, new WaitForConnectionFragment(), "sygic");
		} else {
			// attaches the existing fragment again
			transaction.attach(findSygicFragment);
		}
		transaction.commit();
	}

	public final WaitForConnectionFragment findSygicFragment() {
		// findFragmentByTag returns null when nothing has the tag. The cast would throw if a
		// fragment of another type were registered under "sygic".
		return (WaitForConnectionFragment) getChildFragmentManager().findFragmentByTag("sygic");
	}

	@Override
	public final void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setRetainInstance(true);
	}

	@Override
	public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
		super.onCreateView(layoutInflater, viewGroup, bundle);
		return layoutInflater.inflate(R.layout.fragment_map, viewGroup, false);
	}

	public static final int fragmentIndex = 0;
}
