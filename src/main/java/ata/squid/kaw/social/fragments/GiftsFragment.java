/*
 * Gifts tab: rows describe each pending gift request, filled from the gift manager whenever the
 * tab appears. gifts and the adapter hold the same entries in the same order; tapping a row asks
 * the gift manager to accept that gift, and once it succeeds the gift is removed from both lists
 * and a toast names it.
 */
package ata.squid.kaw.social.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import ata.squid.common.social.fragments.BaseSocialFragment;
import ata.squid.core.models.player.PlayerItem;
import ata.squid.core.models.social.GiftRequest;
import ata.squid.core.models.tech_tree.Item;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

/**
 * The gifts tab of the social screen: gifts other players sent; tapping one accepts it into the
 * inventory.
 */
public class GiftsFragment extends BaseSocialFragment {
    protected ListView giftsList;
    protected ArrayAdapter<String> adapter;
    /**
     * Parallel to the adapter rows: index n here describes row n there.
     */
    protected final List<GiftRequest> gifts = new ArrayList<GiftRequest>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        giftsList = new ListView(getActivity());
        adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
        giftsList.setAdapter(adapter);
        giftsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // Captured now because the accept call is asynchronous and the list may change
                // before it answers.
                final GiftRequest gift = gifts.get(position);
                core.giftManager.acceptGiftById(gift.giftId, new UICallback<PlayerItem>(getBaseActivity()) {
                    @Override
                    protected void onResult(PlayerItem item) {
                        // Index is looked up again after the reply, since a reload or another
                        // accept may have moved or dropped the gift; if it is gone, nothing is
                        // removed but the toast still shows.
                        int index = gifts.indexOf(gift);
                        if (index >= 0) {
                            gifts.remove(index);
                            // ArrayAdapter.remove drops the first equal string, so two gifts with
                            // the same text still leave the rows matching the remaining gifts.
                            adapter.remove(adapter.getItem(index));
                        }
                        Toast.makeText(getActivity(), describe(gift) + " accepted", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
        return giftsList;
    }

    protected String describe(GiftRequest gift) {
        // An item unknown to the tech tree is shown as "A gift", so the text reads "A gift from "
        // plus the sender's username.
        Item item = core.techTree.getItem(gift.itemId);
        return (item == null ? "A gift" : item.name) + " from " + gift.username;
    }

    @Override
    public void onTabAppear() {
        core.giftManager.getAllGiftRequests(new UICallback<ImmutableList<GiftRequest>>(getBaseActivity()) {
            @Override
            protected void onResult(ImmutableList<GiftRequest> result) {
                gifts.clear();
                gifts.addAll(result);
                adapter.clear();
                for (GiftRequest gift : result) {
                    adapter.add(describe(gift));
                }
            }
        });
    }
}
