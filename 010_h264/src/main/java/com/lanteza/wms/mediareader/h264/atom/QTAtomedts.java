/*
 * Typed wrapper that hands a generic QTAtom to the superclass constructor and adds no state.
 */
package com.lanteza.wms.mediareader.h264.atom;

/**
 * The edts box.
 */
public class QTAtomedts extends QTAtom
{
	public QTAtomedts(QTAtom src)
	{
		super(src);
	}
}
