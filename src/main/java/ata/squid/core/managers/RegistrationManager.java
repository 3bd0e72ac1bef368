/*
 * Sends the game server's registration and first-tutorial requests: creating the game user, asking
 * for username suggestions and tutorial avatars, and reporting that the tutorial is complete. The
 * account-creating and tutorial-completing requests build their parameters and call the client on
 * a newly started thread. The suggestion and avatar requests are issued directly on the caller's
 * thread. Tutorial completion sends the shared TechTree's current version and writes the server's
 * reply back into that tree before the caller's callback is reached. No method waits for its
 * thread or response; results arrive only through the supplied callbacks.
 */
package ata.squid.core.managers;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.clients.ResponseHooks;
import ata.core.managers.BaseRemoteManager;
import ata.core.task.AsyncTask;
import ata.core.util.Utility;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.UserNameSuggestionResult;
import ata.squid.core.models.tech_tree.TechTree;
import ata.squid.core.models.user.UserSplitTest;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationManager extends BaseRemoteManager {

    /**
     * Shared tech tree: its version goes out with each tutorial-completion request, and the
     * complete_tutorial response is written back into it.
     */
    private final TechTree techTree;

    /**
     * Each call to createGameUser replaces this with the thread it starts; nothing in this class
     * joins or stops it.
     */
    private Thread createGameUserThread;
    /**
     * Shared by completeTutorial and completeNewTutorial, so it holds whichever of their threads
     * was started most recently.
     */
    private Thread completeTutorialThread;

    public RegistrationManager(Client client, TechTree techTree) {
        super(client);
        this.techTree = techTree;
    }

    /**
     * Builds the create_game_user request on a new thread and returns at once; chain hands the
     * server's JSON through unchanged, with no model parsing or store update.
     */
    public void createGameUser(final String refreshToken, final String username, final RemoteClient.Callback<JSONObject> callback) {
        createGameUserThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle params = new Bundle();
                // Fixed channel id, client id equal to the app's package name, and a JSON empty
                // array as scope; the same block opens both tutorial-completion requests.
                params.putInt("channel_id", 16);
                params.putString("client_id", SquidApplication.sharedApplication.getPackageName());
                params.putString("client_secret", "CLIENT_SECRET_PLACEHOLDER");
                params.putString("scope", "[]");
                params.putString("refresh_token", refreshToken);
                params.putString("client_information", Utility.getClientInformationMap());
                params.putString("client_version", Utility.getAppVersion());
                params.putString("username", username);
                params.putString("package_name", SquidApplication.sharedApplication.getPackageName());
                // Sent as the string "true", not as a boolean extra.
                params.putString("version_2_return", "true");

                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(SquidApplication.sharedApplication);

                // The split-test variation is sent only when a value is stored under that
                // preference key; otherwise the parameter is left out rather than defaulted, so
                // the VARIATION_CONTROL default is not reached here.
                if (sharedPreferences.contains(UserSplitTest.FEATURE_STARTER_AVATAR_SELECTION)) {
                    params.putInt("starter_avatar_variation",
                                  sharedPreferences.getInt(UserSplitTest.FEATURE_STARTER_AVATAR_SELECTION, UserSplitTest.VARIATION_CONTROL));
                }

                client.performRemoteCall("game/registration/oauth/create_game_user/", params, new ChainCallback<JSONObject>(callback) {
                    @Override
                    public JSONObject chain(JSONObject response) throws RemoteClient.FriendlyException, JSONException {
                        return response;
                    }
                });
            }
        });
        createGameUserThread.start();
    }

    /**
     * Runs on the caller's thread; ModelCallback is given UserNameSuggestionResult.class, so the
     * reply is parsed into that model rather than handed over as raw JSON.
     */
    public void getUserNameRecommendation(String username, int generatedWordsLength, int maxSuggestions, RemoteClient.Callback<UserNameSuggestionResult> callback) {
        Bundle params = new Bundle();
        params.putString("given_username", username);
        params.putInt("generated_word_length", generatedWordsLength);
        params.putInt("max_suggestion", maxSuggestions); // number of recommended usernames
        client.performRemoteCall("game/registration/get_username_recommendation/", params, new ModelCallback<UserNameSuggestionResult>(callback, UserNameSuggestionResult.class));
    }

    /**
     * The caller's callback is passed directly, so it gets the raw JSON reply without any model
     * parsing or store update.
     */
    public void getTutorialAvatars(int maxAvatars, int starterAvatarVariation, RemoteClient.Callback<JSONObject> callback) {
        Bundle params = new Bundle();
        params.putInt("max_avatars", maxAvatars);
        params.putInt("starter_avatar_variation", starterAvatarVariation);
        client.performRemoteCall("game/registration/get_tutorial_avatars/", params, callback);
    }

    /**
     * Single-building form: the null second and third pairs mean only uncovered_land1,
     * building_id1 and item_id are sent.
     */
    public void completeTutorial(String refreshToken, int landId, int buildingItemId, int itemIdToUnlock, RemoteClient.Callback<JSONObject> callback) {
        completeTutorial(refreshToken, landId, buildingItemId, null, null, null, null, itemIdToUnlock, callback);
    }

    /**
     * Two-building form: the ints box to non-null values, so both pairs are sent and the third is
     * left out.
     */
    public void completeTutorial(String refreshToken, int landId1, int buildingItemId1, int landId2, int buildingItemId2, int itemIdToUnlock, RemoteClient.Callback<JSONObject> callback) {
        completeTutorial(refreshToken, landId1, buildingItemId1, landId2, buildingItemId2, null, null, itemIdToUnlock, callback);
    }

    /**
     * Variant that also sends a poster item id and a new_user_experience flag and always writes
     * all three land/building pairs. On success it updates the tech tree on a background task
     * before calling onSuccess. Unlike completeTutorial, it calls ensureTechTreeDbCreated before
     * the update.
     */
    public void completeNewTutorial(final String refreshToken, final Integer landId1, final Integer buildingItemId1, final Integer landId2, final Integer buildingItemId2,
                                    final Integer landId3, final Integer buildingItemId3, final int itemIdToUnlock, final int itemIdNewTutorial, RemoteClient.Callback<JSONObject> callback ){
        completeTutorialThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle params = new Bundle();
                params.putInt("channel_id", 16);
                params.putString("client_id", SquidApplication.sharedApplication.getPackageName());
                params.putString("client_secret", "CLIENT_SECRET_PLACEHOLDER");
                params.putString("scope", "[]");
                params.putString("refresh_token", refreshToken);
                params.putString("client_information", Utility.getClientInformationMap());
                params.putString("client_version", Utility.getAppVersion());
                params.putString("version", techTree.getVersion());
                params.putString("package_name", SquidApplication.sharedApplication.getPackageName());
                params.putInt("uncovered_land1", landId1);
                params.putInt("building_id1", buildingItemId1);
                params.putInt("uncovered_land2", landId2);
                params.putInt("building_id2", buildingItemId2);
                params.putInt("uncovered_land3", landId3);
                params.putInt("building_id3", buildingItemId3);
                params.putInt("item_id", itemIdToUnlock);
                params.putInt("poster_item_id", itemIdNewTutorial);
                params.putBoolean("new_user_experience", true);

                // Hooks under these two keys are unregistered before the request is issued, so the
                // removal is already in effect when its response is handled; completeTutorial does
                // the same.
                ResponseHooks.unregisterAll("user_items");
                ResponseHooks.unregisterAll("user_item_updates");

                client.performRemoteCall("game/registration/oauth/complete_tutorial/", params, new RemoteClient.Callback<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        // The response is the task's only argument and is read back as params[0];
                        // ensureTechTreeDbCreated runs ahead of techTree.update within the same
                        // try block.
                        new AsyncTask<JSONObject, Void, JSONObject>() {
                            @Override
                            protected JSONObject doInBackground(JSONObject... params) {
                                try {
                                    SquidApplication.sharedApplication.ensureTechTreeDbCreated();
                                    techTree.update(params[0]);
                                } catch (RemoteClient.FriendlyException e) {
                                    // A parse failure reports onFailure and returns null, so
                                    // onPostExecute does not also call onSuccess.
                                    callback.onFailure(new RemoteClient.Failure(e.friendlyMessage, e));
                                    return null;
                                } catch (JSONException e) {
                                    callback.onFailure(new RemoteClient.Failure(e.getMessage(), e));
                                    return null;
                                }
                                return params[0]; // pass the original params along
                            }

                            @Override
                            protected void onPostExecute(JSONObject response) {
                                if (response == null) {
                                    return;
                                }
                                try {
                                    // If the caller's own onSuccess throws a FriendlyException,
                                    // the same callback then also gets onFailure with the friendly
                                    // message, so a caller can see both calls.
                                    callback.onSuccess(response);
                                } catch (RemoteClient.FriendlyException e) {
                                    callback.onFailure(new RemoteClient.Failure(e.friendlyMessage, e));
                                }
                            }
                        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, response);
                    }

                    @Override
                    public void onFailure(RemoteClient.Failure failure) {
                        // Request failures are forwarded unchanged, and the tech tree is not
                        // touched.
                        callback.onFailure(failure);
                    }
                });
            }
        });
        completeTutorialThread.start();
    }


    /**
     * Core tutorial-completion request behind both shorter overloads. Its chain runs
     * techTree.update on the response before returning it. Unlike completeNewTutorial, it does not
     * call ensureTechTreeDbCreated and does not use a separate background task.
     */
    public void completeTutorial(final String refreshToken, final Integer landId1, final Integer buildingItemId1, final Integer landId2, final Integer buildingItemId2, final Integer landId3, final Integer buildingItemId3, final int itemIdToUnlock, final RemoteClient.Callback<JSONObject> callback) {
        completeTutorialThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle params = new Bundle();
                params.putInt("channel_id", 16);
                params.putString("client_id", SquidApplication.sharedApplication.getPackageName());
                params.putString("client_secret", "CLIENT_SECRET_PLACEHOLDER");
                params.putString("scope", "[]");
                params.putString("refresh_token", refreshToken);
                params.putString("client_information", Utility.getClientInformationMap());
                params.putString("client_version", Utility.getAppVersion());
                params.putString("version", techTree.getVersion());
                params.putString("package_name", SquidApplication.sharedApplication.getPackageName());
                params.putInt("uncovered_land1", landId1);
                params.putInt("building_id1", buildingItemId1);
                // A pair is sent only when both halves are non-null, so a land id given without
                // its building id drops the whole pair. For example, the single-building overload
                // passes four nulls, so only pair 1 and item_id go out.
                if(landId2 != null && buildingItemId2 != null) {
                    params.putInt("uncovered_land2", landId2);
                    params.putInt("building_id2", buildingItemId2);
                }
                if(landId3 != null && buildingItemId3 != null) {
                    params.putInt("uncovered_land3", landId3);
                    params.putInt("building_id3", buildingItemId3);
                }
                params.putInt("item_id", itemIdToUnlock);

                ResponseHooks.unregisterAll("user_items");
                ResponseHooks.unregisterAll("user_item_updates");

                client.performRemoteCall("game/registration/oauth/complete_tutorial/", params, new ChainCallback<JSONObject>(callback) {
                    @Override
                    public JSONObject chain(JSONObject response) throws RemoteClient.FriendlyException, JSONException {
                        techTree.update(response);
                        return response;
                    }
                });
            }
        });
        completeTutorialThread.start();
    }
}
