// Stub: replacement for the ID3v1 tag of the org.farng.mp3 ID3 library (not served): reads the 128-byte ID3v1/v1.1 tag at a file's end.
package org.farng.mp3.id3;

import java.nio.charset.StandardCharsets;

public abstract class AbstractID3v1
{
	private static final int TAG_SIZE = 128;

	// the ID3v1 genres (0-79) and their Winamp extensions (80-125)
	private static final String[] GENRES = {
		"Blues", "Classic Rock", "Country", "Dance", "Disco", "Funk", "Grunge", "Hip-Hop", "Jazz", "Metal",
		"New Age", "Oldies", "Other", "Pop", "R&B", "Rap", "Reggae", "Rock", "Techno", "Industrial",
		"Alternative", "Ska", "Death Metal", "Pranks", "Soundtrack", "Euro-Techno", "Ambient", "Trip-Hop", "Vocal", "Jazz+Funk",
		"Fusion", "Trance", "Classical", "Instrumental", "Acid", "House", "Game", "Sound Clip", "Gospel", "Noise",
		"AlternRock", "Bass", "Soul", "Punk", "Space", "Meditative", "Instrumental Pop", "Instrumental Rock", "Ethnic", "Gothic",
		"Darkwave", "Techno-Industrial", "Electronic", "Pop-Folk", "Eurodance", "Dream", "Southern Rock", "Comedy", "Cult", "Gangsta",
		"Top 40", "Christian Rap", "Pop/Funk", "Jungle", "Native American", "Cabaret", "New Wave", "Psychadelic", "Rave", "Showtunes",
		"Trailer", "Lo-Fi", "Tribal", "Acid Punk", "Acid Jazz", "Polka", "Retro", "Musical", "Rock & Roll", "Hard Rock",
		"Folk", "Folk-Rock", "National Folk", "Swing", "Fast Fusion", "Bebob", "Latin", "Revival", "Celtic", "Bluegrass",
		"Avantgarde", "Gothic Rock", "Progressive Rock", "Psychedelic Rock", "Symphonic Rock", "Slow Rock", "Big Band", "Chorus", "Easy Listening", "Acoustic",
		"Humour", "Speech", "Chanson", "Opera", "Chamber Music", "Sonata", "Symphony", "Booty Bass", "Primus", "Porn Groove",
		"Satire", "Slow Jam", "Club", "Tango", "Samba", "Folklore", "Ballad", "Power Ballad", "Rhythmic Soul", "Freestyle",
		"Duet", "Punk Rock", "Drum Solo", "A capella", "Euro-House", "Dance Hall",
	};

	private String songTitle = "";
	private String leadArtist = "";
	private String albumTitle = "";
	private String yearReleased = "";
	private String songComment = "";
	private String songGenre = "";
	private String trackNumberOnAlbum = "";

	protected AbstractID3v1()
	{
	}

	// reads a tag from its 128 bytes; null when they are not an ID3v1 tag
	public static AbstractID3v1 read(byte[] tag)
	{
		if (tag == null || tag.length < TAG_SIZE || tag[0] != 'T' || tag[1] != 'A' || tag[2] != 'G')
			return null;

		AbstractID3v1 id3v1 = new ID3v1();
		id3v1.songTitle = text(tag, 3, 30);
		id3v1.leadArtist = text(tag, 33, 30);
		id3v1.albumTitle = text(tag, 63, 30);
		id3v1.yearReleased = text(tag, 93, 4);
		// ID3v1.1: a zero byte before the comment's last byte, which then holds the track number
		if (tag[125] == 0 && tag[126] != 0)
		{
			id3v1.songComment = text(tag, 97, 28);
			id3v1.trackNumberOnAlbum = String.valueOf(tag[126] & 0xff);
		}
		else
			id3v1.songComment = text(tag, 97, 30);
		int genre = tag[127] & 0xff;
		if (genre < GENRES.length)
			id3v1.songGenre = GENRES[genre];
		else if (genre != 0xff)	// 255: no genre
			id3v1.songGenre = String.valueOf(genre);
		return id3v1;
	}

	// ISO-8859-1 text up to its first zero byte, without trailing blanks
	private static String text(byte[] tag, int offset, int length)
	{
		int end = offset;
		while (end < offset + length && tag[end] != 0)
			end++;
		return new String(tag, offset, end - offset, StandardCharsets.ISO_8859_1).trim();
	}

	public String getSongTitle()
	{
		return songTitle;
	}

	public String getLeadArtist()
	{
		return leadArtist;
	}

	public String getAlbumTitle()
	{
		return albumTitle;
	}

	public String getYearReleased()
	{
		return yearReleased;
	}

	public String getSongComment()
	{
		return songComment;
	}

	public String getSongGenre()
	{
		return songGenre;
	}

	public String getTrackNumberOnAlbum()
	{
		return trackNumberOnAlbum;
	}

	private static final class ID3v1 extends AbstractID3v1
	{
	}
}
