package solredor.MobileVoip.ui.fragments.contacts;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import solredor.MobileVoip.logging.Logger;
import solredor.MobileVoip.sms.SmsThreadLoader.Conversation2;
import solredor.MobileVoip.sms.SmsStorage.SmsMessage2;
import solredor.MobileVoip.types.ChannelType;
import solredor.MobileVoip.types.ScreenType;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.fragments.details.ComposeMessageFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.TabBaseFragment;
import solredor.VoipStunt.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

import shared.MobileVoip.EnrichmentCallback;
import shared.MobileVoip.ReceiverRegistry;

/**
 * Fragment listing the SMS conversations.
 */
public class MessagesFragment extends TabBaseFragment {
	/**
	 * Layout ListView of SMS history.
	 */
	private ListView historyList = null;

	/**
	 * Layout Button for new message.
	 */
	private Button newMessageButton = null;

	/**
	 * Layout Test view if no record available.
	 */
	private View emptyView = null;

	/**
	 * List of SMS history.
	 */
	private ArrayList<Conversation2> conversations = null;

	/**
	 * Default Constructor - Messages Fragment.
	 */
	public MessagesFragment() {
		// Sets the channel and screen type this tab reports to the shared tab base class; no
		// conversations are loaded until the tab is resumed or a broadcast arrives.
		super();
		// Set current tab type.
		this.callType = ChannelType.Message;
		this.tabType = ScreenType.Message;
		// no conversations loaded yet.
		this.conversations = null;
	}

	/**
	 * Initialize GUI Interface.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Builds the list, wires clicks, context menu and the new-message button. In landscape it
		// also opens an empty compose pane when the detail pane holds no fragment yet.
		Logger.info("VIEW", "Creating Messages Fragment");
		// get the fragment layout interface.
		int view = MessagesFragment.getLayoutIds();

		// inflate the fragment layout.
		View finalView = inflater.inflate(view, container, false);

		// Get the view for the "no history" text.
		emptyView = finalView.findViewById(R.id.empty_conversation_list);

		// find the history list.
		historyList = (ListView) finalView.findViewById(R.id.ListViewHistory);

		// set click listener to open the selected conversation.
		historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Check if the list is available and valid.
				if (conversations != null && conversations.size() > position) {
					// Get message thread.
					Conversation2 thread = conversations.get(position);

					// create bundle to define calling detail fragment options
					Bundle bundle = new Bundle();
					// A list row opens compose prefilled with the number of the thread's latest
					// record and the contact name. The size check keeps a position from an
					// outdated list from throwing.
					bundle.putBoolean("new", true);
					bundle.putString("number", thread
							.getLatestMessage().phoneNumber.getRaw());
					bundle.putString("name", thread.getDisplayName());
					// call current container fragment
					navigationListener.onNavigate(bundle, MessagesFragment.this, new ComposeMessageFragment(),
							ContainerFragment.class, true);
				}
			}
		});

		// Create ContextMenu on click of item.
		historyList.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			/**
			 * Create context menu for history list item.
			 */
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				// Get selected message thread.
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

