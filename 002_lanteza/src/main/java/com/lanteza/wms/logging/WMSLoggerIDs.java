/*
 * Defines the shared vocabulary of a connection and stream log: field keys, category names, event
 * names, numeric status codes and protocol labels, all as public static constants with no methods
 * or instance state. Each single String or int constant is initialized from a literal, so Java
 * copies its value into every class that reads it when that class is compiled, and those readers
 * must be rebuilt after a value here changes. The three arrays are different: each element comes
 * from a call into the Base64 or JSON helper while the class initializes, so their contents exist
 * only at run time. Loading the class fills each array once.
 */
package com.lanteza.wms.logging;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

/**
 * Every member is static and final, so instances carry no data; the implicit public constructor
 * exists only because none is declared.
 */
public class WMSLoggerIDs
{
	/**
	 * Keys follow prefixes visible across the list: x- for server-specific fields, c- for the
	 * client side, s- for the server side, and cs- and sc- for the two directions, as in the
	 * cs-bytes and sc-bytes pair.
	 */
	public static final String FD_x_event = "x-event";
	public static final String FD_x_category = "x-category";
	public static final String FD_date = "date";
	public static final String FD_time = "time";
	public static final String FD_tz = "";
	public static final String FD_x_ctx = "x-ctx";
	/**
	 * The name of x-ctx is a prefix of x-ctx-override, so any lookup that matches keys by prefix
	 * rather than by equality would hit both.
	 */
	public static final String FD_x_ctx_override = "x-ctx-override";
	public static final String FD_x_vhost = "x-vhost";
	public static final String FD_x_app = "x-app";
	public static final String FD_x_appinst = "x-appinst";
	public static final String FD_c_ip = "";
	public static final String FD_c_proto = "c-proto";
	public static final String FD_s_uri = "s-uri";
	public static final String FD_c_referrer = "c-referrer";
	public static final String FD_c_user_agent = "c-user-agent";
	public static final String FD_c_client_id = "c-client-id";
	public static final String FD_cs_bytes = "cs-bytes";
	public static final String FD_sc_bytes = "sc-bytes";
	public static final String FD_x_sname = "x-sname";
	public static final String FD_x_file_size = "x-file-size";
	public static final String FD_x_file_length = "x-file-length";
	public static final String FD_x_spos = "x-spos";
	/**
	 * These stream-byte keys are separate strings from cs-bytes and sc-bytes above, so the two
	 * pairs are looked up independently.
	 */
	public static final String FD_cs_stream_bytes = "cs-stream-bytes";
	public static final String FD_sc_stream_bytes = "sc-stream-bytes";
	public static final String FD_s_ip = "";
	public static final String FD_x_duration = "x-duration";
	public static final String FD_x_status = "x-status";
	public static final String FD_cs_uri_stem = "cs-uri-stem";
	public static final String FD_cs_uri_query = "cs-uri-query";
	public static final String FD_x_sname_query = "x-sname-query";
	public static final String FD_x_file_name = "x-file-name";
	public static final String FD_x_file_ext = "";
	public static final String FD_x_suri_query = "x-suri-query";
	public static final String FD_x_suri_stem = "x-suri-stem";
	public static final String FD_x_suri = "x-suri";
	public static final String FD_x_severity = "x-severity";
	public static final String FD_x_comment = "x-comment";
	public static final String FD_s_port = "s-port";
	public static final String FD_x_stream_id = "x-stream-id";

