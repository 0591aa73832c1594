/*
 * Shows a seven-entry menu whose entries 1 to 5 display lists fetched from the server, and acts on
 * the selected row. loadResources requests every list that is still null, and onData stores or
 * edits each list as its reply arrives. isReady holds the screen until all three lists are
 * present. onKey opens chat, detail or input screens, or sends delete and clear requests whose
 * replies onData applies. Setting a list to null in onKey forces it to be requested again on the
 * next loadResources.
 */
package unnamed;

import java.util.Vector;

public final class MailScreen extends ItemListScreen
{
	/**
	 * Shown at cursor 1; null until the 62384 reply, and emptied in place by the 62405 reply.
	 */
	public Vector primaryItems;
	/**
	 * Shown at cursor 2; null until the 62385 reply, and set back to null when a tertiary entry is
	 * opened for input.
	 */
	public Vector secondaryItems;
	/**
	 * Shared by cursor entries 3, 4 and 5; filled only by the 62400 reply and shrunk one entry at
	 * a time by the 62402 reply.
	 */
	private Vector tertiaryItems;

	public MailScreen(Screen parent, int cursorIndex)
	{
		super(36875, parent);
		// cursorIndex, 0 to 6, indexes these seven entries and picks both the list drawn and the
		// select action.
		this.items = new Integer[]
			{
				new Integer(32815),
				new Integer(32817),
				new Integer(32822),
				new Integer(32823),
				new Integer(32824),
				new Integer(32825),
				new Integer(32860)
			};
		this.cursorIndex = cursorIndex;
	}

	public final void onUpdate()
	{
		super.onUpdate();
		this.drawLabels(8, 1 + this.cursorIndex, null, null);
		Vector list = null;
		// Cursors 0 and 6 draw no list; viewing cursor 1 also clears the canvas mail icon flag.
		if (this.cursorIndex == 1)
		{
			MainCanvas.instance.hasMailIcon = false;
			list = this.primaryItems;
		}
		else if (this.cursorIndex == 2)
		{
			list = this.secondaryItems;
		}
		else if (this.cursorIndex > 2 && this.cursorIndex != 6)
		{
			list = this.tertiaryItems;
		}
        this.drawTextList(null, null, list, this.cursorIndex == 1);
	}

	public final boolean isReady()
	{
		// Ready only after all three lists have arrived; loadResources requests each one that is
		// still null.
		return super.isReady() && this.primaryItems != null && this.secondaryItems != null && this.tertiaryItems != null;
	}

	public final void loadResources()
	{
		super.loadResources();
		if (this.primaryItems == null)
		{
			// Each request carries the session id and names this screen as receiver, so its reply
			// comes back through onData.
			NetworkClient.instance.sendFlagValue(this, 62384, NetworkClient.instance.sessionId, true);
		}
		if (this.secondaryItems == null)
		{
			NetworkClient.instance.sendFlagValue(this, 62385, NetworkClient.instance.sessionId, true);
		}
		if (this.tertiaryItems == null)
		{
			// Two requests go out for this list, but only the 62400 reply fills it; this onData
			// ignores the 62372 reply after the base call.
			NetworkClient.instance.sendFlagValue(this, 62372, NetworkClient.instance.sessionId, true);
			NetworkClient.instance.sendFlagValue(this, 62400, NetworkClient.instance.sessionId, true);
		}
	}

	public final void onData(byte kind, byte requestId, int code, byte[] payload)
	{
		super.onData(kind, requestId, code, payload);
		if (kind == 0)
		{
			if (code == 62384)
			{
				// The primary and secondary lists are parsed the same way from offset 0 with the
				// canvas's left columns, differing only in the second boolean flag.
				this.primaryItems = NetworkClient.readEntryList(payload, new IntValue(0), MainCanvas.instance.leftColumns, true, true, true, false);
				// These branches return without touching awaitingReply; only the 62402 and 62405
				// branches below clear it.
				return;
			}
			else if (code == 62385)
			{
				this.secondaryItems = NetworkClient.readEntryList(payload, new IntValue(0), MainCanvas.instance.leftColumns, true, false, true, false);
				return;
			}
			else if (code == 62400)
			{
				this.tertiaryItems = NetworkClient.readPackedList(payload, 0, true, false, false);
			}
			else
			{
				if (code == 62402)
				{
					// The reply holds the id of the deleted entry at offset 0, and only the first
					// entry with that value is removed. For example, values 4, 9, 9 with id 9
					// leave 4, 9; with no match the list is unchanged.
					int id = NetworkClient.readInt(payload, 0);
					for (int i = 0; i < this.tertiaryItems.size(); ++i)
					{
						if (Screen.getVectorEntry(this.tertiaryItems, i).value == id)
						{
							this.tertiaryItems.removeElementAt(i);
							break;
						}
					}
				}
				else
				{
					if (code != 62405)
					{
						return;
					}
					// Clearing keeps the Vectors non-null, so isReady stays true and no new
					// request is made for them.
					this.primaryItems.removeAllElements();
					this.secondaryItems.removeAllElements();
				}
				// Reached only for 62402 and 62405, the replies to the requests onKey sends after
				// pushScreen(this).
				this.awaitingReply = false;
			}
		}
	}

