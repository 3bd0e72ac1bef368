/*
 * Keeps the player's room views in a list ordered by display priority, plus the main dorm room
 * number. The list is either replaced wholesale from a JSON array, as from the login packet, or
 * has one entry upserted by room number. Both paths re-sort and fire a ROOM_VIEWS_SET change
 * carrying the old and new lists. updateDisplayPriorities edits priorities in place without
 * re-sorting or notifying.
 */
package ata.squid.core.stores;

import ata.core.meta.Model;
import ata.core.meta.ModelException;
import ata.squid.core.models.room.RoomView;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoomStore {

  private static final String PROPERTY_NAME_ROOM_VIEWS_SET = "ROOM_VIEWS_SET";

  /**
   * Public and mutable; the setters swap in a new list object rather than editing the old one, so
   * listeners receive two distinct lists.
   */
  public List<RoomView> roomViews = new ArrayList<>();
  private int mainDormRoomNumber = 0;
  private final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

  private void sortRoomViews() {
    // Ascending displayPriority, so lower values come first; Collections.sort is stable, so equal
    // priorities keep their prior order.
    Collections.sort(roomViews, new Comparator<RoomView>() {
      @Override
      public int compare(RoomView r1, RoomView r2) {
        return (r1.displayPriority - r2.displayPriority);
      }
    });
  }

  public void addPropertyChangeListener(PropertyChangeListener pcl) {
    propertyChangeSupport.addPropertyChangeListener(pcl);
  }

  public int getMainDormRoomNumber() {
    return mainDormRoomNumber;
  }

  /**
   * Linear scan returning the first view with that number, or null.
   */
  public RoomView getRoomViewByNumber(int roomNumber) {
    for (RoomView roomView : roomViews) {
      if (roomView.roomNumber == roomNumber) {
        return roomView;
      }
    }
    return null;
  }

  public void removePropertyChangeListener(PropertyChangeListener pcl) {
    propertyChangeSupport.removePropertyChangeListener(pcl);
  }


  /**
   * Upsert: copies every view with a different room number, then appends the new one, which
   * replaces any existing view for that room. The local list shadows the field until it is
   * assigned.
   */
  public void setRoomView(RoomView roomView) {
    List<RoomView> oldRoomViews = roomViews;
    List<RoomView> roomViews = new ArrayList<>();
    for(RoomView rv : oldRoomViews)
      if(rv.roomNumber != roomView.roomNumber)
        roomViews.add(rv);
    roomViews.add(roomView);

    this.roomViews = roomViews;

    sortRoomViews();

    propertyChangeSupport.firePropertyChange(PROPERTY_NAME_ROOM_VIEWS_SET, oldRoomViews,
        this.roomViews);
  }

  public void setRoomViews(JSONArray roomInformation) throws ModelException, JSONException {
    List<RoomView> oldRoomViews = roomViews;
    roomViews = new ArrayList<RoomView>();
    for (int i = 0; i< roomInformation.length(); i++) {
      RoomView roomView = Model.create(RoomView.class, roomInformation.getJSONObject(i));
      roomViews.add(roomView);
    }

    sortRoomViews();

    propertyChangeSupport.firePropertyChange(PROPERTY_NAME_ROOM_VIEWS_SET, oldRoomViews,
        roomViews);
  }

  /**
   * Only rooms present in the map change; the list is not re-sorted and no change event fires.
   */
  public void updateDisplayPriorities(HashMap<Integer, Integer> roomDisplayPriority) {
    for (RoomView roomView : roomViews) {
      if (roomDisplayPriority.containsKey(roomView.roomNumber)) {
        roomView.displayPriority = (int) roomDisplayPriority.get(roomView.roomNumber);
      }
    }
  }

  /**
   * The two fields are read independently. A missing room_information array leaves the previous
   * views, and a missing primary_room_number keeps the previous main dorm number.
   */
  public void updateWithLoginPacket(JSONObject payload) {
    try {
      JSONArray roomInfoArray = payload.getJSONArray("room_information");
      setRoomViews(roomInfoArray);
    }
    catch (JSONException | ModelException e) {

    }

    try {
      mainDormRoomNumber = payload.getInt("primary_room_number");
    }
    catch (JSONException e) {

    }
  }
}
