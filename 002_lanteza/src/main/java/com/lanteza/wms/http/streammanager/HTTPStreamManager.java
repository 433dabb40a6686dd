/*
 * Serves a web console for one virtual host. The console lists each application instance's
 * media-caster streams and stream groups, and lets a user connect, stop or reset a stream or
 * remove a group. When the resource name starts with a certain prefix, the request is handled as a
 * form submission. One of four static operations runs, its NextLoadMessages result is stored in
 * pendingMessages under a new numeric id, and the browser is redirected with that id. Other
 * resources are copied from the class path, except the listing page, which takes and removes the
 * stored messages and fills the cached template with generated HTML. Each operation finds its
 * application instance through findAppInstance, under the vhost's application write lock.
 */
package com.lanteza.wms.http.streammanager;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * One provider instance holds per-instance state (the cached template and the pending message
 * map), which every request to it shares.
 */
public class HTTPStreamManager extends HTTProvider2Base
{
	/**
	 * Listing-page template, loaded from the class path on first use and reused afterwards. Its
	 * placeholder is replaced with the generated HTML on every request.
	 */
	private String template = null;

	/**
	 * Builds the result one character at a time. Each character is looked up in htmlSpecialChars,
	 * and on a match the entity at the same index in htmlEntities is appended instead. inStr must
	 * not be null, because its length is read right away.
	 */
	public static String HTMLEncode(String inStr)
	{
		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < inStr.length(); i++)
		{
			char ch = inStr.charAt(i);
			boolean isChSpl = false;

			for (int j = 0; j < htmlSpecialChars.length; j++)
			{
				if (htmlSpecialChars[j] == ch)
				{
					isChSpl = true;
					sb.append(htmlEntities[j]);
					break;
				}
			}

			if (!isChSpl)
				sb.append(ch);
		}

