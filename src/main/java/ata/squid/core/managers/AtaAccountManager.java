/*
 * Sends account-linking requests through the inherited client, one method per endpoint under
 * game/link/ata_account/. Each method packs its arguments into a Bundle under the server's field
 * names and hands it, with the path and the caller's callback, to GeneratedOutlineSupport helpers
 * or performRemoteCall; no state is kept between calls. The endpoints pair up: initiate_* calls
 * yield a VerificationCodeInfo, the matching complete_* calls take a request auth token plus a
 * verification code, and request_new_verification_code needs only the token. getSelections is the
 * only method that parses the response itself, turning it into players grouped by integer id.
 */
package ata.squid.core.managers;

import android.os.Bundle;

import ata.common.ActivityUtils;
import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;
import ata.core.meta.JSONObjects;
import ata.core.meta.ModelException;
import ata.squid.core.models.link.VerificationCodeInfo;
import ata.squid.core.models.player.Player;
import ata.squid.kaw.R;

import com.android.tools.r8.GeneratedOutlineSupport;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AtaAccountManager extends BaseRemoteManager {
    public AtaAccountManager(Client client) {
        super(client);
    }

    public void changePassword(String username, String password, String newPassword, RemoteClient.Callback<Void> callback) {
        // username and password go in through outline9, which returns the Bundle that new_password
        // is then added to.
        Bundle params = GeneratedOutlineSupport.outline9("username", username, "password", password);
        params.putString("new_password", newPassword);
        GeneratedOutlineSupport.outline40(callback, client, "game/link/ata_account/change_password/", params);
    }

    public void completeAccountCreation(String requestAuthToken, String verificationCode, String recaptchaToken, RemoteClient.Callback<Void> callback) {
        Bundle params = GeneratedOutlineSupport.outline9("request_auth_token", requestAuthToken, "verification_code", verificationCode);
        // recaptcha_token is sent only when a token is given. A null token leaves the key out
        // entirely.
        if (recaptchaToken != null) {
            params.putString("recaptcha_token", recaptchaToken);
        }
        GeneratedOutlineSupport.outline40(callback, client, "game/link/ata_account/complete_account_creation/", params);
    }

    public void completeEmailChange(String requestAuthToken, String verificationCode, RemoteClient.Callback<Void> callback) {
        Bundle params = GeneratedOutlineSupport.outline9("request_auth_token", requestAuthToken, "verification_code", verificationCode);
        GeneratedOutlineSupport.outline40(callback, client, "game/link/ata_account/complete_email_change/", params);
    }

    public void completeLinkUsers(String requestAuthToken, String verificationCode, RemoteClient.Callback<Void> callback) {
        Bundle params = GeneratedOutlineSupport.outline9("request_auth_token", requestAuthToken, "verification_code", verificationCode);
        GeneratedOutlineSupport.outline40(callback, client, "game/link/ata_account/complete_link_users/", params);
    }

    public void getSelections(String username, String password, RemoteClient.Callback<ImmutableMap<Integer, ImmutableList<Player>>> callback) {
        Bundle params = GeneratedOutlineSupport.outline9("username", username, "password", password);
        
        // Unlike the other calls, the response is parsed here, by a ChainCallback wrapping
        // callback whose chain method builds the map.
        client.performRemoteCall("game/link/ata_account/get_selections/", params, new ChainCallback<ImmutableMap<Integer, ImmutableList<Player>>>(callback) {
            @Override
            public ImmutableMap<Integer, ImmutableList<Player>> chain(JSONObject data) throws JSONException, RemoteClient.FriendlyException {
                ImmutableMap.Builder<Integer, ImmutableList<Player>> builder = ImmutableMap.builder();
                // Each top-level key must be an integer string: {"12": [...], "40": [...]} becomes
                // a map from 12 and 40 to their player lists. A key such as "abc" throws
                // NumberFormatException, which is not among the exceptions chain declares.
                Iterator<String> iterator = data.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    builder.put(Integer.parseInt(key), JSONObjects.buildImmutableList(data.getJSONArray(key), Player.class));
                }
                // Keys such as "7" and "07" both parse to 7, so build() throws
                // IllegalArgumentException for the duplicate key.
                return builder.build();
            }
        });
    }

    public void initiateAccountCreation(String username, String password, boolean agreedToMarketingEmails, String recaptchaToken, RemoteClient.Callback<VerificationCodeInfo> callback) {
        Bundle params = GeneratedOutlineSupport.outline9("username", username, "password", password);
        // The marketing consent flag is always sent as a boolean, whether true or false.
        params.putBoolean("agreed_to_marketing_emails", agreedToMarketingEmails);
        if (recaptchaToken != null) {
            params.putString("recaptcha_token", recaptchaToken);
        }
        GeneratedOutlineSupport.outline41(callback, VerificationCodeInfo.class, client, "game/link/ata_account/initiate_account_creation/", params);
    }

    public void initiateEmailChange(String oldEmail, String password, String newEmail, RemoteClient.Callback<VerificationCodeInfo> callback) {
        Bundle params = GeneratedOutlineSupport.outline9("old_email", oldEmail, "password", password);
        params.putString("new_email", newEmail);
        GeneratedOutlineSupport.outline41(callback, VerificationCodeInfo.class, client, "game/link/ata_account/initiate_email_change/", params);
    }

    public void initiateLinkUsers(String username, String password, Map<String, Object> userIdSelectionMap, RemoteClient.Callback<VerificationCodeInfo> callback) {
        Bundle params = GeneratedOutlineSupport.outline9("username", username, "password", password);
        try {
            // user_id_selection_map travels as one JSON string, not as nested Bundle values.
            params.putString("user_id_selection_map", JSONObjects.convertToJSON(userIdSelectionMap).toString());
        } catch (ModelException e) {
            // If conversion fails, the callback fails at once with the localized
            // linking-unavailable message, and the return skips the request, so callers see a
            // failure before any network call.
            callback.onFailure(new RemoteClient.Failure(ActivityUtils.tr(R.string.error_linking_unavailable)));
            return;
        }

        GeneratedOutlineSupport.outline41(callback, VerificationCodeInfo.class, client, "game/link/ata_account/initiate_link_users/", params);
    }

    public void requestNewVerificationCode(String requestAuthToken, RemoteClient.Callback<VerificationCodeInfo> callback) {
        // Sends only request_auth_token, and the reply is again a VerificationCodeInfo.
        Bundle params = GeneratedOutlineSupport.outline8("request_auth_token", requestAuthToken);
        GeneratedOutlineSupport.outline41(callback, VerificationCodeInfo.class, client, "game/link/ata_account/request_new_verification_code/", params);
    }
}
