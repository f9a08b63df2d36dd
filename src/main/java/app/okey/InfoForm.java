/*
 * Shows a fixed information form with one OK command. showStartScreen and showResultScreen both
 * display the same form and set mode, which decides where OK leads.
 */
package app.okey;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public final class InfoForm implements CommandListener {

	private Form form;
	/**
	 * 0 after showStartScreen and 1 after showResultScreen; any other value makes OK do nothing.
	 */
	private int mode;
	private Command command;
	
	private MIDlet midlet;

	public InfoForm(MIDlet midlet) {
		this.midlet = midlet;
	}

	private void show(Alert alert, Displayable displayable) {
		Display display = Display.getDisplay(midlet);
		display.setCurrent(displayable);
	}

	public final void showStartScreen() {
		show(null, getForm());
		mode = 0;
	}

	public final void commandAction(Command c, Displayable d) {
		if (d == form && c == command) {
			if (mode == 0) {
				((Okeyko) midlet).Entra_PI();
			} else if(mode == 1){
				((Okeyko) midlet).getSessionHandler().showMenu();
			}
		}
	}

	private Form getForm() {
		if (form == null) {
			// Title, OK label and text are read from Labels only on first build, so a later
			// language change does not reach an existing form.
			form = new Form(Labels.infoTitle[Labels.language]);
			form.addCommand(command == null ? (command = new Command(Labels.okLabel[Labels.language], Command.OK, 0)) : command);
			form.setCommandListener(this);
			form.append(Labels.infoText[Labels.language]);
		}
		return form;
	}

	public final void showResultScreen() {
		show(null, getForm());
		mode = 1;
	}
}
