/*
 * Binds views to fields marked with InjectView by reflection, and saves and restores the scroll
 * position or text of fields flagged with saveState. ViewInjector scans a holder class once for
 * marked fields. Each injectMembers call then looks every id up in a view or activity and writes
 * the result into a holder. The save and restore methods read those same fields back from the
 * holder that was injected last. The activity, fragment, view-controller and list-adapter base
 * classes each own one ViewInjector and call it at fixed lifecycle points: injection once views
 * exist, a snapshot on pause or save, and a restore on resume.
 */
package ata.core.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import ata.core.util.DebugLog;

import com.google.common.collect.ImmutableSet;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

@SuppressWarnings("unused")
public class Injector {

    public static String getTag() {
        return Injector.class.getSimpleName();
    }

    /**
     * Marks a field to receive the view whose id is value(). With saveState true, that view's
     * scroll position or text also goes into the bundle built by getSaveBundle. Runtime retention
     * is required because the injector reads the annotation by reflection.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ ElementType.FIELD })
    public @interface InjectView {
        int value();

        boolean saveState() default false;
    }

    // ViewInjector
    public static class ViewInjector<ViewHolder> {

        /**
         * Every marked field found in the holder class and its superclasses. viewsForSaving is the
         * subset whose annotation sets saveState, so the save and restore loops never touch the
         * other fields.
         */
        protected ArrayList<ViewMembersInjector> viewsForInjection = new ArrayList<ViewMembersInjector>();
        protected ArrayList<ViewMembersInjector> viewsForSaving = new ArrayList<ViewMembersInjector>();
        public Class<? extends ViewHolder> viewType;
        private final LayoutInflater inflater;
        /**
         * Layout used only by injectView. Callers that only bind existing views pass 0 and never
         * call injectView.
         */
        private final int layoutId;

        /**
         * Fields are collected once per injector, so repeated injection, as for adapter rows, does
         * no further scanning.
         */
        public ViewInjector(Context context, int layoutId, Class<? extends ViewHolder> viewType) {
            this.layoutId = layoutId;
            inflater = LayoutInflater.from(context);
            this.viewType = viewType;
            // Walks from viewType up to Object, adding each class's declared fields, so private
            // fields of superclasses are found too. The set drops any field seen twice.
            ImmutableSet.Builder<Field> builder = ImmutableSet.builder();
            Class<?> holderType = viewType;
            while (holderType != Object.class) {
                for (Field field : holderType.getDeclaredFields()) {
                    builder.add(field);
                }
                holderType = holderType.getSuperclass();
            }
            for (Field field : builder.build())
                if (field.isAnnotationPresent(InjectView.class)) {
                    // Opens private fields for the later reflective get and set.
                    field.setAccessible(true);
                    InjectView annotation = field.getAnnotation(InjectView.class);
                    ViewMembersInjector injector = new ViewMembersInjector(field, annotation);
                    viewsForInjection.add(injector);
                    if (annotation.saveState()) {
                        viewsForSaving.add(injector);
                    }
                }
        }

        /**
         * Binds one marked field. It remembers the holder from its last injectMembers call, and
         * applySavedBundle and getSaveBundle read the field from that holder, so injection must
         * run before either of them is called.
         */
        class ViewMembersInjector {
            public Object holder;
            protected Field field;
            protected InjectView annotation;

            public ViewMembersInjector(Field field, InjectView annotation) {
                this.field = field;
                this.annotation = annotation;
            }

            public void injectMembers(Object holder, Object viewOrActivity) {
                this.holder = holder;
                View view = null;
                try {
                    // A View source is searched only in its own subtree, while an Activity
                    // searches its whole window. Any other source fails at once.
                    if (viewOrActivity instanceof View) {
                        view = ((View) viewOrActivity).findViewById(annotation.value());
                    } else if (viewOrActivity instanceof Activity) {
                        view = ((Activity) viewOrActivity).findViewById(annotation.value());
                    } else {
                        throw new RuntimeException("Expected view or activity.");
                    }

                    // An id that is not found leaves the field's current value in place rather
                    // than nulling it, so fields can be filled from several subtrees in turn.
                    if (view != null) {
                        field.set(holder, view);
                    }
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                } catch (IllegalArgumentException e) {
                    // Field.set throws IllegalArgumentException when the found view's class
                    // doesn't fit the field's type, for example a Button id on a ListView field.
                    // The rethrown message names both types and the field.
                    throw new IllegalArgumentException(String.format("Can't assign %s value %s to %s field %s", ((view != null) ? view.getClass() : "(null)"), view, field.getType(),
                            field.getName()));
                }
            }
        }

