/*
 * Runs a three-entry settings menu and its sub-screens for the reconnect interval, the okys limit
 * and the language. One commandAction handles every screen: it picks a branch by the displayable
 * first, then by the command. Screens, alerts and commands are built once, on first use, and then
 * reused, so their labels stay in whatever language was current when they were built. Choices are
 * saved through the Okeyko midlet's settings store, and the interval paths also set static fields
 * on TextUtil. Open the menu through showOnlineMenu or showOfflineMenu, which record where the
 * back command leads.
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
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * Menu controller for the reconnect interval, okys limit and language screens.
 * Each screen is built lazily on first use.
 */
public final class SettingsController implements CommandListener {

    /**
     * Must be an Okeyko instance, because most handlers cast it to reach the settings store,
     * Entra_PI and the session handler; any other MIDlet would throw ClassCastException there.
     */
    private MIDlet midlet;

    /**
     * Every screen, alert and command below starts null and is created by its getter on first use,
     * except limitForm, which commandAction builds inline.
     */
    private List mainList;
    private Form reconnectForm;
    private TextField reconnectField;
    private Form limitForm;
    private TextField limitField;
    private List intervalList;
    private List languageList;
    private Alert confirmAlert;
    private Alert warningAlert;
    /**
     * The same back, OK and reset Command objects are added to several screens, so a command alone
     * does not tell which screen fired it; that is why commandAction tests the displayable before
     * the command.
     */
    private Command backCommand;
    private Command okCommand;
    private Command resetCommand;

    /** Language selected in the language list, applied on confirm. */
    private int selectedLanguage;
    /** 0 = back returns to Entra_PI(), 1 = back returns to the session handler. */
    private int menuMode;

    public SettingsController(MIDlet midlet) {
        this.midlet = midlet;
    }

    /**
     * With an alert, the alert is shown first and next follows when it is dismissed; without one,
     * next is shown directly.
     */
    private void showScreen(Alert alert, Displayable next) {
        Display display = Display.getDisplay(midlet);
        if (alert != null) {
            display.setCurrent(alert, next);
        } else {
            display.setCurrent(next);
        }
    }

    /** Shows the settings menu; back returns to the session handler. */
    public final void showOnlineMenu() {
        // Set before the menu is shown, so a later back command from the main list goes to the
        // session handler.
        menuMode = 1;
        showScreen(null, getMainMenu());
    }

    /** Shows the settings menu; back returns to Entra_PI(). */
    public final void showOfflineMenu() {
        menuMode = 0;
        showScreen(null, getMainMenu());
    }

