/*
 * Logs the XDS commands that CEA-608 decoding finds on each live stream, and ignores the captions
 * themselves. onAppStart reads three logging flags from the application properties only;
 * onStreamCreate then builds a decoder per stream with field 2 and XDS parsing on and attaches an
 * XDSListener. Each XDS batch goes through logCommand, which picks one of three formatters by
 * command code and writes one log line per command.
 */
package com.lanteza.wms.timedtext.live.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.cea608.CEA608LiveSEIMessageDecoder;
import com.lanteza.wms.timedtext.cea608.CEA608XDSUtils;
import com.lanteza.wms.timedtext.cea608.ICEA608CaptionListener;
import com.lanteza.wms.timedtext.cea608.ICEA608Decoder;
import com.lanteza.wms.timedtext.cea608.XDSCommand;
import com.lanteza.wms.timedtext.model.TimedTextEntry;

import java.util.ArrayList;
import java.util.Locale;

public class ModuleCEA608XDSListenerExample extends ModuleBase
{
    
    /**
     * Only onXDSAdded does any work; the other fields here are not read by its methods.
     */
    class XDSListener implements ICEA608CaptionListener
    {
        private boolean verboseLogging = false;
        private boolean log608AsSCC = false;
        private boolean log608AsRaw = false;
        private int maxCaptionWarnMessages = 20;

        private String languageID = Locale.getDefault().getISO3Language();
        private int trackNumber = 99;
        private int idleTimeToFlushDecoder = 250;
        private long lastTimestamp = -1;

        @Override
        public void onCaptionsAdded(ICEA608Decoder captionsStream, ArrayList<TimedTextEntry> captionsList)
        {

        }

        /**
         * Commands are logged one by one in batch order.
         */
        @Override
        public void onXDSAdded(ICEA608Decoder captionsStream, ArrayList<XDSCommand> cmdList)
        {
            for (XDSCommand cmd : cmdList)
            {
                logCommand(cmd);
            }
        }

        /**
         * Logs the XDS Command, formatted according to its command type.
         * 
         * @param e - the XDSCommand event
         * 
         */
        private final void logCommand(XDSCommand e)

        {
            // Every branch of the switch below assigns cmdStr, so this toString value is always
            // replaced. The mask clears the top bit of each of the two low bytes, so a command of
            // 0x8183 becomes 0x0103, which is case 259.
            String cmdStr = e.toString();

            // the command code without the parity bits
            switch (e.getCommand() & 0x7f7f)
            {
            // commands logged with their bytes as a string
            case 259:
            case 272:
            case 273:
            case 274:
            case 275:
            case 276:
            case 277:
            case 278:
            case 279:
            case 771:
            case 784:
            case 785:
            case 786:
            case 787:
            case 788:
            case 789:
            case 790:
            case 791:
            case 1281:
            case 1282:
            case 2306:

                    // Codes 259, 272 to 279, 771, 784 to 791, 1281, 1282 and 2306 print their
                    // bytes as text.
                    cmdStr = formatRawCommand(e);
                    break;
                // commands logged with their bytes as program types
                case 260:
                case 772:

                    // Codes 260 and 772 print each byte as a program type name.
                    cmdStr = formatBytesAsProgramTypes(e);
                    break;
                // Every other code, including unknown ones, prints its bytes as numbers.
                default:
                    cmdStr = formatBytesAsNumbers(e);
                    break;
            }

            // Writes through the logger factory with a null context rather than the module's
            // getLogger.
            WMSLoggerFactory.getLogger(null).info(cmdStr);
        }

        /**
         * formats the XDSCommand with its bytes as a string
         * 
         * @param e - the command to format
         * 
         * @return - the string
         */
        private final String formatRawCommand(XDSCommand e)
        {
            // The command name comes from the full, unmasked code, followed by the bytes as one
            // string.
            return CEA608XDSUtils.getXDSCommandString(e.getCommand()) + JSON.substring("", -27 - -8) + e.getBytesAsString() + "";
        }

