/*
 * Loads every pending gift request from a fixed remote path with no id parameter. After each parse
 * it pushes the number of requests into the shared social store, so the stored count follows the
 * list.
 */
package ata.squid.core.models.social;

import ata.core.meta.ModelException;
import ata.core.meta.RemoteSharedModel;
import ata.squid.core.application.SquidApplication;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GiftRequestList extends RemoteSharedModel {
	public static final int COMMON_ID = 0;
	
	public List<GiftRequest> array = new ArrayList<GiftRequest>();
	
	@Override
	public void loadFromJSON(JSONObject jsonObj) throws ModelException {
		super.loadFromJSON(jsonObj);
		// Runs after the base parse, so the count reflects the newly filled array.
		SquidApplication.sharedApplication.socialStore.setGiftRequestCount(array.size());
	}

	@Override
	protected String getRemotePath() {
		return "game/gift/get_all_gift_requests/";
	}
	
	@Override
	public void loadedSuccessfully() {
		super.loadedSuccessfully();
	}
	
	@Override
	protected String getRemoteIdParameter() {
		return null;
	}
}
