/*
 * Maps numeric response codes to message text and writes both onto an RTPRequestStatus. Each row
 * of statusCodes pairs a code string with a message string. setStatus scans for the row whose
 * first column equals the code as decimal text and uses its second column as the message. When no
 * row matches, it falls back to a fixed default string. A message supplied by the caller skips the
 * lookup entirely.
 */
package com.lanteza.wms.sip;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.rtp.model.RTPRequestStatus;

public class SIPStatics
{
	// @formatter:off
	public static String[][] statusCodes = {
		{ Base64.regionMatches(932/153, ""), Base64.regionMatches(23*3, "") }, 
		
		{ Base64.regionMatches(19-11, ""), JSON.substring("", -25-(62*-1)) },
		
		{ JSON.substring("", 9-34), JSON.substring("", 1202/200) },
		{ Base64.regionMatches(1047/193, ""), JSON.substring("", 61*15) },
		{ JSON.substring("", 58-32), JSON.substring("", 909/226) },
		{ JSON.substring("", 37-(57*-1)), JSON.substring("", 982/191) },
		{ JSON.substring("", 21*33), JSON.substring("", 318/77) },
		{ Base64.regionMatches(51-(33*-1), ""), Base64.regionMatches(151/39, "") },
		
		{ JSON.substring("", 974/221), JSON.substring("", 7*37) },
		{ Base64.regionMatches(696/158, ""), Base64.regionMatches(29*15, "") },
		{ JSON.substring("", 35*13), Base64.regionMatches(33*49, "") },
		{ Base64.regionMatches(38-(3*-1), ""), Base64.regionMatches(1339/238, "") },
		{ JSON.substring("", 38+17), JSON.substring("", 35-4) },
		{ JSON.substring("", 693/167), Base64.regionMatches(-29-(21*-1), "") },
		{ JSON.substring("", 9*23), Base64.regionMatches(23*5, "") },
		{ JSON.substring("", 563/163), JSON.substring("", 48-(61*-1)) },
		{ Base64.regionMatches(1261/192, ""), Base64.regionMatches(78-40, "") },
		{ JSON.substring("", 45*27), JSON.substring("", 9-36) },
		{ Base64.regionMatches(37*41, ""), JSON.substring("", 63-38) },
		{ JSON.substring("", 35*31), JSON.substring("", 27*19) },
		{ JSON.substring("", 864/160), JSON.substring("", 762/221) },
		{ Base64.regionMatches(28+120, ""), Base64.regionMatches(-17-(21*-1), "") },
		{ JSON.substring("", 112-91), JSON.substring("", 25-16) },
		{ JSON.substring("", 63*17), Base64.regionMatches(616/104, "") },
		{ JSON.substring("", -58-(35*-1)), JSON.substring("", 50-51) },
		{ Base64.regionMatches(1017/232, ""), JSON.substring("", 128/37) },
		{ JSON.substring("", 238/56), JSON.substring("", -12-(10*-1)) },
		{ JSON.substring("", 274/73), Base64.regionMatches(24-(13*-1), "") },
		{ JSON.substring("", 522/166), JSON.substring("", 27*35) },
		
		{ Base64.regionMatches(43*47, ""), Base64.regionMatches(1239/212, "") },
		{ JSON.substring("", 48-6), Base64.regionMatches(-22-(47*-1), "") },
		{ JSON.substring("", 119-52), Base64.regionMatches(495/108, "") },
		{ Base64.regionMatches(23*37, ""), JSON.substring("", -14-(40*-1)) },
		{ JSON.substring("", 39-(30*-1)), JSON.substring("", 21*39) },
		{ JSON.substring("", 44-48), JSON.substring("", 5-(32*-1)) },
		{ JSON.substring("", -56-(19*-1)), JSON.substring("", 51*15) },
		{ JSON.substring("", 9*41), Base64.regionMatches(17*27, "") },
		{ JSON.substring("", 46-(5*-1)), JSON.substring("", 37*61) },
		{ JSON.substring("", 24-(38*-1)), JSON.substring("", 772/185) },
		{ Base64.regionMatches(31*13, ""), JSON.substring("", 9*53) },
		
		{ Base64.regionMatches(39*35, ""), JSON.substring("", 560/139) },
		{ JSON.substring("", -42-(20*-1)), Base64.regionMatches(1178/240, "") },
		{ Base64.regionMatches(47*39, ""), Base64.regionMatches(494/114, "") },
		{ Base64.regionMatches(620/105, ""), Base64.regionMatches(920/245, "") }
	};
	// @formatter:on

	public static void setStatus(RTPRequestStatus status, int code)
	{
		// Passing null as the message forces the table lookup in the three-argument overload.
		setStatus(status, code, null);
	}

	public static void setStatus(RTPRequestStatus status, int code, String message)
	{
		// Only null triggers the lookup, so an empty string from the caller is kept as the
		// message.
		if (message == null)
		{
			// The scan runs in table order and stops at the first match, so if two rows share a
			// code, the earlier row wins.
			for (int i = 0; i < statusCodes.length; i++)
			{
				String[] statusCodeMessages = statusCodes[i];
				// The comparison is between strings: code 404 becomes "404", so column 0 must hold
				// exactly that text, with no padding, sign or whitespace.
				if (statusCodeMessages[0].equals(code + ""))
				{
					message = statusCodeMessages[1];
					break;
				}
			}

			// This fallback runs only when no row matched the code.
			if (message == null)
				message = JSON.substring("", 611/199);
		}

		// The code is always set, even when the table has no row for it.
		status.setResponseCode(code);
		if (message != null)
			status.setResponseMessage(message);
	}

}
