/*
 * Base for the app's fragments. It tracks whether the view exists, whether the user is logged in
 * and whether the fragment is resumed. It calls updateView once both the view and the login are
 * present, whichever of onViewCreated or onLogin arrives second. On create it registers top-level
 * fragments with a BaseActivity host and copies that host's login flag, and on destroy it
 * unregisters them. Nested callback classes wrap remote calls: UICallback sends results to
 * onResult and failures to a dialog or, on an expired session, to the login screen, and
 * ProgressCallback adds a progress dialog that onComplete hides.
 */
package ata.squid.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import androidx.fragment.app.FragmentActivity;

import ata.common.ActivityUtils;
import ata.core.activity.ObserverFragment;
import ata.core.clients.RemoteClient.Callback;
import ata.core.clients.RemoteClient.Failure;
import ata.core.clients.RemoteClient.FriendlyException;
import ata.core.clients.RemoteClient.ServerFailure;
import ata.core.util.DebugLog;
import ata.squid.common.widget.InfoAlertDialog;
import ata.squid.common.widget.SkinnedAlertDialog;
import ata.squid.common.widget.SkinnedProgressDialog;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.tech_tree.GuildRole;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Map;
import java.util.Observable;

public abstract class BaseFragment extends ObserverFragment implements LifecycleFragment {
    /**
     * Set in onCreate from the host activity's application; pimdRoleHasPower and the
     * expired-session path read it.
     */
    protected SquidApplication core;

    /**
     * Cleared in onPause and set again by onLogin or, at creation, copied from a BaseActivity
     * host; together with isViewCreated it gates updateView.
     */
    protected boolean isLoggedIn;
    protected boolean isViewCreated;
    /**
     * Only ever set to true, in updateView.
     */
    protected boolean isViewUpdated;

    /**
     * True between onResume and onPause; exposed through isActivityResumed.
     */
    protected boolean resumed;

    public boolean isActivityResumed() {
        return resumed;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        DebugLog.d(getClass().getName(), "onCreate");
        // Records the class of the last created fragment as a Crashlytics key, so crash reports
        // show which screen was being built.
        FirebaseCrashlytics.getInstance().setCustomKey("LastFragmentCreated", getClass().getName());
        super.onCreate(savedInstanceState);
        Activity activity = getActivity();
        core = (SquidApplication)activity.getApplication();
        if (activity instanceof BaseActivity) {
            BaseActivity baseActivity = (BaseActivity)activity;
            // Only fragments with no parent fragment are registered, so nested children are not
            // added to the activity's list; onDestroy still calls removeFragment for every
            // fragment.
            if (getParentFragment() == null) {
                baseActivity.addFragment(this);
            }
            // A fragment created after login starts out logged in, so onViewCreated alone can
            // trigger updateView.
            isLoggedIn = baseActivity.isLoggedIn;
        }
    }

    @Override
    public void onDestroy() {
        FragmentActivity activity = getActivity();
        if (activity instanceof BaseActivity) {
            BaseActivity baseActivity = (BaseActivity)activity;
            baseActivity.removeFragment(this);
        }
        super.onDestroy();
        DebugLog.d(getClass().getName(), "onDestroy");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so that a later onLogin does not update a view that has been torn down;
        // onViewCreated sets it again.
        isViewCreated = false;
    }

    public void onLogin() {
        isLoggedIn = true;
        DebugLog.d(getClass().getName(), "onLogin");
        updateIfLoggedInAndViewCreated();
    }

    @Override
    public void onPause() {
        DebugLog.d(getClass().getName(), "onPause");
        super.onPause();
        // Dropping the flag means that after a resume, updateView waits for another onLogin.
        isLoggedIn = false;

        resumed = false;
    }

    @Override
    public void onResume() {
        DebugLog.d(getClass().getName(), "onResume");
        FirebaseCrashlytics.getInstance().setCustomKey("LastFragmentResumed", getClass().getName());
        super.onResume();

        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Workaround for Android bug:
        // https://code.google.com/p/android/issues/detail?id=19917
        outState.putString("Workaround for Android OS bug",
                "See http://code.google.com/p/android/issues/detail?id=19917");
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        isViewCreated = true;
        // If the user is already logged in, the first update runs here; otherwise onLogin triggers
        // it.
        updateIfLoggedInAndViewCreated();
    }

