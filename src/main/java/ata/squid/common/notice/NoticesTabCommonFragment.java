/*
 * Turns the fragment's "types" string-list argument into Notice.Type values once, in onCreate. The
 * result is left in types for the subclass to filter its list with.
 */
package ata.squid.common.notice;

import android.os.Bundle;

import ata.squid.common.BaseFragment;
import ata.squid.core.models.notice.Notice;

import java.util.ArrayList;

/**
 * One tab of the notices screen; the argument types names the notice types it lists, none meaning
 * all of them.
 */
public abstract class NoticesTabCommonFragment extends BaseFragment {
    protected Notice.Type[] types;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<String> names = getArguments() == null ? null : getArguments().getStringArrayList("types");
        // A missing bundle, a missing list and an empty list all mean every type.
        if (names == null || names.isEmpty()) {
            types = Notice.Type.values();
        } else {
            types = new Notice.Type[names.size()];
            for (int i = 0; i < types.length; i++) {
                // valueOf throws IllegalArgumentException for a name that is not a constant, so
                // the argument must hold exact enum names.
                types[i] = Notice.Type.valueOf(names.get(i));
            }
        }
    }
}
