/*
 * Hosts the ticket screens in its own child container, starting from the ticket list and swapping
 * in the create or single-ticket screen through back-stack replacements. It is retained across
 * configuration changes and keeps Helpfish polling running from onResume to onPause. Creating a
 * ticket pops the create screen before opening the new ticket, so going back from the ticket
 * returns to the list.
 */
package ata.helpfish.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import ata.helpfish.Helpfish;
import ata.helpfish.R;

public abstract class BaseHelpfishFragment extends Fragment
        implements BaseCreateTicketFragment.CreateTicketHelper,
        TicketsListFragment.TicketsListHelper {

    public BaseHelpfishFragment() {
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.hf_fragment_root, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs on every onActivityCreated, but adds the list fragment only while the content
        // container is empty.
        if (getChildFragmentManager().findFragmentById(R.id.content) == null) {
            getChildFragmentManager()
                    .beginTransaction()
                    .add(R.id.content, TicketsListFragment.newInstance())
                    .commitAllowingStateLoss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Helpfish.startPolling(this);
    }

    @Override
    public void onPause() {
        // Polling ends before the superclass pause, mirroring the start after the superclass call
        // in onResume.
        Helpfish.endPolling(this);
        super.onPause();
    }

    @Override
    public void createTicket() {
        // Each replacement is pushed on the back stack, so moveBackward can undo it.
        replaceFragment(CreateTicketFragment.newInstance());
    }

    @Override
    public void openTicket(long id) {
        replaceFragment(TicketFragment.newInstance(id));
    }

    @Override
    public void onTicketCreated(long id) {
        // The immediate pop removes the create screen before the ticket transaction is queued, so
        // the ticket's back-stack entry sits directly above the list.
        getChildFragmentManager().popBackStackImmediate();
        openTicket(id);
    }

    /**
     * Returns false when the child back stack is empty, leaving the caller to handle back itself;
     * otherwise it hides the keyboard and pops one screen.
     */
    public boolean moveBackward() {
        FragmentManager manager = getChildFragmentManager();
        if (manager.getBackStackEntryCount() > 0) {
            Utils.hideKeyboard(getActivity());
            manager.popBackStack();
            return true;
        } else {
            return false;
        }
    }

    private void replaceFragment(Fragment fragment) {
        getChildFragmentManager().beginTransaction()
                .replace(R.id.content, fragment)
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

}
