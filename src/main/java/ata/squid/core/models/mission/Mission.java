/*
 * Mission model with a reward range, difficulty and type. Its icon is a drawable resource looked
 * up by type, and Difficulty maps levels 1 to 5 onto localized names.
 */
package ata.squid.core.models.mission;

import ata.core.meta.Model;
import ata.core.util.NotImplementedException;
import ata.squid.core.application.SquidApplication;
import ata.squid.kaw.R;

import com.android.tools.r8.GeneratedOutlineSupport;

public class Mission extends Model {
	public int id;
	public String title;
	public String description;
	
	public int type;
	public int mastery;
	public int difficulty;
	
	public int minReward;
	public int maxReward;
	
	public int getMissionImage() {
		return getMissionImage(this.id, this.type);
	}
	
	public int getMissionImage(int id, int type) {
		// The resource name is built from the prefix and the type, so all missions of one type
		// share an icon. Android's getIdentifier returns 0 when no such drawable exists.
		return SquidApplication.sharedApplication.getResources().getIdentifier(GeneratedOutlineSupport.outline19("mission_icon_type_", type), "drawable", SquidApplication.sharedApplication.getPackageName());
	}
	
	public enum Difficulty {
		EASY                  (1),
		NORMAL                (2),
		DIFFICULT             (3),
		VERY_DIFFICULT        (4),
		EXTREME_DIFFICULT     (5);

		public final int level;
		public final String description;
		private Difficulty(int lvl) {
			level = lvl;
			// The array is indexed by the level itself, so it needs entries at positions 1 through
			// 5. Each constant reads it when the enum loads, which needs the shared application to
			// be set.
			description = SquidApplication.sharedApplication.getApplicationContext().getResources().getStringArray(R.array.mission_difficulties)[lvl];
		}
		
		public static Difficulty fromLevel(int lvl) {
			for(Difficulty d : Difficulty.values()) {
				if(lvl == d.level) {
					return d;
				}
			}
			// Any level outside 1 to 5 throws rather than returning null.
			throw new NotImplementedException();
		}
	}
}
