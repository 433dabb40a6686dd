/*
 * Holds the sendOnMetadata flag, false by default, for subclasses to read; its setter has the same
 * signature as IPublishingProvider's.
 */
package com.lanteza.wms.stream.publish;

/**
 * Common part of the providers that feed a server-side playlist Stream (a file through a media
 * reader, or a live stream).
 */
public abstract class PublishingProviderBase
{
	protected boolean sendOnMetadata = false;

	public void setSendOnMetadata(boolean sendOnMetadata)
	{
		this.sendOnMetadata = sendOnMetadata;
	}
}
