package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

public final class TextFieldForm extends BaseFormScreen
{
	private Screen owner;
	private NumberedItem2 model;
	private TextField[] textFields;

	public TextFieldForm(Screen parent, NumberedItem2 model, Screen owner)
	{
		super(37004, parent);
		this.model = model;
		this.owner = owner;
	}

	// Builds the text fields the first time the base form is ready.
	public final boolean isReady()
	{
		boolean res;
		if ((res = super.isReady()) && this.textFields == null)
		{
			this.textFields = new TextField[8];

			for (int i = 0; i < 7; ++i)
			{
				// The first seven fields use constraint 2 (numeric) with labels 3 to 9; the eighth
				// uses label 10 and is unconstrained.
				this.textFields[i] = new TextField(this.getString(3 + i), this.model.labels[i], 128, 2);
				this.form.append(this.textFields[i]);
			}

			this.textFields[7] = new TextField(this.getString(10), this.model.labels[7], 128, 0);
			this.form.append(this.textFields[7]);
		}
		return res;
	}

	public final void onData(byte svcId, byte action, int tag, byte[] data)
	{
		super.onData(svcId, action, tag, data);
		if (svcId == 0 && tag == 62743)
		{
			MainCanvas.instance.replaceScreen(this.owner);
			this.scrollingDisabled = false;
		}
	}

	public final void onKey(int cmdId)
	{
		if (cmdId == 4)
		{
			// Only the eighth field is validated before all eight values are copied into the
			// model.
			if (BaseFormScreen.validateField(this.textFields[7]))
			{
				for (int i = 0; i < 8; ++i)
				{
					this.model.labels[i] = this.textFields[i].getString();
				}
				((Displayable)this.form).removeCommand(this.cancelCommand);
				((Displayable)this.form).removeCommand(this.okCommand);
				// Commands are removed and the screen is marked scrollingDisabled until the reply with tag
				// 62743 arrives, which returns to the owner.
				this.scrollingDisabled = true;
				MainCanvas.instance.replaceScreen(this);
				NetworkClient.instance.sendStringsWithId(this, 62743, this.model.value, this.model.labels, true, -1);
			}
		}
		else if (cmdId == 2)
		{
			MainCanvas.instance.replaceScreen(this.parent);
		}
	}
}
