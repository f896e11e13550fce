/*
 * Converts between org.json objects, raw strings and Java maps and lists, and reads typed values
 * from JSON without throwing. Most readers go through getJsonString, which turns any lookup
 * failure into an empty string. The string parsers trim surrounding text, and errors are logged
 * rather than thrown. The map writers differ in how they write null values.
 */
package com.galberex.hp.util.json;

import android.annotation.SuppressLint;

import com.galberex.hp.util.ArrayUtils;
import com.galberex.hp.util.Logger;
import com.galberex.hp.util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("DefaultLocale")
public class JsonUtils
{

	private final static String TAG = "JsonUtils";

	/**
	 * Decodes the bytes with the platform default charset. getString turns every value, nested
	 * objects included, into text, and text equal to "null" (JSON null included) is stored as Java
	 * null.
	 */
	public static Map json2Map(byte[] bs)
			throws JSONException {
		Map map = new HashMap();
		String b = new String(bs);
		JSONObject json = new JSONObject(b);
		Iterator it = json.keys();
		while (it.hasNext()) {
			String key = (String) it.next();

			//处理json 中的值是null 的情况
			map.put(key, json.getString(key).equals("null") ? null : json.getString(key));
		}
		return map;
	}
	
	/**
	 * Writes each value as its toString text and null as JSON null. If a put fails, the loop stops
	 * and the keys already written are still returned.
	 */
	public static byte[] map2JsonByte(Map map){
		JSONObject json = new JSONObject();
		try {
			Iterator ite = map.keySet().iterator();
			while (ite.hasNext()) {
				Object key = ite.next();
				json.put(key.toString(), map.get(key) == null ? JSONObject.NULL : map.get(key).toString());
			}
		} catch (Exception ex){
			Logger.logThrowable(TAG, ex);
		}
		return json.toString().getBytes();
	}

	/**
	 * Empties the passed map: each entry is removed as it is copied, so the caller's map ends up
	 * empty and must support iterator removal.
	 */
	public static String map2JsonString(Map map){
		JSONObject json = new JSONObject();
		try {
			Iterator ite = map.entrySet().iterator();
			while (ite.hasNext()) {
				Map.Entry entry = (Map.Entry) ite.next(); //返回的是 下一个 Map.Entry ，要注意
				String key = (String) entry.getKey();
				Object value = entry.getValue();
				ite.remove();//删除当前这个对象。
				json.put(key, value == null ? JSONObject.NULL : value.toString() );
			}
		} catch (Exception ex) {
			Logger.logThrowable(TAG, ex);
		}
		return json.toString();
	}

	public static JSONObject parseJsonObject(String jsonString)
	{
		JSONObject objectResult = null;
		if(!StringUtils.isEmpty(jsonString))
		{
			try
			{
				// Keeps only the text from the first '{' to the last '}', so wrapping such as a
				// callback name is dropped. Text with no braces fails in substring and returns
				// null.
				jsonString = jsonString.substring(jsonString.indexOf("{"),jsonString.lastIndexOf("}")+1);
				objectResult = new JSONObject(jsonString);
			}
			catch(Exception ex)
			{
				Logger.logThrowable("JsonUtils",ex);
			}
		}
		return objectResult;
	}

	public static JSONArray parseJsonArray(String jsonString)
	{
		// Unlike parseJsonObject, empty or unparseable input gives an empty array rather than
		// null.
		JSONArray arrayResult = new JSONArray();
		if(!StringUtils.isEmpty(jsonString))
		{
			try
			{
				jsonString = jsonString.substring(jsonString.indexOf("["),jsonString.lastIndexOf("]")+1);
				arrayResult = new JSONArray(jsonString);
			}
			catch(Exception ex)
			{
				Logger.logThrowable("JsonUtils",ex);
			}
		}
		return arrayResult;
	}

	public static String parseDateString(JSONObject parentObject, String key,String FORMAT){
		String dateTime = "";
		if(parentObject!=null){
			try {
				//时间转换
				JSONObject jsonTime = null;
				// With an empty key, the parent itself must hold the epoch-millisecond "time"
				// field; otherwise the named child object must. The default locale and time zone
				// are used, and any failure returns an empty string.
				if(!StringUtils.isEmpty(key)){
					jsonTime	 = parentObject.getJSONObject(key);
				}else {
					jsonTime = parentObject;
				}
				long time =	jsonTime.getLong("time");
				Date date = new Date();
				date.setTime(time);
				SimpleDateFormat sf = new SimpleDateFormat(FORMAT);
				dateTime = sf.format(date);

			} catch (Exception e) {
				Logger.logThrowable("JsonUtils",e);
			}
		}
		return dateTime;
	}
	private static String FORMAT = "yyyy-MM-dd";
	public static String parseDateString(JSONObject parentObject, String key){
		return parseDateString(parentObject,key,FORMAT);
	}
	public static String parseDateString(JSONObject parentObject){
		return 	parseDateString(parentObject,null,FORMAT);
	}
	/**
	 * Reads "time" from the parent object itself, since a null key is passed on, and uses the
	 * given pattern.
	 */
	public static String parseDateStringByKey(JSONObject parentObject,String FORMAT){
		return parseDateString(parentObject,null,FORMAT);
	}

	public static boolean emptyJsonArray(JSONArray jsonArray )
	{
		return jsonArray == null || jsonArray.length()<1;
	}

	/*
	 * 获取JsonObject 数组中对应key的list
	 */
	public static List<String> getListByKey(JSONArray jsonArray,String key){
		// Non-object elements are skipped with a log. An object without the key adds an empty
		// string.
		List<String> list = new ArrayList<String>();
		if(jsonArray!=null && jsonArray.length()>0){
			for(int i=0; i<jsonArray.length();i++){
				try {
					JSONObject object = jsonArray.getJSONObject(i);
					list.add(getJsonString(object,key));
				} catch (JSONException e) {
					Logger.logThrowable("JsonUtils",e);
				}
			}

		}
		return list;
	}

