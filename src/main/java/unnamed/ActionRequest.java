/*
 * Runs one text screen whose behaviour is chosen entirely by dataId. loadResources sends a single
 * request picked by dataId, unless lines was already filled by a constructor. onData turns the
 * matching reply into wrapped lines, or, for action replies, leaves for parent or another screen.
 * onKey sends the follow-up actions: for most of them it pushes this screen first and lets the
 * reply code in onData replace it. Each constructor fills only the fields its dataIds later read
 * (record, fieldId, info, text, address, coordinates), so a dataId paired with the wrong
 * constructor would read unset fields.
 */
package unnamed;

public final class ActionRequest extends TextListScreen {
	private ItemBase record;
	private SpriteObject info;
	/**
	 * For the SMS screen address and fallbackAddress are passed to SmsSender. For the message
	 * constructor address holds the message and works as a run-once marker in isReady.
	 */
	private String text, address, fallbackAddress;
	private int fieldId, offsetX, offsetY;
	/**
	 * When local is true the constructor's message stays as shown, and action 1 on 36978 goes
	 * straight back to parent.
	 */
	private boolean usesSms, alreadySent, local;

	public ActionRequest(int dataId, Screen parent, ItemBase item) {
		super(dataId, parent);
		record = item;
	}

	public ActionRequest(int dataId, Screen parent, int arg) {
		super(dataId, parent);
		fieldId = arg;
	}

	public ActionRequest(int dataId, Screen parent, int arg, String message, boolean local) {
		super(dataId, parent);
		fieldId = arg;
		// Filling lines here makes loadResources return before sending anything, so this screen
		// shows only the given message unless isReady replaces it.
		lines = MainCanvas.instance.wrapText(message, null, -1, null);
		address = message;
		this.local = local;
	}

	public ActionRequest(int dataId, int arg, Screen parent, ItemBase item, boolean sent) {
		super(dataId, parent);
		fieldId = arg;
		record = item;
		alreadySent = sent;
	}

	public ActionRequest(ItemBase item, String msg, Screen parent) {
		// The dataId is fixed here; once the reply is ready, isReady puts msg in the first label.
		super(36951, parent);
		record = item;
		text = msg;
	}

	public ActionRequest(Screen parent, SpriteObject info) {
		// info.kind picks the request in loadResources, and info.frameId is checked against the
		// reply in onData.
		super(36950, parent);
		this.info = info;
	}

	/**
	 * Built for the SMS screen: the body text depends on whether the messaging API class can be
	 * loaded, so withSms is shown with SMS and withoutSms without.
	 */
	public ActionRequest(Screen parent, String withSms, String withoutSms, String addr, String fallback) {
		super(36968, parent);
		// SMS is only offered when the messaging API is available on the device
		usesSms = true;
		try {
			// A class that cannot be loaded surfaces as the exception caught below, which also
			// turns SMS off.
			if (Class.forName("javax.wireless.messaging.MessageConnection") == null) usesSms = false;
		} catch (Throwable e) {
			usesSms = false;
		}
		address = addr;
		fallbackAddress = fallback;
		// Setting lines here also stops loadResources from sending a request for this screen.
		lines = MainCanvas.instance.wrapText((usesSms ? withSms : withoutSms), null, -1, null);
	}

	public ActionRequest(int dataId, int arg, Screen parent, int x, int y) {
		super(dataId, parent);
		fieldId = arg;
		offsetX = x;
		offsetY = y;
	}

	public final void onUpdate() {
		super.onUpdate();
		// The order of the tests matters: 36893 only matches while not alreadySent, and 36978 only
		// when local; otherwise both fall to the final (2, 1) call. 37008 draws no labels at all.
		if (dataId == 36951) drawLabels(-1, 1, null, null);
		else if (dataId == 36966 || dataId == 36969 || dataId == 36970 || dataId == 36868 || dataId == 36946 ||
					dataId == 37009 || dataId == 37010) drawLabels(1, -1, null, null);
		else if (dataId == 36893 && !alreadySent) drawLabels(2, -1, null, null);
		else if (local && dataId == 36978) drawLabels(-1, 4, null, null);
		else if (dataId == 37008) return;
		else drawLabels(2, 1, null, null);
	}