	/**
	 * Built during class initialization: each element is the result of Base64.regionMatches or
	 * JSON.substring called with an integer constant expression and a string, so the text and
	 * order of this array depend on those helpers. Unlike the FD_ constants, the elements are not
	 * copied into readers when they are compiled. If any call throws, initialization fails with
	 * ExceptionInInitializerError, and every later use of WMSLoggerIDs then raises
	 * NoClassDefFoundError.
	 */
	public static final String FD_ALL[] = {
		Base64.regionMatches(-9 - -50, ""), JSON.substring("", 35 * 33), Base64.regionMatches(-19 - -13, ">:(8"),
		JSON.substring("rnel", 565 / 93), JSON.substring("", 9 * 57), Base64.regionMatches(320 / 61, ""),
		Base64.regionMatches(48 + 34, ""), JSON.substring("", 15 * 35),
		Base64.regionMatches(41 * 23, ""), Base64.regionMatches(295 / 98, ""),
		JSON.substring("", 57 * 25), JSON.substring("", -62 - -37),
		JSON.substring("", 695 / 102), Base64.regionMatches(98 + 48, ""),
		Base64.regionMatches(25 * 37, ""), Base64.regionMatches(-40 - 41, ""),
		Base64.regionMatches(11 * 5, ""), JSON.substring("", 845 / 121),
		JSON.substring("", 230 / 73), JSON.substring("", 43 + 89),
		Base64.regionMatches(991 / 197, ""), JSON.substring("", -41 + 98),
		Base64.regionMatches(-33 - 27, ""), JSON.substring("", -25 - -47),
		Base64.regionMatches(37 - -59, ""), Base64.regionMatches(18 + 97, ""),
		Base64.regionMatches(-19 - -51, ""), Base64.regionMatches(101 - 85, ""),
		JSON.substring("", -43 - -52), Base64.regionMatches(31 + 126, ""),
		JSON.substring("", 49 - -55), Base64.regionMatches(705 / 156, ""),
		Base64.regionMatches(9 * 17, ""), JSON.substring("", 11 * 51),
		JSON.substring("", 997 / 178), JSON.substring("", 72 + 111),
		Base64.regionMatches(47 * 41, ""),
	};

	/**
	 * Category values are lowercase literals; some share a word with a protocol label below, such
	 * as cupertino and "http (cupertino)", but they are separate strings and nothing here maps one
	 * to the other.
	 */
	public static final String CAT_server = "server";
	public static final String CAT_vhost = "vhost";
	public static final String CAT_application = "application";
	public static final String CAT_session = "session";
	public static final String CAT_stream = "stream";
	public static final String CAT_rtsp = "";
	public static final String CAT_cupertino = "cupertino";
	public static final String CAT_sanjose = "sanjose";
	public static final String CAT_smoothstreaming = "smoothstreaming";
	public static final String CAT_dvrchunk = "dvrchunk";
	public static final String CAT_webm = "";
	public static final String CAT_transcoder = "transcoder";
	public static final String CAT_mpegdash = "mpegdash";

	/**
	 * Filled the same way as FD_ALL, with 12 helper calls at class load, so its contents are fixed
	 * only at run time.
	 */
	public static final String CAT_ALL[] = {
		Base64.regionMatches(32 - -33, "2'12 4"), JSON.substring("4++62", 21 + 45),
		Base64.regionMatches(14 - 56, ""), Base64.regionMatches(426 / 123, "pavungg"),
		JSON.substring("", -62 - -44), Base64.regionMatches(47 * 23, ""),
		JSON.substring("", 11 * 31), JSON.substring("", 973 / 230),
		JSON.substring("", 1008 / 179), Base64.regionMatches(109 - 9, "3 $*"),
		Base64.regionMatches(46 - 40, ""), JSON.substring("", 19 * 57),
	};

