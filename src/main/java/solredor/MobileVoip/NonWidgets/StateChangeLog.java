/*
 * Copies StateView's most recent state changes into a list while the CLock lock is held.
 */
package solredor.MobileVoip.NonWidgets;

import GarleLin.CLock;
import GarleLin.Overview.StateView;

import android.app.ListActivity;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Arrays;

public class StateChangeLog extends ListActivity {

	Handler handler = new Handler();

	private ArrayList<StateView.StateChange> changes;

	public ArrayList<StateView.StateChange> getStateChanges(int limit) {
		CLock.getInstance().myLock();
		try {
			StateView.StateChange stateChanges[] = StateView.instance
					.GetStateChanges(limit);
			// Arrays.asList returns a fixed-size view, so it is copied into a growable list, which
			// is kept in changes.
			changes = new ArrayList<StateView.StateChange>(Arrays.asList(stateChanges));
			return changes;
		} finally {
			// The lock is released in finally, even when GetStateChanges throws.
			CLock.getInstance().myUnlock();
		}
	}
}
