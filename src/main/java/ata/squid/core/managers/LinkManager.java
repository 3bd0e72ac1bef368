/*
 * Wraps the server's account-linking endpoints: linking game users through a Facebook access token
 * or through email and password, managing those credentials, magic-link login, email verification
 * and linked devices. Linking takes two calls. A get-selections call returns player lists grouped
 * by integer key, and the chosen mapping is then sent as a JSON string to the matching link-users
 * call. Each method builds a Bundle of request fields and passes it with a callback wrapper that
 * discards the response, parses a model or builds a result inline. No state is kept between calls.
 */
package ata.squid.core.managers;

import android.os.Bundle;

import ata.common.ActivityUtils;
import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;
import ata.core.meta.JSONObjects;
import ata.core.meta.ModelException;
import ata.squid.core.models.link.LinkedDevice;
import ata.squid.core.models.link.LinkedDevicesInfo;
import ata.squid.core.models.link.MagicLinkResult;
import ata.squid.core.models.link.VerificationCodeInfo;
import ata.squid.core.models.player.Player;
import ata.squid.kaw.R;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LinkManager extends BaseRemoteManager {
    /**
     * Public int codes for the two kinds of linking, 0 and 1.
     */
    public static final int FACEBOOK = 0;
    public static final int ATA = 1;
    
    public LinkManager(Client client) {
        super(client);
    }
    
    public void facebookGetSelections(String accessToken, RemoteClient.Callback<ImmutableMap<Integer, ImmutableList<Player>>> callback) {
        Bundle selectionsBundle = new Bundle();
        selectionsBundle.putString("access_token", accessToken);
        
        client.performRemoteCall(
            "game/link/facebook_get_selections/", selectionsBundle, new ChainCallback<ImmutableMap<Integer, ImmutableList<Player>>>(callback) {
                @Override
                public ImmutableMap<Integer, ImmutableList<Player>> chain(JSONObject object) throws RemoteClient.FriendlyException, JSONException {
                    ImmutableMap.Builder<Integer, ImmutableList<Player>> map = ImmutableMap.builder();
                    // Each response key must be a decimal integer string, since Integer.parseInt
                    // throws on anything else, and each value must be a JSON array of players.
                    // Keys such as "1" and "01" parse to the same Integer, and
                    // ImmutableMap.Builder.build then throws on the duplicate key.
                    for (Iterator<String> iterator = object.keys(); iterator.hasNext();) {
                        String key = iterator.next();
                        map.put(Integer.parseInt(key), JSONObjects.buildImmutableList(object.getJSONArray(key), Player.class));
                    }
                    return map.build();
                }
            }
        );
    }
    
    public void facebookLinkUsers(String accessToken, Map<String, Object> userIdSelectionMap, RemoteClient.Callback<Void> callback) {
        Bundle linkUsersBundle = new Bundle();
        linkUsersBundle.putString("access_token", accessToken);
        try {
            // The selection map is serialized to JSON text here because the Bundle carries it as a
            // single string field.
            linkUsersBundle.putString("user_id_selection_map", JSONObjects.convertToJSON(userIdSelectionMap).toString());
        }
        catch (ModelException e) {
            // If serialization fails, the callback gets a localized failure at once, and the early
            // return keeps the request from being sent.
            callback.onFailure(new RemoteClient.Failure(ActivityUtils.tr(R.string.error_linking_unavailable)));
            return;
        }
        
        client.performRemoteCall("game/link/facebook_link_users/", linkUsersBundle, new VoidCallback(callback));
    }
    
    public void ataGetSelections(String email, String password, RemoteClient.Callback<ImmutableMap<Integer, ImmutableList<Player>>> callback) {
        Bundle selectionsBundle = new Bundle();
        // The email is sent under the username key; the other credential calls below use the same
        // naming.
        selectionsBundle.putString("username", email);
        selectionsBundle.putString("password", password);
        
        client.performRemoteCall(
            "game/link/ata_get_selections/", selectionsBundle, new ChainCallback<ImmutableMap<Integer, ImmutableList<Player>>>(callback) {
                @Override
                public ImmutableMap<Integer, ImmutableList<Player>> chain(JSONObject object) throws RemoteClient.FriendlyException, JSONException {
                    ImmutableMap.Builder<Integer, ImmutableList<Player>> map = ImmutableMap.builder();
                    // Parsing is the same as in facebookGetSelections: integer keys, one player
                    // list each, and the same exceptions on bad or duplicate keys.
                    for (Iterator<String> iterator = object.keys(); iterator.hasNext();) {
                        String key = iterator.next();
                        map.put(Integer.parseInt(key), JSONObjects.buildImmutableList(object.getJSONArray(key), Player.class));
                    }
                    return map.build();
                }
            }
        );
    }
    
    public void ataLinkUsers(String email, String password, Map<String, Object> userIdSelectionMap, RemoteClient.Callback<Void> callback) {
        Bundle linkUsersBundle = new Bundle();
        linkUsersBundle.putString("username", email);
        linkUsersBundle.putString("password", password);
        try {
            // Same serialization and early failure path as facebookLinkUsers, with credentials in
            // place of the access token.
            linkUsersBundle.putString("user_id_selection_map", JSONObjects.convertToJSON(userIdSelectionMap).toString());
        }
        catch (ModelException e) {
            callback.onFailure(new RemoteClient.Failure(ActivityUtils.tr(R.string.error_linking_unavailable)));
            return;
        }
        
        client.performRemoteCall("game/link/ata_link_users/", linkUsersBundle, new VoidCallback(callback));
    }

    public void ataRequestNewVerificationCode(String requestAuthToken, RemoteClient.Callback<VerificationCodeInfo> callback) {
        Bundle verificationCodeBundle = new Bundle();
        verificationCodeBundle.putString("request_auth_token", requestAuthToken);
        // Only the request token is sent; this call needs no email or password.
        client.performRemoteCall("game/link/ata_request_new_verification_code/", verificationCodeBundle, new ModelCallback(callback, VerificationCodeInfo.class));
    }
    
    public void ataChangePassword(String email, String password, String newPassword, RemoteClient.Callback<Void> callback) {
        Bundle changePasswordBundle = new Bundle();
        changePasswordBundle.putString("username", email);
        changePasswordBundle.putString("password", password);
        changePasswordBundle.putString("new_password", newPassword);
        // The current and the new password travel in the same request; the Void callback reports
        // only success or failure.
        client.performRemoteCall("game/link/ata_change_password/", changePasswordBundle, new VoidCallback(callback));
    }
    
    public void ataChangeEmail(String oldEmail, String password, String newEmail, RemoteClient.Callback<Void> callback) {
        Bundle changeEmailBundle = new Bundle();
        changeEmailBundle.putString("old_email", oldEmail);
        changeEmailBundle.putString("password", password);
        changeEmailBundle.putString("new_email", newEmail);
        // The current email is sent as old_email here, unlike the username key used by the other
        // credential calls.
        client.performRemoteCall("game/link/ata_change_email/", changeEmailBundle, new VoidCallback(callback));
    }
    
    public void ataCreateAccount(String email, String password, RemoteClient.Callback<Void> callback) {
        Bundle createAccountBundle = new Bundle();
        createAccountBundle.putString("username", email);
        createAccountBundle.putString("password", password);
        client.performRemoteCall("game/link/ata_create_account/", createAccountBundle, new VoidCallback(callback));
    }
    
    public void getLinkDisplayInfo(RemoteClient.Callback<ImmutableMap<Integer, String>> callback) {
        client.performRemoteCall("game/link/get_link_display_info/", new ChainCallback<ImmutableMap<Integer, String>>(callback) {
            @Override
            public ImmutableMap<Integer, String> chain(JSONObject object) throws RemoteClient.FriendlyException, JSONException {
                // The whole response object becomes the map, so its keys are expected to be
                // integer strings and its values strings.
                return JSONObjects.buildImmutableMap(object, String.class);
            }
        } );
    }
    
    public void sendLoginMagicLink(String email, String refreshToken, RemoteClient.Callback<MagicLinkResult> callback) {
        Bundle magicLinkBundle = new Bundle();
        magicLinkBundle.putString("email", email);
        // The login variant sends the refresh token along with the email; sendMagicLink sends the
        // email alone.
        magicLinkBundle.putString("refresh_token", refreshToken);
        client.performRemoteCall("game/link/send_login_magic_link", magicLinkBundle, new ModelCallback(callback, MagicLinkResult.class));
    }
    
    public void sendMagicLink(String email, RemoteClient.Callback<MagicLinkResult> callback) {
        Bundle magicLinkBundle = new Bundle();
        magicLinkBundle.putString("email", email);
        client.performRemoteCall("game/link/send_magic_link", magicLinkBundle, new ModelCallback(callback, MagicLinkResult.class));
    }

    public void verifyMagicLink(String token, String target, RemoteClient.Callback<Integer> callback) {
        Bundle verifyMagicLinkBundle = new Bundle();
        verifyMagicLinkBundle.putString("token", token);
        // A null target leaves the key out of the bundle altogether rather than sending an empty
        // value.
        if (target != null) {
            verifyMagicLinkBundle.putString("target", target);
        }
        client.performRemoteCall("game/link/verify_magic_link", verifyMagicLinkBundle, new IntegerCallback(callback));
    }

    public void checkEmailVerified(String email, RemoteClient.Callback<Boolean> callback) {
        Bundle checkEmailBundle = new Bundle();
        checkEmailBundle.putString("email", email);
        client.performRemoteCall("game/link/check_email_verified", checkEmailBundle, new RealBooleanCallback(callback));
    }

    public void getLinkedDevicesInfo(RemoteClient.Callback<LinkedDevicesInfo> callback) {
        client.performRemoteCall("game/link/get_linked_devices", new ChainCallback<LinkedDevicesInfo>(callback) {
            @Override
            public LinkedDevicesInfo chain(JSONObject data) throws RemoteClient.FriendlyException, JSONException {
                // Each device entry is a two-element JSON array read by position: index 0 is the
                // channel as an int and index 1 the last-seen value as a long. An empty array
                // yields an empty list. An entry that is not an array or is too short makes
                // getJSONArray or getInt throw JSONException.
                JSONArray rawDevices = data.getJSONArray("devices");
                ArrayList<LinkedDevice> devices = new ArrayList<>();
                for (int i = 0; i < rawDevices.length(); i++) {
                    JSONArray rawDevice = rawDevices.getJSONArray(i);
                    devices.add(new LinkedDevice(rawDevice.getInt(0), rawDevice.getLong(1)));
                }
                // status_message and status_message_state are required; a missing key throws
                // JSONException from getString or getInt.
                String statusMessage = data.getString("status_message");
                int statusMessageState = data.getInt("status_message_state");
                return new LinkedDevicesInfo(devices, statusMessage, statusMessageState);
            }
        });
    }

    public void removeDevice(int channel, long lastSeen, RemoteClient.Callback<Void> callback) {
        Bundle removeDeviceBundle = new Bundle();
        // The device is identified by the same pair that getLinkedDevicesInfo reads, channel and
        // last-seen, sent here as channel_id and last_seen.
        removeDeviceBundle.putInt("channel_id", channel);
        removeDeviceBundle.putLong("last_seen", lastSeen);
        client.performRemoteCall("game/link/remove_device/", removeDeviceBundle, new VoidCallback(callback));
    }
}