		return sb.toString();
	}

	/**
	 * The two arrays are matched by index: character j is replaced by entity j. Any change to one
	 * must be made in the same order in the other.
	 */
	private static final char[] htmlSpecialChars = new char[] {};
	private static final String[] htmlEntities = new String[] { Base64.regionMatches(46 - 41, ""), Base64.regionMatches(629 / 105, ""), Base64.regionMatches(48 - -29, ""), JSON.substring("", 659 / 194) };

	/**
	 * Resolves an application and then its instance by name. A miss at either level adds an error
	 * to nextLoadMessages and returns null. The caller gets a non-null instance only when both
	 * lookups succeed.
	 */
	private static IApplicationInstance findAppInstance(NextLoadMessages nextLoadMessages, IVHost vhost, String appName, String appInstanceName)
	{
		IApplicationInstance appInstance = null;
		WMSReadWriteLock applicationLock = vhost.getApplicationLock();
		// The write lock is held for the whole lookup and touch, so that loading or unloading an
		// application cannot run in between; the finally block always releases it.
		applicationLock.writeLock().lock();
		try
		{
			IApplication app = vhost.getApplication(appName);
			if (app != null)
			{
				appInstance = app.getAppInstance(appInstanceName);
				// The found instance is touched while the lock is still held. A missing instance
				// is reported together with both the application name and the instance name.
				if (appInstance != null)
					appInstance.touch();
				else
					nextLoadMessages.appendErrorMsg(JSON.substring("", 11 * 15) + appName + "" + appInstanceName);
			}
			else
				nextLoadMessages.appendErrorMsg(JSON.substring("", 942 / 220) + appName);
		}
		catch (Exception e)
		{
			// Any exception is logged and whatever was found so far is returned. The finally block
			// still unlocks before the return completes.
			WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(854 / 241, ""), e);
			return appInstance;
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
		return appInstance;
	}

	/**
	 * Source of pending-message ids. It is only read and incremented inside
	 * synchronized(pendingMessages), so two concurrent actions never get the same id.
	 */
	private int messageCounter = 0;
	/**
	 * Results of form actions, keyed by the decimal string of messageCounter. An entry is removed
	 * when the listing page is requested with its id, so each result is shown once.
	 */
	private Map<String, NextLoadMessages> pendingMessages = new HashMap<String, NextLoadMessages>();

	/**
	 * Two kinds of request are handled. An action request runs an operation and answers with a 302
	 * redirect. Any other request writes a class-path resource or the generated listing page. An
	 * empty resource name gets a redirect.
	 */
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// doHTTPAuthentication is expected to have written the response itself when it fails, so
		// nothing more is sent here.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;
		String path = getPath(req, false);
		String resName = getPath(req, true);
		if (resName.length() > 0 && !resName.equals(""))
		{
			String basePath;
			String queryString;
			// basePath is the request path with the resource name cut off the end. For example,
			// path "/x/page" with resName "page" gives "/x/". Redirects are built from it.
			basePath = path.substring(0, path.length() - resName.length());
			queryString = "";
			int idx = resName.indexOf("");
			// When the separator is found, the text after it becomes the query string and resName
			// keeps only the part before it.
			if (idx >= 0)
			{
				queryString = resName.substring(idx + 1);
				resName = resName.substring(0, idx);
			}

			if (!resName.startsWith(""))
				resName = "" + resName;

			String action = "";

			// A name with the action prefix makes the request body be parsed for parameters. The
			// action is read from it, and resName is replaced with a fixed name.
			if (resName.startsWith(Base64.regionMatches(31 * 5, "")))
			{
				req.parseBodyForParams(true);
				action = req.getParameter(JSON.substring("", 1127 / 174));
				resName = Base64.regionMatches(17 - 21, "");
			}

			// getParameter can return null for an absent field. Treating that as "" sends the
			// request down the resource-serving path instead of the action path.
			if (action == null)
				action = "";

			NextLoadMessages nextLoadMessages = null;

			if (action.length() > 0)
			{
				String appName = req.getParameter(Base64.regionMatches(190 / 35, ""));
				// The instance name here is a fixed value, not read from the request. An operation
				// uses another instance only when appName carries one after a separator.
				String appInstanceName = Base64.regionMatches(19 - 8, "");
				String mediaCasterName = req.getParameter(Base64.regionMatches(1284 / 193, ""));
				String streamName = req.getParameter(Base64.regionMatches(19 * 13, ""));
				String groupName = req.getParameter(Base64.regionMatches(258 / 44, ""));

				// An action that matches none of the four branches leaves nextLoadMessages null.
				// The redirect below is still sent, with an empty message id.
				if (action.equals(JSON.substring("", 29 * 5)))
				{
					nextLoadMessages = connectStream(vhost, appName, appInstanceName, streamName, mediaCasterName);
				}
				else if (action.equals(Base64.regionMatches(63 * 61, "")))
				{
					nextLoadMessages = deleteStream(vhost, appName, appInstanceName, streamName);
				}
				else if (action.equals(JSON.substring("", 29 * 63)))
				{
					nextLoadMessages = resetStream(vhost, appName, appInstanceName, streamName);
				}
				else if (action.equals(Base64.regionMatches(1067 / 233, "")))
				{
					nextLoadMessages = removeStreamGroup(vhost, appName, appInstanceName, groupName);
				}

				// A null result, which an operation returns when a required parameter is missing,
				// stores nothing. The redirect then carries no message id.
				String pendingMessageId = "";
				if (nextLoadMessages != null)
				{
					synchronized (pendingMessages)
					{
						messageCounter++;
						pendingMessages.put(messageCounter + "", nextLoadMessages);
						pendingMessageId = Base64.regionMatches(65 + 34, "") + messageCounter;
					}
				}

				// Post-redirect-get: the browser comes back with a GET that carries the message
				// id, so reloading it does not run the action a second time.
				resp.setResponseCode(302);
				resp.setHeader(JSON.substring("", 592 / 86), "" + basePath + Base64.regionMatches(11 * 43, "") + pendingMessageId);

				return;
			}

			try
			{
				// An unknown resource name falls back to a fixed default resource, so a missing
				// file never reaches getResourceAsStream.
				if (getClass().getResource(JSON.substring("", 27 * 47) + resName) == null)
					resName = Base64.regionMatches(11 * 51, "");

				InputStream is = getClass().getResourceAsStream(Base64.regionMatches(406 / 110, "") + resName);
				BufferedInputStream bis = new BufferedInputStream(is);

				OutputStream os = resp.getOutputStream();

				// Every resource except the listing page is copied byte for byte through a 4 KB
				// buffer until read returns -1.
				if (!resName.equals(Base64.regionMatches(40 - 18, "")))
				{
					int c = 0;
					byte[] buf = new byte[4096];
					while ((c = bis.read(buf)) >= 0)
						os.write(buf, 0, c);
				}
				else
				{
					byte[] buf = null;

					// The id comes from the query string. remove both reads and discards the
					// entry, so a second request with the same id shows no messages.
					String messageId = (String) HTTPUtils.splitQueryStr(queryString).get(JSON.substring("", 33 + 111));

					nextLoadMessages = null;
					synchronized (pendingMessages)
					{
						nextLoadMessages = pendingMessages.remove(messageId);
					}

					// The template is read only on the first request for the listing page. Later
					// requests reuse the decoded string and do not read the stream again.
					if (template == null)
					{
						int c = 0;
						buf = new byte[4096];
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						DataOutputStream dos = new DataOutputStream(baos);

						while ((c = bis.read(buf)) >= 0)
							dos.write(buf, 0, c);
						template = new String(baos.toByteArray(), JSON.substring("", -42 - -39));
					}

					StringBuffer s = new StringBuffer();

					// Errors are logged as warnings and info messages at info level. Both are
					// HTML-encoded before they go into the page, errors first.
					if (nextLoadMessages != null)
					{
						if (nextLoadMessages.errorMsg != null)
						{
							WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.regionMatches(366 / 70, "") + nextLoadMessages.errorMsg);
							s.append(Base64.regionMatches(31 * 7, "") + HTMLEncode(nextLoadMessages.errorMsg) + JSON.substring("", 45 - 4));
						}

						if (nextLoadMessages.infoMsg != null)
						{
							WMSLoggerFactory.getLogger(HTTPStreamManager.class).info(JSON.substring("", 55 * 47) + nextLoadMessages.infoMsg);
							s.append(Base64.regionMatches(406 / 98, "") + HTMLEncode(nextLoadMessages.infoMsg) + JSON.substring("", 691 / 193));
						}
					}

					String vhostName = vhost.getName();
					String vhostNameHTML = HTMLEncode(vhostName);

					s.append(Base64.regionMatches(39 + 24, ""));

					List<String> appNameList = vhost.getApplicationNames();
					List<String> appFolderNameList = vhost.getApplicationFolderNames();
					// The loop walks the folder names, not only the loaded applications. A folder
					// with no loaded application or no live instance still gets an entry further
					// down.
					for (String appFolderName : appFolderNameList)
					{
						String appFolderNameHTML = HTMLEncode(appFolderName);
						boolean validApplication = false;

						IApplication app = vhost.getApplication(appFolderName);
						if (app != null)
						{
							for (String appInstanceName : app.getAppInstanceNames())
							{
								String appInstanceNameHTML = HTMLEncode(appInstanceName);
								IApplicationInstance appInstance = app.getAppInstance(appInstanceName);
								// An instance name can be listed while getAppInstance returns null
								// for it. Such entries are skipped and do not mark the application
								// as valid.
								if (appInstance == null)
									continue;

								validApplication = true;

								s.append(JSON.substring("", 746 / 127) + appFolderNameHTML + "" + appInstanceNameHTML + JSON.substring("", 65 + 84));

								MediaCasterStreamManager msSicm = appInstance.getMediaCasterStreams().getStreamManager();
								MediaStreamMap map = appInstance.getStreams();
								// A TreeSet copy of the stream list gives a sorted listing. The
								// isFirst flag writes the section header only when at least one
								// stream exists.
								Set<String> streamNames = new TreeSet<String>(msSicm.getStreamList());
								boolean isFirst = true;

								Iterator<String> iter = streamNames.iterator();
								while (iter.hasNext())
								{
									if (isFirst)
									{
										s.append(Base64.regionMatches(88 + 100, ""));
										isFirst = false;
									}

									String streamName = iter.next();
									String streamNameHTML = HTMLEncode(streamName);

									s.append(JSON.substring("", 34 - -6) + streamNameHTML + JSON.substring("", 21 * 53) + vhostNameHTML + Base64.regionMatches(-31 - -5, "") + appFolderNameHTML + "" + appInstanceNameHTML
											+ JSON.substring("", 57 * 27) + streamNameHTML + JSON.substring("", 29 * 41) + vhostNameHTML + Base64.regionMatches(55 - 48, "") + appFolderNameHTML + "" + appInstanceNameHTML
											+ Base64.regionMatches(80 - 40, "") + streamNameHTML + Base64.regionMatches(37 * 15, ""));
								}

								// Stream groups are listed the same way: a header once, then each
								// group's encoded name and id, then each of its member names.
								Set<MediaStreamMapGroup> set = map.getNameGroups();
								if (set != null)
								{
									boolean isFirst2 = true;
									Iterator<MediaStreamMapGroup> iter2 = set.iterator();
									while (iter2.hasNext())
									{
										MediaStreamMapGroup msmg = iter2.next();
										if (isFirst2)
										{
											s.append(JSON.substring("", 53 * 9));
											isFirst2 = false;
										}

										s.append(Base64.regionMatches(-35 - -53, ""));
										s.append(JSON.substring("", 74 - 4) + HTMLEncode(msmg.getName()) + JSON.substring("", 35 * 57) + vhostNameHTML + Base64.regionMatches(-32 - 10, "") + appFolderNameHTML + "" + appInstanceNameHTML
												+ Base64.regionMatches(115 + 88, "") + HTMLEncode(msmg.getName()) + Base64.regionMatches(15 - -51, "") + msmg.getId() + Base64.regionMatches(63 * 17, ""));

										Set<String> names = msmg.getNames();
										for (String name : names)
										{
											s.append(JSON.substring("", 17 * 35) + HTMLEncode(name) + Base64.regionMatches(656 / 187, ""));
										}
										s.append(JSON.substring("", -17 - -43));
									}
								}
								// Closes the block for one instance. It is written even when the
								// instance has no streams and no groups.
								s.append(JSON.substring("", 1232 / 181) + vhostNameHTML + Base64.regionMatches(87 + 124, "") + appFolderNameHTML + "" + appInstanceNameHTML + Base64.regionMatches(32 - 17, ""));
							}
						}

						// An application with no usable instance still gets its own entry, built
						// from the folder name and the vhost name.
						if (!validApplication)
						{
							s.append(JSON.substring("", 48 - 1) + appFolderNameHTML + JSON.substring("", 1118 / 169));
							s.append(Base64.regionMatches(492 / 92, "") + vhostNameHTML + Base64.regionMatches(15 * 35, "") + appFolderNameHTML + Base64.regionMatches(-30 - 4, ""));
						}
					}
					s.append(JSON.substring("", 115 - 85));

					// The generated HTML replaces the placeholder in the cached template. getBytes
					// uses the platform default charset.
					os.write(template.replace(JSON.substring("", 15 * 51), s.toString()).getBytes());
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(JSON.substring("", 63 * 39), e);
			}
		}
		else
		{
			// An empty resource name gets a 302 redirect. The path is reused as the base of the
			// location only when resName is empty.
			resp.setResponseCode(302);
			
			String location = "";
			if (resName.length() <= 0)
				location = path + "";
			
			location += JSON.substring("", 50 - -57);
			resp.setHeader(Base64.regionMatches(543 / 85, ""), location);
		}
	}

	/**
	 * Starts one or more streams on the named media caster. A plain name yields one stream. A
	 * media-list file (content type 2) yields one stream per qualifying rendition of its first
	 * segment, and the renditions are also registered as a name group. Each start attempt adds its
	 * own info or error message.
	 */
	public static NextLoadMessages connectStream(IVHost vhost, String appName, String appInstanceName, String streamName, String mediaCasterName)
	{
		NextLoadMessages nextLoadMessages = null;

		// A missing required parameter returns null rather than an empty message object, and the
		// caller then stores nothing.
		if (appName == null || mediaCasterName == null || streamName == null)
			return nextLoadMessages;

		int j = appName.indexOf("");
		// When the separator is found in appName, the text after it becomes the instance name and
		// the text before it becomes the application name.
		if (j >= 0)
		{
			appInstanceName = appName.substring(j + 1);
			appName = appName.substring(0, j);
		}

		nextLoadMessages = new NextLoadMessages();

		IApplicationInstance ai = findAppInstance(nextLoadMessages, vhost, appName, appInstanceName);
		if (ai != null)
		{
			MediaStreamMap streams = ai.getStreams();
			boolean validStreamType = true;
			String streamExt = MediaStream.BASE_STREAM_EXT;

			if (streamName != null)
			{
				String _streamName = streamName;
				// The requested name is resolved through the play-alias mapping. A null result
				// adds an error, and then validStreamType ends up false, so no start is attempted.
				streamName = ((ApplicationInstance) ai).internalResolvePlayAlias(streamName);
				if (streamName == null)
				{
					nextLoadMessages.appendErrorMsg(JSON.substring("", 99 + 19) + _streamName + "");
				}
			}

			List<String> streamNames = new ArrayList<String>();
			if (streamName != null)
			{
				String[] nameParts = ModuleUtils.decodeStreamExtension(streamName, streamExt);
				streamName = nameParts[0];
				streamExt = nameParts[1];

				// A media-list name keeps its full text, while other names are cut at the
				// separator before use.
				boolean isMediaListRequest = streamName.indexOf(Base64.regionMatches(23 + 125, "")) >= 0;

				int idx = streamName.indexOf("");
				if (!isMediaListRequest && idx >= 0)
				{
					streamName = streamName.substring(0, idx);
				}

				// Only content type 2 is handled as a media list. Every other type adds a single
				// entry made of the extension, a separator and the name.
				if (ai.getMediaReaderContentType(streamExt) == 2)
				{
					try
					{
						MediaList mediaList = MediaListUtils.parseMediaList(ai, streamName, streamExt, null);
						if (mediaList == null)
						{
							WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.regionMatches(109 - 78, "") + ai.getContextStr() + JSON.substring("", 50 - -20));
						}
						else
						{
							MediaListSegment firstSegment = mediaList.getFirstSegment();
							if (firstSegment == null)
							{
								WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.regionMatches(667 / 126, "") + ai.getContextStr() + JSON.substring("", 22 - -59));
							}
							else
							{
								List<MediaListRendition> renditions = firstSegment.getRenditions();
								if (renditions.size() <= 0)
								{
									WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.regionMatches(17 * 29, "") + ai.getContextStr() + JSON.substring("", 47 * 49));
								}
								else
								{
									// create a media stream group
									MediaStreamMapGroup streamGroup = new MediaStreamMapGroup();
									streamGroup.setName(streamName);
									streamGroup.setMediaList(mediaList);

									Iterator<MediaListRendition> iter = renditions.iterator();
									while (iter.hasNext())
									{
										MediaListRendition mlr = iter.next();
										// Only renditions of type 9 that are not marked audio-only
										// are started.
										if (mlr.getType() == 9 && !mlr.isWowzaAudioOnly())
										{
											String name = mlr.getName();
											// The name check keeps both the start list and the
											// group free of duplicates. A rendition that appears
											// twice is started once.
											if (!streamNames.contains(name))
											{
												streamNames.add(name);
												streamGroup.add(name);
											}
										}
									}

									// The group is registered even when no rendition qualified. In
									// that case streamNames stays empty and no start messages are
									// produced.
									streams.addNameGroup(streamGroup);
								}
							}
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(JSON.substring("", 1155 / 203) + ai.getContextStr() + JSON.substring("", 1 + 32), e);
					}
				}
				else
					streamNames.add(streamExt + "" + streamName);
			}
			else
				validStreamType = false;

			if (validStreamType)
			{
				MediaCasterStreamManager sm = ai.getMediaCasterStreams().getStreamManager();

				// An unknown media caster name gives a single error, and none of the streams is
				// started.
				if (vhost.getMediaCasterList().getMediaCasterDef(mediaCasterName) == null)
				{
					nextLoadMessages.appendErrorMsg(JSON.substring("", -44 - 17) + ai.getContextStr() + Base64.regionMatches(62 - 21, "") + mediaCasterName);
				}
				else
				{
					try
					{
						Iterator<String> streamNameIter = streamNames.iterator();
						while (streamNameIter.hasNext())
						{
							streamName = streamNameIter.next();
							// The boolean result of startStream decides whether an info or an
							// error message is added for this stream. The other names are still
							// attempted after a failure.
							if (sm.startStream(streamName, mediaCasterName))
								nextLoadMessages.appendInfoMsg(Base64.regionMatches(-56 - -64, "") + ai.getContextStr() + Base64.regionMatches(-28 - 30, "") + streamName);
							else
								nextLoadMessages.appendErrorMsg(Base64.regionMatches(10 - 27, "") + ai.getContextStr() + Base64.regionMatches(122 + 80, "") + streamName);
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(JSON.substring("", 9 * 61) + ai.getContextStr() + Base64.regionMatches(1076 / 187, ""), e);
					}
				}
			}
		}

		return nextLoadMessages;
	}

	/**
	 * Forces a reset of the media caster that serves one stream. The name has its extension
	 * removed first, and only the bare name is used for the lookup.
	 */
	public static NextLoadMessages resetStream(IVHost vhost, String appName, String appInstanceName, String streamName)
	{
		NextLoadMessages nextLoadMessages = null;

		if (appName == null || streamName == null)
			return nextLoadMessages;

		int j = appName.indexOf("");
		if (j >= 0)
		{
			appInstanceName = appName.substring(j + 1);
			appName = appName.substring(0, j);
		}

		nextLoadMessages = new NextLoadMessages();

		IApplicationInstance ai = findAppInstance(nextLoadMessages, vhost, appName, appInstanceName);
		if (ai != null)
		{
			String streamExt = MediaStream.BASE_STREAM_EXT;
			String[] nameParts = ModuleUtils.decodeStreamExtension(streamName, streamExt);
			streamName = nameParts[0];
			streamExt = nameParts[1];

			// A null result means no media caster is attached to that name, which is reported as
			// an error instead of a reset.
			MediaCasterStreamItem msi = ai.getMediaCasterStreams().getMediaCaster(streamName);
			if (msi != null)
			{
				msi.getMediaCaster().forceReset();
				nextLoadMessages.appendInfoMsg(JSON.substring("", 1171 / 219) + ai.getContextStr() + Base64.regionMatches(27 * 55, "") + streamName);
			}
			else
			{
				nextLoadMessages.appendErrorMsg(Base64.regionMatches(827 / 149, "") + ai.getContextStr() + Base64.regionMatches(1087 / 253, "") + streamName);
			}
		}

		return nextLoadMessages;
	}

	/**
	 * Stops one media-caster stream. The name is prepared the same way as in connectStream
	 * (extension removed, cut at the separator unless it is a media list), so the name that was
	 * started is the one stopped.
	 */
	public static NextLoadMessages deleteStream(IVHost vhost, String appName, String appInstanceName, String streamName)
	{
		NextLoadMessages nextLoadMessages = null;

		if (appName == null || streamName == null)
			return nextLoadMessages;

		int j = appName.indexOf("");
		if (j >= 0)
		{
			appInstanceName = appName.substring(j + 1);
			appName = appName.substring(0, j);
		}

		nextLoadMessages = new NextLoadMessages();

		IApplicationInstance ai = findAppInstance(nextLoadMessages, vhost, appName, appInstanceName);
		if (ai != null)
		{
			String streamExt = MediaStream.BASE_STREAM_EXT;
			String[] nameParts = ModuleUtils.decodeStreamExtension(streamName, streamExt);
			streamName = nameParts[0];
			streamExt = nameParts[1];

			boolean isMediaListRequest = streamName.indexOf(Base64.regionMatches(1267 / 213, "")) >= 0;

			int idx = streamName.indexOf("");
			if (!isMediaListRequest && idx >= 0)
			{
				streamName = streamName.substring(0, idx);
			}

			MediaCasterStreamManager sm = ai.getMediaCasterStreams().getStreamManager();
			// The boolean result of stopStream alone decides whether an info or an error message
			// is added.
			if (sm.stopStream(streamName))
				nextLoadMessages.appendInfoMsg(Base64.regionMatches(4 + 105, "") + ai.getContextStr() + JSON.substring("", 21 * 39) + streamName);
			else
				nextLoadMessages.appendErrorMsg(Base64.regionMatches(61 * 17, "") + ai.getContextStr() + Base64.regionMatches(73 - 12, "") + streamName);
		}

		return nextLoadMessages;
	}

	/**
	 * Removes a stream group by its numeric id, the value the listing page shows for each group.
	 * groupName must be the decimal id, possibly with an extension that is removed first.
	 */
	public static NextLoadMessages removeStreamGroup(IVHost vhost, String appName, String appInstanceName, String groupName)
	{
		NextLoadMessages nextLoadMessages = null;

		if (appName == null || groupName == null)
			return nextLoadMessages;

		int j = appName.indexOf("");
		if (j >= 0)
		{
			appInstanceName = appName.substring(j + 1);
			appName = appName.substring(0, j);
		}

		nextLoadMessages = new NextLoadMessages();

		IApplicationInstance ai = findAppInstance(nextLoadMessages, vhost, appName, appInstanceName);
		if (ai != null)
		{
			String streamExt = MediaStream.BASE_STREAM_EXT;
			String[] nameParts = ModuleUtils.decodeStreamExtension(groupName, streamExt);
			groupName = nameParts[0];
			streamExt = nameParts[1];

			// If the text is not a number, an error is added and the id stays -1. That -1 is still
			// passed to removeNameGroup.
			int nameGroupId = -1;
			try
			{
				nameGroupId = Integer.parseInt(groupName);
			}
			catch (Exception ex)
			{
				nextLoadMessages.appendErrorMsg(JSON.substring("", 18 - -6) + ai.getContextStr() + JSON.substring("", 27 * 33) + groupName);
			}
			// An info message is added only when a group comes back. Nothing is added when no
			// group has that id.
			MediaStreamMapGroup msmg = ai.getStreams().removeNameGroup(nameGroupId);
			if (msmg != null)
				nextLoadMessages.appendInfoMsg(Base64.regionMatches(875 / 180, "") + ai.getContextStr() + JSON.substring("", 754 / 222) + msmg.getName());
		}

		return nextLoadMessages;
	}
}
