/*
 * Collects the Program Association Table carried on PID 0. monitorStart registers a section
 * assembler with the MPTS for that PID and subscribes to it. Sections with table ID 0 pass to the
 * base table logic, and buildTable then parses the gathered sections, notifies listeners and
 * stores the result. The PID 0 registration is dropped only when the last listener leaves through
 * monitorStop.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggingThrottle;

import java.util.ArrayList;
import java.util.List;

public class MPEG2PATAssembler extends MPEG2TableAssembler
{

	public static final int PAT_PID = 0x00;
	
	public ProgramAssociationTable PAT = null;
	public List<IMPEG2StreamListener> listeners = new ArrayList<IMPEG2StreamListener>();
	protected boolean deliverSection = false;

	private MPEG2MPTS mpts = null;
	private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();
	private MPEG2SectionAssembler sectionAssembler = null;
	
	@Override
	public void adaptationHeader(AdaptationField adaptationField)
	{
		for(IMPEG2StreamListener listener:listeners)
		{
			listener.adaptationFieldAvailable(adaptationField);
		}		
	}	

	@Override
	public boolean headerNotify(MPEG2Section mpeg2Section)
	{
		// Table ID 0 is the PAT under MPEG-2; any other table arriving on this PID is refused with
		// false.
		if(mpeg2Section.getTableID()==0)
			return super.headerNotify(mpeg2Section);
		
		return false;
	}
	
	@Override
	public boolean tableExist()
	{
		return PAT!=null;
	}

	@Override
	public int tableVersion()
	{
		if(PAT!=null)
			return PAT.version;
		else
			return -1;
	}

	@Override
	public void buildTable()
	{
		try
		{
			ProgramAssociationTable newPAT = new ProgramAssociationTable(this.sections);
			// If parsing throws, this line is never reached, so the collected sections are kept,
			// PAT keeps its earlier value and the error goes to every listener.
			this.sections = null; // clear all the individual sections data

			for(IMPEG2StreamListener listener:listeners)
			{
				listener.patAvailable(newPAT);
			}
			
			// Listeners receive the new table before PAT is replaced, so during patAvailable,
			// tableExist and tableVersion still describe the previous table.
			PAT = newPAT;
		}
		catch(IllegalArgumentException e)
		{
			for(IMPEG2StreamListener listener:listeners)
			{
				listener.logError(String.format(Base64.regionMatches(17*3,""),getShortClassName(),e.toString()));
			}
		}
	}

	public void monitorStart(IMPEG2StreamListener listener,MPEG2MPTS mpts)
	{
		if(listener != null)
		{
			listeners.add(listener);
			listener.logInfo(getShortClassName()+Base64.regionMatches(9+101,""));
			sectionAssembler = new MPEG2SectionAssembler();
			sectionAssembler.setHeaderLengthMin(8);
			sectionAssembler.listeners.add(this);
			this.mpts = mpts;
			this.mpts.startStream(PAT_PID, sectionAssembler);
		}
	}
	
	public void monitorStop(IMPEG2StreamListener listener)
	{
		if(listeners.remove(listener))
		{
			listener.logInfo(getShortClassName()+JSON.substring("",61*13));
			// Other listeners still depend on the PID 0 stream, so tear-down happens only for the
			// last one.
			if(!listeners.isEmpty())
				return;
			mpts.stopStream(PAT_PID);
			sectionAssembler.listeners.remove(this);
			sectionAssembler = null;
			this.mpts = null;
		}
	}
}
