/*
 * A tree box whose size adds the 8 byte header, its data and its children; for example, 20 data
 * bytes and two 16 byte children give 60.
 */
package com.lanteza.wms.parsers.atom;

/**
 * A box of the atom tree: an 8 byte header (size, id) followed by its data and its children.
 */
public class Atom extends AtomBase
{
	public static final int ATOM_HEADER_SIZE = 8;

	public Atom(String atomId)
	{
		super(atomId);
	}

	@Override
	public int getAtomLength()
	{
		return ATOM_HEADER_SIZE + getDataLen() + getChildrenAtomLength();
	}
}
