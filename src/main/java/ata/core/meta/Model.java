/*
 * Builds Model instances from JSON: create makes the instance and fills it through
 * JsonModel.loadFromJSON, and openParcel rebuilds one from a JSON string read from an Android
 * Parcel.
 */
package ata.core.meta;

import android.os.Parcel;

import ata.core.util.DebugLog;
import ata.core.util.ErrorMessage;

import java.lang.reflect.Constructor;

import org.json.JSONObject;

public abstract class Model extends JsonModel {

	/**
	 * Create a new model from the fields present in the JSON.
	 * 
	 * @throws ModelException
	 *             if the JSON doesn't match the model
	 */
	public static <E extends Model> E create(Class<E> type, JSONObject jsonObj)
			throws ModelException {
		return create(type, jsonObj, null);
	}

	/**
	 * obj is the enclosing instance for inner model classes, and loadFromJSON passes the parent
	 * model here; when no-argument construction fails, the constructor taking exactly obj's
	 * runtime class is used. Any failure is logged with the JSON and rethrown as INVALID_RESPONSE.
	 */
	public static <E extends Model> E create(Class<E> type, JSONObject jsonObj,
			Object obj) throws ModelException {
		E model;
		try {
			try {
				model = type.newInstance();
				model.loadFromJSON(jsonObj);
			} catch (InstantiationException e) {
				if (type.getEnclosingClass() != null && obj != null) {
					Constructor<?> declaredConstructor = type
							.getDeclaredConstructor(obj.getClass());
					model = (E) declaredConstructor.newInstance(obj);
					model.loadFromJSON(jsonObj);
				} else {
					throw e;
				}
			}
			return model;
		} catch (Exception e) {
			DebugLog.e("Trying to create model out of JSON: " + jsonObj);
			DebugLog.e("Could not create " + type, e);
			throw new ModelException(ErrorMessage.INVALID_RESPONSE.getMessage(), e);
		}
	}

	/**
	 * Reads one string from the parcel and returns null, after logging, if it isn't valid JSON or
	 * doesn't build the model.
	 */
	public static <E extends Model> E openParcel(Class<E> type, Parcel in) {
		String serialized = in.readString();

		E result;
		try {
			result = create(type, new JSONObject(serialized));
		} catch (Exception e) {
			DebugLog.e(type.getCanonicalName() + "<CREATOR>",
					"Can't deserialize from parcel", e);
			return null;
		}

		return result;
	}

}
