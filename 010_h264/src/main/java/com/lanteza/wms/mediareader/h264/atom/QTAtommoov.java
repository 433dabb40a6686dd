/*
 * Movie atom record holding the tracks in insertion order, a separate map from track id to track,
 * the udta child and PlayReady media info. Tracks are classified by comparing each track's minf
 * type against the three MINFTYPES lists, which drive the count, lookup and language methods. The
 * list and the id map are filled by separate calls, addTrak and putTrack, so a track in one is not
 * automatically in the other.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/***
 * QuickTime Movie Atom
 */
public class QTAtommoov extends QTAtom
{
	public static final String[]	MINFTYPES_AUDIO	= new String[] { Base64.regionMatches(48 + 29, ">#'4") };
	public static final String[]	MINFTYPES_VIDEO	= new String[] { JSON.substring("", 6 + 5) };
	public static final String[]	MINFTYPES_DATA	= new String[] { JSON.substring("", 424 / 93), JSON.substring("38>3", -51 - -7) };

	/**
	 * A track's position in this list is the track number used by getTrak and removeTrak.
	 */
	List<QTAtomtrak>				tracks			= new ArrayList<QTAtomtrak>();
	Map<Integer,QTAtomtrak>			tracksById		= new HashMap<Integer,QTAtomtrak>();
	QTAtomudta						udtaAtom		= null;
	PlayReadyMediaInfo	playReadyInfo	= null;

	public QTAtommoov(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}

	public QTAtommoov(QTAtom src)
	{
		super(src.type, src.offset, src.size, src.headerSize);
	}

	/**
	 * A second put with the same id replaces the earlier track.
	 */
	public void putTrack(int id, QTAtomtrak trakAtom)
	{
		tracksById.put(new Integer(id), trakAtom);
	}

	public QTAtomtrak getTrackById(int id)
	{
		return tracksById.get(new Integer(id));
	}

	public void addTrak(QTAtomtrak trak)
	{
		tracks.add(trak);
	}

	/**
	 * Removing shifts later tracks down by one, which renumbers them; an index outside the list
	 * throws IndexOutOfBoundsException.
	 */
	public QTAtomtrak removeTrak(int trakNumber)
	{
		return tracks.remove(trakNumber);
	}

	/* Track numbers start with 0 */
	public QTAtomtrak getTrak(int trakNumber)
	{
		// Numbers past the end return null; a negative number makes the list throw.
		return trakNumber < tracks.size() ? tracks.get(trakNumber) : null;
	}

	public int getTrakCount()
	{
		return tracks.size();
	}

	public QTAtomudta getUdtaAtom()
	{
		return udtaAtom;
	}

	public void setUdtaAtom(QTAtomudta udtaAtom)
	{
		this.udtaAtom = udtaAtom;
	}

	/**
	 * Returns the match at position minfIndex among tracks whose minf type is in the given list.
	 * When there are fewer matches than that, the last match is returned instead, and with no
	 * match at all the result is null. For example, with two video tracks, minfIndex 5 gives the
	 * second.
	 */
	public QTAtomtrak getTrackByMinf(String[] minfTypes, int minfIndex)
	{
		Set<String> minfSet = new HashSet<String>();
		int len = minfTypes.length;
		for (int i = 0; i < len; i++)
			minfSet.add(minfTypes[i]);

		QTAtomtrak qtTrack = null;
		int indx = 0;
		Iterator<QTAtomtrak> i = tracks.iterator();
		while (i.hasNext())
		{
			QTAtomtrak trackAtom = i.next();
			if (trackAtom != null && minfSet.contains(trackAtom.getMinfType()))
			{
				qtTrack = trackAtom;
				if (minfIndex == indx)
					break;
				indx++;
			}
		}

		return qtTrack;
	}
	
	/**
	 * Counts matching tracks; null entries in the list are skipped.
	 */
	public int getTrackCountByMinf(String[] minfTypes)
	{
		Set<String> minfSet = new HashSet<String>();
		int len = minfTypes.length;
		for (int i = 0; i < len; i++)
			minfSet.add(minfTypes[i]);

		int cnt = 0;
		Iterator<QTAtomtrak> i = tracks.iterator();
		while (i.hasNext())
		{
			QTAtomtrak trackAtom = i.next();
			if (trackAtom != null && minfSet.contains(trackAtom.getMinfType()))
				cnt++;
		}

		return cnt;
	}
	
