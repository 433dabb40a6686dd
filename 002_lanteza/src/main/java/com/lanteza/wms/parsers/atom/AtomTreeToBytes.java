/*
 * Serializes a tree depth-first into one array sized by getAtomLength. Each box writes its length,
 * four id characters, its data and then its children, and every write returns the next position.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.BufferUtils;

/**
 * Writes an atom tree back into bytes, the reverse of AtomBytesToTree. The root holder of AtomBytesToTree.bytesToAtoms has no
 * header of its own: only its children are written.
 */
public class AtomTreeToBytes
{
	public byte[] toBytes(IAtom atom)
	{
		byte[] buffer = new byte[atom.getAtomLength()];
		if (atom instanceof EmptyAtomHolder)
			writeChildren(atom, buffer, 0);
		else
			writeAtom(atom, buffer, 0);
		return buffer;
	}

	private int writeAtom(IAtom atom, byte[] buffer, int pos)
	{
		BufferUtils.intToByteArray(atom.getAtomLength(), buffer, pos, 4);
		pos += 4;

		String id = atom.getId();
		for (int i = 0; i < 4; i++)
			buffer[pos + i] = (byte)(i < id.length() ? id.charAt(i) : ' ');
		pos += 4;

		byte[] data = atom.getData();
		if (data != null)
		{
			System.arraycopy(data, 0, buffer, pos, data.length);
			pos += data.length;
		}

		return writeChildren(atom, buffer, pos);
	}

	private int writeChildren(IAtom atom, byte[] buffer, int pos)
	{
		for (IAtom child : atom.getAtoms())
			pos = writeAtom(child, buffer, pos);
		return pos;
	}
}
