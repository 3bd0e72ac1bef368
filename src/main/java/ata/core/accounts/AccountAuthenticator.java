/*
 * Stores one token per server through accounts whose type is the app's package name and whose name
 * is the server URL. Both public methods find that account by exact name. Reads return null when
 * it is absent; writes create it with the token as password or replace the password.
 */
package ata.core.accounts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

/**
 * Keeps the OAuth refresh token in the device's account store: one account of the app's type per
 * server URL, its token as the account's password. The store throws SecurityException when the
 * app may not manage accounts of its type.
 */
public class AccountAuthenticator {
	public static String refreshToken(Context context, String serverUrl) {
		AccountManager manager = AccountManager.get(context);
		Account account = findAccount(context, manager, serverUrl);
		return account == null ? null : manager.getPassword(account);
	}

	public static void updateRefreshToken(Context context, String serverUrl, String token) {
		AccountManager manager = AccountManager.get(context);
		Account account = findAccount(context, manager, serverUrl);
		if (account == null) {
			// The token becomes the new account's password; no user data is stored.
			manager.addAccountExplicitly(new Account(serverUrl, context.getPackageName()), token, null);
		} else {
			manager.setPassword(account, token);
		}
	}

	private static Account findAccount(Context context, AccountManager manager, String serverUrl) {
		for (Account account : manager.getAccountsByType(context.getPackageName())) {
			if (account.name.equals(serverUrl)) {
				return account;
			}
		}
		return null;
	}
}
