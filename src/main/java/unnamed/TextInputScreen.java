/*
 * Form with a name field, prefilled with the user name, and three password fields, all sent
 * together with code 61698. isReady adds the fields once, on the first call where the base form is
 * ready. onKey sends them on OK. Both Back and the 61698 reply remove the two commands and return
 * to the parent.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;

public final class TextInputScreen extends BaseFormScreen {
	private TextField primaryField;
	private TextField secondaryField;
	private TextField tertiaryField;
	private TextField quaternaryField;
	
	public TextInputScreen(Screen parent) {
		super(36975, parent);
	}
	
	public final boolean isReady() {
		boolean ready;
		if ((ready = super.isReady())) {
			// Creating the fields only while primaryField is null keeps later calls from appending
			// duplicates.
			if (primaryField == null) {
				primaryField = new TextField(
					getString(3), NetworkClient.instance.userName, 
					128, 
					TextField.ANY
				);
				form.append(primaryField);
				secondaryField = new TextField(
					getString(4), "", 
					128, 
					TextField.PASSWORD
				);
				form.append(secondaryField);
				tertiaryField = new TextField(
					getString(5), "", 
					128, 
					TextField.PASSWORD
				);
				form.append(tertiaryField);
				quaternaryField = new TextField(
					getString(6), "", 
					128, 
					TextField.PASSWORD
				);
				form.append(quaternaryField);
			}
		}
		return ready;
	}
	
	public final void onData(
		byte kind, 
		byte requestId, 
		int code, 
		byte[] payload
	) {
		super.onData(kind, requestId, code, payload);
		if (kind == 0 && code == 61698) {
			form.removeCommand(okCommand);
			form.removeCommand(cancelCommand);
			MainCanvas.instance.replaceScreen(parent);
		}
	}
	
	public final void onKey(int action) {
		if (action == Command.BACK) {
			form.removeCommand(okCommand);
			form.removeCommand(cancelCommand);
			MainCanvas.instance.replaceScreen(parent);
		} else if (action == Command.OK) {
			String name = primaryField.getString();
			// Nothing is sent when the name field fails validateField; the three password fields
			// are not checked here.
			if (!BaseFormScreen.validateField(primaryField)) return;
			String oldPassword = secondaryField.getString();
			String newPassword = tertiaryField.getString();
			String repeatPassword = quaternaryField.getString();
			NetworkClient.instance.sendStrings(
				this, 61698, new String[] { name, oldPassword, newPassword, repeatPassword }, 
				false
			);
		}
	}
}
