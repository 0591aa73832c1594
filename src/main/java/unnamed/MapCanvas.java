package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// world map
public final class MapCanvas extends Screen
{
	private final Integer cursorKey = new Integer(41224);
	private final Integer tileKey = new Integer(41235);
	private final Integer selectorKey = new Integer(41238);
	private final Integer menuKey = new Integer(36);
	private final int chunkCols;
	private final int chunkRows;
	private final int viewCols;
	private final int viewHalfCols;
	private final int viewRows;
	private final int viewHalfRows;
	private int originX;
	private int originY;
	private int viewWidth;
	private int viewHeight;
	private TileGrid map;
	private TileGrid nextMap;
	private boolean ready;
	private MovingSprite player;
	private Vector entities;
	private Vector pendingTiles = new Vector();
	private int lastPlayerX;
	private int lastPlayerY;
	private int cursorX;
	private int cursorY;
	private boolean stopping;
	private int animFrame;
	private String title;
	private long now;
	private boolean entitiesIdle;
	private boolean playerBusy;

	public MapCanvas()
	{
		super(36872, -1, null);
		entities = new Vector();
		queueImage(cursorKey);
		queueImage(tileKey);
		queueImage(selectorKey);
		queueSound(menuKey);
		// Tiles are 16 pixels, so the shift divides by 16; for example a width of 240 gives 15
		// columns, which is already odd and kept.
		int cols = MainCanvas.instance.screenWidth >> 4;
		// keep odd number of columns/rows so the cursor can be centered in view.
		if (cols - (cols >> 1 << 1) == 0) {
			cols--;
		}
		viewCols = cols;
		viewHalfCols = viewCols >> 1;
		viewWidth = viewCols << 4;
		// The title bar's 11 pixels are removed before counting rows; for example a height of 320
		// gives 309 >> 4 = 19 rows.
		int rows = MainCanvas.instance.screenHeight - 11 >> 4;
		if (rows - (rows >> 1 << 1) == 0) {
			rows--;
		}
		viewRows = rows;
		viewHalfRows = viewRows >> 1;
		viewHeight = viewRows << 4;
		// Centers the view horizontally; for example 240 - 240 >> 1 = 0, while 176 wide with 11
		// columns gives (176 - 176) >> 1 = 0 too.
		originX = MainCanvas.instance.screenWidth - viewWidth >> 1;
		originY = MainCanvas.instance.screenHeight - viewHeight >> 1;
		// The title bar takes the top 11 pixels, so the map is never placed above it even when the
		// view is taller than the centered area allows.
		if (11 > originY) {
			originY = 11;
		}
		// A chunk is half the view plus one cell, so three chunks per axis always cover the view
		// with room to scroll; the grid keeps 3 x 3 = 9 chunks.
		chunkCols = viewHalfCols + 1;
		chunkRows = viewHalfRows + 1;
		map = new TileGrid(chunkCols, chunkRows, viewCols, viewRows, 0);
		MainCanvas.instance.mapScreen = this;
	}

	private SpriteObject getEntity(int i)
	{
		return i < 0 || i >= entities.size() ? null : (SpriteObject)entities.elementAt(i);
	}

	// find obstacle or entity under cursor
	private SpriteObject findEntityAtCursor()
	{
		synchronized (this) {
			int cx = map.scrollX + cursorX;
			int cy = map.scrollY + cursorY;
			for (int i = entities.size() - 1; i >= 0; i--) {
				SpriteObject entity = getEntity(i);
				if (entity.x <= cx && entity.xEnd > cx && entity.y <= cy && entity.yEnd > cy && entity.kind != 6 && entity.kind != 7) {
					return entity;
				}
			}
			return null;
		}
	}

	// copy map (with scroll/origin) from source into target
	private void copyMap(TileGrid target, TileGrid source)
	{
		if (target == null || source == null) {
			return;
		}
		int i;
		target.tiles.removeAllElements();
		for (i = 0; i < source.tiles.size(); i++) {
			target.tiles.addElement(source.tiles.elementAt(i));
		}
		for (int x = 0; x < viewCols; x++) {
			for (int y = 0; y < viewRows; y++) {
				target.setCell(x, y, source.cellAt(x, y));
			}
		}
		target.originX = source.originX;
		target.originY = source.originY;
		target.scrollX = source.scrollX;
		target.scrollY = source.scrollY;
		if (map == target) {
			cursorX = viewHalfCols;
			cursorY = viewHalfRows;
			lastPlayerX = player.x;
			lastPlayerY = player.y;
			nextMap = null;
			map.fillCells(pendingTiles, entities);
		}
	}

