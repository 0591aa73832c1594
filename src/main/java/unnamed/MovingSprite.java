/*
 * Animates a map sprite that steps from tile to tile, 16 pixels per tile, with a queue of further
 * moves. setTarget starts a step and picks the facing and mirror from its direction. xOffsetAt and
 * yOffsetAt interpolate the pixel offset over stepDuration. updateStep, called with the current
 * time, advances the walk frame and commits the target tile once the offset reaches its end.
 * enqueueMove either starts a step or queues it, pollPendingMove returns queued moves in order,
 * and the pendingMoves vector serves as the lock for these queue operations. draw places the
 * current frame and, for a short time after the sprite comes into view, a label badge.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class MovingSprite extends SpriteObject {
	/**
	 * Not final, so the badge time (milliseconds after the sprite first appears in view) and the
	 * overlay blink period can be changed at run time.
	 */
	public static long DISPLAY_MS = 2000L;
	public static long BLINK_INTERVAL_MS = 300L;
	/**
	 * Time of the first draw since the sprite last came into view. 0 means not yet timed, and
	 * leaving the viewport resets it so the badge shows again.
	 */
	private long startTime;
	private long blinkStartTime;
	private boolean blinkOn = true;
	/**
	 * Walk cycle of frame offsets within a facing's block of five frames; frameIndex steps through
	 * it.
	 */
	public static final byte[] FRAME_SEQUENCE = { 0, 1, 2, 1, 0, 3, 4, 3 };
	/**
	 * Set to 0 through 4 by setTarget or randomly in the constructor. frame = 5 * facing + offset,
	 * so the frames used here run from 0 to 24.
	 */
	public byte facing;
	public byte frameIndex;
	public byte transform;
	/**
	 * Pixel offset to the target tile, (target - current) << 4, held until updateStep commits the
	 * step and clears it.
	 */
	private int dx;
	public int dy;
	/**
	 * Milliseconds the current step takes, after scaling and clamping in setTarget.
	 */
	public int stepDuration;
	private long lastUpdate;
	/**
	 * Set only by the offset -1 constructor; such sprites report each new target with code 61977.
	 */
	private boolean tracked;
	private byte stepCounter;
	/**
	 * When set, draw defers to the superclass and isSolid returns true.
	 */
	public boolean frozen;
	public String label;
	/**
	 * Number of dots drawn in the badge under the label.
	 */
	private byte labelBars;
	private Vector pendingMoves;
	
	public MovingSprite() {
		pendingMoves = new Vector();
		transform = Sprite.TRANS_NONE;
		kind = 1;
		super.stepPercent = 100;
	}
	
	public MovingSprite(byte[] data, int offset) {
		super(data, offset);
		pendingMoves = new Vector();
		transform = Sprite.TRANS_NONE;
		// Offset -1 selects a fixed layout read from the start of data: ints at 0, 4 and 8, shorts
		// at 19 and 21, and the mirror flag byte at 23. The sprite starts at rest, with its target
		// on its own tile.
		if (offset == -1) {
			tracked = true;
			frameId = NetworkClient.readInt(data, 0);
			x = NetworkClient.readInt(data, 4);
			xEnd = x + 1;
			y = NetworkClient.readInt(data, 8);
			yEnd = y + 1;
			kind = 1;
			targetX = x;
			targetY = y;
			super.stepPercent = NetworkClient.readShort(data, 19);
			shapeId = new Integer(NetworkClient.readShort(data, 21));
			mirrored = data[23] == 1 ? true : false;
			return;
		}
		// Rotation in degrees from the record; any value other than 90, 180 or 270 means no
		// transform. setTarget later resets it to none.
		switch (NetworkClient.readShort(data, offset + 16)) {
		case 90: transform = Sprite.TRANS_ROT90; break;
		case 180: transform = Sprite.TRANS_ROT180; break;
		case 270: transform = Sprite.TRANS_ROT270; break;
		default: transform = Sprite.TRANS_NONE; break;
		}
		if (kind == 2) {
			// Kind 2 sprites start at a random point of the walk cycle and with a random facing
			// from 0 to 4.
			frameIndex = (byte)((NetworkClient.randomInt() & 255) % FRAME_SEQUENCE.length);
			facing = (byte)((NetworkClient.randomInt() & 255) % 5);
		}
		// The badge label is the record's byte shown in decimal.
		label = String.valueOf(data[offset + 23]);
		labelBars = data[offset + 24];
		mirrored = data[offset + 25] == 1 ? true : false;
		int codeIndex = NetworkClient.readShort(data, offset + 26);
		// 65535 marks no extra id and leaves extraId unset.
		if (codeIndex != 65535) extraId = new Integer(codeIndex);
		super.stepPercent = NetworkClient.readShort(data, offset + 28);
	}
	
	public final boolean hasPendingMoves() {
		synchronized (pendingMoves) {
			// A step in progress (target not yet committed) counts as pending, not only queued
			// moves.
			return targetX != x ||
			targetY != y ||
			pendingMoves.size() > 0;
		}
	}
	
	public final ListNode pollPendingMove() {
		ListNode pendingMove;
		synchronized (pendingMoves) {
			if (pendingMoves.size() > 0) {
				pendingMove = (ListNode)pendingMoves.elementAt(0);
				pendingMoves.removeElementAt(0);
				return pendingMove;
			}
			return null;
		}
	}
	
	/**
	 * Returns 3 when the running step has just finished and its target tile was committed, and 1
	 * when idle and not kind 2. Otherwise it returns 2, after advancing the walk frame on every
	 * second call. Example: with dx = 32 and stepDuration 400, at 200 ms the offset is 16, not dx,
	 * so it returns 2; from 400 ms the offset equals 32, so the step commits and returns 3.
	 */
	public final byte updateStep(long now, boolean updateEnd) {
		int currentDx = xOffsetAt(now);
		int currentDy = yOffsetAt(now);
		// The empty branch means the offset is still moving toward dx, so only the frame animation
		// below runs.
		if (currentDx != dx || currentDy != dy) ;
		else if (dx != 0 || dy != 0) {
			// the step is finished: commit the target position
			dx = 0;
			dy = 0;
			// updateEnd shifts xEnd and yEnd by the same tile delta, keeping the sprite's extent
			// beside its origin.
			if (updateEnd) xEnd += targetX - x;
			x = targetX;
			if (updateEnd) yEnd += targetY - y;
			y = targetY;
			return 3;
		} else if (kind != 2) return 1;
		
		// Reached while moving, or when idle and kind 2, so kind 2 sprites keep cycling frames at
		// rest; the index wraps at the end of FRAME_SEQUENCE.
		stepCounter++;
		if (stepCounter > 1) {
			stepCounter = 0;
			frameIndex++;
			if (frameIndex >= FRAME_SEQUENCE.length) frameIndex = 0;
		}
		return 2;
	}
	
	public final void setTarget(
		int destX,
		int destY,
		int travelDuration, 
		long now, 
		boolean resetPhase
	) {
		targetX = destX;
		targetY = destY;
		// Shift binds looser than subtraction, so this is the tile delta times 16 pixels.
		dx = targetX - x << 4;
		dy = targetY - y << 4;
		if (resetPhase) {
			stepDuration = travelDuration;
		} else {
			// When chaining, the time the previous step overran its end is taken off the new step.
			// lastUpdate 1000, stepDuration 300 and now 1350 give 50, so a 300 ms travel becomes
			// 250 ms.
			int elapsed = (int)(now - lastUpdate - stepDuration);
			if (elapsed < 0) elapsed = 0;
			stepDuration = travelDuration - elapsed;
		}
		// stepPercent scales the duration, so 250 at 50 percent gives 125. The result is then kept
		// between 50 ms and four times travelDuration.
		if (super.stepPercent != 100) stepDuration = stepDuration * super.stepPercent / 100;
		if (stepDuration < 50) stepDuration = 50;
		else if (stepDuration > travelDuration << 2) stepDuration = travelDuration << 2;
		lastUpdate = now;
		// Facing from direction: 2 for a downward diagonal, 4 for horizontal, 3 for an upward
		// diagonal, 1 for straight up, and 0 for straight down or no move. Moves with dx > 0 use
		// the mirrored frames.
		transform = Sprite.TRANS_NONE;
		if (dy > 0 && dx > 0) {
			transform = Sprite.TRANS_MIRROR;
			facing = 2;
		} else if (dy > 0 && dx < 0) {
			facing = 2;
		} else if (dy == 0 && dx > 0) {
			transform = Sprite.TRANS_MIRROR;
			facing = 4;
		} else if (dy == 0 && dx < 0) {
			facing = 4;
		} else if (dy < 0 && dx > 0) {
			transform = Sprite.TRANS_MIRROR;
			facing = 3;
		} else if (dy < 0 && dx < 0) {
			facing = 3;
		} else if (dy < 0 && dx == 0) {
			facing = 1;
		} else {
			facing = 0;
		}
		
		if (tracked) NetworkClient.instance.sendTripleValue(null, 61977, frameId, targetX, targetY, true);
	}
	
	public final void enqueueMove(int destX, int destY, short duration, long now) {
		synchronized (pendingMoves) {
			// A running step or a non-empty queue makes the move wait its turn; otherwise it
			// starts at once with a fresh phase. Holding the queue lock keeps the check and the
			// append together.
			if (hasPendingMoves()) {
				pendingMoves.addElement(new ListNode(destX, destY, duration, null));
			} else
				setTarget(destX, destY, duration, now, true);
		}
	}
	
	public final void draw(
		Object imageResource, 
		Object overlayImage, 
		int offsetX, 
		int offsetY, 
		int viewportMinX, 
		int viewportMinY, 
		int viewportMaxX, 
		int viewportMaxY,
		long now
	) {
		if (frozen) {
			super.draw(
				imageResource, overlayImage, offsetX, offsetY, viewportMinX,
				viewportMinY, viewportMaxX, viewportMaxY, now
			);
			return;
		}
		if (imageResource == null) return;
		Sprite sprite = (Sprite)imageResource;
		// Starts from the pixel at the sprite's far tile edge (xEnd) relative to the viewport.
		int drawX = xEnd - viewportMinX << 4;
		int anchorH;
		// Either anchor yields the same screen left, (xEnd - viewportMinX) * 16 - width + offsets,
		// so xEnd 5, viewportMinX 2 and width 16 give 32. The anchor test only decides visibility,
		// and a sprite with neither edge in view is skipped.
		if (xEnd >= viewportMinX && xEnd < viewportMaxX) anchorH = Graphics.RIGHT;
		else if (x >= viewportMinX && x < viewportMaxX) {
			drawX -= sprite.getWidth();
			anchorH = Graphics.LEFT;
		} else {
			// Out of view: clearing startTime makes the badge show again when the sprite returns.
			startTime = 0L;
			return;
		}
		drawX += offsetX + xOffsetAt(now);
		int drawY = yEnd - viewportMinY << 4;
		int anchorV;
		if (yEnd >= viewportMinY && yEnd < viewportMaxY) anchorV = Graphics.BOTTOM;
		else if (y >= viewportMinY && y < viewportMaxY) {
			drawY -= sprite.getHeight();
			anchorV = Graphics.TOP;
		} else {
			startTime = 0L;
			return;
		}
		drawY += offsetY + yOffsetAt(now);
		// Any Throwable from drawing ends the draw quietly and skips the badge.
		try {
			int adjustedX = anchorH == Graphics.RIGHT ? sprite.getWidth() : 0;
			int adjustedY = anchorV == Graphics.BOTTOM ? sprite.getHeight() : 0;
			int screenX = drawX - adjustedX;
			int screenY = drawY - adjustedY;
			// The frame is the facing's block of five plus the walk-cycle offset; facing 3 at
			// frameIndex 5 gives 15 + 3 = 18.
			int frameOffset = FRAME_SEQUENCE[frameIndex];
			int frame = 5 * facing + frameOffset;
			MainCanvas.instance.drawSprite(sprite, transform, frame, screenX, screenY, false);
			if (startTime == 0L)
				startTime = now;
			if (blinkStartTime == 0L)
				blinkStartTime = now;
			// The badge and blinking overlay appear only for untracked sprites, and only for
			// DISPLAY_MS after startTime.
			if (!tracked && now - startTime < DISPLAY_MS) {
				// label badge with up to four dots above and the rest below
				drawX = drawX - adjustedX;
				drawY = drawY - 11;
				// The fill colour depends on mirrored. The 9 by 11 box sits 11 pixels above drawY,
				// with the label one pixel in.
				MainCanvas.instance.graphics.setColor(mirrored ? 0 : 16711680);
				MainCanvas.instance.graphics.fillRect(drawX, drawY, 9, 11);
				drawX++;
				int rowX = drawX;
				MainCanvas.instance.detailFont.drawText(label, drawX, drawY, Graphics.TOP | Graphics.LEFT);
				drawY += 9;
				MainCanvas.instance.graphics.setColor(16777181);
				byte barIndex = 0;
				// With labelBars 6, four dots go on the first row and two more on the second, each
				// dot two pixels apart.
				while (barIndex < 4) {
					if (labelBars > barIndex) {
						MainCanvas.instance.graphics.fillRect(drawX, drawY - 2, 1, 1);
						drawX += 2;
					}
					barIndex++;
				}
				drawX = rowX;
				while (barIndex < labelBars) {
					MainCanvas.instance.graphics.fillRect(drawX, drawY, 1, 1);
					drawX += 2;
					barIndex++;
				}
				// blinkOn toggles each time more than BLINK_INTERVAL_MS has passed; the overlay is
				// drawn at the sprite's top-left only while it is on.
				if (now - blinkStartTime > BLINK_INTERVAL_MS) {
					blinkStartTime = now;
					blinkOn = !blinkOn;
				}
				if (blinkOn && overlayImage != null)
					MainCanvas.instance.drawImage((Image)overlayImage, screenX, screenY, Graphics.TOP | Graphics.LEFT);
			}
		} catch (Throwable t) {}
	}
	
	/**
	 * Linear share of dx by elapsed time, clamped to dx. dx 32 and stepDuration 400 give 8 at 100
	 * ms and 32 from 400 ms on. A zero dx or duration gives 0 and avoids division by zero.
	 */
	public final int xOffsetAt(long now) {
		int offset = 0;
		if (dx != 0 && stepDuration != 0) {
			offset = (int)(dx * (now - lastUpdate) / stepDuration);
		}
		if ((offset > dx && dx > 0) || (offset < dx && dx < 0)) offset = dx;
		return offset;
	}
	
	/**
	 * Same interpolation and clamp as xOffsetAt, applied to dy.
	 */
	public final int yOffsetAt(long now) {
		int offset = 0;
		if (dy != 0 && stepDuration != 0) {
			offset = (int)(dy * (now - lastUpdate) / stepDuration);
		}
		if ((offset > dy && dy > 0) || (offset < dy && dy < 0)) offset = dy;
		return offset;
	}
	
	public final boolean isSolid() {
		return frozen;
	}
	
	/**
	 * Checks only queued moves, not the step currently running.
	 */
	public final boolean hasPendingAt(int left, int top) {
		synchronized (pendingMoves) {
			int i = 0;
			for (; i < pendingMoves.size(); i++) {
				ListNode moveNode = (ListNode)pendingMoves.elementAt(i);
				if (moveNode.left == left && moveNode.top == top) return true;
			}
			return false;
		}
	}
	
	/**
	 * Always empties the queue. With clearMoves the sprite also jumps to its target tile with a
	 * one-tile extent and no offset, which ends the running step.
	 */
	public final void resetTo(boolean clearMoves) {
		synchronized (pendingMoves) {
			pendingMoves.removeAllElements();
			if (clearMoves) {
				x = targetX;
				y = targetY;
				xEnd = targetX + 1;
				yEnd = targetY + 1;
				dx = 0;
				dy = 0;
			}
		}
	}
	
	public final ListNode peekLastMove() {
		synchronized (pendingMoves) {
			if (pendingMoves.size() > 0)
				return (ListNode)pendingMoves.elementAt(pendingMoves.size() - 1);
			return null;
		}
	}
	
	/**
	 * Adds in reverse: the last element of moves is queued first and element 0 last. Only
	 * pendingMoves is locked, not moves.
	 */
	public final void appendMoves(Vector moves) {
		synchronized (pendingMoves) {
			int insertIndex = moves.size() - 1;
			while (insertIndex >= 0) {
				pendingMoves.addElement(moves.elementAt(insertIndex));
				insertIndex--;
			}
		}
	}
	
	public final int pendingCount() {
		synchronized (pendingMoves) {
			return pendingMoves.size();
		}
	}
	
	/**
	 * The frame offset returns to FRAME_SEQUENCE[0].
	 */
	public final void resetFrame() {
		frameIndex = 0;
	}
}
