/*
 * Edits the eight labels of one ItemEntry in a form: the first seven as numeric fields and the
 * last as free text. On OK the edited labels are written back into the entry and sent with its
 * value under code 62743. The 62743 reply switches to the owner screen, and Back returns to the
 * parent without sending.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;

public final class TextFieldForm extends BaseFormScreen
{
	/**
	 * Shown after the server confirms the save; parent is used only for Back.
	 */
	private Screen owner;
	private ItemEntry model;
	private TextField[] textFields;

	public TextFieldForm(Screen parent, ItemEntry model, Screen owner)
	{
		super(37004, parent);
		this.model = model;
		this.owner = owner;
	}

	// Builds the text fields the first time the base form is ready.
	public final boolean isReady()
	{
		boolean ready;
		if ((ready = super.isReady()) && this.textFields == null)
		{
			this.textFields = new TextField[8];

			// Field i takes its label from string 3 + i, so strings 3 to 9 label the numeric
			// fields and string 10 labels the text field.
			for (int i = 0; i < 7; ++i)
			{
				this.textFields[i] = new TextField(this.getString(3 + i), this.model.labels[i], 128, TextField.NUMERIC);
				this.form.append(this.textFields[i]);
			}

			this.textFields[7] = new TextField(this.getString(10), this.model.labels[7], 128, TextField.ANY);
			this.form.append(this.textFields[7]);
		}
		return ready;
	}

	public final void onData(byte kind, byte requestId, int code, byte[] payload)
	{
		super.onData(kind, requestId, code, payload);
		if (kind == 0 && code == 62743)
		{
			MainCanvas.instance.replaceScreen(this.owner);
			this.awaitingReply = false;
		}
	}

	public final void onKey(int action)
	{
		if (action == Command.OK)
		{
			// Only the free-text field is validated before saving.
			if (BaseFormScreen.validateField(this.textFields[7]))
			{
				for (int i = 0; i < 8; ++i)
				{
					this.model.labels[i] = this.textFields[i].getString();
				}
				this.form.removeCommand(this.cancelCommand);
				this.form.removeCommand(this.okCommand);
				// Commands are removed and the screen is marked awaitingReply until the reply with code
				// 62743 arrives, which returns to the owner.
				this.awaitingReply = true;
				MainCanvas.instance.replaceScreen(this);
				NetworkClient.instance.sendStringsWithId(this, 62743, this.model.value, this.model.labels, true, -1);
			}
		}
		else if (action == Command.BACK)
		{
			MainCanvas.instance.replaceScreen(this.parent);
		}
	}
}
