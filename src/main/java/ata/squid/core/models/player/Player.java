/*
 * Public profile of a player, read from JSON, with class names looked up in app resources and
 * avatar data kept in step with the account inventory. create loads the fields and registers the
 * player as an observer of the inventory, so later inventory changes overwrite avatarId and
 * superpowerExpireDate through update. For parceling, the object's toString() text is written, and
 * CREATOR hands it to Model.openParcel.
 */
package ata.squid.core.models.player;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.core.meta.ModelException;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.kaw.R;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

@SuppressWarnings("unused")
public class Player extends Model implements Parcelable, Observer {

	public static final int DEFAULT = 1;
	public static final int PRO = 2;
	public static final int CUSTOM = 3;
	public static final int DEV = 4;
	public int userId;
	public String username;
	public int avatarId;
	public int avatarType;
	public int classId;
	@JsonModel.Optional public int guildId;
	@JsonModel.Optional public int warState;
	@JsonModel.Optional public long combinedStats;
	@JsonModel.Optional public long superpowerExpireDate;

	/**
	 * Android's parcel factory; a Player rebuilt here is not registered with the inventory the way
	 * create registers one.
	 */
	@JsonModel.NotJson
	public static final Creator<Player> CREATOR = new Creator<Player>() {
		@Override
		public Player createFromParcel(Parcel source) {
			return openParcel(Player.class, source);
		}

		@Override
		public Player[] newArray(int size) {
			return new Player[size];
		}
	};

	public static String formatClass(int classId) {
		SquidApplication a = SquidApplication.sharedApplication;
		Resources res = a.getResources();
		String[] class_names = res.getStringArray(R.array.player_classes);
		// classId is an index into player_classes, and an index past the end falls back to the
		// unknown-class string, e.g. with three names, classId 3 gives the fallback.
		if (class_names.length > classId) {
			return class_names[classId];
		} else {
			return res.getString(R.string.player_unknown_class);
		}
	}

	public static Player create(JSONObject j) throws ModelException {
		Player p = new Player();
		p.loadFromJSON(j);
		// Registering here is what makes update run on later inventory changes; other construction
		// paths skip it.
		SquidApplication.sharedApplication.accountStore.getInventory().addObserver(p);
		return p;
	}

	public String getClassDescription() {
		Item item = SquidApplication.sharedApplication.techTree.getItem(avatarId);

		// The avatar item's own class description, when present, takes precedence over the generic
		// name for classId.
		if (item != null && item.classDescription != null) {
			return item.classDescription;
		}

		return formatClass(classId);
	}

	public PlayerAvatar getPlayerAvatar() {
		return new PlayerAvatar(avatarType, avatarId, classId, superpowerExpireDate);
	}

	@Override
	public void update(Observable observable, Object data) {
		if (observable instanceof Inventory) {
			Inventory inv = (Inventory) observable;

			PlayerItem item = inv.getEquippedAvatar();
			// When nothing is equipped, the previous avatarId stays, but superpowerExpireDate is
			// overwritten on every inventory notification.
			if (item != null) avatarId = item.id;
			superpowerExpireDate = inv.getSuperPowerExpireDate();
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.toString());
	}
}
