/*
 * On login, fills the item_details layout with the item that item_id names in core.techTree and
 * the player's owned count from the inventory. It also starts loading the item's image through
 * core.mediaStore. percent, costContainer and inventoryLayout are left in fields for subclasses to
 * use.
 */
package ata.squid.common.profile;

import android.view.View;
import android.widget.ImageView;

import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;
import ata.squid.common.R;
import ata.squid.core.TunaUtility;
import ata.squid.core.models.player.PlayerItem;
import ata.squid.core.models.tech_tree.Item;

/**
 * Full-screen details of the item given by the item_id extra: name, description, stats and how
 * many the player holds.
 */
public abstract class ItemDetailsCommonActivity extends BaseActivity {
    protected Item item;
    protected View costContainer;
    protected View inventoryLayout;
    protected String percent;

    @Override
    protected void onLogin() throws RemoteClient.FriendlyException {
        setContentView(R.layout.item_details);
        // A missing extra asks for item 0, so the intent must carry item_id for an item the tech
        // tree knows.
        item = core.techTree.getItem(getIntent().getIntExtra("item_id", 0));
        // Stats of percentage items get a % suffix: an attack of 5 shows as the formatted number
        // followed by %.
        percent = item.isPercentage ? "%" : "";
        costContainer = findViewById(R.id.marketplace_select_total_container);
        inventoryLayout = findViewById(R.id.marketplace_select_inventory);
        findTextViewById(R.id.marketplace_select_name).setText(item.name);
        findTextViewById(R.id.marketplace_select_description).setText(item.description);
        findTextViewById(R.id.marketplace_select_attack).setText(TunaUtility.formatFloatDecimal(item.attack) + percent);
        findTextViewById(R.id.marketplace_select_spy_attack).setText(TunaUtility.formatFloatDecimal(item.spyAttack) + percent);
        PlayerItem owned = core.accountStore.getInventory().getItem(item.id);
        // An item not in the inventory shows "Owned: 0".
        findTextViewById(R.id.marketplace_select_inventory).setText("Owned: " + (owned == null ? 0 : owned.getCount()));
        core.mediaStore.fetchItemImage(item.id, false, (ImageView) findViewById(R.id.marketplace_select_avatar));
    }
}
