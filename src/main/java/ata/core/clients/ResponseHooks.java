package ata.core.clients;

import ata.core.util.ErrorMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static class that allows other classes to register a list of callback functions that may be fired
 * off if certain data is detected in a JSON response from the server.
 * <p/>
 * Note that this does NOT notify LiveObjects in anyway. You MUST hook up the component that is
 * registering the hook to notify the LiveObject themselves
 */
public class ResponseHooks {
    /**
     * Allow Hooks to be setup that will be triggered upon a certain JSON key-mapping being
     * received from the server
     */
    public interface Hook {
        /**
         * Called by the response hook system when a certain JSON key-mapping is received during
         * processing of a JSON response.
         * <p/>
         * Implementers should make every effort to make this method as low on processing as possible.
         * Note that all response hooks share the same Async thread for processing, so if one stops
         * the thread, then all other hooks will be delayed until this hook completes.
         * Additionally, marking the "responseHook" method of this interface synchronized/locking
         * anything, such as a mutex, is not recommended as it may violate various concurrency or threading
         * rules.
         *
         * @param matchedData the value that matched the registered key if it is a JSONObject, otherwise the whole response
         * @throws JSONException if the data cannot be read
         */
        void responseHookTriggered(JSONObject matchedData) throws JSONException, RemoteClient.FriendlyException;

        /**
         * @return a user-displayable name for this hook
         */
        String friendlyName();
    }

    /**
     * Contains a mapping from a JSON Key (as a String). Every time a JSON response is received,
     * this map is examined for the presence of each of its keys. For any keys found, the function
     * registered with that key is called.
     * <p/>
     * This map is never re-constructed, however {@link java.util.HashMap#clear()} is occasionally
     * called on it. As a result, registered callbacks for each key will only linger for as long as
     * an app is running. These callbacks are designed to be persistent throughout the app's lifecycle,
     * so this should not be an issue.
     * <p/>
     * The value of each key is a list of Response Hooks. Conventionally, whenever new response hooks
     * for a certain key need to be appended to existing ones, the combined list of new to old
     * should be stored under that key.
     * <p/>
     * A Java Object for the value seems extraneous, but if we want the
     * values of the keys to be mutable (i.e. combining old hook arrays with new ones), we can't use a
     * simple primitive for it.
     */
    private static final Map<String, List<Hook>> allHooks = new HashMap<String, List<Hook>>();

    /**
     * Checks a particular JSONObject for all the hooks that are supposed to be triggered by it
     *
     * @param rootJsonObject The root JSONObject to check - we do not check nested keys and instead pass the entire sub-JSONObject to that key
     * @throws RemoteClient.FriendlyException if a hook could not read its data from the object
     */
    public static void dispatch(final JSONObject rootJsonObject) throws RemoteClient.FriendlyException {
        // Fire off all hooks that have keys in the response
        final LinkedList<String> roots = new LinkedList<String>();
        // The iteration order follows the HashMap, so hooks registered under different keys fire
        // in no guaranteed order relative to each other.
        for (final Map.Entry<String, List<Hook>> entry : allHooks.entrySet()) {
            final String key = entry.getKey();
            // A key whose value is JSON null is treated as absent and triggers nothing.
            if (rootJsonObject.has(key) && !rootJsonObject.isNull(key)) {
                // send all registered hooks the JSON field
                for (final Hook hook : entry.getValue()) {
                    try {
                        // only send our sub-section of the json to the hook when it is a JSONObject, otherwise the whole response
                        if (rootJsonObject.get(key).getClass() == JSONObject.class) {
                            hook.responseHookTriggered(rootJsonObject.getJSONObject(key));
                        } else {
                            hook.responseHookTriggered(rootJsonObject);
                        }
                    } catch (JSONException e) {
                        // The first JSONException stops dispatching, so hooks later in the list,
                        // and under later keys, are not called for this response.
                        throw new RemoteClient.FriendlyException(ErrorMessage.INVALID_HOOK_RESPONSE.getMessage(hook.friendlyName()), e);
                    }
                }

                // Matched keys are gathered into this list, but nothing here reads it after the
                // loop finishes.
                roots.add(key);
            }
        }
    }

    /**
     * Registers a hook for any responses containing a certain key.
     *
     * @param key  the JSON key object to watch for
     * @param hook a callback that will be fired if the key is found in any responses
     */
    public static void register(String key, Hook hook) {
        final List<Hook> result;
        // The map is not synchronized, so calls to register, dispatch and reset from different
        // threads are not coordinated with each other.
        if (allHooks.containsKey(key)) {
            result = allHooks.get(key);
        } else {
            result = new ArrayList<Hook>();
            allHooks.put(key, result);
        }

        // add the hook to the map
        result.add(hook);
    }

    /**
     * Clears all response hooks. Generally only useful for testing
     */
    public static void reset() {
        // This drops the hooks for every key, including the ones registered at app startup.
        allHooks.clear();
    }

    /**
     * Removes all hooks from a certain key
     *
     * @param key the JSON key to stop following for hooks
     */
    public static void unregisterAll(final String key) {
        // If the key has no hooks registered, nothing happens.
        if (allHooks.containsKey(key)) {
            allHooks.remove(key);
        }
    }
}
