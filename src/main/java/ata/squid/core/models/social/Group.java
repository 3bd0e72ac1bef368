/*
 * Models a chat group parsed from JSON, with an id read from key "id", an optional name, an owner
 * id and an optional member list. Members compare equal by user id alone. Groups compare equal by
 * id, or by name when the ids differ.
 */
package ata.squid.core.models.social;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;

import java.util.List;

public class Group extends Model {
	public static class User extends Model {
		@JsonModel.Optional
		public int userId;
		@JsonModel.Optional
		public int avatarId;
		@JsonModel.Optional
		public int classId;
		@JsonModel.Optional
		public String username;
		@JsonModel.Optional
		public int avatarType;
		@JsonModel.Optional
		public long superpowerExpireDate;
		
		@Override
		public boolean equals(Object o) {
			// Other member fields are ignored, so two entries for the same user with different
			// names are equal.
			return this.userId == ((User) o).userId;
		}
	}
	
	@JsonModel.JsonKey("id")
	public long groupId;
	@JsonModel.Optional
	public String name;
	public int ownerId;
	@JsonModel.Optional
	public List<User> members;
	
	@Override
	public boolean equals(Object o) {
		// Groups match on id or, failing that, on name; a null name matches no other group's name.
		Group g = (Group) o;
		if (groupId == g.groupId) {
			return true;
		}
		if (name != null && name.equals(g.name)) {
			return true;
		}
		return false;
	}
}
