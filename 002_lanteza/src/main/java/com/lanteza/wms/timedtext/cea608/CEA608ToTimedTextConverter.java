/*
 * Turns a stream of CEA-608 closed-caption byte pairs into timed-text caption entries and,
 * optionally, extended data service (XDS) packets. The outer converter owns two per-field
 * converters, one for field 0 and one for field 1. It hands each enabled field every incoming
 * entry, and it collects and clears what the fields have produced when asked. Each field converter
 * checks parity and sorts every pair into XDS control, control code, XDS payload, null padding or
 * printable characters. It then updates a display memory and a buffer memory for each of two
 * caption channels. Captions are produced by end-of-caption, carriage return, erase and
 * mode-change codes. Each caption carries the raw bytes received since the previous one. Callers
 * feed entries in time order through processNext, call flush at end of stream, then drain with
 * getPendingCaptions and getPendingXDSData.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.TimedTextEntry;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Implements the parser error handler interface so the converter can serve as its own default
 * handler. Its default handling logs warnings and errors through the platform logger, prefixed
 * with contextStr.
 */
public class CEA608ToTimedTextConverter implements ICEA608TimedTextParserErrorHandler
{
	private static final Class<CEA608ToTimedTextConverter> loggerClass = CEA608ToTimedTextConverter.class;	
	/**
	 * Defaults to this object. Replacing it redirects every warning and error from both fields.
	 * Setting it to null drops them, because notifyParserWarning and notifyParserError check for
	 * null.
	 */
	private ICEA608TimedTextParserErrorHandler parserErrorHandler = this;
	private boolean warningsEnabled = true;
	private boolean errorsEnabled = true;
	/**
	 * Index equals the CEA-608 field number. The constructor fills both slots, and every other
	 * method indexes 0 and 1 directly.
	 */
	private CEA608ToTimedTextSingleFieldConverter[] fieldConverters;
	private boolean debugVerboseParsing = false;
	/**
	 * Prefix prepended to log lines and parser notifications; set through setContextStr.
	 */
	protected String contextStr = "";
	private boolean skipParityWarnings = false;
	/**
	 * Only the first two entries are read or written: processNext reads them, and the field setter
	 * and getter reject any index above fieldConverters.length - 1.
	 */
	private boolean[] fieldEnabled = {true, true, false, false};
	
	/**
	 * State machine for one CEA-608 field. It is a non-static inner class, so its log and error
	 * text can use the outer converter's contextStr.
	 */
	class CEA608ToTimedTextSingleFieldConverter
	{
		private boolean debugVerboseParsing = false;
		private boolean skipParityWarnings = false;
		private CEA608ToTimedTextConverter converter;
		/**
		 * processNext skips every command whose field differs from this value.
		 */
		private short field;
		/**
		 * Holds the raw command, parity bits included, of the last control code acted on. A pair
		 * identical to it is treated as the redundant second copy and skipped. It is reset to 0
		 * after a skipped copy, after a drawn character pair, and after an unrecognised control
		 * code.
		 */
		private short lastCommand;
		// 0 = no mode, 1 = pop-on, 2-4 = roll-up, 5 = paint-on, 6 = text, 7 = interactive TV, 8 = XDS
		private int mode = 0;
		/**
		 * Channel (0 or 1) of the last non-duplicate control code. Characters, tabs and backspaces
		 * are drawn into this channel's memory. Control handlers instead use the channel carried
		 * by their own command.
		 */
		private short ccChannel = 0;
		/**
		 * Start time of the caption being built; -1 means not yet set. processNext seeds it from
		 * the next entry, and each emitted caption resets it to currentTime.
		 */
		protected long currentStartTime = -1;
		/**
		 * Start time of the entry being processed. It serves as the end time of every caption
		 * emitted while handling that entry.
		 */
		protected long currentTime = 0;
		private long lastDrawTime = -1;
		private long previousTime = -1;
		/**
		 * Pop-on and other non-roll-up drawing goes into these memories, one per channel. On an
		 * end-of-caption they are swapped with bufferMemories.
		 */
		private CEA608DisplayMemory[] displayMemories;
		/**
		 * Roll-up and paint-on drawing goes into these memories. After an end-of-caption swap they
		 * hold the pop-on text that becomes the caption.
		 */
		private CEA608DisplayMemory[] bufferMemories;

		/**
		 * Guarded by its own monitor, because captions are added during parsing and drained by
		 * getPendingCaptions.
		 */
		private ArrayList<TimedTextEntry> pendingCaptions = new ArrayList<TimedTextEntry>();
		/**
		 * Packet currently receiving payload bytes while mode is 8; null when no valid packet is
		 * open.
		 */
		private XDSCommand currentXDSCommand = null;
		private ArrayList<XDSCommand> pendingXDSCommands = new ArrayList<XDSCommand>();
		/**
		 * Mode in effect when an XDS start or continue code arrived; the XDS end code restores it.
		 */
		private int savedMode = 0;
		/**
		 * Packets still being received, keyed by their start-code form. This lets a continue code
		 * resume a packet that was interrupted by captions.
		 */
		private HashMap<Short, XDSCommand> xdsCommandMap = new HashMap<Short, XDSCommand>();
		private boolean xdsParsingEnabled = false;
		private boolean[] channelEnabled = {true, true};
		private boolean[] channelVisible = {true, true};
		/**
		 * Set after one warning or error so later ones are dropped. Every mode change clears it,
		 * which allows at most one notification per mode period.
		 */
		private boolean notificationSuppressed = false;
		/**
		 * 7-bit bytes of every pair that passed the parity check since the last caption, control
		 * codes and duplicates included. They are attached to the next caption and then cleared.
		 */
		private ArrayList<Byte> pendingBytes = new ArrayList<Byte>();

		/**
		 * Builds one display memory and one buffer memory per caption channel, each linked back to
		 * this field converter.
		 */
		public CEA608ToTimedTextSingleFieldConverter(short field, CEA608ToTimedTextConverter cea608ToTimedTextConverter)
		{
			this.converter = cea608ToTimedTextConverter;
			this.field = field;
			
			displayMemories = new CEA608DisplayMemory[]{new CEA608DisplayMemory((short)0,this),new CEA608DisplayMemory((short)1,this)};
			bufferMemories = new CEA608DisplayMemory[]{new CEA608DisplayMemory((short)0,this),new CEA608DisplayMemory((short)1,this)};
		}

		public void setXDSParsingEnabled(boolean enable)
		{
			this.xdsParsingEnabled = enable;
		}

		public boolean isXDSParsingEnabled()
		{
			return xdsParsingEnabled;
		}

		public boolean isDebugVerboseParsing()
		{
			return debugVerboseParsing;
		}

		public void setDebugVerboseParsing(boolean debugVerboseParsing)
		{
			this.debugVerboseParsing = debugVerboseParsing;
		}

		public boolean isSkipParityWarnings()
		{
			return skipParityWarnings;
		}

		public void setSkipParityWarnings(boolean skipParityWarnings)
		{
			this.skipParityWarnings = skipParityWarnings;
		}

		/**
		 * Stamps currentTime from the entry, then parses only the commands that belong to this
		 * field, in their order within the entry.
		 */
		public void processNext(TimedTextCEA608 entry)
		{
			currentTime = entry.getStartTime();
			// The first entry after a reset (currentStartTime == -1) becomes the start of the next
			// caption.
			if (currentStartTime == -1)
				currentStartTime = currentTime;
			CEA608Command[] cmds = entry.ccCommands;
			for(CEA608Command cmd : cmds)
			{
				if (cmd.field != field)
					continue;
				parseCommand(cmd);
			}
		}
		
