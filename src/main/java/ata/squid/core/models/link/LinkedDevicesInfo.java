/*
 * Plain immutable holder for the linked device list and its status line. All fields are final and
 * set only in the constructor.
 */
package ata.squid.core.models.link;

import java.util.List;

/**
 * The devices linked to the account, with the status line shown above them.
 */
public class LinkedDevicesInfo {
	public final List<LinkedDevice> devices;
	public final String status_message;
	// 0 shows the message as normal text, anything else as a warning
	public final int status_message_state;

	/**
	 * The list reference is stored as given, with no copy, so later changes made by the caller
	 * show through here.
	 */
	public LinkedDevicesInfo(List<LinkedDevice> devices, String statusMessage, int statusMessageState) {
		this.devices = devices;
		this.status_message = statusMessage;
		this.status_message_state = statusMessageState;
	}
}