	// called when all maps & entities are loaded: remove entities and cached images that are far away
	private void trimEntities()
	{
		synchronized (this) {
			if (sprites != null) {
				sprites.clear();
			}
			// The kept area is the 3 x 3 chunks starting at the grid origin; entities entirely
			// past either edge are dropped.
			int maxX = map.originX + 3 * chunkCols;
			int maxY = map.originY + 3 * chunkRows;
			int kind2Count = 0;
			for (int i = entities.size() - 1; i >= 0; i--) {
				SpriteObject entity = getEntity(i);
				// Only kind-4 entities are dropped for lying left of the area; the other three
				// edges apply to every kind.
				if ((entity.kind == 4 && entity.xEnd < map.originX && entity.x < map.originX) || (entity.xEnd > maxX && entity.x > maxX) || (entity.yEnd < map.originY && entity.y < map.originY) || (entity.yEnd > maxY && entity.y > maxY)) {
					entities.removeElementAt(i);
				} else {
					if (entity.kind == 2) {
						kind2Count++;
					}
				}
			}
			// display time grows with the number of kind-2 entities kept, at least 2 seconds
			MovingSprite.DISPLAY_MS = kind2Count * 2000L;
			if (MovingSprite.DISPLAY_MS < 2000L) {
				MovingSprite.DISPLAY_MS = 2000L;
			}
			// keep only the cached images still in use
			synchronized (imageQueue) {
				// The old cache is swapped out and then cleared so images no longer referenced can
				// be collected by the gc call below.
				Hashtable oldImages = images;
				images = new Hashtable();
				// copy images from the 9 map chunks
				for (int j = 0; j < 9; j++) {
					// Chunk slots are indexed from 1, so j + 1 walks slots 1 to 9; a null slot is
					// a chunk whose data has not arrived.
					MapCell[][] chunk = (MapCell[][])map.tiles.elementAt(j + 1);
					if (chunk != null) {
						for (int y = 0; y < chunkRows; y++) {
							for (int x = 0; x < chunkCols; x++) {
								Object img;
								// background imgs
								if (chunk[y][x].backgroundId != null && images.get(chunk[y][x].backgroundId) == null && (img = oldImages.get(chunk[y][x].backgroundId)) != null) {
									images.put(chunk[y][x].backgroundId, img);
								}
								// foreground imgs
								if (chunk[y][x].foregroundId != null && images.get(chunk[y][x].foregroundId) == null && (img = oldImages.get(chunk[y][x].foregroundId)) != null) {
									images.put(chunk[y][x].foregroundId, img);
								}
							}
						}
					}
				}
				for (int i = 0; i < entities.size(); i++) {
					SpriteObject entity = getEntity(i);
					// Extra images are kept for every entity with a shape, also where another
					// entity shares that shape.
					if (entity.shapeId != null) {
						Object img;
						// sprite imgs
						if ((img = oldImages.get(entity.shapeId)) != null) {
							images.put(entity.shapeId, img);
						}
						// extra images
						if (entity.extraId != null && (img = oldImages.get(entity.extraId)) != null) {
							images.put(entity.extraId, img);
						}
					}
				}
				// The cursor, tile and selector images are always carried over, as they are used
				// regardless of map contents.
				images.put(cursorKey, oldImages.get(cursorKey));
				images.put(tileKey, oldImages.get(tileKey));
				images.put(selectorKey, oldImages.get(selectorKey));
				oldImages.clear();
			}
		}
		Runtime.getRuntime().gc();
	}

	// request the data of every pending chunk of the grid from the server
	private void requestTiles(TileGrid grid)
	{
		synchronized (this) {
			// Refills the pending-chunk list; each node's mark minus the grid's id base selects
			// which of the 9 chunks it is.
			grid.fillCells(pendingTiles, entities);
			if (pendingTiles.size() > 0) {
				ListNode node;
				int x;
				int y;
				for (int i = pendingTiles.size() - 1; i >= 0; i--) {
					x = grid.originX;
					y = grid.originY;
					node = (ListNode)pendingTiles.elementAt(i);
					// Offsets 1..9 run column by column: 1 to 3 are the left column top to bottom,
					// 4 to 6 the middle, 7 to 9 the right. Any other offset is skipped without a
					// request.
					switch (node.mark - grid.idBase) {
						case 1:
							break;
						case 2:
							y += chunkRows;
							break;
						case 3:
							y += chunkRows << 1;
							break;
						case 4:
							x += chunkCols;
							break;
						case 5:
							x += chunkCols;
							y += chunkRows;
							break;
						case 6:
							x += chunkCols;
							y += chunkRows << 1;
							break;
						case 7:
							x += chunkCols << 1;
							break;
						case 8:
							x += chunkCols << 1;
							y += chunkRows;
							break;
						case 9:
							x += chunkCols << 1;
							y += chunkRows << 1;
							break;
						default:
							continue;
					}
					// The node keeps the chunk's world position so the entity request sent when
					// the chunk arrives can reuse it.
					node.left = x;
					node.top = y;
					NetworkClient.instance.sendRecordData(null, node.mark, 61969, NetworkClient.instance.sessionId, x, y, chunkCols, chunkRows, 0);
				}
			}
		}
	}