		/**
		 * Emits whatever text is still held at end of stream. In roll-up or paint-on mode each
		 * channel's buffer memory is emitted directly. Otherwise a synthetic end-of-caption is run
		 * for each channel whose display memory has text. That swap produces a caption only if
		 * pop-on mode is already active when it runs.
		 */
		public void flush()
		{
			if (isRollUpMode())
			{
				if (bufferMemories[0] != null && bufferMemories[0].hasCharacters())
					emitCaption((short)0);
				if (bufferMemories[1] != null && bufferMemories[1].hasCharacters())
					emitCaption((short)1);
			}
			else
			{
				if (displayMemories[0] != null && displayMemories[0].hasCharacters())
					handleControlCodeEOC(new CEA608Command(field,ClosedCaptionCEA608Utils.CONTROLCODES_EOC[0]));
				if (displayMemories[1] != null && displayMemories[1].hasCharacters())
					handleControlCodeEOC(new CEA608Command(field,ClosedCaptionCEA608Utils.CONTROLCODES_EOC[1]));
			}
			// Cleared so that leftover bytes are not attached to a caption produced after the
			// flush.
			pendingBytes.clear();
		}

		public boolean hasPendingCaption()
		{
			synchronized(pendingCaptions)
			{
				if (pendingCaptions != null)
					return !pendingCaptions.isEmpty();
			}
			return false;
		}
		
		/**
		 * Copies and clears under the list's lock, so each caption is returned exactly once even
		 * if parsing continues on another thread.
		 */
		public ArrayList<TimedTextEntry> getPendingCaptions()
		{
			ArrayList<TimedTextEntry> captions = new ArrayList<TimedTextEntry>();
			if (hasPendingCaption())
			{
				synchronized (pendingCaptions) 
				{
					captions.addAll(pendingCaptions);
					pendingCaptions.clear();
				}
			}
			return captions;
		}
		
		public boolean hasPendingXDSData()
		{
			synchronized(pendingXDSCommands)
			{
				if (pendingXDSCommands != null)
					return !pendingXDSCommands.isEmpty();
			}
			return false;
		}
		
		/**
		 * Same drain-once pattern as getPendingCaptions, applied to completed XDS packets.
		 */
		public ArrayList<XDSCommand> getPendingXDSData()
		{
			ArrayList<XDSCommand> commands = new ArrayList<XDSCommand>();
			if (hasPendingXDSData())
			{
				synchronized (pendingXDSCommands) 
				{
					commands.addAll(pendingXDSCommands);
					pendingXDSCommands.clear();
				}
			}
			return commands;
		}


		/**
		 * Returns false only when the parity check fails; that pair is then ignored completely and
		 * is not even recorded in pendingBytes. Masking with 0x7f00 and 0x7f strips the parity
		 * bits. For example, 0x9420 gives hi 0x14 and lo 0x20, which are dispatched as a control
		 * code and reach parseMiscControl as RCL.
		 */
		protected boolean parseCommand(CEA608Command cmd)
		{
			short cmdCode = cmd.command;

			if (!verifyParity(cmd))
				return false;

			byte hi = (byte) ((cmdCode & 0x7f00) >> 8);
			byte lo = (byte) (cmdCode & 0x007f);

			// Bytes are recorded before the pair is classified, so a caption's byte payload
			// includes the control codes that shaped it.
			pendingBytes.add(hi);
			pendingBytes.add(lo);

			short cmdField = cmd.field;

			// The order of the branches matters. XDS control (hi 0x01-0x0F) is tested first and
			// control codes (hi 0x10-0x1F) second. Payload bytes in XDS mode come next, so in mode
			// 8 a 0x00 0x00 pair goes to handleDataPair rather than to null padding.
			if (isXDSControlPair(hi, lo))
			{
				if (!parseXDSControlCode(cmd))
					notifyParserWarning(String.format(JSON.substring("", 18 + 90), cmd));
			}
			else if (isControlCodeByte(hi))
			{
				// CEA-608 sends control codes twice. The comparison uses the raw command including
				// parity. After a duplicate is skipped, lastCommand is cleared, so a third
				// identical pair is acted on again.
				if (cmdCode == lastCommand) // duplicate command received
				{
					lastCommand = 0;
					return true;
				}

				// Only control codes change ccChannel, so the characters that follow are drawn
				// into the channel of the last control code.
				ccChannel = cmd.getCCChannel();
				lastCommand = cmdCode;
				
				// The first parser that claims the pair wins, so their order matters. For example,
				// hi 0x11 with lo 0x20-0x2F is claimed by parseMidrowControl before
				// parseExtendedCharacterControl, which accepts hi 0x11 with any lo.
				if (!parseMiscControl(cmd))
				if (!parsePreambleControl(cmd))
				if (!parseMidrowControl(cmd))
				if (!parseExtendedCharacterControl(cmd))
				if (!parseNorpakControl(cmd))
				if (!parseControlCode(cmd))
					handleUnhandledCommand(cmd);
			}
			else if (mode == 8)
				handleDataPair(cmd, hi, lo);
			else if (hi == 0x00 && lo == 0x00)
				handleExtendedNullPadding(cmd);
			else 
			{
				lastCommand = 0;
				// Clearing lastCommand here means a control code repeated after text is processed
				// rather than mistaken for a duplicate.
				drawCharacterPair(cmd, hi, lo);
			}
			return true;
		}
		
		/**
		 * Characters are drawn as a side effect of decodeCharacter, through handleCharacter, high
		 * byte first and then low byte. The returned characters are only used for the verbose log.
		 */
		private final void drawCharacterPair(CEA608Command cmd, byte hi, byte lo)
		{
			Character char1 = null;
			Character char2 = null;
			if (!isSpecialByte(hi))
				char1 = decodeCharacter(cmd,hi);
			char2 = decodeCharacter(cmd,lo);
			if (debugVerboseParsing)
				logCommand(cmd,String.format(JSON.substring("", 227 / 33),hi,lo,(char1 == null?"":char1),(char2 == null?"":char2)));
		}
		
		/**
		 * Adds payload bytes to the open packet, skipping zero bytes, which serve as padding.
		 * Bytes are discarded when no valid packet is open.
		 */
		private final void handleDataPair(CEA608Command cmd, byte hi, byte lo)
		{
			if (debugVerboseParsing && xdsParsingEnabled)
				logCommand(cmd,String.format(JSON.substring("", 30 + 75), hi, lo));
			
			if (currentXDSCommand == null)
				return;
			
			if (hi != 0)
				currentXDSCommand.add(hi);
			
			if (lo != 0)
				currentXDSCommand.add(lo);
		}
		
		/**
		 * Bytes below 0x20 give null, so a 0x00 padding byte paired with a single character draws
		 * nothing.
		 */
		private final Character decodeCharacter(CEA608Command cmd, byte b)
		{
			if (b < 0x20)
				return null;
			if (b > 0x7F)
				return null;
			return handleCharacter(cmd, b);
		}
		
		private final boolean isSpecialByte(byte b)
		{
			return false;
		}

