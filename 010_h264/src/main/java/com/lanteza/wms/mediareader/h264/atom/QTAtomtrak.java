/*
 * Collects a trak box's child boxes and identifiers, set by the parser, and answers questions
 * about the track. It finds the track's kind from the media header type lists in QTAtommoov and
 * decodes the language from the mdia language code. It also finds the encryption entry of any
 * sample. For fragmented files the parser records, per fragment, the first sample number and an
 * index object. A lookup finds the right fragment by floor search and reads the entry from the
 * file through the given reader.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.wms.drm.playready.PlayReadySampleIndex;
import com.lanteza.wms.drm.playready.PlayReadySampleInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A track box (trak): its header, media, user data and edit list, its number among the tracks of the file, and where the
 * PlayReady sample encryption entries of its fragments stand.
 */
public class QTAtomtrak extends QTAtom
{
	private QTAtomtkhd tkhdAtom = null;
	private QTAtommdia mdiaAtom = null;
	private QTAtomudta udtaAtom = null;
	/**
	 * Both stay -1 until the parser sets them. trackId is the ID taken from the file, and
	 * trackIndex is the position among the tracks.
	 */
	private int trackId = -1;
	private int trackIndex = -1;
	private List<QTEditListEntry> editList = new ArrayList<QTEditListEntry>();

	// first sample of a fragment -> where its sample encryption entries stand
	private TreeMap<Long, PlayReadySampleIndex> playReadyIndexes = new TreeMap<Long, PlayReadySampleIndex>();

	public QTAtomtrak(QTAtom src)
	{
		super(src);
	}

	public QTAtomtkhd getTkhdAtom()
	{
		return tkhdAtom;
	}

	public void setTkhdAtom(QTAtomtkhd tkhdAtom)
	{
		this.tkhdAtom = tkhdAtom;
	}

	public QTAtommdia getMdiaAtom()
	{
		return mdiaAtom;
	}

	public void setMdiaAtom(QTAtommdia mdiaAtom)
	{
		this.mdiaAtom = mdiaAtom;
	}

	public void setUdtaAtom(QTAtomudta udtaAtom)
	{
		this.udtaAtom = udtaAtom;
	}

	public int getTrackId()
	{
		return trackId;
	}

	public void setTrackId(int trackId)
	{
		this.trackId = trackId;
	}

	/**
	 * Position of the track among the tracks of the file (0 based).
	 */
	public int getTrackIndex()
	{
		return trackIndex;
	}

	public void setTrackIndex(int trackIndex)
	{
		this.trackIndex = trackIndex;
	}

	public void addEditListEntry(QTEditListEntry entry)
	{
		editList.add(entry);
	}

	/**
	 * The media header type of the track (one of QTAtommoov.MINFTYPES_*).
	 */
	public String getMinfType()
	{
		return mdiaAtom != null ? mdiaAtom.getMinfType() : null;
	}

	private boolean isMinfType(String[] minfTypes)
	{
		// A track without mdia has no type, so it counts as neither audio nor video.
		String minfType = getMinfType();
		if (minfType == null)
			return false;
		for (String type : minfTypes)
		{
			if (minfType.equals(type))
				return true;
		}
		return false;
	}

	public boolean isAudio()
	{
		return isMinfType(QTAtommoov.MINFTYPES_AUDIO);
	}

	public boolean isVideo()
	{
		return isMinfType(QTAtommoov.MINFTYPES_VIDEO);
	}

	/**
	 * The language of the media header (ISO 639-2/T, three lower case letters packed in 5 bits each); empty for none.
	 */
	public String getLanguageStr()
	{
		if (mdiaAtom == null)
			return "";

		int language = mdiaAtom.getLanguage();
		// values below 0x400 are Macintosh language codes, 0x7fff is unspecified
		if (language < 0x400 || language == 0x7fff)
			return "";

		StringBuffer str = new StringBuffer();
		// Each letter is stored as its value minus 0x60, so adding 0x60 back gives a to z. For
		// example, 0x15C7 splits into 5, 14 and 7, which gives "eng".
		str.append((char)(((language >> 10) & 0x1f) + 0x60));
		str.append((char)(((language >> 5) & 0x1f) + 0x60));
		str.append((char)((language & 0x1f) + 0x60));
		return str.toString();
	}

	/**
	 * Notes where the sample encryption entries of the fragment that starts with sample startSample (0 based) stand.
	 */
	public void addPlayReadyIndex(long startSample, PlayReadySampleIndex sampleIndex)
	{
		playReadyIndexes.put(startSample, sampleIndex);
	}

	/**
	 * Whether the track's fragments carry PlayReady sample encryption entries.
	 */
	public boolean isPlayReadySampleInfo()
	{
		return !playReadyIndexes.isEmpty();
	}

	/**
	 * The sample encryption entry of a sample (0 based), read from the file; null when there is none.
	 */
	public PlayReadySampleInfo getPlayReadySampleInfo(IRandomAccessReader reader, long sample)
	{
		// floorEntry picks the fragment with the largest start sample not above sample. For
		// example, with fragments starting at 0 and 120, sample 130 maps to the second fragment at
		// relative index 10. The entry is null only when sample lies before every recorded start.
		Map.Entry<Long, PlayReadySampleIndex> entry = playReadyIndexes.floorEntry(sample);
		if (entry == null)
			return null;
		return entry.getValue().readSampleInfo(reader, (int)(sample - entry.getKey()));
	}
}