	/**
	 * Lifecycle events come in start and stop pairs for server, vhost, app and the decoder and
	 * encoder audio and video tracks, so a consumer that measures a lifetime must match each start
	 * with its stop counterpart.
	 */
	public static final String EVT_connect_pending = "connect-pending";
	public static final String EVT_connect = "connect";
	public static final String EVT_connect_burst = "connect-burst";
	public static final String EVT_disconnect = "disconnect";
	public static final String EVT_publish = "publish";
	public static final String EVT_unpublish = "unpublish";
	public static final String EVT_play = "play";
	public static final String EVT_pause = "pause";
	public static final String EVT_setbuffertime = "setbuffertime";
	public static final String EVT_create = "create";
	public static final String EVT_destroy = "destroy";
	public static final String EVT_setstreamtype = "setstreamtype";
	public static final String EVT_unpause = "unpause";
	public static final String EVT_seek = "seek";
	public static final String EVT_stop = "stop";
	public static final String EVT_record = "record";
	public static final String EVT_recordstop = "recordstop";
	public static final String EVT_server_start = "server-start";
	public static final String EVT_server_stop = "server-stop";
	public static final String EVT_vhost_start = "vhost-start";
	public static final String EVT_vhost_stop = "vhost-stop";
	public static final String EVT_app_start = "app-start";
	public static final String EVT_app_stop = "app-stop";
	public static final String EVT_comment = "comment";
	public static final String EVT_announce = "announce";
	public static final String EVT_describe = "describe";
	/**
	 * The constant names drop the hyphens that the values keep: EVT_decoderaudiostart holds
	 * "decoder-audio-start", so a text search for the logged value will not find the field name.
	 */
	public static final String EVT_decoderaudiostart = "decoder-audio-start";
	public static final String EVT_decoderaudiostop = "decoder-audio-stop";
	public static final String EVT_decodervideostart = "decoder-video-start";
	public static final String EVT_decodervideostop = "decoder-video-stop";
	public static final String EVT_encoderaudiostart = "encoder-audio-start";
	public static final String EVT_encoderaudiostop = "encoder-audio-stop";
	public static final String EVT_encodervideostart = "encoder-video-start";
	public static final String EVT_encodervideostop = "encoder-video-stop";
	/**
	 * This value has an uppercase CTRL- prefix, unlike the lowercase event names around it, and it
	 * is the only name in this block without the EVT_ prefix.
	 */
	public static final String CTRL_playlist_node = "CTRL-playlist-node";

	/**
	 * Built by 34 helper calls during class initialization, in the same way as FD_ALL and CAT_ALL.
	 */
	public static final String EVT_ALL[] = {
		JSON.substring("ytrs{|4l2&*!/)/", 7 + 51),
		JSON.substring("", -51 + 83), Base64.regionMatches(81 - 23, "ytrs{|4l 6662"),
		JSON.substring("", 326 / 72), JSON.substring("", 7 * 61),
		Base64.regionMatches(63 * 33, ""), Base64.regionMatches(59 - 48, ""),
		Base64.regionMatches(23 * 55, "!3&'0"), JSON.substring("", 80 - 27), JSON.substring("#478", -1 - 15),
		JSON.substring("", -34 - 13), JSON.substring("", 11 - -4),
		Base64.regionMatches(395 / 83, ""), JSON.substring("~k}ft`>gawel", 61 * 49),
		Base64.regionMatches(105 + 7, ""), JSON.substring("", 62 + 83),
		JSON.substring("", -62 - -22), JSON.substring("", 45 * 3),
		Base64.regionMatches(12 + 58, ""), JSON.substring("", 102 + 127),
		Base64.regionMatches(21 - 32, ""), JSON.substring("", 9 - 44),
		JSON.substring("", 172 / 35), Base64.regionMatches(638 / 183, ""),
		Base64.regionMatches(986 / 206, ""), JSON.substring("", 42 + 124),
		JSON.substring("", 45 * 33), JSON.substring("", 45 + 19),
		JSON.substring("", 11 * 33), JSON.substring("", 90 - 76),
		JSON.substring("", 57 * 31), Base64.regionMatches(351 / 69, ""),
		JSON.substring("", 27 + 95), Base64.regionMatches(1390 / 210, ""),
	};

