/*
 * Progress screen for one network exchange at a time. start2 records two codes: state, for where
 * to go on cancel or error, and pendingAction, for what to do on success. It then runs a new
 * ResponseHandler on its own thread, together with a dots animator. The handler reports back
 * through the static accessors: it sets the message, action and items, then calls dispatchAction
 * on success, or showError and advanceState on failure. Each of these resets its code and clears
 * the gauge and status text. The abort command opens a confirmation alert whose answers either
 * resume this screen or leave it through handleState.
 */
package app.okey;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

public final class ProgressForm extends Form implements CommandListener {

	/**
	 * Handler of the current exchange, replaced by each start2. ResponseHandler compares itself
	 * with this field to drop answers from replaced exchanges.
	 */
	private ResponseHandler downloader;
	/**
	 * Read by handleState and showError; 1 to 6 each name a screen, and both methods set it to -1
	 * when they finish.
	 */
	private byte state;
	/**
	 * Success action run by dispatchAction. It is 0 after that method has run, and 0 falls through
	 * to handleState.
	 */
	private byte pendingAction;
	private String message = "";
	private Gauge progressGauge;
	private StringItem statusText;
	private Command abortCommand;
	private Command yesCommand;
	private Command noCommand;
	private DotsAnimator checker;
	private Alert confirmAlert;
	private Message[] items;
	private MIDlet midlet;
	private Alert errorAlert;
	private ResponseParser cache;
	private StringItem dotsText;

	/**
	 * Items are appended in this order, which is their order on screen; the parser is created here
	 * so it exists before any exchange.
	 */
	public ProgressForm(MIDlet midlet) {
		super("");
		append(getProgressGauge());
		append(getStatusText());
		append(getDotsText());
		this.midlet = midlet;
		pendingAction = 0;
		getCache();
		items = null;
		setCommandListener(this);
	}

	public final Command getAbortCommand() {
		if (abortCommand == null) {
			abortCommand = new Command(Labels.abortLabel[Labels.language], Command.ITEM, 0);
		}
		return abortCommand;
	}

	private Alert getConfirmAlert() {
		if (confirmAlert == null) {
			confirmAlert = new Alert(Labels.abortTitle[Labels.language], Labels.abortQuestion[Labels.language], null, AlertType.CONFIRMATION);
			confirmAlert.setTimeout(Alert.FOREVER);
		}
		return confirmAlert;
	}

	public final void commandAction(Command command, Displayable displayable) {
		if (displayable == this) {
			if (command == abortCommand) {
				// Yes and No are created on the first abort and added again on each later one; in
				// LCDUI, adding a command a screen already has does nothing.
				getConfirmAlert().addCommand(yesCommand == null ? (yesCommand = new Command(Labels.yesLabel[Labels.language],
						Command.CANCEL, 0)) : yesCommand);
				getConfirmAlert().addCommand(noCommand == null ? (noCommand = new Command(Labels.noLabel[Labels.language],
						Command.BACK, 0)) : noCommand);
				getConfirmAlert().setCommandListener(this);
				((Okeyko) midlet).getDisplay().setCurrent(getConfirmAlert());
				return;
			}
		} else if (displayable == confirmAlert){
			// Yes puts this form back and the exchange keeps running; No leaves through
			// handleState and clears the progress display.
			if (command == yesCommand) {
				((Okeyko) midlet).switchDisplayable(null, this);
				return;
			} else if (command == noCommand) {
				handleState();
				getProgressGauge().setValue(0);
				getStatusText().setText("");
				getStatusText().setLabel("");
			}
		}
	}

	public final Gauge getProgressGauge() {
		if (progressGauge == null) {
			progressGauge = new Gauge(Labels.progressLabel[Labels.language], false, 100, 0);
		}
		return progressGauge;
	}

	public final StringItem getStatusText() {
		if (statusText == null) {
			statusText = new StringItem(Labels.statusLabel[Labels.language], " ");
		}
		return statusText;
	}
	
	public final StringItem getDotsText() {
		if (dotsText == null) {
			dotsText = new StringItem("", ".......");
		}
		return dotsText;
	}
	
	public final void start2(String URI, String POST, String method, String title, byte state, byte newState) {
		// Cleared so that a -1 action cannot show text left from an earlier exchange.
		message = "";
		addCommand(getAbortCommand());
		((Okeyko) midlet).switchDisplayable(null, this);
		pendingAction = newState;
		this.state = state;
		// A new handler replaces any earlier one; if the older thread is still running, its answer
		// no longer matches getDownloader and is dropped.
		downloader = new ResponseHandler(this, URI, POST, method, title);
		new Thread(downloader).start();
		if (checker == null) {
			checker = new DotsAnimator(this);
		}
		if (!checker.isAlive()) {
			new Thread(checker).start();
		}
	}