		/**
		 * Reached for hi 0x01-0x0F. A pair of two null bytes counts as padding; any other pair is
		 * handed to handleXDSData. Both branches return true.
		 */
		protected boolean parseXDSControlCode(CEA608Command cmd)
		{
			byte hi = cmd.getHighByteNoParity();
			byte lo = cmd.getLowByteNoParity();
			
			if (hi == 0x00 && lo == 0x00)
			{
				handleExtendedNullPadding(cmd);
				return true;
			}
			
			handleXDSData(cmd, hi, lo);
			return true;
		}
		
		/**
		 * The 0x77 mask clears bit 3, folding channel-2 codes onto channel-1 codes. For example,
		 * hi 0x1F becomes 0x17 and matches lo 0x24-0x2A here.
		 */
		protected boolean parseNorpakControl(CEA608Command cmd)
		{
			boolean result = false;
			byte hi = (byte) (cmd.getHighByteNoParity() & 0x77);
			byte lo = cmd.getLowByteNoParity();

			if (hi == 0x17 && (lo >= 0x24 && lo <= 0x2a))
			{
				handleNorpakCommand(cmd);
				result = true;
			}
			
			return result;
		}
		
		/**
		 * The same 0x77 mask folds hi 0x19, 0x1A and 0x1B onto 0x11, 0x12 and 0x13, so both
		 * channels' special and extended character sets are accepted for any low byte.
		 */
		protected boolean parseExtendedCharacterControl(CEA608Command cmd)
		{
			boolean result = false;
			byte hi = (byte) (cmd.getHighByteNoParity() & 0x77);
			byte lo = cmd.getLowByteNoParity();
			
			if (hi == 0x11 || hi == 0x12 || hi==0x13)
			{
				handleExtendedCharacter(cmd, lo);
				result = true;
			}
			
			return result;
		}

		/**
		 * No mask is applied here, so both channel forms (0x11 and 0x19) are listed explicitly.
		 * Within each colour, the even low byte is plain and the odd one sets underline. 0x2E and
		 * 0x2F select italics instead of a colour. Every case sets result to true.
		 */
		protected boolean parseMidrowControl(CEA608Command cmd)
		{
			boolean result = false;
			byte hi = cmd.getHighByteNoParity();
			byte lo = cmd.getLowByteNoParity();

			if ((hi == 0x11 || hi == 0x19) && (lo >= 0x20 && lo <= 0x2F))
			{
				switch(lo)
				{
					case 0x20:
					{
						handleMidrowColor(cmd,-1, false, false, JSON.substring("", 41 * 59));
						result = true;
						break;
					}
					case 0x21:
					{
						handleMidrowColor(cmd, -1, true, false, Base64.regionMatches(-24 - 36, ""));
						result = true;
						break;
					}
					case 0x22:
					{
						handleMidrowColor(cmd, 0xff00ff00, false, false, Base64.regionMatches(137 / 34, ""));
						result = true;
						break;
					}
					case 0x23:
					{
						handleMidrowColor(cmd, 0xff00ff00, true, false, JSON.substring("", 25 - 9));
						result = true;
						break;
					}
					case 0x24:
					{
						handleMidrowColor(cmd, 0xff0000ff, false, false, Base64.regionMatches(23 - -24, ""));
						result = true;
						break;
					}
					case 0x25:
					{
						handleMidrowColor(cmd, 0xff0000ff, true, false, JSON.substring("", -62 - 31));
						result = true;
						break;
					}
					case 0x26:
					{
						handleMidrowColor(cmd, 0xff00ffff, false, false, JSON.substring("", 260 / 59));
						result = true;
						break;
					}
					case 0x27:
					{
						handleMidrowColor(cmd, 0xff00ffff, true, false, Base64.regionMatches(248 / 47, ""));
						result = true;
						break;
					}
					case 0x28:
					{
						handleMidrowColor(cmd, 0xffff0000, false, false, Base64.regionMatches(87 + 122, ""));
						result = true;
						break;
					}
					case 0x29:
					{
						handleMidrowColor(cmd, 0xffff0000, true, false, Base64.regionMatches(56 + 12, ""));
						result = true;
						break;
					}
					case 0x2A:
					{
						handleMidrowColor(cmd, 0xffffff00, false, false, JSON.substring("", 29 * 3));
						result = true;
						break;
					}
					case 0x2B:
					{
						handleMidrowColor(cmd, 0xffffff00, true, false, JSON.substring("", 51 - 55));
						result = true;
						break;
					}
					case 0x2C:
					{
						handleMidrowColor(cmd, 0xffff00ff, false, false, Base64.regionMatches(47 * 47, ""));
						result = true;
						break;
					}
					case 0x2D:
					{
						handleMidrowColor(cmd, 0xffff00ff, true, false, JSON.substring("", -11 - -46));
						result = true;
						break;
					}
					case 0x2E:
					{
						handleMidrowItalics(cmd, false, true, JSON.substring("", 13 + 27));
						result = true;
						break;
					}
					case 0x2F:
					{
						handleMidrowItalics(cmd, true, true, Base64.regionMatches(1 + 57, ""));
						result = true;
						break;
					}
				}
			}

			return result;
		}
		
		/**
		 * Formats the log text before checking debugVerboseParsing. It then applies the foreground
		 * style to the display memory of the command's own channel.
		 */
		private final void handleMidrowColor(CEA608Command cmd, long argb, boolean underline, boolean italics, String cmdStr)
		{
			String temp = String.format(JSON.substring("", 471 / 69),cmdStr,argb);
			if (debugVerboseParsing)
				logCommand(cmd,temp);
			
			short ch = cmd.getCCChannel();
			displayMemories[ch].handleForegroundControl(argb, underline, italics);
		}
		
		/**
		 * Italics midrow codes pass -1 as the colour, the same value used for the first colour
		 * pair (0x20/0x21).
		 */
		private final void handleMidrowItalics(CEA608Command cmd, boolean underline, boolean italics, String cmdStr)
		{
			if (debugVerboseParsing)
				logCommand(cmd,cmdStr);
			
			short ch = cmd.getCCChannel();
			displayMemories[ch].handleForegroundControl(-1, underline, italics);
		}

		/**
		 * Handles the 16 miscellaneous codes (lo 0x20-0x2F) for hi 0x14, 0x15, 0x1C and 0x1D, and
		 * the three tab-offset codes (lo 0x21-0x23) for hi 0x17 and 0x1F. Anything else returns
		 * false so the next parser in the chain can try it.
		 */
		protected boolean parseMiscControl(CEA608Command cmd)
		{
			byte hi = cmd.getHighByteNoParity();
			byte lo = cmd.getLowByteNoParity();

			if ((hi == 0x14 || hi == 0x15 || hi == 0x1C || hi == 0x1D) && (lo >= 0x20 && lo <= 0x2F))
			{
				switch (lo)
				{
					case 0x20:
					{
						handleControlCodeRCL(cmd);
						break;
					}
					case 0x21:
					{
						handleControlCodeBS(cmd);
						break;
					}
					case 0x22:
					{
						handleControlCodeAOF(cmd);
						break;
					}
					case 0x23:
					{
						handleControlCodeAON(cmd);
						break;
					}
					case 0x24:
					{
						handleControlCodeDER(cmd);
						break;
					}
					case 0x25:
					{
						handleControlCodeRU2(cmd);
						break;
					}
					case 0x26:
					{
						handleControlCodeRU3(cmd);
						break;
					}
					case 0x27:
					{
						handleControlCodeRU4(cmd);
						break;
					}
					case 0x28:
					{
						handleControlCodeFON(cmd);
						break;
					}
					case 0x29:
					{
						handleControlCodeRDC(cmd);
						break;
					}
					case 0x2A:
					{
						handleControlCodeTR(cmd);
						break;
					}
					case 0x2B:
					{
						handleControlCodeRTD(cmd);
						break;
					}
					case 0x2C:
					{
						handleControlCodeEDM(cmd);
						break;
					}
					case 0x2D:
					{
						handleControlCodeCR(cmd);
						break;
					}
					case 0x2E:
					{
						handleControlCodeENM(cmd);
						break;
					}
					case 0x2F:
					{
						handleControlCodeEOC(cmd);
						break;
					}
					default:
						return false;
				}
				return true;
			}

			if ((hi == 0x17 || hi == 0x1f) && (lo >= 0x21 && lo <= 0x23))
			{
				switch (lo)
				{
					case 0x21:
					{
						handleControlCodeTO1(cmd);
						break;
					}
					case 0x22:
					{
						handleControlCodeTO2(cmd);
						break;
					}
					case 0x23:
					{
						handleControlCodeTO3(cmd);
						break;
					}
					default:
						return false;
				}
				return true;
			}

			return false;
		}

