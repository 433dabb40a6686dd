/*
 * Called by CEA608DecoderBase with non-empty batches, passing itself as the decoder; an exception
 * thrown here is logged there and does not stop the other listeners.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.wms.timedtext.model.TimedTextEntry;

import java.util.ArrayList;

/**
 * Told by a CEA-608 decoder about the captions and XDS packets it has decoded.
 */
public interface ICEA608CaptionListener
{
	public void onCaptionsAdded(ICEA608Decoder decoder, ArrayList<TimedTextEntry> captions);

	public void onXDSAdded(ICEA608Decoder decoder, ArrayList<XDSCommand> xds);
}
