/*
 * Provides the shared configuration, state and listener handling for live stream recorders, while
 * subclasses supply the actual start, stop and write logic through the abstract methods. init
 * reads the application properties first, and any option found there is marked as set, which locks
 * it: the matching public setter then ignores new values and only logs the difference when debug
 * is on. Segment size and duration changes and the split request are guarded by writeLock, which
 * subclasses reach through the field or getWriteLock. Listener callbacks run on a copied snapshot
 * of the listener list, and cron events are handed to the virtual host thread pool.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.livestreamrecord.manager.IStreamRecorder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.crontab.CrontabEvent;
import com.lanteza.wms.util.crontab.CrontabParser;
import com.lanteza.wms.util.crontab.ICrontabEventHandler;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * Abstract recorder holding settings and status; it also receives crontab callbacks through
 * onCronEvent.
 */
public abstract class LiveStreamRecorderBase implements ILiveStreamRecord, ICrontabEventHandler {

    private static final Class<LiveStreamRecorderBase> logClass = LiveStreamRecorderBase.class;

    /**
     * 15 * 60 * 1000 = 900000 milliseconds.
     */
    public static final int DEFAULT_SEGMENTDURATION = 15 * 60 * 1000;        // 15 minutes

    /**
     * 10 * 1024 * 1024 = 10485760 bytes.
     */
    public static final int DEFAULT_SEGMENTSIZE = 10 * 1024 * 1024;            // 10 MB

    public static final boolean DEFAULT_RECORDDATA = false;                    // Do not record data commands

    public static final boolean DEFAULT_STARTONKEYFRAME = true;                // Only start recording from a key frame

    public static final boolean DEFAULT_USESIMPLEFILEVERSIONNAMING = false;    // Use simple file versioning scheme

    public static final String DEFAULT_BASEFILEDIR = null;

    public static final String DEFAULT_OPTION = null;

    public static final String DEFAULT_SEGMENTSCHEDULE = "";

    public static final boolean DEFAULT_SPLITONTCDISCONTINUITY = false;

    public static final boolean DEFAULT_MOVEFIRSTVIDEOFRAMETOZERO = true;    // Move first video frame to zero when it is not zero based

    public static final boolean DEFAULT_USECALCULATEDAUDIOTIMECODES = true;

    public static final boolean DEFAULT_DEBUG = false;

    /**
     * Set only by the two-argument init; the one-argument init leaves it null.
     */
    protected IStreamRecorder streamRecorder = null;

    protected LiveStreamRecorderWorker worker = null;

    protected IMediaStream stream = null;

    protected IApplicationInstance appInstance = null;

    protected LiveStreamRecordActionNotifier streamNotifier = null;

    /**
     * Shared lock for segment size and duration changes and the split-now flag; exposed to other
     * code through getWriteLock.
     */
    protected Object writeLock = new Object();

    /**
     * Chosen in init from the simple-naming flag, then possibly replaced by a class named in the
     * properties or by setFileVersionDelegate.
     */
    protected ILiveStreamRecordFileVersionDelegate fileVersionDelegate = null;

    protected String baseFilePath = null;

    /**
     * Read by onCronEvent, which acts only when this equals 1; this class never changes it from 0.
     */
    protected int splitType = 0;

    /**
     * Written under writeLock by splitRecordingNow; this class never clears it.
     */
    protected boolean splitNow = false;

    /**
     * Not updated in this class; getCurrentSize and getCurrentDuration just report these two
     * values.
     */
    protected long currentSize = 0;

    protected long currentDuration = 0;

    protected LiveStreamRecordCronEventWorker cronEventWorker = null;

    /**
     * Guarded by synchronizing on the list itself, both when it is changed and when it is copied
     * for notification.
     */
    protected List<ILiveStreamRecordNotify> listeners = new ArrayList<ILiveStreamRecordNotify>();

    protected File file = null;

    protected int segmentNumber = 0;