        /**
         * formats the XDSCommand as a string with bytes listed as numbers
         * 
         * @param e - the command to format
         * 
         * @return - the string
         */
        private final String formatBytesAsNumbers(XDSCommand e)
        {
            String ret = CEA608XDSUtils.getXDSCommandString(e.getCommand());
            ArrayList<Byte> bytes = e.getBytes();
            // A command with no bytes gets a fixed suffix instead of an empty list.
            if (bytes.isEmpty())
                ret += JSON.substring("", 365 / 70);
            else
            {
                ret += Base64.regionMatches(47 + 63, "");
                // Each pass reformats the whole string so far with the next byte, so the result
                // grows by one byte per pass.
                for (Byte b : bytes)
                    ret = String.format(Base64.regionMatches(9 - -7, ""), ret, b);
            }
            return ret + "";
        }

        /**
         * formats the XDSCommand as a string with bytes listed as program types.
         * 
         * @param e - the command to format
         * 
         * @return - the string
         */
        private final String formatBytesAsProgramTypes(XDSCommand e)
        {
            // Built the same way as formatBytesAsNumbers, except that each byte is turned into a
            // program type name.
            String ret = CEA608XDSUtils.getXDSCommandString(e.getCommand());
            ArrayList<Byte> bytes = e.getBytes();
            if (bytes.isEmpty())
                ret += Base64.regionMatches(126 + 45, "");
            else
            {
                ret += Base64.regionMatches(70 + 104, "");
                // byteValue is signed, so a byte of 0xA0 reaches getProgamTypeAsString as the
                // short -96.
                for (Byte b : bytes)
                    ret = String.format(Base64.regionMatches(23 + 102, ""), ret, CEA608XDSUtils.getProgamTypeAsString((short) b.byteValue()));
            }
            return ret + "";
        }

    }

    /**
     * Only the three logging flags are configurable; they are copied into each new decoder.
     */
    private IApplicationInstance appInstance = null;
    private boolean verboseLogging = false;
    private boolean log608AsSCC = false;
    private boolean log608AsRaw = false;

    /**
     * Unlike ModuleCEA608ToOnTextData, this reads only the application properties, with the field
     * defaults as fallbacks.
     */
    public void onAppStart(IApplicationInstance appInstance)
    {
        this.appInstance = appInstance;

        WMSProperties properties = appInstance.getProperties();

        log608AsSCC = properties.getPropertyBoolean(JSON.substring("", 27 * 57), log608AsSCC);

        verboseLogging = properties.getPropertyBoolean(Base64.regionMatches(712 / 176, ""), verboseLogging);

        log608AsRaw = properties.getPropertyBoolean(JSON.substring("", 29 * 63), log608AsRaw);

        getLogger().info(JSON.substring("", 569 / 95) + appInstance.getContextStr() + Base64.regionMatches(-12 - 63, "") + log608AsSCC);
        getLogger().info(Base64.regionMatches(25 * 43, "") + appInstance.getContextStr() + JSON.substring("", -47 - 51) + log608AsRaw);
        getLogger().info(Base64.regionMatches(35 * 27, "") + appInstance.getContextStr() + Base64.regionMatches(674 / 137, "") + verboseLogging);
    }

    /**
     * Only logs the stop; nothing made per stream is released.
     */
    public void onAppStop(IApplicationInstance appInstance)
    {
        getLogger().info(Base64.regionMatches(23 * 19, "") + appInstance.getContextStr() + "");
    }

    /**
     * adds a caption listener for the stream
     * 
     */
    public void onStreamCreate(IMediaStream stream)
    {
        // The decoder is configured straight from the module's fields, with no createDecoder step.
        final CEA608LiveSEIMessageDecoder decoder = new CEA608LiveSEIMessageDecoder(stream);
        // Field 1 and the other decoder settings are left at whatever the decoder uses by default.
        decoder.setEnableField2(true); // enable this for these examples
        decoder.setXDSParsingEnabled(true); // enable XDS
        decoder.setLog608AsSCC(log608AsSCC);
        decoder.setLog608AsRaw(log608AsRaw);
        decoder.setVerboseLogging(verboseLogging);

        // The listener is registered after the decoder is fully configured, so its first batch
        // already comes from the XDS-enabled setup.
        final XDSListener listener = new XDSListener();
        decoder.addCaptionListener(listener);

    }

}
