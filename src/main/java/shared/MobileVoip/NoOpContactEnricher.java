package shared.MobileVoip;

import android.content.Context;

/*
 * Contact enricher used when contact enrichment is switched off: every call does nothing.
 */
public class NoOpContactEnricher extends ContactEnricher2 {
	@Override
	public void requestUpdate() {
	}

	@Override
	public void attach(Context context) {
	}

	@Override
	public void cancel() {
	}

	@Override
	public void block() {
	}

	@Override
	public void unblock() {
	}
}
