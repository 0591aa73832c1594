package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public abstract class AnimatedSprite extends Screen {

	/**
	 * Shared by every instance, in milliseconds; changed in steps of 200 between 200 and 3200.
	 */
	public static short frameDelay = 1600;

	public final Integer barImageId = new Integer(41258);

	private final Integer idleImageId = new Integer(41262);

	private final Integer activeImageId = new Integer(41263);

	private final Integer sliderImageId = new Integer(41264);

	private final Integer pressedImageId = new Integer(41299);

	public final Integer overlayImageId = new Integer(41332);

	public final Integer labelImageId = new Integer(41329);

	private short speedStep = 200;

	private short maxDelay = 3200;

	private short minDelay = 200;

	public int state;

	public RecordHeader currentFrame;

	public boolean playing;

	public Vector pendingFrames;

	public long lastTick;

	public Integer headerId;

	public boolean loaded;
	
	public int topOffset = 4;

	public int contentTop;

	public int contentRows;

	public AnimatedSprite(final int id, final Screen parent) {
		super(id, 4, parent);
		queueImage(this.barImageId);
		queueImage(this.idleImageId);
		queueImage(this.activeImageId);
		queueImage(this.sliderImageId);
		queueImage(this.pressedImageId);
		this.pendingFrames = new Vector();
		// Screens taller than 128 pixels get a larger top margin.
		if (MainCanvas.instance.screenHeight > 128) {
			this.topOffset = 15;
		}
	}

	public final void load(final byte[] data, final boolean resetSize,
			final int dataPtr, final NumberedItem2 entry) {
		// The cursor walks the whole record, so the optional header block must be parsed before
		// the frame count.
		final IntValue cursor = new IntValue(dataPtr);
		Integer id = null;
		if (resetSize) {
			id = new Integer(NetworkClient.readShort(data, cursor.value));
			cursor.value += 2;

			queueImage(id);
			final Integer labelId = new Integer(NetworkClient.readShort(data, cursor.value));
			cursor.value += 2;

			final String label = NetworkClient.readString(data, cursor);
			if (entry != null) {
				entry.boxedValue = labelId;
				entry.title = label;
				queueImage(labelId);
			}
			final int count = NetworkClient.readInt(data, cursor.value);
			cursor.value += 4;

			// Actors are rebuilt only when a header is present; otherwise frames are appended to
			// the existing entries.
			entries = new Vector();
			for (int i = 0; i < count; ++i) {
				final SpriteObject object = new UnitSprite(data, cursor);
				queueImage(object.shapeId);
				object.insertInOrder(entries, false);
			}
		}
		// Locked against advance, which takes frames from the same vector on the render path.
		synchronized (this.pendingFrames) {
			final int count = NetworkClient.readInt(data, cursor.value);
			cursor.value += 4;

			for (int i = 0; i < count; ++i) {
				final RecordHeader frame = new RecordHeader(data, cursor);
				queueImage(frame.primaryId);
				queueImage(frame.secondaryId);
				this.pendingFrames.addElement(frame);
			}
		}
		super.loadResources();
		// The header id and loaded flag are set only after images are requested, so isReady cannot
		// report true for a partly loaded record.
		if (resetSize) {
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
				this.currentFrame = (RecordHeader) this.pendingFrames.elementAt(0);
				this.pendingFrames.removeElementAt(0);

				int minY = -1;
				// A copy is walked, since a move re-sorts the list itself.
				final Object[] actors = new Object[entries.size()];
				entries.copyInto(actors);
				for (int i = 0; i < actors.length; ++i) {
					final UnitSprite actor = (UnitSprite) actors[i];

					// Defaults for entries that have no cell in this frame.
					actor.typeId = null;
					actor.flags = 0;
					actor.mirrored = false;
					for (int j = 0; j < this.currentFrame.parts.length; ++j) {
						final Header cell = this.currentFrame.parts[j];
						if (actor.frameId != cell.timestamp) {
							continue;
						}
						if (cell.kind == 4) {
							actor.instant = true;
						}

						// Only the frame's first cell carries the frame's action image.
						actor.typeId = (j == 0) ? this.currentFrame.secondaryId : null;
						actor.anchorMode = this.currentFrame.kind;
						actor.mirrored = true;
						if (actor.x != cell.height || actor.y != cell.width) {
							// scroll the view when the target row is outside it
							if ((this.scrollOffset > cell.width || cell.width >= this.scrollOffset + 6)
									&& (minY == -1 || minY > cell.width)) {
								minY = cell.width;
								if (actor.y < minY) {
									minY = actor.y;
								}
							}
							actor.enqueueMove(cell.height, cell.width, frameDelay, now);
							// Re-sorted because the move changed its y and x order.
							actor.insertInOrder(entries, true);
						}
						// flags holds the change in xEnd since the previous frame.
						actor.flags = cell.duration - actor.xEnd;
						actor.xEnd = cell.duration;
						break;
					}
					if (minY != -1) {
						this.scrollOffset = minY;
					}
				}
			} else {
				this.playing = false;
				for (int i = 0; i < entries.size(); ++i) {
					final UnitSprite object = (UnitSprite) entries.elementAt(i);
					object.typeId = null;
					object.flags = 0;
				}
			}
		}
	}

	private static int clampIndex(final int val, final int maxExclusive) {
		if (val < 0) {
			return 0;
		}
		if (val >= maxExclusive) {
			return maxExclusive - 1;
		}
		return val;
	}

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
		final int x2 = MainCanvas.instance.centerX - 48;
		final int y2 = MainCanvas.instance.originY
				+ this.topOffset + (bar.getHeight() - 96 >> 1);

		final long now = System.currentTimeMillis();
		// Advances on the first call or once frameDelay has passed since the last advance.
		if (this.lastTick == 0L || now - this.lastTick >= frameDelay) {
			this.lastTick = now;
			this.advance(now);
			if (hidePending && this.pendingFrames.size() == 0) {
				return;
			}
		}
		// Maps the delay onto 5 slider cells, the fastest being 4: a delay of 1600 gives 4 -
		// 1400*5/3000 = 2.
		int sprite = clampIndex(
				4 - (frameDelay - this.minDelay) * 5
						/ (this.maxDelay - this.minDelay), 5);
		try {
			final Image image = getImage(sliderImageId);
			final int spriteW = image.getWidth() / 5;
			MainCanvas.instance.graphics.drawRegion(image, sprite * spriteW, 0, spriteW,
					image.getHeight(), 0, MainCanvas.instance.centerX + (bar.getWidth() >> 1),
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
		final int spriteX2 = this.firstVisibleIndex + 6;
		final int spriteY2 = this.scrollOffset + 6;
		for (int i = 0; i < entries.size(); ++i) {
			final UnitSprite object = (UnitSprite) entries.elementAt(i);
			object.stepDuration = frameDelay;
			final byte visibility = object.getLayer(now, false);
			Image action;
			if ((action = object.typeId == null ? null : getImage(object.typeId)) != null) {
				// Splits the current frame interval into 4 action phases, clamped to 0..3.
				object.frameCol = clampIndex((int) (4L * (now - this.lastTick) / frameDelay), 4);
			}
			final Sprite shape = getSprite(object.shapeId, 5, 5);
			final Image icon = getImage(object.mirrored ? activeImageId : idleImageId);
			final Image iconPressed = object.instant ? getImage(pressedImageId) : null;
			object.draw(shape, x2, y2, firstVisibleIndex, scrollOffset, spriteX2, spriteY2, now,
					icon, action, iconPressed);
			// Layer 3 marks an actor that continues along its path each render.
			if (visibility == 3) {
				final ListNode xy = object.pollPendingMove();
				if (xy != null) {
					object.setTarget(xy.left, xy.top, frameDelay, now, true);
				}
			}
		}
		if (showMovies && this.currentFrame != null
				&& this.currentFrame.primaryId != null) {
			MainCanvas.instance.drawSprite(getSprite(this.currentFrame.primaryId, 4, 1), -1,
					clampIndex((int) (4L * (now - this.lastTick) / frameDelay),
							4), x2 + 48, y2 + 48, true);
		}
		if (showMovies && this.currentFrame != null
				&& this.currentFrame.texts != null) {
			int y3 = this.contentTop;
			for (int j = 0; j < this.contentRows; ++j) {
				// Rows past the frame's text are left empty but still count toward contentRows.
				if (j < this.currentFrame.texts.length) {
					MainCanvas.instance.tertiaryList.drawText(this.currentFrame.texts[j],
							MainCanvas.instance.panelLeftX, y3,
							Graphics.TOP | Graphics.LEFT);
					y3 += MainCanvas.instance.rowSpacing
							+ 1;
				}
			}
		}
	}

	public final boolean isReady() {
		final boolean isReady = super.isReady() && this.loaded;
		if (isReady) {
			final Image bar = getImage(barImageId);
			if (bar != null) {
				// The text area begins one pixel below the bar and leaves 18 pixels at the bottom;
				// each row takes lineHeight + 1.
				this.contentTop = MainCanvas.instance.originY + this.topOffset
						+ bar.getHeight() + 1;
				final int maxRows = (MainCanvas.instance.originY + MainCanvas.instance.viewHeight
						- this.contentTop - 18)
						/ (MainCanvas.instance.rowSpacing + 1);
				this.contentRows = maxRows;
			}
		}
		return isReady;
	}

	/**
	 * Event 2 raises the delay (slower) and 3 lowers it (faster), each kept within the min and
	 * max.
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
