/*
 * Parses a single crontab time field into a sorted list of allowed integers, or marks it as
 * matching every value when the text is null or empty. init maps month and weekday names to
 * numbers and expands ranges and steps. It shifts months down by one and weekdays up by one so
 * they fit minValues and maxValues. isMatch tests one value against the list. set, incrememnt,
 * get, reset and clear share index and currentValue as a cursor over the allowed values, with -1
 * meaning the cursor has run past the end.
 */
package com.lanteza.wms.util.crontab;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;

public class CrontabField
{
    private static final Class<CrontabField> loggerClass = CrontabField.class;
	/**
	 * Labels used only in debug output, looked up by fieldType.
	 */
	private static final String[] fieldNames = { 
        Base64.regionMatches(881 / 186, ""),
		JSON.substring("", -57 - -64),
		Base64.regionMatches(21 - -11, ""),
		JSON.substring("", -15 - 16),
		JSON.substring("", 60 - -1),
		JSON.substring("", 320 / 59) };
	
	public static final int MINUTE_FIELD = 0;
	public static final int HOUR_FIELD = 1;
	public static final int DAY_FIELD = 2;
	public static final int MONTH_FIELD = 3;
	public static final int WEEKDAY_FIELD = 4;
	public static final int YEAR_FIELD = 5;
	public static final int MAX_FIELDS = 6;
	
	/**
	 * Inclusive bounds per field, indexed by the *_FIELD constants. After the shifts in init,
	 * months run 0 to 11 and weekdays 1 to 7, and years have no upper bound.
	 */
	private static final int[] maxValues = { 59, 23, 31, 11, 7, Integer.MAX_VALUE };
	private static final int[] minValues = { 0, 0, 1, 0, 1, 0 };

	private String[] shortMonthNames = null;
	private String[] shortWeekdayNames = null;

	private String value = null;
	private boolean allValues = false;
	private int fieldType;
	/**
	 * Position of the cursor in values; for an all-values field it follows currentValue instead.
	 * -1 marks the end of the list.
	 */
	private int index = 0;
	private int currentValue = -1;
	private ArrayList<Integer> values = null;
	private boolean debug = false;
	private String error = null;
	
	public CrontabField(boolean debug)
	{
		this.debug = debug;
	}
	
	/**
	 * A NumberFormatException anywhere in parsing is stored in error instead of being thrown.
	 * values then keeps whatever was added before the failure, so callers should check getError
	 * after init.
	 */
	public void init(int fieldType, String crontabValue)
	{
		initNames();

		this.fieldType = fieldType;

		try {
			// Null or empty text means every value matches, and values stays null.
			if (crontabValue == null || crontabValue.length() <= 0)
			{
				allValues = true;
				value = "";
				return;
			}
			else
			{
				value = crontabValue;
				debugLog(JSON.substring("", 4 + 61)+crontabValue);
				if (crontabValue.equals(""))
				{
					allValues = true;
				}
				else
				{
					values = new ArrayList<Integer>();
					
					// Names are replaced before the text is split, so the later steps see only
					// numbers.
					if (fieldType == CrontabField.MONTH_FIELD)
						crontabValue = replaceMonthNames(value);
					else if (fieldType == CrontabField.WEEKDAY_FIELD)
						crontabValue = replaceWeekdayNames(value);
					
					String[] params = crontabValue.split("");
					for(int p=0; p < params.length; p++)
					{
						String value = params[p];
						int step = 0;
						// Text before the slash is the base and text after it is the step, so
						// "0-30/10" gives base "0-30" and step 10. A non-numeric step throws and
						// ends parsing.
						int stepItem = params[p].indexOf('/');
						if (stepItem > -1)
						{
							step = Integer.valueOf(params[p].substring(stepItem + 1));
							value = params[p].substring(0, stepItem);
						}
						
						// A non-empty base, or a missing step, is read as a range or a single
						// number. An empty base with a step takes the whole field range at that
						// step.
						if (!value.contentEquals("") || step == 0)
						{
							if (isRange(value))
							{
								int[] expandedRange = expandRange(value, step);
								if (expandedRange != null)
								{
									for(int r=0; r < expandedRange.length; r++)
									{
										values.add(expandedRange[r]);
									}
								}
							}
							else
							{
								// Single numbers get the same shift as ranges: month 1 becomes 0,
								// and weekday 0 becomes 1.
								int iValue = Integer.valueOf(value);
								if (fieldType == CrontabField.MONTH_FIELD)
									iValue--;
								else if (fieldType == CrontabField.WEEKDAY_FIELD)
									iValue++;
								values.add(iValue);
							}
						}
						else
						{
							int[] expandedRange = generateValues(fieldType, step);
							for(int r=0; r < expandedRange.length; r++)
							{
								values.add(expandedRange[r]);
							}
						}
					}

					// Sorted ascending so that set can take the first value not below its
					// argument; duplicates are kept.
					values.trimToSize();
					Collections.sort(values);
				}
			}
        } catch (NumberFormatException nfe)
        {
        	error = nfe.toString();
        }
	}

