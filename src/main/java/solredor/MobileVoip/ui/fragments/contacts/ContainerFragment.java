/*
 * Hosts one body fragment per tab and picks it from the ChannelType stored in its arguments: a
 * CallTabFragment, MessagesFragment or TopUpFragment placed in body_pane through the child
 * fragment manager, or none for other types. newInstance must supply the arguments, since
 * onCreateView reads the channel type from them to build or reuse the body. onPause and
 * onSaveInstanceState write the body's current types back. Options menu, visibility and back-press
 * events are forwarded to the body, and the fragment switches the body, detail, footer and
 * placeholder views on and off. Most forwarding methods do nothing, or only log, until
 * onCreateView has set bodyFragment.
 */
package solredor.MobileVoip.ui.fragments.contacts;

import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import solredor.MobileVoip.types.ChannelType;
import solredor.MobileVoip.types.ScreenType;
import solredor.MobileVoip.logging.Logger;
import solredor.MobileVoip.ui.fragments.tabcontrol.CallTabFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.TabBaseFragment;
import solredor.VoipStunt.R;
import shared.MobileVoip.EnrichmentCallback;

public class ContainerFragment extends TabBaseFragment {

    /**
     * Set in onCreateView by channel type and left null for any other type; handleBackPressed
     * replaces it with whatever sits in body_pane after a pop.
     */
    private TabBaseFragment bodyFragment = null;

    /**
     * Placeholder in the detail area, looked up in onCreateView; hidden when a detail is shown or
     * the main pane is hidden, and shown again after back on a message tab with an empty back
     * stack.
     */
    private View emptyDetailText = null;

    /**
     * Changed only by onVisibilityChanged while a body exists, and read by onCreateOptionsMenu; it
     * starts false, so no body menu items are added before the first visibility report.
     */
    private boolean visibleFlag = false;

    public ContainerFragment() {
        Logger.info("CONTAINER", "[" + getClass().getName() + "]Constructor Container Fragment > Id: " + getId());
    }

    /**
     * Initialize our instance with the values of the current context
     *
     * @param callType the type of tab this container holds
     * @return fragment with bundled parameters
     */
    public static final ContainerFragment newInstance(ChannelType callType, boolean suspendFlag) {
        Logger.info("CONTAINER", "ContainerFragment > newInstance Container type: " + callType.toString() + ", visible: " + suspendFlag);
        ContainerFragment myExtendedFragment = new ContainerFragment();

        // Bundle the parameters
        Bundle data = new Bundle(1);
        // Only the channel type goes into the arguments. "BodyFragmentType" is read back from them
        // in onCreate(Bundle) but is never put there by this factory.
        data.putSerializable("TabFragmentType", callType);
        // The lifecycle methods read these arguments back, and onPause writes to them, so this
        // bundle carries the channel type across recreation.
        myExtendedFragment.setArguments(data);

        return myExtendedFragment;
    }

    public static int getLayoutIds() {
        return R.layout.fragment_container;
    }

