/*
 * A base dialog fragment that registers itself with its hosting BaseActivity and tracks two flags:
 * logged in and view created. It calls updateView once both are true, whichever of onLogin and
 * onViewCreated arrives last. The inner callback classes adapt RemoteClient callbacks to the UI.
 * In UICallback, onSuccess runs onResult and then onComplete, and a FriendlyException thrown from
 * onResult becomes a failure. onFailure either handles an expired session by sending the user to
 * login or shows a failure dialog. ProgressCallback adds a progress dialog that onComplete hides.
 * Crashlytics custom keys record the last fragment class that was created and resumed.
 */
package ata.squid.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import ata.common.ActivityUtils;
import ata.core.clients.RemoteClient;
import ata.core.util.DebugLog;
import ata.squid.common.widget.InfoAlertDialog;
import ata.squid.common.widget.SkinnedProgressDialog;
import ata.squid.core.application.SquidApplication;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class BaseDialogFragment extends DialogFragment implements LifecycleFragment {

    /**
     * This starts as the static shared application and is replaced in onCreate by the host
     * activity's application.
     */
    protected SquidApplication core = SquidApplication.sharedApplication;

    protected boolean isLoggedIn;
    protected boolean isViewCreated;

    /**
     * The class is a non-static inner class, so callbacks can reach the enclosing fragment's core
     * and getBaseActivity.
     */
    public abstract class UICallback<E> implements RemoteClient.Callback<E> {

        BaseActivity mActivity;

        public UICallback(BaseActivity activity) {
            mActivity = activity;
        }

        /**
         * If you can't handle the result immediately, throw FriendlyException and the appropriate thing
         * will happen.  Always throw the exception rather than calling onFailure so that things happen in the right order for cleanup.
         */
        abstract protected void onResult(E result) throws RemoteClient.FriendlyException;

        /**
         * Build and return a dialog.  Return null to show no dialog.
         */
        protected AlertDialog createFailureDialog(RemoteClient.Failure f) {
            CharSequence message = getFailureMessage(f);
            final InfoAlertDialog dialog = new InfoAlertDialog(mActivity);
            dialog.setMessage(message);
            dialog.setIcon(android.R.drawable.ic_dialog_alert);
            dialog.setCancel(false);
            dialog.setTitleText(ActivityUtils.tr(R.string.default_alert_title));
            dialog.setOkButton(ActivityUtils.tr(R.string._ok), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            return dialog;
        }

        protected CharSequence getFailureMessage(RemoteClient.Failure failure) {
            // A null friendlyMessage falls back to the generic unknown-error string.
            CharSequence message = failure.friendlyMessage;
            if(message == null)message = ActivityUtils.tr(R.string.error_unknown_error);
            return message;
        }

        /**
         * What to do when done - typically hide progress dialog
         */
        protected void onComplete(){};

        public void onFailure(final RemoteClient.Failure f) {
            // Special case for expired sessions

            if(f instanceof RemoteClient.ServerFailure) {
                RemoteClient.ServerFailure sf = (RemoteClient.ServerFailure) f;
                // A session counts as expired only when the response has a non-null "expired" key
                // whose value is true.
                if(!sf.response.isNull("expired") && sf.response.optBoolean("expired")) {
                    // Everything goes through the callback's activity, so a reply that arrives
                    // after the fragment was dismissed still opens login.
                    if(this.mActivity.pollingServiceConnection != null) {
                        this.mActivity.unbindService(this.mActivity.pollingServiceConnection);
                        this.mActivity.pollingServiceConnection = null;
                    }
                    core.setLoggedIn(false);
                    this.mActivity.startActivityForResult(ActivityUtils.appIntent(LoginCommonActivity.class), 0);
                    // onComplete still runs on the login redirect, so subclasses such as
                    // ProgressCallback clean up on this path as well.
                    onComplete();
                    return;
                }
            }

            AlertDialog d = createFailureDialog(f);
            // A subclass can return null from createFailureDialog to suppress the dialog;
            // onComplete runs either way.
            if(d != null) d.show();
            onComplete();
        }

        /**
         * onComplete runs only after onResult returns normally. On the FriendlyException path it
         * is reached through onFailure instead, so it is not called twice.
         */
        public void onSuccess(E result) {
            try{
                onResult(result);
                onComplete();
            }catch(RemoteClient.FriendlyException e) {
                // Notify it's also a failure
                onFailure(new RemoteClient.Failure(e.friendlyMessage, e));
            }
        }
    }

    public abstract class ProgressCallback<E> extends UICallback<E> {

        /**
         * This stays null only when the single-argument constructor is used; show() checks for
         * that case.
         */
        protected SkinnedProgressDialog progressDialog = null;

        protected ProgressCallback(BaseActivity act) {
            super(act);
        }

        /**
         * Finish current activity on cancel
         */
        DialogInterface.OnCancelListener finishCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // This finishes the fragment's host activity as returned by getBaseActivity, not
                // the mActivity passed to the callback.
                getBaseActivity().finish();
            }
        };

        /**
         * Do nothing on cancel
         */
        DialogInterface.OnCancelListener nullCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {}
        };

        protected void onComplete(){
            ActivityUtils.hideProgressDialog(progressDialog);
        }

        /**
         * show() is used for the constructor that creates the dialog without showing it
         * (needsProgressDialog false), so the caller can display it later.
         */
        public void show() {
            if(progressDialog != null) {
                progressDialog.show();
            };
        }

        /**
         * Show progress dialog immediately
         */
        public ProgressCallback(BaseActivity act, CharSequence message) {
            super(act);
            // Every progress constructor builds the dialog on the fragment's own activity from
            // getBaseActivity, not on the act argument.
            progressDialog = ActivityUtils.showProgressDialog(getBaseActivity(), message);
        }

        /**
         * Create progress dialog
         * Show dialog immediately if needsProgressDialog is set to true
         */
        public ProgressCallback(BaseActivity act, boolean needsProgressDialog, CharSequence message) {
            super(act);
            if(needsProgressDialog) {
                progressDialog = ActivityUtils.showProgressDialog(getBaseActivity(),message);
            } else {
                progressDialog = ActivityUtils.createProgressDialog(getBaseActivity(),message);
            }
        }

        /**
         * Show progress dialog; cancelling it finishes the current activity.
         */
        public ProgressCallback(BaseActivity act, CharSequence message, boolean cancelable) {
            super(act);
            progressDialog = ActivityUtils.showProgressDialog(getBaseActivity(),message, cancelable, finishCancelListener);
        }

        /**
         * Show progress dialog with the given cancel listener
         */
        public ProgressCallback(BaseActivity act, CharSequence message, boolean cancelable, DialogInterface.OnCancelListener handler) {
            super(act);
            progressDialog = ActivityUtils.showProgressDialog(getBaseActivity(), message, cancelable, handler);
        }

    }

    /**
     * This is called from both onLogin and onViewCreated, so updateView fires when the second of
     * those events arrives. It fires again on any later onLogin.
     */
    private void updateIfLoggedInAndViewCreated() {
        if(isViewCreated && isLoggedIn) {
            updateView();
        }
    }

    /**
     * This is a no-op hook for subclasses that need a view and a logged-in session before filling
     * content.
     */
    protected void updateView() {
    }

    /**
     * getActivity returns null while the fragment is detached. The cast fails if the host is not a
     * BaseActivity.
     */
    public BaseActivity getBaseActivity() {
        return (BaseActivity) getActivity();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FirebaseCrashlytics.getInstance().setCustomKey("LastFragmentCreated", getClass().getName());
        super.onCreate(savedInstanceState);
        this.core = (SquidApplication) getActivity().getApplication();

        // Only a BaseActivity host registers the fragment and supplies the initial login state;
        // otherwise isLoggedIn stays false until onLogin.
        FragmentActivity attachedActivity = getActivity();
        if(attachedActivity instanceof BaseActivity) {
            BaseActivity baseActivity = (BaseActivity) attachedActivity;
            baseActivity.addFragment(this);
            this.isLoggedIn = baseActivity.isLoggedIn;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The null check covers a dismissal that arrives after the fragment is detached. It
        // unregisters the fragment that onCreate added.
        BaseActivity baseActivity = getBaseActivity();
        if(baseActivity != null) {
            baseActivity.onDialogDismiss();
            baseActivity.removeFragment(this);
        }
    }

    @Override
    public void onLogin() {
        isLoggedIn = true;
        DebugLog.d(this.getClass().getName(),"onLogin");
        updateIfLoggedInAndViewCreated();
    }

    @Override
    public void onPause() {
		DebugLog.d(this.getClass().getName(),"onPause");
        super.onPause();
    }

    @Override
    public void onResume() {
		DebugLog.d(this.getClass().getName(),"onResume");
        FirebaseCrashlytics.getInstance().setCustomKey("LastFragmentResumed", getClass().getName());
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The flag is set before the check so that a login that arrived earlier triggers
        // updateView now.
        isViewCreated = true;
        updateIfLoggedInAndViewCreated();
    }
}