    protected DateTime recordStartTime = null;

    protected String contextStr = "";

    protected String currentOutputFile = null;

    protected boolean useSimpleFileVersionNaming = DEFAULT_USESIMPLEFILEVERSIONNAMING;

    // variables that store startup property values
    private boolean debug = DEFAULT_DEBUG;

    private boolean splitOnTcDiscontinuity = DEFAULT_SPLITONTCDISCONTINUITY;

    private boolean moveFirstVideoFrameToZero = DEFAULT_MOVEFIRSTVIDEOFRAMETOZERO;

    private boolean useCalculatedAudioTimecodes = DEFAULT_USECALCULATEDAUDIOTIMECODES;

    private String filePath = null;

    /**
     * versionFile and appendFile are changed together in init from the record option, and
     * separately through their setters when that option is unlocked.
     */
    private boolean versionFile = false;

    private boolean appendFile = false;

    private boolean startOnKeyFrame = DEFAULT_STARTONKEYFRAME;

    private boolean recordData = DEFAULT_RECORDDATA;

    private long segmentSize = DEFAULT_SEGMENTSIZE;

    private long segmentDuration = DEFAULT_SEGMENTDURATION;

    private String segmentScheduleExpr = JSON.substring("", 74 + 22);

    private String recordOption = DEFAULT_OPTION;

    private CrontabEvent segmentScheduleEvent = null;

    private String baseFileDir = DEFAULT_BASEFILEDIR;

    // state
    private int recorderState = 0;

    private String errorString = null;

    // startupProperties set flags
    private boolean baseFileDirSet = false;

    private boolean recordOptionSet = false;

    private boolean startOnKeyFrameSet = false;

    private boolean recordDataSet = false;

    private boolean segmentSizeSet = false;

    private boolean segmentDurationSet = false;

    private boolean segmentScheduleSet = false;

    private boolean fileVersionDelegateSet = false;

    // ILiveStreamRecord interface

    @Override
    public void init(IApplicationInstance appInstance) {
        // Delegates with a null stream recorder.
        init(appInstance, null);
    }

