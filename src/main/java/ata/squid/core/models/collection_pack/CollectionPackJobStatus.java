/*
 * Job status enum keyed by its JSON string, with a lookup table filled once from values() in a
 * static block and a rule table for allowed status changes.
 */
package ata.squid.core.models.collection_pack;

import java.util.HashMap;

public enum CollectionPackJobStatus {

	UNKNOWN("UNKNOWN"),
	RUNNING("RUNNING"),
	COMPLETED("COMPLETED"),
	CANCEL_PENDING("CANCEL_PENDING"),
	CANCELLED("CANCELLED");

	private static final HashMap<String, CollectionPackJobStatus> lookupTable= new HashMap<>();
	static {
		for (CollectionPackJobStatus value : CollectionPackJobStatus.values()) {
			lookupTable.put(value.value, value);
		}
	}

	private final String value;

	CollectionPackJobStatus(String value) {
		this.value = value;
	}

	/**
	 * Exact, case-sensitive match; "running" or null throws IllegalArgumentException rather than
	 * returning UNKNOWN.
	 */
	public static CollectionPackJobStatus fromString(String value) {
		CollectionPackJobStatus jobStatus = lookupTable.get(value);
		if (jobStatus == null) {
			throw new IllegalArgumentException("No CollectionPackJobStatus found with value " + value);
		}
		return jobStatus;
	}

	public String getValue() {
		return value;
	}

	/**
	 * this is the current status and newStatus the proposed one: UNKNOWN is always accepted, and
	 * COMPLETED or CANCELLED accept only themselves, so COMPLETED to RUNNING returns false while
	 * RUNNING to CANCEL_PENDING returns true.
	 */
	public boolean isValidStateTransition(CollectionPackJobStatus newStatus) {
		switch (newStatus) {
			case UNKNOWN:
				return true;
			case RUNNING:
				return this == UNKNOWN || this == RUNNING;
			case COMPLETED:
				return this == UNKNOWN || this == RUNNING || this == COMPLETED || this == CANCEL_PENDING;
			case CANCEL_PENDING:
				return this == UNKNOWN || this == RUNNING || this == CANCEL_PENDING;
			case CANCELLED:
				return this == UNKNOWN || this == CANCEL_PENDING || this == RUNNING || this == CANCELLED;
			default:
				return false;
		}
	}
}
