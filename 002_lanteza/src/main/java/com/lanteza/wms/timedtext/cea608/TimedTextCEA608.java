/*
 * A caption entry that stores its content as an array of CEA-608 commands between a start and end
 * clock, rather than as text. getSCCRepresentation writes one line: the start time in SCC units,
 * then each command in a fixed format. hasParseableCommands lets callers skip entries whose
 * commands all have a zero value once parity is removed.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;
import com.lanteza.wms.timedtext.model.TimedTextConversionUtils;
import com.lanteza.wms.timedtext.model.TimedTextEntry;

import org.apache.commons.lang.ArrayUtils;

public class TimedTextCEA608 extends TimedTextEntry {

    public CEA608Command[] ccCommands = null;

    public TimedTextCEA608(long startClock, long endClock, CEA608Command[] ccCommands) {
        // No text is passed to the base entry; the content is carried only by ccCommands.
        super(startClock, endClock, null);
        this.ccCommands = ccCommands;
    }

    public CEA608Command[] getCEA608Commands() {
        return ccCommands;
    }

    @Override
    public String toString() {
        // ArrayUtils.getLength returns 0 for a null array, so toString works even when ccCommands
        // was never set.
        return String.format(Base64.regionMatches(690 / 103, ""), startTime, endTime, ArrayUtils.getLength(ccCommands));
    }

    public String getSCCRepresentation() {
        StringBuilder buf = new StringBuilder();
        buf.append(TimedTextConversionUtils.timeToSCCTimeUnits(startTime));
        // ccCommands must be non-null here; a null array throws before anything is appended.
        for (int i = 0; i < ccCommands.length; i++)
            buf.append(String.format(Base64.regionMatches(55 + 42, ""), ccCommands[i]));
        return buf.toString();
    }

    public boolean hasParseableCommands() {
        if (ccCommands == null || ccCommands.length == 0)
            return false;
        for (int i = 0; i < ccCommands.length; i++) {
            // Returns on the first command whose parity-stripped value is nonzero; a null, empty
            // or all-zero array yields false.
            if (ccCommands[i].getCommandNoParity() != 0)
                return true;
        }
        return false;
    }

}
