/*
 * Callback for assembled PSI sections. headerNotify filters sections early, sectionNotify delivers
 * the whole sections that were wanted, and adaptationHeader passes on each parsed adaptation
 * field.
 */
package com.lanteza.wms.transport.mpeg2;

/**
 * Takes the PSI sections an MPEG2SectionAssembler puts together.
 */
public interface IMPEG2SectionListener
{
	/**
	 * Called once the first bytes (the header) of a section are in; returns whether the listener wants the whole section.
	 */
	public boolean headerNotify(MPEG2Section section);

	/**
	 * A complete section that the listener wanted; muxerDiscontinuity is true when packets were lost while it was assembled.
	 */
	public void sectionNotify(MPEG2Section section, boolean muxerDiscontinuity);

	public void adaptationHeader(AdaptationField adaptationField);
}
