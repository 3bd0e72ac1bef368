/*
 * Login notice model that can be passed between Android components as a Parcelable. A parcel holds
 * one string, from toString(), and the CREATOR hands that string back to openParcel to rebuild an
 * object of this class.
 */
package ata.squid.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;

/**
 * The notice shown at login; it travels between screens as an intent extra.
 */
public class StartupNotice extends Model implements Parcelable {

	// 1 blocks the player (forced logout), 2 is a general notice, 3 blocks (banned)
	public int type;
	public String text;
	@JsonModel.Optional public String actionText;
	@JsonModel.Optional public String url;
	@JsonModel.Optional public String contentUrl;
	@JsonModel.Optional public boolean isSurvey;
	@JsonModel.Optional public boolean dontShowAgainButton;
	@JsonModel.Optional public int promotionId;

	@JsonModel.NotJson
	public static final Creator<StartupNotice> CREATOR = new Creator<StartupNotice>() {
		@Override
		public StartupNotice createFromParcel(Parcel source) {
			return openParcel(StartupNotice.class, source);
		}

		@Override
		public StartupNotice[] newArray(int size) {
			return new StartupNotice[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Only the toString() text goes into the parcel, so any field that toString() leaves out
		// is lost on the way through. The flags are ignored.
		dest.writeString(this.toString());
	}
}
