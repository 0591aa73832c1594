package unnamed;

/**
 * Screen that shows wrapped text lines fetched from the server for one of many screen ids and
 * sends the action tied to that id; the id picks the request, the soft keys and the key handling.
 */
public final class ActionRequest extends TextListScreen {
	private ItemBase record;
	private ResponseInfo info;
	private String text, address, fallbackAddress;
	private int fieldId, offsetX, offsetY;
	private boolean usesSms, alreadySent, local;

	public ActionRequest(int id, Screen of, ItemBase item) {
		super(id, of);
		record = item;
	}

	public ActionRequest(int id, Screen of, int arg) {
		super(id, of);
		fieldId = arg;
	}

	public ActionRequest(int id, Screen of, int arg, String phone, boolean local) {
		super(id, of);
		fieldId = arg;
		lines = MainCanvas.instance.wrapText(phone, null, -1, null);
		address = phone;
		this.local = local;
	}

	public ActionRequest(int id, int arg, Screen of, ItemBase item, boolean done) {
		super(id, of);
		fieldId = arg;
		record = item;
		alreadySent = done;
	}

	public ActionRequest(ItemBase item, String msg, Screen of) {
		super(36951, of);
		record = item;
		text = msg;
	}

	public ActionRequest(Screen of, ResponseInfo info) {
		super(36950, of);
		this.info = info;
	}

	/**
	 * Built for the SMS screen: the body text depends on whether the messaging API class can be
	 * loaded, so msg1 is shown with SMS and msg2 without.
	 */
	public ActionRequest(Screen of, String msg1, String msg2, String addr, String fallback) {
		super(36968, of);
		// SMS is only offered when the messaging API is available on the device
		usesSms = true;
		try {
			if (Class.forName("javax.wireless.messaging.MessageConnection") == null) usesSms = false;
		} catch (Throwable e) {
			usesSms = false;
		}
		address = addr;
		fallbackAddress = fallback;
		lines = MainCanvas.instance.wrapText((usesSms ? msg1 : msg2), null, -1, null);
	}

	public ActionRequest(int id, int arg, Screen of, int x, int y) {
		super(id, of);
		fieldId = arg;
		offsetX = x;
		offsetY = y;
	}

	public final void paint() {
		super.paint();
		// Soft-key layout is chosen per screen id; 37008 keeps whatever the superclass painted and
		// sets none.
		if (screenId == 36951) setSoftKeys(-1, 1, null, null);
		else if (screenId == 36966 || screenId == 36969 || screenId == 36970 || screenId == 36868 || screenId == 36946 ||
					screenId == 37009 || screenId == 37010) setSoftKeys(1, -1, null, null);
		else if (screenId == 36893 && !alreadySent) setSoftKeys(2, -1, null, null);
		else if (local && screenId == 36978) setSoftKeys(-1, 4, null, null);
		else if (screenId == 37008) return;
		else setSoftKeys(2, 1, null, null);
	}

	public final boolean isReady() {
		boolean hasResponse;
		// On the first ready pass for 36951 the labels are replaced by the message plus one fixed
		// string; the length check keeps this from repeating on later paints.
		if ((hasResponse = super.isReady()) && screenId == 36951 && !(labels.length == 2)) {
			labels = new String[] { text, getString(0) };
		} else if (hasResponse && screenId == 36978 && address != null) {
			// Clearing address makes this branch run once, so the remote text replaces the phone
			// lines only on the first ready pass.
			address = null;
			if (!local) lines = MainCanvas.instance.wrapText(getString(3), null, -1, lines);
		}
		return hasResponse;
	}

