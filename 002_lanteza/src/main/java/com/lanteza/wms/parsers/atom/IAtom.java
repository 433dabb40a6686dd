/*
 * Interface for one node of a box tree, with data for leaves and a list of children; lookups and
 * removals go by four character id.
 */
package com.lanteza.wms.parsers.atom;

import java.util.List;

/**
 * A box (atom) of an MP4 / fragmented MP4 file as a tree: its four character id, its data (for a leaf) and its children.
 */
public interface IAtom
{
	public String getId();

	public byte[] getData();

	public int getDataLen();

	public void setData(byte[] data);

	/**
	 * Size of the whole box in bytes: header, data and children.
	 */
	public int getAtomLength();

	public List<IAtom> getAtoms();

	public void addAtom(IAtom atom);

	public IAtom getAtom(String id);

	/**
	 * The first child with the id whose data starts with atomType (for uuid boxes: the 16 byte extended type).
	 */
	public IAtom getAtom(String id, byte[] atomType);

	public void removeAtom(String id);

	/**
	 * Removes the child matching both the id and the leading data bytes, as getAtom does.
	 */
	public void removeAtom(String id, byte[] atomType);
}
