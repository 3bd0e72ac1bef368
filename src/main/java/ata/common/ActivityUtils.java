/*
 * Static helpers that build and show the app's skinned dialogs, toasts and in-app intents, with
 * most public overloads funnelling into a few full versions. Short overloads pass the "_default"
 * sentinel for the title or OK label, which the full versions swap for localized strings fetched
 * by tr. The wrapping button listeners dismiss the dialog before calling the caller's listener.
 * Showing is guarded against activities that are finishing or have no window, either through
 * showDialog or by inline checks, so callers of the progress helpers must cope with a null result.
 * showPointsStoreFailure chooses between an out-of-troops screen, a points store prompt and a
 * plain alert, based on a preference, resource arrays and account state.
 */
package ata.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import ata.core.clients.RemoteClient;
import ata.core.models.Product;
import ata.core.util.Formatting;
import ata.squid.common.BaseIABActivity;
import ata.squid.common.store.PointsStoreCommonActivity;
import ata.squid.common.widget.InfoAlertDialog;
import ata.squid.common.widget.InputAlertDialog;
import ata.squid.common.widget.OutOfTroopsDialogBase;
import ata.squid.common.widget.SkinnedProgressDialog;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.player.PlayerItem;
import ata.squid.kaw.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * All members are static and the class keeps no state of its own; strings, the media store and
 * account data come from SquidApplication.sharedApplication.
 */
public class ActivityUtils {
    /**
     * Shows a non-cancelable progress dialog and returns it. When the activity has no window or is
     * already finishing, it shows nothing and returns null. hideProgressDialog accepts that null.
     */
    public static SkinnedProgressDialog showProgressDialog(Activity a, CharSequence text) {
        if (a.getWindow() != null && !a.isFinishing()) {
            SkinnedProgressDialog dialog = new SkinnedProgressDialog(a);
            dialog.setMessage(text);
            dialog.setCancelable(false);
            dialog.show();
            return dialog;
        }
        return null;
    }

