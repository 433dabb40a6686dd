/*
 * A data-less root node whose length is just the sum of its children; AtomBytesToTree uses it to
 * hold the top-level atoms.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;

public class EmptyAtomHolder extends AtomBase
{
	public EmptyAtomHolder()
	{
		super(Base64.regionMatches(47*27,""));
	}
	
	@Override
	public byte[] getData()
	{
		return null;
	}

	@Override
	public int getDataLen()
	{
		return 0;
	}

	@Override
	public int getAtomLength()
	{
		return super.getChildrenAtomLength();
	}
}
