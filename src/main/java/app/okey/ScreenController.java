/*
 * Drives the message screens: a main list of three categories, one list per category, a detail
 * form for one message and two yes/no alerts. Every screen registers this object as its listener,
 * and commandAction routes each event by comparing the displayable and command with the cached
 * instances. Opening a category reloads contact records and that category's messages into the
 * shared accounts array, whose positions match the list items. mode records the category last
 * opened, and the alerts use it together with persist to decide which stored messages to delete or
 * clear.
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
import javax.microedition.midlet.MIDlet;

public final class ScreenController
  implements CommandListener
{
  private List mainList;
  private List categoryOneList;
  private List categoryTwoList;
  private List categoryThreeList;
  private MIDlet midlet;
  /**
   * 0 after the main list's info command, 1 to 3 once a category list is opened; back, commit and
   * finish act on the list it names.
   */
  private int mode;
  /**
   * Index into accounts; loadCategory leaves it at the last loaded item.
   */
  private int selectedIndex;
  /**
   * Messages of the category last loaded, in list order; null when the store returns none or after
   * the main list's back command.
   */
  private Message[] accounts;
  private Form detailForm;
  private StringItem detailText;
  private Alert confirmAlert;
  private Alert infoAlert;
  private Command backCommand;
  private Command loadCommand;
  private Command confirmCommand;
  private Command infoCommand;
  private Command yesCommand;
  private Command noCommand;
  /**
   * Longer labels are cut to nine characters plus "...", which makes them exactly this long.
   */
  private int maxLabelLength = 12;
  /**
   * Set by either alert's yes or no just before commitSelection or finishSelection reads it.
   */
  private boolean persist;
  
  public ScreenController(MIDlet midlet)
  {
    this.midlet = midlet;
  }
  
  private void showScreen(Alert alert, Displayable displayable)
  {
    Display.getDisplay(midlet).setCurrent(displayable);
  }
  
  
  public final void showMainList()
  {
    showScreen(null, getMainList());
  }
  
  /**
   * Matching by identity works because each screen and command is built once by its getter and
   * reused. A command not handled for the current displayable does nothing.
   */
  public final void commandAction(Command c, Displayable d)
  {
    if(d == infoAlert)
    {
      // Both answers go through finishSelection, which reopens the screen for mode; only yes
      // clears stored messages.
      if(c == noCommand)
      {
		persist = false;
		finishSelection();
		return;
      }
      if(c == yesCommand)
      {
		persist = true;
		finishSelection();
		return;
      }
    } else
    if(d == confirmAlert)
    {
      // Yes deletes the selected message of mode's category; no only reloads that category.
      if(c == noCommand)
      {
		persist = false;
		commitSelection();
		return;
      }
      if(c == yesCommand)
      {
		persist = true;
		commitSelection();
		return;
      }
    } else
    if(d == detailForm)
    {
      if(c == confirmCommand)
      {
		showScreen(null, getConfirmAlert());
		return;
      }
      if(c == loadCommand)
      {
		((Okeyko)midlet).Cargar();
		return;
      }
      if(c == backCommand)
      {
		// Returns to the list that mode names, then blanks the form for the next message.
		switch(mode)
		{
			case 1:
				showScreen(null, getCategoryOneList());
				break;
			case 2:
				showScreen(null, getCategoryTwoList());
				break;
			case 3:
				showScreen(null, getCategoryThreeList());
				break;
		}
		getDetailForm().setTitle("");
		getDetailText().setText("");
		return;
      }
    } else
    if(d == mainList)
    {
      if(c == infoCommand)
      {
		// Mode 0 makes a yes on the info alert clear all three categories.
		mode = 0;
		getInfoAlert().setString(Texts.mainInfo[Texts.language]);
		showScreen(null, getInfoAlert());
		return;
      }
      if(c == List.SELECT_COMMAND)
      {
		// Positions 0 to 2 follow the order of the appends in getMainList.
		switch(getMainList().getSelectedIndex())
		{
			case 0:
				showCategoryOne();
				break;
			case 1:
				showCategoryTwo();
				break;
			case 2:
				showCategoryThree();
				break;
		}
		return;
      }
      if(c == loadCommand)
      {
		((Okeyko)midlet).Cargar();
		return;
      }
      if(c == backCommand)
      {
		accounts = null;
		((Okeyko)midlet).Entra_PI();
		return;
      }
    } else
    if(d == categoryTwoList)
    {
      if(c == confirmCommand)
      {
		showScreen(null, getConfirmAlert());
		return;
      }
      if(c == infoCommand)
      {
		getInfoAlert().setString(Texts.secondListInfo[Texts.language]);
		showScreen(null, getInfoAlert());
		return;
      }
      if(c == List.SELECT_COMMAND)
      {
		// The list position equals the accounts index because loadCategory appends in array order.
		// On -1 (empty list) the form is still shown, but its content is left unchanged.
		selectedIndex = getCategoryTwoList().getSelectedIndex();
		if(selectedIndex != -1)
		{
			// Category two and three titles get a trailing colon; category one's does not.
			getDetailForm().setTitle((new StringBuffer()).append(accounts[selectedIndex].getBody()).append(':').toString());
			getDetailText().setText(accounts[selectedIndex].getSubject());
		}
		showScreen(null, getDetailForm());
		return;
      }
      if(c == loadCommand)
      {
		((Okeyko)midlet).Cargar();
		return;
      }
      if(c == backCommand)
      {
		showScreen(null, getMainList());
		return;
      }
    } else
    if(d == categoryThreeList)
    {
      if(c == confirmCommand)
      {
		showScreen(null, getConfirmAlert());
		return;
      }
      if(c == infoCommand)
      {
		getInfoAlert().setString(Texts.thirdListInfo[Texts.language]);
		showScreen(null, getInfoAlert());
		return;
      }
      if(c == List.SELECT_COMMAND)
      {
		selectedIndex = getCategoryThreeList().getSelectedIndex();
		if(selectedIndex != -1)
		{
			getDetailForm().setTitle((new StringBuffer()).append(accounts[selectedIndex].getBody()).append(':').toString());
			getDetailText().setText(accounts[selectedIndex].getSubject());
		}
		showScreen(null, getDetailForm());
		return;
      }
      if(c == loadCommand)
      {
		((Okeyko)midlet).Cargar();
		return;
      }
      if(c == backCommand)
      {
		showScreen(null, getMainList());
		return;
      }
    } else
    if(d == categoryOneList)
    {
      if(c == confirmCommand)
      {
		showScreen(null, getConfirmAlert());
		return;
      }
      if(c == infoCommand)
      {
		getInfoAlert().setString(Texts.firstListInfo[Texts.language]);
		showScreen(null, getInfoAlert());
		return;
      }
      if(c == List.SELECT_COMMAND)
      {
		selectedIndex = getCategoryOneList().getSelectedIndex();
		if(selectedIndex != -1)
		{
			getDetailForm().setTitle(accounts[selectedIndex].getBody());
			getDetailText().setText(accounts[selectedIndex].getSubject());
		}
		showScreen(null, getDetailForm());
		return;
      }
      if(c == loadCommand)
      {
		((Okeyko)midlet).Cargar();
		return;
      }
      if(c == backCommand)
        showScreen(null, getMainList());
    }
  }
  
  /**
   * Built once, so its labels keep the language that was current when it was first created.
   */
  private List getMainList()
  {
    if(mainList == null)
    {
      mainList = new List("", List.IMPLICIT);
      mainList.append(Texts.firstListTitle[Texts.language], TextUtil.getReceiveOkyImage());
      mainList.append(Texts.secondListTitle[Texts.language],TextUtil.getSendOkyImage());
      mainList.append(Texts.thirdListTitle[Texts.language],TextUtil.getFailOkyImage());
      mainList.addCommand(getBackCommand());
      mainList.addCommand(getLoadCommand());
      mainList.addCommand(getInfoCommand());
      mainList.setCommandListener(this);
      // One false flag per item.
      mainList.setSelectedFlags(new boolean[]{ false, false, false });
    }
    return mainList;
  }
  
  /**
   * Category lists start empty; the showCategory methods refill them each time they open.
   */
  private List getCategoryOneList()
  {
    if(categoryOneList == null)
    {
      categoryOneList = new List(Texts.firstListTitle[Texts.language], List.IMPLICIT);
      categoryOneList.addCommand(getBackCommand());
      categoryOneList.addCommand(getLoadCommand());
      categoryOneList.addCommand(getConfirmCommand());
      categoryOneList.addCommand(getInfoCommand());
      categoryOneList.setCommandListener(this);
    }
    return categoryOneList;
  }
  
  private List getCategoryTwoList()
  {
    if(categoryTwoList == null)
    {
      categoryTwoList = new List(Texts.secondListTitle[Texts.language], List.IMPLICIT);
      categoryTwoList.addCommand(getBackCommand());
      categoryTwoList.addCommand(getLoadCommand());
      categoryTwoList.addCommand(getConfirmCommand());
      categoryTwoList.addCommand(getInfoCommand());
      categoryTwoList.setCommandListener(this);
    }
    return categoryTwoList;
  }
  
  private List getCategoryThreeList()
  {
    if(categoryThreeList == null)
    {
      categoryThreeList = new List(Texts.thirdListTitle[Texts.language], List.IMPLICIT);
      categoryThreeList.addCommand(getBackCommand());
      categoryThreeList.addCommand(getLoadCommand());
      categoryThreeList.addCommand(getConfirmCommand());
      categoryThreeList.addCommand(getInfoCommand());
      categoryThreeList.setCommandListener(this);
    }
    return categoryThreeList;
  }
  
  /**
   * Back, load, confirm and info commands are shared by several screens, so one instance
   * identifies the command whatever screen raised it.
   */
  private Command getBackCommand()
  {
    if(backCommand == null)
      backCommand = new Command(Texts.backLabel[Texts.language], Command.BACK, 0);
    return backCommand;
  }
  
  private Command getLoadCommand()
  {
    if(loadCommand == null)
      loadCommand = new Command(Texts.loadLabel[Texts.language], Command.ITEM, 0);
    return loadCommand;
  }
  
  /**
   * Holds only detailText, whose text becomes the message subject.
   */
  private Form getDetailForm()
  {
    if(detailForm == null)
    {
      detailForm = new Form("", new Item[] {
        getDetailText()
      });
      detailForm.addCommand(getBackCommand());
      detailForm.addCommand(getLoadCommand());
      detailForm.addCommand(getConfirmCommand());
      detailForm.setCommandListener(this);
    }
    return detailForm;
  }
  
  private StringItem getDetailText()
  {
    if(detailText == null)
      detailText = new StringItem("", "");
    return detailText;
  }
  
  private Command getConfirmCommand()
  {
    if(confirmCommand == null)
      confirmCommand = new Command(Texts.confirmLabel[Texts.language], Command.ITEM, 0);
    return confirmCommand;
  }
  
  private Command getInfoCommand()
  {
    if(infoCommand == null)
      infoCommand = new Command(Texts.infoLabel[Texts.language], Command.ITEM, 0);
    return infoCommand;
  }
  
  /**
   * Re-reads the selection from the current list and deletes the message whose getState value keys
   * it in the store. It then reloads and shows that list; mode 0 has no case here.
   */
  private void commitSelection()
  {
    switch(mode)
    {
    	case 1:
			if(persist)
			{
				selectedIndex = getCategoryOneList().getSelectedIndex();
				if(selectedIndex != -1)
					((Okeyko)midlet).getSettingsStore().deleteReceivedMessage(accounts[selectedIndex].getState());
			}
			showCategoryOne();
			break;
		case 2:
			if(persist)
			{
				selectedIndex = getCategoryTwoList().getSelectedIndex();
				if(selectedIndex != -1)
					((Okeyko)midlet).getSettingsStore().deleteSentMessage(accounts[selectedIndex].getState());
			}
			showCategoryTwo();
			break;
		case 3:
			if(persist)
			{
				selectedIndex = getCategoryThreeList().getSelectedIndex();
				if(selectedIndex != -1)
					((Okeyko)midlet).getSettingsStore().deleteDraftMessage(accounts[selectedIndex].getState());
			}
			showCategoryThree();
			break;
    }
  }
  
  /**
   * With persist set, clears all three categories for mode 0, otherwise only mode's category, then
   * redisplays the matching screen.
   */
  private void finishSelection()
  {
    switch(mode)
    {
      case 0:
		if(persist)
		{
			((Okeyko)midlet).getSettingsStore().clearReceivedMessages();
			((Okeyko)midlet).getSettingsStore().clearSentMessages();
			((Okeyko)midlet).getSettingsStore().clearDraftMessages();
		}
		showMainList();
		break;
      case 1:
		// Only the clear call is guarded; showCategoryOne runs either way.
		if(persist)
			((Okeyko)midlet).getSettingsStore().clearReceivedMessages();
			showCategoryOne();
			break;
		case 2:
			if(persist)
				((Okeyko)midlet).getSettingsStore().clearSentMessages();
			showCategoryTwo();
			break;
		case 3:
			if(persist)
				((Okeyko)midlet).getSettingsStore().clearDraftMessages();
			showCategoryThree();
			break;
    }
  }
  
  private Alert getConfirmAlert()
  {
    if(confirmAlert == null)
    {
      // Stays up until yes or no is chosen and reports to this listener.
      confirmAlert = new Alert(Texts.confirmTitle[Texts.language], Texts.confirmText[Texts.language], null, AlertType.CONFIRMATION);
      confirmAlert.addCommand(getYesCommand());
      confirmAlert.addCommand(getNoCommand());
      confirmAlert.setCommandListener(this);
      confirmAlert.setTimeout(Alert.FOREVER);
    }
    return confirmAlert;
  }
  
  private Alert getInfoAlert()
  {
    if(infoAlert == null)
    {
      // Its text is set separately for each screen before each display.
      infoAlert = new Alert(Texts.confirmTitle[Texts.language], "", null, AlertType.CONFIRMATION);
      infoAlert.addCommand(getYesCommand());
      infoAlert.addCommand(getNoCommand());
      infoAlert.setCommandListener(this);
      infoAlert.setTimeout(Alert.FOREVER);
    }
    return infoAlert;
  }
  
  private Command getYesCommand()
  {
    if(yesCommand == null)
      yesCommand = new Command(Texts.yesLabel[Texts.language], Command.OK, 0);
    return yesCommand;
  }
  
  private Command getNoCommand()
  {
    if(noCommand == null)
      noCommand = new Command(Texts.noLabel[Texts.language], Command.CANCEL, 0);
    return noCommand;
  }
  
  private void showCategoryOne()
  {
    // Only category one resets TextUtil.lastText before reloading.
    TextUtil.lastText = "";
    // Deletes from the front until the list is empty, so the reload does not append onto old
    // items.
    for(int i = getCategoryOneList().size(); i > 0; i--)
      getCategoryOneList().delete(0);

    loadCategory(0);
    mode = 1;
    // Selects the index loadCategory left, e.g. 2 for three messages, so the last item is
    // highlighted. It is skipped when the list is empty, so no out-of-range index reaches
    // setSelectedIndex.
    if(getCategoryOneList().size() > 0)
      getCategoryOneList().setSelectedIndex(selectedIndex, true);
    showScreen(null, getCategoryOneList());
  }
  
  private void showCategoryTwo()
  {
    for(int i = getCategoryTwoList().size(); i > 0; i--)
      getCategoryTwoList().delete(0);

    loadCategory(1);
    mode = 2;
    // Categories two and three always reopen at their first item.
    if(getCategoryTwoList().size() > 0)
      getCategoryTwoList().setSelectedIndex(0, true);
    showScreen(null, getCategoryTwoList());
  }
  
  private void showCategoryThree()
  {
    for(int i = getCategoryThreeList().size(); i > 0; i--)
      getCategoryThreeList().delete(0);

    loadCategory(2);
    mode = 3;
    if(getCategoryThreeList().size() > 0)
      getCategoryThreeList().setSelectedIndex(0, true);
    showScreen(null, getCategoryThreeList());
  }
  
  /**
   * Fills the list for category i (0, 1 or 2, loaded by loadReceivedMessages, loadSentMessages and
   * loadDraftMessages in turn) and replaces accounts. Contact records are reloaded first, so
   * findIndex searches current data.
   */
  private void loadCategory(int i)
  {
    // j stays -1 when the store returns null: the loop is skipped and newFlags(0) gives an empty
    // array.
    int j = -1;
    accounts = null;
    ((Okeyko)midlet).getRecordMenu().loadRecords();
    switch(i)
    {
      case 0:
		accounts = ((Okeyko)midlet).getSettingsStore().loadReceivedMessages();
		if(accounts != null)
			j = accounts.length;
		for(int k = 0; k < j; k++)
		{
			// The icon pairs read or unread with whether the body matches a contact name through
			// findIndex.
			if(!accounts[k].isRead())
			{
				selectedIndex = k;
				if(findIndex(accounts[k].getBody()) >= 0)
					getCategoryOneList().append(accounts[k].getBody(), TextUtil.getNewOkyImage());
				else
					getCategoryOneList().append(accounts[k].getBody(), TextUtil.getNewOkyNoCImage());
			} else
			{
				selectedIndex = k;
				if(findIndex(accounts[k].getBody()) >= 0)
					getCategoryOneList().append(accounts[k].getBody(), TextUtil.getOldOkyImage());
				else
					getCategoryOneList().append(accounts[k].getBody(), TextUtil.getOldOkyNoCImage());
			}
			// e.g. a 15-character body becomes its first 9 characters plus "...", 12 in all.
			if(getCategoryOneList().getString(k).length() > maxLabelLength)
				getCategoryOneList().set(k, (new StringBuffer()).append(accounts[k].getBody().substring(0, maxLabelLength - 3)).append("...").toString(), getCategoryOneList().getImage(k));
		}

		// j + 1 flags are enough for every item, since setSelectedFlags needs an array at least as
		// long as the list.
		getCategoryOneList().setSelectedFlags(newFlags(j + 1));
		break;
		
      case 1:
		accounts = ((Okeyko)midlet).getSettingsStore().loadSentMessages();
		if(accounts != null)
			j = accounts.length;
		for(int l = 0; l < j; l++)
		{
			// The last character of a sent body is dropped before the contact lookup, so bodies
			// must be non-empty; the full body is still shown.
			if(findIndex(accounts[l].getBody().substring(0, accounts[l].getBody().length() - 1)) >= 0)
				getCategoryTwoList().append(accounts[l].getBody(), TextUtil.getSentOkyImage());
			else
				getCategoryTwoList().append(accounts[l].getBody(), TextUtil.getSentOkyNoCImage());
			if(getCategoryTwoList().getString(l).length() > maxLabelLength)
				getCategoryTwoList().set(l, (new StringBuffer()).append(accounts[l].getBody().substring(0, maxLabelLength - 3)).append("...").toString(), getCategoryTwoList().getImage(l));
		}

		getCategoryTwoList().setSelectedFlags(newFlags(j + 1));
		break;
		
      case 2:
		accounts = ((Okeyko)midlet).getSettingsStore().loadDraftMessages();
		if(accounts != null)
			j = accounts.length;
		for(int i1 = 0; i1 < j; i1++)
		{
			// Drafts get one fixed icon and no contact lookup.
			getCategoryThreeList().append(accounts[i1].getBody(), TextUtil.getFailOkyImage());
			if(getCategoryThreeList().getString(i1).length() > maxLabelLength)
				getCategoryThreeList().set(i1, (new StringBuffer()).append(accounts[i1].getBody().substring(0, maxLabelLength - 3)).append("...").toString(), getCategoryThreeList().getImage(i1));
		}
		getCategoryThreeList().setSelectedFlags(newFlags(j + 1));
		break;
    }
  }
  
  // Binary search for the name among the loaded contacts; -1 if absent
  private int findIndex(String s)
  {
    // Requires records sorted ascending by getName under String.compareTo. They are loaded if
    // absent, and -1 is returned if loading fails.
    if(((Okeyko)midlet).getRecordMenu().records == null && !((Okeyko)midlet).getRecordMenu().loadRecords())
        return -1;
    int i = -1;
    int j = 0;
    int k = ((Okeyko)midlet).getRecordMenu().getRecordCount();
    if(k > 0)
    {
      // Example with names a, b, c, d and target a: l=2 finds c, which is greater, so k=2. l=1
      // finds b, so k=1. l=0 finds a, and the match returns 0.
      int l = (k + j) / 2;
      String s1 = ((Okeyko)midlet).getRecordMenu().records[l].getName();
      // Stops on a match or when j and k are one apart. i1 starts at the full count, so a single
      // record is compared once without looping.
      for(int i1 = k; i1 != 1 && !s1.equals(s);)
      {
        if(s1.compareTo(s) > 0)
          k = l;
        else
          j = l;
        l = (j + k) / 2;
        s1 = ((Okeyko)midlet).getRecordMenu().records[l].getName();
        i1 = k - j;
      }
      if(s1.equals(s))
        i = l;
    }
    return i;
  }
  
  /**
   * Returns i false flags, or an empty array when i is zero or negative.
   */
  private static boolean[] newFlags(int i)
  {
    if(i > 0)
    {
        boolean[] axis = new boolean[i];
        for(int j = 0; j < i; j++)
            axis[j] = false;
        return axis;
    } else
    {
        return new boolean[0];
    }
  }
}
