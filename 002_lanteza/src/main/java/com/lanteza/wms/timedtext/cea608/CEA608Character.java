/*
 * Holds the character drawn in one display cell; an empty cell holds null and prints as an empty
 * string.
 */
package com.lanteza.wms.timedtext.cea608;

/**
 * One character cell of a CEA-608 display row.
 */
public class CEA608Character
{
	private Character character = null;

	public CEA608Character()
	{
	}

	public void drawCharacter(Character ch)
	{
		this.character = ch;
	}

	public Character getCharacter()
	{
		return character;
	}

	@Override
	public String toString()
	{
		return character == null ? "" : character.toString();
	}
}