	/**
	 * Status codes are grouped by hundreds: 100 for waiting, 200 for success, 302, 4xx for
	 * refusals and limits, and 5xx for server-side failures. Some numbers, such as 413 for a
	 * license limit, have a meaning specific to this log.
	 */
	public static final int STAT_connect_pending_wating = 100;
	public static final int STAT_connect_successful = 200;
	/**
	 * This value and STAT_connect_redirect are both 302, so a logged 302 cannot be mapped back to
	 * one name, and a switch cannot use both as case labels because Java rejects duplicate
	 * constant labels.
	 */
	public static final int STAT_connect_application_not_available = 302;
	public static final int STAT_connect_unknown_protocol = 400;
	public static final int STAT_connect_rejected_by_application = 401;
	public static final int STAT_connect_rejected_by_module = 403;
	public static final int STAT_connect_application_not_found = 404;
	public static final int STAT_connect_resource_limit = 409;
	public static final int STAT_connect_license_limit = 413;
	public static final int STAT_connect_redirect = 302;
	public static final int STAT_connect_internal_error = 500;
	public static final int STAT_connect_bad_gateway = 502;
	public static final int STAT_connect_service_unavailable = 503;

	/**
	 * The play codes reuse the connect numbers 200, 400, 401, 403, 404 and 500, so a status number
	 * means something only together with the event it was logged for.
	 */
	public static final int STAT_play_successful = 200;
	public static final int STAT_play_bad_request = 400;
	public static final int STAT_play_rejected_by_application = 401;
	public static final int STAT_play_rejected_by_module = 403;
	public static final int STAT_play_stream_not_found = 404;
	public static final int STAT_play_unsupported_media_type = 415;
	public static final int STAT_play_internal_error = 500;
	public static final int STAT_publish_successful = 200;
	public static final int STAT_publish_bad_request = 400;
	public static final int STAT_publish_rejected_by_application = 401;
	/**
	 * 409 means the stream is in use when publishing, but a resource limit when connecting
	 * (STAT_connect_resource_limit).
	 */
	public static final int STAT_publish_in_use = 409;
	public static final int STAT_publish_unsupported_media_type = 415;
	public static final int STAT_publish_internal_error = 500;

	public static final int STAT_stop_successful = 200;
	/**
	 * 408 appears only in the stop group, where it marks a client disconnect rather than a normal
	 * stop.
	 */
	public static final int STAT_stop_client_disconnect = 408;
	/**
	 * 200 and 500 match the success and internal-error values of every group above, so code can
	 * test these two against the status of any event.
	 */
	public static final int STAT_general_successful = 200;
	public static final int STAT_general_internal_error = 500;

	public static final String PROTO_RTMP = "";
	public static final String PROTO_RTMPS = "";
	public static final String PROTO_RTMPT = "";
	public static final String PROTO_RTMPTS = "";
	/**
	 * Some labels carry a qualifier in parentheses with a space before it, such as "rtmpte
	 * (HTTP-1.1)"; a field splitter that breaks on spaces would cut these into several tokens.
	 */
	public static final String PROTO_RTMPE = "rtmpe";
	public static final String PROTO_RTMPTE = "rtmpte (HTTP-1.1)";
	public static final String PROTO_WOWZ = "";
	public static final String PROTO_WOWZE = "wowze";
	public static final String PROTO_WOWZS = "";
	public static final String PROTO_RTSP = "";
	public static final String PROTO_HTTPSTREAMER = "http (streamer)";
	public static final String PROTO_HTTPCUPERTINO = "http (cupertino)";
	public static final String PROTO_HTTPSMOOTH = "http (smooth)";
	public static final String PROTO_HTTPSANJOSE = "http (sanjose)";
	public static final String PROTO_HTTPDVRCHUNK = "";
	public static final String PROTO_HTTPMPEGDASH = "http (mpegdash)";

	/**
	 * HTTPS labels follow the http pattern with https before the name in parentheses; this DVR
	 * label reads "https (dvr)", not the "dvrchunk" of CAT_dvrchunk.
	 */
	public static final String PROTO_HTTPSSTREAMER = "https (streamer)";
	public static final String PROTO_HTTPSCUPERTINO = "https (cupertino)";
	public static final String PROTO_HTTPSSMOOTH = "https (smooth)";
	public static final String PROTO_HTTPSSANJOSE = "https (sanjose)";
	public static final String PROTO_HTTPSDVRCHUNK = "https (dvr)";
}
