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
			switch (state) {
				case 0:
					((Okeyko) midlet).Entra_PI();
					break;
				case 1:
					((Okeyko) midlet).Entra_PP_VolverAyuda();
					return;
				case 2:
					((Okeyko) midlet).getMessageMenu().show();
					return;
				case 3:
					((Okeyko) midlet).getMessageMenu().showOptions();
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
		String title = "";
		String content = "";
		switch (mode) {
			case 0:
				title = Labels.helpStart[Labels.lang].substring(0, Labels.helpStart[Labels.lang].indexOf('/'));
				content = Labels.helpStart[Labels.lang].substring(Labels.helpStart[Labels.lang].indexOf('/') + 1, Labels.helpStart[Labels.lang].length());
				break;
			case 1:
				title = Labels.helpMain[Labels.lang].substring(0, Labels.helpMain[Labels.lang].indexOf('/'));
				content = Labels.helpMain[Labels.lang].substring(Labels.helpMain[Labels.lang].indexOf('/') + 1, Labels.helpMain[Labels.lang].length());
				break;
			case 2:
				title = Labels.helpMessages[Labels.lang].substring(0, Labels.helpMessages[Labels.lang].indexOf('/'));
				content = Labels.helpMessages[Labels.lang].substring(Labels.helpMessages[Labels.lang].indexOf('/') + 1, Labels.helpMessages[Labels.lang].length());
				break;
			case 3:
				title = Labels.helpOptions[Labels.lang].substring(0, Labels.helpOptions[Labels.lang].indexOf('/'));
				content = Labels.helpOptions[Labels.lang].substring(Labels.helpOptions[Labels.lang].indexOf('/') + 1, Labels.helpOptions[Labels.lang].length());
				break;
			case 4:
				title = Labels.helpRecords[Labels.lang].substring(0, Labels.helpRecords[Labels.lang].indexOf('/'));
				content = Labels.helpRecords[Labels.lang].substring(Labels.helpRecords[Labels.lang].indexOf('/') + 1, Labels.helpRecords[Labels.lang].length());
				break;
		}
		state = mode;
		getForm().setTitle(title);
		getTextItem().setText(content);
		Form form = getForm();
		Display display = Display.getDisplay(midlet);
		display.setCurrent(form);
	}
}
