/*
 * Builds a form of five text fields, a text item and a captcha image on top of BaseFormScreen.
 * isReady appends the fields once, then reports ready only while a captcha image is held,
 * inserting it or swapping its picture. loadResources requests the image with 61953. OK validates
 * the name, clears the image and code field, and sends the values with 61952. The 61952 reply
 * saves the name, sends settings and opens a PickListScreen. Back removes the commands and returns
 * to the parent.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class ProfileForm extends BaseFormScreen
{
    public ProfileForm(Screen parent)
    {
        super(36917, parent);
    }

    public final boolean isReady()
    {
        boolean ready = super.isReady();

        // The null check on nameField keeps the fields from being appended twice.
        if(ready && this.nameField == null)
        {
            // The name field starts with NetworkClient.instance.userName, and each field takes at
            // most 128 characters.
            this.nameField = new TextField(getString(3), NetworkClient.instance.userName, 128, TextField.ANY);
            this.form.append(this.nameField);
            this.emailField = new TextField(getString(4), "", 128, TextField.PASSWORD);
            this.form.append(this.emailField);
            this.passwordField = new TextField(getString(5), "", 128, TextField.ANY | TextField.PASSWORD);
            this.form.append(this.passwordField);
            this.phoneField = new TextField(getString(6), "", 128, TextField.ANY);
            this.form.append(this.phoneField);
            this.codeField = new TextField(getString(7), "", 128, TextField.ANY);
            this.form.append(this.codeField);
            this.form.append(new StringItem(getString(8), ""));
        }

        // The screen counts as ready only once the captcha image has arrived, so it stays hidden
        // until then.
        if(ready && this.captchaImage != null)
        {
            if(this.captchaItem == null)
            {
                // The item is created on the first image only; later images just replace its
                // picture.
                this.captchaItem = new ImageItem(null, this.captchaImage, ImageItem.LAYOUT_DEFAULT, null);
                // The captcha image goes in at index 4, between the phone and code fields.
                this.form.insert(4, this.captchaItem);
            }
            else
                this.captchaItem.setImage(this.captchaImage);
            return true;
        }
        return false;
    }

    public final void loadResources()
    {
        super.loadResources();

        // Asks for the captcha image only when none is held; the reply to 61953 fills it in.
        if(this.captchaImage == null)
            NetworkClient.instance.sendStrings(this, 61953, null, false);
    }

    public final void onData(byte kind, byte requestId, int code, byte[] payload)
    {
        super.onData(kind, requestId, code, payload);

        if(kind == 0)
        {
            if(code == 61952)
            {
                // Both commands are removed before leaving; BaseFormScreen.onUpdate adds them
                // again the next time the form is shown.
                this.form.removeCommand(super.okCommand);
                this.form.removeCommand(super.cancelCommand);
                NetworkClient.instance.saveName((byte)1, this.nameField.getString());
                NetworkClient.instance.sendSettings();
                MainCanvas.instance.replaceScreen(new PickListScreen(36964, null, null, null));
            }
            else
                if(code == 61953)
                    this.captchaImage = NetworkClient.createImage(null, payload, 0);
        }
    }

    public final void onKey(int action)
    {
        // action is the command type passed on by BaseFormScreen.commandAction.
        if(action == Command.BACK)
        {
            this.form.removeCommand(super.okCommand);
            this.form.removeCommand(super.cancelCommand);
            MainCanvas.instance.replaceScreen(super.parent);
        }
        else
            if(action == Command.OK)
            {
                String name = this.nameField.getString();

                // When the name is invalid, the field now shows '?' for the rejected characters
                // and nothing is sent.
                if(!BaseFormScreen.validateField(this.nameField))
                    return;

                String email = this.emailField.getString();
                String password = this.passwordField.getString();
                String code = this.codeField.getString();
                String phone = this.phoneField.getString();
                // Clearing the captcha image makes isReady report false until a new one arrives.
                this.captchaImage = null;
                this.codeField.setString("");
                // The values are sent in the order name, email, password, code, phone, which
                // differs from their order on the form.
                NetworkClient.instance.sendStrings(this, 61952, new String[]{name, email, password, code, phone}, false);
            }
    }

    private TextField nameField;
    private TextField emailField;
    private TextField passwordField;
    private TextField phoneField;
    private TextField codeField;
    private ImageItem captchaItem;
    private Image captchaImage;
}
