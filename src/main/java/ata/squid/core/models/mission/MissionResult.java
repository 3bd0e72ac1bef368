/*
 * Outcome of one mission attempt: won flag, mastery, units lost and optional winnings, dropped
 * item and unlock message. Like the other Parcelable models, it is written as its toString()
 * string and rebuilt by passing that string to openParcel.
 */
package ata.squid.core.models.mission;

import android.os.Parcel;
import android.os.Parcelable;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;

/**
 * The outcome of a mission attempt; it travels to the result screen as a fragment argument.
 */
public class MissionResult extends Model implements Parcelable {
	public int missionId;
	public boolean won;
	public int mastery;
	// The mastery before this attempt; MissionManager sets it, the server does not send it
	@JsonModel.Optional public int previousMastery;
	@JsonModel.Optional public int droppedItemId;
	public long unitsLost;
	@JsonModel.Optional public long winnings;
	@JsonModel.Optional public String missionUnlockMessage;

	@JsonModel.NotJson
	public static final Creator<MissionResult> CREATOR = new Creator<MissionResult>() {
		@Override
		public MissionResult createFromParcel(Parcel source) {
			return openParcel(MissionResult.class, source);
		}

		@Override
		public MissionResult[] newArray(int size) {
			return new MissionResult[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// One string carries the whole object, so the reading side must be openParcel on this same
		// class.
		dest.writeString(this.toString());
	}
}
