/*
 * Shows the player's active hunt events as tabs, one per event, each holding a sectioned list of
 * rewards under a header with banner, leaderboard buttons, rank, item count, a checkpoint progress
 * bar and a countdown. On login it gets one progress model per event id into progressMap, asks it
 * to load from the server and observes it so a reward dialog can appear. setupTab then builds the
 * tabs, and each tab's content factory creates a RewardListAdapter that observes the same progress
 * object to redraw its header. Each adapter also registers with a shared Timer that posts a time
 * refresh to the main thread every second until onPause cancels it.
 */
package ata.squid.kaw.hunt_event;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import ata.common.ActivityUtils;
import ata.common.AmazingAdapter;
import ata.common.AmazingListView;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.core.meta.SharedModel;
import ata.core.util.Utility;
import ata.squid.common.BaseActivity;
import ata.squid.common.hunt_event.HuntEventCommonActivity;
import ata.squid.common.social.ForumCommonActivity;
import ata.squid.common.widget.SquidTabHeader;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.hunt_event.HuntEventInfo;
import ata.squid.core.models.hunt_event.HuntEventLeaderboardType;
import ata.squid.core.models.hunt_event.HuntEventRewardInfo;
import ata.squid.core.models.hunt_event.UserEventProgress;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.kaw.R;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * onLogin must fill progressMap before setupTab runs, because the tab content factories build
 * adapters that read their progress object from that map.
 */
public class HuntEventActivity extends HuntEventCommonActivity {
    @Injector.InjectView(android.R.id.tabhost)
    public TabHost tabHost;
    
    /**
     * Keyed by event id; an entry is created only once per id, so later logins reuse the same
     * model instance that existing adapters already observe.
     */
    Map<Integer, UserEventProgress> progressMap = new HashMap<Integer, UserEventProgress>();
    /**
     * Observers are also keyed by event id; each login puts a fresh observer under the id,
     * replacing the previous entry in this map.
     */
    Map<Integer, BaseActivity.BaseObserves<UserEventProgress>> progressObservers = new HashMap<Integer, BaseActivity.BaseObserves<UserEventProgress>>();
    
    // we need a timer control to keep the timer updated
    Timer eventTimer = new Timer();
    /**
     * Runs on the Timer's background thread, so it posts updateTime to the main looper, since
     * views may only be changed on the UI thread.
     */
    private class EventTimerTask extends TimerTask {
        RewardListAdapter adapter;
        