	// find entity by ID
	private SpriteObject findEntityById(int id)
	{
		synchronized (this) {
			SpriteObject entity = null;
			for (int i = 0; i < entities.size(); i++) {
				entity = getEntity(i);
				if (entity.frameId == id) {
					return entity;
				}
			}
			return null;
		}
	}

	// add a new entity to the map or update a known one
	private void applyEntityUpdate(SpriteObject entity, long now, boolean move)
	{
		synchronized (this) {
			SpriteObject known;
			// The log tags record how far processing got, so each branch sets its own.
			NetworkClient.instance.logTag = ";7";
			if ((known = (findEntityById(entity.frameId))) != null) {
				// update a moving entity
				if (move && (known.x != entity.x || known.y != entity.y)) {
					NetworkClient.instance.logTag = ";8";
					// Re-sorts the entity in the list when its position changes, which keeps draw
					// order consistent.
					known.insertInOrder(entities, true);
					if (known.kind == 1 || known.kind == 2) {
						// get dest cell on current map
						int cellX = entity.x - map.scrollX;
						int cellY = entity.y - map.scrollY;
						MapCell cell;
						NetworkClient.instance.logTag = ";9";
						if ((cell = map.cellAt(cellX, cellY)) != null) {
							((MovingSprite)known).enqueueMove(entity.x, entity.y, cell.level, now);
						} else {
							((MovingSprite)known).enqueueMove(entity.x, entity.y, (short)50, now);
						}
					}
				}
			} else {
				NetworkClient.instance.logTag = ";10";
				entity.targetX = entity.x;
				entity.targetY = entity.y;
				entity.insertInOrder(entities, false);
				// Kind-7 entities are only listed; they need no images of their own because they
				// are drawn with the cursor image.
				if (entity.kind == 7) {
					return;
				}
				// kind 2: stop the player if it is heading there, and mark the cell
				if (entity.kind == 2) {
					NetworkClient.instance.logTag = ";11";
					if (player != null && player.hasPendingAt(entity.x, entity.y)) {
						stopPlayer(false, true);
					}
					int cellX = entity.x - map.scrollX;
					int cellY = entity.y - map.scrollY;
					MapCell cell;
					NetworkClient.instance.logTag = ";12";
					if ((cell = map.cellAt(cellX, cellY)) != null) {
						// Marks the cell as not walkable so route searches avoid it.
						cell.pathMark = 0;
					}
				}
				NetworkClient.instance.logTag = ";13";
				queueImage(entity.shapeId);
				queueImage(entity.extraId);
			}
		}
	}

	// advance a moving entity by its next queued step: 1 = stopped, 2 = moved, 3 = target entity reached
	private byte driveEntity(MovingSprite sprite, long timeNow, boolean updatePosNow)
	{
		ListNode step;
		if ((step = sprite.pollPendingMove()) != null) {
			// An index of -1 means the step has no target entity.
			SpriteObject target = step.index == -1 ? null : findEntityById(step.index);
			if (target != null) {
				// target entity reached: open its screen
				MainCanvas.instance.replaceScreen(new MenuScreen(target.frameId, target.flags, null, false));
				return 3;
			}
			// Only the player is checked for crowding; other entities follow server positions.
			if (sprite == player && !hasRoomAt(step.left, step.top)) {
				// cell is full: stop the player
				stopPlayer(true, true);
				sprite.resetFrame();
				return 1;
			}
			sprite.setTarget(step.left, step.top, step.style, timeNow, updatePosNow);
			sprite.insertInOrder(entities, true);
			return 2;
		}
		sprite.resetFrame();
		return 1;
	}