		/**
		 * Parity checking is skipped for fields 0 and 1 while in mode 7 or XDS mode 8, and
		 * entirely when skipParityWarnings is set. A failed check sends a warning (subject to
		 * suppression) and causes parseCommand to drop the pair.
		 */
		protected boolean verifyParity(CEA608Command cmd)
		{
			boolean verified = true;

			short cmdField = cmd.field;
			if (
					   (cmdField <= 1 && mode == 7)
					|| (cmdField <= 1 && mode == 8)
					|| skipParityWarnings)
				return true;

			verified = ClosedCaptionCEA608Utils.checkParity(cmd.command);
			if (!verified)
			{
				notifyParserWarning(String.format(Base64.regionMatches(46 - 27, ""), cmd));
			}

			return verified;
		}

		/**
		 * Resetting currentStartTime makes the next caption start where this one ended.
		 */
		private final void addPendingCaption(TimedTextEntry caption)
		{
			synchronized (pendingCaptions)
			{
				pendingCaptions.add(caption);
			}
			currentStartTime = currentTime;
		}

		/**
		 * Bit 3 of the high byte selects the table entry, which acts as the channel. For example,
		 * hi 0x17 gives plane 0 and hi 0x1F gives plane 1. The background values are ARGB: alpha
		 * 0xff for opaque forms, 0x88 for semi-transparent forms, and 0x00 for the transparent
		 * code. A pair that matches nothing returns false and clears lastCommand, so the next
		 * identical pair is parsed rather than skipped.
		 */
		protected boolean parseControlCode(CEA608Command cmd)
		{
			boolean result = true;

			short cmdCode = cmd.getCommandNoParity();

			byte hi = cmd.getHighByteNoParity();
			byte lo = cmd.getLowByteNoParity();

			int plane = (hi & 0x08) >> 3;

			JSON.substring("", 1032 / 230);

			if (cmdCode == ClosedCaptionCEA608Utils.CONTROLCODES_BWO[plane])						handleBackgroundControlCode(cmd, (int) 0xffffffff, JSON.substring("", 122 / 32));
			else if (cmdCode == ClosedCaptionCEA608Utils.CONTROLCODES_BWS[plane])					handleBackgroundControlCode(cmd, (int) 0x88ffffff, JSON.substring("", 839 / 217));
			else if (cmdCode == ClosedCaptionCEA608Utils.CONTROLCODES_BGO[plane])					handleBackgroundControlCode(cmd, (int) 0xff00ff00, JSON.substring("", 619 / 108));
			else if (cmdCode == ClosedCaptionCEA608Utils.CONTROLCODES_BGS[plane])					handleBackgroundControlCode(cmd, (int) 0x8800ff00, JSON.substring("", 33 + 47));
			else if (cmdCode == ClosedCaptionCEA608Utils.CONTROLCODES_BBO[plane])					handleBackgroundControlCode(cmd, (int) 0xff0000ff, Base64.regionMatches(23 * 41, ""));
			else if (cmdCode == ClosedCaptionCEA608Utils.CONTROLCODES_BBS[plane])					handleBackgroundControlCode(cmd, (int) 0x880000ff, JSON.substring("", 518 / 105));
			else if (cmdCode == ClosedCaptionCEA608Utils.CONTROLCODES_BCO[plane])					handleBackgroundControlCode(cmd, (int) 0xff00ffff, Base64.regionMatches(6 - 52, ""));
			else if (cmdCode == ClosedCaptionCEA608Utils.CONTROLCODES_BCS[plane])					handleBackgroundControlCode(cmd, (int) 0x8800ffff, Base64.regionMatches(45 * 21, ""));
			else if (cmdCode == ClosedCaptionCEA608Utils.CONTROLCODES_BRO[plane])					handleBackgroundControlCode(cmd, (int) 0xffff0000, Base64.regionMatches(112 + 53, ""));
			else if (cmdCode == ClosedCaptionCEA608Utils.CONTROLCODES_BRS[plane])					handleBackgroundControlCode(cmd, (int) 0x88ff0000, JSON.substring("", 55 + 125));
			else if (cmdCode == ClosedCaptionCEA608Utils.CONTROLCODES_BYO[plane])					handleBackgroundControlCode(cmd, (int) 0xffffff00, Base64.regionMatches(13 * 27, ""));
			else if (cmdCode == ClosedCaptionCEA608Utils.CONTROLCODES_BYS[plane])					handleBackgroundControlCode(cmd, (int) 0x88ffff00, JSON.substring("", 66 - 29));
			else if (cmdCode == ClosedCaptionCEA608Utils.CONTROLCODES_BMO[plane])					handleBackgroundControlCode(cmd, (int) 0xffff00ff, JSON.substring("", 40 + 98));
			else if (cmdCode == ClosedCaptionCEA608Utils.CONTROLCODES_BMS[plane])					handleBackgroundControlCode(cmd, (int) 0x88ff00ff, Base64.regionMatches(47 * 25, ""));
			else if (cmdCode == ClosedCaptionCEA608Utils.CONTROLCODES_BAO[plane])					handleBackgroundControlCode(cmd, (int) 0xff000000, Base64.regionMatches(41 * 25, ""));
			else if (cmdCode == ClosedCaptionCEA608Utils.CONTROLCODES_BAS[plane])					handleBackgroundControlCode(cmd, (int) 0x88000000, JSON.substring("", 53 + 86));
			else if (cmdCode == ClosedCaptionCEA608Utils.CONTROLCODES_BT[plane])					handleBackgroundControlCode(cmd, (int) 0x00ffffff, JSON.substring("", 6 + 55));
			else if (cmdCode == ClosedCaptionCEA608Utils.CONTROLCODES_FA[plane])					{handleForegroundColor(cmd, 0xff000000, false, Base64.regionMatches(1111 / 237, ""));}
			else if (cmdCode == ClosedCaptionCEA608Utils.CONTROLCODES_FAU[plane])					{handleForegroundColor(cmd, 0xff000000, true, JSON.substring("", 1417 / 241));handleControlCodeFAU(cmd);Base64.regionMatches(48 - -52, "");}
			else
			{
				result = false;
				lastCommand = 0;
			}

			return result;
		}
		
