package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen object with a position box, shape and optional extra id, decoded from a fixed big-endian
 * record or left at defaults.
 */
public class SpriteObject {

	public SpriteObject() 
	{
	}
	
	public SpriteObject(final byte[] b, int ptr) 
 {
		// A pointer of -1 means no record; every field keeps its default value.
		if (ptr == -1) {
			return;
		}

		this.frameId = NetworkClient.readInt(b, ptr);
		ptr += 4;

		this.x = NetworkClient.readInt(b, ptr);
		ptr += 4;

		this.y = NetworkClient.readInt(b, ptr);
		ptr += 4;

		// xEnd and yEnd are stored as offsets and become absolute by adding the origin read just
		// before.
		this.xEnd = this.x + NetworkClient.readShort(b, ptr);
		ptr += 2;

		this.yEnd = this.y + NetworkClient.readShort(b, ptr);
		ptr += 2;

		// These two bytes are skipped and not decoded.
		ptr += 2;

		this.shapeId = new Integer(NetworkClient.readShort(b, ptr));
		ptr += 2;

		this.kind = b[ptr++];

		this.flags = NetworkClient.readShort(b, ptr);
		ptr += 2;

		ptr += 2;

		this.mirrored = b[ptr++] == 1;

		// 65535 marks a missing extra id
		int buf;
		if ((buf = NetworkClient.readShort(b, ptr)) != 65535) {
			this.extraId = new Integer(buf);
		}
	}
	
	public byte getLayer(final long time, final boolean finished) {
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

	public int xSort;

	public int ySort;

	public int flags;

	public int direction;

	public void draw(final Object imageMirrored, final Object imageScaled,
			final int screenX, final int screenY, final int spriteX1,
			final int spriteY1, final int spriteX2, final int spriteY2,
			final long time) {
		if (imageMirrored == null) {
			return;
		}
		final Image image = (Image) imageMirrored;
		// Sprite coordinates scale by 16 pixels per unit, so an xEnd 2 past spriteX1 lands 32
		// pixels right of screenX.
		int xDraw = screenX + (this.xEnd - spriteX1 << 4);
		final int shadowX = xDraw - (image.getWidth() >> 1);
		int anchorH;
		// Anchors on the far edge when it is in view, otherwise on the near edge; nothing is drawn
		// unless one edge is inside the window.
		if (this.xEnd >= spriteX1 && this.xEnd < spriteX2) {
			anchorH = Graphics.RIGHT;
		} else if (this.x >= spriteX1 && this.x < spriteX2) {
			xDraw -= image.getWidth();
			anchorH = Graphics.LEFT;
		} else {
			return;
		}
		int yDraw = screenY + (this.yEnd - spriteY1 << 4);
		final int shadowY = yDraw - (image.getHeight() >> 1);
		int anchorV;
		if (this.yEnd >= spriteY1 && this.yEnd < spriteY2) {
			anchorV = Graphics.BOTTOM;
		} else if (this.y >= spriteY1 && this.y < spriteY2) {
			yDraw -= image.getHeight();
			anchorV = Graphics.TOP;
		} else {
			return;
		}
		try {
			MainCanvas.instance.drawImage(image, xDraw, yDraw, anchorH | anchorV);
			MainCanvas.instance.drawImage((Image) imageScaled, shadowX, shadowY,
					Graphics.HCENTER | Graphics.VCENTER);
		} catch (final Throwable e) {
			// drawing errors are ignored
		}
	}

	public final Integer readOptionalId(final byte[] data,
			final boolean extended) {
		if (extended) {
			// The extended form reads the extra id at offset 4, the plain form the shape id at
			// offset 6; -1 and 65535 both clear the id.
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
	 * Keeps the list ordered by y, then x, with kind 5 objects always at the front; removeFirst
	 * prevents a duplicate entry when re-sorting.
	 */
	public final void insertInOrder(final Vector list,
			final boolean removeFirst) {
		final SpriteObject object = this;
		if (removeFirst) {
			list.removeElement(object);
		}

		if (object.kind == 5) {
			list.insertElementAt(object, 0);
			return;
		}

		int insertAt = -1;
		for (int i = 0; i < list.size(); ++i) {
			final SpriteObject other = (SpriteObject) list.elementAt(i);
			if (other.kind == 5) {
				continue;
			}

			if (other.y > object.y || other.ySort > object.ySort) {
				insertAt = i;
				break;
			}
			if (other.y == object.y) {
				if (other.ySort < object.ySort) {
					continue;
				}

				if (other.x > object.x || other.xSort > object.xSort) {
					insertAt = i;
					break;
				}
				// Kind 7 or solid objects on the same cell go after the objects already there.
				if ((other.x == object.x || other.xSort == object.xSort)
						&& (object.kind == 7 || object.isSolid())) {
					continue;
				}
			}

			if (other.ySort == object.ySort && other.y >= object.y
					&& (other.x > object.x || other.xSort > object.xSort)) {
				insertAt = i;
				break;
			}
		}
		// No later object was found, so it goes at the end.
		if (insertAt == -1) {
			list.addElement(object);
			return;
		}
		list.insertElementAt(object, insertAt);
	}
}
