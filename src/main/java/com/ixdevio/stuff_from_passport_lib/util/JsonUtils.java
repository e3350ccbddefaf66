/*
 * Holds the JSON key names and values used across the library, plus static helpers for reading
 * org.json objects. Most getters turn a missing key, and for some variants a JSON null, into null,
 * zero, false or a caller's fallback instead of throwing. consumeJSONArray builds one object per
 * array element through a reflected JSONObject constructor. wrap folds the reflection failures
 * into JSONException, so callers handle a single exception type.
 */
package com.ixdevio.stuff_from_passport_lib.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils
{
	public static final String FAVORITES = "Favorites";
	public static final String PLAYLISTS = "Playlists";
	public static final String VIDEOS = "Videos";

	public static final String JSON_TYPE_STRING = "type";

	/**
	 * Constants in the track, album, catalog and general groups often share one literal, such as
	 * "title" or "type", so they point at the same key when used on a JSONObject.
	 */
	public static final String JSON_TRACK_TITLE_STRING = "title";
	public static final String JSON_TRACK_ARTIST_STRING = "artist";
	public static final String JSON_TRACK_SUMMARY_STRING = "summary";
	public static final String JSON_TRACK_TYPE_STREAM_STRING = "stream";
	public static final String JSON_TRACK_TYPE_FILE_STRING = "file";
	public static final String JSON_TRACK_TYPE_URL_STRING = "url";
	public static final String JSON_TRACK_TYPE_STRING = "type";
	public static final String JSON_TRACK_LOW_RES_URL_STRING = "low_res_url";
	public static final String JSON_TRACK_HI_RES_URL_STRING = "hi_res_url";

	public static final String JSON_ALBUM_TITLE_STRING = "title";
	public static final String JSON_ALBUM_ARTIST_STRING = "artist";
	public static final String JSON_ALBUM_SUMMARY_STRING = "summary";
	public static final String JSON_ALBUM_THUMB_URL_STRING = "thumbnail_url";

	public static final String JSON_CATALOG_TITLE_STRING = "title";
	public static final String JSON_CATALOG_TYPE_STREAM_STRING = "stream";
	public static final String JSON_CATALOG_TYPE_FILE_STRING = "file";
	public static final String JSON_CATALOG_TYPE_STRING = "type";
	
	public static final String JSON_URL_STRING = "url";
	
	public static final String JSON_TITLE_STRING = "title";
	public static final String JSON_UUID_STRING = "uuid";
	
	public static final String JSON_TRACKS_STRING = "tracks";
	public static final String JSON_ALBUMS_STRING = "albums";
	public static final String JSON_CATALOGS_STRING = "catalogs";
	public static final String JSON_FEEDS_STRING = "feeds";
	
	public static final String JSON_RSS_MODULE_FEED_PRESENTATION = "feed_presentation";
	public static final String JSON_RSS_MODULE_FEED_PRESENTATION_SEPARATE = "separate";
	public static final String JSON_RSS_MODULE_FEED_PRESENTATION_INTERLACED = "interlaced";
	public static final String JSON_RSS_MODULE_FEED_PRESENTATION_BOTH = "both";
	
	public static final String JSON_FEEDS_TITLES_ONLY_STRING = "titles_only";
	public static final String JSON_FEEDS_PARSE_FOR_THUMB_STRING = "parse_for_thumbs";
	public static final String JSON_FEEDS_SHOW_ORIGINAL_FORMAT_STRING = "show_original_format";
	public static final String JSON_FEEDS_HIDE_LINK_STRING = "hide_link";

	public static final String JSON_RSS_MODULE_DATE_OLDEST = "asc";
	public static final String JSON_RSS_MODULE_DATE_NEWEST = "desc";
	public static final String JSON_RSS_MODULE_SORT_TYPE = "sort";
	
	
	// returns 0 if array does not exist, or is topologically not an array
	public static int numberOfItemsInArray(String jsonString, String arrayName)
	{
		// An empty array also gives 0, so a zero result does not tell a missing array from an
		// empty one.
		int numItems = 0;
		
		try 
		{ 
			JSONObject json = new JSONObject(jsonString); 
			// getJSONArray throws when the key is absent or its value is not an array. The empty
			// catch turns that, or a parse failure, into the default of 0.
			JSONArray jsonArray = json.getJSONArray(arrayName);
			numItems = jsonArray.length();
		}
		catch (JSONException e) { }

		return numItems;
	}
	
	/**
	 * Builds one clazz instance per element of the array under name, in array order, and returns
	 * them as plain Objects. For example, [{..},{..}] gives a list of two instances.
	 */
	public static ArrayList<Object> consumeJSONArray(JSONObject json, String name, Class clazz) throws JSONException
	{
		// A missing name, or a value that is not an array, throws JSONException here before any
		// reflection runs.
		JSONArray jsonArray = json.getJSONArray(name);
		
		ArrayList<Object> returnObjs = new ArrayList<Object>();
		
		try
		{
			// getConstructor finds only a public constructor that takes exactly one JSONObject. If
			// there is none, NoSuchMethodException is wrapped and thrown.
			Constructor constructor = clazz.getConstructor(JSONObject.class);
			
			for (int i = 0; i < jsonArray.length(); i++)
			{
				// An element that is not an object throws JSONException directly. Instances
				// already built are discarded with the partial list.
				JSONObject imageJSON = jsonArray.getJSONObject(i);
				Object obj = constructor.newInstance(imageJSON);
				
				returnObjs.add(obj);
			}
		}
		catch (InstantiationException e)
		{
			throw wrap(e);
		}
		catch (IllegalAccessException e)
		{
			throw wrap(e);
		}
		catch (NoSuchMethodException e)
		{
			throw wrap(e);
		}
		catch (IllegalArgumentException e)
		{
			throw wrap(e);
		}
		catch (InvocationTargetException e)
		{
			throw wrap(e);
		}
		
		return returnObjs;
	}
	
	/**
	 * Unwraps InvocationTargetException to the exception the constructor really threw. A
	 * JSONException is returned as it is, so a parse error inside a constructor reaches the caller
	 * unchanged. Anything else, such as NumberFormatException, becomes a new JSONException whose
	 * message is cause.toString() and whose cause is the original.
	 */
	private static JSONException wrap(Exception e)
	{
		Throwable cause = (e instanceof InvocationTargetException && e.getCause() != null) ? e.getCause() : e;
		if (cause instanceof JSONException)
			return (JSONException) cause;
		JSONException je = new JSONException(cause.toString());
		je.initCause(cause);
		return je;
	}
	
	public static String getString(JSONObject json, String key) throws JSONException
	{
		// isNull is true both for an absent key and for a JSON null, so either case returns null.
		return json.isNull(key) ? null : json.getString(key);
	}
	
	public static String getStringIfExists(JSONObject json, String key) throws JSONException
	{
		return !json.has(key) ? null : getString(json, key);
	}
	
	public static String getStringIfExists(JSONObject json, String key, String fallbackValue) throws JSONException
	{
		// Returns fallbackValue when the key is absent or holds JSON null. A present non-null
		// value goes through getString.
		return (json.has(key) && !json.isNull(key)) ? json.getString(key) : fallbackValue;
	}
	
	public static JSONObject getObject(JSONObject json, String key) throws JSONException
	{
		// Returns null for an absent or null key, but throws JSONException when the value exists
		// and is not an object.
		return json.isNull(key) ? null : json.getJSONObject(key);
	}
	
	public static JSONObject getObjectIfExists(JSONObject json, String key) throws JSONException
	{
		return !json.has(key) ? null : getObject(json, key);
	}
	
	public static double getDoubleIfExists(JSONObject json, String key) throws JSONException
	{
		// The two-argument getDouble, getInt and getBoolean variants check only has. A key that is
		// present but null still reaches the typed getter and throws. The fallback variants below
		// treat null like an absent key.
		return !json.has(key) ? 0 : json.getDouble(key);
	}
	
	public static double getDoubleIfExists(JSONObject json, String key, double fallbackValue) throws JSONException
	{
		return (json.has(key) && !json.isNull(key)) ? json.getDouble(key) : fallbackValue;
	}
	
	public static int getIntIfExists(JSONObject json, String key) throws JSONException
	{
		return !json.has(key) ? 0 : json.getInt(key);
	}
	
	public static int getIntIfExists(JSONObject json, String key, int fallbackValue) throws JSONException
	{
		return (json.has(key) && !json.isNull(key)) ? json.getInt(key) : fallbackValue;
	}
	
	public static boolean getBooleanIfExists(JSONObject json, String key) throws JSONException
	{
		return !json.has(key) ? false : json.getBoolean(key);
	}
	
	public static boolean getBooleanIfExists(JSONObject json, String key, boolean fallbackValue) throws JSONException
	{
		return (json.has(key) && !json.isNull(key)) ? json.getBoolean(key) : fallbackValue;
	}
	
	public static boolean isSuccess(String response)
	{
		try
		{
			JSONObject responseObj = new JSONObject(response);
			// Returns true only when the response parses as an object whose "success" value reads
			// as true. Malformed JSON, a missing key or a non-boolean value all give false.
			return (responseObj.has("success") && responseObj.getBoolean("success"));
		}
		catch (JSONException e) { }
		return false;
	}
}
