package ata.squid.core.models.quest;

import ata.core.util.DebugLog;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.hunt_event.HuntEventInfo;
import ata.squid.core.models.player.PlayerItem;

import com.google.common.base.Predicate;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Evaluates a JSON predicate whose top-level keys name data sources and whose values hold operator
 * expressions.
 */
public class JsonPredicate {

	/**
	 * A class which encapsulates a JSONObject and provides access to a boolean evaluator
	 * @param predicate_string A string to create the JSONObject to be created
	 */
	public JsonPredicate(String predicate_string) {
		try {
			// A null or empty string means no predicate, and eval then returns true.
			if (predicate_string == null || predicate_string.length() == 0) {
			    jsonData = null;
			} else {
				jsonData = new JSONObject(predicate_string);
			}
		} catch (JSONException e) {
			// A parse error is kept, and every later eval returns false.
			exception = e;
			DebugLog.e(e.toString());
		}
	}

    private Map<String, PredicateDataSource> createPredicateDataSource(){
        Map<String, PredicateDataSource> dataSources = new HashMap<>();
	    dataSources.put("user_items", new UserItemDataSource());
	    dataSources.put("user_stats", new UserStatsDataSource());
	    dataSources.put("user_building_stats", new UserBuildingStatsDataSource());
	    dataSources.put("user_quests", new UserQuestsDataSource());
	    dataSources.put("event_progress", new EventProgressDataSource());
	    dataSources.put("split_test", new SplitTestDataSource());
	    return dataSources;
    }

	private Map<String, Double> fetchDataForSourceTypeKey(String typeKey, JSONObject predicateExpression) throws JSONException{
    	// After a failure, null data is passed on, so every comparison fails on its null lookup.
    	if(exception!=null) return null;
    	PredicateDataSource dataSource = dataSources.get(typeKey);
    	if(dataSource != null){
    		Set<String> keys = PredicateHelper.parse(predicateExpression);
    		return dataSource.fetchDataWithKeys(keys);
	    }
	    return new HashMap<>();
    }

    /**
     * Build a predicate using a JSONObject and run supplied predicates on the local or a provided map of values
     * @return true if there is no predicate or it was matched, false if the string was not valid
     * or the predicate from the JSONObject was not matched
     */
	public boolean eval() {
		if (exception != null) {
			return false;
		}
		if (jsonData == null || jsonData.length() == 0) {
			return true;
		}

		// Top-level source keys are combined as AND; the first false stops evaluation.
		for (Iterator<?> i = jsonData.keys(); i.hasNext();) {
			String typeKey = (String) i.next();
			try {
                JSONObject predicateExpression = jsonData.getJSONObject(typeKey);
                Map<String, Double> data = fetchDataForSourceTypeKey(typeKey, predicateExpression);
                boolean predicateEvaluation = PredicateHelper.eval(predicateExpression, data);
                if(!predicateEvaluation){
                    return false;
                }
            } catch (JSONException e) {
				// A malformed expression is recorded, so all later eval calls also return false
				// without checking again.
				exception = e;
				return false;
			}
		}
		return true;
	}


	JSONException exception = null;
	// data source types
	private final Map<String, PredicateDataSource> dataSources = createPredicateDataSource();
	JSONObject jsonData;

	/**
	 * A private static class which holds methods which can generate boolean functions
	 */
	private static class PredicateHelper {
		// call with a parsed out data, eval the data against json
		/**
		 * Compare the JSONObject to a map of strings and their values
		 * @param json
		 * 		The data structure to parse
		 * @param data
		 * 		A mapping of data fields against their values used as parameters to a string
		 * @return true if every operator of the object matched
		 * @throws JSONException
		 */
		public static boolean eval(JSONObject json, Map<String, Double> data) throws JSONException {
			// Keys of one object are combined as AND, so {"gt":[...],"lt":[...]} needs both.
			for (Iterator<?> i = json.keys(); i.hasNext();) {
				String key = (String) i.next();
				if (!PredicateHelper.predicateWithOperatorKeyAndValues(key, data).apply(json.getJSONArray(key))) {
					return false;
				}
			}
			return true;
		}
		
