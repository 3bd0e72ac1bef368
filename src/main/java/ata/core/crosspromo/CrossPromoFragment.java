/*
 * Shows cross-promotions as an auto-advancing banner pager above a list, both fed from one list
 * fetched by a loader. Tapping a banner or a row calls onGamePromoClick, which starts a second
 * loader for that promo's link. While it runs, the matching row shows a spinner, and when it
 * finishes the link is opened with ACTION_VIEW. The image cache id and the pending promo id are
 * saved across recreation, and onActivityCreated reconnects to a link loader that survived.
 */
package ata.core.crosspromo;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ata.core.ATAApplication;
import ata.core.R;
import ata.core.loaders.LoadingResult;
import ata.core.loaders.ModelListLoader;
import ata.core.loaders.ModelLoader;
import ata.core.util.ImageLoadingUtils;
import ata.core.view.ViewPagerIndicator;

import com.google.common.collect.ImmutableList;

import java.util.List;

public class CrossPromoFragment extends Fragment implements CrossPromoClickListener {

    private static final String TAG = CrossPromoFragment.class.getSimpleName();

    /**
     * Marks that no link request is pending.
     */
    private static final int NONE = -1;

    private static final int PROMO_LIST_LOADER_ID = 0;
    private static final int GAME_LINK_LOADER_ID = 1;

    private static final String EXTRA_LOADING_PROMO_ID = "ata.core.crosspromo.LOADING_PROMO_ID";
    private static final String EXTRA_CACHE_ID = "ata.core.crosspromo.CACHE_ID";

    private View loadingIndicator;
    private View content;
    private ViewPager pager;
    private ViewPagerIndicator pageIndicator;
    private RecyclerView listView;

    private Handler handler;
    private PagerAdapter pagerAdapter;
    private CrossPromoListAdapter listAdapter;

    private long cacheId;

    /**
     * Id of the promo whose link is being fetched, or NONE. It is set in the link loader's
     * onCreateLoader, cleared in its onLoadFinished, and saved in onSaveInstanceState.
     */
    private int loadingPromoId = NONE;

    private static final long CHANGING_PAGE_DELAY = 5000;
    /**
     * Advances one page and wraps from the last page to the first: with three pages and page 2
     * current, (2 + 1) % 3 = 0. It does not repost itself; setCurrentItem fires onPageSelected,
     * which schedules the next run, so the cycle continues. With one page nothing moves and
     * nothing is rescheduled.
     */
    private Runnable moveToNextPage = new Runnable() {
        @Override
        public void run() {
            if(pagerAdapter.getCount() > 1) {
                int next = (pager.getCurrentItem() + 1) % pagerAdapter.getCount();
                pager.setCurrentItem(next);
            }
        }
};

