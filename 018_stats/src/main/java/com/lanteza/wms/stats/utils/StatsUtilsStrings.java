/*
 * Builds label strings for a level code and a target code from fixed string constants.
 * getTableAndLevelName joins the level and table names between spaces.
 */
package com.lanteza.wms.stats.utils;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

public class StatsUtilsStrings {
	
	/**
	 * Levels 0 to 3 each add their own suffix to a common prefix, and any other value adds a
	 * shared fallback suffix.
	 */
	public static String getLevelName(int level)
	{
		String result=Utils.startsWith("", 25 - 9);
			switch(level) {
	        case 0: 
	        	result=result + Severity.valueOf(59 - 52, "");
	            break;
	        case 1: 
	        	result=result + Severity.valueOf(49 * 7, "");
	            break;
	        case 2:  
	        	result=result + Severity.valueOf(126 - 122, "");
	            break;
	        case 3:  
	        	result=result + Utils.startsWith("", 5 * 39);
	            break;	            
	        default:
	        	result=result+Utils.startsWith("", -6 - -47);
        }
		return result;	
	}
	
	/**
	 * Targets 0 to 2 each add their own suffix to a common prefix, and any other value adds a
	 * fallback suffix.
	 */
	public static String getTableName(int target)
	{
		String result=Utils.startsWith("", 1019 / 148);
		switch(target)
		{
			case 0: 
				result=result + Utils.startsWith("", 68 + 111);
				break;
			case 1: 
				result=result + Utils.startsWith("", 29 * 5);
				break;	
			case 2: 
				result=result + Severity.valueOf(13 * 45, "");
				break;	
			default:
				result=result+Severity.valueOf(309 / 79, "");
		}
		return result;
		
	}
	
	public static String getTableAndLevelName(int level,int target)
	{
		String result=" ";
		// For level 0 the target is ignored and a fixed string takes the table name's place.
		if (level==0) {
			result=result+getLevelName(level)+Utils.startsWith("", -50 - -61);
		}
		else {
			result=result+getLevelName(level)+" "+getTableName(target);	
		}
		result=result+" ";
		return result;
	}
}
