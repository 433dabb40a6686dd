/*
 * Holds one caption row as a fixed array of character cells with its own cursor column. Drawing
 * writes at the cursor and moves it on, and backspace clears the cell before the cursor.
 * hasCharacters tracks whether any cell is filled. Text is read back by joining the filled cells
 * and skipping empty ones.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;

public class CEA608DisplayRow {
	public boolean hasCharacters = false;
	public int currentColumn = 0;
	public CEA608Character[] characters = null;
	
	private int columnCount = 32;
	
	public CEA608DisplayRow(int columnCount) {
		this.columnCount = columnCount;
		this.currentColumn = 0;
		this.clear();
	}
	
	public void clear() {
		this.hasCharacters = false;
		// Replaces the whole array, so earlier character objects are dropped; the cursor column is
		// left as it was.
		this.characters = new CEA608Character[columnCount];
	}

	public int drawCharacter(Character ch) {
		if (!isWritable()) {
			currentColumn = -1;
			return currentColumn;
		}
		
		// At the end of the row the last cell is overwritten instead of indexing past it: with 32
		// columns, cursor 32 writes cell 31 and then returns to 32.
		if (currentColumn == columnCount)
			currentColumn--;
		
		if (characters[currentColumn] == null)
			characters[currentColumn] = new CEA608Character();

		characters[currentColumn].drawCharacter(ch);
		this.hasCharacters = true;
		
		currentColumn++;
		
		return currentColumn;
	}

	public int getCurrentColumn() {
		return currentColumn;
	}

	public void setCurrentColumn(int currentColumn) {
		this.currentColumn = currentColumn;
	}

	public void moveCursor(int column) {
		// On a row with text, moving right fills the gap with spaces, and these become real cells
		// in the caption. Moving left, or moving on an empty row, only repositions the cursor.
		if (hasCharacters) {
			if (column > currentColumn) {
				for (int i = currentColumn; i < column; i++) {
					if (i < columnCount)
						drawCharacter(' ');
				}
			} else
				currentColumn = column;
		} else
			currentColumn = column;

		// Keeps the cursor on a real cell: column 40 becomes 31.
		if (currentColumn >= columnCount)
			currentColumn = columnCount - 1;
	}

	private final boolean isWritable() {
		if (characters == null)
			return false;

		if (currentColumn < 0) {
			System.out.println(Base64.regionMatches(736 / 182, "") + currentColumn);
			return false;
		}

		return true;
	}

	@Override
	public String toString() {
		String ret = "";

		for (CEA608Character ch : characters)
		{
			if (ch == null)
				ret = ret + "";
			else
				ret = ret + ch.getCharacter();
		}

		return ret;
	}

	/**
	 * Empty cells are skipped, so a gap in the row closes up instead of showing as spaces.
	 */
	public String getCaption() {
		String ret = "";

		for (CEA608Character ch : characters) {
			if (ch != null)
				ret = ret + ch.getCharacter();
		}

		return ret;
	}

	public CEA608Character getCharacter(int index) {
		CEA608Character ret = null;

		try {
			ret = characters[index];
		} catch (Exception ex) {
			ret = null;
		}

		return ret;
	}

	public int drawBackspace() {
		if (currentColumn <= 0)
			return currentColumn;
		
		currentColumn--;
		characters[currentColumn] = null;
		// Recomputed because the cleared cell may have been the last filled one.
		this.hasCharacters = this.containsCharacters();
		
		return currentColumn;
	}

	private final boolean containsCharacters() {
		for (CEA608Character ch : characters) {
			if (ch != null)
				return true;
		}

		return false;
	}

	public boolean hasCharacters() {
		return hasCharacters;
	}
}