	public final boolean isReady() {
		boolean hasResponse;
		// The length check keeps the two labels from being rebuilt on every ready pass once they
		// have been set.
		if ((hasResponse = super.isReady()) && dataId == 36951 && !(labels.length == 2)) {
			labels = new String[] { text, getString(0) };
		} else if (hasResponse && dataId == 36978 && address != null) {
			// Clearing address makes this branch run once, so the remote text replaces the message
			// lines only on the first ready pass.
			address = null;
			if (!local) lines = MainCanvas.instance.wrapText(getString(3), null, -1, lines);
		}
		return hasResponse;
	}

	public final void loadResources() {
		super.loadResources();
		// Non-null lines means the text came from a constructor or an earlier reply, so no request
		// is needed. The record.value branches need a constructor that set record.
		if (lines != null) return;
		else if (dataId == 36883) NetworkClient.instance.sendFlagValue(this, 62433, record.value, true);
		else if (dataId == 36913) NetworkClient.instance.sendPairValue(this, 62386, NetworkClient.instance.sessionId, record.value, true);
		else if (dataId == 36903) NetworkClient.instance.sendFlagValue(this, 62449, record.value, true);
		else if (dataId == 36906) NetworkClient.instance.sendFlagValue(this, 62465, record.value, true);
		else if (dataId == 36950) {
			// Mode 4 sends a pair request with the extra value; every other mode goes through the
			// byte request, whose reply is matched by code in onData.
			if (info.kind == 4) NetworkClient.instance.sendPairValue(this, 61994, info.frameId, info.flags, false);
			else NetworkClient.instance.sendByteValue(this, 60, info.frameId, info.kind);
		} else if (dataId == 36951) NetworkClient.instance.sendFlagValue(this, 62016, record.value, true);
		else if (dataId == 36893) NetworkClient.instance.sendFlagValue(this, 62353, record.value, true);
		else if (dataId == 36966) NetworkClient.instance.sendFlagValue(this, 62310, record.value, true);
		else if (dataId == 36969) NetworkClient.instance.sendPairValue(this, 62418, -1, record.value, true);
		else if (dataId == 36970) NetworkClient.instance.sendFlagValue(this, 62420, fieldId, true);
		else if (dataId == 36868 || dataId == 36946) {
			// For these two dataIds fieldId is itself the request code, which is why onData also
			// accepts code == fieldId.
			if (fieldId == 62341) NetworkClient.instance.sendFlagValue(this, fieldId, parent.dataId, false);
			else if (fieldId == 62337) NetworkClient.instance.sendPairValue(this, fieldId, offsetX, offsetY, false);
			else NetworkClient.instance.sendStrings(this, fieldId, null, false);
		} else if (dataId == 37008) {
			// Here fieldId is sent as the value, not used as the code.
			NetworkClient.instance.sendFlagValue(this, 62752, fieldId, true);
		} else if (dataId == 37009 || dataId == 37010 || dataId == 37012 || dataId == 37013) {
			NetworkClient.instance.sendFlagValue(this, 62771, fieldId, true);
		} else if (dataId == 37015) {
			NetworkClient.instance.sendStrings(this, 62784, null, true);
		}
	}

