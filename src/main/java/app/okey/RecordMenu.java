/*
 * Drives the contact-list screens of a MIDP application: a main form with a recipients field, a
 * message field and a multiple-choice list of stored records, plus a read-only details form, an
 * edit form and a new-record form. The show* entry methods set a mode number from 0 to 4, and that
 * mode decides which commands the main form carries and what the send and back commands do.
 * Records come from the MIDlet's settings store into the records array, and refreshList copies
 * their names and selected flags into the choice group. The command handlers read selection from
 * records[i].selected rather than from the choice group. commandAction dispatches first on the
 * displayable and then on the command. Two helper threads are started with ensureRunning whenever
 * the main form comes back and are asked to stop with requestStop before another screen takes
 * over.
 */
package app.okey;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public final class RecordMenu implements CommandListener {

	/**
	 * Records where the edit form was opened from, so its cancel command knows where to return. It
	 * is 1 when opened from the details form and 2 when opened from the main list.
	 */
	private int pendingAction;

	/**
	 * Set to 0 by showBrowse, 1 by showSearch, 2 by showEditMode, 3 by showSyncMode and 4 by
	 * showExportMode. The send and back handlers branch on it.
	 */
	private int mode;

	private TextField addValueField;

	private Command sendCommand;

	private Command editCommand;


	private MIDlet midlet;

	private Command cancelDeleteCommand;

	private Command newCommand;

	private Form editForm;

	private StringItem nameItem;

	private Command confirmCommand;

	private Command helpCommand;

	private Command lookupCommand;

	private TextField messageField;

	private TextField dataField;

	private FilterThread alertHelper;

	private CaretWatcher commandHelper;

	private StringItem phoneItem;

	private TextField addNameField;

	private TextField searchValueField;

	private Command submitCommand;

	private Alert deleteAlert;

	private Command detailsCommand;

	/**
	 * Index into records of the record being viewed or edited, or -1 when there is none. The
	 * details and edit commands set it to the first selected record.
	 */
	private int selectedIndex = -1;

	/**
	 * Parallel to the choice group items after refreshList, so index i names the same record in
	 * both.
	 */
	protected SelectableRecord[] records;

	private Form newForm;

	private Alert warningAlert;

	private Command deleteCommand;

	private Alert infoAlert;

	private Form resultForm;

	private StringItem codeItem;

	private Command cancelCommand;

	private Command confirmDeleteCommand;
	
	private ChoiceGroup choiceGroup;

	/**
	 * Holds the value returned by saveDraftMessage in the send handler.
	 */
	protected int resultCount;

	private Command backCommand;

	private TextField addCodeField;

	private TextField addTextField;

	private Command writeCommand;

	private Form detailsForm;

	private StringItem emailItem;

	private TextField searchNameField;

	private TextField searchTextField;

	private TextField searchCodeField;

	/**
	 * Volatile because the lookup loop in commandAction polls it while another thread may write it
	 * through setCode.
	 */
	private volatile String code;

	/**
	 * Only stores the MIDlet. Every form, field, command and helper is created lazily by its
	 * getter on first use.
	 */
	public RecordMenu(MIDlet midlet) {
		this.midlet = midlet;
	}

	/**
	 * With an alert, MIDP's setCurrent(Alert, Displayable) shows the alert first and switches to
	 * the displayable once the alert is dismissed. Without an alert, the displayable is shown at
	 * once.
	 */
	public final void showScreen(Alert alert, Displayable displayable) {
		Display display = Display.getDisplay(midlet);
		if (alert == null) {
			display.setCurrent(displayable);
		} else {
			display.setCurrent(alert, displayable);
		}
	}

	/**
	 * Browse mode shows the main form without the recipients field and without the send command.
	 */
	public final void showBrowse() {
		mode = 0;
		// Checks that index 0 really is the data field, so a second call does not delete the
		// message field that would then sit at index 0.
		if (((Object) getMainForm().get(0)).equals(getDataField())) {
			getMainForm().delete(0);
		}
		getMainForm().removeCommand(getSendCommand());
		// The list is rebuilt only when at least one record loads. Otherwise the choice group
		// keeps whatever entries it already had.
		if (loadRecords()) {
			refreshList(mode);
		}
		showScreen((Alert) null, (Displayable) getMainForm());
		FilterThread.ensureRunning(getAlertHelper());
	}

	/**
	 * Removes the send and write commands and the item at index 0, which is the data field while
	 * the main form is in its default layout.
	 */
	public final void showSearch() {
		mode = 1;
		getMainForm().removeCommand(getSendCommand());
		getMainForm().removeCommand(getWriteCommand());
		getMainForm().delete(0);
		if (loadRecords()) {
			refreshList(mode);
		}
		FilterThread.ensureRunning(getAlertHelper());
		showScreen((Alert) null, (Displayable) getMainForm());
	}

	/**
	 * Commands are matched by identity. Cancel, confirm and lookup are the same instances on the
	 * new and edit forms, and back is shared by the main and details forms, so the displayable is
	 * tested first.
	 */
	public final void commandAction(Command command, Displayable displayable) {
		if (displayable == newForm) {
			if (command == lookupCommand) {
				// The lookup command on the new-record form checks the entered code. Spaces are
				// stripped from the code before it is passed on through the code field.
				code = getSearchValueField().getString();
				code = TextUtil.replaceIgnoreCase(code, (String) " ",
						(String) "");
				code = TextUtil.trimTrailingSpaces(code);
				
				getNewForm().setTitle(Labels.checkingTitle[Labels.language]);

				
				// Both flags are cleared before the task starts, so the wait below reacts only to
				// values set after this point.
				Okeyko.mainPaused = false;
				Okeyko.loggedIn = false;
				
				// The entered code is kept here because code is overwritten by the one-character
				// result.
				String tempCode = code;
				// The lookup runs on its own thread, and this handler keeps polling code until
				// that thread reports.
				Thread thread = new Thread(new VersionCheckTask(this));
				thread.start();
				
				// wait until the lookup task leaves a single result character in code; the loop
				// only reads code, since the task writes it from its own thread
				while(TextUtil.replaceIgnoreCase(code, (String) " ", (String) "").length() != 1) {
					// loggedIn ends the wait without a result. mainPaused is cleared so that no
					// match message is shown.
					if(Okeyko.loggedIn) {
						Okeyko.mainPaused = false;  break;
					}
				}
				
				// A result is reported only when mainPaused is set. A result of "1" means a
				// match; any other single character means no match.
				if(Okeyko.mainPaused) {
					
				if(code.equals("1")) {
					getWarningAlert().setString(tempCode + " " + Labels.lookupMatchText[Labels.language]);
					((Okeyko) midlet).switchDisplayable(null, getWarningAlert());
				} else {
					getWarningAlert().setString(tempCode + " " + Labels.lookupNoMatchText[Labels.language]);
					((Okeyko) midlet).switchDisplayable(null, getWarningAlert());
				}} else if(!Okeyko.loggedIn){
					// Reached when a single-character result arrived but mainPaused was not set.
					// Nothing is shown to the user.
					System.out.println("Error");
				}
	
				// The title was set to the checking label before the lookup and is cleared once
				// the lookup is done.
				getNewForm().setTitle("");
				return;
			}
			// Cancel returns to the main list and resets the new form, leaving the code field
			// primed with "@". It also restarts both helpers, which newCommand stopped.
			if (command == cancelCommand) {
				showScreen((Alert) null, (Displayable) getMainForm());
				getSearchValueField().setString("@");
				getSearchNameField().setString("");
				getSearchTextField().setString("");
				getSearchCodeField().setString("");
				FilterThread.ensureRunning(getAlertHelper());
				CaretWatcher.ensureRunning(getCommandHelper());
			} else if (command == confirmCommand) {
				// Trailing spaces are trimmed from the code and email, and the code is lowercased,
				// before any check runs.
				String value = getSearchValueField().getString();
				String text = getSearchTextField().getString();
				getSearchValueField().setString(
						TextUtil.trimTrailingSpaces(value));
				getSearchTextField()
						.setString(TextUtil.trimTrailingSpaces(text));
				getSearchValueField().setString(
						getSearchValueField().getString().toLowerCase());
				// The non-short-circuit & evaluates all four checks. The code must be at least 5
				// characters, the code and email must contain no space, and the code must not
				// match an existing record name. For example, "@ab" fails the length check.
				if (getSearchValueField().size() >= 5
						& !TextUtil.containsSpace(getSearchValueField()
								.getString())
						& !TextUtil.containsSpace(getSearchTextField()
								.getString()) & !containsCode(getSearchValueField().getString())) {
					// Passes the code, email, name and phone field values, in that order, with two
					// zeros to build the new Record.
					if (getSearchValueField().getString().charAt(0) == '@') {
						((Okeyko) midlet)
								.getSettingsStore()
								.saveContact(new Record(
										getSearchValueField().getString(),
										getSearchTextField().getString(),
										getSearchNameField().getString(),
										getSearchCodeField().getString(),
										0,
										0));
						// Reloads from the store so the new record appears. The reload also clears
						// every selection flag.
						if (loadRecords()) {
							refreshList(mode);
						}
						showScreen((Alert) null, (Displayable) getMainForm());
						getSearchValueField().setString("@");
						getSearchNameField().setString("");
						getSearchTextField().setString("");
						getSearchCodeField().setString("");
						FilterThread.ensureRunning(getAlertHelper());
						CaretWatcher.ensureRunning(getCommandHelper());
						// Resets the recipients field to its "@" starting value, then shows the
						// saved message over the main form.
						getDataField().setString("@");						
						getWarningAlert().setString(Labels.savedText[Labels.language]);
						showScreen((Alert) getWarningAlert(), (Displayable) getMainForm());
					} else {
						// A code that passed the other checks but does not start with '@' is
						// rejected here.
						getWarningAlert().setString(Labels.codePrefixError[Labels.language]);
						showScreen((Alert) null, (Displayable) getWarningAlert());
					}
				} else {
					// Only one error is reported, chosen in this order: space in code, space in
					// email, code too short, and otherwise a duplicate code. So "@ab cd" reports
					// the space error even though it is also a new code.
					if (TextUtil.containsSpace(getSearchValueField().getString())) {
						getWarningAlert().setString(Labels.codeSpaceError[Labels.language]);
					} else {
						if (TextUtil.containsSpace(getSearchTextField().getString())) {
							getWarningAlert().setString(Labels.emailSpaceError[Labels.language]);
						} else {
							if (getSearchValueField().size() < 5)
								getWarningAlert().setString(Labels.codeLengthError[Labels.language]);
							else
								getWarningAlert().setString(Labels.duplicateCodeError[Labels.language]);
						}
					}
					showScreen((Alert) null, (Displayable) getWarningAlert());
				}
			}
		} else {
			if (displayable == deleteAlert) {
				// Cancel only closes the confirmation without deleting.
				if (command == cancelDeleteCommand) {
					FilterThread.ensureRunning(getAlertHelper());
					showScreen((Alert) null, (Displayable) getMainForm());
					getMessageField().setString("");
				} else {
					// Delete removes every selected record.
					if (command == confirmDeleteCommand) {
						// Rebuilding first makes the choice group size equal records.length, so
						// index i is valid in both.
						refreshList(mode);
						// The loop runs from the last index down, so deleting item i does not
						// shift the items still to be visited.
						for (int i = getChoiceGroup().size() - 1; i >= 0; i--) {
							if (records[i].selected) {
								((Okeyko) midlet)
										.getSettingsStore().deleteContact(
												records[i].getKind());
								getChoiceGroup().delete(i);
							}
						}
						// After deletion the flags are cleared, and records and the list are
						// rebuilt from the store. This keeps the two arrays parallel again.
						clearFlags();
						loadRecords();
						refreshList(mode);
						getMessageField().setString("");
						FilterThread.ensureRunning(getAlertHelper());
						showScreen((Alert) null, (Displayable) getMainForm());
					}
				}
			} else {
				// submitCommand on the read-only details form opens the editable form filled with the
				// shown record.
				if (displayable == detailsForm) {
					if (command == submitCommand) {
						if (selectedIndex != -1) {
							getAddCodeField().setString(
									records[selectedIndex].getName());
							getAddNameField().setString(
									records[selectedIndex].getTag());
							getAddTextField().setString(
									records[selectedIndex].getDescription());
							getAddValueField().setString(
									records[selectedIndex].getUrl());
							// Marks that cancel on the edit form should return to this details
							// form. selectedIndex is kept, because the edit form's confirm writes
							// back to that record.
							pendingAction = 1;
							showScreen((Alert) null, (Displayable) getEditForm());
						}
					} else {
						if (command == backCommand) {
							// Back from details forgets the viewed record, blanks the four lines
							// and restarts both helpers.
							selectedIndex = -1;
							getNameItem().setText("");
							getEmailItem().setText("");
							getPhoneItem().setText("");
							getCodeItem().setText("");
							showScreen((Alert) null, (Displayable) getMainForm());
							getMessageField().setString("");
							refreshList(mode);
							FilterThread.ensureRunning(getAlertHelper());
							CaretWatcher.ensureRunning(getCommandHelper());
						}
					}
				} else {
					if (displayable == resultForm) {
						// newCommand opens the new-record form.
						// Both helper threads are stopped while the list is not shown.
						if (command == newCommand) {
							getAlertHelper().requestStop();
							getCommandHelper().requestStop();
							getMessageField().setString("");
							refreshList(mode);
							// Primes the new form's code field with "@", which the confirm check
							// requires as the first character.
							getSearchValueField().setString("@");
							showScreen(null, getNewForm());
						} else if (command == editCommand) {
							// Picks the first selected record. When none is selected nothing
							// changes on screen.
							int recordCount = 0;
							getMessageField().setString("");
							selectedIndex = -1;
							recordCount = getRecordCount();
							for (int i = 0; i < recordCount; i++) {
								SelectableRecord record = records[i];
								if (record.selected) {
									selectedIndex = i;
									break;
								}
							}
							if (selectedIndex != -1) {
								getAlertHelper().requestStop();
								getCommandHelper().requestStop();
								getAddCodeField().setString(records[selectedIndex].getName());
								getAddNameField().setString(records[selectedIndex].getTag());
								getAddTextField().setString(records[selectedIndex].getDescription());
								getAddValueField().setString(records[selectedIndex].getUrl());
								
								showScreen((Alert) null, (Displayable) getEditForm());
								// Cancel on the edit form will return to the main list and restart
								// the helpers stopped above.
								pendingAction = 2;
							}
						} else {
							if (command == deleteCommand) {
								// The confirmation is shown only when at least one record is
								// selected. Only the FilterThread helper is stopped before it
								// appears.
								boolean hasSelected = false;
								int recordCount = getRecordCount();
								for (int i = 0; i < recordCount; i++) {
									SelectableRecord record = records[i];
									if (record.selected) {
										hasSelected = true;
										break;
									}
								}
								if (hasSelected) {
									getAlertHelper().requestStop();
									// The confirmation alert and its two commands are built once
									// and reused, with this class as listener.
									if (deleteAlert == null) {
										deleteAlert = new Alert("",
												Labels.deleteConfirmText[Labels.language],
												null, AlertType.CONFIRMATION);
										if (confirmDeleteCommand == null) {
											confirmDeleteCommand = new Command(Labels.confirmText[Labels.language],
													Command.OK, 0);
										}
										deleteAlert.addCommand(confirmDeleteCommand);
										if (cancelDeleteCommand == null) {
											cancelDeleteCommand = new Command(Labels.declineText[Labels.language],
													Command.CANCEL, 0);
										}
										deleteAlert.addCommand(cancelDeleteCommand);
										deleteAlert.setCommandListener(this);
										// FOREVER keeps the alert up until one of its two commands
										// is chosen.
										deleteAlert.setTimeout(Alert.FOREVER);
									}
									showScreen(
											(Alert) null,
											deleteAlert);
								}
							} else {
								// Send builds the recipient list from the names typed in the data
								// field plus the names of every selected record, each ending in
								// ';'.
								if (command == sendCommand) {
									getMessageField().setString("");
									String temp = getSelectedNames();
									String recipients = "";
									// When nothing was typed, a leading ';' is added so the list
									// still starts with a separator. For example, with "@ann" and
									// "@bob" selected, recipients is ";@ann;@bob;".
									if (temp.equals(""))
										recipients = ";"
												   + joinSelected();
									else
										recipients = temp
												   + joinSelected();
									if (recipients.equals(""))
										recipients = null;
									// The list is normalized and duplicates are removed. A null
									// result means there are no recipients.
									String normalized = TextUtil.normalizeList(recipients);
									String unique = TextUtil.dedupeList(normalized);
									String params;
									if (unique == null) {
										// In mode 3 no draft is saved. Otherwise the session input
										// text is saved, with recipients minus their first
										// character, or null when there are none.
										if (mode != 3)
											resultCount = ((Okeyko) midlet)
													.getSettingsStore()
													.saveDraftMessage(((Okeyko) midlet)
																	.getSessionHandler()
																	.getInputBox()
																	.getString(),
															null, false);
									} else {
										if (mode != 3)
											resultCount = ((Okeyko) midlet)
													.getSettingsStore()
													.saveDraftMessage(((Okeyko) midlet)
																	.getSessionHandler()
																	.getInputBox()
																	.getString(),
															unique.substring(1),
															false);
									}
									// Nothing is sent, and the list stays shown, when
									// buildDataParams returns null.
									if ((params = TextUtil.buildDataParams(unique)) != null) {
										getAlertHelper().requestStop();
										getCommandHelper().requestStop();
										String queryType = null;
										// The queryType parameter is "&q=-2" when the params contain
										// "&d1=", and "&q=-1" otherwise.
										if (params.indexOf("&d1=") != -1)
											queryType = "&q=-2";
										else
											queryType = "&q=-1";
										String url = null;
										String query = null;
										url = TextUtil.getSendUrl();
										int nextState;
										// Picks the message text and the progress form's follow-up
										// state. Mode 3 takes the mail edit box and state 8, mode
										// 4 the session input and state 9, and mode 2 the session
										// input and state 6, or 10 when the session handler's
										// state is 3. Any other mode sends "------" with state
										// -100, which still fits the byte cast below.
										if (mode == 3) {
											query = TextUtil.buildMessageParam(((Okeyko) midlet)
																					.getMailScreen()
																					.getEditBox()
																					.getString());
											nextState = 8;
										} else {
											if (mode == 4) {
												query = TextUtil
														.buildMessageParam(((Okeyko) midlet)
																.getSessionHandler()
																.getInputBox()
																.getString());
												nextState = 9;
											} else {
												if (mode == 2) {
													nextState = 6;
													if (((Okeyko) midlet)
															.getSessionHandler().state == 3)
														nextState = 10;
													query = TextUtil
															.buildMessageParam(((Okeyko) midlet)
																	.getSessionHandler()
																	.getInputBox()
																	.getString());
												} else {
													query = "------";
													nextState = -100;
												}
											}
										}
										// Parameter order is queryType, token, user id without its
										// first character, recipient params, then the message
										// part.
										params = (queryType + "&p=" + TextUtil.urlEncode(Okeyko
												.getUserTokenStatic()) + "&u"
												+ "=" + TextUtil.urlEncode(Okeyko
												.getUserIdStatic().substring(1))) + params + query;
										((Okeyko) midlet)
												.getProgressForm()
												.start2(
														params,
														url,
														"V2",
														Labels.sendingText[Labels.language],
														(byte) 6,
														(byte) nextState);
									}
								} else {
									if (command == writeCommand) {
										getMessageField().setString("");
										// selectedCount is used only as a flag: 1 as soon as one
										// selected record is found.
										int selectedCount = 0;
										int recordCount = getRecordCount();
										for (int i = 0; i < recordCount; i++) {
											SelectableRecord record = records[i];
											if (record.selected) {
												selectedCount = 1;
												break;
											}
										}
										// Writing a message needs at least one selected record.
										// The list is rebuilt before the session handler's input
										// screen is shown.
										if (selectedCount != 0) {
											getAlertHelper().requestStop();
											getCommandHelper().requestStop();
											getMessageField().setString("");
											refreshList(mode);
											((Okeyko) midlet).getSessionHandler().showInputWithSend();
										}
									} else {
										// detailsCommand fills the
										// read-only details form from the first selected record.
										// It returns with no change when none is selected.
										if (command == detailsCommand) {
											getMessageField().setString("");
											// Nothing happens when the list is empty.
											if (getChoiceGroup().size() > 0) {
												selectedIndex = -1;
												int recordCount = getRecordCount();
												for (int i = 0; i < recordCount; i++) {
													SelectableRecord record = records[i];
													if (record.selected) {
														selectedIndex = i;
														break;
													}
												}
												if (selectedIndex == -1) {
													return;
												}
												// Fills the four details lines from the record's
												// name, tag, description and url accessors, matching
												// the code, name, email and phone labels.
												getAlertHelper().requestStop();
												getCommandHelper().requestStop();
												getCodeItem().setText(
														records[selectedIndex]
																.getName());
												getNameItem().setText(
														records[selectedIndex]
																.getTag());
												getEmailItem().setText(
														records[selectedIndex]
																.getDescription());
												getPhoneItem().setText(
														records[selectedIndex]
																.getUrl());
												showScreen(null, getDetailsForm());
											}
										} else {
											// Back leaves the list. It restores the commands and
											// items the mode's show method removed, then hands
											// over to the screen that opened the list.
											if (command == backCommand) {
												getMessageField().setString("");
												getAlertHelper().requestStop();
												getCommandHelper().requestStop();
												switch (mode) {
												case 0:
													// Mode 0 clears every selection and resets the
													// recipients field to "@". It then re-adds the send
													// command and the data field that showBrowse
													// removed. MIDP ignores adding a command a
													// displayable already has.
													resetAll();
													getMainForm().addCommand(getSendCommand());
													getMainForm().insert(0, getDataField());
													((Okeyko) midlet).getSessionHandler().showMenu();
													break;
												case 1:
													// Mode 1 restores the send and write commands and
													// the data field removed by showSearch.
													getMainForm().addCommand(getSendCommand());
													getMainForm().addCommand(getWriteCommand());
													getMainForm().insert(0,getDataField());
													((Okeyko) midlet).getSessionHandler().showMenu();
													break;
												case 2:
													// Mode 2 makes sure the recipients start with '@'.
													// An empty field becomes "@" and "ann" becomes
													// "@ann".
													if (getDataField().size() == 0)
														getDataField().setString("@");
													else if (getDataField().getString().charAt(0) != '@')
														getDataField().setString((new StringBuffer()).append('@').append(getDataField().getString()).toString());
													// Re-adds the five commands showEditMode removed.
													showEditCommands();
													((Okeyko) midlet).getSessionHandler().restoreInput();
													break;
												case 3:
													// Re-adds the commands removed by showSyncMode,
													// clears selections and the recipients field, and
													// returns to the mail screen.
													showListCommands();
													resetAll();
													((Okeyko) midlet).getMailScreen().showDetailText();
													break;
												case 4:
													// Re-adds the commands removed by showExportMode and
													// returns to the session input.
													showListCommands();
													((Okeyko) midlet).getSessionHandler().restoreInput();
												}
											} else {
												// Help opens page 4 of the config handler.
												if (command == helpCommand)
													((Okeyko) midlet).getConfigHandler().showPage(4);
											}
										}
									}
								}
							}
						}
					} else {
						if (displayable == editForm) {
							// The same lookup as on the new-record form, but it reads the edit
							// form's code field.
							if (command == lookupCommand) {
								code = getAddCodeField().getString();
								code = TextUtil.replaceIgnoreCase(code, (String) " ",
								(String) "");
								code = TextUtil.trimTrailingSpaces(code);
								
								getEditForm().setTitle(Labels.checkingTitle[Labels.language]);
								
								Okeyko.mainPaused = false;
								Okeyko.loggedIn = false;
								
								String tempCode = code;
								
								Thread thread = new Thread(new VersionCheckTask(this));
								thread.start();
								
								// wait until the lookup task leaves a single result character in code
								while(TextUtil.replaceIgnoreCase(code, (String) " ", (String) "").length() != 1) {
									// loggedIn ends the wait without a result. mainPaused is
									// cleared so that no match message is shown.
									if(Okeyko.loggedIn) {
										Okeyko.mainPaused = false;  break;
									}
								}
								
								// A result is reported only when mainPaused is set. A result of
								// "1" means a match, and any other single character means no
								// match.
								if(Okeyko.mainPaused) {
									
								if(code.equals("1")) {
									getWarningAlert().setString(tempCode + " " + Labels.lookupMatchText[Labels.language]);
									((Okeyko) midlet).switchDisplayable(null, getWarningAlert());
								} else {
									getWarningAlert().setString(tempCode + " " + Labels.lookupNoMatchText[Labels.language]);
									((Okeyko) midlet).switchDisplayable(null, getWarningAlert());
								}} else if(!Okeyko.loggedIn){
									System.out.println("Error");
								}
					
								getEditForm().setTitle("");
								return ;
							}
							// Cancel empties the edit fields and returns according to
							// pendingAction. Value 1 keeps selectedIndex for the details form.
							// Value 2 clears it and restarts the helpers. Any other value changes
							// no screen.
							if (command == cancelCommand) {
								getAddCodeField().setString("");
								getAddNameField().setString("");
								getAddTextField().setString("");
								getAddValueField().setString("");
								switch (pendingAction) {
								case 1:
									showScreen((Alert) null,
											getDetailsForm());
									break;
								case 2:
									showScreen((Alert) null,
											(Displayable) getMainForm());
									selectedIndex = -1;
									FilterThread.ensureRunning(getAlertHelper());
									CaretWatcher.ensureRunning(getCommandHelper());
									break;
								}
							} else {
								// Same trimming and lowercasing as the new-record confirm. The
								// duplicate check is made only when the code has changed.
								if (command == confirmCommand) {
									String enteredCode = getAddCodeField().getString();
									String enteredEmail = getAddTextField().getString();
									getAddCodeField().setString(
											TextUtil.trimTrailingSpaces(enteredCode));
									getAddTextField().setString(
											TextUtil.trimTrailingSpaces(enteredEmail));
									getAddCodeField().setString(
											getAddCodeField().getString()
													.toLowerCase());
									// The code must be at least 5 characters, and neither the code
									// nor the email may contain a space.
									if (getAddCodeField().size() >= 5
											& !TextUtil
													.containsSpace(getAddCodeField()
															.getString())
											& !TextUtil
													.containsSpace(getAddTextField()
															.getString())) {
										if (getAddCodeField().getString().charAt(0) == '@') {
											// The code is unchanged, so the record is updated in
											// place without a duplicate check. selectedIndex must
											// still point at the record the form was filled from.
											if(records[selectedIndex].getName().equals(getAddCodeField().getString())) {
												records[selectedIndex].setName(getAddCodeField().getString());
												records[selectedIndex].setTag(TextUtil.trimTrailingSpaces(getAddNameField().getString()));
												records[selectedIndex].setDescription(getAddTextField().getString());
												records[selectedIndex].setUrl(TextUtil.trimTrailingSpaces(getAddValueField().getString()));
												((Okeyko) midlet).getSettingsStore().updateContact(records[selectedIndex].getKind(),records[selectedIndex]);
												if (loadRecords())
													refreshList(mode);
												showScreen((Alert) null,(Displayable) getMainForm());
												FilterThread.ensureRunning(getAlertHelper());
												CaretWatcher.ensureRunning(getCommandHelper());
												getAddCodeField().setString("");
												getAddNameField().setString("");
												getAddTextField().setString("");
												getAddValueField().setString("");
												
												getDataField().setString("@");
												selectedIndex = -1;
												getWarningAlert().setString(Labels.savedText[Labels.language]);
												showScreen((Alert) null,(Displayable) getWarningAlert());
											} else {
												// A changed code is rejected if any record,
												// including another one, already has it.
												if (containsCode(getAddCodeField()
														.getString())) {
													getWarningAlert()
															.setString(
																	Labels.duplicateCodeError[Labels.language]);
													showScreen(
															(Alert) null,
															(Displayable) getWarningAlert());
												} else {
													records[selectedIndex]
															.setName(getAddCodeField()
																	.getString());
													records[selectedIndex]
															.setTag(TextUtil
																	.trimTrailingSpaces(getAddNameField()
																			.getString()));
													records[selectedIndex]
															.setDescription(getAddTextField()
																	.getString());
													records[selectedIndex]
															.setUrl(TextUtil
																	.trimTrailingSpaces(getAddValueField()
																			.getString()));
													((Okeyko) midlet)
															.getSettingsStore()
															.updateContact(records[selectedIndex]
																	.getKind(),
																	records[selectedIndex]);
													if (loadRecords()) {
														refreshList(mode);
													}
													showScreen((Alert) null,
															(Displayable) getMainForm());
													FilterThread
															.ensureRunning(getAlertHelper());
													CaretWatcher
															.ensureRunning(getCommandHelper());
													getAddCodeField()
															.setString("");
													getAddNameField()
															.setString("");
													getAddTextField()
															.setString("");
													getAddValueField()
															.setString("");
													// This branch empties the warning text but shows no
													// alert.
													getWarningAlert().setString("");
													selectedIndex = -1;												
												}											
											}	
										} else {
											getWarningAlert().setString(Labels.codePrefixError[Labels.language]);
											showScreen((Alert) null,(Displayable) getWarningAlert());
										}
									} else {
										// Error order is a space in the code, then a space in the
										// email, and otherwise the code is too short.
										if (TextUtil.containsSpace(getAddCodeField().getString())) {
											getWarningAlert().setString(Labels.codeSpaceError[Labels.language]);
											showScreen((Alert) null,(Displayable) getWarningAlert());
										} else {
											if (TextUtil.containsSpace(getAddTextField().getString())) {
												getWarningAlert().setString(Labels.emailSpaceError[Labels.language]);
												showScreen((Alert) null,(Displayable) getWarningAlert());
												
											} else {
												getWarningAlert().setString(Labels.codeLengthError[Labels.language]);
												showScreen((Alert) null,(Displayable) getWarningAlert());
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * One back command is shared by the main and details forms. commandAction tells them apart by
	 * displayable.
	 */
	private Command getBackCommand() {
		if (backCommand == null)
			backCommand = new Command(Labels.backText[Labels.language],
					Command.BACK, 0);
		return backCommand;
	}

	/**
	 * ensureRecords keeps an already loaded array, so the current selections survive into this
	 * mode. Write, edit, new, delete and details are removed, and the back handler for mode 2
	 * re-adds them.
	 */
	public final void showEditMode() {
		mode = 2;
		if (ensureRecords()) {
			refreshList(mode);
		}
		getMainForm().removeCommand(getWriteCommand());
		getMainForm().removeCommand(getEditCommand());
		getMainForm().removeCommand(getNewCommand());
		getMainForm().removeCommand(getDeleteCommand());
		getMainForm().removeCommand(getDetailsCommand());
		CaretWatcher.ensureRunning(getCommandHelper());
		FilterThread.ensureRunning(getAlertHelper());
		showScreen((Alert) null, (Displayable) getMainForm());
	}

	/**
	 * Items are in the order data field, message field, choice group. Index 0 is the data field,
	 * which some modes remove and the back handler reinserts.
	 */
	public final Form getMainForm() {
		// Built once with every command. Modes later remove and re-add commands on this same
		// instance.
		if (resultForm == null) {
			resultForm = new Form(Labels.listTitle[Labels.language],
					new Item[] { getDataField(), getMessageField(),
							getChoiceGroup() });
			resultForm.addCommand((Command) getBackCommand());
			resultForm.addCommand(getSendCommand());
			resultForm.addCommand(getWriteCommand());
			resultForm.addCommand(getEditCommand());
			resultForm.addCommand(getNewCommand());
			resultForm.addCommand(getDeleteCommand());
			resultForm.addCommand(getDetailsCommand());
			if (helpCommand == null) {
				helpCommand = new Command(Labels.helpText[Labels.language],
						Command.HELP, 0);
			}
			resultForm.addCommand(helpCommand);
			resultForm.setCommandListener((CommandListener) this);
		}
		return (Form) resultForm;
	}

	public final TextField getDataField() {
		if (dataField == null) {
			// Starts as "@" and allows up to 6000 characters for the recipient list.
			dataField = new TextField((String) Labels.recipientsText[Labels.language],
					(String) "@",
					(int) 6000, (int) TextField.ANY);
		}
		return (TextField) dataField;
	}

	public final ChoiceGroup getChoiceGroup() {
		if (choiceGroup == null) {
			// MULTIPLE lets several records be ticked at once. refreshList sets the flags from
			// records.
			choiceGroup = new ChoiceGroup(Labels.listTitle[Labels.language],
					Choice.MULTIPLE);
			choiceGroup.setSelectedFlags(new boolean[0]);
		}
		return (ChoiceGroup) choiceGroup;
	}

	public final Command getNewCommand() {
		// The ITEM commands use priorities 2 to 6, ordering write, edit, new, delete and details.
		if (newCommand == null)
			newCommand = new Command(Labels.newText[Labels.language],
					Command.ITEM, 4);
		return newCommand;
	}

	public final TextField getMessageField() {
		if (messageField == null) {
			// Cleared by most handlers before they act.
			messageField = new TextField(Labels.messageText[Labels.language],
					"", 64, TextField.ANY);
		}
		return messageField;
	}

	public final Command getDeleteCommand() {
		if (deleteCommand == null) {
			deleteCommand = new Command(Labels.deleteText[Labels.language],
					Command.ITEM, 5);
		}
		return deleteCommand;
	}

	public final Command getEditCommand() {
		if (editCommand == null) {
			editCommand = new Command(Labels.editText[Labels.language],
					Command.ITEM, 3);
		}
		return editCommand;
	}

	public final Command getDetailsCommand() {
		if (detailsCommand == null) {
			detailsCommand = new Command(Labels.detailsText[Labels.language],
					Command.ITEM, 6);
		}
		return detailsCommand;
	}

	public final Command getWriteCommand() {
		if (writeCommand == null) {
			writeCommand = new Command(Labels.saveText[Labels.language],
					Command.ITEM, 2);
		}
		return writeCommand;
	}

	private Command getSendCommand() {
		if (sendCommand == null) {
			// The OK type with priority 1 ranks send right after the higher-priority commands.
			sendCommand = new Command(Labels.sendText[Labels.language],
					Command.OK, 1);
		}
		return sendCommand;
	}

	/**
	 * Builds detailsForm, the read-only details form: code, name, email and phone as StringItems.
	 */
	private Form getDetailsForm() {
		if (detailsForm == null) {
			detailsForm = new Form("", new Item[] { getCodeItem(),
					getNameItem(), getEmailItem(), getPhoneItem() });
			detailsForm.addCommand(getBackCommand());
			if (submitCommand == null) {
				// The OK command here opens the edit form for the record being shown.
				submitCommand = new Command(Labels.editText[Labels.language],
						Command.OK, 0);
			}
			detailsForm.addCommand(submitCommand);
			detailsForm.setCommandListener(this);
		}
		return detailsForm;
	}

	/**
	 * Builds editForm, the editable form. It shares its three command instances with the new
	 * form, which is why commandAction tests the displayable before the command.
	 */
	private Form getEditForm() {
		if (editForm == null) {
			editForm = new Form("", new Item[] { getAddCodeField(),
					getAddNameField(), getAddTextField(), getAddValueField() });
			editForm.addCommand(getCancelCommand());
			editForm.addCommand(getConfirmCommand());
			editForm.addCommand(getLookupCommand());
			editForm.setCommandListener(this);
		}
		return editForm;
	}

	private Form getNewForm() {
		if (newForm == null) {
			// The same four-field layout as the edit form. Its code field starts as "@" whenever
			// the form is opened.
			newForm = new Form("", new Item[] {
					getSearchValueField(), getSearchNameField(),
					getSearchTextField(), getSearchCodeField() });
			newForm.addCommand(getCancelCommand());
			newForm.addCommand(getConfirmCommand());
			newForm.addCommand(getLookupCommand());
			newForm.setCommandListener(this);
		}
		return newForm;
	}

	private Command getCancelCommand() {
		if (cancelCommand == null)
			cancelCommand = new Command(Labels.cancelText[Labels.language],
					Command.CANCEL, 0);
		return (Command) cancelCommand;
	}

	private Command getConfirmCommand() {
		if (confirmCommand == null) {
			// Confirm and lookup are both OK commands. Lookup has priority 1, so confirm at
			// priority 0 ranks first.
			confirmCommand = new Command(Labels.okText[Labels.language],
					Command.OK, 0);
		}
		return (Command) confirmCommand;
	}

	private TextField getAddCodeField() {
		if (addCodeField == null) {
			// The code is limited to 15 characters. Confirm requires at least 5 and a leading '@'.
			addCodeField = new TextField(Labels.codeText[Labels.language],
					"", 15, TextField.ANY);
		}
		return addCodeField;
	}

	private TextField getAddNameField() {
		if (addNameField == null) {
			addNameField = new TextField(Labels.nameText[Labels.language],
					"", 64, TextField.ANY);
		}
		return addNameField;
	}

	private TextField getAddTextField() {
		if (addTextField == null) {
			// EMAILADDR constrains input to an address. Spaces are still checked on confirm.
			addTextField = new TextField(Labels.emailText[Labels.language],
					"", 64, TextField.EMAILADDR);
		}
		return addTextField;
	}

	private TextField getAddValueField() {
		if (addValueField == null) {
			// PHONENUMBER restricts input to dialable characters. Its value is trimmed before it
			// is stored.
			addValueField = new TextField(Labels.phoneText[Labels.language],
					"", 64, TextField.PHONENUMBER);
		}
		return addValueField;
	}

	private Command getLookupCommand() {
		if (lookupCommand == null) {
			lookupCommand = new Command(Labels.checkText[Labels.language],
					Command.OK, 1);
		}
		return lookupCommand;
	}

	/**
	 * Returns codeItem, the code line of the details form.
	 */
	private StringItem getCodeItem() {
		if (codeItem == null)
			codeItem = new StringItem(Labels.codeText[Labels.language],
					(String) "");
		return codeItem;
	}

	/**
	 * Returns nameItem, the name line of the details form.
	 */
	private StringItem getNameItem() {
		if (nameItem == null) {
			nameItem = new StringItem(Labels.nameText[Labels.language],
					(String) "");
		}
		return nameItem;
	}

	private StringItem getEmailItem() {
		if (emailItem == null) {
			emailItem = new StringItem(Labels.emailText[Labels.language],
					(String) "");
		}
		return emailItem;
	}

	private StringItem getPhoneItem() {
		if (phoneItem == null) {
			phoneItem = new StringItem(Labels.phoneText[Labels.language],
					(String) "");
		}
		return phoneItem;
	}

	private TextField getSearchValueField() {
		if (searchValueField == null) {
			// The new form's code field. Its limit of 15 characters matches the edit form.
			searchValueField = new TextField(Labels.codeText[Labels.language],
					"", 15, TextField.ANY);
		}
		return searchValueField;
	}

	private TextField getSearchNameField() {
		if (searchNameField == null)
		{
			searchNameField = new TextField(Labels.nameText[Labels.language],
					"", 64, TextField.ANY);
		}
		return searchNameField;
	}

	private TextField getSearchTextField() {
		if (searchTextField == null)
		{
			searchTextField = new TextField(Labels.emailText[Labels.language],
					"", 64, TextField.EMAILADDR);
		}
		return searchTextField;
	}

	private TextField getSearchCodeField() {
		if (searchCodeField == null)
		{
			searchCodeField = new TextField(Labels.phoneText[Labels.language],
					"", 64, TextField.PHONENUMBER);
		}
		return searchCodeField;
	}

	public final void resetToBrowse() {
		// Starts both helpers and then shows the main form. returnToBrowse does the same two steps
		// in the opposite order.
		FilterThread.ensureRunning(getAlertHelper());
		CaretWatcher.ensureRunning(getCommandHelper());
		showScreen((Alert) null, (Displayable) getMainForm());
	}

	public final void returnToBrowse() {
		showScreen((Alert) null, (Displayable) getMainForm());
		FilterThread.ensureRunning(getAlertHelper());
		CaretWatcher.ensureRunning(getCommandHelper());
	}

	public final void showSyncMode() {
		// When no records can be loaded, the recipients field is reset to "@" instead. The same
		// five commands as in edit mode are removed.
		mode = 3;
		if (ensureRecords()) {
			refreshList(mode);
		} else {
			getDataField().setString("@");
		}
		getMainForm().removeCommand(getWriteCommand());
		getMainForm().removeCommand(getEditCommand());
		getMainForm().removeCommand(getNewCommand());
		getMainForm().removeCommand(getDeleteCommand());
		getMainForm().removeCommand(getDetailsCommand());
		CaretWatcher.ensureRunning(getCommandHelper());
		FilterThread.ensureRunning(getAlertHelper());
		showScreen((Alert) null, (Displayable) getMainForm());
	}

	public final void showExportMode() {
		// Export mode removes the same five commands, which back case 4 re-adds.
		mode = 4;
		if (ensureRecords()) {
			refreshList(mode);
		}
		getMainForm().removeCommand(getWriteCommand());
		getMainForm().removeCommand(getEditCommand());
		getMainForm().removeCommand(getNewCommand());
		getMainForm().removeCommand(getDeleteCommand());
		getMainForm().removeCommand(getDetailsCommand());
		CaretWatcher.ensureRunning(getCommandHelper());
		FilterThread.ensureRunning(getAlertHelper());
		showScreen((Alert) null, (Displayable) getMainForm());
	}

	/**
	 * Returns warningAlert, the reusable message alert. deleteAlert is the separate delete
	 * confirmation that commandAction checks by identity.
	 */
	private Alert getWarningAlert() {
		// FOREVER keeps the message up until the user dismisses it.
		if (warningAlert == null) {
			warningAlert = new Alert("", "", null, AlertType.WARNING);
			warningAlert.setTimeout(Alert.FOREVER);
		}
		return warningAlert;
	}

	public final void showInfoAlert() {
		// Reloads the records, which clears all selections, then shows the notice for 1500 ms over
		// the main form. Only the FilterThread helper is restarted.
		if (loadRecords()) {
			refreshList(mode);
		}
		if (infoAlert == null) {
			infoAlert = new Alert(Labels.noticeTitle[Labels.language],
					Labels.noticeText[Labels.language],
					null, AlertType.INFO);
			infoAlert.setTimeout(1500);
		}
		showScreen((Alert) infoAlert, (Displayable) getMainForm());
		FilterThread.ensureRunning(getAlertHelper());
	}

	protected final void showMessage(String message) {
		((Okeyko) midlet).getErrorAlert().setString(message);
		showScreen((Alert) ((Okeyko) midlet).getErrorAlert(),
				(Displayable) getMainForm());
		FilterThread.ensureRunning(getAlertHelper());
		CaretWatcher.ensureRunning(getCommandHelper());
	}

	/**
	 * Synchronized, since it replaces the shared records array. Each call builds fresh unselected
	 * copies, so every selection flag is lost.
	 */
	protected final synchronized boolean loadRecords() {
		int count = 0;
		Record[] recordsArray;
		if ((recordsArray = ((Okeyko) midlet)
				.getSettingsStore().loadContacts()) != null) {
			count = recordsArray.length;
			records = new SelectableRecord[count];
			for (int i = 0; i < count; i++) {
				records[i] = new SelectableRecord(recordsArray[i], false);
			}
		} else {
			// A null result from the store leaves records as it was and reports false.
			return false;
		}
		// Zero stored records leaves an empty array and reports false. For example, three stored
		// records give an array of three and true.
		return getRecordCount() <= 0 ? false : true;
	}

	protected final int getRecordCount() {
		// Returns -1 when records is null and cannot be loaded, including when the store holds
		// zero records. Callers' count loops then run zero times.
		int count = -1;
		if (records == null) {
			if (loadRecords())
				count = records.length;
		} else {
			count = records.length;
		}
		return count;
	}

	/**
	 * Unlike loadRecords, keeps an existing array and its selection flags, and loads only when
	 * records is null. It returns true for an empty store result.
	 */
	private boolean ensureRecords() {
		if (records == null) {
			Record[] allRecords;
			if ((allRecords = ((Okeyko) midlet)
					.getSettingsStore().loadContacts()) != null) {
				int count = allRecords.length;
				records = new SelectableRecord[count];
				for (int i = 0; i < count; i++) {
					records[i] = new SelectableRecord(allRecords[i], false);
				}
			} else {
				return false;
			}
			return true;
		}
		return true;
	}

	private void clearSelection() {
		int size = getChoiceGroup().size();
		// Deletes from index 0 until the group is empty.
		while (size > 0) {
			getChoiceGroup().delete(0);
			size--;
		}
		// With the group now empty, a zero-length array is large enough for getSelectedFlags.
		getChoiceGroup().getSelectedFlags(new boolean[0]);
	}

	/**
	 * Rebuilds the choice group from records: one entry per record name, with its selected flag. A
	 * mode outside 0 to 4 leaves the group empty, and so does a record count of 0 or -1.
	 */
	private void refreshList(int mode) {
		clearSelection();
		int count;
		boolean[] flags;
		switch (mode) {
		case 0:
		case 1:
		case 2:
		case 3:
			if ((count = getRecordCount()) > 0) {
				flags = new boolean[count];
				for (int i = 0; i < count; i++) {
					getChoiceGroup().append(records[i].getName(), null);
					flags[i] = records[i].selected;
				}
				getChoiceGroup().setSelectedFlags(flags);
				return;
			}
			break;
		case 4:
			if ((count = getRecordCount()) > 0) {
				flags = new boolean[count];
				for (int i = 0; i < count; i++) {
					getChoiceGroup().append(records[i].getName(), null);
					flags[i] = records[i].selected;
				}
				getChoiceGroup().setSelectedFlags(flags);
			}
			break;
		}
	}

	protected final String getSelectedNames() {
		// The data field itself is lowercased and given a trailing ';', even when the method then
		// returns "".
		getDataField().setString(getDataField().getString().toLowerCase()
				+ (char) ';');
		String field = getDataField().getString();
		String noSpaces = TextUtil.replaceIgnoreCase(field, " ",
				(String) "");
		// Removes spaces, then every "@;" pair, which drops entries that are only "@". For
		// example, a field holding "@" becomes "@;" and then "", so the method returns "".
		field = TextUtil.replaceIgnoreCase(noSpaces, "@;", "");
		if (field.equals("") || field.equals((String) ";@")
				|| field.equals((String) "@") || field.equals((String) "@;")) {
			return "";
		} else {
			String normalizedList = TextUtil.normalizeList(field);
			String norm = TextUtil.dedupeList(normalizedList);
			if (norm == null) {
				return "";
			}
			// The field keeps the deduplicated list minus its first character, while the caller
			// gets the full list.
			getDataField().setString(norm.substring(1));
			return norm;
		}
	}

	protected final String joinSelected() {
		// Appends each selected name followed by ';'. For example, "@ann" and "@bob" give
		// "@ann;@bob;", and no selection gives "".
		String result = "";
		int recordCount = 0;
		recordCount = getRecordCount();
		for (int i = 0; i < recordCount; i++) {
			SelectableRecord rec = records[i];
			if (rec.selected) {
				result = result + records[i].getName() + (char) ';';
			}
		}
		return result;
	}

	protected final void showEditCommands() {
		// Adds the five list commands. Commands already on the form stay unchanged.
		getMainForm().addCommand(getWriteCommand());
		getMainForm().addCommand(getEditCommand());
		getMainForm().addCommand(getNewCommand());
		getMainForm().addCommand(getDeleteCommand());
		getMainForm().addCommand(getDetailsCommand());
	}

	protected final void showListCommands() {
		// Adds the same five commands as showEditCommands. The back handler uses it for modes 3
		// and 4.
		getMainForm().addCommand(getWriteCommand());
		getMainForm().addCommand(getEditCommand());
		getMainForm().addCommand(getNewCommand());
		getMainForm().addCommand(getDeleteCommand());
		getMainForm().addCommand(getDetailsCommand());
	}

	private FilterThread getAlertHelper() {
		// One helper instance per menu, created on first use and passed to ensureRunning and
		// requestStop.
		if (alertHelper == null)
			alertHelper = new FilterThread(this);
		return alertHelper;
	}

	private CaretWatcher getCommandHelper() {
		if (commandHelper == null)
			commandHelper = new CaretWatcher(this);
		return commandHelper;
	}

	/**
	 * equals is case-sensitive. Both callers lowercase the entered code before calling.
	 */
	private boolean containsCode(String name) {
		boolean contains = false;
		int count = getRecordCount();
		for (int i = 0; i < count; i++) {
			if (records[i].getName().equals(name)) {
				contains = true;
			}
		}
		return contains;
	}

	protected final void resetFields() {
		// Clears the selections and recipients and also empties the message field.
		resetAll();
		getMessageField().setString((String) "");
	}

	protected final void resetAll() {
		// Clears the selected flags and resets the recipients to "@". The choice group is not
		// rebuilt here.
		clearFlags();
		getDataField().setString((String) "@");
	}

	private void clearFlags() {
		// Does nothing when the record count is 0 or -1.
		int count = getRecordCount();
		for (int i = 0; i < count; i++) {
			SelectableRecord record = records[i];
			record.selected = false;
		}
	}

	/**
	 * Static accessors give other classes of the package that hold a RecordMenu access to its
	 * code, MIDlet and list clearing.
	 */
	static String getCode(RecordMenu menu) {
		return menu.code;
	}

	static String setCode(RecordMenu menu, String code) {
		return menu.code = code;
	}

	static MIDlet getMidlet(RecordMenu menu) {
		return menu.midlet;
	}

	static void clearSelectionOf(RecordMenu menu) {
		menu.clearSelection();
	}
}
