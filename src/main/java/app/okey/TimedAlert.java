/*
 * Confirmation alert with the MIDlet's OK and Cancel commands that waits for an answer. OK saves
 * the stored credentials and turns the alert into a two-second notice; Cancel closes it after 10
 * ms.
 */
package app.okey;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

final class TimedAlert extends Alert implements CommandListener {

	private final Okeyko midlet;

	public TimedAlert(Okeyko midlet, String title, String alertText, AlertType type) {
		super(title, alertText, null, type);
		this.midlet = midlet;
		addCommand(midlet.getOkCommand());
		addCommand(midlet.getCancelCommand());
		setCommandListener(this);
		setTimeout(Alert.FOREVER);
	}

	public final void commandAction(Command command, Displayable displayable) {
		if (displayable == this) {
			if (command == Okeyko.getOkCommandOf(midlet)) {
				midlet.getSettingsStore().saveCredentials(Okeyko.userId, Okeyko.userToken,
						(byte) 1);
				setString(Labels.savedText[Labels.language]);
				removeCommand(midlet.getOkCommand());
				removeCommand(midlet.getCancelCommand());
				setTitle("");
				setType(AlertType.INFO);
				// With no listener and no commands, the alert closes by its timeout and moves to
				// the next screen, as a plain Alert does.
				setCommandListener(null);
				setTimeout(2000);
			} else if (command == Okeyko.getCancelCommandOf(midlet)) {
				setCommandListener(null);
				removeCommand(midlet.getOkCommand());
				removeCommand(midlet.getCancelCommand());
				setTimeout(10);
			}
		}
	}
}
