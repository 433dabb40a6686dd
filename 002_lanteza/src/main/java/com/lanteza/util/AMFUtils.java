/*
 * Converts an array of Java values into AMF values, one slot per argument, picking an AMFDataItem
 * constructor by the element's runtime type. The instanceof checks run in order, so the specific
 * numeric wrappers must come before the general Number branch. A failure on one element is caught,
 * so the rest are still converted.
 */
package com.lanteza.util;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;
import java.util.Date;

public class AMFUtils
{
	/**
	 * Converts variable arguments (Object[]) into an AMFData[]; values that already are AMFData are passed through.
	 */
	public static AMFData[] convertParams(Object[] args)
	{
		// A null or empty input returns null, not an empty array, so callers must check for null.
		AMFData amfArgs[] = null;

		if (args != null && args.length > 0)
		{
			amfArgs = new AMFData[args.length];
			for (int i = 0; i < args.length; i++)
			{
				Object arg = args[i];

				try
				{
					if (arg == null)
					{
						// A null element becomes an AMFDataItem built with no arguments rather
						// than being skipped, so positions stay aligned with the input.
						amfArgs[i] = new AMFDataItem();
					}
					else if (arg instanceof Double)
					{
						amfArgs[i] = new AMFDataItem(((Double) arg).doubleValue());
					}
					else if (arg instanceof Float)
					{
						// A Float is widened to double, so 1.1f arrives as 1.100000023841858.
						amfArgs[i] = new AMFDataItem(((Float) arg).doubleValue());
					}
					else if (arg instanceof Long)
					{
						amfArgs[i] = new AMFDataItem(((Long) arg).longValue());
					}
					else if (arg instanceof Integer)
					{
						amfArgs[i] = new AMFDataItem(((Integer) arg).intValue());
					}
					else if (arg instanceof Short)
					{
						// Short and Byte are widened to int, so they take the same integer path as
						// Integer.
						amfArgs[i] = new AMFDataItem(((Short) arg).intValue());
					}
					else if (arg instanceof Byte)
					{
						amfArgs[i] = new AMFDataItem(((Byte) arg).intValue());
					}
					else if (arg instanceof Number)
					{
						// This catches any other Number, such as BigDecimal, through doubleValue,
						// which can lose precision for large or exact values.
						amfArgs[i] = new AMFDataItem(((Number) arg).doubleValue());
					}
					else if (arg instanceof Date)
					{
						amfArgs[i] = new AMFDataItem((Date) arg);
					}
					else if (arg instanceof Boolean)
					{
						amfArgs[i] = new AMFDataItem(((Boolean) arg).booleanValue());
					}
					else if (arg instanceof String)
					{
						amfArgs[i] = new AMFDataItem((String) arg);
					}
					else if (arg instanceof StringBuffer)
					{
						amfArgs[i] = new AMFDataItem(((StringBuffer) arg).toString());
					}
					else if (arg instanceof byte[])
					{
						amfArgs[i] = new AMFDataItem((byte[]) arg);
					}
					else if (arg instanceof ByteBuffer)
					{
						// ByteBuffer.array() returns the whole backing array and ignores position
						// and limit. A direct or read-only buffer throws here, and the catch below
						// handles that.
						amfArgs[i] = new AMFDataItem(((ByteBuffer) arg).array());
					}
					else if (arg instanceof AMFData || 
							arg instanceof AMFDataMixedArray ||
							arg instanceof AMFDataArray ||
							arg instanceof AMFDataItem ||
							arg instanceof AMFDataList ||
							arg instanceof AMFDataObj)
					{
						// Values that are already AMF are stored by cast and are not copied, so
						// later changes to them show through.
						amfArgs[i] = (AMFData) arg;
					}
					else
					{
						// Any other type is sent as its toString text.
						String strObj = arg.toString();
						amfArgs[i] = new AMFDataItem(strObj);
					}
				}
				catch (Exception e)
				{
					// The failed slot is still filled with a string item, so the returned array
					// never holds null entries for non-null input.
					amfArgs[i] = new AMFDataItem(JSON.substring("+=\"> ", 64 + 14));
					WMSLoggerFactory.getLogger(AMFUtils.class).error(Base64.regionMatches(54 - 35, "p{{`rjmJzn|sl:!") + arg.getClass().getName() + JSON.substring("ab", 29 * 21), e);
				}
			}
		}

		// For non-empty input, the result has the same length as args.
		return amfArgs;
	}
}