		/**
		 * Builds a set of parameter strings that are not arrays from the json object
		 * @param json
		 * 		The supplied data object
		 * @return the set of parameters for the predicate
		 * @throws JSONException
		 */
		public static Set<String> parse(JSONObject json) throws JSONException {
			Set<String> keys = new HashSet<String>();
			
			for (Iterator<?> i = json.keys(); i.hasNext();) {
				String key = (String) i.next();
				
				// "any" and "all" hold arrays of nested objects; collect the data keys from each
				// nested object.
				if (key.equals("any") || key.equals("all")) {
					JSONArray args = json.getJSONArray(key);
					for (int j = 0; j < args.length(); j++) {
						keys.addAll(parse(args.getJSONObject(j)));
					}
				} else {
					// first argument is a black box that needs to be resolved
					JSONArray array = json.getJSONArray(key);
					// Only the first element is a data key; the second is the literal to compare
					// with.
					if (array.length() > 0) {
						String firstArg = array.getString(0);
						keys.add(firstArg);	
					}

				}
			}
			
			return keys;
		}
		
		/**
		 * Select a predicated which operates upon the values of the set of strings supplied by the predicate
		 * @param code
		 * 		the operator e.g. any, all, eq, ne, lt, le, gt, ge
		 * @param data
		 * 		the mapping of strings to values associated with the parameters of a predicate
		 * @return a predicate function
		 */
		private static Predicate<JSONArray> predicateWithOperatorKeyAndValues(String code, final Map<String, Double> data) {
			if (code.equals("any")) {
				return new Predicate<JSONArray>() {
					public boolean apply(JSONArray args) {
						try {
							for (int i = 0; i < args.length(); i++) {
								if (PredicateHelper.eval(args.getJSONObject(i), data)) {
									return true;
								}
							}
							
							return false;
						} catch (JSONException e) {
							return false;
						}
					}
				};
			} else if (code.equals("all")) {
				return new Predicate<JSONArray>() {
					public boolean apply(JSONArray args) {
						try {
							for (int i = 0; i < args.length(); i++) {
								if (!PredicateHelper.eval(args.getJSONObject(i), data)) {
									return false;
								}
							}
							
							return true;
						} catch (JSONException e) {
							return false;
						}
					}
				};
			} else if (code.equals("eq")) {
				return new Predicate<JSONArray>() {
					public boolean apply(JSONArray args) {
						try {
							final double TOLERANCE = .0000001;
							Double value = data.get(args.getString(0));
							Double myValue = args.getDouble(1);
							// Doubles within 1e-7 count as equal; a key missing from the data
							// always makes the comparison false, even for ne.
							return value != null && myValue != null && Math.abs(value-myValue) <= TOLERANCE;
						} catch (JSONException e) {
							return false;
						}
					}
				};
			} else if (code.equals("ne")) {
				return new Predicate<JSONArray>() {
					public boolean apply(JSONArray args) {
						try {
							final double TOLERANCE = .0000001;
							Double value = data.get(args.getString(0));
							Double myValue = args.getDouble(1);
							return value != null && myValue != null && Math.abs(value-myValue) > TOLERANCE;
						} catch (JSONException e) {
							return false;
						}
					}
				};
			} else if (code.equals("lt")) {
				return new Predicate<JSONArray>() {
					public boolean apply(JSONArray args) {
						try {
							Double value = data.get(args.getString(0));
							Double myValue = args.getDouble(1);
							return value != null && myValue != null && value < myValue;
						} catch (JSONException e) {
							return false;
						}
					}
				};
			} else if (code.equals("le")) {
				return new Predicate<JSONArray>() {
					public boolean apply(JSONArray args) {
						try {
							final double TOLERANCE = .0000001;
							Double value = data.get(args.getString(0));
							Double myValue = args.getDouble(1);
							// le and ge allow the same 1e-7 slack, while lt and gt compare
							// strictly.
							return value != null && myValue != null && myValue - value > -TOLERANCE;
						} catch (JSONException e) {
							return false;
						}
					}
				};
			} else if (code.equals("gt")) {
				return new Predicate<JSONArray>() {
					public boolean apply(JSONArray args) {
						try {
							Double value = data.get(args.getString(0));
							Double myValue = args.getDouble(1);
							return value != null && myValue != null && value > myValue;
						} catch (JSONException e) {
							return false;
						}
					}
				};
			} else if (code.equals("ge")) {
				return new Predicate<JSONArray>() {
					public boolean apply(JSONArray args) {
						try {
							final double TOLERANCE = .0000001;
							Double value = data.get(args.getString(0));
							Double myValue = args.getDouble(1);
							return value != null && myValue != null && value - myValue > -TOLERANCE;
						} catch (JSONException e) {
							return false;
						}
					}
				};
			} else {
				// Unknown operator codes never match.
				return new Predicate<JSONArray>() {
					public boolean apply(JSONArray args) {
						return false;
					}
				};
			}
		}
	}
	
