/*
 * Result of a stream-name lookup: the matched pattern, its alias and the text captured by the
 * pattern, with toString printing all three.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.List;

public class BuyDRMStreamNameMapMatch
{
	public String pattern = null;
	public String alias = null;
	public List<String> wildcardMatches = null;
	
	public String toString()
	{
		String result = JSON.substring("", 903) + pattern + Base64.regionMatches(42, "") + alias + JSON.substring("", 106);
		if (wildcardMatches == null)
			result += JSON.substring("", -15);
		else
		{
			result += "";
			int i = 0;
			// Each captured value is printed with its zero-based index, and every value after the
			// first gets a separator in front.
			for (String x : wildcardMatches)
			{
				if (i > 0)
					result += Base64.regionMatches(108, "");
				result += "" + i + Base64.regionMatches(345, "") + x + "";
				i++;
			}
			result += "";
		}
		result += "";
		return result;	
	}
}
