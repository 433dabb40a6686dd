/*
 * Rebuilds PSI sections from one PID's packets. processMpeg2Packet checks continuity, handles
 * adaptation fields, splits the payload at the pointer field where a section starts, and feeds the
 * bytes to append. append fills currentSection, asks the listeners once enough bytes are in, and
 * delivers the section when section_length is reached. pendingHeader carries fewer than three
 * bytes of a section start across packets.
 */
package com.lanteza.wms.transport.mpeg2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Puts the PSI sections (ISO/IEC 13818-1 2.4.4) carried on one PID together from its transport stream packets. Once
 * headerLengthMin bytes of a section are in, each listener is asked whether it wants the section; the complete section goes to
 * those that do.
 */
public class MPEG2SectionAssembler implements IMPEG2PacketProcessor
{
	public static final int INVALID = -1;

	// sections shorter than this can't carry the section_length field
	private static final int SECTION_LENGTH_HEADER = 3;

	public List<IMPEG2SectionListener> listeners = new ArrayList<IMPEG2SectionListener>();

	/**
	 * Bytes a section must hold before headerNotify runs. A complete section shorter than this
	 * triggers the call when it completes.
	 */
	private int headerLengthMin = 8;
	private boolean adaptationHeadersPresent = false;
	/**
	 * Last continuity counter seen on a packet with payload. It is INVALID until the first such
	 * packet, so that packet is never counted as lost.
	 */
	private int continuityCounter = INVALID;

	private MPEG2Section currentSection = null;
	private List<IMPEG2SectionListener> currentListeners = null;
	/**
	 * Set on loss and reported with the next finished section. Cleared when a section finishes or
	 * a new one starts at a PUSI.
	 */
	private boolean currentDiscontinuity = false;
	private byte[] pendingHeader = null;

	public void setHeaderLengthMin(int headerLengthMin)
	{
		this.headerLengthMin = headerLengthMin;
	}

	@Override
	public void notifyAdaptationHeaders(boolean adaptationHeadersPresent)
	{
		this.adaptationHeadersPresent = adaptationHeadersPresent;
	}

	@Override
	public void processMpeg2Packet(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet packet) throws IOException
	{
		boolean hasPayload = (packet.adaptationFieldControl & MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet.PAYLOAD_PRESENT_MASK) != 0;

		// a packet with payload must carry the next continuity counter; a repeated packet carries the same one
		boolean lost = false;
		boolean duplicate = false;
		if (hasPayload)
		{
			if (continuityCounter != INVALID)
			{
				if (packet.continuityCounter == continuityCounter)
					duplicate = true;
				else if (packet.continuityCounter != ((continuityCounter + 1) & 0x0f))
					lost = true;
			}
			continuityCounter = packet.continuityCounter;
		}

		if ((packet.adaptationFieldControl & MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet.ADAPTATION_FIELD_PRESENT_MASK) != 0)
		{
			// With adaptation headers off, the next byte is taken as the field length and that
			// many bytes are skipped, so the section data starts after them.
			if (adaptationHeadersPresent)
			{
				AdaptationField adaptationField = packet.adaptationFieldRead();
				if (adaptationField != null)
				{
					for (IMPEG2SectionListener listener : new ArrayList<IMPEG2SectionListener>(listeners))
						listener.adaptationHeader(adaptationField);
				}
			}
			else
			{
				int length = packet.payloadRead();
				if (length > 0)
					packet.payloadSkip(length);
			}
		}

		// Packets without payload, repeated packets and empty payloads stop here, after any
		// adaptation field has been handled.
		if (!hasPayload || duplicate || packet.payloadAvailable() <= 0)
			return;

		// On loss the partial header is dropped. An open section is kept, but it is reported as
		// discontinuous when it finishes.
		if (lost)
		{
			currentDiscontinuity = true;
			pendingHeader = null;
		}

		if (packet.PUSI)
		{
			// The pointer field counts the bytes that end the previous section before the new one
			// starts. It is clamped to what the packet holds.
			int pointer = packet.payloadRead();
			if (pointer > packet.payloadAvailable())
				pointer = packet.payloadAvailable();

			byte[] rest = new byte[pointer];
			packet.payloadRead(rest, 0, pointer);
			// Those bytes complete a section only when nothing was lost; after loss they are read
			// and thrown away.
			if ((currentSection != null || pendingHeader != null) && !currentDiscontinuity)
				append(rest);

			// whatever is still open did not end where the next section starts
			dropSection();
			currentDiscontinuity = false;

			byte[] data = new byte[packet.payloadAvailable()];
			packet.payloadRead(data, 0, data.length);
			append(data);
		}
		else if (currentSection != null || pendingHeader != null)
		{
			byte[] data = new byte[packet.payloadAvailable()];
			packet.payloadRead(data, 0, data.length);
			append(data);
		}
	}

