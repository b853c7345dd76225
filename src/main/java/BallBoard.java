/*
 * Runs a 9×9 board of colored balls. The player selects a ball and a free cell, and the ball walks
 * a route found by findPath one cell per update. After it stops, same-colored lines (or 2×2 blocks
 * in mode 1) are flagged, shrunk away and scored, while small preview balls grow into full ones
 * and new previews are placed. handleKeys records cursor motion and select presses, update
 * consumes them and advances animations, the move, the pause and the score, and paint and the draw
 * methods repaint only cells whose redraw bit is set. All of them share the packed words in cells
 * and the countdowns in cellTimers, and load must run before update or any drawing because it
 * creates the sprites and resets the board.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * Each cell keeps the ball value (color * 18 + animation frame, 255 = empty) in its
 * low byte, state flags above it (0x100 preview ball, 0x200 clearing, 0x400 color
 * cycling, 0x800 needs redraw) and, while a ball moves, the previous word in the
 * upper 16 bits.
 */
public final class BallBoard implements Constants {
	/**
	 * Set by update when spawnBalls finds too few empty cells for the balls it must place.
	 */
	public boolean finished = false;
	/**
	 * True only on the handleKeys call where the fire bit goes from clear to set; read by the next
	 * update.
	 */
	private boolean selectPressed;
	/**
	 * Makes paint draw the whole background once before the dirty cells.
	 */
	private boolean redrawNeeded;
	/**
	 * Ticks left in the pause after a move; no selection is accepted meanwhile, and reaching zero
	 * triggers another match check.
	 */
	private int pauseTicks;
	private int[] viewport;
	/**
	 * Cursor position in pixels relative to the board origin (16, 68); dividing by 23 gives the
	 * cell, and both coordinates stay within 0..206.
	 */
	private int cursorX;
	private int cursorY;
	/**
	 * 1 clears 2×2 squares, 2 checks lines with color-cycling balls as wildcards, 3 doubles the
	 * score and spawns previews even after a match, anything else checks plain lines.
	 */
	private int mode;
	private int[][] cells;
	/**
	 * Per-cell countdown in update ticks; a cell's frame advances only when its timer is zero,
	 * then the timer reloads from FRAME_DELAYS for the new frame.
	 */
	private int[][] cellTimers;
	private int[] nextBalls;
	private int[] path;
	/**
	 * load sets this to -1, so a fire key held while loading does not count as a press.
	 */
	private int lastKeys;
	private static final int[] scoreSteps = {10, 15, 23, 34, 51, 76, 114, 171, 256};
	private int height;
	private int width;
	private int selectedCol;
	private int selectedRow;
	private int leftHeld;
	private int rightHeld;
	private int upHeld;
	private int downHeld;
	private Image[] images;
	private Image background;
	private BitmapFont font;
	private Random random;
	/**
	 * True when the MOVE_STYLE property reads 0 (0 is also the fallback passed), giving pixel-wise
	 * gliding; otherwise the cursor jumps a whole cell per call.
	 */
	private boolean classicMove;
	private AnimatedSprite ballSprite;
	private AnimatedSprite pathSprite;
	private AnimatedSprite nextSprite;