	// does the cell have room for one more kind-1 entity?
	private boolean hasRoomAt(int x, int y)
	{
		synchronized (this) {
			short count = 0;
			for (int i = 0; i < entities.size(); i++) {
				SpriteObject entity = getEntity(i);
				// The count is compared after incrementing, so a cell holds at most textSize
				// kind-1 entities before it counts as full.
				if (entity.kind == 1 && entity.x == x && entity.y == y && ++count > MainCanvas.instance.textSize) {
					return false;
				}
			}
			return true;
		}
	}

	// create a path step for a cell and mark the cell visited
	private ListNode makeStep(int x, int y, ListNode next)
	{
		MapCell cell;
		if ((cell = map.cellAt(x, y)) != null) {
			ListNode step = new ListNode(x, y, cell.level, next);
			// visit cell
			if (cell.pathMark == 1) {
				cell.pathMark = 0;
			}
			return step;
		}
		return null;
	}

	// cell missing, not walkable or already visited?
	private boolean isBlocked(int x, int y)
	{
		MapCell cell;
		if ((cell = map.cellAt(x, y)) == null || cell.pathMark == 0) {
			return true;
		}
		return false;
	}

	// start player walking if selected area has a free path, or return false
	private boolean routePlayer()
	{
		// The player always stands at the view center, so selecting that cell has no route.
		if (cursorX == viewHalfCols && cursorY == viewHalfRows) {
			// cursor in center (player is there): do nothing
			return false;
		}
		lastPlayerX = player.x;
		lastPlayerY = player.y;
		// mark chosen cell(s) as target
		SpriteObject target = findEntityAtCursor();
		if (target != null && (target.kind != 4 || !target.mirrored)) {
			// When an entity is under the cursor, all its cells become targets, unless it is a
			// mirrored kind-4 entity, which is treated like a plain cell.
			map.markCells(target, (byte)2);
		} else {
			MapCell cell = map.cellAt(cursorX, cursorY);
			if (cell == null || cell.pathMark == 0) {
				return false;
			}
			cell.pathMark = 2;
		}
		// breadth-first search starting at the player cell
		ListNode start = new ListNode(lastPlayerX - map.scrollX, lastPlayerY - map.scrollY, (short)0, null);
		Vector nodes = new Vector();
		nodes.addElement(start);
		// The vector grows while being walked, so it acts as the search queue; each node links
		// back to its parent through next.
		for (int i = 0; i < nodes.size(); i++) {
			ListNode node = (ListNode)nodes.elementAt(i);
			MapCell cell;
			if ((cell = map.cellAt(node.left, node.top)) == null) {
				// Stops at the first node whose cell is missing; such a node can only come from a
				// failed makeStep.
				break;
			}
			// found a path? add all cells except start cell to list of moves
			if (cell.pathMark == 2) {
				Vector moves = new Vector();
				// Tagging the final step with the entity id makes driveEntity open that entity's
				// screen on arrival.
				if (node != null && target != null && target.kind == 4) {
					node.index = target.frameId;
				}
				// The start node has no parent, so stopping before it leaves it out of the moves.
				while (node != null && node.next != null) {
					node.left += map.scrollX;
					node.top += map.scrollY;
					moves.addElement(node);
					node = node.next;
				}
				player.appendMoves(moves);
				return true;
			}
			// Steps one cell towards the cursor on each axis, so the diagonal step toward the
			// target is queued first.
			int x = node.left < cursorX ? node.left + 1 : node.left == cursorX ? node.left : node.left - 1;
			int y = node.top < cursorY ? node.top + 1 : node.top == cursorY ? node.top : node.top - 1;
			// add closest diagonal cell towards the cursor, then the neighbour cells
			if (!isBlocked(x, y)) {
				nodes.addElement(makeStep(x, y, node));
			}
			if (!isBlocked(node.left, node.top - 1)) {
				nodes.addElement(makeStep(node.left, node.top - 1, node));
			}
			if (!isBlocked(node.left - 1, node.top)) {
				nodes.addElement(makeStep(node.left - 1, node.top, node));
			}
			if (!isBlocked(node.left + 1, node.top)) {
				nodes.addElement(makeStep(node.left + 1, node.top, node));
			}
			if (!isBlocked(node.left, node.top + 1)) {
				nodes.addElement(makeStep(node.left, node.top + 1, node));
			}
			if (!isBlocked(node.left - 1, node.top - 1)) {
				nodes.addElement(makeStep(node.left - 1, node.top - 1, node));
			}
			if (!isBlocked(node.left + 1, node.top - 1)) {
				nodes.addElement(makeStep(node.left + 1, node.top - 1, node));
			}
			if (!isBlocked(node.left - 1, node.top + 1)) {
				nodes.addElement(makeStep(node.left - 1, node.top + 1, node));
			}
			if (!isBlocked(node.left + 1, node.top + 1)) {
				nodes.addElement(makeStep(node.left + 1, node.top + 1, node));
			}
		}
		// no path: reset the cell marks
		map.fillCells(pendingTiles, entities);
		return false;
	}

