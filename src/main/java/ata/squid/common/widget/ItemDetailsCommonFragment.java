/*
 * A fragment that shows one item's image and description, set up by keys in its argument Bundle.
 * updateView chooses a path: companion and companion-skin hooks, which are empty here, or
 * updateUI. updateUI either fills the view from custom-item arguments or looks the item up by id
 * in core.techTree. It also keeps a pinned flag and tells registered listeners when pinItem
 * toggles it. The other protected hooks do nothing or return defaults.
 */
package ata.squid.common.widget;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import ata.squid.common.BaseFragment;
import ata.squid.common.R;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.tech_tree.Item;

import java.util.ArrayList;
import java.util.List;

public class ItemDetailsCommonFragment extends BaseFragment {

    /**
     * Argument keys; the ones used in this class are the custom-item fields, the item id, the
     * background resource and the companion flags.
     */
    public static final String ARGS_ITEM_COUNT="item_count";
    public static final String ARGS_ITEM_ID="item_id";
    public static final String ARGS_USER_ID="user_id";
    public static final String ARGS_SHOW_BUTTON_GROUP = "show_button_group";
    public static final String ARGS_SHOW_ACTIVATE_BUTTON_GROUP = "show_activate_button_group";
    public static final String ARGS_GUILD_ID = "guild_id";
    public static final String ARGS_CUSTOM_ITEM = "custom_item";
    public static final String ARGS_CUSTOM_ITEM_NAME = "custom_item_name";
    public static final String ARGS_CUSTOM_ITEM_DESC = "custom_item_description";
    public static final String ARGS_CUSTOM_ITEM_IMAGE_ID = "custom_item_image_id";
    public static final String ARGS_CUSTOM_ITEM_QUANTITY_OWNED = "custom_item_quantity_owned";
    public static final String ARGS_CUSTOM_ITEM_LEVEL = "custom_item_level";
    public static final String ARGS_CUSTOM_ITEM_EQUIPPABLE = "custom_item_equippable";
    public static final String ARGS_CUSTOM_ITEM_MAX_COUNT = "custom_item_max_count";
    public static final String ARGS_CUSTOM_ITEM_IMAGE_LOCAL = "custom_item_image_local";
    public static final String ARGS_REWARD_ITEM = "reward_item";
    public static final String ARGS_HIDE_INVENTORY = "hide_inventory";
    public static final String ARGS_SHOW_COMPANION_BUTTON_GROUP = "show_companion_button_group";
    public static final String ARGS_COMPANION_ID = "companion_id";
    public static final String ARGS_IS_COMPANION = "is_companion";
    public static final String ARGS_COMPANION_SKIN_ID = "companion_skin_id";
    public static final String ARGS_IS_COMPANION_SKIN = "is_companion_skin";
    public static final String ARGS_BACKGROUND_RES_ID = "ARGS_BACKGROUND_RES_ID";
    public static final String ARGS_PLAYER_CHOICE_BOX_ITEM_ID = "player_choice_box_item_id";
    public static final String ARGS_IS_PLAYER_CHOICE_BOX_REWARD = "is_player_choice_box_reward";

    protected boolean isPinned;
    /**
     * Notified in order of registration each time pinItem flips the pinned state.
     */
    private List<ItemDetailsCommonDialog.ItemPinnedListener> listeners = new ArrayList<ItemDetailsCommonDialog.ItemPinnedListener>();
    private Item item;

    /**
     * The Bundle is attached as given; updateUI and updateView read it without a null check, so it
     * has to be non-null.
     */
    public static ItemDetailsCommonFragment instance(Bundle arguments) {
        ItemDetailsCommonFragment fragment = new ItemDetailsCommonFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    public void addListener(ItemDetailsCommonDialog.ItemPinnedListener listener) {
        listeners.add(listener);
    }

    public Item getItem() {
        return item;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_item_details, container, false);
        Bundle args = getArguments();
        // An optional background drawable overrides the layout's background.
        if (args != null && args.containsKey(ARGS_BACKGROUND_RES_ID)) {
            view.setBackgroundResource(args.getInt(ARGS_BACKGROUND_RES_ID));
        }
        return view;
    }

    /**
     * By default no footer is added, and false is returned.
     */
    protected boolean setFooterView(View view) {
        return false;
    }

    protected void updatePinningUI() {
    }