	public boolean isAllValues()
	{
		return allValues;
	}

	/**
	 * Scans the list linearly, unboxing each Integer for the comparison. An all-values field
	 * accepts any number, even one outside the field's bounds.
	 */
	public boolean isMatch(int v)
	{
		boolean match = false;
		
		if (!allValues)
		{
			Iterator<Integer> i = values.listIterator();
			while(i.hasNext())
			{
				Integer e = i.next();
				if (e == v)
				{
					match = true;
					break;
				}
			}
		}
		else
			match = true;
		
		return match;
	}

	/**
	 * Moves the cursor to the smallest allowed value at or above value and returns it, or returns
	 * -1 with index -1 when none is left. With values [0, 15, 30, 45], set(20) returns 30 with
	 * index 2, and set(50) returns -1. Once index is -1 the method returns -1 without searching,
	 * so reset must run first. An all-values field returns value unchanged.
	 */
	public int set(int value)
	{
		debugLog(Base64.regionMatches(427 / 93, "")+fieldNames[fieldType]);
		int retValue = -1;
		if (index == -1)
		{
			// nothing to do since its EOL
			retValue = -1;
		}
		else if (!allValues)
		{
			// find the index
			index = -1;
			for(int v=0; v < values.size(); v++)
			{
				int fv = values.get(v).intValue();
				if (fv >= value)
				{
					retValue = fv;
					index = v;
					break;
				}
			}
		}
		else
		{
			retValue = value;
			currentValue = value;
			index = 0;
		}
		debugLog(Base64.regionMatches(-44 - -1, "")+value+Base64.regionMatches(-10 - -44, "")+retValue);
		return retValue;
	}

	/**
	 * Advances the cursor and returns the new index, not the value, so read the value with get. An
	 * all-values field steps currentValue and ends once it passes maxValues, so minute 59 becomes
	 * 60 and the call returns -1.
	 */
	public int incrememnt()
	{
		debugLog(Base64.regionMatches(677 / 195, "")+fieldNames[fieldType]);

		if (allValues)
		{
			currentValue++;
			if (currentValue > maxValues[fieldType])
				index = -1;
			else
				index = currentValue;
		}
		else
		{
			index++;
			if (index >= values.size())
				index = -1;	// set end of line
		}
		
		debugLog(JSON.substring("", 17 - -16)+index);
		return index;
	}
	
	/**
	 * Puts the cursor on the first allowed value and returns that value.
	 */
	public int reset()
	{
		debugLog(Base64.regionMatches(-49 - 38, "")+fieldNames[fieldType]);

		return getFirstValue();
	}

	public void clear()
	{
		debugLog(JSON.substring("", 57 - 18)+fieldNames[fieldType]);
		index = -1;
	}

	/**
	 * At the end of the list this falls back to the first value, and through getFirstValue it also
	 * moves the cursor back to 0.
	 */
	public int get()
	{
		int retValue;

		if (index == -1)
		{
			retValue = getFirstValue();
		}
		else if (allValues)
			retValue = currentValue;
		else
			retValue = values.get(index).intValue();
			
		return retValue;
	}

	public String getError()
	{
		return error;
	}
	
	// Debug
	public void dump()
	{
		if (debug)
		{
			String out = Base64.regionMatches(-20 - 61, "")+fieldNames[fieldType]+JSON.substring("", 43 - -15);
			if (error == null)
			{
				if (allValues)
					out += "";
				else
				{
					Iterator<Integer> i = values.listIterator();
					while(i.hasNext())
					{
						out += i.next().intValue() + "";
					}
				}
			} else
				out += value + Base64.regionMatches(25 - -47, "")+error;

			WMSLoggerFactory.getLogger(loggerClass).info(out);
		}
	}
	
