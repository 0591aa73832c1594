/*
 * Wraps an LCDUI Form in a Screen. isReady builds the form once, titled with string 0, and adds OK
 * and BACK commands from strings 1 and 2 when they are non-empty, with this screen as the
 * listener. The closing flag set in the constructor makes the next onUpdate hand the form to the
 * display. commandAction forwards the command type to onKey, so subclasses compare actions against
 * Command.OK and Command.BACK. validateField checks a text field against the characters in
 * MainCanvas.instance.statusText.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import ru.beldabex.IDR;

public abstract class BaseFormScreen extends Screen implements CommandListener
{
    public Form form;
    public Command okCommand;
    public Command cancelCommand;

    public BaseFormScreen(int dataId, Screen parent)
    {
        super(dataId, -1, parent);
        super.closing = true;
    }

    public final boolean onPointer(int x, int y)
    {
        return false;
    }

    public final void onUpdate()
    {
        // The Form is put on the display once per show request; closing is cleared first so
        // later paints do nothing.
        if(super.closing)
        {
            super.closing = false;
            IDR.display.setCurrent(this.form);

            // The commands are added again on each show because subclasses remove them before
            // leaving the form.
            if(this.okCommand != null)
                this.form.addCommand(this.okCommand);
            if(this.cancelCommand != null)
                this.form.addCommand(this.cancelCommand);
        }
    }

    public final void commandAction(Command c, Displayable d)
    {
        // Only the command type reaches onKey, which is Command.OK (4) or Command.BACK (2) for the
        // commands built here, so two commands of the same type cannot be told apart.
        onKey(c.getCommandType());
    }

    public boolean isReady()
    {
        boolean ready = super.isReady();

        if(ready && this.form == null)
        {
            this.form = new Form(getString(0));

            if(getString(1).length() > 0)
            {
                this.okCommand = new Command(getString(1), Command.OK, 1);
                this.form.addCommand(this.okCommand);
            }

            if(getString(2).length() > 0)
            {
                this.cancelCommand = new Command(getString(2), Command.BACK, 1);
                this.form.addCommand(this.cancelCommand);
            }
            this.form.setCommandListener(this);
        }
        return ready;
    }

    public final boolean isSelectable()
    {
        return false;
    }

    /**
     * Each character missing from statusText becomes '?', and the field is rewritten only if one
     * was replaced; for example "ab#" with '#' absent becomes "ab?" and false is returned, while
     * an empty field returns true untouched.
     */
    public static boolean validateField(TextField input)
    {
        String value = input.getString();
        boolean valid = true;
        StringBuffer result = new StringBuffer();

        for(int i = 0; i < value.length(); ++i)
        {
            char c = value.charAt(i);

            if(MainCanvas.instance.statusText.indexOf(c) == -1)
            {
                valid = false;
                result.append('?');
            }
            else
                result.append(c);
        }

        if(!valid)
            input.setString(result.toString());
        return valid;
    }
}
