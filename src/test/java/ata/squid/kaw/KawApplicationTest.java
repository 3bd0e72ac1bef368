/*
 * Checks the state that the manifest's KawApplication leaves once Robolectric has run its
 * onCreate. It is the shared application, its injector and fragment factory hand out kaw classes,
 * its server and managers are set, and no player is logged in.
 */
package ata.squid.kaw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ata.squid.common.fight.ActionSelectCommonFragment;
import ata.squid.core.application.SquidApplication;
import ata.squid.kaw.fight.ActionSelectFragment;
import ata.squid.util.FragmentFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The application named in the manifest starts through its own onCreate.
 */
@RunWith(RobolectricTestRunner.class)
public class KawApplicationTest {

	@Test
	public void startsWithKawBindingsAndLoggedOut() {
		// Robolectric builds the application the manifest names, so this cast fails if the
		// manifest names another class.
		KawApplication app = (KawApplication) RuntimeEnvironment.getApplication();

		assertSame(app, SquidApplication.sharedApplication);
		// The injector must bind the common fight fragment to its kaw subclass.
		assertTrue(SquidApplication.injector.getInstance(ActionSelectCommonFragment.class) instanceof ActionSelectFragment);
		assertTrue(FragmentFactory.sharedInstance instanceof KawFragmentFactory);
		assertEquals("127.0.0.1", app.serverUrl);
		assertNotNull(app.metricsManager);
		assertNotNull(app.recaptchaManager);
		// Nothing polls until a logged in screen binds the polling service
		assertFalse(app.isLoggedIn());
	}
}
