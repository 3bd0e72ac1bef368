/*
 * A shared base for kingdom screens that shows a short confirmation toast when the buy-building
 * screen returns result code 1.
 */
package ata.squid.common.kingdom;

import android.content.Intent;
import android.widget.Toast;

import ata.common.ActivityUtils;
import ata.squid.common.BaseActivity;
import ata.squid.common.R;

public abstract class KingdomCommonActivity extends BaseActivity {
    /**
     * Request codes used when launching sub-screens. Only REQUEST_BUY_BUILDING is checked when a
     * result comes back here.
     */
    protected static final int REQUEST_BUILDING_INFO = 0;
    protected static final int REQUEST_BUY_BUILDING = 1;
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Calling super first means any result handling in BaseActivity still runs before the
        // toast check.
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == REQUEST_BUY_BUILDING && resultCode == 1) {
            ActivityUtils.makeToast(this, ActivityUtils.tr(R.string.kingdom_bought), Toast.LENGTH_SHORT).show();
        }
    }
    
}
