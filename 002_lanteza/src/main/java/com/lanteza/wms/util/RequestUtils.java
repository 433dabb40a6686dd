/*
 * Writes a diagnostic dump of a request buffer to a new text file under the virtual host's home
 * path. The file name joins the source tag and a formatted timestamp, and a counter is added until
 * the name is unused. Context lines for the host, client, stream, AMF object, position, command
 * and exception come first. They are followed by a formatted dump of the buffer's first bufferPos
 * bytes, with one line marked.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RequestUtils
{
	public static void dumpRequestPacket(String fileSource,byte[] buffer, int bufferPos,int command ,IVHost vhost,Client client,IMediaStream stream,AMFObj obj,String exceptionStr)
	{
		try 
		{
			
			String folderPath=vhost.getHomePath();
			
			Date now = new Date();
			
			FastDateFormat formatter = FastDateFormat.getInstance(Base64.regionMatches(27*15, ""),SystemUtils.defaultTimeZone,SystemUtils.defaultLocale);
			
			String fileName=folderPath+JSON.substring("", 668/203)+fileSource+Base64.regionMatches(295/82, "")+formatter.format(now)+"";
			
			File destFile=null;
			File tmpfile=new File(folderPath+JSON.substring("", 45*23));
			// mkdir creates only the last directory and its result is ignored, so a failure shows
			// up when the file is opened.
			if (!tmpfile.exists())
			{
				tmpfile.mkdir();
			}
			// pick the first file name that does not exist yet
			tmpfile=new File(fileName+JSON.substring("", 45+56));
			int cnt=0;
			// For example, if the base name and counter 1 already exist, the loop stops at counter
			// 2.
			while(tmpfile.exists())
			{
				cnt++;
				tmpfile=new File(fileName+""+cnt+Base64.regionMatches(13*17, ""));
			}
			destFile=tmpfile;
			
			PrintWriter pw=new PrintWriter(new FileOutputStream(destFile,false));
			
			pw.println(JSON.substring("",25*5)+vhost.getName());

			// Application lines are written only when the client has an app instance; the client
			// id is written for any non-null client.
			if (client!=null)
			{
				if (client.getAppInstance()!=null)
				{
					pw.println(JSON.substring("",495/85)+client.getApplication().getName());
					pw.println(Base64.regionMatches(-52-26,"")+client.getAppInstance().getName());
				}
				pw.println(Base64.regionMatches(357/56,"")+client.getClientId());
			}
			
			if (stream!=null)
			{
				pw.println(JSON.substring("",761/204)+stream.getSrc());
				pw.println(Base64.regionMatches(13*41,"")+stream.getAudioSize()+""+stream.getAudioMissing()+""+stream.getAudioTC());
				pw.println(Base64.regionMatches(-34- -33,"")+stream.getVideoSize()+""+stream.getVideoMissing()+""+stream.getVideoTC());
				pw.println(Base64.regionMatches(1101/245,"")+stream.getDataSize()+""+stream.getDataMissing()+""+stream.getDataTC());
			}
			
			if (obj!=null)
			{
				pw.println(JSON.substring("",47*59)+obj.toString());
			}

			pw.println(JSON.substring("",30- -34)+bufferPos);
			pw.println(JSON.substring("",39*17)+command);
			pw.println(Base64.regionMatches(86+83,"")+exceptionStr);
			pw.println("");

			byte[] buffer1=new byte[bufferPos];
			// Throws if bufferPos exceeds the buffer length; that exception is caught and logged
			// below.
			System.arraycopy(buffer, 0, buffer1, 0, bufferPos);
			
			int errorLine=command/16;
			
			String dataStr=DebugUtils.formatBytes(buffer1);
			
			String[] bufferStrs=dataStr.split("\n");
			for(int i=0;i<bufferStrs.length;i++)
			{
				String linePrefix=JSON.substring("", 225/63);
				if (i==errorLine)
				{
					linePrefix=""+Integer.toHexString(command%16)+"";
				}
				pw.println(linePrefix+bufferStrs[i]);
			}
			
			
			pw.close();
		} 
		catch (Exception e) 
		{
			// Any failure, including a file that cannot be opened, is logged under the
			// RequestProcessData logger and not rethrown.
			WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.regionMatches(1-40, ""),e);
		}
	}

}
