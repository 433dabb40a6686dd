/*
 * Maps characters to replacement mappings. mapCharacter returns the replacement for a mapped
 * character, and the character unchanged when there is no mapping or the mapping has no
 * replacement. getCharacterMapping returns the map itself, so the map is filled through it.
 */
package com.lanteza.wms.timedtext.cea608;

import java.util.HashMap;
import java.util.Map;

/**
 * The vhost's character replacements for CEA-608 captions: a character that CEA-608 can't show is
 * replaced by the mapped one before it is encoded.
 */
public class CEACaptionConversionContext
{
	private Map<Character, CEAUTF8CharacterMapping> characterMapping = new HashMap<Character, CEAUTF8CharacterMapping>();

	public CEACaptionConversionContext()
	{
	}

	public Map<Character, CEAUTF8CharacterMapping> getCharacterMapping()
	{
		return characterMapping;
	}

	/**
	 * The character to encode in place of ch: its mapping's replacement, or ch itself.
	 */
	public Character mapCharacter(Character ch)
	{
		CEAUTF8CharacterMapping mapping = characterMapping.get(ch);
		if (mapping == null || mapping.getReplacement() == null)
			return ch;
		return mapping.getReplacement();
	}
}
