/*
 * Item that carries its own uuid, title, summary, thumbnail and enabled flag, plus an optional
 * typed child list. The children are built reflectively from a named JSON array. With the
 * no-argument constructor or the JSON-only constructor the list stays null. In that state size,
 * getItem, removeItem and getIndexFromUuid throw NullPointerException until parseItems runs.
 */
package com.ixdevio.model;

import com.ixdevio.stuff_from_passport_lib.util.JsonUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModuleContainer<T extends ILeafItem> implements IxdevioItem {
	
	
	protected String uuid;
	private String title;
	private String summary;
	private String thumbUrl;
	private boolean isEnabled;
	
	
	protected ArrayList<T> items;
	
	
	public ModuleContainer() {}
	
	public ModuleContainer(JSONObject containerJson,String arrayName, Class<T> forClass) throws JSONException {
		parseJson(containerJson);
		parseItems(containerJson,arrayName,forClass);
	}
	
	public ModuleContainer(JSONObject containerJson) throws JSONException {
		parseJson(containerJson);
		items = null;
	}	
		
	public void parseItems(JSONObject containerJson,String arrayName, Class<T> forClass) throws JSONException{
		JSONConsumer<T> consumer = new JSONConsumer<T>();
		items = consumer.consumeJSONArray(containerJson, arrayName, forClass);
	}
	
	public void parseJson(JSONObject containerJson) throws JSONException {
		uuid = JsonUtils.getStringIfExists(containerJson,"uuid","");
		title = JsonUtils.getStringIfExists(containerJson,"title","");
		summary = JsonUtils.getStringIfExists(containerJson,"summary","");
		thumbUrl = JsonUtils.getStringIfExists(containerJson,"thumbnail_url");
		// The enabled flag defaults to true when is_enabled is absent.
		isEnabled = containerJson.optBoolean("is_enabled",true);		
	}
	
	/**
	 * Linear scan returning the first child whose uuid equals the argument, or -1. For children
	 * with uuids a, b, c, searching for b returns 1.
	 */
	public int getIndexFromUuid(String uuid) {
		for(int i =0;i< size();i++){
			T item = getItem(i);
			if(item.getUuid().equals(uuid))
				return i;
		}		
		return -1;
	}
	
	/**
	 * Returns the live list, so changes made through it change the container.
	 */
	public ArrayList<T> getItems(){
		return items;
	}
	public T getItem(int index){
		return items.get(index);
	}
	
	public T removeItem(int index){
		return items.remove(index);
	}
	
	
	
	
	public int size() {
		return this.items.size();
	}
	
	public String getUuid() {
		return uuid;
	}

	public String getTitle() {
		return title;
	}

	public String getSummary() {
		return summary;
	}

	public String getThumbUrl() {
		return thumbUrl;
	}

	public boolean isEnabled() {
		return isEnabled;
	}
	
	/**
	 * The class P must expose a public constructor taking a JSONObject, since getConstructor finds
	 * only public ones. A missing array key throws JSONException. Reflection failures are printed
	 * and swallowed, and the objects built so far are returned. If the third element's constructor
	 * throws, the list holds the first two. A JSONException thrown inside a constructor arrives
	 * wrapped in InvocationTargetException and is swallowed the same way.
	 */
	private static class JSONConsumer<P> {
		/*
		 * This reflectively creates instances of the class passed in as cl.
		 * The class P must have a constructor taking the type JSONObject, which
		 * will be called with each element in the array contained by the key.
		 */
		public ArrayList<P> consumeJSONArray(JSONObject json, String arrayName, Class<P> cl) throws JSONException {
			
			JSONArray jsonArray= json.getJSONArray(arrayName);
			
			
			ArrayList<P> objects = new ArrayList<P>();
			try {
				Constructor<P> con = cl.getConstructor(JSONObject.class);
				for (int i=0; i<jsonArray.length(); i++) {
					JSONObject imageJSON = jsonArray.getJSONObject(i);
					P obj = con.newInstance(imageJSON);
					objects.add(obj);
				}
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
			return objects;
		}
	}
}
