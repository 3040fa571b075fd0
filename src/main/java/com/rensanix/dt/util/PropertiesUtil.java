/*
 * Reads and writes properties files by path, keeping each loaded file in a static cache keyed by
 * the path string. The first lookup loads the file from disk; later reads and setProperty use the
 * cached object, so changes other code makes to the file after loading are not seen.
 */
package com.rensanix.dt.util;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Properties文件中存取数据
 *
 */
public class PropertiesUtil {

	/**
	 * Holds only successful loads; a missing or unreadable file is tried again on the next lookup.
	 */
	private static Map<String,Properties> pros = new HashMap<String,Properties>();
	
	public static String getProperty(String fileName, String key)
	{
		Properties p = getPro(fileName);
		if(p==null)
			return null;
		return p.getProperty(key);
	}
	
	/**
	 * 添加或修改 配置文件中的数据
	 * @param fileName	配置文件名称
	 * @param key		key
	 * @param value		value
	 * @return		添加或修改 配置文件中的数据是否成功
	 */
	public synchronized boolean setProperty(String fileName, String key, String value)
	{
		boolean back = false;
		Properties p = getPro(fileName);
		// Only files that already exist can be updated, since a failed load gives null and false
		// is returned here.
		if(p==null)
			return back;
		p.setProperty(key, value);
		try {
			// Rewrites the whole file from the cached Properties; if writing fails, the cached
			// value stays changed and false is returned.
			FileOutputStream fos = new FileOutputStream(fileName);
			try {
				p.store(fos,"comment line");
			} finally {
				fos.close();
			}
			back = true;
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
		return back;
	}
	
	private static Properties insertPro(String fileName)
	{
		Properties p = new Properties();
		try {
			FileInputStream fis = new FileInputStream(fileName);
			try {
				p.load(fis);
			} finally {
				fis.close();
			}
		} catch (FileNotFoundException e) {
			return null;
		} catch (IOException e1) {
			return null;
		}
		pros.put(fileName, p);
		return p;
	}
	
	public static Properties getPro(String fileName)
	{
		Properties p = pros.get(fileName);
		if(p==null)
		{
			p = insertPro(fileName);
		}
		return p;
	}
	
	public static Map<String, String> getProMap(String fileName)
	{
		Properties p = getPro(fileName);
		// A file that does not exist yet gives an empty map.
		if(p==null)
			return new HashMap<String, String>();
		Set<Object> set = p.keySet();
		// A new map is filled, so later changes to the cache do not show in it.
		Map<String, String> back = new HashMap<String, String>();
		for(Object i : set)
		{
			String temp = (String)i;
			back.put(temp, p.getProperty(temp));
		}
		return back;
	}
}