    /**
     * Function to handle controls layout state changes based on keyboard
     * visibility
     **/
    @Override
    public boolean handleKeyboardVisibility(boolean keyboardVisible) {
        // If the base class already handled the change, it returns true at once and the footer is
        // left alone.
        boolean foundResult = super.handleKeyboardVisibility(keyboardVisible);
        if (foundResult) return foundResult;

        // The root view is the default relayout target; it is swapped for the footer only when the
        // footer is being shown.
        View viewToBeUpdated = getView();

        if (viewToBeUpdated != null) {
            // The footer is hidden while the keyboard is visible and shown otherwise.
            // When it is shown, the relayout targets the footer instead of the whole root view.
            View footerLayout = getView()
                    .findViewById(R.id.footer_pane);
            if (keyboardVisible) {
                Logger.info("Footer", "Hiding footer");
                if (footerLayout != null) {
                    footerLayout.setVisibility(View.GONE);
                }
            } else {
                Logger.info("Footer", "Showing footer");
                if (footerLayout != null) {
                    footerLayout.setVisibility(View.VISIBLE);
                    viewToBeUpdated = footerLayout;
                }
            }
        }

        if (viewToBeUpdated != null) {
            // Request a relayout of the updated view shortly afterwards
            final View target = viewToBeUpdated;
            // Posting with a 1 ms delay runs the relayout on a later pass of the message loop,
            // after the visibility change above. getView() is non-null here because
            // viewToBeUpdated started from it.
            getView().postDelayed(new Runnable() {
                public void run() {
                    // View.isInLayout exists only from API 18, so older versions request a layout
                    // without checking whether a layout pass is running.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        if (!target.isInLayout()) {
                            target.requestLayout();
                        }
                    } else {
                        target.requestLayout();
                    }
                    target.invalidate();
                }
            }, 1);
        }

        // Reaching this point means the base class returned false, so the result is always false
        // here.
        return foundResult;
    }

    @Override
    protected void registerBroadcastReceivers(EnrichmentCallback registry) {
        // Only delegates; the container registers no receivers of its own.
        super.registerBroadcastReceivers(registry);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On restore the channel type is looked up first in the saved state, then in the
        // arguments, then set to Unknown. tabType is read from the arguments only when the saved
        // state has no channel type.
        if (savedInstanceState != null) {
            // This restored value is later overwritten by onCreateView(LayoutInflater, ...), which always
            // reads callType from the arguments again.
            callType = (ChannelType) savedInstanceState.getSerializable("TabFragmentType");
            if (callType == null) {
                Bundle arguments = getArguments();
                callType = (ChannelType) arguments.getSerializable("TabFragmentType");
                tabType = (ScreenType) arguments.getSerializable("BodyFragmentType");
            }

            if (callType == null) {
                callType = ChannelType.Unknown;
            }

            if (tabType == null) {
                tabType = ScreenType.Unknown;
            }
        }

        Logger.info("CONTAINER", "[" + getClass().getName() + "] >>>>>>>>  onResume() > Container type: " + callType + " Body Type: " + tabType);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        // Needed so the host calls the menu callbacks below, which pass work on to the body
        // fragment.
        setHasOptionsMenu(true);

        // Starts from Unknown so that missing arguments, or a missing key, yield an Unknown
        // container with no body.
        callType = ChannelType.Unknown;
        View rootView = inflater.inflate(getLayoutIds(), container, false);
        Bundle arguments = getArguments();
        if (arguments != null) {
            callType = (ChannelType) arguments.getSerializable("TabFragmentType");
        }

        if (callType == null) {
            callType = ChannelType.Unknown;
        }

        // The root view takes the channel's code as its id; onResume sets the same value again.
        rootView.setId(callType.getCode());

        Logger.info("CONTAINER", "[" + getClass().getName() + "]onCreateView >>> Container type: " + callType.toString());

        // Start: detail panes management
        final FragmentManager fragmentMgr = getChildFragmentManager();
        // The body lives in this fragment's own child tree, so a body restored after recreation is
        // found by its tag. The transaction is committed even when nothing was replaced, and a
        // commit runs asynchronously, so the body is attached after this method returns.
        final FragmentTransaction transaction = fragmentMgr
                .beginTransaction();

        emptyDetailText = rootView.findViewById(R.id.empty_detail_pane_text);
        // Example for Message: the lookup uses the MessagesFragment class name as tag. A restored
        // fragment is reused as is; otherwise a new one replaces the contents of body_pane under
        // that same tag, so the next lookup finds it. Every branch then copies tabType from the
        // body.
        switch (callType) {
            case Call: {
                bodyFragment = (TabBaseFragment) fragmentMgr
                        .findFragmentByTag(CallTabFragment.class.getName());
                if (bodyFragment == null) {
                    Logger.info("CONTAINER", "Creating Container Fragment (Creating new CallTabControlFragment)");
                    bodyFragment = new CallTabFragment();
                    transaction.replace(
                            R.id.body_pane, bodyFragment,
                            bodyFragment.getClass().getName());
                }
                tabType = bodyFragment.getTabType();
                break;
            }
            case Message: {
                bodyFragment = (TabBaseFragment) fragmentMgr
                        .findFragmentByTag(MessagesFragment.class.getName());
                if (bodyFragment == null || bodyFragment.getClass().getName() != MessagesFragment.class.getName()) {
                    Logger.info("CONTAINER", "Creating Container Fragment (Creating new MessagesFragment)");
                    bodyFragment = new MessagesFragment();
                    transaction.replace(
                            R.id.body_pane, bodyFragment,
                            bodyFragment.getClass().getName());
                }
                tabType = bodyFragment.getTabType();
                break;
            }
            case MobileTopUp:
                bodyFragment = (TabBaseFragment) fragmentMgr
                    .findFragmentByTag(TopUpFragment.class.getName());
                if (bodyFragment == null || bodyFragment.getClass().getName() != TopUpFragment.class.getName()) {
                    Logger.info("CONTAINER", "Creating Container Fragment (Creating new MobileTopUpFragment)");
                    bodyFragment = new TopUpFragment();
                    transaction.replace(
                            R.id.body_pane, bodyFragment,
                            bodyFragment.getClass().getName());
                }
                tabType = bodyFragment.getTabType();
                break;
            // No body for other channel types; later calls then log an error or skip their work.
            default:
                tabType = ScreenType.Unknown;
                bodyFragment = null;
                break;
        }

        // Commit the fragment change
        transaction.commit();

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Only a visible container with a body adds the body's menu items.
        if (visibleFlag && bodyFragment != null) {
            Logger.info("CONTAINER", "onCreateOptionsMenu (" + bodyFragment.getCallType().toString() + "), " + Boolean.toString(visibleFlag));
            bodyFragment.onCreateOptionsMenu(menu, inflater);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        // Only logs; preparation itself is left to the base class.
        if (bodyFragment != null) {
            Logger.info("CONTAINER", "onPrepareOptionsMenu (" + bodyFragment.getCallType().toString() + ")");
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The body's result is ignored and false is always returned.
        if (bodyFragment != null) {
            Logger.info("CONTAINER", "onOptionsItemSelected (" + bodyFragment.getCallType().toString() + ")");
            bodyFragment.onOptionsItemSelected(item);
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

        Bundle arguments = getArguments();
        if (arguments != null) {
            // This local shadows the callType field, which stays unchanged here.
            ChannelType callType = ChannelType.Unknown;
            callType = (ChannelType) arguments.getSerializable("TabFragmentType");
            if (callType == null) {
                callType = ChannelType.Unknown;
            }

            if (getView() != null) {
                // The id is applied again from the arguments, the same value onCreateView set.
                getView().setId(callType.getCode());
            }
        }

        if (bodyFragment != null) {
            Logger.info("CONTAINER", "[" + getClass().getName() + "] >>>>>>>>  onResume() > Container type: " + bodyFragment.getCallType().toString());
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (bodyFragment != null) {
            Logger.info("CONTAINER", "[" + getClass().getName() + "] >>>>>>>>  onPause() > Container type: " + bodyFragment.getCallType().toString());
            // The current channel and tab are written back into the arguments bundle. Unlike onSaveInstanceState(),
            // the tab type is stored under "SelectedTab", a key that onCreate(Bundle) does not read.
            Bundle storedData = getArguments();
            if (storedData != null) {
                // Keeps the arguments in step with the current body, so that onCreateView after
                // recreation picks the same channel.
                storedData.putSerializable("TabFragmentType", bodyFragment.getCallType());

                storedData.putSerializable(
                        "SelectedTab",
                        bodyFragment.getTabType());

            } else {
                Logger.error("CONTAINER", "[" + getClass().getName() + "] >  onPause() > No bundle available!!");
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Bundle for restoring all reference fragments this is the one where
        // the lastselected and visible callType index to store!

        super.onSaveInstanceState(outState);

        // Save the current tab selections for this call context
        if (bodyFragment != null) {
            // These keys match the ones read back in onCreate(Bundle) on restore.
            outState.putSerializable("TabFragmentType", bodyFragment.getCallType());
            outState.putSerializable("BodyFragmentType", bodyFragment.getTabType());
        }
    }

    public String getBodyFragmentTag() {
        // Empty string when there is no body.
        String selectedTabTag = "";
        if (bodyFragment != null) {
            Logger.info("CONTAINER", "getBodyFragmentTag (" + bodyFragment.getFragmentName() + ")");
            selectedTabTag = bodyFragment.getFragmentName();
        }

        return selectedTabTag;
    }

    /**
     * Change the detail fragment in the current display
     *
     * @param detailFragment the fragment to show as detail
     */
    public void setDetailFragment(Fragment detailFragment) {
        if (bodyFragment != null) {
            Logger.info("CONTAINER", "setDetailFragment (" + bodyFragment.getCallType().toString() + ")");

            if (detailFragment != null) {
                if (emptyDetailText != null) {
                    emptyDetailText.setVisibility(View.GONE);
                }
                // Only the Message channel passes the detail on. Call and MobileTopUp accept it
                // without showing anything, though the placeholder has already been hidden. A null
                // detail changes nothing.
                switch (bodyFragment.getCallType()) {
                    case Message:
                        // Relies on the Message channel's body being a MessagesFragment, as
                        // onCreateView creates it.
                        MessagesFragment messagesFragment = (MessagesFragment) bodyFragment;
                        messagesFragment.showDetails(detailFragment);
                        break;
                    case Call:
                        break;
                    case MobileTopUp:
                        break;
                    default:
                        Logger.debug("CONTAINER", " ******** setDetailFragment: Unsupported mTabFragmentType: " + bodyFragment.getClass().getName() + " ********, Should not be possible!");
                        break;
                }
            }

        } else {
            Logger.error("CONTAINER", "setDetailFragment could not be set, BodyFragment is NULL.");
        }
    }

    public boolean getVisibleFlag() {
        return visibleFlag;
    }

    @Override
    public void onVisibilityChanged(boolean isVisible) {
        if (bodyFragment != null) {
            // With no body the flag keeps its previous value.
            visibleFlag = isVisible;
            Logger.info("CONTAINER", "Refresh setVisibility (" + bodyFragment.getCallType().toString() + ")" + ", " + Boolean.toString(visibleFlag));
            if (isVisible) {
                // The body's keyboard handling is called only when the container becomes visible;
                // hiding it calls nothing.
                bodyFragment.hideKeyboard(isVisible);
            }
        } else {
            Logger.error("CONTAINER", "setVisibility could not be set, BodyFragment is NULL.");
        }
    }

    /**
     * Handles the back button by popping the child back stack
     *
     * @return True if the event has been consumed, False if not
     */
    @Override
    public boolean handleBackPressed() {
        Boolean backHandled = false;

        // Check for items in the backstack that should be removed first
        final FragmentManager fragmentMgr = getChildFragmentManager();
        // Pops one child entry synchronously, then reads the body back from body_pane because the
        // pop may have changed it. Any exception is logged and the event is reported as not
        // handled.
        if (fragmentMgr.getBackStackEntryCount() > 0) {
            try {
                fragmentMgr
                        .popBackStackImmediate();
                bodyFragment = (TabBaseFragment) fragmentMgr
                        .findFragmentById(R.id.body_pane);
                backHandled = true;
            } catch (Exception ex) {
                Logger.debug("CONTAINER", "onBackPressed() Failed -> error: " + ex.getMessage());
                backHandled = false;
            }
        }

        // A message body with an empty back stack shows the placeholder again; any other body, or
        // none, hides it.
        if (bodyFragment != null && bodyFragment.getTabType() == ScreenType.Message) {
            if (emptyDetailText != null && getChildFragmentManager().getBackStackEntryCount() == 0) {
                Drawable emptyTextImg = ContextCompat.getDrawable(getHostActivity(), R.drawable.ic_create_white_96dp);
                emptyTextImg.setColorFilter(ContextCompat.getColor(getHostActivity(), R.color.Watermark), PorterDuff.Mode.SRC_IN);

                emptyDetailText.setVisibility(View.VISIBLE);
            }

        } else {
            if (emptyDetailText != null) {
                emptyDetailText.setVisibility(View.GONE);
            }
        }

        Logger.info("CONTAINER", "[" + getClass().getName() + "] onBackPressed > done: " + backHandled);

        return backHandled;
    }

    /**
     * Function to hide the body pane layouts if we're in portrait mode
     */
    @Override
    public void hideMainPane() {
        // Panes are hidden only in portrait, where body and detail cannot share the screen; the
        // placeholder is hidden in any orientation.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && getView() != null) {

            View paneBody = getView().findViewById(R.id.body_pane);
            View centerOfLayout = getView().findViewById(R.id.center_of_layout);

            if (paneBody != null) {
                paneBody.setVisibility(View.GONE);
            }
            if (centerOfLayout != null) {
                centerOfLayout.setVisibility(View.GONE);
            }
        }
        if (emptyDetailText != null) {
            emptyDetailText.setVisibility(View.GONE);
        }
    }

    /**
     * Show the main pane
     */
    @Override
    public void showMainPane() {

        // Unlike hideMainPane there is no orientation check; this does nothing before the view
        // exists.
        if (getView() != null) {

            View paneBody = getView().findViewById(R.id.body_pane);
            View centerOfLayout = getView().findViewById(R.id.center_of_layout);

            if (paneBody != null) {
                paneBody.setVisibility(View.VISIBLE);
            }
            if (centerOfLayout != null) {
                centerOfLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Expects a View visibility constant (VISIBLE, INVISIBLE or GONE) and applies it to both the
     * center divider and the detail pane.
     */
    public void setDetailVisibility(int visibility) {
        View rootView = getView();
        if (rootView != null) {
            View centerOfLayout = rootView.findViewById(R.id.center_of_layout);
            FrameLayout detailLayout = (FrameLayout) rootView.findViewById(R.id.detail_pane);

            if (centerOfLayout != null) {
                centerOfLayout.setVisibility(visibility);
            }
            if (detailLayout != null) {
                detailLayout.setVisibility(visibility);
            }
        }
    }

    /**
     * handleKeyboardVisibility also changes this footer, so a later keyboard change can override
     * the value set here.
     */
    public void setFooterVisibility(int visibility) {
        View rootView = getView();
        if (rootView != null) {
            View footerLayout = rootView.findViewById(R.id.footer_pane);
            if (footerLayout != null) {
                footerLayout.setVisibility(visibility);
            }
        }
    }

}
