package ata.squid.kaw.allies;

import static ata.squid.kaw.store.StandInSession.dialogTexts;
import static ata.squid.kaw.store.StandInSession.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import ata.common.ActivityUtils;
import ata.squid.common.allies.HireAlliesCommonActivity;
import ata.squid.common.allies.MyAlliesCommonActivity;
import ata.squid.core.application.SquidApplication;
import ata.squid.kaw.R;
import ata.squid.kaw.store.StandInSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import server.GameServer;

/**
 * The allies screens opened by their actions: Aldric sees his ally Cedric with the bonus totals and
 * drops him for a refund; on the hiring screen he hires Brienne.
 */
@RunWith(RobolectricTestRunner.class)
public class AlliesScreensTest {
    private SquidApplication app;

    @Before
    public void logIn() throws Exception {
        app = StandInSession.logIn();
    }

    @After
    public void stopServer() {
        GameServer.stop();
    }

    @Test
    public void listsAlliesWithTotalsAndDropsOne() {
        MyAlliesActivity activity = Robolectric.buildActivity(MyAlliesActivity.class, ActivityUtils.appIntent(MyAlliesCommonActivity.class)).setup().get();
        ListView list = activity.findViewById(R.id.my_allies_list);
        waitFor(() -> rows(list).contains("Cedric"));
        // The header row totals the allies' bonuses
        View header = list.getAdapter().getView(0, null, list);
        assertEquals("5", ((TextView) header.findViewById(R.id.my_allies_stats_attack)).getText().toString());

        row(list, "Cedric").findViewById(R.id.my_allies_item_drop).performClick();
        waitFor(() -> dialogTexts().contains("Drop Cedric as your ally? You get 50 gold back."));
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "OK");
        waitFor(() -> rows(list).contains("No allies"));
        assertEquals(0, app.accountStore.getClanStats().getCount());
    }

    @Test
    public void hiresAnAlly() {
        HireAlliesActivity activity = Robolectric.buildActivity(HireAlliesActivity.class, ActivityUtils.appIntent(HireAlliesCommonActivity.class)).setup().get();
        ListView list = activity.findViewById(R.id.hire_allies_list);
        waitFor(() -> rows(list).contains("Brienne") && rows(list).contains("Dagny"));
        assertTrue(!rows(list).contains("Cedric"));

        row(list, "Brienne").findViewById(R.id.my_allies_item_drop).performClick();
        waitFor(() -> !rows(list).contains("Brienne"));
        assertEquals(2, app.accountStore.getClanStats().getCount());
    }

    private static View row(ListView list, String name) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (texts(row).contains(name)) return row;
        }
        return null;
    }

    /** The texts of the list's rows, from its adapter, and of its footers. */
    private static String rows(ListView list) {
        StringBuilder text = new StringBuilder(texts(list));
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            text.append(texts(list.getAdapter().getView(i, null, list)));
        }
        return text.toString();
    }

    private static void click(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            root.performClick();
            return;
        }
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) click(((ViewGroup) root).getChildAt(i), text);
    }

    private static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