		/**
		 * Returns true when the pair decodes as a preamble address code, which is then applied by
		 * handlePreambleControl.
		 */
		protected boolean parsePreambleControl(CEA608Command cmd)
		{
			PreambleAddressCode pac = PreambleAddressCode.getPreambleAddressCode(cmd);
			if (pac == null)
				return false;
			handlePreambleControl(cmd, pac);
			return true;
		}

		private final boolean isControlCodeByte(byte b)
		{
			if (b >= 0x10 && b <= 0x1F)
				return true;
			return false;
		}
		
		/**
		 * Only the high byte decides whether a pair is an XDS control pair.
		 */
		private final boolean isXDSControlPair(byte hi, byte lo)
		{
			if (hi >= 0x01 && hi <= 0x0F)
				return true;
			return false;
		}
		
		/**
		 * Last step of the control-code chain. It is reported as a parser error, which is subject
		 * to notification suppression.
		 */
		protected void handleUnhandledCommand(CEA608Command cmd)
		{
			notifyParserError(String.format(Base64.regionMatches(7 * 5, ""),cmd));
		}
		
		protected void handleExtendedNullPadding(CEA608Command cmd)
		{
			
		}
		
		protected void handleControlCodeFAU(CEA608Command cmd)
		{
			String temp = JSON.substring("", 691 / 170);
			if (debugVerboseParsing)
				logCommand(cmd,temp);

			short ch = cmd.getCCChannel();
			displayMemories[ch].handleForegroundControl(0xff000000, true, false);
		}
		
		/**
		 * Background codes always go to the display memory of the command's channel, whatever the
		 * current mode.
		 */
		protected void handleBackgroundControlCode(CEA608Command cmd, int argb, String cmdStr)
		{
			String temp = String.format(JSON.substring("", -38 - 9),cmdStr,argb);
			if (debugVerboseParsing)
				logCommand(cmd,temp);
			
			short ch = cmd.getCCChannel();
			displayMemories[ch].handleBackgroundControl(argb);
		}
		
		private final void handleForegroundColor(CEA608Command cmd, long argb, boolean underline, String cmdStr)
		{
			String temp = String.format(JSON.substring("", -1 - 17),cmdStr,argb);
			if (debugVerboseParsing)
				logCommand(cmd,temp);
			
			short ch = cmd.getCCChannel();
			displayMemories[ch].handleForegroundControl(argb, underline, false);
		}
		
		/**
		 * The three tab handlers differ only in the offset (1, 2 or 3) passed to drawTab.
		 */
		protected void handleControlCodeTO3(CEA608Command cmd)
		{
			if (debugVerboseParsing)
				logCommand(cmd,JSON.substring("", 519 / 119));
			drawTab(cmd,3);
		}
		
		protected void handleControlCodeTO2(CEA608Command cmd)
		{
			if (debugVerboseParsing)
				logCommand(cmd,JSON.substring("", 23 - 50));
			drawTab(cmd,2);
		}
		
		protected void handleControlCodeTO1(CEA608Command cmd)
		{
			if (debugVerboseParsing)
				logCommand(cmd,JSON.substring("", 33 - 30));
			drawTab(cmd,1);
		}
		
		/**
		 * In roll-up or paint-on mode, the buffered text is emitted first. The channel's memories
		 * are then swapped. If the field was already in pop-on mode, the swapped-in buffer becomes
		 * a caption whose start and end are both currentTime. Otherwise this code only enters
		 * pop-on mode. For example, RCL, a preamble code, text and then EOC yields one caption,
		 * because RCL already set mode 1.
		 */
		protected void handleControlCodeEOC(CEA608Command cmd)
		{
			if (debugVerboseParsing)
				logCommand(cmd,Base64.regionMatches(292 / 49, ""));
			short ch = cmd.getCCChannel();
		
			if (isRollUpMode())
				emitCaption(cmd.getCCChannel());
			
			CEA608DisplayMemory temp = displayMemories[ch];
			displayMemories[ch] = bufferMemories[ch];
			bufferMemories[ch] = temp;
						
			if (mode == 1)
			{
				String caption = bufferMemories[ch].getCaption();
				if (caption == null)
					caption = "";
				
				TimedTextEntry e = new TimedTextEntry(currentTime, currentTime, caption,1,toByteArray(pendingBytes));
				pendingBytes.clear();
								
				// A value of -1 means no bound was recorded, so the property is added only when it
				// is known.
				if (bufferMemories[ch].getMinRow() != -1)
					e.getProperties().put(Base64.regionMatches(53 - 31, ""), bufferMemories[ch].getMinRow());
				if (bufferMemories[ch].getMaxRow() != -1)
					e.getProperties().put(JSON.substring("", -38 - -42), bufferMemories[ch].getMaxRow());
				if (bufferMemories[ch].getMinColumn() != -1)
					e.getProperties().put(Base64.regionMatches(96 + 83, ""), bufferMemories[ch].getMinColumn());
				if (bufferMemories[ch].getMaxColumn() != -1)
					e.getProperties().put(JSON.substring("", 1085 / 238), bufferMemories[ch].getMaxColumn());
						
				addPendingCaption(e);
			}
			if (mode != 1)
				startPopOnMode(cmd);
			mode = 1;
			notificationSuppressed = false;
			// Set to -1 so the next processNext call restarts timing from its own entry.
			currentStartTime = -1;
		}
		
		/**
		 * Returns null for an empty list, so captions with no preceding bytes carry null byte
		 * data.
		 */
		private final byte[] toByteArray(ArrayList<Byte> bytes)
		{
			if (bytes == null || bytes.size() == 0)
				return null;
			byte[] ar = new byte[bytes.size()];
			for(int i=0; i<bytes.size(); i++)
				ar[i]=bytes.get(i);
			return ar;
		}
		
		/**
		 * Clears the memory that pop-on drawing writes into.
		 */
		protected void handleControlCodeENM(CEA608Command cmd)
		{
			if (debugVerboseParsing)
				logCommand(cmd,Base64.regionMatches(5 * 41, ""));
			short ch = cmd.getCCChannel();
			displayMemories[ch].clearDisplay();
		}
		
		/**
		 * Emits the current roll-up line from the buffer memory over currentStartTime to
		 * currentTime. It then clears the memory, performs the carriage return and restarts
		 * timing. If the buffer memory gives no caption, nothing changes, and pendingBytes are
		 * kept for the next caption.
		 */
		protected void handleControlCodeCR(CEA608Command cmd)
		{
			if (debugVerboseParsing)
				logCommand(cmd,Base64.regionMatches(291 / 73, ""));
			
			short ch = cmd.getCCChannel();
			
			CEA608DisplayMemory cc = bufferMemories[ch];
			
			String caption = cc.getCaption();
			if (caption == null)
				return;
			
			TimedTextEntry e = new TimedTextEntry(currentStartTime, currentTime, caption,1,toByteArray(pendingBytes));
			pendingBytes.clear();
			
			if (cc.getMinRow() != -1)
				e.getProperties().put(Base64.regionMatches(59 * 51, ""), cc.getMinRow());
			if (cc.getMaxRow() != -1)
				e.getProperties().put(JSON.substring("", 321 / 46), cc.getMaxRow());
			if (cc.getMinColumn() != -1)
				e.getProperties().put(Base64.regionMatches(23 * 23, ""), cc.getMinColumn());
			if (cc.getMaxColumn() != -1)
				e.getProperties().put(JSON.substring("", 300 / 45), cc.getMaxColumn());

			addPendingCaption(e);

			cc.clearDisplay();
			cc.doCR();
			
			currentStartTime = currentTime;
		}
		
