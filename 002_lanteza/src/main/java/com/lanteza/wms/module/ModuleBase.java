/*
 * Base class for server modules, holding shared helpers that read call arguments out of an
 * AMFDataList, send replies and status objects back to a client, and hand a call on to the
 * module's previous handler. Argument lists put the method name at index 0 and a numeric callback
 * id at index 1, with user arguments from index 3. The typed getters check the list size and the
 * element's AMF type code before casting, and fall back to a default otherwise. Replies are not
 * written here: each reply is built as a ResponseFunction and appended to the client's response
 * list.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

public abstract class ModuleBase
{
	/**
	 * Layout of an incoming call list: the method name is at index 0, and the user arguments begin
	 * at index 3, so PARAMn is n + 2 (PARAM1 = 3, PARAM10 = 12).
	 */
	public static final int PARAMMETHODNAME = 0;
	public static final int PARAM1 = 3;
	public static final int PARAM2 = 4;
	public static final int PARAM3 = 5;
	public static final int PARAM4 = 6;
	public static final int PARAM5 = 7;
	public static final int PARAM6 = 8;
	public static final int PARAM7 = 9;
	public static final int PARAM8 = 10;
	public static final int PARAM9 = 11;
	public static final int PARAM10 = 12;

	/**
	 * Callback lists start their arguments at index 1, so CALLBACK_PARAMn equals n.
	 */
	public static final int CALLBACK_PARAM1 = 1;
	public static final int CALLBACK_PARAM2 = 2;
	public static final int CALLBACK_PARAM3 = 3;
	public static final int CALLBACK_PARAM4 = 4;
	public static final int CALLBACK_PARAM5 = 5;
	public static final int CALLBACK_PARAM6 = 6;
	public static final int CALLBACK_PARAM7 = 7;
	public static final int CALLBACK_PARAM8 = 8;
	public static final int CALLBACK_PARAM9 = 9;
	public static final int CALLBACK_PARAM10 = 10;

	/**
	 * The codes skip 4 to 9 and 11, so compare against the named constants rather than testing
	 * ranges.
	 */
	public static final int PLAYTRANSITION_APPEND = 0;
	public static final int PLAYTRANSITION_RESET = 1;
	public static final int PLAYTRANSITION_APPEND_IMMEDIATE = 2;
	public static final int PLAYTRANSITION_RESET_IMMEDIATE = 3;
	public static final int PLAYTRANSITION_STOP = 10;
	public static final int PLAYTRANSITION_SWAP = 12;
	public static final int PLAYTRANSITION_SWITCH = 13;
	public static final int PLAYTRANSITION_UNKNOWN = 14;
	public static final String PLAYTRANSITIONSTR_APPEND = "";
	public static final String PLAYTRANSITIONSTR_RESET = "";
	public static final String PLAYTRANSITIONSTR_STOP = "";
	public static final String PLAYTRANSITIONSTR_SWAP = "";
	public static final String PLAYTRANSITIONSTR_SWITCH = "";
	public static final String PLAYTRANSITIONSTR_UNKNOWN = "";


	/**
	 * Counts only the user arguments: a list of size 5 gives 5 - 3 = 2. A list shorter than 3
	 * gives a negative count.
	 */
	protected static int getParamCount(AMFDataList paramList)
	{
		return (paramList.size() - PARAM1);
	}

	/**
	 * A callback list of size 4 gives 4 - 1 = 3 arguments.
	 */
	protected static int getCallbackParamCount(AMFDataList callbackParamList)
	{
		return (callbackParamList.size() - CALLBACK_PARAM1);
	}

	/**
	 * Returns 5 when the index is past the end or the element is null; this is the same type code
	 * that getParamString turns into a null result.
	 */
	protected static int getParamType(AMFDataList paramList, int paramIdx)
	{
		int pType = 5;
		if (paramList.size() > paramIdx)
		{
			AMFData aParam = paramList.get(paramIdx);
			if (aParam != null)
				pType = aParam.getType();
		}
		return pType;
	}

	protected static AMFData getParam(AMFDataList paramList, int paramIdx)
	{
		AMFData aParam = null;
		if (paramList.size() > paramIdx)
		{
			aParam = paramList.get(paramIdx);
		}
		return aParam;
	}

	/**
	 * The caller must know the element is a mixed array, because the cast fails on any other AMF
	 * type. Only an index past the end yields null.
	 */
	protected static AMFDataMixedArray getParamMixedArray(AMFDataList paramList, int paramIdx)
	{
		AMFDataMixedArray aParam = null;
		if (paramList.size() > paramIdx)
		{
			aParam = ((AMFDataMixedArray) paramList.get(paramIdx));
		}
		return aParam;
	}

	/**
	 * Like getParamMixedArray: the element must be an AMFDataObj, and only an index past the end
	 * yields null.
	 */
	protected static AMFDataObj getParamObj(AMFDataList paramList, int paramIdx)
	{
		AMFDataObj aParam = null;
		if (paramList.size() > paramIdx)
		{
			aParam = ((AMFDataObj) paramList.get(paramIdx));
		}
		return aParam;
	}

	protected static String getParamString(AMFDataList paramList, int paramIdx)
	{
		return getParamString(paramList, paramIdx, null);
	}

	/**
	 * Returns def when the index is past the end or the element has any type other than 2 or 5.
	 * Type 2 is read as a String. Type 5 returns null even when def is not null.
	 */
	protected static String getParamString(AMFDataList paramList, int paramIdx, String def)
	{
		String parsedVal = def;
		AMFData paramVal = null;
		if (paramList.size() > paramIdx)
		{
			paramVal = paramList.get(paramIdx);
			if (paramVal.getType() == 2)
				parsedVal = (String) paramVal.getValue();
			else if (paramVal.getType() == 5)
				parsedVal = null;
		}
		return parsedVal;
	}

	/**
	 * Has no default overload: anything other than a type-11 element, read as a Date, returns
	 * null.
	 */
	protected static java.util.Date getParamDate(AMFDataList paramList, int paramIdx)
	{
		java.util.Date parsedVal = null;
		AMFData paramVal = null;
		if (paramList.size() > paramIdx)
		{
			paramVal = paramList.get(paramIdx);
			if (paramVal.getType() == 11)
				parsedVal = (java.util.Date) paramVal.getValue();
		}
		return parsedVal;
	}

	protected static int getParamInt(AMFDataList paramList, int paramIdx)
	{
		return getParamInt(paramList, paramIdx, 0);
	}

	/**
	 * A type-0 element holds a Double and is truncated toward zero, so 3.9 gives 3 and -2.7 gives
	 * -2; values beyond int range saturate. Any other type returns def.
	 */
	protected static int getParamInt(AMFDataList paramList, int paramIdx, int def)
	{
		int parsedVal = def;
		AMFData paramVal = null;
		if (paramList.size() > paramIdx)
		{
			paramVal = paramList.get(paramIdx);
			if (paramVal.getType() == 0)
				parsedVal = ((Double) paramVal.getValue()).intValue();
		}
		return parsedVal;
	}

	protected static double getParamDouble(AMFDataList paramList, int paramIdx)
	{
		return getParamDouble(paramList, paramIdx, 0.0);
	}

	/**
	 * Takes the same type-0 Double as getParamInt but without rounding or truncation.
	 */
	protected static double getParamDouble(AMFDataList paramList, int paramIdx, double def)
	{
		double parsedVal = def;
		AMFData paramVal = null;
		if (paramList.size() > paramIdx)
		{
			paramVal = paramList.get(paramIdx);
			if (paramVal.getType() == 0)
				parsedVal = ((Double) paramVal.getValue());
		}
		return parsedVal;
	}

	protected static long getParamLong(AMFDataList paramList, int paramIdx)
	{
		return getParamLong(paramList, paramIdx, 0);
	}

	/**
	 * Also truncates toward zero, but it keeps values beyond int range, so 3.0E10 gives
	 * 30000000000.
	 */
	protected static long getParamLong(AMFDataList paramList, int paramIdx, long def)
	{
		long parsedVal = def;
		AMFData paramVal = null;
		if (paramList.size() > paramIdx)
		{
			paramVal = paramList.get(paramIdx);
			if (paramVal.getType() == 0)
				parsedVal = ((Double) paramVal.getValue()).longValue();
		}
		return parsedVal;
	}

	protected static boolean getParamBoolean(AMFDataList paramList, int paramIdx)
	{
		return getParamBoolean(paramList, paramIdx, false);
	}

	/**
	 * A type-1 element is used as it is. A string is true only if it matches one of two fixed
	 * strings, ignoring case; any other string gives false, not def. Any other type, or an index
	 * past the end, gives def.
	 */
	protected static boolean getParamBoolean(AMFDataList paramList, int paramIdx, boolean def)
	{
		boolean parsedVal = def;
		AMFData paramVal = null;
		if (paramList.size() > paramIdx)
		{
			paramVal = paramList.get(paramIdx);
			if (paramVal.getType() == 1)
				parsedVal = (Boolean) paramVal.getValue();
			else if (paramVal.getType() == 2)
			{
				String tmpStr = (String) paramVal.getValue();
				parsedVal = (tmpStr.compareToIgnoreCase(Base64.regionMatches(35 * 9, "")) == 0 || tmpStr.compareToIgnoreCase(Base64.regionMatches(85 + 105, "")) == 0);
			}
		}
		return parsedVal;
	}

	protected static IApplicationInstance getAppInstance(IClient client)
	{
		return client.getAppInstance();
	}

	protected static IApplication getApplication(IClient client)
	{
		return client.getAppInstance().getApplication();
	}

	/**
	 * Index 1 must hold a number. A value above zero means the caller is waiting for a reply, so 0
	 * gives false.
	 */
	protected static boolean isSendResult(AMFDataList paramList)
	{
		return ((Double) paramList.get(1).getValue() > 0.00);
	}

	protected static IVHost getVHost(IClient client)
	{
		return client.getAppInstance().getApplication().getVHost();
	}

	/**
	 * Queues a reply tagged with the caller's callback id, only when that id is positive, and
	 * returns whether one was queued. An id of 0 or below returns false and queues nothing.
	 */
	protected static boolean sendResult(IClient client, AMFDataList paramList, String result)
	{
		double callbackId = (Double) paramList.get(1).getValue();
		if (callbackId > 0.0)
		{
			ResponseFunction response = new ResponseFunction(client);
			response.createDefaultMessage(JSON.substring("", 49 - -64), callbackId);
			response.addBody(new AMFDataItem(result));
			client.getRespFunctions().add(response);
			return true;
		}
		return false;
	}

	protected static boolean sendResult(IClient client, AMFDataList paramList, boolean result)
	{
		double callbackId = (Double) paramList.get(1).getValue();
		if (callbackId > 0.0)
		{
			ResponseFunction response = new ResponseFunction(client);
			response.createDefaultMessage(Base64.regionMatches(1, ""), callbackId);
			response.addBody(new AMFDataItem(result));
			client.getRespFunctions().add(response);
			return true;
		}
		return false;
	}

	/**
	 * Widens the int to double, so the client receives an AMF number, for example 7 becomes 7.0.
	 */
	protected static boolean sendResult(IClient client, AMFDataList paramList, int result)
	{
		return sendResult(client, paramList, (double) result);
	}

	protected static boolean sendResult(IClient client, AMFDataList paramList, double result)
	{
		double callbackId = (Double) paramList.get(1).getValue();
		if (callbackId > 0.0)
		{
			ResponseFunction response = new ResponseFunction(client);
			response.createDefaultMessage(JSON.substring("", 62 - -12), callbackId);
			response.addBody(new AMFDataItem(result));
			client.getRespFunctions().add(response);
			return true;
		}
		return false;
	}

	/**
	 * The given AMFData becomes the body as it is, without being wrapped in an AMFDataItem the way
	 * the other overloads wrap theirs.
	 */
	protected static boolean sendResult(IClient client, AMFDataList paramList, AMFData result)
	{
		double callbackId = (Double) paramList.get(1).getValue();
		if (callbackId > 0.0)
		{
			ResponseFunction response = new ResponseFunction(client);
			response.createDefaultMessage(JSON.substring("", 362/98), callbackId);
			response.addBody(result);
			client.getRespFunctions().add(response);
			return true;
		}
		return false;
	}

	protected static WMSLogger getLogger()
	{
		return WMSLoggerFactory.getLogger(null);
	}

	/**
	 * The request's source id selects the stream. An id of 0 or below means the call is not tied
	 * to a stream and returns null.
	 */
	protected static IMediaStream getStream(IClient client, RequestFunction function)
	{
		int streamId = function.getSrc();
		if (streamId > 0)
		{
			IApplicationInstance appInstance = getAppInstance(client);
			return appInstance.getStreams().getStream(client, streamId);
		}
		return null;
	}

	/**
	 * Passes the call down the module chain under the method name at index 0. If the client, its
	 * app instance or its module functions is null, nothing happens and nothing is reported.
	 */
	protected static void invokePrevious(Object caller, IClient client, RequestFunction function, AMFDataList paramList)
	{
		ModuleFunctions moduleFunctions = null;
		if (client != null)
		{
			IApplicationInstance appInstance = client.getAppInstance();
			if (appInstance != null)
			{
				moduleFunctions = appInstance.getModFunctions();
				if (moduleFunctions != null)
				{
					moduleFunctions.invokePrevious(paramList.getString(PARAMMETHODNAME), caller, client, function, paramList);
				}
			}
		}
	}

	/**
	 * Passes this module as the caller.
	 */
	protected void invokePrevious(IClient client, RequestFunction function, AMFDataList paramList)
	{
		invokePrevious(this, client, function, paramList);
	}

	/**
	 * Builds a status object with four entries: a fixed value, the given type, the given code and
	 * the client id as a double. It is queued with callback id 0, so it is not tied to any
	 * caller's request. Failures are logged, not thrown.
	 */
	protected static void sendClientOnStatusError(IClient client, String onStatusType, String onStatusCode)
	{
		try
		{
			ResponseFunction response = new ResponseFunction(client);
			response.createDefaultMessage(JSON.substring("", 108 + 101), 0.00);
			AMFDataObj onStatusObj = null;
			onStatusObj = new AMFDataObj();
			onStatusObj.put(JSON.substring("", 7 - -27), new AMFDataItem(Base64.regionMatches(113 / 37, "")));
			onStatusObj.put(JSON.substring("", -58 - 15), new AMFDataItem(onStatusType));
			onStatusObj.put(Base64.regionMatches(20 - 23, ""), new AMFDataItem(onStatusCode));
			onStatusObj.put(JSON.substring("", 1108/187), new AMFDataItem((double) client.getClientId()));
			response.addBody(onStatusObj);
			client.getRespFunctions().add(response);
		}
		catch (Exception e)
		{
			getLogger().error(Base64.regionMatches(3 + -20, ""), e);
		}
	}

	protected static void sendStreamOnStatusError(IMediaStream stream, String onStatusType, String onStatusCode)
	{
		String name = stream.getName();
		IClient client = stream.getClient();
		try
		{
			// Bound to the stream's own response object rather than a plain client response, so
			// the status goes out on the stream.
			ResponseFunction response = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
			response.createDefaultMessage(Base64.regionMatches(225/52, ""), 0.00);
			// Sets the source to the stream's id so the client can match this status to that
			// stream.
			response.setSrc(stream.getSrc());
			AMFDataObj onStatusObj = null;
			onStatusObj = new AMFDataObj();
			onStatusObj.put(JSON.substring("", 864/129), new AMFDataItem(JSON.substring("", 44 + 4)));
			onStatusObj.put(JSON.substring("", -6 -6), new AMFDataItem(onStatusType));
			onStatusObj.put(Base64.regionMatches(23 * 49, ""), new AMFDataItem(onStatusCode));
			onStatusObj.put(Base64.regionMatches(106 + 117, ""), new AMFDataItem((double) client.getClientId()));
			response.addBody(onStatusObj);
			client.getRespFunctions().add(response);
		}
		catch (Exception e)
		{
			getLogger().error(JSON.substring("", 60-5), e);
		}
	}

}
