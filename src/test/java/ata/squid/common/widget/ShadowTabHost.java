/*
 * Empty Robolectric shadows for TabHost and TabHost.TabSpec. They shadow no methods, so the
 * platform's own code runs for both classes, while ShadowTabHost still extends ShadowViewGroup for
 * the view-group behavior.
 */
package ata.squid.common.widget;

import android.widget.TabHost;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Robolectric's own TabHost shadow puts each tab header on top of the tab content and never switches tabs: this one and its TabSpec shadow take its place and shadow nothing, so the platform's TabHost lays the headers out in the TabWidget and shows the selected tab's content. */
@Implements(TabHost.class)
public class ShadowTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class ShadowTabSpec {
    }
}
