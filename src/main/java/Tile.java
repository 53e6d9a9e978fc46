/**
 * One board cell. Kinds 0 to 5 are colours that burst in runs of four or more. Kind 6 bursts
 * with its neighbours when a neighbour bursts, and kind 7 bursts when a neighbour bursts. Kinds
 * 8 to 11 are locked: each neighbouring burst opens them one phase, and once open they burst on
 * their next landing or the next hit. Kinds 12 and 13 cannot be picked up: a neighbouring burst
 * breaks 12 and cracks 13 into 12. Kind 14 infects the colours next to it, and bursts when a
 * neighbour bursts.
 */
public final class Tile
{
	// The engine whose board the tiles are on. Set by the engine's constructor.
	public static GameEngine owner;
	// 0 resting, 1 burning, 2 sinking toward the cursor, 3 held, 4 flying up to the stack
	public byte state;
	public byte kind;
	// the kind whose burst frames are drawn while burning
	public byte baseKind;
	// -1 only while burning, after the burst frames
	public byte frame;
	// y grows down, from 0 at the top of the stack to 122 at the cursor
	public short y;
	// where the tile was last drawn in the board buffer, -32768 when there is nothing to erase
	public short oldY;
	public byte column;
	public boolean marked;
	// the ring of tiles linked by chainLength
	public Tile next;
	public boolean dirtyDraw;
	public boolean bonus;
	// counts down from 3000 while an infection takes hold, 0 when healthy
	public short infectTime;
	// counts down to the next spread of a kind-14 tile, 0 while it does not spread
	public short fuse;
	// how far a locked tile has been opened, 0 to 2
	public byte phase;
	// the kind the tile links with in a chain
	public byte linkKind;
	// ms into the current animation, or the pixel remainder while moving
	private int clock;

	public Tile(byte index)
	{
		// Different starting clocks keep the animated tiles out of step with each other.
		clock = (index & 7) * 45;
		// -32768 means nothing to erase, because the tile was never drawn in the board buffer.
		oldY = -32768;
		// Frame 4 is the plain frame that move gives an ordinary tile.
		frame = 4;
	}

	public final void setup(byte kind, byte column, short y, boolean bonus, boolean incoming)
	{
		this.kind = kind;
		baseKind = kind;
		linkKind = kind;
		this.column = column;
		this.y = y;
		this.bonus = bonus;
		state = 0;
		oldY = -32768;
		marked = false;
		next = null;
		infectTime = 0;
		phase = 0;
		// A kind-14 tile placed straight on the board spreads at once. One on the incoming row
		// waits until it lands.
		fuse = kind == 14 && !incoming ? owner.shiftCount : 0;
		// move(0) picks the frame for the new kind without advancing the clock.
		move(0);
		dirtyDraw = true;
	}

	public final void release()
	{
		state = 0;
		marked = false;
		next = null;
		oldY = -32768;
		infectTime = 0;
		fuse = 0;
	}

	public final void land()
	{
		// The incoming row becomes the top row of the stack.
		y = 0;
		state = 0;
		if (kind == 14) {
			// A kind-14 tile starts counting toward its next spread only once it has landed.
			fuse = owner.shiftCount;
		}
		dirtyDraw = true;
	}

	public final void sink()
	{
		// A resting tile is in the board buffer and has to be erased there. A flying one is only
		// drawn over the board.
		if (state == 0) {
			oldY = y;
		}
		state = 2;
		clock = 0;
	}

	public final void drop(boolean lifted)
	{
		// A tile lifted by a burn was resting in the board buffer. A thrown tile was held under
		// the board and has nothing to erase.
		if (lifted) {
			oldY = y;
		}
		state = 4;
		clock = 0;
	}

	public final boolean rise(int ms, short targetY)
	{
		// All tiles move 3 pixels every 8 ms. The remainder is kept for the next call.
		clock += 3 * ms;
		// For example, 20 ms adds 60, which moves 7 px and keeps 4 for the next call.
		int step = clock >> 3;
		clock &= 7;
		if (y < targetY) {
			// Clamped, so the tile stops exactly on the target and never overshoots.
			y = (short) Math.min(targetY, y + step);
		} else {
			y = (short) Math.max(targetY, y - step);
		}
		return y == targetY;
	}

