/*
 * Contract a publishing provider meets for the Stream that uses it: play takes the Publisher to
 * push due content to, seek and setDuration adjust the current item, and close ends it.
 */
package com.lanteza.wms.stream.publish;

/**
 * Feeds the current item of a server-side playlist Stream to its Publisher.
 */
public interface IPublishingProvider
{
	/**
	 * Sends what is due now to the publisher.
	 *
	 * @return true while the item still plays
	 */
	public boolean play(Publisher publisher);

	public boolean seek(long timecode);

	public boolean seek(long timecode, int seekType);

	public void setDuration(long duration);

	public void setRealTimeStartTime(long realTimeStartTime);

	public void setSendOnMetadata(boolean sendOnMetadata);

	public void close();
}