	public final void requestMissing() {
		super.requestMissing();
		// Lines already present mean the text was loaded, so no request is sent again.
		if (lines != null) return;
		else if (screenId == 36883) NetworkClient.instance.sendFlagValue(this, 62433, record.value, true);
		else if (screenId == 36913) NetworkClient.instance.sendPairValue(this, 62386, NetworkClient.instance.sessionId, record.value, true);
		else if (screenId == 36903) NetworkClient.instance.sendFlagValue(this, 62449, record.value, true);
		else if (screenId == 36906) NetworkClient.instance.sendFlagValue(this, 62465, record.value, true);
		else if (screenId == 36950) {
			// Mode 4 sends a pair request with the extra value; every other mode goes through the
			// byte request, whose reply is matched by code in handleReply.
			if (info.mode == 4) NetworkClient.instance.sendPairValue(this, 61994, info.code, info.extra, false);
			else NetworkClient.instance.sendByteValue(this, 60, info.code, info.mode);
		} else if (screenId == 36951) NetworkClient.instance.sendFlagValue(this, 62016, record.value, true);
		else if (screenId == 36893) NetworkClient.instance.sendFlagValue(this, 62353, record.value, true);
		else if (screenId == 36966) NetworkClient.instance.sendFlagValue(this, 62310, record.value, true);
		else if (screenId == 36969) NetworkClient.instance.sendPairValue(this, 62418, -1, record.value, true);
		else if (screenId == 36970) NetworkClient.instance.sendFlagValue(this, 62420, fieldId, true);
		else if (screenId == 36868 || screenId == 36946) {
			// 62341 sends the next screen's id and 62337 sends the stored offsets; any other field
			// id is sent as a bare string request.
			if (fieldId == 62341) NetworkClient.instance.sendFlagValue(this, fieldId, nextScreen.screenId, false);
			else if (fieldId == 62337) NetworkClient.instance.sendPairValue(this, fieldId, offsetX, offsetY, false);
			else NetworkClient.instance.sendStrings(this, fieldId, null, false);
		} else if (screenId == 37008) {
			NetworkClient.instance.sendFlagValue(this, 62752, fieldId, true);
		} else if (screenId == 37009 || screenId == 37010 || screenId == 37012 || screenId == 37013) {
			NetworkClient.instance.sendFlagValue(this, 62771, fieldId, true);
		} else if (screenId == 37015) {
			NetworkClient.instance.sendStrings(this, 62784, null, true);
		}
	}

	public final void handleReply(byte ok, byte num, int req, byte[] buf) {
		super.handleReply(ok, num, req, buf);
		// A non-zero status leaves the screen as it is; only successful replies are handled.
		if (ok != 0) return;
		else if (req == 62433 || req == 62386 || req == 62449 || req == 62465 || req == 62310 || req == 62418 ||
					req == 62420 || req == 62353) {
			// These replies carry a 4-byte prefix before the text, so reading starts at offset 4.
			lines = MainCanvas.instance.wrapText(NetworkClient.readString(buf, new IntValue(4)), null, -1, null);
		} else if (req == 62752 || req == 62771 || req == fieldId || req == 62784) {
			lines = MainCanvas.instance.wrapText(NetworkClient.readString(buf, new IntValue(0)), null, -1, null);
		} else {
			if (req == 62434 || req == 62075 || req == 62076 || req == 62680 || req == 62773 || req == 62774) {
				// Confirmed actions leave this screen and return to the one it was opened from.
				MainCanvas.instance.replaceScreen(nextScreen);
			} else if (req == 62722) {
				// A first byte of 1 opens the map grid instead of going back.
				MainCanvas.instance.replaceScreen(buf[0] == 1 ? (Screen) new GridScreen(new MapCanvas()) : nextScreen);
			} else if (req == 62387) {
				// The list screen's selection, scroll and cached items are reset so it reloads its
				// contents.
				nextScreen.selected = 0;
				nextScreen.scrollTop = 0;
				((ItemListScreen2) nextScreen).primaryItems = null;
				((ItemListScreen2) nextScreen).secondaryItems = null;
				MainCanvas.instance.replaceScreen(nextScreen);
			} else if (req == 60) {
				// The reply is applied only when its leading int matches this screen's code; other
				// replies are ignored.
				if (NetworkClient.readInt(buf, 0) == info.code) {
					lines = MainCanvas.instance.wrapText(NetworkClient.readString(buf, new IntValue(6)), null, -1, null);
				}
				return;
			} else if (req == 61994) {
				lines = MainCanvas.instance.wrapText(NetworkClient.readString(buf, new IntValue(0)), null, -1, null);
				return;
			} else if (req == 62016) {
				lines = MainCanvas.instance.wrapText(null, NetworkClient.readEntries(buf, new IntValue(4), false, false, true, true, false), -1, null);
				return;
			} else if (req == 62354) {
				Screen.applyReply(buf, nextScreen);
			} else {
				return;
			}
			// Reached only by the branches that did not return early, marking the screen as
			// repainted.
			dirty = false;
		}
	}

	public final Screen getScreen(int req) {
		if (req == 62386) {
			nextScreen.selected = 0;
			nextScreen.scrollTop = 0;
			((ItemListScreen2) nextScreen).primaryItems = null;
			((ItemListScreen2) nextScreen).secondaryItems = null;
		}
		return nextScreen;
	}