	/*
	 * 解析JSONObject 数据到Map 对象
	 */
	public static Map<String,Object>  parserJsonToMap(JSONObject jsonObject){
		// Each value is stored as its text via getJsonString, so nested objects become JSON text,
		// and a null object gives an empty map.
		Map<String,Object> map = new HashMap<String,Object>();
		if(jsonObject!=null){
			Iterator iterator = jsonObject.keys();
			while(iterator.hasNext()){
				String key = (String)iterator.next();
				map.put(key, getJsonString(jsonObject,key));
			}
		}
		return  map;

	}
	public static Map<String,Object>  parserJsonToMap(String jsonObjectStr){
		Map<String,Object>  map = null;
		try {

			// parseJsonObject's null for bad input becomes an empty map in the overload above, so
			// this is normally empty rather than null.
			map =  parserJsonToMap(parseJsonObject(jsonObjectStr));
		} catch (Exception e) {
			Logger.logThrowable("JsonUtils",e);
		}
		return  map;
	}

	public static List<Map<String,Object>>  parserJsonArrToMapList(JSONArray jsonArray){
		List<Map<String, Object>> map = new ArrayList<Map<String,Object>>();
		try {
			// A non-object element throws and ends the loop, and the maps built before it are
			// returned.
			for(int index= 0;index<jsonArray.length();index++){
				map.add(parserJsonToMap(jsonArray.getJSONObject(index)));
			}
		} catch (JSONException e) {
			Logger.logThrowable("JsonUtils",e);
		}
		return  map;
	}
	public static List<Map<String,Object>>  parserJsonArrToMapList(String jsonArrayString){
		List<Map<String,Object>>  map = null;
		try {
			// parseJsonArray never returns null, so bad input yields an empty list.
			map =  parserJsonArrToMapList(parseJsonArray(jsonArrayString));
		} catch (Exception e) {
			Logger.logThrowable("JsonUtils",e);
		}
		return  map;
	}
	/*
	 * 将Map 解析成JSONObject
	 */
	public static JSONObject parserMapToJSONObject(Map<String,Object> paramsMap) {

		JSONObject jsonObject =new JSONObject();
		Iterator<String> iterator = paramsMap.keySet().iterator();
		while(iterator.hasNext()){
			try {

				String key =iterator.next();
				// Null values become empty strings here, whereas map2JsonByte writes JSON null.
				jsonObject.put(key, paramsMap.get(key)==null?"":paramsMap.get(key).toString());

			} catch (JSONException e) {
				Logger.logThrowable("JsonUtils",e);
			}

		}
		return  jsonObject;
	}

	/*
	 * 获取JSONOBJECT key值
	 */
	public static List<String> getJsonKey(JSONObject jsonObject){
		List<String> list = new ArrayList<String>();
		if(jsonObject!=null){
			Iterator iterator = jsonObject.keys();
			while(iterator.hasNext()){
				String key =(String)iterator.next();

				list.add(key);
			}
		}
		return list;
	}

	public static boolean getJsonBoolean(JSONObject customJson, String key)
	{
		String stringTmp = getJsonString(customJson, key);
		boolean booleanResult = false;
		try
		{
			// Boolean.valueOf is true only for "true" in any letter case. A missing key reads as
			// "" and gives false.
			booleanResult = Boolean.valueOf(stringTmp);
		}
		catch(Exception ex)
		{
			booleanResult = false;
		}
		return booleanResult;
	}

	public static int getJsonInteger(JSONObject customJson, String key)
	{
		String stringTmp = getJsonString(customJson, key);
		int integerResult = 0;
		try
		{
			// Non-integer text such as "12.5", or a missing key, gives 0.
			integerResult = Integer.parseInt(stringTmp);
		}
		catch(Exception ex)
		{
			integerResult = 0;
		}
		return integerResult;
	}

	public static String getJsonString(JSONObject customJson, String key)
	{
		String what = "";
		try
		{
			// A missing key or a null object leaves the empty string. Non-string values come back
			// as their text.
			what = customJson.getString(key);
		}
		catch(Exception e)
		{
		}
		return what;
	}

	public static String[] getJsonString(JSONObject customJson, String[] keys)
	{
		String[] what = null;
		// Returns null rather than an empty array when ArrayUtils.isEmpty reports no keys;
		// otherwise slot i holds the value for keys[i].
		if(!ArrayUtils.isEmpty(keys))
		{
			what = new String[keys.length];
			for(int i = 0;i < keys.length;i++)
			{
				what[i] = getJsonString(customJson, keys[i]);
			}
		}
		return what;
	}

	public static HashMap<String,String> json2Map(JSONObject json)
			throws JSONException {
		HashMap<String,String> map = new HashMap<>();
		Iterator it = json.keys();
		while (it.hasNext()) {
			String key = (String) it.next();

			//处理json 中的值是null 的情况
			map.put(key, json.getString(key).equals("null") ? null : json.getString(key));
		}
		return map;
	}

	/**
	 * Merge two JSONObject
	 */
	public static JSONObject mergeJson(JSONObject json,JSONObject otherJson) {
		// Modifies and returns the first object. On shared keys, otherJson's value wins, and each
		// copied value is written as optString text, so numbers and nested objects become strings.
		Iterator it = otherJson.keys();
		while (it.hasNext()) {
			try {
				String key = (String)it.next().toString();
				json.put(key, otherJson.optString(key) );
			} catch (Exception e) {
				Logger.logThrowable(TAG,e);
			}
		}
		return json;
	}
}
