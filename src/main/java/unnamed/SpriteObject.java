/*
 * Base board object: it holds a start and end position, target coordinates, image ids and a kind,
 * read from a fixed 28-byte record. draw places a single image by its end coordinates, skipping it
 * unless the end or start falls inside a view window. insertInOrder keeps objects in draw order
 * within a shared list. Subclasses can override updateStep and isSolid, which here return 1 and
 * false, and insertInOrder consults isSolid when placing an object.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteObject {

	public SpriteObject() 
	{
	}
	
	/**
	 * Layout: frameId, x and y as 4-byte ints; width and height as 2-byte values added to x and y;
	 * 2 skipped bytes; shapeId; a kind byte; flags; 2 skipped bytes; a mirrored byte; and extraId.
	 * The offset is a copied int, so the caller's position does not advance.
	 */
	public SpriteObject(final byte[] data, int offset) 
 {
		// An offset of -1 means no record; every field keeps its default value.
		if (offset == -1) {
			return;
		}

		this.frameId = NetworkClient.readInt(data, offset);
		offset += 4;

		this.x = NetworkClient.readInt(data, offset);
		offset += 4;

		this.y = NetworkClient.readInt(data, offset);
		offset += 4;

		this.xEnd = this.x + NetworkClient.readShort(data, offset);
		offset += 2;

		this.yEnd = this.y + NetworkClient.readShort(data, offset);
		offset += 2;

		offset += 2;

		this.shapeId = new Integer(NetworkClient.readShort(data, offset));
		offset += 2;

		this.kind = data[offset++];

		this.flags = NetworkClient.readShort(data, offset);
		offset += 2;

		offset += 2;

		this.mirrored = data[offset++] == 1;

		// 65535 marks a missing extra id
		int id;
		if ((id = NetworkClient.readShort(data, offset)) != 65535) {
			this.extraId = new Integer(id);
		}
	}
	
	public byte updateStep(final long now, final boolean updateEnd) {
		return 1;
	}

	public int x;

	public int y;

	public int xEnd;

	public int yEnd;

	public Integer shapeId;

	public boolean mirrored;

	public Integer extraId;

	public int frameId;

	public byte kind;

	public int targetX;

	public int targetY;

	public int flags;

	public int stepPercent;

	public void draw(final Object imageResource, final Object overlayImage,
			final int offsetX, final int offsetY, final int viewportMinX,
			final int viewportMinY, final int viewportMaxX, final int viewportMaxY,
			final long now) {
		if (imageResource == null) {
			return;
		}
		final Image image = (Image) imageResource;
		// Sprite coordinates scale by 16 pixels per unit, so an xEnd 2 past viewportMinX lands 32
		// pixels right of offsetX.
		int xDraw = offsetX + (this.xEnd - viewportMinX << 4);
		final int centerX = xDraw - (image.getWidth() >> 1);
		int anchorH;
		// Both branches give the image the same span, ending at xEnd's pixel; the branch only
		// decides visibility, from whether xEnd, or else x, lies inside the window.
		if (this.xEnd >= viewportMinX && this.xEnd < viewportMaxX) {
			anchorH = Graphics.RIGHT;
		} else if (this.x >= viewportMinX && this.x < viewportMaxX) {
			xDraw -= image.getWidth();
			anchorH = Graphics.LEFT;
		} else {
			return;
		}
		int yDraw = offsetY + (this.yEnd - viewportMinY << 4);
		// Vertical placement uses the same test with yEnd and y, and the overlay is centred on the
		// image's centre.
		final int centerY = yDraw - (image.getHeight() >> 1);
		int anchorV;
		if (this.yEnd >= viewportMinY && this.yEnd < viewportMaxY) {
			anchorV = Graphics.BOTTOM;
		} else if (this.y >= viewportMinY && this.y < viewportMaxY) {
			yDraw -= image.getHeight();
			anchorV = Graphics.TOP;
		} else {
			return;
		}
		try {
			MainCanvas.instance.drawImage(image, xDraw, yDraw, anchorH | anchorV);
			MainCanvas.instance.drawImage((Image) overlayImage, centerX, centerY,
					Graphics.HCENTER | Graphics.VCENTER);
		} catch (final Throwable e) {
			// drawing errors are ignored
		}
	}

	/**
	 * Reads a 2-byte id at byte 4 into extraId when extended, otherwise at byte 6 into shapeId;
	 * 65535 or -1 stores and returns null.
	 */
	public final Integer readOptionalId(final byte[] data,
			final boolean extended) {
		if (extended) {
			final int id = NetworkClient.readShort(data, 4);
			return this.extraId = (id != -1 && id != 65535) ? new Integer(id)
					: null;
		}
		final int id = NetworkClient.readShort(data, 6);
		return this.shapeId = (id != -1 && id != 65535) ? new Integer(id)
				: null;
	}

	public boolean isSolid() {
		return false;
	}

	/**
	 * Keeps the list in draw order. Kind 5 objects go to the front; any other object goes before
	 * the first non-kind-5 entry that is lower on the board (greater y or targetY) or on the same
	 * row further right, and is appended if none is found. With removeFirst the object's current
	 * entry is dropped first, so re-sorting does not duplicate it.
	 */
	public final void insertInOrder(final Vector list,
			final boolean removeFirst) {
		if (removeFirst) {
			list.removeElement(this);
		}

		if (this.kind == 5) {
			list.insertElementAt(this, 0);
			return;
		}

		int insertAt = -1;
		for (int i = 0; i < list.size(); ++i) {
			final SpriteObject other = (SpriteObject) list.elementAt(i);
			if (other.kind == 5) {
				continue;
			}

			if (other.y > this.y || other.targetY > this.targetY) {
				insertAt = i;
				break;
			}
			if (other.y == this.y) {
				if (other.targetY < this.targetY) {
					continue;
				}

				if (other.x > this.x || other.targetX > this.targetX) {
					insertAt = i;
					break;
				}
				// A kind 7 or solid object that shares a column with the entry keeps scanning, so
				// it lands after such entries.
				if ((other.x == this.x || other.targetX == this.targetX)
						&& (this.kind == 7 || this.isSolid())) {
					continue;
				}
			}

			if (other.targetY == this.targetY && other.y >= this.y
					&& (other.x > this.x || other.targetX > this.targetX)) {
				insertAt = i;
				break;
			}
		}
		if (insertAt == -1) {
			list.addElement(this);
			return;
		}
		list.insertElementAt(this, insertAt);
	}
}
