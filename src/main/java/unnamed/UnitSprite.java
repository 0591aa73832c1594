/*
 * Holds one map unit parsed from a network record and draws it in 16-pixel cells relative to the
 * visible window. The constructor reads the fields in a fixed order from a shared offset,
 * advancing it past each one. draw then adds motion offsets and draws the base image, the tileset
 * frame, an optional overlay strip and a health bar.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Map unit drawn with an optional overlay and a health bar.
 */
public final class UnitSprite extends MovingSprite {
	public Integer actionImageId;
	public String[] lines;

	/** Set when the unit is read with no health left. */
	public boolean dead;

	/** When 1, the overlay region height follows the unit's row. */
	public byte anchorMode;
	
	/** Column of the overlay frame in the secondary sheet. */
	public int frameCol;

	public UnitSprite(byte[] data, IntValue offset) {
		// Record layout: int frameId, short shapeId, string, flag byte, int xEnd, int yEnd, short
		// y, short x. In draw, xEnd acts as current health and yEnd as its maximum.
		super.frameId = NetworkClient.readInt(data, offset.value);
		offset.value += 4;

		super.shapeId = new Integer(NetworkClient.readShort(data, offset.value));
		offset.value += 2;
		
		lines = MainCanvas.instance.wrapText(NetworkClient.readString(data, offset), null, -1, null);

		super.frozen = (data[offset.value++] == 1);

		super.xEnd = NetworkClient.readInt(data, offset.value);
		offset.value += 4;
		
		if (xEnd <= 0)
			dead = true;
		
		super.yEnd = NetworkClient.readInt(data, offset.value);
		offset.value += 4;

		super.y = (short)NetworkClient.readShort(data, offset.value);
		offset.value += 2;
		super.targetY = y;

		super.x = (short)NetworkClient.readShort(data, offset.value);
		offset.value += 2;
		super.targetX = x;
	}

	public final void draw(Sprite tileset, int xOffset, int yOffset, int minX, int minY, int maxX, int maxY, long now, Image spriteSheet, Image secondarySheet, Image deadSprite) {
		if (tileset == null || x < minX || x >= maxX || y < minY || y >= maxY)
			return;

		try {
			// Cells are 16 pixels, and the origin is the cell's bottom-right corner because images
			// are anchored BOTTOM | RIGHT; for example, x = minX + 2 gives xOffset + 48.
			int originX = xOffset + ((1 + x - minX) << 4);
			int originY = yOffset + ((1 + y - minY) << 4);

			// Draw the dead sprite when no health is left.
			if (deadSprite != null && xEnd <= 0) {
				MainCanvas.instance.drawImage(deadSprite, originX, originY, Graphics.BOTTOM | Graphics.RIGHT);
				return;
			}

			originX += this.xOffsetAt(now);
			originY += this.yOffsetAt(now);

			// Draw background first.
			int cornerY = originY;
			int cornerX = originX;
			MainCanvas.instance.drawImage(spriteSheet, originX, originY, Graphics.BOTTOM | Graphics.RIGHT);
			
			originX -= tileset.getWidth();
			originY -= tileset.getHeight();
			
			int frame = MovingSprite.FRAME_SEQUENCE[frameIndex];
			MainCanvas.instance.drawSprite(tileset, transform, (this.facing * 5) + frame, originX, originY, false);

			// Draw the overlay frame, if any.
			if (secondarySheet != null) {
				int startY = 0;				
				int animHeight = 16;
				if (anchorMode == 1) {
					// In anchor mode 1, the overlay height grows with the unit's row: row 0 of the
					// window gives 16 pixels and row 2 gives 48, cut from the bottom of the sheet.
					animHeight = ((1 + y - minY) << 4);
					startY = secondarySheet.getHeight() - animHeight;
				}
				try {
					MainCanvas.instance.graphics.drawRegion(secondarySheet, this.frameCol << 4, startY, 16, animHeight, Sprite.TRANS_NONE, cornerX, cornerY, Graphics.BOTTOM | Graphics.RIGHT);
				} catch (Throwable t) { }
			}

			// Draw health bar centered above sprite.
			int barWidth = 0;
			originY -= 3;
			originX += (tileset.getWidth() - 16) >> 1;
			// The bar fill is health over maximum scaled to 16 pixels and capped at 16; for
			// example, 30 of 120 gives 4 pixels, and a maximum of 0 leaves it empty.
			if (super.yEnd != 0) { 
				if (super.xEnd > super.yEnd) {
					barWidth = 16;
				} else {
					barWidth = 16 * super.xEnd / super.yEnd;
				}
			}
			
			// The filled part is red for a frozen unit and blue otherwise; the rest of the bar is
			// grey.
			MainCanvas.instance.graphics.setColor(super.frozen ? 0xFF0000 : 0x0099FF);
			MainCanvas.instance.graphics.fillRect(originX, originY, barWidth, 3);
			MainCanvas.instance.graphics.setColor(0xCCCCCC);
			MainCanvas.instance.graphics.fillRect(originX + barWidth, originY, 16 - barWidth, 3);
			
			MainCanvas.instance.graphics.setColor(0);
			MainCanvas.instance.graphics.drawRect(originX, originY, 16, 3);
			// A non-zero flags value is drawn as a number centred above the bar.
			if (super.flags != 0) {
				MainCanvas.instance.mapFont.drawText(String.valueOf(super.flags), originX + 8, originY, Graphics.BOTTOM | Graphics.HCENTER);
			}
		} catch (Throwable t) { }
	}
}
