/*
 * Supplies the banner pages for a ViewPager, one page per CrossPromo in the given list. Each page
 * is inflated from page_banner, tagged with its promo, and given its banner image through
 * ImageLoadingUtils using the supplied client and cache id. Only after the image reports loaded
 * does a page hide its spinner and start passing taps on, which the adapter turns into
 * onGamePromoClick with source value 2.
 */
package ata.core.crosspromo;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import ata.core.R;
import ata.core.clients.Client;
import ata.core.util.ImageLoadingUtils;

import java.lang.ref.WeakReference;
import java.util.List;

class BannersPagerAdapter extends PagerAdapter implements View.OnClickListener {
    private final List<CrossPromo> promos;
    private final Client remoteClient;
    private final long cacheId;
    private final CrossPromoClickListener listener;

    public BannersPagerAdapter(List<CrossPromo> promos, Client remoteClient, long cacheId, CrossPromoClickListener listener) {
        this.promos = promos;
        this.remoteClient = remoteClient;
        this.cacheId = cacheId;
        this.listener = listener;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return promos.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        CrossPromo promo = promos.get(position);
        View view = LayoutInflater.from(container.getContext()).inflate(R.layout.page_banner, container, false);
        ImageView bannerImage = (ImageView) view.findViewById(R.id.bannerView);
        // The load callback holds the page only weakly, so a page already removed by destroyItem
        // is not kept alive by a pending load; if it has been collected, the callback does
        // nothing.
        final WeakReference viewRef = new WeakReference(view);
        ImageLoadingUtils.loadImage(bannerImage,
                promo.banner, remoteClient, cacheId, new ImageLoadingUtils.OnLoadedListener() {
            @Override
            public void onLoaded() {
                View view = (View) viewRef.get();
                if(view != null) {
                    view.findViewById(R.id.loadingIndicator).setVisibility(View.GONE);
                    // Taps are wired only after the image loads, so a page still showing its
                    // spinner ignores clicks.
                    view.setOnClickListener(BannersPagerAdapter.this);
                }
            }
        });
        // The tag carries the promo to onClick, which reads it back from the tapped view.
        view.setTag(promo);
        container.addView(view);
        return view;
    }

    @Override
    public void onClick(View v) {
        CrossPromo promo = (CrossPromo) v.getTag();
        listener.onGamePromoClick(promo, 2);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity comparison works because instantiateItem returns the page view itself as its
        // key object.
        return view == object;
    }
}
