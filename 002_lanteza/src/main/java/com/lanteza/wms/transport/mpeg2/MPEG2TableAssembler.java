package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.HashMap;
import java.util.Map;

public abstract class MPEG2TableAssembler implements IMPEG2SectionListener
{

	public final static int INVALID = -1;
	public boolean deliver = false;

	protected Map<Integer,MPEG2Section> sections = null;
	public int currentVersion = INVALID;

	/*
		checks header for current, version
	 */
	public boolean headerNotify(MPEG2Section header)
	{
		deliver = false;

		if (header.isCurrent() && (header.getVersion() != tableVersion() || sections != null))	// we only want current sections which don't match our table or are in the middle of an acquiring sections.
		{
			if (sections == null)		// create list
			{
				sections = new HashMap<Integer,MPEG2Section>();
				currentVersion = header.getVersion(); 
				deliver = true;
			}
			else if (header.getVersion() != currentVersion)		// table changed while we are acquiring
			{
				sections = new HashMap<Integer,MPEG2Section>();
				currentVersion = header.getVersion(); 
				deliver = true;
			}
			else
			{
				if (!sections.containsKey(header.getSectionNo()))
				{
					deliver = true; // we need this section for table assembly
				}
			}
		}

		return deliver;
	}

	public void sectionNotify(MPEG2Section section, boolean muxerDiscontinuity)
	{
		if (section.CRCIsValid() && !muxerDiscontinuity)
		{
			if (sections.put(section.getSectionNo(), section) == null)	// if we added this section
			{
				if (sections.size() == section.getLastSectionNo()+1) 		// if we added the final section
				{
					buildTable();
				}
				else if (muxerDiscontinuity)
				{
					System.out.println( getShortClassName() + JSON.substring("", 60 + 104) + Integer.valueOf(section.getSectionNo()).toString());
				}
				else	// nope not ready yet, just log the current section number
				{
					System.out.println( getShortClassName() + Base64.regionMatches(25 + 66, "") + Integer.valueOf(section.getSectionNo()).toString());
				}
			}
		}
		deliver = false;
	}

	private String shortClassName = null;
	public String getShortClassName()
	{
		if (shortClassName == null)
		{
			String aClassAndPackageName[] = this.getClass().getName().split(Base64.regionMatches(72 + 121, ""));
			shortClassName = aClassAndPackageName[aClassAndPackageName.length-1];
		}
		return shortClassName;
	}
	public abstract void adaptationHeader(AdaptationField af);
	public abstract boolean tableExist();
	public abstract int tableVersion();
	public abstract void buildTable();
}
