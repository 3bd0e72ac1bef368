/*
 * Keeps the player's bank balance, points and vault in step with server responses tagged
 * "bank_account", through the hook the constructor registers. Each update either subtracts a delta
 * from the balance or replaces all three values, then notifies observers; the getters and update
 * lock on the instance.
 */
package ata.squid.core.models.player;

import ata.core.clients.ResponseHooks;

import java.util.Observable;

import org.json.JSONException;
import org.json.JSONObject;

public class BankAccount extends Observable implements ResponseHooks.Hook{
	private long balance = 0;
	private long points = 0;
	private long vault = 0;

	public BankAccount() {
		ResponseHooks.register("bank_account", this);
	}

	public synchronized long getBalance() {
		return balance;
	}


	public synchronized long getPoints() {
		return points;
	}

	public synchronized long getVault() {
		return vault;
	}

	@Override
	public void responseHookTriggered(JSONObject result) throws JSONException {
		update(result);
	}
	
	
	public synchronized void update(JSONObject result) throws JSONException {
		// A present "difference" is read as an int and subtracted, e.g. balance 500 with
		// difference 120 gives 380; points and vault keep their old values.
		if (!result.isNull("difference")) {
			balance -= result.getInt("difference");
			setChanged();
			notifyObservers();
		} else {
			balance = result.getLong("balance");
			points = result.getLong("points");
			vault = result.getLong("vault");
			setChanged();
			notifyObservers();
		}
	}

	@Override
	public String friendlyName() {
		return "balance";
	}
}