    @Override
    public void init(IApplicationInstance appInstance, IStreamRecorder streamRecorder) {

        // All values are read from the application instance properties, so every recorder built
        // from one application starts from the same configuration.
        WMSProperties props = appInstance.getProperties();
        this.streamRecorder = streamRecorder;
        this.appInstance = appInstance;
        contextStr = appInstance.getContextStr();

        // One reusable worker, which onCronEvent submits on each qualifying cron tick.
        cronEventWorker = new LiveStreamRecordCronEventWorker(this);

        // override static defaults with supplied defaults
        debug = props.getPropertyBoolean(JSON.substring("", 16 - -21), debug);
        debug(logClass, Base64.regionMatches(-23 - -1, ""));

        // These three flags are not locked, so their setters can still change them later.
        splitOnTcDiscontinuity = props.getPropertyBoolean(JSON.substring("", 7 * 53), splitOnTcDiscontinuity);
        useSimpleFileVersionNaming = props.getPropertyBoolean(JSON.substring("", -52 - 50), useSimpleFileVersionNaming);
        useCalculatedAudioTimecodes = props.getPropertyBoolean(JSON.substring("", 813 / 249), useCalculatedAudioTimecodes);

        // Default delegate choice; the class-name property handled at the end of init can still
        // replace it.
        if (useSimpleFileVersionNaming)
        {
            this.fileVersionDelegate = new LiveStreamRecordSimpleFileVersionDelegate();
        } else
        {
            this.fileVersionDelegate = new LiveStreamRecordFileVersionDelegate();
        }

        // startup properties override the defaults and lock the value against later setters
        if (props.containsKey(JSON.substring("", 5 * 43))) {
            baseFileDir = props.getPropertyStr(Base64.regionMatches(44 - 16, ""), baseFileDir);
            baseFileDirSet = true;
        }

        if (props.containsKey(Base64.regionMatches(47 * 49, ""))) {
            recordOption = props.getPropertyStr(Base64.regionMatches(1006 / 247, ""));
            // Each comparison ignores case, and a value that matches none of the three option
            // strings leaves versionFile and appendFile at false; recordOptionSet is still set, so
            // both setters stay locked.
            if (recordOption.equalsIgnoreCase(JSON.substring("", 74 - 3))) {
                versionFile = false;
                appendFile = true;
            }
            if (recordOption.equalsIgnoreCase(Base64.regionMatches(13 * 19, ""))) {
                versionFile = false;
                appendFile = false;
            }
            if (recordOption.equalsIgnoreCase(Base64.regionMatches(275 / 50, ""))) {
                versionFile = true;
                appendFile = false;
            }
            recordOptionSet = true;
        }

        if (props.containsKey(Base64.regionMatches(25 * 21, ""))) {
            startOnKeyFrame = props.getPropertyBoolean(Base64.regionMatches(1404 / 242, ""), startOnKeyFrame);
            startOnKeyFrameSet = true;
        }

        if (props.containsKey(Base64.regionMatches(-16 + 71, ""))) {
            recordData = props.getPropertyBoolean(Base64.regionMatches(221 / 36, ""), recordData);
            recordDataSet = true;
        }

        // Values come in as longs, so sizes over 2 GB can be stored here.
        if (props.containsKey(Base64.regionMatches(10 - 47, ""))) {
            segmentSize = props.getPropertyLong(Base64.regionMatches(253 / 65, ""), segmentSize);
            segmentSizeSet = true;
        }

        if (props.containsKey(Base64.regionMatches(260 / 86, ""))) {
            segmentDuration = props.getPropertyLong(JSON.substring("", 19 * 11), segmentDuration);
            segmentDurationSet = true;
        }

        if (props.containsKey(Base64.regionMatches(-29 - 46, ""))) {
            segmentScheduleExpr = props.getPropertyStr(Base64.regionMatches(31 * 43, ""), segmentScheduleExpr);
            segmentScheduleSet = true;
        }

        if (props.containsKey(JSON.substring("", 53 * 7))) {
            String fileVersionDelegateClassName = props.getPropertyStr(Base64.regionMatches(-7 - -44, ""), null);
            // create class instance
            if (fileVersionDelegateClassName != null) {
                // Class.forName and newInstance need a loadable class with an accessible
                // no-argument constructor.
                try {
                    Class fileVersionDelegateClass = Class.forName(fileVersionDelegateClassName);

                    if (fileVersionDelegateClass != null) {
                        // A class that does not implement the delegate interface fails this cast
                        // with ClassCastException, which the catch below handles.
                        this.fileVersionDelegate = (ILiveStreamRecordFileVersionDelegate) fileVersionDelegateClass.newInstance();
                        fileVersionDelegateSet = true;
                    } else {
                        WMSLoggerFactory.getLogger(logClass).warn(logClass.getSimpleName() + contextStr + JSON.substring("", -2 - 63) + fileVersionDelegateClassName + Base64.regionMatches(33 - -23, ""));
                    }
                } catch (Exception e) {
                    // On failure the recorder state becomes -1 with the exception message, and the
                    // delegate chosen earlier from the simple-naming flag stays in use.
                    setRecorderState(-1, e.getLocalizedMessage());
                    WMSLoggerFactory.getLogger(logClass).warn(logClass.getSimpleName() + contextStr + JSON.substring("", 946 / 172) + fileVersionDelegateClassName + " ", e);
                }
            }
        }

    }

    @Override
    public int getSplitType() {
        return splitType;
    }

    @Override
    public long getSegmentSize() {
        return segmentSize;
    }

    @Override
    public long getSegmentDuration() {
        return segmentDuration;
    }

    @Override
    public long getCurrentSize() {
        return currentSize;
    }