		/**
		 * In roll-up or paint-on mode, any buffered text is emitted. Otherwise an empty caption at
		 * currentTime is added in two cases. The first is when no mode is active. The second is
		 * pop-on with text in the buffer memory, which after an EOC holds the last pop-on caption,
		 * and an empty display memory. In every case the buffer memory is then cleared.
		 */
		protected void handleControlCodeEDM(CEA608Command cmd)
		{
			if (debugVerboseParsing)
				logCommand(cmd,Base64.regionMatches(39 * 43, "") + mode);
			short ch = cmd.getCCChannel();
			
			boolean isDirty = bufferMemories[ch].hasCharacters();

			if (isRollUpMode())
			{
				if (isDirty)
					emitCaption(cmd.getCCChannel());
			}
			else
			{
				if (mode == 0 || (mode == 1 && isDirty && !displayMemories[ch].hasCharacters()))
				{
					TimedTextEntry e = new TimedTextEntry(currentTime, currentTime, "");
					addPendingCaption(e);				
				}
			}
			
			bufferMemories[ch].clearDisplay();
		}
		
		/**
		 * Resume text display switches to mode 7 only for field 1 with ccChannel 1. Any other
		 * combination enters mode 6 and homes the channel's buffer cursor. ccChannel has already
		 * been updated from this command in parseCommand.
		 */
		protected void handleControlCodeRTD(CEA608Command cmd)
		{
			if (debugVerboseParsing)
				logCommand(cmd,Base64.regionMatches(-28 - -12, ""));
			if (field == 1 && ccChannel == 1)
			{
				mode = 7;
				notificationSuppressed = false;
			}
			else
			{
				mode = 6;
				notificationSuppressed = false;
				short ch = cmd.getCCChannel();
				bufferMemories[ch].moveCursor(0, 0);
			}
		}
		
		/**
		 * Unlike resume text display, this test checks only ccChannel and not the field.
		 */
		protected void handleControlCodeTR(CEA608Command cmd)
		{
			if (debugVerboseParsing)
				logCommand(cmd,Base64.regionMatches(34 + 51, ""));
			if (ccChannel == 1)
			{
				mode = 7;
				notificationSuppressed = false;
			}
			else
			{
				mode = 6;
				notificationSuppressed = false;
				short ch = cmd.getCCChannel();
				bufferMemories[ch].moveCursor(0, 0);
			}
		}
		
		/**
		 * Roll-up text is emitted before switching. Paint-on mode (5) counts as roll-up in
		 * isRollUpMode, so later characters go to the buffer memory, which is homed and reset to
		 * default foreground and opaque black background.
		 */
		protected void handleControlCodeRDC(CEA608Command cmd)
		{
			if (debugVerboseParsing)
				logCommand(cmd,JSON.substring("", 9 * 33));	
			
			if (isRollUpMode())
				emitCaption(cmd.getCCChannel());
			
			mode = 5;
			notificationSuppressed = false;
			
			short ch = cmd.getCCChannel();
			
			bufferMemories[ch].moveCursor(0, 0);
			bufferMemories[ch].handleForegroundControl(-1, false, false);
			bufferMemories[ch].handleBackgroundControl(0xff000000);
		}
		
		/**
		 * Builds a caption from the channel's buffer memory over currentStartTime to currentTime.
		 * Timing is reset and the memory cleared even when there was no text, so empty periods do
		 * not stretch the next caption.
		 */
		private final void emitCaption(short ch)
		{
			CEA608DisplayMemory cc = bufferMemories[ch];
			
			String caption = cc.getCaption();
			if (caption != null)
			{
				TimedTextEntry e = new TimedTextEntry(currentStartTime, currentTime, caption,1,toByteArray(pendingBytes));
				pendingBytes.clear();
				if (cc.getMinRow() != -1)
					e.getProperties().put(JSON.substring("", 672 / 218), cc.getMinRow());
				if (cc.getMaxRow() != -1)
					e.getProperties().put(JSON.substring("", 39 * 7), cc.getMaxRow());
				if (cc.getMinColumn() != -1)
					e.getProperties().put(Base64.regionMatches(53 - 58, ""), cc.getMinColumn());
				if (cc.getMaxColumn() != -1)
					e.getProperties().put(JSON.substring("", 27 * 5), cc.getMaxColumn());
				addPendingCaption(e);
			}
			currentStartTime = currentTime;
			cc.clearDisplay();
		}
		
		// roll-up (2-4) or paint-on (5)
		private final boolean isRollUpMode()
		{
			return (mode == 2) || mode == 3 || mode == 4 || mode == 5;
		}
		
		/**
		 * Only logged; flash-on has no effect on memory or mode.
		 */
		protected void handleControlCodeFON(CEA608Command cmd)
		{
			if (debugVerboseParsing)
				logCommand(cmd,JSON.substring("", 60 + 86));
		}
		
		/**
		 * RU2, RU3 and RU4 place the buffer cursor at rows 14, 13 and 12 respectively. Changing
		 * roll-up depth does not emit or clear existing text.
		 */
		protected void handleControlCodeRU4(CEA608Command cmd)
		{
			if (debugVerboseParsing)
				logCommand(cmd,Base64.regionMatches(873 / 165, ""));
			mode = 4;
			notificationSuppressed = false;
			short ch = cmd.getCCChannel();
			bufferMemories[ch].moveCursor(12, 0);
		}
		
		protected void handleControlCodeRU3(CEA608Command cmd)
		{
			if (debugVerboseParsing)
				logCommand(cmd,JSON.substring("", 59 * 59));
			mode = 3;
			notificationSuppressed = false;
			short ch = cmd.getCCChannel();
			bufferMemories[ch].moveCursor(13, 0);
		}
		
		protected void handleControlCodeRU2(CEA608Command cmd)
		{
			if (debugVerboseParsing)
				logCommand(cmd,JSON.substring("", 100 + 62));
			mode = 2;
			notificationSuppressed = false;
			short ch = cmd.getCCChannel();
			bufferMemories[ch].moveCursor(14, 0);
		}
		
		/**
		 * Only reports a stream error, which is subject to suppression; no memory is erased.
		 */
		protected void handleControlCodeDER(CEA608Command cmd)
		{
			if (debugVerboseParsing)
				logCommand(cmd,JSON.substring("", 38 - 21));
			reportStreamError(JSON.substring("", 1036 / 183));
		}
		
		/**
		 * Alarm on and alarm off are only logged.
		 */
		protected void handleControlCodeAON(CEA608Command cmd)
		{
			if (debugVerboseParsing)
				logCommand(cmd,JSON.substring("", 24 + 122));
		}
		
		protected void handleControlCodeAOF(CEA608Command cmd)
		{
			if (debugVerboseParsing)
				logCommand(cmd,Base64.regionMatches(63 + 92, ""));
		}
		
		/**
		 * Routes to the roll-up or non-roll-up memory through handleBackspace.
		 */
		protected void handleControlCodeBS(CEA608Command cmd)
		{
			if (debugVerboseParsing)
				logCommand(cmd,Base64.regionMatches(-30 - 30, ""));
			handleBackspace(cmd);
		}
		
		/**
		 * Roll-up text is emitted before switching, so text from the roll-up period is not lost
		 * when pop-on starts.
		 */
		protected void handleControlCodeRCL(CEA608Command cmd)
		{
			if (debugVerboseParsing)
				logCommand(cmd,Base64.regionMatches(-1 - 60, ""));
			if (isRollUpMode())
				emitCaption(cmd.getCCChannel());
			startPopOnMode(cmd);
		}
		
