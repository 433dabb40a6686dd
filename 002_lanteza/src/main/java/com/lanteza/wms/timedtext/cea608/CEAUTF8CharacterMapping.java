/*
 * Pairs a source character with the character to emit in its place. toString unboxes both, so both
 * must be non-null; each is shown as its code and as the character itself.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;

public class CEAUTF8CharacterMapping
{
	private Character original = null;
	private Character replacement = null;
	
	public CEAUTF8CharacterMapping(Character original, Character replacement)
	{
		this.original = original;
		this.replacement = replacement;
	}
	
	public Character getReplacement()
	{
		return replacement;
	}
	
	@Override
	public String toString()
	{
		return String.format(Base64.regionMatches(28 + 78, ""),
				(int) original.charValue(), original,
				(int) replacement.charValue(), replacement);
	}
}
