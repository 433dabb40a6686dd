/*
 * Base for each DRM system of common encryption content; CencDRMInfoBase implements it for systems
 * that take their keys from elsewhere.
 */
package com.lanteza.wms.drm.cenc;

/**
 * One DRM system of common encryption (ISO/IEC 23001-7) content: its system id, its data for the
 * pssh box and the MPEG-DASH ContentProtection element, and its part in key generation and rotation.
 */
public interface ICencDRMInfo
{
	public void setSystemId(String systemId);

	public String getSystemId();

	public String getSystemName();

	public String getURL();

	public void setURL(String url);

	public String getMPEGDashCPSubElements(boolean forPackaged);

	public String getNameSpaces();

	public byte[] getPsshData(boolean forPackaged);

	public void setPsshData(byte[] data);

	/**
	 * In CencDRMInfoBase, supportsKeyGeneration answers false and generateKey returns null;
	 * updateKeyInfo receives each new key id and content key.
	 */
	public boolean supportsKeyGeneration();

	public byte[] generateKey(byte[] kid);

	public void updateKeyInfo(byte[] kid, byte[] ck);

	public boolean isComplete();

	public byte[] serialize();

	public void deserialize(byte[] buffer);
}
