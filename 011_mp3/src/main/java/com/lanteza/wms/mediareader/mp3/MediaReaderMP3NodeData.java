package com.lanteza.wms.mediareader.mp3;

/**
 * Data an MP3 media reader keeps for its node (the reader holds a reference to it, nothing more).
 */
public class MediaReaderMP3NodeData
{
}