	// convert bytes in SpriteObject or MovingSprite
	private static SpriteObject readEntity(byte[] data, int offset)
	{
		byte type;
		// The byte at offset 20 selects the type: values 1 and 2 make a movable sprite.
		if ((type = data[offset + 20]) == 1 || type == 2) {
			return new MovingSprite(data, offset);
		}
		return new SpriteObject(data, offset);
	}

	// is sprite entity in player view?
	private boolean isInView(SpriteObject entity)
	{
		if (player == null) {
			return true;
		}
		// The view is a 13 x 13 square around the player's sort position, inclusive, matching the
		// area requested in onData.
		int x1 = player.targetX - 6;
		int y1 = player.targetY - 6;
		int x2 = player.targetX + 6;
		int y2 = player.targetY + 6;
		if ((x1 <= entity.x && entity.x <= x2) && (y1 <= entity.y && entity.y <= y2)) {
			return true;
		}
		return false;
	}

	// stop the player's pending moves
	public final void stopPlayer(boolean stopOnVisitedBlock, boolean stopIfPathEmpty)
	{
		synchronized (this) {
			// The stopping flag makes this run once until update finishes the stop; without
			// stopIfPathEmpty it runs only while moves are pending.
			if (!stopping && player != null && (stopIfPathEmpty || player.pendingCount() > 0)) {
				stopping = true;
				nextMap = null;
				player.resetTo(stopOnVisitedBlock);
				pendingTiles.removeAllElements();
			}
		}
	}

	public final void update()
	{
		now = System.currentTimeMillis();
		entitiesIdle = true;
		playerBusy = player != null && player.hasPendingMoves();
		synchronized (this) {
			SpriteObject entity;
			byte state;
			for (int i = 0; i < entities.size(); i++) {
				// Step status 3 means the entity has reached its current step and needs the next one, so
				// only movable sprites get there.
				if ((entity = getEntity(i)).updateStep(now, true) == 3) {
					state = driveEntity((MovingSprite)entity, now, false);
					entitiesIdle = (state != 3) && entitiesIdle;
				}
			}
			// player stopped?
			if (stopping && !playerBusy) {
				cursorX = viewHalfCols;
				cursorY = viewHalfRows;
				// update map if the player changed cell
				if (player.x != lastPlayerX || player.y != lastPlayerY) {
					// scroll map
					map.scroll(player.x - lastPlayerX, player.y - lastPlayerY);
					lastPlayerX = player.x;
					lastPlayerY = player.y;
					// request the chunks that came into view
					requestTiles(map);
				}
				stopping = false;
				playerBusy = true;
			}
		}
	}

	// touch screen pressed
	public final boolean onPointer(int x, int y)
	{
		// Presses on the origin row or column itself are not counted as map presses because the
		// tests are strict.
		if (x > originX && y > originY) {
			int cellX = (x - originX) / 16;
			int cellY = (y - originY) / 16;
			if (cellX < viewCols && cellY < viewRows) {
				cursorX = cellX;
				cursorY = cellY;
				MainCanvas.instance.setKeyAction(6);
				return true;
			}
		}
		if (Screen.isInRect(x, y, 0, 0, MainCanvas.instance.screenWidth, MainCanvas.instance.rowSpacing)) {
			MainCanvas.instance.setKeyAction(7);
			return true;
		}
		return false;
	}

