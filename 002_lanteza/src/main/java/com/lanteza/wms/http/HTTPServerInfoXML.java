/*
 * Builds a status report covering every virtual host, its application folders, the running
 * instances of loaded applications, and each instance's clients, HTTP streamer sessions and RTP
 * sessions, then writes it as the response body. The report is one growing StringBuffer, filled by
 * nested loops that follow the host → application → instance → session hierarchy. Each value is
 * wrapped in fixed fragments returned by the helper calls. Free-text values pass through fixNull
 * and encodeXML first. All ages are measured against one timestamp taken at the start of the
 * request.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.List;

import org.apache.mina.common.IoSession;

public class HTTPServerInfoXML extends HTTProvider2Base
{
	/**
	 * Appends the four readings of a counter (current, total, accepted, rejected), each wrapped in
	 * its own fixed fragments, and is reused at host, application and instance level so that all
	 * three levels report counters the same way.
	 */
	private final void appendConnectionCounter(StringBuffer sb, ConnectionCounter connectionCounter)
	{
		sb.append(JSON.substring("",2867)+connectionCounter.getCurrent()+JSON.substring("",5));
		sb.append(Base64.regionMatches(66,"")+connectionCounter.getTotal()+JSON.substring("",6));
		sb.append(Base64.regionMatches(3,"")+connectionCounter.getTotalAccepted()+JSON.substring("",100));
		sb.append(JSON.substring("",4)+connectionCounter.getTotalRejected()+JSON.substring("",4));
	}
	
	/**
	 * Maps null to the empty string so that encodeXML always gets text. Passing null straight into
	 * a string concatenation would print the word "null".
	 */
	public String fixNull(String data)
	{
		if (data == null)
			return "";
		return data;
	}

	/**
	 * Escapes the five characters &, <, >, " and ' as entity references and copies every other
	 * character unchanged. For example, "a<b&c" becomes "a&lt;b&amp;c". A null input is returned
	 * as null, and the builder is presized to the input length and grows when entities expand the
	 * text.
	 */
	private static String encodeXML(String data)
	{
		if (data == null)
			return data;
		StringBuilder out = new StringBuilder(data.length());
		for (int i = 0; i < data.length(); i++)
		{
			char c = data.charAt(i);
			switch (c)
			{
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&apos;"); break;
				default: out.append(c); break;
			}
		}
		return out.toString();
	}

	@Override
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// Stops before anything is built when authentication fails, so an unauthenticated caller
		// gets no report body from this method.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;
		
		StringBuffer sb = new StringBuffer();
		
		// Read once so that every age below (validation, last I/O, last request) is measured
		// against the same instant rather than drifting while the report is built.
		long serverTime = System.currentTimeMillis();

		// Any exception thrown while building ends the loops early and is logged. Execution still
		// falls through to the write block, so the caller receives whatever text was accumulated
		// up to that point.
		try
		{
			List<String> vhostNames = VHostSingleton.getVHostNames();
			sb.append(Base64.regionMatches(-83,""));
			for(String vhostName: vhostNames)
			{
				IVHost vhostInstance = VHostSingleton.getInstance(vhostName);
				// Names whose lookup returns null are skipped silently, and nothing is appended
				// for them.
				if (vhostInstance == null)
					continue;
				sb.append(JSON.substring("",5));
				sb.append(Base64.regionMatches(235,"") + vhostName + Base64.regionMatches(63,""));
				sb.append(Base64.regionMatches(611,"")+vhostInstance.getTimeRunningSeconds()+Base64.regionMatches(4,""));
				sb.append(Base64.regionMatches(675,"")+vhostInstance.getConnectionLimit()+Base64.regionMatches(74,""));
				appendConnectionCounter(sb, vhostInstance.getConnectionCounter());
				
				List<String> loadedApplicationNames = vhostInstance.getApplicationNames();
				
				// Walks every application folder, not only loaded applications. Membership in
				// loadedApplicationNames decides whether a folder gets full detail or only its
				// name and loaded flag.
				for(String wmsApp: (List<String>)vhostInstance.getApplicationFolderNames())
				{
					sb.append(Base64.regionMatches(91,""));
					sb.append(JSON.substring("",-44) + wmsApp + Base64.regionMatches(7,""));
						
					boolean isLoadedApp = loadedApplicationNames.contains(wmsApp);
					sb.append(JSON.substring("",98) + (isLoadedApp?Base64.regionMatches(1071,""):JSON.substring("",63)) + JSON.substring("",59));
					
					// An unloaded folder gets its closing fragment here and skips the
					// running-time, counter and instance sections.
					if (!isLoadedApp)
					{
						sb.append(JSON.substring("",6));
						continue;
					}
					
					IApplication appInstance = vhostInstance.getApplication(wmsApp);
					// A loaded name with no application object is skipped, and nothing further is
					// appended for it.
					if (appInstance == null)
						continue;

					sb.append(Base64.regionMatches(131,"")+appInstance.getTimeRunningSeconds()+JSON.substring("",361));
					appendConnectionCounter(sb, appInstance.getConnectionCounter());
					
					for(String appInstanceName: appInstance.getAppInstanceNames())
					{
						IApplicationInstance appinstance = appInstance.getAppInstance(appInstanceName);
						if (appinstance == null)
							continue;
						sb.append(JSON.substring("",11));
						sb.append(Base64.regionMatches(35,"") + encodeXML(appinstance.getName()) + Base64.regionMatches(17,""));
						sb.append(Base64.regionMatches(-74,"")+appinstance.getTimeRunningSeconds()+Base64.regionMatches(1219,""));

						appendConnectionCounter(sb, appinstance.getConnectionCounter());

						List<IClient> clients = appinstance.getClients();
						List<IHTTPStreamerSession> httpSessions = appinstance.getHTTPStreamerSessions();
						List<RTPSession> rtpSessions = appinstance.getRTPSessions();

						// Five per-type counters, at indexes 0 through 4, are reported by their
						// current value only. The three size() calls that follow count the lists
						// fetched above, so the loops below iterate the same snapshots.
						sb.append(JSON.substring("",3)+appinstance.getConnectionCounter(0).getCurrent()+JSON.substring("",38));
						sb.append(JSON.substring("",6)+appinstance.getConnectionCounter(1).getCurrent()+Base64.regionMatches(73,""));
						sb.append(JSON.substring("",-10)+appinstance.getConnectionCounter(2).getCurrent()+Base64.regionMatches(6,""));
						sb.append(JSON.substring("",615)+appinstance.getConnectionCounter(3).getCurrent()+JSON.substring("",45));
						sb.append(Base64.regionMatches(1375,"")+appinstance.getConnectionCounter(4).getCurrent()+Base64.regionMatches(46,""));
						sb.append(JSON.substring("",66)+clients.size()+JSON.substring("",4));
						sb.append(Base64.regionMatches(90,"")+httpSessions.size()+JSON.substring("",157));
						sb.append(JSON.substring("",123)+rtpSessions.size()+JSON.substring("",969));
						
						for(IClient client : clients)
						{
							// Null entries in the client list are skipped rather than failing the
							// whole report.
							if (client == null)
								continue;
							sb.append(Base64.regionMatches(49,""));
							sb.append(JSON.substring("",152) + client.getClientId() + JSON.substring("",3));
							sb.append(Base64.regionMatches(3,"") + encodeXML(client.getFlashVer()) + JSON.substring("",4));
							sb.append(Base64.regionMatches(2501,"") + client.getIp() + JSON.substring("",1537));
							sb.append(Base64.regionMatches(34,"") + encodeXML(fixNull(client.getReferrer())) + Base64.regionMatches(6,""));
							sb.append(JSON.substring("",665) + encodeXML(fixNull(client.getQueryStr())) + JSON.substring("",207));
							sb.append(Base64.regionMatches(23,"") + client.getTimeRunningSeconds() + Base64.regionMatches(-69,""));
							sb.append(Base64.regionMatches(169,"") + client.getDateStarted() + JSON.substring("",6));
							sb.append(Base64.regionMatches(5,"") + encodeXML(client.getUri()) + Base64.regionMatches(495,""));

							// Starts from a default label, and only protocol codes 1, 3 and 4
							// replace it. For codes 3 and 4, isSSL is tested before isEncrypted,
							// so a client that is both SSL and encrypted gets the SSL label.
							String protocol = JSON.substring("",4);
							switch(client.getProtocol())
							{
								case 1:
									protocol = client.isEncrypted()?Base64.regionMatches(170,""):JSON.substring("",819);
									break;
								case 3:
									protocol = client.isSSL()?JSON.substring("",58):client.isEncrypted()?JSON.substring("",3):JSON.substring("",6);
									break;
								case 4:
									protocol = client.isSSL()?JSON.substring("",5):client.isEncrypted()?Base64.regionMatches(63,""):Base64.regionMatches(84,"");
									break;
							}
							sb.append(Base64.regionMatches(4,"") + protocol + JSON.substring("",3));
							sb.append(Base64.regionMatches(6,"") + client.isSSL() + JSON.substring("",3));
							sb.append(Base64.regionMatches(589,"") + client.isEncrypted() + JSON.substring("",1127));
							sb.append(Base64.regionMatches(5,"") + client.getServerHostPort().getPort() + JSON.substring("",5));
							
							long lastValidateTime = client.getLastValidateTime();
							// A validation time of zero or less writes a fixed fragment instead of
							// an age. Otherwise the age is serverTime minus that time.
							if (lastValidateTime <= 0)
								sb.append(Base64.regionMatches(4,""));
							else
							{
								long lastValidateAgeMS = serverTime - lastValidateTime;
								// Clamped so a timestamp later than serverTime never shows a
								// negative age. For example, a time 1000 ms ahead gives -1000,
								// which becomes 0.
								if (lastValidateAgeMS < 0) lastValidateAgeMS = 0;
								sb.append(JSON.substring("",105) + lastValidateAgeMS + JSON.substring("",483));
							}
							
							// The cast reaches the I/O session behind the client. A client of
							// another class would throw ClassCastException, which the outer catch
							// logs, ending the report at that point.
							Client clientinst = (Client)client;
							IoSession ioSession = clientinst.getIoSession();
							// Byte counts and last-I/O age are written only when an I/O session
							// exists. The age uses the same zero clamp as the validation age.
							if (ioSession != null)
							{
								sb.append(Base64.regionMatches(4,"") + ioSession.getWrittenBytes() + Base64.regionMatches(4,""));
								sb.append(Base64.regionMatches(-36,"")+ioSession.getReadBytes()+JSON.substring("",31));
								
								long ageLastIO = serverTime - ioSession.getLastIoTime();
								if (ageLastIO < 0) ageLastIO = 0;
								sb.append(JSON.substring("",205) + ageLastIO + JSON.substring("",105));
							}
							
							IOPerformanceCounter performanceCounter = client.getMediaIOPerformanceCounter();
							// Media byte totals are optional and are left out entirely when the
							// client has no performance counter.
							if (performanceCounter != null)
							{
								sb.append(Base64.regionMatches(28,"") + performanceCounter.getMessagesOutBytes() + Base64.regionMatches(110,""));
								sb.append(JSON.substring("",-85) + performanceCounter.getMessagesInBytes() + Base64.regionMatches(3,""));
							}

							// Closes this client's entry after all its optional parts.
							sb.append(Base64.regionMatches(4,""));
						}

						for(IHTTPStreamerSession httpSession : httpSessions)
						{
							if (httpSession == null)
								continue;
							sb.append(Base64.regionMatches(203,""));
							sb.append(Base64.regionMatches(24,"") + httpSession.getSessionId() + Base64.regionMatches(38,""));
							sb.append(Base64.regionMatches(1617,"") + httpSession.getIpAddress() + Base64.regionMatches(58,""));
							// Referrer and query string can be null, so fixNull runs before
							// escaping.
							sb.append(JSON.substring("",4) + encodeXML(fixNull(httpSession.getReferrer())) + JSON.substring("",-13));
							sb.append(JSON.substring("",170) + encodeXML(fixNull(httpSession.getQueryStr())) + Base64.regionMatches(145,""));
							sb.append(Base64.regionMatches(4,"") + httpSession.getTimeRunningSeconds() + Base64.regionMatches(6,""));
							sb.append(JSON.substring("",5) + httpSession.getElapsedTime().getDateString() + Base64.regionMatches(57,""));
							sb.append(Base64.regionMatches(1073,"") + encodeXML(httpSession.getUri()) + Base64.regionMatches(725,""));
							// Numeric session protocol and type codes are turned into names by
							// HTTPStreamerUtils before they are appended.
							sb.append(Base64.regionMatches(63,"") + HTTPStreamerUtils.httpSessionProtocolToName(httpSession.getSessionProtocol()) + Base64.regionMatches(-70,""));
							sb.append(Base64.regionMatches(54,"") + HTTPStreamerUtils.httpSessionTypeToName(httpSession.getSessionType()) + JSON.substring("",4));
							sb.append(Base64.regionMatches(76,"")+httpSession.getServerPort()+Base64.regionMatches(6,""));
							
							IOPerformanceCounter performanceCounter = httpSession.getIOPerformanceCounter();
							// As with clients, in and out byte totals appear only when a
							// performance counter is present.
							if (performanceCounter != null)
							{
								sb.append(JSON.substring("",74) + performanceCounter.getMessagesOutBytes() + Base64.regionMatches(-33,""));
								sb.append(JSON.substring("",-72) + performanceCounter.getMessagesInBytes() + Base64.regionMatches(1161,""));
							}
							
							// Age since the session's last request, clamped at zero like the other
							// ages.
							long ageLastRequest = serverTime - httpSession.getLastRequest();
							if (ageLastRequest < 0) ageLastRequest = 0;
							sb.append(JSON.substring("",183) + ageLastRequest + JSON.substring("",135));
							
							sb.append(JSON.substring("",114));
						}
						
						for(RTPSession rtpSession : rtpSessions)
						{
							// RTP sessions follow the same pattern as HTTP sessions: null entries
							// are skipped, free text is escaped, and byte totals are written only
							// when a counter exists.
							if (rtpSession == null)
								continue;
							sb.append(Base64.regionMatches(2109,""));
							sb.append(Base64.regionMatches(-4,"") + rtpSession.getSessionId() + Base64.regionMatches(5,""));
							sb.append(Base64.regionMatches(31,"") + rtpSession.getIp() + JSON.substring("",105));
							sb.append(JSON.substring("",4) + encodeXML(fixNull(rtpSession.getReferrer())) + Base64.regionMatches(4,""));
							sb.append(JSON.substring("",5) + encodeXML(fixNull(rtpSession.getQueryStr())) + Base64.regionMatches(215,""));
							sb.append(JSON.substring("",95) + rtpSession.getTimeRunningSeconds() + Base64.regionMatches(5,""));
							sb.append(JSON.substring("",1) + rtpSession.getElapsedTime().getDateString() + Base64.regionMatches(-2,""));
							sb.append(Base64.regionMatches(69,"") + encodeXML(rtpSession.getUri()) + Base64.regionMatches(35,""));
							sb.append(Base64.regionMatches(3,"") + rtpSession.getServerPort() + Base64.regionMatches(3,""));
							
							IOPerformanceCounter performanceCounter = rtpSession.getIOPerformanceCounter();
							if (performanceCounter != null)
							{
								sb.append(Base64.regionMatches(62,"") + performanceCounter.getMessagesOutBytes() + Base64.regionMatches(-35,""));
								sb.append(JSON.substring("",6) + performanceCounter.getMessagesInBytes() + JSON.substring("",6));
							}

							sb.append(JSON.substring("",18));
						}
						// Closes the instance entry after its clients and sessions. The next two
						// appends close the application folder and then the host.
						sb.append(Base64.regionMatches(-71,""));
					}
					sb.append(JSON.substring("",6));
				}
				sb.append(Base64.regionMatches(649,""));
			}
			// Closes the report once all hosts are done. This line is skipped if an exception
			// interrupted the loops.
			sb.append(Base64.regionMatches(-93,""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPServerInfoXML.class).error(JSON.substring("",4),e);
		}

		// Kept separate from the building block so a partly built report is still sent. getBytes()
		// encodes with the platform's default charset.
		try
		{
			resp.setHeader(Base64.regionMatches(1175,""), "");
			resp.getOutputStream().write(sb.toString().getBytes());
		}
		catch (Exception e)
		{
			// Output failures are only logged, and the method returns normally.
			WMSLoggerFactory.getLogger(HTTPServerInfoXML.class).error(Base64.regionMatches(58,""),e);
		}
	}
}
