/*
 * Progress record for opening a batch of collection packs, parsed from JSON with the status string
 * mapped to an enum after the generic field load.
 */
package ata.squid.core.models.collection_pack;

import ata.core.meta.Model;
import ata.core.meta.ModelException;

import org.json.JSONObject;

public class CollectionPackJob extends Model {
	public long jobId;
	public int collectionPackItemId;
	public int numOpened;

	public CollectionPackJobStatus status; 
	// status needed custom parsing to convert from string json to enum, see loadFromJson

	public int numFailed;
	public int totalNumPacks;
	public boolean viewed;

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		CollectionPackJob that = (CollectionPackJob) o;

		// Ignores collectionPackItemId and totalNumPacks, so two snapshots differing only there
		// are equal.
		return jobId == that.jobId
				&& status == that.status
				&& numOpened == that.numOpened
				&& numFailed == that.numFailed
				&& viewed == that.viewed;
	}

	public int getTotalProcessed() {
		return numOpened + numFailed;
	}

	/**
	 * A pending cancel still counts as processing until its status moves on.
	 */
	public boolean isProcessing() {
		return status == CollectionPackJobStatus.RUNNING || status == CollectionPackJobStatus.CANCEL_PENDING;
	}

	@Override
	protected synchronized void loadFromJSON(JSONObject obj) throws ModelException {
		super.loadFromJSON(obj);
		// A missing "status" key falls back to UNKNOWN; an unrecognised string makes fromString
		// throw IllegalArgumentException.
		String statusStr = obj.optString("status", CollectionPackJobStatus.UNKNOWN.getValue());
		this.status = CollectionPackJobStatus.fromString(statusStr);
	}
}