    public final void commandAction(Command command, Displayable displayable) {
        // Handles the language confirmation alert. Its commands arrive here only because the
        // alert's listener was set to this object.
        if (displayable == confirmAlert) {
            // Language change confirmation.
            if (command == backCommand) {
                // No: back to the language list.
                showScreen(null, getLanguageList());
            } else if (command == okCommand) {
                // Yes: apply and persist the chosen language.
                Labels.language = selectedLanguage;
                ((Okeyko) midlet).getSettingsStore().setLanguage(selectedLanguage);
                // Only labels created after this point use the new language, because screens that
                // already exist keep the text they were built with.
                showScreen(null, getMainMenu());
            }
            return;
        }

        if (displayable == mainList) {
            if (command == List.SELECT_COMMAND) {
                // The switch cases 0 to 2 follow the append order in getMainMenu: reconnect,
                // limit, language.
                switch (getMainMenu().getSelectedIndex()) {
                    case 0: // Reconects
                        // Highlights the entry that matches the saved setting before the list is
                        // shown, e.g. a saved interval of 15 highlights index 2.
                        getIntervalList().setSelectedIndex(getIntervalIndex(), true);
                        showScreen(null, getIntervalList());
                        break;

                    case 1: { // Limite okys (defaults back to 20)
                        int persistedLimit =
                            ((Okeyko) midlet).getSettingsStore().getConfigValue("LimitOkys");
                        // Any saved value other than -300 is shown as typed, e.g. 35 shows "35";
                        // -300 falls back to "20".
                        if (persistedLimit != -300) {
                            getLimitField().setString("" + persistedLimit);
                        } else {
                            getLimitField().setString("20");
                        }
                        // The form is built here on first use and must stay the same instance,
                        // because the limitForm branch below matches it by identity.
                        if (limitForm == null) {
                            limitForm = new Form(
                                "Limite de Okys", new Item[] { getLimitField() });
                            limitForm.addCommand(getBackCommand());
                            limitForm.addCommand(getOkCommand());
                            limitForm.addCommand(getResetCommand());
                            limitForm.setCommandListener(this);
                        }
                        showScreen(null, limitForm);
                        break;
                    }

                    case 2: { // Language
                        int persistedLanguage =
                            ((Okeyko) midlet).getSettingsStore().getConfigValue("Idioma");
                        // The saved value is used directly as an index into the three-entry
                        // language list, so it is expected to be 0, 1 or 2.
                        getLanguageList().setSelectedIndex(persistedLanguage, true);
                        showScreen(null, getLanguageList());
                        break;
                    }
                }
            } else if (command == backCommand) {
                // menuMode was set by showOnlineMenu or showOfflineMenu; any other value does
                // nothing and leaves the main menu on screen.
                switch (menuMode) {
                    case 0:
                        ((Okeyko) midlet).Entra_PI();
                        break;
                    case 1:
                        ((Okeyko) midlet).getSessionHandler().showMenu();
                        break;
                }
            }
            return;
        }

        if (displayable == languageList) {
            if (command == List.SELECT_COMMAND) {
                // The choice is only remembered here. Labels.language and the saved setting change
                // only when the confirmation alert's OK command arrives.
                switch (getLanguageList().getSelectedIndex()) {
                    case 0: selectedLanguage = 0; break;
                    case 1: selectedLanguage = 1; break;
                    case 2: selectedLanguage = 2; break;
                }
                // The alert is built once, so its title and text stay in the language that was
                // current the first time it was shown.
                if (confirmAlert == null) {
                    confirmAlert = new Alert(
                        Labels.alertTitle[Labels.language],
                        Labels.languageConfirmText[Labels.language],
                        null,
                        AlertType.CONFIRMATION);
                    confirmAlert.addCommand(getOkCommand());
                    confirmAlert.addCommand(getBackCommand());
                    confirmAlert.setCommandListener(this);
                    // A FOREVER timeout keeps the alert up until the user picks OK or back.
                    confirmAlert.setTimeout(Alert.FOREVER);
                }
                // The language list is passed as the next screen, but the alert's own commands
                // decide what is shown next, in the confirmAlert branch.
                showScreen(confirmAlert, getLanguageList());
            } else if (command == backCommand) {
                showScreen(null, getMainMenu());
            }
            return;
        }

        if (displayable == limitForm) {
            if (command == resetCommand) {
                // Reset saves 20 directly and does not update the text field. The field is
                // reloaded from the store the next time the form is opened from the main menu.
                saveLimit(20);
            } else if (command == backCommand) {
                showScreen(null, getMainMenu());
            } else if (command == okCommand) {
                try {
                    // An entry that is not a number throws NumberFormatException, so nothing is
                    // saved and the form stays on screen. A parsed value is saved without a range
                    // check.
                    saveLimit(Integer.parseInt(getLimitField().getString()));
                } catch (NumberFormatException e) {
                    // An empty field saves nothing and the form stays up.
                }
            }
            return;
        }

        if (displayable == reconnectForm) {
            if (command == backCommand) {
                getIntervalList().setSelectedIndex(getIntervalIndex(), true);
                showScreen(null, getIntervalList());
            } else if (command == okCommand) {
                int minutes;
                try {
                    // The field is NUMERIC with a maximum of two characters, so a parsed value can
                    // be 0 or negative, such as -5, as well as 1 to 99.
                    minutes = Integer.parseInt(getReconnectField().getString());
                } catch (NumberFormatException e) {
                    // An empty field counts as an invalid interval.
                    minutes = 0;
                }
                // Only positive values are accepted, e.g. "15" saves 15, while "0", "-5" or an
                // empty field all lead to the warning.
                if (minutes > 0) {
                    applyInterval(minutes);
                } else {
                    // No listener is set on the warning alert, so dismissing it goes to the next
                    // screen passed to showScreen, which is the reconnect form again.
                    if (warningAlert == null) {
                        warningAlert = new Alert(
                            Labels.alertTitle[Labels.language],
                            Labels.invalidIntervalText[Labels.language],
                            null,
                            AlertType.WARNING);
                        warningAlert.setTimeout(Alert.FOREVER);
                    }
                    showScreen(warningAlert, getReconnectForm());
                }
            }
            return;
        }

        if (displayable == intervalList) {
            if (command == List.SELECT_COMMAND) {
                // Cases 0 to 6 follow the append order in getIntervalList. The fixed choices 0 to
                // 3 save 5, 10, 15 and 30 minutes.
                switch (getIntervalList().getSelectedIndex()) {
                    case 0: applyInterval(5);  break;
                    case 1: applyInterval(10); break;
                    case 2: applyInterval(15); break;
                    case 3: applyInterval(30); break;
                    case 4: { // Custom (opens the custom-interval form)
                        int persistedInterval =
                            ((Okeyko) midlet).getSettingsStore().getConfigValue("Reconecc");
                        // This is the same -300 check as for the limit, except that the custom
                        // field falls back to "10". That value replaces the "5" the field was
                        // created with.
                        if (persistedInterval != -300) {
                            getReconnectField().setString("" + persistedInterval);
                        } else {
                            getReconnectField().setString("10");
                        }
                        showScreen(null, getReconnectForm());
                        break;
                    }
                    // applyInterval sets TextUtil.enabled to true, so assigning false must come
                    // after that call, or updates would stay on.
                    case 5: // Updates off
                        applyInterval(5);
                        ((Okeyko) midlet).getSettingsStore().setUpdateFlag(0);
                        TextUtil.enabled = false;
                        break;
                    // Same as "updates off" except that the flag and TextUtil.enabled are set back
                    // on, leaving a 5-minute interval.
                    case 6: // Back to 5 minutes with updates on
                        applyInterval(5);
                        ((Okeyko) midlet).getSettingsStore().setUpdateFlag(1);
                        TextUtil.enabled = true;
                        break;
                }
                // Marks the chosen entry in the interval list again. For every case except 4,
                // applyInterval has already switched the display to the main menu.
                getIntervalList().setSelectedIndex(getIntervalList().getSelectedIndex(), true);
            } else if (command == backCommand) {
                showScreen(null, getMainMenu());
            }
            return;
        }
    }

