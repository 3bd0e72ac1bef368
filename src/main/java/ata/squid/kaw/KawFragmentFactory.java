/*
 * Swaps this factory into the shared FragmentFactory instance so item-details requests build this
 * game's ItemDetailsFragment; KawApplication.onCreate installs it.
 */
package ata.squid.kaw;

import android.os.Bundle;

import ata.squid.common.widget.ItemDetailsCommonFragment;
import ata.squid.kaw.widget.ItemDetailsFragment;
import ata.squid.util.FragmentFactory;

public class KawFragmentFactory extends FragmentFactory {
    static void makeKawFragmentFactory() {
        sharedInstance = new KawFragmentFactory();
    }

    @Override
    public ItemDetailsCommonFragment createItemDetailsFragment(Bundle args) {
        return ItemDetailsFragment.instance(args);
    }
}
