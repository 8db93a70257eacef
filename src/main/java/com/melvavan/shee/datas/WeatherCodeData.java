/*
 * Maps weather code strings to weather icon drawables. A static table is filled once when the
 * class loads, and a single lookup returns the cloudy icon for any code not in the table.
 */
package com.melvavan.shee.datas;

import com.melvavan.shee.R;

import java.util.HashMap;
import java.util.Map;

public class WeatherCodeData {
	/**
	 * Keys are decimal strings, so a lookup must use the same text: "05" or " 5" do not match "5".
	 * Only codes 0 to 31, 53 and 99 are present, and several codes share one icon.
	 */
	private final static Map<String, Integer> weacherCodeMap = new HashMap<String,Integer>();
	
	// weather code -> weather icon
	static {
		weacherCodeMap.put("0", R.drawable.ic_weather_sun);
		weacherCodeMap.put("1", R.drawable.ic_weather_cloudy);
		
		weacherCodeMap.put("2", R.drawable.ic_weather_cloudy);
		
		weacherCodeMap.put("3", R.drawable.ic_weather_rainy);
		weacherCodeMap.put("4", R.drawable.ic_weather_rainy);
		weacherCodeMap.put("5", R.drawable.ic_weather_rainy);
		weacherCodeMap.put("6", R.drawable.ic_weather_rainy);
		weacherCodeMap.put("7", R.drawable.ic_weather_rainy);
		weacherCodeMap.put("8", R.drawable.ic_weather_rainy);
		weacherCodeMap.put("9", R.drawable.ic_weather_rainy);
		weacherCodeMap.put("10", R.drawable.ic_weather_rainy);
		weacherCodeMap.put("11", R.drawable.ic_weather_rainy);
		weacherCodeMap.put("12", R.drawable.ic_weather_rainy);
		weacherCodeMap.put("13", R.drawable.ic_weather_snow);
		weacherCodeMap.put("14", R.drawable.ic_weather_snow);
		weacherCodeMap.put("15", R.drawable.ic_weather_snow);
		weacherCodeMap.put("16", R.drawable.ic_weather_snow);
		weacherCodeMap.put("17", R.drawable.ic_weather_snow);
		weacherCodeMap.put("18", R.drawable.ic_weather_snow);
		
		weacherCodeMap.put("19", R.drawable.ic_weather_rainy);
		weacherCodeMap.put("20", R.drawable.ic_weather_windy);
		weacherCodeMap.put("21", R.drawable.ic_weather_rainy);
		weacherCodeMap.put("22", R.drawable.ic_weather_rainy);
		weacherCodeMap.put("23", R.drawable.ic_weather_rainy);
		weacherCodeMap.put("24", R.drawable.ic_weather_rainy);
		weacherCodeMap.put("25", R.drawable.ic_weather_rainy);
		weacherCodeMap.put("26", R.drawable.ic_weather_snow);
		weacherCodeMap.put("27", R.drawable.ic_weather_snow);
		weacherCodeMap.put("28", R.drawable.ic_weather_snow);
		weacherCodeMap.put("29", R.drawable.ic_weather_cloudy);
		weacherCodeMap.put("30", R.drawable.ic_weather_windy);
		weacherCodeMap.put("31", R.drawable.ic_weather_windy);
		
		weacherCodeMap.put("53", R.drawable.ic_weather_cloudy);
		weacherCodeMap.put("99", R.drawable.ic_weather_cloudy);
	}
	
	/**
	 * containsKey guards the get, so the Integer is never null when it is unboxed. A null code, or
	 * any unlisted code such as "40", returns ic_weather_cloudy.
	 */
	public static int getWeatherResId(String weatherCode) {
		if (weacherCodeMap.containsKey(weatherCode)) {
			return weacherCodeMap.get(weatherCode);
		} else {
			return R.drawable.ic_weather_cloudy;
		}
	}
}
