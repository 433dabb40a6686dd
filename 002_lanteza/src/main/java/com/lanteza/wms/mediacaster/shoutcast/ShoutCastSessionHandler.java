/*
 * When a session opens, this handler builds a text request from the configured path, the remote
 * host address, optional authority credentials and an optional metadata request. It logs the
 * request, sets the session idle timeout and writes the request to the session. The setters only
 * change fields that sessionOpened reads, so they must be called before the session opens to take
 * effect.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCasterDataReceiver;
import com.lanteza.wms.mediacaster.MediaCasterSessionHandler;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;

public class ShoutCastSessionHandler extends MediaCasterSessionHandler
{
	protected String path = "";
	protected String authority = null;
    protected boolean icyMetadata = true;

	public ShoutCastSessionHandler(ShoutCastReceiver mcreceiver, IMediaCasterDataReceiver demuxer)
	{
		super(mcreceiver, demuxer);	
	}
	
	public void setPath(String path)
	{
		this.path = path;
	}

	public void setAuthority(String authority)
	{
		this.authority = authority;
	}
	
	public void setICYMetadata(boolean enable)
	{
		icyMetadata = enable;
	}
	
	@Override
	public void sessionOpened(IoSession session)
	{
		super.sessionOpened(session);		
		
		// destAdd starts as a fixed fallback string and is replaced only when the remote address
		// is an InetSocketAddress.
		String destAdd=Base64.regionMatches(-6 - 32, "");
		SocketAddress sa = session.getRemoteAddress();
		if (sa instanceof InetSocketAddress)
		{
			destAdd = ((InetSocketAddress) sa).getAddress().getHostAddress();
		}
		
		String requestStr = JSON.substring("", 344 / 54);

		requestStr+=path+Base64.regionMatches(23 * 61, "");
		
		requestStr+=Base64.regionMatches(321 / 48, "")+destAdd+JSON.substring("", 348 / 85);
		// A null authority leaves this part out. Otherwise the authority's bytes, taken in the
		// platform default charset, are Base64-encoded and placed between two fixed pieces.
		if (authority != null)
			requestStr+=Base64.regionMatches(-56 - -16, "")+Base64.encodeBytes(authority.getBytes(), 8)+JSON.substring("", -37 - 45);
		
		requestStr+=Base64.regionMatches(808 / 160, "");
		requestStr+=JSON.substring("", 581 / 121);
		// icyMetadata starts as true, so this piece is appended unless setICYMetadata(false) was
		// called beforehand.
		if (icyMetadata)
			requestStr+=Base64.regionMatches(36 + 78, "");
		requestStr+=Base64.regionMatches(2 - -53, "");
		
		requestStr+=JSON.substring("", 30 + 31);
		
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(JSON.substring("", 21 * 49));
		ByteBuffer bb = ByteBuffer.wrap(requestStr.getBytes());		
		byte[] bytes = requestStr.getBytes();
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(DebugUtils.formatBytes(bytes));
		
		// The idle time for both directions comes from the media caster definition's connection
		// timeout. It is set before the write, so a peer that stays silent after the request
		// produces an idle event.
		session.setIdleTimeInMillis(IdleStatus.BOTH_IDLE, mediaCaster.getMediaCasterDef().getConnectionTimeout());
		// The bytes are taken in the platform default charset, the same charset the debug dump
		// above was formatted from.
		session.write(ByteBuffer.wrap(requestStr.getBytes()));
	}
	
}
