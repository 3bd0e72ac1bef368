package ata.core.meta;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns org.json arrays and objects into typed lists and maps, and back again. Supported element
 * types are Model subclasses, Integer, Boolean, Long, Double and String.
 */
public class JSONObjects
{
	public static <E> List<E> buildList(JSONArray jsonArray, Class<E> clazz) throws JSONException, ModelException
	{
		return buildList(jsonArray, null, clazz);
	}
	/**
	 * The parent is handed to every Model created, so children can refer to their owner.
	 */
	public static <E> List<E> buildList(JSONArray fullJSONArray, Object parent, Class<E> clazz) throws JSONException, ModelException
	{
		List<E> collection = new ArrayList<>();
		for(int i = 0; i < fullJSONArray.length(); i++)
		{
			collection.add(clazz.cast(getObjectFromList(fullJSONArray, parent, i, clazz)));
		}

		return collection;
	}

	public static <E> ImmutableList<E> buildImmutableList(JSONArray jsonArray, Class<E> clazz) throws JSONException, ModelException
	{
		return buildImmutableList(jsonArray, null, clazz);
	}
	/**
	 * Same as buildList but immutable; a null element would make the builder throw.
	 */
	public static <E> ImmutableList<E> buildImmutableList(JSONArray fullJSONArray, Object parent, Class<E> clazz) throws JSONException, ModelException
	{
		ImmutableList.Builder<E> collection = ImmutableList.builder();
		for(int i = 0; i < fullJSONArray.length(); i++)
		{
			collection.add(clazz.cast(getObjectFromList(fullJSONArray, parent, i, clazz)));
		}

		return collection.build();
	}

	public static <V> ImmutableMap<Integer, V> buildImmutableMap(JSONObject fullJSONObject, Class<V> clazz) throws JSONException, ModelException
	{
		return JSONObjects.<Integer, V>buildImmutableMap(fullJSONObject, null, Integer.class, clazz);
	}
	/**
	 * Duplicate keys after conversion, such as "1" and "01" as Integer, make build() throw.
	 */
	public static <K, V> ImmutableMap<K, V> buildImmutableMap(JSONObject fullJSONObject, Object parent, Class<K> keyClazz, Class<V> valueClazz) throws JSONException, ModelException
	{
		ImmutableMap.Builder<K, V> collection = ImmutableMap.builder();
		Iterator<String> iter = fullJSONObject.keys();
		while(iter.hasNext())
		{
			String key = iter.next();
			Object keyObject = keyFromString(key, keyClazz);
			Object value = getObjectFromMap(fullJSONObject, parent, key, valueClazz);
			collection.put(keyClazz.cast(keyObject), valueClazz.cast(value));
		}
		return collection.build();
	}

	/**
	 * Each value must be a JSON array; elements are built with no parent, unlike buildMap. A
	 * TreeMap orders the result by key, so keys must be mutually comparable.
	 */
	public static <K, V> Map<K, V> buildListMap(JSONObject object, Object parent, Class<K> keyClazz, Class valClazz) throws JSONException, ModelException
	{
		Map collection = new TreeMap();
		Iterator<String> iter = object.keys();
		while(iter.hasNext())
		{
			String key = iter.next();
			collection.put(keyClazz.cast(keyFromString(key, keyClazz)), JSONObjects.<V>buildList(object.getJSONArray(key), valClazz));
		}

		return collection;
	}

	/**
	 * Builds a Map from input JSON using the class of the keys and values as parameters
	 * @param object The JSON object to be input
	 * @param parent The parent passed to created models
	 * @param keyClazz The class of the key used in the Map
	 * @param valClazz The class of the value used in the Map
	 * @param <K> The key Object type
	 * @param <V> The value Object type
	 * @return Map<K,V> a map from keys of the requested class to values of the requested class, based on the input JSON
	 * @throws JSONException
	 */
	public static <K, V> Map<K, V> buildMap(JSONObject object, Object parent, Class<K> keyClazz, Class<V> valClazz) throws JSONException, ModelException
	{
		// A TreeMap gives sorted keys, and a later key that converts equal to an earlier one
		// overwrites it.
		Map<K, V> collection = new TreeMap<K, V>();
		Iterator<String> iter = object.keys();
		while(iter.hasNext())
		{
			String key = iter.next();
			Object keyObject = keyFromString(key, keyClazz);
			Object value = getObjectFromMap(object, parent, key, valClazz);
			collection.put(keyClazz.cast(keyObject), valClazz.cast(value));
		}
		return collection;
	}