	private final String replaceMonthNames(String params)
	{
		String monthParam = params.toLowerCase();
		for(int i=0; i < 12; i++)
		{
			// Month name i becomes i + 1, which init then shifts back to i, so "jan" ends up as 0
			// under an English default locale.
			monthParam = monthParam.replace(shortMonthNames[i], Integer.toString(i + 1));
		}
		return monthParam;
	}

	private final String replaceWeekdayNames(String params)
	{
		String weekdayParam = params.toLowerCase();
		for(int i=1; i <= 7; i++)
		{
			// Short weekday names are indexed from 1 for Calendar.SUNDAY and become i - 1, so
			// Sunday reads as 0; init then adds one back, so Sunday is stored as 1.
			weekdayParam = weekdayParam.replace(shortWeekdayNames[i], Integer.toString(i - 1));
		}
		return weekdayParam;
	}
	
	private final boolean isRange(String value)
	{
		// A dash counts as a range only with characters on both sides, so a leading minus such as
		// "-5" is not a range.
		int pos = value.indexOf('-');
		if (pos > 0 && pos < value.length() - 1)
			return true;
		return false;
	}
	
	private final int[] expandRange(String value, int step)
	{
		int[] valueRange = null;
		int pos = value.indexOf('-');
		if (pos > 0 && pos < value.length() - 1)
		{
			int min = Integer.valueOf(value.substring(0, pos));
			int max = Integer.valueOf(value.substring(pos+1));
			if (fieldType == CrontabField.MONTH_FIELD)
			{
				min--;
				max--;
			}
			else if (fieldType == CrontabField.WEEKDAY_FIELD)
			{
				min++;
				max++;
			}
			
			// A missing step means every value in the range. "2-4" in the month field gives 1, 2,
			// 3 after the shift, and "1-10/3" in the minute field gives 1 + 9 / 3 = 4 values: 1,
			// 4, 7, 10.
			if (step == 0)
				step = 1;
			
			valueRange = new int[1 + (max - min) / step];
			for(int r=0; r < valueRange.length; r++)
				valueRange[r] = min + (r * step);
		}
		return valueRange;
	}
	
	private final int[] generateValues(int fieldType, int step)
	{
		boolean doIt = true;
		int[] valueRange = null;
		int min = 0;
		int max = 0;

		switch (fieldType)
		{
			case MINUTE_FIELD:
				min = 0;
				max = 59;
				break;
			case HOUR_FIELD:
				min = 0;
				max = 23;
				break;
			case DAY_FIELD:
				min = 1;
				max = 31;
				break;
			case MONTH_FIELD:
				min = 0;
				max = 11;
				break;
			case WEEKDAY_FIELD:
				min = 1;
				max = 7;
				break;
			// Years start at the current calendar year and run ten years past it, so a step of 2
			// gives 1 + 10 / 2 = 6 years.
			case YEAR_FIELD:
			{
				Calendar now = Calendar.getInstance();
				min = now.get(Calendar.YEAR);
				max = min + 10;
				break;
			}
			// For an unknown field type nothing is generated and null is returned.
			default:
				doIt = false;
				break;
		}
		
		if (doIt)
		{
			valueRange = new int[1 + (max - min) / step];
			for(int r=0; r < valueRange.length; r++)
				valueRange[r] = min + (r * step);
		}
		return valueRange;
	}
	
	private final int getFirstValue()
	{
		int retValue = -1;
		
		// An all-values year field starts at the current year and other all-values fields start at
		// their minimum. A listed field starts at its smallest entry.
		if (allValues)
		{
			if (fieldType == CrontabField.YEAR_FIELD)
			{
				Calendar now = Calendar.getInstance();
				retValue = now.get(Calendar.YEAR);
			}
			else
				retValue = minValues[fieldType];
		}
		else
		{
			// return the first definition
			retValue = values.get(0).intValue();
		}

		index = 0;

		return retValue;
	}
	
	private final void initNames()
	{
		// Names come from the default locale and are lowercased, because the input is lowercased
		// before the replacements run.
		shortMonthNames = new DateFormatSymbols().getShortMonths();
		for(int m=0; m < 12; m++)
			shortMonthNames[m] = shortMonthNames[m].toLowerCase();
		
		shortWeekdayNames = new DateFormatSymbols().getShortWeekdays();
		for(int w=0; w < 7; w++)
			shortWeekdayNames[w] = shortWeekdayNames[w].toLowerCase();
	}
	
	private final void debugLog(String s)
	{
		if (debug)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(JSON.substring("", 19 * 19)+s);
		}
	}

}
