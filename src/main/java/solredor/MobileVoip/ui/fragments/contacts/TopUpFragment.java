package solredor.MobileVoip.ui.fragments.contacts;

import GarleLin.UserAccount.IUserAccount;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import solredor.MobileVoip.logging.Logger;
import solredor.MobileVoip.logging.Trace;
import solredor.MobileVoip.services.CrashReporter;
import solredor.MobileVoip.sms.AccountActions;
import solredor.MobileVoip.types.ChannelType;
import solredor.MobileVoip.types.ScreenType;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.fragments.tabcontrol.TabBaseFragment;
import solredor.VoipStunt.R;

import shared.MobileVoip.EnrichmentCallback;
import shared.MobileVoip.ReceiverRegistry;

/**
 * Fragment for handling the MobileTopUp feature. Via Web-browser component the fragment shows the response from VCCB.
 */
@SuppressLint("SetJavaScriptEnabled")
public class TopUpFragment extends TabBaseFragment implements AccountActions.ResponseHandler {
	/**
	 * Phone number for the optional prefilled phone number.
	 */
	private String phoneNumber = "";

	/**
	 * Reference for external calls.
	 */
	private int urlReference = -1;

	/**
	 * Web view for html pages from VCCB.
	 */
	private WebView webView = null;

	/**
	 * Timestamp of the last fetched url.
	 */
	private long lastUrlTime = 0;

	/**
	 * Web view client to prevent android default browser.
	 */
	private WebViewClient webViewClient = null;

	/**
	 * The text color, chosen from the app name.
	 */
	private String textColor = null;

	/**
	 * Bundle to save current stage of http operations.
	 */
	private Bundle savedState;

	/**
	 * Default Constructor - Topup Fragment.
	 */
	public TopUpFragment() {
		// Makes sure an arguments bundle always exists, so onPause can store the phone number and
		// last URL time in it without a null check failing.
		super();
		// set current tab type.
		this.callType = ChannelType.MobileTopUp;
		this.tabType = ScreenType.MobileTopUp;

		// check if the stored bundle is not available, create a new one.
		if (this.getArguments() == null) {
			this.setArguments(new Bundle());
		}
	}

