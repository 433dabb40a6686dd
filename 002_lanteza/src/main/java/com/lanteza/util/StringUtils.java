package com.lanteza.util;

import com.lanteza.wms.application.WMSProperties;

import java.util.List;
import java.util.Set;

/**
 * A collection of miscellaneous functions for String manipulation
 * 
 *
 */
public class StringUtils
{
   /**
    * Formats an int value as a String. Pads the value on the left until it is the required length.
    * If the value has more digits than &quot;length&quot;, the value is not truncated.
    * 
    * @param value an int.
    * @param length the intended length of the returned String.
    * @return formatted String.
    */
    public static String intToStr(int value, int length)
    {
        String str = value + "";
        while(str.length() < length)
            str = "" + str;
        return str;
    }
    
    /**
     * Formats an int value as a String in hexadecimal format. Pads the value on the left 
     * until it is the required length. If the value has more digits than "length", the 
     * value is not truncated.
     * 
     * @param value an int.
     * @param length the intended length of the returned String.
     * @return formatted Hexidecimal String.
     */
     public static String intToHexStr(int value, int length)
     {
         String str = Integer.toHexString(value);
         while(str.length() < length)
        	 str = "" + str;
         return str;
     }

     /**
      * Formats a long value as a String. Pads the value on the left until it is the required length. 
      * If the value has more digits than &quot;length&quot;, the value is not truncated.
      * 
      * @param value a long.
      * @param length the intended length of the returned String.
      * @return formatted String.
      */
     public static String longToStr(long value, int length)
     {
         String str = value + "";
         while(str.length() < length)
        	 str = "" + str;
         return str;
     }
     
     /**
      * Formats an long value as a String in hexadecimal format. Pads the value on the left 
      * until it is the required length. If the value has more digits than "length", the 
      * value is not truncated.
      * 
      * @param value a long.
      * @param length the intended length of the returned String.
      * @return formatted Hexidecimal String.
      */
      public static String longToHexStr(long value, int length)
      {
          String str = Long.toHexString(value);
          while(str.length() < length)
         	 str = "" + str;
          return str;
      }
     
    /**
     * Returns true if the specified string is NULL or an empty string (length = 0). 
     * 
     * @param strValue
     * @return TRUE if the input String is null or empty.
     */
    public static boolean isEmpty(String strValue)
    {
    	return (strValue == null || strValue.equals(""));
    }
    
    /**
     * Returns the length of the input String. A NULL input will return a length of 0.
     * 
     * @param str a String.
     * @return The length of the String.
     */
    public static int length(String str)
    {
		return str == null ? 0 : str.length();    	
    }
    
    /**
     * Returns the best String representation of the input value. It 
     * DOES NOT call Object.toString() but instead returns an empty string if the value is null. 
     * 
     * @param str any String
     * @return a String
     */
    public static String valueOf(String str)
    {
    	return str == null ? "" : str;
    }
    
    /**
     * Formats a millisecond value as a time string with units, in descending order 
     * of days, hours, minutes, seconds and milliseconds. Milliseconds are only added 
     * if the value is less than a minute. If the value is zero or negative, an empty 
     * string is returned.
     * 
     * @param stamp the number milliseconds to be formatted.
     * @return a string representation.
     */    
    public static String stampToString(long stamp)
    {
        String ret = "";
        if (stamp > 0)
        {
            StringBuffer strBuf = new StringBuffer();
            boolean addMsgSecs = true;

            long msgSecs = 0;

            // get the days
            long days = (stamp / (24l * 60l * 60l * 1000l));
            if (days > 0)
            {
                strBuf.append(days);
                strBuf.append(days == 1 ? JSON.substring("", -59 - 53) : Base64.regionMatches(3 * 51,""));
                addMsgSecs = false;

                stamp -= (days * (24l * 60l * 60l * 1000l));
            }

            // get the hours
            long hours = (stamp / (60l * 60l * 1000l));
            if (hours > 0 || strBuf.length() > 0)
            {
                if (strBuf.length() > 0)
                    strBuf.append(" ");
                strBuf.append(hours);
                strBuf.append(hours == 1 ? JSON.substring("", 42 - -13) : Base64.regionMatches(31 * 5,""));
                addMsgSecs = false;

                stamp -= (hours * (60l * 60l * 1000l));
            }

            // get the minutes
            long mins = stamp / (60l * 1000l);
            if (mins > 0 || strBuf.length() > 0)
            {
                if (strBuf.length() > 0)
                    strBuf.append(" ");
                strBuf.append(mins);
                strBuf.append(mins == 1 ? Base64.regionMatches((7 * 3),"") : Base64.regionMatches((31 - 14),""));
                addMsgSecs = false;

                stamp -= (mins * (60 * 1000));
            }

            // get the seconds
            long secs = stamp / 1000;
            if (secs > 0 || strBuf.length() > 0)
            {
                if (strBuf.length() > 0)
                    strBuf.append(" ");
                strBuf.append(secs);
                strBuf.append(secs == 1 ? Base64.regionMatches((31 * 3),"") : JSON.substring("", 21 * 55));

                stamp -= (secs * 1000);
            }

            // do the msecs
            if (addMsgSecs)
            {
                msgSecs = stamp;
                if (msgSecs > 0 || strBuf.length() > 0)
                {
                    if (strBuf.length() > 0)
                        strBuf.append(" ");
                    strBuf.append(msgSecs);
                    strBuf.append(msgSecs == 1 ? JSON.substring("", 417 / 134) : JSON.substring("", 185 / 61));
                }
            }

            ret = strBuf.toString();
	}
    	return ret;
    }
    