				// Check if we have a valid SMS collection.
				if (conversations != null && conversations.size() > 0) {
					// get the SMS element on selected position.
					final Conversation2 thread = conversations.get(info.position);

					// Add Menu to delete conversation.
					menu.add(0, 1, 1, R.string.context_menu_remove_conversation)
							.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
								@Override
								public boolean onMenuItemClick(MenuItem item) {
									// The thread is captured when the menu is built, so removal
									// targets the row that was long-pressed even if the list is
									// replaced before the item is tapped.
									getApp().contactsSync.deleteSms(thread.getLatestMessage().phoneNumber);
									return true;
								}
							});
				}
			}
		});

		// find the new message button.
		newMessageButton = (Button) finalView.findViewById(R.id.imageButtonNewMessage);

		// set click listener to create new SMS message. (Will be redirected to
		// new compose SMS fragment).
		newMessageButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// create bundle to define calling detail fragment options
				Bundle bundle = new Bundle();
				// Opens an empty compose fragment, then counts one click under the Messages
				// analytics category.
				bundle.putBoolean("new", true);
				// call current container fragment
				navigationListener.onNavigate(bundle, MessagesFragment.this, new ComposeMessageFragment(),
						ContainerFragment.class, true);

				// add event for GoogleAnalytics.
				analyticsService
                        .sendEvent(getHostActivity().getResources()
                                .getString(R.string.AnalyticsCategories_Messages),
                                getHostActivity().getResources().getString(R.string.AnalyticsEventAction_NewMessage),
                                getHostActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                                (long) 1);
			}
		});

		// Check the current orientation for right function call.
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// In landscape the compose view lives in the detail pane; it is only filled here when
			// that pane is empty, so an open conversation is not replaced on recreation.
			Fragment fragment = this.getParentFragment().getChildFragmentManager().findFragmentById(R.id.detail_pane);
			if (fragment == null) {
				// create bundle to define calling detail fragment options
				Bundle bundle = new Bundle();
				bundle.putBoolean("new", true);
				// call current container fragment
				navigationListener.onNavigate(bundle, MessagesFragment.this, new ComposeMessageFragment(),
						ContainerFragment.class, true);
			}
		}

		// return the created gui interface.
		return finalView;
	}

	/**
	 * Get the resource id of xml layout for Messages view.
	 * 
	 * @return int: R.layout.fragment_messages
	 */
	public static int getLayoutIds() {
		// Shared by the fragment and any caller that needs the same layout resource.
		return R.layout.fragment_messages;
	}

	/**
	 * Shows the compose SMS fragment with the arguments of the given fragment.
	 */
	public void showDetails(Fragment fragment) {
		// Reuses the arguments bundle of the given fragment, so the compose view opens with
		// whatever that fragment was started with.
		Bundle arguments = fragment.getArguments();
		navigationListener.onNavigate(arguments, MessagesFragment.this, new ComposeMessageFragment(),
				ContainerFragment.class, true);
	}

	/**
	 * Overwrites the ancestor method for additional broadcast receivers. Look
	 * for any available SMS conversation and update fragment view.
	 */
	@Override
	protected void registerBroadcastReceivers(final EnrichmentCallback registry) {
		// When the loader announces that messages are loaded, either asks for RECEIVE_SMS (Android
		// 6.0 and later, when denied) or shows the already loaded threads. Request code 5 must
		// match the one used in loadConversations so the host routes the result back here through
		// pendingPermissionFragment.
		registry.register("solredor.MobileVoip.BroadCastId.SMS_LOADED", new ReceiverRegistry.IntentHandler() {
			@Override
			public void onIntent(Intent theIntent) {
				BaseActivity mainActivity = getHostActivity();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && mainActivity != null
						&& ActivityCompat.checkSelfPermission(mainActivity, Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_DENIED) {
					// PERMISSION -> Android Version >= 6.0
					// We've not been granted the RECEIVE_SMS permission */
					Logger.debug("PERMISSION",
							"[" + getClass().getName() + "] receive() <BROADCASTID_SMS_LOADED> -> We've not been granted the RECEIVE_SMS permission -> requestPermissions()");

					// Request the RECEIVE_SMS permission.
					mainActivity.pendingPermissionFragment = MessagesFragment.this;
					ActivityCompat.requestPermissions(mainActivity,
							new String[] { Manifest.permission.RECEIVE_SMS }, 5);
				} else {

					// Load all SMS conversations.
					conversations = getApp().contactsSync.getSmsThreads();
					// Fill GUI list view with all sms for display.
					if (conversations != null) {
						fillView(conversations);
					}

				}
			}
		});
	}

	/**
	 * Refreshes the page when it becomes visible.
	 */
	@Override
	public void hideKeyboard(boolean isVisible) {
		// Called on visibility change; only a visible tab reloads and may prompt for permission. A
		// hidden tab does nothing, not even the base class call.
		Logger.info("FRAGMENT", "[" + getClass().getName() + "] " + "refreshPage() -> Check Messages Permission"
				+ " -> visible: " + isVisible);
		if (isVisible) {
			loadConversations(true);
			if (conversations != null && historyList != null) {
				fillView(conversations);
			}
			super.hideKeyboard(isVisible);
		}
	}

	/**
	 * Overwrite the ancestor onResume for list view activation.
	 */
	@Override
	public void onResume() {
		// Call overwrite method from ancestor:
		super.onResume();

		// Load conversations only when the message tab is active.
		if (getHostActivity().getTabEvent() != ChannelType.Message) {
			// When another tab is active, nothing is loaded, but the container index is still
			// reported as 0 so the host keeps the message tab's slot in sync.
			Logger.info("FRAGMENT", "[" + getClass().getName() + "] " + "onResume() -> Refresh Message"
					+ " -> Update NOT nescessary!! (1)");
			indexListener.onDetailVisibilityChanged(View.VISIBLE, (TabBaseFragment) this.getParentFragment()); // call current container fragment
		} else {
			// Loads without prompting (false), so resuming never opens a permission dialog;
			// prompting happens only through hideKeyboard(true). If nothing was loaded, the empty
			// text is shown instead of a list.
			Logger.info("FRAGMENT", "[" + getClass().getName() + "] " + "onResume() -> getSmsConversations()");

			// Load all SMS from database.
			loadConversations(false);

			// Fill GUI list view with all sms for display.
			if (conversations != null) {
				fillView(conversations);
			} else if (emptyView != null) {
				// If no conversation was available, display proper message.
				emptyView.setVisibility(View.VISIBLE);
			}
			indexListener.onDetailVisibilityChanged(View.VISIBLE, (TabBaseFragment) this.getParentFragment()); // call current container fragment
		}
	}

	/**
	 * Load all conversations.
	 */
	private void loadConversations(boolean checkPermission) {
		// Check if the permissions are granted or not.
		boolean permissionsGranted = true;

		// Get current activity.
		BaseActivity mainActivity = getHostActivity();

		// Check if the new Android permissions shall be checked.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// On Android 6.0 and later a denied RECEIVE_SMS leaves conversations unchanged. The
			// fragment is still recorded as pending on the host so a later grant can reach it,
			// even when no request is sent.
			if (mainActivity != null
					&& ActivityCompat.checkSelfPermission(mainActivity, Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_DENIED) {
				// PERMISSION -> Android Version >= 6.0
				// We've not been granted the RECEIVE_SMS permission */
				Logger.debug("PERMISSION", "[" + getClass().getName()
						+ "] refreshPage() -> We've not been granted the RECEIVE_SMS permission -> requestPermissions()");

				// Request the RECEIVE_SMS permission if asked to.
				mainActivity.pendingPermissionFragment = MessagesFragment.this;
				// Request code 5 is shared with the SMS_LOADED handler.
				if (checkPermission) {
					ActivityCompat.requestPermissions(mainActivity, new String[] { Manifest.permission.RECEIVE_SMS },
							5);
				}

				// Permissions are not granted!
				permissionsGranted = false;
			}
		}

		// Check if we've all permissions granted.
		if (permissionsGranted) {

			// Only assigns the field; the caller decides whether and how to display it.
			if (getApp() != null) {
				Logger.info("FRAGMENT",
						"[" + getClass().getName() + "] " + "refreshPage() -> call getSmsConversations()");

				// Load all SMS from database.
				conversations = getApp().contactsSync.loadSmsConversations();
			}
		}
	}

	/**
	 * Fill view with data.
	 * 
	 * @param smsElementList
	 *            ArrayList of {@link Conversation2}s - this are the conversations which shall be filled into the GUI element for display.
	 */
	private void fillView(ArrayList<Conversation2> smsElementList) {
		// A null list is treated like an empty one: the adapter reports 0 rows and the empty text
		// is shown. A new adapter is built on every call rather than updating the old one.
		Logger.info("FRAGMENT", "[" + getClass().getName() + "] " + "fillView()"
				+ " -> Refresh List" + " -> smsElementList: " + (smsElementList != null ? smsElementList.size() : 0));

		// Generate new list.
		final MessageListAdapter adapter = new MessageListAdapter(getActivity(), R.layout.listview_row_history_messages,
				smsElementList);
		historyList.setAdapter(adapter);

		// Load data into view ->
		if ((smsElementList != null ? smsElementList.size() : 0) > 0) {
			if (emptyView != null)
				emptyView.setVisibility(View.GONE);
		} else {
			if (emptyView != null)
				emptyView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Get SMS history list.
	 */
	public void loadSmsHistory() {

		// PERMISSION -> Android Version >= 6.0
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getHostActivity() != null
				&& ActivityCompat.checkSelfPermission(getHostActivity(), Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_DENIED) {
			// We've not been granted the RECEIVE_SMS permission */
			Logger.debug("PERMISSION",
					"[" + getClass().getName() + "] getSmsHistory() -> We've not been granted the RECEIVE_SMS permission");
		} else {

			// Without RECEIVE_SMS on Android 6.0 and later this only logs; it never requests the
			// permission.
			if (getApp() != null) {
				// get all records.
				conversations = getApp().contactsSync.loadSmsConversations();

				// Fill view - if records are available.
				if (conversations != null) {
					fillView(conversations);
				}
			}
		}
	}

	/**
	 * onBackPressed() - only handled in portrait orientation.
	 * 
	 * @return True if fragment detail (redirected) fragment page needs to be close, false if nothing is to do.
	 */
	@Override
	public boolean handleBackPressed() {
		// In portrait, Back first pops the child back stack when it holds entries and reports the
		// press as handled. Any exception while popping is logged and Back is left unhandled.
		Boolean result = false;
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			try {
				if (this.getChildFragmentManager().getBackStackEntryCount() > 0) {
					this.getChildFragmentManager().popBackStack();
					result = true;
				}
			} catch (Exception e) {
				Logger.debug("MESSAGE", "onBackPressed() Failed -> error: " + e.getMessage());
			}
		}
		return result;
	}

	/**
	 * Overwrite the onAttach().
	 * 
	 * @param activity
	 *            The caller of the method.
	 */
	@Override
	public void onAttach(Context activity) {
		// The host must implement both listener interfaces; attaching to any other host fails at
		// once with ClassCastException instead of later with a null listener.
		super.onAttach(activity);
		// This makes sure that the host activity has implemented the callback
		// interface. If not, it throws an exception.
		if (!(activity instanceof NavigationListener)) {
			throw new ClassCastException(activity.toString() + " must implement " + getClass().getName()
					+ ".OnItemSelectedListener");
		}
		navigationListener = (NavigationListener) activity;

		if (!(activity instanceof IndexListener)) {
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
		// Listeners are cleared on detach so no callback keeps the old activity reachable.
		super.onDetach();
		navigationListener = null;
		indexListener = null;
	}

	/**
	 * Reusable hide main container - for small device only.
	 */
	@Override
	public void hideMainPane() {
		// Only portrait hides the list pane, because in landscape list and detail are shown side
		// by side.
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && this.getView() != null) {
			View view = this.getView().findViewById(R.id.main_pane);
			if (view != null) {
				view.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Reusable show main container.
	 */
	@Override
	public void showMainPane() {
		// Unlike hiding, showing applies in every orientation.
		if (this.getView() != null) {
			// Get the host pane from the layout and make it visible.
			View view = this.getView().findViewById(R.id.main_pane);
			if (view != null) {
				view.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Extends base arrayAdapter for customized UI view.
	 */
	public class MessageListAdapter extends ArrayAdapter {
		/**
		 * Internal List of Elements to display.
		 */
		private List<Conversation2> conversations;

		/**
		 * Control detail - n,umber or name of contact.
		 */
		private TextView contactView;

		/**
		 * Control detail - Preview message.
		 */
		private TextView previewView;

		/**
		 * Control detail - Date of SMS.
		 */
		private TextView dateView;

		/**
		 * Layout ID to render within this adapter.
		 */
		private int rowLayoutId;

		/**
		 * Constructor for adapter.
		 * 
		 * @param context
		 *            Current application Context.
		 * @param layoutResourceId
		 *            Resource ID of gui to display.
		 * @param _conversations
		 *            List of Message element. All items should contain most latest SMS.
		 */
		public MessageListAdapter(Context context, int layoutResourceId, List<Conversation2> _conversations) {
			// Keeps its own reference to the list so getCount and getItem tolerate a null list,
			// which the base ArrayAdapter does not handle.
			super(context, layoutResourceId, _conversations);

			// Set internal variables.
			rowLayoutId = layoutResourceId;
			conversations = _conversations;
		}

		@Override
		public int getCount() {
			return conversations == null ? 0 : conversations.size();
		}

		/**
		 * Returns an item from the list.
		 * 
		 * @param position
		 *            Colleciton index position.
		 * @return Returns message {@link Conversation2} or null.
		 */
		public Conversation2 getConversation(int position) {
			return conversations == null ? null : conversations.get(position);
		}

		@Override
		public Object getItem(int pos) {
			return getConversation(pos);
		}

		/**
		 * Overwrites native view control of each details in list
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Create/get view row.
			View view = convertView;
			// Rows are recycled: convertView is inflated only once and then refilled for each
			// position.
			if (view == null) {
				// Use the default inflation.
				view = getLayoutInflater((Bundle) null).inflate(rowLayoutId, parent, false);
			}

			// based on the position, get back the Message object which holds
			// the most actual message
			Conversation2 thread = getConversation(position);

			if (thread != null) {
				contactView = (TextView) view.findViewById(R.id.history_sms_row_textview_contact);
				previewView = (TextView) view.findViewById(R.id.history_sms_row_textview_preview);
				dateView = (TextView) view.findViewById(R.id.history_sms_row_textview_date);

				// Get the record containing the most actual SMS.
				final SmsMessage2 sms = thread.getLatestMessage();

				contactView.setText(thread.getDisplayName());
				// Each row shows the contact name, the date of the latest record in medium format
				// for the default locale, and that record's body.
				dateView.setText(DateFormat.getDateInstance(DateFormat.MEDIUM).format(sms.date));
				previewView.setText(sms.body);
			}

			// return view of current cursor element
			return view;
		}
	}
}
