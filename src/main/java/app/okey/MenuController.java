/*
 * Builds the application's main menu, message input box, credentials form, settings form and
 * confirmation alerts on first use, and handles every command raised on them. Commands are created
 * once and shared between screens, so commandAction first branches on the screen that raised the
 * command and then on the command itself. The field state records which show method opened the
 * input box (0 to 3). That value decides which input commands are hidden and which screen a cancel
 * or save returns to. The work itself is passed to components reached through the Okeyko midlet,
 * and network requests go through its progress form's start2 using query strings built here.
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
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public final class MenuController implements CommandListener {
  private MIDlet midlet;
  /**
   * Set to 0 by showNewInput, 1 by showEditInput, 2 by showInputWithSend and 3 by showInputForNew;
   * each leaving path in commandAction switches on it to re-add the commands that entry removed.
   */
  protected int state;
  /**
   * Holds the value saveDraftMessage returned on the last save from the input box.
   */
  protected int lastRequestId;
  
  // Menu
  private List menuList;
  private TextBox inputBox;
  private Alert confirmAlert;
  private Alert statusAlert;
  private Form credentialsForm;
  private TextField usernameField;
  private TextField passwordField;
  private Alert exitAlert;
  private Alert noticeAlert;
  private Alert quitAlert;
  private Form settingsForm;
  private TextField nameField;
  
  private Command cancelCommand;
  private Command okCommand;
  private Command yesCommand;
  private Command sendCommand;
  private Command saveCommand;
  private Command logoutCommand;
  private Command connectCommand;
  private Command closeCommand;  
  private Command confirmCommand; 
  private Command quitCommand;
  private Command submitCommand;
  private Command refreshCommand;
  private Command reloadCommand;
  private Command settingsCommand;
  
  /**
   * Menu row chosen last, reselected by showMenu; row 6 (update) does not change it, so focus
   * stays on the previous row.
   */
  private int selectedIndex = 0;
  /**
   * Created on the first choice of menu row 7 and reused afterwards.
   */
  private MenuController2 settingsScreen;
 
  public MenuController(MIDlet midlet) {
    this.midlet = midlet;
  }

  /**
   * With an alert, setCurrent(alert, next) shows the alert and then moves to the given screen once
   * the alert is dismissed or times out.
   */
  private void show(Alert alert, Displayable displayable) {
    Display display = Display.getDisplay(midlet);
    if (alert == null) {
      display.setCurrent(displayable);
    } else {
      display.setCurrent(alert, displayable);
    }
  }

  /** The update request of menu row 6, the update command and the automatic update. */
  final String getOkeysParams() {
    // Read from the settings store on every call, so a changed limit applies to the next request.
    int limitValue = ((Okeyko) midlet).getSettingsStore().getConfigValue("LimitOkys");
    // Drops the first character of userId and URL-encodes both values; with a limit of 50 the
    // result is "&q=1&u=<id>&p=<token>&lo=50", while 20 or -300 end it after the token.
    String getOkeysParams = ("&q=1&u=" + TextUtil.urlEncode(Okeyko.userId.substring(1)) + "&p" + '=' + TextUtil.urlEncode(Okeyko.userToken));
    // the limit is only sent when it differs from the default and the unset marker
    if (limitValue != 20 & limitValue != -300) {
      getOkeysParams += "&lo=" + limitValue;
    }
    return getOkeysParams;
  }

  public final void showMenu() {
    getMenuList().setTitle(Okeyko.userId);
    show(null, getMenuList());
    // Row 1's label may have been altered elsewhere, so coming back to it puts back the plain
    // receive label and keeps its image.
    if (selectedIndex == 1) {
      getMenuList().set(1, Labels.receiveLabel[Labels.language], getMenuList().getImage(1));
    }
    getMenuList().setSelectedIndex(selectedIndex, true);
  }

  public final void commandAction(Command command, Displayable displayable) {

    // Alerts and forms share command objects, so the screen is checked first; closeCommand comes
    // from getBackCommand and yesCommand from getOkCommand.
    if (displayable == quitAlert) {
      if (command == closeCommand) {
        show(null, getMenuList());          
        return;
      }
      if (command == yesCommand) {
        ((Okeyko) midlet).getSettingsStore().deleteAllData();
        show(null, getMenuList()); 
        return;
      }
    }else if (displayable == exitAlert) {
      if (command == closeCommand) {
        show(null, getMenuList());          
        return;
      }
      if (command == yesCommand) {
        ((Okeyko) midlet).Entra_PP();
        return;
      }
    } else if (displayable == confirmAlert) {
      // Discard path: each case re-adds the commands its entry method removed, so the shared input
      // box has all four commands again before the next entry.
      if (command == closeCommand) {
        switch(state){          
          case 0: 
            show(null, getMenuList());
            getInputBox().addCommand(getSaveCommand());
            getInputBox().addCommand(getConfirmCommand());           
            break;
          case 1:
            getInputBox().addCommand(getRetryCommand());
            ((Okeyko) midlet).getMailScreen().restoreScreen();    
            break;
          case 2:
            getInputBox().addCommand(getRetryCommand());
            getInputBox().addCommand(getConfirmCommand());
            ((Okeyko) midlet).getRecordMenu().resetToBrowse();
            break;
          case 3:
            getInputBox().addCommand(getSaveCommand());
            getInputBox().addCommand(getConfirmCommand());
            ((Okeyko) midlet).getMailScreen().returnToDetail();
            break;
        }
        // Clears the text, label and message fields so the next compose starts empty.
        getInputBox().setString("");
        ((Okeyko) midlet).getRecordMenu().getDataField().setString("");
        ((Okeyko) midlet).getRecordMenu().getMessageField().setString("");
        return;
      }
      if (command == yesCommand) {
        // The selected names carry a leading separator, so substring(1) drops it before the joined
        // selection is appended.
        String prefix = ((Okeyko) midlet).getRecordMenu().getSelectedNames();
        String id;
        if (prefix.equals("")) {
          id = ((Okeyko) midlet).getRecordMenu().joinSelected();
        } else {
          id = prefix.substring(1) + ((Okeyko) midlet).getRecordMenu().joinSelected();
        }
        // An empty recipient string becomes null so the draft is saved without recipients.
        if (id.equals("")) {
          id = null;
        }
        // Newlines become spaces and trailing spaces are trimmed before the text is stored.
        normalizeInput();

        if (id != null) {
          ((Okeyko) midlet).getSettingsStore().saveDraftMessage(getInputBox().getString(),
              id,
              false);
        } else {
          ((Okeyko) midlet).getSettingsStore().saveDraftMessage(getInputBox().getString(),
              null,
              false);
        }

        // After saving, the same per-state restore and field clearing runs as on discard.
        switch(state){          
          case 0:
            show(null, getMenuList());
            getInputBox().addCommand(getSaveCommand());
            getInputBox().addCommand(getConfirmCommand());
            break;
          case 1:
            getInputBox().addCommand(getRetryCommand());
            ((Okeyko) midlet).getMailScreen().restoreScreen();    
            break;
          case 2:
            getInputBox().addCommand(getRetryCommand());
            getInputBox().addCommand(getConfirmCommand());
            ((Okeyko) midlet).getRecordMenu().resetToBrowse();
            break;
          case 3:
            getInputBox().addCommand(getSaveCommand());
            getInputBox().addCommand(getConfirmCommand());
            ((Okeyko) midlet).getMailScreen().returnToDetail();
            break;
        }
        getInputBox().setString("");
        ((Okeyko) midlet).getRecordMenu().getDataField().setString("");
        ((Okeyko) midlet).getRecordMenu().getMessageField().setString("");
        return;
      }
      // okCommand returns to the input box with its text unchanged.
      if (command == okCommand) {
        show(null, getInputBox());
        return;
      }
    } else if (displayable == settingsForm) {
      if (command == saveCommand) {
        // Only a non-empty name is sent; the status alert stays up for 2000 ms and then shows the
        // menu.
        if (getNameField().size() > 0) {
          ((Okeyko) midlet).getOptionsHandler().sendAsync(TextUtil.trimTrailingSpaces(getNameField().getString()),
                                                     Labels.dataKindLabel[Labels.language]);
          show(getStatusAlert(), getMenuList());
          getNameField().setString("");
        }
      } else if (command == cancelCommand) {
        show(null, getMenuList());
        getNameField().setString("");
      }
    } else if (displayable == inputBox) {
      if(command == confirmCommand){
        // Normalizing first means text made only of newlines and spaces counts as empty and is
        // ignored.
        normalizeInput();
        if (getInputBox().size() > 0) {
         
          getInputBox().addCommand(getRetryCommand());
          ((Okeyko) midlet).getRecordMenu().showExportMode();
        }
        return;
      }else if(command == saveCommand){
        normalizeInput();
        if (getInputBox().size() > 0) {
          // Joins the selected records with the mail screen's selected name, then normalizes and
          // dedupes the list with a leading ";"; substring(1) drops the first character of the
          // result for the draft record.
          String userSuffix = ((Okeyko) midlet).getRecordMenu().joinSelected();
          String text = userSuffix + ((Okeyko) midlet).getMailScreen().selectedName;
          String data = TextUtil.normalizeList(";" + text);
          data = TextUtil.dedupeList(data);
          text = data.substring(1);
          // Keeps the draft's id so later code can refer to this save.
          lastRequestId = ((Okeyko) midlet).getSettingsStore().
              saveDraftMessage(((Okeyko) midlet).getSessionHandler().getInputBox().getString(), text, false);
          // A null result means no request is sent, and the method returns after the draft is
          // saved.
          text = ((Okeyko) midlet).getOptionsHandler().buildDataParams(data);
          if (text != null) {
            // The query type depends on whether the data parameters contain a "&d1=" entry:
            // "&q=-2" if so, "&q=-1" otherwise.
            String queryType = (text.indexOf("&d1=") != -1) ? "&q=-2" : "&q=-1";
            String url = ((Okeyko) midlet).getOptionsHandler().getSendUrl();
            String message = ((Okeyko) midlet).getOptionsHandler().buildMessageParam(getInputBox().getString());
            String params = queryType +
                "&p=" + TextUtil.urlEncode(Okeyko.userToken) +
                "&u" + "=" + TextUtil.urlEncode(Okeyko.userId.substring(1));
            // State 2 passes action 7 and the other states pass 9, as the last argument of start2
            // next to the fixed 5.
            int action = (state == 2) ? 7 : 9;
            // Re-adds the commands that showInputWithSend (state 2) or the other entry methods
            // removed, before the progress form takes over the display.
            if(state == 2){
              getInputBox().addCommand(getRetryCommand());
              getInputBox().addCommand(getConfirmCommand());
            }else{
              getInputBox().addCommand(getRetryCommand());
            }
            ((Okeyko) midlet).getProgressForm().start2(params + text + message,
                                                         url,
                                                         "V2",  Labels.progressText[Labels.language],
                                                         (byte) 5, (byte) action);

          }
          return;
        }
      }else if(command == sendCommand){
        normalizeInput();
        if (getInputBox().size() > 0) {
          // In state 3 an empty label field is prefilled with "@", which the cancel check below
          // also counts as empty.
          if(state== 3 && ((Okeyko) midlet).getRecordMenu().getDataField().size() == 0){
            ((Okeyko) midlet).getRecordMenu().getDataField().setString("@");
          }

          // The box gets save and confirm again before the record menu switches to edit mode.
          getInputBox().addCommand(getSaveCommand());
          getInputBox().addCommand(getConfirmCommand());
          ((Okeyko) midlet).getRecordMenu().showEditMode();
        }
        return;
      }else if(command == cancelCommand){

        normalizeInput();
        // Scans only the first getRecordCount() records and stops at the first selected one.
        boolean hasSelected = false;
        int count = ((Okeyko) midlet).getRecordMenu().getRecordCount();
        for (int i = 0; i < count; i++) {
          SelectableRecord item = ((Okeyko) midlet).getRecordMenu().records[i];
          if (item.selected == true) {
            hasSelected = true;
            break;
          }
        }

        // Leaves without asking only when the text is empty, the label is empty or just "@", and
        // no record is selected; any text or selection shows the confirmation alert.
        if (!(getInputBox().size() == 0 &
              (((Okeyko) midlet).getRecordMenu().getDataField().size() == 0 |
               ((Okeyko) midlet).getRecordMenu().getDataField().getString().equals("@")) & //Etiqueta Vacia o con @ por defecto
              hasSelected == false)) {

          // The confirmation alert is built once; it offers yes (save), ok (keep editing) and back
          // (discard).
          if(confirmAlert == null){
            confirmAlert = new Alert(Labels.warnTitle[Labels.language],
                                                 Labels.warnText[Labels.language],
                                                 null, AlertType.CONFIRMATION);
            confirmAlert.addCommand(getOkCommand());
            // okCommand is created inline here with SCREEN type and priority 2, unlike the lazy
            // getters.
            confirmAlert.addCommand(okCommand  == null ? (okCommand = new Command(Labels.okLabel[Labels.language], Command.SCREEN, 2)) : okCommand);
            confirmAlert.addCommand(getBackCommand());
            confirmAlert.setCommandListener(this);
            confirmAlert.setTimeout(Alert.FOREVER);
          }

          show(null, confirmAlert);
          return;
        }
        // Nothing to keep: restore the commands for the current state and clear the fields without
        // asking.
        switch (state) {
          case 0:
            show(null, getMenuList());
            getInputBox().addCommand(getSaveCommand());
            getInputBox().addCommand(getConfirmCommand());
            break;
          case 1:
            getInputBox().addCommand(getRetryCommand());
            ((Okeyko) midlet).getMailScreen().restoreScreen();
            break;
          case 2:
            getInputBox().addCommand(getRetryCommand());
            getInputBox().addCommand(getConfirmCommand());
            ((Okeyko) midlet).getRecordMenu().resetToBrowse();
            break;
          case 3:
            getInputBox().addCommand(getSaveCommand());
            getInputBox().addCommand(getConfirmCommand());
            ((Okeyko) midlet).getMailScreen().returnToDetail();
            break;
        }
        getInputBox().setString("");
        ((Okeyko) midlet).getRecordMenu().getDataField().setString("");
        ((Okeyko) midlet).getRecordMenu().getMessageField().setString("");
        return;
      }
    } else if (displayable == credentialsForm) {
      if (command == saveCommand) {
        // Both fields must be non-empty; the status alert is shown over the menu before the
        // request starts.
        if (getUsernameField().size() > 0 & getPasswordField().size() > 0) {
          show(getStatusAlert(), getMenuList());
          ((Okeyko) midlet).getOptionsHandler().postAsync(
              (TextUtil.urlEncode(TextUtil.trimTrailingSpaces(getUsernameField().getString()))),
              (TextUtil.urlEncode(TextUtil.trimTrailingSpaces(getPasswordField().getString()))),
              (TextUtil.urlEncode(Okeyko.getUserIdStatic().substring(1))),
              (TextUtil.urlEncode(Okeyko.getUserTokenStatic())));

          // Fields are cleared after each send or cancel, so the form opens empty next time.
          getUsernameField().setString("");
          getPasswordField().setString("");
        }
      } else if (command == cancelCommand) {
        show(null, getMenuList());
        getUsernameField().setString("");
        getPasswordField().setString("");
      } else if (command == submitCommand) {
        ((Okeyko) midlet).getConfigHandler().showPage(3);
      }
    } else if (displayable == menuList) {
      if (command == refreshCommand) {
        ((Okeyko) midlet).getConfigLoader().showOnlineMenu();
      } else if (command == quitCommand) {
        // Built once; the commands are added again on each use, and adding a command a screen
        // already has does nothing in LCDUI.
        quitAlert = quitAlert == null ? new Alert(Labels.exitTitle[Labels.language],
                                                     Labels.exitText[Labels.language],
                                                     null, AlertType.CONFIRMATION) : quitAlert;
        quitAlert.addCommand(getOkCommand());
        quitAlert.addCommand(getBackCommand());
        quitAlert.setCommandListener(this);
        quitAlert.setTimeout(Alert.FOREVER);
        show(null, quitAlert);
      }else if(command == logoutCommand){

        // The logout confirmation has an empty title; its yes command goes to the exitAlert branch
        // above.
        exitAlert = exitAlert == null ? new Alert("",
                                                     Labels.logoutText[Labels.language],
                                                     null, AlertType.CONFIRMATION) : exitAlert;
        exitAlert.addCommand(getOkCommand());
        exitAlert.addCommand(getBackCommand());
        exitAlert.setCommandListener(this);
        exitAlert.setTimeout(Alert.FOREVER);
        show(null, exitAlert);
      }else if (command == List.SELECT_COMMAND) {
        // Row indices follow the append order in getMenuList: 0 write, 1 receive, 2 sent, 3
        // failed, 4 contacts, 5 SMS, 6 update, 7 social, 8 services.
        switch (getMenuList().getSelectedIndex()) {
          case 0:
            // A new message starts with empty text and all record selections reset; showNewInput
            // sets state 0.
            getInputBox().setString("");
            showNewInput();
            ((Okeyko) midlet).getRecordMenu().resetAll();

            selectedIndex = 0;
            break;
          case 1:
            ((Okeyko) midlet).getMailScreen().flags = 0;
            ((Okeyko) midlet).getMailScreen().enterMain(0);

            selectedIndex = 1;
            break;
          case 2:
            ((Okeyko) midlet).getMailScreen().flags = 0;
            ((Okeyko) midlet).getMailScreen().enterSecond(0);

            selectedIndex = 2;
            break;
          case 3:
            ((Okeyko) midlet).getMailScreen().flags = 0;
            ((Okeyko) midlet).getMailScreen().enterThird(0);

            selectedIndex = 3;
            break;
          case 4:
            ((Okeyko) midlet).getRecordMenu().showBrowse();

            selectedIndex = 4;
            break;
          case 5:
            show(null, getCredentialsForm());

            selectedIndex = 5;
            break;
          case 6:
            ((Okeyko) midlet).getProgressForm().start2(getOkeysParams(),
                                                         ((Okeyko) midlet).getOptionsHandler().getUpdateUrl(),
                                                         "V2", Labels.progressText[Labels.language],
                                                         (byte) 1,
                                                         (byte) 4);
            break;
          case 7:
            // The second controller is kept so its screens keep their contents between visits.
            settingsScreen = settingsScreen == null ? new MenuController2(midlet) : settingsScreen;
            settingsScreen.showScreen(null, settingsScreen.getAccountList());

            selectedIndex = 7;
            break;
          case 8:
            ((Okeyko) midlet).getAboutHandler().showResultScreen();

            selectedIndex = 8;
            break;
        }
      }else if (command == reloadCommand) {
        ((Okeyko) midlet).getProgressForm().start2(getOkeysParams(),
                                                     ((Okeyko) midlet).getOptionsHandler().getUpdateUrl(),
                                                     "V2", Labels.progressText[Labels.language],
                                                     (byte) 1,
                                                     (byte) 4);
      } else if (command == settingsCommand) {

        // The settings form is built once around the name field and reused.
        if(settingsForm == null){
          settingsForm = new Form("", new Item[]{getNameField()});
          settingsForm.addCommand(getCancelCommand());
          settingsForm.addCommand(getSaveCommand());
          settingsForm.setCommandListener(this);
          settingsForm.append(Labels.settingsText[Labels.language]);
        }

        show(null, settingsForm);
      }else if (command == connectCommand) {

        // prefill the login fields from the stored account, if any
        if (((Okeyko) midlet).getSettingsStore().getCredentialCount() != 0) {
          ((Okeyko) midlet).getUSER().setString(((Okeyko) midlet).getSettingsStore().getUser());
          ((Okeyko) midlet).getPASS().setString(((Okeyko) midlet).getSettingsStore().getPassword());

          // Autologin "1" ticks the second flag of the midlet's choice group too; the first flag
          // is set either way and the third never.
          if (((Okeyko) midlet).getSettingsStore().getAutoLogin().equals("1")) {
            boolean[] aposSaved = {
                true, true, false};
            ((Okeyko) midlet).getChoiceGroup().setSelectedFlags(aposSaved);
          } else {
            boolean[] aposSaved = {
                true, false, false};
            ((Okeyko) midlet).getChoiceGroup().setSelectedFlags(aposSaved);
          }
        }

        // The midlet's pregunta flag picks between its disconnect screen and its Entra_PI path.
        if (((Okeyko) midlet).pregunta) {
          ((Okeyko) midlet).switchDisplayable(null, ((Okeyko) midlet).getDesconect());
        } else {
          ((Okeyko) midlet).Entra_PI();
        }
      } else if (command == submitCommand) {

        ((Okeyko) midlet).getConfigHandler().showPage(2);
      }
    }
  }

  private Command getCancelCommand() {
    if(cancelCommand == null){
      // BACK type with priority 0; shared by the input box, credentials form and settings form.
      cancelCommand = new Command(Labels.cancelLabel[Labels.language], Command.BACK, 0); 
    }
    return cancelCommand;
  }

  /**
   * Returns the yes command of type OK, used by all three confirmation alerts.
   */
  private Command getOkCommand() {
    if(yesCommand == null){
      yesCommand = new Command(Labels.yesLabel[Labels.language], Command.OK, 0);
    }
    return yesCommand;
  }

  public final List getMenuList() {
    // Built once with nine rows; the row order must match the switch in commandAction.
    if (menuList == null) {
      menuList = new List(" ", List.IMPLICIT);
      menuList.append(Labels.writeLabel[Labels.language], TextUtil.getWriteOkyImage());
      menuList.append(Labels.receiveLabel[Labels.language], TextUtil.getReceiveOkyImage());
      menuList.append(Labels.sendLabel[Labels.language], TextUtil.getSendOkyImage());
      menuList.append(Labels.failLabel[Labels.language], TextUtil.getFailOkyImage());
      menuList.append(Labels.contactLabel[Labels.language], TextUtil.getContactImage());
      menuList.append(Labels.smsLabel[Labels.language], TextUtil.getSmsImage());
      menuList.append(Labels.updateLabel[Labels.language], TextUtil.getUpdateOkysImage());
      menuList.append(Labels.socialLabel[Labels.language], TextUtil.getSocialImage());
      menuList.append(Labels.servicesLabel[Labels.language], TextUtil.getServicesImage());

      menuList.addCommand(connectCommand == null ? (connectCommand = new Command(Labels.connectLabel[Labels.language], Command.STOP, 0)): connectCommand);
      menuList.addCommand(logoutCommand == null ? (logoutCommand = new Command(Labels.logoutLabel[Labels.language], Command.BACK, 0)): logoutCommand);
      menuList.addCommand(getSubmitCommand());            
      menuList.addCommand(quitCommand == null ? (quitCommand = new Command(Labels.quitLabel[Labels.language], Command.ITEM, 0)): quitCommand);
      menuList.addCommand(reloadCommand == null ? (reloadCommand = new Command(Labels.updateLabel[Labels.language], Command.ITEM, 0)): reloadCommand);
      menuList.addCommand(refreshCommand == null ? (refreshCommand = new Command(Labels.refreshLabel[Labels.language], Command.ITEM, 0)): refreshCommand);
      menuList.addCommand(settingsCommand == null ? (settingsCommand = new Command(Labels.settingsLabel[Labels.language], Command.ITEM, 0)): settingsCommand);

      menuList.setCommandListener(this);
      // One flag per row, nine entries, matching the rows appended above.
      boolean aposList[] = {false, false, false, false, false, false, false, false, false};
      menuList.setSelectedFlags(aposList);
    }
    return menuList;
  }

 
  public final TextBox getInputBox() {
    if (inputBox == null) {
      // Plain text box, constraint 0 (ANY), at most 500 characters; it starts with all four
      // commands, and the show methods remove some of them.
      inputBox = new TextBox(Labels.inputTitle[Labels.language], "", 500, 0);
      inputBox.addCommand(getCancelCommand());
      inputBox.addCommand(getRetryCommand());
      inputBox.addCommand(getSaveCommand());
      inputBox.addCommand(getConfirmCommand());
      inputBox.setCommandListener(this);
    }
    return inputBox;
  }

  public final void showNewInput() {
    // New message: save and confirm are hidden, so only cancel and retry can be used.
    state = 0;
    getInputBox().removeCommand(getSaveCommand());
    getInputBox().removeCommand(getConfirmCommand());           
    show(null, getInputBox());
  }

  public final void showEditInput() {
    // Edit entry: only the retry command is hidden.
    state = 1;
    getInputBox().removeCommand(getRetryCommand());
    show(null, getInputBox());
  }

  private Command getSaveCommand() {
    if(saveCommand == null){
      saveCommand = new Command(Labels.saveLabel[Labels.language], Command.OK, 1);
    }
    return saveCommand;
  }

  private Command getRetryCommand() {
    // The field is sendCommand but its label is the retry text; commandAction matches it as
    // sendCommand.
    if (sendCommand == null) {
      sendCommand = new Command(Labels.retryLabel[Labels.language], Command.OK, 1);
    }
    return sendCommand;
  }

  private Command getBackCommand() {
    if (closeCommand == null) {
      closeCommand = new Command(Labels.backLabel[Labels.language], Command.BACK, 1);
    }
    return closeCommand;
  }

  private Form getCredentialsForm() {
    if(credentialsForm == null){
      // The SMS form reuses the SMS menu label as its title; its submit command opens config page
      // 3.
      credentialsForm = new Form(Labels.smsLabel[Labels.language],
                                 new Item[]{getUsernameField(), getPasswordField()});
      credentialsForm.addCommand(getSaveCommand());
      credentialsForm.addCommand(getCancelCommand());
      credentialsForm.addCommand(getSubmitCommand());
      credentialsForm.setCommandListener(this);
    }
    return credentialsForm;
  }

  private TextField getUsernameField() {
    if (usernameField == null) {
      // Phone-number input limited to 32 characters; the password field below allows any text up
      // to 60.
      usernameField = new TextField(Labels.usernameLabel[Labels.language], "", 32, TextField.PHONENUMBER);
    }
    return usernameField;
  }

  private TextField getPasswordField() {
    if (passwordField == null) {
      passwordField = new TextField(Labels.passwordLabel[Labels.language], "", 60, TextField.ANY);
    }
    return passwordField;
  }

  private Alert getStatusAlert() {
    if(statusAlert == null){
      statusAlert = new Alert("", Labels.statusText[Labels.language], null, AlertType.INFO);
      // Shown for 2000 ms before the next screen appears.
      statusAlert.setTimeout(2000);
    }
    return statusAlert;
  }

  public final void showInputWithSend() {
    // State 2 hides retry and confirm, leaving cancel and save.
    state = 2;
    getInputBox().removeCommand(getRetryCommand());
    getInputBox().removeCommand(getConfirmCommand());           
    show(null, getInputBox());
  }

  /**
   * Shows the box again and removes the commands that state 1 or 2 hides; states 0 and 3 remove
   * nothing here.
   */
  public final void restoreInput() {
    show(null, getInputBox());    
    if(state == 1){
      getInputBox().removeCommand(getRetryCommand());
    }else if(state == 2){
      getInputBox().removeCommand(getRetryCommand());
      getInputBox().removeCommand(getConfirmCommand());           
    }
  }

  private Command getConfirmCommand() {
    if (confirmCommand == null) {
      confirmCommand = new Command(Labels.confirmLabel[Labels.language], Command.OK, 1);
    }
    return confirmCommand;
  }

  public final void showInputAfterAdd() {
    // Removes only retry and does not change state.
    getInputBox().removeCommand(getRetryCommand());
    show(null, getInputBox());
  }

  private Command getSubmitCommand() {
    if (submitCommand == null) {
      submitCommand  = new Command(Labels.submitLabel[Labels.language], Command.SCREEN, 0);
    }
    return submitCommand;
  }

  public final void showNotice() {
    // Built once and shown for 1500 ms over the menu.
    noticeAlert = noticeAlert == null ? new Alert(Labels.noticeTitle[Labels.language],
                                                           Labels.noticeText[Labels.language],
                                                           null, AlertType.INFO) : noticeAlert;
    noticeAlert.setTimeout(1500);
    show(noticeAlert, getMenuList());
  }

  public final void showInputForNew() {
    // Same hidden commands as showNewInput, but state 3 makes cancel return to the mail detail and
    // send prefill the "@" label.
    getInputBox().removeCommand(getSaveCommand());
    getInputBox().removeCommand(getConfirmCommand());           
    show(null, getInputBox());
    state = 3;
  }

  public final void showMainAltTitle() {
    // Same as showHomeTitle, but the title comes from getUserIdStatic instead of the userId field.
    getMenuList().setTitle(Okeyko.getUserIdStatic());
    show(null, getMenuList());
  }

  public final void showHomeTitle() {
    getMenuList().setTitle(Okeyko.userId);
    show(null, getMenuList());
  }

  private TextField getNameField() {
    if (nameField == null) {
      // Settings name field; it uses the username label and the same phone-number limit of 32.
      nameField = new TextField(Labels.usernameLabel[Labels.language], "", 32, TextField.PHONENUMBER);
    }
    return nameField;
  }

  public final void showCredentials() {
    show(null, getCredentialsForm());
  }
 


  protected final void showMessage(String message) {
    ((Okeyko) midlet).getErrorAlert().setString(message);
    // The midlet's error alert is shown with the given text, then the input box, which hides retry
    // and confirm.
    show(((Okeyko) midlet).getErrorAlert(), getInputBox());
    getInputBox().removeCommand(getRetryCommand());
    getInputBox().removeCommand(getConfirmCommand());
  }

  private void normalizeInput() {
    // Replaces newlines before trimming, so "hello\nworld  " becomes "hello world" and "\n "
    // becomes empty.
    getInputBox().setString(TextUtil.replaceIgnoreCase(getInputBox().getString(), "\n", " "));
    getInputBox().setString(TextUtil.trimTrailingSpaces(getInputBox().getString()));

  }
}