	public int getVideoTrackCount()
	{
		return getTrackCountByMinf(MINFTYPES_VIDEO);
	}

	public int getAudioTrackCount()
	{
		return getTrackCountByMinf(MINFTYPES_AUDIO);
	}

	public int getDataTrackCount()
	{
		return getTrackCountByMinf(MINFTYPES_DATA);
	}

	/**
	 * Returns an empty string when no track matches or its stbl reports an invalid audio format.
	 * If a link in the mdia, minf, stbl chain is null, the exception is swallowed and the track
	 * found by getTrackByMinf is kept unchecked.
	 */
	public String getAudioTrackLanguage(int minfIndex)
	{
		QTAtomtrak atomTrack = getTrackByMinf(MINFTYPES_AUDIO, minfIndex);
		try
		{
			QTAtomstbl stblAtom = atomTrack != null ? atomTrack.getMdiaAtom().getMinfAtom().getStblAtom() : null;
			atomTrack = stblAtom.isValidAudioFormat() ? atomTrack : null;
		}
		catch (Exception ex)
		{
		}
		return atomTrack == null ? "" : atomTrack.getLanguageStr();
	}
	
	/**
	 * Same as the audio version, but the data-format test is applied.
	 */
	public String getDataTrackLanguage(int minfIndex)
	{
		QTAtomtrak atomTrack = getTrackByMinf(MINFTYPES_DATA, minfIndex);
		try
		{
			QTAtomstbl stblAtom = atomTrack != null ? atomTrack.getMdiaAtom().getMinfAtom().getStblAtom() : null;
			atomTrack = stblAtom.isValidDataFormat() ? atomTrack : null;
		}
		catch (Exception ex)
		{
		}
		return atomTrack == null ? "" : atomTrack.getLanguageStr();
	}

	/**
	 * Returns null when no track matches or the video format check fails. As in the language
	 * methods, a null link in the chain leaves the found track unchecked.
	 */
	public QTAtomtrak getVideoTrack(int minfIndex)
	{
		QTAtomtrak atomTrack = getTrackByMinf(MINFTYPES_VIDEO, minfIndex);
		try
		{
			QTAtomstbl stblAtom = atomTrack != null ? atomTrack.getMdiaAtom().getMinfAtom().getStblAtom() : null;
			atomTrack = stblAtom.isValidVideoFormat() ? atomTrack : null;
		}
		catch (Exception ex)
		{
		}
		return atomTrack;
	}

	/**
	 * Same pattern, using the audio list and the audio-format check.
	 */
	public QTAtomtrak getAudioTrack(int minfIndex)
	{
		QTAtomtrak atomTrack = getTrackByMinf(MINFTYPES_AUDIO, minfIndex);
		try
		{
			QTAtomstbl stblAtom = atomTrack != null ? atomTrack.getMdiaAtom().getMinfAtom().getStblAtom() : null;
			atomTrack = stblAtom.isValidAudioFormat() ? atomTrack : null;
		}
		catch (Exception ex)
		{
		}
		return atomTrack;
	}

	/**
	 * Same pattern, using the data list and the data-format check.
	 */
	public QTAtomtrak getDataTrack(int minfIndex)
	{
		QTAtomtrak atomTrack = getTrackByMinf(MINFTYPES_DATA, minfIndex);
		try
		{
			QTAtomstbl stblAtom = atomTrack != null ? atomTrack.getMdiaAtom().getMinfAtom().getStblAtom() : null;
			atomTrack = stblAtom.isValidDataFormat() ? atomTrack : null;
		}
		catch (Exception ex)
		{
		}
		return atomTrack;
	}

	public PlayReadyMediaInfo getPlayReadyInfo() 
	{
		return playReadyInfo;
	}

	public void setPlayReadyInfo(PlayReadyMediaInfo playReadyInfo) 
	{
		this.playReadyInfo = playReadyInfo;
	}
}
