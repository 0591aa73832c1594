package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.TextField;

/**
 * Form for three screen types: login (36869), a two-field request (37011) and editing an item's
 * two titles (36963), which first needs the item spec from the server.
 */
public final class CredentialsForm
extends BaseFormScreen {
    private TextField firstField;
    private TextField secondField;
    private ImageItem imageItem;
    private TextField extraField;
    private Image image;
    private boolean hasImage;
    private ItemSpec spec;
    private NumberedItem2 sourceCell;
    private Screen nextScreen;

    public CredentialsForm(int n, Screen screen, NumberedItem2 numberedItem2, Screen screen2) {
        super(n, screen);
        this.sourceCell = numberedItem2;
        this.nextScreen = screen2;
    }

    @Override
    public final boolean isReady() {
        boolean bl = super.isReady();
        if (this.dataId == 36963) {
            // The edit form cannot be built until the spec reply has arrived.
            bl = bl && this.spec != null;
        }
        if (bl && this.firstField == null) {
            if (this.dataId == 36869) {
                // Login fields are prefilled with the stored names; the second uses TextField
                // constraint 65536.
                this.firstField = new TextField(this.getString(3), NetworkClient.instance.userName, 128, 0);
                this.secondField = new TextField(this.getString(4), NetworkClient.instance.accountName, 128, 65536);
            } else if (this.dataId == 37011) {
                this.firstField = new TextField(this.getString(3), "", 20, 0);
                this.secondField = new TextField(this.getString(4), "", 128, 0);
            } else {
                // Titles over 20 chars are cut to 19 so they fit the 20-char fields.
                if (this.spec.title2.length() > 20) {
                    this.spec.title2 = this.spec.title2.substring(0, 19);
                }
                if (this.spec.subtitle.length() > 20) {
                    this.spec.subtitle = this.spec.subtitle.substring(0, 19);
                }
                this.firstField = new TextField(this.getString(3), this.spec.title2, 20, 0);
                this.secondField = new TextField(this.getString(4), this.spec.subtitle, 20, 0);
            }
            this.form.append(this.firstField);
            this.form.append(this.secondField);
        }
        // When an image is required the form waits until it has loaded.
        bl = bl && (!this.hasImage || this.hasImage && this.image != null);
        if (bl && this.dataId == 36869) {
            if (this.hasImage) {
                if (this.imageItem == null) {
                    this.imageItem = new ImageItem(null, this.image, 0, null);
                    // The image goes in at index 2, after the two text fields, and the extra field
                    // is appended at 3; removal deletes 3 before 2 so the indices still match.
                    this.form.insert(2, this.imageItem);
                    this.extraField = new TextField(this.getString(5), "", 128, 0);
                    this.form.append(this.extraField);
                }
                this.imageItem.setImage(this.image);
            } else if (this.imageItem != null) {
                this.form.delete(3);
                this.extraField = null;
                this.form.delete(2);
                this.imageItem = null;
            }
        }
        return bl;
    }

    @Override
    public final void loadResources() {
        super.loadResources();
        if (this.dataId == 36963 && this.spec == null) {
            NetworkClient.instance.sendFlagValue(this, 62578, this.sourceCell.value, true);
        }
        if (this.image == null && this.hasImage) {
            NetworkClient.instance.sendStrings(this, 61699, null, false);
        }
    }

    @Override
    public final void onData(byte by, byte by2, int n, byte[] arrby) {
        super.onData(by, by2, n, arrby);
        if (by == 0) {
            if (n == 62578) {
                this.scrollingDisabled = true;
                this.spec = NetworkClient.readItem(arrby, new IntValue(0), true, true, false, false, true, false, true, false);
                // The item's flags come from the source cell's level.
                this.spec.flags = this.sourceCell.level;
            } else if (n == 61696) {
                NetworkClient.instance.sendText((byte)1, this.firstField.getString());
                if (NetworkClient.instance.settings[12]) {
                    NetworkClient.instance.sendText((byte)8, this.secondField.getString());
                }
                // Account name is saved only after the login succeeds.
                NetworkClient.instance.accountName = this.secondField.getString();
                NetworkClient.instance.sendSettings();
                int n2 = NetworkClient.readInt(arrby, 8);
                // A non-positive text size in the reply keeps the current size.
                if (n2 > 0) {
                    MainCanvas.instance.textSize = (short)n2;
                }
                MainCanvas.instance.replaceScreen(this.parent != null ? this.parent : new ListScreen(36891, null, null));
            } else if (n == 62579) {
                this.spec.title2 = this.firstField.getString();
                this.spec.subtitle = this.secondField.getString();
                MainCanvas.instance.replaceScreen(new InventoryScreen(this, this.spec, this.nextScreen, new byte[]{(byte)12, (byte)13}));
            } else if (n == 62772) {
                MainCanvas.instance.replaceScreen(this.parent);
            } else if (n == 61699) {
                // Image arrival returns early without clearing scrollingDisabled; buildForm then adds it to the
                // form.
                this.image = NetworkClient.createImage(null, arrby, 0);
                return;
            } else {
                return;
            }
            this.scrollingDisabled = false;
        } else {
            if (n != 61696) return;
            // Error reply to the login request: show the returned image and ask again
            if (by == 4) {
                this.hasImage = true;
                this.image = null;
                Screen.parseData(arrby, this);
                this.loadResources();
            }
            this.scrollingDisabled = false;
        }
    }

    @Override
    public final void onKey(int n) {
        if (this.dataId == 36963) {
            if (n == 4) {
                boolean bl = BaseFormScreen.validateField(this.firstField);
                boolean bl2 = BaseFormScreen.validateField(this.secondField);
                if (!(bl && bl2)) return;
                String string = this.firstField.getString();
                String string2 = this.secondField.getString();
                if (!(string.length() > 0) || !(string2.length() > 0)) return;
                this.form.removeCommand(this.cancelCommand);
                this.form.removeCommand(this.okCommand);
                this.scrollingDisabled = true;
                MainCanvas.instance.replaceScreen(this);
                NetworkClient.instance.sendStrings(this, 62579, new String[]{string, string2}, false);
                return;
            }
            if (n != 2) return;
            MainCanvas.instance.replaceScreen(this.parent);
            return;
        } else if (this.dataId == 36869) {
            if (n == 4) {
                if (!BaseFormScreen.validateField(this.firstField)) return;
                String string = this.firstField.getString();
                String string3 = this.secondField.getString();
                String string4 = this.extraField == null ? "" : this.extraField.getString();
                this.form.removeCommand(this.cancelCommand);
                this.form.removeCommand(this.okCommand);
                // Same credentials with an active session: skip the login request
                if (NetworkClient.instance.userName != null && NetworkClient.instance.accountName != null && NetworkClient.instance.userName.equals(string) && NetworkClient.instance.accountName.equals(string3) && NetworkClient.instance.sessionId != -1) {
                    MainCanvas.instance.replaceScreen(new ListScreen(36891, null, null));
                    return;
                }
                this.scrollingDisabled = true;
                MainCanvas.instance.replaceScreen(this);
                NetworkClient.instance.sendStrings(this, 61696, new String[]{string, string3, MainCanvas.instance.platform, string4}, false);
                return;
            }
            if (n != 2) return;
            MainCanvas.instance.replaceScreen(new ConnectMenu(this));
            return;
        } else {
            if (this.dataId != 37011) return;
            if (n == 4) {
                String string = this.firstField.getString();
                String string5 = this.secondField.getString();
                if (!(string.length() > 0) || !(string5.length() > 0)) return;
                this.form.removeCommand(this.cancelCommand);
                this.form.removeCommand(this.okCommand);
                this.scrollingDisabled = true;
                MainCanvas.instance.replaceScreen(this);
                NetworkClient.instance.sendStrings(this, 62772, new String[]{string, string5}, true);
                return;
            }
            if (n != 2) return;
            MainCanvas.instance.replaceScreen(this.parent);
            return;
        }
    }
}
