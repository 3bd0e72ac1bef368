/*
 * Tracks the local progress of nine tutorial quest lines and saves each state as an integer in a
 * private preferences file, keyed by the quest's representation string. Each quest is an inner
 * MiniTutorial subclass stored at the index given by its constant. A single instance is created
 * with initializeInstance and fetched with getInstance, which throws until then. The static
 * sharedPreferences field must be set before the quest objects are built, because each one reads
 * its stored state in its constructor. completeTutorial asks the server to remove the quest's
 * items and refreshes the account store, and clearPrefs erases all stored states.
 */
package ata.squid.core.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;
import ata.squid.core.stores.AccountStore;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @category Managers
 */

public class MiniTutorialStateManager extends BaseRemoteManager{
	private static final String SHARED_PREFERENCES_NAME = "MINI_TUTORIAL_SHARED_PREFERENCES";
	
	//  Indices of our different quests in tutorials
	public static final int SPINNER = 0;
	public static final int TIMER = 1;
	public static final int PETS = 2;
	public static final int FURNITURE = 3;
	public static final int CLUB = 4;
	public static final int EQUIP_FURNITURE = 5;
	public static final int BOX = 6;
	public static final int PET_FOOD = 7;
	public static final int PET_CARE = 8;
	
	private static MiniTutorialStateManager selfRef = null; // simulating a singleton, only used for app lifecycle.
	
	private HashMap<String, MiniTutorial> miniTutorials;
	
	/**
	 * Static, so every quest object reads and writes through the file opened by the most recently
	 * constructed manager.
	 */
	protected static SharedPreferences sharedPreferences;
	
	public static MiniTutorialStateManager getInstance(){
		if(selfRef != null)
			return selfRef;
		else{
			throw new RuntimeException("Need to be initialized at session start");
		}
	}
	
	public static void initializeInstance(Client client, Context context){
		selfRef = new MiniTutorialStateManager(client, context);
	}
	
	private MiniTutorialStateManager(Client client, Context context){
		super(client);
		// Must come before the quests below, because each MiniTutorial constructor calls
		// stateValue, which reads this field; the tutorials array already exists here because
		// field initializers run before the constructor body.
		sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		
		tutorials[SPINNER] = new SpinnerQuestline();
		tutorials[TIMER] = new TimerQuestline();
		tutorials[PETS] = new PetsQuestline();
		tutorials[FURNITURE] = new FurnitureQuestline();
		tutorials[CLUB] = new ClubQuestline();
		tutorials[EQUIP_FURNITURE] = new EquipFurnitureQuestline();
		tutorials[BOX] = new BoxQuestline();
		tutorials[PET_FOOD] = new PetFoodQuestline();
		tutorials[PET_CARE] = new PetCareQuestline();
	}
	
	public void completeTutorial(final int tutorialID, final AccountStore accountStore, final RemoteClient.Callback<JSONObject> cb){
		Bundle b = new Bundle();
		// tutorialID must be one of the index constants 0 to 8, otherwise the array access throws;
		// the quest's representation string doubles as the server's tutorial id.
		b.putString("tutorial_id", this.tutorials[tutorialID].representation);
		client.performRemoteCall("game/inventory/remove_tutorial_items/", b, new RemoteClient.Callback<JSONObject>(){

			@Override
			public void onSuccess(JSONObject obj) throws RemoteClient.FriendlyException {
				try {
					// The caller's callback hears of success only after the account store holds
					// the new data.
					accountStore.update(obj);
					if (cb != null)
						cb.onSuccess(obj);
				} 
				catch (JSONException e) {
					// A local update failure is routed to onFailure, which passes it on to the
					// caller's callback.
					onFailure(new RemoteClient.Failure("Msg Succeeded but updating local inventory failed. Reloading game should fix it"));
				}
			}

			@Override
			public void onFailure(RemoteClient.Failure e) {
				// failures are passed on to the caller's callback
				if (cb != null)
					cb.onFailure(e);
			}
		});
	}
	
	public abstract class MiniTutorial{
		/**
		 * Quest-specific states are small numbers from 1 upward, so they sort between ENTRY and
		 * COMPLETED, while BEFORE_START sorts above COMPLETED.
		 */
		public static final int ENTRY = 0;
		public static final int COMPLETED = 1000;
		public static final int BEFORE_START = 1001;
		
		protected int state;
		protected String representation;
		
		public MiniTutorial(){
			// representation is set first because stateValue uses it as the preference key.
			this.representation = this.representationValue();
			state = this.stateValue();
		}
		
		/**
		 * Returns the local progress, not updated by server
		 */
		public int getState(){
			// A quest not yet started rechecks storage on every read, so a state saved later
			// through another instance shows up here; with nothing stored this gives 1001, and
			// once 2 is stored, 2 is returned and cached.
			if(this.state == BEFORE_START){
				state = sharedPreferences.getInt(this.representation, BEFORE_START);
			}
			
			return this.state;
		}
		
