/*
 * Typed wrapper that hands a generic QTAtom to the superclass constructor and adds no state.
 */
package com.lanteza.wms.mediareader.h264.atom;

/**
 * The mfhd box.
 */
public class QTAtommfhd extends QTAtom
{
	public QTAtommfhd(QTAtom src)
	{
		super(src);
	}
}