        public EventTimerTask(RewardListAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public void run() {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    adapter.updateTime();
                }
            });
        }
    }
    /**
     * Each call adds another fixed-rate task with no delay and a one-second period, so with
     * several adapters the timer fires once per second for each of them. A new Timer is created
     * when stopEventTimer has cleared the field, because a cancelled Timer rejects new tasks.
     */
    protected void scheduleAdapterForUpdate(RewardListAdapter adapter) {
        if (eventTimer == null) {
            eventTimer = new Timer();
        }
        eventTimer.scheduleAtFixedRate(new EventTimerTask(adapter), 0, 1000);
    }
    /**
     * Cancelling drops every scheduled task at once; setting the field to null lets
     * scheduleAdapterForUpdate start a fresh Timer. Within this file only the RewardListAdapter
     * constructor schedules tasks.
     */
    protected void stopEventTimer() {
        if (eventTimer != null) {
            eventTimer.cancel();
            eventTimer = null;
        }
    }
    
    @Override
    protected void onLogin() throws RemoteClient.FriendlyException {
        // With no active events a toast is shown and the activity closes before any layout is set
        // or any progress is requested.
        if (core.accountStore.getEvents().getActiveEvents().size() == 0) {
            ActivityUtils.makeToast(this, "No Active events", 0).show();
            finish();
            return;
        }
        setContentViewWithChatShell(R.layout.events);
        setTitle("Events");
        //sync progress objects
        for (final HuntEventInfo info : core.accountStore.getEvents().getActiveEvents()) {
            // Reuse the model already stored for this id so the instance stays the one adapters
            // observe.
            if (!progressMap.containsKey(info.id)) {
                progressMap.put(info.id, SharedModel.get(UserEventProgress.class, info.id));
            }
            // Requested on every login so progress data is refreshed even when the model already
            // existed.
            progressMap.get(info.id).loadFromServer();
            progressObservers.put(info.id, new BaseObserves<UserEventProgress>() {
                @Override
                public void onUpdate(UserEventProgress store, Object context) {
                    // Any update of this event's progress re-checks whether the currently shown
                    // tab's event has a reward to present.
                    tryDisplayRewardDialog();
                }
            });
            observe(progressMap.get(info.id), progressObservers.get(info.id));
        }

        
        // Runs after the loop because the content factories create adapters that look up
        // progressMap by event id.
        setupTab();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the per-second header ticks while the activity is not in the foreground.
        stopEventTimer();
    }

    protected void setupTab() {
        // Once setup() has run the tab content frame is known, so a repeated onLogin returns here
        // and keeps the tabs already built.
        if (tabHost.getTabContentView() != null) {
            // already set up
            return;
        }
        
        tabHost.setup();

        
        List<HuntEventInfo> events = core.accountStore.getEvents().getActiveEvents();
        // The header background depends on position: the first tab uses the left selector, the
        // last the right one and all others the middle one; with two events that gives left,
        // right, and a single event gets the left one.
        for (int i = 0; i < events.size(); i++) {
            HuntEventInfo info = events.get(i);
            SquidTabHeader header = new SquidTabHeader(this);
            if (i == 0) {
                header.setHeaderBackground(R.drawable.tab_header_left_selector);
            } else if (i == events.size() - 1) {
                header.setHeaderBackground(R.drawable.tab_header_right_selector);
            } else {
                header.setHeaderBackground(R.drawable.tab_header_mid_selector);
            }
            header.setHeader(info.name, 0);
            
            // The tab tag is the event name, which is what currentTab holds and what
            // tryDisplayRewardDialog compares with info.name to find the event.
            TabHost.TabSpec spec = tabHost.newTabSpec(info.name).setIndicator(header.getHeader());
            spec.setContent(new HuntListContentFactory(info));
            tabHost.addTab(spec);
        }
        
        // With no events no tab was added, so the activity closes.
        if (events.size() == 0) {
            finish();
            return;
        }
        
        // A single event needs no tab strip, so it is hidden; otherwise it is shown.
        if (events.size() == 1) {
            tabHost.getTabWidget().setVisibility(View.GONE);
        } else {
            tabHost.getTabWidget().setVisibility(View.VISIBLE);
        }
        
        // The new tag is stored before tryDisplayRewardDialog runs, because that method picks the
        // event by currentTab.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                currentTab = tabId;
                tryDisplayRewardDialog();
            }
        });
        
        // A tab chosen earlier is restored by its tag; otherwise the first tab is selected and its
        // tag recorded so currentTab is set from here on.
        if (currentTab != null) {
            tabHost.setCurrentTabByTag(currentTab);
        } else {
            tabHost.setCurrentTab(0);
            currentTab = tabHost.getCurrentTabTag();
        }
    }

    /**
     * Tag, and so the event name, of the tab on screen; null until setupTab sets it.
     */
    String currentTab = null;
    /**
     * Finds the active event whose name equals currentTab and shows a HuntRewardDialog for its id
     * when that event's progress is presentable and flags a reward as available. Each qualifying
     * call shows a new dialog instance.
     */
    void tryDisplayRewardDialog() {
        // if there is reward available, show reward dialog
        for (HuntEventInfo info : core.accountStore.getEvents().getActiveEvents()) {
            if (currentTab.equals(info.name)) {
                if (progressMap.get(info.id).isPresentable() && progressMap.get(info.id).rewardAvailable) {
                    HuntRewardDialog.newInstance(info.id).show(getSupportFragmentManager(), HuntRewardDialog.class.getName());
                }
            }
        }
    }
    
    /**
     * TabHost calls this when a tab's content is needed; it builds a list whose header and footer
     * are wired to a fresh adapter for one event.
     */
    private class HuntListContentFactory implements TabHost.TabContentFactory {
        private HuntEventInfo eventInfo;
        
        public HuntListContentFactory(HuntEventInfo eventInfo) {
            this.eventInfo = eventInfo;
        }
        
        @Override
        public View createTabContent(String tag) {
            AmazingListView list = (AmazingListView) LayoutInflater.from(HuntEventActivity.this).inflate(R.layout.event_list, null);
            ViewGroup header = (ViewGroup) LayoutInflater.from(HuntEventActivity.this).inflate(R.layout.event_progress_header, null);
            ViewGroup footer = (ViewGroup) LayoutInflater.from(HuntEventActivity.this).inflate(R.layout.event_list_footer, null);
            // The adapter keeps references to the header and footer so it can fill and redraw them
            // as progress changes.
            RewardListAdapter adapter = new RewardListAdapter(eventInfo);
            adapter.setHeader(header);
            adapter.setFooter(footer);
            
            // Header and footer are added before setAdapter, the order older ListView versions
            // require.
            list.addHeaderView(header);
            list.addFooterView(footer);
            
            list.setAdapter(adapter);
            
            return list;
        }
    }
    
    /**
     * Flattens three sections into one position range: section 0 holds the current reward tier
     * (zero or one row), section 1 the FIXED rewards and section 2 the TOP rewards. With sizes 1,
     * 4 and 2 there are 7 rows, and position 5 falls in section 2 at index 0.
     */
    private class RewardListAdapter extends AmazingAdapter<HuntEventActivity.ViewHolder, HuntEventRewardInfo> {
        private HuntEventInfo eventInfo;
        private UserEventProgress progress;
        private ViewGroup header;
        private Item collectionItem;
        public final List<String> sectionHeaders = new ArrayList<String>();
        public final List<List<HuntEventRewardInfo>> sections = new ArrayList<List<HuntEventRewardInfo>>();
        /**
         * Server time, in the same units as getCurrentServerTime, of the last progress poll made
         * by updateTime; starting at 0 lets the first check poll at once.
         */
        private int lastPollTime = 0;
        
        public RewardListAdapter(final HuntEventInfo eventInfo) {
            // An empty list goes to the superclass because rows come from sections through the
            // overridden getCount and getItem.
            super(HuntEventActivity.this, R.layout.event_item, HuntEventActivity.ViewHolder.class, Lists.newArrayList());
            this.eventInfo = eventInfo;
            // The item supplies the name shown in the header and in TOP reward subtitles.
            collectionItem = SquidApplication.sharedApplication.techTree.getItem(eventInfo.itemId);
            // The progress object must already be in progressMap, which onLogin fills; it is
            // shared with the activity's own observer.
            progress = progressMap.get(eventInfo.id);
            sectionHeaders.add("Current Reward");
            sectionHeaders.add("All Rewards");
            sectionHeaders.add("Top Rewards");
            // Section 0 starts empty and is filled by updateHeader once progress names a current
            // reward tier.
            sections.add(new ArrayList<HuntEventRewardInfo>());
            sections.add(eventInfo.getRewardsOfType(HuntEventRewardInfo.RewardType.FIXED));
            sections.add(eventInfo.getRewardsOfType(HuntEventRewardInfo.RewardType.TOP));
            // On each progress update the header is redrawn, and notifyDataSetChanged makes the
            // list pick up a refreshed section 0.
            observe(progress, new BaseObserves<UserEventProgress>() {
                @Override
                public void onUpdate(UserEventProgress store, Object context) {
                    updateHeader();
                    notifyDataSetChanged();
                }
            });
            // Starts the one-second countdown ticks as soon as the adapter exists.
            scheduleAdapterForUpdate(this);
        }

        /**
         * With no event url the whole footer is hidden; otherwise its forum button is shown and
         * opens that url.
         */
        private void setFooter(ViewGroup footer) {
            ImageButton button = (ImageButton) footer.findViewById(R.id.event_forum_button);
            if (eventInfo.url == null || eventInfo.url.equals("")) {
                footer.setVisibility(View.GONE);
            } else {
                button.setVisibility(View.VISIBLE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(ForumCommonActivity.intentForURL(eventInfo.url));
                    }
                });
            }
        }
        
        /**
         * The header may not be measured yet, so a one-shot global layout listener reruns
         * updateHeader after the first layout, when widths are known, and then removes itself so
         * later layouts do not repeat it. The direct call fills everything that does not need a
         * size.
         */
        private void setHeader(ViewGroup header) {
            this.header = header;
            header.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    RewardListAdapter.this.header.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    updateHeader();
                }
            });
            updateHeader();
        }

        /**
         * Guards setup that must happen once, such as adding checkpoint labels, which would
         * otherwise be added again on every progress update.
         */
        private boolean headerInitialized = false;
        private void updateHeader() {
            if (header == null) {
                return;
            }
            // updateTime returns without change until the header has a non-zero width.
            updateTime();
            
            ImageView progressBarBack = (ImageView) header.findViewById(R.id.progress_bar_back);
            
            if (!headerInitialized) {
                //=============== setup leader board buttons
                final List<HuntEventLeaderboardType> sortedTypes = new ArrayList<HuntEventLeaderboardType>(eventInfo.leaderboardTypes);
                // Sorted by the type's natural order; the first three get buttons 1 to 3, any
                // further types get no button, and unused buttons keep their layout visibility.
                Collections.sort(sortedTypes);
                
                if (sortedTypes.size() > 0) {
                    TextView button = (TextView) header.findViewById(R.id.event_leaderboard_button_1);
                    button.setText(sortedTypes.get(0).name);
                    button.setVisibility(View.VISIBLE);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = ActivityUtils.appIntent(HuntLeaderboardActivity.class);
                            // The click reads from the same sorted list, so each button opens the
                            // leaderboard whose name it shows.
                            intent.putExtra("leaderboard_id", sortedTypes.get(0).id);
                            intent.putExtra("event_id", eventInfo.id);
                            startActivity(intent);
                        }
                    });
                }
                
                if (sortedTypes.size() > 1) {
                    TextView button = (TextView) header.findViewById(R.id.event_leaderboard_button_2);
                    button.setText(sortedTypes.get(1).name);
                    button.setVisibility(View.VISIBLE);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = ActivityUtils.appIntent(HuntLeaderboardActivity.class);
                            intent.putExtra("leaderboard_id", sortedTypes.get(1).id);
                            intent.putExtra("event_id", eventInfo.id);
                            startActivity(intent);
                        }
                    });
                }

                if (sortedTypes.size() > 2) {
                    TextView button = (TextView) header.findViewById(R.id.event_leaderboard_button_3);
                    button.setText(sortedTypes.get(2).name);
                    button.setVisibility(View.VISIBLE);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = ActivityUtils.appIntent(HuntLeaderboardActivity.class);
                            intent.putExtra("leaderboard_id", sortedTypes.get(2).id);
                            intent.putExtra("event_id", eventInfo.id);
                            startActivity(intent);
                        }
                    });
                }


                // ============= setup progress bar header
                if (eventInfo.progressBar == null) {
                    // Without progress bar settings the whole progress area is hidden.
                    header.findViewById(R.id.progress_container).setVisibility(View.GONE);
                } else {
                    // add labels
                    LinearLayout layout = (LinearLayout) header.findViewById(R.id.progress_labels);

                    
                    List<Integer> checkPoints = eventInfo.progressBar.checkPoints;
                    // One label per checkpoint, alternating top and bottom layouts by even and odd
                    // index; checkpoints 100, 500 and 1000 give top, bottom, top.
                    for (int i = 0; i < checkPoints.size(); i++) {
                        int check = checkPoints.get(i);
                        LinearLayout checkItem = null;
                        // Zero width with weight 1 gives each label an equal share of the row,
                        // matching the equal segments used for the fill fraction below.
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                        if (i % 2 == 0) {
                            checkItem = (LinearLayout) getLayoutInflater().inflate(R.layout.event_checkpoint_textview_top, null);
                        } else {
                            checkItem = (LinearLayout) getLayoutInflater().inflate(R.layout.event_checkpoint_textview_bottom, null);
                        }
                        layout.addView(checkItem, params);
                        TextView text = (TextView) checkItem.findViewById(R.id.textview);
                        text.setText(Utility.formatDecimal(check, true, true));
                    }
                    
                    Rect backPadding = new Rect();
                    // The back image's drawable padding plus its view padding is applied to the
                    // label row so the labels line up with the drawn bar, not with the image
                    // edges.
                    progressBarBack.getDrawable().getPadding(backPadding);
                    
                    // account for the background
                    layout.setPadding(progressBarBack.getPaddingLeft() + backPadding.left, layout.getPaddingTop(), 
                            progressBarBack.getPaddingRight() + backPadding.right, layout.getPaddingBottom());
                }

                // set up header images
                core.mediaStore.fetchEventImage(eventInfo.id, (ImageView) header.findViewById(R.id.event_image_banner));
                // Banner and item images are fetched only during the one-time setup.
                core.mediaStore.fetchItemImage(eventInfo.itemId, true, (ImageView) header.findViewById(R.id.event_item_image));

                
                // The help button opens the same event url as the footer's forum button.
                header.findViewById(R.id.event_help_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(ForumCommonActivity.intentForURL(eventInfo.url));
                    }
                });
                headerInitialized = true;
            }

            //=============user specific stuff=============== 
            
            // ========== setup user specific sections view
            if (progress.isPresentable() && progress.currentRewardTierId != null) {
                 // Replaces section 0 with a one-item list holding the reward whose id matches the
                 // current tier; if no reward matches, section 0 keeps its earlier content.
                 for (HuntEventRewardInfo info : eventInfo.rewards) {
                     if (progress.currentRewardTierId.equals(info.id)) {
                         sections.set(0, new ArrayList<HuntEventRewardInfo>());
                         sections.get(0).add(info);
                     }
                 }
            }
            
            //=============== the rank =============== 
            if (!progress.isPresentable() || progress.currentRank == null || progress.currentRank <= 0) {
                // The rank appears only once progress is presentable and holds a positive rank.
                header.findViewById(R.id.event_rank_container).setVisibility(View.GONE);
            } else {
                TextView text = (TextView) header.findViewById(R.id.event_rank);
                text.setText(Integer.toString(progress.currentRank));
                header.findViewById(R.id.event_rank_container).setVisibility(View.VISIBLE);
            }
            
            
            
            //============= emergency box ================
            WebView emergency = (WebView) header.findViewById(R.id.emergency_message);
            // A non-empty emergency message is loaded into the web view as HTML; an empty or null
            // one hides it.
            if (eventInfo.emergencyMessage == null || eventInfo.emergencyMessage.equals("")) {
                emergency.setVisibility(View.GONE);
            } else {
                emergency.loadData(eventInfo.emergencyMessage, "text/html", null);
            }
            // Transparent background so the header shows behind the message.
            emergency.setBackgroundColor(0x00000000);
            
            //============== the progress bar and other user stuff====================
            
            // set up progress bar
            float progressBarWidth = 0;
            
            // set up item info
            TextView itemType = (TextView) header.findViewById(R.id.event_item_type);
            itemType.setText(collectionItem.name);
            // While progress is not presentable the count shows a placeholder and the fill
            // fraction stays 0.
            if (!progress.isPresentable()) {
                TextView itemCount = (TextView) header.findViewById(R.id.event_item_count);
                itemCount.setText("loading....");
            } else {
                // A missing item count counts as 0.
                int count = progress.userItemCount == null ? 0 : progress.userItemCount;
                TextView itemCount = (TextView) header.findViewById(R.id.event_item_count);
                itemCount.setText(Integer.toString(count));
                
                if (eventInfo.progressBar != null) {
                    int lastCheckPoint = 0;
                    // Each checkpoint segment is worth an equal 1/n of the bar: segments fully
                    // passed add 1/n, and the segment holding count adds its linear share. With
                    // checkpoints 100, 500, 1000 and count 300: 1/3 for the first, then
                    // (300-100)/(500-100) = 0.5 of 1/3, giving 0.5. A count above the last
                    // checkpoint yields 1.0.
                    for (int check : eventInfo.progressBar.checkPoints) {
                        if (count <= check) {
                            progressBarWidth += (1.0f / eventInfo.progressBar.checkPoints.size()) * ((count - lastCheckPoint) / (float)(check - lastCheckPoint));
                            break;
                        } else {
                            lastCheckPoint = check;
                            progressBarWidth += 1.0f / eventInfo.progressBar.checkPoints.size();
                        }
                    }
                }
            }
            
            // adjust progress bar 
            ImageView progressBarImage = (ImageView) header.findViewById(R.id.progress_bar);
            FrameLayout progressBarContainer = (FrameLayout) header.findViewById(R.id.progress_bar_container);
            
            RelativeLayout headerContainer = (RelativeLayout) progressBarContainer.getParent();
            // Usable width is the header container's width minus its horizontal padding, which is
            // 0 before the first layout.
            int width = headerContainer.getWidth() - headerContainer.getPaddingLeft() - headerContainer.getPaddingRight();
            Rect padding = new Rect();
            // The bar drawable's padding plus the view padding marks where the filled area starts
            // and ends.
            progressBarImage.getDrawable().getPadding(padding);
            padding.left += progressBarImage.getPaddingLeft();
            padding.right += progressBarImage.getPaddingRight();
            // change width of progress bar
            {
                // The bar image always spans the full width; only its container is narrowed below,
                // so just the filled part is shown.
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) progressBarImage.getLayoutParams();
                params.width = width;
                progressBarImage.setLayoutParams(params);
            }
            
            
            int barWidth = width - padding.left - padding.right;
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) progressBarContainer.getLayoutParams();
            // With width 400 and padding 10 on each side, barWidth is 380; a fraction of 0.5 sets
            // the container to 10 + 190 = 200.
            params.width = padding.left + (int) ((barWidth) * progressBarWidth);
            progressBarContainer.setLayoutParams(params);
        }
        
        /**
         * Called every second by the timer and from updateHeader; does nothing until the header
         * has been laid out.
         */
        private void updateTime() {
            if (header == null || header.getWidth() == 0 || header.getMeasuredWidth() == 0) {
                return;
            }
            // Remaining time is the event end minus current server time; zero or less means the
            // event has ended.
            int secondsLeft = eventInfo.endDate - SquidApplication.sharedApplication.getCurrentServerTime();
            if (secondsLeft > 0) {
                String timerText = Utility.formatDHHMMSS(secondsLeft);
                ((TextView) header.findViewById(R.id.event_timer)).setText(timerText);
                
                header.findViewById(R.id.event_timer).setVisibility(View.VISIBLE);
                header.findViewById(R.id.event_over_image).setVisibility(View.GONE);
            } else {
                // handle the preparing reward state.
                if (progress.isPresentable() && !progress.rewardAvailable && !progress.rewardCollected) {
                    // every minute, refresh information as:
                    //     1. We are in preparing reward status
                    //     2. We have not collected reward
                    if (SquidApplication.sharedApplication.getCurrentServerTime() > lastPollTime + 60) {
                        progress.loadFromServer();
                        lastPollTime = SquidApplication.sharedApplication.getCurrentServerTime();
                    }
                }
                // "Preparing rewards.." is shown only when the user has a reward tier that is
                // neither available nor collected; otherwise the timer is hidden and the
                // event-over image shown.
                if (progress.isPresentable() && progress.currentRewardTierId != null && !progress.rewardAvailable && !progress.rewardCollected) {
                    header.findViewById(R.id.event_timer).setVisibility(View.VISIBLE);
                    header.findViewById(R.id.event_over_image).setVisibility(View.GONE);
                    
                    ((TextView) header.findViewById(R.id.event_timer)).setText("Preparing rewards..");
                } else {
                    header.findViewById(R.id.event_timer).setVisibility(View.GONE);
                    header.findViewById(R.id.event_over_image).setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        protected void bindSectionHeader(View view, int position, boolean displaySectionHeader) {
            // The label is the sectionHeaders entry for the row's section, so it follows the fixed
            // order current, all, top.
            if (displaySectionHeader) {
                view.findViewById(R.id.event_item_header).setVisibility(View.VISIBLE);
                ((TextView) view.findViewById(R.id.event_item_header)).setText(getSections()[getSectionForPosition(position)] + "");
            } else {
                view.findViewById(R.id.event_item_header).setVisibility(View.GONE);
            }

        }

        @Override
        public int getCount() {
            // Total rows is the sum of section sizes, e.g. 1 + 4 + 2 = 7.
            int count = 0;
            for (List<HuntEventRewardInfo> section: sections) {
                count += section.size();
            }
            return count;
        }

        @Override
        public int getPositionForSection(int section) {
            // Out-of-range sections are clamped to the first or last one before finding the
            // position of its first row; with sizes 1, 4, 2, section 2 starts at position 5, and
            // an empty section returns where the next one begins.
            if (section < 0) {
                section = 0;
            }
            if (section >= sections.size()) {
                section = sections.size() - 1;
            }

            int position = 0;
            for (int i = 0; i < sections.size(); i++) {
                if (section == i) {
                    return position;
                }
                position += sections.get(i).size();
            }
            return 0;
        }

        @Override
        public int getSectionForPosition(int position) {
            int last = 0;
            for (int i = 0; i < sections.size(); i++) {
                // Empty sections are skipped, so with section 0 empty position 0 maps to section
                // 1; a position past the last row returns -1.
                if (position >= last && position < sections.get(i).size() + last
                        && sections.get(i).size() != 0)
                    return i;
                last += sections.get(i).size();
            }
            return -1;
        }

        @Override
        public Object[] getSections() {
            return sectionHeaders.toArray();
        }

        @Override
        protected void bindView(int position, final HuntEventRewardInfo rewardInfo, View convertView, ViewGroup parent,
                HuntEventActivity.ViewHolder holder) {
            // The reward title is built from the tech-tree item name; a null title hides the title
            // view.
            String title = rewardInfo.getRewardTitle(core.techTree.getItem(eventInfo.itemId).name);
            if (title != null) {
                holder.title.setText(title);
            } else {
                holder.title.setVisibility(View.GONE);
            }
            String text = "";
            // Each reward data title goes on its own line, leaving a trailing newline.
            for (HuntEventRewardInfo.RewardInfoData dataItem : rewardInfo.getRewardDataList()) {
                text = text + dataItem.getTitle() + "\n";
            }
            holder.text.setText(text);
            // top collection special processing
            if (HuntEventRewardInfo.RewardType.fromInt(rewardInfo.rewardType) == HuntEventRewardInfo.RewardType.TOP) {
                holder.subTitle.setVisibility(View.VISIBLE);
                // TOP rewards show how many items are needed for their cutOff, using dashes until
                // progress is loaded or holds no entry for that cutOff.
                if (!progress.isPresentable() || !progress.topCollectorsProgress.containsKey(rewardInfo.cutOff)) {
                    holder.subTitle.setText("--------");
                } else {
                    String subtitle = String.format("Collect %d %s", progress.topCollectorsProgress.get(rewardInfo.cutOff), collectionItem.name);
                    holder.subTitle.setText(subtitle);
                }
            } else {
                holder.subTitle.setVisibility(View.GONE);
            }
            // how people collect the item?
            holder.button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = ActivityUtils.appIntent(HuntRewardDetailsActivity.class);
                    intent.putExtra("event_id", eventInfo.id);
                    intent.putExtra("reward_id", rewardInfo.id);
                    startActivity(intent);
                }
            });
        }

        @Override
        public HuntEventRewardInfo getItem(int position) {
            // Maps a flat position to its section item; with sizes 1, 4, 2, position 5 gives
            // section 2, index 0, and positions past the end return null.
            int last = 0;
            for (List<HuntEventRewardInfo> section: sections) {
                if (position >= last && position < section.size() + last) {
                    return section.get(position - last);
                }
                last += section.size();
            }
            return null;
        }
        
    }
    
    /**
     * Row views for the event_item layout, bound by id through the injection annotations.
     */
    public static class ViewHolder {
        @Injector.InjectView(R.id.event_item_title)
        public TextView title;
        @Injector.InjectView(R.id.event_item_sub_title)
        public TextView subTitle;
        @Injector.InjectView(R.id.event_item_text)
        public TextView text;
        @Injector.InjectView(R.id.event_item_button)
        public TextView button;
    }
}
