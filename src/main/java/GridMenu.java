/*
 * Draws a grid of image cells or text labels, optionally below word-wrapped description lines, and
 * turns key presses and screen taps into selection changes and events passed to
 * GameMidlet.game.handleMenuEvent. Items are addressed by a flat index, row * columns + column,
 * while firstRow picks the top visible row and scrollOffset shifts rows by pixels during scroll().
 * The static active field marks the one menu whose image-cell selection is highlighted, and
 * activate sets it. setup fixes the layout at construction, and paint and handlePointer derive the
 * same cell rectangles from left, top, cellWidth and cellHeight.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GridMenu
{
	public boolean enabled = true;

	public boolean framed = true;

	public Image[] images;
	
	public String[] labels;

	public String[] tooltips;

	public String[] lines = null;

	public boolean scrolling;
	
	public int visibleRows;

	public int columns;

	public int itemCount;
	
	public byte textAlign;

	/**
	 * -1 until resetSelection runs. It may point past itemCount into empty cells of the last row,
	 * which getSelectedIndex reports as -1.
	 */
	int selected = -1;

	int firstRow;

	/**
	 * Number of rows needed for itemCount, rounded up in setup.
	 */
	int totalRows;

	/**
	 * Pixel shift applied upward to every cell in paint and handlePointer while scroll() moves
	 * between rows.
	 */
	int scrollOffset;

	public int cellWidth;
					
	public int cellHeight;
					
	int textColor = 7500402;

	public int left;
					
	public int top;
					
	/**
	 * When true, moving past an edge does not jump to the other end. A horizontal move across a
	 * row boundary is undone and PRESSED_DOWN or PRESSED_UP is sent instead.
	 */
	boolean wrapAround;

	/**
	 * Optional per-row cell rectangles from setCellBounds, indexed by row number rather than item
	 * index. When cellXs is set, paint uses them for image cells instead of the grid layout.
	 */
	int[] cellXs;
					
	int[] cellYs;
					
	int[] cellWidths;
					
	int[] cellHeights;
					
	/**
	 * Per-item codes fed to colorForCode to pick a small marker colour.
	 */
	public byte[] colorCodes;

	/**
	 * Item chosen by the previous tap that hit a cell. A tap that repeats it confirms.
	 */
	int lastSelected = -1;

	/**
	 * Advanced by 70 on each paint and reset once it passes 10000; drives the pulsing highlight.
	 */
	int animTick;
	
	static GridMenu active;

	boolean visible;

	int border = 2;

	boolean highlightPulse;

	boolean autoCenter = true;

	boolean hovered = false;

	public GridMenu(Image[] images, int x, int y, int visibleRows, int columns)
	{
		this.images = images;
		setup(this.images.length, x, y, visibleRows, columns);
	}

	public GridMenu(String description, String[] labels, int x, int y, int visibleRows, int columns, int cellWidth)
	{
		this.labels = labels;
		setup(this.labels == null ? 0 : this.labels.length, x, y, visibleRows, columns);

		// Set after setup, which defaults cellWidth to 70, and before the text is wrapped, because
		// getBoxWidth reads it.
		this.cellWidth = cellWidth;

		if (description != null)
		{
			// Lines are wrapped to the full box width. paint draws them above the grid and pushes
			// every cell down by their height.
			this.lines = GameScreen.wrapText(description, getBoxWidth());
		}

		resetSelection();
		activate();
	}

	public final void centerHorizontally()
	{
		left = (GameCanvas.screenWidth - getBoxWidth()) / 2;
	}
	
	public final void centerVertically()
	{
		top = (GameCanvas.screenHeight - getBoxHeight()) / 2;
	}
	
	public final void setCellBounds(int[] xs, int[] ys, int[] widths, int[] heights)
	{
		cellXs = xs;
		cellYs = ys;
		cellWidths = widths;
		cellHeights = heights;
	}

	public final int getBoxWidth()
	{
		// Grid width plus an 8-pixel margin; for example, 2 columns of 70 give 148.
		return cellWidth * columns + 8;
	}

	public final int getBoxHeight()
	{
		// Rows, plus 26 or 16 pixels per description line depending on screenState, plus a
		// 16-pixel margin. With cellHeight 16, 3 rows and 2 lines outside state 101, that is 48 +
		// 32 + 16 = 96.
		return cellHeight * visibleRows + (lines == null ? 0 : GameScreen.screenState == 101 ? lines.length * 26 : lines.length * 16) + 16;
	}

	private void setup(int itemCount, int x, int y, int visibleRows, int columns)
	{
		left = x;
		top = y;

		this.visibleRows = visibleRows;
		this.columns = columns;

		this.cellWidth = 70;
		this.cellHeight = GameScreen.screenState == 101 ? 26 : 16;

		this.itemCount = itemCount;
		// Ceiling division: 7 items in 3 columns give 7 / 3 = 2 rows, and since 2 * 3 < 7 the next
		// step raises it to 3.
		this.totalRows = this.itemCount / this.columns;

		if (totalRows * this.columns < itemCount)
		{
			totalRows++;
		}
	}

	public final void resetSelection()
	{
		firstRow = 0;
		selected = 0;
	}

	protected final void notifyEvent(int id, int value)
	{
		// All menus report to this one handler, passing the menu itself with an event id and a
		// value.
		GameMidlet.game.handleMenuEvent(this, id, value);
	}

	public final void activate()
	{
		// Only one menu is active at a time, so any previously active menu stops being active.
		active = this;
		setVisible(true);
	}

	public final void setVisible(boolean visible)
	{
		// With autoCenter on, which is the default, every visibility change, including hiding,
		// recentres the box horizontally using the current width.
		if (autoCenter)
		{
			centerHorizontally();
		}

		this.visible = visible;
	}

	public final boolean isActive()
	{
		if (active == this)
			return true;
		else
			return false;
	}

	public final int colorForCode(int code)
	{
		// Maps codes 0 to 4 to fixed RGB colours. Any other code falls back to white, the same
		// colour as code 0.
		switch (code)
		{
			case 0:
			{
				return 0xFFFFFF;
			}

			case 1:
			{
				return 0x347F22;
			}

			case 2:
			{
				return 0xFF;
			}

			case 3:
			{
				return 0xFFFF00;
			}

			case 4:
			{
				return 0xBE0707;
			}
		}

		return 0xFFFFFF;
	}

	public final void paint(Graphics g)
	{
		if (!visible)
			return;

		animTick += 70;

		if (animTick > 10000)
		{
			animTick = 0;
		}

		// Description text takes 16 pixels per line plus a 2-pixel gap, pushing all cells down.
		int rowOffset = lines == null ? 0 : lines.length * 16 + 2;

		if (framed)
		{
			int paddingAdjust = visibleRows == 0 || columns == 0 || labels == null ? 6 : 8;

			// In screen states 104 and 101 the frame is four copies of menuBannerImage, stacked 26
			// pixels apart and centred on the screen regardless of left and top.
			if (GameScreen.screenState == 104 || GameScreen.screenState == 101)
			{
				for (int iii = 0; iii < 4; ++iii)
				{
					g.drawImage(GameScreen.menuBannerImage, (GameCanvas.screenWidth - GameScreen.menuBannerImage.getWidth()) / 2, (GameCanvas.screenHeight - 104) / 2 + 26 * iii + 47 - GameCanvas.baseOffset, Graphics.TOP | Graphics.LEFT);
				}
			}
			
			else
				GameScreen.drawPanel(g, left - 1, top - 1, cellWidth * columns + 14, cellHeight * visibleRows + paddingAdjust + rowOffset + 8, false);
		}

		if (lines != null)
		{
			for (int l = 0; l < lines.length; l++)
			{
				g.setColor(0);
				// Each line is drawn once in black one pixel lower as a shadow, then again in
				// textColor on top.
				g.drawString(lines[l], left + 8, top + 5 + l * 16, Graphics.TOP | Graphics.LEFT);
				g.setColor(textColor);
				g.drawString(lines[l], left + 8, top + 4 + l * 16, Graphics.TOP | Graphics.LEFT);
			}
		}

		if (scrolling)
		{
			// The clip keeps cells shifted by scrollOffset inside the box, 3 pixels in from each
			// edge. It is reset to the whole screen at the end of paint so later drawing is not
			// cut off.
			g.setClip(left + 3, top + 3, getBoxWidth() - 6, getBoxHeight() - 6);
		}

		int selectedStartY = 0;

		for (int i2 = firstRow; i2 < firstRow + visibleRows; ++i2)
		{
			for (int x = 0; x < columns; ++x)
			{
				int xOffset = left + cellWidth * x + 0;
				int yOffset = top + cellHeight * (i2 - firstRow) + 0;

				// The same flat index is used for selected, labels, images, colorCodes and
				// tooltips.
				int index = i2 * columns + x;
				// Stays -1 when colorCodes is null, so no marker is drawn.
				int color = -1;

				if (images != null && index < images.length)
				{
					if (colorCodes != null)
					{
						color = colorForCode(colorCodes[index]);
					}

					if (cellXs == null)
					{
						g.setColor(0x350000);
						// Dark cell background, offset by 7 and 8 pixels and shrunk by border so
						// neighbouring cells keep a gap.
						g.fillRect(xOffset + 0 + 5 + 2, yOffset + rowOffset - scrollOffset + 5 + 3, cellWidth - border, cellHeight - border);

						if (images[index] != null)
						{
							// The image is centred in the cell: a 16-pixel-wide image in a
							// 70-pixel cell starts (70 - 16 - 1) / 2 = 26 pixels in, plus 7.
							GameScreen.drawImageIfPresent(g, images[index], xOffset + 0 + 5 + (cellWidth - images[index].getWidth() - 1) / 2 + 2, yOffset + rowOffset - scrollOffset + 5 + (cellHeight - images[index].getHeight() - 1) / 2 + 3);

							// The test below skips the default -1 and black, and white skips codes
							// 0 and unknown codes.
							g.setColor(color);

							// small marker for items that have a colour code
							if (color > 0 && color != 16777215)
							{
								g.fillRect(xOffset + 0 + 5 + 3 + (cellWidth - images[index].getWidth() - 1) / 2, yOffset + rowOffset - scrollOffset + 5 + 5 + (cellHeight - images[index].getHeight() - 1) / 2, 3, 3);
							}
						}

						// The highlight appears only on the active menu, so an inactive grid shows
						// no image-cell selection.
						if (selected == index && active == this)
						{
							if (highlightPulse)
							{
								// Red and green follow animTick % 255 together, giving a yellow
								// that brightens and then drops back to black.
								g.setColor(animTick % 255, animTick % 255, 0);
							}
							else
							{
								g.setColor(0xFFFF00);
							}

							g.drawRoundRect(xOffset + 0 + 4 + 2, yOffset + rowOffset - scrollOffset + 4 + 3, cellWidth - 1, cellHeight - 1, 3, 3);
						}
					}
					else
					{
						// explicit cell bounds are given per row
						if (images[index] != null)
						{
							// Rectangles come from the row arrays at i2, so every column of a row
							// shares one rectangle.
							GameScreen.drawImageIfPresent(g, images[index], cellXs[i2] + (cellWidths[i2] - images[index].getWidth() - 1) / 2 + 1, cellYs[i2] + (cellHeights[i2] - images[index].getHeight()) / 2 + 1);

							g.setColor(color);

							if (color > 0 && color != 16777215)
							{
								g.fillRect(cellXs[i2] + (cellWidths[i2] - images[index].getWidth() - 1) / 2 + 1 + 3, cellYs[i2] + (cellHeights[i2] - images[index].getHeight()) / 2 + 1 + 5, 3, 3);
							}
						}

						if (selected == index && active == this)
						{
							if (highlightPulse)
							{
								g.setColor(animTick % 255, animTick % 255, 0);

								// Pulse mode draws an extra rectangle one pixel larger before the
								// common outline.
								g.drawRoundRect(cellXs[i2] - 1, cellYs[i2], cellWidths[i2] + 2, cellHeights[i2] + 2, 3, 3);
							}
							else
							{
								g.setColor(0xFFFF00);
							}

							g.drawRoundRect(cellXs[i2], cellYs[i2] + 1, cellWidths[i2], cellHeights[i2], 3, 3);
						}
					}
				}

				if (labels != null)
				{
					int padding = 0;
					
					g.setColor(0xFFFFFF);
					
					if (textAlign == CENTERED && index < labels.length)
					{
						// Padding is half of the grid width left after the label's measured width,
						// minus 5. A 60-pixel label in one 70-pixel column gets (70 - 60) / 2 - 5
						// = 0.
						padding = (cellWidth * columns - GameScreen.measureText(labels[index], GameCanvas.font)) / 2 - 5;
					}
					
					if (index < labels.length)
					{
						if (GameScreen.screenState == 104)
							g.drawString(labels[index], xOffset + 0 + 9 + padding + 1 - 2, yOffset + rowOffset - scrollOffset + 6 - GameCanvas.textOffset, Graphics.TOP | Graphics.LEFT);
						else
							g.drawString(labels[index], xOffset + 0 + 9 + padding + 1 - 2, yOffset + rowOffset - scrollOffset + 6 + 4 - GameCanvas.menuTextOffset, Graphics.TOP | Graphics.LEFT);
					}

					// Unlike image cells, this ignores whether the menu is active. The selected
					// label is redrawn over the white one as yellow outlined text, one pixel
					// higher.
					if (selected == index)
					{
						if (textAlign == CENTERED && index < labels.length)
						{
							padding = (cellWidth * columns - GameScreen.measureText(labels[index], GameCanvas.font)) / 2 - 5;
						}
						
						if (index < labels.length)
						{
							if (GameScreen.screenState == 104)
								GameScreen.drawOutlinedString(g, labels[index], (xOffset + 0 + 9 + padding + 1 - 2), (yOffset + rowOffset - scrollOffset + 5 - GameCanvas.textOffset), 0, 0xFFFF00);
							else
								GameScreen.drawOutlinedString(g, labels[index], (xOffset + 0 + 9 + padding + 1 - 2), (yOffset + rowOffset - scrollOffset + 5 + 4 - GameCanvas.menuTextOffset), 0, 0xFFFF00);
						}
					}
				}

				if (selected == i2 * columns + x)
				{
					selectedStartY = yOffset;

					// Tooltips are looked up by item index and drawn 24 pixels above the selected
					// cell. The array must cover every index the selection can reach, including
					// empty cells at the end of the last row.
					if (tooltips != null)
					{
						GameScreen.drawOutlinedString(g, tooltips[i2 * columns + x], xOffset, selectedStartY + rowOffset - 24 - GameCanvas.baseOffset, 0, 0xFFFFFF);
					}
				}
			}
		}

		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}

	public final int getSelectedIndex()
	{
		// Empty menus, and selections in the empty tail of the last row, give -1. With 7 items in
		// 3 columns, index 8 is reachable but returns -1.
		return itemCount > 0 && selected < itemCount ? selected : -1;
	}

	public final void handlePointer(int x, int y)
	{
		if (!enabled)
			return ;

		int rowOffset = lines == null ? 0 : lines.length * 16 + 2;

		int newSelected = -1;

		hovered = false;

		for (int i = firstRow; i < firstRow + visibleRows; i++)
		{
			for (int j = 0; j < columns; j++)
			{
				int xOffset = left + cellWidth * j + 0;
				int yOffset = top + cellHeight * (i - firstRow) + 0;

				// The hit box matches the highlight rectangle paint draws in grid mode, with edges
				// excluded. Explicit cell bounds are not consulted.
				if ((x > xOffset + 0 + 4 + 2) && (y > (yOffset + rowOffset - scrollOffset + 4 + 3)) && (x < (xOffset + 0 + 4 + 2 + cellWidth - 1)) && (y < ((yOffset + rowOffset - scrollOffset + 4 + 3 + cellHeight - 1))))
				{
					newSelected = (i * columns) + j;

					hovered = true;
				}
			}
		}

		// A tap outside every cell keeps the current selection and lastSelected.
		if (newSelected != -1)
		{
			selected = newSelected;
		}

		// a second tap on the same cell confirms it
		if (getSelectedIndex() < 0 || getSelectedIndex() >= itemCount)
		{
		}
		else if (newSelected != -1 && lastSelected == getSelectedIndex())
		{
			notifyEvent(PRESSED_START, getSelectedIndex());
		}

		// Updated only after the confirm check, so the first tap on a cell just selects it and a
		// second tap on it sends PRESSED_START.
		if (newSelected != -1)
		{
			lastSelected = newSelected;
		}
	}

	public final void handleKey(int key)
	{
		if (!enabled)
			return;

		// Soft keys confirm a valid selection, and the switch below still runs for the same key.
		if (GameScreen.isSoftKey(key))
		{
			if ((getSelectedIndex() < 0) || (getSelectedIndex() >= itemCount))
			{
			}
			else
			{
				notifyEvent(PRESSED_START, getSelectedIndex());
			}
		}

		switch (key)
		{
			case -2:
			case Canvas.KEY_NUM8:
			{
				if (totalRows > 1)
				{
					// Scrolls one row when more rows lie below the view and the selection is at or
					// below the middle visible row. With 4 visible rows, that means view row 2 or
					// later.
					if (((totalRows - firstRow) > visibleRows) && (((selected / columns) - firstRow) >= (visibleRows / 2)))
					{
						firstRow++;
					}

					if (selected < (totalRows - 1) * columns)
					{
						selected += columns;
					}
					else if (!wrapAround)
					{
						selected = 0;
						firstRow = 0;
					}
				}

				break;
			}
			case Canvas.KEY_NUM2:
			case -1:
			{
				if (totalRows > 1)
				{
					if (firstRow > 0 && ((selected / columns) - firstRow) <= (visibleRows / 2))
					{
						firstRow--;
					}

					if (selected >= columns)
					{
						selected -= columns;
					}
					else if (!wrapAround)
					{
						// Moving up from the first row jumps to the last item and shows the final
						// page of rows.
						selected = itemCount - 1;
						
						if (visibleRows > totalRows)
							firstRow = 0;						
						else
							firstRow = totalRows - visibleRows;						
					}
				}

				break;
			}
			case Canvas.KEY_NUM6:
			case -4:
			{
				if (columns > 1)
				{
					// The limit is the last cell of the last row, so the selection can land on
					// empty cells past itemCount.
					if (selected < (totalRows * columns) - 1)
					{
						selected++;

						if (wrapAround)
						{
							// A step into column 0 of the next row is undone and reported as
							// PRESSED_DOWN.
							if ((selected % columns) == 0)
							{
								selected--;

								notifyEvent(PRESSED_DOWN, 0);

								break;
							}
						}
					}
					else if (!wrapAround)
					{
						selected = 0;
						firstRow = 0;
					}
				}

				break;
			}
			case Canvas.KEY_NUM4:
			case -3:
			{
				if (columns > 1)
				{
					if ((selected == 0) && (wrapAround))
					{
						notifyEvent(PRESSED_UP, 0);
					}

					if (selected >= 1)
					{
						selected--;

						if (wrapAround)
						{
							// A step back into the previous row's last column is undone and
							// reported as PRESSED_UP.
							if ((selected % columns) == columns - 1)
							{
								selected++;

								notifyEvent(PRESSED_UP, 0);

								break;
							}
						}
					}
					else if (!wrapAround)
					{
						selected = itemCount - 1;

						firstRow = visibleRows > totalRows ? 0 : totalRows - visibleRows;
					}
				}

				break;
			}
			
		}
	}

	public final void scroll()
	{
		// Each call moves 3 pixels. With cellHeight 16, the sixth call reaches 18, resets the
		// offset and advances firstRow, and scrolling stops once the last rows are in view.
		if (scrolling && firstRow < totalRows - visibleRows)
		{
			scrollOffset += 3;

			if (scrollOffset >= cellHeight)
			{
				scrollOffset = 0;
				firstRow++;
			}
		}
	}

	public static final byte CENTERED 		= 1;

	static final int PRESSED_START 	= 0;
	static final int PRESSED_UP 	= -1;
	static final int PRESSED_DOWN 	= -2;
}
