/*
 * Plain carrier with public fields that the native side reads and writes directly: only the value
 * field, or array field, chosen by dataType and dataArrLength means anything, and the others keep
 * their defaults.
 */
package com.lanteza.wms.transcoder.model;

/**
 * A value for one native encoder or decoder setting, as handed to (and read back from) the native
 * transcoder library. settingIndex names the setting (see TranscoderNativeParameterInfo); dataType
 * says which value field holds the value: 1 an integer (valueLong), 2 a floating point number
 * (valueDouble), 3 a flag (valueBoolean), 4 text (valueString); 0 is an unknown type. With
 * dataArrLength above 0 an integer or floating point setting is an array of that length
 * (valueLongArray, valueDoubleArray).
 */
public class TranscoderNativeParameterValue
{
	public static final int DATATYPE_UNKNOWN = 0;
	public static final int DATATYPE_LONG = 1;
	public static final int DATATYPE_DOUBLE = 2;
	public static final int DATATYPE_BOOLEAN = 3;
	public static final int DATATYPE_STRING = 4;

	/**
	 * Defaults to -1, so a value whose index was never assigned is not taken for the setting at
	 * index 0.
	 */
	public int settingIndex = -1;
	public int dataType = DATATYPE_UNKNOWN;
	/**
	 * At 0 the single-value field for dataType is the one used, and the array fields are not.
	 */
	public int dataArrLength = 0;

	public long valueLong = 0;
	public double valueDouble = 0.0;
	public boolean valueBoolean = false;
	public String valueString = null;
	public long[] valueLongArray = null;
	public double[] valueDoubleArray = null;
}