	public final void onUpdate()
	{
		MainCanvas.instance.graphics.setColor(4470310);
		MainCanvas.instance.graphics.fillRect(0, 0, MainCanvas.instance.screenWidth, 11);
		// The title is drawn before the clip is set, so it stays outside the map area.
		MainCanvas.instance.secondaryFont.drawText(title, MainCanvas.instance.centerX, 0, Graphics.HCENTER | Graphics.TOP);
		// set map clip rect
		MainCanvas.instance.graphics.setClip(originX, originY, viewWidth, viewHeight);
		synchronized (this) {
			int col;
			int i;
			MapCell cell;
			// draw bg/fg images in map
			for (i = originX, col = 0; col < viewCols; i += 16, col++) {
				int drawY;
				int row;
				for (drawY = originY, row = 0; row < viewRows; drawY += 16, row++) {
					if ((cell = map.cellAt(col, row)) != null) {
						if (cell.backgroundId != null) {
							MainCanvas.instance.drawImage(getImage(cell.backgroundId), i, drawY, Graphics.LEFT | Graphics.TOP);
						}
						if (cell.foregroundId != null) {
							MainCanvas.instance.drawImage(getImage(cell.foregroundId), i, drawY, Graphics.LEFT | Graphics.TOP);
						}
					}
				}
			}
			SpriteObject entity = null;
			int x2 = map.scrollX + viewCols;
			int y2 = map.scrollY + viewRows;
			// draw entities, dropping those out of the player's view
			Image extra;
			for (i = 0; i < entities.size(); i++) {
				entity = (SpriteObject)entities.elementAt(i);
				// Entities out of the player's view are removed while drawing, except kind 4; the
				// index is stepped back so the next entity is not skipped.
				if (entity.kind != 4 && !isInView(entity)) {
					entities.removeElementAt(i);
					i--;
				} else {
					extra = entity.extraId == null ? null : getImage(entity.extraId);
					Object shape;
					// kind 7 is drawn with the cursor image
					if (entity.kind == 7) {
						shape = getImage(cursorKey);
					} else if ((entity.kind == 1 || entity.kind == 2) && !entity.isSolid()) {
						Sprite sprite;
						if ((sprite = (getSprite(entity.shapeId, 5, 5))) == null) {
							// Falls back to the player's sprite when the entity's own shape is not
							// loaded yet.
							sprite = getSprite(player.shapeId, 5, 5);
						}
						shape = sprite;
					} else {
						shape = getImage(entity.shapeId);
					}
					entity.draw(shape, extra, originX, originY, map.scrollX, map.scrollY, x2, y2, now);
				}
			}
		}
		// advance the selector animation frame
		try {
			// The selector image holds 4 frames side by side, 16 pixels each.
			++animFrame;
			if (animFrame >= 4) {
				animFrame = 0;
			}
			// draw selected square
			MainCanvas.instance.graphics.drawRegion(getImage(selectorKey), animFrame << 4, 0, 16, 16, Sprite.TRANS_NONE, originX + (cursorX << 4), originY + (cursorY << 4), Graphics.LEFT | Graphics.TOP);
		} catch (Throwable ex) {
		}
		// restore original clip rect
		MainCanvas.instance.graphics.setClip(0, 0, MainCanvas.instance.screenWidth, MainCanvas.instance.screenHeight);
		// Pushes this screen again to reload once every entity and the player are idle but the map
		// is not loaded.
		if (entitiesIdle && playerBusy && !player.hasPendingMoves() && !isReady()) {
			MainCanvas.instance.pushScreen(this);
			awaitingReply = false;
		}
	}

	public final boolean isReady()
	{
		// ready only when resources, title, requested chunks and the surrounding entities are loaded
		boolean loaded;
		synchronized (this) {
			// Loading state is checked and applied under the lock, so the map swap and trimming
			// never run while entities are changing.
			if (loaded = super.isReady() && title != null && pendingTiles.size() == 0 && ready) {
				if (nextMap != null) {
					copyMap(map, nextMap);
				}
				trimEntities();
			}
		}
		return loaded;
	}

	public final void loadResources()
	{
		super.loadResources();
		// request the player data only once
		if (title == null) {
			// Title is only set by the player reply, so it marks whether the player was already
			// requested.
			NetworkClient.instance.sendFlagValue(this, 61980, NetworkClient.instance.sessionId, true);
		}
	}

