/*
 * Merges a caption timeline into an H.264 cursor's audio and video sample order. The constructor
 * snapshots one language's captions once, and captionSample is the data-track position. Every
 * per-sample accessor first asks getCurrentType whether a caption is the current sample. Moves
 * advance either captionSample or the base cursor, and dataDataToAMF builds a caption's message on
 * demand.
 */
package com.lanteza.wms.timedtext.impl;

import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.mediareader.h264.H264Cursor;
import com.lanteza.wms.mediareader.h264.IQTDataDataToAMF;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMFDataSet;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;

/**
 * An H264Cursor over the video and audio tracks of a file whose data track is the caption timeline of a timed text provider
 * for one language. Caption n (in start time order) is data sample n: it has no place in the file (file location -1, size 0),
 * its time is the caption's start time (milliseconds, so the data timescale is 1000), and {@link #dataDataToAMF} gives the AMF
 * data message that is sent for it. Captions come in time order with the audio and video samples, before them on equal times.
 */
public class H264CursorCaptionProvider extends H264Cursor implements IQTDataDataToAMF
{
	/**
	 * Track index written into caption messages when the provider has no language rendition for
	 * languageId.
	 */
	public static final int DEFAULT_TRACKINDEX = 99;

	protected ITimedTextProviderAMF captionProvider = null;
	protected String languageId = null;
	protected TimedTextAMF[] captions = null;
	/**
	 * Index of the current caption. Moves can carry it to -1 or captions.length, which
	 * isCaptionAvailable treats as no caption.
	 */
	protected long captionSample = 0;

	public H264CursorCaptionProvider(ITimedTextProviderAMF captionProvider, String languageId, QTAtomtrak videoTrak, QTAtomtrak audioTrak)
	{
		this(captionProvider, languageId, videoTrak, audioTrak, CURSORTYPE_TIMEORDER);
	}

	public H264CursorCaptionProvider(ITimedTextProviderAMF captionProvider, String languageId, QTAtomtrak videoTrak, QTAtomtrak audioTrak, int cursorType)
	{
		super(videoTrak, audioTrak, null, cursorType);
		this.captionProvider = captionProvider;
		this.languageId = languageId;

		TimedTextAMF[] list = new TimedTextAMF[0];
		// Requests the whole timeline from 0 to Long.MAX_VALUE once. Because the values are copied
		// into an array, captions added to the provider later do not reach this cursor.
		TimedTextAMFDataSet dataSet = captionProvider != null ? captionProvider.getTimedTextAMF(languageId, 0, Long.MAX_VALUE) : null;
		if (dataSet != null)
		{
			// Copies the map values while holding the data set's monitor. dataTimecodeToSample
			// binary-searches this array by start time, so it depends on the map iterating in
			// start-time order.
			synchronized (dataSet)
			{
				list = dataSet.getTimedTextMap().values().toArray(list);
			}
		}
		this.captions = list;
	}

	@Override
	public void close()
	{
		super.close();
		// With the array gone, containsData is false and every caption accessor reports no
		// caption.
		captions = null;
	}

	protected boolean isCaptionAvailable()
	{
		// Also false whenever the base cursor's dataAtEnd flag is set, whatever captionSample
		// holds.
		return captions != null && !dataAtEnd && captionSample >= 0 && captionSample < captions.length;
	}

	protected TimedTextAMF getCaption(long sample)
	{
		TimedTextAMF[] list = captions;
		if (list == null || sample < 0 || sample >= list.length)
			return null;
		return list[(int)sample];
	}

	// ---- which sample is current

	@Override
	public int getCurrentType()
	{
		// the base class orders the video and audio samples (it has no data track)
		int type = super.getCurrentType();
		if (!isCaptionAvailable())
			return type;
		// -1 from the base means no audio or video sample is left, so a remaining caption is the
		// current sample.
		if (type == -1)
			return TYPE_DATA;

		long mediaTime = type == TYPE_VIDEO ? vCursor.getTimeMillis() : aCursor.getTimeMillis();
		long captionTime = captions[(int)captionSample].getStartTime();
		// on equal times the caption comes first (in reverse: last)
		if (direction >= 0 ? captionTime <= mediaTime : captionTime >= mediaTime)
			return TYPE_DATA;
		return type;
	}

	@Override
	public long getSample()
	{
		// Each accessor below asks getCurrentType again, so they all describe the same sample as
		// long as no move happens in between.
		if (getCurrentType() == TYPE_DATA)
			return captionSample;
		return super.getSample();
	}

	@Override
	public long getTimeMillis()
	{
		if (getCurrentType() == TYPE_DATA)
			return captions[(int)captionSample].getStartTime();
		return super.getTimeMillis();
	}

	@Override
	public long getFileLoc()
	{
		if (getCurrentType() == TYPE_DATA)
			return -1;
		return super.getFileLoc();
	}

	@Override
	public long getSize()
	{
		if (getCurrentType() == TYPE_DATA)
			return 0;
		return super.getSize();
	}

	@Override
	public long getSampleDesc()
	{
		if (getCurrentType() == TYPE_DATA)
			return 0;
		return super.getSampleDesc();
	}