	private void dropSection()
	{
		currentSection = null;
		currentListeners = null;
		pendingHeader = null;
	}

	/**
	 * Feeds section bytes: completes the open section and starts the sections that follow it, up to stuffing (0xFF).
	 */
	private void append(byte[] data) throws IOException
	{
		int pos = 0;
		while (pos < data.length)
		{
			if (currentSection == null)
			{
				if (pendingHeader == null && (data[pos] & 0xff) == 0xff)
					break; // stuffing: no more sections in this packet

				// the section_length must be readable in one piece
				int pendingLen = pendingHeader == null ? 0 : pendingHeader.length;
				int available = pendingLen + data.length - pos;
				// Example: if 2 bytes are left in this packet, they wait in pendingHeader, and the
				// next append takes 1 more byte to make up the three.
				if (available < SECTION_LENGTH_HEADER)
				{
					byte[] header = new byte[available];
					if (pendingLen > 0)
						System.arraycopy(pendingHeader, 0, header, 0, pendingLen);
					System.arraycopy(data, pos, header, pendingLen, data.length - pos);
					pendingHeader = header;
					return;
				}

				byte[] header = new byte[SECTION_LENGTH_HEADER];
				if (pendingLen > 0)
					System.arraycopy(pendingHeader, 0, header, 0, pendingLen);
				System.arraycopy(data, pos, header, pendingLen, SECTION_LENGTH_HEADER - pendingLen);
				pos += SECTION_LENGTH_HEADER - pendingLen;
				pendingHeader = null;

				currentSection = new MPEG2Section();
				currentListeners = null;
				currentSection.write(header);
			}

			// pos advances by the count write returns. Bytes left after the section completes go
			// through the loop again as the start of the next section.
			byte[] chunk = data;
			if (pos > 0)
			{
				chunk = new byte[data.length - pos];
				System.arraycopy(data, pos, chunk, 0, chunk.length);
			}
			if (chunk.length > 0)
				pos += currentSection.write(chunk);

			MPEG2Section section = currentSection;
			// section_length counts the bytes after the three-byte header, so length 13 means 16
			// bytes in all.
			int sectionSize = section.getSectionLength() + SECTION_LENGTH_HEADER;
			int written = section.bytesWritten();

			// Listeners are asked once per section. Iterating a copy of the list lets the list
			// change during the callbacks.
			if (currentListeners == null && (written >= headerLengthMin || written >= sectionSize))
			{
				currentListeners = new ArrayList<IMPEG2SectionListener>();
				for (IMPEG2SectionListener listener : new ArrayList<IMPEG2SectionListener>(listeners))
				{
					if (listener.headerNotify(section))
						currentListeners.add(listener);
				}
			}

			if (written >= sectionSize)
			{
				// State is cleared before the callbacks run. A finished section that no listener
				// wanted is discarded.
				List<IMPEG2SectionListener> sectionListeners = currentListeners;
				boolean discontinuity = currentDiscontinuity;
				currentSection = null;
				currentListeners = null;
				currentDiscontinuity = false;
				if (sectionListeners != null)
				{
					for (IMPEG2SectionListener listener : sectionListeners)
						listener.sectionNotify(section, discontinuity);
				}
			}
			else if (pos >= data.length)
				break;
		}
	}
}
