/*
 * Listens to an MPEG-2 section assembler on one PID and turns each complete section with table id
 * 0xfc into a SpliceInformationTable for the stream listener. monitorStart must come before
 * monitorStop. monitorStart creates the assembler, registers this object on it and starts the PID
 * on the transport stream. monitorStop clears the listener, stops the PID and drops both
 * references.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import com.lanteza.util.JSON;
import com.lanteza.wms.transport.mpeg2.AdaptationField;
import com.lanteza.wms.transport.mpeg2.IMPEG2SectionListener;
import com.lanteza.wms.transport.mpeg2.IMPEG2StreamListener;
import com.lanteza.wms.transport.mpeg2.MPEG2MPTS;
import com.lanteza.wms.transport.mpeg2.MPEG2Section;
import com.lanteza.wms.transport.mpeg2.MPEG2SectionAssembler;

public class SITAssembler implements IMPEG2SectionListener
{
	private MPEG2SectionAssembler sectionAssembler = null;
	private int pid = -1;
	private MPEG2MPTS transportStream = null;

	protected boolean deliverSection = false;
	public IMPEG2StreamListener listener = null;
	public SpliceInformationTable sit = null;

	public SITAssembler()
	{
	}

	public void adaptationHeader(AdaptationField ah)
	{
		if (listener != null)
			listener.adaptationFieldAvailable(ah);
	}

	public boolean headerNotify(MPEG2Section section)
	{
		return (section.getTableID() == SpliceInformationTable.SIT_TABLE_ID);
	}

	public void sectionNotify(MPEG2Section section, boolean pusiLost)
	{
		// A section whose payload unit start was lost is not parsed. An info message is logged
		// instead, and only when the listener's throttle allows it.
		if (!pusiLost)
		{
			try
			{
				if (listener != null)
				{
					// A table is built only while a listener is set, so sections arriving after
					// monitorStop are dropped. A parse failure is caught and logged rather than
					// thrown back into the assembler.
					SpliceInformationTable sit = new SpliceInformationTable(section);
					listener.sitAvailable(sit);
				}
			}
			catch (Exception e)
			{
				if (listener != null)
					listener.logError(JSON.substring("", 5*3), e);
			}
		}
		else if (listener != null)
		{
			if (listener.logThrottleDoLog())
				listener.logInfo(JSON.substring("", 119+84));
		}

	}

	public void monitorStart(int pid, IMPEG2StreamListener listener, MPEG2MPTS stream)
	{
		sectionAssembler = new MPEG2SectionAssembler();
		sectionAssembler.setHeaderLengthMin(3);
		sectionAssembler.listeners.add(this);

		this.listener = listener;
		this.pid = pid;

		transportStream = stream;
		transportStream.startStream(pid, sectionAssembler);
	}

	public void monitorStop()
	{
		// The listener is cleared first, so any section still delivered during shutdown is dropped
		// by the null checks in sectionNotify.
		listener = null;
		transportStream.stopStream(pid);
		sectionAssembler.listeners.remove(this);
		sectionAssembler = null;
		transportStream = null;
	}

}
