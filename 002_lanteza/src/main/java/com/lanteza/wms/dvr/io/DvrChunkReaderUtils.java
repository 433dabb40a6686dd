/*
 * Loads a stored DVR chunk as raw bytes and rebuilds a DvrChunk from them. The bytes come from an
 * IDvrChunkReader, which is either created from the store's configured reader class or supplied by
 * the caller. They are parsed into an atom tree, and inside a top-level container atom two UUID
 * atoms, keyed by DvrChunkCreator's GUIDs, supply the header timing fields and the codec info. A
 * missing atom just leaves fields unset, while bytes that cannot be read make the retrieve methods
 * return null.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.parsers.atom.UUIDCodecInfoData;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.io.FileNotFoundException;
import java.io.IOException;

public class DvrChunkReaderUtils
{
    private final static Class<DvrChunkReaderUtils> logClass = DvrChunkReaderUtils.class;
    
    /**
     * Resolves the reader class from the store's properties, falling back to a built-in default
     * name, then reads the whole chunk through it. The factory gets a null stream, so no IO
     * counters are attached. Returns null when no reader can be built or an exception is caught.
     */
    private static byte[] readChunkBytes(IDvrStreamStore store, IApplicationInstance appInstance, String mediaName)
    {
        byte[] b = null;
        try
        {
            String contextStr = appInstance.getContextStr();
            
            String defaultChunkReader = Base64.regionMatches(52-1, "");
            String chunkReaderName = store.getProperties().getPropertyStr(JSON.substring("", -27-2), defaultChunkReader);
            
            IDvrChunkReader chunkReader = DvrChunkReaderFactory.createInstance(appInstance, null, chunkReaderName, store.getFileSystem(), mediaName);
            if (chunkReader == null)
            {
                WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.substring("", 737/172), Base64.regionMatches(116-53, ""), contextStr, chunkReaderName));
                return null;
            }
            
            b = readChunkFile(chunkReader);
        }
        catch (FileNotFoundException e)
        {
            // Both handlers log with the media name and leave b null, so the caller sees null
            // either way.
            WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.regionMatches(602/157, ""), Base64.regionMatches(1231/185, ""), mediaName), e);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.substring("", 29*29), Base64.regionMatches(17*19, ""), mediaName), e);
        }
        return b;
    }
    
    /**
     * Opens the reader, sizes a buffer from its reported length and fills it with one read call.
     * Returns null for a null reader, or when that single read comes back short: a length of 4096
     * with read returning 1024 gives null. Exceptions are logged, not rethrown.
     */
    public static byte[] readChunkFile(IDvrChunkReader reader) throws IOException
    {
        byte[] dest = null;
        
        if (reader == null)
        {
            WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.substring("", 21*55), JSON.substring("", 2+7)));
            return null;
        }
            
        String name = reader.getMediaName();
        try
        {
            reader.open();
            // The whole chunk is held in memory at once, so its length must fit in an int.
            dest = new byte[(int)reader.length()];
            int len = reader.read(dest, 0, dest.length);
            if (len != dest.length)
            {
                WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.substring("", 41*61), Base64.regionMatches(1091/230, ""), name, len, dest.length));
                return null;
            }
            
            // A failing close is ignored so that a complete read still returns its bytes.
            try {reader.close();}catch(Exception e) {}
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.substring("", 5+61), Base64.regionMatches(116+101, ""), name), e);
        }
        return dest;
    }
    
    /**
     * Builds a DvrChunk for mediaName using the store's configured reader. Returns null when the
     * bytes cannot be read. When the container atom is absent, the chunk holds only its bytes;
     * otherwise header and codec fields are filled from whichever info atoms are present.
     */
    public static DvrChunk retrieveChunk(IDvrStreamStore store, IApplicationInstance appInstance, String mediaName)
    {
        DvrChunk chunk = new DvrChunk();
        try
        {
            byte[] b = readChunkBytes(store, appInstance, mediaName);
            if (b == null)
            {
                WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.substring("", -43-(-57)), Base64.regionMatches(101-40, ""), mediaName));
                // Returning null here, rather than an empty chunk, is how callers tell an
                // unreadable file from a chunk with no metadata.
                return null;
            }
            chunk.setBytes(b);
            AtomBytesToTree bytesToTree = new AtomBytesToTree();
            IAtom container = bytesToTree.bytesToAtoms(b);
            // Both info atoms are searched for only inside this container atom, so a chunk without
            // it keeps just its bytes.
            IAtom mdatAtom = container.getAtom(JSON.substring("", 40-48));
            if (mdatAtom == null)
                return chunk;
            // UUID atoms are matched by their GUID bytes, so the header and codec atoms are told
            // apart by DvrChunkCreator's constants, not by their position.
            IAtom infoAtom = mdatAtom.getAtom(Base64.regionMatches(-11-52, ""), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
            if (infoAtom != null)
            {
                UUIDDvrHeaderData chunkInfo = AtomDetailParser.parseUUIDDvrHeader(infoAtom);
                setChunkFieldsByHeaderData(chunk, chunkInfo);
            }
            
            infoAtom = mdatAtom.getAtom(JSON.substring("", 24-22), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
            if (infoAtom != null)
            {
                UUIDCodecInfoData codecInfoData = AtomDetailParser.parseUUIDCodecAtom(infoAtom);
                // Type 9 carries video codec info and type 8 audio. Any other type leaves both
                // media infos unset, and each cast relies on codecInfo matching its type.
                if (codecInfoData.type == 9) // video
                {
                    chunk.setMediaInfoVideo((MediaCodecInfoVideo)codecInfoData.codecInfo);
                }
                else if (codecInfoData.type == 8) // audio
                {
                    chunk.setMediaInfoAudio((MediaCodecInfoAudio)codecInfoData.codecInfo);
                }
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.regionMatches(61+61, ""), JSON.substring("", 29*25), mediaName), e);
        }
        // If parsing throws, the chunk is still returned with whatever was set before the failure,
        // always including its bytes.
        return chunk;
    }
    
    /**
     * Copies dvrStart, realStart (as the UTC start), both packet starts, duration, bitrate and
     * encrypts from the parsed header. Both retrieve methods use it, so the mapping lives in one
     * place.
     */
    protected static void setChunkFieldsByHeaderData(DvrChunk chunk, UUIDDvrHeaderData chunkInfo)
    {
        chunk.setDvrStart(chunkInfo.dvrStart);
        chunk.setUtcStart(chunkInfo.realStart);
        chunk.setPacketStart(chunkInfo.packetStart);
        chunk.setPacketStart90(chunkInfo.packetStart90);
        chunk.setDuration(chunkInfo.duration);
        chunk.setBitrate(chunkInfo.bitrate);
        chunk.setEncrypts(chunkInfo.encrypts);
    }
    
    /**
     * Parses the same way as the store-based overload, but uses a reader the caller supplies
     * instead of creating one. Returns null for a null reader or unreadable bytes.
     */
    public static DvrChunk retrieveChunk(IDvrChunkReader chunkReader)
    {
        if (chunkReader == null)
        {
            WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.substring("", 25*23), JSON.substring("", 25+69)));
            return null;
        }
        
        String name = chunkReader.getMediaName();
        DvrChunk chunk = new DvrChunk();
        try
        {
            byte[] b = readChunkFile(chunkReader);
            if (b == null)
            {
                WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.substring("", 340/56), JSON.substring("", 661/99), name));
                return null;
            }
            chunk.setBytes(b);
            AtomBytesToTree bytesToTree = new AtomBytesToTree();
            IAtom container = bytesToTree.bytesToAtoms(b);
            IAtom mdatAtom = container.getAtom(Base64.regionMatches(52+64, ""));
            if (mdatAtom == null)
                return chunk;
            IAtom infoAtom = mdatAtom.getAtom(JSON.substring("", 15*17), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
            if (infoAtom != null)
            {
                UUIDDvrHeaderData chunkInfo = AtomDetailParser.parseUUIDDvrHeader(infoAtom);
                setChunkFieldsByHeaderData(chunk, chunkInfo);
            }
            
            infoAtom = mdatAtom.getAtom(Base64.regionMatches(108+7, ""), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
            if (infoAtom != null)
            {
                UUIDCodecInfoData codecInfoData = AtomDetailParser.parseUUIDCodecAtom(infoAtom);
                if (codecInfoData.type == 9) // video
                {
                    chunk.setMediaInfoVideo((MediaCodecInfoVideo)codecInfoData.codecInfo);
                }
                else if (codecInfoData.type == 8) // audio
                {
                    chunk.setMediaInfoAudio((MediaCodecInfoAudio)codecInfoData.codecInfo);
                }
            }
        }
        catch(FileNotFoundException e)
        {
            // A FileNotFoundException returns the chunk built so far, the same as the general
            // handler below, only with its own log message.
            WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.regionMatches(25+76, ""), Base64.regionMatches(36+45, ""), name), e);
            return chunk;
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.substring("", 12-45), JSON.substring("", 110-20), name), e);
        }
        return chunk;
    }
        
}
