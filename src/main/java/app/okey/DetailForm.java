/*
 * Shows one help page on a lazily built form with a single Back command. showPage picks a help
 * text by mode, splits it into title and body, stores the mode in state and makes the form
 * current. When Back arrives, commandAction uses that stored mode to choose which screen of the
 * MIDlet to return to. The form, text item and command are created once and reused for every page.
 */
package app.okey;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

public final class DetailForm implements CommandListener {

	private Form form;
	private StringItem text;
	private Command backCommand;
	private int state;
	
	private MIDlet midlet;

	public DetailForm(MIDlet midlet) {
		this.midlet = midlet;
	}

	public final void commandAction(Command c, Displayable d) {
		if (d == form && c == backCommand) {
			getForm().setTitle("");
			getTextItem().setLabel("");
			// A state outside 0 to 4, left by showPage with such a mode, matches no case, so Back
			// then changes nothing.
			switch (state) {
				case 0:
					((Okeyko) midlet).Entra_PI();
					break;
				case 1:
					((Okeyko) midlet).Entra_PP_VolverAyuda();
					return;
				case 2:
					((Okeyko) midlet).getSessionHandler().showMenu();
					return;
				case 3:
					((Okeyko) midlet).getSessionHandler().showCredentials();
					break;
				case 4:
					RecordMenu m = ((Okeyko) midlet).getRecordMenu();
					m.showScreen(null, m.getMainForm());
					return;
			}
		}
	}

	private Form getForm() {
		if (form == null) {
			// The text item is built first, so the form is created holding it as its only item.
			form = new Form("", new Item[] { getTextItem() });
			form.addCommand(backCommand == null
					? (backCommand = new Command("Back", Command.BACK, 0)) : backCommand);
			form.setCommandListener(this);
		}
		return form;
	}

	private StringItem getTextItem() {
		if (text == null) {
			text = new StringItem("", "");
		}
		return text;
	}

	// each help text holds "title/content"
	protected final void showPage(int mode) {
		// Empty defaults remain for a mode outside 0 to 4, which still shows the form with no
		// title or text.
		String title = "";
		String content = "";
		switch (mode) {
			case 0:
				// Title is the part before the first '/' and content is everything after it, so
				// later slashes stay in the content: "Help/Use 1/2" gives "Help" and "Use 1/2". A
				// text without '/' makes indexOf return -1, and substring(0, -1) throws
				// StringIndexOutOfBoundsException.
				title = Labels.helpStart[Labels.language].substring(0, Labels.helpStart[Labels.language].indexOf('/'));
				content = Labels.helpStart[Labels.language].substring(Labels.helpStart[Labels.language].indexOf('/') + 1, Labels.helpStart[Labels.language].length());
				break;
			case 1:
				title = Labels.helpMain[Labels.language].substring(0, Labels.helpMain[Labels.language].indexOf('/'));
				content = Labels.helpMain[Labels.language].substring(Labels.helpMain[Labels.language].indexOf('/') + 1, Labels.helpMain[Labels.language].length());
				break;
			case 2:
				title = Labels.helpMessages[Labels.language].substring(0, Labels.helpMessages[Labels.language].indexOf('/'));
				content = Labels.helpMessages[Labels.language].substring(Labels.helpMessages[Labels.language].indexOf('/') + 1, Labels.helpMessages[Labels.language].length());
				break;
			case 3:
				title = Labels.helpOptions[Labels.language].substring(0, Labels.helpOptions[Labels.language].indexOf('/'));
				content = Labels.helpOptions[Labels.language].substring(Labels.helpOptions[Labels.language].indexOf('/') + 1, Labels.helpOptions[Labels.language].length());
				break;
			case 4:
				title = Labels.helpRecords[Labels.language].substring(0, Labels.helpRecords[Labels.language].indexOf('/'));
				content = Labels.helpRecords[Labels.language].substring(Labels.helpRecords[Labels.language].indexOf('/') + 1, Labels.helpRecords[Labels.language].length());
				break;
		}
		// Stored before the form is shown, so a Back press reads the mode of the page on screen.
		state = mode;
		getForm().setTitle(title);
		getTextItem().setText(content);
		Form form = getForm();
		Display display = Display.getDisplay(midlet);
		display.setCurrent(form);
	}
}