	public final void onData(byte kind, byte requestId, int code, byte[] payload) {
		super.onData(kind, requestId, code, payload);
		// Only kind 0 replies are handled here; all others end after the superclass call.
		if (kind != 0) return;
		else if (code == 62433 || code == 62386 || code == 62449 || code == 62465 || code == 62310 || code == 62418 ||
					code == 62420 || code == 62353) {
			// These replies carry a 4-byte value before the string, so reading starts at offset 4.
			lines = MainCanvas.instance.wrapText(NetworkClient.readString(payload, new IntValue(4)), null, -1, null);
		} else if (code == 62752 || code == 62771 || code == fieldId || code == 62784) {
			// These replies start with the string itself, so reading starts at offset 0.
			lines = MainCanvas.instance.wrapText(NetworkClient.readString(payload, new IntValue(0)), null, -1, null);
		} else {
			// These codes answer the actions sent from onKey, so the screen simply returns to
			// parent.
			if (code == 62434 || code == 62075 || code == 62076 || code == 62680 || code == 62773 || code == 62774) {
				MainCanvas.instance.replaceScreen(parent);
			} else if (code == 62722) {
				// A first payload byte of 1 opens a GridScreen over a new MapCanvas; any other
				// value returns to parent.
				MainCanvas.instance.replaceScreen(payload[0] == 1 ? new GridScreen(new MapCanvas()) : parent);
			} else if (code == 62387) {
				// Resetting the selection and dropping the parent's cached lists makes it show
				// fresh data; the casts require parent to be a MailScreen.
				parent.selectedRow = 0;
				parent.scrollOffset = 0;
				((MailScreen) parent).primaryItems = null;
				((MailScreen) parent).secondaryItems = null;
				MainCanvas.instance.replaceScreen(parent);
			} else if (code == 60) {
				// The leading int must equal info.frameId, and the string starts at offset 6. A
				// reply for another frame is ignored.
				if (NetworkClient.readInt(payload, 0) == info.frameId) {
					lines = MainCanvas.instance.wrapText(NetworkClient.readString(payload, new IntValue(6)), null, -1, null);
				}
				// This case, 61994 and 62016 return before the final line, so awaitingReply is
				// left as it was.
				return;
			} else if (code == 61994) {
				lines = MainCanvas.instance.wrapText(NetworkClient.readString(payload, new IntValue(0)), null, -1, null);
				return;
			} else if (code == 62016) {
				// Here wrapText is given the parsed entries instead of a string.
				lines = MainCanvas.instance.wrapText(null, NetworkClient.readEntries(payload, new IntValue(4), false, false, true, true, false), -1, null);
				return;
			} else if (code == 62354) {
				// The payload is parsed into parent and then falls through to end the wait.
				Screen.parseData(payload, parent);
			} else {
				// Unrecognised codes leave awaitingReply untouched.
				return;
			}
			awaitingReply = false;
		}
	}

	/**
	 * Always returns parent. For 62386 it first clears the parent's list state, the same reset the
	 * 62387 reply does.
	 */
	public final Screen getChild(int code) {
		if (code == 62386) {
			parent.selectedRow = 0;
			parent.scrollOffset = 0;
			((MailScreen) parent).primaryItems = null;
			((MailScreen) parent).secondaryItems = null;
		}
		return parent;
	}