	public final boolean fallTo(int ms, short targetY)
	{
		// Same speed as rise. The target can move while a tile flies, so it is approached from
		// either side.
		clock += 3 * ms;
		int step = clock >> 3;
		clock &= 7;
		if (y > targetY) {
			y = (short) Math.max(targetY, y - step);
		} else {
			y = (short) Math.min(targetY, y + step);
		}
		return y == targetY;
	}

	public final boolean move(int ms)
	{
		boolean changed = false;
		// Counted down only while resting. After each spread the fuse starts over from shiftCount.
		if (state == 0 && kind == 14 && fuse > 0) {
			if ((fuse -= ms) <= 0) {
				fuse = owner.shiftCount;
				owner.trySpread(this);
			}
		}
		if (state == 0 && infectTime > 0) {
			// The overlay changes every 600 ms. After 3000 ms the tile turns into kind 14.
			int stage = (3000 - infectTime) / 600;
			// For example, infectTime 2500 is stage 0, and 2300 is stage 1, which repaints the
			// tile.
			if ((infectTime -= ms) <= 0) {
				infectTime = 0;
				kind = 14;
				baseKind = 14;
				linkKind = 14;
				// The infected tile loses its bonus and any lock phase along with its colour.
				bonus = false;
				phase = 0;
				fuse = owner.shiftCount;
				changed = true;
			} else if ((3000 - infectTime) / 600 != stage) {
				changed = true;
			}
		}
		byte before = frame;
		clock += ms;
		if (isLocked(kind)) {
			// A closed lock shows frame 0, and phases 1 and 2 show frames 4 and 5.
			frame = phase == 0 ? (byte) 0 : (byte) (3 + phase);
		} else if (kind == 6 || kind == 14) {
			// frames 4 to 11, 120 ms each
			clock %= 960;
			// 960 ms is 8 frames of 120 ms.
			frame = (byte) (4 + clock / 120);
		} else if (bonus && isSpecial(kind)) {
			// A bonus colour runs its sparkle through frames 5 to 13, 120 ms each.
			clock %= 1080;
			// 1080 ms is 9 frames of 120 ms.
			frame = (byte) (5 + clock / 120);
		} else if (bonus) {
			frame = 5;
		} else {
			frame = 4;
		}
		// Also set by a frame change alone, so a redraw follows any animation step.
		changed |= frame != before;
		if (changed) {
			dirtyDraw = true;
		}
		return changed;
	}

	public final void explode()
	{
		// A tile already burning is left alone, so mutual bursts between neighbours stop after one
		// round.
		if (state == 1) {
			return;
		}
		state = 1;
		frame = 1;
		clock = 0;
		infectTime = 0;
		fuse = 0;
		dirtyDraw = true;
		owner.dirtyColumns[column] = true;
	}

	public final boolean burn(int ms)
	{
		// Frames 1 to 3 take 80 ms each, then the tile stays invisible until 300 ms. It is done
		// only after the invisible frame has been set in an earlier call, so the board buffer
		// has been cleared behind it.
		clock += ms;
		if (frame == -1) {
			return clock >= 300;
		}
		// 0 to 79 ms shows frame 1, 80 to 159 ms frame 2, 160 to 239 ms frame 3, and then -1.
		byte current = clock < 240 ? (byte) (1 + clock / 80) : (byte) -1;
		if (current != frame) {
			frame = current;
			dirtyDraw = true;
			owner.dirtyColumns[column] = true;
		}
		return false;
	}

