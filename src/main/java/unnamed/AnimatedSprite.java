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

	public Frame currentFrame;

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
		requestImage(this.barImageId);
		requestImage(this.idleImageId);
		requestImage(this.activeImageId);
		requestImage(this.sliderImageId);
		requestImage(this.pressedImageId);
		this.pendingFrames = new Vector();
		// Screens taller than 128 pixels get a larger top margin.
		if (Game.instance.screenHeight > 128) {
			this.topOffset = 15;
		}
	}

	public final void load(final byte[] data, final boolean resetSize,
			final int dataPtr, final ItemEntry entry) {
		// The cursor walks the whole record, so the optional header block must be parsed before
		// the frame count.
		final ByteCursor cursor = new ByteCursor(dataPtr);
		Integer id = null;
		if (resetSize) {
			id = new Integer(Network.readShort(data, cursor.position));
			cursor.position += 2;

			requestImage(id);
			final Integer labelId = new Integer(Network.readShort(data, cursor.position));
			cursor.position += 2;

			final String label = Network.readString(data, cursor);
			if (entry != null) {
				entry.labelId = labelId;
				entry.label = label;
				requestImage(labelId);
			}
			final int count = Network.readInt(data, cursor.position);
			cursor.position += 4;

			// Actors are rebuilt only when a header is present; otherwise frames are appended to
			// the existing actors.
			actors = new Vector();
			for (int i = 0; i < count; ++i) {
				final SpriteObject object = new Actor(data, cursor);
				requestImage(object.shapeId);
				object.insertInOrder(actors, false);
			}
		}
		// Locked against advance, which takes frames from the same vector on the render path.
		synchronized (this.pendingFrames) {
			final int count = Network.readInt(data, cursor.position);
			cursor.position += 4;

			for (int i = 0; i < count; ++i) {
				final Frame frame = new Frame(data, cursor);
				requestImage(frame.spriteId);
				requestImage(frame.actionImageId);
				this.pendingFrames.addElement(frame);
			}
		}
		super.loadImages();
		// The header id and loaded flag are set only after images are requested, so isReady cannot
		// report true for a partly loaded record.
		if (resetSize) {
			this.headerId = id;
			this.loaded = true;
		}
	}

	/**
	 * Takes the next queued frame and applies its cells to matching actors; an empty queue stops
	 * playback and clears action images.
	 */
	private void advance(final long now) {
		synchronized (this.pendingFrames) {
			if (this.pendingFrames.size() > 0) {
				this.playing = true;
				this.currentFrame = (Frame) this.pendingFrames.elementAt(0);
				this.pendingFrames.removeElementAt(0);

				int minY = -1;
				for (int i = 0; i < actors.size(); ++i) {
					final Actor actor = (Actor) actors.elementAt(i);

					// Defaults for actors that have no cell in this frame.
					actor.actionImageId = null;
					actor.flags = 0;
					actor.mirrored = false;
					for (int j = 0; j < this.currentFrame.cells.length; ++j) {
						final FrameCell cell = this.currentFrame.cells[j];
						if (actor.frameId != cell.actorId) {
							continue;
						}
						if (cell.state == 4) {
							actor.highlighted = true;
						}

						// Only the frame's first cell carries the frame's action image.
						actor.actionImageId = (j == 0) ? this.currentFrame.actionImageId : null;
						actor.effect = this.currentFrame.effect;
						actor.mirrored = true;
						if (actor.x != cell.x || actor.y != cell.y) {
							// scroll the view when the target row is outside it
							if ((this.viewY > cell.y || cell.y >= this.viewY + 6)
									&& (minY == -1 || minY > cell.y)) {
								minY = cell.y;
								if (actor.y < minY) {
									minY = actor.y;
								}
							}
							actor.moveTo(cell.x, cell.y, frameDelay, now);
							// Re-sorted because the move changed its y and x order.
							actor.insertInOrder(actors, true);
						}
						// flags holds the change in xEnd since the previous frame.
						actor.flags = cell.xEnd - actor.xEnd;
						actor.xEnd = cell.xEnd;
						break;
					}
					if (minY != -1) {
						this.viewY = minY;
					}
				}
			} else {
				this.playing = false;
				for (int i = 0; i < actors.size(); ++i) {
					final Actor object = (Actor) actors.elementAt(i);
					object.actionImageId = null;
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
		drawBackground();
		final Image header = getImage(headerId);
		Game.instance.drawImage(header, Game.instance.centerX, Game.instance.originY
				+ this.topOffset, Graphics.TOP | Graphics.HCENTER);

		final Image bar = getImage(barImageId);
		if (Network.instance.settings[1]) {
			Game.instance.drawImage(bar, Game.instance.centerX, Game.instance.originY
					+ this.topOffset, Graphics.TOP | Graphics.HCENTER);
		}
		final int x2 = Game.instance.centerX - 48;
		final int y2 = Game.instance.originY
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
			Game.instance.graphics.drawRegion(image, sprite * spriteW, 0, spriteW,
					image.getHeight(), 0, Game.instance.centerX + (bar.getWidth() >> 1),
					Game.instance.originY + this.topOffset, Graphics.TOP
							| Graphics.RIGHT);
		} catch (final Throwable t) {
		}
		if (showOverlay) {
			Game.instance.drawImage(getImage(overlayImageId), Game.instance.centerX,
					Game.instance.originY + this.topOffset, Graphics.BOTTOM
							| Graphics.HCENTER);
		}
		if (showLabel) {
			Game.instance.drawImage(getImage(labelImageId), Game.instance.centerX,
					Game.instance.originY + this.topOffset + bar.getHeight(),
					Graphics.TOP | Graphics.HCENTER);
		}
		final int spriteX2 = this.viewX + 6;
		final int spriteY2 = this.viewY + 6;
		for (int i = 0; i < actors.size(); ++i) {
			final Actor object = (Actor) actors.elementAt(i);
			object.moveDuration = frameDelay;
			final byte visibility = object.getLayer(now, false);
			Image action;
			if ((action = object.actionImageId == null ? null : getImage(object.actionImageId)) != null) {
				// Splits the current frame interval into 4 action phases, clamped to 0..3.
				object.actionFrame = clampIndex((int) (4L * (now - this.lastTick) / frameDelay), 4);
			}
			final Sprite shape = getSprite(object.shapeId, 5, 5);
			final Image icon = getImage(object.mirrored ? activeImageId : idleImageId);
			final Image iconPressed = object.highlighted ? getImage(pressedImageId) : null;
			object.drawFrame(shape, x2, y2, viewX, viewY, spriteX2, spriteY2, now,
					icon, action, iconPressed);
			// Layer 3 marks an actor that continues along its path each render.
			if (visibility == 3) {
				final Point xy = object.nextStep();
				if (xy != null) {
					object.stepTo(xy.x, xy.y, frameDelay, now, true);
				}
			}
		}
		if (showMovies && this.currentFrame != null
				&& this.currentFrame.spriteId != null) {
			Game.instance.drawSprite(getSprite(this.currentFrame.spriteId, 4, 1), -1,
					clampIndex((int) (4L * (now - this.lastTick) / frameDelay),
							4), x2 + 48, y2 + 48, true);
		}
		if (showMovies && this.currentFrame != null
				&& this.currentFrame.textLines != null) {
			int y3 = this.contentTop;
			for (int j = 0; j < this.contentRows; ++j) {
				// Rows past the frame's text are left empty but still count toward contentRows.
				if (j < this.currentFrame.textLines.length) {
					Game.instance.textRenderer.drawText(this.currentFrame.textLines[j],
							Game.instance.textX, y3,
							Graphics.TOP | Graphics.LEFT);
					y3 += Game.instance.lineHeight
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
				this.contentTop = Game.instance.originY + this.topOffset
						+ bar.getHeight() + 1;
				final int maxRows = (Game.instance.originY + Game.instance.viewHeight
						- this.contentTop - 18)
						/ (Game.instance.lineHeight + 1);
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
