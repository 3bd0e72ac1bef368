/*
 * Sends vault requests and parses the replies into VaultInfo or VaultDeposit models. Deposit and
 * withdraw also feed the raw reply to the account store's bank account, then copy the moved amount
 * into the returned model. JSON errors in that step are swallowed, so the caller still gets the
 * parsed model.
 */
package ata.squid.core.managers;

import android.os.Bundle;

import ata.core.clients.Client;
import ata.core.clients.RemoteClient.Callback;
import ata.core.managers.BaseRemoteManager;
import ata.core.meta.ModelException;
import ata.squid.core.models.vault.VaultDeposit;
import ata.squid.core.models.vault.VaultInfo;
import ata.squid.core.stores.AccountStore;

import org.json.JSONException;
import org.json.JSONObject;

public class VaultManager extends BaseRemoteManager {
	AccountStore accountStore;
	
	public VaultManager(Client client, AccountStore accountStore) {
		super(client);
		this.accountStore = accountStore;
	}

	public void getVaultInfo(final Callback<VaultInfo> uiCallback){
		// Info needs no parameters and changes no local state.
		ModelCallback callback = new ModelCallback<VaultInfo>(uiCallback, VaultInfo.class);
		client.performRemoteCall("game/vault/get_vault_info", callback);
	}
	
	public void deposit(final long amount, final Callback<VaultDeposit> uiCallback){
		Bundle params = new Bundle();
		params.putLong("amount", amount);
		
		ModelCallback callback = new ModelCallback<VaultDeposit>(uiCallback, VaultDeposit.class) {
			@Override
			public VaultDeposit chain(JSONObject object) throws ModelException {
				VaultDeposit vaultDeposit = super.chain(object);
				// The bank account is updated before the amount is read. If "deposited" is
				// missing, the store is already updated and deposited keeps its parsed value.
				try {
					accountStore.getBankAccount().update(object);
					vaultDeposit.deposited = object.getLong("deposited");
				} catch (JSONException e) { }
				return vaultDeposit;
			}
		};
		
		// The amount is sent as given; this method checks neither its sign nor the balance.
		client.performRemoteCall("game/vault/deposit_vault", params, callback);
	}
	
	public void withdraw(final long amount, final Callback<VaultDeposit> uiCallback){
		Bundle params = new Bundle();
		params.putLong("amount", amount);
		
		ModelCallback callback = new ModelCallback<VaultDeposit>(uiCallback, VaultDeposit.class) {
			@Override
			public VaultDeposit chain(JSONObject object) throws ModelException {
				VaultDeposit vaultDeposit = super.chain(object);
				// Mirrors deposit, but copies "withdrawn" instead.
				try {
					accountStore.getBankAccount().update(object);
					vaultDeposit.withdrawn = object.getLong("withdrawn");
				} catch (JSONException e) { }
				return vaultDeposit;
			}
		};
		
		client.performRemoteCall("game/vault/withdraw_vault", params, callback);
	}
}
