/*
 * Receives the matching event itself, so one handler can serve several events.
 */
package com.lanteza.wms.util.crontab;

/**
 * Called when the schedule of a crontab event matches the current minute.
 */
public interface ICrontabEventHandler
{
	public void onCronEvent(CrontabEvent event);
}