	/**
	 * Native initialize of current fragment.
	 * 
	 * @param savedInstanceState
	 *            Actual {@link Bundle} state instance.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Chooses the text color for the generated HTML hints from the start of the R.string.hello
		// resource; any unmatched value falls back to white.
		super.onCreate(savedInstanceState);

		// Get default text color.
		if (getHostActivity().getString(R.string.hello).toLowerCase().startsWith("mobilevoip")) {
			textColor = "white";
		} else if (getHostActivity().getString(R.string.hello).toLowerCase().startsWith("mobicalls")) {
			textColor = "gray";
		} else {
			textColor = "white"; // Set default white
		}

		// get saved bundle state of previously saved index position.
		Bundle savedState = savedInstanceState;
		// Falls back to the arguments bundle, which onPause fills, so the state survives a view
		// rebuild without a saved instance state.
		if (savedState == null) {
			savedState = this.getArguments();
		}

		// If state is available, means this is NOT initial loading!
		if (savedState != null) {
			// recreate phone number
			String sPhoneNumber = savedState.getString("phonenumber");
			if (sPhoneNumber != null && !sPhoneNumber.isEmpty()) {
				phoneNumber = sPhoneNumber;
			}
			// Get last url time.
			lastUrlTime = savedState.getLong("LastUrlTime", 0);
		}
	}

	/**
	 * Overwrites native initialisation. Process to download the URL for mobile top up.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Preload the AsyncTask class.
		try {
			// Loads AsyncTask ahead of use; any failure is ignored.
			Class.forName("android.os.AsyncTask");
		} catch (Throwable ignore) {
			// Ignored.
		}

		// Protect
		GarleLin.CLock.getInstance().myLock();

		// get the fragment layout interface.
		int view = TopUpFragment.getLayoutIds();

		// inflate the fragment layout.
		View finalView = inflater.inflate(view, container, false);

		// get web view component for html url load.
		webView = ((WebView) finalView.findViewById(R.id.WebView));
		// JavaScript is enabled and software layering is forced again after every page load, while
		// the background stays transparent so the fragment's own background shows through.
		webView.setWebChromeClient(new WebChromeClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setBackgroundColor(0x00000000); // set transparent background
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
		}

		// add web view client to prevent android default browser.
		webViewClient = new WebViewClient() {
			@Override
			public void onPageFinished(WebView webView, String url) {
				super.onPageFinished(webView, url);
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
					webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
				}
			}
		};
		webView.setWebViewClient(webViewClient);

		// Check if we've saved instance for us:
		if (savedInstanceState != null) {
			// restore the instance
			webView.restoreState(savedInstanceState);
		}

		// -------------------------------------------------------------------
		// Prequesites #1: We are logged on
		// -------------------------------------------------------------------
		try {
			// do this only if we are logged on
			if (getApp().userAccountHandler.getUserState() == GarleLin.UserAccount.IUserAccount.UserState.LoggedOn) {

				// A restored WebView (non-null URL) is not fetched again. Only a new view (null
				// URL) starts a top-up URL request, whose reference is kept so onPause can cancel
				// it.
				Logger.info("FRAGMENT", "[" + getClass().getName() + "] > GetMobileTopUpUrl()");

				// Check if the internal web view is not empty
				if (webView.getUrl() != null) {
					if (webView.getUrl().isEmpty() && textColor != null && !textColor.isEmpty()) {
						String data = "<html><body>";
						data += "<font color='" + textColor + "'>"
								+ getResources().getString(R.string.layoutMobileTopUp_Message);
						data += "</font></body></html>";

						// set data
						webView.loadData(data, "text/html", null);
					}
				} else {
					// request the url for the mobile top up.
					urlReference = getApp().userAccountHandler.requestTopUpUrl(this, phoneNumber);
				}
			} else {
				// When logged off, shows a hint asking the user to log on instead of requesting a
				// URL.
				if (textColor != null && !textColor.isEmpty()) {
					// set hint than the user must log in
					String data = "<html><body>";
					data += "<font color='" + textColor + "'>"
							+ getResources().getString(R.string.layoutMobileTopUp_MessageLogOn);
					data += "</font></body></html>";

					// set data
					webView.loadData(data, "text/html", null);
				}
			}
		} finally {
			// Unlock
			GarleLin.CLock.getInstance().myUnlock();
		}

		// return the created gui interface.
		return finalView;
	}

	/**
	 * Overwrite the onResume for fragment activation.
	 */
	@Override
	public void onResume() {
		// Call overwrite method from ancestor:
		super.onResume();

		// Resume triggers a visible refresh, which is throttled, and reports container index 8.
		hideKeyboard(true);
		indexListener.onDetailVisibilityChanged(View.GONE, (TabBaseFragment) this.getParentFragment()); // call current container fragment
	}

	/**
	 * Overwrites native pause event.
	 */
	@Override
	public void onPause() {
		super.onPause();

		// Protect
		GarleLin.CLock.getInstance().myLock();
		// A pending URL request is cancelled on pause and the reference reset to -1, so the
		// fragment can issue a new request and a late answer is not tied to it.
		Trace.enter();
		try {
			// cancel the request
			if (urlReference != -1) {
				CrashReporter.log(getClass().getName() + ".onPause() > CancelGetUrl() -> use UrlReferences: "
						+ urlReference);
				getApp().userAccountHandler.cancelTopUpUrl(urlReference);
				urlReference = -1;
			}
		} finally {
			// Unlock
			Trace.exit();
			GarleLin.CLock.getInstance().myUnlock();
		}

		// set settings to previous saved bundle
		Bundle bundle = getArguments();
		// Stores the phone number and last URL time in the arguments so onCreate can restore them.
		if (bundle != null) {
			// save phone number and LastUrlTime in bundle
			bundle.putString("phonenumber", phoneNumber);
			bundle.putLong("LastUrlTime", lastUrlTime);
		}

		// save current web state -> bundle
		savedState = new Bundle();
		webView.saveState(savedState);
	}

