package ata.squid.kaw.store;

/**
 * The mage's screen in the marketplace: pick an item to transmute.
 */
public class EnchantmentActivity extends TransmuteItemSelectActivity {
}