    /**
     * Built once with the labels of the language current at that moment. The flags array has one
     * entry per appended item.
     */
    private List getMainMenu() {
        if (mainList == null) {
            mainList = new List(Labels.mainMenuTitle[Labels.language], List.IMPLICIT);
            mainList.append(Labels.reconnectItem[Labels.language], null);
            mainList.append(Labels.limitItem[Labels.language], null);
            mainList.append(Labels.languageItem[Labels.language], null);
            mainList.addCommand(getBackCommand());
            mainList.setCommandListener(this);
            mainList.setSelectedFlags(new boolean[] { false, false, false });
        }
        return mainList;
    }

    private Form getReconnectForm() {
        if (reconnectForm == null) {
            reconnectForm = new Form(Labels.reconnectFormTitle[Labels.language], new Item[] { getReconnectField() });
            reconnectForm.addCommand(getBackCommand());
            reconnectForm.addCommand(getOkCommand());
            reconnectForm.setCommandListener(this);
        }
        return reconnectForm;
    }

    private Command getBackCommand() {
        if (backCommand == null) {
            backCommand = new Command(Labels.backLabel[Labels.language], Command.BACK, 0);
        }
        return backCommand;
    }

    private Command getOkCommand() {
        if (okCommand == null) {
            okCommand = new Command(Labels.okLabel[Labels.language], Command.OK, 0);
        }
        return okCommand;
    }