	/**
	 * start2 must have run first; until then downloader is null.
	 */
	protected final boolean isFinished() {
		return downloader.isFinished();
	}
	
	protected final ResponseParser getCache() {
		if (cache == null) {
			cache = new ResponseParser();
		}
		return cache;
	}

	/**
	 * Example: state 6 returns to the record browser and 2 stays on this form. -1 or any unlisted
	 * value shows the cancelled text on the login error screen.
	 */
	private void handleState() {
		switch (state) {
			case 1:
				((Okeyko) midlet).getSessionHandler().showMenu();
				break;
			case 2:
				break;
			case 5:
				((Okeyko) midlet).getSessionHandler().restoreInput();
				break;
			case 6:
				((Okeyko) midlet).getRecordMenu().returnToBrowse();
				break;
			case 3:
				((Okeyko) midlet).Entra_PP();
				break;
			case 4:
				ItemListScreen m = ((Okeyko) midlet).getMailScreen();
				m.showScreen(null, m.getDetailForm());
				break;
			default:
				((Okeyko) midlet).showErrorWithLogin(Labels.cancelledText[Labels.language]);
				break;
		}
		// Reset so that a second call without a new start2 reaches the default branch.
		state = -1;
		getStatusText().setText("");
		getProgressGauge().setValue(0);
	}

	static MIDlet getMidlet(ProgressForm x) {
		return x.midlet;
	}

	static ResponseHandler getDownloader(ProgressForm x) {
		return x.downloader;
	}

	/**
	 * The message goes to the screen that state 3 to 6 names; other states get nothing here.
	 * Because state becomes -1, the advanceState call that ResponseHandler makes next for server
	 * error codes reaches handleState's default branch.
	 */
	static void showError(ProgressForm x, String message) {
		if (x.errorAlert == null) {
			x.errorAlert = new Alert("", "", null, AlertType.ERROR);
			x.errorAlert.setTimeout(Alert.FOREVER);
		}
		x.errorAlert.setString(message);
		switch (x.state) {
			case 3:
				((Okeyko) x.midlet).showErrorWithLogin(message);
				break;
			case 4:
				((Okeyko) x.midlet).getMailScreen().showError(message);
				break;
			case 5:
				((Okeyko) x.midlet).getSessionHandler().showMessage(message);
				break;
			case 6:
				((Okeyko) x.midlet).getRecordMenu().showMessage(message);
				break;
		}
		x.state = -1;
		x.getStatusText().setText("");
		x.getProgressGauge().setValue(0);
	}

	// Used on errors
	static void advanceState(ProgressForm x) {
		x.handleState();
	}

