/*
 * Holds the remote client and the account store for pet calls; it declares no calls beyond those
 * BaseRemoteManager provides.
 */
package ata.squid.core.managers;

import ata.core.clients.Client;
import ata.core.managers.BaseRemoteManager;
import ata.squid.core.stores.AccountStore;

/**
 * Pet calls for the account; built at login, no calls are made through it yet.
 */
public class CompanionManager extends BaseRemoteManager {

    private final AccountStore accountStore;

    public CompanionManager(Client client, AccountStore accountStore) {
        super(client);
        this.accountStore = accountStore;
    }
}
