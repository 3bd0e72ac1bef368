/*
 * Lists the notices of a chosen set of types as one tab of the notices screen, and rebuilds the
 * list whenever the news store changes. newInstance stores the requested types in the fragment
 * arguments, and the shared base class provides the types and core used here. On resume the
 * adapter is created once, attached and refreshed, and the fragment starts observing the news
 * store. The store callback rebuilds the adapter's snapshot and redraws the list. Each row binds
 * its notice's accept, ignore and view actions.
 */
package ata.squid.kaw.notice;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ata.core.activity.Injector;
import ata.core.activity.ObserverFragment;
import ata.core.util.Utility;
import ata.squid.common.BaseFragment;
import ata.squid.common.notice.NoticesTabCommonFragment;
import ata.squid.common.widget.SquidListView;
import ata.squid.core.models.notice.Notice;
import ata.squid.core.stores.NewsStore;
import ata.squid.kaw.R;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;

public class NoticesFragment extends NoticesTabCommonFragment {
    
    @Injector.InjectView(saveState = true, value = R.id.notices_list)
    protected SquidListView noticesList;

    protected NoticeAdapter adapter;
    
    /**
     * Each type is stored by its toString() name under the "types" key; called with no arguments,
     * it stores an empty list.
     */
    public static NoticesFragment newInstance(Notice.Type... types){
        Bundle bundle = new Bundle();
        ArrayList<String> s = new ArrayList<String>();
        for (Notice.Type t : types) {
            s.add(t.toString());
        }
        bundle.putStringArrayList("types", s);
        NoticesFragment f = new NoticesFragment();
        f.setArguments(bundle);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.notices_list, parent, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter outlives pause and resume, so it is built only the first time and reattached
        // afterwards.
        if (adapter == null) {
            adapter = new NoticeAdapter(types);
        }
        noticesList.setAdapter(adapter);
        adapter.updateNotices();
        observe(core.newsStore, newsChanged);

        // The observer callback is invoked once by hand so the list refreshes now instead of
        // waiting for the next store change.
        newsChanged.onUpdate(core.newsStore, null);
    }

    protected ObserverFragment.Observes<NewsStore> newsChanged = new BaseFragment.BaseObserves<NewsStore>() {
        @Override
        public void onUpdate(NewsStore newsStore, Object context) {
            // The adapter is null if the store notifies before onResume has created it, and then
            // there is nothing to refresh.
            if (adapter != null) {
                noticesList.showLoading();
                adapter.updateNotices();
                adapter.notifyDataSetChanged();
                noticesList.hideLoading();
            }
        }
    };

    protected class NoticeAdapter extends Injector.InjectorAdapter<ViewHolder, Notice> {
        /**
         * Snapshot of the visible notices. getCount and getItem read only this, so the list
         * changes only after updateNotices runs and notifyDataSetChanged is called.
         */
        private ImmutableList<Notice> notices;
        private final Notice.Type[] types;
        
        public NoticeAdapter(Notice.Type[] types) {
            super(NoticesFragment.this.getActivity(), R.layout.notices_item, ViewHolder.class, null);
            this.types = types;
            updateNotices();
        }

        /**
         * Asks the news store for the notices of this adapter's types and keeps only those that
         * are not hidden, in the order the store returned them.
         */
        private void updateNotices() {
            ImmutableList<Notice> ns = NoticesFragment.this.core.newsStore.getNotices(types);
            ImmutableList.Builder<Notice> nsBuilder = ImmutableList.builder();
            for (Notice n : ns) {
                if (!n.hidden()) {
                    nsBuilder.add(n);
                }
            }
            notices = nsBuilder.build();
        }
        
        @Override
        public int getCount() {
            return notices.size();
        }

        @Override
        protected void bindView(int position, final Notice notice, View convertView, ViewGroup parent, ViewHolder holder) {
            // Every row gets a listener that does nothing, which replaces any listener a recycled
            // row still had.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            holder.icon.setImageResource(notice.getIcon());
            holder.title.setText(notice.getTitle());
            holder.description.setText(notice.getDescription());
            // The age is the server's current time minus the notice timestamp, shown as a fuzzy
            // duration.
            holder.timestamp.setText(Utility.formatFuzzyDuration(core.getCurrentServerTime() - notice.timestamp));
            // Accept and ignore show only for notices that answer them, such as guild invitations;
            // their listeners confirm in and report to this screen.
            notice.baseActivity = getBaseActivity();
            View.OnClickListener accept = notice.getAcceptOnClickListener(), ignore = notice.getIgnoreOnClickListener();
            holder.acceptButton.setText(notice.getAcceptButtonText());
            // A null listener hides the button, and passing null to setOnClickListener also clears
            // a listener left over from a recycled row.
            holder.acceptButton.setVisibility(accept == null ? View.GONE : View.VISIBLE);
            holder.acceptButton.setOnClickListener(accept);
            holder.ignoreButton.setText(notice.getIgnoreButtonText());
            holder.ignoreButton.setVisibility(ignore == null ? View.GONE : View.VISIBLE);
            holder.ignoreButton.setOnClickListener(ignore);
            final Intent intent = notice.getIntent(getActivity());
            // Notices without an intent hide the view button, and the click handler still checks
            // the intent for null.
            holder.viewButton.setVisibility(intent == null ? View.GONE : View.VISIBLE);
            holder.viewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (intent != null) {
                        String uri = intent.getAction();
                        // incrementActivityCount comes after the action check, so it is called
                        // only for profile actions. When it returns true, the count is reset, home
                        // is started beneath the profile, and the profile is counted again.
                        if (uri != null && uri.contains("ViewProfile") && core.incrementActivityCount("RemoteProfile")) {
                            core.resetActivityCount();
                            getBaseActivity().startHomeActivity();
                            core.incrementActivityCount("RemoteProfile");
                        } else if (uri != null && uri.contains("ViewOwnProfile")) {
                            core.resetActivityCount();
                            getBaseActivity().startHomeActivity();
                        }
                        // This notices screen is finished once the target activity has been
                        // started.
                        startActivity(intent);
                        getActivity().finish();
                    }
                }
            });
        }

        @Override
        public Notice getItem(int position) {
            return notices.get(position);
        }
    }

    /**
     * Row views found by id in the notices_item layout and filled in by bindView.
     */
    private static class ViewHolder {
        @Injector.InjectView(R.id.notices_item_icon)
        private ImageView icon;

        @Injector.InjectView(R.id.notices_item_title)
        private TextView title;

        @Injector.InjectView(R.id.notices_item_timestamp)
        private TextView timestamp;

        @Injector.InjectView(R.id.notices_item_description)
        private TextView description;

        @Injector.InjectView(R.id.notices_item_button)
        private View viewButton;

        @Injector.InjectView(R.id.notices_item_accept_button)
        private TextView acceptButton;

        @Injector.InjectView(R.id.notices_item_ignore_button)
        private TextView ignoreButton;
    }
}