    /**
     * Each call flips the flag and tells every listener, always with a null argument: itemRemoved
     * if it was pinned, itemAdded if it was not.
     */
    protected void pinItem() {
        if (isPinned) {
            isPinned = false;
            for (ItemDetailsCommonDialog.ItemPinnedListener listener : listeners) {
                listener.itemRemoved(null);
            }
        } else {
            isPinned = true;
            for (ItemDetailsCommonDialog.ItemPinnedListener listener : listeners) {
                listener.itemAdded(null);
            }
        }
    }

    protected void updateCompanionUI() {
    }

    protected void updateCompanionSkinUI() {
    }

    /**
     * A missing description shows an empty string, and the local flag chooses between a drawable
     * resource and a fetch through mediaStore.
     */
    public void setupUIForCustomItem(View v) {
        String itemDesc = getArguments().getString(ARGS_CUSTOM_ITEM_DESC, "");
        int imageId = getArguments().getInt(ARGS_CUSTOM_ITEM_IMAGE_ID, 0);

        ImageView itemImage = (ImageView) v.findViewById(R.id.item_detail_image);
        if (getArguments().getBoolean(ARGS_CUSTOM_ITEM_IMAGE_LOCAL, false)) {
            itemImage.setImageResource(imageId);
        } else {
            core.mediaStore.fetchItemImage(imageId, false, itemImage);
        }
        ((TextView) v.findViewById(R.id.item_detail_item_description)).setText(itemDesc);

    }

    /**
     * Returns early when the view does not exist, such as before onCreateView.
     */
    public void updateUI() {
        View v = getView();

        if (v == null) {
            return;
        }

        int id;

        // custom item check
        if (getArguments().containsKey(ARGS_CUSTOM_ITEM) && getArguments().getBoolean(ARGS_CUSTOM_ITEM)) {
            setupUIForCustomItem(v);
            return;
        }

        if (!getArguments().containsKey(ARGS_ITEM_ID)) {
            return;
        }
        id = getArguments().getInt(ARGS_ITEM_ID);

        // With no core or tech tree yet, the view is left unfilled and item keeps its last value.
        if (core == null || core.techTree == null) {
            return;
        }

        // Saved so getItem returns it; it stays null until an id lookup gets this far.
        item = core.techTree.getItem(id);
        // Guild avatars use the club placeholder, transient actives use the default spell image,
        // and all other types use a plain fetch.
        if (item.getType() == Item.Type.GUILD_AVATAR) {
            core.mediaStore.fetchGroupAvatarImage(item.getImageId(), R.drawable.placeholder_clubavatar, (ImageView) v.findViewById(R.id.item_detail_image));
        } else if (item.getType() == Item.Type.ACTIVE_TRANSIENT) {
            core.mediaStore.fetchItemImage(item.getImageId(), false, (ImageView) v.findViewById(R.id.item_detail_image), R.drawable.spell_default);
        } else {
            core.mediaStore.fetchItemImage(item.getImageId(), false, (ImageView) v.findViewById(R.id.item_detail_image));
        }

        String description = item.description;
        // An item with no description of its own borrows its base item's description.
        if (description == null && item.baseId != null) {
            description = core.techTree.getItem(item.baseId).description;
        }
        ((TextView) v.findViewById(R.id.item_detail_item_description)).setText(description);
        // Permanent items hide the ownership row.
        if (item.getType() == Item.Type.PERMANENT) {
            v.findViewById(R.id.own).setVisibility(View.GONE);
        }

        // A resource flag turns on tap-to-dismiss; the parent fragment then has to be an
        // ItemDetailsCommonDialog for the cast below to work.
        if (SquidApplication.sharedApplication.getResources().getBoolean(R.bool.enable_tap_to_dismiss_pop_up)) {
            ((ScrollView) v.findViewById(R.id.scroll_view)).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    final int action = event.getAction();
                    switch (action & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            ((ItemDetailsCommonDialog) getParentFragment()).dismiss();
                            break;
                    }
                    // consume the touch event so the scrollView can't be scrolled
                    return true;
                }
            });
        }
    }

    @Override
    public void updateView() {
        // Only whether the key is present matters here, not its value.
        if (getArguments().containsKey(ARGS_IS_COMPANION)) {
            updateCompanionUI();
        } else if (getArguments().containsKey(ARGS_IS_COMPANION_SKIN)) {
            updateCompanionSkinUI();
        } else {
            updateUI();
        }
    }
}
