/*
 * Shows three message lists (received, sent and draft), a detail form, an editable text box, a
 * contact-entry form and several alerts, all built lazily and all reporting to the single
 * commandAction dispatcher, which branches on the screen that raised the command. Messages come
 * from the parent MIDlet's settings store; populateList fills a list and stores the loaded array
 * in items, so selectedIndex always indexes the array of the list loaded last. screenState (0, 1
 * or 2) records which list is active and decides where back, cancel and notices return;
 * returnTarget records which screen opened the delete confirmation. Icons depend on indexOfName, a
 * binary search over the record menu's records.
 */
package app.okey;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public final class ItemListScreen implements CommandListener
{
	private MIDlet parent;
	private List mainList;
	private List secondList;
	private List thirdList;
	/**
	 * Set by enterMain, enterSecond and enterThird; runMenuAction shows the session menu on back
	 * only when this is 0, while the action list enters each list with 1.
	 */
	private int mode;
	private Alert actionAlert;
	private Form detailForm;
	private List actionList;
	private Alert infoAlert;
	private Alert aboutAlert;
	private TextBox editBox;
	private TextField nameField;
	private Alert warningAlert;
	protected int flags;
	/**
	 * Body of the message last used to start a new outgoing entry; returnToDetail clears it.
	 */
	protected String selectedName="";
	/**
	 * State value of the chosen draft, taken from Message.getState when a draft is opened or
	 * applied.
	 */
	protected int selectedId;
	private Command applyCommand;
	private Form editForm;
	private TextField valueField;
	private TextField codeField;
	private StringItem detailText;
	/**
	 * Message array backing whichever list was populated last, so list index i matches items[i]
	 * only while that list is current.
	 */
	private Message[] items;
	/**
	 * Index into items of the current selection; populateList(0) also sets it to the first unread
	 * message so reloadMainList can select that row.
	 */
	private int selectedIndex;
	private StringItem keyText;
	/**
	 * Which screen a cancelled delete confirmation goes back to: 1 is the detail form, 2 the edit
	 * box, and any other value the list chosen by screenState.
	 */
	private int returnTarget;
	/**
	 * 0 for the received list, 1 for sent, 2 for drafts; commandAction, showMessageForState and
	 * restoreScreen switch on it to pick the screen to return to.
	 */
	private int screenState=0;
	private Command menuCommand;
	private Command deleteCommand;
	private Command viewCommand;
	private Command cancelCommand;
	private Command openCommand;
	private Command okCommand;
	private Command backCommand;
	private Command saveCommand;
    private Command editCommand;
    private Command newCommand;
    private Command refreshCommand;
	/**
	 * Labels longer than this are cut to the first 9 characters plus "...", giving exactly 12
	 * characters.
	 */
	private int maxLabelLength = 12;
    
    public ItemListScreen(MIDlet p)
	{
		parent = p;
	}

	/**
	 * With a null alert the displayable is shown at once; otherwise MIDP shows the alert first and
	 * then d once the alert is dismissed or times out.
	 */
	public final void showScreen(Alert a, Displayable d)
	{
		Display disp = Display.getDisplay(parent);
		if (a == null)
			disp.setCurrent(d);
		else
			disp.setCurrent(a, d);
	}
	public final void reloadMainList()
	{
		// Resets TextUtil's shared lastText before the received list is rebuilt.
		TextUtil.lastText="";
		// Rows are deleted from the last index down, so each delete targets an index that still
		// exists.
		for (int i=getMainList().size(); i>0; i--)
			getMainList().delete(i-1);
		populateList(0);
		screenState=0;
		// setSelectedIndex on an empty List would throw, so the unread or first row is selected
		// only when rows exist.
		if (getMainList().size()>0)
		{
			getMainList().setSelectedIndex(selectedIndex,true);
		}
		showScreen(null, getMainList());
	}
	protected final void enterMain(int m)
	{
		mode=m;
		reloadMainList();
	}
	protected final void enterSecond(int m)
	{
		mode=m;
		reloadSecondList();
    }
	protected final void enterThird(int m)
	{
		mode=m;
		reloadThirdList();
    }
    /**
     * Exactly one branch runs per call, chosen by comparing the source screen's identity with each
     * lazily built field; a screen never built is null and never matches.
     */
    public final void commandAction(Command cmd, Displayable screen)
	{
	
		if (screen==editForm)
		{
			int res;
			// Leaving the contact form returns to the received list and blanks all four inputs so
			// the next opening starts empty.
			if (cmd==cancelCommand)
			{
				showScreen(null, getMainList());
				getKeyItem().setText("");
				getCodeField().setString("");
				getNameField().setString("");
				getValueField().setString("");
			} else
			if (cmd==menuCommand)
			{
				// Counts failed checks on the key: empty, shorter than 5 characters, containing a
				// space, not starting with '@'. For "@ab" only the length test fails, res is 1 and
				// the error alert is shown; for "@abcde" res stays 0.
				res=0;
				res+=(getKeyItem().getText().equals("")?1:0);
				res+=(getKeyItem().getText().length()>=5?0:1);
				res+=(TextUtil.containsSpace(getKeyItem().getText())?1:0);
				res+=(getKeyItem().getText().charAt(0)=='@'?0:1);
				if (res!=0)// hubo error
				{
					getWarningAlert().setString(Labels.msgError[Labels.language]);
					showScreen(null, getWarningAlert());
				} else
				{
					String valorKey=getKeyItem().getText();
					((Okeyko)parent).getRecordMenu().loadRecords();
					if (indexOfName(valorKey)==-1)
					{
						// Code, name and value are trimmed of trailing spaces and the name is
						// lower-cased before the record is saved with both numeric fields set to
						// 0.
						getCodeField().setString(TextUtil.trimTrailingSpaces(getCodeField().getString()));
						getNameField().setString(( TextUtil.trimTrailingSpaces(getNameField().getString())).toLowerCase());
						getValueField().setString(TextUtil.trimTrailingSpaces(getValueField().getString()));
						((Okeyko) parent).getSettingsStore().saveContact(new Record(getKeyItem().getText(),
								getNameField().getString(), getCodeField().getString(),
								getValueField().getString(), 0,0));
						// Rebuilding the list lets the received rows pick up the icon for a known
						// contact now that the key exists as a record.
						reloadMainList();
						getWarningAlert().setString(Labels.msgAdded[Labels.language]);
						showScreen(getWarningAlert(), getMainList());
						getKeyItem().setText("");
						getCodeField().setString("");
						getNameField().setString("");
						getValueField().setString("");
					} else
					{
						// A key already present as a record is not saved again; the form stays
						// filled behind the warning.
						getWarningAlert().setString(Labels.msgExists[Labels.language]);
						showScreen(null,getWarningAlert());
					}

				}
			}
			
		} else if (screen==editBox)
		{
			if (cmd==openCommand)
			{
				// Marks the edit box as the screen a cancelled delete returns to.
				returnTarget=2;
				showScreen(null, getConfirmAlert());
			} else
			if (cmd==applyCommand)
			{
				// Newlines are stripped first, then trailing spaces, so the text box holds one
				// trimmed line.
				getEditBox().setString(TextUtil.replaceIgnoreCase(getEditBox().getString(),"\n",""));
				getEditBox().setString(TextUtil.trimTrailingSpaces(getEditBox().getString()));
				// A draft body of "-" clears the record menu's data field instead of matching
				// names.
				if (items[selectedIndex].getBody().equals("-"))
				{
					((Okeyko)parent).getRecordMenu().getDataField().setString("");
				} else
				{
					// The body is loaded into TextUtil's item list; each record whose name
					// TextUtil.removeItem reports as removed is marked selected, what joinItems
					// then returns fills the data field, and the item list is cleared.
					TextUtil.loadList(items[selectedIndex].getBody());
					int cant=((Okeyko)parent).getRecordMenu().getRecordCount();
					SelectableRecord rec;
					for (int i=0; i<cant; i++)
					{
						if (TextUtil.removeItem(((Okeyko)parent).getRecordMenu().records[i].getName()))
						{
							rec=((Okeyko)parent).getRecordMenu().records[i];
							rec.selected=true;
						}
					}
					((Okeyko)parent).getRecordMenu().getDataField().setString(TextUtil.joinItems());
					TextUtil.clearItems();
				}
				// Keeps the draft's state value before the record menu switches to its sync view.
				selectedId=items[selectedIndex].getState();
				((Okeyko)parent).getRecordMenu().showSyncMode();
			} else
			if (cmd==backCommand)
			{
				// Returns to the list recorded in screenState and reselects the row that was
				// opened.
				switch (screenState)
				{
					case 0:getMainList().setSelectedIndex(selectedIndex,true);
							showScreen(null, getMainList());
							break;
					case 1:getSecondList().setSelectedIndex(selectedIndex,true);
							// The sent-item detail view removed the save command, so it is put
							// back when leaving.
							getDetailForm().addCommand(getSaveCommand());
							showScreen(null, getSecondList());
							getSecondList().setSelectedIndex(selectedIndex,true);
							break;
					case 2:getThirdList().setSelectedIndex(selectedIndex,true);
							showScreen(null, getThirdList());
							// Leaving a draft blanks the edit box and resets the record menu's
							// selection state.
							getEditBox().setString("");
							getEditBox().setTitle("");
							((Okeyko)parent).getRecordMenu().resetAll();
							break;
				}
			}
		} else
		if (screen==aboutAlert)
		{
			// aboutAlert asks whether to clear the whole active list; cancel just goes back to
			// that list.
			if (cmd==cancelCommand)
			{
				switch (screenState)
				{
					case 0:showScreen(null, getMainList());
							break;
					case 1:showScreen(null, getSecondList());
							break;
					case 2:showScreen(null, getThirdList());
							break;
				}
			} else
			if (cmd==okCommand)
			{
				switch (screenState)
				{
					// OK removes every message of the active category from the store and rebuilds
					// that list.
					case 0:((Okeyko) parent).getSettingsStore().clearReceivedMessages();
							reloadMainList();
							break;
					case 1:((Okeyko) parent).getSettingsStore().clearSentMessages();
							reloadSecondList();
							break;
					case 2:((Okeyko) parent).getSettingsStore().clearDraftMessages();
							reloadThirdList();
							break;
				}
			}
		} else
		if (screen==actionAlert)
		{
			if (cmd==cancelCommand)
			{
				// Cancel goes back to the screen that raised the confirmation, falling back to the
				// active list.
				if (returnTarget==1)
				{
					showScreen(null, getDetailForm());
				} else if (returnTarget==2)
				{
					showScreen(null, getEditBox());
				} else
				{
					switch (screenState)
					{
						case 0:showScreen(null, getMainList());
								break;
						case 1:showScreen(null, getSecondList());
								break;
						case 2:showScreen(null, getThirdList());
								break;
					}
				}
			} else
			if (cmd==okCommand)
			{
				// OK deletes the message at the list's current row, looked up by its state value
				// in items, then rebuilds that list.
				switch (screenState)
				{
					case 0:selectedIndex=getMainList().getSelectedIndex();
							((Okeyko) parent).getSettingsStore().deleteReceivedMessage(items[selectedIndex].getState());
							reloadMainList();
							if (returnTarget==1)
								return;
							break;
					case 1:selectedIndex=getSecondList().getSelectedIndex();
							((Okeyko) parent).getSettingsStore().deleteSentMessage(items[selectedIndex].getState());
							reloadSecondList();
							// For a deletion confirmed from a sent item's detail form, the save
							// command removed there is restored.
							if (returnTarget==1)
							{
								getDetailForm().addCommand(getSaveCommand());
								return;
							}
							break;
					case 2:selectedIndex=getThirdList().getSelectedIndex();
							((Okeyko) parent).getSettingsStore().deleteDraftMessage(items[selectedIndex].getState());
							reloadThirdList();
							break;
				}
			}
		} else
		if (screen==secondList)
		{
			if (cmd==newCommand)
			{
				// The shared clear-all confirmation gets the sent-list text, so its OK clears sent
				// messages while screenState is 1.
				getAboutAlert().setString(Labels.msgNewSecond[Labels.language]);
				showScreen(null, getAboutAlert());
			} else
			if (cmd==openCommand)
			{
				if (getSecondList().size()>0)
				{
					// Confirmation is only offered when the list has rows; 0 means cancel returns
					// to the list.
					returnTarget=0;
					showScreen(null, getConfirmAlert());
				}
			} else
			if (cmd==List.SELECT_COMMAND)
			{
				selectedIndex = getSecondList().getSelectedIndex();
				if (selectedIndex!=-1)
				{
					// SELECT titles the detail form with the body plus ':' while view titles it
					// with the body alone; both open the save-less detail view.
					getDetailForm().setTitle(items[selectedIndex].getBody()+':');
					getDetailTextItem().setText(items[selectedIndex].getSubject());
					openDetailEdit();
				}
			} else
			if (cmd==editCommand)
			{
				selectedIndex = getSecondList().getSelectedIndex();
				if (selectedIndex!=-1)
				{
					((Okeyko) parent).getSessionHandler().getInputBox().setString(items[selectedIndex].getSubject());
					((Okeyko) parent).getSessionHandler().showEditInput();
				}
			} else
			if (cmd==viewCommand)
			{
				if (getSecondList().size()>0)
				{
					String selected;
					if ((selected = getSecondList().getString(getSecondList().getSelectedIndex()))!= null)
					{
						selectedIndex = getSecondList().getSelectedIndex();

						getDetailForm().setTitle(items[selectedIndex].getBody());
						getDetailTextItem().setText(items[selectedIndex].getSubject());
						openDetailEdit();
					}
				}
			} else
			if (cmd==backCommand)
			{
				runMenuAction();
			}
		} else
		if (screen==thirdList)
		{
			if (cmd==newCommand)
			{
				getAboutAlert().setString(Labels.msgNewThird[Labels.language]);
				showScreen(null, getAboutAlert());
			} else
			if (cmd==openCommand)
			{
				if (getThirdList().size()>0)
				{
					returnTarget=0;
					showScreen(null, getConfirmAlert());
				}
			} else
			if (cmd==deleteCommand)
			{
        
			} else
			if (cmd==List.SELECT_COMMAND)
			{
				selectedIndex = getThirdList().getSelectedIndex();
				if (selectedIndex!=-1)
				{
					// A draft opens in the edit box, where text can be changed and applied, rather
					// than in the read-only detail form.
					getEditBox().setTitle(items[selectedIndex].getBody()+':');
					getEditBox().setString(items[selectedIndex].getSubject());
					selectedId=items[selectedIndex].getState();
					showDetailText();
				}
			} else
			if (cmd==editCommand)
			{
				selectedIndex = getThirdList().getSelectedIndex();
				if (selectedIndex!=-1)
				{
					((Okeyko) parent).getSessionHandler().getInputBox().setString(items[selectedIndex].getSubject());
					((Okeyko) parent).getSessionHandler().showEditInput();
				}
			} else
			if (cmd==viewCommand)
			{
				if (getThirdList().size()>0)
				{
					String selected;
					if ((selected = getThirdList().getString(getThirdList().getSelectedIndex()))!= null)
					{
						selectedIndex = getThirdList().getSelectedIndex();
						getEditBox().setTitle(items[selectedIndex].getBody());
						getEditBox().setString(items[selectedIndex].getSubject());
						showDetailText();
					}
				}
			} else
			if (cmd==backCommand)
			{
				runMenuAction();
			}
		} else
		if (screen==detailForm)
		{
			if (cmd==openCommand)
			{
				// Marks the detail form as the screen a cancelled delete returns to.
				returnTarget=1;
				showScreen(null, getConfirmAlert());
			} else
			if (cmd==editCommand)
			{
				// Edit first re-adds the save command so the detail form has it again on return.
				getDetailForm().addCommand(getSaveCommand());
				((Okeyko) parent).getSessionHandler().getInputBox().setString(items[selectedIndex].getSubject());
				((Okeyko) parent).getSessionHandler().showEditInput();
			} else
			if (cmd==saveCommand)
			{
				// Save only acts while the parent reports a connection and the lists were not
				// entered from the action list; & evaluates both sides.
				if (((Okeyko) parent).isConnectingNow()&(mode!=1))
				{
					int num;
					SelectableRecord rec;
					selectedName=items[selectedIndex].getBody();
					// A body that matches a record marks that record selected; otherwise the body
					// is written into the data field as free text.
					if ((num=indexOfName(selectedName))!=-1)
					{
						rec=((Okeyko) parent).getRecordMenu().records[num];
						rec.selected=true;

					} else
					((Okeyko) parent).getRecordMenu().getDataField().setString(selectedName);
					((Okeyko) parent).getSessionHandler().showInputForNew();
				}
            
        	} else
			if (cmd==backCommand)
			{
				switch (screenState)
				{
					case 0:getMainList().setSelectedIndex(selectedIndex,true);
							showScreen(null, getMainList());
							break;
					case 1:getSecondList().setSelectedIndex(selectedIndex,true);
							getDetailForm().addCommand(getSaveCommand());
							showScreen(null, getSecondList());
							getSecondList().setSelectedIndex(selectedIndex,true);
							break;
					case 2:getThirdList().setSelectedIndex(selectedIndex,true);
							showScreen(null, getThirdList());
							getEditBox().setString("");
							getEditBox().setTitle("");
							((Okeyko)parent).getRecordMenu().resetAll();
							break;
				}
			}
		} else
		if (screen==actionList)
		{
			if (cmd==List.SELECT_COMMAND)
			{
				String selected;
				if ((selected = getActionList().getString(getActionList().getSelectedIndex()))!= null)
				{
					// The chosen row is identified by comparing its text with the localized labels
					// used to build the action list, each entering its list with mode 1.
					if (selected.equals(Labels.labelFirst[Labels.language]))
						enterMain(1);
					else if (selected.equals(Labels.labelSecond[Labels.language]))
						enterSecond(1);
					else if (selected.equals(Labels.labelThird[Labels.language]))
						enterThird(1);
				}
            
			} else
			if (cmd==backCommand)
				((Okeyko) parent).getSessionHandler().showMenu();
		} else
		if (screen==mainList)
		{
			// This command copies the selected message body into the read-only key item and opens
			// the contact-entry form, building the form and its OK command on first use.
			if (cmd==refreshCommand)
			{
				if (getMainList().size()>0)
				{
					String selected;
					if ((selected = getMainList().getString(getMainList().getSelectedIndex()))!= null)
					{
						selectedIndex = getMainList().getSelectedIndex();
						getKeyItem().setText(items[selectedIndex].getBody());
						if (editForm==null)
						{
							editForm = new Form("",  new Item[]{getKeyItem(), getCodeField(), getNameField(), getValueField()});
							editForm.addCommand( getCancelCommand());
							if (menuCommand == null)
								menuCommand = new Command(Labels.cmdOk[Labels.language], Command.OK, 0);
							editForm.addCommand(menuCommand);
							editForm.setCommandListener(this);
						}
						showScreen(null, editForm);
					}
				}
			} else
			if (cmd==newCommand)
			{
				getAboutAlert().setString(Labels.msgNewMain[Labels.language]);
				showScreen(null, getAboutAlert());
			} else
			if (cmd==openCommand)
			{
				if (getMainList().size()>0)
				{
					returnTarget=0;
					showScreen(null, getConfirmAlert());
				}
			} else
			if (cmd==List.SELECT_COMMAND)
			{
				selectedIndex = getMainList().getSelectedIndex();
				if (selectedIndex!=-1)
				{
					getDetailForm().setTitle(items[selectedIndex].getBody());
					getDetailTextItem().setText(items[selectedIndex].getSubject());
					// Unlike the sent and draft views, openDetail also marks the message read and
					// updates its icon.
					openDetail();
				}
			} else
			if (cmd==editCommand)
			{
				selectedIndex = getMainList().getSelectedIndex();
				if (selectedIndex!=-1)
				{
					((Okeyko) parent).getSessionHandler().getInputBox().setString(items[selectedIndex].getSubject());
					((Okeyko) parent).getSessionHandler().showEditInput();
				}
			} else
			if (cmd==saveCommand)
			{
				// Both conditions use non-short-circuit &; a new entry starts only with rows
				// present and a connection in progress.
				if ((getMainList().size()>0)&((Okeyko) parent).isConnectingNow())
				{
					int num;
					SelectableRecord rec;
					selectedIndex=getMainList().getSelectedIndex();
					selectedName=items[selectedIndex].getBody();
					if ((num=indexOfName(selectedName))!=-1)
					{
						rec=((Okeyko) parent).getRecordMenu().records[num];
						rec.selected=true;
					} else
						((Okeyko) parent).getRecordMenu().getDataField().setString(selectedName);
					((Okeyko) parent).getSessionHandler().showInputForNew();
				} else if (getMainList().size()>0)
					{
						
					} 
			} else
			if (cmd==viewCommand)
			{
				if (getMainList().size()>0)
				{
					String selected;
					if ((selected = getMainList().getString(getMainList().getSelectedIndex()))!= null)
					{
						selectedIndex = getMainList().getSelectedIndex();

						getDetailForm().setTitle(items[selectedIndex].getBody());
						getDetailTextItem().setText(items[selectedIndex].getSubject());
						openDetail();
					}
				}
			} else
			if (cmd==backCommand)
			{
				runMenuAction();
			}
          
		}
	}
	/**
	 * Built on first use with every command the received list handles; the empty flag array is
	 * accepted because the list starts empty.
	 */
	private List getMainList()
	{
		if (mainList == null)
		{
			mainList = new List(Labels.labelFirst[Labels.language], List.IMPLICIT);
			mainList.addCommand(getBackCommand());
			mainList.addCommand(getSaveCommand());
			mainList.addCommand(getEditCommand());
			mainList.addCommand(getOpenCommand());
			mainList.addCommand(getViewCommand());
			mainList.addCommand(getNewCommand());
			if (refreshCommand == null)
				refreshCommand = new Command(Labels.cmdRefresh[Labels.language], Command.ITEM, 0);
			mainList.addCommand(refreshCommand);
			mainList.setCommandListener(this);
			mainList.setSelectedFlags(new boolean[]{});
		}

		return mainList;
	}
	private Command getBackCommand()
	{
		if (backCommand == null)
			backCommand = new Command(Labels.cmdBack[Labels.language], Command.BACK, 0);
		return backCommand;
	}

	private List getSecondList()
	{
		if (secondList == null)
		{
			secondList = new List(Labels.labelSecond[Labels.language], List.IMPLICIT);
			secondList.addCommand(getBackCommand());
			secondList.addCommand(getEditCommand());
			secondList.addCommand(getOpenCommand());
			secondList.addCommand(getViewCommand());
			secondList.addCommand(getNewCommand());
			secondList.setCommandListener(this);
		}

		return secondList;
	}
	/**
	 * Only the draft list carries a delete command, created here rather than through a getter.
	 */
	private List getThirdList()
	{
		if (thirdList == null)
		{
			thirdList = new List(Labels.labelThird[Labels.language], List.IMPLICIT);
			thirdList.addCommand(getBackCommand());
            thirdList.addCommand(getEditCommand());
            thirdList.addCommand(getOpenCommand());
            thirdList.addCommand(getViewCommand());
			if (deleteCommand == null)
				deleteCommand = new Command(Labels.cmdDelete[Labels.language], Command.ITEM, 0);
			thirdList.addCommand(deleteCommand);
			thirdList.addCommand(getNewCommand());
			thirdList.setCommandListener(this);
		}

		return thirdList;
	}
	/**
	 * Unlike the received list, the sent list always selects its first row after rebuilding.
	 */
	private void reloadSecondList()
	{
		for (int i=getSecondList().size(); i>0; i--)
			getSecondList().delete(i-1);
		populateList(1);
		screenState=1;
		if (getSecondList().size()>0)
		{
			getSecondList().setSelectedIndex(0,true);
		}
		showScreen(null, getSecondList());
	}
	private void reloadThirdList()
	{
		clearThirdList();
		screenState=2;
		if (getThirdList().size()>0)
		{
			getThirdList().setSelectedIndex(0,true);
		}
		showScreen(null, getThirdList());
	}
	/**
	 * Rebuilds the draft list without changing screenState or showing it, so showNotice can put an
	 * alert in front.
	 */
	private void clearThirdList()
	{
		for (int i=getThirdList().size(); i>0; i--)
			getThirdList().delete(i-1);
		populateList(2);
	}
	
	public final Form getDetailForm()
	{
		if (detailForm == null)
		{
			detailForm = new Form(Labels.titleEdit[Labels.language], new Item[]{getDetailTextItem()});
			detailForm.addCommand(getBackCommand());
			detailForm.addCommand(getSaveCommand());
			detailForm.addCommand(getEditCommand());
			detailForm.addCommand(getOpenCommand());
			detailForm.setCommandListener(this);
		}
		return detailForm;
	}
	/**
	 * Sets screenState to 0, stores the read flag for the message and mirrors it in memory, then
	 * swaps the row icon to its read variant, picking the contact or no-contact icon by whether
	 * the body matches a record.
	 */
	private void openDetail()
	{
		screenState=0;
		showScreen(null, getDetailForm());
		((Okeyko) parent).getSettingsStore().markAsRead(items[selectedIndex].getState());
		items[selectedIndex].setRead(true);
		int nombre=indexOfName(items[selectedIndex].getBody());
		if (nombre>=0)
			getMainList().set(selectedIndex, getMainList().getString(selectedIndex), TextUtil.getOldOkyImage());
		else
			getMainList().set(selectedIndex, getMainList().getString(selectedIndex), TextUtil.getOldOkyNoCImage());

	}
	/**
	 * Sent items cannot start a new entry, so save is removed here and restored by back or edit.
	 */
	private void openDetailEdit()
	{
		screenState=1;
		getDetailForm().removeCommand(getSaveCommand());
		showScreen(null, getDetailForm());
	}
	public final void showDetailText()
	{
		screenState=2;
		showScreen(null, getEditBox());
	}
	public final void returnToDetail()
	{
		showScreen(null, getDetailForm());
		selectedName="";
	}
	/**
	 * OK for both confirmation alerts; its action depends on which alert raised it.
	 */
	private Command getOkCommand()
	{
		if (okCommand == null)
			okCommand = new Command(Labels.cmdConfirm[Labels.language], Command.OK, 0);
		return okCommand;
	}
	private Command getSaveCommand()
	{
		if (saveCommand == null)
			saveCommand = new Command(Labels.cmdSave[Labels.language], Command.ITEM, 0);
		return saveCommand;
	}
	private Command getEditCommand()
	{
        if (editCommand == null)
			editCommand = new Command(Labels.cmdEdit[Labels.language], Command.ITEM, 0);
		return editCommand;
	}
	private Command getOpenCommand()
	{
        if (openCommand == null)
			openCommand = new Command(Labels.cmdOpen[Labels.language], Command.ITEM, 0);
		return openCommand;
	}
	/** The third list's deleteCommand is created separately. */
	private Command getViewCommand()
	{
        if (viewCommand == null)
			viewCommand = new Command(Labels.cmdView[Labels.language], Command.ITEM, 0);
		return viewCommand;
	}
	/**
	 * Mode 0 returns to the session menu; mode 1 does nothing, so back leaves the current list on
	 * screen.
	 */
	private void runMenuAction()
	{
		switch (mode)
		{
			case 0:((Okeyko) parent).getSessionHandler().showMenu();
					break;
			case 1:
					break;
		}
	}
	/**
	 * Confirmation for deleting one message; with Alert.FOREVER it stays up until OK or cancel
	 * reaches commandAction.
	 */
	private Alert getConfirmAlert()
	{
		if (actionAlert == null)
		{
			actionAlert = new Alert(Labels.titleConfirm[Labels.language],
									Labels.msgConfirm[Labels.language], null, AlertType.CONFIRMATION);
			actionAlert.addCommand(getOkCommand());
			actionAlert.addCommand(getCancelCommand());
			actionAlert.setCommandListener(this);
			actionAlert.setTimeout(Alert.FOREVER);
		}

		return actionAlert;
	}
	private Command getCancelCommand()
	{
		if (cancelCommand == null)
			cancelCommand = new Command(Labels.cmdCancel[Labels.language], Command.CANCEL, 0);
		return cancelCommand;
	}
	private StringItem getDetailTextItem()
	{
		if (detailText == null)
			detailText = new StringItem("","");

		return detailText;
	}
	public final TextBox getEditBox()
	{
		if (editBox == null)
		{
			// Holds up to 500 characters with no input constraints.
			editBox = new TextBox(Labels.titleEdit[Labels.language], "", 500, 0);
			editBox.addCommand( getBackCommand());
			if (applyCommand == null)
				applyCommand = new Command(Labels.cmdApply[Labels.language], Command.ITEM, 0);
            editBox.addCommand(applyCommand);
            editBox.addCommand( getOpenCommand());
			editBox.setCommandListener(this);
		}

		return editBox;
	}
	/**
	 * Rebuilds the drafts list and shows it behind the 1.5-second saved notice.
	 */
	public final void showNotice()
	{
		clearThirdList();
		screenState=2;
		if (getThirdList().size()>0)
		{
			getThirdList().setSelectedIndex(0,true);
		}
		showScreen(getInfoAlert(), getThirdList());
	}
	private Alert getInfoAlert()
	{
		if (infoAlert == null)
		{
			infoAlert = new Alert(Labels.titleSaved[Labels.language],
									Labels.msgSaved[Labels.language], null, AlertType.INFO);
			// Timed in milliseconds, so the notice closes itself after 1.5 seconds.
			infoAlert.setTimeout(1500);
		}

		return infoAlert;
	}
	/**
	 * Shows the saved notice over whichever list is active; any other screenState shows the
	 * parent's error alert over the session menu instead.
	 */
	public final void showMessageForState()
	{
		switch (screenState)
		{
			case 0:showScreen(getInfoAlert(),getMainList());
					break;
			case 1:showScreen(getInfoAlert(),getSecondList());
					break;
			case 2:showScreen(getInfoAlert(),getThirdList());
					break;
			default:System.out.println("Error en mensajes Entrar_Recividos_ConnExitosa()");
					((Okeyko) parent).getErrorAlert().setString(Labels.msgError[Labels.language]);
					showScreen(((Okeyko) parent).getErrorAlert(), ((Okeyko) parent).getSessionHandler().getMenuList());
		}
	}
	/**
	 * Confirmation for clearing a whole list; callers replace its text with the message for the
	 * active list.
	 */
	private Alert getAboutAlert()
	{
		if (aboutAlert == null)
		{
			aboutAlert = new Alert(Labels.titleConfirm[Labels.language],
									Labels.msgConfirmReset[Labels.language], null, AlertType.CONFIRMATION);
			aboutAlert.addCommand(getOkCommand());
			aboutAlert.addCommand(getCancelCommand());
			aboutAlert.setCommandListener(this);
			aboutAlert.setTimeout(Alert.FOREVER);
		}

		return aboutAlert;
	}
	private Command getNewCommand()
	{
        if (newCommand == null)
			newCommand = new Command(Labels.cmdNew[Labels.language], Command.ITEM, 0);
		return newCommand;
	}
	private TextField getCodeField()
	{
		if (codeField==null)
		{
			codeField=new TextField(Labels.labelCode[Labels.language], "", 64, 0);
		}
		return codeField;
	}
	private TextField getNameField()
	{
		if (nameField==null)
		{
			// The EMAILADDR constraint sets the input mode for the contact name.
			nameField=new TextField(Labels.labelName[Labels.language], "", 64, TextField.EMAILADDR);
		}
		return nameField;
	}
	private TextField getValueField()
	{
		if (valueField==null)
		{
			// The PHONENUMBER constraint limits this field to phone-number characters.
			valueField=new TextField(Labels.labelValue[Labels.language], "", 64, TextField.PHONENUMBER);
		}
		return valueField;
	}
	/**
	 * A StringItem, so the key cannot be typed; it is filled from the selected received message
	 * body.
	 */
	private StringItem getKeyItem()
	{
		if (keyText==null)
		{
			keyText=new StringItem(Labels.labelKey[Labels.language],"");
		}
		return keyText;
	}
	private Alert getWarningAlert()
	{
		if (warningAlert == null)
		{
			warningAlert = new Alert("","",null, AlertType.WARNING);
			warningAlert.setTimeout(Alert.FOREVER);
		}

		return warningAlert;
	}
	private List getActionList()
	{
		if (actionList == null)
		{
			actionList = new List(Labels.titleActions[Labels.language], List.IMPLICIT);
			// Row texts double as identifiers in commandAction, which matches them against these
			// same labels.
			actionList.append(Labels.labelFirst[Labels.language],((Okeyko) parent).getOptionsHandler().getReceiveOkyImage());
			actionList.append(Labels.labelSecond[Labels.language],((Okeyko) parent).getOptionsHandler().getSendOkyImage());
			actionList.append(Labels.labelThird[Labels.language],((Okeyko) parent).getOptionsHandler().getFailOkyImage());
			actionList.addCommand(getBackCommand());
			actionList.setCommandListener(this);
			actionList.setSelectedFlags(new boolean[]{false,false,false});
		}

		return actionList;
	}
	/**
	 * Shows the active list again; returning to the sent list also removes save from the detail
	 * form.
	 */
	protected final void restoreScreen()
	{
		switch (screenState)
		{
			case 0:showScreen(null, getMainList());
					break;
			case 1:showScreen(null, getSecondList());
					getDetailForm().removeCommand(getSaveCommand());
					break;
			case 2:showScreen(null, getThirdList());
					break;
		}
	}
	protected final void showError(String s)
	{
		((Okeyko) parent).getErrorAlert().setString(s);
		showScreen(((Okeyko) parent).getErrorAlert(), getDetailForm());
	}
	/**
	 * items is cleared and the records reloaded first so the icon lookups see current contacts; a
	 * null array gives size -1, the loop is skipped and createSelection(0) yields an empty flag
	 * array.
	 */
	private void populateList(int flag)
	{
        items=null;
        ((Okeyko) parent).getRecordMenu().loadRecords();
		int size=-1;
		switch (flag)
		{
			case 0: int unreadFound=0;
					items = ((Okeyko) parent).getSettingsStore().loadReceivedMessages();
					if (items==null)
						size=-1;
					else size=items.length;
					// Rows are appended in array order onto a list the caller emptied, so list row
					// i matches items[i] and the truncation check can read row i.
					for (int i=0; i<size; i++)
					{
						if (!items[i].isRead()) // sin leer
						{
							// Only the first unread message sets selectedIndex: for read, unread,
							// unread it becomes 1.
							if (unreadFound==0)
							{
								selectedIndex=i;
								unreadFound=1;
							}
							if ( indexOfName(items[i].getBody())>=0)
								getMainList().append(items[i].getBody(), TextUtil.getNewOkyImage());
							else getMainList().append(items[i].getBody(), TextUtil.getNewOkyNoCImage());
						} else
						{
							if ( indexOfName(items[i].getBody())>=0)
								getMainList().append(items[i].getBody(), TextUtil.getOldOkyImage());
							else getMainList().append(items[i].getBody(), TextUtil.getOldOkyNoCImage());
						}
						// A 15-character body such as "abcdefghijklmno" becomes "abcdefghi..."
						// while keeping its icon.
						if (getMainList().getString(i).length()>maxLabelLength)
							getMainList().set(i,items[i].getBody().substring(0,maxLabelLength-3)+"...",
											getMainList().getImage(i));
					
						
					}
					if (unreadFound==0)
						selectedIndex=0;
					getMainList().setSelectedFlags(createSelection(size+1));

					break;
			case 1:
					items = ((Okeyko) parent).getSettingsStore().loadSentMessages();
					if (items==null)
						size=-1;
					else size=items.length;
					for (int i=0; i<size; i++)
					{
						// The contact lookup drops the last character of a sent body, so a body of
						// "@abcde1" is searched as "@abcde".
						if ( indexOfName(items[i].getBody().substring(0,items[i].getBody().length()-1))>=0)
							getSecondList().append(items[i].getBody(), TextUtil.getSentOkyImage());
						else getSecondList().append(items[i].getBody(), TextUtil.getSentOkyNoCImage());
						if (getSecondList().getString(i).length()>maxLabelLength)
							getSecondList().set(i,items[i].getBody().substring(0,maxLabelLength-3)+"...",
											getSecondList().getImage(i));
					}
					getSecondList().setSelectedFlags(createSelection(size+1));
					break;
			case 2:
					items = ((Okeyko) parent).getSettingsStore().loadDraftMessages();
					if (items==null)
						size=-1;
					else size=items.length;
					for (int i=0; i<size; i++)
					{
						getThirdList().append(items[i].getBody(), TextUtil.getFailOkyImage());
						if (getThirdList().getString(i).length()>maxLabelLength)
							getThirdList().set(i,items[i].getBody().substring(0,maxLabelLength-3)+"...",
											getThirdList().getImage(i));
					}
					getThirdList().setSelectedFlags(createSelection(size+1));
					break;
		}

	}
	/**
	 * Appends tmp from index ini onward to the received list with unread icons, assuming the list
	 * already holds tmp's first ini entries so row i matches tmp[i]; a null tmp appends nothing
	 * and leaves items unchanged.
	 */
	protected final void appendItems(Message[] tmp, int ini)
	{
		int size=-1;
		if (tmp==null)
			size=-1;
		else
		{
			items=tmp;
			size=items.length;
		}
		for (int i=ini; i<size; i++)
		{
			 if ( indexOfName(tmp[i].getBody())>=0)
				getMainList().append(tmp[i].getBody(), TextUtil.getNewOkyImage());
			else getMainList().append(tmp[i].getBody(), TextUtil.getNewOkyNoCImage());
			if (getMainList().getString(i).length()>maxLabelLength)
				getMainList().set(i,tmp[i].getBody().substring(0,maxLabelLength-3)+"...",
								getMainList().getImage(i));
		}
		getMainList().setSelectedFlags(createSelection(size+1));
	}
	// binary search over the loaded records by key
	private int indexOfName(String key)
	{
		// Records are loaded on first use; if loading fails no name can match, so -1 is returned.
		if (((Okeyko) parent).getRecordMenu().records == null)
		{
			if (!((Okeyko) parent).getRecordMenu().loadRecords()) // si no se pudo cargar
				return -1;
		}
		// Searches the half-open range [s1, s2) of records, which must be sorted ascending by
		// String.compareTo, stopping when the midpoint matches or the range narrows to one.
		int num=-1,s1=0,s2,med,cant;
		if ((cant=((Okeyko) parent).getRecordMenu().getRecordCount())>0)
		{
			s2=cant;
			med=(s1+s2)/2;
			String curr=((Okeyko) parent).getRecordMenu().records[med].getName();
			int vuelta=s2;
			// With names a, b, c, d and key "d": med 2 ("c") is lower, so s1 becomes 2 and med 3
			// matches. Key "e" ends with s1 3, range width 1, no match, so -1.
			while (vuelta!=1 && !curr.equals(key))
			{
				if (curr.compareTo(key)>0) //menor que
					s2=med;
				else // mayor que
					s1=med;
				med=(s1+s2)/2;
				curr=((Okeyko) parent).getRecordMenu().records[med].getName();
				vuelta=s2-s1;
			}
			if (curr.equals(key))
				num=med;
		}
		return num;
	}
	/**
	 * Returns cant false flags, or an empty array when cant is zero or negative.
	 */
	private static boolean[] createSelection(int cant)
	{
		if (cant>0)
		{
			boolean[] res=new boolean[cant];
			for (int i=0; i<cant; i++)
				res[i]=false;
			return res;
		}
		return new boolean[]{};
	}
	/**
	 * Returns the array of the list populated last, not a copy.
	 */
	protected final Message[] getItems()
	{
		return items;
	}
}