	// handle data sent from server
	public final void onData(byte kind, byte requestId, int code, byte[] payload)
	{
		super.onData(kind, requestId, code, payload);
		if (kind != 0) {
			return;
		}
		if (code == 61980) {
			// Only the first reply for this session creates the player; later ones are ignored.
			if (NetworkClient.readInt(payload, 0) == NetworkClient.instance.sessionId && player == null) {
				player = new MovingSprite(payload, -1);
				// status byte
				byte status = payload[12];
				// error: show a message screen
				if (status == 1) {
					MainCanvas.instance.replaceScreen(new MenuScreen(NetworkClient.readInt(payload, 15), NetworkClient.readShort(payload, 13), null, true));
				} else {
					// read menu title
					title = NetworkClient.readString(payload, new IntValue(23));
					// update pos, center map on the player
					applyEntityUpdate(player, System.currentTimeMillis(), false);
					// Centers the cursor and scrolls the map so the player stands at the view
					// center.
					map.scrollX = player.x - (cursorX = viewHalfCols);
					map.scrollY = player.y - (cursorY = viewHalfRows);
					map.originX = map.scrollX;
					map.originY = map.scrollY;
					// request the first chunks
					requestTiles(map);
					// The surrounding area is requested only after the first chunk's entities
					// arrive.
					ready = false;
				}
			}
		}
		// chunk data: read cells, then request the entities of the chunk
		else if (code == 61969) {
			MapCell[][] chunk = new MapCell[chunkRows][chunkCols];
			int imageId;
			int offset = 0;
			for (int y = 0; y < chunkRows; y++) {
				for (int x = 0; x < chunkCols; x++) {
					MapCell cell = new MapCell();
					// read background image id
					imageId = NetworkClient.readShort(payload, offset);
					offset += 2;
					// 65535 means the cell has no image in that layer.
					if (imageId != 65535) {
						cell.backgroundId = new Integer(imageId);
						queueImage(cell.backgroundId);
					}
					// read foreground image id
					imageId = NetworkClient.readShort(payload, offset);
					offset += 2;
					if (imageId != 65535) {
						cell.foregroundId = new Integer(imageId);
						queueImage(cell.foregroundId);
					}
					// read cell level
					cell.level = (short)NetworkClient.readShort(payload, offset);
					offset += 2;
					chunk[y][x] = cell;
				}
			}
			// Each chunk has 6 bytes per cell: background, foreground and level, two bytes each.
			super.loadResources();
			synchronized (this) {
				TileGrid grid = map;
				// ids from 10 on belong to the next map
				if (requestId >= 10) {
					grid = nextMap;
				}
				if (grid != null) {
					grid.tiles.setElementAt(chunk, requestId - grid.idBase);
				}
				ListNode node;
				if ((node = TileGrid.findTile(pendingTiles, requestId)) != null) {
					NetworkClient.instance.sendRecordData(null, requestId, 61970, NetworkClient.instance.sessionId, node.left, node.top, chunkCols, chunkRows, 1);
				}
			}
		}
		// entities of a chunk or area
		else if (code == 61970 || code == 61977) {
			NetworkClient.instance.logTag = ";1";
			// read sprites
			long now = System.currentTimeMillis();
			// Entities are fixed 30-byte records; a trailing partial record is ignored.
			for (int offset = 0; offset < payload.length && offset + 30 <= payload.length; offset += 30) {
				NetworkClient.instance.logTag = ";26";
				SpriteObject entity;
				// skip the player's own entity
				if ((entity = readEntity(payload, offset)).frameId != NetworkClient.instance.sessionId) {
					NetworkClient.instance.logTag = ";27";
					applyEntityUpdate(entity, now, false);
				}
			}
			NetworkClient.instance.logTag = ";2";
			super.loadResources();
			if (code == 61977) {
				return;
			}
			synchronized (this) {
				// get next/current map
				TileGrid grid = requestId >= 10 && requestId != 25 ? nextMap : map;
				NetworkClient.instance.logTag = ";4;" + requestId;
				// Cells are refilled on the last pending chunk or on id 0.
				if (grid != null && (pendingTiles.size() == 1 || requestId == 0)) {
					NetworkClient.instance.logTag = ";5;" + requestId;
					grid.fillCells(pendingTiles, entities);
					// request the area around the player once
					if (!ready && requestId != 25) {
						NetworkClient.instance.sendRecordData(null, (byte)25, 61970, NetworkClient.instance.sessionId, player.x - 6, player.y - 6, 13, 13, 5);
					}
				}
				// this chunk is done
				NetworkClient.instance.logTag = ";6;" + requestId + ";" + pendingTiles.size();
				for (int i = pendingTiles.size() - 1; i >= 0; i--) {
					// Only the first matching pending node is removed, so duplicate marks need one
					// message each.
					if (((ListNode)pendingTiles.elementAt(i)).mark == requestId) {
						pendingTiles.removeElementAt(i);
						break;
					}
				}
			}
			if (requestId == 25) {
				ready = true;
			}
		}
		// update of a single entity
		else if (code == 61972) {
			SpriteObject entity;
			if ((entity = readEntity(payload, 0)).frameId != NetworkClient.instance.sessionId) {
				applyEntityUpdate(entity, System.currentTimeMillis(), true);
				super.loadResources();
			}
		}
		// remove entity by id
		else if (code == 61973) {
			SpriteObject entity;
			if ((entity = findEntityById(NetworkClient.readInt(payload, 0))) != null && entity.frameId != NetworkClient.instance.sessionId) {
				synchronized (this) {
					entities.removeElement(entity);
				}
			}
		}
		// update entity info
		else if (code == 4096 || code == 61978) {
			SpriteObject entity;
			if ((entity = findEntityById(NetworkClient.readInt(payload, 0))) != null) {
				// register the image returned by the update
				queueImage(entity.readOptionalId(payload, code == 61978));
				super.loadResources();
			}
		}
		// edit depth
		else if (code == 61979) {
			SpriteObject entity;
			if ((entity = findEntityById(NetworkClient.readInt(payload, 0))) != null) {
				entity.stepPercent = NetworkClient.readShort(payload, 4);
				entity.mirrored = payload[6] == 1;
			}
		}
	}

