/*
 * Keeps two static lookup tables of ISO 639 language mappings and uses them to convert between
 * two-letter and three-letter codes, to turn a caption language string into a three-letter code,
 * and to find a display name. One table is keyed by two-letter code; the other is keyed by primary
 * three-letter code and by any alternative three-letter codes. The tables are built once during
 * class initialization, when the initializer of the initialized field calls initializeLanguages,
 * which adds a fixed list of entries through addLanguage. After that, addLanguage and
 * removeLanguage change the same shared tables at runtime, and every lookup reads whatever they
 * hold at that moment. Lookups are exact HashMap key matches, so the case and spacing of a code
 * must match the stored key.
 */
package com.lanteza.wms.timedtext.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class TimedTextLanguageUtils
{
	private static final Class<TimedTextLanguageUtils> selfClass = TimedTextLanguageUtils.class;

	/**
	 * Holds one entry per distinct two-letter key. A later mapping added with the same two-letter
	 * code replaces the earlier one, because put overwrites. Neither map field has an initializer
	 * of its own, so the maps created inside initializeLanguages, which runs from the later
	 * initialized field, are not overwritten by field initialization afterwards.
	 */
	private static HashMap<String,ISO639LanguageMapping> mappingsByTwoLetter;
	/**
	 * Several keys can point at the same mapping object here: its primary three-letter code and
	 * each of its alternative three-letter codes. Because of this, a lookup by an alternative code
	 * finds the same mapping as a lookup by the primary code.
	 */
	private static HashMap<String,ISO639LanguageMapping> mappingsByThreeLetter;
	
	// fills the lookup tables when the class is loaded
	private static boolean initialized =  initializeLanguages();
	
	/**
	 * Maps a two-letter code to the primary three-letter code of the stored mapping. It returns
	 * null when no mapping is registered under that exact key.
	 */
	public static String iso639TwoLetterToThreeLetterLanguageCode(String twoLetter)
	{
		// Reads the two-letter table directly, so the result reflects any addLanguage or
		// removeLanguage calls made since class initialization.
		ISO639LanguageMapping language = mappingsByTwoLetter.get(twoLetter);
		if(language == null)
			return null;
		
		// This is the mapping's primary threeLetter value, never one of its alternatives, even
		// when the mapping also has alternatives registered.
		return language.threeLetter;
	}

	/**
	 * Maps a three-letter code to its two-letter code. Alternative three-letter codes are also
	 * keys in the three-letter table, so passing either the primary code or an alternative returns
	 * the same two-letter code.
	 */
	public static String iso639ThreeLetterToTwoLetterLanguageCode(String threeLetter)
	{
		// A null result covers both an unknown code and a code whose mapping has been removed from
		// this table.
		ISO639LanguageMapping language = mappingsByThreeLetter.get(threeLetter);
		if(language == null)
			return null;
		
		return language.twoLetter;
	}
	
	/**
	 * Creates both tables from scratch and fills them with the built-in entries. It is invoked
	 * from the static initializer of the initialized field, so it runs once when the class is
	 * initialized. It is synchronized on the class, like addLanguage and removeLanguage, so it
	 * does not interleave with those methods.
	 */
	private static synchronized boolean initializeLanguages()
	{
		// Assigning new maps replaces any earlier ones, so a call here would also discard entries
		// added at runtime through addLanguage.
		mappingsByTwoLetter = new HashMap<String, ISO639LanguageMapping>();
		mappingsByThreeLetter = new HashMap<String, ISO639LanguageMapping>();
		
		// Each entry builds an ISO639LanguageMapping from a computed code string, an optional list
		// of alternative codes (null when there are none), a second computed code string and an
		// English display name, then registers it through addLanguage. The relative order of
		// entries matters only where two entries produce the same key, because the later put wins.
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.JSON.substring("fi{",135), null, com.lanteza.util.Base64.regionMatches(105, "(+"), "Afar"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.Base64.regionMatches(154, "{yw"), null, com.lanteza.util.Base64.regionMatches(-69, "z~"), "Abkhaz"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.Base64.regionMatches(93, "<(:"), null, com.lanteza.util.Base64.regionMatches(119, "6="), "Avestan"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.JSON.substring("pta",17), null, com.lanteza.util.JSON.substring("8<",217), "Afrikaans"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.JSON.substring("!*#",-32), null, com.lanteza.util.JSON.substring("le",45), "Akan"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.Base64.regionMatches(4, "ehn"), null, com.lanteza.util.JSON.substring("ry",275), "Amharic"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.JSON.substring("ewa",4), null, com.lanteza.util.Base64.regionMatches(407, "vv"), "Aragonese"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.Base64.regionMatches(-95, "`pb"), null, com.lanteza.util.JSON.substring("{i",26), "Arabic"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.Base64.regionMatches(3233, "`qn"), null, com.lanteza.util.JSON.substring("$5",2021), "Assamese"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.JSON.substring("brd",3), null, com.lanteza.util.Base64.regionMatches(58, "{m"), "Avaric"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.JSON.substring("/6=",-18), null, com.lanteza.util.Base64.regionMatches(6, "g~"), "Aymara"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.JSON.substring("e\u007fc",4), null, com.lanteza.util.Base64.regionMatches(63, "~:"), "Azerbaijani"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.JSON.substring("kk`",41), null, com.lanteza.util.Base64.regionMatches(-31, "##"), "Bashkir"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.JSON.substring("yyq",539), null, com.lanteza.util.Base64.regionMatches(3, "aa"), "Belarusian"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.JSON.substring("yiq",2491), null, com.lanteza.util.Base64.regionMatches(27, "y{"), "Bulgarian"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.Base64.regionMatches(3213, "ogg"), null, com.lanteza.util.JSON.substring("fm",4), "Bihari"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.Base64.regionMatches(-2, "<6s"), null, com.lanteza.util.Base64.regionMatches(741, "'/"), "Bislama"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.Base64.regionMatches(-55, "++&"), null, com.lanteza.util.Base64.regionMatches(83, "19"), "Bambara"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.Base64.regionMatches(145, "sw}"), null, com.lanteza.util.Base64.regionMatches(4, "fk"), "Bengali"));
		// Declared once and reassigned before each entry that carries alternatives, so each of
		// those entries gets its own list.
		List<String> alt;
		// A new list is created here rather than clearing and reusing the old one. That way, a
		// mapping that keeps a reference to the list it was given is not changed when the next
		// entry's alternatives are added.
		alt = new ArrayList<String>();
		alt.add(com.lanteza.util.Base64.regionMatches(67, "7-'"));
		// The single alternative added above becomes an extra key in the three-letter table,
		// pointing at this mapping. The display name, which contains commas, is returned whole by
		// determineCaptionLanguageName.
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.JSON.substring("')#",101), alt, com.lanteza.util.Base64.regionMatches(5, "gi"), "Tibetan Standard, Tibetan, Central"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.JSON.substring("3 6",1521), null, com.lanteza.util.JSON.substring("av",3), "Breton"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.JSON.substring("dh{",6), null, com.lanteza.util.Base64.regionMatches(20, "vf"), "Bosnian"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.Base64.regionMatches(3, "`eq"), null, com.lanteza.util.Base64.regionMatches(2, "ab"), "Catalan; Valencian"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.Base64.regionMatches(155, "xtx"), null, com.lanteza.util.JSON.substring("34",-16), "Chechen"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.JSON.substring("84<",123), null, com.lanteza.util.Base64.regionMatches(206, "-'"), "Chamorro"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.JSON.substring("r}`",49), null, com.lanteza.util.JSON.substring("eh",6), "Corsican"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.JSON.substring("|2$",-65), null, com.lanteza.util.JSON.substring("`v",3), "Cree"));
		// Same pattern as before: a fresh one-element list holds the alternative three-letter code
		// for the entry on the following lines.
		alt = new ArrayList<String>();
		alt.add(com.lanteza.util.Base64.regionMatches(99, " > "));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.JSON.substring("g`u",4), alt, com.lanteza.util.JSON.substring("xo",315), "Czech"));
		// A display name can hold several comma-separated names. It is stored and returned as one
		// string and is never split by this class.
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.JSON.substring("&.2",-27), null, com.lanteza.util.Base64.regionMatches(375, "4-"), "Old Church Slavonic, Church Slavic, Church Slavonic, Old Bulgarian, Old Slavonic"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.Base64.regionMatches(1325, "nfy"), null, com.lanteza.util.Base64.regionMatches(50, "qe"), "Chuvash"));
		alt = new ArrayList<String>();
		alt.add(com.lanteza.util.JSON.substring("zkc",3213));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.Base64.regionMatches(1947, "xep"), alt, com.lanteza.util.JSON.substring("+0",104), "Welsh"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.JSON.substring("`dh",4), null, com.lanteza.util.Base64.regionMatches(3339, "om"), "Danish"));
		alt = new ArrayList<String>();
		alt.add(com.lanteza.util.Base64.regionMatches(4, "c`t"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.JSON.substring("&&1",98), alt, com.lanteza.util.JSON.substring("<<",120), "German"));
		// Names are passed through unchanged, including separators and trailing punctuation, so
		// callers showing caption names get exactly this text.
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.JSON.substring("l`|",136), null, com.lanteza.util.Base64.regionMatches(53, "q`"), "Divehi; Dhivehi; Maldivian;"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.JSON.substring("uh|",1425), null, com.lanteza.util.JSON.substring("b}",6), "Dzongkha"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.JSON.substring("?,9",-6), null, com.lanteza.util.JSON.substring("sr",182), "Ewe"));
		alt = new ArrayList<String>();
		alt.add(com.lanteza.util.JSON.substring("tfp",2835));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.Base64.regionMatches(2585, "|vw"), alt, com.lanteza.util.Base64.regionMatches(-38, "?7"), "Greek, Modern"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.JSON.substring("808",93), null, com.lanteza.util.Base64.regionMatches(85, "08"), "English"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.Base64.regionMatches(120, "=)5"), null, com.lanteza.util.Base64.regionMatches(5, "`i"), "Esperanto"));
		// Entries without alternatives pass null, which makes addLanguage skip its alternatives
		// loop and register only the two primary keys.
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.JSON.substring("uwi",6), null, com.lanteza.util.JSON.substring("yn",-68), "Spanish; Castilian"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.JSON.substring(" 53",741), null, com.lanteza.util.JSON.substring("cs",6), "Estonian"));
		alt = new ArrayList<String>();
		alt.add(com.lanteza.util.JSON.substring("dfy",6));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.Base64.regionMatches(30, "{js"), alt, com.lanteza.util.Base64.regionMatches(90, "?."), "Basque"));
		alt = new ArrayList<String>();
		alt.add(com.lanteza.util.JSON.substring("ucu",645));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.Base64.regionMatches(23, "qyj"), alt, com.lanteza.util.Base64.regionMatches(111, ")1"), "Persian"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.Base64.regionMatches(221, ";+3"), null, com.lanteza.util.JSON.substring("}z",27), "Fula; Fulah; Pulaar; Pular"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.JSON.substring("lbb",10), null, com.lanteza.util.JSON.substring("|r",26), "Finnish"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.JSON.substring("3?=",117), null, com.lanteza.util.Base64.regionMatches(9, "o`"), "Fijian"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.Base64.regionMatches(275, "uuz"), null, com.lanteza.util.Base64.regionMatches(34, "dl"), "Faroese"));
		alt = new ArrayList<String>();
		alt.add(com.lanteza.util.Base64.regionMatches(15, "ibt"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.Base64.regionMatches(6, "`ui"), alt, com.lanteza.util.Base64.regionMatches(4, "bw"), "French"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.JSON.substring("bw\u007f",4), null, com.lanteza.util.Base64.regionMatches(-43, "3/"), "Western Frisian"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.JSON.substring("mgi",42), null, com.lanteza.util.Base64.regionMatches(201, ".+"), "Irish"));
		// Names that list several forms separated by semicolons are likewise returned as a single
		// string.
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.Base64.regionMatches(969, ".&*"), null, com.lanteza.util.Base64.regionMatches(1643, ",("), "Scottish Gaelic; Gaelic"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.Base64.regionMatches(71, " $."), null, com.lanteza.util.Base64.regionMatches(5, "bj"), "Galician"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.JSON.substring("l~c",299), null, com.lanteza.util.JSON.substring(".$",-23), "Guaran\u00ed"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.JSON.substring(",9'",75), null, com.lanteza.util.Base64.regionMatches(18, "uf"), "Gujarati"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.Base64.regionMatches(59, "|pk"), null, com.lanteza.util.Base64.regionMatches(1479, " >"), "Manx"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.JSON.substring("s}h",155), null, com.lanteza.util.JSON.substring("ld",4), "Hausa"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.JSON.substring("l`d",4), null, com.lanteza.util.Base64.regionMatches(11, "ci"), "Hebrew (modern)"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.Base64.regionMatches(185, "qsu"), null, com.lanteza.util.Base64.regionMatches(58, "rr"), "Hindi"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.JSON.substring("#!\"",-53), null, com.lanteza.util.JSON.substring("kk",3), "Hiri Motu"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.Base64.regionMatches(1961, "ax}"), null, com.lanteza.util.JSON.substring("lw",4), "Croatian"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.JSON.substring("rzh",26), null, com.lanteza.util.Base64.regionMatches(1271, "?,"), "Haitian; Haitian Creole"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.Base64.regionMatches(8, "`|d"), null, com.lanteza.util.JSON.substring("/=",1127), "Hungarian"));
		alt = new ArrayList<String>();
		alt.add(com.lanteza.util.Base64.regionMatches(2021, "$4*"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.Base64.regionMatches(2805, "=/2"), alt, com.lanteza.util.JSON.substring("zj",178), "Armenian"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.JSON.substring("ek}",2989), null, com.lanteza.util.JSON.substring("k~",3), "Herero"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.JSON.substring("oii",6), null, com.lanteza.util.JSON.substring("6!",95), "Interlingua"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.JSON.substring("v.%",1855), null, com.lanteza.util.Base64.regionMatches(63, "v$"), "Indonesian"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.JSON.substring("mic",4), null, com.lanteza.util.JSON.substring("ob",6), "Interlingue"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.Base64.regionMatches(615, ".*&"), null, com.lanteza.util.JSON.substring("xu",49), "Igbo"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.Base64.regionMatches(99, "*-,"), null, com.lanteza.util.JSON.substring("`c",41), "Nuosu"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.JSON.substring(".8\"",999), null, com.lanteza.util.Base64.regionMatches(209, "89"), "Inupiaq"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.Base64.regionMatches(-40, "1=5"), null, com.lanteza.util.Base64.regionMatches(645, "li"), "Ido"));
		alt = new ArrayList<String>();
		alt.add(com.lanteza.util.Base64.regionMatches(6, "odm"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.Base64.regionMatches(55, "~ku"), alt, com.lanteza.util.JSON.substring(".;",71), "Icelandic"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.Base64.regionMatches(2, "kwe"), null, com.lanteza.util.Base64.regionMatches(29, "tj"), "Italian"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.Base64.regionMatches(3, "jop"), null, com.lanteza.util.Base64.regionMatches(95, "65"), "Inuktitut"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.Base64.regionMatches(182, "|gv"), null, com.lanteza.util.Base64.regionMatches(126, "4>"), "Japanese"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.Base64.regionMatches(60, "v|h"), null, com.lanteza.util.Base64.regionMatches(4, "ns"), "Javanese"));
		alt = new ArrayList<String>();
		alt.add(com.lanteza.util.Base64.regionMatches(5, "bch"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.JSON.substring("$1%",-17), alt, com.lanteza.util.JSON.substring("\"+",969), "Georgian"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.Base64.regionMatches(-17, "$??"), null, com.lanteza.util.Base64.regionMatches(735, "4'"), "Kongo"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.Base64.regionMatches(166, "mnc"), null, com.lanteza.util.Base64.regionMatches(-16, ";8"), "Kikuyu, Gikuyu"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.Base64.regionMatches(3, "hqd"), null, com.lanteza.util.Base64.regionMatches(6, "mm"), "Kwanyama, Kuanyama"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.JSON.substring("r{a",665), null, com.lanteza.util.Base64.regionMatches(3, "ho"), "Kazakh"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.JSON.substring("tam",799), null, com.lanteza.util.Base64.regionMatches(5, "nj"), "Kalaallisut, Greenlandic"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.JSON.substring("nnj",5), null, com.lanteza.util.Base64.regionMatches(71, ",%"), "Khmer"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.JSON.substring("mff",6), null, com.lanteza.util.JSON.substring("4.",735), "Kannada"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.Base64.regionMatches(-15, ":=!"), null, com.lanteza.util.JSON.substring("ni",165), "Korean"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.JSON.substring("r{n",-103), null, com.lanteza.util.JSON.substring("hv",3), "Kanuri"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.JSON.substring("odu",4), null, com.lanteza.util.JSON.substring(">%",117), "Kashmiri"));
		// The two code arguments are computed by separate calls, and each result is used only as a
		// map key in its own table.
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.JSON.substring("opt",4), null, com.lanteza.util.JSON.substring("op",4), "Kurdish"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.Base64.regionMatches(1029, "nij"), null, com.lanteza.util.JSON.substring("7+",-4), "Komi"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.JSON.substring("fiu",5), null, com.lanteza.util.Base64.regionMatches(-64, "+6"), "Cornish"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.JSON.substring("%&\"",78), null, com.lanteza.util.JSON.substring("di",399), "Kyrgyz"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.JSON.substring("igs",5), null, com.lanteza.util.Base64.regionMatches(6, "jf"), "Latin"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.Base64.regionMatches(3, "op\u007f"), null, com.lanteza.util.JSON.substring("je",6), "Luxembourgish, Letzeburgesch"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.Base64.regionMatches(123, "7):"), null, com.lanteza.util.Base64.regionMatches(65, "-%"), "Ganda"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.JSON.substring("rv-",62), null, com.lanteza.util.Base64.regionMatches(-48, "<8"), "Limburgish, Limburgan, Limburger"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.JSON.substring("cy\u007f",15), null, com.lanteza.util.Base64.regionMatches(6, "ji"), "Lingala"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.JSON.substring("vzs",-70), null, com.lanteza.util.JSON.substring("gc",43), "Lao"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.JSON.substring("omq",3), null, com.lanteza.util.Base64.regionMatches(-30, ".7"), "Lithuanian"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.JSON.substring("jrj",6), null, com.lanteza.util.Base64.regionMatches(4, "hp"), "Luba-Katanga"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.Base64.regionMatches(122, "6:*"), null, com.lanteza.util.JSON.substring("%<",969), "Latvian"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.JSON.substring("55=",120), null, com.lanteza.util.Base64.regionMatches(105, "$-"), "Malagasy"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.Base64.regionMatches(585, "$+#"), null, com.lanteza.util.Base64.regionMatches(147, "~|"), "Marshallese"));
		alt = new ArrayList<String>();
		alt.add(com.lanteza.util.JSON.substring("idi",4));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.Base64.regionMatches(851, ">&<"), alt, com.lanteza.util.JSON.substring(" '",-19), "Maori"));
		alt = new ArrayList<String>();
		alt.add(com.lanteza.util.JSON.substring("kfk",6));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.Base64.regionMatches(-20, "!&*"), alt, com.lanteza.util.JSON.substring("pu",285), "Macedonian"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.Base64.regionMatches(-121, "jie"), null, com.lanteza.util.Base64.regionMatches(3, "nh"), "Malayalam"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.JSON.substring("qrp",28), null, com.lanteza.util.JSON.substring("eg",40), "Mongolian"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.Base64.regionMatches(125, "0?-"), null, com.lanteza.util.JSON.substring("nv",3), "Marathi (Mara?hi)"));
		alt = new ArrayList<String>();
		alt.add(com.lanteza.util.JSON.substring(";6!",-42));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.Base64.regionMatches(82, "? 5"), alt, com.lanteza.util.JSON.substring("nw",3), "Malay"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.Base64.regionMatches(5, "hjs"), null, com.lanteza.util.JSON.substring("> ",211), "Maltese"));
		alt = new ArrayList<String>();
		alt.add(com.lanteza.util.Base64.regionMatches(111, "-%#"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.Base64.regionMatches(42, "grm"), alt, com.lanteza.util.Base64.regionMatches(5, "h\u007f"), "Burmese"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.Base64.regionMatches(2695, "ii|"), null, com.lanteza.util.Base64.regionMatches(1443, "me"), "Nauru"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.Base64.regionMatches(-8, "668"), null, com.lanteza.util.Base64.regionMatches(275, "}v"), "Norwegian Bokm\u00e5l"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.Base64.regionMatches(6, "hcm"), null, com.lanteza.util.Base64.regionMatches(204, "\")"), "North Ndebele"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.Base64.regionMatches(6, "hbx"), null, com.lanteza.util.JSON.substring("kc",5), "Nepali"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.JSON.substring("gnd",1161), null, com.lanteza.util.Base64.regionMatches(-68, "rz"), "Ndonga"));
		alt = new ArrayList<String>();
		alt.add(com.lanteza.util.JSON.substring("?))",-5));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.Base64.regionMatches(333, "#\"+"), alt, com.lanteza.util.Base64.regionMatches(4, "ji"), "Dutch"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.Base64.regionMatches(-14, "<=;"), null, com.lanteza.util.JSON.substring("/,",65), "Norwegian Nynorsk"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.Base64.regionMatches(85, ";9%"), null, com.lanteza.util.Base64.regionMatches(236, "\"\""), "Norwegian"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.JSON.substring("kdk",5), null, com.lanteza.util.JSON.substring("{d",53), "South Ndebele"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.JSON.substring("jdp",4), null, com.lanteza.util.JSON.substring("}b",2067), "Navajo, Navaho"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.JSON.substring("'3*",1225), null, com.lanteza.util.Base64.regionMatches(3, "m}"), "Chichewa; Chewa; Nyanja"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.Base64.regionMatches(7, "hk`"), null, com.lanteza.util.Base64.regionMatches(145, "~q"), "Occitan"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.Base64.regionMatches(8, "gcc"), null, com.lanteza.util.JSON.substring("qu",62), "Ojibwe, Ojibwa"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.JSON.substring("lvh",3), null, com.lanteza.util.JSON.substring("ij",6), "Oromo"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.Base64.regionMatches(8, "g{c"), null, com.lanteza.util.JSON.substring("b|",173), "Oriya"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.JSON.substring("xkj",183), null, com.lanteza.util.JSON.substring("/2",64), "Ossetian, Ossetic"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.JSON.substring("hxt",24), null, com.lanteza.util.Base64.regionMatches(-80, "`p"), "Panjabi, Punjabi"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.Base64.regionMatches(3, "shl"), null, com.lanteza.util.JSON.substring("='",589), "Pali"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.Base64.regionMatches(-125, "ski"), null, com.lanteza.util.JSON.substring("sh",3), "Polish"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.JSON.substring("sqv",3), null, com.lanteza.util.Base64.regionMatches(77, "=="), "Pashto, Pushto"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.Base64.regionMatches(174, "~`b"), null, com.lanteza.util.JSON.substring("eb",21), "Portuguese"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.JSON.substring("6=,",-25), null, com.lanteza.util.Base64.regionMatches(3, "rq"), "Quechua"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.JSON.substring("uga",39), null, com.lanteza.util.Base64.regionMatches(-35, "/3"), "Romansh"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.JSON.substring("qqk",3), null, com.lanteza.util.Base64.regionMatches(5, "wh"), "Kirundi"));
		alt = new ArrayList<String>();
		alt.add(com.lanteza.util.JSON.substring("73*",1989));
		// An entry with an alternative list adds three keys in total: one in the two-letter table
		// and two in the three-letter table.
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.JSON.substring("kuu",57), alt, com.lanteza.util.JSON.substring("qk",3), "Romanian, Moldavian, Moldovan"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.JSON.substring("koh",25), null, com.lanteza.util.Base64.regionMatches(567, "em"), "Russian"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.JSON.substring("9::",114), null, com.lanteza.util.Base64.regionMatches(-60, "62"), "Kinyarwanda"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.JSON.substring("wdh",4), null, com.lanteza.util.Base64.regionMatches(-82, "}n"), "Sanskrit (Sa?sk?ta)"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.Base64.regionMatches(2793, ":8/"), null, com.lanteza.util.JSON.substring("ud",38), "Sardinian"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.JSON.substring("osz",28), null, com.lanteza.util.Base64.regionMatches(193, "2&"), "Sindhi"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.Base64.regionMatches(4, "whc"), null, com.lanteza.util.JSON.substring("vc",1189), "Northern Sami"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.Base64.regionMatches(1219, "0%\""), null, com.lanteza.util.JSON.substring("wb",4), "Sango"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.JSON.substring("unf",6), null, com.lanteza.util.JSON.substring("xe",43), "Sinhala, Sinhalese"));
		alt = new ArrayList<String>();
		alt.add(com.lanteza.util.JSON.substring("ukg",6));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.JSON.substring("l,*",1855), alt, com.lanteza.util.Base64.regionMatches(57, "jq"), "Slovak"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.Base64.regionMatches(1785, "*6-"), null, com.lanteza.util.Base64.regionMatches(43, "x`"), "Slovene"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.Base64.regionMatches(6, "ujg"), null, com.lanteza.util.JSON.substring("2/",1377), "Samoan"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.Base64.regionMatches(663, "dvx"), null, com.lanteza.util.JSON.substring("rl",1), "Shona"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.Base64.regionMatches(725, "&9:"), null, com.lanteza.util.Base64.regionMatches(79, "<?"), "Somali"));
		alt = new ArrayList<String>();
		alt.add(com.lanteza.util.Base64.regionMatches(-77, "rxw"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.JSON.substring("~\u007ff",45), alt, com.lanteza.util.Base64.regionMatches(246, "%&"), "Albanian"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.Base64.regionMatches(-59, "647"), null, com.lanteza.util.Base64.regionMatches(38, "uu"), "Serbian"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.JSON.substring("vup",5), null, com.lanteza.util.JSON.substring("wv",4), "Swati"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.JSON.substring("xcy",11), null, com.lanteza.util.JSON.substring("((",1147), "Southern Sotho"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.JSON.substring("pqk",899), null, com.lanteza.util.JSON.substring("()",-5), "Sundanese"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.JSON.substring("|gt",47), null, com.lanteza.util.Base64.regionMatches(57, "jl"), "Swedish"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.Base64.regionMatches(3, "psd"), null, com.lanteza.util.Base64.regionMatches(77, ">9"), "Swahili"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.Base64.regionMatches(77, "9/\""), null, com.lanteza.util.Base64.regionMatches(517, "qg"), "Tamil"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.Base64.regionMatches(703, "k%-"), null, com.lanteza.util.Base64.regionMatches(-51, "9+"), "Telugu"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.JSON.substring("pbm",4), null, com.lanteza.util.JSON.substring("wc",931), "Tajik"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.JSON.substring(":'1",110), null, com.lanteza.util.Base64.regionMatches(177, "ez"), "Thai"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.Base64.regionMatches(27, "ouo"), null, com.lanteza.util.Base64.regionMatches(245, "!?"), "Tigrinya"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.JSON.substring("vvo",2), null, com.lanteza.util.Base64.regionMatches(5, "qm"), "Turkmen"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.Base64.regionMatches(92, "(:2"), null, com.lanteza.util.JSON.substring("f\u007f",178), "Tagalog"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.Base64.regionMatches(124, "(.0"), null, com.lanteza.util.JSON.substring("1(",-27), "Tswana"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.Base64.regionMatches(-107, "ayy"), null, com.lanteza.util.Base64.regionMatches(5, "qi"), "Tonga (Tonga Islands)"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.JSON.substring("||x",8), null, com.lanteza.util.Base64.regionMatches(693, "ad"), "Turkish"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.JSON.substring("ckv",23), null, com.lanteza.util.JSON.substring("rt",6), "Tsonga"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.JSON.substring("i\u007fk",2205), null, com.lanteza.util.Base64.regionMatches(23, "cl"), "Tatar"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.Base64.regionMatches(6, "rpa"), null, com.lanteza.util.Base64.regionMatches(1175, "co"), "Twi"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.JSON.substring("<(\"",104), null, com.lanteza.util.Base64.regionMatches(12, "xt"), "Tahitian"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.JSON.substring(" ?0",85), null, com.lanteza.util.Base64.regionMatches(3477, "`q"), "Uighur, Uyghur"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.Base64.regionMatches(-24, "=\"8"), null, com.lanteza.util.JSON.substring(",1",-7), "Ukrainian"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.JSON.substring("vva",3), null, com.lanteza.util.Base64.regionMatches(6, "su"), "Urdu"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.Base64.regionMatches(147, "fnw"), null, com.lanteza.util.Base64.regionMatches(118, "#-"), "Uzbek"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.JSON.substring("-93",731), null, com.lanteza.util.Base64.regionMatches(22, "`r"), "Venda"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.JSON.substring("5- ",195), null, com.lanteza.util.JSON.substring("um",3), "Vietnamese"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.JSON.substring("sik",5), null, com.lanteza.util.Base64.regionMatches(2337, "wm"), "Volap\u00fck"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.JSON.substring("thk",3), null, com.lanteza.util.Base64.regionMatches(369, "&3"), "Walloon"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.Base64.regionMatches(154, "mtp"), null, com.lanteza.util.Base64.regionMatches(-49, "8?"), "Wolof"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.Base64.regionMatches(65, "9*,"), null, com.lanteza.util.JSON.substring("{l",3), "Xhosa"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.JSON.substring("!0>",88), null, com.lanteza.util.Base64.regionMatches(31, "fi"), "Yiddish"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.Base64.regionMatches(-31, "8-1"), null, com.lanteza.util.Base64.regionMatches(1551, "v\u007f"), "Yoruba"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.JSON.substring("9,$",-61), null, com.lanteza.util.Base64.regionMatches(10, "pj"), "Zhuang, Chuang"));
		alt = new ArrayList<String>();
		alt.add(com.lanteza.util.JSON.substring("|((",63));
		// This is the last entry that carries an alternative. The alternative code resolves to the
		// same mapping, and therefore to the same two-letter code and name, as the primary code.
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.Base64.regionMatches(9, "sbd"), alt, com.lanteza.util.Base64.regionMatches(3, "yl"), "Chinese"));
		addLanguage(new ISO639LanguageMapping(com.lanteza.util.JSON.substring("{wo",33), null, com.lanteza.util.JSON.substring("mm",23), "Zulu"));
		// The returned value is stored in the initialized field, and it is true whenever this
		// method completes. If any call above throws, class initialization fails, and under Java
		// rules later uses of the class fail as well.
		return true;
	}
	
	/**
	 * Registers a mapping under its twoLetter key, under its threeLetter key, and under each
	 * alternative three-letter key. Any existing mapping under one of those keys is replaced. For
	 * example, adding a mapping whose two-letter code is already present redirects two-letter
	 * lookups to the new object. The old object stays reachable through any three-letter keys that
	 * the new mapping does not overwrite.
	 */
	public static synchronized void addLanguage(ISO639LanguageMapping language)
	{
		// The two-letter table receives only the primary two-letter code. Alternatives are
		// three-letter codes and are registered only in the three-letter table.
		mappingsByTwoLetter.put(language.twoLetter, language);
		mappingsByThreeLetter.put(language.threeLetter, language);
		// Entries built with null alternatives skip this block. A non-null empty list also adds
		// nothing.
		if(language.threeLetterAlternatives != null)
		{
			for(String altLanguage : language.threeLetterAlternatives)
			{
				// Each alternative points at the same mapping object as the primary code, so the
				// resolve and name methods treat it as that language.
				mappingsByThreeLetter.put(altLanguage, language);				
			}
		}
	}
	
	/**
	 * Removes whatever is currently stored under this mapping's twoLetter and threeLetter keys.
	 * HashMap.remove matches by key, not by object identity, so a different mapping stored under
	 * the same key is removed as well.
	 */
	public static synchronized void removeLanguage(ISO639LanguageMapping language)
	{
		mappingsByTwoLetter.remove(language.twoLetter);
		mappingsByThreeLetter.remove(language.threeLetter);
	}
	
	/**
	 * Returns the shared mapping object registered under this exact three-letter key, or null. The
	 * key can be a primary code or an alternative code.
	 */
	public static ISO639LanguageMapping getLanguageByIso639ThreeLetterCode(String threeLetter)
	{
		return mappingsByThreeLetter.get(threeLetter);
	}

	/**
	 * Returns the shared mapping object registered under this exact two-letter key, or null if
	 * none is registered.
	 */
	public static ISO639LanguageMapping getLanguageByIso639TwoLetterCode(String twoLetter)
	{
		return mappingsByTwoLetter.get(twoLetter);
	}
	
	/**
	 * Turns a code or language tag into a three-letter code by trying three rules in order: an
	 * exact three-letter code, then a two-letter code, then the first two characters of a longer
	 * hyphenated tag. It returns null when none of them matches.
	 */
	public static String resolveLanguageToISO639ThreeLetter(String language)
	{
		// Null and the empty string both end here with null, before any length checks or map
		// lookups run.
		if(StringUtils.isEmpty(language))
			return null;
		
		ISO639LanguageMapping threeLetter = null;
		
		// A three-character input is checked against the three-letter table first, so a code that
		// matches there is never also tried as a tag.
		if(language.length() == 3)
		{
			threeLetter = getLanguageByIso639ThreeLetterCode(language);
			
			// The input itself is returned, not the mapping's primary threeLetter. An alternative
			// code found in the table therefore comes back as that alternative, unchanged.
			if(threeLetter != null)
				return language;
		}
		
		// A three-character input that was not found fails this test and also fails the
		// length-greater-than-three test below, so it ends with null.
		if(language.length() == 2)
		{
			threeLetter = getLanguageByIso639TwoLetterCode(language);
			
			// A two-letter match is converted to the mapping's primary threeLetter value.
			if(threeLetter != null)
				return threeLetter.threeLetter;
		}
		
		// Only strings longer than three characters that contain a hyphen anywhere reach this
		// step. A longer string without a hyphen returns null.
		if(language.length() > 3 && language.contains("-"))
		{
			// Only characters 0 and 1 are used as the key. For a five-character tag made of two
			// letters, a hyphen and a two-letter region, the first two letters are looked up in
			// the two-letter table and the region is ignored.
			threeLetter = getLanguageByIso639TwoLetterCode(language.substring(0, 2));
			
			if(threeLetter != null)
				return threeLetter.threeLetter;
		}
		
		// Reached for one-character inputs, unknown two-letter or three-letter codes, longer
		// strings without a hyphen, and hyphenated strings whose first two characters are not a
		// registered two-letter code.
		return null;
	}

	/**
	 * Produces a display name for a caption language code. It tries the three-letter table first
	 * and then the two-letter table, and falls back to the input itself when no mapping matches or
	 * the matched name is empty.
	 */
	public static String determineCaptionLanguageName(String language)
	{
		// Starts from the input, so an unknown code is returned unchanged as its own name. For
		// example, an unregistered four-letter string comes back exactly as it was given.
		String languageName = language;
		
		// The three-letter table is checked first. This table also holds alternative codes, so an
		// alternative resolves to the same name as its primary code.
		ISO639LanguageMapping code = TimedTextLanguageUtils.getLanguageByIso639ThreeLetterCode(language);
		
		// Only consulted when the three-letter lookup found nothing. The input is used as given,
		// without trimming it or taking the first two characters of a tag as
		// resolveLanguageToISO639ThreeLetter does.
		if(code == null)
			code = TimedTextLanguageUtils.getLanguageByIso639TwoLetterCode(language);
		
		if(code != null)
			languageName = code.name;
		
		// Guards against a matched mapping whose name is null or empty, restoring the original
		// input. A null input also ends here, because the lookups return null and isEmpty(null) is
		// true, so the method returns null.
		if(StringUtils.isEmpty(languageName))
			languageName = language;
		
		return languageName;
	}
}
