/*
 * Builds and submits one of three two-field forms, chosen by dataId: a login (36869) filled in
 * with the stored user name and password, a blank pair of fields (37011), and an edit of an item's
 * name and subtitle (36963), which first fetches that item with request 62578. isReady creates the
 * fields once the base screen and, for 36963, the item are ready, and it adds or removes the
 * captcha block on the login form. onKey checks the input, removes the OK and cancel commands,
 * sets awaitingReply and sends the request; onData handles the reply and switches screens. A login
 * error reply of kind 4 turns on the captcha and reloads resources so that the image is fetched.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.TextField;

public final class CredentialsForm
extends BaseFormScreen {
    private TextField firstField;
    private TextField secondField;
    private ImageItem captchaItem;
    private TextField captchaField;
    private Image captchaImage;
    private boolean needsCaptcha;
    private ItemSpec spec;
    private ItemEntry sourceCell;
    private Screen nextScreen;

    public CredentialsForm(int dataId, Screen parent, ItemEntry sourceCell, Screen nextScreen) {
        super(dataId, parent);
        this.sourceCell = sourceCell;
        this.nextScreen = nextScreen;
    }

    @Override
    public final boolean isReady() {
        boolean ready = super.isReady();
        // For the item edit form, readiness also waits for the item spec that arrives with request
        // 62578.
        if (this.dataId == 36963) {
            ready = ready && this.spec != null;
        }
        // The fields are created only once; firstField stays non-null afterwards, so later calls
        // skip this block.
        if (ready && this.firstField == null) {
            if (this.dataId == 36869) {
                // The login form shows the client's stored credentials, and its second field masks
                // the input.
                this.firstField = new TextField(this.getString(3), NetworkClient.instance.userName, 128, TextField.ANY);
                this.secondField = new TextField(this.getString(4), NetworkClient.instance.password, 128, TextField.PASSWORD);
            } else if (this.dataId == 37011) {
                this.firstField = new TextField(this.getString(3), "", 20, TextField.ANY);
                this.secondField = new TextField(this.getString(4), "", 128, TextField.ANY);
            } else {
                // Texts longer than 20 characters are cut to their first 19 so they fit the
                // 20-character maximum of the fields below; a 25-character name becomes 19
                // characters.
                if (this.spec.name.length() > 20) {
                    this.spec.name = this.spec.name.substring(0, 19);
                }
                if (this.spec.subtitle.length() > 20) {
                    this.spec.subtitle = this.spec.subtitle.substring(0, 19);
                }
                this.firstField = new TextField(this.getString(3), this.spec.name, 20, TextField.ANY);
                this.secondField = new TextField(this.getString(4), this.spec.subtitle, 20, TextField.ANY);
            }
            this.form.append(this.firstField);
            this.form.append(this.secondField);
        }
        // When a captcha is required the form waits until it has loaded.
        ready = ready && (!this.needsCaptcha || this.needsCaptcha && this.captchaImage != null);
        // Captcha items are only placed on the login form.
        if (ready && this.dataId == 36869) {
            if (this.needsCaptcha) {
                if (this.captchaItem == null) {
                    this.captchaItem = new ImageItem(null, this.captchaImage, ImageItem.LAYOUT_DEFAULT, null);
                    // The captcha image goes in at index 2, after the two text fields, and the captcha field
                    // is appended at 3; removal deletes 3 before 2 so the indices still match.
                    this.form.insert(2, this.captchaItem);
                    this.captchaField = new TextField(this.getString(5), "", 128, TextField.ANY);
                    this.form.append(this.captchaField);
                }
                // The image is set again on each ready check, so a newly fetched captcha replaces
                // the old one.
                this.captchaItem.setImage(this.captchaImage);
            } else if (this.captchaItem != null) {
                this.form.delete(3);
                this.captchaField = null;
                this.form.delete(2);
                this.captchaItem = null;
            }
        }
        return ready;
    }

    @Override
    public final void loadResources() {
        super.loadResources();
        // Fetches the item for the edit form, keyed by the source cell's value, and is sent only
        // until the spec arrives.
        if (this.dataId == 36963 && this.spec == null) {
            NetworkClient.instance.sendFlagValue(this, 62578, this.sourceCell.value, true);
        }
        // A captcha image is requested only after a login error has set needsCaptcha and cleared
        // the old image.
        if (this.captchaImage == null && this.needsCaptcha) {
            NetworkClient.instance.sendStrings(this, 61699, null, false);
        }
    }

    @Override
    public final void onData(byte kind, byte requestId, int code, byte[] payload) {
        super.onData(kind, requestId, code, payload);
        if (kind == 0) {
            if (code == 62578) {
                this.awaitingReply = true;
                // Reads the item from offset 0, then its flags are replaced with the source cell's
                // level.
                this.spec = NetworkClient.readItem(payload, new IntValue(0), true, true, false, false, true, false, true, false);
                this.spec.flags = this.sourceCell.level;
            } else if (code == 61696) {
                // On a successful login the typed name is saved under slot 1, and the password
                // under slot 8 only when setting 12 is on. The password is kept on the client in
                // every case and the settings are sent.
                NetworkClient.instance.saveName((byte)1, this.firstField.getString());
                if (NetworkClient.instance.settings[12]) {
                    NetworkClient.instance.saveName((byte)8, this.secondField.getString());
                }
                NetworkClient.instance.password = this.secondField.getString();
                NetworkClient.instance.sendSettings();
                // A positive int at payload offset 8 sets the text size; zero or a negative value
                // keeps the current size.
                int size = NetworkClient.readInt(payload, 8);
                if (size > 0) {
                    MainCanvas.instance.textSize = (short)size;
                }
                // Returns to the parent, or opens the 36891 list when the form has no parent.
                MainCanvas.instance.replaceScreen(this.parent != null ? this.parent : new ListScreen(36891, null, null));
            } else if (code == 62579) {
                // The edit was accepted, so the typed values are copied into the spec before it is
                // passed to the inventory screen.
                this.spec.name = this.firstField.getString();
                this.spec.subtitle = this.secondField.getString();
                MainCanvas.instance.replaceScreen(new InventoryScreen(this, this.spec, this.nextScreen, new byte[]{(byte)12, (byte)13}));
            } else if (code == 62772) {
                MainCanvas.instance.replaceScreen(this.parent);
            } else if (code == 61699) {
                // Image arrival returns early without clearing awaitingReply; isReady then adds it to the
                // form.
                this.captchaImage = NetworkClient.createImage(null, payload, 0);
                return;
            } else {
                // Other success codes are ignored and leave awaitingReply unchanged.
                return;
            }
            this.awaitingReply = false;
        } else {
            // Only failures of the login request are handled; other failures return without
            // clearing awaitingReply.
            if (code != 61696) return;
            // Error reply to the login request: show the returned image and ask again
            if (kind == 4) {
                this.needsCaptcha = true;
                this.captchaImage = null;
                // The error payload goes to parseData. loadResources then sends the captcha
                // request, because needsCaptcha is now set and the image is null.
                Screen.parseData(payload, this);
                this.loadResources();
            }
            // Clears the waiting state for every login failure, whether or not it has a kind of 4.
            this.awaitingReply = false;
        }
    }

    @Override
    public final void onKey(int action) {
        if (this.dataId == 36963) {
            if (action == Command.OK) {
                // Both fields are validated before either result is checked, so each field runs
                // its own validation.
                boolean firstValid = BaseFormScreen.validateField(this.firstField);
                boolean secondValid = BaseFormScreen.validateField(this.secondField);
                if (!(firstValid && secondValid)) return;
                String title = this.firstField.getString();
                String subtitle = this.secondField.getString();
                // An empty title or subtitle keeps the form open with its commands still in place.
                if (!(title.length() > 0) || !(subtitle.length() > 0)) return;
                // The OK and cancel commands are removed before the request is sent, so they are
                // not available while the reply is awaited.
                this.form.removeCommand(this.cancelCommand);
                this.form.removeCommand(this.okCommand);
                this.awaitingReply = true;
                MainCanvas.instance.replaceScreen(this);
                NetworkClient.instance.sendStrings(this, 62579, new String[]{title, subtitle}, false);
                return;
            }
            if (action != Command.BACK) return;
            MainCanvas.instance.replaceScreen(this.parent);
            return;
        } else if (this.dataId == 36869) {
            if (action == Command.OK) {
                // Only the name field is validated; the password is not checked.
                if (!BaseFormScreen.validateField(this.firstField)) return;
                String name = this.firstField.getString();
                String password = this.secondField.getString();
                // Without a captcha field, the extra value sent is an empty string.
                String extra = this.captchaField == null ? "" : this.captchaField.getString();
                this.form.removeCommand(this.cancelCommand);
                this.form.removeCommand(this.okCommand);
                // Same credentials with an active session: skip the login request
                if (NetworkClient.instance.userName != null && NetworkClient.instance.password != null && NetworkClient.instance.userName.equals(name) && NetworkClient.instance.password.equals(password) && NetworkClient.instance.sessionId != -1) {
                    MainCanvas.instance.replaceScreen(new ListScreen(36891, null, null));
                    return;
                }
                this.awaitingReply = true;
                MainCanvas.instance.replaceScreen(this);
                // The login request carries the name, the password, the canvas platform string and
                // the captcha answer, in that order.
                NetworkClient.instance.sendStrings(this, 61696, new String[]{name, password, MainCanvas.instance.platform, extra}, false);
                return;
            }
            if (action != Command.BACK) return;
            // Going back from the login form opens the connection menu rather than the parent.
            MainCanvas.instance.replaceScreen(new ConnectMenu(this));
            return;
        } else {
            // Forms with any other id ignore all input.
            if (this.dataId != 37011) return;
            if (action == Command.OK) {
                String first = this.firstField.getString();
                String second = this.secondField.getString();
                if (!(first.length() > 0) || !(second.length() > 0)) return;
                this.form.removeCommand(this.cancelCommand);
                this.form.removeCommand(this.okCommand);
                this.awaitingReply = true;
                MainCanvas.instance.replaceScreen(this);
                NetworkClient.instance.sendStrings(this, 62772, new String[]{first, second}, true);
                return;
            }
            if (action != Command.BACK) return;
            MainCanvas.instance.replaceScreen(this.parent);
            return;
        }
    }
}
