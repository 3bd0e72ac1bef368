/*
 * Maps a model object's instance fields to and from org.json objects by reflection, and tells
 * Observable observers after a load. The field list of each model class is worked out once by
 * determineJsonMapping, which applies the annotations and snake_case key naming, and is cached in
 * the shared modelSchemas map for later calls. convertToJSON walks that list to write values,
 * recursing into nested models; loadFromJSON walks it to read values, building lists, maps and
 * nested Model instances through JSONObjects and Model.create. Both methods lock the instance, so
 * a conversion and a load of the same object never interleave.
 */
package ata.core.meta;

import ata.core.util.ErrorMessage;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for objects whose non-static fields are mapped to and from JSON by
 * reflection.
 */
public class JsonModel extends Observable {

	/**
	 * Apply this annotation to any field that is *not* present in server
	 * responses. Models will not attempt to load this field.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.FIELD)
	public @interface NotJson {

	}

	/**
	 * Apply this to model fields that are read from the enclosing JSON object
	 * itself rather than from a nested object under their key.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.FIELD)
	public @interface Inline {

	}

	/**
	 * Provide explicit mapping from a Java field to a JSON key.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.FIELD)
	public @interface JsonKey {
		/**
		 * The exact JSON key used for the field, in place of the snake_case name that
		 * fieldNameToJsonKey would derive.
		 */
		String value();
	}

	/**
	 * Apply to a field that should not be loaded if it is missing, and only
	 * modified if it is present.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.FIELD)
	public @interface Optional {

	}

	/**
	 * Per-field metadata computed once per model class and cached in modelSchemas. isCollection
	 * tests whether the declared type is a List or a Map, such as ImmutableList or HashMap; a field
	 * declared as Object is not a collection.
	 */
	static class FieldMapping {

		public final String jsonKey;
		public final Field field;
		/**
		 * False only for fields marked Optional; a required field missing from the JSON is loaded
		 * as if it were null, since JSONObject.isNull is also true for absent keys.
		 */
		public final boolean isRequired;
		/**
		 * Inline fields bypass the null handling on load, and a Model-typed one is built from the
		 * enclosing object itself.
		 */
		public final boolean isInline;
		/**
		 * Covers only the four primitive types the primitive branches handle; boxed Integer or
		 * Long fields are not primitive here.
		 */
		public final boolean isPrimitive;
		public final boolean isCollection;

		public FieldMapping(String jsonKey, Field field, boolean required,
				boolean inline) {
			this.jsonKey = jsonKey;
			this.field = field;
			this.isRequired = required;
			this.isInline = inline;
			Class<?> type = field.getType();
			isPrimitive = type.equals(int.class) || type.equals(long.class)
					|| type.equals(boolean.class) || type.equals(double.class);
			isCollection = List.class.isAssignableFrom(type)
					|| Map.class.isAssignableFrom(type);
		}
	}

	/**
	 * Keyed by class name, getName in loadFromJSON and getCanonicalName in convertToJSON; the map
	 * is concurrent, so two threads may both compute a schema and the later put replaces an
	 * equivalent list.
	 */
	static Map<String, List<FieldMapping>> modelSchemas = new ConcurrentHashMap<String, List<FieldMapping>>();

	/**
	 * Writes every mapped field under its JSON key; any failure, including a nested model's
	 * ModelException, is wrapped in a new ModelException naming this class.
	 */
	public JSONObject convertToJSON() throws ModelException {
		synchronized (this) {
			JSONObject obj = new JSONObject();
			List<FieldMapping> mapping = modelSchemas.get(getClass()
					.getCanonicalName());
			if (mapping == null) {
				mapping = determineJsonMapping();
				modelSchemas
						.put(getClass().getCanonicalName(), mapping);
			}
			try {
				for (FieldMapping fieldMapping : mapping) {
					Annotation[] annotations = fieldMapping.field
							.getDeclaredAnnotations();
					boolean skip = false;
					int annotationsSize = annotations.length;
					for (int k = 0; k < annotationsSize; k++) {
						if (annotations[k].annotationType().equals(
								NotJson.class)) {
							skip = true;
						}
					}
					if(skip){
						continue;
					}
					Class type = fieldMapping.field.getType();

					if (fieldMapping.isPrimitive) {
						if (type == int.class) {
							obj.put(fieldMapping.jsonKey,
									fieldMapping.field.getInt(this));
						} else if (type == long.class) {
							obj.put(fieldMapping.jsonKey,
									fieldMapping.field.getLong(this));
						} else if (type == boolean.class) {
							obj.put(fieldMapping.jsonKey,
									fieldMapping.field.getBoolean(this));
						} else if (type == double.class) {
							obj.put(fieldMapping.jsonKey,
									fieldMapping.field.getDouble(this));
						}
					} else {
						// Null objects are written as JSONObject.NULL so the key stays present in
						// the output instead of being dropped.
						if (fieldMapping.field.get(this) == null) {
							obj.put(fieldMapping.jsonKey, JSONObject.NULL);
						} else if (JsonModel.class.isAssignableFrom(type)) {
							obj.put(
									fieldMapping.jsonKey,
									((JsonModel) fieldMapping.field.get(this))
											.convertToJSON());
						} else if (List.class.isAssignableFrom(type)) {
							obj.put(
									fieldMapping.jsonKey,
									JSONObjects.convertToJSON((List<?>) fieldMapping.field
											.get(this)));
						} else if (Map.class.isAssignableFrom(type)) {
							obj.put(
									fieldMapping.jsonKey,
									JSONObjects.convertToJSON((Map<?, ?>) fieldMapping.field
											.get(this)));
						} else if (type == Date.class) {
							// Dates are written as seconds since the epoch with a fraction, e.g.
							// 1500 ms becomes 1.5; loadFromJSON multiplies back by 1000.
							obj.put(fieldMapping.jsonKey,
									((Date) fieldMapping.field.get(this))
											.getTime() / 1000.0);
						} else {
							obj.put(fieldMapping.jsonKey,
									fieldMapping.field.get(this));
						}
					}
				}
				return obj;
			} catch (Exception e) {
				throw new ModelException(ErrorMessage.JSON_CONVERSION
						.getMessage(getClass()), e);
			}
		}
	}

	/**
	 * Scan through the fields to see which ones should be serialized to JSON
	 * when the object is passed to the server.
	 * 
	 * @return a list of key:field pairs
	 */
	protected List<FieldMapping> determineJsonMapping() {
		List<FieldMapping> mappings = new ArrayList<FieldMapping>();

		ImmutableSet.Builder<Field> builder = ImmutableSet.builder();
		Class<?> clazz = getClass();
		// Walks from the runtime class up to, but not including, JsonModel, so fields of every
		// model superclass are mapped and JsonModel's own are not; the insertion-ordered set lists
		// subclass fields first.
		while (clazz != JsonModel.class) {
			for (Field f : clazz.getDeclaredFields()) {
				builder.add(f);
			}
			clazz = clazz.getSuperclass();
		}
		for (Field field : builder.build()) {
			// Don't allow static fields to be serialized
			if ((field.getModifiers() & java.lang.reflect.Modifier.STATIC) == java.lang.reflect.Modifier.STATIC) {
				continue;
			}

			String jsonKey = null;
			boolean isRequired = true;
			boolean inline = false;
			boolean isJson = true;
			Annotation[] annotations = field.getDeclaredAnnotations();
			for (Annotation annotation : annotations) {
				Class<? extends Annotation> type = annotation
						.annotationType();
				// A field carrying NotJson is left out of the mapping entirely, whatever other
				// annotations it has.
				if (type.equals(NotJson.class)) {
					isJson = false;
				}else if(type.equals(Inline.class)){
					inline = true;
				}
				 else if (type.equals(JsonKey.class)) {
					jsonKey = ((JsonKey) annotation).value();
				} else if (type.equals(Optional.class)) {
					isRequired = false;
				}
			}
			if(isJson) {			
				if (jsonKey == null) {
					jsonKey = fieldNameToJsonKey(field.getName());
				}
				// Lets private and protected fields be read and set by reflection in convertToJSON
				// and loadFromJSON.
				field.setAccessible(true);
				mappings.add(new FieldMapping(jsonKey, field, isRequired, inline));
			}
		}

		return mappings;
	}

	/**
	 * Convert a field name to JSON schema naming conventions (snake_case)
	 * 
	 * @param fieldName the Java field name
	 * @return a JSON key
	 */
	protected String fieldNameToJsonKey(String fieldName) {
		StringBuilder builder = new StringBuilder();
		int length = fieldName.length();
		// firstChar is true at the start and right after an uppercase letter, so an underscore
		// goes only before the first capital of a run: userId becomes user_id, userIDValue becomes
		// user_idvalue, and a leading capital gets none.
		boolean firstChar = true;
		for (int i = 0; i < length; i++) {
			char c = fieldName.charAt(i);
			if (Character.isUpperCase(c)) {
				if (!firstChar) {
					builder.append('_');
					firstChar = true;
				}
				builder.append(Character.toLowerCase(c));
			} else {
				firstChar = false;
				builder.append(c);
			}
		}

		return builder.toString();
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	protected synchronized void loadFromJSON(JSONObject json)
			throws ModelException {

		String className = this.getClass().getName();
		List<FieldMapping> mapping = modelSchemas.get(className);
		// On a cache miss the schema is built and stored, as in convertToJSON.
		if (mapping == null) {
			mapping = determineJsonMapping();
			modelSchemas.put(className, mapping);
		}
		try {
			for (FieldMapping fieldMapping : mapping) {

				String key = fieldMapping.jsonKey;
				Field field = fieldMapping.field;
				Class type = field.getType();

				// Optional fields absent from the JSON are left untouched; an Optional field
				// present with a null value, or a required field that is missing, falls into the
				// null handling below and gets 0, false, an empty collection or null.
				if (!fieldMapping.isRequired && !json.has(key)) {
					continue;
				} else if (!fieldMapping.isInline && json.isNull(key)) {
					// can't put NULL into a primitive field
					if (fieldMapping.isPrimitive) {
						if (type == int.class) {
							field.setInt(this, 0);
						} else if (type == long.class) {
							field.setLong(this, 0l);
						} else if (type == boolean.class) {
							field.setBoolean(this, false);
						} else if (type == double.class) {
							field.setDouble(this, 0d);
						}
					} else if (fieldMapping.isCollection) {
						// Fields declared exactly as List or Map keep their existing instance and
						// are emptied, so other holders of that collection see it cleared; a null
						// one gets a fresh ArrayList or HashMap.
						if (type == List.class) {
							List list = (List) field.get(this);
							if (list == null) {
								field.set(this, new ArrayList());
							} else {
								list.clear();
							}
						} else if (type == Map.class) {
							Map map = (Map) field.get(this);
							if (map == null) {
								field.set(this, new HashMap());
							} else {
								map.clear();
							}
						} else if (type == ImmutableList.class) {
							// Immutable collections can't be emptied in place, so the field is set
							// to null.
							field.set(this, null);
						} else if (type == ImmutableMap.class) {
							field.set(this, null);
						} else {
							// Any other collection class gets a new empty instance from its
							// no-argument constructor; one that can't be instantiated, such as an
							// abstract class, leaves the field null.
							try {
								Object obj = type.newInstance();
								field.set(this, obj);
							} catch (InstantiationException e) {
								field.set(this, null);
							}
						}
					} else {
						field.set(this, null);
					}
				} else {
					if (fieldMapping.isPrimitive) {
						if (type == int.class) {
							// Read as a long so that values above Integer.MAX_VALUE are clamped:
							// 3000000000 becomes 2147483647.
							long valing = json.getLong(key);
							if(valing > Integer.MAX_VALUE){
								valing = Integer.MAX_VALUE;
							}
							field.setInt(this,(int) valing);
						} else if (type == long.class) {
							field.setLong(this, json.getLong(key));
						} else if (type == boolean.class) {
							// Accepts a boolean or a number: true stays true, 1 or 5 gives true
							// and 0 gives false; a value that is neither gives false.
							field.setBoolean(this,
									json.optBoolean(key, json.optInt(key, 0) != 0));
						} else if (type == double.class) {
							field.setDouble(this, json.getDouble(key));
						}
					} else {
						if (fieldMapping.isCollection) {
							if (type == ImmutableList.class) {
								// The single type argument is cast to Class, so the element type
								// must be a plain class such as ImmutableList<Foo>.
								Type[] genericTypes = ((ParameterizedType) field
										.getGenericType())
										.getActualTypeArguments();
								if (genericTypes.length != 1) {
									throw new ModelException("Bad list type?!");
								}
								@SuppressWarnings("unchecked")
								Class<JsonModel> entryType = (Class<JsonModel>) genericTypes[0];
								try {
									field.set(this, JSONObjects
											.buildImmutableList(
													json.getJSONArray(key),
													this, entryType));
								} catch (Exception e) {
									// The field is cleared before rethrowing, so a failed element
									// leaves no previous list behind.
									field.set(this, null);
									throw new ModelException(
											"Bad element in the list " + key
													+ " caused by " + e, e);
								}
							} else if (type == ImmutableMap.class) {
								Type[] genericTypes1 = ((ParameterizedType) field
										.getGenericType())
										.getActualTypeArguments();
								if (genericTypes1.length != 2) {
									throw new ModelException("Bad map type?!");
								}
								@SuppressWarnings("unchecked")
								Class<JsonModel> entryType1 = (Class<JsonModel>) genericTypes1[0];
								@SuppressWarnings("unchecked")
								Class<JsonModel> entryType2 = (Class<JsonModel>) genericTypes1[1];
								try {
									field.set(this, JSONObjects
											.buildImmutableMap(
													json.getJSONObject(key),
													this, entryType1,
													entryType2));
								} catch (Exception e) {
									field.set(this, null);
									throw new ModelException(
											"Bad element in the map", e);
								}
							} else if (List.class.isAssignableFrom(type)) {
								Type[] genericTypes = ((ParameterizedType) field
										.getGenericType())
										.getActualTypeArguments();
								if (genericTypes.length != 1) {
									throw new ModelException("Bad list type?!");
								}
								Class entryType = (Class) genericTypes[0];
								JSONArray array = json.getJSONArray(key);
								List oldList = (List) field.get(this);

								List list = JSONObjects.buildList(array, this,
										entryType);
								// An existing list is refilled in place so its identity is kept
								// for other holders; only a null field receives the built list,
								// fitted to the declared type by asFieldType.
								boolean newList = oldList == null;
								if (newList) {
									field.set(this, asFieldType(type, list));
								} else {
									oldList.clear();
									oldList.addAll(list);
								}
							} else {
								Type[] genericTypes1 = ((ParameterizedType) field
										.getGenericType())
										.getActualTypeArguments();
								if (genericTypes1.length != 2) {
									throw new ModelException("Bad map type?!");
								}
								try {

									// A map whose value type is a List, such as Map<String,
									// List<Foo>>, is built by buildListMap with the list's element
									// type; other maps use buildMap with both type arguments as
									// classes.
									if (genericTypes1[1] instanceof ParameterizedType) {
										ParameterizedType type1 = (ParameterizedType) genericTypes1[1];
										if (type1.getRawType() == List.class) {
											Class entryType1 = (Class) (genericTypes1[0]);
											Class entryType2 = (Class) type1
													.getActualTypeArguments()[0];

											field.set(
													this,
													asFieldType(type, JSONObjects
															.buildListMap(
																	json.getJSONObject(key),
																	this,
																	entryType1,
																	entryType2)));
										}
									} else {
										Class entryType1 = (Class) (genericTypes1[0]);
										Class entryType2 = (Class) (genericTypes1[1]);
										field.set(this, asFieldType(type, JSONObjects.buildMap(
												json.getJSONObject(key), this,
												entryType1, entryType2)));
									}

								} catch (Exception e) {
									field.set(this, null);
									throw new ModelException(
											"Bad element in the map", e);
								}
							}
						} else { // normal model object
							// Boxed and plain value types are read directly; a type not listed
							// here and not a Model is left unchanged.
							if (type == String.class) {
								field.set(this, json.getString(key));
							} else if (type == Integer.class) {
								field.set(this, json.getInt(key));
							} else if (type == Long.class) {
								field.set(this, json.getLong(key));
							} else if (type == Boolean.class) {
								field.set(this, json.getBoolean(key));
							} else if (type == Date.class) {
								field.set(this,
										new Date(
												(long) (json.getDouble(key) * 1000.0)));
							} else if (type == JSONObject.class) {
								field.set(this, json.getJSONObject(key));
							} else if (type == JSONArray.class) {
								field.set(this, json.getJSONArray(key));
							} else if (Model.class.isAssignableFrom(type)) {
								// An inline Model is built from the whole enclosing JSON object
								// rather than a nested one; this model is passed so inner model
								// classes can be constructed with it as their outer instance.
								JSONObject thing = fieldMapping.isInline?json:json.getJSONObject(key);
								Model model = Model.create(
										(Class<Model>) type, thing, this);
								field.set(this, model);
							}
						}

					}
				}
				// Each field that was assigned marks the model changed; skipped Optional fields do
				// not.
				setChanged();
			}
		} catch (JSONException e) {
			// JSON shape errors become INVALID_RESPONSE and reflection access errors COULDNT_LOAD;
			// ModelExceptions thrown by the branches pass through unchanged.
			throw new ModelException(ErrorMessage.INVALID_RESPONSE.getMessage(), e);
		} catch (IllegalAccessException e) {
			throw new ModelException(ErrorMessage.COULDNT_LOAD.getMessage(), e);
		}
		// Reached only after every field loaded, so observers hear once per successful load and
		// not after an exception; if no field was assigned, setChanged was never called and nobody
		// is notified.
		notifyObservers();
	}

	/**
	 * Returns a built list or map as it is when the field's type can hold it, else copied into a
	 * new instance of the class the field is declared as, such as HashMap.
	 */
	@SuppressWarnings("unchecked")
	private static Object asFieldType(Class type, Object built) throws ModelException {
		// A field declared as an interface such as List takes any built list as is; a field
		// declared as a concrete class the built value isn't an instance of, e.g. LinkedList, gets
		// a new instance filled by addAll or putAll.
		if (type.isInstance(built)) {
			return built;
		}
		try {
			Object copy = type.newInstance();
			if (copy instanceof Map) {
				((Map) copy).putAll((Map) built);
			} else {
				((List) copy).addAll((List) built);
			}
			return copy;
		} catch (InstantiationException | IllegalAccessException e) {
			throw new ModelException(ErrorMessage.COULDNT_LOAD.getMessage(), e);
		}
	}

	@Override
	public String toString() {
		try {
			// Falls back to Object's identity string when conversion fails, so toString never
			// throws a ModelException.
			return convertToJSON().toString();
		} catch (ModelException e) {
			return super.toString();
		}
	}
}
