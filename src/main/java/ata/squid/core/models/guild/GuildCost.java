/*
 * Cost model for founding a guild, holding points and balance. It is a Parcelable, and its CREATOR
 * rebuilds it with openParcel from the one string that writeToParcel stores.
 */
package ata.squid.core.models.guild;

import android.os.Parcel;
import android.os.Parcelable;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;

/**
 * The price of founding a guild; kept in the intent so a recreated screen does not ask again.
 */
public class GuildCost extends Model implements Parcelable {
	public long points;
	public long balance;

	@JsonModel.NotJson
	public static final Creator<GuildCost> CREATOR = new Creator<GuildCost>() {
		@Override
		public GuildCost createFromParcel(Parcel source) {
			return openParcel(GuildCost.class, source);
		}

		@Override
		public GuildCost[] newArray(int size) {
			return new GuildCost[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The whole object goes into the parcel as its toString() text, so this must stay in step
		// with what openParcel reads.
		dest.writeString(this.toString());
	}
}
