/*
 * Checks how a rendition works out the bitrate it announces: a set total wins, otherwise the sum
 * of audio and video; audio-only announces only audio. The peak is the audio bitrate plus the
 * video peak, or plus the plain video bitrate when no peak is set.
 */
package com.lanteza.wms.medialist;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The bandwidth a rendition of an adaptive group announces (the HTTP streamers' playlists and
 * manifests read getBitrateTotal / getBitrateTotalPeak). Filling a MediaList from a SMIL file can't
 * run here: MediaListReaderSMIL's XPaths, element and attribute names are hidden strings.
 */
public class MediaListRenditionTest
{
	/**
	 * Sets the total, audio, video and video-peak bitrates and the audio-only flag on a new
	 * rendition.
	 */
	private static MediaListRendition rendition(int total, int audio, int video, int videoPeak, boolean audioOnly)
	{
		MediaListRendition rendition = new MediaListRendition();
		rendition.setBitrateTotal(total);
		rendition.setBitrateAudio(audio);
		rendition.setBitrateVideo(video);
		rendition.setBitrateVideoPeak(videoPeak);
		rendition.setWowzaAudioOnly(audioOnly);
		return rendition;
	}

	@Test
	public void totalBitrateComesFromTheTotalOrTheSumOfItsTracks()
	{
		assertEquals(900000, rendition(900000, 64000, 800000, 0, false).getBitrateTotal());
		// No total is set, so it is the sum 64000 + 800000 = 864000.
		assertEquals(864000, rendition(0, 64000, 800000, 0, false).getBitrateTotal());
		assertEquals(800000, rendition(0, 0, 800000, 0, false).getBitrateTotal());
		// Audio-only gives the audio bitrate even when a total is set.
		assertEquals("audio-only announces its audio", 64000, rendition(900000, 64000, 800000, 0, true).getBitrateTotal());

		// Audio plus the video peak: 64000 + 1200000 = 1264000. With peak 0 the plain video
		// bitrate is used, giving 864000.
		assertEquals(1264000, rendition(0, 64000, 800000, 1200000, false).getBitrateTotalPeak());
		assertEquals(864000, rendition(0, 64000, 800000, 0, false).getBitrateTotalPeak());
	}

}