	/**
	 * URL was reached.
	 */
	@Override
	public void onMessage(final String url) {
		// Runs under the shared lock. lastUrlTime uses System.nanoTime, which is valid only for
		// differences within one process, and starts the 30-second throttle.
		Logger.info("FRAGMENT", "[" + getClass().getName() + "] >>>>>>>>  " + "IGetUrlSuccess() <<<<<<<<<<"
				+ " " + url);

		// Protect
		GarleLin.CLock.getInstance().myLock();
		Trace.enter();
		try {
			// reset reference
			urlReference = -1;

			// Set current execution time for prevent spamming.
			lastUrlTime = System.nanoTime();

			// start on ui thread
			MainActivity.instance.runOnUiThread(new Runnable() {
				// Reloads only when the URL differs from the current one, ignoring case, so a
				// repeated answer does not restart the page.
				@Override
				public void run() {
					// get current url
					Logger.info("FRAGMENT",
							"[" + getClass().getName() + "] > IGetUrlSuccess() : " + "old: " + webView.getUrl()
									+ ", " + "new: " + url);

					// if current url is null (begin) or current url doesn't equal (spamming)
					if (webView.getUrl() == null || !webView.getUrl().equalsIgnoreCase(url)) {
						// load the url in the web view
						webView.loadUrl(url);
					}
				}
			});
		} finally {
			// Unlock
            Trace.exit();
			GarleLin.CLock.getInstance().myUnlock();
		}
	}

	/**
	 * Dismiss handler.
	 */
	@Override
	public void onDismissed() {
		// On failure the throttle time is reset to 0, so the next visible refresh may retry at
		// once.
		Logger.info("FRAGMENT", "[" + getClass().getName() + "] >>>>>>>>  " + "IGetUrlFailed() <<<<<<<<<<");

		// Protect
        GarleLin.CLock.getInstance().myLock();
        Trace.enter();
		try {
			// reset reference
			urlReference = -1;

			// Reset current execution time because the function was not execute!
			lastUrlTime = 0;

			// The error page is shown only while the main activity instance exists.
			if (MainActivity.instance != null) {
				// start on ui thread
				MainActivity.instance.runOnUiThread(new Runnable() {
					final MainActivity activity = (MainActivity) MainActivity.instance;

					@Override
					public void run() {
						String data = "<html><body>";
						data += "<font color='red'>" + activity.getResources().getString(R.string.VCCBError_default);
						data += "</font></body></html>";

						// set data
						webView.loadData(data, "text/html", null);
					}
				});
			}
		} finally {
			// Unlock
            Trace.exit();
			GarleLin.CLock.getInstance().myUnlock();
		}
	}

	/**
	 * Get layout id for top up fragment.
	 * 
	 * @return resource ID of layout.
	 */
	public static int getLayoutIds() {
		// Shared by the fragment and any caller that needs the same layout resource.
		return R.layout.fragment_mobiletopup;
	}

	/**
	 * Overwrite of hideKeyboard() for current event on tab view.
	 */
	@Override
	public void hideKeyboard(boolean isVisible) {
		// Acts only when the top-up tab is the active one. A new request needs all of these:
		// logged on, no request pending (urlReference == -1), and more than 3E10 ns (30 s) since
		// the last success. Example: a success at t, then a refresh at t+20 s, gives no request.
		Logger.info("FRAGMENT", "[" + getClass().getName() + "] " + "Refresh MobileTopUp" + " -> visible: "
				+ isVisible + ", currentTab: " + getHostActivity().getTabEvent());

		// check current active tab to call proper page only when it's appropriate.
		if (getHostActivity().getTabEvent() != ChannelType.MobileTopUp) {
			Logger.info("FRAGMENT", "[" + getClass().getName() + "] " + "Refresh MobileTopUp"
					+ " -> Update NOT nescessary!! (1)");
		} else {
			// do this only if we are allowed to
			if (getApp() != null) {
				// fire a new get url only when visible;
				// we make sure that the minimum time between two url getting is 30 seconds
				if (isVisible && textColor != null && !textColor.isEmpty()) {
					// User is logged on -> get new url.
					if (getApp().userAccountHandler.getUserState() == IUserAccount.UserState.LoggedOn
							&& urlReference == -1 && System.nanoTime() - lastUrlTime > 3E10) // 30 seconds
					{
						// set hint that the url is loading
						String data2 = "<html><body>";
						data2 += "<font color='" + textColor + "'>"
								+ getResources().getString(R.string.layoutMobileTopUp_Message);
						data2 += "</font></body></html>";
						webView.loadData(data2, "text/html", null);

						// and call get url
						urlReference = getApp().userAccountHandler.requestTopUpUrl(this, phoneNumber);
					} else if (getApp().userAccountHandler.getUserState() != IUserAccount.UserState.LoggedOn) {
						// set hint than than the user must log in
						String data = "<html><body>";
						data += "<font color='" + textColor + "'>"
								+ getResources().getString(R.string.layoutMobileTopUp_MessageLogOn);
						data += "</font></body></html>";
						webView.loadData(data, "text/html", null);
					} else {
						Logger.info("FRAGMENT", "[" + getClass().getName() + "] " + "Refresh MobileTopUp"
								+ " -> Update NOT nescessary!! (2)");
					}
				}
			}

			super.hideKeyboard(isVisible);
		}
	}