	/**
	 * Helper method to convert a JSONArray entry into a given Object based on Class type and index
	 * @param fullJSONArray the JSONArray to be converted into an Object
	 * @param parent The parent passed to created models
	 * @param index the index of the objects in the JSONArray
	 * @param clazz the class type of the Object to extract from the JSONArray
	 * @param <E> the Object type
	 * @return Object of the given index in the JSONArray
	 * @throws JSONException
	 */
	protected static <E> Object getObjectFromList(JSONArray fullJSONArray, Object parent, int index, Class<E> clazz) throws JSONException, ModelException
	{
		Object output;
		// Model subclasses are tested first, so a Model type never falls through to the primitive
		// branches.
		if(Model.class.isAssignableFrom(clazz))
		{
			output = Model.create(clazz.asSubclass(Model.class), fullJSONArray.getJSONObject(index), parent);
		}
		else if(clazz == Integer.class)
		{
			// org.json converts where it can, so "5" or 5.9 read as an Integer give 5.
			output = fullJSONArray.getInt(index);
		}
		else if(clazz == Boolean.class)
		{
			// Booleans may arrive as 1/0, so fall back to reading an int.
			output = fullJSONArray.optBoolean(index, fullJSONArray.optInt(index, 0) != 0);
		}
		else if(clazz == Long.class)
		{
			output = fullJSONArray.getLong(index);
		}
		else if(clazz == Double.class)
		{
			output = fullJSONArray.getDouble(index);
		}
		else if(clazz == String.class)
		{
			output = fullJSONArray.getString(index);
		}
		else
		{
			throw new ModelException("Unsupported list element type " + clazz.getSimpleName());
		}
		return output;
	}

	/**
	 * Helper method to convert a JSONObject value into a given Object based on Class type and key
	 * @param fullJSONObject the JSONObject to read from
	 * @param parent The parent passed to created models
	 * @param key the key in the JSONObject
	 * @param clazz the class type of the Object to extract from the JSONObject
	 * @param <E> the Object type
	 * @return Object of the given key in the JSONObject
	 * @throws JSONException
	 */
	protected static <E> Object getObjectFromMap(JSONObject fullJSONObject, Object parent, String key, Class<E> clazz) throws JSONException, ModelException
	{
		Object output;
		if(Model.class.isAssignableFrom(clazz))
		{
			output = Model.create(clazz.asSubclass(Model.class), fullJSONObject.getJSONObject(key), parent);
		}
		else if(clazz == Integer.class)
		{
			output = fullJSONObject.getInt(key);
		}
		else if(clazz == Boolean.class)
		{
			// Booleans may arrive as 1/0, so fall back to reading an int.
			output = fullJSONObject.optBoolean(key, fullJSONObject.optInt(key, 0) != 0);
		}
		else if(clazz == Long.class)
		{
			output = fullJSONObject.getLong(key);
		}
		else if(clazz == Double.class)
		{
			output = fullJSONObject.getDouble(key);
		}
		else if(clazz == String.class)
		{
			output = fullJSONObject.getString(key);
		}
		else
		{
			throw new ModelException("Unsupported map value type " + clazz.getSimpleName());
		}
		return output;
	}

	/**
	 * Converts a string key into the appropriate type.
	 * @param key The string key
	 * @param clazz The key type to convert to
	 * @param <K> The type of the key
	 * @return The string key as the type of the class type
	 * @throws ModelException
	 */
	protected static <K> Object keyFromString(String key, Class<K> clazz) throws ModelException
	{
		Object output;
		if(clazz == Integer.class)
		{
			// A key that is not numeric throws NumberFormatException, not ModelException.
			output = Integer.parseInt(key);
		}
		else if(clazz == Long.class)
		{
			output = Long.parseLong(key);
		}
		else if(clazz == Double.class)
		{
			output = Double.parseDouble(key);
		}
		else if(clazz == String.class)
		{
			output = key;
		}
		else
		{
			throw new ModelException("Unsupported key type " + clazz.getSimpleName());
		}
		return output;
	}

	/**
	 * Converts a list of items to a JSONArray
	 * @param collection The list of items to convert
	 * @return JSONArray The converted JSONArray based on the List
	 * @throws ModelException
	 */
	public static JSONArray convertToJSON(List<?> collection) throws ModelException
	{
		JSONArray outputArray = new JSONArray();
		for(Object obj : collection)
		{
			// Models serialize themselves; any other value is stored as it is.
			if(obj instanceof Model)
			{
				outputArray.put(((Model)obj).convertToJSON());
			}
			else
			{
				outputArray.put(obj);
			}
		}
		return outputArray;
	}

	/**
	 * Converts a map of items into a JSONObject
	 * @param map The Map of items to convert
	 * @return JSONObject The converted JSONObject
	 * @throws ModelException
	 */
	public static JSONObject convertToJSON(Map<?, ?> map) throws ModelException
	{
		JSONObject jsonObject = new JSONObject();
		try
		{
			for(Object key : map.keySet())
			{
				Object value = map.get(key);
				if(value instanceof Model)
				{
					jsonObject.put(key.toString(), ((Model)value).convertToJSON());
				}
				else
				{
					// Keys are written with toString(), so an Integer key 3 becomes "3" and
					// keyFromString can read it back.
					jsonObject.put(key.toString(), value);
				}
			}
		}
		catch(JSONException e)
		{
			throw new ModelException("Bad getMessage.", e);
		}

		return jsonObject;
	}
}