    @Override
    public long getCurrentDuration() {
        return currentDuration;
    }

    @Override
    public void setSegmentSize(long segmentSize) {
        // Unlocked values are written under writeLock; a locked value is kept, and a different
        // request only produces a debug message with the value in force.
        if (!segmentSizeSet) {
            synchronized (writeLock) {
                this.segmentSize = segmentSize;
            }
        } else if (segmentSize != this.segmentSize) {
            debug(logClass, JSON.substring("", 33 * 17) + this.segmentSize);
        }
    }

    @Override
    public void setSegmentDuration(long segmentDuration) {
        if (!segmentDurationSet) {
            synchronized (writeLock) {
                this.segmentDuration = segmentDuration;
            }
        } else if (segmentDuration != this.segmentDuration) {
            debug(logClass, JSON.substring("", 978 / 190) + this.segmentDuration);
        }
    }

    // a schedule from the startup properties takes precedence over the given one
    public CrontabEvent createSegmentSchedule(String scheduleExpr, ICrontabEventHandler eventHandler, boolean debug) {
        // The locked expression from the properties wins over the argument; either way the chosen
        // string is parsed here.
        String tmpScheduleExpr = this.segmentScheduleExpr;
        if (!segmentScheduleSet) {
            tmpScheduleExpr = scheduleExpr;
        } else if (scheduleExpr != this.segmentScheduleExpr) {
            debug(logClass, Base64.regionMatches(35 * 25, "") + this.segmentScheduleExpr);
        }

        // Parsing uses the instance debug flag, and the parsed event is stored so
        // getSegmentSchedule can return it later.
        segmentScheduleEvent = CrontabParser.parseString(tmpScheduleExpr, this.debug);
        segmentScheduleEvent.setEventHandler(eventHandler);
        return segmentScheduleEvent;
    }

    @Override
    public CrontabEvent getSegmentSchedule() {
        return segmentScheduleEvent;
    }

    @Override
    public int getSegmentNumber() {
        return segmentNumber;
    }

    @Override
    public String getBaseFilePath() {
        return this.baseFilePath;
    }

    public void setBaseFilePath(String basefilePath) {
        this.baseFilePath = basefilePath;
    }

    @Override
    public String getCurrentFile() {
        return currentOutputFile;
    }

    @Override
    public void setFileVersionDelegate(ILiveStreamRecordFileVersionDelegate fileVersionDelegate) {

        // When the delegate is unlocked, a null argument is accepted here and then replaced by the
        // default delegate below.
        if (!fileVersionDelegateSet) {
            this.fileVersionDelegate = fileVersionDelegate;
        } else if ((this.fileVersionDelegate != null && this.fileVersionDelegate.getClass().toString() != fileVersionDelegate.getClass().toString())) {
            debug(logClass, Base64.regionMatches(804 / 166, "") + this.fileVersionDelegate.getClass().toString());
        }

        // Guarantees the delegate is non-null after this call whenever it is unlocked.
        if (this.fileVersionDelegate == null) {
            this.fileVersionDelegate = new LiveStreamRecordFileVersionDelegate();
            debug(logClass, Base64.regionMatches(87 + 76, "") + this.fileVersionDelegate.getClass().toString());
        }

    }

    @Override
    public ILiveStreamRecordFileVersionDelegate getFileVersionDelegate() {
        return fileVersionDelegate;
    }

    @Override
    public String getFilePath() {
        return this.filePath;
    }

    public void setFilePath(String filePath) {
        // a base file directory from the startup properties replaces the directory part of the path
        if (!baseFileDirSet) {
            this.filePath = filePath;
        } else {

            if (filePath != this.filePath) {
                // Keeps only the file name after the last separator and puts the configured
                // directory in front; for example "/data/rec/show.mp4" with a base directory of
                // "/mnt/out" becomes "/mnt/out/show.mp4". A path with no separator gives an index
                // of -1, so the whole path is used as the name.
                int separatorIndex = filePath.lastIndexOf(File.separator);
                String filename = File.separator + filePath.substring(separatorIndex + 1);
                this.filePath = baseFileDir + filename;
                debug(logClass, Base64.regionMatches(63 * 51, "") + this.filePath);
            }
        }
    }

