/*
 * Checks that refresh tokens are stored per server: writing again replaces the token for that
 * server and leaves other servers untouched.
 */
package ata.core.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AccountAuthenticatorTest {
	@Test
	public void refreshTokenIsKeptPerServer() {
		Context context = RuntimeEnvironment.getApplication();
		AccountAuthenticator.updateRefreshToken(context, "127.0.0.1", "first");
		// The second write for the same server replaces the first instead of adding to it.
		AccountAuthenticator.updateRefreshToken(context, "127.0.0.1", "second");
		assertEquals("second", AccountAuthenticator.refreshToken(context, "127.0.0.1"));
		// A server that was never written returns null, not another server's token.
		assertNull(AccountAuthenticator.refreshToken(context, "other.server"));
	}
}
