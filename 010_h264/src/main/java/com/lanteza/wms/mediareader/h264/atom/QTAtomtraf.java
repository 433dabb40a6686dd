package com.lanteza.wms.mediareader.h264.atom;

/**
 * The traf box.
 */
public class QTAtomtraf extends QTAtom
{
	public QTAtomtraf(QTAtom src)
	{
		super(src);
	}
}
