package unnamed;

import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class TextInputForm extends BaseFormScreen {
    public TextField input;
    private ItemBase target;
    private Screen screen;

    public TextInputForm(int i, Screen screen, ItemBase obj, Screen screen2) {
        super(i, screen);
        this.target = obj;
        this.screen = screen2;
    }

    public final boolean isReady() {
        boolean flag = super.isReady();
        // Kind 37019 cannot build until a target exists, which requestData fetches and the reply
        // to message 62832 fills in.
        if (this.dataId == 37019) {
            flag = flag && this.target != null;
        }
        // The field is created only once, so later builds keep what the user already typed.
        if (flag && this.input == null) {
            TextInputForm textInputForm;
            if (this.dataId == 36948 || this.dataId == 36984 || this.dataId == 36992 || this.dataId == 37019) {
                if (this.dataId == 37019) {
                    // The cast assumes the target for dataId 37019 is a NumberedItem, as the 62832
                    // reply sets it.
                    this.form.append(new StringItem(((NumberedItem) this.target).label, ""));
                }
                textInputForm = this;
                textInputForm.input = new TextField(this.getString(3), this.target.title, 20, 0);
            } else if (this.dataId == 36938) {
                textInputForm = this;
                textInputForm.input = new TextField(this.getString(3), "", 20, 0);
            } else if (this.dataId == 36914 || this.dataId == 36989 || this.dataId == 37006) {
                textInputForm = this;
                textInputForm.input = new TextField(this.getString(3), "", 2048, 0);
            }
            // For a dataId not matched above, input stays null and a null item is appended.
            this.form.append(this.input);
            return flag;
        }
        return flag;
    }

    public final void loadResources() {
        super.loadResources();
        // Only dataId 37019 without a target asks the server for one.
        if (this.dataId == 37019 && this.target == null) {
            NetworkClient.instance.sendFlagValue(this, 62832, NetworkClient.instance.sessionId, true);
        }
    }

    public final void onData(byte b, byte b2, int i, byte[] bArr) {
        super.onData(b, b2, i, bArr);
        // A nonzero first byte ends handling here, leaving scrollingDisabled set and the screen unchanged.
        if (b != (byte) 0) {
            return;
        }
        if (i == 62148) {
            // The reply for 62148 copies the typed text into the target title before returning.
            this.target.title = this.input.getString();
            MainCanvas.instance.replaceScreen(this.parent);
            this.scrollingDisabled = false;
            return;
        }
        if (i == 62401 || i == 62403 || i == 62677 || i == 62684 || i == 62404 || i == 62833) {
            MainCanvas.instance.replaceScreen(this.parent);
            this.scrollingDisabled = false;
            return;
        } else if (i == 62579) {
            this.target.title = this.input.getString();
            // Kind 36984 goes on to a follow-up list screen that needs the target to be a
            // NumberedItem2.
            MainCanvas.instance.replaceScreen(new ItemListScreen4(36985, (NumberedItem2) this.target, this, this.screen));
            this.scrollingDisabled = false;
            return;
        } else {
            if (i == 62832) {
                NumberedItem item = new NumberedItem();
                // Both strings are read from the start of the payload through one shared offset,
                // so title must come before label.
                IntValue offset = new IntValue(0);
                item.title = NetworkClient.readString(bArr, offset);
                item.label = NetworkClient.readString(bArr, offset);
                this.target = item;
            }
        }
    }

    public final void onKey(int i) {
        if (i == 4) {
            if (BaseFormScreen.validateField(this.input)) {
                String string = this.input.getString();
                // Empty text sends nothing and the form stays open.
                if (string.length() > 0) {
                    // scrollingDisabled stays set and both commands are removed until a reply arrives, so the
                    // same text cannot be sent twice.
                    this.scrollingDisabled = true;
                    this.form.removeCommand(this.cancelCommand);
                    this.form.removeCommand(this.okCommand);
                    MainCanvas.instance.replaceScreen(this);
                    TextInputForm textInputForm;
                    if (this.dataId == 36948) {
                        NetworkClient.instance.sendNamedText(this, 62148, NetworkClient.instance.sessionId, this.target.value, string);
                    } else if (this.dataId == 36938) {
                        textInputForm = this;
                        NetworkClient.instance.sendStrings(textInputForm, 62401, new String[]{string}, true);
                    } else if (this.dataId == 36914) {
                        textInputForm = this;
                        NetworkClient.instance.sendStrings(textInputForm, 62403, new String[]{this.target.title, string}, true);
                    } else if (this.dataId == 36984) {
                        textInputForm = this;
                        // Only this request passes false as the last argument and adds an empty
                        // second string.
                        NetworkClient.instance.sendStrings(textInputForm, 62579, new String[]{string, ""}, false);
                    } else if (this.dataId == 36992) {
                        textInputForm = this;
                        NetworkClient.instance.sendStrings(textInputForm, 62684, new String[]{string}, true);
                    } else if (this.dataId == 36989) {
                        textInputForm = this;
                        NetworkClient.instance.sendStrings(textInputForm, 62677, new String[]{string}, true);
                    } else if (this.dataId == 37006) {
                        NetworkClient.instance.sendStringsWithId(this, 62404, this.target.value, new String[]{string}, true, -1);
                    } else if (this.dataId == 37019) {
                        textInputForm = this;
                        NetworkClient.instance.sendStrings(textInputForm, 62833, new String[]{string}, true);
                    }
                }
            }
        } else if (i == 2) {
            // Cancel sends nothing and returns to the parent screen.
            this.form.removeCommand(this.okCommand);
            this.form.removeCommand(this.cancelCommand);
            MainCanvas.instance.replaceScreen(this.parent);
        }
    }
}
