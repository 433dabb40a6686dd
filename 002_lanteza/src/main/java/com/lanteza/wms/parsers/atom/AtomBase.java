/*
 * Base tree node for size-prefixed box data: a string id, an optional raw payload and an ordered
 * list of child atoms. Lookups and removals match children by id, and optionally by a leading byte
 * prefix of their payload. Subclasses supply getAtomLength, which getChildrenAtomLength sums over
 * the children.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class AtomBase implements IAtom
{
	private String atomId = null;
	private List<IAtom> atoms = new ArrayList<IAtom>();
	private byte[] data = null;

	public AtomBase(String atomId)
	{
		this.atomId = atomId;
	}

	@Override
	public String getId()
	{
		return atomId;
	}

	@Override
	public byte[] getData()
	{
		return data;
	}
	
	@Override
	public int getDataLen()
	{
		// A null payload counts as length 0, so callers can compare lengths without a null check.
		return data == null ? 0 : data.length;
	}

	@Override
	public void setData(byte[] data)
	{
		this.data = data;
	}

	/**
	 * Sums getAtomLength of direct children only; each child's own length decides whether its
	 * children are counted.
	 */
	public int getChildrenAtomLength()
	{
		int atomLength = 0;
		for (int i = 0; i < atoms.size(); i++)
		{
			IAtom atom = atoms.get(i);
			atomLength += atom.getAtomLength();
		}
		return atomLength;
	}
	
	@Override
	public List<IAtom> getAtoms()
	{
		// Returns the field itself, so changes through it alter this node's children.
		return atoms;
	}
	
	@Override
	public void addAtom(IAtom atom)
	{
		atoms.add(atom);
	}
	
	/**
	 * Returns the first child with the id, or null; a null id throws NullPointerException.
	 */
	@Override
	public IAtom getAtom(String id)
	{
		for (int i = 0; i < atoms.size(); i++)
		{
			IAtom atom = atoms.get(i);
			if (id.equals(atom.getId()))
				return atom;
		}
		return null;
	}

	/**
	 * A null type never matches, and an empty one falls back to the id-only lookup. Otherwise the
	 * child's payload must begin with the given bytes; the length check first rejects payloads
	 * shorter than the prefix.
	 */
	@Override
	public IAtom getAtom(String id, byte[] atomType)
	{
		if (atomType == null)
			return null;

		int atomTypeLen = atomType.length;
		if (atomTypeLen == 0)
			return getAtom(id);
		
		for (int i = 0; i < atoms.size(); i++)
		{
			IAtom atom = atoms.get(i);
			if (id.equals(atom.getId()))
			{
				if (atomTypeLen <= atom.getDataLen() && BufferUtils.startsWith(atom.getData(), atomType))
				{
					return atom;
				}
			}
		}
		return null;
	}


	/**
	 * Removes only the first child with a matching id; later duplicates stay.
	 */
	@Override
	public void removeAtom(String id)
	{
		int atomIndex = -1;
		for (int i = 0; i < atoms.size(); i++)
		{
			IAtom atom = atoms.get(i);
			if (id.equals(atom.getId()))
			{
				atomIndex = i;
				break;
			}
		}
		
		if (atomIndex != -1)
		{
			atoms.remove(atomIndex);
		}
	}

	/**
	 * Uses the same matching rules as getAtom(id, atomType) and removes only the first match.
	 */
	@Override
	public void removeAtom(String id, byte[] atomType)
	{
		if (atomType == null)
			return;

		int atomTypeLen = atomType.length;
		if (atomTypeLen == 0)
		{
			removeAtom(id);
			return;
		}

		int atomIndex = -1;
		
		for (int i = 0; i < atoms.size(); i++)
		{
			IAtom atom = atoms.get(i);
			if (id.equals(atom.getId()))
			{
				if (atomTypeLen <= atom.getDataLen() && BufferUtils.startsWith(atom.getData(), atomType))
				{
					atomIndex = i;
					break;
				}
			}
		}
		
		if (atomIndex != -1)
		{
			atoms.remove(atomIndex);
		}
	}

	@Override
	public String toString()
	{
		return String.format(Base64.regionMatches(-15+17,""),getId(),getDataLen(),getDebugAtomBytes(data));
	}
	
	/**
	 * Shows at most the first 16 bytes, with newlines stripped so the result fits on one log line.
	 */
	protected String getDebugAtomBytes(byte[]atomBytes)
	{
		if (atomBytes == null)
			return "";
		return DebugUtils.formatBytes(atomBytes, 0, Math.min(atomBytes.length, 16)).replaceAll("\n", "");
	}

}
