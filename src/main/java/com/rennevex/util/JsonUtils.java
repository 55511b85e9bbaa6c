/*
 * Static helpers over org.json that parse strings leniently, turn arrays and objects into Java
 * collections, read and create values along dot-separated paths, and merge objects.
 * getValueFromJsonObject reads paths such as "a.0.b" by turning arrays into index-keyed objects.
 * getLastPathElement and getJsonObjectFromPathMinus1 together give the parent object and key for
 * writing at a path. merge and mergeInto deep-merge nested objects with the source winning on
 * conflicts, while mergeTwoJsonObjects only overlays top-level keys. Most readers return null, an
 * empty value or an empty collection rather than throwing.
 */
package com.rennevex.util;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
    
    private static final Logger log = Logger.getLogger(JsonUtils.class);
    
    /**
     * Returns null for null, empty or unparsable input rather than throwing.
     */
    public static JSONObject asJSONObject(String str) {
        JSONObject jsonObject = null;
        if (!TextUtils.isEmpty(str)) {
            try {
                jsonObject = new JSONObject(str);
            } catch (Exception e) {
            }
        }
        return jsonObject;
    }

    /**
     * Same contract as asJSONObject, for arrays.
     */
    public static JSONArray asJSONArray(String str) {
        JSONArray jsonArray = null;
        if (!TextUtils.isEmpty(str)) {
            try {
                jsonArray = new JSONArray(str);
            } catch (Exception e) {
            }
        }
        return jsonArray;
    }

    /**
     * Returns a new mutable list in array order, empty for a null or empty array; each element is
     * read through optString.
     */
    public static ArrayList<String> arrayToStringList(JSONArray array) {
        ArrayList<String> list;
        if (array == null || array.length()==0) {
            list = new ArrayList<String>();
        } else {
            list = new ArrayList<String>(array.length());
            
            for (int i= 0; i < array.length(); i++) {
                list.add(array.optString(i));
            }
        }
        return list;
    }
    
    /**
     * Works like arrayToStringList, except that repeated strings collapse into one entry and order
     * is not kept.
     */
    public static Set<String> arrayToStringSet(JSONArray array) {
        Set<String> toReturn;
        if (array == null || array.length()==0) {
            toReturn = new HashSet<String>();
        } else {
            toReturn = new HashSet<String>(array.length());
            
            for (int i= 0; i < array.length(); i++) {
                toReturn.add(array.optString(i));
            }
        }
        return toReturn;
    }

    /**
     * A null object gives an immutable empty list that callers cannot add to; otherwise a new
     * LinkedList holds the keys in the object's iteration order.
     */
    public static List<String> objectKeysToStringList(JSONObject object) {
        List<String> toReturn;
        if (object == null) {
            toReturn = Collections.emptyList();
        } else {
            toReturn = new LinkedList<String>();
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                toReturn.add(keys.next());
            }
        }
        return toReturn;
    }
    
    /**
     * "a.b.c" gives "c", and a path with no dot comes back unchanged. String.split drops trailing
     * empty parts, so "a.b." gives "b".
     */
    public static String getLastPathElement(String path) {
        if (path.indexOf('.')>=0) {
            String[] split = path.split("\\.");
            path = split[split.length-1];
        }
        return path;
    }
    
    /**
     * Walks every segment but the last and returns the object that should hold the last one; for
     * "a.b.c" that is the object at a.b. Missing segments, and segments whose value is not an
     * object, are replaced by new empty objects, so jsonObject is changed in place. A path with no
     * dot returns jsonObject itself.
     */
    public static JSONObject getJsonObjectFromPathMinus1(JSONObject jsonObject, String path) {
        try {
            JSONObject parent = jsonObject;
            String[] split = path.split("\\.");
            for (int i = 0; i < split.length-1; i++) {
                String name = split[i];
                JSONObject child = parent.optJSONObject(name);
                if (child == null) {
                    child = new JSONObject();
                    parent.put(name, child);
                }
                parent = child;
            }
            return parent;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Returns null when varName is empty, when a segment is missing or JSON null, or when the path
     * goes on past a value that is neither object nor array. Arrays are indexed through
     * jsonArrayToObject, so "items.1.name" reads the name in the second element. The cast to T is
     * unchecked, so a wrong type only fails where the caller uses the result.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getValueFromJsonObject(JSONObject jsonObject, String varName) {
        Object value = null;
        if (!TextUtils.isEmpty(varName)) {
            try {
                String[] split = varName.split("\\.");
                JSONObject parent = jsonObject;
                for (String key : split) {
                    if (parent == null || parent.isNull(key)) {
                        value = null;
                        break;
                    }
                    value = parent.opt(key);
                    if (value instanceof JSONObject) {
                        parent = (JSONObject)value;
                    } else if (value instanceof JSONArray) {
                        parent = jsonArrayToObject((JSONArray)value);
                    } else {
                        parent = null;
                    }
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return (T)value;
    }
    
    /**
     * Copies the array into an object keyed "0", "1" and so on in index order; a null array gives
     * null.
     */
    public static JSONObject jsonArrayToObject(JSONArray array) {
        JSONObject object = null;
        if (array != null) {
            object = new JSONObject();
            try {
                for (int i=0; i<array.length(); i++) {
                    object.put(String.valueOf(i), array.opt(i));
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return object;
    }
    
    /**
     * Rebuilds the array from optJSONObject results and leaves out every entry that is the same
     * instance as the object at index. The input array is not changed.
     */
    public static JSONArray removeFromJsonArray(JSONArray from, int index) {
        ArrayList<JSONObject> list = new ArrayList<JSONObject>();
        if (from != null) {
            JSONObject toRemove = from.optJSONObject(index);
            int length = from.length();
            for (int i=0; i<length; i++) {
                JSONObject current = from.optJSONObject(i);
                if (current != toRemove) {
                    list.add(current);
                }
            }
        }
        return new JSONArray(list);
    }

    /**
     * A null input gives an empty map, because no keys are listed and optString is never reached;
     * each value is stored as its optString text.
     */
    public static ArrayMap<String, String> objectToArrayMap(JSONObject input) {
        ArrayMap<String, String> map = new ArrayMap<String, String>();
        List<String> keys = objectKeysToStringList(input);
        for (String key : keys) {
            map.put(key, input.optString(key));
        }
        return map;
    }
    
    /**
     * Quotes each element's toString, so elements a and x"y become ["a", "x\"y"]; a null array
     * gives "[]".
     */
    public static String arrayToString(Object[] array) {
        StringBuilder sb = new StringBuilder();
        sb.append('[');
        if (array != null) {
            for (int i=0; i<array.length; i++) {
                if (i>0) {
                    sb.append(", ");
                }
                sb.append('"');
                sb.append(toJsonString(array[i].toString()));
                sb.append('"');
            }
        }
        sb.append(']');
        return sb.toString();
    }
    
    /**
     * Only double quotes are escaped, each with a backslash.
     */
    public static String toJsonString(String string) {
        return string.replace("\"", "\\\"");
    }
    
    
    /**
     * Edits result in place. For example, result {a:{x:1},b:1} with source {a:{y:2},b:2} becomes
     * {a:{x:1,y:2},b:2}: objects on both sides are merged, and any other clash takes the source
     * value.
     */
    public static void mergeInto(JSONObject result, JSONObject source) {
        if (source==null) {
            return;
        }
        Iterator<?> keyIterator = source.keys();
        while( keyIterator.hasNext() ){
            String tempKey = (String) keyIterator.next();
            try{
                if(result.has(tempKey)){
                    Object valueA = result.opt(tempKey);
                    Object valueB = source.opt(tempKey);
                    
                    if((valueA instanceof JSONObject) && (valueB instanceof JSONObject)){
                        // merge builds a new nested object, so the nested object already in result
                        // is replaced rather than edited.
                        result.put(tempKey, merge((JSONObject)valueA,(JSONObject)valueB));
                    }
                    else{
                        result.put(tempKey, valueB);
                    }
                }else{
                    result.put(tempKey, source.opt(tempKey));
                }
            }catch(JSONException e){
                e.printStackTrace();
            } 
        }
    }

    /**
     * Builds a new object: a's keys are copied into result, then b is deep-merged over them. Neither
     * a nor b is changed.
     */
    public static JSONObject merge(JSONObject a, JSONObject b) {
        JSONObject result = new JSONObject();
        if (null != a) {
            // Iterate over the keys in A
            Iterator<?> keyIterator = a.keys();
            while (keyIterator.hasNext()) {
                String tempKey = (String) keyIterator.next();
                try {
                    result.put(tempKey, a.opt(tempKey));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        mergeInto(result, b);
        return result;
    }
    
    /**
     * This function merges two JSONObjects in one.
     * 
     * @param o1
     * @param o2
     * @return null if both of them are null; otherwise a single merged JSONObject
     */
    public static JSONObject mergeTwoJsonObjects(JSONObject o1, JSONObject o2){
        // Starting from o2 means a null o1 returns o2 itself, not a copy.
        JSONObject toReturn = o2;
        
        if(o1 != null){
        	if (o2 == null) {
				toReturn = o1;
			}
        	else{
        		try{
        			JSONObject mergedObj = new JSONObject();
        			Iterator<?> keys1 = o1.keys();
        			Iterator<?> keys2 = o2.keys();
        			String tmp_key;
        			while( keys1.hasNext() ){
        				tmp_key = (String)keys1.next();
        				mergedObj.put(tmp_key, o1.get(tmp_key));
        			}
        			// o2's keys are copied second, so on a shared key o2's value wins; nested
        			// objects are overwritten, not merged.
        			while( keys2.hasNext() ){
        				tmp_key = (String)keys2.next();
        				mergedObj.put(tmp_key, o2.get(tmp_key));
        			}

        			toReturn = mergedObj;
        		}catch(Exception e){
        			// Any failure gives null, the same result as two null inputs.
        			toReturn = null;
        		}
        	}
		}
        
        return toReturn;
    }
    
    /**
     * Returns "" when the key is missing or getString rejects the value, after a debug log.
     */
    public static String getStrValueFromJson(JSONObject jsonObject, String key) {
    	String value = "";
    	try {
    		value = jsonObject.getString(key);
		} catch (JSONException e) {
			log.d("Variable "+key+" does not exist in the jsonObject");
		}
    	return value;
    }
    
    /**
     * A missing key gives null, while a key mapped to JSON null gives JSONObject.NULL, so callers
     * can tell the two cases apart.
     */
    public static Object getObjectValueFromJson(JSONObject jsonObject, String key) {
    	Object value = null;
    	try {
    		value = jsonObject.get(key);
		} catch (JSONException e) {
			log.d("Variable "+key+" does not exist in the jsonObject");
		}
    	return value;
    }
    
    /**
     * Returns null, after a debug log, when the key is missing or its value is not an array.
     */
    public static JSONArray getJsonArrayFromJsonObject(JSONObject jsonObject, String key) {
    	JSONArray jsonArray = null;
    	try {
    		jsonArray = jsonObject.getJSONArray(key);
		} catch (JSONException e) {
			log.d("Variable "+key+" does not exist in the jsonObject");
		}
    	return jsonArray;
    }
}
