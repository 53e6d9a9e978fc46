/*
 * Loads the game's packed resources on its own thread, then runs the tile puzzle one frame at a
 * time. Each tick measures the elapsed milliseconds, advances timers and tile motion, and gathers
 * dirty flags that paint uses to redraw only what changed. Tiles come from a fixed pool and move
 * between four holders: the waiting row in the top strip, the per-column stacks hanging from the
 * ceiling, the tiles travelling to or held at the cursor, and the tiles falling back to a stack. A
 * round is a fixed puzzle (negative level), endless play (level 0) or a staged level. startMode
 * needs the tables that run loads.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine extends Thread implements Layout
{
	/**
	 * Canvas that this engine asks for repaints and flushes, and that receives stats and image
	 * releases.
	 */
	public GameCanvas host;
	/**
	 * Static tables filled by loadArchive from the last chunk of the resource pack; stageBytes
	 * hold the per-level curves read by configureLevel, and frameBytes hold the per-minute curves
	 * read by setSpeed and loadEndless.
	 */
	public static byte[] levelBytes;
	public static byte[] spawnBytes;
	public static byte[][] frameBytes;
	public static byte[][] stageBytes;
	public static byte[] speedBytes;
	public static byte[] scoreBytes;
	public static byte[] dropBytes;
	public static byte[][] timingBytes;
	public static byte[] bonusBytes;
	public static byte[] chainBytes;
	/**
	 * Raised for the three seconds checkStatus holds the thread, so the canvas can draw the level
	 * complete banner.
	 */
	public static boolean levelComplete = false;
	/**
	 * One tile per column for the row waiting in the top strip; addRow moves these into the stacks
	 * and dropCells refills every slot.
	 */
	public Tile[] activeCells;
	/**
	 * Stack of free tiles with poolSize as its count: taking a tile decrements poolSize and reads
	 * that slot, and returning one stores it at poolSize and then increments.
	 */
	public Tile[] cellPool;
	public short poolSize;
	// each column is a ring buffer of 17 slots
	public Tile[][] cellGrid;
	/**
	 * gridTop indexes the lowest tile of a column (largest y, nearest the cursor), gridHead is the
	 * slot just past the topmost tile, and gridCount is the number of tiles between them.
	 */
	public byte[] gridTop;
	public byte[] gridHead;
	public byte[] gridCount;
	/**
	 * Tiles pulled from the cursor column that are still moving toward the cursor; together with
	 * landingCells they never exceed six.
	 */
	public Tile[] pendingCells;
	public byte pendingCount;
	/**
	 * Tiles held at the cursor, all in its column; moveCursor updates their column and stackDown
	 * sends them back.
	 */
	public Tile[] landingCells;
	public byte landingCount;
	/**
	 * Per-column ring buffers, laid out like cellGrid, for tiles falling back to a stack. A tile
	 * that has landed stays listed here with state 0 until resetRows empties the buffers.
	 */
	public Tile[][] rowCells;
	public byte[] rowTop;
	public byte[] rowHead;
	public byte[] rowCount;
	/**
	 * Negative values select a fixed puzzle numbered -(level + 1), zero is endless play and
	 * positive values are staged levels.
	 */
	public short level;
	/**
	 * True while a pulled tile has not yet reached its place at the cursor; every move key is
	 * refused then.
	 */
	public boolean busy;
	/**
	 * Set when a returning tile lands; update calls resetRows once all returns have landed and
	 * nothing is exploding.
	 */
	public boolean chained;
	/**
	 * True from the moment tiles start exploding until removeTile takes one off the board;
	 * checkStatus waits for it to clear.
	 */
	public boolean settling;
	public boolean pushing;
	/**
	 * Slide of a newly pushed row in hundredths of a pixel; pushProgress / 100 gives the pixels
	 * moved, 0 to 8.
	 */
	public int pushProgress;
	public byte cursorColumn;
	/**
	 * Power selected for the round, 0, 1 or 2; it chooses the star key effect and which mode
	 * images are loaded.
	 */
	public byte mode;
	/**
	 * Count of tiles removed. Staged levels finish when it reaches graceCount; endless play resets
	 * it after each colour cooldown.
	 */
	public short garbageCounter;
	/**
	 * Background scroll position, 0 to 137, moved back one pixel each second.
	 */
	public short scrollOffset;
	public short scrollTimer;
	/**
	 * Per-column landing bounce, counting down from at most 360 ms; the bounce height peaks when
	 * the value is 180.
	 */
	public short[] columnFlash;
	/**
	 * Cursor bounce after tiles arrive, counting down from at most 160 ms with its peak at 80.
	 */
	public short shakeTimer;
	public long lastTick;
	/**
	 * Set to 10 seconds after a sweep; while it runs danger does not grow.
	 */
	public short pauseTimer;
	/**
	 * Milliseconds accumulated toward the next pushed row; pushRowOrOverflow compares it with a
	 * threshold built from stepScore.
	 */
	public int danger;
	public short bannerPhase;
	public int elapsedMillis;
	public boolean timerRunning;
	public byte pieceKinds;
	/**
	 * -1 when no column is close to full; otherwise a blink timer that updateWarning starts at
	 * 1000 ms.
	 */
	public short comboTimer;
	public byte comboLevel;
	public boolean comboFlag;
	public boolean chainFlag;
	/**
	 * Number of tiles on the board, raised by ten per pushed row and lowered by each removal;
	 * reaching zero pays the board clear bonus.
	 */
	public short remaining;
	/**
	 * Per-colour cooldown in endless play, set to 15000 ms by removeTile.
	 */
	public short[] columnCooldown;
	public boolean demoFlag;
	public boolean quitFlag;
	/**
	 * -1 during play; checkStatus starts it at 1800 ms for the game-over animation, and the round
	 * ends when it reaches 0.
	 */
	public short introTimer;
	public boolean warnFlag;
	public short[] flashX;
	public short[] flashY;
	public int totalScore;
	public int scoreDelta;
	public byte speedLevel;
	public int bonusPoints;
	public byte maxChain;
	public byte bestChain;
	public int survivalTime;
	/**
	 * Chain steps in the current cascade; endChain multiplies pendingScore by it and stores it in
	 * lastChain for the banner.
	 */
	public byte chainCount;
	public byte lastChain;
	public int pendingScore;
	public boolean chainStarted;
	public short chainBanner;
	public short chainTimer;
	public byte difficulty;
	/**
	 * Milliseconds until the star power becomes ready, out of lockTotal; the bottom bar draws the
	 * ratio as 40 pixels.
	 */
	public int lockTimer;
	public int lockTotal;
	/**
	 * 750 ms shake of the full power bar, started when lockTimer reaches zero.
	 */
	public short penaltyTimer;
	/**
	 * Countdown of an active power effect, out of clearTotal; its value also schedules the
	 * effect's stages.
	 */
	public short clearTimer;
	public short clearTotal;
	public boolean cursorActive;
	/**
	 * 0 means no hint shot, 1 means a drop asked for one, and 2 means triggerBomb fired and
	 * resolveLanding has yet to finish it.
	 */
	public byte hintState;
	public boolean blastPending;
	public boolean sweepPending;
	/**
	 * -1 when no message is shown. showMessage sets it to 360, update counts it down to 0, and
	 * only at 0 is the message fully open for keys.
	 */
	public short menuOffset;
	public byte titleIndex;
	public String[] menuLines;
	/**
	 * menuSelection is the first visible wrapped line, and menuCount the number of scroll
	 * positions.
	 */
	public short menuSelection;
	public short menuCount;
	/**
	 * Five notice lines drawn above the cursor: 0 level goal, 1 power hint, 2 progress or minute
	 * notice, 3 power ready, 4 board clear. A positive value counts down in ms, -1 stays until
	 * code clears it, and 0 hides the line.
	 */
	public short[] timerSlots;
	public String[] slotText;
	public static final short softKeySlide;
	public static final byte menuKeyWidth;
	public static final byte okKeyWidth;
	/**
	 * Soft key display time in ms; the key slides away during its last 1200 ms.
	 */
	public short pulseTimer;
	/**
	 * Set at the end of run, whether or not every resource loaded.
	 */
	public boolean started = false;
	/**
	 * Spawn weights for special tiles, by category row (0 to 7) and danger modifier (0 to 2), read
	 * by dropCells.
	 */
	public byte[][] columnWeights;
	/**
	 * Percent chances, scaled per column in dropCells, that a spawned tile draws from the first or
	 * the second special group.
	 */
	public byte redWeight;
	public byte greenWeight;
	/**
	 * Removals needed to finish a staged level; in endless play, the removal count between colour
	 * cooldowns.
	 */
	public short graceCount;
	/**
	 * Infected tile count at which trySpread stops spreading.
	 */
	public byte pieceWeight;
	public short shiftCount;
	/**
	 * Base danger threshold in ms for pushing a new row.
	 */
	public short stepScore;
	/**
	 * Ends a fixed puzzle at the next status check.
	 */
	public boolean dropRequested;
	public boolean dirty;
	public boolean dirtyHud;
	public boolean dirtyTimer;
	public boolean dirtyLeft;
	public boolean dirtyRight;
	public boolean dirtyBottom;
	public boolean dirtyGrid;
	public boolean dirtyAll;
	public boolean dirtyFlash;
	public boolean dirtyCells;
	public boolean[] dirtyColumns;
	public boolean[] dirtyRows;
	public boolean[] dirtyTiles;
	public boolean dirtyBanner;
	public boolean dirtyMenu;
	public boolean dirtyShake;
	public boolean dirtyIntro;
	/**
	 * Off-screen 110 by 138 image of the board, ten columns of 11 pixels, redrawn per column and
	 * copied to the screen.
	 */
	public Image buffer;
	/**
	 * Tile images indexed by kind and then animation frame; loadImages fills them.
	 */
	public Image[][] cellImages;
	public Image background;
	public Image bottomBar;
	public Image sideBar;
	public Image warningImage;
	public Image dangerImage;
	public Image penaltyImage;
	public Image pausedImage;
	public Image timerBar;
	public Image quitImage;
	public Image[] infectImages;
	public Image[] introImages;
	public Image sweepImage;
	public Image[] cursorImages;
	public Image[] hintImages;
	public Image[] explosionImages;
	public Image[] flashImages;
	/**
	 * Colours used to tint the cursor beam; entries below pieceKinds match the tile colours and
	 * entry 6 is the neutral tint.
	 */
	public static final int[] palette;
	/**
	 * In cheat mode, divides push speed and stretches bounce timers.
	 */
	public int speedMultiplier = 1;
	public boolean showHint = false;
	public boolean sendGarbage = false;
	public boolean bonusTrigger = false;

	public GameEngine(GameCanvas host)
	{
		// Tile.owner is static, so tiles call back into the engine constructed last.
		Tile.owner = this;
		this.host = host;

		// 180 tiles are enough for ten full columns of 17 slots (170) plus the ten tiles of the
		// waiting row.
		cellPool = new Tile[180];
		for (int i = 0; i < 180; i++) {
			cellPool[i] = new Tile((byte) i);
		}
		poolSize = 180;
		activeCells = new Tile[10];
		cellGrid = new Tile[10][17];
		gridTop = new byte[10];
		gridHead = new byte[10];
		gridCount = new byte[10];
		pendingCells = new Tile[6];
		pendingCount = 0;
		landingCells = new Tile[6];
		landingCount = 0;
		rowCells = new Tile[10][17];
		rowTop = new byte[10];
		rowHead = new byte[10];
		rowCount = new byte[10];
		columnWeights = new byte[8][3];
		speedBytes = new byte[10];
		columnFlash = new short[10];
		dirtyColumns = new boolean[10];
		dirtyRows = new boolean[10];
		dirtyTiles = new boolean[10];
		columnCooldown = new short[6];
		flashX = new short[7];
		flashY = new short[7];
		timerSlots = new short[5];
		slotText = new String[5];
		// Slots 1, 3 and 4 always show the same text; slots 0 and 2 are filled when their notice
		// is raised.
		slotText[3] = Storage.strings[44];
		slotText[4] = Storage.strings[45];
		slotText[1] = Storage.strings[49];
		cursorImages = new Image[3];
		infectImages = new Image[4];
		introImages = new Image[5];
		hintImages = new Image[3];
		explosionImages = new Image[8];
		flashImages = new Image[3];
	}

	/**
	 * Reads /0.rpk as four chunk tables of record sizes, then reads the records themselves in the
	 * same order from /1.rpk. Chunk 0 holds raw colour records, chunk 1 the tile images and chunk
	 * 3 the game tables. Any exception is printed and loading stops, but started is still set.
	 */
	public final void run()
	{
		try {
			DataInputStream reader;
			byte[][] cellBytes = null;
			byte[] buffer;
			// largest image record, sizes the shared read buffer
			short maxRecord = 0;
			reader = new DataInputStream(getClass().getResourceAsStream("/0.rpk"));
			short[][] chunkSizes = new short[4][];
			// Each chunk table starts with a record count followed by one size per record. Only
			// chunk 1 sizes set maxRecord, because only image records pass through the shared
			// buffer.
			for (short chunkIdx = 0; chunkIdx < 4; chunkIdx++) {
				short recordCount = reader.readShort();
				chunkSizes[chunkIdx] = new short[recordCount];
				for (short j = 0; j < recordCount; j++) {
					short recordSize = reader.readShort();
					chunkSizes[chunkIdx][j] = recordSize;
					if (chunkIdx == 1 && recordSize > maxRecord) {
						maxRecord = recordSize;
					}
				}
			}
			reader.close();
			reader = new DataInputStream(getClass().getResourceAsStream("/1.rpk"));
			buffer = new byte[maxRecord];
			for (int chunkIdx = 0; chunkIdx < 4; chunkIdx++) {
				switch (chunkIdx) {
				case 0:
					// Colour records are kept in memory, since loadImages splices them into each
					// tile image as it decodes it.
					cellBytes = new byte[chunkSizes[chunkIdx].length][];
					loadChunks(chunkSizes[chunkIdx], reader, cellBytes);
					break;
				case 1:
					loadImages(chunkSizes[chunkIdx], reader, buffer, cellBytes);
					break;
				case 2:
					break;
				case 3:
					loadArchive(chunkSizes[3], reader);
					break;
				}
			}
			reader.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		started = true;
	}

	/**
	 * Reads one record per size into its own exactly sized array; readFully throws if the stream
	 * ends early.
	 */
	private void loadChunks(short[] chunkSizes, DataInputStream reader, byte[][] chunks)
		throws IOException
	{
		for (short chunkIdx = 0; chunkIdx < chunkSizes.length; chunkIdx++) {
			chunks[chunkIdx] = new byte[chunkSizes[chunkIdx]];
			reader.readFully(chunks[chunkIdx]);
		}
	}

	/**
	 * Decodes the tile images for 15 kinds. Kinds 1 to 5 are not read from the pack; each is a
	 * recolouring of kind 0, made by splicing a colour record into the image bytes. Records are
	 * read in order, with startByte indexing the next size, so the sequence of reads and skips
	 * must match how the pack was written.
	 */
	private void loadImages(short[] chunkSizes, DataInputStream reader, byte[] buffer, byte[][] chunks)
		throws IOException
	{
		int startByte = 0;
		cellImages = new Image[15][];
		for (byte kind = 0; kind < 15; kind++) {
			int j = 0;
			int reps;
			// Frame counts: 14 for special kinds, 12 for kinds 6 and 14, and 6 for the rest.
			if (Tile.isSpecial(kind)) {
				reps = 14;
			} else if (kind == 6) {
				reps = 12;
			} else if (kind == 14) {
				reps = 12;
			} else {
				reps = 6;
			}
			cellImages[kind] = new Image[reps];
			// Frame arrays for the five recoloured kinds are made here because the kind loop skips
			// them.
			if (kind == 0) {
				for (j = 1; j < 6; j++) {
					cellImages[kind + j] = new Image[reps];
				}
			}
			for (j = 0; j < reps; j++) {
				// Frame 0 exists only for locked kinds; for the rest it stays null and nothing is
				// read.
				if (j == 0 && !Tile.isLocked(kind)) {
					continue;
				}
				// Frames 1 to 3 of kinds that are neither special nor plain share kind 0's images
				// and read no record.
				if (!Tile.isSpecial(kind) && !Tile.isPlain(kind) && j >= 1 && j < 4) {
					cellImages[kind][j] = cellImages[0][j];
				} else if (kind == 6 && j >= reps - 2) {
					int i1 = (j - 4) / 2;
					int i2 = 1 + (i1 - 3);
					int i3 = 2 * (2 * i2 + (j - 4) % 2);
					cellImages[kind][j] = cellImages[kind][j - i3];
				} else if (kind == 14 && j >= reps - 2) {
					int i1 = (j - 4) / 2;
					int i2 = 1 + (i1 - 3);
					int i3 = 2 * (2 * i2 + (j - 4) % 2);
					cellImages[kind][j] = cellImages[kind][j - i3];
				} else {
					// Each image is decoded from the buffer before the recolour loop below
					// overwrites the buffer's palette bytes.
					int chunkLen = chunkSizes[startByte++];
					reader.readFully(buffer, 0, chunkLen);
					cellImages[kind][j] = Image.createImage(buffer, 0, chunkLen);
					if (kind == 0) {
						// the other colours reuse the image with a replaced palette at offset 41
						for (int recolour = 0; recolour < 6 - 1; recolour++) {
							// Frames 1 to 3 of the recoloured kinds reuse kind 0's image rather
							// than a recoloured copy.
							if (j >= 1 && j < 4) {
								cellImages[kind + 1 + recolour][j] = cellImages[kind][j];
								continue;
							}
							System.arraycopy(chunks[recolour], 0, buffer, 41, chunks[recolour].length);
							cellImages[kind + 1 + recolour][j] = Image.createImage(buffer, 0, chunkLen);
						}
					}
				}
			}
			// Jumping to 5 makes the loop continue at kind 6, past the recoloured kinds.
			if (kind == 0) {
				kind = 5;
			}
		}
		System.gc();
	}

	/**
	 * With multimode every mode's power images are loaded; otherwise only the current mode's.
	 * Index 3 of infectImages reuses index 1, so the four infection frames play 0, 1, 2, 1.
	 */
	private void loadSprites(boolean multimode)
	{
		background = AppMidlet.loadImage(4);
		bottomBar = AppMidlet.loadImage(16);
		sideBar = AppMidlet.loadImage(19);
		warningImage = AppMidlet.loadImage(20);
		dangerImage = AppMidlet.loadImage(21);
		penaltyImage = AppMidlet.loadImage(23);
		pausedImage = AppMidlet.loadImage(22);
		timerBar = AppMidlet.loadImage(17);
		quitImage = AppMidlet.loadImage(18);
		for (int j = 0; j < 4; j++) {
			if (j < 3) {
				infectImages[j] = AppMidlet.loadImage(44 + j);
			} else {
				infectImages[j] = infectImages[4 - j];
			}
		}
		for (int j = 0; j < 5; j++) {
			introImages[j] = AppMidlet.loadImage(39 + j);
		}
		if (multimode || mode == 2) {
			sweepImage = AppMidlet.loadImage(38);
		}
		for (int j = 0; j < 3; j++) {
			if (!multimode) {
				if (mode != j) {
					continue;
				}
			}
			cursorImages[j] = AppMidlet.loadImage(12 + j);
		}
		if (multimode || mode == 0) {
			for (int j = 0; j < 3; j++) {
				hintImages[j] = AppMidlet.loadImage(24 + j);
			}
		}
		if (multimode || mode == 1) {
			for (int j = 0; j < 8; j++) {
				explosionImages[j] = AppMidlet.loadImage(27 + j);
			}
		}
		for (int j = 0; j < 3; j++) {
			if (!(multimode || mode == j)) {
				continue;
			}
			if (j != 1 && j != 2) {
				continue;
			}
			// Only modes 1 and 2 get a flash image: j = 1 loads image 36 and j = 2 loads 37, so
			// flashImages[0] stays null and renderBoard draws this image only in those modes.
			flashImages[j] = AppMidlet.loadImage(36 + (j - 1));
		}
	}

	/**
	 * Drops every board sprite reference; because bottomBar becomes null, the next startMode
	 * reloads them through loadSprites.
	 */
	public final void releaseSprites()
	{
		background = null;
		bottomBar = null;
		sideBar = null;
		warningImage = null;
		dangerImage = null;
		penaltyImage = null;
		pausedImage = null;
		timerBar = null;
		quitImage = null;
		for (int j = 0; j < 4; j++) infectImages[j] = null;
		for (int j = 0; j < 5; j++) introImages[j] = null;
		sweepImage = null;
		for (int j = 0; j < 3; j++) cursorImages[j] = null;
		for (int j = 0; j < 3; j++) hintImages[j] = null;
		for (int j = 0; j < 8; j++) explosionImages[j] = null;
		for (int j = 0; j < 3; j++) flashImages[j] = null;
	}

	/**
	 * Splits the last chunk into tables by fixed record index: 0 to 13 stage curves, 14 to 19
	 * endless curves, 20 to 29 single tables. The chunk needs at least 30 records, and speedBytes
	 * replaces the array made in the constructor.
	 */
	private void loadArchive(short[] chunkSizes, DataInputStream reader)
		throws IOException
	{
		byte[][] chunks = new byte[chunkSizes.length][];
		loadChunks(chunkSizes, reader, chunks);
		stageBytes = new byte[14][];
		for (int j = 0; j < 14; j++) {
			stageBytes[j] = chunks[j];
		}
		frameBytes = new byte[6][];
		for (int j = 0; j < 6; j++) {
			frameBytes[j] = chunks[j + 14];
		}
		speedBytes = chunks[20];
		levelBytes = chunks[21];
		spawnBytes = chunks[22];
		scoreBytes = chunks[23];
		dropBytes = chunks[24];
		timingBytes = new byte[3][];
		for (int j = 0; j < 3; j++) {
			timingBytes[j] = chunks[j + 25];
		}
		bonusBytes = chunks[28];
		chainBytes = chunks[29];
	}

	/**
	 * Shows the loading screen, flushing the repaint so it appears before the work starts, then
	 * sets up the round. The stored counter at (2, 0, 3) goes up by one per start, and checkStatus
	 * clears it when a level is completed. The lock time is 15 s times the timing byte: a byte of
	 * 2 gives lockTotal 30000, and a bonus of 25 leaves lockTimer at 22500.
	 */
	public final void startMode(byte mode, short startLevel,
			byte difficulty, int score, int bonus)
	{
		GameCanvas.showingLoading = true;
		host.repaint();
		host.flushRepaint();
		host.releaseImages();
		this.mode = mode;
		this.difficulty = difficulty;
		totalScore = score;
		Storage.writeInt(2, 0, 3,
				Storage.readInt(2, 0, 3) + 1);
		lockTotal = 1000 * (15 * timingBytes[this.mode][
						Math.min(this.difficulty, 8)]);
		lockTimer = (100 - bonus) * lockTotal / 100;
		if (bottomBar == null) {
			loadSprites(false);
		}
		beginRound(startLevel);
		GameCanvas.showingLoading = false;
	}

	/**
	 * Returns every tile still in use to the pool and clears all counters. A tile listed in
	 * rowCells with state 0 has landed and is also in cellGrid, so it is skipped here; otherwise
	 * it would be pushed onto the pool twice.
	 */
	private void resetCells()
	{
		for (int column = 0; column < 10; column++) {
			Tile cell;
			columnFlash[column] = 0;
			if ((cell = activeCells[column]) != null) {
				cellPool[poolSize] = cell;
				poolSize++;
				cell.release();
			}
			activeCells[column] = null;
			Tile[] cellColumn = cellGrid[column];
			for (int i1 = 0; i1 < 17; i1++) {
				if ((cell = cellColumn[i1]) != null) {
					cellPool[poolSize] = cell;
					poolSize++;
					cell.release();
				}
				cellColumn[i1] = null;
			}
			gridTop[column] = 0;
			gridHead[column] = 0;
			gridCount[column] = 0;
			Tile[] rowColumn = rowCells[column];
			for (int i1 = 0; i1 < 17; i1++) {
				if ((cell = rowColumn[i1]) != null && cell.state != 0) {
					cellPool[poolSize] = cell;
					poolSize++;
					cell.release();
				}
				rowColumn[i1] = null;
			}
			rowTop[column] = 0;
			rowHead[column] = 0;
			rowCount[column] = 0;
		}
		Tile cell;
		for (int i = 0; i < 6; i++) {
			if ((cell = pendingCells[i]) != null) {
				cellPool[poolSize] = cell;
				poolSize++;
				cell.release();
			}
			pendingCells[i] = null;
		}
		pendingCount = 0;
		for (int i = 0; i < 6; i++) {
			if ((cell = landingCells[i]) != null) {
				cellPool[poolSize] = cell;
				poolSize++;
				cell.release();
			}
			landingCells[i] = null;
		}
		landingCount = 0;
	}

	/**
	 * Resets all per-round state, then builds the board for the kind of round the level selects.
	 * GameCanvas.needsPaint makes the next paint redraw everything.
	 */
	public final void beginRound(short startLevel)
	{
		level = startLevel;
		resetCells();
		introTimer = -1;
		remaining = 0;
		cursorColumn = 5;
		elapsedMillis = 0;
		garbageCounter = 0;
		busy = false;
		chained = false;
		settling = false;
		bestChain = 0;
		survivalTime = 0;
		comboTimer = -1;
		timerRunning = false;
		shakeTimer = 0;
		scrollOffset = 0;
		scrollTimer = 1000;
		for (int i = 0; i < columnCooldown.length; i++) {
			columnCooldown[i] = 0;
		}
		bannerPhase = 4000;
		chainTimer = 0;
		chainBanner = 0;
		pendingScore = 0;
		chainCount = 0;
		lastChain = 0;
		chainStarted = false;
		scoreDelta = 0;
		pauseTimer = 0;
		pushProgress = 0;
		menuOffset = -1;
		warnFlag = false;
		clearNotices();
		if (level < 0) {
			loadFixedLevel();
		} else if (level >= 0) {
			showIntro();
			if (level > 0) {
				configureLevel(level);
			} else {
				loadEndless();
			}
		}
		GameCanvas.needsPaint = true;
	}

	private void clearNotices()
	{
		for (int i = 0; i < 5; i++) {
			timerSlots[i] = 0;
		}
	}

	/**
	 * Loads fixed puzzle -(level + 1) from /0.dat, which stores 33 puzzles of 14 rows by 10 tiles;
	 * index 33 wraps to puzzle 0. A byte of -1 marks an empty cell, which includes the end of the
	 * stream. An IOException leaves the tiles placed so far. graceCount is set to the tile count.
	 */
	private void loadFixedLevel()
	{
		dropRequested = false;
		int levelIdx = -(level + 1);
		// The first 5 indices come from dropBytes. After that the value is 20 + 10 steps, capped
		// at 100. Index 7 gives 40, so bonusPoints is 200000.
		bonusPoints = 5000 * (levelIdx < 5 ? dropBytes[levelIdx]
				: Math.min(100, 20 + 10 * (levelIdx - 5)));
		// each stored level is 14 rows of 10 tiles
		int skip = 14 * 10 * (levelIdx % 33);
		InputStream reader = getClass().getResourceAsStream("/0.dat");
		try {
			// skip may pass over fewer bytes than asked, so the bytes before the level are read
			new DataInputStream(reader).readFully(new byte[skip]);
			for (int row = 0; row < 14; row++) {
				for (int column = 0; column < 10; column++) {
					byte kind = (byte) reader.read();
					if (kind != -1) {
						Tile cell = cellPool[poolSize - 1];
						placeCell(kind, cell, column, row);
						remaining++;
						poolSize--;
						cellPool[poolSize] = null;
						// Each tile is inserted below the ones before it. Row 13 ends at gridTop
						// with y = 104.
						gridTop[column] = (byte) ((gridTop[column] + 17 - 1) % 17);
						cellGrid[column][gridTop[column]] = cell;
						gridCount[column]++;
					}
				}
			}
			reader.close();
		} catch (IOException e) {
		}
		graceCount = remaining;
		showMessage(Storage.format(
				55, Integer.toString(bonusPoints)), -1);
	}

	/**
	 * The third argument becomes the tile's column and the fourth, times 8, its pixel y, so row 3
	 * gives y 24. Values 15 and above mark a bonus tile whose kind is the value minus 15.
	 */
	private void placeCell(byte spec, Tile cell, int y, int slot)
	{
		byte kind = 0;
		boolean bonus = false;
		if (spec < 15) {
			kind = spec;
		} else {
			kind = (byte) (spec - 15);
			bonus = true;
		}
		cell.setup(kind, (byte) y, (short) (8 * slot), bonus, false);
	}

	/**
	 * Clears power and warning state for a new round and shows the first tip once, recording that
	 * in stored flag (5, 0, 0).
	 */
	private void showIntro()
	{
		cursorActive = false;
		hintState = 0;
		blastPending = false;
		sweepPending = false;
		clearTimer = 0;
		danger = 0;
		pushing = false;
		chainFlag = false;
		if (Storage.readInt(5, 0, 0) == 0) {
			showMessage(Storage.tipTexts[0], -1);
			Storage.writeInt(5, 0, 0, 1);
		}
	}

	/**
	 * Sets up a staged level, clamping the level to 64. Colours go from 4 to 5 at level 17 and to
	 * 6 at level 33. speedLevel is 1 + level / 8 rounded down, capped at 6, so level 16 gives 3.
	 * Parameters come from curves in stageBytes scaled into ms or counts, then four rows are
	 * pushed so the stack starts four deep.
	 */
	private void configureLevel(int levelIdx)
	{
		if (levelIdx > 64) {
			levelIdx = 64;
		}
		maxChain = 0;
		comboLevel = 0;
		comboFlag = false;
		pieceKinds = 4;
		if (levelIdx >= 17) {
			pieceKinds++;
		}
		if (levelIdx >= 33) {
			pieceKinds++;
		}
		speedLevel = (byte) (1 + 125 * levelIdx / 1000);
		if (speedLevel > 6) {
			speedLevel = 6;
		}
		for (int i = 0; i < 8; i++) {
			byte[] bytes = stageBytes[i + 6];
			int byteIdx = 0;
			// Each of stageBytes[6..13] holds three curves one after another. A curve ends with
			// the triple whose level byte is 64, so skipping to that triple and past it reaches
			// the next curve.
			for (int column = 0; column < 3; column++) {
				columnWeights[i][column] = interpolateByte(bytes, byteIdx, levelIdx, 1);
				if (column < 2) {
					while (bytes[byteIdx] != 64) {
						byteIdx += 3;
					}
					byteIdx += 3;
				}
			}
		}
		redWeight = interpolateByte(stageBytes[3], 0, levelIdx, 1);
		greenWeight = interpolateByte(stageBytes[4], 0, levelIdx, 1);
		graceCount = (short) (25 * interpolateByte(stageBytes[5], 0, levelIdx, 1));
		pieceWeight = interpolateByte(stageBytes[1], 0, levelIdx, 1);
		shiftCount = (short) (1200 * interpolateByte(stageBytes[2], 0, levelIdx, 1));
		stepScore = (short) (1000 * interpolateByte(stageBytes[0], 0, levelIdx, 1));
		// Levels 2 to 11 force a tile kind from speedBytes into column 5 of the first row. After
		// the four pushes below it is the lowest tile of column 5, the tile paintMessage shows
		// next to the tip title.
		dropCells(false, levelIdx >= 2 && levelIdx < 12 ? speedBytes[
				levelIdx - 2] : (byte) -1);
		for (int dropIdx = 0; dropIdx < 4; dropIdx++) {
			addRow(false);
		}
		if (levelIdx >= 2 && levelIdx < 12) {
			// Tip text index equals the level; the tip title index is level - 2.
			int introIdx = (levelIdx - 2) + 2;
			if (Storage.readInt(5, introIdx, 0) == 0) {
				showMessage(Storage.tipTexts[introIdx],
						levelIdx - 2);
				Storage.writeInt(5, introIdx, 0, 1);
			}
		}
		// The goal notice stays until the first drop clears slot 0.
		timerSlots[0] = -1;
		slotText[0] = Storage.format(
				50, Integer.toString(graceCount));
	}

	/**
	 * Sets up endless play with 4 colours, minute 0 settings and a colour cooldown every 300
	 * removals. Only modifier column 0 of the spawn weights is filled. The first row pushed has no
	 * specials; later rows may have them. The goal notice shows the best stored time over the
	 * three modes, in seconds.
	 */
	private void loadEndless()
	{
		demoFlag = false;
		pieceKinds = 4;
		speedLevel = 1;
		graceCount = 300;
		setSpeed(0);
		for (int i = 0; i < 8; i++) {
			columnWeights[i][0] = frameBytes[5][i];
		}
		dropCells(false, (byte) -1);
		for (int i = 0; i < 4; i++) {
			addRow(i >= 1);
		}
		int bestTime = 0;
		for (int j = 0; j < 3; j++) {
			int time;
			if ((time = Storage.readInt(1, j, 2) / 1000) > bestTime) {
				bestTime = time;
			}
		}
		timerSlots[0] = -1;
		slotText[0] = bestTime > 0
				? Storage.format(52,
						AppMidlet.formatTime(bestTime))
				: Storage.strings[51];
	}

	/**
	 * Wraps the text to 108 pixels and starts the opening animation. menuCount is 1 plus the
	 * overflow height divided by the line spacing, rounded up: 100 pixels of text in an 80 pixel
	 * box with spacing 12 gives 1 + 31 / 12 = 3. A title takes its line height (at least 8) from
	 * the box.
	 */
	private void showMessage(String message, int lineIndex)
	{
		titleIndex = (byte) lineIndex;
		menuOffset = 360;
		menuLines = AppMidlet.wrapText(GameCanvas.regularFont,
				message, 108, 0);
		short totalHeight = (short) (menuLines.length * GameCanvas.lineHeight);
		if (lineIndex != -1) {
			menuCount = (short) (totalHeight > Layout.textHeight - Math.max(GameCanvas.lineHeight, 8)
					? 1
							+ (totalHeight - (Layout.textHeight - Math.max(GameCanvas.lineHeight, 8))
									+ (GameCanvas.lineSpacing - 1))
									/ GameCanvas.lineSpacing
					: 1);
		} else {
			menuCount = (short) (totalHeight > Layout.textHeight
					? 1 + (totalHeight - Layout.textHeight + (GameCanvas.lineSpacing - 1)) / GameCanvas.lineSpacing : 1);
		}
		System.out.println(menuLines[0] + ": " + menuCount + " " + totalHeight + " " + Layout.textHeight);
		menuSelection = 0;
	}

	/**
	 * Fills the waiting row with ten new tiles from the pool at y -8. In staged levels the
	 * modifier rises from 0 to 2 as garbageCounter passes a third and two thirds of graceCount:
	 * with graceCount 300 and 150 removals it is 1. One tile may be forced: an explicit kind at
	 * column 5, kind 7 after a chain of 2 or more, or, from level 3, kind 6 once per modifier step
	 * or after a chain of 4 or more.
	 */
	public final void dropCells(boolean fromTop, byte forcedType)
	{
		int modifier = 0;
		if (level > 0 && garbageCounter > graceCount / 3) {
			modifier++;
			if (garbageCounter > 2 * graceCount / 3) {
				modifier++;
			}
		}
		byte forcedKind2 = -1;
		int forcedSlot = -1;
		if (forcedType != -1) {
			forcedKind2 = forcedType;
			forcedSlot = 5;
		} else if (chainFlag && (level == 0 || level >= 2)) {
			forcedKind2 = 7;
			chainFlag = false;
		} else if (level >= 3) {
			if (modifier > comboLevel) {
				forcedKind2 = 6;
				comboLevel++;
			} else if (comboFlag) {
				forcedKind2 = 6;
				comboFlag = false;
			}
		}
		if (forcedKind2 != -1 && forcedSlot == -1) {
			forcedSlot = AppMidlet.randomInt(10);
		}
		for (int column = 0; column < 10; column++) {
			byte kind = -1;
			if (forcedSlot == column) {
				kind = forcedKind2;
			} else if (fromTop) {
				// The first special group's chance grows across the row: (6 + column) / 15 of
				// redWeight, so redWeight 30 gives 12 at column 0 and 30 at column 9. The second
				// group's chance is added on top.
				int chance = AppMidlet.randomInt(101);
				int redTop = (6 + column) * redWeight / 15;
				if (chance < redTop + ((6 + column) * greenWeight / 15)) {
					byte category = -1;
					if (chance < redTop) {
						int tier = AppMidlet.randomInt(101);
						int cumulative = 0;
						for (int c = 0; c < 4; c++) {
							cumulative += columnWeights[c][modifier];
							if (tier < cumulative) {
								category = (byte) (8 + c);
								break;
							}
						}
						// Category 15 means a bonus tile; it has its own weight in row 7, after
						// the four in the first group.
						if (category == -1) {
							if (tier < cumulative + columnWeights[7][modifier]) {
								category = 15;
							}
						}
					} else {
						int tier = AppMidlet.randomInt(101);
						int cumulative = 0;
						for (int c = 0; c < 3; c++) {
							cumulative += columnWeights[c + 4][modifier];
							if (tier < cumulative) {
								category = (byte) (c + 12);
								break;
							}
						}
					}
					if (category != -1 && canPlace(category, column)) {
						kind = category;
					}
				}
			}
			boolean bonus = false;
			if (kind == 15) {
				bonus = true;
				kind = (byte) AppMidlet.randomInt(pieceKinds);
			} else if (kind == -1) {
				bonus = false;
				kind = (byte) AppMidlet.randomInt(pieceKinds);
				// A plain colour that would complete a run of four is replaced by a random
				// different colour. If that also fails, the next colour is taken, skipping the
				// first choice, and is used without another check.
				if (!canPlaceWithin(kind, column, 4)) {
					byte tried = kind;
					kind = (byte) ((kind + 1
							+ AppMidlet.randomInt(pieceKinds - 1)) % pieceKinds);
					if (!canPlaceWithin(kind, column, 4) && (kind = (byte) ((kind + 1) % pieceKinds)) == tried) {
						kind = (byte) ((kind + 1) % pieceKinds);
					}
				}
			}
			poolSize--;
			Tile cell = cellPool[poolSize];
			cell.setup(kind, (byte) column, (short) (-8), bonus, true);
			activeCells[column] = cell;
		}
	}

	/**
	 * Limits where special categories appear. A locked category next to a locked or bonus tile,
	 * either the topmost tile of the same column or the tile already made to its left, is refused
	 * 24 times in 25. The category is also refused near a matching tile earlier in this row or
	 * near the top of any stack. Categories 12 and 13 use spacing 2, the rest 10.
	 */
	private boolean canPlace(byte category, int column)
	{
		if (Tile.isLocked(category)) {
			Tile tile;
			if (gridCount[column] > 0) {
				tile = cellGrid[column][(gridHead[column] - 1
						+ 17) % 17];
				if (Tile.isLocked(tile.kind) || tile.bonus) {
					if (AppMidlet.randomInt(25) != 0) {
						return false;
					}
				}
			}
			if (column != 0) {
				tile = activeCells[column - 1];
				if (Tile.isLocked(tile.kind) || tile.bonus) {
					if (AppMidlet.randomInt(25) != 0) {
						return false;
					}
				}
			}
		}
		int spacing = 10;
		if (category == 12 || category == 13) {
			spacing = 2;
		}
		int column2;
		Tile tile;
		for (column2 = 0; column2 < column; column2++) {
			tile = activeCells[column2];
			if (tile.kind == category || (category == 15 && tile.bonus)) {
				int distance = column2 > tile.column
						? column2 - tile.column : tile.column - column2;
				if (distance < spacing) {
					return false;
				}
			}
		}

		// forbiddenColumn keeps the first spacing as a depth from the top of each stack; for
		// category 14 only that depth test can refuse.
		int forbiddenColumn = spacing;
		if (category == 14) {
			spacing = 0;
		}
		for (column2 = 0; column2 < 10; column2++) {
			Tile[] columnData = cellGrid[column2];
			int cellCount = gridCount[column2];
			for (int i = 0; i < cellCount; i++) {
				tile = columnData[(gridHead[column2] - (i + 1) + 17) % 17];
				if (tile.kind == category || (category == 15 && tile.bonus)) {
					if (i < forbiddenColumn || (column2 > tile.column ? column2 - tile.column
							: tile.column - column2) < spacing) {
						return false;
					}
				}
			}
		}

		return true;
	}

	/**
	 * Tells whether a plain colour at this column would form a run of offset tiles with the stack
	 * below and the row to its left. chainLength links the matching tiles through next and marks
	 * them; the loop clears both so no links are left behind. With offset 4, a vertical run of 3
	 * refuses. A run of 2 refuses when the left neighbour matches. A run of 1 refuses when both
	 * left neighbours match. A run of 0 checks the left column with offset 3.
	 */
	private boolean canPlaceWithin(byte category, int column, int offset)
	{
		int checkDistance = 0;
		Tile tile;
		if (gridCount[column] > 0) {
			tile = cellGrid[column][(gridHead[column] - 1
					+ 17) % 17];
			if (category == tile.kind) {
				checkDistance = tile.chainLength(-1);
				Tile nextTile = tile;
				for (int step = 0; step < checkDistance; step++) {
					nextTile.marked = false;
					tile = nextTile.next;
					nextTile.next = null;
					nextTile = tile;
				}
			}
		}
		if (checkDistance >= offset - 1) {
			return false;
		}
		if (column != 0) {
			if (category == activeCells[column - 1].kind) {
				if (checkDistance == offset - 2) {
					return column == 0 || category != activeCells[column - 1].kind;
				}
				if (checkDistance == offset - 3) {
					return column == 0 || category != activeCells[column - 1].kind || column == 1
							|| category != activeCells[column - 2].kind;
				}
				return offset == 3 || canPlaceWithin(category, column - 1, offset - 1);
			}
		}
		return true;
	}

	// linear interpolation over (level, start value, end value) triples
	private byte interpolateByte(byte[] bytes, int startIdx, int level, int startVal)
	{
		int previous = startVal - 1;
		while (bytes[startIdx] < level) {
			previous = bytes[startIdx];
			startIdx += 3;
		}
		int from = previous + 1;
		if (bytes[startIdx] != from) {
			return (byte) (bytes[startIdx + 1] + (level - from) * (bytes[startIdx + 2] - bytes[startIdx + 1])
					/ (bytes[startIdx] - from));
		}
		return bytes[startIdx + 1];
	}

	/**
	 * Maps keys to actions. The return value is -1 only when a move is refused because tiles are
	 * still moving or a row is sliding in; it is 3 otherwise. Back closes an open message or asks
	 * to quit. While a message is open or the game-over animation runs, other keys are ignored,
	 * except that a fully open message can be scrolled and closed.
	 */
	public final byte handleCommand(int keyCode, Command command)
	{
		if (command == GameCanvas.cmdBack) {
			if (menuOffset != -1) {
				menuOffset = -1;
				lastTick = System.currentTimeMillis();
				pulseTimer = 2200;
				GameCanvas.needsPaint = true;
			} else {
				quitFlag = true;
			}
		} else if (menuOffset >= 0) {
			if (menuOffset == 0) {
				switch (keyCode) {
				case Canvas.UP:
				case Canvas.KEY_NUM2:
					if (menuSelection != 0 && menuCount != 1) {
						menuSelection--;
						dirtyMenu = true;
					}
					break;
				case Canvas.DOWN:
				case Canvas.KEY_NUM8:
					if (menuSelection != menuCount - 1 && menuCount != 1) {
						menuSelection++;
						dirtyMenu = true;
					}
					break;
				case Canvas.FIRE:
					menuOffset = -1;
					lastTick = System.currentTimeMillis();
					GameCanvas.needsPaint = true;
					break;
				}
			}
			return 3;
		} else if (introTimer != -1) {
			return 3;
		} else {
			switch (keyCode) {
			case Canvas.UP:
			case Canvas.KEY_NUM2:
				if (busy || pushing || !stackDown()) {
					return -1;
				}
				break;
			case Canvas.LEFT:
			case Canvas.KEY_NUM4:
				if (busy || pushing || !moveCursor(-1)) {
					return -1;
				}
				break;
			case Canvas.RIGHT:
			case Canvas.KEY_NUM6:
				if (busy || pushing || !moveCursor(1)) {
					return -1;
				}
				break;
			case Canvas.DOWN:
			case Canvas.FIRE:
			case Canvas.KEY_NUM5:
			case Canvas.KEY_NUM8:
				if (busy || pushing || !dropCurrent()) {
					return -1;
				}
				break;
			case Canvas.KEY_STAR:
				// The star key starts the power when it is ready and no effect is running: mode 0
				// runs a hint beam for a time taken from bonusBytes, mode 1 a 4.3 s blast and mode
				// 2 a 3.8 s sweep. It also takes 200 ms of danger back. In a fixed puzzle it ends
				// the puzzle instead.
				if (level >= 0) {
					if (lockTimer == 0 && clearTimer == 0) {
						if (Storage.readInt(1, mode, 3) == 0) {
							showMessage(GameCanvas.replaceFirst(
									Storage.powerTips[mode],
									"%U",
									Storage.powerWords[mode]), -1);
							Storage.writeInt(1, mode, 3, 1);
						}
						if (danger > 200) {
							danger -= 200;
						}
						AppMidlet.playSound(26);
						switch (mode) {
						case 0:
							clearTotal = (short) (1000 * bonusBytes[Math.min(difficulty, 8)]);
							cursorActive = false;
							timerSlots[1] = -1;
							GameCanvas.needsPaint = true;
							break;
						case 1:
							blastPending = true;
							clearTotal = 4300;
							break;
						case 2:
							sweepPending = true;
							clearTotal = 3800;
							break;
						}
						penaltyTimer = 0;
						timerRunning = true;
						demoFlag = true;
						clearTimer = clearTotal;
						dirtyTimer = true;
						dirtyBanner = true;
					}
				} else {
					dropRequested = true;
				}
				break;
			}
			// Test keys available only in cheat mode: finish the level, fill the power bar, add
			// removals, set a high score or time, and fill danger.
			if (AppMidlet.cheatMode) {
				switch (keyCode) {
				case Canvas.KEY_NUM0:
					if (level > 0) {
						showHint = true;
					} else if (level < 0) {
						dropRequested = true;
					}
					break;
				case Canvas.KEY_NUM1:
					timerRunning = true;
					if (level >= 0) {
						lockTimer = 2000;
						dirtyTimer = true;
					}
					break;
				case Canvas.KEY_NUM3:
					sendGarbage = true;
					break;
				case Canvas.KEY_NUM7:
					if (level > 0) {
						totalScore = 2000000;
					} else if (level == 0) {
						survivalTime = 2400000;
					}
					break;
				case Canvas.KEY_NUM9:
					timerRunning = true;
					bonusTrigger = true;
					break;
				}
			}
		}
		return 3;
	}

	/**
	 * Starts or stops the full-column warning when the state changes. A column warns at 14 tiles,
	 * except the cursor column, which warns sooner by the tiles in hand: holding 3 with none
	 * moving gives 17 - 5 = 12. The sound plays only when the warning starts.
	 */
	public final void updateWarning()
	{
		boolean endCount = comboTimer != -1;
		boolean offScreen = false;
		int count;
		for (int column = 0; column < 10; column++) {
			count = column != cursorColumn ? 14 : 17 - (landingCount + pendingCount + 2);
			if (gridCount[column] >= count) {
				offScreen = true;
				break;
			}
		}
		if (endCount ^ offScreen) {
			if (!endCount) {
				AppMidlet.playSound(22);
			}
			comboTimer = offScreen ? (short) 1000 : (short) -1;
			dirtyBanner = true;
		}
	}

	/**
	 * Moves the cursor one column with wraparound, from 9 to 0. The move is made only if the
	 * target column's lowest stacked and returning tiles stay above the held tiles: holding 2
	 * gives a limit of 106, so a tile with y 98 fits. It returns true even when the move is
	 * refused.
	 */
	public final boolean moveCursor(int direction)
	{
		byte column = (byte) ((cursorColumn + direction + 10) % 10);
		int limit = 122 - landingCount * 8;
		if ((gridCount[column] == 0
				|| cellGrid[column][gridTop[column]].y + 8 <= limit)
				&& (rowCount[column] == 0 || rowCells[column][rowTop[column]].y + 8 <= limit)) {
			if (level >= 0) {
				updateWarning();
			}
			dirtyLeft = cursorColumn == 0;
			dirtyRight = cursorColumn == 10 - 1;
			if (shakeTimer > 0) {
				dirtyBottom = true;
			}
			dirtyTiles[cursorColumn] = true;
			cursorColumn = column;
			dirtyTiles[cursorColumn] = true;
			for (int j = 0; j < landingCount; j++) {
				landingCells[j].column = cursorColumn;
			}
			if (level >= 0) {
				updateWarning();
			}
		}
		return true;
	}

	/**
	 * Pulls matching tiles from the cursor column toward the cursor. Returning tiles are taken
	 * first; the stack is used only if none were returning. While the mode 0 power runs, a drop
	 * instead asks for a hint shot when the column has tiles and no shot is pending. Modes 1 and 2
	 * ignore drops while their effect runs.
	 */
	public final boolean dropCurrent()
	{
		if (level >= 0 && clearTimer != 0 && mode != 0) {
			return true;
		}
		timerRunning = true;
		if (timerSlots[0] != 0) {
			timerSlots[0] = 0;
			GameCanvas.needsPaint = true;
		}
		cursorActive = true;
		if (mode == 0 && clearTimer > 0) {
			if (gridCount[cursorColumn] > 0 && hintState == 0
					&& !settling) {
				hintState = 1;
				if (timerSlots[1] != 0) {
					timerSlots[1] = 0;
					GameCanvas.needsPaint = true;
				}
			}
			return true;
		}
		byte count = rowCount[cursorColumn];
		collectCells(rowCells[cursorColumn],
				rowTop, rowCount, (byte) 0);
		if (count == 0) {
			collectCells(cellGrid[cursorColumn],
					gridTop, gridCount, (byte) 1);
		}
		if (pendingCount > 0) {
			AppMidlet.playSound(2);
			busy = true;
			dirtyTiles[cursorColumn] = true;
		} else {
			AppMidlet.playSound(1);
		}
		return true;
	}

	/**
	 * Takes tiles from the start end of a column buffer while they can join what is held: it stops
	 * at a locked previous tile, an empty kind, a kind that cannot stack, or a tile whose state
	 * equals the given stop state. At most 6 minus the held count are taken. Each tile is moved to
	 * pendingCells and set moving with sink.
	 */
	private void collectCells(Tile[] column, byte[] start, byte[] count, byte state)
	{
		byte kind = landingCount == 0 ? (byte) -1 : landingCells[0].kind;
		int i = Math.min(count[cursorColumn], 6 - landingCount);
		for (int j = 0; j < i; j++) {
			byte kind2;
			Tile cell = column[start[cursorColumn]];
			kind2 = cell.kind;
			if (Tile.isLocked(kind) || Tile.isEmpty(kind2)
					|| kind != -1 && !Tile.canStack(kind2, kind)) {
				break;
			}
			if (cell.state == state) {
				break;
			}
			kind = cell.kind;
			column[start[cursorColumn]] = null;
			start[cursorColumn] = (byte) ((start[cursorColumn] + 1) % column.length);
			count[cursorColumn]--;
			pendingCells[pendingCount] = cell;
			pendingCount++;
			cell.sink();
		}
	}

	/**
	 * Hint shot: explodes the lowest tile of the cursor column and its neighbours in directions 0
	 * and 3. From difficulty 1 it also hits the direction 0 neighbour of the tile behind it. From
	 * 4 it hits that tile too, and from 8 its direction 3 neighbour. hintState 1 is set only when
	 * the column has tiles.
	 */
	private void triggerBomb()
	{
		AppMidlet.playSound(24);
		Tile target = cellGrid[cursorColumn][gridTop[cursorColumn]];
		target.explode();
		settling = true;
		Tile neighbor;
		if ((neighbor = target.neighbor(0)) != null) {
			neighbor.explode();
		}
		if ((neighbor = target.neighbor(3)) != null) {
			neighbor.explode();
		}
		if (difficulty >= 1 && gridCount[cursorColumn] > 1) {
			Tile adjacent = target.neighbor(1);
			if ((neighbor = adjacent.neighbor(0)) != null) {
				neighbor.explode();
			}
			if (difficulty >= 4) {
				adjacent.explode();
				if (difficulty >= 8 && (neighbor = adjacent.neighbor(3)) != null) {
					neighbor.explode();
				}
			}
		}
	}

	/**
	 * Ends the mode 1 blast by exploding every tile markRemovable marked.
	 */
	private void flashCells()
	{
		for (int column = 0; column < 10; column++) {
			Tile[] columnData = cellGrid[column];
			for (int j = 0; j < gridCount[column]; j++) {
				Tile cell = columnData[(gridTop[column] + j) % 17];
				if (cell.marked) {
					cell.marked = false;
					cell.explode();
					settling = true;
				}
			}
		}
	}

	/**
	 * Ends the mode 2 sweep. At difficulty 1 a marked kind 13 becomes kind 12 instead of
	 * exploding. From difficulty 6 the neighbours of each exploded tile also get setLevel(-1). The
	 * 10 s pause that follows stops danger from growing.
	 */
	private void clearFlashing()
	{
		for (int column = 0; column < 10; column++) {
			Tile[] columnData = cellGrid[column];
			for (int j = 0; j < gridCount[column]; j++) {
				Tile cell = columnData[(gridTop[column] + j) % 17];
				if (cell.marked) {
					cell.marked = false;
					if (difficulty == 1 && cell.kind == 13) {
						cell.kind = 12;
						cell.dirtyDraw = true;
					} else {
						cell.explode();
						settling = true;
						if (difficulty >= 6) {
							for (int k = 0; k < 4; k++) {
								Tile neighbor = cell.neighbor(k);
								if (neighbor != null) {
									neighbor.setLevel((byte) -1);
								}
							}
						}
					}
				}
			}
		}
		startPause();
	}

	public final void startPause()
	{
		AppMidlet.playSound(29);
		pauseTimer = 10000;
		dirtyBanner = true;
	}

	/**
	 * Sends the held tiles back to the cursor column's return buffer. They are inserted in reverse
	 * order, so landingCells[0] ends up at rowTop. drop(false) starts each return. Refused like
	 * dropCurrent while a mode 1 or 2 effect runs.
	 */
	public final boolean stackDown()
	{
		if (level >= 0 && clearTimer != 0 && mode != 0) {
			return true;
		}
		for (int j = landingCount - 1; j >= 0; j--) {
			AppMidlet.playSound(3);
			Tile cell = landingCells[j];
			landingCells[j] = null;
			rowTop[cursorColumn] = (byte) ((rowTop[cursorColumn] - 1 + 17) % 17);
			rowCells[cursorColumn][rowTop[cursorColumn]] = cell;
			rowCount[cursorColumn]++;
			cell.drop(false);
		}
		landingCount = 0;
		dirtyTiles[cursorColumn] = true;
		return true;
	}

	/**
	 * Runs one frame with the milliseconds since the last one and returns a status: 3 keeps
	 * playing, 4 quits, 6 or 21 finishes a level (21 when the power grew), 7 ends a fixed puzzle,
	 * and 8, 9 or 10 end the game.
	 */
	public final byte tick()
	{
		byte result;
		long now = System.currentTimeMillis() + 1L;
		result = update((int) (now - lastTick));
		lastTick = now;
		updateDirty();
		return result;
	}

	private byte update(int i)
	{
		byte status = 3;
		// The soft key hint is redrawn only when its slide offset changes by a whole pixel.
		if (pulseTimer > 0) {
			// The soft key slides out over the last 1200 ms, moving up to softKeySlide pixels.
			int before = pulseTimer > 1200 ? 0
					: (1200 - pulseTimer) * softKeySlide / 1200;
			pulseTimer -= i;
			int after = pulseTimer > 1200 ? 0
					: (1200 - pulseTimer) * softKeySlide / 1200;
			if (after != before) {
				dirtyTimer = true;
			}
		}
		if (quitFlag) {
			GameCanvas.optionMenu.selected = 0;
			return 4;
		} else if (menuOffset >= 0) {
			if (menuOffset > 0) {
				dirtyMenu = true;
				if ((menuOffset -= i) < 0) {
					menuOffset = 0;
				}
			}
			return 3;
		} else {
			advanceTimers(i);
			// clear is true when no returning tile is still falling. Chains are checked only then
			// and only with nothing exploding, so a chain sees the board at rest.
			boolean clear = updateRows(i);
			if (chained && clear && !settling) {
				resetRows();
			}
			if (hintState == 1 && clear) {
				triggerBomb();
				hintState = 2;
			}
			// The chain count closes 200 ms after a cascade settles, unless another chain starts
			// first.
			if (clear && !settling && chainStarted) {
				chainTimer = 200;
				chainStarted = false;
			}
			if (clear && !settling && !busy) {
				status = checkStatus();
			}
			if (level >= 0) {
				tickCells(i);
			}

			moveCells(i);
			tickPending(i);
			resolveLanding(i);
			if (pushing) {
				updateProgress(i);
			}
			animateSlots(i);
			animateFlash(i);
			return status;
		}
	}

	/**
	 * Decides how the round goes once the board is at rest. It may push a new row or start the
	 * game-over animation, finish the level, end a fixed puzzle, or, when that animation has
	 * ended, pick the end screen.
	 */
	private byte checkStatus()
	{
		if (level >= 0 && introTimer == -1) {
			if (pushRowOrOverflow()) {
				AppMidlet.playSound(30);
				clearNotices();
				introTimer = 1800;
				for (int pairIdx = 0; pairIdx < 7; pairIdx++) {
					flashX[pairIdx] = 66;
					flashY[pairIdx] = 88;
				}
				warnFlag = true;
				dirtyIntro = true;
			}
		}
		if (AppMidlet.cheatMode) {
			if (showHint) {
				showHint = false;
				garbageCounter = graceCount;
			}
		}
		// A staged level is finished when enough tiles were removed and no power effect runs.
		// Progress is stored as the next level, mode and score, with the start counter reset.
		if (level > 0 && garbageCounter >= graceCount && clearTimer == 0) {
			levelComplete = true;
			host.repaint();
			host.flushRepaint();
			// Blocks this thread for three seconds while the level complete banner is painted.
			try {
				Thread.sleep(3000);
			} catch (Exception e) {
			}
			levelComplete = false;
			Storage.writeInt(2, 0, 0, level + 1);
			Storage.writeInt(2, 0, 1, mode);
			Storage.writeInt(2, 0, 2, totalScore);
			Storage.writeInt(2, 0, 3, 0);
			host.updateStats();
			// Levels 3, 7, 11 and so on lead into a fixed puzzle: level 3 goes to -1 and level 7
			// to -2. This returns before the difficulty and best-score updates.
			if ((level - 3) % 4 == 0) {
				beginRound(
						(short) (-((level - 3) / 4 + 1)));
				return 3;
			}
			boolean powerRaised = false;
			// Every fourth level raises the stored difficulty to level / 4 when that is higher,
			// which selects status 21, and stores the best score.
			if (level % 4 == 0) {
				byte newDifficulty = (byte) (level / 4);
				if (powerRaised = difficulty < newDifficulty) {
					difficulty = newDifficulty;
					Storage.writeInt(1, mode, 0,
							level / 4);
				}
				int bestScore = Storage.readInt(1, mode, 1);
				if (totalScore > bestScore) {
					Storage.writeInt(1, mode, 1,
							totalScore);
				}
			}
			if (powerRaised) {
				return 21;
			}
			return 6;
		} else if (level < 0 && shouldEnd()) {
			return 7;
		} else if (introTimer == 0) {
			warnFlag = false;
			releaseSprites();
			int rank = computeRank();
			if (rank != -1) {
				GameCanvas.minSlot = (byte) rank;
			}
			if (level > 0) {
				Storage.writeInt(2, 0, 0, 0);
				if (rank != -1) {
					GameCanvas.statsState = 8;
					GameCanvas.nameField.clear();
					byte[] buffer;
					if ((buffer = Storage.readBytes(6, 0,
							0))[0] != 0) {
						GameCanvas.nameField
								.add(new String(buffer).trim());
					}
					return 10;
				}
				return 8;
			} else if (rank != -1) {
				GameCanvas.statsState = 9;
				return 10;
			} else {
				return 9;
			}
		}
		return 3;
	}

	/**
	 * Advances every timer by i ms. Apart from the game-over branch it only changes timers and
	 * dirty flags, except that the mode 1 and 2 effects mark and explode tiles and the endless
	 * minute tick changes the speed settings.
	 */
	private void advanceTimers(int i)
	{
		int state;
		// During the game-over animation only its timer runs. Its 11 frames redraw when the frame
		// changes: at 1700 ms the frame is 0 and at 1636 ms it becomes 1.
		if (introTimer > 0) {
			state = introTimer;
			if ((introTimer -= i) <= 0) {
				introTimer = 0;
			} else if ((1800 - state)
					* 11 / 1800 != (1800
							- introTimer)
							* 11 / 1800) {
				dirtyIntro = true;
			}
			return;
		}
		if ((scrollTimer -= i) <= 0) {
			scrollTimer = 1000;
			scrollOffset = (short) ((scrollOffset - 1
					+ 138) % 138);
			dirtyGrid = true;
		}

		if (pauseTimer > 0 && (pauseTimer -= i) <= 0) {
			pauseTimer = 0;
			dirtyBanner = true;
		}

		// In endless play danger grows only after the first chain. While a mode 1 or 2 effect runs
		// it grows only after a drop and only while every column is below 4 tiles.
		if (pauseTimer == 0 && timerRunning) {
			if (level != 0 || demoFlag) {
				if (clearTimer == 0) {
					danger += i;
				} else if (mode != 0) {
					if (cursorActive) {
						byte k = 0;
						for (int column = 0; column < 10; column++) {
							if (k < gridCount[column]) {
								k = gridCount[column];
							}
						}
						if (k < 4) {
							danger += i;
						}
					}
				}

				if (AppMidlet.cheatMode && bonusTrigger) {
					danger = 2 * stepScore;
					bonusTrigger = false;
				}
			}
		}
		// The power bar redraws when the effect's share of 40 pixels changes. When the effect
		// ends, the power lock restarts at its full length for the current mode and difficulty.
		if (level >= 0 && clearTimer != 0) {
			if (mode != 0 || cursorActive) {
				state = clearTimer;
				int clearRatio = 40 * clearTimer
						/ clearTotal;
				if ((clearTimer -= i) <= 0) {
					AppMidlet.playSound(25);
					clearTimer = 0;
					lockTimer = 1000 * (15
							* timingBytes[mode][
									Math.min(difficulty, 8)]);
					dirtyTimer = true;
					dirtyBanner = true;
				}
				if (40 * clearTimer
						/ clearTotal != clearRatio) {
					dirtyTimer = true;
				}
				switch (mode) {
				case 0:
					if (hintState != 0) {
						int phase = (clearTotal - state)
								/ 75 % 3;
						int phase2 = (clearTotal
								- clearTimer) / 75 % 3;
						if (phase2 != phase) {
							dirtyTiles[cursorColumn] = true;
							dirtyShake = true;
						}
					}
					break;
				// Blast timeline: tiles are marked at 3800 ms, eight explosion frames run from
				// 2200 down to 800 ms (1500 ms gives frame 700 * 8 / 1400 = 4), the screen flashes
				// white from 400 to 200 ms, and marked tiles explode at 0.
				case 1:
					if (blastPending && clearTimer < 3800) {
						blastPending = false;
						markRemovable();
					}

					if (warnFlag && clearTimer < 200) {
						warnFlag = false;
						GameCanvas.needsPaint = true;
						AppMidlet.playSound(23);
					}

					if (clearTimer == 0) {
						flashCells();
					}

					if (clearTimer < 3800 && clearTimer < 3700 &&
							clearTimer < 2200) {
						if (clearTimer >= 800) {
							int frameBefore = (state - 800)
									* 8
									/ 1400;
							int frameAfter = (clearTimer
									- 800)
									* 8
									/ 1400;
							if (frameAfter != frameBefore) {
								dirtyShake = true;
							}
						} else if (clearTimer >= 400) {
							if (state >= 800) {
								dirtyShake = true;
							}
						} else if (clearTimer >= 200) {
							if (!warnFlag) {
								warnFlag = true;
								dirtyIntro = true;
							}
						}
					}
					if (dirtyShake) {
						for (int column = 3; column < 7; column++) {
							dirtyTiles[column] = true;
						}
					}
					break;
				// Sweep timeline: tiles are marked at 3500 ms, the white flash shows from 1900 to
				// 1800 ms, the sweep image moves from 1200 ms on, and at 0 the marked tiles are
				// cleared.
				case 2:
					if (sweepPending && clearTimer < 3500) {
						sweepPending = false;
						markRemovable();
					}

					if (warnFlag && clearTimer < 1800) {
						warnFlag = false;
						GameCanvas.needsPaint = true;
					}
					if (clearTimer == 0) {
						clearFlashing();
					}

					if (clearTimer < 3500 && clearTimer < 3400 &&
							clearTimer < 1900) {
						if (clearTimer >= 1800) {
							if (!warnFlag) {
								warnFlag = true;
								dirtyIntro = true;
								AppMidlet.playSound(23);
							}
							break;
						} else if (clearTimer >= 1200) {
							break;
						}
						dirtyShake = true;
						for (int column = 0; column < 10; column++) {
							dirtyTiles[column] = true;
						}
					}
					break;
				}
			}
		}
		if (level >= 0 && lockTimer == 0 && penaltyTimer > 0) {
			int penaltyRatio = -penaltyTimer * 40
					/ 750;
			if ((penaltyTimer -= i) <= 0) {
				penaltyTimer = 0;
			}
			if (-lockTimer * 40
					/ 750 != penaltyRatio) {
				dirtyTimer = true;
			}
		}
		// The power lock counts down only while the round timer runs and no effect is active. When
		// it empties, notice 3 shows for 2 s, the power tip appears once and the full bar shakes
		// for 750 ms.
		if (level >= 0 && timerRunning && lockTimer != 0
				&& (level != 0 || demoFlag) && clearTimer == 0) {
			state = 40 * (lockTotal - lockTimer)
					/ lockTotal;
			if ((lockTimer -= i) <= 0) {
				AppMidlet.playSound(27);
				timerSlots[3] = 2000;
				if (Storage.readInt(5, 1, 0) == 0) {
					showMessage(Storage.tipTexts[1], -1);
					Storage.writeInt(5, 1, 0, 1);
				}

				lockTimer = 0;
				penaltyTimer = 750;
			}
			if (40 * (lockTotal - lockTimer)
					/ lockTotal != state) {
				dirtyTimer = true;
			}
		}
		for (int pairIdx = 0; pairIdx < 6; pairIdx++) {
			if (columnCooldown[pairIdx] > 0) {
				if ((columnCooldown[pairIdx] -= i) < 0) {
					columnCooldown[pairIdx] = 0;
				}
			}
		}
		if (pauseTimer == 0) {
			bannerPhase = (short) ((bannerPhase - i + 4000)
					% 4000);
		}
		// Round time runs once play has started; in endless play the first chain is needed too,
		// and in mode 0 a drop as well. Each new endless minute raises the speed through setSpeed
		// and shows a notice. Fixed puzzles show a countdown from 75 s, redrawn each second.
		if (timerRunning && (level != 0 || demoFlag)
				&& (level != 0 || mode != 0 || cursorActive)) {
			state = elapsedMillis / 60000;
			int k = (75000 - elapsedMillis) / 1000;
			int minuteBefore = elapsedMillis / 60000;
			elapsedMillis += i;
			if (level == 0) {
				int minuteCurrent;
				if ((minuteCurrent = elapsedMillis
						/ 60000) > state) {
					setSpeed(minuteCurrent);
				}
				if (minuteBefore < (minuteCurrent = elapsedMillis
						/ 60000)) {
					timerSlots[2] = 2000;
					slotText[2] = minuteCurrent == 1
							? Storage.strings[47]
							: Storage.format(
									48,
									Integer.toString(
											minuteCurrent));
					GameCanvas.needsPaint = true;
				}
			}
			if (level >= 0) {
				survivalTime += i;
			}
			if (level <= 0 && (75000 - elapsedMillis)
					/ 1000 != k) {
				dirtyTimer = true;
			}
		}
		if (chainTimer > 0 && (chainTimer -= i) <= 0) {
			endChain();
		}
		// Warning blink: a timer that ran out restarts at 1000 ms, and the banner redraws as it
		// crosses 500, so it shows for half of each second.
		if (comboTimer == 0) {
			comboTimer = 1000;
			dirtyBanner = true;
		} else if (comboTimer > 0) {
			int before = comboTimer;
			if ((comboTimer -= i) < 0) {
				comboTimer = 0;
			}
			if (before > 500 && comboTimer <= 500) {
				dirtyBanner = true;
			}
		}
		// The chain banner lasts 3 s and toggles every 333 ms, redrawing at each toggle.
		if (chainBanner > 0) {
			boolean stateb = (3000 - chainBanner) / 333
					% 2 == 0;
			if ((chainBanner -= i) < 0) {
				chainBanner = 0;
			}
			if (stateb ^ (3000 - chainBanner)
					/ 333 % 2 == 0) {
				dirtyTimer = true;
			}
		}
		// Only positive notice timers count down; -1 notices stay until code clears them.
		for (int pairIdx = 0; pairIdx < 5; pairIdx++) {
			if (timerSlots[pairIdx] > 0) {
				if ((timerSlots[pairIdx] -= i) <= 0) {
					timerSlots[pairIdx] = 0;
					GameCanvas.needsPaint = true;
				}
			}
		}
	}

	/**
	 * Returns the first of the eight stored entries that the result beats, or -1. Staged games
	 * compare score against table 3 and endless games survival time against table 4; endless also
	 * stores the mode's best time.
	 */
	private int computeRank()
	{
		if (level == 0 && survivalTime > Storage.readInt(1, mode, 2)) {
			Storage.writeInt(1, mode, 2, survivalTime);
		}
		int score = level > 0 ? totalScore : survivalTime;
		int setIdx = level > 0 ? 3 : 4;
		for (int i = 0; i < 8; i++) {
			if (score > Storage.readInt(setIdx, i, 1)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Marks tiles for the active effect, scanning each column from its top. Mode 1 marks the two
	 * lowest tiles of every column and each other tile when a roll of 0 to 98 is below chainBytes,
	 * a chance of about chainBytes / 99. Mode 2 marks kinds 12 and 13 from difficulty 1, and kind
	 * 14 and infected tiles from difficulty 4. Marked tiles lose infection and fuse.
	 */
	private void markRemovable()
	{
		for (int depth = 0; depth < 17; depth++) {
			for (int column = 0; column < 10; column++) {
				byte count = gridCount[column];
				if (depth < count) {
					Tile cell = cellGrid[column][(gridHead[column] - depth - 1 + 17) % 17];
					boolean remove = false;
					if (mode == 1) {
						remove = !(depth < count - 2
								&& AppMidlet.randomInt(99) >= chainBytes[Math.min(difficulty, 8)]);
					} else if (cell.kind == 12) {
						if (difficulty >= 1) {
							remove = true;
						}
					} else if (cell.kind == 13) {
						if (difficulty >= 1) {
							remove = true;
						}
					} else if ((cell.kind == 14 || cell.infectTime > 0) && difficulty >= 4) {
						remove = true;
					}
					if (remove) {
						cell.marked = true;
						cell.infectTime = -1;
						cell.fuse = -1;
						cell.dirtyDraw = true;
						dirtyColumns[column] = true;
					}
				}
			}
		}
	}

	/**
	 * Pays the chain multiplier on top of the points already added per tile: a 3-step chain with
	 * 60 pending points adds 180. Single steps pay nothing extra.
	 */
	private void endChain()
	{
		chainTimer = 0;
		if (chainCount > 1) {
			addScore(pendingScore * chainCount);
			chainBanner = 3000;
		}
		pendingScore = 0;
		lastChain = chainCount;
		chainCount = 0;
		dirtyTimer = true;
	}

	/**
	 * Pushes a new row when danger passes the threshold and nothing is moving; returns true
	 * instead when a column is full, which ends the game. Levels 1 and 2 add 20 * (3 - level) ms
	 * per tile on the board, so level 1 with 50 tiles adds 2000. The cursor column counts as full
	 * when its lowest tile would come within a row of the held tiles.
	 */
	private boolean pushRowOrOverflow()
	{
		int used = 180 - poolSize - 10;
		int rows = used / 10;
		int threshold = level == 0 ? stepScore
				: stepScore + used * (level < 3 ? 20 * (3 - level) : 0);
		if (!pushing && danger > threshold && !settling) {
			// a full column ends the round instead of pushing a new row
			for (int column = 0; column < 10; column++) {
				if (column == cursorColumn) {
					if (gridCount[column] > 0
							&& cellGrid[column][gridTop[column]].y + 16 > 122 - landingCount * 8) {
						return true;
					}
				} else if (gridCount[column] >= 17) {
					return true;
				}
			}
			// A sparse board keeps part of its danger, so the next row comes sooner: with 0, 1 or
			// 2 full rows, a 95, 55 or 15 percent chance (5 percent otherwise) starts danger at
			// that percent of stepScore.
			danger = 0;
			int carry;
			if ((carry = rows < 3 ? 95 - rows * 40 : 5) > AppMidlet.randomInt(100)) {
				danger = carry * stepScore / 100;
			}
			pushing = true;
			pushProgress = 99;
			dirtyAll = true;
			addRow(true);
			return false;
		}
		return false;
	}

	/**
	 * Moves every stacked tile down 8 pixels, lands the waiting row at the top of each column and
	 * makes a new waiting row. Each column must have room for one more tile, which
	 * pushRowOrOverflow checks first.
	 */
	private void addRow(boolean fromTop)
	{
		remaining += 10;
		for (int column = 0; column < 10; column++) {
			byte count = gridCount[column];
			for (int j = 0; j < count; j++) {
				cellGrid[column][(gridTop[column] + j) % 17].y += 8;
			}
			Tile cell = activeCells[column];
			cell.land();
			activeCells[column] = null;
			cellGrid[column][gridHead[column]] = cell;
			gridHead[column] = (byte) ((gridHead[column] + 1) % 17);
			gridCount[column]++;
		}
		dropCells(fromTop, (byte) -1);
	}

	/**
	 * A fixed puzzle ends at 74.9 s, on request, or when every stack and the player's hand are
	 * empty.
	 */
	private boolean shouldEnd()
	{
		boolean timeUp = dropRequested || elapsedMillis >= 74900;
		boolean cleared = true;
		if (!timeUp) {
			for (int column = 0; column < 10; column++) {
				if (gridCount[column] > 0) {
					cleared = false;
					break;
				}
			}
			cleared &= landingCount == 0;
		}
		return timeUp || cleared;
	}

	/**
	 * Moves each falling return tile toward the slot just below its column's lowest tile, or to y
	 * 0 in an empty column. A landed tile becomes the column's new lowest tile and starts the
	 * bounce: a column at 0 goes to 360, one at 100 to 260. Returns true only if no tile is still
	 * falling, including when none were.
	 */
	private boolean updateRows(int i)
	{
		boolean clear = true;
		for (int column = 0; column < 10; column++) {
			Tile[] columnData = rowCells[column];
			byte count = rowCount[column];
			for (int j = 0; j < count; j++) {
				Tile cell = columnData[(rowHead[column] - (j + 1) + 17) % 17];
				if (cell.state == 4) {
					boolean landed = cell.fallTo(i, gridCount[column] > 0
							? (short) (cellGrid[column][gridTop[column]].y + 8) : (short) 0);
					if (landed) {
						if (columnFlash[column] < 180) {
							columnFlash[column] = (short) (360 - columnFlash[column]);
						}
						chained = true;
						gridTop[column] = (byte) ((gridTop[column] - 1 + 17) % 17);
						cellGrid[column][gridTop[column]] = cell;
						gridCount[column]++;
						cell.state = 0;
						cell.dirtyDraw = true;
						dirtyColumns[column] = true;
					}
					clear &= landed;
					dirtyRows[column] = true;
				}
			}
		}
		return clear;
	}

	/**
	 * Checks chains among the tiles that returned, then unlinks any next chains they start and
	 * empties every return buffer.
	 */
	private void resetRows()
	{
		checkChains();
		for (int column = 0; column < 10; column++) {
			for (int j = 0; j < rowCount[column]; j++) {
				Tile following;
				for (Tile cell = rowCells[column][(rowTop[column] + j) % 17]; cell.next != null; cell = following) {
					cell.marked = false;
					following = cell.next;
					cell.next = null;
				}
				rowCells[column][(rowTop[column] + j) % 17] = null;
			}
			rowTop[column] = 0;
			rowHead[column] = 0;
			rowCount[column] = 0;
		}
		chained = false;
	}

	/**
	 * For each returned tile: a locked tile in phase 2 that is not already exploding explodes and
	 * counts as a chain step. A special tile starting a group of 4 or more gets setLevel with its
	 * linkKind on every tile of the group, which counts as one step and holds the board until a
	 * removal.
	 */
	private void checkChains()
	{
		for (int column = 0; column < 10; column++) {
			Tile[] columnData = rowCells[column];
			int cellCount = rowCount[column];
			for (int j = 0; j < cellCount; j++) {
				Tile cell = columnData[(rowHead[column] - (j + 1) + 17) % 17];
				if (cell.phase == 2 && Tile.isLocked(cell.kind)) {
					if (cell.state != 1) {
						cell.explode();
						onChain();
					}
				}
				if (Tile.isSpecial(cell.kind)) {
					if (!cell.marked && cell.state != 1) {
						int chainLength = cell.chainLength(-1);
						if (chainLength >= 4) {
							Tile current = cell;
							for (int m = 0; m < chainLength; m++) {
								current.setLevel(cell.linkKind);
								current.marked = false;
								current = current.next;
							}
							settling = true;
							onChain();
						}
					}
				}
			}
		}
	}

	/**
	 * Counts a chain step and plays one of seven rising sounds. From 2 steps the next row gets a
	 * kind 7 tile, and from 4 steps a kind 6 tile at level 3 and above.
	 */
	private void onChain()
	{
		demoFlag = true;
		chainStarted = true;
		chainCount++;
		AppMidlet.playSound(4 + (Math.min(this.chainCount, 7) - 1));
		if (this.chainCount > maxChain) {
			maxChain = chainCount;
			if (chainCount > bestChain) {
				bestChain = chainCount;
			}
		}

		if (this.chainCount >= 4) {
			comboFlag = true;
		}
		if (this.chainCount >= 2) {
			chainFlag = true;
		}
		dirtyTimer = true;
	}

	/**
	 * Slides a pushed row in by 0.3 pixels per ms; the slide ends at 800, when the row has moved
	 * its full 8 pixels. The screen is redrawn whenever a whole pixel is added.
	 */
	private void updateProgress(int i)
	{
		int before = pushProgress / 100;
		if (AppMidlet.cheatMode) {
			pushProgress += 30 * i / speedMultiplier;
		} else {
			pushProgress += 30 * i;
		}
		if (pushProgress / 100 > before) {
			if (pushProgress >= 800) {
				pushProgress = 0;
				pushing = false;
				if (level >= 0) {
					updateWarning();
				}
			}
			dirtyAll = true;
		}
	}

	/**
	 * Bounce height is 0 at 360, rises to 3 pixels at 180 and falls back to 0: 270 gives 90 * 3 /
	 * 180 = 1. A column is redrawn only when the height changes.
	 */
	private void animateSlots(int i)
	{
		for (int column = 0; column < 10; column++) {
			short phase;
			if ((phase = columnFlash[column]) > 0) {
				int before = phase < 180 ? 3 - (180 - phase) * 3 / 180 : (360 - phase) * 3 / 180;
				if (AppMidlet.cheatMode) {
					columnFlash[column] += (speedMultiplier - 1) * i / speedMultiplier;
				}
				if ((columnFlash[column] -= i) <= 0) {
					columnFlash[column] = 0;
				}
				short current = columnFlash[column];
				int after = current < 180 ? 3 - (180 - current) * 3 / 180 : (360 - current) * 3 / 180;
				if (after != before) {
					dirtyTiles[column] = true;
					dirtyFlash = true;
				}
			}
		}
	}

	/**
	 * Same shape as the column bounce, with a 160 ms span and a peak of 1 pixel.
	 */
	private void animateFlash(int i)
	{
		short phase;
		if ((phase = shakeTimer) > 0) {
			int before = phase < 80 ? 1 - (80 - phase) * 1 / 80 : (160 - phase) * 1 / 80;
			if (AppMidlet.cheatMode) {
				shakeTimer += (speedMultiplier - 1) * i / speedMultiplier;
			}
			if ((shakeTimer -= i) <= 0) {
				shakeTimer = 0;
			}
			int after = shakeTimer < 80 ? 1 - (80 - shakeTimer) * 1 / 80 : (160 - shakeTimer) * 1 / 80;
			if (after != before) {
				dirtyBottom = true;
				dirtyTiles[cursorColumn] = true;
			}
		}
	}

	private void tickCells(int i)
	{
		for (int column = 0; column < 10; column++) {
			Tile cell = activeCells[column];
			if (cell.move(i)) {
				dirtyCells = true;
			}
		}
	}

	/**
	 * Moves each pulled tile toward its place below those already held: with none held, the first
	 * goes to y 114. busy follows the last tile. Once all have arrived the cursor bounces and they
	 * join the held tiles in state 3.
	 */
	private void moveCells(int i)
	{
		for (int j = 0; j < pendingCount; j++) {
			busy = !pendingCells[j].rise(i, (short) (122 - (landingCount + (j + 1)) * 8));
			dirtyTiles[cursorColumn] = true;
		}
		if (!busy && pendingCount > 0) {
			if (shakeTimer < 80) {
				shakeTimer = (short) (160 - shakeTimer);
			}
			for (int j = 0; j < pendingCount; j++) {
				Tile cell = pendingCells[j];
				pendingCells[j] = null;
				cell.state = 3;
				landingCells[landingCount] = cell;
				landingCount++;
			}
			pendingCount = 0;
		}
	}

	private void tickPending(int i)
	{
		for (int j = 0; j < landingCount; j++) {
			Tile cell = landingCells[j];
			if (cell.move(i)) {
				dirtyTiles[cursorColumn] = true;
			}
		}
	}

	/**
	 * Runs stacked tiles: state 0 tiles animate, and state 1 tiles burn. When a burn finishes,
	 * every tile between the column's lowest tile and the burnt one is taken off the stack into
	 * the return buffer, unless it is already listed there, and set falling. Then the burnt tile
	 * is removed.
	 */
	private void resolveLanding(int i)
	{
		boolean allDone = true;
		boolean anyDone = false;
		for (int column = 0; column < 10; column++) {
			Tile[] columnData = cellGrid[column];
			int end = gridTop[column] + gridCount[column];
			for (int slot = gridTop[column]; slot < end; slot++) {
				int index = slot % 17;
				Tile cell = columnData[index];
				switch (cell.state) {
				case 0:
					if (cell.move(i)) {
						dirtyColumns[column] = true;
					}
					break;
				case 1: {
					boolean done = cell.burn(i);
					if (done) {
						int lifted = 0;
						while (gridTop[column] != index) {
							Tile other = columnData[gridTop[column]];
							columnData[gridTop[column]] = null;
							gridTop[column] = (byte) ((gridTop[column] + 1) % 17);
							gridCount[column]--;
							if (rowCount[column] <= lifted
									|| other != rowCells[column][(rowTop[column] + lifted) % 17]) {
								rowCells[column][rowHead[column]] = other;
								rowHead[column] = (byte) ((rowHead[column] + 1) % 17);
								rowCount[column]++;
							}
							other.drop(true);
							lifted++;
						}
						// This runs only after the tiles between gridTop and the burnt slot have
						// been lifted away. At that point the burnt tile is the bottom tile, so
						// advancing gridTop by one removes exactly that tile.
						removeTile(cell, column, index);
					}
					allDone &= done;
					anyDone |= done;
					break;
				}
				default:
					break;
				}
			}
			if (anyDone) {
				if (level >= 0) {
					updateWarning();
				}
				if (hintState == 2) {
					hintState = 0;
					dirtyTiles[cursorColumn] = true;
				}
			}
		}
		if (AppMidlet.cheatMode) {
			if (level >= 0 && sendGarbage) {
				sendGarbage = false;
				garbageCounter += 50;
				dirtyHud = true;
			}
			if (anyDone && !allDone) {
				throw new RuntimeException("explosions finished at different times?");
			}
		}
	}

	/**
	 * Scores and frees a tile from the lowest slot of its column. Its points also build the chain
	 * total. Clearing the board pays speedLevel * 10000 (at most 100000) and sets danger for a
	 * quick new row. Under 10 tiles, danger is raised to at least 90 percent of stepScore.
	 */
	private void removeTile(Tile cell, int column, int slot)
	{
		byte points = scoreBytes[cell.kind];
		pendingScore += points;
		addScore(points);
		cellGrid[column][slot] = null;
		gridTop[column] = (byte) ((gridTop[column] + 1) % 17);
		gridCount[column]--;
		cellPool[poolSize] = cell;
		poolSize++;
		cell.release();
		remaining--;
		if (remaining == 0) {
			int bonus;
			if ((bonus = speedLevel * 10000) > 100000) {
				bonus = 100000;
			}
			danger = 2 * stepScore;
			timerSlots[4] = 2000;
			AppMidlet.playSound(31);
			addScore(bonus);
		} else if (remaining < 10 && danger < 18 * stepScore / 20) {
			danger = 18 * stepScore / 20;
		}
		short before = garbageCounter;
		garbageCounter++;
		if (level > 0) {
			announceProgress(25, before);
			announceProgress(50, before);
			announceProgress(75, before);
		}
		// In endless play, every graceCount + 1 removals gives one random colour a 15 s cooldown,
		// moving to the next colour up to twice when the chosen one is already cooling.
		if (level == 0 && garbageCounter > graceCount) {
			garbageCounter = 0;
			byte kind = (byte) AppMidlet.randomInt(pieceKinds);
			if (columnCooldown[kind] != 0) {
				kind = (byte) ((kind + 1) % pieceKinds);
				if (columnCooldown[kind] != 0) {
					kind = (byte) ((kind + 1) % pieceKinds);
				}
			}
			columnCooldown[kind] = 15000;
		}
		dirtyHud = true;
		settling = false;
	}

	/**
	 * Shows a notice when this removal crosses the percentage, comparing by multiplication: with
	 * graceCount 300, 25 percent is crossed when the count goes from 74 to 75.
	 */
	private void announceProgress(int percent, int before)
	{
		if (100 * before < percent * graceCount && 100 * garbageCounter >= percent * graceCount) {
			timerSlots[2] = 2000;
			slotText[2] = Storage.format(46, Integer.toString(percent));
			GameCanvas.needsPaint = true;
		}
	}

	private void addScore(int points)
	{
		totalScore += points;
		scoreDelta += points;
		dirtyTimer = true;
	}

	/**
	 * Tries to infect one neighbour of the tile, starting at a random direction of four. Nothing
	 * spreads while play is paused or not started, or once more than pieceWeight tiles are
	 * infected. When infection covers 3 or more columns, tiles at the leftmost and rightmost of
	 * them do not spread in directions 0 and 3.
	 */
	public final void trySpread(Tile cell)
	{
		if (timerRunning && pauseTimer <= 0) {
			int leftmost = 10;
			int rightmost = -1;
			int infected = 0;
			for (int column = 0; column < 10; column++) {
				Tile[] columnData = cellGrid[column];
				for (int j = 0; j < gridCount[column]; j++) {
					Tile other = columnData[(gridTop[column] + j) % 17];
					if (other.kind == 14 || other.infectTime > 0) {
						infected++;
						if (column < leftmost) {
							leftmost = column;
						} else if (column > rightmost) {
							rightmost = column;
						}
					}
				}
			}
			if (infected > pieceWeight) {
				return;
			}
			int span = rightmost - leftmost + 1;
			int start = AppMidlet.randomInt(4);
			for (int j = 0; j < 4; j++) {
				int direction = (start + j) % 4;
				Tile neighbor;
				if ((direction != 0 || span < 3 || cell.column != leftmost)
						&& (direction != 3 || span < 3 || cell.column != rightmost)
						&& (neighbor = cell.neighbor(direction)) != null && neighbor.infect()) {
					return;
				}
			}
		}
	}

	/**
	 * Endless settings for the given minute: speedLevel is 1 + 3 per minute, capped at 100, which
	 * also catches the byte wrapping negative (minute 43 gives 130, stored as -126). Minute 3 adds
	 * a colour. The curves start at minute 0.
	 */
	private void setSpeed(int minute)
	{
		speedLevel = (byte) (1 + 3 * minute);
		if (speedLevel > 100 || speedLevel < 0) {
			speedLevel = 100;
		}
		if (minute == 3) {
			pieceKinds++;
		}
		stepScore = (short) (1125 * interpolateByte(frameBytes[0], 0, minute, 0));
		shiftCount = (short) (1200 * interpolateByte(frameBytes[2], 0, minute, 0));
		pieceWeight = interpolateByte(frameBytes[1], 0, minute, 0);
		redWeight = interpolateByte(frameBytes[3], 0, minute, 0);
		greenWeight = interpolateByte(frameBytes[4], 0, minute, 0);
	}

	/**
	 * Folds the column flags into per-column tile flags and sets dirty when anything needs
	 * drawing; needsPaint forces a full redraw.
	 */
	public final void updateDirty()
	{
		for (int column = 0; column < 10; column++) {
			if (dirtyColumns[column] || dirtyRows[column] || dirtyAll) {
				dirtyTiles[column] = true;
			}
		}
		if (dirtyAll) {
			dirtyBanner = true;
		}
		if (GameCanvas.needsPaint) {
			setAllDirty(true);
		}
		for (int column = 0; column < 10; column++) {
			if (dirtyTiles[column]) {
				dirty = true;
			}
		}
		if (dirtyHud || dirtyTimer || dirtyLeft || dirtyRight || dirtyBottom || dirtyGrid || dirtyAll
				|| dirtyFlash || dirtyCells || dirtyBanner || dirtyMenu || dirtyShake || dirtyIntro) {
			dirty = true;
		}
	}

	private void setAllDirty(boolean value)
	{
		for (int column = 0; column < 10; column++) {
			dirtyRows[column] = value;
			dirtyColumns[column] = value;
			dirtyTiles[column] = value;
		}
		dirtyIntro = value;
		dirtyShake = value;
		dirtyMenu = value;
		dirtyBanner = value;
		dirtyCells = value;
		dirtyFlash = value;
		dirtyAll = value;
		dirtyGrid = value;
		dirtyBottom = value;
		dirtyRight = value;
		dirtyLeft = value;
		dirtyTimer = value;
		dirtyHud = value;
		dirty = value;
	}

	/**
	 * Draws nothing unless something changed. The HUD is drawn at the origin and shifts by (3, 1);
	 * the board adds (0, 10), and (-3, -11) returns to the origin for the message and soft keys.
	 * All dirty flags are cleared afterwards.
	 */
	public final void paint(Graphics graphics)
	{
		if (buffer == null) {
			buffer = Image.createImage(110, 138);
		}
		if (!dirty) {
			return;
		}
		if (warnFlag) {
			paintIntro(graphics);
		} else if (quitFlag) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 132, 176);
		} else {
			paintHud(graphics);
			graphics.translate(0, 10);
			renderBoard();
			blitBoard(graphics);
			if (menuOffset == -1) {
				paintOverlay(graphics);
			}
			graphics.translate(-3, -11);
			if (menuOffset != -1) {
				paintMessage(graphics);
			}
			if (menuOffset != -1) {
				if (AppMidlet.variant == 1) {
					GameCanvas.drawSoftKey(graphics, false, Storage.strings[79], GameCanvas.softKeyY, okKeyWidth, true);
				} else {
					GameCanvas.drawSoftKey(graphics, true, Storage.strings[79], GameCanvas.softKeyY, okKeyWidth, true);
				}
			} else if (pulseTimer > 0) {
				int offset = pulseTimer > 1200 ? 0 : (1200 - pulseTimer) * softKeySlide / 1200;
				if (AppMidlet.variant == 1) {
					GameCanvas.drawSoftKey(graphics, false, Storage.strings[70], GameCanvas.softKeyY + offset, menuKeyWidth, true);
				} else {
					GameCanvas.drawSoftKey(graphics, true, Storage.strings[70], GameCanvas.softKeyY + offset, menuKeyWidth, true);
				}
			}
		}
		setAllDirty(false);
		GameCanvas.needsPaint = false;
	}

	/**
	 * Draws the white flash of the mode 1 and mode 2 effects and the game-over animation, with its
	 * text from frame 4 on.
	 */
	private void paintIntro(Graphics graphics)
	{
		if (dirtyIntro) {
			if (mode == 1 && clearTimer > 0 && clearTimer < 400 || mode == 2 && clearTimer >= 1800 && clearTimer < 1900) {
				graphics.setColor(16777215);
				graphics.fillRect(0, 0, 132, 176);
			}
			if (introTimer >= 0) {
				int frame = (1800 - introTimer) * 11 / 1800;
				graphics.setColor(0);
				graphics.fillRect(0, 0, 132, 176);
				for (int j = 0; j < 7; j++) {
					if (j < 1 && frame >= j && frame < j + 5 && introImages[frame - j] != null) {
						graphics.drawImage(introImages[frame - j], flashX[j], flashY[j], Graphics.HCENTER | Graphics.VCENTER);
					}
					if (frame > 3) {
						graphics.setColor(16777215);
						graphics.drawString(Storage.strings[56], 66, 13, Graphics.HCENTER | Graphics.VCENTER);
					}
				}
			}
			if (quitFlag) {
				graphics.setColor(0);
				graphics.fillRect(0, 0, 132, 176);
			}
		}
	}

	/**
	 * Redraws only the dirty HUD parts. The side bar shows progress as a black bar whose height
	 * shrinks as garbageCounter nears graceCount. The bottom bar shows the power lock, or the
	 * running effect, as 40 pixels, next to the level, chain or countdown label and the score or
	 * survival time.
	 */
	public final void paintHud(Graphics graphics)
	{
		if (GameCanvas.needsPaint) {
			graphics.setColor(12961221);
			graphics.fillRect(3, 0, 113, 1);
		}
		if (dirtyLeft) {
			AppMidlet.drawRect(graphics, false, 0, -6, 3, 155, 12961221, 7566195, 0, 1, 0);
		}
		if (dirtyRight) {
			graphics.setClip(113, 133, 115, 16);
			graphics.drawImage(sideBar, 113, 0, 0);
			graphics.setClip(0, 0, 132, 176);
			dirtyHud = true;
		}
		if (dirtyBottom) {
			graphics.setClip(0, 149, 132, 1);
			graphics.drawImage(bottomBar, 0, 149, 0);
			graphics.setClip(0, 0, 132, 176);
		}
		if (dirtyHud) {
			graphics.drawImage(sideBar, 113, 0, 0);
			graphics.setColor(0);
			if (garbageCounter == 0) {
				graphics.fillRect(124, 130, 3, 1);
			}
			if (garbageCounter < graceCount) {
				graphics.fillRect(124, 4, 3, 1);
			}
			graphics.fillRect(123, 5, 5, 127 - garbageCounter * 127 / graceCount - 2);
		}
		if (dirtyTimer) {
			graphics.drawImage(bottomBar, 0, 149, 0);
			if (level >= 0) {
				int fill = clearTimer == 0 ? (lockTotal - lockTimer) * 40 / lockTotal : clearTimer * 40 / clearTotal;
				graphics.setColor(0);
				// A full lock bar is drawn as the timer image, shifted left by the power-ready
				// shake.
				if (fill == 40 && clearTimer == 0) {
					int shift = penaltyTimer > 0 ? -penaltyTimer * 40 / 750 : 0;
					graphics.drawImage(timerBar, 3 + shift, 151, 0);
				} else {
					if (fill == 0) {
						graphics.fillRect(3, 152, 1, 21);
					}
					graphics.fillRect(3 + fill, 151, 40 - fill, 23);
				}
			} else {
				graphics.drawImage(quitImage, 3, 151, 0);
			}
			graphics.setColor(0);
			int color = 0;
			String label;
			if (level >= 0) {
				if (chainCount <= 1 && (chainBanner <= 0 || lastChain <= 1)) {
					if (level > 0) {
						label = (level < 100 ? Storage.strings[104] : "") + Integer.toString(level);
					} else {
						label = Storage.strings[105];
					}
				} else {
					color = 18432;
					if (chainCount > 1) {
						label = "x" + chainCount;
					} else {
						label = (3000 - chainBanner) / 333 % 2 == 0 ? "x" + lastChain : "";
					}
				}
			} else {
				label = Integer.toString((75000 - elapsedMillis) / 1000);
			}
			graphics.setColor(color);
			graphics.drawString(label, 56, 157, Graphics.TOP | Graphics.HCENTER);
			if (level >= 0) {
				graphics.drawString(level > 0 ? Integer.toString(totalScore)
						: AppMidlet.formatTime(survivalTime / 1000), 124, 157, Graphics.TOP | Graphics.RIGHT);
			}
		}
		graphics.translate(3, 1);
		if (dirtyCells || dirtyBanner) {
			paintTopRow(graphics);
		}
		if (dirtyFlash || dirtyBanner) {
			paintSeparator(graphics);
		}
	}

	/**
	 * Redraws dirty stack tiles into the off-screen board from the top of each column, erases old
	 * positions of moving tiles and repaints scrolled background. During a push every tile is
	 * drawn 8 - pushProgress / 100 pixels higher, so the row slides in.
	 */
	public final void renderBoard()
	{
		Graphics graphics = buffer.getGraphics();
		for (int column = 0; column < 10; column++) {
			if (dirtyColumns[column] || dirtyAll) {
				Tile[] columnData = cellGrid[column];
				byte count = gridCount[column];
				for (int j = 0; j < count; j++) {
					Tile cell = columnData[(gridHead[column] - (j + 1) + 17) % 17];
					if (cell.dirtyDraw || dirtyAll) {
						if (cell.frame >= 1 && cell.frame <= 4) {
							drawBackground(graphics, column * 11, cell.y, 11, 8);
						}
						byte frame = cell.frame;
						int lift = dirtyAll && pushProgress != 0 ? 8 - pushProgress / 100 : 0;
						if (frame != -1) {
							// During the mode 1 or 2 effect, marked tiles are drawn with the
							// mode's flash image.
							if (mode != 1 && mode != 2 || clearTimer <= 0 || !cell.marked) {
								byte kind = cell.kind;
								if (frame >= 1 && frame < 4) {
									kind = cell.baseKind;
									if (cursorColumn == column) {
										graphics.setColor(palette[6]);
										graphics.fillRect(column * 11, cell.y - lift, 11, 8);
									}
								}
								graphics.drawImage(cellImages[kind][frame], column * 11, cell.y - lift, 0);
							} else {
								graphics.drawImage(flashImages[mode], column * 11, cell.y - lift, 0);
							}
							if (cell.kind != 14 && cell.infectTime > 0) {
								// Infection cycles through four frames, 600 ms each.
								int infectFrame = (3000 - cell.infectTime) / 600 % 4;
								graphics.drawImage(infectImages[infectFrame], column * 11, cell.y - lift, 0);
							}
						} else {
							drawBackground(graphics, column * 11, cell.y, 11, 8);
						}
						cell.dirtyDraw = false;
					}
				}
			}
		}
		eraseTiles(graphics, pendingCells, 0, pendingCount, pendingCount);
		eraseTiles(graphics, landingCells, 0, landingCount, landingCount);
		for (int column = 0; column < 10; column++) {
			if (dirtyRows[column]) {
				eraseTiles(graphics, rowCells[column], rowTop[column], rowCount[column], 17);
			}
		}
		if (dirtyGrid) {
			for (int column = 0; column < 10; column++) {
				int left = column * 11;
				int top = gridCount[column] * 8;
				graphics.setClip(left, top, 11, 138 - top);
				graphics.drawImage(background, 0, -scrollOffset, 0);
				graphics.drawImage(background, 0, 138 - scrollOffset, 0);
				graphics.setClip(0, 0, 132, 176);
			}
		}
	}

	/**
	 * Paints background over each tile's last drawn position; an oldY of -32768 means there is
	 * nothing to erase.
	 */
	private void eraseTiles(Graphics graphics, Tile[] cells, int start, int count, int length)
	{
		for (int j = 0; j < count; j++) {
			Tile cell = cells[(start + j) % length];
			if (cell.oldY != -32768) {
				drawBackground(graphics, cell.column * 11, cell.oldY, 11, 8);
				cell.oldY = -32768;
			}
		}
	}

	/**
	 * Copies the whole board when more than four columns changed or the background scrolled;
	 * otherwise copies each changed column with a one-pixel margin on each side.
	 */
	private void blitBoard(Graphics graphics)
	{
		int changed = 0;
		for (int column = 0; column < 10; column++) {
			if (dirtyTiles[column]) {
				changed++;
			}
		}
		boolean whole = changed > 4 || dirtyGrid;
		if (whole) {
			graphics.drawImage(buffer, 0, 0, 0);
		}
		for (int column = 0; column < 10; column++) {
			if (dirtyTiles[column] && !whole) {
				graphics.setClip(column * 11 - 1, 0, 13, 138);
				graphics.drawImage(buffer, 0, 0, 0);
			}
		}
		graphics.setClip(0, 0, 132, 176);
	}

	/**
	 * Draws what moves over the board: bouncing columns, the cursor beam tinted by the held
	 * colour, the cursor and travelling tiles, the hint beam, the blast and sweep effects, and the
	 * notices.
	 */
	private void paintOverlay(Graphics graphics)
	{
		for (int column = 0; column < 10; column++) {
			short phase;
			if ((phase = columnFlash[column]) > 0) {
				graphics.translate(0, -2);
				graphics.setClip(column * 11, 0, 11, 8 * gridCount[column]);
				int bounce = phase < 180 ? 3 - (180 - phase) * 3 / 180 : (360 - phase) * 3 / 180;
				graphics.drawImage(buffer, 0, 2 - bounce, 0);
				graphics.translate(0, 2);
				if (bounce > 0) {
					drawBackground(graphics, column * 11, 8 * gridCount[column] - bounce, 11, bounce);
				}
			}
			graphics.setClip(0, 0, 132, 176);
		}
		graphics.setClip(0, 0, 132, 176);
		short phase = columnFlash[cursorColumn];
		int bounce = phase < 180 ? 3 - (180 - phase) * 3 / 180 : (360 - phase) * 3 / 180;
		int color = palette[6];
		byte kind;
		if (landingCount > 0 && (kind = landingCells[0].kind) < pieceKinds) {
			color = palette[kind];
		}
		int visible = gridCount[cursorColumn];
		// Lowest tiles that have burnt out are skipped, so the beam reaches the first visible
		// tile.
		for (int row = 0; row < gridCount[cursorColumn]; row++) {
			Tile cell = cellGrid[cursorColumn][(gridTop[cursorColumn] + row) % 17];
			if (cell.state != 1 || cell.frame != -1) {
				break;
			}
			visible--;
		}
		int beamTop = visible * 8 - bounce;
		if (pushProgress > 0) {
			beamTop -= 8 - pushProgress / 100;
		}
		graphics.setColor(color);
		graphics.fillRect(cursorColumn * 11 + 1, beamTop, 9, 138 - (beamTop + 16 + 1));
		int shake = shakeTimer < 80 ? 1 - (80 - shakeTimer) * 1 / 80 : (160 - shakeTimer) * 1 / 80;
		graphics.drawImage(cursorImages[mode], cursorColumn * 11 - 1, 122 + shake, 0);
		for (int j = 0; j < landingCount; j++) {
			Tile cell = landingCells[j];
			graphics.drawImage(cellImages[cell.kind][cell.frame], cursorColumn * 11, cell.y + shake, 0);
		}
		for (int column = 0; column < 10; column++) {
			Tile[] columnData = rowCells[column];
			byte count = rowCount[column];
			for (int j = 0; j < count; j++) {
				Tile cell = columnData[(rowTop[column] + j) % 17];
				graphics.drawImage(cellImages[cell.kind][cell.frame], column * 11, cell.y, 0);
			}
		}
		for (int j = 0; j < pendingCount; j++) {
			Tile cell = pendingCells[j];
			graphics.drawImage(cellImages[cell.kind][cell.frame], cursorColumn * 11, cell.y, 0);
		}
		if (mode == 0 && hintState != 0) {
			boolean showBeam = true;
			Tile top;
			if (gridCount[cursorColumn] > 0 && ((top = cellGrid[cursorColumn][gridTop[cursorColumn]]).frame == -1
					|| top.frame > 2 && top.frame <= 3)) {
				showBeam = false;
			}
			if (showBeam) {
				int hintFrame = (clearTotal - clearTimer) / 75 % 3;
				graphics.setClip(cursorColumn * 11, gridCount[cursorColumn] * 8, 11, 122 - gridCount[cursorColumn] * 8);
				graphics.drawImage(hintImages[hintFrame], cursorColumn * 11, 0, 0);
				graphics.setClip(0, 0, 132, 176);
			}
		}
		if (mode == 1 && clearTimer >= 800 && clearTimer < 2200) {
			int explosionFrame = (clearTimer - 800) * 8 / 1400;
			if (explosionImages[explosionFrame] != null) {
				graphics.drawImage(explosionImages[explosionFrame], 55, 69, Graphics.HCENTER | Graphics.VCENTER);
			}
		}
		if (mode == 2 && clearTimer >= 100 && clearTimer < 1200) {
			// The sweep image moves from y 138 at 1200 ms to y -32 at 100 ms.
			int sweepY = (clearTimer - 100) * 170 / 1100 - 32;
			graphics.setClip(0, 0, 110, 138);
			graphics.drawImage(sweepImage, 0, sweepY, 0);
			graphics.setClip(0, 0, 132, 176);
		}
		// Notices stack upward from y 114; text wider than 110 pixels is wrapped and drawn on two
		// lines.
		int textY = 114;
		for (int slot = 0; slot < 5; slot++) {
			if (timerSlots[slot] != 0) {
				textY -= GameCanvas.smallFont.getHeight();
				graphics.setFont(GameCanvas.smallFont);
				graphics.setColor(16777215);
				if (GameCanvas.smallFont.stringWidth(slotText[slot]) > 110) {
					String[] lines = AppMidlet.wrapText(GameCanvas.smallFont, slotText[slot], 108, 0);
					graphics.drawString(lines[0], 55, textY - GameCanvas.smallFont.getHeight(), Graphics.TOP | Graphics.HCENTER);
					graphics.drawString(lines[1], 55, textY, Graphics.TOP | Graphics.HCENTER);
				} else {
					graphics.drawString(slotText[slot], 55, textY, Graphics.TOP | Graphics.HCENTER);
				}
				graphics.setFont(GameCanvas.regularFont);
			}
		}
	}

	/**
	 * Draws the message box, whose width grows as menuOffset falls: 360 gives 0, 180 gives 58 and
	 * 0 gives 116. Text, title and scroll arrows appear only once it is fully open. The title icon
	 * is the lowest tile of column 5.
	 */
	private void paintMessage(Graphics graphics)
	{
		int width = (360 - menuOffset) * 116 / 360;
		int left = (132 - width) / 2;
		graphics.setColor(0);
		graphics.fillRect(left, 26, width, 124);
		graphics.setColor(32928);
		for (int border = 0; border < 2; border++) {
			graphics.drawRect(left + border, 26 + border, width - 1 - 2 * border, 123 - 2 * border);
		}
		if (menuOffset == 0) {
			int top = 28;
			if (titleIndex != -1) {
				String title = Storage.tipTitles[titleIndex];
				int titleX = 11 + (110 - (15 + GameCanvas.regularFont.stringWidth(title))) / 2;
				int iconOffset = GameCanvas.lineHeight > 8 ? (GameCanvas.lineHeight - 8) / 2 : 0;
				Tile sample = cellGrid[5][gridTop[5]];
				graphics.drawImage(cellImages[sample.kind][sample.frame], titleX, 33 + iconOffset, 0);
				graphics.setColor(16777215);
				graphics.drawString(title, titleX + 15, 33, 0);
				top = 33 + Math.max(GameCanvas.lineHeight, 8);
			}
			if (menuSelection != 0) {
				AppMidlet.drawRect(graphics, true, 60, top + 5 + 6, 11, 6, 13619199, 33023, 1, -1, 0);
			}
			top += 16;
			int bottom;
			if (titleIndex != -1) {
				bottom = top + (Layout.textHeight - Math.max(GameCanvas.lineHeight, 8));
			} else {
				bottom = top + Layout.textHeight;
			}
			if (menuSelection != menuCount - 1) {
				AppMidlet.drawRect(graphics, true, 60, bottom + 5, 11, 6, 13619199, 33023, 1, 1, 0);
			}
			int textTop;
			if (titleIndex != -1) {
				textTop = bottom - Layout.textHeight + Math.max(GameCanvas.lineHeight, 8);
			} else {
				textTop = bottom - Layout.textHeight;
			}
			if (titleIndex != -1) {
				graphics.setClip(0, textTop, 132, Layout.textHeight - Math.max(GameCanvas.lineHeight, 8));
			} else {
				graphics.setClip(0, textTop, 132, Layout.textHeight);
			}
			graphics.translate(0, -(menuSelection * GameCanvas.lineHeight));
			graphics.setColor(16777215);
			AppMidlet.drawLines(graphics, menuLines, 11, textTop, GameCanvas.regularFont);
			graphics.translate(0, menuSelection * GameCanvas.lineHeight);
			graphics.setClip(0, 0, 132, 176);
		}
	}

	/**
	 * The top strip shows a state image when the power effect, a pause, the full-column warning or
	 * a fixed puzzle is active. Otherwise it shows the waiting row, which slides down during a
	 * push, with each stack's top tile below it.
	 */
	private void paintTopRow(Graphics graphics)
	{
		if (clearTimer > 0) {
			graphics.drawImage(penaltyImage, 0, 0, 0);
			return;
		}
		if (pauseTimer > 0) {
			graphics.drawImage(dangerImage, 0, 0, 0);
			return;
		}
		if (comboTimer > 500) {
			graphics.drawImage(warningImage, 0, 0, 0);
			return;
		}
		if (level < 0) {
			graphics.drawImage(pausedImage, 0, 0, 0);
			return;
		}
		graphics.setClip(0, 0, 110, 8);
		if (level >= 0) {
			for (int column = 0; column < 10; column++) {
				Tile cell = activeCells[column];
				int top = pushing ? pushProgress / 100 - 8 : 0;
				if (dirtyBanner || cell.dirtyDraw) {
					graphics.drawImage(cellImages[cell.kind][cell.frame], column * 11, top, 0);
				}
				if (pushing && gridCount[column] > 0) {
					Tile last = cellGrid[column][(gridHead[column] - 1 + 17) % 17];
					graphics.drawImage(cellImages[last.kind][last.frame], column * 11, top + 8, 0);
				}
			}
		} else {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 110, 8);
		}
		graphics.setClip(0, 0, 132, 176);
	}

	/**
	 * The 2 pixel strip under the top row shows the same state image as the top strip, using the
	 * same order of priority.
	 */
	private void paintSeparator(Graphics graphics)
	{
		AppMidlet.drawRect(graphics, true, 0, 8, 110, 2, 9737364, 7566195, 0, 1, 0);
		Image image = null;
		if (clearTimer > 0) {
			image = penaltyImage;
		} else if (pauseTimer > 0) {
			image = dangerImage;
		} else if (comboTimer > 500) {
			image = warningImage;
		} else if (level < 0) {
			image = pausedImage;
		}
		if (image != null) {
			graphics.setClip(0, 8, 110, 2);
			graphics.drawImage(image, 0, 0, 0);
			graphics.setClip(0, 0, 132, 176);
		}
	}

	/**
	 * Draws the two scrolling background copies into the rectangle and restores the caller's clip,
	 * since callers often draw inside their own clip.
	 */
	public final void drawBackground(Graphics graphics, int x, int y, int width, int height)
	{
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		graphics.setClip(x, y, width, height);
		graphics.drawImage(background, 0, -scrollOffset, 0);
		graphics.drawImage(background, 0, 138 - scrollOffset, 0);
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	static {
		// The soft key widths are measured once when the class loads, so the fonts and strings
		// must be ready before then.
		palette = new int[] { 4194304, 12288, 80, 4210688, 4194368, 16448, 4210752 };

		softKeySlide = GameCanvas.softKeyHeight;
		menuKeyWidth = (byte) GameCanvas.regularFont.stringWidth(Storage.strings[70]);
		okKeyWidth = (byte) GameCanvas.regularFont.stringWidth(Storage.strings[79]);
	}
}
