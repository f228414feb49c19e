/*
 * Declares an abstract fragment type that adds no members to TabBaseFragment.
 */
package solredor.MobileVoip.ui.fragments.details;

import solredor.MobileVoip.ui.fragments.tabcontrol.TabBaseFragment;

public abstract class DetailFragment extends TabBaseFragment {

}