	public final void handleKey(int keyCode) {
		if (screenId == 37008) {
			// Key-capture screen: the pressed key is stored in the slot named by fieldId and the
			// key table is sent before returning.
			MainCanvas.instance.keyCodes[fieldId] = keyCode;
			NetworkClient.instance.sendIntArray();
			MainCanvas.instance.replaceScreen(nextScreen);
			return;
		}
		switch (keyCode) {
		case 0:
			if (screenId == 36945) {
				// Each confirm sends the same request as key 1 but with a trailing byte 0 instead
				// of 1, so the two keys give the two answers.
				MainCanvas.instance.pushScreen(this);
				NetworkClient.instance.sendIntsAndByte(this, 62075, NetworkClient.instance.sessionId, fieldId, (byte) 0);
				return;
			} else if (screenId == 36944) {
				MainCanvas.instance.pushScreen(this);
				NetworkClient.instance.sendIntsAndByte(this, 62076, NetworkClient.instance.sessionId, fieldId, (byte) 0);
				return;
			} else if (screenId == 36990) {
				MainCanvas.instance.pushScreen(this);
				NetworkClient.instance.sendIntsAndByte(this, 62680, NetworkClient.instance.sessionId, fieldId, (byte) 0);
				return;
			} else if (screenId == 36998) {
				MainCanvas.instance.pushScreen(this);
				NetworkClient.instance.sendIntsAndByte(this, 62722, NetworkClient.instance.sessionId, fieldId, (byte) 0);
				return;
			} else if (screenId == 36951 || (local && screenId == 36978)) return;
			break;
		case 1:
			if (screenId == 36883 || screenId == 36913) {
				MainCanvas.instance.pushScreen(this);
				// 36883 maps to 62434, anything else here (36913) to 62387.
				int req = (screenId == 36883 ? 62434 : 62387);
				NetworkClient.instance.sendPairValue(this, req, NetworkClient.instance.sessionId, record.value, true);
				return;
			} else if (screenId == 37012) {
				MainCanvas.instance.pushScreen(this);
				NetworkClient.instance.sendPairValue(this, 62773, NetworkClient.instance.sessionId, fieldId, true);
				return;
			} else if (screenId == 37013) {
				MainCanvas.instance.pushScreen(this);
				NetworkClient.instance.sendPairValue(this, 62774, NetworkClient.instance.sessionId, fieldId, true);
				return;
			} else if (screenId == 36951) {
				MainCanvas.instance.replaceScreen(nextScreen);
			} else if (screenId == 36968) {
				if (usesSms) {
					// The text is sent only when the messaging API was found at construction;
					// either way the connect menu opens next.
					new SmsSender();
					SmsSender.sendText(address, fallbackAddress);
				}
				MainCanvas.instance.replaceScreen(new ConnectMenu(null));
			} else if (screenId == 36893) {
				// Without a previous send this key does nothing on 36893.
				if (alreadySent) {
					MainCanvas.instance.pushScreen(this);
					NetworkClient.instance.sendTripleValue(this, 62354, fieldId, NetworkClient.instance.sessionId, record.value, true);
				}
				return;
			} else if (screenId == 36945) {
				MainCanvas.instance.pushScreen(this);
				NetworkClient.instance.sendIntsAndByte(this, 62075, NetworkClient.instance.sessionId, fieldId, (byte) 1);
				return;
			} else if (screenId == 36944) {
				MainCanvas.instance.pushScreen(this);
				NetworkClient.instance.sendIntsAndByte(this, 62076, NetworkClient.instance.sessionId, fieldId, (byte) 1);
				return;
			} else if (screenId == 36990) {
				MainCanvas.instance.pushScreen(this);
				NetworkClient.instance.sendIntsAndByte(this, 62680, NetworkClient.instance.sessionId, fieldId, (byte) 1);
				return;
			} else if (screenId == 36998) {
				MainCanvas.instance.pushScreen(this);
				NetworkClient.instance.sendIntsAndByte(this, 62722, NetworkClient.instance.sessionId, fieldId, (byte) 1);
				return;
			} else if (screenId == 36978) {
				MainCanvas.instance.replaceScreen(local ? nextScreen : (Screen) new ProgressScreen(nextScreen, fieldId));
			}
			return;
		case 6:
			if (screenId == 36913 && alreadySent) {
				MainCanvas.instance.replaceScreen(new TextInputForm(37006, this, record, this));
				return;
			}
			break;
		case 8:
			if (screenId == 36868 || screenId == 36946) return;
			break;
		}
		// Keys not handled above scroll the text lines; lines must be non-null here.
		scrollList(keyCode, 0, lines.length, false, false, screenId == 36893, false);
	}

	public final boolean isEnabled() {
		return super.isEnabled() && screenId != 37008;
	}

	public final boolean isSpecial() {
		return screenId == 37008;
	}
}