    private Command getResetCommand() {
        if (resetCommand == null) {
            resetCommand = new Command(Labels.resetLabel[Labels.language], Command.ITEM, 0);
        }
        return resetCommand;
    }

    private TextField getReconnectField() {
        if (reconnectField == null) {
            // Limited to two numeric characters, so custom intervals cannot go above 99 minutes.
            reconnectField = new TextField(Labels.reconnectFieldLabel[Labels.language], "5", 2, TextField.NUMERIC);
        }
        return reconnectField;
    }

    /**
     * The append order must match the indexes that commandAction switches on and that
     * getIntervalIndex returns: four fixed intervals, custom, updates off, then reset.
     */
    private List getIntervalList() {
        if (intervalList == null) {
            intervalList = new List(Labels.intervalListTitle[Labels.language], List.IMPLICIT);
            intervalList.append("5 " + Labels.intervalUnit[Labels.language], null);
            intervalList.append("10 " + Labels.intervalUnit[Labels.language], null);
            intervalList.append("15 " + Labels.intervalUnit[Labels.language], null);
            intervalList.append("30 " + Labels.intervalUnit[Labels.language], null);
            intervalList.append(Labels.customIntervalItem[Labels.language], null);
            intervalList.append(Labels.updatesOffItem[Labels.language], null);
            intervalList.append(Labels.resetLabel[Labels.language], null);
            intervalList.addCommand(getBackCommand());
            intervalList.setCommandListener(this);
            intervalList.setSelectedFlags(new boolean[] { false, false, false, false, false, false, false });
        }
        return intervalList;
    }

    private TextField getLimitField() {
        if (limitField == null) {
            limitField = new TextField(Labels.limitFieldLabel[Labels.language], "20", 2, TextField.NUMERIC);
        }
        return limitField;
    }

    private List getLanguageList() {
        if (languageList == null) {
            languageList = new List(Labels.languageItem[Labels.language], List.IMPLICIT);
            // The language names are read by fixed indexes 0 to 2 rather than the current
            // language, so the entries stay in the same order as the selectedLanguage values.
            languageList.append(Labels.languageNames[0], null);
            languageList.append(Labels.languageNames[1], null);
            languageList.append(Labels.languageNames[2], null);
            languageList.addCommand(getBackCommand());
            languageList.setCommandListener(this);
            languageList.setSelectedFlags(new boolean[] { false, false, false });
        }
        return languageList;
    }

    /** Persists {@code intervalMinutes} and returns to the settings menu. */
    private void applyInterval(int intervalMinutes) {
        ((Okeyko) midlet).getSettingsStore().setReconnectTime(intervalMinutes);
        // The interval is both saved and copied into TextUtil.retryLimit, and updates are switched
        // on whatever they were before.
        TextUtil.retryLimit = intervalMinutes;
        TextUtil.enabled = true;
        showScreen(null, getMainMenu());
    }

    /** Persists the okys limit and returns to the settings menu. */
    private void saveLimit(int limit) {
        ((Okeyko) midlet).getSettingsStore().setLimit(limit);
        showScreen(null, getMainMenu());
    }

    /** Maps the saved reconnect setting onto a {@link #getIntervalList()} index. */
    private int getIntervalIndex() {
        // Updates switched off map to index 5 whatever the interval is. Otherwise 5, 10, 15 and 30
        // map to 0 to 3, and every other value goes to the custom entry at 4, e.g. a saved 20 or
        // -300 both give 4.
        int persistedInterval =
            ((Okeyko) midlet).getSettingsStore().getConfigValue("Reconecc");
        int isActualizar =
            ((Okeyko) midlet).getSettingsStore().getConfigValue("isActualizar");
        if (isActualizar == 0) {
            return 5; // Updates off
        }
        switch (persistedInterval) {
            case 5:  return 0;
            case 10: return 1;
            case 15: return 2;
            case 30: return 3;
            default: return 4; // Custom interval
        }
    }
}
