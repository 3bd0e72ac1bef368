/*
 * Loads a shared model from a server endpoint: subclasses give the path and the name of the id
 * parameter, and loadFromServer calls the application's session client, feeds the JSON result into
 * loadFromJSON and reports the outcome through SharedModel's state and callbacks.
 */
package ata.core.meta;

import android.os.Bundle;

import ata.core.ATAApplication;
import ata.core.clients.RemoteClient;
import ata.core.util.ErrorMessage;

import org.json.JSONObject;

public abstract class RemoteSharedModel extends SharedModel {
	

	protected abstract String getRemotePath();

	protected abstract String getRemoteIdParameter();

	/**
	 * Subclasses override to add query parameters; a new Bundle is needed on each call because
	 * loadFromServer puts the id into it.
	 */
	protected Bundle extraGetParameters() {
		return new Bundle();
	}

	@Override
	public synchronized void loadFromServer() {
		
		// A model that can already be shown is marked REFRESHING; one with nothing to show yet
		// becomes a PLACEHOLDER.
		if (isPresentable()) {
			setState(State.REFRESHING);
		} else {
			setState(State.PLACEHOLDER);
		}
		String path = getRemotePath();

		Bundle parms = extraGetParameters();
		String remoteIdParameter = getRemoteIdParameter();
		// A null parameter name means the request carries no id, only the extra parameters.
		if(remoteIdParameter != null){
			int id = getId();		
			parms.putInt(remoteIdParameter, id);
		}

		((ATAApplication) ATAApplication.sharedApplication).sessionClient.performRemoteCall(path, parms, new RemoteClient.Callback<JSONObject>() {

			@Override
			public void onSuccess(JSONObject result) {
				// A null result is reported as NOT_FOUND, and JSON that fails to load is reported
				// as COULDNT_LOAD instead of being thrown.
				if(result == null){
					failedToLoad(new RemoteClient.Failure(ErrorMessage.NOT_FOUND.getMessage()));
				}else{
					try{
						loadFromJSON(result);
						loadedSuccessfully();
					}catch(ModelException e){
						failedToLoad(new RemoteClient.Failure(ErrorMessage.COULDNT_LOAD.getMessage(e)));
					}
				}
			}

			@Override
			public void onFailure(RemoteClient.Failure failure) {
				failedToLoad(failure);
			}

		});


	}

}
