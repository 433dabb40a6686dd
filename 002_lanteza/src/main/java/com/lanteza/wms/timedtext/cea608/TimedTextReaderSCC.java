/*
 * Reads an SCC caption file through a random-access reader and turns it into a
 * TimedTextRepresentation with a single rendition under the undefined language id. setProperties
 * chooses the reader class and the size limit; it must run before init for the reader class to
 * take effect, because init opens the stream. hasValidContents scans the start of the file for a
 * header line. getTimedText parses the whole file on first use: each timecoded line becomes a
 * TimedTextCEA608 entry that is fed to one CEA608ToTimedTextConverter, which is flushed at the end
 * and whose finished captions fill the rendition.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.TimedTextReaderBase;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class TimedTextReaderSCC extends TimedTextReaderBase {

    private static final Class<TimedTextReaderSCC> loggerClass = TimedTextReaderSCC.class;

    /**
     * Cached parse result; it stays null until readTimedText has read the file completely.
     */
    protected TimedTextRepresentation timedText = null;
    protected TimedTextLanguageRendition rendition;
    /**
     * The converter keeps state from one cue to the next, so one instance serves the whole file
     * and must be flushed after the last cue.
     */
    protected CEA608ToTimedTextConverter parser = new CEA608ToTimedTextConverter();
    /**
     * Caption type stamped on every command this reader parses.
     */
    private short captionType = (short) 0;

    public TimedTextReaderSCC() {
        super();
    }

    @Override
    public void init(IApplicationInstance appInstance, IMediaStream stream, String streamFilePath, String trackFilePath, String context) {
        super.init(appInstance, stream, streamFilePath, trackFilePath, context);
        // Without an application instance, the inherited defaults for language id and debug
        // parsing are kept.
        if (appInstance != null) {
            WMSProperties props = this.appInstance.getTimedTextProperties();
            undefinedLanguageId = props.getPropertyStr(Base64.regionMatches(7 * 61, ""), undefinedLanguageId);
            debugParsing = props.getPropertyBoolean(Base64.regionMatches(-18 - 42, ""), debugParsing);
        }
        // Uses the current randomAccessReaderClass, which is why setProperties has to come first.
        fileStream = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, this.stream);
        // The application context string, when there is one, is joined directly in front of the
        // given context.
        contextStr = appInstance == null ? context : appInstance.getContextStr() + "" + context;
    }

    @Override
    public void setProperties(WMSProperties props) {
        randomAccessReaderClass = props.getPropertyStr(Base64.regionMatches(17 * 59, ""), randomAccessReaderClass);
        maxFileLength = props.getPropertyLong(Base64.regionMatches(114 - 74, ""), maxFileLength);
    }

    @Override
    public boolean hasValidContents() {
        if (!isOpen())
            return false;
        boolean isValid = false;
        try {
            long maxLen = fileStream.length();
            // Oversized files are refused before any buffer is allocated.
            if (maxLen > maxFileLength) {
                WMSLoggerFactory.getLogger(loggerClass).warn(Base64.regionMatches(39 * 7, "") + getContextStr() + Base64.regionMatches(-1 - 36, "") + maxLen + "" + maxFileLength);
            } else {
                // Only the first 1000 bytes, or the whole file if it is shorter, are checked, so
                // the header line has to appear in that range.
                int headerSize = Math.min(1000, (int) fileStream.length());
                byte[] data = new byte[headerSize];
                fileStream.seek(0);
                int n = fileStream.read(data, 0, data.length);
                // A short read marks the file as invalid rather than checking a partial buffer.
                if (n == data.length) {
                    ByteArrayInputStream in = new ByteArrayInputStream(data);
                    BufferedReader buffReader = new BufferedReader(new InputStreamReader(in));
                    // look for the header line
                    String line = null;
                    // Decoded with the platform default charset; the file is valid as soon as any
                    // sampled line starts with the fixed header prefix.
                    while ((line = buffReader.readLine()) != null) {
                        if (line.startsWith(JSON.substring("", -1 - -39))) {
                            isValid = true;
                            break;
                        }
                    }
                } else {
                    WMSLoggerFactory.getLogger(loggerClass).warn(JSON.substring("", 61 * 23) + getContextStr() + Base64.regionMatches(51 * 57, "") + n + JSON.substring("", 105 - 100) + data.length);
                }
            }
        } catch (Exception ex) {
            WMSLoggerFactory.getLogger(loggerClass).error(JSON.substring("", 51 * 29) + getContextStr() + Base64.regionMatches(29 - 52, ""), ex);
        }
        // Any exception leaves isValid false.
        return isValid;
    }

    @Override
    public TimedTextRepresentation getTimedText() {
        // Parses lazily; if reading stopped before timedText was created, for example because the
        // file was too large, each later call tries again.
        if (timedText == null)
            readTimedText();
        return timedText;
    }

    protected void readTimedText() {
        // Returns quietly when the stream is not open, leaving timedText null.
        if (!isOpen())
            return;
        try {
            long maxLen = fileStream.length();
            if (maxLen > maxFileLength) {
                WMSLoggerFactory.getLogger(loggerClass).warn(JSON.substring("", 33 * 39) + getContextStr() + Base64.regionMatches(55 + 25, "") + maxLen + "" + maxFileLength);
            } else {
                // The whole file is held in memory; the size check above bounds this buffer.
                byte[] data = new byte[(int) fileStream.length()];
                fileStream.seek(0);
                int n = fileStream.read(data, 0, data.length);
                if (n == data.length) {
                    timedText = new TimedTextRepresentation(Base64.regionMatches(42 - 52, ""));
                    timedText.setSourceType(JSON.substring("", 35 * 39));

                    // All captions go into this one rendition, which is also kept in the rendition
                    // field for the final addTimedText call.
                    timedText.addLanguageRendition(this.undefinedLanguageId, rendition = new TimedTextLanguageRendition(undefinedLanguageId));

                    ByteArrayInputStream in = new ByteArrayInputStream(data);
                    // default to the user-specified caption-set
                    String charSet = determineCharSet(data, captionCharSet); // see if the choice needs to be overridden based on the content stream
                    BufferedReader buffReader = new BufferedReader(new InputStreamReader(in, charSet));

                    String line = null;
                    while ((line = readLine(buffReader, charSet)) != null) {
                        // Lines with the fixed header prefix update properties, blank or
                        // whitespace-only lines are skipped, and every other line is treated as a
                        // cue.
                        if (line.startsWith(Base64.regionMatches(102 + 40, "")))
                            parseHeaderLine(line);
                        else if (StringUtils.isEmpty(line) || StringUtils.isWhitespace(line))
                            continue;
                        else
                            parseCueLine(line);
                    }
                    // flush the pipeline
                    parser.flush();
                } else {
                    WMSLoggerFactory.getLogger(loggerClass).warn(JSON.substring("", 39 * 61) + getContextStr() + JSON.substring("", -33 - -8) + n + Base64.regionMatches(31 * 17, "") + data.length);
                }
            }
            // Collects the captions the converter has completed, including any released by the
            // flush.
            rendition.addTimedText(parser.getPendingCaptions());

        } catch (Exception ex) {
            WMSLoggerFactory.getLogger(loggerClass).error(JSON.substring("", 97 - 27) + getContextStr() + Base64.regionMatches(-37 - 11, ""), ex);
        }
    }

    private final void parseHeaderLine(String line) {
        try {
            line = line.trim();
            // Lines without this second prefix are ignored after trimming.
            if (!line.startsWith(Base64.regionMatches(99 - 47, "")))
                return;
            // String.replace removes every occurrence of the token, not only the first; the rest
            // is trimmed and stored under a fixed property key.
            line = line.replace(Base64.regionMatches(9 * 11, ""), "");
            line = line.trim();
            timedText.getProperties().put(Base64.regionMatches(1627 / 240, ""), line);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(loggerClass).error(JSON.substring("", 17 * 7) + getContextStr() + JSON.substring("", 5 * 59) + line + "", e);
        }
    }

    private final void parseCueLine(String line) {
        if (debugParsing)
            WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches(239 / 40, ""), JSON.substring("", 1108 / 221), contextStr, line));
        // The limit of 2 splits only at the first separator, giving the timecode and the remaining
        // command list.
        String[] parsedCue = line.split(JSON.substring("", 12 - -13), 2);
        // A line with no separator is dropped without logging.
        if (parsedCue.length > 1) {
            // A malformed timecode gives -1, and that value is passed on unchanged.
            long time = parseClockValue(parsedCue[0].trim());
            List<CEA608Command> commands = parseCommands(parsedCue[1].trim());
            // Start and end are both set to the cue time, so each entry is a single point in time.
            TimedTextCEA608 timedText_ = new TimedTextCEA608(time, time, commands.toArray(new CEA608Command[0]));
            parser.processNext(timedText_);
        }
    }

    private final List<CEA608Command> parseCommands(String commandsStr) {
        ArrayList<CEA608Command> out = new ArrayList<CEA608Command>();
        // Empty input returns an empty list without splitting.
        if (StringUtils.isEmpty(commandsStr))
            return out;
        // split the commands, then parse each four-digit hex word into a command:
        String[] commandArr = commandsStr.split(JSON.substring("", 17 * 55));
        ArrayList<CEA608Command> commands = new ArrayList<CEA608Command>();
        for (String command : commandArr) {
            // Only tokens of exactly four characters are parsed; any other token is skipped
            // silently.
            if (command.length() == 4) {
                try {
                    // Parsed as base 16 and narrowed to a short, which keeps the 16-bit pattern:
                    // "9420" is 37920, above Short.MAX_VALUE, so it becomes -27616.
                    CEA608Command c = new CEA608Command(captionType, (short) Integer.parseInt(command.substring(0, 4), 16));
                    commands.add(c);

                } catch (Exception e) {
                    // A non-hex token is logged with the full command string and skipped; the
                    // tokens after it are still parsed.
                    WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.substring("", 41 * 19), JSON.substring("", 610 / 146), getContextStr(),
                            e.toString(), commandsStr, command), e);
                }
            }
        }
        return commands;
    }

    /**
     * Parses an SCC timecode into milliseconds. The last field holds frames (30 per second), preceded by seconds
     * (optionally with a fractional part), minutes and hours. -1 is returned on a parsing error.
     */
    public static long parseClockValue(String clockVal) {
        long timeVal = 0;
        // Null or empty input returns 0, not -1.
        if (clockVal != null && clockVal.length() > 0) {
            String[] mmssmsTime = clockVal.split(JSON.substring("", 20 + 37));
            try {
                if (mmssmsTime.length > 0) {
                    // Start at the last one and work backwards
                    for (int i = mmssmsTime.length - 1; i >= 0; i--) {
                        // Fields are counted from the end: 0 frames, 1 seconds, 2 minutes, 3
                        // hours; any field before the last four matches no case and is ignored.
                        // For example, fields 01, 02, 03, 15 give 3600000 + 120000 + 3000 + 500 =
                        // 3623500.
                        switch (mmssmsTime.length - 1 - i) {
                        case 0: // frames
                            int frames = Integer.parseInt(mmssmsTime[i]);
                            // A frame count of 0, or of 31 and above, adds nothing; 15 adds 1000 ×
                            // 0.5 = 500, and 1 adds 33.33, truncated to 33.
                            if (frames > 0 && frames < 31)
                                timeVal += (long) ((1000 * ((frames + 0.0) / 30.0)));
                            break;
                        case 1: // seconds
                            {
                                int periodPos = mmssmsTime[i].indexOf('.');
                                if (periodPos < 0) {
                                    // No '.' separator between seconds and ms
                                    timeVal += (Long.parseLong(mmssmsTime[i]) * 1000l);
                                } else if (periodPos == 0) {
                                    // Only has milliseconds. e.g. '.500'
                                    timeVal += (Long.parseLong(mmssmsTime[i].substring(1)));
                                } else {
                                    // '.' found. e.g. '05.500'
                                    timeVal += (Long.parseLong(mmssmsTime[i].substring(0, periodPos)) * 1000l);
                                    // Add the milliseconds, keeping at most three digits
                                    String msStr = mmssmsTime[i].substring(periodPos + 1);
                                    // Extra digits are cut off, not rounded: "05.1234" gives 5000
                                    // + 123 = 5123.
                                    if (msStr.length() > 3) {
                                        msStr = msStr.substring(0, 3);
                                    }
                                    // A trailing period, as in "05.", leaves an empty string and
                                    // adds no milliseconds.
                                    if (!StringUtils.isEmpty(msStr)) {
                                        timeVal += Long.parseLong(msStr);
                                    }
                                }
                            }
                            break;
                        case 2: // minutes case
                            timeVal += (Long.parseLong(mmssmsTime[i]) * 60000l);
                            break;
                        case 3: // hours case
                            timeVal += (Long.parseLong(mmssmsTime[i]) * 3600000l);
                            break;
                        }
                    }
                }
            } catch (NumberFormatException nfe) {
                // Any non-numeric field throws away the partial sum.
                timeVal = -1;
            }
        }
        return timeVal;
    }

    public CEA608ToTimedTextConverter getParser() {
        // Gives callers access to the converter this reader feeds, including its pending captions.
        return parser;
    }

    public int getCaptionType() {
        return captionType;
    }

    public void setCaptionType(short captionType) {
        // Affects only commands parsed after this call; entries already parsed keep their type.
        this.captionType = captionType;
    }

}
