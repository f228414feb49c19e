/*
 * Exposes an account authenticator to the Android account manager. onBind hands out the binder of
 * one lazily created AuthenticatorImpl, but only when the bind intent carries the authenticator
 * action; any other bind gets null. Each authenticator callback only writes a log line and returns
 * null, so nothing about accounts or tokens is produced here.
 */
package shared.MobileVoip;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import solredor.MobileVoip.logging.Logger;

public class AccountAuthenticatorService extends Service {
	/**
	 * Static, so one authenticator is shared by all instances of this service; it keeps the
	 * context of whichever service instance first created it.
	 */
	private static AuthenticatorImpl authenticator = null;

	@Override
	public IBinder onBind(Intent intent) {
		// The action is compared on the intent itself, so the intent must carry an action; binds
		// for any other action receive no interface.
		if (intent.getAction().equals(android.accounts.AccountManager.ACTION_AUTHENTICATOR_INTENT))
			return getAuthenticator().getIBinder();
		else
			return null;
	}

	/**
	 * Creates the authenticator on the first call and returns the same object on every later call.
	 */
	private AuthenticatorImpl getAuthenticator() {
		if (authenticator == null)
			authenticator = new AuthenticatorImpl(this);
		return authenticator;
	}

	/**
	 * A static nested class holds no hidden reference to the service; the context reaches the
	 * superclass only through the constructor.
	 */
	private static class AuthenticatorImpl extends AbstractAccountAuthenticator {
		public AuthenticatorImpl(Context context) {
			super(context);
		}

		/**
		 * Like every override below, this logs a fixed tag and a message, then returns null
		 * without using its arguments.
		 */
		@Override
		public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) {
			Logger.info("AccountAuthenticatorService", "confirmCredentials");
			return null;
		}

		@Override
		public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
			Logger.info("AccountAuthenticatorService", "confirmCredentials");
			return null;
		}

		@Override
		public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
			Logger.info("AccountAuthenticatorService", "editProperties");
			return null;
		}

		@Override
		public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
			Logger.info("AccountAuthenticatorService", "getAuthToken");
			return null;
		}

		@Override
		public String getAuthTokenLabel(String authTokenType) {
			Logger.info("AccountAuthenticatorService", "getAuthTokenLabel");
			return null;
		}

		@Override
		public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
			Logger.info("AccountAuthenticatorService", "hasFeatures: " + features);
			return null;
		}

		@Override
		public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
			Logger.info("AccountAuthenticatorService", "updateCredentials");
			return null;
		}
	}
}
