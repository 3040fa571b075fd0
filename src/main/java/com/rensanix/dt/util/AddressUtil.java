/*
 * Builds fixed province, city and district lists for a three-level cascading picker. The three
 * lists line up by index: options2Items.get(i) holds the cities of province i, and
 * options3Items.get(i).get(j) holds the districts of city j in province i. Each getter fills its
 * field and returns that same list object.
 */
package com.rensanix.dt.util;

import java.util.ArrayList;

public class AddressUtil {
	private ArrayList<String> options1Items = new ArrayList<String>();
	private ArrayList<ArrayList<String>> options2Items = new ArrayList<ArrayList<String>>();

	// 本方法对整理省 暂时可以为三级联动的三级属性的要求，如果需要建立多级多个集合，按照getA方式自行扩充
	// 这里的P代表省，getC代表市，getA代表区
	private ArrayList<ArrayList<ArrayList<String>>> options3Items = new ArrayList<ArrayList<ArrayList<String>>>();

	public AddressUtil() {

	}

	// 选项1的省
	public ArrayList<String> getP() {

		// Appends to the field on every call, so a second call on one instance lists each province
		// twice; call each getter once per instance.
		options1Items.add("广东");
		
		options1Items.add("湖南");

		return options1Items;

	}

	// 选项2的市
	public ArrayList<ArrayList<String>> getC() {
		// 选项2的市
		ArrayList<String> options2Items_01 = new ArrayList<String>();
		options2Items_01.add("广州");
		options2Items_01.add("佛山");
		options2Items_01.add("东莞");
		
		ArrayList<String> options2Items_02 = new ArrayList<String>();
		options2Items_02.add("长沙");
		options2Items_02.add("岳阳");

		// Order must match getP: sublist 0 belongs to 广东 and sublist 1 to 湖南.
		options2Items.add(options2Items_01);
		options2Items.add(options2Items_02);

		return options2Items;
	}

	/**
	 * Nested by province, then city: get(0).get(0) holds the districts of 广州 (白云, 天河, 海珠, 越秀), and
	 * get(1).get(1) holds only 岳1, for 岳阳.
	 */
	public ArrayList<ArrayList<ArrayList<String>>> getA() {

		// 选项3的区 复数
		ArrayList<ArrayList<String>> options3Items_01 = new ArrayList<ArrayList<String>>();
		ArrayList<ArrayList<String>> options3Items_02 = new ArrayList<ArrayList<String>>();
		// 选项3的区
		ArrayList<String> options3Items_01_01 = new ArrayList<String>();
		options3Items_01_01.add("白云");
		options3Items_01_01.add("天河");
		options3Items_01_01.add("海珠");
		options3Items_01_01.add("越秀");
		options3Items_01.add(options3Items_01_01);
		
		// Every city gets its own sublist even with a single district, so each city index from
		// getC has a matching district list.
		ArrayList<String> options3Items_01_02 = new ArrayList<String>();
		options3Items_01_02.add("南海");		
		options3Items_01.add(options3Items_01_02);
		
		ArrayList<String> options3Items_01_03 = new ArrayList<String>();
		options3Items_01_03.add("常平");
		options3Items_01_03.add("虎门");
		options3Items_01.add(options3Items_01_03);
		
		
		ArrayList<String> options3Items_02_01 = new ArrayList<String>();
		options3Items_02_01.add("长沙1");
		options3Items_02.add(options3Items_02_01);
		
		ArrayList<String> options3Items_02_02 = new ArrayList<String>();
		options3Items_02_02.add("岳1");
		options3Items_02.add(options3Items_02_02);

		// 选项3的区
		options3Items.add(options3Items_01);
		options3Items.add(options3Items_02);
		return options3Items;
	}
}
