/*
 * Drives the status-update menus of the MIDlet: an account list leads either to a list of five
 * preset actions and a message box, or to a stored-account screen. commandAction dispatches every
 * command by first checking which screen raised it. Screens, alerts and commands are built lazily
 * by getters and then reused, so the same ok and back Command objects appear on several screens.
 * Credentials read from AccountStore and the built request body are kept in fields that worker
 * threads read back through the static accessors at the end, so those fields must be set before a
 * task thread is started.
 */
package app.okey;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class MenuController2 implements CommandListener {

	
	
	private TextBox editBox;
	private Alert confirmAlert;
	private TextBox requestBox;
	private Command backCommand;
	private Command okCommand;
	private Command extraCommand;
	
	private List accountList;
	private Form accountForm;
	private List actionList;
	private Alert infoAlert;
	
	private MIDlet midlet;
	private TextField labelField;
	private TextField valueField;
	private AccountStore accountStore;
	
	/**
	 * Index chosen in the account list: 0, 1 or 2, in the order the list appends its entries. The
	 * values 1 and 2 also serve as the record numbers read and written in AccountStore.
	 */
	private int selectedAccount;
	/**
	 * Position chosen in the action list and sent as the r parameter; it is reset to -1 whenever
	 * the request box is left.
	 */
	private int selectedAction;
	
	/**
	 * Values of the c and p tags of the stored account. openSelectedAccount fills them, and the
	 * send task reads them through getUserName and getPassword.
	 */
	private String code;
	private String pass;
	private String requestData;
	/**
	 * Request body handed to PostRequestTask. Unlike requestData it is not cleared after the
	 * thread starts, so the task can still read it.
	 */
	private String pendingUrl;
	
	public MenuController2(MIDlet parent) {
	
		midlet = parent;
	}
	
	/**
	 * When an alert is given it is shown first and the screen follows it; otherwise the display
	 * switches straight to the screen.
	 */
	public final void showScreen(Alert alert, Displayable screen) {
		
		Display display = Display.getDisplay(midlet);
		
		if (alert == null) display.setCurrent(screen);
		else display.setCurrent(alert, screen);
	}
	
	// Opens the edit box when the stored account has both values, otherwise the account form.
	private void openSelectedAccount() {
		
		int type = 1;
		
		getEditBox().setString("");
		
		String account = null;
		
		// With no records getRecord is skipped, account stays null and the form is shown.
		// Otherwise the record numbered by selectedAccount is read.
		if (getAccountStore().countRecords() != 0)		
			account = getAccountStore().getRecord(selectedAccount);
		
		if(account != null) {
		
			code = TextUtil.extractTagValue(account, "c");
			pass = TextUtil.extractTagValue(account, "p");
			
			// Example: a record whose c tag has a value but whose p tag is empty gives type 1, so
			// the form opens to fill in the pair.
			if ((code.equals("")) | (pass.equals("")))
				type = 1;
			else type = 2;
		}
		
		switch (type) {
			
		case 1:	getAccountForm().setTitle(getAccountList().getString(selectedAccount));
			
				
				showScreen(null, getAccountForm()); break;
					
		case 2:	showScreen(null, getEditBox()); break;
		}
	}

	/**
	 * Dispatch tests the displayable before the command because okCommand and backCommand are
	 * shared by several screens. Comparing the command alone cannot tell which screen sent it.
	 */
	public final void commandAction(Command command, Displayable displayable) {
		
		if(displayable == confirmAlert) {
			
			if (command == backCommand)
				this.showScreen(null, getAccountList());
			
			else if(command == okCommand) {
				
				// Opens the store through the lazy getter before the named record store is
				// removed.
				getAccountStore();
				
				try {
					
					RecordStore.deleteRecordStore("cuentas");
					
				} catch (RecordStoreException e) { e.printStackTrace(); }
				
				this.showScreen(null, getAccountList());
			}
		}
		
		else if (displayable == actionList) {
			
			if(command == List.SELECT_COMMAND) {
				
				// Each of the five entries shows the request box, records its index as
				// selectedAction, clears the text and titles the box with the chosen entry.
				switch(getActionList().getSelectedIndex()) {
				
				case 0:	
					
						this.showScreen(null, getRequestBox());
						
						selectedAction = 0;
						
						getRequestBox().setString("");
						getRequestBox().setTitle(getActionList().getString(selectedAction));
						break;
						
				case 1:	this.showScreen(null, getRequestBox());
						selectedAction = 1;
						getRequestBox().setString("");
						getRequestBox().setTitle(getActionList().getString(selectedAction));
						break;
						
				case 2:	this.showScreen(null, getRequestBox());
						selectedAction = 2;
						getRequestBox().setString("");
						getRequestBox().setTitle(getActionList().getString(selectedAction));
						break;
				
				case 3:	this.showScreen(null, getRequestBox());
						selectedAction = 3;
						getRequestBox().setString("");
						getRequestBox().setTitle(getActionList().getString(selectedAction));
						break;
						
				case 4:	this.showScreen(null, getRequestBox());
						selectedAction = 4;
						getRequestBox().setString("");
						getRequestBox().setTitle(getActionList().getString(selectedAction));
						break;
				}
			}
			
			else if(command == backCommand) {
				
				this.showScreen(null, getAccountList());
			}
		}
		
		else if(displayable == accountList) {
		
			if(command == List.SELECT_COMMAND) {
				
				selectedAccount = getAccountList().getSelectedIndex();
				
				getEditBox().setTitle(getAccountList().getString(selectedAccount));

				getEditBox().setString("");
				
				// Entry 0 goes to the preset actions. Entries 1 and 2 go through
				// openSelectedAccount, which reads the record numbered by selectedAccount.
				switch(getAccountList().getSelectedIndex()) {
				
				case 0: this.showScreen(null, getActionList()); break;
				
				case 1: openSelectedAccount(); break;
				
				case 2: openSelectedAccount(); break;
				}
			}

			else if(command == extraCommand) {
				
				// The confirmation alert is built only once and never times out, so it stays up
				// until OK or back is pressed. Both commands come back here through this listener.
				if(confirmAlert == null) {

					confirmAlert = new Alert(
							Texts.deleteAccountsTitle[Texts.language], 
							Texts.deleteAccountsText[Texts.language], 
							null, 
							AlertType.CONFIRMATION);
					
					confirmAlert.addCommand(getOkCommand());
					confirmAlert.addCommand(getBackCommand());
					confirmAlert.setCommandListener(this);
					confirmAlert.setTimeout(Alert.FOREVER);
				}
				
				this.showScreen(confirmAlert, getAccountList());
			}
			
			else if(command == backCommand) {
	
				
				((Okeyko)midlet).getSessionHandler().showMenu();
			}
		}
			
		else if(displayable == requestBox) {
			
			if(command == backCommand) {
				
				this.showScreen(null, getActionList());
				
				getRequestBox().setString("");
				getRequestBox().setTitle("");
				
				selectedAction = -1;
				
				requestData = "";
			}
			
			else if(command == okCommand) {
				
				// Example: with selectedAction 2 and the text "hi \n", the newline is removed, the
				// trailing space is trimmed and the rest is URL-encoded. The body then ends in
				// &r=2&m=hi.
				String userId = TextUtil.urlEncode(Okeyko.userId);
				String uToken = TextUtil.urlEncode(Okeyko.userToken);
								
				String chatMessage = getRequestBox().getString(); 
				chatMessage = TextUtil.replaceIgnoreCase(chatMessage, "\n", "");
				chatMessage = TextUtil.trimTrailingSpaces(chatMessage);
				chatMessage = TextUtil.urlEncode(chatMessage);
				
				requestData = "&q=10&u="+userId
							+ "&p"+"="+uToken
							+ "&r"+"="+selectedAction
							+ "&m"+"="+chatMessage;
				
				pendingUrl = requestData;
						
				// The post runs on its own thread so the UI thread returns at once. The info alert
				// then shows for its timeout before the action list appears.
				Runnable task = new PostRequestTask(this);
				Thread t_A = new Thread(task);
				t_A.start();
				
				this.showScreen(getInfoAlert(), getActionList());
				getRequestBox().setString("");
				getRequestBox().setTitle("");
				
				selectedAction = -1;
				requestData = "";
			}
		}

		else if((displayable == accountForm)) {
			
			if(command == backCommand) {
				
				getValueField().setString("");					getLabelField().setString("");
				
				this.showScreen(null, getAccountList());
			}
			
			else if(command == okCommand) {
				
				switch(selectedAccount) {
				
				// Record 1 is added when the store is empty and updated otherwise. On this path
				// the label is lowercased before storage, which the case-2 path does not do.
				case 1:
					
					if(getAccountStore().countRecords() == 0)
						getAccountStore().addAccount(
		TextUtil.trimTrailingSpaces(TextUtil.replaceIgnoreCase(getLabelField().getString().toLowerCase(), "\n", "")),
		TextUtil.trimTrailingSpaces(TextUtil.replaceIgnoreCase(getValueField().getString(),"\n", "")));
					
					else getAccountStore().updateAccount(1, 
		TextUtil.trimTrailingSpaces(TextUtil.replaceIgnoreCase(getLabelField().getString().toLowerCase(), "\n", "")),
		TextUtil.trimTrailingSpaces(TextUtil.replaceIgnoreCase(getValueField().getString(),"\n", "")));
					break;

				case 2:
					
					// With two or more records the entry updates the second. With one it is appended
					// as the second; with none an empty pair is added first and then the entry.
					int count = getAccountStore().countRecords();
					if(count > 1) {
						
						getAccountStore().updateAccount(2,
		TextUtil.trimTrailingSpaces(TextUtil.replaceIgnoreCase(getLabelField().getString(), "\n", "")),
		TextUtil.trimTrailingSpaces(TextUtil.replaceIgnoreCase(getValueField().getString(),"\n", "")));
						
					} else {
						
						if(count == 0)
							getAccountStore().addAccount("", "");
						getAccountStore().addAccount(
		TextUtil.trimTrailingSpaces(TextUtil.replaceIgnoreCase(getLabelField().getString(), "\n", "")),
		TextUtil.trimTrailingSpaces(TextUtil.replaceIgnoreCase(getValueField().getString(),"\n", "")));
					}
					break;
				}
				
				// Fields and title are cleared after saving, so the next opening of the shared
				// form starts empty.
				this.showScreen(null, getAccountList());
				
				getValueField().setString("");					getLabelField().setString("");
				getAccountForm().setTitle("");
			}
		}
		
		else if(displayable == editBox) {
			
			if(command == backCommand) {
				
				getEditBox().setString("");
				
				this.showScreen(null, getAccountList());
			}
			
			
			else if(command == okCommand) {
				
				
				// The send task reads the account values and selectedAccount that were set when
				// this box was opened. The list is shown at once under the info alert.
				new Thread(new SendRequestTask(this)).start();
				this.showScreen(getInfoAlert(), getAccountList());
				
			}
		}
	}
	
	/**
	 * Both text fields belong to this one form, so their contents carry over unless cleared; the
	 * back and ok branches clear them.
	 */
	private Form getAccountForm() {
		if(accountForm == null) {
			
			accountForm = new Form("", new Item [] { getLabelField(), getValueField() });
			accountForm.addCommand(getOkCommand());
			accountForm.addCommand(getBackCommand());
			accountForm.setCommandListener(this);
		}
		return accountForm;
	}
	
	private Alert getInfoAlert() {
		if(infoAlert == null) {
			infoAlert = new Alert(Texts.infoTitle[Texts.language], Texts.sendingText[Texts.language], null, AlertType.INFO);
			// Shown for 2000 ms after a send is started, then the next screen appears.
			infoAlert.setTimeout(2000);
		}
		return infoAlert;
	}
	
	/**
	 * The entry order fixes the indexes that selectedAccount takes. The extra command is created
	 * here on first use and reused afterward, and no entry starts selected.
	 */
	public final List getAccountList() {
		
		if (accountList == null) {
				
			accountList = new List("UpdateState", Choice.IMPLICIT);
			accountList.append("Okeyko", TextUtil.getOkeykoImage());
			accountList.append("Facebook", TextUtil.getFacebookImage());
			accountList.append("Twitter", TextUtil.getTwitterImage());
			accountList.addCommand(getBackCommand());
			accountList.addCommand(extraCommand == null ? extraCommand = new Command(Texts.deleteAccountsLabel[Texts.language], Command.ITEM, 0) : extraCommand);
			accountList.setCommandListener(this);
			
			boolean[] selAccount = { false, false, false };
			accountList.setSelectedFlags(selAccount);
		}
		return accountList;
	}
	
	public final TextBox getEditBox() {
		
		if(editBox == null) {
			
			// Holds up to 100 characters; requestBox allows 250, and the form fields allow 32.
			editBox = new TextBox("textBox", null, 100, TextField.ANY);
			editBox.addCommand(getOkCommand());
			editBox.addCommand(getBackCommand());
			editBox.setCommandListener(this);
		}
		return editBox;
	}
	
	private Command getOkCommand() {
		if(okCommand == null) {
			okCommand = new Command(Texts.okLabel[Texts.language], Command.OK, 0);
		}
		return okCommand;
	}
	
	private Command getBackCommand() {
		if(backCommand == null) {
			backCommand = new Command(Texts.backLabel[Texts.language], Command.BACK, 0);
		}
		return backCommand;
	}

	private TextField getLabelField() {
		if(labelField == null) {
			labelField = new TextField(Texts.labelFieldCaption[Texts.language], "", 32, TextField.ANY);
		}
		return labelField;
	}
	
	private TextField getValueField() {
		if(valueField == null) {
			valueField = new TextField(Texts.valueFieldCaption[Texts.language], "", 32, TextField.ANY);
		}
		return valueField;
	}
	
	private List getActionList() {
		if(actionList == null) {
			
			actionList = new List("Okeyko", Choice.IMPLICIT);
			actionList.append(Texts.firstStateOption[Texts.language], null);
			actionList.append(Texts.secondStateOption[Texts.language], null);
			actionList.append(Texts.thirdStateOption[Texts.language], null);
			actionList.append(Texts.fourthStateOption[Texts.language], null);
			actionList.append(Texts.fifthStateOption[Texts.language], null);
			actionList.addCommand(getBackCommand());
			actionList.setCommandListener(this);
			boolean[] selOpt = { false, false, false, false, false };
			actionList.setSelectedFlags(selOpt);
		}
		
		return actionList;
	}
	
	private TextBox getRequestBox() {
		if (requestBox == null) {
			
			requestBox = new TextBox("", "", 250, TextField.ANY);
			requestBox.addCommand(getBackCommand());
			requestBox.addCommand(getOkCommand());
			requestBox.setCommandListener(this);
		}
		return requestBox;
	}
	
	/**
	 * If the constructor throws, the error is printed and null is returned. A later call then
	 * tries to open the store again.
	 */
	private AccountStore getAccountStore() {
		
		if(accountStore == null) {
			
			try {
				
				accountStore = new AccountStore();

			} catch (RecordStoreException e) {
				
				e.printStackTrace();
			} catch (IOException e) {
				
				e.printStackTrace();
			}
		}
		return accountStore;
	}

	/**
	 * These static accessors let the task classes read this controller's private state. Each
	 * returns whatever its field holds at the time of the call.
	 */
	static String getRequestBody(MenuController2 owner) {
		return owner.pendingUrl;
	}

	static String getUserName(MenuController2 owner) {
		return owner.code;
	}

	static String getPassword(MenuController2 owner) {
		return owner.pass;
	}

	static int getSelectedIndex(MenuController2 owner) {
		return owner.selectedAccount;
	}
}
