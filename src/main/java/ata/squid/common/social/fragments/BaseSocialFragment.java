package ata.squid.common.social.fragments;

import ata.common.ActionBar;
import ata.squid.common.BaseFragment;

/**
 * Base for social tabs: hosts an injected ActionBar, may consume back presses, and receives appear
 * and disappear callbacks.
 */
public abstract class BaseSocialFragment extends BaseFragment {
    protected ActionBar actionBar;

    public ActionBar getActionBar() {
        return actionBar;
    }
    
    @Override
    public void onResume() {
        super.onResume();

        // onTabAppear fires from onResume only while the fragment is marked user-visible, so a
        // resumed tab that is off screen gets no appear callback.
        if (getUserVisibleHint()) {
            onTabAppear();
        }
    }

    /**
     * Inject an {@link ActionBar} into this fragment.
     * @param actionBar     {@link ActionBar} to host this fragment
     */
    public void setActionBar(ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    /**
     * Call this method if during your lifetime you need to consume the onBackPressed event.
     * @return      boolean reflecting whether an event was handled (true) or should be passed along
     *              (false)
     */
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Override this method in subclasses to get a callback for when a {@link BaseSocialFragment} is
     * visible & in focus. In this case "visible" may mean the ability to interact with it.
     */
    public void onTabAppear() {
    }

    /**
     * This is the opposing method to {@link BaseSocialFragment#onTabAppear()}. It is called when
     * this {@link BaseSocialFragment} is no longer "visible" - it may mean the user cannot interact
     * with its contents.
     */
    public void onTabDisappear() {
    }
}
