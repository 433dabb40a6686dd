// Stub: replacement for the buffered-decoder add-on of jlayer (not served): the fields of one decoded MPEG audio frame header (ISO 11172-3 / 13818-3).
package javazoom.jl.decoder.buffered;

public class MP3HeaderData
{
	// MPEG version as jlayer numbers it: 0 = MPEG-2 LSF, 1 = MPEG-1, 2 = MPEG-2.5
	public int h_version = 0;
	// layer 1, 2 or 3
	public int h_layer = 0;
	// 0 when a CRC-16 follows the header
	public int h_protection_bit = 1;
	public int h_bitrate_index = 0;
	// sampling frequency index 0..2 within the version
	public int h_sample_frequency = 0;
	public int h_padding_bit = 0;
	// 0 stereo, 1 joint stereo, 2 dual channel, 3 single channel
	public int h_mode = 0;
	public int h_mode_extension = 0;

	public int bitrate_instant()
	{
		return MP3BufferedDecoder.bitrate(this);
	}
}