        /**
         * Reads the keys written by getSaveBundle, built from the view id: id 42 gives
         * viewstate-42-position and viewstate-42-offset for a list, and viewstate-42 for a scroll
         * view or text view. Each change is posted to the view's message queue, so it runs on the
         * UI thread after the current callback returns, not straight away.
         */
        public void applySavedBundle(Bundle savedInstanceState) {
            for (final ViewMembersInjector injector : viewsForSaving) {
                try {
                    if (ListView.class.isAssignableFrom(injector.field.getType())) {
                        // Position -1 means nothing was saved, so the list is left alone. A
                        // missing offset defaults to 0, which puts the saved row flush with the
                        // top.
                        int position = savedInstanceState.getInt("viewstate-" + injector.annotation.value() + "-position", -1);
                        int offset = savedInstanceState.getInt("viewstate-" + injector.annotation.value() + "-offset", 0);
                        if (position != -1) {
                            final ListView view = (ListView) injector.field.get(injector.holder);
                            if (view != null)
                                view.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        view.setSelectionFromTop(position, offset);
                                    }
                                });
                        }
                    } else if (ScrollView.class.isAssignableFrom(injector.field.getType())) {
                        final int scrollY = savedInstanceState.getInt("viewstate-" + injector.annotation.value(), 0);
                        // A saved 0 is the top, where a new scroll view already sits, so there is
                        // nothing to restore.
                        if (scrollY != 0) {
                            final ScrollView view = (ScrollView) injector.field.get(injector.holder);
                            if (view != null) {
                                view.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        view.scrollTo(0, scrollY);
                                    }
                                });
                            }
                        }
                    } else if (NestedScrollView.class.isAssignableFrom(injector.field.getType())) {
                        final int scrollY = savedInstanceState.getInt("viewstate-" + injector.annotation.value(), 0);
                        if (scrollY != 0) {
                            final NestedScrollView view = (NestedScrollView) injector.field.get(injector.holder);
                            if (view != null) {
                                view.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        view.scrollTo(0, scrollY);
                                    }
                                });
                            }
                        }
                    } else if (TextView.class.isAssignableFrom(injector.field.getType())) {
                        // Null means no text was saved. An empty saved string still overwrites the
                        // current text.
                        final String text = savedInstanceState.getString("viewstate-" + injector.annotation.value());
                        if (text != null) {
                            final TextView view = (TextView) injector.field.get(injector.holder);
                            if (view != null) {
                                view.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        view.setText(text);
                                    }
                                });
                            }
                        }
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Builds a new bundle on every call from the views' present state. A field whose view is
         * null writes no key, which applySavedBundle reads as nothing to restore.
         */
        public Bundle getSaveBundle() {
            Bundle outState = new Bundle();
            for (ViewMembersInjector injector : viewsForSaving) {
                try {
                    if (ListView.class.isAssignableFrom(injector.field.getType())) {
                        ListView view = (ListView) injector.field.get(injector.holder);
                        if (view != null) {
                            outState.putInt("viewstate-" + injector.annotation.value() + "-position", view.getFirstVisiblePosition());
                            // The offset is the first visible child's top in pixels, which is
                            // negative when that row is partly scrolled off. With no children,
                            // only the position is written.
                            View firstVisible = view.getChildAt(0);
                            if (firstVisible != null) {
                                outState.putInt("viewstate-" + injector.annotation.value() + "-offset", firstVisible.getTop());
                            }
                        }
                    } else if (ScrollView.class.isAssignableFrom(injector.field.getType())) {
                        ScrollView view = (ScrollView) injector.field.get(injector.holder);
                        if (view != null)
                            outState.putInt("viewstate-" + injector.annotation.value(), view.getScrollY());
                    } else if (NestedScrollView.class.isAssignableFrom(injector.field.getType())) {
                        NestedScrollView view = (NestedScrollView) injector.field.get(injector.holder);
                        if (view != null)
                            outState.putInt("viewstate-" + injector.annotation.value(), view.getScrollY());
                    } else if (TextView.class.isAssignableFrom(injector.field.getType())) {
                        TextView view = (TextView) injector.field.get(injector.holder);
                        if (view != null) {
                            // The text is stored as a plain String, so any styling spans are lost
                            // on restore.
                            outState.putString("viewstate-" + injector.annotation.value(), view.getText().toString());
                        }
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
            return outState;
        }

        /**
         * The arguments here are source then holder, the reverse order of
         * ViewMembersInjector.injectMembers.
         */
        public void injectMembers(Object viewOrActivity, ViewHolder holder) {
            for (ViewMembersInjector i : viewsForInjection) {
                i.injectMembers(holder, viewOrActivity);
            }
        }

        /**
         * contents serves only to supply layout parameters; the inflated view is not attached to
         * it.
         */
        public View injectView(ViewGroup contents) {
            return inflater.inflate(layoutId, contents, false);
        }

        /**
         * With addToContents true, the inflated view is also appended as the last child of
         * contents.
         */
        public View injectView(ViewGroup contents, boolean addToContents) {
            View v = inflater.inflate(layoutId, contents, false);
            if (addToContents)
                contents.addView(v);
            return v;
        }
    }

    /**
     * Activity base that binds its own marked fields from its content view and carries the
     * saveState views' state in stateBundle across pause, resume and recreation.
     */
    public static abstract class InjectorActivity extends FragmentActivity {
        /**
         * Holds either the system's saved state from onCreate or the latest snapshot; onPostResume
         * restores from it.
         */
        protected Bundle stateBundle = null;
        protected ViewGroup mContentView;

        private ViewInjector<InjectorActivity> viewInjector;
        /**
         * Starts true, so the activity counts as paused until its first onResume.
         */
        private AtomicBoolean isPaused = new AtomicBoolean(true);

        /**
         * Binds fields from views under the given view, such as one inflated later. setContentView
         * must have run first, because the injector is created there.
         */
        protected void injectSubview(View view) {
            viewInjector.injectMembers(view, this);
        }

        protected boolean isPaused() {
            return isPaused.get();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            // Kept so that onPostResume can restore it once views exist.
            stateBundle = savedInstanceState;

            super.onCreate(savedInstanceState);
        }

        @Override
        protected void onPause() {
            isPaused.set(true);
            // The snapshot is taken here, before the views can change while the activity is
            // hidden.
            if (viewInjector != null)
                stateBundle = viewInjector.getSaveBundle();
            super.onPause();
        }

        @Override
        protected void onPostResume() {
            // The restore runs after onResume has finished.
            if (stateBundle != null && viewInjector != null)
                viewInjector.applySavedBundle(stateBundle);
            super.onPostResume();
        }

        @Override
        protected void onResume() {
            isPaused.set(false);

            // Takes a snapshot right away, when none is held yet, so that onSaveInstanceState has
            // data even if it runs before any pause.
            if (viewInjector != null && stateBundle == null)
                stateBundle = viewInjector.getSaveBundle();
            super.onResume();
        }

        @Override
        protected void onSaveInstanceState(Bundle outState) {
            // While resumed, the live views are read. Once paused, the snapshot from onPause is
            // kept, so the saved state is the state as it was at pause.
            if (viewInjector != null && !isPaused())
                stateBundle = viewInjector.getSaveBundle();
            if (stateBundle != null)
                outState.putAll(stateBundle);
            super.onSaveInstanceState(outState);
        }

        @Override
        public void setContentView(int layoutResID) {
            // The layout is inflated with no parent, kept in mContentView, and passed to the View
            // overload of setContentView.
            setContentView(mContentView = (ViewGroup) LayoutInflater.from(this).inflate(layoutResID, null));
            // Built on the first call only, from getClass(), so fields declared in the concrete
            // subclass are scanned.
            if (viewInjector == null)
                viewInjector = new ViewInjector<Injector.InjectorActivity>(this, layoutResID, getClass());
            // The activity is both holder and source, so views are found with
            // Activity.findViewById.
            viewInjector.injectMembers(this, this);
        }
    }

    /**
     * Fragment counterpart of InjectorActivity; fields are bound from the fragment's root view
     * when onViewCreated runs.
     */
    public static abstract class InjectorFragment extends Fragment {

        private ViewInjector<InjectorFragment> viewInjector;
        private AtomicBoolean isPaused = new AtomicBoolean(true);
        protected Bundle stateBundle = null;

        protected boolean isPaused() {
            return isPaused.get();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            // Held until onResume restores it onto the views.
            stateBundle = savedInstanceState;
            super.onCreate(savedInstanceState);
        }

        @Override
        public void onPause() {
            isPaused.set(true);
            if (viewInjector != null)
                stateBundle = viewInjector.getSaveBundle();
            super.onPause();
        }

        @Override
        public void onResume() {
            isPaused.set(false);
            super.onResume();
            // The restore runs after super.onResume, because a fragment has no onPostResume step.
            if (stateBundle != null && viewInjector != null)
                viewInjector.applySavedBundle(stateBundle);
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            if (viewInjector != null && !isPaused())
                stateBundle = viewInjector.getSaveBundle();
            if (stateBundle != null)
                outState.putAll(stateBundle);
            super.onSaveInstanceState(outState);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            if (viewInjector == null)
                viewInjector = new ViewInjector<Injector.InjectorFragment>(getActivity(), 0, getClass());
            // Runs again on every new view, so the fields point at the newest view hierarchy.
            viewInjector.injectMembers(view, this);
        }

    }

    /**
     * Wraps one view and binds the subclass's marked fields from it during construction.
     */
    public static abstract class InjectorViewController {

        protected final View view;
        private final ViewInjector<InjectorViewController> viewInjector;

        /**
         * Binds from an existing view. viewType should be the concrete subclass so that its fields
         * are scanned.
         */
        public InjectorViewController(View view, Class<? extends InjectorViewController> viewType) {
            viewInjector = new ViewInjector<InjectorViewController>(view.getContext(), 0, viewType);
            viewInjector.injectMembers(view, this);
            this.view = view;
        }

        public InjectorViewController(ViewGroup parent, int layoutId,
                Class<? extends InjectorViewController> viewType) {
            // Inflates layoutId, appends it to parent, then binds fields from the new view.
            viewInjector = new ViewInjector<InjectorViewController>(parent.getContext(), layoutId, viewType);
            View injectedView = viewInjector.injectView(parent, true);
            viewInjector.injectMembers(injectedView, this);
            view = injectedView;
        }

        public View getView() {
            return view;
        }

        /**
         * Fields whose ids are not under the given view keep their earlier values.
         */
        protected void injectSubview(View view) {
            viewInjector.injectMembers(view, this);
        }
    }

    /**
     * List adapter that inflates one layout per row and keeps a ViewHolder, filled by injection,
     * as the row view's tag.
     */
    public static abstract class InjectorAdapter<ViewHolder, ContentModel> extends BaseAdapter {

        protected final List<ContentModel> contentList;
        private final ViewInjector<ViewHolder> viewInjector;

        public InjectorAdapter(Context context, int resource, Class<ViewHolder> viewType, List<ContentModel> contents) {
            // The list is copied, so later changes to the caller's list are not seen here. Null
            // gives an empty list.
            if (contents == null)
                this.contentList = new ArrayList<ContentModel>();
            else
                this.contentList = new ArrayList<ContentModel>(contents);
            viewInjector = new ViewInjector<ViewHolder>(context, resource, viewType);
        }

        public void clearContents() {
            contentList.clear();
        }

        protected abstract void bindView(int position, ContentModel item, View view, ViewGroup parent,
                ViewHolder holder);

        public int getContentListSize() {
            return contentList.size();
        }

        @Override
        public int getCount() {
            return contentList.size();
        }

        @Override
        public ContentModel getItem(int position) {
            return contentList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0.
            return 0;
        }

        @SuppressWarnings("unchecked")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                ViewHolder holder;
                // A new row is inflated and gets a new holder. A recycled row reuses the holder
                // stored in its tag, so injection runs once per row view.
                if (convertView == null) {
                    convertView = viewInjector.injectView(parent);
                    // ViewHolder needs a no-argument constructor, and setAccessible lets that
                    // constructor be private. A non-static inner class has none, because its
                    // constructor takes the outer instance.
                    Constructor<? extends ViewHolder> c = viewInjector.viewType.getDeclaredConstructor();
                    c.setAccessible(true);
                    holder = (ViewHolder) c.newInstance();
                    viewInjector.injectMembers(convertView, holder);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                bindView(position, getItem(position), convertView, parent, holder);
            } catch (Exception e) {
                DebugLog.e(Injector.getTag(), "Error when injecting, Reason:", e);
            }
            return convertView;
        }

        public void updateContents(List<ContentModel> newContents) {
            // List.equals compares element by element, so [a, b] against an equal [a, b] changes
            // nothing and fires no notification. Null never equals the list, so it clears the list
            // and notifies.
            if (!contentList.equals(newContents)) {
                contentList.clear();
                if (newContents != null)
                    contentList.addAll(newContents);
                notifyDataSetChanged();
            }
        }
    }
}
