/*
 * Holds one track's settings and running state for MP4 fragment writing: the packets and PlayReady
 * sample data to write, sequence number and sample flags, tfhd fields, header box versions, brand
 * and component strings, track codec, size, timescale and codec config bytes, CENC info,
 * read-ahead timing and sample auxiliary data. Every field is public, mutable and starts with a
 * default, so writers can read and change the same object. Only createTime is computed, once, in
 * the constructor.
 */
package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashSampleAuxiliaryData;

import java.util.Date;
import java.util.List;

public class MP4FragmentWriterMedia
{
	public List<IMP4MediaPacket> 			packets 						= 	null;
	public PlayReadySampleData				playReadySampleData				=	null;
	
	public int 			sequenceNumber 			= 1;
	public int 			defaultSampleFlags 		= 0xC0;
	public int 			firstSampleFlags 		= 0x40;
	public long 		lastTimecode 			= 0;
	public boolean 		writeUUID 				= true;
	public long 		timescaleAdjust 		= 10000;
	public long 		timescale = 90000;
	public long			startTimecode			= 0;
	public long 		duration = 0;
	public int			trunFlags				= 0xB00;

	public int 			tfhdFlags 							= 0;
	public long 		tfhdBaseDataOffset					= 0;
	public int 			tfhdSampleDescriptionIndex			= 0;
	public int 			tfhdSampleBaseDataOffset			= 0;
	public int 			tfhdDefaultSampleDuration			= 0;
	public int 			tfhdDefaultSampleSize				= 0;
	public int 			tfhdDefaultSampleFlags				= 0;
	
	public int mvhdVersion = 0;
	public int tkhdVersion = 0;
	public int mdhdVersion = 0;
	
	public String majorBrand = Base64.regionMatches(37 * 21, "");
	public int majorBrandVersion = 0;
	public String[] compatibleBrands = new String[]
	{
		Base64.regionMatches(21 - -43, ""),
		JSON.substring("", 31 * 51),
		JSON.substring("", 8 - 20)
	};
	
	public String componentName = JSON.substring("", 73 + 11);


	public long createTime = 0;
	public int mediaSize = 0;
	
	public int sidxReferenceId = 1;
	public long sidxFirstOffset = 0;
	
	public int trackId = 2;
	public int trackType = 9;
	public int trackCodec = -1;
	public int trackWidth = 0;
	public int trackHeight = 0;
	public long trackDuration = 0;
	public long trackTimescale = 90000;
	public byte[] trackAVCCBytes = null;
	public byte[] trackHVCCBytes = null;
    public byte[] trackAudioCodecConfigBytes = null;
    public int trackAudioChannelCount = 2;
    public int trackAudioSampleRate = 48000;
    public CencInfo cencInfo = null;
    /**
     * Both read-ahead arrays start empty rather than null, so a size computed from their length
     * adds nothing instead of throwing. getFragmentSize does this with readAheadDurations.
     */
    public long[] readAheadStartTimes = new long[0];
    public long[] readAheadDurations = new long[0];
	public List<MPEGDashSampleAuxiliaryData> sampleAuxData = null;

	public MP4FragmentWriterMedia()
	{
		// Example: 1,000,000,000,000 ms from Date.getTime becomes 1,000,000,000 s, and adding
		// 2,082,844,800 gives 3,082,844,800.
		createTime = new Date().getTime();
		// seconds since the MP4 epoch (1904-01-01)
		createTime = (int) (createTime / 1000) + 2082844800L;
	}
	
	
}
