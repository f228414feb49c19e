/*
 * Keeps one shared controller that binds to a tab fragment's dialer, contacts and history image
 * buttons. It marks the button for the fragment's tab type as selected and tints it, and sends
 * taps to the nearest CallTabFragment ancestor as a showScreen call. The fragment and button
 * fields are shared across binds, so each bindFragment replaces what the previous one set.
 * bindFragment must run after the fragment's view exists, because the buttons are looked up in
 * that view.
 */
package solredor.MobileVoip.ui.widgets;

import android.graphics.PorterDuff;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageButton;

import solredor.MobileVoip.logging.Logger;
import solredor.MobileVoip.types.ScreenType;
import solredor.MobileVoip.ui.fragments.tabcontrol.CallTabFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.TabBaseFragment;
import solredor.VoipStunt.R;

public class TabBarController {

    private static TabBarController instance = null;

    private ImageButton dialerButton = null;
    private ImageButton contactsButton = null;
    private ImageButton historyButton = null;

    private TabBaseFragment tabFragment = null;

    /**
     * Instances come only from getInstance, which creates one lazily and without locking.
     */
    private TabBarController(){

    }

    public static TabBarController getInstance(){
        if (instance == null){
            instance = new TabBarController();
        }
        return instance;
    }

    /**
     * A null fragment leaves the old buttons in place. They get fresh listeners and are not
     * re-highlighted, because updateSelection does nothing when there is no fragment.
     */
    public void bindFragment(TabBaseFragment fragment){
        tabFragment = fragment;
        if (tabFragment != null) {
            // getView must be non-null here, so this cannot run before the fragment's view is
            // created.
            dialerButton = (ImageButton) tabFragment.getView().findViewById(R.id.imagebuttondialer);
            contactsButton = (ImageButton) tabFragment.getView().findViewById(R.id.imagebuttoncontacts);
            historyButton = (ImageButton) tabFragment.getView().findViewById(R.id.imagebuttonhistory);
        }

        // Each listener only forwards its button id. onTabClicked compares that id with the bound
        // buttons to choose the screen.
        if (dialerButton != null)
            dialerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.info("CONTAINER", "[" + getClass().getName() + "] > onClick() -> Goto Dialpad");
                    onTabClicked(v.getId());
                }
            });
        if (contactsButton != null)
            contactsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.info("CONTAINER", "[" + getClass().getName() + "] > onClick() -> Goto Contacts (id: " );
                    onTabClicked(v.getId());
                }
            });
        if (historyButton != null)
            historyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.info("CONTAINER", "[" + getClass().getName() + "] > onClick() -> Goto History");
                onTabClicked(v.getId());
            }
            });

        updateSelection();
    }

    /**
     * Assumes all three buttons were found whenever a fragment is bound. The active tab gets the
     * HeaderIcon tint and the other two get FooterIcon. A tab type outside these three cases
     * leaves the buttons unchanged.
     */
    private void updateSelection() {
        if (tabFragment != null) {
            switch (tabFragment.getTabType()) {
                case Dialer:
                    dialerButton.setSelected(true);
                    contactsButton.setSelected(false);
                    historyButton.setSelected(false);

                    // mutate gives this button its own drawable state, so the tint does not spread
                    // to other users of the same drawable resource.
                    dialerButton.getDrawable().mutate().setColorFilter(ContextCompat.getColor(tabFragment.getContext() , R.color.HeaderIcon), PorterDuff.Mode.SRC_ATOP);
                    contactsButton.getDrawable().mutate().setColorFilter(ContextCompat.getColor(tabFragment.getContext() , R.color.FooterIcon), PorterDuff.Mode.SRC_ATOP);
                    historyButton.getDrawable().mutate().setColorFilter(ContextCompat.getColor(tabFragment.getContext() , R.color.FooterIcon), PorterDuff.Mode.SRC_ATOP);
                    break;

                case Contacts:
                    dialerButton.setSelected(false);
                    contactsButton.setSelected(true);
                    historyButton.setSelected(false);

                    dialerButton.getDrawable().mutate().setColorFilter(ContextCompat.getColor(tabFragment.getContext(), R.color.FooterIcon), PorterDuff.Mode.SRC_ATOP);
                    contactsButton.getDrawable().mutate().setColorFilter(ContextCompat.getColor(tabFragment.getContext(), R.color.HeaderIcon), PorterDuff.Mode.SRC_ATOP);
                    historyButton.getDrawable().mutate().setColorFilter(ContextCompat.getColor(tabFragment.getContext(), R.color.FooterIcon), PorterDuff.Mode.SRC_ATOP);
                    break;

                case History:
                    dialerButton.setSelected(false);
                    contactsButton.setSelected(false);
                    historyButton.setSelected(true);

                    dialerButton.getDrawable().mutate().setColorFilter(ContextCompat.getColor(tabFragment.getContext(), R.color.FooterIcon), PorterDuff.Mode.SRC_ATOP);
                    contactsButton.getDrawable().mutate().setColorFilter(ContextCompat.getColor(tabFragment.getContext(), R.color.FooterIcon), PorterDuff.Mode.SRC_ATOP);
                    historyButton.getDrawable().mutate().setColorFilter(ContextCompat.getColor(tabFragment.getContext(), R.color.HeaderIcon), PorterDuff.Mode.SRC_ATOP);
                    break;
            }
        }
    }

    private void onTabClicked(int elementId){
        // findTabFragment matches the exact class or returns null, so this cast always holds. With
        // no CallTabFragment ancestor the tap is ignored.
        CallTabFragment callFragment = tabFragment == null ? null : (CallTabFragment) findTabFragment(tabFragment, CallTabFragment.class);

        if (callFragment != null) {
            if (dialerButton != null && elementId == dialerButton.getId()) {
                callFragment.showScreen(ScreenType.Dialer);
            } else if (contactsButton != null && elementId == contactsButton.getId()) {
                callFragment.showScreen(ScreenType.Contacts);
            } else if (historyButton != null && elementId == historyButton.getId()) {
                callFragment.showScreen(ScreenType.History);
            } else {
                // Reached only when the clicked id matches none of the bound buttons, for example
                // after a rebind that replaced them.
                throw new ClassCastException("Button " + Integer.toString(elementId) + " not implemented");
            }
        }
    }

    /**
     * frag must have a CallTabFragment ancestor. Otherwise the lookup returns null and showScreen
     * throws NullPointerException.
     */
    public void selectTab(Fragment frag, ScreenType type){
        CallTabFragment callFragment = (CallTabFragment) findTabFragment(frag, CallTabFragment.class);
        callFragment.showScreen(type);
    }

    // Walks up the parent fragments until one of the requested class is found
    private TabBaseFragment findTabFragment(Fragment frag, Class<?> searchClass){
        // The search starts at the parent, so frag itself is never returned. Classes are compared
        // exactly, so a subclass of searchClass does not match.
        Fragment callFragment = frag.getParentFragment();
        if (callFragment != null) {
            do {
                if (callFragment == null || callFragment.getClass() == searchClass)
                    break;

                callFragment = callFragment.getParentFragment();
            } while (callFragment != null);
        }

        // Returns null when no ancestor matches. The cast requires searchClass to be a
        // TabBaseFragment subclass.
        return  (TabBaseFragment) callFragment;
    }
}
