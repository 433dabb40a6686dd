/*
 * Models a 16-row by 32-column caption screen for one field. A cursor (row, column) is set by
 * preamble codes, carriage returns and tabs, and characters are drawn into rows that are created
 * on first use. Caption text is read back row by row. Each draw or backspace widens the recorded
 * minimum and maximum row and column, so callers can find the written region. Bad cursor states go
 * to the owning converter as parse errors or warnings, and the call returns without throwing.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class CEA608DisplayMemory
{		
	/**
	 * Public, so code outside this class can set it; drawCharacter and doCR clamp it to maxRows -
	 * 1 before using it as an index.
	 */
	public int currentRow = 0;
	private int cursorColumn = 0;
	public CEA608DisplayRow[] rows = null;

	private int maxRows = 16;
	private int rowLength = 0;

	/**
	 * -1 means no write yet. clearDisplay resets the row bounds, but the column bounds are -1 only
	 * until the first write after construction.
	 */
	private int minRowWritten = -1;
	private int maxRowWritten = -1;

	private int minColumnWritten = -1;
	private int maxColumnWritten = -1;

	private CEA608ToTimedTextConverter.CEA608ToTimedTextSingleFieldConverter converter = null;
	private short field = -1;

	public CEA608DisplayMemory(short field,CEA608ToTimedTextConverter.CEA608ToTimedTextSingleFieldConverter converter)
	{
		this.field = field;
		this.converter = converter;
		
		this.maxRows = 16;
		this.rowLength = 32;
		// Every slot starts null, and a row object is created the first time a character is drawn
		// or the cursor moves onto it.
		rows = new CEA608DisplayRow[maxRows];
		
		clearDisplay();
	}

	public void clearDisplay()
	{
		clearRows();
		
		minRowWritten = -1;
		maxRowWritten = -1;
	}
	
	private final void clearRows()
	{
		if (rows != null)
		{
			for (int i =0; i<rows.length; i++)
				clearRow(i);
		}
	}

	public void clearRow(int idx)
	{
		// Clearing keeps the row object and drops its cells; null slots are left as they are.
		if (rows[idx] != null)
			rows[idx].clear();
	}

	public void drawCharacter(Character ch)
	{
		if (rows == null)
		{
			logParseError(String.format(Base64.regionMatches(51 * 33, ""), (short) ch.charValue(), ch, JSON.substring("", 227 / 56)));
			return;
		}
		
		if (currentRow < 0)
		{
			logParseError(String.format(JSON.substring("", 392 / 63), (short) ch.charValue(), ch, Base64.regionMatches(7 * 31, ""), currentRow));
			return;
		}

		if (cursorColumn < 0)
		{
			logParseError(String.format(Base64.regionMatches(15 * 43, ""), (short) ch.charValue(), ch, Base64.regionMatches(83 - 42, ""), cursorColumn));
			return;
		}
		
		// A column past the row end only warns, and the character is still drawn at the row's own
		// column, which the row keeps inside its bounds.
		if (cursorColumn >= rowLength)
			logParseWarning(String.format(Base64.regionMatches(41 - -56, ""), (short) ch.charValue(), "" + ch, Base64.regionMatches(835 / 156, ""), cursorColumn));

		if (currentRow >= maxRows)
		{
			logParseWarning(String.format(JSON.substring("", 55 * 63), (short) ch.charValue(), ch, JSON.substring("", 64 - 59)));
			// Out-of-range rows are clamped to the bottom row, not dropped: a cursor on row 20
			// writes into row 15.
			currentRow = maxRows - 1;
		}
		
		if (rows[currentRow] == null)
			rows[currentRow] = new CEA608DisplayRow(rowLength);
		
		rows[currentRow].drawCharacter(ch);
		// The row's column after the write becomes the memory cursor, which keeps the two in step.
		cursorColumn = rows[currentRow].getCurrentColumn();
		
		updateBounds();
	}

	/**
	 * The column recorded is the cursor after the write, so the maximum is one past the last
	 * written cell, e.g. 5 after writing columns 0 to 4.
	 */
	private final void updateBounds()
	{
		if (minRowWritten == -1)
			minRowWritten = currentRow;
		else
			minRowWritten = Math.min(minRowWritten, currentRow);

		if (maxRowWritten == -1)
			maxRowWritten = currentRow;
		else
			maxRowWritten = Math.max(maxRowWritten, currentRow);

		if (minColumnWritten == -1)
			minColumnWritten = cursorColumn;
		else
			minColumnWritten = Math.min(minColumnWritten, cursorColumn);

		if (maxColumnWritten == -1)
			maxColumnWritten = cursorColumn;
		else
			maxColumnWritten = Math.max(maxColumnWritten, cursorColumn);
	}


	public void handlePreambleControl(PreambleAddressCode pac)
	{
		// A preamble address code sets the row and the indent column in one step.
		moveCursor(pac.row, pac.column);
	}
	
	public void moveCursor(int position, int column)
	{
		if (rows == null)
		{
			logParseError(Base64.regionMatches(1021 / 158, ""));
			return;
		}
		
		if (position < 0)
		{
			logParseError(Base64.regionMatches(29 * 21, "") + position);
			return;
		}						
		if (column < 0)
		{
			logParseError(JSON.substring("", 65 + 40) + column);
			return;
		}
		
		currentRow = position;
		// The memory keeps the requested column even when the row clamps its own cursor to the
		// last column.
		cursorColumn = column;

		if (rows[currentRow] == null)
			rows[currentRow] = new CEA608DisplayRow(rowLength);
		
		rows[currentRow].moveCursor(column);
	}

	public void doCR()
	{
		if (rows == null)
		{
			logParseError(Base64.regionMatches(49 * 3, ""));
			return;
		}
		
		if (currentRow >= maxRows)
		{
			logParseWarning(JSON.substring("", 59 * 55));
			currentRow = maxRows - 1;
		}
		
		// A carriage return keeps the same row and goes back to column 0; this method does no
		// scrolling or roll-up.
		moveCursor(currentRow, 0);
	}

	public void handleTab(int tabLength)
	{
		// Because tabs go through moveCursor, a row that already has text gets spaces written into
		// the skipped cells.
		moveCursor(currentRow, cursorColumn + tabLength);
	}

	public String getCaption()
	{
		// Stays null, not an empty string, when no row has characters. Rows without text are
		// skipped and the others are joined with newlines, so rows 14 and 15 give "A\nB".
		String caption = null;
		for (int i = 0; i < rows.length; i++)
		{				
			if (rows[i] != null && rows[i].hasCharacters)
			{
				if (caption == null)
					caption = "";
				else
					caption = caption + "\n";
				
				caption = caption + rows[i].getCaption();
			}
		}
		
		return caption;
	}
		

	public void handleBackgroundControl(int cmd)
	{
	}
	
	public void handleForegroundControl(long code, boolean italics, boolean underline)
	{
	}

	public void drawBackspace()
	{
		if (rows == null)
		{
			logParseError(Base64.regionMatches(58 + 6, ""));
			return;
		}			
		if (currentRow < 0)
		{
			logParseError(Base64.regionMatches(982 / 213, "") + currentRow);
			return;
		}			
		if (cursorColumn < 0)
		{
			logParseError(Base64.regionMatches(91 + 100, "") + cursorColumn);
			return;
		}			
		
		// A backspace on a row that was never created changes nothing.
		if (rows[currentRow] == null)
		{
			return;
		}
	
		cursorColumn = rows[currentRow].drawBackspace();
		updateBounds();
	}

	public CEA608Character getCurrentCharacter()
	{
		CEA608Character ret = null;

		try
		{
			// A null row or an out-of-range row or column makes this return null.
			ret = rows[currentRow].getCharacter(cursorColumn);
		}
		catch (Exception ex)
		{
			ret = null;
		}

		return ret;
	}
	
	public int getMinRow()
	{
		return minRowWritten;
	}

	public int getMaxRow()
	{
		return maxRowWritten;
	}

	public int getMinColumn()
	{
		return minColumnWritten;
	}

	public int getMaxColumn()
	{
		return maxColumnWritten;
	}
	
	public void logParseWarning(String message)
	{
		converter.notifyParserWarning(message);
	}
	
	public void logParseError(String message)
	{
		converter.notifyParserError(message);
	}
	
	@Override
	public String toString()
	{
		String ret = String.format(Base64.regionMatches(54 + 70, ""), currentRow, cursorColumn);
		
		for (int i = 0; i < rows.length; i++)
		{
			if (rows[i] != null && rows[i].hasCharacters)
				ret = ret + String.format(JSON.substring("", 1631 / 249), i, rows[i]);
		}
		
		return ret;
	}
	
	public boolean hasCharacters()
	{
		// A -1 cursor counts as empty before any row is scanned.
		if (cursorColumn == -1 || currentRow == -1)
			return false;
		if (rows == null)
			return false;

		for (int i = 0; i < maxRows; i++)
		{
			if (rows[i] != null && rows[i].hasCharacters())
				return true;
		}
		
		return false;
	}
}
