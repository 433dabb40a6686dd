/*
 * Collects transcoder output destinations as members of one named group and keeps a media list
 * whose single segment holds each member's rendition. It publishes that group into the application
 * instance's stream map. The expected order is init, which expands the stream name, prunes members
 * and moves the group to active. Then checkRediness fills member renditions while the group is
 * unsent, and send drops members whose codecs fall outside the accepted values and registers the
 * group once. Finally shutdown unregisters it. All mutable state is guarded by one lock object,
 * which is also handed to every member added.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderStreamNameGroup
{	
	public final static int STATE_PREINIT = 1;
	public final static int STATE_ACTIVE = 2;
	public final static int STATE_SHUTDOWN = 3;
	
	/**
	 * Shared with members through addMember, so group and member accessors synchronize on the same
	 * monitor; setLock later replaces it only for the group, and members already added keep the
	 * old object.
	 */
	protected Object lock = new Object();
	protected String name = "";
	protected String streamName = "";
	protected List<TranscoderStreamNameGroupMember> members = new ArrayList<TranscoderStreamNameGroupMember>();
	protected MediaList mediaList = new MediaList();
	protected MediaStreamMapGroup nameGroup = null;
	protected MediaListSegment mediaListSegment = new MediaListSegment();
	protected LiveStreamTranscoder liveStreamTranscoder = null;
	protected TranscoderStream transcodingStream = null;

	/**
	 * Moves from PREINIT to ACTIVE in init and to SHUTDOWN in shutdown; send does nothing unless
	 * ACTIVE.
	 */
	protected int lifecycle = STATE_PREINIT;
	/**
	 * True once the group is registered in the stream map; it blocks repeated sends and makes
	 * checkRediness skip all members.
	 */
	protected boolean isSent = false;
		
	public TranscoderStreamNameGroup()
	{
		// The segment is attached once here and stays shared, so addMember and removeMember change
		// the renditions seen through the registered media list.
		this.mediaList.addSegment(this.mediaListSegment);
	}

	public void send(LiveStreamTranscoder liveStreamTranscoder)
	{
		synchronized(lock)
		{
			// Only the entry check runs under the lock; validation and registration run outside
			// it, which is why lifecycle is checked again after addInternal.
			if (isSent || lifecycle != STATE_ACTIVE)
				return;
		}
		// Validation may remove members, so the member count is read only after it.
		validateMemberCodec(liveStreamTranscoder, liveStreamTranscoder.getTranscodingStream());
		
		boolean addedName = false;
		int memberCount = 0;
		synchronized (lock)
		{
			memberCount = members.size();
		}
		if (memberCount > 0)
		{
			addInternal(liveStreamTranscoder);
			synchronized(lock)
			{
				// If shutdown ran while addInternal was working, it saw isSent false and skipped
				// unregistering, so this path removes the group it just registered.
				if (lifecycle == STATE_ACTIVE)
					isSent = true;
				else
					addedName = true;
			}
			if (addedName)
				removeInternal(liveStreamTranscoder);
		}
		else
		{
			// With every member pruned, nothing is registered and isSent stays false, so a later
			// send call tries again.
			WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(Base64.regionMatches(20 - 53, "") + liveStreamTranscoder.getContextStr() + JSON.substring("", 43 * 7) + getName());
		}
	}

	/**
	 * Builds a fresh stream map group flagged as a transcode result, named by the expanded
	 * streamName, backed by the shared media list and listing each member name. Members are copied
	 * under the lock so the map calls run without holding it.
	 */
	protected void addInternal(LiveStreamTranscoder liveStreamTranscoder)
	{
		MediaStreamMap streamMap = liveStreamTranscoder.getAppInstance().getStreams();
		MediaStreamMapGroup nameGroupLcl = new MediaStreamMapGroup();
		nameGroupLcl.setTranscodeResult(true);
		nameGroupLcl.setName(this.streamName);

		nameGroupLcl.setMediaList(this.mediaList);

		List<TranscoderStreamNameGroupMember> m = new ArrayList<TranscoderStreamNameGroupMember>();

		synchronized (lock)
		{
			m.addAll(members);
		}
		for (TranscoderStreamNameGroupMember member : m)
		{
			nameGroupLcl.add(member.getName());
		}
		streamMap.addNameGroup(nameGroupLcl);
		
		synchronized (lock)
		{
			// Kept so removeInternal removes exactly this registered instance.
			nameGroup = nameGroupLcl;
		}
		liveStreamTranscoder.notifyRegisterStreamNameGroup(this);
		WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).info(JSON.substring("", 42 + 46) + liveStreamTranscoder.getContextStr() + Base64.regionMatches(43 * 57, "") + nameGroupLcl.getName());
	}

	/**
	 * Taking and nulling nameGroup under the lock makes removal happen at most once per
	 * registration; a second call finds null and does nothing.
	 */
	protected void removeInternal(LiveStreamTranscoder liveStreamTranscoder)
	{
		MediaStreamMap streamMap = liveStreamTranscoder.getAppInstance().getStreams();
		MediaStreamMapGroup nameGroupLcl = null;

		synchronized (lock)
		{
			nameGroupLcl = nameGroup;
			nameGroup = null;
		}
		if (nameGroupLcl != null)
		{
			streamMap.removeNameGroup(nameGroupLcl);
			liveStreamTranscoder.notifyUnregisterStreamNameGroup(this);
			WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).info(Base64.regionMatches(63 * 27, "") + liveStreamTranscoder.getContextStr() + JSON.substring("", -2 - 36) + nameGroupLcl.getName());
		}
	}
	
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcodingStream)
	{
		this.liveStreamTranscoder = liveStreamTranscoder;
		this.transcodingStream = transcodingStream;

		// expand name group placeholders
		Map<String, String> contextMap = new HashMap<String, String>();
		// Maps a placeholder key to the transcoder's stream name so one streamName template
		// expands differently for each incoming stream.
		contextMap.put(Base64.regionMatches(12 - -57, ""), liveStreamTranscoder.getStreamName());
		streamName = SystemUtils.expandEnvironmentVariables(streamName, contextMap);
				
		// Members are pruned before the group becomes active, so send only sees destinations that
		// exist in both stream and session.
		validateMembers(liveStreamTranscoder, transcodingStream);		

		synchronized(lock)
		{
			lifecycle = TranscoderStreamNameGroup.STATE_ACTIVE;
		}
	}
	
	/**
	 * Sets SHUTDOWN even if the group was never sent, which also stops any later send.
	 */
	public void shutdown(LiveStreamTranscoder liveStreamTranscoder)
	{
		boolean removeGroup = false;
		synchronized(lock)
		{
			this.lifecycle = TranscoderStreamNameGroup.STATE_SHUTDOWN;
			if (this.isSent)
			{
				this.isSent = false;
				removeGroup = true;
			}
		}
		if (removeGroup)
			removeInternal(liveStreamTranscoder);
	}

	/**
	 * Relies on the transcoder and stream stored by init. Once the group is sent the copy stays
	 * null and no member is checked. Members are called outside the lock.
	 */
	public void checkRediness(TranscoderStreamNameGroupRediness rediness)
	{
		List<TranscoderStreamNameGroupMember> m = null;
		synchronized(lock)
		{
			if (!isSent)
			{
				m = new ArrayList<TranscoderStreamNameGroupMember>();
				m.addAll(members);
			}
		}
		if (m != null && m.size() > 0)
		{
			for(TranscoderStreamNameGroupMember member : m)
			{
				member.checkRediness(rediness, liveStreamTranscoder, transcodingStream);
			}
		}
	}
	
	/**
	 * Audio members pass only with codec value 10 or 2, and value 2 also requires the rendition's
	 * audio codec id string to equal a fixed string. Video members pass only with 7 or 12. A codec
	 * of -1, returned when no destination or track configuration is found, fails the check.
	 * Disabled tracks are skipped because their flag is false.
	 */
	public void validateMemberCodec(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcodingStream)
	{
		List<TranscoderStreamNameGroupMember> m = new ArrayList<TranscoderStreamNameGroupMember>();
		synchronized(lock)
		{
			m.addAll(members);
		}
		
		for(TranscoderStreamNameGroupMember member : m)
		{
			boolean removeMember = false;
			if (member.isAudio)
			{
				int audioCodec = member.getAudioCodec(liveStreamTranscoder, transcodingStream);
				String audioCodecs = member.getMediaListRendition().getAudioCodecId();
				if (audioCodecs == null)
				{
					// A null codec id is replaced by a fixed string, so the log and the comparison
					// below never see null.
					audioCodecs = Base64.regionMatches(913 / 134, "");
				}
				if (audioCodec != 10 && audioCodec != 2)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(JSON.substring("", 37 * 17) + liveStreamTranscoder.getContextStr() + Base64.regionMatches(905 / 231, "") + member.getName() + JSON.substring("", 107 + 38) + FLVUtils.audioCodecToString(audioCodec) + JSON.substring("", 214 / 32) +  audioCodecs);
					removeMember = true;
				}
				if (audioCodec == 2 )
				{
					if (!Base64.regionMatches(85 - 75, "").equals(audioCodecs))
					{
						WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(JSON.substring("", 1206 / 174) + liveStreamTranscoder.getContextStr() + JSON.substring("", 55 - 2) + member.getName() + JSON.substring("", 46 - -37) + FLVUtils.audioCodecToString(audioCodec) + JSON.substring("", 120 + 51) +  audioCodecs);
						removeMember = true;
					}
				}
			}
			
			if (member.isVideo)
			{
				int videoCodec = member.geVideoCodec(liveStreamTranscoder, transcodingStream);				
				String videoCodecIds = member.getMediaListRendition().getVideoCodecId();
				if (videoCodecIds == null)
				{
					videoCodecIds = Base64.regionMatches(43 * 19, "");
				}
				if (videoCodec != 7 &&	videoCodec != 12)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(JSON.substring("", 728 / 121) + liveStreamTranscoder.getContextStr() + Base64.regionMatches(876 / 154, "") + member.getName() + JSON.substring("", 1573 / 240) + FLVUtils.videoCodecToString(videoCodec) + Base64.regionMatches(-50 - -3, "") +  videoCodecIds);
					removeMember = true;
				}
			}
			
			// Removal also takes the member's rendition out of the shared segment.
			if (removeMember)
				removeMember(member);
		}
	}

	/**
	 * Three outcomes per member: a destination that exists but is disabled is removed without a
	 * warning; a destination missing from either the stream or the session is logged and removed;
	 * otherwise the member's audio or video flag is cleared where the destination disables that
	 * track, so later codec and readiness checks skip it.
	 */
	public void validateMembers(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcodingStream)
	{
		List<TranscoderStreamNameGroupMember> m = new ArrayList<TranscoderStreamNameGroupMember>();
		synchronized(lock)
		{
			m.addAll(members);
		}	
		for(TranscoderStreamNameGroupMember member : m)
		{
			String destinationName = member.getName();
			TranscoderStreamDestination streamDestination = transcodingStream.getDestination(destinationName);
			TranscoderSessionDestination sessionDestination = liveStreamTranscoder.getTranscodingSession().getSessionDestination(destinationName);
			if (streamDestination != null && !streamDestination.isEnable())
				removeMember(member);
			else if (streamDestination == null || sessionDestination == null)
			{
				WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(Base64.regionMatches(47 - 44, "") + liveStreamTranscoder.getContextStr() + Base64.regionMatches(426 / 85, "") + destinationName);
				removeMember(member);
			}
			else
			{
				// The flags are written under the group lock, which members also use after
				// addMember.
				synchronized(lock)
				{
					if (streamDestination.isAudioDisable())
						member.isAudio = false;
					if (streamDestination.isVideoDisable())
						member.isVideo = false;
				}
			}
		}
	}

	public Object getLock()
	{
		return lock;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public int getMemberCount()
	{
		synchronized(lock)
		{
			return members.size();
		}
	}
	public String getName()
	{
		synchronized(lock)
		{
			return name;
		}
	}

	public void setName(String name)
	{
		synchronized(lock)
		{
			this.name = name;
		}
	}

	public String getStreamName()
	{
		synchronized(lock)
		{
			return streamName;
		}
	}

	public void setStreamName(String streamName)
	{
		synchronized(lock)
		{
			this.streamName = streamName;
		}
	}

	/**
	 * The member adopts the group lock, and its rendition joins the segment in the same locked
	 * step, so the member list and segment stay in step.
	 */
	public void addMember(TranscoderStreamNameGroupMember member)
	{
		synchronized(lock)
		{
			members.add(member);
			member.setLock(lock);
			mediaListSegment.addRendition(member.getMediaListRendition());
		}
	}

	public TranscoderStreamNameGroupMember removeMember(TranscoderStreamNameGroupMember member)
	{
		TranscoderStreamNameGroupMember lcl = null;
		synchronized(lock)
		{
			members.remove(member);
			mediaListSegment.removeRendition(member.getMediaListRendition());
		}
		return lcl;
	}
	
	/**
	 * Returns a copy, so changes to the returned list do not affect the group.
	 */
	public List<TranscoderStreamNameGroupMember> getMembers()
	{
		List<TranscoderStreamNameGroupMember> m = new ArrayList<TranscoderStreamNameGroupMember>();
		synchronized(lock)
		{
			m.addAll(members);
		}
		return m;
	}
}
