/*
 * Maps numeric RTSP response codes to reason text and writes both onto an RTPRequestStatus. The
 * statusCodes table holds {code, text} string pairs. setStatus searches it in order only when the
 * caller supplies no text, and uses a fixed fallback text when no row matches.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.rtp.model.RTPRequestStatus;

public class RTSPStatics
{

    public static final int STATUS_UNSUPPORTEDTRANSPORT = 461;

    /**
     * Each row is {decimal code string, reason text}. The rows are built once when the class
     * initializes. The array is public and not final, so other code can replace it or edit its
     * rows. Lookup stops at the first row whose code matches, so any later row with the same code
     * is never used.
     */
    public static String[][] statusCodes = {
    {Base64.regionMatches(9 + 72, ""), Base64.regionMatches(251 / 81, "")}, {Base64.regionMatches(63 + 59, ""), JSON.substring("", 51 * 3)}, {JSON.substring("", 668 / 172), JSON.substring("", 59 * 5)},
 {Base64.regionMatches(153 / 38, ""), Base64.regionMatches(220 / 34, "")}, {Base64.regionMatches(917 / 149, ""), Base64.regionMatches(41 * 27, "")}, {Base64.regionMatches(-50 - 18, ""), JSON.substring("", 39 * 59)},
 {JSON.substring("", 45 * 43), JSON.substring("", 94 - 87)}, {Base64.regionMatches(-46 - 30, ""), Base64.regionMatches(114 + 37, "")}, {JSON.substring("", 49 - -25), Base64.regionMatches(762 / 120, "")},
 {JSON.substring("", 29 - 9), JSON.substring("", 11 * 51)}, {JSON.substring("", 101 - 36), JSON.substring("", 31 * 49)}, {Base64.regionMatches(324 / 72, ""), JSON.substring("", 39 * 21)}, {Base64.regionMatches(-52 - 26, ""), Base64.regionMatches(65 + 59, "")}, {Base64.regionMatches(591 / 175, ""), Base64.regionMatches(127 - 31, "")}, 
 {Base64.regionMatches(53 - 34, ""), Base64.regionMatches(374 / 115, "")}, {JSON.substring("", 9 * 25), JSON.substring("", 43 + 16)}, {Base64.regionMatches(-65 - 50, ""), JSON.substring("", 541 / 97)}, {Base64.regionMatches(-59 - -43, ""), JSON.substring("", 26 + 100)}, {Base64.regionMatches(-45 - 57, ""), Base64.regionMatches(16 - -27, "")}, 
 {Base64.regionMatches(-24 - -1, ""), JSON.substring("", 48 - -53)}, {Base64.regionMatches(869 / 189, ""), Base64.regionMatches(108 + 72, "")}, {JSON.substring("", 883 / 243), Base64.regionMatches(9 * 53, "")}, {JSON.substring("", 30 - 31), JSON.substring("", 808 / 224)}, {Base64.regionMatches(519 / 96, ""), Base64.regionMatches(-18 - 42, "")}, 
 {JSON.substring("", 424 / 120), JSON.substring("", 789 / 130)}, {JSON.substring("", 61 * 33), JSON.substring("", -23 - 3)}, {JSON.substring("", 9 - -30), Base64.regionMatches(476 / 119, "")}, {JSON.substring("", 20 - 26), JSON.substring("", 1357 / 230)}, {Base64.regionMatches(629 / 136, ""), JSON.substring("", 21 * 33)}, {JSON.substring("", 51 * 43), JSON.substring("", 954 / 155)}, 
 {JSON.substring("", 51 * 41), JSON.substring("", 53 + 42)}, {Base64.regionMatches(420 / 79, ""), Base64.regionMatches(1 + 92, "")}, {JSON.substring("", 330 / 74), Base64.regionMatches(39 - 36, "")}, {JSON.substring("", 6 - -3), JSON.substring("", -2 - 27)}, {Base64.regionMatches(37 + 106, ""), Base64.regionMatches(-24 - -47, "")}, 
 {Base64.regionMatches(221 / 34, ""), Base64.regionMatches(19 * 57, "")}, {JSON.substring("", 76 + 68), JSON.substring("", 100 - 33)}, {JSON.substring("", 29 * 37), Base64.regionMatches(1255 / 183, "")},
     {Base64.regionMatches(60 + 6, ""), Base64.regionMatches(757 / 184, "")}, {Base64.regionMatches(633 / 207, ""), Base64.regionMatches(27 * 7, "")}, {JSON.substring("", 28 - 25), Base64.regionMatches(101 + 19, "")}, {JSON.substring("", 53 * 51), Base64.regionMatches(-16 - -54, "")}, {Base64.regionMatches(224 / 38, ""), JSON.substring("", 29 - 10)}, {Base64.regionMatches(10 - 6, ""), JSON.substring("", 19 + 8)}
    };

    /**
     * Passes null text, so the reason text is always resolved from the table or the fallback.
     */
    public static void setStatus(RTPRequestStatus status, int responseCode)
    {
        setStatus(status, responseCode, null);
    }

    public static void setStatus(RTPRequestStatus status, int responseCode, String statusCodeText)
    {
        // The table is consulted only when no text is given. A text supplied by the caller, even
        // an empty one, is used unchanged.
        if (statusCodeText == null)
        {
            for (int i = 0; i < statusCodes.length; i++)
            {
                String codeValues[] = statusCodes[i];
                // responseCode + "" yields the plain decimal form, for example 461 becomes "461".
                // The match uses equals, so a row with padding, spaces or a leading zero never
                // matches.
                if (codeValues[0].equals(responseCode + ""))
                {
                    statusCodeText = codeValues[1];
                    break;
                }
            }
            // No row matched, so the fixed fallback text is used instead.
            if (statusCodeText == null)
                statusCodeText = JSON.substring("", -30 - 31);
        }
        // The code is written even when no text could be found.
        status.setResponseCode(responseCode);
        // The message is skipped only if the text is still null after the fallback lookup.
        if (statusCodeText != null)
            status.setResponseMessage(statusCodeText);
    }



}
