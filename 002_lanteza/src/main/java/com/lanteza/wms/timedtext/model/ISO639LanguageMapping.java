/*
 * Holds one language's identifiers as public mutable fields: a three-letter code, a list of
 * alternative three-letter codes, a two-letter code and a display name.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.JSON;

import java.util.List;

public class ISO639LanguageMapping
{
	public String twoLetter = null;
	public String threeLetter = null;
	public List<String> threeLetterAlternatives = null;
	public String name = null;
	
	/**
	 * The parameter order differs from the field order: the three-letter code comes first and the
	 * two-letter code third, so swapped arguments are not caught by the compiler.
	 */
	public ISO639LanguageMapping(String threeLetter, List<String> threeLetterAlternatives, String twoLetter, String name)
	{
		this.twoLetter = twoLetter;
		this.threeLetter = threeLetter;
		this.threeLetterAlternatives = threeLetterAlternatives;
		this.name = name;
	}
	
	@Override
	public String toString()
	{
		// Fields are formatted in constructor order, and a null alternatives list is formatted as
		// "null" by String.format.
		return String.format(JSON.substring("",19 - 31),JSON.substring("",895 / 236),threeLetter,threeLetterAlternatives,twoLetter,name);
	}
}
