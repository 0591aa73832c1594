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
	private Vector path = new Vector();
	private int scrollStartX;
	private int lastPlayerY;
	private int cursorX;
	private int cursorY;
	private boolean moving;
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
		MainCanvas.instance.cart = this;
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
				SpriteObject s = getEntity(i);
				if (s.x <= cx && s.xEnd > cx && s.y <= cy && s.yEnd > cy && s.kind != 6 && s.kind != 7) {
					return (SpriteObject)s;
				}
			}
			return null;
		}
	}

	// copy map (with scroll/origin) from g2 into g1
	private void copyMap(TileGrid g1, TileGrid g2)
	{
		if (g1 == null || g2 == null) {
			return;
		}
		int i;
		g1.tiles.removeAllElements();
		for (i = 0; i < g2.tiles.size(); i++) {
			g1.tiles.addElement(g2.tiles.elementAt(i));
		}
		for (int x = 0; x < viewCols; x++) {
			for (int y = 0; y < viewRows; y++) {
				g1.setCell(x, y, g2.cellAt(x, y));
			}
		}
		g1.originX = g2.originX;
		g1.originY = g2.originY;
		g1.scrollX = g2.scrollX;
		g1.scrollY = g2.scrollY;
		if (map == g1) {
			cursorX = viewHalfCols;
			cursorY = viewHalfRows;
			scrollStartX = player.x;
			lastPlayerY = player.y;
			nextMap = null;
			map.fillCells(path, entities);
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
			int kidsMax = 0;
			for (int i = entities.size() - 1; i >= 0; i--) {
				SpriteObject s = getEntity(i);
				// Only kind-4 entities are dropped for lying left of the area; the other three
				// edges apply to every kind.
				if ((s.kind == 4 && s.xEnd < map.originX && s.x < map.originX) || (s.xEnd > maxX && s.x > maxX) || (s.yEnd < map.originY && s.y < map.originY) || (s.yEnd > maxY && s.y > maxY)) {
					entities.removeElementAt(i);
				} else {
					if (s.kind == 2) {
						kidsMax++;
					}
				}
			}
			// display time grows with the number of kind-2 entities kept, at least 2 seconds
			MovingSprite.DISPLAY_MS = kidsMax * 2000L;
			if (MovingSprite.DISPLAY_MS < 2000L) {
				MovingSprite.DISPLAY_MS = 2000L;
			}
			// keep only the cached images still in use
			synchronized (imageQueue) {
				// The old cache is swapped out and then cleared so images no longer referenced can
				// be collected by the gc call below.
				Hashtable cache_old = images;
				images = new Hashtable();
				// copy images from the 9 map chunks
				for (int j = 0; j < 9; j++) {
					// Chunk slots are indexed from 1, so j + 1 walks slots 1 to 9; a null slot is
					// a chunk whose data has not arrived.
					Tuning[][] ma = (Tuning[][])(Tuning[][])map.tiles.elementAt(j + 1);
					if (ma != null) {
						for (int y = 0; y < chunkRows; y++) {
							for (int x = 0; x < chunkCols; x++) {
								Object img;
								// background imgs
								if (ma[y][x].count != null && images.get(ma[y][x].count) == null && (img = cache_old.get(ma[y][x].count)) != null) {
									images.put(ma[y][x].count, img);
								}
								// foreground imgs
								if (ma[y][x].limit != null && images.get(ma[y][x].limit) == null && (img = cache_old.get(ma[y][x].limit)) != null) {
									images.put(ma[y][x].limit, img);
								}
							}
						}
					}
				}
				for (int i = 0; i < entities.size(); i++) {
					SpriteObject s = getEntity(i);
					// Extra images are kept for every entity with a shape, also where another
					// entity shares that shape.
					if (s.shapeId != null) {
						Object img;
						// sprite imgs
						if ((img = cache_old.get(s.shapeId)) != null) {
							images.put(s.shapeId, img);
						}
						// extra images
						if (s.extraId != null && (img = cache_old.get(s.extraId)) != null) {
							images.put(s.extraId, img);
						}
					}
				}
				// The cursor, tile and selector images are always carried over, as they are used
				// regardless of map contents.
				images.put(cursorKey, cache_old.get(cursorKey));
				images.put(tileKey, cache_old.get(tileKey));
				images.put(selectorKey, cache_old.get(selectorKey));
				cache_old.clear();
			}
		}
		Runtime.getRuntime().gc();
	}

	// request the data of every pending chunk of the grid from the server
	private void moveMarkers(TileGrid g)
	{
		synchronized (this) {
			// Refills the pending-chunk list; each node's mark minus the grid's id base selects
			// which of the 9 chunks it is.
			g.fillCells(path, entities);
			if (path.size() > 0) {
				ListNode n;
				int x;
				int y;
				for (int i = path.size() - 1; i >= 0; i--) {
					x = g.originX;
					y = g.originY;
					n = (ListNode)path.elementAt(i);
					// Offsets 1..9 run column by column: 1 to 3 are the left column top to bottom,
					// 4 to 6 the middle, 7 to 9 the right. Any other offset is skipped without a
					// request.
					switch (n.mark - g.idBase) {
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
					n.left = x;
					n.top = y;
					NetworkClient.instance.sendRecordData(null, n.mark, 61969, NetworkClient.instance.sessionId, x, y, chunkCols, chunkRows, 0);
				}
			}
		}
	}

	// find entity by ID
	private SpriteObject findEntityById(int id)
	{
		synchronized (this) {
			SpriteObject s = null;
			for (int i = 0; i < entities.size(); i++) {
				s = getEntity(i);
				if (s.frameId == id) {
					return s;
				}
			}
			return null;
		}
	}

	// add a new entity to the map or update a known one
	private void applyEntityUpdate(SpriteObject s, long now, boolean move)
	{
		synchronized (this) {
			SpriteObject s1;
			// The log tags record how far processing got, so each branch sets its own.
			NetworkClient.instance.logTag = ";7";
			if ((s1 = (findEntityById(s.frameId))) != null) {
				// update a moving entity
				if (move && (s1.x != s.x || s1.y != s.y)) {
					NetworkClient.instance.logTag = ";8";
					// Re-sorts the entity in the list when its position changes, which keeps draw
					// order consistent.
					s1.insertInOrder(entities, true);
					if (s1.kind == 1 || s1.kind == 2) {
						// get dest cell on current map
						int dx = s.x - map.scrollX;
						int dy = s.y - map.scrollY;
						Tuning c;
						NetworkClient.instance.logTag = ";9";
						if ((c = (Tuning)map.cellAt(dx, dy)) != null) {
							((MovingSprite)s1).enqueueMove(s.x, s.y, c.level, now);
						} else {
							((MovingSprite)s1).enqueueMove(s.x, s.y, (short)50, now);
						}
					}
				}
			} else {
				NetworkClient.instance.logTag = ";10";
				s.xSort = s.x;
				s.ySort = s.y;
				s.insertInOrder(entities, false);
				// Kind-7 entities are only listed; they need no images of their own because they
				// are drawn with the cursor image.
				if (s.kind == 7) {
					return;
				}
				// kind 2: stop the player if it is heading there, and mark the cell
				if (s.kind == 2) {
					NetworkClient.instance.logTag = ";11";
					if (player != null && player.hasPendingAt(s.x, s.y)) {
						stopPlayer(false, true);
					}
					int dx = s.x - map.scrollX;
					int dy = s.y - map.scrollY;
					Tuning c;
					NetworkClient.instance.logTag = ";12";
					if ((c = (Tuning)map.cellAt(dx, dy)) != null) {
						// Marks the cell as not walkable so route searches avoid it.
						c.mode = 0;
					}
				}
				NetworkClient.instance.logTag = ";13";
				queueImage(s.shapeId);
				queueImage(s.extraId);
			}
		}
	}

	// advance a moving entity by its next queued step: 1 = stopped, 2 = moved, 3 = target entity reached
	private byte driveEntity(MovingSprite ms, long timeNow, boolean updatePosNow)
	{
		ListNode n;
		if ((n = ms.pollPendingMove()) != null) {
			// An index of -1 means the step has no target entity.
			SpriteObject s = n.index == -1 ? null : findEntityById(n.index);
			if (s != null) {
				// target entity reached: open its screen
				MainCanvas.instance.replaceScreen(new MenuScreen(s.frameId, s.flags, null, false));
				return 3;
			}
			// Only the player is checked for crowding; other entities follow server positions.
			if (ms == player && !hasRoomAt(n.left, n.top)) {
				// cell is full: stop the player
				stopPlayer(true, true);
				ms.resetFrame();
				return 1;
			}
			ms.setTarget(n.left, n.top, n.style, timeNow, updatePosNow);
			ms.insertInOrder(entities, true);
			return 2;
		}
		ms.resetFrame();
		return 1;
	}

	// does the cell have room for one more kind-1 entity?
	private boolean hasRoomAt(int x, int y)
	{
		synchronized (this) {
			short c = 0;
			for (int i = 0; i < entities.size(); i++) {
				SpriteObject s = getEntity(i);
				// The count is compared after incrementing, so a cell holds at most textSize
				// kind-1 entities before it counts as full.
				if (s.kind == 1 && s.x == x && s.y == y && ++c > MainCanvas.instance.textSize) {
					return false;
				}
			}
			return true;
		}
	}

	// create a path step for a cell and mark the cell visited
	private ListNode makeStep(int x, int y, ListNode next)
	{
		Tuning c;
		if ((c = map.cellAt(x, y)) != null) {
			ListNode n = new ListNode(x, y, c.level, next);
			// visit cell
			if (c.mode == 1) {
				c.mode = 0;
			}
			return n;
		}
		return null;
	}

	// cell missing, not walkable or already visited?
	private boolean isBlocked(int x, int y)
	{
		Tuning c;
		if ((c = map.cellAt(x, y)) == null || c.mode == 0) {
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
		scrollStartX = player.x;
		lastPlayerY = player.y;
		// mark chosen cell(s) as target
		SpriteObject s = findEntityAtCursor();
		if (s != null && (s.kind != 4 || !s.mirrored)) {
			// When an entity is under the cursor, all its cells become targets, unless it is a
			// mirrored kind-4 entity, which is treated like a plain cell.
			map.markCells(s, (byte)2);
		} else {
			Tuning c = map.cellAt(cursorX, cursorY);
			if (c == null || c.mode == 0) {
				return false;
			}
			c.mode = 2;
		}
		// breadth-first search starting at the player cell
		ListNode start = new ListNode(scrollStartX - map.scrollX, lastPlayerY - map.scrollY, (short)0, null);
		Vector nodes = new Vector();
		nodes.addElement(start);
		// The vector grows while being walked, so it acts as the search queue; each node links
		// back to its parent through next.
		for (int i = 0; i < nodes.size(); i++) {
			ListNode next = (ListNode)nodes.elementAt(i);
			Tuning c;
			if ((c = map.cellAt(next.left, next.top)) == null) {
				// Stops at the first node whose cell is missing; such a node can only come from a
				// failed makeStep.
				break;
			}
			// found a path? add all cells except start cell to list of moves
			if (c.mode == 2) {
				Vector moves = new Vector();
				// Tagging the final step with the entity id makes driveEntity open that entity's
				// screen on arrival.
				if (next != null && s != null && s.kind == 4) {
					next.index = s.frameId;
				}
				// The start node has no parent, so stopping before it leaves it out of the moves.
				while (next != null && next.next != null) {
					next.left += map.scrollX;
					next.top += map.scrollY;
					moves.addElement(next);
					next = next.next;
				}
				player.appendMoves(moves);
				return true;
			}
			// Steps one cell towards the cursor on each axis, so the diagonal step toward the
			// target is queued first.
			int x = next.left < cursorX ? next.left + 1 : next.left == cursorX ? next.left : next.left - 1;
			int y = next.top < cursorY ? next.top + 1 : next.top == cursorY ? next.top : next.top - 1;
			// add closest diagonal cell towards the cursor, then the neighbour cells
			if (!isBlocked(x, y)) {
				nodes.addElement(makeStep(x, y, next));
			}
			if (!isBlocked(next.left, next.top - 1)) {
				nodes.addElement(makeStep(next.left, next.top - 1, next));
			}
			if (!isBlocked(next.left - 1, next.top)) {
				nodes.addElement(makeStep(next.left - 1, next.top, next));
			}
			if (!isBlocked(next.left + 1, next.top)) {
				nodes.addElement(makeStep(next.left + 1, next.top, next));
			}
			if (!isBlocked(next.left, next.top + 1)) {
				nodes.addElement(makeStep(next.left, next.top + 1, next));
			}
			if (!isBlocked(next.left - 1, next.top - 1)) {
				nodes.addElement(makeStep(next.left - 1, next.top - 1, next));
			}
			if (!isBlocked(next.left + 1, next.top - 1)) {
				nodes.addElement(makeStep(next.left + 1, next.top - 1, next));
			}
			if (!isBlocked(next.left - 1, next.top + 1)) {
				nodes.addElement(makeStep(next.left - 1, next.top + 1, next));
			}
			if (!isBlocked(next.left + 1, next.top + 1)) {
				nodes.addElement(makeStep(next.left + 1, next.top + 1, next));
			}
		}
		// no path: reset the cell marks
		map.fillCells(path, entities);
		return false;
	}

	// convert bytes in SpriteObject or MovingSprite
	private static SpriteObject readEntity(byte[] data, int k)
	{
		byte msgType;
		// The byte at offset 20 selects the type: values 1 and 2 make a movable sprite.
		if ((msgType = data[k + 20]) == 1 || msgType == 2) {
			return new MovingSprite(data, k);
		}
		return new SpriteObject(data, k);
	}

	// is sprite s in player view?
	private boolean isInView(SpriteObject s)
	{
		if (player == null) {
			return true;
		}
		// The view is a 13 x 13 square around the player's sort position, inclusive, matching the
		// area requested in onMessage.
		int x1 = player.xSort - 6;
		int y1 = player.ySort - 6;
		int x2 = player.xSort + 6;
		int y2 = player.ySort + 6;
		if ((x1 <= s.x && s.x <= x2) && (y1 <= s.y && s.y <= y2)) {
			return true;
		}
		return false;
	}

	// stop the player's pending moves
	public final void stopPlayer(boolean stopOnVisitedBlock, boolean stopIfPathEmpty)
	{
		synchronized (this) {
			// The moving flag makes this run once until update finishes the stop; without
			// stopIfPathEmpty it runs only while moves are pending.
			if (!moving && player != null && (stopIfPathEmpty || player.pendingCount() > 0)) {
				moving = true;
				nextMap = null;
				player.resetTo(stopOnVisitedBlock);
				path.removeAllElements();
			}
		}
	}

	public final void update()
	{
		now = System.currentTimeMillis();
		entitiesIdle = true;
		playerBusy = player != null && player.hasPendingMoves();
		synchronized (this) {
			SpriteObject s;
			byte c;
			for (int i = 0; i < entities.size(); i++) {
				// Layer 3 means the entity has reached its current step and needs the next one, so
				// only movable sprites get there.
				if ((c = (s = getEntity(i)).getLayer(now, true)) == 3) {
					c = driveEntity((MovingSprite)s, now, false);
					entitiesIdle = (c != 3) && entitiesIdle;
				}
			}
			// player stopped?
			if (moving && !playerBusy) {
				cursorX = viewHalfCols;
				cursorY = viewHalfRows;
				// update map if the player changed cell
				if (player.x != scrollStartX || player.y != lastPlayerY) {
					// scroll map
					map.scroll(player.x - scrollStartX, player.y - lastPlayerY);
					scrollStartX = player.x;
					lastPlayerY = player.y;
					// request the chunks that came into view
					moveMarkers(map);
				}
				moving = false;
				playerBusy = true;
			}
		}
	}

	// touch screen pressed
	public final boolean onPointer(int mx, int my)
	{
		// Presses on the origin row or column itself are not counted as map presses because the
		// tests are strict.
		if (mx > originX && my > originY) {
			int sx = (mx - originX) / 16;
			int sy = (my - originY) / 16;
			if (sx < viewCols && sy < viewRows) {
				cursorX = sx;
				cursorY = sy;
				MainCanvas.instance.setKeyAction(6);
				return true;
			}
		}
		if (Screen.isInRect(mx, my, 0, 0, MainCanvas.instance.screenWidth, MainCanvas.instance.rowSpacing)) {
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
		MainCanvas.instance.secondaryList.drawText(title, MainCanvas.instance.centerX, 0, 17);
		// set map clip rect
		MainCanvas.instance.graphics.setClip(originX, originY, viewWidth, viewHeight);
		synchronized (this) {
			int j;
			int i;
			Tuning c;
			// draw bg/fg images in map
			for (i = originX, j = 0; j < viewCols; i += 16, j++) {
				int k;
				int sy;
				for (k = originY, sy = 0; sy < viewRows; k += 16, sy++) {
					if ((c = map.cellAt(j, sy)) != null) {
						if (c.count != null) {
							MainCanvas.instance.drawImage(getImage(c.count), i, k, Graphics.LEFT | Graphics.TOP);
						}
						if (c.limit != null) {
							MainCanvas.instance.drawImage(getImage(c.limit), i, k, Graphics.LEFT | Graphics.TOP);
						}
					}
				}
			}
			SpriteObject s = null;
			int x2 = map.scrollX + viewCols;
			int y2 = map.scrollY + viewRows;
			// draw entities, dropping those out of the player's view
			Image img;
			for (i = 0; i < entities.size(); i++) {
				s = (SpriteObject)entities.elementAt(i);
				// Entities out of the player's view are removed while drawing, except kind 4; the
				// index is stepped back so the next entity is not skipped.
				if (s.kind != 4 && !isInView(s)) {
					entities.removeElementAt(i);
					i--;
				} else {
					img = s.extraId == null ? null : getImage(s.extraId);
					Object shape;
					// kind 7 is drawn with the cursor image
					if (s.kind == 7) {
						shape = getImage(cursorKey);
					} else if ((s.kind == 1 || s.kind == 2) && !s.isSolid()) {
						Sprite sprite;
						if ((sprite = (getSprite(s.shapeId, 5, 5))) == null) {
							// Falls back to the player's sprite when the entity's own shape is not
							// loaded yet.
							sprite = getSprite(player.shapeId, 5, 5);
						}
						shape = sprite;
					} else {
						shape = getImage(s.shapeId);
					}
					s.draw(shape, img, originX, originY, map.scrollX, map.scrollY, x2, y2, now);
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
			MainCanvas.instance.graphics.drawRegion(getImage(selectorKey), animFrame << 4, 0, 16, 16, 0, originX + (cursorX << 4), originY + (cursorY << 4), Graphics.LEFT | Graphics.TOP);
		} catch (Throwable ex) {
		}
		// restore original clip rect
		MainCanvas.instance.graphics.setClip(0, 0, MainCanvas.instance.screenWidth, MainCanvas.instance.screenHeight);
		// Pushes this screen again to reload once every entity and the player are idle but the map
		// is not loaded.
		if (entitiesIdle && playerBusy && !player.hasPendingMoves() && !isReady()) {
			MainCanvas.instance.pushScreen(this);
			scrollingDisabled = false;
		}
	}

	public final boolean isReady()
	{
		// ready only when resources, title, requested chunks and the surrounding entities are loaded
		boolean b;
		synchronized (this) {
			// Loading state is checked and applied under the lock, so the map swap and trimming
			// never run while entities are changing.
			if (b = super.isReady() && title != null && path.size() == 0 && ready) {
				if (nextMap != null) {
					copyMap(map, nextMap);
				}
				trimEntities();
			}
		}
		return b;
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
	public final void onData(byte cmd, byte map_id, int msgType, byte[] data)
	{
		super.onData(cmd, map_id, msgType, data);
		if (cmd != 0) {
			return;
		}
		if (msgType == 61980) {
			int i;
			// Only the first reply for this session creates the player; later ones are ignored.
			if ((i = NetworkClient.readInt(data, 0)) == NetworkClient.instance.sessionId && player == null) {
				player = new MovingSprite(data, -1);
				// status byte
				byte c = data[12];
				// error: show a message screen
				if (c == 1) {
					MainCanvas.instance.replaceScreen(new MenuScreen(NetworkClient.readInt(data, 15), NetworkClient.readShort(data, 13), null, true));
				} else {
					// read menu title
					title = NetworkClient.readString(data, new IntValue(23));
					// update pos, center map on the player
					applyEntityUpdate((SpriteObject)player, System.currentTimeMillis(), false);
					// Centers the cursor and scrolls the map so the player stands at the view
					// center.
					map.scrollX = player.x - (cursorX = viewHalfCols);
					map.scrollY = player.y - (cursorY = viewHalfRows);
					map.originX = map.scrollX;
					map.originY = map.scrollY;
					// request the first chunks
					moveMarkers(map);
					// The surrounding area is requested only after the first chunk's entities
					// arrive.
					ready = false;
				}
			}
		}
		// chunk data: read cells, then request the entities of the chunk
		else if (msgType == 61969) {
			Tuning[][] chunk = new Tuning[chunkRows][chunkCols];
			int t;
			int k = 0;
			for (int y = 0; y < chunkRows; y++) {
				for (int x = 0; x < chunkCols; x++) {
					Tuning c = new Tuning();
					// read background image id
					t = NetworkClient.readShort(data, k);
					k += 2;
					// 65535 means the cell has no image in that layer.
					if (t != 65535) {
						c.count = new Integer(t);
						queueImage(c.count);
					}
					// read foreground image id
					t = NetworkClient.readShort(data, k);
					k += 2;
					if (t != 65535) {
						c.limit = new Integer(t);
						queueImage(c.limit);
					}
					// read cell level
					c.level = (short)NetworkClient.readShort(data, k);
					k += 2;
					chunk[y][x] = c;
				}
			}
			// Each chunk has 6 bytes per cell: background, foreground and level, two bytes each.
			super.loadResources();
			synchronized (this) {
				TileGrid g = map;
				// ids from 10 on belong to the next map
				if (map_id >= 10) {
					g = nextMap;
				}
				if (g != null) {
					g.tiles.setElementAt(chunk, map_id - g.idBase);
				}
				ListNode n;
				if ((n = TileGrid.findTile(path, map_id)) != null) {
					NetworkClient.instance.sendRecordData(null, map_id, 61970, NetworkClient.instance.sessionId, n.left, n.top, chunkCols, chunkRows, 1);
				}
			}
		}
		// entities of a chunk or area
		else if (msgType == 61970 || msgType == 61977) {
			NetworkClient.instance.logTag = ";1";
			// read sprites
			long now = System.currentTimeMillis();
			// Entities are fixed 30-byte records; a trailing partial record is ignored.
			for (int offset = 0; offset < data.length && offset + 30 <= data.length; offset += 30) {
				NetworkClient.instance.logTag = ";26";
				SpriteObject s;
				// skip the player's own entity
				if ((s = readEntity(data, offset)).frameId != NetworkClient.instance.sessionId) {
					NetworkClient.instance.logTag = ";27";
					applyEntityUpdate(s, now, false);
				}
			}
			NetworkClient.instance.logTag = ";2";
			super.loadResources();
			if (msgType == 61977) {
				return;
			}
			synchronized (this) {
				// get next/current map
				TileGrid g = map_id >= 10 && map_id != 25 ? nextMap : map;
				NetworkClient.instance.logTag = ";4;" + map_id;
				// Cells are refilled on the last pending chunk or on id 0.
				if (g != null && (path.size() == 1 || map_id == 0)) {
					NetworkClient.instance.logTag = ";5;" + map_id;
					g.fillCells(path, entities);
					// request the area around the player once
					if (!ready && map_id != 25) {
						NetworkClient.instance.sendRecordData(null, (byte)25, 61970, NetworkClient.instance.sessionId, player.x - 6, player.y - 6, 13, 13, 5);
					}
				}
				// this chunk is done
				NetworkClient.instance.logTag = ";6;" + map_id + ";" + path.size();
				ListNode n;
				for (int i = path.size() - 1; i >= 0; i--) {
					// Only the first matching pending node is removed, so duplicate marks need one
					// message each.
					if ((n = (ListNode)path.elementAt(i)).mark == map_id) {
						path.removeElementAt(i);
						break;
					}
				}
			}
			if (map_id == 25) {
				ready = true;
			}
		}
		// update of a single entity
		else if (msgType == 61972) {
			SpriteObject s;
			if ((s = readEntity(data, 0)).frameId != NetworkClient.instance.sessionId) {
				applyEntityUpdate(s, System.currentTimeMillis(), true);
				super.loadResources();
			}
		}
		// remove entity by id
		else if (msgType == 61973) {
			SpriteObject s;
			if ((s = findEntityById(NetworkClient.readInt(data, 0))) != null && s.frameId != NetworkClient.instance.sessionId) {
				synchronized (this) {
					entities.removeElement(s);
				}
			}
		}
		// update entity info
		else if (msgType == 4096 || msgType == 61978) {
			SpriteObject s;
			if ((s = findEntityById(NetworkClient.readInt(data, 0))) != null) {
				// register the image returned by the update
				queueImage(s.readOptionalId(data, msgType == 61978));
				super.loadResources();
			}
		}
		// edit depth
		else if (msgType == 61979) {
			SpriteObject s;
			if ((s = findEntityById(NetworkClient.readInt(data, 0))) != null) {
				s.direction = NetworkClient.readShort(data, 4);
				s.mirrored = data[6] == 1;
			}
		}
	}

	public final void onKey(int keyCode)
	{
		// While the player walks, only the select key works, and then it stops the walk.
		if (moving || (player != null && player.hasPendingMoves() && keyCode != 6)) {
			return;
		}
		switch (keyCode) {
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
							byte c = driveEntity(player, System.currentTimeMillis(), true);
							if (c == 1) {
								nextMap = null;
								NetworkClient.instance.logTag = ";17";
								map.fillCells(path, entities);
							} else {
								NetworkClient.instance.logTag = ";18";
								ListNode n;
								if ((n = player.peekLastMove()) == null) {
									NetworkClient.instance.logTag = ";19";
									stopPlayer(false, true);
								} else if (n.index == -1) {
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
									nextMap.scroll(n.left - scrollStartX, n.top - lastPlayerY);
									NetworkClient.instance.logTag = ";25";
									moveMarkers(nextMap);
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
				MainCanvas.instance.replaceScreen(new ItemListScreen3(this, -1, -1, false));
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
				SpriteObject s;
				if ((s = findEntityAtCursor()) != null) {
					MainCanvas.instance.replaceScreen(new ActionRequest(this, s));
				}
				return;
			}
			case 11: {
				MainCanvas.instance.replaceScreen(new ItemListScreen2(this, 1));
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
