/*
 * Caches the player's subscription statuses keyed by string. Each update replaces the whole map
 * and announces the swap through a property change event.
 */
package ata.squid.core.stores;

import ata.core.meta.JSONObjects;
import ata.core.meta.ModelException;
import ata.squid.core.models.store.UserSubscriptionStatus;

import com.google.common.collect.ImmutableMap;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionStore {
  public static final String SUBSCRIPTION_STATUSES_PROPERTY_NAME =
      "SubscriptionStore.subscriptionStatusMap";

  /**
   * Null until updateSubscriptions first succeeds; getSubscriptions returns it as is, so callers
   * must handle null.
   */
  private ImmutableMap<String, UserSubscriptionStatus> subscriptionStatusMap;

  private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);


  public void addPropertyChangeListener(PropertyChangeListener pcl) {
    changeSupport.addPropertyChangeListener(pcl);
  }

  public ImmutableMap<String, UserSubscriptionStatus> getSubscriptions() {
    return subscriptionStatusMap;
  }

  /**
   * True as soon as any status is not cancelled; false for a null or empty map.
   */
  public boolean hasAnySubscription() {
    if (getSubscriptions() != null) {
      for (UserSubscriptionStatus subscriptionStatus : getSubscriptions().values()) {
        if (!subscriptionStatus.cancelled){
          return true;
        }
      }
    }

    return false;
  }

  public void removePropertyChangeListener(PropertyChangeListener pcl) {
    changeSupport.removePropertyChangeListener(pcl);
  }

  /**
   * If parsing throws, the exception propagates and the previous map stays, because the field is
   * assigned only after buildImmutableMap returns. Listeners get no event when the old and new
   * maps are equal and non-null.
   */
  public void updateSubscriptions(JSONObject payload) throws ModelException, JSONException {
    ImmutableMap<String, UserSubscriptionStatus> oldSubscriptionStatusMap = subscriptionStatusMap;
    subscriptionStatusMap = JSONObjects.buildImmutableMap(payload, null, String.class,
        UserSubscriptionStatus.class);

    changeSupport.firePropertyChange(SUBSCRIPTION_STATUSES_PROPERTY_NAME,
        oldSubscriptionStatusMap, subscriptionStatusMap);
  }
}
