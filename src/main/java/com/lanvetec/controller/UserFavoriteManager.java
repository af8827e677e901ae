/*
 * Keeps a map of favorite keys and values, stored as one XML string under the "My_Favorite_XML"
 * entry of the given preference store. Each change reads the whole string, turns it into a map
 * with XmlConverUtil, edits the map and writes it back as XML. The delete methods return 1 on
 * success and 0 when an exception was caught.
 */
package com.lanvetec.controller;

import com.lanvetec.util.sharepreference.AbstractSharedPreference;
import com.lanvetec.util.xml.XmlConverUtil;

import java.util.HashMap;
import java.util.Map;

public class UserFavoriteManager {
	private AbstractSharedPreference asp;

	public UserFavoriteManager(AbstractSharedPreference asp) {
		this.asp = asp;
	}

	public String readFavorite() {
		String xml="";
		try {

			xml = asp.read("My_Favorite_XML", "");
			if( xml != null)
			{
				// Newlines are removed before callers pass the string to xmltoMap. A missing value
				// becomes "" so that callers never get null.
				xml = xml.replace("\n", "");
			}
			else
			{
				xml = "";
			}
			return xml;
		} catch (Exception e) {
			// If the read throws, xml is still "", so callers see an empty store.
			System.out.print(e);
			return xml;
		}
	}

	public void addFavorite(String key, String value) {
		String xml;
		Map<String, String> m ;
		
		xml = readFavorite();
		// An empty store starts a new map. If the key is already present, put replaces its value.
		if( xml != null && !xml.equals(""))
		{
			 m  = XmlConverUtil.xmltoMap(xml);
		}
		else
		{
			m = new HashMap<String,String>();
		}
		m.put(key, value);
		
		setMapToAsp(m);
		
	}
	
	public int deleteOneFavorite(String key) {
		String xml;
		Map<String, String> m ;
		try {
			
			xml = readFavorite();
			if( xml != null && !xml.equals(""))
			{
				 m  = XmlConverUtil.xmltoMap(xml);
				 m.remove(key);
				setMapToAsp(m);
			}
			// Returns 1 even when the store was empty or the key was absent.
			return 1;
		} catch (Exception e) {
			return 0;
		}
	}
	
	public int deleteBatchFavorite(String keys) {
		String xml;
		String[] keyArray;
		Map<String, String> m ;
		try {
			
			// keys are separated by a literal '|'
			keyArray = keys.split("\\|");
			xml = readFavorite();
			if( xml != null && !xml.equals(""))
			{
				 m  = XmlConverUtil.xmltoMap(xml);
				 // Keys that are not in the map are ignored. For "a|b" both entries are removed
				 // and the map is written back once.
				 for(String key : keyArray)
				 {
					 m.remove(key);
				 }
				
				setMapToAsp(m);
			}
			return 1;
		} catch (Exception e) {
			return 0;
		}
	}
	
	public int deleteAllFavorite() {
		try{
			// An empty string is treated by readFavorite as no favorites.
			asp.write("My_Favorite_XML", "");
			return 1;
		}
		catch(Exception e)
		{	
			return 0;
		}
	}
	
	private void  setMapToAsp(Map<String, String> m)
	{
		String xmlString = XmlConverUtil.maptoXml(m);
		
		asp.write("My_Favorite_XML", xmlString);
	}
	
}