    /**
     * Like showProgressDialog, but without the dialog's background and the dimming behind it.
     */
    public static SkinnedProgressDialog showProgressDialogTransparent(Activity a, CharSequence text) {
        // Builds on showProgressDialog, so its null case carries through; the window changes are
        // applied only to a dialog that was actually created and shown.
        SkinnedProgressDialog dialog = showProgressDialog(a, text);
        if (dialog != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        return dialog;
    }

    /**
     * When cancelable is true, back can cancel the dialog and the listener then runs, but touches
     * outside it never cancel it. Like the plain version, it returns null for a finishing or
     * windowless activity.
     */
    public static SkinnedProgressDialog showProgressDialog(Activity a, CharSequence text, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        if (a.getWindow() != null && !a.isFinishing()) {
            SkinnedProgressDialog d = new SkinnedProgressDialog(a);
            d.setMessage(text);
            d.setCancelable(cancelable);
            d.setOnCancelListener(cancelListener);
            d.setCanceledOnTouchOutside(false);
            d.show();
            return d;
        }
        return null;
    }

    /**
     * Builds the same dialog as the cancelable showProgressDialog but leaves showing to the
     * caller, so it can be configured further first. It still returns null for a finishing or
     * windowless activity.
     */
    public static SkinnedProgressDialog createProgressDialog(Activity a, CharSequence text, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        if (a.getWindow() != null && !a.isFinishing()) {
            SkinnedProgressDialog d = new SkinnedProgressDialog(a);
            d.setMessage(text);
            d.setCancelable(cancelable);
            d.setOnCancelListener(cancelListener);
            d.setCanceledOnTouchOutside(false);
            return d;
        }
        return null;
    }

    /**
     * Non-showing counterpart of the two-argument showProgressDialog.
     */
    public static SkinnedProgressDialog createProgressDialog(Activity a, CharSequence text) {
        if (a.getWindow() != null && !a.isFinishing()) {
            SkinnedProgressDialog dialog = new SkinnedProgressDialog(a);
            dialog.setMessage(text);
            dialog.setCancelable(false);
            return dialog;
        }
        return null;
    }

    /**
     * Delegates to dismissDialog, so a null, already hidden or detached dialog is ignored.
     */
    public static void hideProgressDialog(SkinnedProgressDialog dialog) {
        dismissDialog(dialog);
    }

    /**
     * Shows only when the activity still has a window and is not finishing. Any exception thrown
     * by show is swallowed, so a failed show just leaves the dialog hidden and gives the caller no
     * signal.
     */
    public static void showDialog(Activity a, Dialog d) {
        try {
            if (a.getWindow() != null && !a.isFinishing()) {
                d.show();
            }
        } catch (Exception e) {
        }
    }

    public static void showAlertDialog(Activity a, CharSequence text) {
        showAlertDialog(a, text, "_default");
    }

    /**
     * The string "_default" is a sentinel for the localized default title. The comparison calls
     * toString, so title must not be null here. The OK button only dismisses.
     */
    public static void showAlertDialog(Activity a, CharSequence text, CharSequence title) {
        InfoAlertDialog dialog = new InfoAlertDialog(a);
        dialog.setTitleText(title.toString().equals("_default") ? tr(R.string.default_alert_title) : title);
        dialog.setMessage(text);
        dialog.setOkButton(tr(R.string._ok), view -> dialog.dismiss());
        dialog.setCancel(false);

        showDialog(a, dialog);
    }

    /**
     * Unlike its siblings, this overload passes the title straight through, so "_default" is not
     * replaced. The message view is looked up after showDialog and null-checked, so the gravity
     * change is skipped if the view is not found.
     */
    public static void showAlertDialog(Activity a, CharSequence text, int gravity, CharSequence title) {
        InfoAlertDialog dialog = new InfoAlertDialog(a);
        dialog.setTitleText(title);
        dialog.setMessage(text);
        dialog.setOkButton(tr(R.string._ok), view -> dialog.dismiss());
        dialog.setCancel(false);

        showDialog(a, dialog);
        TextView message = dialog.findViewById(R.id.message);
        if (message != null) {
            message.setGravity(gravity);
        }
    }

    public static void showAlertDialog(Activity a, CharSequence text, final OnClickListener onClick) {
        showAlertDialog(a, text, onClick, "_default");
    }

    /**
     * A null listener falls back to the plain alert, which also drops the given title in favour of
     * the default one. Otherwise the OK button dismisses first and then calls the listener with
     * the clicked view.
     */
    public static void showAlertDialog(Activity a, CharSequence text, final OnClickListener onClick, CharSequence title) {
        if (onClick == null) {
            showAlertDialog(a, text);
            return;
        }
        InfoAlertDialog dialog = new InfoAlertDialog(a);
        dialog.setTitleText(title.toString().equals("_default") ? tr(R.string.default_alert_title) : title);
        dialog.setMessage(text);
        dialog.setOkButton(tr(R.string._ok), view -> {
            dialog.dismiss();
            onClick.onClick(view);
        });
        dialog.setCancel(false);

        showDialog(a, dialog);
    }

    /**
     * Builds the dialog but does not show it, so the caller must show it, for instance through
     * showDialog. Both the title and the OK label take their defaults.
     */
    public static InfoAlertDialog alertDialogInstance(Activity a, CharSequence text, final OnClickListener onClick) {
        return alertDialogInstance(a, text, "_default", onClick, "_default");
    }

    public static InfoAlertDialog alertDialogInstance(Activity a, CharSequence text, final OnClickListener onClick, CharSequence title) {
        return alertDialogInstance(a, text, "_default", onClick, title);
    }

    public static InfoAlertDialog alertDialogInstance(Activity a, CharSequence text, String okText, final OnClickListener userOnClick) {
        return alertDialogInstance(a, text, okText, userOnClick, "_default");
    }

    /**
     * Full builder: "_default" in either the title or the OK label is swapped for the localized
     * string. userOnClick must be non-null, because the OK wrapper calls it unconditionally after
     * dismissing.
     */
    public static InfoAlertDialog alertDialogInstance(Activity a, CharSequence text, String okText, final OnClickListener userOnClick, CharSequence title) {
        InfoAlertDialog dialog = new InfoAlertDialog(a);
        CharSequence t = title.toString().equals("_default") ? tr(R.string.default_alert_title) : title;
        String ok = okText.equals("_default") ? tr(R.string._ok).toString() : okText;
        dialog.setTitleText(t);
        dialog.setMessage(text);
        dialog.setIcon(android.R.drawable.ic_dialog_alert);
        dialog.setOkButton(ok, view -> {
            dialog.dismiss();
            userOnClick.onClick(view);
        });
        dialog.setCancel(false);
        return dialog;
    }

    public static InfoAlertDialog topImageAlertDialogInstance(Activity a, CharSequence text, String ok, int image, OnClickListener onClick) {
        // The text argument lands in the title slot and the message is the empty string.
        // imageAlertDialogInstance skips an empty message, so only the title, image and button
        // appear.
        return imageAlertDialogInstance(a, text, "", ok, image, onClick, true);
    }

    public static InfoAlertDialog topImageAlertDialogInstance(Activity a, CharSequence title, CharSequence text, String ok, int image, OnClickListener onClick) {
        return imageAlertDialogInstance(a, title, text, ok, image, onClick, true);
    }

    /**
     * Same argument shuffle as the text-only topImageAlertDialogInstance, but the image goes into
     * the regular image slot.
     */
    public static InfoAlertDialog imageAlertDialogInstance(Activity a, CharSequence text, String ok, int image, OnClickListener onClick) {
        return imageAlertDialogInstance(a, text, "", ok, image, onClick, false);
    }

    public static InfoAlertDialog imageAlertDialogInstance(Activity a, CharSequence title, CharSequence text, String ok, int image, OnClickListener onClick) {
        return imageAlertDialogInstance(a, title, text, ok, image, onClick, false);
    }

    /**
     * Although it returns an instance, this variant also shows the dialog through showDialog
     * before returning. A null title passes through unchanged, and a null or empty text leaves the
     * message unset. showTopImage picks between setTopImage and setImage for the same resource id.
     */
    public static InfoAlertDialog imageAlertDialogInstance(Activity a, CharSequence title, CharSequence text, String ok, int image, OnClickListener userOnClick, boolean showTopImage) {
        InfoAlertDialog dialog = new InfoAlertDialog(a);
        OnClickListener onClick = view -> {
            dialog.dismiss();
            userOnClick.onClick(view);
        };

        title = title != null && title.toString().equals("_default") ? tr(R.string.default_alert_title) : title;
        if (text != null && !text.toString().isEmpty()) {
            dialog.setMessage(text);
        }

        dialog.setTitleText(title);
        dialog.setCancel(false);
        dialog.setOkButton(ok, onClick);
        if (showTopImage) {
            dialog.setTopImage(image);
        }
        else {
            dialog.setImage(image);
        }
        showDialog(a, dialog);
        return dialog;
    }

    /**
     * The text argument becomes the title, not a message, with "_default" mapped to the localized
     * default. The top image starts as resource 0. Once showDialog has run, the media store is
     * asked to fetch url into the dialog's top image view, with defaultRes passed along.
     */
    public static void showConfirmationDialogRemoteUrlTopImage(Activity a, CharSequence text,
                                                               OnClickListener userOnClick, OnClickListener userOnCancel, String url, int defaultRes, ImageView topImageView) {
        InfoAlertDialog dialog = new InfoAlertDialog(a);
        OnClickListener onClick = view -> {
            dialog.dismiss();
            userOnClick.onClick(view);
        };
        OnClickListener onCancel = (view) -> {
            dialog.dismiss();
            userOnCancel.onClick(view);
        };

        if (text != null && text.toString().equals("_default")) {
            dialog.setTitleText(tr(R.string.default_alert_title));
        }
        else {
            dialog.setTitleText(text);
        }

        // Unlike the plain alerts, this dialog is cancelable, and its Cancel button dismisses and
        // then calls userOnCancel.
        dialog.setCancel(true);
        dialog.setCancelButton(tr(R.string._cancel), onCancel);
        dialog.setOkButton(tr(R.string._ok), onClick);

        dialog.setTopImage(0);

        showDialog(a, dialog);

        SquidApplication.sharedApplication.mediaStore.fetchImage(url, defaultRes, url, dialog.getTopImageView(), true);
    }

    /**
     * Without a cancel listener, a no-op lambda is supplied, so the Cancel button still appears
     * and only dismisses. The call ends in the full seven-argument version below.
     */
    public static InfoAlertDialog showConfirmationDialog(Activity a, CharSequence text, int okText,
                                                         OnClickListener onClick) {
        return showConfirmationDialog(a, text, okText, onClick, (u) -> {}, "_default");
    }

    public static InfoAlertDialog showConfirmationDialog(Activity a, CharSequence text, int okText,
                                                         OnClickListener onClick, CharSequence title) {
        return showConfirmationDialog(a, text, okText, onClick, (u) -> {}, title);

    }

    /**
     * Defaults the cancel label to the standard Cancel string.
     */
    public static InfoAlertDialog showConfirmationDialog(Activity a, CharSequence text, int okText,
                                                         OnClickListener userOnClick, OnClickListener userOnCancel) {
        return showConfirmationDialog(a, text, okText, R.string._cancel, userOnClick, userOnCancel, "_default");
    }

    public static InfoAlertDialog showConfirmationDialog(Activity a, CharSequence text, int okText,
                                                         OnClickListener userOnClick, OnClickListener userOnCancel, CharSequence title) {
        return showConfirmationDialog(a, text, okText, R.string._cancel, userOnClick, userOnCancel, title);
    }

    public static InfoAlertDialog showConfirmationDialog(Activity a, CharSequence text, int okText,
                                                         int cancelText, OnClickListener userOnClick, OnClickListener userOnCancel) {
        return showConfirmationDialog(a, text, okText, cancelText, userOnClick, userOnCancel, "_default");
    }

    /**
     * Full confirmation builder. Both labels are string resource ids resolved by tr, and each
     * button dismisses before calling its listener, so both listeners must be non-null. The dialog
     * is shown immediately and also returned so callers can keep a handle.
     */
    public static InfoAlertDialog showConfirmationDialog(Activity a, CharSequence text, int okText,
                                                         int cancelText,
                                                         OnClickListener userOnClick, OnClickListener userOnCancel, CharSequence title) {
        InfoAlertDialog dialog = new InfoAlertDialog(a);
        OnClickListener onClick = view -> {
            dialog.dismiss();
            userOnClick.onClick(view);
        };
        OnClickListener onCancel = view -> {
            dialog.dismiss();
            userOnCancel.onClick(view);
        };

        if (title != null && title.toString().equals("_default")) {
            title = tr(R.string.default_alert_title);
        }
        dialog.setTitleText(title);
        dialog.setMessage(text);
        dialog.setIcon(android.R.drawable.ic_dialog_alert);
        dialog.setOkButton(tr(okText), onClick);
        dialog.setCancelButton(tr(cancelText), onCancel);

        showDialog(a, dialog);

        return dialog;
    }

    /**
     * Input dialog whose field starts filled with text, whereas showInputDialog shows it as a
     * hint. The anonymous subclass routes confirm to userOnClick with the entered text from
     * getMessage, and cancel to userOnCancel. Unlike the alert helpers, these routines do not
     * dismiss the dialog themselves.
     */
    public static InputAlertDialog showPrefilledInputDialog(Activity a, CharSequence text,
                                                            int okText, int cancelText, int charLimit,
                                                            final InputAlertDialog.OnConfirmClickListener userOnClick, final OnClickListener userOnCancel, CharSequence title) {
        InputAlertDialog dialog = new InputAlertDialog(a) {
            @Override
            public void okRoutine(View view) {
                userOnClick.handleMessage(view, getMessage());
            }

            @Override
            public void cancelRoutine(View view) {
                userOnCancel.onClick(view);
            }
        };
        if (title != null && title.toString().equals("_default")) {
            title = tr(R.string.default_alert_title);
        }
        dialog.setTitleText(title);
        dialog.setPrefilledText(text);
        dialog.setIcon(android.R.drawable.ic_dialog_alert);
        dialog.setOkButton(tr(okText));
        dialog.setCancelButton(tr(cancelText));
        // charLimit caps the length of the input.
        dialog.setMaxLength(charLimit);

        showDialog(a, dialog);

        // Display the keyboard by default / clear the do not display flag
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        return dialog;
    }

    /**
     * Same as showPrefilledInputDialog, except that text becomes the hint shown in the empty
     * field.
     */
    public static InputAlertDialog showInputDialog(Activity a, CharSequence text,
                                                  int okText, int cancelText, int charLimit,
                                                  final InputAlertDialog.OnConfirmClickListener userOnClick, final OnClickListener userOnCancel, CharSequence title) {
        InputAlertDialog dialog = new InputAlertDialog(a) {
            @Override
            public void okRoutine(View view) {
                userOnClick.handleMessage(view, getMessage());
            }

            @Override
            public void cancelRoutine(View view) {
                userOnCancel.onClick(view);
            }
        };
        if (title != null && title.toString().equals("_default")) {
            title = tr(R.string.default_alert_title);
        }
        dialog.setTitleText(title);
        dialog.setHint(text);
        dialog.setIcon(android.R.drawable.ic_dialog_alert);
        dialog.setOkButton(tr(okText));
        dialog.setCancelButton(tr(cancelText));
        dialog.setMaxLength(charLimit);

        showDialog(a, dialog);

        // Display the keyboard by default / clear the do not display flag
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        return dialog;
    }

    /**
     * Looks the string resource up through the application rather than a caller's context, so it
     * works from any class. It then fills the format with objs via Formatting.richFormattedString.
     * The result is a CharSequence, and callers that need a String convert it, as
     * alertDialogInstance does with toString.
     */
    public static CharSequence tr(int id, Object... objs) {
        String format = SquidApplication.sharedApplication.getString(id);
        return Formatting.richFormattedString(format, objs);
    }

    /**
     * Same lookup, but formatted through Formatting.plainFormattedString.
     */
    public static CharSequence trPlain(int id, Object... objs) {
        String format = SquidApplication.sharedApplication.getString(id);
        return Formatting.plainFormattedString(format, objs);
    }

    /**
     * Null-safe and idempotent: only a dialog that is showing and has a window is dismissed. The
     * IllegalArgumentException that Android raises when the dialog's window is no longer attached
     * to the window manager is swallowed.
     */
    public static void dismissDialog(Dialog d) {
        try {
            if (d != null && d.isShowing() && (d.getWindow() != null)) {
                d.dismiss();
            }
        } catch (IllegalArgumentException e) {
        }
    }

    public static void showFailureDialog(Activity a, RemoteClient.Failure f) {
        showFailureDialog(a, f, "_default");
    }

    /**
     * Shows the failure's friendlyMessage. Its OK button dismisses and then finishes the activity,
     * so tapping OK closes the screen that showed it.
     */
    public static void showFailureDialog(final Activity a, RemoteClient.Failure f, CharSequence title) {
        InfoAlertDialog dialog = new InfoAlertDialog(a);
        dialog.setTitleText(title.toString().equals("_default") ? tr(R.string.default_alert_title) : title);
        dialog.setCancel(false);
        dialog.setMessage(f.friendlyMessage);
        dialog.setOkButton(tr(R.string._ok), view -> {
            dialog.dismiss();
            a.finish();
        });

        showDialog(a, dialog);
    }


    /**
     * In these message-first confirmation overloads, the OK label is fixed to the standard OK
     * string. The calls route into the int-label versions above.
     */
    public static InfoAlertDialog showConfirmationDialog(Activity a, CharSequence message, OnClickListener onClick) {
        return showConfirmationDialog(a, message, onClick, "_default");
    }

    public static InfoAlertDialog showConfirmationDialog(Activity a, CharSequence message, OnClickListener ok, CharSequence title) {
        return showConfirmationDialog(a, message, R.string._ok, ok, title);
    }

    public static InfoAlertDialog showConfirmationDialog(Activity a, CharSequence message, OnClickListener ok, OnClickListener cancel) {
        return showConfirmationDialog(a, message, R.string._ok, ok, cancel, "_default");
    }

    public static InfoAlertDialog showConfirmationDialog(Activity a, CharSequence message, OnClickListener ok, OnClickListener cancel, CharSequence title) {
        return showConfirmationDialog(a, message, R.string._ok, ok, cancel, title);
    }

    /**
     * Uses a stock AlertDialog single-choice list. Picking any row dismisses the dialog and
     * reports the index through userOnClick, so there is no separate confirm step. checkedItem
     * marks the preselected row.
     */
    public static void showListPickerDialog(Activity a, CharSequence title, CharSequence[] items, int checkedItem,
                                            final DialogInterface.OnClickListener userOnClick) {
        showDialog(a, new AlertDialog.Builder(a).setTitle(title)
                .setSingleChoiceItems(items, checkedItem, (dialogInterface, which) -> {
                    dialogInterface.dismiss();
                    userOnClick.onClick(dialogInterface, which);
                }).create());
    }

    /**
     * Clears drawables across a whole view tree. A view that is not a ViewGroup fails the cast,
     * and the caught exception skips straight to clearing its own drawables. Children are handled
     * depth-first before removeAllViews, because after removal getChildAt would no longer reach
     * them.
     */
    public static void nullViewDrawablesRecursive(Activity a, View view) {
        if(view != null) {
            try {
                ViewGroup viewGroup = (ViewGroup) view;
                int childCount = viewGroup.getChildCount();
                for( int index = 0; index < childCount; index++) {
                    View child = viewGroup.getChildAt(index);
                    nullViewDrawablesRecursive(a, child);
                }
                viewGroup.removeAllViews();
            } catch (Exception e) {
            }
            nullViewDrawable(view);
        }
    }

    /**
     * Clears the background of any view, then also the image and background of an ImageView. For
     * other views the ImageView cast throws and is ignored.
     */
    private static void nullViewDrawable(View view) {
        try {
            view.setBackgroundDrawable(null);
        } catch (Exception e) {
        }

        try {
            ((ImageView) view).setImageDrawable(null);
            ((ImageView) view).setBackgroundDrawable(null);
        } catch (Exception e) {
        }
    }

    /**
     * Builds an implicit intent whose action is the class's canonical name, limited to this app's
     * package. It therefore resolves only to a component in this package that declares that
     * action.
     */
    public static Intent appIntent(Class<? extends Activity> componentClass, Context context) {
        Intent intent = new Intent(componentClass.getCanonicalName());
        intent.setPackage(context.getPackageName());
        return intent;
    }

    /**
     * Same as above, but takes the package name from the shared application.
     */
    public static Intent appIntent(Class<? extends Activity> componentClass) {
        Intent intent = new Intent(componentClass.getCanonicalName());
        intent.setPackage(SquidApplication.sharedApplication.getPackageName());
        return intent;
    }

    /**
     * String form for callers that have only the action name.
     */
    public static Intent appIntentFromString(String activityPath) {
        Intent intent = new Intent(activityPath);
        intent.setPackage(SquidApplication.sharedApplication.getPackageName());
        return intent;
    }

    /**
     * Each of the three out-of-troops helpers puts a different "setup" value (1, 2 or 3) on the
     * same intent, so the launched screen can tell the cases apart. Each skips the launch if the
     * activity is finishing.
     */
    private static void showRedeemRegenDialog(BaseIABActivity a, Intent broadcast) {
        broadcast.putExtra("setup", 1);
        if (!a.isFinishing()) {
            a.startActivity(broadcast);
        }
    }

    private static void showBuyRegenDialog(BaseIABActivity a, Intent broadcast) {
        // The cost of 10 matches the balance of at least 10 points that showPointsStoreFailure
        // checks before taking this path.
        broadcast.putExtra("setup", 2);
        broadcast.putExtra("regen_cost", 10);
        if (!a.isFinishing()) {
            a.startActivity(broadcast);
        }
    }

    private static void showBuyHealthCrystalDialog(BaseIABActivity a, Intent broadcast) {
        // Products are fetched asynchronously through the activity's ProgressCallback, built with
        // the "Loading..." text. onResult runs after the fetch, which is why isFinishing is
        // checked again there. Products are kept when their id contains "regen" in any case; for
        // example, "Regen" also passes, thanks to toLowerCase. RecommenderUtils picks one of them,
        // and if none is recommended, nothing is launched.
        SquidApplication.sharedApplication.androidStoreManager.getProducts(null, a.new ProgressCallback<List<Product>>("Loading...", true) {
            @Override
            protected void onResult(List<Product> result) throws RemoteClient.FriendlyException {
                List<Product> regenProducts = new ArrayList<>();
                for (Product p : result) {
                    if (p.productId.toLowerCase().contains("regen")) {
                        regenProducts.add(p);
                    }
                }

                Product best = RecommenderUtils.getRecommendedProduct(regenProducts);
                if (best == null) {
                    return;
                }
                broadcast.putExtra("setup", 3);
                // The chosen Product goes into the intent as an extra, which putExtra accepts only
                // for serializable or parcelable values.
                broadcast.putExtra("product", best);

                if (!a.isFinishing()) {
                    a.startActivity(broadcast);
                }
            }
        });
    }

    /**
     * Returns true when the failure was handled as an upsell, either the out-of-troops screen or
     * the points store prompt. Returns false when a plain alert was shown instead.
     */
    public static boolean showPointsStoreFailure(Context c, String message) {
        return showPointsStoreFailure(c, message, "_default");
    }

    /**
     * The Context must in fact be an Activity, because both dialog branches cast it to Activity
     * before showing. title must be non-null for the "_default" check.
     */
    public static boolean showPointsStoreFailure(final Context a, String message, CharSequence title) {
        SquidApplication sharedApplication = SquidApplication.sharedApplication;
        String[] resourceFailures = a.getResources().getStringArray(R.array.points_store_failures);
        String[] outOfResourcesFailures = a.getResources().getStringArray(R.array.points_store_out_of_resources_failures);

        // The upsell path needs the upsell_prompt_disable preference to be unset or false. The
        // message must also appear in both the points store failure array and the out-of-resources
        // array; any other message gets the plain alert below.
        if (!PreferenceManager.getDefaultSharedPreferences(a).getBoolean("upsell_prompt_disable", false)
                && Arrays.asList(resourceFailures).contains(message) && Arrays.asList(outOfResourcesFailures).contains(message)) {
            // The out-of-troops screen is used only when the resource flag allows it and the
            // context is a BaseIABActivity, which the launch helpers require. A regen item in the
            // inventory with a positive count is offered first. Otherwise a balance of at least 10
            // points leads to buying one, and otherwise a store product is sought. For example, no
            // regen item and 7 points takes the third branch.
            if (a.getResources().getBoolean(R.bool.show_out_of_troops_dialog) && (a instanceof BaseIABActivity) && Arrays.asList(outOfResourcesFailures).contains(message)) {
                PlayerItem regenItem = sharedApplication.accountStore.getInventory().getRegenItem();
                Intent broadcast = appIntent(OutOfTroopsDialogBase.class);
                if ((regenItem != null) && regenItem.getCount() > 0) {
                    showRedeemRegenDialog((BaseIABActivity) a, broadcast);
                }
                else if (sharedApplication.accountStore.getBankAccount().getPoints() >= 10) {
                    showBuyRegenDialog((BaseIABActivity) a, broadcast);
                }
                else {
                    showBuyHealthCrystalDialog((BaseIABActivity) a, broadcast);
                }
            }
            else {
                final InfoAlertDialog dialog = new InfoAlertDialog(a);
                dialog.setTitleText(title.toString().equals("_default") ? tr(R.string.default_alert_title) : title);
                // Joins the message and the store prompt with exactly one period. "Not enough
                // gold" becomes "Not enough gold. " followed by the prompt, and "Not enough gold."
                // only gets a space.
                dialog.setMessage(message + (message.endsWith(".") ? " " : ". ") + tr(R.string.points_store_prompt));

                dialog.setIcon(android.R.drawable.ic_dialog_alert);
                // The Close label is a literal, not a string resource.
                dialog.setCancelButton("Close", view -> dialog.dismiss());
                // Opens the store with open_dn set to true, then dismisses the dialog.
                dialog.setOkButton(tr(R.string.points_store_button), view -> {
                    Intent broadcast = appIntent(PointsStoreCommonActivity.class);
                    broadcast.putExtra("open_dn", true);
                    a.startActivity(broadcast);
                    dialog.dismiss();
                });

                // This show is guarded only by the finishing check, not by showDialog, so
                // exceptions from show are not swallowed here.
                if (!((Activity) a).isFinishing()) {
                    dialog.show();
                }
            }
            return true;
        }

        else {
            // Fallback when the prompt is disabled or the message is outside the upsell lists: a
            // plain alert with only an OK button, and false for the caller.
            final InfoAlertDialog dialog = new InfoAlertDialog(a);
            dialog.setTitleText(title.toString().equals("_default") ? tr(R.string.default_alert_title) : title);
            dialog.setMessage(message);
            dialog.setIcon(android.R.drawable.ic_dialog_alert);
            dialog.setOkButton(tr(R.string._ok), view -> dialog.dismiss());
            dialog.setCancel(false);

            if (!((Activity) a).isFinishing()) {
                dialog.show();
            }
            return false;
        }
    }

    /**
     * These toasts use the app's toast layout as a custom view, and none is shown here, so the
     * caller must call show. The int overloads resolve the id through tr. The Context overload
     * inflates through LayoutInflater.from, because a plain Context has no getLayoutInflater.
     */
    public static Toast makeToast(Context a, int message, int duration) {
        Toast t = new Toast(a);
        t.setDuration(duration);
        View v = LayoutInflater.from(a).inflate(R.layout.toast, null);
        TextView tv = (TextView)v.findViewById(R.id.toast_text);
        tv.setText(tr(message));
        t.setView(v);
        return t;
    }

    public static Toast makeToast(Activity a, int message, int duration) {
        Toast t = new Toast(a);
        t.setDuration(duration);
        View v = a.getLayoutInflater().inflate(R.layout.toast, null);
        TextView tv = (TextView)v.findViewById(R.id.toast_text);
        tv.setText(tr(message));
        t.setView(v);
        return t;
    }

    public static Toast makeToast(Activity a, CharSequence message, int duration) {
        Toast t = new Toast(a);
        t.setDuration(duration);
        View v = a.getLayoutInflater().inflate(R.layout.toast, null);
        TextView tv = (TextView)v.findViewById(R.id.toast_text);
        tv.setText(message);
        t.setView(v);
        return t;
    }

    /**
     * Falls back to a system-styled toast built from c when no activity is given; otherwise it
     * uses the pretty layout.
     */
    public static Toast makeFragmentToast(Activity a, Context c, CharSequence message, int duration){
        Activity activity = a;
        if (activity == null) {
            return makeNormalToast(c, message, duration);
        }
        else {
            return makePrettyToast(activity, message, duration);
        }
    }

    /**
     * Shows a short system toast through the application, for code that holds no context.
     */
    public static void displayToast(CharSequence message) {
        Toast.makeText(SquidApplication.sharedApplication, message, Toast.LENGTH_SHORT).show();
    }

    public static Toast makeNormalToast(Context c, CharSequence message, int duration){
        return Toast.makeText(c, message, duration);
    }

    public static Toast makePrettyToast(Activity a, int message, int duration) {
        return makePrettyToast(a, message, duration, 0);
    }

    public static Toast makePrettyToast(Activity a, CharSequence message, int duration) {
        return makePrettyToast(a, message, duration, 0);
    }

    public static Toast makePrettyToast(Activity a, int message, int duration, int bottomMargin) {
        return makePrettyToast(a, tr(message), duration, bottomMargin);
    }

    /**
     * Inflates the pretty layout and centers the toast, using bottomMargin as the vertical offset
     * from center. The overloads without it pass 0, so their toasts sit exactly centered.
     */
    public static Toast makePrettyToast(Activity a, CharSequence message, int duration, int bottomMargin) {
        Toast t = new Toast(a);
        t.setDuration(duration);
        View v = a.getLayoutInflater().inflate(R.layout.toast_pretty, null);
        TextView tv = (TextView)v.findViewById(R.id.toast_text);
        tv.setText(message);
        t.setView(v);
        t.setGravity(Gravity.CENTER, 0, bottomMargin);
        return t;
    }

    /**
     * Works only on toasts built by these helpers, since the view must contain toast_text. A toast
     * without a custom view, or with another layout, would make the lookup fail.
     */
    public static void updatePrettyToastMessage(Toast toast, CharSequence message) {
        TextView tv = (TextView)toast.getView().findViewById(R.id.toast_text);
        tv.setText(message);
    }

    /**
     * Resolves the id through tr first.
     */
    public static void updatePrettyToastMessage(Toast toast, int message) {
        updatePrettyToastMessage(toast, tr(message));
    }
}