	private interface PredicateDataSource {
		public Map<String, Double> fetchDataWithKeys(Set<String> keys);
	}
	
	private class EventProgressDataSource implements PredicateDataSource {
		@Override
		public Map<String, Double> fetchDataWithKeys(Set<String> keys) {
			Map<String, Double> theValues = new HashMap<>();
			List<HuntEventInfo> eventList = SquidApplication
                    .sharedApplication.accountStore.getEvents().getActiveEventsIgnoreRequirements();
			for (String keyString : keys ) {
				// Keys must be integer strings; anything else throws NumberFormatException out of
				// eval instead of returning false.
				int key = Integer.parseInt(keyString);
                for (HuntEventInfo ev : eventList) {
                    // An event that is not active leaves the key out of the map, so every
                    // comparison on it fails.
                    if (ev.itemId == key) {
                        theValues.put(keyString, (double) ev.progress.userItemCount);
                        break;
                    }
                }
			}
			return theValues;
		}
	}
	
	private class UserBuildingStatsDataSource implements PredicateDataSource {
		@Override
		public Map<String, Double> fetchDataWithKeys(Set<String> keys) {
			Map<String, Double> theValues = new HashMap<>();
			for (String key : keys ) {
				if (key.equals("net_worth")) {
					double netWorthVal = (double)SquidApplication.sharedApplication.accountStore.getNetWorth();
					theValues.put(key, netWorthVal);
				} else {
					// Any building stat other than net_worth reads as 0.
					Double val = 0D;
					theValues.put(key, val);
				}
			}
			return theValues;
		}
	}
	
	private class UserItemDataSource implements PredicateDataSource {

		@Override
		public Map<String, Double> fetchDataWithKeys(Set<String> keys) {
			Map<String, Double> theValues = new HashMap<String, Double>();

			for (String key : keys ) {
				PlayerItem item = SquidApplication.sharedApplication.accountStore.getInventory().getItem(Integer.parseInt(key));
				// An item the player does not own counts as 0.
				if (item == null) {
					theValues.put(key, 0.0);
				} else {
					theValues.put(key, (double)item.getCount());
				}
			}
			return theValues;
		}
	}
	
	private class UserQuestsDataSource implements PredicateDataSource {

		@Override
		public Map<String, Double> fetchDataWithKeys(Set<String> keys) {
			Map<String, Double> theValues = new HashMap<String, Double>();

			for (String key : keys ) {
                UserQuest userQuest = QuestData.getUserQuestWithQuestId(Integer.parseInt(key));
                if (null == userQuest) {
                    theValues.put(key, 0.0);
                } else {
                    // status code depends on the collect date and the completed flag
                    double userQuestStatus = 3;
                    if (0 != userQuest.collectDate) {
                        userQuestStatus = 2;
                        if (userQuest.completed) {
                            userQuestStatus = 1;
                        }
                    }
                    theValues.put(key, userQuestStatus);
                }
			}
			return theValues;
		}
	}

    private class SplitTestDataSource implements PredicateDataSource {
        @Override
        public Map<String, Double> fetchDataWithKeys(Set<String> keys) {
            Map<String, Double> theValues = new HashMap<String, Double>();

            for (String key : keys) {
            	double splitTestVariation = (double) SquidApplication.sharedApplication.accountStore.getSplitTestVariationForTest(key);
                theValues.put(key, splitTestVariation);
            }
            return theValues;
        }
    }

	private class UserStatsDataSource implements PredicateDataSource {

		@Override
		public Map<String, Double> fetchDataWithKeys(Set<String> keys) {
			// Returns an empty map, so every user_stats comparison is false.
			Map<String, Double> m = new HashMap<String, Double>();
			return m;
		}

	}
}