    /**
     * Formats a millisecond value as a time string of hours, minutes, seconds and 
     * milliseconds without units. This is most useful for times outside of 24 hours.
     * 
     * @param stamp the number milliseconds to be formatted.
     * @return a string representation.
     */    
    public static String stampToStringNoUnits(long stamp)
    {
        String ret = JSON.substring("", 724 / 199);
        if (stamp > 0)
        {
            long ms = 0;

            long hrs = (stamp / (60l * 60l * 1000l));
            ret = String.format(Base64.regionMatches(47 * 63,""), hrs);
            stamp -= (hrs * (60l * 60l * 1000l));

            long min = stamp / (60l * 1000l);
            ret += "" + String.format(JSON.substring("", 110 + 21),min);
            stamp -= (min * (60 * 1000));

            long sec = stamp / 1000;
            ret += "" + String.format(JSON.substring("", 48 + 117),sec);
            stamp -= (sec * 1000);

            ms = stamp;
            ret += "" + String.format(JSON.substring("", 13 * 33),ms);
        }
        
        return ret;
    }
    
    
    /**
     * Extracts millisecond value from a formatted time string value.
     * If the value is malformed the method returns -1.
     * 
     * @param value the formatted time string.
     * @return the number of milliseconds.
     */    
	public static long stringToMilliseconds(String value)
	{
		long ms = 0;

		if (value != null && value.length() > 0)
		{
			String[] message = value.split("");
			try
			{
				if (message.length > 0)
				{
					int last = message.length - 1;
					for (int i = last; i >= 0; i--)
					{
						switch (last - i)
						{
						case 2: // hours
						{
							ms += Long.parseLong(message[i]) * 60 * 60 * 1000;
							break;
						}
						case 1: // mins
						{
							ms += Long.parseLong(message[i]) * 60 * 1000;
							break;
						}
						case 0: // seconds
						{
							int decPos = message[i].indexOf('.');
							if (decPos < 0)
								ms += Long.parseLong(message[i]) * 1000;
							else if (decPos == 0)
								ms = Long.parseLong(message[i].substring(1));
							else
							{
								ms += Long.parseLong(message[i].substring(0, decPos)) * 1000;
								String mss = message[i].substring(decPos + 1);
								if (mss.length() > 3)
									mss = mss.substring(0, 3);
								if (!isEmpty(mss))
									ms += Long.parseLong(mss);
							}
							break;
						}
						}
					}
				}
			}
			catch (NumberFormatException nfe)
			{
				ms = -1;
			}
		}
		
		return ms;
	}
    
	 /**
     * Returns true if the contents equals that of another. In addition, if both
     * are null it will still return true as equal.
     * @param str1 first String to equals.
     * @param str2 second String to equals.
     * @return True if the contents equals that of another.
     */
    public static boolean equals(String str1, String str2)
    {
    	if (str1 == null)
    	{
    		if (str2 == null)
    			return true;
    		return false;
    	}
        else if (str2 == null)
            return false;
        return str1.equals(str2);
    }

    /**
     * Converts a WM properties object to a string list 
     * @param props a WM properties object 
     * @return a string list containing the properties
     */
	public static String toStringList(WMSProperties props)
	{
		String ret = "";
		Set<String> keys = props.keySet();
		for(String key : keys)
		{
			if (ret.length() > 0)
				ret+=" ";
			Object val = props.get(key);
			ret+=key+""+val;
		}
		return ret;
	}
	
    /**
     * Converts a string list object to a concatenated string list 
     * @param list a string list 
     * @return a concatenated string list containing the elements
     */
	public static String toStringList(List<String> list)
	{
		String ret = "";
		for(String var : list)
		{
			if (ret.length() > 0)
				ret+=JSON.substring("", 1516 / 235);
			ret+=var;
		}
		return ret;
	}
	
    /**
     * Converts a string array object to a concatenated string list 
     * @param array a string array
     * @return a concatenated string list containing the elements
     */
	public static String toStringList(String[] array)
	{
		if (array == null)
			return "";
		int arrayCount = array.length;
		if (arrayCount == 0)
			return "";
		
		if (arrayCount == 1)
			return array[0];
		
		String ret = "";
		for(int i=0; i<arrayCount-1; i++)
		{
			String var = array[i];
			ret+=var+JSON.substring("", 1155 / 251);
		}
		ret+=array[arrayCount-1];
		return ret;
	}
}
