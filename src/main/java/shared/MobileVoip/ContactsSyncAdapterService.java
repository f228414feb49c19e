/*
 * Exposes a contacts sync adapter to the Android sync framework. onBind returns the binder of one
 * lazily created SyncAdapterImpl, and its onPerformSync forwards each sync request, with the
 * context, account, extras, authority, provider and SyncResult, to the static performSync.
 */
package shared.MobileVoip;

import android.accounts.Account;
import android.accounts.OperationCanceledException;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.IBinder;

public class ContactsSyncAdapterService extends Service {
	/**
	 * Static, so every instance of this service hands out the same adapter and its single binder.
	 */
	private static SyncAdapterImpl syncAdapter = null;

	private static void performSync(Context context, Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncRes)
			throws OperationCanceledException {
	}


	private static class SyncAdapterImpl extends AbstractThreadedSyncAdapter {
		private Context mContext;

		public SyncAdapterImpl(Context context) {
			// Passing true asks the framework to auto-initialize, so an account whose syncable
			// state is unknown is marked syncable.
			super(context, true);
			mContext = context;
		}

		@Override
		public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncRes) {
			try {
				// An OperationCanceledException thrown by performSync is caught below and ends
				// this sync run without further action.
				ContactsSyncAdapterService.performSync(mContext, account, extras, authority, provider, syncRes);
			} catch (OperationCanceledException e) {
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Unlike the authenticator service, no intent action is checked; every bind receives the
		// sync adapter binder.
		IBinder ret = null;
		ret = getSyncAdapter().getSyncAdapterBinder();
		return ret;
	}

	private SyncAdapterImpl getSyncAdapter() {
		if (syncAdapter == null)
			syncAdapter = new SyncAdapterImpl(this);
		return syncAdapter;
	}
}
