/*
 * Binds the promo list for a RecyclerView and adds one footer row after it. The view types are the
 * layout resource ids themselves, so onCreateViewHolder inflates the type it receives. At most one
 * row is marked as loading: setLoadingPosition maps a promo id to its index, and stopLoading
 * clears it, each rebinding only the rows affected. Taps on a row or on its state icon report the
 * promo to the listener with source value 1.
 */
package ata.core.crosspromo;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ata.core.R;
import ata.core.clients.Client;
import ata.core.util.ImageLoadingUtils;
import ata.core.util.Utility;

import java.util.List;

class CrossPromoListAdapter extends RecyclerView.Adapter<CrossPromoListAdapter.ViewHolder> {

    private static final int TYPE_PROMO = R.layout.list_item_game;
    private static final int TYPE_FOOTER = R.layout.list_item_ata_logo;

    private static final int NONE = -1;

    private final List<CrossPromo> promos;
    private final Client remoteClient;
    private final long cacheId;
    private final CrossPromoClickListener listener;

    /**
     * Index in promos of the row showing a spinner, or NONE.
     */
    private int loadingPosition = NONE;

    public CrossPromoListAdapter(List<CrossPromo> promos, Client remoteClient, long cacheId, CrossPromoClickListener listener) {
        this.promos = promos;
        this.remoteClient = remoteClient;
        this.cacheId = cacheId;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // Adds one slot for the footer; with a null list only the footer is counted.
        return promos == null ? 1 : promos.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // The last position is always the footer: three promos give positions 0 to 2 for promos
        // and 3 for the footer.
        return position == getItemCount() - 1 ? TYPE_FOOTER : TYPE_PROMO;
    }

    /**
     * Takes a promo id, not an index. Any previous spinner is cleared first, so an id missing from
     * the list leaves no row loading.
     */
    void setLoadingPosition(int gameId) {
        if(loadingPosition != NONE) {
            stopLoading();
        }
        for(int i = 0; i < promos.size(); i++) {
            if(promos.get(i).id == gameId) {
                this.loadingPosition = i;
                // The first promo with a matching id wins.
                break;
            }
        }
        if(loadingPosition != NONE) {
            notifyItemChanged(loadingPosition);
        }
    }

    void stopLoading() {
        if(loadingPosition == NONE) {
            return;
        }
        int oldPosition = loadingPosition;
        // Cleared before notifying, so the rebind of the old row sees NONE and shows its state
        // icon again.
        loadingPosition = NONE;
        notifyItemChanged(oldPosition);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if(position >= getItemCount() - 1) {
            //ATA Logo
        } else {
            CrossPromo promo = promos.get(position);
            // Reset to the generic logo first, so a recycled row does not show the previous
            // promo's logo while the new one loads.
            holder.icon.setImageResource(R.drawable.ic_generic_game_logo);
            ImageLoadingUtils.loadImage(holder.icon, promo.logo, remoteClient, cacheId);
            holder.title.setText(promo.title);
            holder.description.setText(promo.description);
            if(position == loadingPosition) {
                holder.stateIcon.setVisibility(View.GONE);
                holder.loadingIndicator.setVisibility(View.VISIBLE);
            } else {
                holder.stateIcon.setVisibility(View.VISIBLE);
                holder.loadingIndicator.setVisibility(View.GONE);
                // An installed package gets a disabled state icon with the downloaded image;
                // otherwise the download button is shown enabled.
                boolean downloaded = Utility.isAppInstalled(holder.itemView.getContext(),
                        promo.packageName);
                holder.stateIcon.setEnabled(!downloaded);
                holder.stateIcon.setImageResource(downloaded ? R.drawable.ic_downloaded : R.drawable.btn_download);
            }
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        return new ViewHolder(view);
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final ImageView icon;
        final TextView title;
        final TextView description;
        final ImageView stateIcon;
        final View loadingIndicator;

        ViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.icon);
            title = (TextView) itemView.findViewById(R.id.title);
            description = (TextView) itemView.findViewById(R.id.description);
            stateIcon = (ImageView) itemView.findViewById(R.id.state_icon);
            // Listeners are attached only to layouts that contain a state icon; other rows do not
            // react to taps.
            if(stateIcon != null) {
                stateIcon.setOnClickListener(this);
                itemView.setOnClickListener(this);
            }
            loadingIndicator = itemView.findViewById(R.id.loading_indicator);
        }

        @Override
        public void onClick(View v) {
            // The position is read at click time. During a pending layout change this returns
            // NO_POSITION, and the click is ignored.
            int position = getAdapterPosition();
            if(position == RecyclerView.NO_POSITION) {
                return;
            }
            // The position indexes promos directly, because promo rows take positions 0 to size -
            // 1 and the footer comes after them.
            CrossPromo promo = promos.get(position);
            listener.onGamePromoClick(promo, 1);
        }
    }

}