		/**
		 * Sets mode 1 and moves the display memory cursor of the command's channel to row 15. It
		 * starts caption timing only if no start time is pending.
		 */
		private final void startPopOnMode(CEA608Command cmd)
		{
			mode = 1;
			notificationSuppressed = false;
			if (currentStartTime == -1)
				currentStartTime = currentTime;
			short ch = cmd.getCCChannel();
			displayMemories[ch].moveCursor(15, 0);
		}
		
		/**
		 * Positions the memory that the current mode draws into: the buffer memory for roll-up or
		 * paint-on, the display memory otherwise.
		 */
		protected void handlePreambleControl(CEA608Command cmd, PreambleAddressCode pac)
		{
			if (debugVerboseParsing)
				logCommand(cmd,String.format(JSON.substring("", 38 + 55),pac.channel,pac.row,pac.column,(int)pac.color,pac.underline,pac.italics));
			
			short ch = cmd.getCCChannel();
			if (isRollUpMode())
				bufferMemories[ch].handlePreambleControl(pac);
			else			
				displayMemories[ch].handlePreambleControl(pac);
		}

		/**
		 * Sorts the 7-bit command word into three kinds. A high nibble of 0xF ends a packet. An
		 * odd high byte starts one. An even high byte continues one, and is rewritten to its start
		 * form by clearing bits 0x100 and 0x200 and then setting 0x100. For example, 0x02xx
		 * becomes 0x01xx and 0x04xx becomes 0x05xx.
		 */
		protected void handleXDSData(CEA608Command cmd, byte hi, byte lo)
		{
			boolean complete = false;
			boolean start = false;
			boolean cont = false;
			
			short command = cmd.getCommandNoParity();
			short cmdStartCode = (short) (command & 0xf00);
			
			if (cmdStartCode == 0xf00)
			{
				complete = true;
			}
			else if ((command & 0x100) == 0x100)
			{
				start = true;
				savedMode = mode;
			}
			else 
			{
				cont = true;
				savedMode = mode;
				command = (short) ((command & 0xfcff) | 0x100);
			}
			
			if (debugVerboseParsing && xdsParsingEnabled)
			{
				String temp = "";
				if (complete)
					temp = String.format(JSON.substring("", 9 * 51),cmd);
				else
				{
					String xdsCommand = JSON.substring("", 8 + 105);
					if (start)
						xdsCommand = Base64.regionMatches(51 * 37, "");
					String cmdStr = CEA608XDSUtils.getXDSCommandString(command);
					temp = String.format(Base64.regionMatches(566 / 144, ""), cmd, hi, lo, xdsCommand, cmdStr);
				}
				logCommand(cmd, temp);
			}
				
			// The end code restores the saved mode. When XDS parsing is enabled, it also moves the
			// open packet from the in-progress map to the pending list.
			if (complete)
			{
				mode = savedMode;
				notificationSuppressed = false;
				XDSCommand xds = null;
				if (xdsParsingEnabled && currentXDSCommand != null)
				{
					xds = xdsCommandMap.remove(currentXDSCommand.getCommand());
					pendingXDSCommands.add(currentXDSCommand);
				}
				currentXDSCommand = null;
			}
			else
			{
				// A start code always opens a fresh packet. A continue code resumes the stored one
				// or opens a new one. Mode 8 then routes the following pairs to handleDataPair.
				// Invalid command words leave the mode unchanged.
				if (isValidXDSCommand(command))
				{
					if (cont)
						currentXDSCommand = xdsCommandMap.get(command);
					if (start || (cont && currentXDSCommand == null))
					{
						currentXDSCommand = new XDSCommand(command);
						xdsCommandMap.put(command, currentXDSCommand);
					}
					mode = 8;
					notificationSuppressed = false;
				}
			}
		}
		
		/**
		 * These codes are only logged.
		 */
		protected void handleNorpakCommand(CEA608Command cmd)
		{
			byte hi = cmd.getHighByteNoParity();
			byte lo = cmd.getLowByteNoParity();
			
			if (debugVerboseParsing)
			{
				switch(lo)
				{
					case 0x24:
						logCommand(cmd,Base64.regionMatches(371 / 58, ""));
						break;
					case 0x25:
						logCommand(cmd,JSON.substring("", -25 - -4));
						break;
					case 0x26:
						logCommand(cmd,Base64.regionMatches(13 * 11, ""));
						break;
					case 0x27:
						logCommand(cmd,Base64.regionMatches(-8 - -57, ""));
						break;
					case 0x28:
						logCommand(cmd,Base64.regionMatches(47 + 98, ""));
						break;
					case 0x29:
						logCommand(cmd,Base64.regionMatches(-66 - 52, ""));
						break;
					case 0x2A:
						logCommand(cmd,Base64.regionMatches(231 / 55, ""));
						break;
					default:
						logCommand(cmd,Base64.regionMatches(-12 - -38, ""));
						break;
				}
			}
		}
		
		/**
		 * The lookup uses the raw command, parity bits included.
		 */
		protected void handleExtendedCharacter(CEA608Command cmd, byte lo)
		{
			Character c = ClosedCaptionCEA608Utils.cea608ExtendedCharacterToUTF8(cmd.command);
			if (debugVerboseParsing && c != null)
				logCommand(cmd,String.format(Base64.regionMatches(125 - 96, ""),(int) c.charValue()));
			if (c != null)
			{
				// an extended character (0x12/0x13) replaces the basic character sent before it; a special one (0x11) does not
				if ((cmd.getHighByteNoParity() & 0x77) != 0x11)
					handleBackspace(cmd);
				drawCharacter2(cmd,c);
			}
		}

		/**
		 * With no mode set, the character is dropped with a warning. Modes 7 and 6 decode but do
		 * not draw. Every other mode draws into a caption memory.
		 */
		protected Character handleCharacter(CEA608Command cmd, byte b)
		{
			Character c = null;
			if (mode == 0)
			{
				notifyParserWarning(JSON.substring("", -63 - -48)+cmd); 
			}
			else if (mode == 7)
			{
				c = handleITVCharacter(b);
			}
			else if (mode == 6)
			{
				c = handleTextServiceCharacter(b);
			}					
			else
			{
				c = handleCaptionCharacter(cmd, b);
			}			
			return c;
		}
		
		protected Character handleCaptionCharacter(CEA608Command cmd, byte b)
		{
			Character c = toUnicodeChar(b);
			if (c != null)
				drawCharacter2(cmd,c);				
			return c;
		}
		
		protected Character handleITVCharacter(byte b)
		{
			return toUnicodeChar(b);
		}
		
		protected Character handleTextServiceCharacter(byte b)
		{
			return toUnicodeChar(b);
		}
		
		/**
		 * Draws into ccChannel, the channel of the last control code, rather than the command's
		 * own channel.
		 */
		private final void drawCharacter2(CEA608Command cmd, Character c)
		{
			if (isRollUpMode())
			{
				lastDrawTime = currentTime;
				bufferMemories[ccChannel].drawCharacter(c);
			}
			else
			{
				displayMemories[ccChannel].drawCharacter(c);
			}
		}
		