	/**
	 * Only allocates the grid and stores drawing resources; cells stay zero and sprites null until
	 * load runs.
	 */
	public BallBoard(final int width, final int height, final int[] viewport, final int level, final int mode, final Image[] images, final BitmapFont font, final boolean soundEnabled) {
		random = new Random();
		cells = new int[9][9];
		cellTimers= new int[9][9];
		background =null;
		nextBalls = new int[3];
		redrawNeeded = true;
		this.width = width;
		this.height = height;
		this.viewport = viewport;
		this.mode = mode;
		this.images = images;
		this.font = font;
		classicMove = (UiUtil.getIntProperty("MOVE_STYLE", 0) == 0);
	}
	/*
	 * Greedy search with backtracking. The result holds the current step index at [0],
	 * the index of the last step at [1], followed by (x, y) pairs of the route.
	 */
	private int[] findPath(final int n, final int n2, final int n3, final int n4) {
		// Route stack: [0] and [1] are filled at the end, then (x, y) pairs from the start; n5 is
		// the next free slot.
		final int[] array = new int[54 * 3];
		int n5 = 0;
		// Cells proven to be dead ends; isFreeStep rejects them, so backtracking never re-enters
		// one.
		final int[] array2 = new int[54 * 3];
		int n6 = 0;
		int n7 = n;
		int n8 = n2;
		array[n5 + 0] = -1;
		array[n5 + 1] = -1;
		n5 += 2;
		// Each pass pushes the current cell and moves to the first allowed neighbour, preferring
		// the axis with the larger remaining distance. Example: from (0,0) to (3,1), dx = 3 and dy
		// = 1, so the else branch first tries (1,0).
		while (n7 != n3 || n8 != n4) {
			array[n5 + 0] = n7;
			array[n5 + 1] = n8;
			n5 += 2;
			final int dx = n3 - n7;
			final int n10;
			if (Math.abs(n10 = n4 - n8) >= Math.abs(dx)) {
				final int n11 = n10 / Math.abs(n10);
				if (isFreeStep(n7, n8 + n11, array, n5 - 2, array2, n6)) {
					n8 += n11;
					continue;
				}
				// Second choice is sideways toward the target column or, when already in it,
				// toward the board's middle (x < 4 goes right).
				final int side = (dx != 0) ? dx / Math.abs(dx) : ((n7 < 4) ? 1 : -1);
				if (isFreeStep(n7 + side, n8, array, n5 - 2, array2, n6)) {
					n7 += side;
					continue;
				}
				if (isFreeStep(n7 - side, n8, array, n5 - 2, array2, n6)) {
					n7 -= side;
					continue;
				}
				// Last resort is stepping directly away from the target.
				if (isFreeStep(n7, n8 - n11, array, n5 - 2, array2, n6)) {
					n8 -= n11;
					continue;
				}
			} else {
				// Here |dx| > |dy|, so dx is nonzero and the division is defined.
				final int n12 = dx / Math.abs(dx);
				if (isFreeStep(n7 + n12, n8, array, n5 - 2, array2, n6)) {
					n7 += n12;
					continue;
				}
				final int side = (n10 != 0) ? n10 / Math.abs(n10) : ((n7 < 4) ? 1 : -1);
				if (isFreeStep(n7, n8 + side, array, n5 - 2, array2, n6)) {
					n8 += side;
					continue;
				}
				if (isFreeStep(n7, n8 - side, array, n5 - 2, array2, n6)) {
					n8 -= side;
					continue;
				}
				if (isFreeStep(n7 - n12, n8, array, n5 - 2, array2, n6)) {
					n7 -= n12;
					continue;
				}
			}
			// dead end: remember it and step back
			array2[n6 + 0] = n7;
			array2[n6 + 1] = n8;
			n6 += 2;
			// Pops back to the previous route cell, which the loop pushes again at slot n5; if
			// only the start was on the stack, the start is itself a dead end and there is no
			// route.
			n7 = array[n5 - 4 + 0];
			n8 = array[n5 - 4 + 1];
			if ((n5 -= 4) <= 0) {
				return null;
			}
		}
		array[n5 + 0] = n7;
		array[n5 + 1] = n8;
		// One extra point beyond the target on the line of the last step, used by drawPath for the
		// final frame. Example: arriving at (3,1) from (2,1) stores (4,1).
		array[n5 + 2] = n7 * 2 - array[n5 - 2];
		array[n5 + 3] = n8 * 2 - array[n5 - 1];
		// Slot 2 holds the start cell, where the ball currently is.
		array[0] = 2;
		array[1] = n5;
		return array;
	}
	/**
	 * Sets the frame of each ball on a segment, keeping its color. Non-negative sizes cover a
	 * rectangle from (n, n2); otherwise it walks |n4| cells diagonally, a negative size stepping
	 * +1 on that axis and a positive one -1. Example: (j, i+1, -2, 2) touches (j, i+1) and (j+1,
	 * i).
	 */
	private void paintLine(final int n, final int n2, final int n3, final int n4, final int n5) {
		if (n3 >= 0 && n4 >= 0) {
			for (int i = n2; i < n2 + n4; ++i) {
				for (int j = n; j < n + n3; ++j) {
					final int cell;
					// Cells already on frame 2 (a run of four or more) keep it, so a frame-1
					// highlight cannot replace it.
					if ((cell = this.getCell(j, i)) % 18 == 2) {
						continue;
					}
					this.setColor(j, i, withFrame(cell, n5));
				}
			}
			return;
		}
		for (int k = 0; k < Math.abs(n4); ++k) {
			final int n6 = n + k * -(n3 / Math.abs(n3));
			final int n7 = n2 + k * -(n4 / Math.abs(n4));
			final int cell2;
			if ((cell2 = this.getCell(n6, n7)) % 18 == 2) {
				continue;
			}
			this.setColor(n6, n7, withFrame(cell2, n5));
		}
	}
	/**
	 * Drops every frame 1 and 2 highlight first, so only groups found now stay marked; returns
	 * true when some group was flagged for clearing.
	 */
	private boolean checkMatches(final int mode) {
		for (int i = 0; i < 9; ++i) {
			for (int j = 0; j < 9; ++j) {
				final int cell = this.getCell(j, i);
				if (cell % 18 == 1 || cell % 18 == 2) {
					setColor(j, i, withFrame(cell, 0));
				}
			}
		}
		boolean b = false;
		switch (mode) {
		case 1: {
			b = checkSquares();
			break;
		}
		case 2: {
			b = this.checkLines(true);
			break;
		}
		default: {
			b = this.checkLines(false);
			break;
		}
		}
		return b;
	}
	/**
	 * Tests every 2×2 block by its top-left corner (0..7 on both axes); empty and preview cells
	 * read as 255 and never match.
	 */
	private boolean checkSquares() {
		boolean b = false;
		for (int i = 0; i < 8; ++i) {
			for (int j = 0; j < 8; ++j) {
				final int freeColor = this.getFreeColor(j, i);
				final int freeColor2 = this.getFreeColor(j + 1, i);
				final int freeColor3 = this.getFreeColor(j, i + 1);
				final int freeColor4 = this.getFreeColor(j + 1, i + 1);
				if (freeColor != 255) {
					// A full square of one color is flagged for clearing; otherwise matching pairs
					// get frame 1: top edge, left edge, main diagonal and, below, the other
					// diagonal.
					if (freeColor == freeColor2 && freeColor == freeColor3 && freeColor == freeColor4) {
						b = this.clearCells(j , i , 2, 2);
						continue;
					}
					if (freeColor == freeColor2) {
						this.paintLine(j, i, 2, 1, 1);
					}
					if (freeColor == freeColor3) {
						this.paintLine(j, i, 1, 2, 1);
					}
					if (freeColor == freeColor4) {
						this.paintLine(j, i, -2, -2, 1);
					}
				}
				if (freeColor2 == freeColor3 && freeColor2 != 255) {
					this.paintLine(j, i + 1, -2, 2, 1);
				}
			}
		}
		return b;
	}
	/**
	 * Scans rows, columns and both diagonal directions for single-color runs: 2–3 balls get frame
	 * 1, 4 or more frame 2, and 5 or more are also flagged for clearing. With b true, a cell with
	 * the cycling flag 0x400 continues any run whatever its color.
	 */
	private boolean checkLines(final boolean b) {
		boolean b2 = false;
		final int n = b ? 1024 : 0;
		for (int i = 0; i < 9; ++i) {
			int freeColor = this.getFreeColor(0, i);
			int n2 = 1;
			// Index 9 is off the board and reads as 255, closing a run that reaches the last
			// column.
			for (int j = 1; j < 10; ++j) {
				final int freeColor2 = this.getFreeColor(j, i);
				// Example: A A A A A then an empty cell at j = 5 closes a run of 5, paints frame 2
				// over columns 0..4 and flags them.
				if (freeColor == 255 || (freeColor2 != freeColor && !this.hasFlag(j, i, n))) {
					freeColor = freeColor2;
					if (n2 > 1) {
						this.paintLine(j - n2, i, n2, 1, (n2 > 3) ? 2 : 1);
					}
					if (n2 > 4) {
						b2 = this.clearCells(j - n2 , i , n2, 1);
						n2 = 1;
					}
					else {
						// When the last cell of the closed run is a wildcard, it also starts the
						// new run, so the count begins at 2.
						if (freeColor2 == 255 || !this.hasFlag(j - 1, i, n)) {
							n2 = 1;
						}
						else {
							n2 = 2;
						}
					}
				}
				else {
					++n2;
				}
			}
		}
		for (int k = 0; k < 9; ++k) {
			int freeColor3 = this.getFreeColor(k, 0);
			int n3 = 1;
			for (int l = 1; l < 10; ++l) {
				final int freeColor4 = this.getFreeColor(k, l);
				if (freeColor3 == 255 || (freeColor4 != freeColor3 && !this.hasFlag(k, l, n))) {
					freeColor3 = freeColor4;
					if (n3 > 1) {
						this.paintLine(k, l - n3, 1, n3, (n3 > 3) ? 2 : 1);
					}
					if (n3 > 4) {
						b2 = this.clearCells(k , l - n3 , 1, n3);
						n3 = 1;
					}
					else {
						if (freeColor4 == 255 || !this.hasFlag(k, l - 1, n)) {
							n3 = 1;
						}
						else {
							n3 = 2;
						}
					}
				}
				else {
					++n3;
				}
			}
		}
		// Down-right diagonals starting at (0, n4 - 4), offsets -4..4, the nine long enough to
		// hold five; cells off the board read as 255.
		for (int n4 = 0; n4 < 9; ++n4) {
			int freeColor5 = this.getFreeColor(0, n4 - 4);
			int n5 = 1;
			for (int n6 = 1; n6 < 10; ++n6) {
				final int n7 = n4 - 4 + n6;
				final int freeColor6 = this.getFreeColor(n6, n7);
				if (freeColor5 == 255 || (freeColor6 != freeColor5 && !this.hasFlag(n6, n7, n))) {
					freeColor5 = freeColor6;
					if (n5 > 1) {
						// The run started n5 cells back on both axes; negative sizes make
						// paintLine step +x, +y.
						this.paintLine(n6 - n5, n7 - n5, -n5, -n5, (n5 > 3) ? 2 : 1);
					}
					if (n5 > 4) {
						b2 = this.clearCells(n6 - n5 , n7 - n5 , -n5, -n5);
						n5 = 1;
					}
					else {
						if (freeColor6 == 255 || !this.hasFlag(n6 - 1, n7 - 1, n)) {
							n5 = 1;
						}
						else {
							n5 = 2;
						}
					}
				}
				else {
					++n5;
				}
			}
		}
		// Up-right diagonals starting at (0, n8 + 4), y falling by one per column.
		for (int n8 = 0; n8 < 9; ++n8) {
			int freeColor7 = this.getFreeColor(0, n8 + 4);
			int n9 = 1;
			for (int n10 = 1; n10 < 10; ++n10) {
				final int n11 = n8 + 4 - n10;
				final int freeColor8 = this.getFreeColor(n10, n11);
				if (freeColor7 == 255 || (freeColor8 != freeColor7 && !this.hasFlag(n10, n11, n))) {
					freeColor7 = freeColor8;
					if (n9 > 1) {
						// The run started n9 columns left and n9 rows down; sizes (-n9, n9) step
						// +x, -y.
						this.paintLine(n10 - n9, n11 + n9, -n9, n9, (n9 > 3) ? 2 : 1);
					}
					if (n9 > 4) {
						b2 = this.clearCells(n10 - n9 , n11 + n9 , -n9, n9);
						n9 = 1;
					}
					else {
						if (freeColor8 == 255 || !this.hasFlag(n10 - 1, n11 + 1, n)) {
							n9 = 1;
						}
						else {
							n9 = 2;
						}
					}
				}
				else {
					++n9;
				}
			}
		}
		return b2;
	}
	/**
	 * Redraws the background clipped to the cell's 23-pixel square at (16 + 23x, 68 + 23y), then
	 * the ball sprite whose frame index is the cell's low byte, color * 18 + frame.
	 */
	private final void drawCell(final Graphics graphics, final int n, final int n2) {
		final int cell = this.getCell(n, n2);
		final int[] saveClip = UiUtil.saveClip(graphics, false);
		graphics.clipRect(16 + n * 23 , 68 + n2 * 23 , 23, 23);
		graphics.drawImage(this.background, this.width / 2, this.height / 2, 3);
		UiUtil.restoreClip(graphics, saveClip);
		if (cell != 255) {
			ballSprite.setFrame(cell);
			ballSprite.setPosition(16+ n * 23 + 0, 68 + n2 * 23 + 0);
			ballSprite.paint(graphics);
		}
	}
	/**
	 * Redraws the cells the cursor image overlaps and, when it sticks out past column or row 8,
	 * the background beyond the board. Example: cursorX = 206 with a 23-pixel image gives (206 +
	 * 22) / 23 = 9, cut to 8, and the strip from x = 223 is repainted.
	 */
	public final void drawBoard(final Graphics graphics) {
		int n = this.cursorX / 23;
		int n2 = this.cursorY / 23;
		int n3;
		int n4;
		if ((n3 = (this.cursorX + this.images[0].getWidth() - 1) / 23) >= 9) {
			n3 = 8;
			final int[] saveClip = UiUtil.saveClip(graphics, false);
			graphics.clipRect(16 + 9 * 23, 0, this.width - (16 + 9 * 23), this.height);
			graphics.drawImage(this.background, this.width / 2, this.height / 2, 3);
			UiUtil.restoreClip(graphics, saveClip);
		}
		if ((n4 = (this.cursorY + this.images[0].getHeight() - 1) / 23) >= 9) {
			n4 = 8;
			final int[] saveClip2 = UiUtil.saveClip(graphics, false);
			graphics.clipRect(0, 68 + 9 * 23, this.width, this.height - (68 + 9 * 23));
			graphics.drawImage(this.background, this.width / 2, this.height / 2, 3);
			UiUtil.restoreClip(graphics, saveClip2);
		}
		for (int i = n2; i <= n4; ++i) {
			for (int j = n; j <= n3; ++j) {
				this.drawCell(graphics, j, i);
			}
		}
	}
	/**
	 * Off-board coordinates read as empty, so scans may run past the edges without index checks.
	 */
	private final int getCell(final int x, final int y) {
		return (x < 0 || x >= 9 || y < 0 || y >= 9) ? 255 : (this.cells[y][x] & 0xFF);
	}
	private final int getColor(final int x, final int y) {
		final int cell;
		return ((cell = this.getCell(x, y)) == 255) ? 255 : (cell / 18);
	}
	/**
	 * Like getColor, but preview balls also read as 255, so they never join a match.
	 */
	private final int getFreeColor(final int x, final int y) {
		final int cell;
		return ((cell = this.getCell(x, y)) == 255 || this.hasFlag(x, y, 256)) ? 255 : (cell / 18);
	}
	/**
	 * No bounds check; returns ball value plus flag byte, the word that travels with a moving
	 * ball.
	 */
	private final int getFullValue(final int x, final int y) {
		return this.cells[y][x] & 0xFFFF;
	}
	private final int getMidByte(final int x, final int y) {
		return this.cells[y][x] & 0xFF00;
	}
	/**
	 * keys uses the GameCanvas key-state bits: 0x2 up, 0x40 down, 0x4 left, 0x20 right, 0x100
	 * fire.
	 */
	public final void handleKeys(final int keys) {
		if (this.classicMove) {
			this.upHeld = (((keys & 0x0002) != 0x0) ? (this.upHeld + 1) : 0);
			this.downHeld = (((keys & 0x0040) != 0x0) ? (this.downHeld + 1) : 0);
			this.leftHeld = (((keys & 0x0004) != 0x0) ? (this.leftHeld + 1) : 0);
			this.rightHeld = (((keys & 0x0020) != 0x0) ? (this.rightHeld + 1) : 0);
			if (this.leftHeld > 10) {
				this.leftHeld = 10;
			}
			if (this.rightHeld > 10) {
				this.rightHeld = 10;
			}
			if (this.upHeld > 10) {
				this.upHeld = 10;
			}
			if (this.downHeld > 10) {
				this.downHeld = 10;
			}
			// Speed is (held + 1) / 2 pixels per call: 1 for the first two calls, rising to 5 at
			// the cap of 10; opposite keys cancel.
			this.cursorX += (this.rightHeld + 1) / 2 - (this.leftHeld + 1) / 2;
			if (this.cursorX < 0) {
				this.cursorX = 0;
			}
			// 207 = 9 * 23 is the board width, so 206 is the last pixel of column 8.
			if (this.cursorX >= 207) {
				this.cursorX = 206;
			}
			this.cursorY += (this.downHeld + 1) / 2 - (this.upHeld + 1) / 2;
			if (this.cursorY < 0) {
				this.cursorY = 0;
			}
			if (this.cursorY >= 207) {
				this.cursorY = 206;
			}
		}
		else {
			// Each pressed direction moves exactly one cell per call.
			if ((keys & 0x0002) != 0x0) {
				this.cursorY -= 23;
			}
			if ((keys & 0x0040) != 0x0) {
				this.cursorY += 23;
			}
			if ((keys & 0x0004) != 0x0) {
				this.cursorX -= 23;
			}
			if ((keys & 0x0020) != 0x0) {
				this.cursorX += 23;
			}
			// Leaving the board puts the cursor back inside the edge cell: 11 in column 0, 196 in
			// column 8.
			if (this.cursorX < 0) {
				this.cursorX = 11;
			}
			if (this.cursorX >= 207) {
				this.cursorX = 196;
			}
			if (this.cursorY < 0) {
				this.cursorY = 11;
			}
			if (this.cursorY >= 207) {
				this.cursorY = 196;
			}
		}
		this.selectPressed = ((keys & 0x100) > (this.lastKeys & 0x100));
		if (!this.classicMove) {
			GameScreen.canvas.keyReleased(0);
		}
		this.lastKeys = keys;
	}
	/**
	 * The next paint redraws the background and every cell.
	 */
	public final void markAllDirty() {
		this.redrawNeeded = true;
		for (int i = 0; i < 9; ++i) {
			for (int j = 0; j < 9; ++j) {
				this.addFlag(j, i, 2048);
			}
		}
	}
	/**
	 * A step is allowed when on the board, not a dead end, not already on the route (slots 2 up to
	 * n3, the current cell's slot, excluded) and empty or holding a preview, so moving balls may
	 * pass over previews.
	 */
	private boolean isFreeStep(final int n, final int n2, final int[] array, final int n3, final int[] array2, final int n4) {
		if (n < 0 || n >= 9 || n2 < 0 || n2 >= 9) {
			return false;
		}
		for (int i = 0; i < n4; i += 2) {
			if (n == array2[i + 0] && n2 == array2[i + 1]) {
				return false;
			}
		}
		for (int j = 2; j < n3; j += 2) {
			if (n == array[j + 0] && n2 == array[j + 1]) {
				return false;
			}
		}
		return this.getCell(n, n2) == 255 || (this.getMidByte(n, n2) & 0x100) != 0x0;
	}
	/**
	 * Loads images once, then starts a new board (array null) or rebuilds one from save's 81
	 * bytes, and resets cursor, selection, move and key state.
	 */
	public final boolean load(final byte[] array) throws Exception {
		int c = 0;
		if (background == null) {
			background = UiUtil.loadImage("/Back");
		}
		if (ballSprite == null) {
			final Image loadImage = UiUtil.loadImage("/Balls");
			ballSprite = new AnimatedSprite(loadImage, 23, 23);
		}
		if (pathSprite == null) {
			pathSprite = new AnimatedSprite("/Path.png", 6, 1);
			pathSprite.setReferencePixel((pathSprite.getHeight() - 1) / 2, (pathSprite.getWidth() - 1) / 2);
		}
		if (nextSprite == null) {
			nextSprite = new AnimatedSprite("/SBBalls.png", 5, 1);
			nextSprite.setReferencePixel((nextSprite.getWidth() - 1) / 2, 0);
		}
		if (array == null) {
			for (int i = 0; i < 9; ++i) {
				for (int j = 0; j < 9; ++j) {
					// The upper half 0x00FF is the empty word, so a ball later leaving this cell
					// leaves it empty.
					this.cells[i][j] = 0xFF00FF;
					this.cellTimers[i][j] = 0;
				}
			}
			// A new game gets three ordinary balls, which grow from the preview frame, and three
			// previews.
			this.spawnBalls(3,0);
			this.spawnBalls(3, 256);
		}
		else {
			for (int k = 0; k < 9; ++k) {
				for (int l = 0; l < 9; ++l) {
					this.cells[k][l] = 0xFF00FF;
					this.cellTimers[k][l] = 0;
					int cell;
					// Frame 3 marks a saved preview: it regains flag 0x100 and its color goes back
					// into nextBalls. 255 is tested first because 255 % 18 is also 3.
					if ((cell = (array[k * 9 + l] & 0xFF)) != 255 && cell % 18 == 3) {
						this.addFlag(l, k, 256);
						this.nextBalls[c++] = cell / 18;
					}
					else if (cell % 18 > 3 && cell % 18 <= 8 || cell % 18 >= 9 && cell % 18 <= 17) {
						cell = withFrame(cell, 0);
					}
					this.setColor(l, k, cell);
				}
			}
		}
		// 103 = 4 * 23 + 11, the centre of the middle cell.
		this.cursorX = 103;
		this.cursorY = 103;
		this.selectedCol = -1;
		this.selectedRow = -1;
		this.path = null;
		this.selectPressed = false;
		this.pauseTicks = 0;
		this.lastKeys = -1;
		this.rightHeld = 0;
		this.leftHeld = 0;
		this.downHeld = 0;
		this.upHeld = 0;
		this.markAllDirty();
		return true;
	}
	/**
	 * Flags a segment (same geometry as paintLine) with 0x200 and zeroes its timers, so update
	 * starts the shrink next tick; both branches return true.
	 */
	private boolean clearCells(final int n, final int n2, final int n3, final int n4) {
		if (n3 >= 0 && n4 >= 0) {
			for (int i = n2; i < n2 + n4; ++i) {
				for (int j = n; j < n + n3; ++j) {
					this.cellTimers[i][j] = 0;
					this.addFlag(j, i, 512);
					
				}
			}
			
			return true;
		}
		for (int k = 0; k < Math.abs(n4); ++k) {
			final int n5 = n + k * -(n3 / Math.abs(n3));
			final int n6 = n2 + k * -(n4 / Math.abs(n4));
			if (n5 >= 0 && n5 < 9 && n6 >= 0 && n6 < 9) {
				this.cellTimers[n6][n5] = 0;
			}
			this.addFlag(n5, n6, 512);
		}
		return true;
	}
	private static void playSound(final int sound) {
		MainCanvas.soundManager.play(sound, 1);
	}
	/**
	 * One tick, returning points earned. Order: selection, per-cell animations, one step of a
	 * move, the pause countdown, then score conversion.
	 */
	public final int update() throws Exception {
		int n = 0;
		if (this.selectPressed && this.path == null && this.pauseTicks == 0) {
			final int n2 = this.cursorX / 23;
			final int n3 = this.cursorY / 23;
			// An empty or preview cell is a destination; a move starts only with a ball selected
			// and a route found (sound 4), else sound 1.
			if (this.getCell(n2, n3) == 255 || this.hasFlag(n2, n3, 256)) {
				if (this.selectedCol != -1 && this.selectedRow != -1) {
					this.path = this.findPath(this.selectedCol, this.selectedRow, n2, n3);
					byte b;
					if (this.path != null) {
						this.setColor(this.selectedCol, this.selectedRow, withFrame(this.getCell(this.selectedCol, this.selectedRow), 0));
						this.cellTimers[this.selectedRow][this.selectedCol] = 0;
						this.selectedCol = -1;
						this.selectedRow = -1;
						b = 4;
					}
					else {
						b = 1;
					}
					playSound(b);
				}
			}
			else if (!this.hasFlag(n2, n3, 256) && (this.selectedCol != n2 || this.selectedRow != n3)) {
				if (this.selectedCol != -1 && this.selectedRow != -1) {
					this.setColor(this.selectedCol, this.selectedRow, withFrame(this.getCell(this.selectedCol, this.selectedRow), 0));
					this.cellTimers[this.selectedRow][this.selectedCol] = 0;
				}
				// Frame 9 starts the selection loop 9..17; the previous selection, if any, drops
				// back to frame 0.
				this.setColor(n2, n3, withFrame(this.getCell(n2, n3), 9));
				this.cellTimers[n3][n2] = FRAME_DELAYS[9];
				this.selectedCol = n2;
				this.selectedRow = n3;
				playSound(0);
			}
		}
		for (int i = 0; i < 9; ++i) {
			for (int j = 0; j < 9; ++j) {
				if (this.cellTimers[i][j] != 0) {
					--this.cellTimers[i][j];
				}
				else {
					int n5;
					final int cell = n5 = this.getCell(j, i);
					int n6 = cell % 18;
					if (cell == 255) {
						continue;
					}
					// Cycling cells take the next of five colors, e.g. 4 becomes (4 + 1) % 5 = 0,
					// before the frame is added.
					if (this.hasFlag(j, i, 1024)) {
						n5 = (n5 / 18 + 1) % 5 * 18;
					}
					// A clearing ball jumps to frame 8 if outside 4..8, then shrinks a frame per
					// delay; at 3 the cell empties, its 0x200 and 0x400 flags drop and 10 points
					// are earned.
					if (this.hasFlag(j, i, 512)) {
						if (n6 > 3 && n6 <= 8) {
							if (--n6 <= 3) {
								n5 = 255;
								this.clearFlag(j, i, 1536);
								n += 10;
							}
						}
						else {
							n6 = 8;
						}
					}
					else if (n6 >= 3 && n6 <= 8 && !this.hasFlag(j, i, 256)) {
						// Non-preview balls grow from frame 3 to 8, then settle at 0; previews
						// stay at 3.
						if (++n6 > 8) {
							n6 = 0;
						}
					}
					else if (n6 >= 9 && n6 <= 17 && ++n6 > 17) {
						n6 = 9;
					}
					// setColor marks a redraw only when the value really changed.
					if (n5 == 255) {
						this.cellTimers[i][j] = 0;
						this.setColor(j, i, n5);
					}
					else {
						this.cellTimers[i][j] = FRAME_DELAYS[n6];
						this.setColor(j, i, withFrame(n5, n6));
					}
				}
			}
		}
		// Moves the ball one cell: the next cell's word is stashed in its upper half and
		// overwritten by the ball's word, and the cell left behind gets back the word stashed when
		// the ball entered.
		if (this.path != null) {
			this.promoteFlags(this.path[this.path[0] + 2], this.path[this.path[0] + 3]);
			this.setColorWord(this.path[this.path[0] + 2], this.path[this.path[0] + 3], this.getFullValue(this.path[this.path[0] + 0], this.path[this.path[0] + 1]));
			this.setMatched(this.path[this.path[0] + 0], this.path[this.path[0] + 1]);
			this.path[0] += 2;
			if (this.path[0] == this.path[1]) {
				// 16777216 = 0x100 << 16: the ball landed on a preview. Promoting then restoring
				// keeps the ball, drops the preview, stashes the empty word, and a replacement
				// preview is spawned.
				if (this.hasFlag(this.path[this.path[0] + 0], this.path[this.path[0] + 1], 16777216)) {
					this.promoteFlags(this.path[this.path[0] + 0], this.path[this.path[0] + 1]);
					this.setMatched(this.path[this.path[0] + 0], this.path[this.path[0] + 1]);
					this.spawnBalls(1, 256);
				}
				MainCanvas.soundManager.stopCurrent();
				// On a match, mode 2 also flags every cycling ball for clearing and spawns a new
				// one, and mode 3 turns previews into balls and spawns three more; other modes
				// keep the previews.
				if (this.checkMatches(this.mode)) {
					playSound(3);
					if (this.mode == 2) {
						for (int k = 0; k < 9; ++k) {
							for (int l = 0; l < 9; ++l) {
								if (this.hasFlag(l, k, 1024)) {
									this.cellTimers[k][l] = 0;
									this.addFlag(l, k, 512);
								}
							}
						}
						this.finished = !this.spawnBalls(1, 1024);
					}
					if (this.mode == 3) {
						this.clearAllFlags(256);
						this.finished = !this.spawnBalls(3, 256);
					}
				}
				else {
					// No match: previews become ordinary balls and three new previews are placed;
					// too few empty cells ends the game.
					this.clearAllFlags(256);
					this.finished = !this.spawnBalls(3, 256);
					if (!this.finished) {
						playSound(2);
					}
				}
				this.path = null;
				// The 18-tick pause lets shrink animations finish before the next check.
				this.pauseTicks = 18;
			}
		}
		// When a pause ends, one point is added and the board rechecked, since previews that just
		// became balls can complete a group.
		if (this.pauseTicks != 0 && --this.pauseTicks == 0) {
			++n;
			if (this.checkMatches(this.mode)) {
				this.pauseTicks = 18;
				playSound(3);
				if (this.mode == 2) {
					this.clearAllFlags(1024);
					this.finished = !this.spawnBalls(1, 1024);
				}
			}
		}
		// Minimum group: 4 balls in squares mode, 5 otherwise, at 10 points each.
		final int n7 = (this.mode != 1) ? 5 : 4;
		// Larger groups are rescored from scoreSteps, keeping the low bit from the pause point.
		// Example: 7 balls in line mode give n = 70, index 70 / 10 - 5 = 2, so 5 * 23 = 115;
		// indices past 8 use 256.
		if (n > n7 * 10) {
			n = (n & 0x1) + n7 * BallBoard.scoreSteps[(n / 10 - n7 < 8) ? (n / 10 - n7) : 8];
		}
		if (this.mode == 3) {
			n *= 2;
		}
		return n;
	}
	/**
	 * Draws the background only on request, then each cell with bit 0x800, clearing the bit.
	 */
	public final void paint(final Graphics graphics) {
		if (this.redrawNeeded) {
			graphics.drawImage(this.background, this.width / 2, this.height / 2, 3);
			this.redrawNeeded = false;
		}
		for (int i = 0; i < 9; ++i) {
			for (int j = 0; j < 9; ++j) {
				if (this.hasFlag(j, i, 2048)) {
					this.drawCell(graphics, j, i);
					this.clearFlag(j, i, 2048);
				}
			}
		}
	}
	public final void drawCursor(final Graphics graphics) {
		graphics.drawImage(this.images[0], this.cursorX+ 16 + 0, this.cursorY +68 + 0, 20);
	}
	/**
	 * Draws the route from the cell after the ball's current one to the target; the point beyond
	 * the target supplies the last outgoing direction.
	 */
	public final void drawPath(final Graphics graphics) {
		if (this.path == null) {
			return;
		}
		for (int i = this.path[0] + 2; i <= this.path[1]; i += 2) {
			// Directions are coded dx + 2 * dy: right 1, left -1, down 2, up -2; n is how the
			// route enters cell i, n2 how it leaves.
			final int n = this.path[i] - this.path[i - 2] + (this.path[i + 1] - this.path[i - 2 + 1]) * 2;
			// The table index maps each code to 0..3 (1→0, 2→1, -2→2, -1→3) and forms in * 4 +
			// out, selecting a 4-bit entry whose low 3 bits are the frame.
			final int n2 = this.path[i + 2] - this.path[i] + (this.path[i + 2 + 1] - this.path[i + 1]) * 2;
			// packed table: sprite frame for each pair of incoming and outgoing directions
			pathSprite.setFrame((int)((1393371937891377729L >> ((n + (n >> 2 & 0x1) * 5 - 1 << 2 | n2 + (n2 >> 2 & 0x1) * 5 - 1) << 2) & 0x7L)));
			pathSprite.setRefPixelPosition(this.path[i] * 23 +  16 + 11, this.path[i + 1] * 23 +  68 + 11);
			pathSprite.paint(graphics);
		}
	}
	/**
	 * Clears a 122-pixel strip at y = 42, draws a mode character and the score centred at x = 145
	 * (anchor 17 = TOP | HCENTER), then the three next-ball colors; smallScreen moves only the
	 * text.
	 */
	public final void drawHeader(final Graphics graphics, final int score, final int smallScreen) {
		int[] saveClip;
		saveClip = UiUtil.saveClip(graphics, false);
		graphics.clipRect((this.width - 122) / 2, 42, 122, Math.max(font.getHeight(), nextSprite.getHeight()));
		graphics.drawImage(this.background, this.width / 2, this.height / 2, 3);
		UiUtil.restoreClip(graphics, saveClip);
		font.drawString(graphics, new StringBuffer().append((this.mode != 3) ? (char)(91 + this.mode) : '#').append(" ").append(score).toString(),  145, 42 + smallScreen, 17);
		for (int i = 0; i < 3; ++i) {
			nextSprite.setFrame(this.nextBalls[i]);
			nextSprite.setRefPixelPosition(86 - (nextSprite.getHeight() + 4) + i * (nextSprite.getHeight() + 4), 42);
			nextSprite.paint(graphics);
		}
	}
	public final void drawMenu(final Graphics graphics) {
		// Small screens by any of these tests get the menu image at y = viewport[1] + viewport[3]
		// - 1 (anchor 33 = BOTTOM | HCENTER); others get the MENU text at the bottom-right corner
		// (anchor 40).
		if ((this.viewport[3] < this.width + 8 && this.width < 300) || MainCanvas.screenHeight < 160 || (this.height > 300 && MainCanvas.screenHeight < 265) || (this.viewport[3] < 286 && this.width < 300)) {
			graphics.drawImage(this.images[1], 220, this.viewport[1] + this.viewport[3] - 1, 33);
		}
		else {
			font.drawString(graphics, UiUtil.getStringProperty("MENU"), MainCanvas.screenWidth - 1, MainCanvas.screenHeight - 1, 40);
		}
	}
	private final void clearAllFlags(final int n) {
		for (int i = 0; i < 9; ++i) {
			for (int j = 0; j < 9; ++j) {
				this.clearFlag(j, i, n);
			}
		}
	}
	private final void clearFlag(final int x, final int y, final int flag) {
		this.cells[y][x] &= ~flag;
	}
	/**
	 * Restores the word stashed in the upper half, marks a redraw and stashes the empty word
	 * 0x00FF.
	 */
	private final void setMatched(final int x, final int y) {
		this.cells[y][x] = ((this.cells[y][x] >> 16 | 0xFF0000) | 0x800);
	}
	/**
	 * One byte per cell in row-major order; 255 becomes byte -1, which load masks back to 255.
	 */
	public final byte[] save() {
		final byte[] array = new byte[81];
		for (int i = 0; i < 9; ++i) {
			for (int j = 0; j < 9; ++j) {
				array[i * 9 + j] = (byte)this.getCell(j, i);
				if (this.getFreeColor(j, i) != 255 && this.getCell(j, i) % 18 == 3) {
					// a new ball still on the preview's frame: saved grown, or it loads as a preview
					array[i * 9 + j] = (byte)withFrame(this.getCell(j, i), 0);
				}
			}
		}
		return array;
	}
	/**
	 * Copies ball value and flags into the upper half, replacing whatever was stashed there.
	 */
	private final void promoteFlags(final int x, final int y) {
		this.cells[y][x] &= 0xFFFF;
		this.cells[y][x] |= this.cells[y][x] << 16;
	}
	/**
	 * Replaces only the ball value, keeping flags and stash; value must fit in one byte.
	 */
	private final void setColor(final int x, final int y, final int value) {
		if ((this.cells[y][x] & 0xFF) != value) {
			this.cells[y][x] = ((this.cells[y][x] & 0xFFFFFF00) | value | 0x800);
		}
	}
	/**
	 * Keeps the color and replaces the frame: withFrame(40, 9) = 40 / 18 * 18 + 9 = 45.
	 */
	private static int withFrame(final int value, final int frame) {
		return value / 18 * 18 + frame;
	}
	private final void setColorWord(final int x, final int y, final int word) {
		this.cells[y][x] = ((this.cells[y][x] & 0xFFFF0000) | word | 0x800);
	}
	private final void addFlag(final int x, final int y, final int flag) {
		this.cells[y][x] |= flag;
	}
	/**
	 * Places n balls (at most 3, the size of nextBalls) of random color on random empty cells at
	 * frame 3 with flag n2; returns false, placing nothing, when fewer than n cells are empty.
	 */
	private boolean spawnBalls(final int n, final int n2) {
		final int[] array = new int[54 * 3];
		int n3 = 0;
		for (int i = 0; i < 9; ++i) {
			for (int j = 0; j < 9; ++j) {
				if (this.getCell(j, i) == 255) {
					array[n3 + 0] = j;
					array[n3 + 1] = i;
					n3 += 2;
				}
			}
		}
		if (n3 / 2 < n) {
			return false;
		}
		for (int k = 0; k < n; ++k) {
			final int n4;
			// The random offset is made even so it lands on a pair's x; used pairs are marked -1
			// and redrawn. Example: n3 = 10 and a random 7 give 6, the fourth empty cell.
			if (array[n4 = ((this.random.nextInt() & 0xFFFF) % n3 & 0xFFFFFFFE)] == -1) {
				--k;
			}
			else {
				this.nextBalls[k] = (this.random.nextInt() & 0xFFFF) % 5;
				this.setColor(array[n4 + 0], array[n4 + 1], 3 + this.nextBalls[k] * 18);
				this.addFlag(array[n4 + 0], array[n4 + 1], n2);
				array[n4] = -1;
			}
		}
		// For single spawns the header colors are rebuilt from the preview cells, in row-major
		// order.
		if (n == 3) {
			return true;
		}
		int n5 = 0;
		for (int l = 0; l < 9; ++l) {
			for (int n6 = 0; n6 < 9; ++n6) {
				if (this.hasFlag(n6, l, 256)) {
					this.nextBalls[n5++] = this.getColor(n6, l);
				}
			}
		}
		return true;
	}
	/**
	 * Off-board coordinates never carry a flag.
	 */
	private final boolean hasFlag(final int x, final int y, final int flag) {
		return x >= 0 && x < 9 && y >= 0 && y < 9 && (this.cells[y][x] & flag) != 0x0;
	}
	
}
