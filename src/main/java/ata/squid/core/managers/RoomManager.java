/*
 * Maps between room location numbers and equipment location config ids, and wraps the room remote
 * calls. The constructor builds three lookup maps once from the tech tree's room locations, and
 * nothing here changes them afterwards. Room views are read from RoomStore. The remote calls write
 * their results into RoomStore, and for unlocks into AccountStore, inside the chained callback
 * before the caller's callback runs.
 */
package ata.squid.core.managers;

import android.os.Bundle;

import ata.common.ActivityUtils;
import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;
import ata.core.meta.JSONObjects;
import ata.core.meta.ModelException;
import ata.squid.core.models.room.RoomLocation;
import ata.squid.core.models.room.RoomView;
import ata.squid.core.models.tech_tree.TechTree;
import ata.squid.core.stores.AccountStore;
import ata.squid.core.stores.RoomStore;
import ata.squid.kaw.R;

import com.google.common.collect.ImmutableMap;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoomManager extends BaseRemoteManager {
    public static final int defaultRoomNumber = 1; // First room the user gets
    private final RoomStore roomStore;
    private final AccountStore accountStore;

    private Map<Integer, Map<Integer, Integer>> equipmentConfigToLocationMappings = new HashMap<Integer, Map<Integer, Integer>>(); // First integer is room, second is equipment config id to location
    /**
     * If the same location number appears in more than one room, the room visited last by the
     * constructor wins, because put overwrites the earlier room. locationToEquimentLocationId
     * follows the same rule.
     */
    private Map<Integer, Integer> locationToRoomMapping = new HashMap<Integer, Integer>();

    private Map<Integer, Integer> locationToEquimentLocationId = new HashMap<Integer, Integer>();

    public RoomManager(Client client, RoomStore roomStore, AccountStore accountStore, TechTree techTree) {
        super(client);
        this.roomStore = roomStore;
        this.accountStore = accountStore;

        ImmutableMap<Integer, Map<Integer, RoomLocation>> roomLocationMap = techTree.getRoomLocations();
        for (int roomNumber : roomLocationMap.keySet()) {
            Map<Integer, RoomLocation> innerRoomLocationMap = roomLocationMap.get(roomNumber);
            Map<Integer, Integer> innerEquipmentConfigIdToLocationMap = new HashMap<Integer, Integer>();
            for (Integer location : innerRoomLocationMap.keySet()) {
                RoomLocation roomLocation = innerRoomLocationMap.get(location);
                int equipmentConfigId = roomLocation.equipmentLocationConfigId;
                // If two locations in a room share one config id, the inner map keeps only the
                // last location visited.
                innerEquipmentConfigIdToLocationMap.put(equipmentConfigId, location);
                locationToEquimentLocationId.put(location, equipmentConfigId);

                locationToRoomMapping.put(location, roomNumber);
            }
            equipmentConfigToLocationMappings.put(roomNumber, innerEquipmentConfigIdToLocationMap);
        }
    }

    /**
     * Re-keys a location-keyed map by config id for one room, going through the room's
     * config-to-location map. Example: the room maps config 7 to location 3 and locationTypeMap is
     * {3: 12, 9: 4}; the result is {7: 12}, and location 9 is dropped because the room has no
     * config for it. A room number absent from the tech tree throws NullPointerException.
     */
    public Map<Integer, Integer> convertFromLocationToConfigMapping(Map<Integer, Integer> locationTypeMap, int roomNumber) {
        Map<Integer, Integer> configTypeMap = new HashMap<Integer, Integer>();
        Map<Integer, Integer> equipmentConfigToLocationMapping = equipmentConfigToLocationMappings.get(roomNumber);
        for (Integer configId : equipmentConfigToLocationMapping.keySet()) {
            int location = equipmentConfigToLocationMapping.get(configId);
            if (locationTypeMap.get(location) != null) {
                configTypeMap.put(configId, locationTypeMap.get(location));
            }
        }
        return configTypeMap;
    }

    public List<RoomView> getAllRoomViews() {
        return roomStore.roomViews;
    }

    public int getEquipmentConfigIdByLocation(int location) {
        // A location that is not in the tech tree throws NullPointerException when the null
        // Integer is unboxed.
        return locationToEquimentLocationId.get(location);
    }

    public int getFirstDisplayRoomNumber() {
        // Takes the first entry in the store's list order and throws if the store holds no room
        // views.
        return roomStore.roomViews.get(0).roomNumber;
    }

    public int getLocationFromEquipmentConfigId(int roomNumber, int equipmentLocationConfigId) {
        // An unknown room or config id throws NullPointerException through get or unboxing.
        return equipmentConfigToLocationMappings.get(roomNumber).get(equipmentLocationConfigId);
    }

    public Map<Integer, Integer> getLocationToRoomMapping() {
        // Returns the internal map itself, so changes made by a caller affect every later lookup.
        return locationToRoomMapping;
    }

    public Set<Integer> getLocationsInFirstRoom() {
        // Uses defaultRoomNumber. If the tech tree has no room 1, the result is an empty set
        // rather than null.
        Map<Integer, Integer> firstRoomEquipmentToLocation = equipmentConfigToLocationMappings.get(defaultRoomNumber);
        if (firstRoomEquipmentToLocation != null) {
            return new HashSet<Integer>(firstRoomEquipmentToLocation.values());
        } else {
            return new HashSet<Integer>();
        }
    }

    public int getMainDormRoomNumber() {
       return roomStore.getMainDormRoomNumber();
    }

    public int getNumOwnedRooms() {
        return roomStore.roomViews.size();
    }

    public RoomView getRoomViewByNumber(int roomNumber) {
        return roomStore.getRoomViewByNumber(roomNumber);
    }

    public RoomView getRoomViewForIndex(int index) {
        return roomStore.roomViews.get(index);
    }

    public void initializeRoom(int roomNumber, RemoteClient.Callback<RoomView> callback) {
        Bundle args = new Bundle();
        args.putInt("room_number", roomNumber);

        // ModelCallback parses the RoomView. Storing it before returning means the caller's
        // callback already sees the updated store.
        ModelCallback<RoomView> modelCallback = new ModelCallback<RoomView>(callback, RoomView.class) {
            @Override
            public RoomView chain(JSONObject json) throws ModelException {
                RoomView roomView = super.chain(json);
                roomStore.setRoomView(roomView);
                return roomView;
            }
        };

        client.performRemoteCall("game/multi_rooms/initialize_room_for_user/", args, modelCallback);
    }

    public void setRoomName(String roomName, int roomNumber, RemoteClient.Callback<RoomView> callback) {
        Bundle args = new Bundle();

        args.putString("room_name", roomName);
        args.putInt("room_number", roomNumber);

        ModelCallback<RoomView> modelCallback = new ModelCallback<RoomView>(callback, RoomView.class) {
            @Override
            public RoomView chain(JSONObject json) throws ModelException {
                RoomView roomView = super.chain(json);
                roomStore.setRoomView(roomView);
                return roomView;
            }
        };
        client.performRemoteCall("game/multi_rooms/set_room_name/", args, modelCallback);
    }

    public void unlockRoomLocation(int location, int roomNumber, RemoteClient.Callback<JSONObject> callback) {
        Bundle args = new Bundle();
        args.putInt("location", location);
        args.putInt("room_number", roomNumber);
        ChainCallback<JSONObject> cb = new ChainCallback<JSONObject>(callback) {
            @Override
            public JSONObject chain(JSONObject json) throws RemoteClient.FriendlyException, JSONException {
                // The full room_information array replaces the store's room views. The same
                // response then updates the account. The caller's callback receives null, not the
                // JSON.
                JSONArray roomInfo = json.getJSONArray("room_information");
                roomStore.setRoomViews(roomInfo);

                accountStore.update(json);

                return null;
            }
        };

        client.performRemoteCall("game/multi_rooms/unlock_room_location_v2/", args, cb);
    }

    public void updateRoomDisplayPriorities(final HashMap<Integer, Integer> roomPriorityMap, RemoteClient.Callback<JSONObject> callback) {
        Bundle args = new Bundle();
        try {
            // The priority map is sent as one JSON string built by JSONObjects.convertToJSON.
            args.putString("room_priority_map", JSONObjects.convertToJSON(roomPriorityMap).toString());
        } catch (ModelException e) {
            callback.onFailure(new RemoteClient.Failure(ActivityUtils.tr(R.string.error_json_conversion)));
        }

        ChainCallback<JSONObject> cb = new ChainCallback<JSONObject>(callback) {
            @Override
            public JSONObject chain(JSONObject json) {
                // Local priorities change only after the server call succeeds, and the caller
                // receives null.
                roomStore.updateDisplayPriorities(roomPriorityMap);
                return null;
            }
        };

        this.client.performRemoteCall("game/multi_rooms/update_room_display_priorities/", args, cb);
    }
}
