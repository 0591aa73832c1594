/*
 * Plays back a battle as a queue of frames on a 96-pixel board that shows six columns and six rows
 * of actors. load parses a record into actors and pending frames, and both load and advance lock
 * pendingFrames while they touch it. render draws the header, bar and speed slider. Each time
 * frameDelay has passed since lastTick, render calls advance to apply the next frame to the
 * actors, then animates and draws every actor. isReady holds drawing back until a header record
 * has loaded and sizes the text area, and adjustSpeed changes the shared frameDelay.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public abstract class BattleScreen extends Screen {

	/**
	 * Milliseconds per frame, compared against System.currentTimeMillis differences; it is static,
	 * so the chosen speed is shared by every battle screen.
	 */
	public static short frameDelay = 1600;

	public final Integer barImageId = new Integer(41258);

	private final Integer idleImageId = new Integer(41262);

	private final Integer activeImageId = new Integer(41263);

	private final Integer sliderImageId = new Integer(41264);

	private final Integer pressedImageId = new Integer(41299);

	public final Integer overlayImageId = new Integer(41332);

	public final Integer labelImageId = new Integer(41329);

	/**
	 * adjustSpeed moves frameDelay by this step, and because the 1600 default and both bounds are
	 * multiples of 200, the delay lands exactly on each bound.
	 */
	private short speedStep = 200;

	private short maxDelay = 3200;

	private short minDelay = 200;

	public int battleId;

	public Frame currentFrame;

	public boolean playing;

	public Vector pendingFrames;

	public long lastTick;

	public Integer headerId;

	public boolean loaded;
	
	/**
	 * Pixels from originY down to the header image; screens taller than 128 pixels get 15 instead
	 * of 4.
	 */
	public int topOffset = 4;

	/**
	 * Set by isReady: y of the first frame text row, one pixel below the bar.
	 */
	public int contentTop;

	public int contentRows;

	/**
	 * Queues the fixed board images before any record arrives; header, label, actor and frame
	 * images are queued later by load.
	 */
	public BattleScreen(final int dataId, final Screen parent) {
		super(dataId, 4, parent);
		queueImage(this.barImageId);
		queueImage(this.idleImageId);
		queueImage(this.activeImageId);
		queueImage(this.sliderImageId);
		queueImage(this.pressedImageId);
		this.pendingFrames = new Vector();
		if (MainCanvas.instance.screenHeight > 128) {
			this.topOffset = 15;
		}
	}

	/**
	 * Parses a record from start. With hasHeader it reads a header image id, a label image id and
	 * label string (copied into entry only when entry is non-null), then the actor list; every
	 * record then gives a frame count and that many frames, appended to pendingFrames. All image
	 * ids met are queued before loadResources runs, and loaded and headerId change only for header
	 * records, so a frames-only record never makes the screen ready.
	 */
	public final void load(final byte[] data, final boolean hasHeader,
			final int start, final ItemEntry entry) {
		// The offset walks the whole record, so the optional header block must be parsed before
		// the frame count.
		final IntValue offset = new IntValue(start);
		Integer id = null;
		if (hasHeader) {
			id = new Integer(NetworkClient.readShort(data, offset.value));
			offset.value += 2;

			queueImage(id);
			final Integer labelId = new Integer(NetworkClient.readShort(data, offset.value));
			offset.value += 2;

			final String label = NetworkClient.readString(data, offset);
			if (entry != null) {
				entry.iconId = labelId;
				entry.title = label;
				queueImage(labelId);
			}
			final int count = NetworkClient.readInt(data, offset.value);
			offset.value += 4;

			// Actors are rebuilt only when a header is present; otherwise frames are appended to
			// the existing entries.
			entries = new Vector();
			for (int i = 0; i < count; ++i) {
				final SpriteObject actor = new UnitSprite(data, offset);
				queueImage(actor.shapeId);
				actor.insertInOrder(entries, false);
			}
		}
		// Locked so advance never takes a frame from a partly appended batch.
		synchronized (this.pendingFrames) {
			final int count = NetworkClient.readInt(data, offset.value);
			offset.value += 4;

			for (int i = 0; i < count; ++i) {
				final Frame frame = new Frame(data, offset);
				queueImage(frame.primaryId);
				queueImage(frame.secondaryId);
				this.pendingFrames.addElement(frame);
			}
		}
		super.loadResources();
		if (hasHeader) {
			this.headerId = id;
			this.loaded = true;
		}
	}

	/**
	 * Takes the next queued frame and applies its cells to matching entries; an empty queue stops
	 * playback and clears action images.
	 */
	private void advance(final long now) {
		synchronized (this.pendingFrames) {
			if (this.pendingFrames.size() > 0) {
				this.playing = true;
				this.currentFrame = (Frame) this.pendingFrames.elementAt(0);
				this.pendingFrames.removeElementAt(0);

				// Smallest target row found outside the visible rows, or -1 while there is none.
				int minY = -1;
				// A copy is walked, since a move re-sorts the list itself.
				final Object[] actors = new Object[entries.size()];
				entries.copyInto(actors);
				for (int i = 0; i < actors.length; ++i) {
					final UnitSprite actor = (UnitSprite) actors[i];

					// Defaults for entries that have no cell in this frame.
					actor.actionImageId = null;
					actor.flags = 0;
					actor.mirrored = false;
					for (int j = 0; j < this.currentFrame.parts.length; ++j) {
						final FrameCell cell = this.currentFrame.parts[j];
						// Only the first cell naming this actor is applied, because of the break
						// at the end of the match.
						if (actor.frameId != cell.actorId) {
							continue;
						}
						if (cell.kind == 4) {
							actor.dead = true;
						}

						// Only the frame's leading cell carries the action image; mirrored marks
						// actors this frame touches, which render draws with the active icon.
						actor.actionImageId = (j == 0) ? this.currentFrame.secondaryId : null;
						actor.anchorMode = this.currentFrame.kind;
						actor.mirrored = true;
						if (actor.x != cell.x || actor.y != cell.y) {
							// scroll the view when the target row is outside it
							if ((this.scrollOffset > cell.y || cell.y >= this.scrollOffset + 6)
									&& (minY == -1 || minY > cell.y)) {
								// E.g. scrollOffset 0 and cell.y 8: row 8 is outside rows 0..5, so
								// minY becomes 8, or the actor's current y if that is smaller, so
								// the top of the view covers where the move starts.
								minY = cell.y;
								if (actor.y < minY) {
									minY = actor.y;
								}
							}
							actor.enqueueMove(cell.x, cell.y, frameDelay, now);
							// Reinserted with removeFirst so the list is re-sorted for the new
							// position without holding the actor twice.
							actor.insertInOrder(entries, true);
						}
						// flags gets the change from the stored value and xEnd keeps the new one:
						// stored 30 and cell health 22 give flags -8.
						actor.flags = cell.health - actor.xEnd;
						actor.xEnd = cell.health;
						break;
					}
					// Applied inside the actor loop, so later actors are tested against the
					// updated view.
					if (minY != -1) {
						this.scrollOffset = minY;
					}
				}
			} else {
				// Empty queue: playback stops, and leftover action images and deltas from the last
				// frame are cleared.
				this.playing = false;
				for (int i = 0; i < entries.size(); ++i) {
					final UnitSprite actor = (UnitSprite) entries.elementAt(i);
					actor.actionImageId = null;
					actor.flags = 0;
				}
			}
		}
	}

	/**
	 * Clamps into 0..maxExclusive-1, e.g. (7, 5) gives 4 and (-1, 5) gives 0.
	 */
	private static int clampIndex(final int val, final int maxExclusive) {
		if (val < 0) {
			return 0;
		}
		if (val >= maxExclusive) {
			return maxExclusive - 1;
		}
		return val;
	}

	/**
	 * Draws the whole screen and drives playback timing; when hidePending is set and a tick leaves
	 * the queue empty, nothing after the bar is drawn for that call.
	 */
	public final void render(final boolean showMovies, final boolean hidePending,
			final boolean showOverlay, final boolean showLabel) {
		drawTitle();
		final Image header = getImage(headerId);
		MainCanvas.instance.drawImage(header, MainCanvas.instance.centerX, MainCanvas.instance.originY
				+ this.topOffset, Graphics.TOP | Graphics.HCENTER);

		final Image bar = getImage(barImageId);
		if (NetworkClient.instance.settings[1]) {
			MainCanvas.instance.drawImage(bar, MainCanvas.instance.centerX, MainCanvas.instance.originY
					+ this.topOffset, Graphics.TOP | Graphics.HCENTER);
		}
		// The 96-pixel board is centred horizontally and centred vertically within the bar's
		// height, even when the bar itself is not drawn.
		final int boardX = MainCanvas.instance.centerX - 48;
		final int boardY = MainCanvas.instance.originY
				+ this.topOffset + (bar.getHeight() - 96 >> 1);

		final long now = System.currentTimeMillis();
		// A lastTick of 0 makes the first call advance at once; after that, one frame is consumed
		// each time frameDelay has elapsed.
		if (this.lastTick == 0L || now - this.lastTick >= frameDelay) {
			this.lastTick = now;
			this.advance(now);
			if (hidePending && this.pendingFrames.size() == 0) {
				return;
			}
		}
		// Slider cell 0..4, higher for shorter delays: 1600 gives 4 - 1400*5/3000 = 2, 200 gives
		// 4, and 3200 gives -1, clamped to 0.
		int sliderCell = clampIndex(
				4 - (frameDelay - this.minDelay) * 5
						/ (this.maxDelay - this.minDelay), 5);
		// Any Throwable while drawing the slider is swallowed, so the rest of the screen still
		// draws.
		try {
			final Image image = getImage(sliderImageId);
			final int cellWidth = image.getWidth() / 5;
			MainCanvas.instance.graphics.drawRegion(image, sliderCell * cellWidth, 0, cellWidth,
					image.getHeight(), Sprite.TRANS_NONE, MainCanvas.instance.centerX + (bar.getWidth() >> 1),
					MainCanvas.instance.originY + this.topOffset, Graphics.TOP
							| Graphics.RIGHT);
		} catch (final Throwable t) {
		}
		if (showOverlay) {
			MainCanvas.instance.drawImage(getImage(overlayImageId), MainCanvas.instance.centerX,
					MainCanvas.instance.originY + this.topOffset, Graphics.BOTTOM
							| Graphics.HCENTER);
		}
		if (showLabel) {
			MainCanvas.instance.drawImage(getImage(labelImageId), MainCanvas.instance.centerX,
					MainCanvas.instance.originY + this.topOffset + bar.getHeight(),
					Graphics.TOP | Graphics.HCENTER);
		}
		// The visible window is six columns from firstVisibleIndex and six rows from scrollOffset.
		final int maxX = this.firstVisibleIndex + 6;
		final int maxY = this.scrollOffset + 6;
		for (int i = 0; i < entries.size(); ++i) {
			final UnitSprite actor = (UnitSprite) entries.elementAt(i);
			actor.stepDuration = frameDelay;
			final byte status = actor.updateStep(now, false);
			Image action;
			if ((action = actor.actionImageId == null ? null : getImage(actor.actionImageId)) != null) {
				// The action image column follows progress through the frame: 800 ms into a 1600
				// ms frame gives 4*800/1600 = 2, and the long multiply keeps the product from
				// overflowing int.
				actor.frameCol = clampIndex((int) (4L * (now - this.lastTick) / frameDelay), 4);
			}
			final Sprite shape = getSprite(actor.shapeId, 5, 5);
			// Actors touched by the current frame use the active icon, and dead actors also get
			// the pressed image.
			final Image icon = getImage(actor.mirrored ? activeImageId : idleImageId);
			final Image iconPressed = actor.dead ? getImage(pressedImageId) : null;
			actor.draw(shape, boardX, boardY, firstVisibleIndex, scrollOffset, maxX, maxY, now,
					icon, action, iconPressed);
			// Step status 3 marks an actor that continues along its path each render.
			if (status == 3) {
				final ListNode move = actor.pollPendingMove();
				if (move != null) {
					actor.setTarget(move.left, move.top, frameDelay, now, true);
				}
			}
		}
		if (showMovies && this.currentFrame != null
				&& this.currentFrame.primaryId != null) {
			// The frame's primary image is drawn at the board centre, with its column picked by
			// the same elapsed-time fraction as the actor actions.
			MainCanvas.instance.drawSprite(getSprite(this.currentFrame.primaryId, 4, 1), -1,
					clampIndex((int) (4L * (now - this.lastTick) / frameDelay),
							4), boardX + 48, boardY + 48, true);
		}
		if (showMovies && this.currentFrame != null
				&& this.currentFrame.texts != null) {
			// Frame texts fill rows downward from contentTop; only the first contentRows lines are
			// drawn.
			int rowY = this.contentTop;
			for (int j = 0; j < this.contentRows; ++j) {
				if (j < this.currentFrame.texts.length) {
					MainCanvas.instance.tertiaryFont.drawText(this.currentFrame.texts[j],
							MainCanvas.instance.panelLeftX, rowY,
							Graphics.TOP | Graphics.LEFT);
					rowY += MainCanvas.instance.rowSpacing
							+ 1;
				}
			}
		}
	}

	/**
	 * Ready only once the base resources are ready and a header record has been parsed. It also
	 * records where text rows start and how many fit above an 18-pixel bottom margin: originY 0,
	 * viewHeight 208, topOffset 15, a bar 40 high and rowSpacing 12 give contentTop 56 and
	 * (208-56-18)/13 = 10 rows.
	 */
	public final boolean isReady() {
		final boolean ready = super.isReady() && this.loaded;
		if (ready) {
			final Image bar = getImage(barImageId);
			if (bar != null) {
				this.contentTop = MainCanvas.instance.originY + this.topOffset
						+ bar.getHeight() + 1;
				this.contentRows = (MainCanvas.instance.originY + MainCanvas.instance.viewHeight
						- this.contentTop - 18)
						/ (MainCanvas.instance.rowSpacing + 1);
			}
		}
		return ready;
	}

	/**
	 * Event 2 lengthens frameDelay (slower playback) only while it is below maxDelay, and event 3
	 * shortens it only while it is above minDelay, each by speedStep; other events are ignored.
	 */
	public void adjustSpeed(final int event) {
		switch (event) {
		case 2: {
			if (frameDelay < this.maxDelay) {
				frameDelay += this.speedStep;
				break;
			}
			break;
		}
		case 3: {
			if (frameDelay > this.minDelay) {
				frameDelay -= this.speedStep;
				break;
			}
			break;
		}
		}
	}
}
