/*
 * Wraps the couple and relationship calls of the remote game API: each method sends a Bundle of
 * parameters to a fixed path through client.performRemoteCall, along with a callback whose chain
 * step turns the JSON reply into the callback's result type. Relationship actions and starting a
 * date pass the whole reply to the shared AccountStore via update, and their Void callbacks get
 * null. The three list fetches and the potential-partner fetch are parsed as model lists and leave
 * the store alone. getCoupleProfileFromServer stores the profile and also caches the partner's id
 * and name in this manager, so getPartnerUserId and getPartnerUsername reflect only the last
 * successful profile fetch.
 */
package ata.squid.core.managers;

import android.os.Bundle;

import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;
import ata.squid.core.models.user.CoupleDate;
import ata.squid.core.models.user.CouplePlayer;
import ata.squid.core.models.user.CoupleProfile;
import ata.squid.core.stores.AccountStore;

import com.google.common.collect.ImmutableList;

import org.json.JSONException;
import org.json.JSONObject;

public class CoupleManager extends BaseRemoteManager {
    /**
     * Shared store that receives every state-changing reply; the local reads (getCoupleProfile,
     * getNextRequestCost) come from it too.
     */
    private final AccountStore accountStore;

    /**
     * The pair 0 and null means no partner is known: either no profile fetch has succeeded yet, or
     * the last fetched profile had no partnerPlayer.
     */
    private int partnerUserId = 0;
    private String partnerUsername = null;

    public CoupleManager(Client client, final AccountStore accountStore) {
        super(client);
        this.accountStore = accountStore;
    }

    public void acceptRelationship(final int partnerId, final RemoteClient.Callback<Void> callback) {
        final Bundle bundle = new Bundle();
        bundle.putInt("partner_id", partnerId);
        client.performRemoteCall("game/couple/accept_relationship/", bundle,
                new ChainCallback<Void>(callback) {
            public Void chain(JSONObject result) throws JSONException, RemoteClient.FriendlyException {
                // The whole reply goes to the store unparsed; the callback is typed Void, so chain
                // has nothing to return.
                accountStore.update(result);
                return null;
            }});
    }

    /**
     * No network call; this returns whatever profile the store currently holds, so it is only as
     * fresh as the last setCoupleProfile.
     */
    public CoupleProfile getCoupleProfile() {
        return accountStore.getCoupleProfile();
    }

    public void getCoupleProfileFromServer(final RemoteClient.Callback<CoupleProfile> callback) {
        client.performRemoteCall("game/couple/get_couple_profile/", null, new ChainCallback<CoupleProfile>(callback) {
            @Override
            public CoupleProfile chain(JSONObject result) throws RemoteClient.FriendlyException, JSONException {
                // The profile is stored first and then read back from the store, so the cached
                // partner fields and the returned object both come from the same stored profile.
                accountStore.setCoupleProfile(result);
                if (accountStore.getCoupleProfile().partnerPlayer != null) {
                    partnerUserId = accountStore.getCoupleProfile().partnerPlayer.userId;
                    partnerUsername = accountStore.getCoupleProfile().partnerPlayer.username;
                } else {
                    partnerUserId = 0;
                    partnerUsername = null;
                }
                return accountStore.getCoupleProfile();
            }
        });
    }

    public void getDateList(final RemoteClient.Callback<ImmutableList<CoupleDate>> callback) {
        client.performRemoteCall("game/couple/get_date_list/", null,
                new ModelListCallback<CoupleDate>(callback, CoupleDate.class));
    }

    /**
     * Read from the stored profile, so the cost is only as current as the last profile fetch or
     * store update.
     */
    public int getNextRequestCost() {
        return accountStore.getCoupleProfile().nextRequestCost;
    }

    public void getPartnerList(final RemoteClient.Callback<ImmutableList<CouplePlayer>> callback) {
        final Bundle bundle = new Bundle();
        // A fixed size of 25 is sent on every call; callers cannot change it.
        bundle.putInt("size", 25);
        client.performRemoteCall("game/couple/get_potential_partner_list/", bundle,
                new ModelListCallback<CouplePlayer>(callback, CouplePlayer.class));
    }

