/*
 * Builds the action bar as a horizontal row of three parts: a frame holding the home action, a
 * column with the title and a status line that starts hidden, and a row of actions. Every action,
 * home or not, goes through inflateAction. It inflates the action's layout, tags the view with the
 * action, wires the R.id.actionbar_item button to the action's drawable and click, and gives the
 * view back to the action through setView. Actions in the row are later found again by that tag,
 * so removal goes by the Action object itself.
 */
package ata.common;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import ata.squid.kaw.R;

/**
 * The game's action bar: a home action, a title with a status line under it, and a row of
 * actions. Each action is shown through its layout, whose R.id.actionbar_item button shows the
 * action's drawable and performs it when clicked.
 */
public class ActionBar extends LinearLayout {
    private final FrameLayout mHomeView;
    private final TextView mTitleView;
    public TextView mTitleStatusView;
    private final LinearLayout mActionsView;

    public ActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        mHomeView = new FrameLayout(context);
        addView(mHomeView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        LinearLayout titles = new LinearLayout(context);
        titles.setOrientation(VERTICAL);
        mTitleView = new TextView(context);
        mTitleView.setSingleLine();
        titles.addView(mTitleView);
        mTitleStatusView = new TextView(context);
        mTitleStatusView.setSingleLine();
        mTitleStatusView.setVisibility(GONE);
        titles.addView(mTitleStatusView);
        // Width 0 with weight 1 lets the titles take whatever width the home view and the actions
        // leave, so a long one-line title stays inside that width instead of pushing the actions
        // off.
        addView(titles, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        mActionsView = new LinearLayout(context);
        mActionsView.setOrientation(HORIZONTAL);
        addView(mActionsView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setHomeAction(Action action) {
        // Only one home action is shown: the previous one's view is dropped first.
        mHomeView.removeAllViews();
        mHomeView.addView(inflateAction(action, mHomeView));
    }

    public void setTitle(CharSequence title) {
        mTitleView.setText(title);
    }

    public void setTitle(int resid) {
        mTitleView.setText(resid);
    }

    /**
     * A null status hides the status line.
     */
    public void setTitleStatus(CharSequence status) {
        mTitleStatusView.setText(status);
        mTitleStatusView.setVisibility(status == null ? GONE : VISIBLE);
    }

    public void addAction(Action action) {
        addAction(action, mActionsView.getChildCount());
    }

    /**
     * An index past the last action adds the action at the end.
     */
    public void addAction(Action action, int index) {
        // With two actions, an index of 5 is clamped to 2.
        mActionsView.addView(inflateAction(action, mActionsView), Math.min(index, mActionsView.getChildCount()));
    }

    public void removeAction(Action action) {
        for (int i = 0; i < mActionsView.getChildCount(); i++) {
            // Matches by identity against the tag set in inflateAction and stops at the first
            // match, so an action added twice needs two calls.
            if (mActionsView.getChildAt(i).getTag() == action) {
                mActionsView.removeViewAt(i);
                return;
            }
        }
    }

    public void removeAllActions() {
        mActionsView.removeAllViews();
    }

    public int getActionCount() {
        return mActionsView.getChildCount();
    }

    public View getActionAt(int index) {
        return mActionsView.getChildAt(index);
    }

    private View inflateAction(final Action action, ViewGroup parent) {
        // Inflating with the parent but without attaching gives the view the parent's layout
        // params and leaves the insert position to the caller.
        View view = LayoutInflater.from(getContext()).inflate(action.getLayout(), parent, false);
        view.setTag(action);
        // The layout must contain an ImageButton with this id; any layout returned by getLayout
        // has to keep it.
        ImageButton button = (ImageButton) view.findViewById(R.id.actionbar_item);
        button.setImageResource(action.getDrawable());
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The clicked button is passed, not the inflated root; the root reaches the action
                // earlier through setView.
                action.performAction(v);
            }
        });
        action.setView(view);
        return view;
    }

    public interface Action {
        int getDrawable();

        int getLayout();

        void setView(View view);

        void performAction(View view);
    }

    public static abstract class AbstractAction implements Action {
        private final int mDrawable;
        /**
         * The root view from this action's latest inflation, set by setView; null until the action
         * is shown.
         */
        protected View view;

        public AbstractAction(int drawable) {
            mDrawable = drawable;
        }

        @Override
        public int getDrawable() {
            return mDrawable;
        }

        @Override
        public int getLayout() {
            // Default layout for every action; a subclass may override it, but its layout must
            // still hold the R.id.actionbar_item button.
            return R.layout.actionbar_item;
        }

        @Override
        public void setView(View view) {
            this.view = view;
        }
    }

    /**
     * Starts its intent.
     */
    public static class IntentAction extends AbstractAction {
        private final Context mContext;
        private final Intent mIntent;

        public IntentAction(Context context, Intent intent, int drawable) {
            super(drawable);
            mContext = context;
            mIntent = intent;
        }

        @Override
        public void performAction(View view) {
            mContext.startActivity(mIntent);
        }
    }

    /**
     * Goes back to the home screen, bringing an existing one forward.
     */
    public static class HomeAction extends IntentAction {
        public HomeAction(Context context, Intent intent, int drawable) {
            // Intent.addFlags changes and returns the given intent, so the caller's intent carries
            // the flags too; CLEAR_TOP closes the activities above an existing home activity.
            super(context, intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP), drawable);
        }
    }

    public interface ViewRunnable {
        void run(View view);
    }

    /**
     * Runs its runnable with the clicked view.
     */
    public static class RunnableAction extends AbstractAction {
        private final ViewRunnable mRunnable;

        public RunnableAction(int drawable, ViewRunnable runnable) {
            super(drawable);
            mRunnable = runnable;
        }

        @Override
        public void performAction(View view) {
            mRunnable.run(view);
        }
    }
}