    @Override
    public String getStreamName() {
        // stream is not assigned in this class, so it must be set before this is called.
        return stream.getName();
    }

    @Override
    public DateTime getStartTime() {
        return recordStartTime;
    }

    @Override
    public boolean isStartOnKeyFrame() {
        return startOnKeyFrame;
    }

    @Override
    public void setStartOnKeyFrame(boolean startOnKeyFrameIn) {
        // Same locking rule as the other setters: a startup property value is kept and a different
        // request is only logged.
        if (!startOnKeyFrameSet) {
            this.startOnKeyFrame = startOnKeyFrameIn;
        } else if (startOnKeyFrameIn != this.startOnKeyFrame) {
            debug(logClass, JSON.substring("", 9 + 122) + this.startOnKeyFrame);
        }

    }

    @Override
    public boolean isRecordData() {
        return recordData;
    }

    @Override
    public void setRecordData(boolean recordDataIn) {
        if (!recordDataSet) {
            this.recordData = recordDataIn;
        } else if (recordDataIn != this.recordData) {
            debug(logClass, Base64.regionMatches(-33 - -60, "") + this.recordData);
        }

    }

    @Override
    public boolean isVersionFile() {
        return versionFile;
    }

    @Override
    public void setVersionFile(boolean newVersionFile) {
        // versionFile and appendFile share one lock, recordOptionSet, because both come from the
        // single record option property.
        if (!recordOptionSet) {
            this.versionFile = newVersionFile;
        } else if (newVersionFile != this.versionFile) {
            debug(logClass, JSON.substring("", 11 * 9) + recordOption);
        }
    }

    @Override
    public boolean isAppendFile() {
        return appendFile;
    }

    public void setAppendFile(boolean newAppendFile) {
        if (!recordOptionSet) {
            this.appendFile = newAppendFile;
        } else if (newAppendFile != this.appendFile) {
            debug(logClass, Base64.regionMatches(32 - 31, "") + recordOption);
        }
    }

    @Override
    public boolean isSplitOnTcDiscontinuity() {
        return splitOnTcDiscontinuity;
    }

    @Override
    public void setSplitOnTcDiscontinuity(boolean splitOnTcDiscontinuity) {
        // Not locked by any startup flag, so the last call always wins.
        this.splitOnTcDiscontinuity = splitOnTcDiscontinuity;
    }

    @Override
    public Object getWriteLock() {
        return writeLock;
    }

    @Override
    public boolean isMoveFirstVideoFrameToZero() {
        return moveFirstVideoFrameToZero;
    }

    @Override
    public void setMoveFirstVideoFrameToZero(boolean moveFirstVideoFrameToZero) {
        this.moveFirstVideoFrameToZero = moveFirstVideoFrameToZero;
    }

    public boolean isDebug() {
        return debug;
    }

    @Override
    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    // status

    @Override
    public int getRecorderState() {
        return recorderState;
    }

    /**
     * Clears any earlier error string by passing null.
     */
    public void setRecorderState(int recorderState) {
        setRecorderState(recorderState, null);
    }

    public void setRecorderState(int state, String errorStr) {
        this.recorderState = state;
        this.errorString = errorStr;
    }

    @Override
    public String getErrorString() {
        return errorString;
    }

    // commands

    @Override
    public void splitRecordingNow() {
        // Only raises the flag under writeLock; the split itself must be done by code that reads
        // splitNow.
        synchronized (writeLock) {
            this.splitNow = true;
        }
    }

    @Override
    public abstract void startRecordingSegmentBySize(IMediaStream streamIn, String baseFilePathIn, Map<String, Object> startUpPropertiesIn, long segmentSize);

