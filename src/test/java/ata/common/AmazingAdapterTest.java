/*
 * Tests the paging behaviour of AmazingAdapter through an anonymous subclass. The subclass records
 * every page number passed to onNextPageRequested in requested. The test checks when the adapter
 * asks for another page, with an empty list and with loaded rows.
 */
package ata.common;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AmazingAdapterTest {
	private final List<Integer> requested = new ArrayList<Integer>();

	/**
	 * The context is the Robolectric application, and bindView is left empty because no rows are
	 * drawn.
	 */
	private final AmazingAdapter<Object, String> adapter = new AmazingAdapter<Object, String>(
			RuntimeEnvironment.getApplication(), 0, Object.class, null) {
		@Override
		protected void onNextPageRequested(int page) {
			requested.add(page);
		}

		@Override
		protected void bindView(int position, String item, View view, ViewGroup parent, Object holder) {
		}
	};

	@Test
	public void emptyListAsksForFirstPageOnceThenWaitsForLastRow() {
		// With no rows loaded, one notify asks for page 0 right away.
		adapter.notifyMayHaveMorePages();
		assertEquals(1, requested.size());
		assertEquals(0, (int) requested.get(0));

		// Once a row is loaded and nextPage is called, another notify adds no request; in the
		// test's terms, the next request waits for the last row to be shown.
		adapter.updateContents(java.util.Collections.singletonList("row"));
		adapter.nextPage();
		adapter.notifyMayHaveMorePages();
		assertEquals(1, requested.size());
	}
}