	public final Tile neighbor(int direction)
	{
		// Resting tiles fill their column from the top, so the tile at depth row has y = 8 * row.
		if (y < 0) {
			return null;
		}
		int c = column;
		// For example, y = 24 is row 2.
		int row = y >> 3;
		switch (direction) {
		// Directions: 0 left, 1 up, 2 down, 3 right. 3 - d is the opposite direction.
		case 0:
			c--;
			break;
		case 1:
			row--;
			break;
		case 2:
			row++;
			break;
		default:
			c++;
			break;
		}
		if (c < 0 || c >= 10 || row < 0 || row >= owner.gridCount[c]) {
			return null;
		}
		// Row 0 sits at gridHead - 1 in the 17-slot ring. Adding 34 keeps the operand
		// non-negative. For example, head 0 and row 0 give index 16.
		return owner.cellGrid[c][(owner.gridHead[c] - 1 - row + 34) % 17];
	}

	public final void setLevel(byte level)
	{
		if (level >= 0) {
			// A member of a chain bursts in the chain's kind. A bonus member bursts its neighbours
			// with it, the others only hit them.
			baseKind = level;
			explode();
			for (int d = 0; d < 4; d++) {
				Tile neighbor = neighbor(d);
				if (neighbor != null) {
					// A hit with -1 never calls setLevel again, so a chain burst reaches only its
					// direct neighbours.
					if (bonus) {
						neighbor.explode();
					} else {
						neighbor.setLevel((byte) -1);
					}
				}
			}
			return;
		}
		// -1 is a hit from a neighbouring burst.
		if (state != 0) {
			return;
		}
		if (isLocked(kind)) {
			// Two hits open phases 1 and 2, and the third hit bursts the tile.
			if (phase == 2) {
				explode();
			} else {
				phase++;
				move(0);
				owner.dirtyColumns[column] = true;
			}
		} else if (kind == 13) {
			kind = 12;
			baseKind = 12;
			linkKind = 12;
			dirtyDraw = true;
			owner.dirtyColumns[column] = true;
		} else if (kind == 6) {
			explode();
			for (int d = 0; d < 4; d++) {
				Tile neighbor = neighbor(d);
				if (neighbor != null) {
					neighbor.explode();
				}
			}
		} else if (kind == 7 || kind == 12 || kind == 14) {
			explode();
		}
	}

	public final boolean infect()
	{
		// Only resting colours that are not already infected can catch it.
		if (state != 0 || infectTime > 0 || !isSpecial(kind)) {
			return false;
		}
		infectTime = 3000;
		dirtyDraw = true;
		owner.dirtyColumns[column] = true;
		return true;
	}

	public final int chainLength(int from)
	{
		// Floods the resting unmarked tiles of the same link kind, never back in the direction
		// it came from. Each part found is spliced into this tile's ring through next.
		marked = true;
		// The ring starts with this tile alone.
		next = this;
		int count = 1;
		for (int d = 0; d < 4; d++) {
			if (d == from) {
				continue;
			}
			Tile neighbor = neighbor(d);
			// marked stays set after the flood, so a tile is counted in one chain only. setup and
			// release clear it.
			if (neighbor != null && !neighbor.marked && neighbor.state == 0 && neighbor.linkKind == linkKind) {
				// 3 - d is the direction back to this tile.
				count += neighbor.chainLength(3 - d);
				// Joins the two rings. For example, A→A joined with B→C→B gives A→C→B→A.
				Tile following = next;
				next = neighbor.next;
				neighbor.next = following;
			}
		}
		return count;
	}

	// colours, matched by checkChains
	public static boolean isSpecial(int kind)
	{
		return kind >= 0 && kind <= 5;
	}

	// picked up one at a time, opened by neighbouring bursts
	public static boolean isLocked(int kind)
	{
		return kind >= 8 && kind <= 11;
	}

	// colours: kind 0 has its own burst frames, which every other kind shares
	public static boolean isPlain(int kind)
	{
		return kind >= 0 && kind <= 5;
	}

	// cannot be picked up
	public static boolean isEmpty(int kind)
	{
		return kind == 12 || kind == 13;
	}

	public static boolean canStack(int kind, int held)
	{
		return kind == held;
	}
}
