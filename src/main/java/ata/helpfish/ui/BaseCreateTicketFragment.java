/*
 * Lets the user type a first message and creates a ticket from it through HelpfishService, then
 * reports the new ticket id to a CreateTicketHelper host. A send hands the service a Receiver that
 * points back at the fragment only weakly, and parks that receiver and the text in a retained,
 * view-less NestedFragment. When the fragment is recreated, onCreate finds that child and
 * re-points the receiver at the new instance, so the button keeps showing the sending state and a
 * later result can reach the live fragment. A failure removes the child, resets the state and
 * shows a toast.
 */
package ata.helpfish.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import ata.helpfish.HelpfishService;
import ata.helpfish.R;
import ata.helpfish.data.model.Ticket;

import java.lang.ref.WeakReference;

public abstract class BaseCreateTicketFragment extends Fragment {

    private static final String TAG = BaseCreateTicketFragment.class.getSimpleName();

    private static final String TAG_NESTED_FRAGMENT = "nested_fragment";

    private CreateTicketHelper mHelper;

    private EditText mMessageView;
    private View mSendButton;

    protected String mMessage;
    protected boolean mIsSending;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Fragment parentFragment = getParentFragment();
        if (parentFragment != null) {
            // The host is the parent fragment when this one is nested, otherwise the activity;
            // either must implement CreateTicketHelper or the cast throws ClassCastException.
            mHelper = (CreateTicketHelper) parentFragment;
        } else {
            mHelper = (CreateTicketHelper) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        NestedFragment fragment = (NestedFragment) getChildFragmentManager()
                .findFragmentByTag(TAG_NESTED_FRAGMENT);
        // A child holding a receiver means a request is still pending; rebinding the weak
        // reference here points its callbacks at this instance instead of the old one.
        if (fragment != null && fragment.receiver != null) {
            fragment.receiver.fragment = new WeakReference<>(this);
            mIsSending = true;
            mMessage = fragment.message;
        } else {
            // A child without a receiver, as built by the no-argument constructor, has no request
            // to follow, so it is removed and the form starts idle.
            if (fragment != null) {
                getChildFragmentManager().beginTransaction().remove(fragment)
                        .commitAllowingStateLoss();
            }
            mIsSending = false;
            mMessage = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.hf_fragment_create_ticket, container, false);

        mMessageView = rootView.findViewById(R.id.text_message);
        mMessageView.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                sendMessage();
                return true;
            } else {
                return false;
            }
        });

        mSendButton = rootView.findViewById(R.id.button_send);
        mSendButton.setOnClickListener(v -> sendMessage());

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        updateUI();
    }

    @Override
    public void onResume() {
        super.onResume();
        Utils.showKeyboardTo(mMessageView);
    }

    private void sendMessage() {
        // Whitespace-only text trims to empty and is ignored, so no request starts.
        String message = mMessageView.getText().toString().trim();
        if (message.isEmpty()) {
            Log.d(TAG, "Message is empty");
            return;
        }

        Log.d(TAG, "Send message: " + message);

        // The Handler is created on the thread that calls sendMessage, which is the UI thread for
        // both listeners above.
        Receiver receiver = new Receiver(new Handler());
        receiver.fragment = new WeakReference<BaseCreateTicketFragment>(this);
        HelpfishService.createTicket(getActivity(), message, receiver);
        // The retained child keeps the receiver and text across recreation, so onCreate can
        // reattach to this request.
        NestedFragment fragment = new NestedFragment(message, receiver);
        getChildFragmentManager()
                .beginTransaction()
                .add(fragment, TAG_NESTED_FRAGMENT)
                .commitAllowingStateLoss();

        // Setting the sending state makes updateUI disable the send button.
        mIsSending = true;
        mMessage = message;
        updateUI();
    }

    private void onTicketCreated(Ticket ticket) {
        Log.d(TAG, "onTicketCreated, ticket=" + ticket);

        // Only the id goes to the host; the NestedFragment is left in place here.
        mHelper.onTicketCreated(ticket.id);
    }

    private void onFailed(String errorMessage) {
        Log.d(TAG, "onFailed");

        // Removing the child means a later recreation won't treat the failed request as still
        // pending.
        FragmentManager manager = getChildFragmentManager();
        NestedFragment fragment =
                (NestedFragment) manager.findFragmentByTag(TAG_NESTED_FRAGMENT);
        if (fragment != null) {
            manager.beginTransaction()
                    .remove(fragment)
                    .commitAllowingStateLoss();
        }

        mIsSending = false;
        mMessage = null;
        updateUI();

        // A null error message falls back to the default_error_message string.
        String message =
                errorMessage == null ? getString(R.string.default_error_message) : errorMessage;
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    protected void updateUI() {
        // Only a TextView send button has its label swapped between sending and send; any other
        // view is just enabled or disabled.
        mSendButton.setEnabled(!mIsSending);
        if (mSendButton instanceof TextView) {
            ((TextView) mSendButton).setText(mIsSending ? R.string.sending : R.string.send);
        }
    }

    @SuppressLint("ValidFragment")
    public static class NestedFragment extends Fragment {

        private final Receiver receiver;
        private final String message;

        public NestedFragment() {
            this(null, null);
        }

        @SuppressLint("ValidFragment")
        public NestedFragment(String message, Receiver receiver) {
            // Retaining keeps this same instance, with its receiver and message, across
            // configuration changes instead of rebuilding it.
            setRetainInstance(true);
            this.message = message;
            this.receiver = receiver;
        }

    }

    public interface CreateTicketHelper {
        void onTicketCreated(long id);
    }


    private static class Receiver extends HelpfishService.Receiver<Ticket> {

        private WeakReference<BaseCreateTicketFragment> fragment;

        private Receiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onResult(Ticket ticket) {
            // get() returns null if the fragment was collected and not replaced, so the result is
            // dropped then, as it is when the fragment is no longer added.
            BaseCreateTicketFragment f = fragment.get();
            if (f != null && f.isAdded()) {
                f.onTicketCreated(ticket);
            }
        }

        @Override
        protected void onFailed(String errorMessage) {
            // Same guard as onResult: a failure for a collected or detached fragment is dropped.
            BaseCreateTicketFragment f = fragment.get();
            if (f != null && f.isAdded()) {
                f.onFailed(errorMessage);
            }
        }

    }

}