    public BaseActivity getBaseActivity() {
        // The cast fails with ClassCastException if the host is not a BaseActivity.
        return (BaseActivity)getActivity();
    }

    /**
     * A non-static inner class, so it reads the enclosing fragment's core and isAdded. Each path
     * through onSuccess or onFailure ends in exactly one onComplete call.
     */
    public abstract class UICallback<E> implements Callback<E> {
        BaseActivity baseActivity;

        public UICallback(BaseActivity baseActivity) {
            this.baseActivity = baseActivity;
        }

        protected AlertDialog createFailureDialog(Failure failure) {
            CharSequence message = getFailureMessage(failure);
            final InfoAlertDialog dialog = new InfoAlertDialog(baseActivity);
            dialog.setMessage(message);
            dialog.setIcon(android.R.drawable.ic_dialog_alert);
            dialog.setCancel(false);
            dialog.setTitleText(ActivityUtils.tr(R.string.default_alert_title));
            dialog.setOkButton(ActivityUtils.tr(R.string._ok), new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            return dialog;
        }

        protected CharSequence getFailureMessage(Failure failure) {
            // Falls back to the generic unknown-error text when the failure carries no friendly
            // message.
            CharSequence message = failure.friendlyMessage;
            if (message == null) {
                message = ActivityUtils.tr(R.string.error_unknown_error);
            }
            return message;
        }

        public void onFailure(Failure failure) {
            boolean handled = false;

            if (failure instanceof ServerFailure) {
                // An expired session sends the user back to the login screen
                ServerFailure serverFailure = (ServerFailure)failure;
                // Only a response whose expired value is present, non-null and true counts as an
                // expired session; any other ServerFailure falls through to the dialog.
                if (!serverFailure.response.isNull("expired") && serverFailure.response.optBoolean("expired")) {
                    handled = true;

                    // The polling service is unbound and its connection nulled, so a second
                    // expired failure does not unbind it again.
                    if (baseActivity != null && baseActivity.pollingServiceConnection != null) {
                        baseActivity.unbindService(baseActivity.pollingServiceConnection);
                        baseActivity.pollingServiceConnection = null;
                    }
                    core.setLoggedIn(false);

                    // The login screen is launched from the fragment while it is attached,
                    // otherwise from the stored activity; with neither, no login screen starts.
                    if (isAdded()) {
                        startActivityForResult(ActivityUtils.appIntent(LoginCommonActivity.class), 0);
                    } else if (baseActivity != null) {
                        baseActivity.startActivityForResult(ActivityUtils.appIntent(LoginCommonActivity.class), 0);
                    }
                    onComplete();
                }
            }

            if (!handled) {
                // A detached fragment shows no dialog but still completes, so any progress dialog
                // is hidden.
                if(isAdded()) {
                    AlertDialog dialog = createFailureDialog(failure);
                    // A subclass may return null after showing its own UI, as
                    // ProgressCallbackPointsStoreFailure does.
                    if (dialog != null) {
                        dialog.show();
                    }
                }
                onComplete();
            }
        }

        public void onSuccess(E result) {
            try {
                onResult(result);
                onComplete();
            } catch (FriendlyException e) {
                // A FriendlyException from onResult skips the onComplete above and is rerouted
                // through onFailure, which completes instead, so onComplete runs once either way.
                onFailure(new Failure(e.friendlyMessage, e));
            }
        }

        protected void onComplete() { }
        protected abstract void onResult(E result) throws FriendlyException;
    }

    /**
     * Failure handling for observers: it builds a skinned alert with the friendly or fallback
     * message and shows it on the host activity, with no login redirect.
     */
    public abstract class BaseObserves<T extends Observable> extends Observes<T> {
        protected AlertDialog createFailureDialog(Failure failure) {
            CharSequence message = getFailureMessage(failure);
            final SkinnedAlertDialog dialog = new SkinnedAlertDialog(getActivity());
            dialog.setMessage(message);
            dialog.setIcon(android.R.drawable.ic_dialog_alert);
            dialog.addButton(ActivityUtils.tr(R.string._ok), new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            return dialog;
        }

        protected CharSequence getFailureMessage(Failure failure) {
            CharSequence message = failure.friendlyMessage;
            if (message == null) {
                message = ActivityUtils.tr(R.string.error_unknown_error);
            }
            return message;
        }

        public void onFailure(Failure failure) {
            AlertDialog dialog = createFailureDialog(failure);
            ActivityUtils.showDialog(getActivity(), dialog);
        }
    }