	public final void onKey(int action)
	{
		// While the player walks, only the select key works, and then it stops the walk.
		if (stopping || (player != null && player.hasPendingMoves() && action != 6)) {
			return;
		}
		switch (action) {
			case 0: {
				MainCanvas.instance.replaceScreen(new AnimatedCursor(36960, this));
				return;
			}
			case 6: {
				NetworkClient.instance.logTag = ";14";
				// if player is moving, stop it
				if (player != null && player.hasPendingMoves()) {
					NetworkClient.instance.logTag = ";22";
					stopPlayer(false, true);
				} else {
					synchronized (this) {
						NetworkClient.instance.logTag = ";15";
						if (routePlayer()) {
							NetworkClient.instance.logTag = ";16";
							if (driveEntity(player, System.currentTimeMillis(), true) == 1) {
								nextMap = null;
								NetworkClient.instance.logTag = ";17";
								map.fillCells(pendingTiles, entities);
							} else {
								NetworkClient.instance.logTag = ";18";
								ListNode step;
								if ((step = player.peekLastMove()) == null) {
									NetworkClient.instance.logTag = ";19";
									stopPlayer(false, true);
								} else if (step.index == -1) {
									// prepare the map around the destination
									NetworkClient.instance.logTag = ";20";
									// The next map's ids start at 9, so its chunk offsets 1..9 map
									// to ids 10..18, which the message handler sends to nextMap.
									nextMap = new TileGrid(chunkCols, chunkRows, viewCols, viewRows, 8 + 1);
									NetworkClient.instance.logTag = ";23";
									copyMap(nextMap, map);
									NetworkClient.instance.logTag = ";24";
									// Scrolls the copy by the player's travel so the chunks around
									// the destination are requested ahead of arrival.
									nextMap.scroll(step.left - lastPlayerX, step.top - lastPlayerY);
									NetworkClient.instance.logTag = ";25";
									requestTiles(nextMap);
								}
							}
						}
						// no path
						else {
							NetworkClient.instance.logTag = ";21";
							controlPlayer(menuKey, false, false);
						}
					}
				}
				return;
			}
			case 7: {
				MainCanvas.instance.replaceScreen(new GameMenu(this, -1, -1, false));
				return;
			}
			case 4: {
				// cursor up
				if (cursorY > 0) {
					cursorY--;
				}
				return;
			}
			case 5: {
				// cursor down
				if (cursorY < viewRows - 1) {
					cursorY++;
				}
				return;
			}
			case 2: {
				// cursor left
				if (cursorX > 0) {
					cursorX--;
				}
				return;
			}
			case 3: {
				// cursor right
				if (cursorX < viewCols - 1) {
					cursorX++;
				}
				return;
			}
			case 1: {
				SpriteObject entity;
				if ((entity = findEntityAtCursor()) != null) {
					MainCanvas.instance.replaceScreen(new ActionRequest(this, entity));
				}
				return;
			}
			case 11: {
				MainCanvas.instance.replaceScreen(new MailScreen(this, 1));
				return;
			}
			case 10: {
				MainCanvas.instance.replaceScreen(new ChartScreen(this));
				return;
			}
			case 8: {
				MainCanvas.instance.replaceScreen(new ActionRequest(36868, 62336, this, -1, -1));
				return;
			}
			case 9: {
				MainCanvas.instance.replaceScreen(new ChatScreen(this, true));
				return;
			}
		}
	}
}
