/*
 * Keeps quick-message maps by action name. Each set replaces that action's map and notifies
 * observers with the whole map of actions. An action never set returns null.
 */
package ata.squid.core.stores;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;

public class ModeratorMessagesStore extends Observable {
	private HashMap<String, Map<String, String>> quickMessages = new HashMap<String, Map<String, String>>();

	public Map<String, String> getQuickMessagesForAction(String action) {
		return quickMessages.get(action);
	}

	public void setQuickMessagesForAction(String action, Map<String, String> quickMessages) {
		this.quickMessages.put(action, quickMessages);
		setChanged();
		notifyObservers(this.quickMessages);
	}
}