	public final void onKey(int action) {
		// On 37008 every key is captured: the action value itself is stored as the key code for
		// slot fieldId, saved, and the screen closes.
		if (dataId == 37008) {
			MainCanvas.instance.keyCodes[fieldId] = action;
			NetworkClient.instance.saveKeyCodes();
			MainCanvas.instance.replaceScreen(parent);
			return;
		}
		// For 36945, 36944, 36990 and 36998, actions 0 and 1 send the same request and differ only
		// in the final byte, 0 or 1.
		switch (action) {
		case 0:
			if (dataId == 36945) {
				// The screen is pushed before the send; the reply code (62075 here) is handled in
				// onData, which replaces the screen with parent.
				MainCanvas.instance.pushScreen(this);
				NetworkClient.instance.sendIntsAndByte(this, 62075, NetworkClient.instance.sessionId, fieldId, (byte) 0);
				return;
			} else if (dataId == 36944) {
				MainCanvas.instance.pushScreen(this);
				NetworkClient.instance.sendIntsAndByte(this, 62076, NetworkClient.instance.sessionId, fieldId, (byte) 0);
				return;
			} else if (dataId == 36990) {
				MainCanvas.instance.pushScreen(this);
				NetworkClient.instance.sendIntsAndByte(this, 62680, NetworkClient.instance.sessionId, fieldId, (byte) 0);
				return;
			} else if (dataId == 36998) {
				MainCanvas.instance.pushScreen(this);
				NetworkClient.instance.sendIntsAndByte(this, 62722, NetworkClient.instance.sessionId, fieldId, (byte) 0);
				return;
			} else if (dataId == 36951 || (local && dataId == 36978)) return;
			break;
		case 1:
			if (dataId == 36883 || dataId == 36913) {
				MainCanvas.instance.pushScreen(this);
				// 36883 sends 62434, whose reply returns to parent; 36913 sends 62387, whose reply
				// also resets the MailScreen parent.
				NetworkClient.instance.sendPairValue(this, dataId == 36883 ? 62434 : 62387, NetworkClient.instance.sessionId, record.value, true);
				return;
			} else if (dataId == 37012) {
				MainCanvas.instance.pushScreen(this);
				NetworkClient.instance.sendPairValue(this, 62773, NetworkClient.instance.sessionId, fieldId, true);
				return;
			} else if (dataId == 37013) {
				MainCanvas.instance.pushScreen(this);
				NetworkClient.instance.sendPairValue(this, 62774, NetworkClient.instance.sessionId, fieldId, true);
				return;
			} else if (dataId == 36951) {
				MainCanvas.instance.replaceScreen(parent);
			} else if (dataId == 36968) {
				if (usesSms) {
					// An SmsSender is constructed before the static sendText call. The connect
					// menu replaces this screen whether or not SMS was available.
					new SmsSender();
					SmsSender.sendText(address, fallbackAddress);
				}
				MainCanvas.instance.replaceScreen(new ConnectMenu(null));
			} else if (dataId == 36893) {
				// Action 1 on 36893 sends only when alreadySent; otherwise it does nothing.
				if (alreadySent) {
					MainCanvas.instance.pushScreen(this);
					NetworkClient.instance.sendTripleValue(this, 62354, fieldId, NetworkClient.instance.sessionId, record.value, true);
				}
				return;
			} else if (dataId == 36945) {
				MainCanvas.instance.pushScreen(this);
				NetworkClient.instance.sendIntsAndByte(this, 62075, NetworkClient.instance.sessionId, fieldId, (byte) 1);
				return;
			} else if (dataId == 36944) {
				MainCanvas.instance.pushScreen(this);
				NetworkClient.instance.sendIntsAndByte(this, 62076, NetworkClient.instance.sessionId, fieldId, (byte) 1);
				return;
			} else if (dataId == 36990) {
				MainCanvas.instance.pushScreen(this);
				NetworkClient.instance.sendIntsAndByte(this, 62680, NetworkClient.instance.sessionId, fieldId, (byte) 1);
				return;
			} else if (dataId == 36998) {
				MainCanvas.instance.pushScreen(this);
				NetworkClient.instance.sendIntsAndByte(this, 62722, NetworkClient.instance.sessionId, fieldId, (byte) 1);
				return;
			} else if (dataId == 36978) {
				// A non-local 36978 opens a ReplayScreen for fieldId instead of returning.
				MainCanvas.instance.replaceScreen(local ? parent : new ReplayScreen(parent, fieldId));
			}
			// Any other dataId swallows action 1 without reaching handleCommand.
			return;
		case 6:
			if (dataId == 36913 && alreadySent) {
				MainCanvas.instance.replaceScreen(new TextInputForm(37006, this, record, this));
				return;
			}
			break;
		case 8:
			if (dataId == 36868 || dataId == 36946) return;
			break;
		}
		// handleCommand is given lines.length as the row count, so lines must be set before any
		// other key arrives.
		handleCommand(action, 0, lines.length, false, false, dataId == 36893, false);
	}

	public final boolean hasResources() {
		// 37008 never reports resources, and isSpecial below is true only for it.
		return super.hasResources() && dataId != 37008;
	}

	public final boolean isSpecial() {
		return dataId == 37008;
	}
}