		public void incStateUpTo(int state){
			// Only moves forward, and it compares against the cached field, not storage. A quest
			// still at BEFORE_START (1001) ignores every lower value, so incStateUpTo(1) on a
			// fresh TimerQuestline leaves it at 1001; such quests advance through setState.
			if(state > this.state)
				setState(state);
		}
		
		public void setState(int state){
			// Writes any value, backward as well as forward, and commit saves it synchronously
			// before returning.
			SharedPreferences.Editor editor = sharedPreferences.edit();
			
			this.state = state;
			editor.putInt(this.representation, this.state);
			editor.commit();
		}
		
		public abstract String representationValue();
		
		public abstract int stateValue();
	}
	
	/**
	 * Indexed by the constants SPINNER through PET_CARE; all nine slots are filled in the
	 * constructor.
	 */
	public MiniTutorial[] tutorials = new MiniTutorial[9];
	
	/**
	 * Spinner and club quests default to ENTRY when nothing is stored, so they count as started
	 * from the outset; every other quest defaults to BEFORE_START.
	 */
	public class SpinnerQuestline extends MiniTutorial{
		//  States for the spinner quest
		public static final int SPINNER_FIRST_WIN = 1;
		public static final int SPINNER_FIRST_AVATAR_HOME = 2;
		public static final int SPINNER_FIRST_AVATAR_PROFILE = 3;
		public static final int SPINNER_FIRST_AVATAR_SELECT = 4;

		@Override
		public int stateValue() {
			return sharedPreferences.getInt(this.representation, ENTRY);
		}

		@Override
		public String representationValue() {
			// Representation strings are the preference keys, so changing one leaves the progress
			// already saved under the old key unread.
			return "SPINNER_QUEST";
		}	
	}
	
	public class TimerQuestline extends MiniTutorial{
		//  States for timer quest
		public static final int TIMER_FIRST_BOX_OPENING = 1;
		
		@Override
		public String representationValue() {
			return "TIMER_QUEST";
		}

		@Override
		public int stateValue() {
			return sharedPreferences.getInt(this.representation, BEFORE_START);
		}	
	}
	
	public class PetsQuestline extends MiniTutorial{
		// Initial Pets States
		public static final int CAPSULE_TAB_ENTERED = 1;
		public static final int PET_UNLOCKING = 2;
		public static final int PET_OBTAINED = 3;
		
		public int stateValue(){
			return sharedPreferences.getInt(this.representation, BEFORE_START);
		}
		
		@Override
		public String representationValue() {
			return "PETS_QUEST";
		}	
	}

	public class PetCareQuestline extends MiniTutorial{
		public static final int PET_FED = 1;
		public static final int PET_STYLE_EQUIPPED = 2;

		public int stateValue(){
			return sharedPreferences.getInt(this.representation, BEFORE_START);
		}

		@Override
		public String representationValue() {
			return "PETS_CARE_QUEST";
		}
	}

	public class FurnitureQuestline extends MiniTutorial{
		// States for furniture quest
		public static final int FURNITURE_FIRST_OWNED_TAB = 1;
		public static final int FURNITURE_FIRST_CRAFTING = 2;
		public static final int FURNITURE_FIRST_UPGRADE = 3;
		
		public int stateValue(){
			return sharedPreferences.getInt(this.representation, BEFORE_START);
		}
		
		@Override
		public String representationValue() {
			return "FURNITURE_QUEST";
		}
	}

	public class EquipFurnitureQuestline extends MiniTutorial{
		public static final int EQUIP_FURNITURE_FIRST_OWNED_TAB = 1;

		public int stateValue() { return sharedPreferences.getInt(this.representation, BEFORE_START);}
		@Override
		public String representationValue() { return "EQUIP_FURNITURE_QUEST";}
	}
	
	public class BoxQuestline extends MiniTutorial{
		public int stateValue(){
			return sharedPreferences.getInt(this.representation, BEFORE_START);
		}

		@Override
		public String representationValue() {
			return "BOX_QUEST";
		}

	}
	
	public class PetFoodQuestline extends MiniTutorial{
		public static final int FOOD_UNLOCKING = 1;
		public static final int FOOD_SPEED_UP_USED = 2;
		public static final int FOOD_OBTAINED = 3;
		
		public int stateValue(){
			return sharedPreferences.getInt(this.representation, BEFORE_START);
		}

		@Override
		public String representationValue() {
			return "PETS_FOOD_QUEST";
		}
	}
	
	public class ClubQuestline extends MiniTutorial{
		public static final int CLUB_FIRST_FIND_CLUB = 1;
		
		public int stateValue(){
			return sharedPreferences.getInt(this.representation, ENTRY);
		}
		
		@Override
		public String representationValue() {
			return "CLUB_QUEST";
		}
	}
	
	public static void clearPrefs(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(
				SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.clear();
		// apply writes in the background, and quest objects already in memory keep their cached
		// state until they are rebuilt or set again.
		editor.apply();
	}
}
