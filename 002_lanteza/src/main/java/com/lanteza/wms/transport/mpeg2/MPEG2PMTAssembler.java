/*
 * Tracks the program map table of one program. monitorStart registers a section assembler for the
 * PMT PID with the transport stream. headerNotify admits only sections with table id 0x02 whose
 * extension equals programNo, and buildTable turns the collected sections into a ProgramMapTable
 * for the listener. monitorStop reverses the registration.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggingThrottle;

public class MPEG2PMTAssembler extends MPEG2TableAssembler
{

	public ProgramMapTable PMT = null;
	public int PID = -1;
	public int programNo = -1;
	public IMPEG2StreamListener listener = null;
	protected boolean deliverSection = false;
	private MPEG2MPTS transportStream = null;
	private MPEG2SectionAssembler sectionAssembler = null;
	private WMSLoggingThrottle logThrottle = new WMSLoggingThrottle();
	
	public MPEG2PMTAssembler()
	{
		super();
	}

	@Override
	public void adaptationHeader(AdaptationField adaptationField)
	{
		if (listener != null)
			listener.adaptationFieldAvailable(adaptationField);
	}
	
	@Override
	public boolean tableExist()
	{
		return PMT != null;
	}
	
	@Override
	public int tableVersion()
	{
		return PMT != null ? PMT.version : -1;
	}
	
	@Override
	public boolean headerNotify(MPEG2Section section)
	{
		// Table id 0x02 marks a program map section, and the table id extension holds its program
		// number.
		if (section.getTableID() == 0x02 && section.getTableIDExtension() == programNo)
			return super.headerNotify(section);
		else
			return false;
	}
	
	@Override
	public void buildTable()
	{
		try
		{
			ProgramMapTable table = new ProgramMapTable(sections);
			sections = null;
			listener.pmtAvailable(table);
			// PMT is assigned after the listener callback, so tableVersion still reports the old
			// version while the callback runs. If the constructor throws, PMT and sections stay as
			// they were.
			PMT = table;
		}
		catch (IllegalArgumentException e)
		{
			if (logThrottle.doLog())
				WMSLoggerFactory.getLogger(null).warn(Base64.regionMatches(-17 - 39, ""), e);
		}
	}

	public void monitorStart(ProgramAssociationTable.ProgramEntry program, IMPEG2StreamListener listener, MPEG2MPTS transportStream)
	{
		if (listener != null)
		{
			// Restarting for the same PID and program would be a no-op, so it is skipped.
			if (program.pmtPID == PID && program.programNo == programNo)
			{
				return;
			}
			
			if (sectionAssembler != null)
			{
				monitorStop();
			}
			PID = program.pmtPID;
			programNo = program.programNo;
			listener.logInfo(getShortClassName() + JSON.substring("", 5 + 21) + PID + Base64.regionMatches(76 + 118, "") + programNo);
			sectionAssembler = new MPEG2SectionAssembler();
			// Eight bytes is the long-form section header, which carries the table id extension
			// and the version.
			sectionAssembler.setHeaderLengthMin(8);
			sectionAssembler.listeners.add(this);
			this.listener = listener;
			this.transportStream = transportStream;
			this.transportStream.startStream(PID, sectionAssembler);
		}
	}
	
	public void monitorStop()
	{
		// A null listener means no monitoring is active, which makes repeated calls harmless.
		if (listener != null)
		{
			listener.logInfo(getShortClassName() + Base64.regionMatches(21 * 51, ""));
			listener = null;
			transportStream.stopStream(PID);
			sectionAssembler.listeners.remove(this);
			sectionAssembler = null;
			transportStream = null;
		}
	}
}