	/**
	 * Overwrites the ancestor method for additional broadcast receivers.
	 */
	@Override
	protected void registerBroadcastReceivers(final EnrichmentCallback registry) {
		// Two receivers are registered here; the base class receivers are added after them.
		Logger.warn("FRAGMENT", "[MobileTopUpFragment] - " + "registerBroadcastReceivers: "
				+ "Register receivers");

		// Register phone number change event.
		registry.register("solredor.MobileVoip.BroadcastId.TOPUP_PHONENUMBER", new ReceiverRegistry.IntentHandler() {
			@Override
			public void onIntent(Intent theIntent) {
				// get phonenumnber from intent broadcast
				String phoneNumber = theIntent
						.getStringExtra("solredor.MobileVoip.Value.VALUE_TOPUP_PHONENUMBER");

				// A new, non-empty number clears the throttle and refreshes at once, so the page
				// follows the number chosen elsewhere.
				Logger.info("FRAGMENT",
						"[" + getClass().getName() + "] > receive(): " + phoneNumber);

				// set phone number only if it changed
				if (phoneNumber != null && !phoneNumber.isEmpty() && !phoneNumber.equals(TopUpFragment.this.phoneNumber)) {
					// set phone number
					TopUpFragment.this.phoneNumber = phoneNumber;

					// reset last time of load url
					lastUrlTime = 0;

					// handle new phone number
					hideKeyboard(true);
				}
			}
		});

		// Register user state change event.
		registry.register("solredor.MobileVoip.BroadCastId.CURRENT_USER_STATE_CHANGED", new ReceiverRegistry.IntentHandler() {
			// A change in login state clears the throttle and refreshes under the shared lock,
			// switching between the log-on hint and the top-up page.
			@Override
			public void onIntent(Intent theIntent) {
				// Protect
				GarleLin.CLock.getInstance().myLock();
				try {
					Logger.info("FRAGMENT",
							"[" + getClass().getName() + "] > receive(): Userstate changed");

					// reset last time of load url
					lastUrlTime = 0;

					// Update current view after account state change.
					hideKeyboard(true);
				} finally {
					// Unlock
					GarleLin.CLock.getInstance().myUnlock();
				}
			}
		});

		// Keeps the ancestor's receivers registered as well.
		super.registerBroadcastReceivers(registry);
	}

	/**
	 * Overwrite the onAttach().
	 * 
	 * @param activity
	 *            The {@link Context} of the activity.
	 */
	@Override
	public void onAttach(Context activity) {
		// Call ancestor method.
		super.onAttach(activity);

		// This makes sure that the host activity has implemented the callback interface. If not, it throws an
		// exception.
		if (!(activity instanceof IndexListener)) {
			// The host must implement IndexListener because onResume reports the tab index through
			// it.
			throw new ClassCastException(activity.toString() + " must implement " + getClass().getName()
					+ ".OnContainerItemChangedListener");
		}
		indexListener = (IndexListener) activity;
	}

	/**
	 * Overwrite the onDetach().
	 */
	@Override
	public void onDetach() {
		// Call ancestor method.
		super.onDetach();
		// Cleared on detach so no callback keeps the old activity reachable.
		indexListener = null;
	}

	/**
	 * Implemented for propper handling of tabs within Detail view.
	 * 
	 * @param outState
	 *            Actual {@link Bundle} state instance.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Call super
		super.onSaveInstanceState(outState);

		// recreate phone number
		outState.putString("phonenumber", phoneNumber);

		// recreate last url time
		outState.putLong("LastUrlTime", lastUrlTime);

		// save current web state -> bundle
		if (webView != null) {
			// Saves the phone number, throttle time and WebView history in the same bundle;
			// onCreateView restores the WebView from it.
			webView.saveState(outState);
		}
	}

}
