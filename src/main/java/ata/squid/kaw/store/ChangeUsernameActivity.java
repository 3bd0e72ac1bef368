/*
 * Common name-change screen whose only change is the text color, taken from the valid_char_count
 * color resource.
 */
package ata.squid.kaw.store;

import ata.squid.common.store.ChangeUsernameCommonActivity;
import ata.squid.kaw.R;

/**
 * Name change bought in the points store.
 */
public class ChangeUsernameActivity extends ChangeUsernameCommonActivity {
    @Override
    protected int getTextColor() {
        return getResources().getColor(R.color.valid_char_count);
    }
}