    private LoaderManager.LoaderCallbacks<LoadingResult<ImmutableList<CrossPromo>>> promoListLoadingCallback
            = new LoaderManager.LoaderCallbacks<LoadingResult<ImmutableList<CrossPromo>>>() {

        @Override
        public Loader<LoadingResult<ImmutableList<CrossPromo>>> onCreateLoader(int id, Bundle args) {
            // The args bundle built in onActivityCreated carries the channel id sent with the
            // request.
            return new ModelListLoader<>(getActivity(),
                    ATAApplication.sharedApplication.remoteClient,
                    "game/cross_promo/get_cross_promos", args, CrossPromo.class);
        }

        @Override
        public void onLoadFinished(Loader<LoadingResult<ImmutableList<CrossPromo>>> loader, LoadingResult<ImmutableList<CrossPromo>> data) {
            loadingIndicator.setVisibility(View.GONE);
            if(data.isSuccessful) {
                content.setVisibility(View.VISIBLE);
                List<CrossPromo> promos = data.data;
                // The banner images use the media client and the fragment's cache id, which the
                // list adapter shares.
                pagerAdapter = new BannersPagerAdapter(promos, ATAApplication.sharedApplication.mediaRemoteClient, cacheId, CrossPromoFragment.this);
                pager.setAdapter(pagerAdapter);
                pageIndicator.setPageCount(promos.size());
                // The handler is created only here, so the page listeners skip rescheduling until
                // the list has loaded.
                handler = new Handler();
                handler.postDelayed(moveToNextPage, CHANGING_PAGE_DELAY);
                listAdapter = new CrossPromoListAdapter(promos, ATAApplication.sharedApplication.mediaRemoteClient, cacheId, CrossPromoFragment.this);
                listView.setAdapter(listAdapter);
                // A link request restored in onActivityCreated is applied now, because the list
                // adapter did not exist when loadingPromoId was restored.
                if(loadingPromoId != NONE) {
                    listAdapter.setLoadingPosition(loadingPromoId);
                }
            } else {
                Toast.makeText(getActivity(), "Error occurred", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onLoaderReset(Loader<LoadingResult<ImmutableList<CrossPromo>>> loader) {

        }
    };

    private LoaderManager.LoaderCallbacks<LoadingResult<GameLink>> gameLinkLoadingCallback
            = new LoaderManager.LoaderCallbacks<LoadingResult<GameLink>>() {

        @Override
        public Loader<LoadingResult<GameLink>> onCreateLoader(int id, Bundle args) {
            // Called only when a new loader must be created, which is from onGamePromoClick with a
            // bundle; the row for this promo switches to its spinner.
            loadingPromoId = args.getInt("cross_promo_id");
            listAdapter.setLoadingPosition(loadingPromoId);
            return new ModelLoader<>(getActivity(),
                    ((ATAApplication)ATAApplication.sharedApplication).sessionClient,
                    "game/cross_promo/on_click", args, GameLink.class);
        }

        @Override
        public void onLoadFinished(Loader<LoadingResult<GameLink>> loader, LoadingResult<GameLink> data) {
            if(data.isSuccessful) {
                Uri uri = Uri.parse(data.data.url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // NEW_TASK is needed because the activity is started from the application context
                // rather than from an activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Context context = getActivity().getApplicationContext();
                // If no installed app handles the URL, nothing is started and no message is shown.
                if(intent.resolveActivity(context.getPackageManager()) != null) {
                    context.startActivity(intent);
                }
            } else {
                Toast.makeText(getActivity(), "Error occurred", Toast.LENGTH_SHORT).show();
            }
            loadingPromoId = NONE;
            listAdapter.stopLoading();
            // Destroying the loader lets the next click build a fresh one; initLoader with an
            // existing id would reuse the old loader and ignore the new bundle.
            getLoaderManager().destroyLoader(loader.getId());
        }

        @Override
        public void onLoaderReset(Loader<LoadingResult<GameLink>> loader) {

        }
    };

    private void closeSelf() {
        Log.d(TAG, "closeSelf");
        // Closes by going through the activity's back handling.
        getActivity().onBackPressed();
    }

    public static CrossPromoFragment instance() {
        return new CrossPromoFragment();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LoaderManager loaderManager = getLoaderManager();
        // onGamePromoClick sends the same channel id.
        int channelId = 16;
        Bundle args = new Bundle();
        args.putInt("channel_id", channelId);
        loaderManager.initLoader(PROMO_LIST_LOADER_ID,
                args,
                promoListLoadingCallback);
        if(savedInstanceState != null) {
            loadingPromoId = savedInstanceState.getInt(EXTRA_LOADING_PROMO_ID);
            if(loadingPromoId != NONE && loaderManager.getLoader(GAME_LINK_LOADER_ID) == null) {
                // No loader survived (the process was recreated), so the request is dropped.
                loadingPromoId = NONE;
            }
            if(loadingPromoId != NONE) {
                // Passing null args reconnects to the retained loader, which exists at this point.
                loaderManager.initLoader(GAME_LINK_LOADER_ID, null,
                        gameLinkLoadingCallback);
            }
        }
    }

    /**
     * 10 × 1024 × 1024 = 10,485,760, passed to ImageLoadingUtils.createCache as the banner cache
     * size.
     */
    private static final int NUM_BANNERS_CACHE_SIZE = 10 * 1024 * 1024;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A cache is created only on first creation; after recreation the saved id is reused, so
        // the existing cache keeps serving images.
        if(savedInstanceState == null) {
            cacheId = ImageLoadingUtils.createCache(NUM_BANNERS_CACHE_SIZE);
        } else {
            cacheId = savedInstanceState.getLong(EXTRA_CACHE_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_cross_promo, container, false);
        root.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeSelf();
            }
        });
        loadingIndicator = root.findViewById(R.id.loading_indicator);
        content = root.findViewById(R.id.content);
        pager = (ViewPager) content.findViewById(R.id.banners_pager);
        pageIndicator = (ViewPagerIndicator) content.findViewById(R.id.page_indicator);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Any scroll, including a user swipe, restarts the five-second countdown, so the
                // pager does not jump right after manual paging.
                if(handler != null) {
                    handler.removeCallbacks(moveToNextPage);
                    handler.postDelayed(moveToNextPage, CHANGING_PAGE_DELAY);
                }
            }

            @Override
            public void onPageSelected(int position) {
                pageIndicator.setActivePage(position);
                if(handler != null) {
                    handler.removeCallbacks(moveToNextPage);
                    handler.postDelayed(moveToNextPage, CHANGING_PAGE_DELAY);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        listView = (RecyclerView) content.findViewById(R.id.recycler_view);
        LinearLayoutManager linearLayoutManager =
                new LinearLayoutManager(getActivity()) {
                    // Pushes the last item (footer) to the bottom when the list is shorter than the view
                    @Override
                    public void layoutDecorated(View child, int left, int top, int right, int bottom) {
                        // With a 1000 px tall view and a 100 px footer laid out at 600 to 700, the
                        // footer is moved to 900 to 1000. A footer already at or past the bottom
                        // is left alone.
                        boolean isLast = getPosition(child) == getItemCount() - 1;
                        if(isLast && bottom < getHeight()) {
                            int height = bottom - top;
                            bottom = getHeight();
                            top = bottom - height;
                        }
                        super.layoutDecorated(child, left, top, right, bottom);
                    }
                };
        listView.setLayoutManager(linearLayoutManager);
        return root;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Only a real removal frees the cache; detaching for recreation keeps it for the id saved
        // in onSaveInstanceState.
        if(isRemoving()) {
            ImageLoadingUtils.removeCache(cacheId);
        }
    }

    @Override
    public void onGamePromoClick(CrossPromo promo, int viewId) {
        Bundle bundle = new Bundle();
        bundle.putInt("cross_promo_id", promo.id);
        bundle.putInt("channel_id", 16);
        bundle.putInt("clicked_view", viewId);
        // While a request is still running, initLoader returns that loader and does not use the
        // new bundle, so a second tap does not start a second request.
        getLoaderManager().initLoader(GAME_LINK_LOADER_ID, bundle, gameLinkLoadingCallback);
    }

    @Override
    public void onPause() {
        // Stops auto-advance. The handler stays null, and the page listeners stop rescheduling,
        // until onLoadFinished creates a new one.
        if(handler != null) {
            handler.removeCallbacks(moveToNextPage);
            handler = null;
        }
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(EXTRA_CACHE_ID, cacheId);
        // Saved so that onActivityCreated can tell whether a link request was in flight.
        outState.putInt(EXTRA_LOADING_PROMO_ID, loadingPromoId);
    }

}
