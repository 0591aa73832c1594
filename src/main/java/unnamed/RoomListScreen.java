/*
 * Menu screen whose options, text and requests are chosen by dataId (37000, 37014 or 37020).
 * loadResources fetches the text shown beside the options, and onUpdate draws it with a label for
 * the highlighted option. onKey either opens another screen or sends a request whose reply onData
 * handles. For 37000 the 62736 reply also carries pendingId, which decides whether the first
 * option confirms a 62737 request or asks for 62740.
 */
package unnamed;

public final class RoomListScreen extends ItemListScreen {
	/**
	 * Id from the 62736 reply; -1 means none, which changes the first option's label and action.
	 */
	private int pendingId;
	
	private String[] roomNames;
	
	private String[] roomLabels;
	
	public RoomListScreen(int dataId, Screen parent) {
		super(dataId, parent);
		// items holds the option ids for each dataId; other ids leave items as the superclass set
		// it.
		if (dataId == 37000) {
			items = 
					new Integer[] { new Integer(32847), new Integer(32785) };
			queueImage(Screen.ID_DEFAULT_IMAGE);
		} else if (dataId == 37014)
				items = 
					new Integer[] { 
						new Integer(32867), 
						new Integer(32869), new Integer(32868) 
					};
		else if (dataId == 37020)
			items = new Integer[] { new Integer(32789) };
	}
	
	public final void onUpdate() {
		super.onUpdate();
		if (dataId == 37000) {
			// For 37000, option 0 shows label 2 when pendingId is -1 and 3 otherwise, and option 1
			// shows label 4. The other screens use 2 + cursorIndex.
			drawLabels(
				1, 
				cursorIndex == 0 ? (
					pendingId == -1 ? 2 : 3) : 3 + cursorIndex, 
				null, null
			);
		} else if (dataId == 37014 || dataId == 37020) {
			drawLabels(1, 2 + cursorIndex, null, null);
		}
		drawStringLists(0, roomLabels, roomNames, true);
	}
	
	public final boolean isReady() {
		// For 37000, pendingId arrives in the same reply as roomNames, so it is already set once
		// this passes.
		boolean result = super.isReady() && roomNames != null;
		if (dataId == 37000) result = result && roomLabels != null;
		return result;
	}
	
	public final void loadResources() {
		super.loadResources();
		if (roomNames == null) {
			if (dataId == 37000)
				NetworkClient.instance.sendFlagValue(this, 62736, 
					NetworkClient.instance.sessionId, true);
			else if (dataId == 37014) {
				NetworkClient.instance.sendStrings(
					this, 62596, null, false
				);
			} else if (dataId == 37020) {
				NetworkClient.instance.sendStrings(
					this, 62848, null, true
				);
			}
		}
		if (dataId == 37000 && roomLabels == null)
			NetworkClient.instance.sendStrings(this, 62741, null, false);
	}
	
	public final void onData(
		byte kind, byte requestId, int code, byte[] payload
	) {
		super.onData(kind, requestId, code, payload);
		// Replies that only fill text return early and leave awaitingReply set; 62737, 62740 and
		// 62849 fall through to clear it.
		if (kind != 0) return;
		if (code == 62736) {
			pendingId = NetworkClient.readInt(payload, 0);
			roomNames = 
					MainCanvas.instance.wrapText(
						NetworkClient.readString(payload, new IntValue(4)), null, 
						-1, null
					);
			return;
		} else if (code == 62737) {
			// The cached names are cleared so that loadResources fetches them again after the
			// change.
			roomNames = null;
			loadResources();
		} else if (code == 62740) {
			roomNames = null;
			// The 62740 reply is split into strings and handed, as an ItemEntry's labels, to a
			// 37003 PickListScreen.
			ItemEntry itemList = new ItemEntry();
			itemList.labels = 
					NetworkClient.instance.splitStrings(payload, 0);
			MainCanvas.instance.replaceScreen(
				new PickListScreen(
					37003, itemList, this, this
				)
			);
		} else if (code == 62741) {
			roomLabels = 
					MainCanvas.instance.wrapText(
						NetworkClient.readString(payload, new IntValue(0)), null, 
						-1, null
					);
			return;
		} else if (code == 62596 || code == 62848) {
			roomNames = 
					MainCanvas.instance.wrapText(
						NetworkClient.readString(payload, new IntValue(0)), null, 
						-1, null
					);
			return;
		} else if (code == 62849) {
			MainCanvas.instance.replaceScreen(parent);
		} else
			return;
		awaitingReply = false;
	}
	
	public final void onKey(int action) {
		switch (action) {
		case 1:
			if (dataId == 37000) {
				if (cursorIndex != 0) {
					if (cursorIndex == 1) {
						roomNames = null;
						MainCanvas.instance.replaceScreen(
							new PickListScreen(
								37001, null, this, this
							)
						);
					}
				} else {
					// With a pending id the user confirms first; the request itself goes out from
					// returnToPrevious.
					if (pendingId != -1) {
						MainCanvas.instance.replaceScreen(new ConfirmDialog(37002, this, 62737, ""));
					} else {
						MainCanvas.instance.pushScreen(this);
						NetworkClient.instance.sendFlagValue
							(
								this, 62740, 
								NetworkClient.instance.sessionId, true
							);
					}
				}
			} else if (dataId == 37014) {
				if (cursorIndex == 0) {
					roomNames = null;
					MainCanvas.instance.replaceScreen(
						new PickListScreen(36972, -1, this));
				} else if (cursorIndex == 1) {
					MainCanvas.instance.replaceScreen(
						new PickListScreen(36974, "", this));
				} else if (cursorIndex == 2) {
					MainCanvas.instance.replaceScreen(
						new ActionRequest(37015, this, null));
				}
			} else if (dataId == 37020) {
				MainCanvas.instance.pushScreen(this);
				NetworkClient.instance.sendFlagValue(
					this, 62849, NetworkClient.instance.sessionId, true
				);
			}
			break;
		default: 
			handleCommand(
				action, items.length, roomNames.length, false, 
				false, true, false
			); 
			break;
		}
	}
	
	public final void returnToPrevious(int code) {
		// 62737 is sent with the session id and pendingId, after pushing this screen as onKey does
		// for its own requests.
		if (code == 62737) {
			MainCanvas.instance.pushScreen(this);
			NetworkClient.instance.sendPairValue(
				this, code, 
				NetworkClient.instance.sessionId, 
				pendingId, true
			);
		} else
			super.returnToPrevious(code);
	}
}
