package ata.squid.kaw.allies;

import static ata.squid.kaw.StandInSession.open;
import static ata.squid.kaw.StandInSession.clickDialogButton;
import static ata.squid.kaw.StandInSession.dialogTexts;
import static ata.squid.kaw.StandInSession.row;
import static ata.squid.kaw.StandInSession.shown;
import static ata.squid.kaw.StandInSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import ata.common.ActivityUtils;
import ata.squid.common.allies.HireAlliesCommonActivity;
import ata.squid.common.allies.MyAlliesCommonActivity;
import ata.squid.core.application.SquidApplication;
import ata.squid.kaw.R;
import ata.squid.kaw.StandInSession;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The allies screens opened by their actions: Aldric sees his ally Cedric with the bonus totals and
 * drops him for a refund; on the hiring screen he hires Brienne.
 */
@RunWith(RobolectricTestRunner.class)
public class AlliesScreensTest {
    @Rule
    public final TestRule session = StandInSession.loggedIn();
    /**
     * The shared application instance, read for the clan stats count after each change.
     */
    private final SquidApplication app = SquidApplication.sharedApplication;

    @Test
    public void listsAlliesWithTotalsAndDropsOne() {
        MyAlliesActivity activity = open(MyAlliesActivity.class, ActivityUtils.appIntent(MyAlliesCommonActivity.class));
        ListView list = activity.findViewById(R.id.my_allies_list);
        waitFor(() -> shown(list).contains("Cedric"));
        // The header row totals the allies' bonuses
        View header = list.getAdapter().getView(0, null, list);
        assertEquals("5", ((TextView) header.findViewById(R.id.my_allies_stats_attack)).getText().toString());

        // row() builds the matching row anew, and its drop button starts the flow that shows the
        // confirmation dialog.
        row(list, "Cedric").findViewById(R.id.my_allies_item_drop).performClick();
        waitFor(() -> dialogTexts().contains("Drop Cedric as your ally? You get 50 gold back."));
        clickDialogButton("OK");
        waitFor(() -> shown(list).contains("No allies"));
        // No clan stats entries remain, so the store was updated along with the list.
        assertEquals(0, app.accountStore.getClanStats().getCount());
    }

    @Test
    public void hiresAnAlly() {
        HireAlliesActivity activity = open(HireAlliesActivity.class, ActivityUtils.appIntent(HireAlliesCommonActivity.class));
        ListView list = activity.findViewById(R.id.hire_allies_list);
        waitFor(() -> shown(list).contains("Brienne") && shown(list).contains("Dagny"));
        assertTrue(!shown(list).contains("Cedric"));

        // On the hire screen the row's button carries the id my_allies_item_drop.
        row(list, "Brienne").findViewById(R.id.my_allies_item_drop).performClick();
        waitFor(() -> !shown(list).contains("Brienne"));
        // Two entries after hiring, one more than the list started with.
        assertEquals(2, app.accountStore.getClanStats().getCount());
    }
}
