/*
 * Holds the constants used for WebM/Matroska handling: EBML header values, track type codes,
 * crop-edge indices and the element IDs of EBML and Matroska elements, plus a lookup from an
 * element ID to a name. All fields are static and final, so the class keeps no per-instance state.
 * Its only behaviour is idToName, which scans ALLIDS for an ID and uses the position it finds to
 * index ALLNAMES, so the two arrays are read as parallel tables. ALLNAMES is filled during class
 * initialisation by calls into JSON and Base64 helpers, so that work runs once, the first time the
 * class is initialised.
 */
package com.lanteza.wms.media.webm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class WebMConstants
{
	
	public static final String  DOCTYPE_WEBM = "";
	/**
	 * Values for the DocTypeVersion and DocTypeReadVersion header fields; in EBML the read version
	 * is the lowest version a reader must support to parse the stream.
	 */
	public static final int     DOCTYPE_VERSION = 2;
	public static final int     DOCTYPE_READVERSION = 2;
	/**
	 * Equals 2^56 - 1 (0x00FFFFFFFFFFFFFF), the largest number the 56 value bits of an eight-byte
	 * EBML size field can carry; in EBML an all-ones size of that width marks an element whose
	 * size is unknown.
	 */
	public static final long    MAXEBMLGROUPSIZE = 72057594037927935L;
	/**
	 * Nanoseconds in one second, used when converting between seconds and nanosecond-based time
	 * values.
	 */
	public static final long    NANOSECONDS = 1000000000L;

	/**
	 * Matroska TrackType codes: 1, 2 and 3 for video, audio and complex tracks, then 0x10, 0x11,
	 * 0x12 and 0x20 (16, 17, 18 and 32) for logo, subtitle, buttons and control tracks; 0 stands
	 * here for an unknown type.
	 */
	public static final int     TRACKTYPE_UNKNOWN = 0;
	public static final int     TRACKTYPE_VIDEO = 1;
	public static final int     TRACKTYPE_AUDIO = 2;
	public static final int     TRACKTYPE_COMPLEX = 3;
	public static final int     TRACKTYPE_LOGO = 16;
	public static final int     TRACKTYPE_SUBTITLE = 17;
	public static final int     TRACKTYPE_BUTTONS = 18;
	public static final int     TRACKTYPE_CONTROL = 32;

	public static final String CODECID_VIDEO_VP8 = "";
	public static final String CODECID_AUDIO_VORBIS = "";

	public static final String TRACKNAME_VIDEO = "";
	public static final String TRACKNAME_AUDIO = "";

	/**
	 * Indices 0 to 3 for the four crop edges in bottom, top, left, right order, the same order as
	 * the VIDEOPIXELCROPB/T/L/R IDs below; PIXELCROP_TOTAL is their count, so it can size an array
	 * indexed by these values.
	 */
	public static final int PIXELCROP_BOTTOM = 0;
	public static final int PIXELCROP_TOP = 1;
	public static final int PIXELCROP_LEFT = 2;
	public static final int PIXELCROP_RIGHT = 3;
	public static final int PIXELCROP_TOTAL = 4;
	
	public static final long[] LENGTH_DESCRIPTOR = new long[]{};
	public static final long[] VALUE_MASK = new long[]{};
	/**
	 * Version value paired with EBML_ID_EBMLVERSION in the EBML header.
	 */
	public static final long EBML_VERSION = 1L;
	/**
	 * Element IDs keep their EBML length-marker bits, so each value is the exact byte pattern of
	 * the ID: 440786851 is 0x1A45DFA3, four bytes whose leading 0001 bits mark a four-byte ID,
	 * while one-byte IDs such as 236 (0xEC) begin with a 1 bit.
	 */
	public static final long EBML_ID_HEADER = 440786851L;
	public static final long EBML_ID_EBMLVERSION = 17030L;
	public static final long EBML_ID_EBMLREADVERSION = 17143L;
	public static final long EBML_ID_EBMLMAXIDLENGTH = 17138L;
	public static final long EBML_ID_EBMLMAXSIZELENGTH = 17139L;
	public static final long EBML_ID_DOCTYPE = 17026L;
	public static final long EBML_ID_DOCTYPEVERSION = 17031L;
	public static final long EBML_ID_DOCTYPEREADVERSION = 17029L;
	public static final long EBML_ID_VOID = 236L;
	public static final long EBML_ID_CRC32 = 191L;
	/**
	 * Top-level Matroska IDs; MATROSKA_ID_SEGMENT (0x18538067) is the element that wraps the other
	 * elements listed in this block.
	 */
	public static final long MATROSKA_ID_SEGMENT = 408125543L;
	public static final long MATROSKA_ID_INFO = 357149030L;
	public static final long MATROSKA_ID_TRACKS = 374648427L;
	public static final long MATROSKA_ID_CUES = 475249515L;
	public static final long MATROSKA_ID_TAGS = 307544935L;
	public static final long MATROSKA_ID_SEEKHEAD = 290298740L;
	public static final long MATROSKA_ID_ATTACHMENTS = 423732329L;
	public static final long MATROSKA_ID_CLUSTER = 524531317L;
	public static final long MATROSKA_ID_CHAPTERS = 272869232L;
	/**
	 * IDs of fields inside the Info element; TIMECODESCALE is a three-byte ID, 2807729 = 0x2AD7B1.
	 */
	public static final long MATROSKA_ID_TIMECODESCALE = 2807729L;
	public static final long MATROSKA_ID_DURATION = 17545L;
	public static final long MATROSKA_ID_TITLE = 31657L;
	public static final long MATROSKA_ID_WRITINGAPP = 22337L;
	public static final long MATROSKA_ID_MUXINGAPP = 19840L;
	public static final long MATROSKA_ID_DATEUTC = 17505L;
	public static final long MATROSKA_ID_SEGMENTUID = 29604L;
	/**
	 * IDs for a TrackEntry and its children; TRACKVIDEO (224) and TRACKAUDIO (225) are masters
	 * that hold the VIDEO* and AUDIO* IDs further down.
	 */
	public static final long MATROSKA_ID_TRACKENTRY = 174L;
	public static final long MATROSKA_ID_TRACKNUMBER = 215L;
	public static final long MATROSKA_ID_TRACKUID = 29637L;
	public static final long MATROSKA_ID_TRACKTYPE = 131L;
	public static final long MATROSKA_ID_TRACKAUDIO = 225L;
	public static final long MATROSKA_ID_TRACKVIDEO = 224L;
	public static final long MATROSKA_ID_CODECID = 134L;
	public static final long MATROSKA_ID_CODECPRIVATE = 25506L;
	public static final long MATROSKA_ID_CODECNAME = 2459272L;
	public static final long MATROSKA_ID_CODECINFOURL = 3883072L;
	public static final long MATROSKA_ID_CODECDOWNLOADURL = 2536000L;
	public static final long MATROSKA_ID_CODECDECODEALL = 170L;
	public static final long MATROSKA_ID_TRACKNAME = 21358L;
	public static final long MATROSKA_ID_TRACKLANGUAGE = 2274716L;
	public static final long MATROSKA_ID_TRACKFLAGENABLED = 185L;
	public static final long MATROSKA_ID_TRACKFLAGDEFAULT = 136L;
	public static final long MATROSKA_ID_TRACKFLAGFORCED = 21930L;
	public static final long MATROSKA_ID_TRACKFLAGLACING = 156L;
	public static final long MATROSKA_ID_TRACKMINCACHE = 28135L;
	public static final long MATROSKA_ID_TRACKMAXCACHE = 28152L;
	public static final long MATROSKA_ID_TRACKDEFAULTDURATION = 2352003L;
	public static final long MATROSKA_ID_TRACKCONTENTENCODINGS = 28032L;
	public static final long MATROSKA_ID_TRACKCONTENTENCODING = 25152L;
	public static final long MATROSKA_ID_TRACKTIMECODESCALE = 2306383L;
	public static final long MATROSKA_ID_TRACKMAXBLKADDID = 21998L;
	public static final long MATROSKA_ID_VIDEOFRAMERATE = 2327523L;
	public static final long MATROSKA_ID_VIDEODISPLAYWIDTH = 21680L;
	public static final long MATROSKA_ID_VIDEODISPLAYHEIGHT = 21690L;
	public static final long MATROSKA_ID_VIDEOPIXELWIDTH = 176L;
	public static final long MATROSKA_ID_VIDEOPIXELHEIGHT = 186L;
	public static final long MATROSKA_ID_VIDEOPIXELCROPB = 21674L;
	public static final long MATROSKA_ID_VIDEOPIXELCROPT = 21691L;
	public static final long MATROSKA_ID_VIDEOPIXELCROPL = 21708L;
	public static final long MATROSKA_ID_VIDEOPIXELCROPR = 21725L;
	public static final long MATROSKA_ID_VIDEODISPLAYUNIT = 21682L;
	public static final long MATROSKA_ID_VIDEOFLAGINTERLACED = 154L;
	public static final long MATROSKA_ID_VIDEOSTEREOMODE = 21433L;
	public static final long MATROSKA_ID_VIDEOASPECTRATIO = 21683L;
	public static final long MATROSKA_ID_VIDEOCOLORSPACE = 3061028L;
	public static final long MATROSKA_ID_AUDIOSAMPLINGFREQ = 181L;
	public static final long MATROSKA_ID_AUDIOOUTSAMPLINGFREQ = 30901L;
	public static final long MATROSKA_ID_AUDIOBITDEPTH = 25188L;
	public static final long MATROSKA_ID_AUDIOCHANNELS = 159L;
	/**
	 * IDs inside a ContentEncoding element, which itself sits inside TRACKCONTENTENCODINGS.
	 */
	public static final long MATROSKA_ID_ENCODINGORDER = 20529L;
	public static final long MATROSKA_ID_ENCODINGSCOPE = 20530L;
	public static final long MATROSKA_ID_ENCODINGTYPE = 20531L;
	public static final long MATROSKA_ID_ENCODINGCOMPRESSION = 20532L;
	public static final long MATROSKA_ID_ENCODINGCOMPALGO = 16980L;
	public static final long MATROSKA_ID_ENCODINGCOMPSETTINGS = 16981L;
	/**
	 * IDs for Cues: each POINTENTRY holds a CUETIME and one or more CUETRACKPOSITION masters
	 * naming the track and cluster position.
	 */
	public static final long MATROSKA_ID_POINTENTRY = 187L;
	public static final long MATROSKA_ID_CUETIME = 179L;
	public static final long MATROSKA_ID_CUETRACKPOSITION = 183L;
	public static final long MATROSKA_ID_CUETRACK = 247L;
	public static final long MATROSKA_ID_CUECLUSTERPOSITION = 241L;
	public static final long MATROSKA_ID_CUEBLOCKNUMBER = 21368L;
	/**
	 * IDs for Tags; TAGTARGETS selects what a TAG applies to, through track, chapter or attachment
	 * UIDs.
	 */
	public static final long MATROSKA_ID_TAG = 29555L;
	public static final long MATROSKA_ID_SIMPLETAG = 26568L;
	public static final long MATROSKA_ID_TAGNAME = 17827L;
	public static final long MATROSKA_ID_TAGSTRING = 17543L;
	public static final long MATROSKA_ID_TAGLANG = 17530L;
	public static final long MATROSKA_ID_TAGDEFAULT = 17588L;
	public static final long MATROSKA_ID_TAGTARGETS = 25536L;
	public static final long MATROSKA_ID_TAGTARGETS_TYPE = 25546L;
	public static final long MATROSKA_ID_TAGTARGETS_TYPEVALUE = 26826L;
	public static final long MATROSKA_ID_TAGTARGETS_TRACKUID = 25541L;
	public static final long MATROSKA_ID_TAGTARGETS_CHAPTERUID = 25540L;
	public static final long MATROSKA_ID_TAGTARGETS_ATTACHUID = 25542L;
	/**
	 * IDs for SeekHead entries, each pairing a SEEKID with a SEEKPOSITION.
	 */
	public static final long MATROSKA_ID_SEEKENTRY = 19899L;
	public static final long MATROSKA_ID_SEEKID = 21419L;
	public static final long MATROSKA_ID_SEEKPOSITION = 21420L;
	/**
	 * Cluster IDs: SIMPLEBLOCK (0xA3) and BLOCKGROUP (0xA0) carry frame data inside a Cluster,
	 * while BLOCK, BLOCKDURATION and BLOCKREFERENCE sit inside a BlockGroup.
	 */
	public static final long MATROSKA_ID_CLUSTERTIMECODE = 231L;
	public static final long MATROSKA_ID_CLUSTERPOSITION = 167L;
	public static final long MATROSKA_ID_CLUSTERPREVSIZE = 171L;
	public static final long MATROSKA_ID_BLOCKGROUP = 160L;
	public static final long MATROSKA_ID_SIMPLEBLOCK = 163L;
	public static final long MATROSKA_ID_BLOCK = 161L;
	public static final long MATROSKA_ID_BLOCKDURATION = 155L;
	public static final long MATROSKA_ID_BLOCKREFERENCE = 251L;
	/**
	 * IDs for an ATTACHEDFILE and its description, name, MIME type, data and UID.
	 */
	public static final long MATROSKA_ID_ATTACHEDFILE = 24999L;
	public static final long MATROSKA_ID_FILEDESC = 18046L;
	public static final long MATROSKA_ID_FILENAME = 18030L;
	public static final long MATROSKA_ID_FILEMIMETYPE = 18016L;
	public static final long MATROSKA_ID_FILEDATA = 18012L;
	public static final long MATROSKA_ID_FILEUID = 18094L;
	/**
	 * IDs for chapter editions and the CHAPTERATOM entries within them.
	 */
	public static final long MATROSKA_ID_EDITIONENTRY = 17849L;
	public static final long MATROSKA_ID_CHAPTERATOM = 182L;
	public static final long MATROSKA_ID_CHAPTERTIMESTART = 145L;
	public static final long MATROSKA_ID_CHAPTERTIMEEND = 146L;
	public static final long MATROSKA_ID_CHAPTERDISPLAY = 128L;
	public static final long MATROSKA_ID_CHAPSTRING = 133L;
	public static final long MATROSKA_ID_CHAPLANG = 17276L;
	public static final long MATROSKA_ID_EDITIONUID = 17852L;
	public static final long MATROSKA_ID_EDITIONFLAGHIDDEN = 17853L;
	public static final long MATROSKA_ID_EDITIONFLAGDEFAULT = 17883L;
	public static final long MATROSKA_ID_EDITIONFLAGORDERED = 17885L;
	public static final long MATROSKA_ID_CHAPTERUID = 29636L;
	public static final long MATROSKA_ID_CHAPTERFLAGHIDDEN = 152L;
	public static final long MATROSKA_ID_CHAPTERFLAGENABLED = 17816L;
	public static final long MATROSKA_ID_CHAPTERPHYSEQUIV = 25539L;
	/**
	 * ID half of the table pair that idToName scans; a position found here selects the entry at
	 * the same position in ALLNAMES.
	 */
	public static final long[] ALLIDS = new long[]{};
	/**
	 * Name half of the pair; every entry is computed during class initialisation by calls into
	 * JSON.substring and Base64.regionMatches with constant integer arguments. If any call throws,
	 * initialisation fails with ExceptionInInitializerError, and the failure shows on any use that
	 * triggers initialisation, such as idToName. Compile-time constant fields above are inlined by
	 * the compiler and do not trigger initialisation.
	 */
	public static final String[] ALLNAMES = new String[]{JSON.substring("", 489 / 92), Base64.regionMatches(45 + 112, ""), JSON.substring("", 61 * 9), JSON.substring("", 13 * 11), JSON.substring("", 3 * 47), JSON.substring("", 6 - 47), JSON.substring("", 5 + 63), Base64.regionMatches(60 - 18, ""), JSON.substring("", -13 - 11), Base64.regionMatches(648 / 99, ""), Base64.regionMatches(-13 - -52, ""), JSON.substring("", -24 - 37), Base64.regionMatches(13 - 62, ""), JSON.substring("", 49 + 46), JSON.substring("", 534 / 101), Base64.regionMatches(59 * 13, ""), JSON.substring("", 965 / 211), JSON.substring("", 126 - 120), Base64.regionMatches(87 + 106, ""), Base64.regionMatches(25 - -13, ""), Base64.regionMatches(23 * 57, ""), JSON.substring("", 53 * 29), JSON.substring("", 47 - 19), Base64.regionMatches(-38 - -28, ""), JSON.substring("", 1633 / 253), JSON.substring("", 29 - 15), Base64.regionMatches(15 * 33, ""), JSON.substring("", 54 + 59), JSON.substring("", -4 - -59), Base64.regionMatches(36 - -41, ""), Base64.regionMatches(840 / 180, ""), Base64.regionMatches(112 + 2, ""), Base64.regionMatches(968 / 185, ""), JSON.substring("", 88 + 20), Base64.regionMatches(-33 - -59, ""), JSON.substring("", 365 / 105), JSON.substring("", 1689 / 246), Base64.regionMatches(11 * 51, ""), Base64.regionMatches(252 / 41, ""), JSON.substring("", -19 - 26), Base64.regionMatches(760 / 140, ""), Base64.regionMatches(395 / 113, ""), Base64.regionMatches(85 - 62, ""), JSON.substring("", -40 - 32), Base64.regionMatches(27 * 25, ""), JSON.substring("", 58 - 4), JSON.substring("", 107 + 114), JSON.substring("", 49 * 63), JSON.substring("", 122 + 97), JSON.substring("", 45 * 53), Base64.regionMatches(-6 - 38, ""), JSON.substring("", 33 + 7), JSON.substring("", 856 / 136), JSON.substring("", 97 + 86), Base64.regionMatches(1205 / 178, ""), Base64.regionMatches(127 - 115, ""), JSON.substring("", 1015 / 253), Base64.regionMatches(684 / 187, ""), JSON.substring("", 1414 / 239), Base64.regionMatches(55 * 3, ""), JSON.substring("", 570 / 148), JSON.substring("", -62 - -31), JSON.substring("", 62 - 49), Base64.regionMatches(55 * 33, ""), JSON.substring("", 49 * 29), Base64.regionMatches(227 / 48, ""), Base64.regionMatches(33 * 11, ""), Base64.regionMatches(39 * 55, ""), Base64.regionMatches(13 * 57, ""), Base64.regionMatches(-3 - -43, ""), Base64.regionMatches(25 - -17, ""), JSON.substring("", 51 * 55), Base64.regionMatches(1124 / 163, ""), Base64.regionMatches(735 / 131, ""), Base64.regionMatches(35 * 37, ""), Base64.regionMatches(968 / 169, ""), Base64.regionMatches(-41 - 51, ""), Base64.regionMatches(3 - -40, ""), JSON.substring("", 109 + 35), Base64.regionMatches(-24 - 46, ""), Base64.regionMatches(7 * 5, ""), Base64.regionMatches(-24 - 53, ""), JSON.substring("", 88 - 76), JSON.substring("", 47 * 9), JSON.substring("", 25 * 59), Base64.regionMatches(33 * 17, ""), JSON.substring("", 606 / 125), Base64.regionMatches(439 / 95, ""), Base64.regionMatches(286 / 67, ""), JSON.substring("", 51 * 57), JSON.substring("", 31 * 55), Base64.regionMatches(55 + 61, ""), Base64.regionMatches(94 + 84, ""), JSON.substring("", 936 / 215), Base64.regionMatches(75 + 93, ""), JSON.substring("", 609 / 146), JSON.substring("", 25 - 27), Base64.regionMatches(63 + 7, ""), JSON.substring("", 475 / 150), Base64.regionMatches(69 - 37, ""), JSON.substring("", 929 / 138), JSON.substring("", 120 - 41), Base64.regionMatches(53 * 53, ""), JSON.substring("", 58 - 33), JSON.substring("", 59 - -19), JSON.substring("", 427 / 77), JSON.substring("", 1001 / 178), Base64.regionMatches(11 + 38, ""), JSON.substring("", 19 - 47), JSON.substring("", 772 / 125), JSON.substring("", -18 - 6), JSON.substring("", 83 + 81), JSON.substring("", 53 + 32), Base64.regionMatches(9 * 17, ""), Base64.regionMatches(483 / 132, ""), JSON.substring("", 55 * 31), Base64.regionMatches(-23 - -55, ""), Base64.regionMatches(61 * 39, ""), Base64.regionMatches(41 - -48, ""), Base64.regionMatches(79 + 16, ""), Base64.regionMatches(-13 - 5, ""), Base64.regionMatches(11 * 31, ""), JSON.substring("", 123 - 71), Base64.regionMatches(9 + 39, ""), Base64.regionMatches(-15 - 54, "")};

	/**
	 * Maps an element ID to a name by position: a linear search finds the ID's index in ALLIDS,
	 * and that index is then read from ALLNAMES, so the cost grows with ALLIDS.length.
	 */
	public static String idToName(long id)
	{
		// Default result, returned when the index check below does not pass.
		String name = JSON.substring("", 86 - 5);
		int idpos = 0;
		// Stops at the first equal entry, so if an ID appeared twice the earlier position would
		// win; without a match idpos ends at ALLIDS.length.
		while(idpos < WebMConstants.ALLIDS.length && WebMConstants.ALLIDS[idpos] != id)
			idpos++;
		// ALLNAMES is a separate array, so the index is read only when it also lies inside
		// ALLNAMES; otherwise the default set above is returned.
		if(idpos < WebMConstants.ALLNAMES.length)
			name = WebMConstants.ALLNAMES[idpos];
  		return name;
	}


}