    public int getPartnerUserId() { return partnerUserId; }
    public String getPartnerUsername() { return partnerUsername; }

    public void getRequestList(final RemoteClient.Callback<ImmutableList<CouplePlayer>> callback) {
        client.performRemoteCall("game/couple/get_requests/", null,
                new ModelListCallback<CouplePlayer>(callback, CouplePlayer.class));
    }

    public void getSentRequestList(final RemoteClient.Callback<ImmutableList<CouplePlayer>> callback) {
        client.performRemoteCall("game/couple/get_sent_requests/", null,
                new ModelListCallback<CouplePlayer>(callback, CouplePlayer.class));
    }

    /**
     * Same pattern as the relationship actions: the date_id goes up and the full reply is applied
     * to the store.
     */
    public void goDating(final int dateId, final RemoteClient.Callback<Void> callback) {
        final Bundle bundle = new Bundle();
        bundle.putInt("date_id", dateId);
        client.performRemoteCall("game/couple/initiate_date/", bundle,
                new ChainCallback<Void>(callback) {
            public Void chain(JSONObject result) throws JSONException, RemoteClient.FriendlyException {
                accountStore.update(result);
                return null;
            }});
    }

    public void rejectRelationship(final int partnerId, final RemoteClient.Callback<Void> callback) {
        final Bundle bundle = new Bundle();
        bundle.putInt("partner_id", partnerId);
        client.performRemoteCall("game/couple/reject_relationship/", bundle,
                new ChainCallback<Void>(callback) {
            public Void chain(JSONObject result) throws JSONException, RemoteClient.FriendlyException {
                accountStore.update(result);
                return null;
            }});
    }

    public void requestRelationship(final int partnerId, final RemoteClient.Callback<Void> callback) {
        final Bundle bundle = new Bundle();
        bundle.putInt("partner_id", partnerId);
        client.performRemoteCall("game/couple/request_relationship/", bundle,
                new ChainCallback<Void>(callback) {
            public Void chain(JSONObject result) throws JSONException, RemoteClient.FriendlyException {
                accountStore.update(result);
                return null;
            }});
    }

    /**
     * No parameters are sent; the only input the server gets is the call itself.
     */
    public void terminateRelationship(final RemoteClient.Callback<Void> callback) {
        client.performRemoteCall("game/couple/terminate_relationship/", null,
                new ChainCallback<Void>(callback) {
                    public Void chain(JSONObject result) throws JSONException, RemoteClient.FriendlyException {
                        accountStore.update(result);
                        return null;
                    }});
    }

    /**
     * Unlike the other actions, this one does not touch the store; the callback receives the
     * server's transfer_amount as a string, and getString throws JSONException if that key is
     * missing.
     */
    public void transferEC(final int amount, final RemoteClient.Callback<String> callback) {
        final Bundle bundle = new Bundle();
        bundle.putInt("amount", amount);
        client.performRemoteCall("game/couple/transfer_points_to_partner/", bundle,
                new ChainCallback<String>(callback) {
            public String chain(JSONObject result) throws RemoteClient.FriendlyException, JSONException {
                return result.getString("transfer_amount");
            }});
    }

    /**
     * Sends the partner_id of a pending outgoing request and applies the reply to the store, like
     * the other relationship actions.
     */
    public void withdrawRelationshipRequest(final int partnerId, final RemoteClient.Callback<Void> callback) {
        final Bundle bundle = new Bundle();
        bundle.putInt("partner_id", partnerId);
        client.performRemoteCall("game/couple/withdraw_relationship_request/", bundle,
                new ChainCallback<Void>(callback) {
            public Void chain(JSONObject result) throws JSONException, RemoteClient.FriendlyException {
                accountStore.update(result);
                return null;
            }});
    }
}