    public abstract class ProgressCallback<E> extends UICallback<E> {
        /**
         * Stays null when the protected constructor is used; subclasses then assign it themselves.
         */
        protected SkinnedProgressDialog dlg = null;

        @Override
        protected void onComplete() {
            ActivityUtils.hideProgressDialog(dlg);
        }

        /**
         * A cancel listener that does nothing, for dialogs that a cancel should only dismiss.
         */
        DialogInterface.OnCancelListener nullCancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
            };
        };

        DialogInterface.OnCancelListener finishCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Finishes the fragment's host activity, not the activity passed to the
                // constructor.
                getBaseActivity().finish();
            }
        };

        /**
         * Shows no dialog, for subclasses that create their own.
         */
        protected ProgressCallback(BaseActivity baseActivity) {
            super(baseActivity);
        }

        public ProgressCallback(BaseActivity baseActivity, CharSequence message) {
            super(baseActivity);
            dlg = ActivityUtils.showProgressDialog(baseActivity, message);
        }

        public ProgressCallback(BaseActivity baseActivity, CharSequence message, boolean cancelable) {
            super(baseActivity);
            // If we want the dialog to be cancelable, then when the user cancels we are going to
            // terminate the activity.
            dlg = ActivityUtils.showProgressDialog(baseActivity, message, cancelable, finishCancelListener);
        }

        public ProgressCallback(BaseActivity baseActivity, CharSequence message, boolean cancelable, DialogInterface.OnCancelListener listener) {
            super(baseActivity);
            dlg = ActivityUtils.showProgressDialog(baseActivity, message, cancelable, listener);
        }


    }

    public abstract class ProgressCallbackPointsStoreFailure<E> extends BaseFragment.ProgressCallback<E> {
        public ProgressCallbackPointsStoreFailure(BaseActivity baseActivity, CharSequence message) {
            // Uses the parent constructor that shows no dialog, so only one progress dialog
            // appears.
            super(baseActivity);
            dlg = ActivityUtils.showProgressDialog(baseActivity, message);
        }

        public ProgressCallbackPointsStoreFailure(BaseActivity baseActivity, CharSequence message, boolean cancelable) {
            super(baseActivity);
            // The parent's field initialisers have already run during super, so nullCancelListener
            // is set. Unlike ProgressCallback's three-argument constructor, a cancel here keeps
            // the activity open.
            dlg = ActivityUtils.showProgressDialog(baseActivity, message, cancelable, nullCancelListener);
        }

        public ProgressCallbackPointsStoreFailure(BaseActivity baseActivity, CharSequence message, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
            super(baseActivity);
            dlg = ActivityUtils.showProgressDialog(baseActivity, message, cancelable, cancelListener);
        }

        @Override
        protected AlertDialog createFailureDialog(Failure failure) {
            CharSequence message = getFailureMessage(failure);
            ActivityUtils.showPointsStoreFailure(getBaseActivity(), message.toString());
            return null;
        }
    }

    /**
     * Maps the role, looks up its GuildRole in the tech tree and scans its powers in order; an
     * unknown role yields false. Example: pimdRole 3 is looked up as 160 and returns true only if
     * that role lists powerId.
     */
    public boolean pimdRoleHasPower(int pimdRole, int powerId) {
        Map<Integer, GuildRole> roles = core.techTree.getGuildRoles();
        GuildRole role = roles.get(mapPIMDRoleToClient(pimdRole));
        if (role == null) {
            return false;
        }
        for (Integer p : role.powers) {
            // The Integer is unboxed, so values are compared, not references.
            if (p == powerId) {
                return true;
            }
        }
        return false;
    }

    public void updateIfLoggedInAndViewCreated() {
        if (isViewCreated && isLoggedIn) {
            updateView();
        }
    }

    /**
     * Called by updateIfLoggedInAndViewCreated; here it only records that an update ran.
     */
    public void updateView() {
        isViewUpdated = true;
    }

    public int mapPIMDRoleToClient(int pimdRole) {
        // Role 3 becomes 160; every other value is returned unchanged.
        return pimdRole == 3 ? 160 : pimdRole;
    }
}