    @Override
    public abstract void startRecordingSegmentByDuration(IMediaStream streamIn, String baseFilePathIn, Map<String, Object> startUpPropertiesIn, long segmentDuration);

    @Override
    public abstract void startRecordingSegmentBySchedule(IMediaStream streamIn, String baseFilePathIn, Map<String, Object> startUpPropertiesIn, String scheduleExpression);

    @Override
    public abstract void stopRecording();

    // listeners

    @Override
    public ILiveStreamRecordNotify addListener(ILiveStreamRecordNotify listener) {
        // A null listener is ignored and returned as null; the same listener may be added twice,
        // and it is then notified twice.
        if (listener != null) {
            synchronized (listeners) {
                listeners.add(listener);
            }
        }
        return listener;
    }

    @Override
    public boolean removeListener(ILiveStreamRecordNotify listener) {
        boolean result = false;
        synchronized (listeners) {
            // Removes one occurrence only and returns true only when the listener was present.
            result = listeners.remove(listener);
        }
        return result;
    }

    // Cron interface

    @Override
    public void onCronEvent(CrontabEvent cronEventObj) {
        // Runs the split work on the virtual host thread pool, not on the cron thread, and only
        // while the worker exists and reports that it is running.
        if (splitType == 1 && worker != null && worker.running()) {
            IVHost vhost = appInstance.getVHost();
            vhost.getThreadPool().execute(cronEventWorker);
        }
    }

    protected List<ILiveStreamRecordNotify> getLocalListeners() {
        // Copies the list under its lock so callbacks run without holding it; a listener can then
        // add or remove listeners during a notification without disturbing the iteration.
        List<ILiveStreamRecordNotify> results = new ArrayList<ILiveStreamRecordNotify>();
        synchronized (listeners) {
            results.addAll(listeners);
        }
        return results;
    }

    protected void notifySegmentStart(ILiveStreamRecord record) {
        List<ILiveStreamRecordNotify> results = getLocalListeners();
        Iterator<ILiveStreamRecordNotify> i = results.iterator();
        while (i.hasNext()) {
            // Listeners are called in the order they were added, and an exception from one
            // listener stops the others from being notified.
            i.next().onSegmentStart(record);
        }
    }

    protected void notifySegmentEnd(ILiveStreamRecord record) {
        List<ILiveStreamRecordNotify> results = getLocalListeners();
        Iterator<ILiveStreamRecordNotify> i = results.iterator();
        while (i.hasNext()) {
            i.next().onSegmentEnd(record);
        }
    }

    @Override
    public abstract void startRecording(IMediaStream streamIn, boolean recordDataIn);

    @Override
    public abstract void startRecording(IMediaStream streamIn, String baseFilePathIn, boolean recordDataIn);

    @Override
    public abstract void startRecording(IMediaStream streamIn, String baseFilePathIn, boolean recordDataIn, Map<String, Object> startUpPropertiesIn);

    @Override
    public abstract void startRecording(IMediaStream streamIn, String baseFilePathIn, boolean recordDataIn, Map<String, Object> startUpPropertiesIn, int splitTypeIn);

    @Override
    public abstract void onPublish();

    @Override
    public abstract void onUnPublish();

    @Override
    public abstract void work();

    @Override
    public abstract void workStop();

    public boolean isUseCalculatedAudioTimecodes() {
        return useCalculatedAudioTimecodes;
    }

    public void setUseCalculatedAudioTimecodes(boolean useCalculatedAudioTimecodes) {
        this.useCalculatedAudioTimecodes = useCalculatedAudioTimecodes;
    }

    protected void debug(Class logClass, String message) {
        // Logs at info level only when debug is on; each message starts with the context string
        // and the simple class name.
        if (debug) {
            WMSLoggerFactory.getLogger(logClass).info(contextStr + logClass.getSimpleName() + message);
        }
    }

}