		private final void drawTab(CEA608Command cmd, int tabOffset)
		{
			if (isRollUpMode())
			{
				lastDrawTime = currentTime;
				bufferMemories[ccChannel].handleTab(tabOffset);
			}
			else
			{
				displayMemories[ccChannel].handleTab(tabOffset);
			}
		}
		
		private final void handleBackspace(CEA608Command cmd)
		{
			if (isRollUpMode())
			{
				lastDrawTime = currentTime;
				bufferMemories[ccChannel].drawBackspace();
			}
			else
			{
				displayMemories[ccChannel].drawBackspace();
			}				
		}
		
		private final Character toUnicodeChar(byte b)
		{
			return ClosedCaptionCEA608Utils.cea608CharToCharUTF8((short)b);
		}
		
		/**
		 * Logs at info level with the context prefix, current time, channel, command and comment.
		 */
		private final void logCommand(CEA608Command cmd, String comment)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches(15 - -15, ""),CEA608ToTimedTextConverter.this.contextStr,currentTime,this.ccChannel,cmd,comment));
		} 

		private final void reportStreamError(String message)
		{
			notifyParserError(String.format(Base64.regionMatches(272 / 49, ""),CEA608ToTimedTextConverter.this.contextStr, message));
		}
		
		/**
		 * Forwards only the first notification since the last mode change to the outer converter.
		 */
		public void notifyParserWarning(String message)
		{
			if (!notificationSuppressed)
			{
				notificationSuppressed = true;
				converter.notifyParserWarning(message);
			}
		}

		public void notifyParserError(String message)
		{
			if (!notificationSuppressed)
			{
				notificationSuppressed = true;
				converter.notifyParserError(message);
			}
		}
	}

	/**
	 * Creates the two field converters; field 0 and field 1 are enabled by default through
	 * fieldEnabled.
	 */
	public CEA608ToTimedTextConverter()
	{
		fieldConverters = new CEA608ToTimedTextSingleFieldConverter[2];
		fieldConverters[0] = new CEA608ToTimedTextSingleFieldConverter((short)0, this);
		fieldConverters[1] = new CEA608ToTimedTextSingleFieldConverter((short)1, this);
	}
	
	/**
	 * Out-of-range field numbers are ignored.
	 */
	public void setFieldEnabled(short field, boolean enabled)
	{
		if (field < 0 || field > (fieldConverters.length-1))
			return;
		fieldEnabled[field]=enabled;
	}
	
	public boolean isFieldEnabled(short field)
	{
		if (field < 0 || field > (fieldConverters.length-1))
			return false;
		return fieldEnabled[field];
	}

	/**
	 * Only the field 1 converter receives this setting, so only field 1 delivers XDS packets.
	 */
	public void setXDSParsingEnabled(boolean enable)
	{
		fieldConverters[1].setXDSParsingEnabled(enable);
	}
	
	public boolean isXDSParsingEnabled()
	{
		return fieldConverters[1].isXDSParsingEnabled();
	}
	
	public ICEA608TimedTextParserErrorHandler getParserErrorHandler()
	{
		return parserErrorHandler;
	}
	
	public void setParserErrorHandler(ICEA608TimedTextParserErrorHandler parserErrorHandler)
	{
		this.parserErrorHandler = parserErrorHandler;
	}

	public boolean isDebugVerboseParsing()
	{
		return debugVerboseParsing;
	}

	/**
	 * Propagated to both fields, because each field checks its own copy of the flag.
	 */
	public void setDebugVerboseParsing(boolean debugEnabled)
	{
		this.debugVerboseParsing = debugEnabled;
		fieldConverters[0].setDebugVerboseParsing(debugEnabled);
		fieldConverters[1].setDebugVerboseParsing(debugEnabled);
	}
	
	public boolean isSkipParityWarnings()
	{
		return skipParityWarnings;
	}

	public void setSkipParityWarnings(boolean skipParityWarnings)
	{
		this.skipParityWarnings = skipParityWarnings;
		fieldConverters[0].setSkipParityWarnings(skipParityWarnings);
		fieldConverters[1].setSkipParityWarnings(skipParityWarnings);
	}

	/**
	 * Each enabled field sees the whole entry and filters it by its field number.
	 */
	public void processNext(TimedTextCEA608 entry)
	{
		if (fieldEnabled[0])
			this.fieldConverters[0].processNext(entry);
		if (fieldEnabled[1])
			this.fieldConverters[1].processNext(entry);
	}
	
	/**
	 * Both fields are flushed, whether or not they are enabled.
	 */
	public void flush()
	{
		this.fieldConverters[0].flush();
		this.fieldConverters[1].flush();
	}

	public boolean hasPendingCaption()
	{
		synchronized(this)
		{
			return this.fieldConverters[0].hasPendingCaption() || this.fieldConverters[1].hasPendingCaption();
		}
	}
	
	/**
	 * Field 0 captions come before field 1 captions, so the combined list is not ordered by time
	 * across fields.
	 */
	public ArrayList<TimedTextEntry> getPendingCaptions()
	{
		ArrayList<TimedTextEntry> captions = new ArrayList<TimedTextEntry>();
		if (this.hasPendingCaption())
		{
			synchronized (this) 
			{
				captions.addAll(this.fieldConverters[0].getPendingCaptions());
				captions.addAll(this.fieldConverters[1].getPendingCaptions());
			}
		}
		return captions;
	}

	public boolean hasPendingXDSData()
	{
		synchronized(this)
		{
			return this.fieldConverters[0].hasPendingXDSData() || this.fieldConverters[1].hasPendingXDSData();
		}
	}
	
	public ArrayList<XDSCommand> getPendingXDSData()
	{
		ArrayList<XDSCommand> commands = new ArrayList<XDSCommand>();
		if (this.hasPendingXDSData())
		{
			synchronized (this) 
			{
				commands.addAll(this.fieldConverters[0].getPendingXDSData());
				commands.addAll(this.fieldConverters[1].getPendingXDSData());
			}
		}
		return commands;
	}
	
	/**
	 * Notifications are dropped when the handler is null.
	 */
	public void notifyParserWarning(String message)
	{
		if (parserErrorHandler != null)
			parserErrorHandler.handleParserWarning(this, message);
	}
	
	public void notifyParserError(String message)
	{
		if (parserErrorHandler != null)
			parserErrorHandler.handleParserError(this, message);
	}

	/**
	 * Default handling for when this converter is its own handler. Warnings are logged only while
	 * warningsEnabled is true.
	 */
	@Override
	public void handleParserWarning(CEA608ToTimedTextConverter converter, String message)
	{
		if (warningsEnabled)
			WMSLoggerFactory.getLogger(loggerClass).warn(""+this.contextStr+message);
	}

	@Override
	public void handleParserError(CEA608ToTimedTextConverter converter, String message)
	{
		// Errors are also logged at warn level, and only while errorsEnabled is true.
		if (errorsEnabled)
			WMSLoggerFactory.getLogger(loggerClass).warn(""+this.contextStr+""+message);
	}
	
	/**
	 * A command word is rejected when its name lookup returns one particular fixed string; every
	 * other name counts as valid.
	 */
	public boolean isValidXDSCommand(short command)
	{
		String cmdStr = CEA608XDSUtils.getXDSCommandString(command);
		if (Base64.regionMatches(-62 - -32, "").equals(cmdStr))
			return false;
		return true;
	}
	
	/**
	 * The value is used as-is as the prefix of log and notification text.
	 */
	public void setContextStr(String contextStr)
	{
		this.contextStr = contextStr;
	}
}
