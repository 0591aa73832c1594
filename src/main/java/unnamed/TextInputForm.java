package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class TextInputForm extends BaseFormScreen {
    public TextField input;
    private ItemBase target;
    private Screen nextScreen;

    public TextInputForm(int dataId, Screen parent, ItemBase target, Screen nextScreen) {
        super(dataId, parent);
        this.target = target;
        this.nextScreen = nextScreen;
    }

    public final boolean isReady() {
        boolean ready = super.isReady();
        // Kind 37019 cannot build until a target exists, which loadResources fetches and the reply
        // to message 62832 fills in.
        if (this.dataId == 37019) {
            ready = ready && this.target != null;
        }
        // The field is created only once, so later builds keep what the user already typed.
        if (ready && this.input == null) {
            if (this.dataId == 36948 || this.dataId == 36984 || this.dataId == 36992 || this.dataId == 37019) {
                if (this.dataId == 37019) {
                    // The cast assumes the target for dataId 37019 is a NumberedItem, as the 62832
                    // reply sets it.
                    this.form.append(new StringItem(((NumberedItem) this.target).label, ""));
                }
                this.input = new TextField(this.getString(3), this.target.title, 20, TextField.ANY);
            } else if (this.dataId == 36938) {
                this.input = new TextField(this.getString(3), "", 20, TextField.ANY);
            } else if (this.dataId == 36914 || this.dataId == 36989 || this.dataId == 37006) {
                this.input = new TextField(this.getString(3), "", 2048, TextField.ANY);
            }
            // For a dataId not matched above, input stays null and a null item is appended.
            this.form.append(this.input);
            return ready;
        }
        return ready;
    }

    public final void loadResources() {
        super.loadResources();
        // Only dataId 37019 without a target asks the server for one.
        if (this.dataId == 37019 && this.target == null) {
            NetworkClient.instance.sendFlagValue(this, 62832, NetworkClient.instance.sessionId, true);
        }
    }

    public final void onData(byte kind, byte requestId, int code, byte[] payload) {
        super.onData(kind, requestId, code, payload);
        // A nonzero first byte ends handling here, leaving awaitingReply set and the screen unchanged.
        if (kind != 0) {
            return;
        }
        if (code == 62148) {
            // The reply for 62148 copies the typed text into the target title before returning.
            this.target.title = this.input.getString();
            MainCanvas.instance.replaceScreen(this.parent);
            this.awaitingReply = false;
            return;
        }
        if (code == 62401 || code == 62403 || code == 62677 || code == 62684 || code == 62404 || code == 62833) {
            MainCanvas.instance.replaceScreen(this.parent);
            this.awaitingReply = false;
            return;
        } else if (code == 62579) {
            this.target.title = this.input.getString();
            // Kind 36984 goes on to a follow-up list screen that needs the target to be a
            // ItemEntry.
            MainCanvas.instance.replaceScreen(new PickListScreen(36985, (ItemEntry) this.target, this, this.nextScreen));
            this.awaitingReply = false;
            return;
        } else {
            if (code == 62832) {
                NumberedItem item = new NumberedItem();
                // Both strings are read from the start of the payload through one shared offset,
                // so title must come before label.
                IntValue offset = new IntValue(0);
                item.title = NetworkClient.readString(payload, offset);
                item.label = NetworkClient.readString(payload, offset);
                this.target = item;
            }
        }
    }

    public final void onKey(int action) {
        if (action == Command.OK) {
            if (BaseFormScreen.validateField(this.input)) {
                String text = this.input.getString();
                // Empty text sends nothing and the form stays open.
                if (text.length() > 0) {
                    // awaitingReply stays set and both commands are removed until a reply arrives, so the
                    // same text cannot be sent twice.
                    this.awaitingReply = true;
                    this.form.removeCommand(this.cancelCommand);
                    this.form.removeCommand(this.okCommand);
                    MainCanvas.instance.replaceScreen(this);
                    if (this.dataId == 36948) {
                        NetworkClient.instance.sendNamedText(this, 62148, NetworkClient.instance.sessionId, this.target.value, text);
                    } else if (this.dataId == 36938) {
                        NetworkClient.instance.sendStrings(this, 62401, new String[]{text}, true);
                    } else if (this.dataId == 36914) {
                        NetworkClient.instance.sendStrings(this, 62403, new String[]{this.target.title, text}, true);
                    } else if (this.dataId == 36984) {
                        // Only this request passes false as the last argument and adds an empty
                        // second string.
                        NetworkClient.instance.sendStrings(this, 62579, new String[]{text, ""}, false);
                    } else if (this.dataId == 36992) {
                        NetworkClient.instance.sendStrings(this, 62684, new String[]{text}, true);
                    } else if (this.dataId == 36989) {
                        NetworkClient.instance.sendStrings(this, 62677, new String[]{text}, true);
                    } else if (this.dataId == 37006) {
                        NetworkClient.instance.sendStringsWithId(this, 62404, this.target.value, new String[]{text}, true, -1);
                    } else if (this.dataId == 37019) {
                        NetworkClient.instance.sendStrings(this, 62833, new String[]{text}, true);
                    }
                }
            }
        } else if (action == Command.BACK) {
            // Cancel sends nothing and returns to the parent screen.
            this.form.removeCommand(this.okCommand);
            this.form.removeCommand(this.cancelCommand);
            MainCanvas.instance.replaceScreen(this.parent);
        }
    }
}