	/**
	 * Actions 6 to 10 move a draft to the sent store. Each loads the draft by a stored id, saves
	 * its subject and body as sent, and then deletes it, so the delete must stay after the save.
	 * The id is then reset to -1. Values 0, 5 and any unlisted value go to handleState.
	 */
	static void dispatchAction(ProgressForm x) {
		switch (x.pendingAction) {
			case -1:
				((Okeyko) x.midlet).showLoginWarning(x.message);
				break;
			case 1:
				((Okeyko) x.midlet).getCarrierHandler().sendCredentials();
				break;
			case 2:
				((Okeyko) x.midlet).getSessionHandler().showMenu();
				break;
			case 3:
				((Okeyko) x.midlet).Entra_PP();
				break;
			case 4:
				((Okeyko) x.midlet).getMailScreen().reloadMainList();
				break;
			// The draft id comes from the record menu's resultCount.
			case 6:
				((Okeyko) x.midlet).getRecordMenu().resetFields();
				((Okeyko) x.midlet).getRecordMenu().showEditCommands();
				((Okeyko) x.midlet).getSessionHandler().showNotice();
				Message m64 = ((Okeyko) x.midlet).getSettingsStore().loadDraftMessage(((Okeyko) x.midlet).getRecordMenu().resultCount);
				((Okeyko) x.midlet).getSettingsStore().saveSentMessage(m64.getSubject(), m64.getBody(), true);
				((Okeyko) x.midlet).getSettingsStore().deleteDraftMessage(((Okeyko) x.midlet).getRecordMenu().resultCount);
				((Okeyko) x.midlet).getRecordMenu().resultCount = -1;
				((Okeyko) x.midlet).getSessionHandler().getInputBox().setString("");
				break;
			case 7:
				((Okeyko) x.midlet).getRecordMenu().resetAll();
				((Okeyko) x.midlet).getRecordMenu().showInfoAlert();
				// Same move as action 6, keyed by the session handler's lastRequestId; it also
				// clears the selected name.
				Message m78 = ((Okeyko) x.midlet).getSettingsStore().loadDraftMessage(((Okeyko) x.midlet).getSessionHandler().lastRequestId);
				((Okeyko) x.midlet).getSettingsStore().saveSentMessage(m78.getSubject(), m78.getBody(), true);
				((Okeyko) x.midlet).getSettingsStore().deleteDraftMessage(((Okeyko) x.midlet).getSessionHandler().lastRequestId);
				((Okeyko) x.midlet).getSessionHandler().lastRequestId = -1;
				((Okeyko)x.midlet).getSessionHandler().getInputBox().setString("");
				((Okeyko)x.midlet).getMailScreen().selectedName = "";
				break;
			// Restores five record-menu commands, then moves the draft keyed by the mail screen's
			// selectedId.
			case 8:
				((Okeyko) x.midlet).getRecordMenu().getMainForm().addCommand(
						((Okeyko) x.midlet).getRecordMenu().getWriteCommand());
				((Okeyko) x.midlet).getRecordMenu().getMainForm().addCommand(
						((Okeyko) x.midlet).getRecordMenu().getEditCommand());
				((Okeyko)x.midlet).getRecordMenu().getMainForm().addCommand(
						((Okeyko)x.midlet).getRecordMenu().getNewCommand());
				((Okeyko)x.midlet).getRecordMenu().getMainForm().addCommand(
						((Okeyko)x.midlet).getRecordMenu().getDeleteCommand());
				((Okeyko)x.midlet).getRecordMenu().getMainForm().addCommand(
						((Okeyko)x.midlet).getRecordMenu().getDetailsCommand());
				Message m01 = ((Okeyko) x.midlet).getSettingsStore().loadDraftMessage(((Okeyko) x.midlet).getMailScreen().selectedId);
				((Okeyko) x.midlet).getSettingsStore().saveSentMessage(m01.getSubject(), m01.getBody(), true);
				((Okeyko) x.midlet).getSettingsStore().deleteDraftMessage(((Okeyko) x.midlet).getMailScreen().selectedId);
				((Okeyko) x.midlet).getMailScreen().showNotice();
				((Okeyko) x.midlet).getMailScreen().selectedId = -1;
				((Okeyko) x.midlet).getMailScreen().getEditBox().setString("");
				break;
			case 9:
				((Okeyko)x.midlet).getSessionHandler().getInputBox().setString("");
				((Okeyko)x.midlet).getRecordMenu().resetFields();
				Message m99;
				((Okeyko)x.midlet).getMailScreen().selectedName = "";
				// With state 5 the draft is keyed by lastRequestId; any other state uses
				// resultCount and shows the list commands.
				if (x.state == 5) {
					m99 = ((Okeyko) x.midlet).getSettingsStore().loadDraftMessage(((Okeyko) x.midlet).getSessionHandler().lastRequestId);
					((Okeyko)x.midlet).getMailScreen().selectedId = -1;
					((Okeyko)x.midlet).getSessionHandler().lastRequestId = -1;
				} else {
					((Okeyko) x.midlet).getRecordMenu().showListCommands();
					m99 = ((Okeyko) x.midlet).getSettingsStore().loadDraftMessage(((Okeyko) x.midlet).getRecordMenu().resultCount);
					((Okeyko) x.midlet).getRecordMenu().resultCount = -1;
				}
				((Okeyko) x.midlet).getMailScreen().showMessageForState();
				((Okeyko) x.midlet).getSettingsStore().saveSentMessage(m99.getSubject(), m99.getBody(), true);
				((Okeyko) x.midlet).getSettingsStore().deleteDraftMessage(m99.getState());
				break;
			case 10:
				((Okeyko) x.midlet).getRecordMenu().resetFields();
				((Okeyko) x.midlet).getRecordMenu().showEditCommands();
				((Okeyko) x.midlet).getMailScreen().showMessageForState();
				Message m16 = ((Okeyko) x.midlet).getSettingsStore().loadDraftMessage(((Okeyko) x.midlet).getRecordMenu().resultCount);
				((Okeyko) x.midlet).getSettingsStore().saveSentMessage(m16.getSubject(), m16.getBody(), true);
				((Okeyko) x.midlet).getSettingsStore().deleteDraftMessage(((Okeyko) x.midlet).getRecordMenu().resultCount);
				((Okeyko) x.midlet).getRecordMenu().resultCount = -1;
				break;
			default:
				x.handleState();
				break;
		}
		// Reset so that a repeated call without a new exchange goes to handleState.
		x.pendingAction = 0;
		x.getStatusText().setText("");
		x.getProgressGauge().setValue(0);
	}

	/**
	 * Accessors used by ResponseHandler; each setter returns the value it stored.
	 */
	static String setMessage(ProgressForm x, String message) {
		return x.message = message;
	}

	static byte setAction(ProgressForm x, byte action) {
		return x.pendingAction = action;
	}

	static Message[] setItems(ProgressForm x, Message[] items) {
		return x.items = items;
	}

	static Message[] getItems(ProgressForm x) {
		return x.items;
	}
}
