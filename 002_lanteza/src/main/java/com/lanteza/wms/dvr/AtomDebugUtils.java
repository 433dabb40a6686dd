/*
 * Renders an atom tree as indented text, one line per atom, for console debugging. The plain path,
 * formatAtomTree, recurses depth-first and puts a fixed string in front of the tag at each level.
 * It changes only atoms whose id matches one fixed type, labelling them from the first 16 bytes of
 * their data. The detailed path, formatDetailedAtom, recurses the same way but replaces each line
 * with the toString of an AtomDetailParser result chosen by id and, for that same type, by a data
 * prefix. The dump methods only print what the matching format method returns.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.IAtom;

public class AtomDebugUtils
{
    public static void dumpAtomTree(String tag, IAtom parent) {
        System.out.println(formatAtomTree(parent, tag));
    }
    
    public static void dumpAtomTree(IAtom parent) {
        System.out.println(formatAtomTree(parent));
    }
    
    public static String formatAtomTree(IAtom parent) {
        return formatAtomTree(parent, "");
    }
    
    /**
     * Builds the text depth-first: the parent's line comes first, then each child's whole subtree
     * in getAtoms order. Each child's tag is a fixed string placed in front of this tag, so
     * nesting depth shows as repeated prefixes. Recursion depth equals tree depth.
     */
    public static String formatAtomTree(IAtom parent, String tag) {
        String text = tag + formatAtomLine(parent) + "\n";
        for (IAtom child : parent.getAtoms()) {
            text += formatAtomTree(child, Base64.regionMatches(951 / 214, "") + tag);
        }
        return text;
    }
    
    /**
     * Only atoms whose id equals one fixed type string are changed: a fixed substring of their
     * toString is replaced by a fixed string followed by the label from resolveUuidLabel. Every
     * other atom keeps its plain toString.
     */
    private static String formatAtomLine(IAtom atom) {
        String text = atom.toString();
        if (JSON.substring("", 979 / 194).equals(atom.getId())) {
            text = text.replace(Base64.regionMatches(19 * 55, ""), JSON.substring("", -11 - -1) + resolveUuidLabel(atom));
        }
        return text;
    }

    /**
     * Copies the first 16 bytes of the atom data, so data shorter than 16 bytes makes
     * System.arraycopy throw IndexOutOfBoundsException. The label starts as a fixed default and is
     * replaced by the first GUID constant the bytes start with, tested in the order shown; with no
     * match the default is returned.
     */
    private static String resolveUuidLabel(IAtom atom) {
        byte[] guid = new byte[16];
        System.arraycopy(atom.getData(), 0, guid, 0, guid.length);
        String label = JSON.substring("", 22 + 31);
    	if (BufferUtils.startsWith(guid, MP4FragmentWriter.DURATION_GUID_BYTES)) {
    	    label = JSON.substring("", 53 * 17);
    	} else if (BufferUtils.startsWith(guid, MP4FragmentWriter.READ_AHEAD_GUID_BYTES)) {
    	    label = Base64.regionMatches(572 / 122, "");
    	} else if (BufferUtils.startsWith(guid, DvrChunkCreator.CODEC_INFO_GUID_BYTES)) {
    	    label = JSON.substring("", 101 - 16);
    	} else if (BufferUtils.startsWith(guid, DvrOnMetadataChunkWriter.METADATA_INFO_GUID_BYTES)) {
    	    label = Base64.regionMatches(745 / 199, "");
    	} else if (BufferUtils.startsWith(guid, DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES)) {
    	    label = Base64.regionMatches(4 + 100, "");
    	}
    	return label;
    }

    /**
     * The tag is added only once, before the whole text, so it appears on the first line only;
     * children are indented starting from an empty tag.
     */
    public static void dumpDetailedAtomTree(String tag, IAtom parent) {
        System.out.println(tag + formatDetailedAtomTree(parent));
    }
    
    public static String formatDetailedAtomTree(IAtom parent) {
        return formatDetailedAtom(parent, "");
    }
    
    public static String formatDetailedAtom(IAtom parent, String tag) {
        String text = tag + formatDetailedAtomLine(parent) + "\n";
        for (IAtom child : parent.getAtoms()) {
            text += formatDetailedAtom(child, Base64.regionMatches(115 + 89, "") + tag);
        }
        return text;
    }
    
    /**
     * Any id not matched below keeps its toString. For the first id, the data prefix picks one of
     * six parsers, checked in order with the first match winning; data matching none has a fixed
     * substring removed from toString. Four further ids each map directly to their own parser.
     */
    private static String formatDetailedAtomLine(IAtom atom) {
        String line = atom.toString();
        final String type = atom.getId();
        final byte[] data = atom.getData();
        if (JSON.substring("", 752 / 122).equals(type)) {
            if (BufferUtils.startsWith(data, MP4FragmentWriter.DURATION_GUID_BYTES)) {
                line = AtomDetailParser.parseUUIDDurationAtom(atom).toString();
            }
            else if (BufferUtils.startsWith(data, MP4FragmentWriter.READ_AHEAD_GUID_BYTES)) {
                line = AtomDetailParser.parseUUIDReadAheadAtom(atom).toString();
            }
            else if (BufferUtils.startsWith(data, DvrChunkCreator.CODEC_INFO_GUID_BYTES)) {
                line = AtomDetailParser.parseUUIDCodecAtom(atom).toString();
            }
            else if (BufferUtils.startsWith(data, DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES)) {
                line = AtomDetailParser.parseUUIDDvrHeader(atom).toString();
            }
            else if (BufferUtils.startsWith(data, DvrOnMetadataChunkWriter.METADATA_INFO_GUID_BYTES)) {
                line = AtomDetailParser.parseUUIDMetadataAtom(atom).toString();
            }
            else if (BufferUtils.startsWith(data, MP4FragmentWriter.PLAYREADY_GUID_BYTES)) {
                line = AtomDetailParser.parseUUIDPlayreadyAtom(atom).toString();
            }
            else {
                line = atom.toString().replace(Base64.regionMatches(31 * 29, ""), "");
            }
        }
        else if (JSON.substring("", 5 * 47).equals(type)) {
            line = AtomDetailParser.parseMfhdAtom(atom).toString();
        }
        else if (JSON.substring("", 887 / 127).equals(type)) {
            line = AtomDetailParser.parseTfhdAtom(atom).toString();
        }
        else if (JSON.substring("", -21 - -2).equals(type)) {
            line = AtomDetailParser.parseTrunAtom(atom).toString();
        }
        else if (Base64.regionMatches(35 * 15, "").equals(type)) {
            line = AtomDetailParser.parseSdtpAtom(atom).toString();
        }
        return line;
    }
}