	@Override
	public boolean isKeyFrame()
	{
		if (getCurrentType() == TYPE_DATA)
			return true;
		return super.isKeyFrame();
	}

	@Override
	public void moveNextSample()
	{
		// Switching direction flips the tie rule in getCurrentType. currentTypeValid is cleared so
		// the type is worked out again before choosing which source to advance.
		if (direction < 0)
		{
			direction = 1;
			currentTypeValid = false;
		}
		// Advances only the source of the current sample: the caption index or the base cursor.
		if (getCurrentType() == TYPE_DATA)
			captionSample++;
		else
			super.moveNextSample();
	}

	@Override
	public void movePrevSample()
	{
		if (direction > 0)
		{
			direction = -1;
			currentTypeValid = false;
		}
		if (getCurrentType() == TYPE_DATA)
			captionSample--;
		else
			super.movePrevSample();
	}

	// ---- the caption (data) track

	@Override
	public boolean containsData()
	{
		return captions != null;
	}

	@Override
	public long getDataSampleCount()
	{
		TimedTextAMF[] list = captions;
		return list != null ? list.length : 0;
	}

	@Override
	public long getDataSample()
	{
		return captions != null ? captionSample : -1;
	}

	@Override
	public void setDataSample(long sample)
	{
		// The value is stored without a range check. An index outside the array makes
		// isCaptionAvailable false. The base cursor is told too.
		if (captions != null)
			captionSample = sample;
		super.setDataSample(sample);
	}

	@Override
	public boolean getDataSampleValid(long sample)
	{
		return getCaption(sample) != null;
	}

	@Override
	public boolean isAtDataEnd()
	{
		return !isCaptionAvailable();
	}

	@Override
	public long dataTimeMillisToTimecode(long millis)
	{
		// Caption times are already in milliseconds, so timecode and milliseconds are the same
		// number.
		return captions != null ? millis : -1;
	}

	/**
	 * The last caption that starts at or before timecode (the first one when none does); -1 without captions.
	 */
	@Override
	public long dataTimecodeToSample(long timecode)
	{
		TimedTextAMF[] list = captions;
		if (list == null || list.length == 0)
			return -1;

		// Example: with starts 1000, 4000 and 9000, timecode 5000 gives index 1. found stays 0
		// when every caption starts later.
		int low = 0;
		int high = list.length - 1;
		int found = 0;
		while (low <= high)
		{
			int mid = (low + high) >>> 1;
			if (list[mid].getStartTime() <= timecode)
			{
				found = mid;
				low = mid + 1;
			}
			else
				high = mid - 1;
		}
		return found;
	}

	/**
	 * Start time of a caption; past the last caption the end of the last.
	 */
	@Override
	public long dataSampleToTimecode(long sample)
	{
		TimedTextAMF[] list = captions;
		if (list == null)
			return -1;
		// Before the first sample, or when there are no captions, the time is 0.
		if (sample < 0 || list.length == 0)
			return 0;
		if (sample >= list.length)
		{
			TimedTextAMF last = list[list.length - 1];
			// Taking the max covers a caption whose end time is below its start time.
			return Math.max(last.getStartTime(), last.getEndTime());
		}
		return list[(int)sample].getStartTime();
	}

	@Override
	public long dataTimecodeToTimeMillis(long timecode)
	{
		return captions != null ? timecode : -1;
	}

	// ---- the AMF data message of a caption

	/**
	 * The AMF data message of caption sample: its text type as the handler name, then an object with its text, the track index
	 * of the language rendition and the language. The file data (buff) is not used: captions have none.
	 */
	@Override
	public byte[] dataDataToAMF(long sample, QTAtomtrak trak, byte[] buff, int off, int len)
	{
		TimedTextAMF caption = getCaption(sample);
		if (caption == null)
			return null;

		// Falls back to DEFAULT_TRACKINDEX when there is no provider or no rendition for the
		// language.
		int trackIndex = DEFAULT_TRACKINDEX;
		TimedTextLanguageRenditionAMF rendition = captionProvider != null ? captionProvider.getLanguageRenditionAMF(languageId) : null;
		if (rendition != null)
			trackIndex = rendition.getTrackIndex();

		// A caption without its own language takes the cursor's languageId, and a null text is
		// sent as an empty string.
		String language = caption.getLanguageId() != null ? caption.getLanguageId() : languageId;
		String text = caption.getText() != null ? caption.getText() : "";

		// Item order matters: the text type string comes first, then the object.
		AMFDataList amfDataList = new AMFDataList();
		AMFDataObj obj = new AMFDataObj();
		amfDataList.add(new AMFDataItem(caption.getTextType()));
		amfDataList.add(obj);

		// Keys come from Base64.regionMatches with fixed arguments. The four puts give, in order,
		// an empty value, the track index, the language and the text.
		obj.put(Base64.regionMatches(45 - 35, ""), new AMFDataItem(""));
		obj.put(Base64.regionMatches(92 + 35, ""), new AMFDataItem(trackIndex));
		obj.put(Base64.regionMatches(12 - -1, ""), new AMFDataItem(language));
		obj.put(Base64.regionMatches(108 / 35, ""), new AMFDataItem(text));

		return amfDataList.serialize(0);
	}
}
