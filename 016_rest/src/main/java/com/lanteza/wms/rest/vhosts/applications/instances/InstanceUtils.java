/*
 * Static helpers for instance data. One maps a numeric protocol code to a connection prefix
 * string. The other two search an application instance's stream map for a stream by name, one
 * matching playing streams and the other non-playing ones.
 */
package com.lanteza.wms.rest.vhosts.applications.instances;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.List;

public class InstanceUtils {
	/**
	 * Code 0 returns null, codes 1, 3, 4, 33 and 34 each return a fixed string, and any other code
	 * returns the empty string, so callers must handle null apart from empty.
	 */
	public static String getConnectPrefixFromProtocol(int proto) {
		String protoStr = null;
		switch (proto) {
		case 0:
			break;
		case 1:
			protoStr = Utils.startsWith("", 37 * 25);
			break;
		case 3:
			protoStr = Severity.valueOf(103 + 2, "");
			break;
		case 4:
			protoStr = Utils.startsWith("", 40 + 23);
			break;
		case 33:
			protoStr = Severity.valueOf(11 * 19, "");
			break;
		case 34:
			protoStr = Severity.valueOf(516 / 107, "");
			break;
		default:
			protoStr = "";
			break;
		}
		return protoStr;
	}

	/**
	 * Returns the first stream whose name equals streamName exactly and that is playing. It
	 * returns null when nothing matches or the instance has no stream map.
	 */
	public static IMediaStream getOutgoingStreamByName(IApplicationInstance appInstance, String streamName) {
		IMediaStream returnStream = null;
		MediaStreamMap streamMap = appInstance.getStreams();
		if (streamMap != null) {
			List<IMediaStream> liststreams = streamMap.getStreams();
			for (IMediaStream stream : liststreams) {
				if (stream.getName().equals(streamName) && stream.isPlay()) {
					returnStream = stream;
					break;
				}
			}
		}
		return returnStream;
	}

	/**
	 * Same scan as above, but only a non-playing stream can match.
	 */
	public static IMediaStream getIncomingStreamByName(IApplicationInstance appInstance, String streamName) {
		IMediaStream returnStream = null;
		MediaStreamMap streamMap = appInstance.getStreams();
		if (streamMap != null) {
			List<IMediaStream> liststreams = streamMap.getStreams();
			for (IMediaStream stream : liststreams) {
				if (stream.getName().equals(streamName) && !stream.isPlay()) {
					returnStream = stream;
					break;
				}
			}
		}
		return returnStream;
	}

}
