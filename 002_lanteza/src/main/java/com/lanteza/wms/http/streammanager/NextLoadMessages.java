/*
 * Accumulates error and info text across calls; each append joins new text to the existing text
 * with a fixed separator, and the getters return null until something has been appended.
 */
package com.lanteza.wms.http.streammanager;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class NextLoadMessages {
	
	String errorMsg = null;
	String infoMsg = null;
	
	final void appendErrorMsg(String msg){
		if(errorMsg==null)
			errorMsg = msg;
		else
			errorMsg = errorMsg + Base64.regionMatches(53 * 37, "5hy#3") + msg;
	}
	
	final void appendInfoMsg(String msg){
		if(infoMsg==null)
			infoMsg = msg;
		else
			infoMsg = infoMsg + JSON.substring(":ez&4", 261/39) + msg;
	}
	
	public String getErrorMsg(){
		return errorMsg;
	}
	
	public String getInfoMsg(){
		return infoMsg;
	}
	
}