	public final void onKey(int action)
	{
		switch (action)
		{
			case 1:
				switch (this.cursorIndex)
				{
					case 0:
						MainCanvas.instance.replaceScreen(new ChatScreen(this, false));
						return;
					case 1:
					{
						NumberedItem item;
						if ((item = (NumberedItem)Screen.getVectorEntry(this.primaryItems, this.selectedRow)) != null)
						{
							item.checked = false;
							MainCanvas.instance.replaceScreen(new ActionRequest(36913, -1, this, item, true));
						}
						return;
					}
					case 2:
					{
						NumberedItem item;
						if ((item = (NumberedItem)Screen.getVectorEntry(this.secondaryItems, this.selectedRow)) != null)
						{
							MainCanvas.instance.replaceScreen(new ActionRequest(36913, this, item));
						}
						return;
					}
					case 3:
						MainCanvas.instance.replaceScreen(new TextInputForm(36938, this, null, null));
						// Nulled so isReady fails and loadResources refetches the list after the
						// input form returns.
						this.tertiaryItems = null;
						return;
					case 4:
					{
						ItemBase item;
						if ((item = Screen.getVectorEntry(this.tertiaryItems, this.selectedRow)) != null)
						{
							// The delete reply removes the entry from the local list by id rather
							// than fetching the list again.
							MainCanvas.instance.pushScreen(this);
							NetworkClient.instance.sendPairValue(this, 62402, NetworkClient.instance.sessionId, item.value, true);
						}
						return;
					}
					case 5:
					{
						ItemBase item;
						if ((item = Screen.getVectorEntry(this.tertiaryItems, this.selectedRow)) != null)
						{
							MainCanvas.instance.replaceScreen(new TextInputForm(36914, this, item, null));
							// Setting this to null makes isReady fail, so the list is requested
							// again once this screen is loading again.
							this.secondaryItems = null;
						}
						return;
					}
					case 6:
						MainCanvas.instance.pushScreen(this);
						// Sends a null string array with no session id; the 62405 reply empties
						// both entry lists.
						NetworkClient.instance.sendStrings(this, 62405, null, true);
						return;
				}
				return;
			case 5:
				// Selection steps to the next entry unless it is on the last entry of the current
				// list; the base dispatch, given no entry count, leaves it there.
				if ((this.cursorIndex == 1 && this.selectedRow < this.primaryItems.size() - 1)
                    || (this.cursorIndex == 2 && this.selectedRow < this.secondaryItems.size() - 1)
                    || ((this.cursorIndex == 3 || this.cursorIndex == 4 || this.cursorIndex == 5) && this.selectedRow < this.tertiaryItems.size() - 1))
                {
					this.advanceSelection(0);
				}
				break;
			case 0:
				// Sent with a null receiver before returning to the parent, so this screen handles
				// no reply to it.
				NetworkClient.instance.sendFlagValue(null, 62373, NetworkClient.instance.sessionId, true);
				MainCanvas.instance.replaceScreen(this.parent);
				return;
			case 6:
				// Acts only on cursor 1 with a row inside the primary list; any other case falls
				// through to the base dispatch.
				if (this.cursorIndex == 1 && this.selectedRow < this.primaryItems.size() && this.selectedRow >= 0)
				{
					MainCanvas.instance.replaceScreen(new TextInputForm(37006, this, (NumberedItem)this.primaryItems.elementAt(this.selectedRow), this));
					return;
				}
				break;
			case 4:
				// On cursor 0 this action is swallowed and never reaches handleCommand.
				if (this.cursorIndex == 0)
				{
					return;
				}
				break;
		}
		// Every action not returned above reaches the base dispatch with the seven-entry count.
		this.handleCommand(action, this.items.length, 0, true, true, false, false);
	}
}
