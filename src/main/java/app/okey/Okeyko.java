/*
 * Runs the MIDlet's entry screens: the first-run language list, the main menu, the login form and
 * its alerts, and hands off to helper screens built lazily on demand. On first start, startApp
 * shows a splash, loads retry and update settings, and starts the background runner. startMIDlet
 * then picks the language list or the main menu, depending on whether stored settings exist. One
 * commandAction serves every screen built here and routes by which displayable fired. A valid
 * login builds the URL-encoded parameter string and passes it to ProgressForm. Static fields hold
 * session state that other classes read and set: the user id, the token and the disconnected flag.
 */
package app.okey;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStoreException;

public class Okeyko extends MIDlet implements CommandListener {
    /**
     * Set by pauseApp and cleared at the end of startApp, so a later startApp call is treated as a
     * resume rather than a fresh start.
     */
    private boolean paused = false;
    private AccountForms loginHandler;
    private ProgressForm progressForm;
    private LoginTask carrierHandler;
    private StorageManager settingsStore;
    private MenuController sessionHandler;
    private ScreenController requestSender;
    public boolean pregunta;
    protected static volatile boolean mainPaused;
    protected static volatile boolean loggedIn;
    /**
     * Gates connectAndEnter's credential saving; startApp clears it and only enableConnecting sets
     * it.
     */
    private boolean canConnect;
    /**
     * Cleared when entering either the main list or the login form, and when the disconnect alert
     * is confirmed.
     */
    protected static boolean disconnected;
    private SelectionWatcher connectionHandler;
    protected static String userId;
    protected static String userToken;
    private TextUtil optionsHandler;
    private DetailForm configHandler;
    /**
     * Maps each displayable to the screen that was current when it was shown. Entries are only
     * ever overwritten, never removed, so the map keeps the latest origin of each screen.
     */
    private Hashtable previousDisplays;
    private Command backCommand;
    private Command loginCommand;
    private Command configCommand;
    private Command optionsCommand;
    private Command helpCommand;
    private Command aboutCommand;
    private Command backToInfoCommand;
    private Command cancelCommand;
    private Command okCommand;
    private Command acceptCommand;
    private Command exitCommand;
    private Command exitCommand1;
    private Form loginForm;
    private TextField userField;
    private TextField passField;
    private ChoiceGroup optionsGroup;
    private Alert disconnectAlert;
    private Form infoForm;
    private StringItem infoText;
    private Form lossWarningForm;
    private StringItem lossWarningText;
    private List mainList;
    private Alert otherUserAlert;
    private Alert loginAlert;
    private List languageList;
    private Form deniedForm;
    private StringItem deniedText;
    private HttpConnection httpConnection;
    private AppRunner updateThread;
    private Alert errorAlert;
    private SettingsController configLoader;
    private InfoForm aboutHandler;
    private RecordMenu recordMenu;
    private ItemListScreen mailScreen;

    public Okeyko() {
        Runtime.getRuntime();
        this.previousDisplays = new Hashtable();
    }

    /**
     * Shrinks the record stores before PreCarga reads settings from them to choose the first
     * screen.
     */
    public void startMIDlet() {
        getSettingsStore().trimRecordStores();
        PreCarga();
    }

    public void resumeMIDlet() {
    }

    /**
     * Records the current screen as the "previous" of nextDisplayable before switching. The record
     * is skipped when nothing is shown yet, or when nextDisplayable is null as during exit. With
     * an alert, the display shows the alert first and moves to nextDisplayable when it is
     * dismissed.
     */
    public void switchDisplayable(Alert alert, Displayable nextDisplayable) {
       Display display = this.getDisplay();
       Displayable current = display.getCurrent();
       // remember where we came from so "cancel" can go back
       if(current != null && nextDisplayable != null) {
          this.previousDisplays.put(nextDisplayable, current);
       }

       if(alert == null) {
          display.setCurrent(nextDisplayable);
       } else {
          display.setCurrent(alert, nextDisplayable);
       }

    }

    /**
     * Lazily builds the login form with the user field, password field and option group, in that
     * order, and registers this MIDlet as its listener. The same instance is reused on every later
     * call.
     */
    public Form getObject() {
       if(this.loginForm == null) {
          this.loginForm = new Form("", new Item[]{this.getUSER(),  this.getPASS(),  this.getChoiceGroup()});
          this.loginForm.addCommand(this.getLogin());
          this.loginForm.addCommand(this.getAtras1());
          this.loginForm.addCommand(this.getAyuda());
          this.loginForm.setCommandListener(this);
       }

       return this.loginForm;
    }

    /**
     * Dispatches commands by source screen, comparing by identity against the cached fields. A
     * command on a screen not listed here, or an unmatched command, does nothing.
     */
    public void commandAction(Command command, Displayable displayable) {
       if(displayable == this.lossWarningForm) {
          if(command == this.acceptCommand) {
             this.switchDisplayable(null, this.getObject());
             // The selection watcher is restarted whenever the login form becomes current; the
             // back, help and login commands on that form stop it again.
             this.getBackHandlerMethod().ensureStarted();
          }
       } else if(displayable == this.otherUserAlert) {
          if(command == this.cancelCommand) {
             this.getBackHandlerMethod().ensureStarted();
             this.switchDisplayable(null, this.getObject());
          } else if(command == this.okCommand) {
             // Confirming the other-user alert wipes the stored credentials before the login form
             // is shown; cancelling keeps them.
             this.getSettingsStore().deleteCredentials();
             this.getBackHandlerMethod().ensureStarted();
             this.switchDisplayable(null, this.getObject());
          }
       } else if(displayable == this.disconnectAlert) {
          if(command == this.cancelCommand) {
             Displayable previous;
             Displayable currentDisplay;
             // When this handler runs, the disconnect alert is current, so the lookup finds the
             // screen that was showing before the alert and returns to it. If no entry exists, the
             // alert stays.
             if((currentDisplay = this.getDisplay().getCurrent()) != null) {
                if((previous = (Displayable)this.previousDisplays.get(currentDisplay)) != null) {
                   this.switchDisplayable(null, previous);
                }
             }
          } else if(command == this.okCommand) {
             disconnected = false;
             this.connectAndEnter();
          }
       } else if(displayable == this.languageList) {
          if(command == List.SELECT_COMMAND) {
             this.IdiomasAction();
          } else if(command == this.exitCommand1) {
             this.exitMIDlet();
          }
       } else if(displayable == this.infoForm) {
          if(command == this.backToInfoCommand) {
             this.switchDisplayable(null, this.getPI());
          }
       } else if(displayable == this.mainList) {
          if(command == this.helpCommand) {
             this.getConfigHandler().showPage(0);
          } else if(command == this.configCommand) {
             this.getConfigLoader().showOfflineMenu();
          } else if(command == List.SELECT_COMMAND) {
             this.PIAction();
          } else if(command == this.loginCommand) {
             this.switchDisplayable(null, this.getObject());
          } else if(command == this.optionsCommand) {
             this.getRequestSender().showMainList();
          } else if(command == this.aboutCommand) {
             this.switchDisplayable(null, this.getInfo());
          } else if(command == this.exitCommand) {
             this.exitMIDlet();
          }
       } else if(displayable == this.loginForm) {
          if(command == this.backCommand) {
             this.getBackHandlerMethod().stopWatching();
             this.connectAndEnter();
          } else if(command == this.helpCommand) {
             this.getBackHandlerMethod().stopWatching();
             this.getConfigHandler().showPage(1);
          } else if(command == this.loginCommand) {
             this.getUSER().setString(TextUtil.trimTrailingSpaces(this.getUSER().getString()));
             this.getPASS().setString(TextUtil.trimTrailingSpaces(this.getPASS().getString()));
             // A login is accepted only when the user name is at least 5 characters, starts with
             // '@' and has no space, and the password is at least 4 characters with no space. Both
             // fields were trimmed of trailing spaces just above.
             if(!(this.getUSER().size() != 0 && this.getPASS().size() != 0 && this.getUSER().size() >= 5 && this.getPASS().size() >= 4 && !TextUtil.containsSpace(this.getUSER().getString()) && !TextUtil.containsSpace(this.getPASS().getString()) && this.getUSER().getString().charAt(0) == '@')) {
                // The shared login alert may have been left at FOREVER by showLoginWarning, so its
                // timeout is reset to two seconds here.
                this.getAlertLogin().setTimeout(2000);
                // The checks run in a fixed order and only the first failing one sets the message.
                // Example: "bob" gives the too-short message; "alice" (5 chars, no '@') gets the
                // missing-'@' message and becomes "@alice".
                if(this.getUSER().size() < 4) {
                   this.getAlertLogin().setString(Texts.userTooShortText[Texts.language]);
                } else if(this.getPASS().size() < 4) {
                   this.getAlertLogin().setString(Texts.passTooShortText[Texts.language]);
                } else if(TextUtil.containsSpace(this.getUSER().getString())) {
                   this.getAlertLogin().setString(Texts.userHasSpaceText[Texts.language]);
                } else if(TextUtil.containsSpace(this.getPASS().getString())) {
                   this.getAlertLogin().setString(Texts.passHasSpaceText[Texts.language]);
                } else if(this.getUSER().getString().charAt(0) != '@') {
                   this.getAlertLogin().setString(Texts.missingAtText[Texts.language]);
                   // The '@' is prepended only while the field is under its 15-character maximum,
                   // since setString would reject a longer value.
                   if(this.getUSER().size() < this.getUSER().getMaxSize()) {
                      this.getUSER().setString('@' + this.getUSER().getString());
                   }
                } else {
                   // Reached when the user name starts with '@' but is exactly 4 characters, such
                   // as "@abc", which passes the size-4 check but fails the size-5 rule.
                   this.getAlertLogin().setString(Texts.userTooShortText[Texts.language]);
                }

                this.switchDisplayable(null, this.getAlertLogin());
             } else {
                this.getBackHandlerMethod().stopWatching();
                // The user name is lowercased before sending. substring(1) drops the leading '@'.
                // Example: "@Ana" with password "pw12" gives "&u=ana&p=pw12&q=0".
                this.getUSER().setString(this.getUSER().getString().toLowerCase());
                String loginParams = "&u=" + TextUtil.urlEncode(this.getUSER().getString().substring(1)) + "&p=" + TextUtil.urlEncode(this.getPASS().getString()) + "&q=0";
                /* Send the stored message limit only when it is set and not the default of 20 */
                int limitOkys = this.getSettingsStore().getConfigValue("LimitOkys");
                // getConfigValue returns -300 when the setting is absent, so that value is skipped
                // as well. Example: a stored 30 appends "&lo=30".
                if((limitOkys != 20) & (limitOkys != -300)) {
                   loginParams = loginParams + "&lo=" + limitOkys;
                }

                ProgressForm progressForm = this.getProgressForm();
                progressForm.start2(loginParams, TextUtil.getUpdateUrl(), "V2", Texts.startTitle[Texts.language], (byte)3, (byte)-1);
             }
          }
       } else if(displayable == this.deniedForm && command == this.exitCommand) {
          this.exitMIDlet();
       }

    }

    /**
     * Each command getter creates its Command once and takes its label from Texts in the language
     * active at that first call. Later language changes do not relabel a command that already
     * exists.
     */
    public Command getAtras1() {
       if(this.backCommand == null) {
          this.backCommand = new Command(Texts.backLabel[Texts.language], Command.BACK, 0);
       }

       return this.backCommand;
    }

    public Command getLogin() {
       if(this.loginCommand == null) {
          this.loginCommand = new Command(Texts.loginLabel[Texts.language], Command.OK, 0);
       }

       return this.loginCommand;
    }

    public Command getOpciones() {
       if(this.optionsCommand == null) {
          this.optionsCommand = new Command(Texts.optionsLabel[Texts.language], Command.ITEM, 0);
       }

       return this.optionsCommand;
    }

    public Command getConfiguraciones() {
       if(this.configCommand == null) {
          this.configCommand = new Command(Texts.configLabel[Texts.language], Command.ITEM, 0);
       }

       return this.configCommand;
    }

    public Command getSobre() {
       if(this.aboutCommand == null) {
          this.aboutCommand = new Command(Texts.aboutLabel[Texts.language], Command.ITEM, 0);
       }

       return this.aboutCommand;
    }

    public Command getAyuda() {
       if(this.helpCommand == null) {
          this.helpCommand = new Command(Texts.helpLabel[Texts.language], Command.HELP, 0);
       }

       return this.helpCommand;
    }

    /**
     * Fills the login form from storage when credentials exist, or resets it to "@" and an empty
     * password when none do. It then shows the form and starts the watcher.
     */
    public void Entra_PP() {
       disconnected = false;
       int hasCredentials;
       if(this.getSettingsStore().getCredentialCount() == 0) {
          hasCredentials = 0;
       } else {
          hasCredentials = 1;
       }
       switch(hasCredentials) {
       case 1:
          this.getUSER().setString(this.getSettingsStore().getUser());
          this.getPASS().setString(this.getSettingsStore().getPassword());
          if(this.getSettingsStore().getAutoLogin().equals("1")) {
             // Stored credentials always tick the first option; the second option is ticked only
             // when the stored auto-login flag is the string "1".
             this.getChoiceGroup().setSelectedFlags(new boolean[]{true, true, false});
          } else {
             this.getChoiceGroup().setSelectedFlags(new boolean[]{true, false, false});
          }
          break;
       default:
          this.getUSER().setString("@");
          this.getPASS().setString("");
       }

       this.switchDisplayable(null, this.getObject());
       this.getBackHandlerMethod().ensureStarted();
       this.switchDisplayable(null, this.getObject());
    }

    public Command getVolver() {
       if(this.backToInfoCommand == null) {
          this.backToInfoCommand = new Command(Texts.backLabel[Texts.language], Command.BACK, 0);
       }

       return this.backToInfoCommand;
    }

    public TextField getUSER() {
       if(this.userField == null) {
          this.userField = new TextField(Texts.userLabel[Texts.language], "", 15, TextField.ANY);
       }

       return this.userField;
    }

    public TextField getPASS() {
       if(this.passField == null) {
          this.passField = new TextField(Texts.passLabel[Texts.language], "", 40, TextField.PASSWORD);
       }

       return this.passField;
    }

    public ChoiceGroup getChoiceGroup() {
       if(this.optionsGroup == null) {
          this.optionsGroup = new ChoiceGroup(Texts.optionsGroupLabel[Texts.language], ChoiceGroup.MULTIPLE);
          this.optionsGroup.append(Texts.choiceItemOne[Texts.language], null);
          this.optionsGroup.append(Texts.choiceItemTwo[Texts.language], null);
          this.optionsGroup.append(Texts.choiceItemThree[Texts.language], null);
          this.optionsGroup.setSelectedFlags(new boolean[]{false, false, false});
       }

       return this.optionsGroup;
    }

    public Command getOkCommand() {
       if(this.okCommand == null) {
          this.okCommand = new Command(Texts.okLabel[Texts.language], Command.OK, 0);
       }

       return this.okCommand;
    }

    public Command getCancelCommand() {
       if(this.cancelCommand == null) {
          this.cancelCommand = new Command(Texts.cancelLabel[Texts.language], Command.CANCEL, 0);
       }

       return this.cancelCommand;
    }

    public Alert getDesconect() {
       if(this.disconnectAlert == null) {
          this.disconnectAlert = new Alert("", Texts.disconnectMessage[Texts.language], null, AlertType.CONFIRMATION);
          this.disconnectAlert.addCommand(this.getOkCommand());
          this.disconnectAlert.addCommand(this.getCancelCommand());
          this.disconnectAlert.setCommandListener(this);
          this.disconnectAlert.setTimeout(Alert.FOREVER);
       }

       return this.disconnectAlert;
    }

    public Form getInfo() {
       if(this.infoForm == null) {
          this.infoForm = new Form(Texts.infoTitle[Texts.language], new Item[]{this.getInfoContenido()});
          this.infoForm.addCommand(this.getVolver());
          this.infoForm.setCommandListener(this);
       }

       return this.infoForm;
    }

    public StringItem getInfoContenido() {
       if(this.infoText == null) {
          // The about text is a fixed literal rather than a Texts entry, so it does not follow the
          // selected language.
          this.infoText = new StringItem("", "Desallorradores\n App M\u00f3vil :\n Ibarra tomas,\n Sosa Martin \n P\u00e1gina web y Soporte web:\n Vera Hugo,\n Ruiz Nestor\n\nVersi\u00f3n: Okeyko V2(LISA)\nAgradecimientos especiales:\n[No hay Grandes personas sino Grandes Equipos]\n\n- Hugo Raul Vera -\n- Martin Luis Sosa -\n\n- Tomas Ibarra -\n- Nestor Ramon Ruiz -\n\nClara Ines Sosa -Asistencia Legal-\n\nOscar Molina -Arquitectura y Servidores-\n\nJulia Ferrer -Dise\u00f1o Grafico-\n\nIgnacio e Silvia Vera -Recursos Humanos y Asistencia-\n\nRamiro Castro -Prensa e institucional-\n\nEsteban Ramiro Luna -Desarrollo e Investigacion-\n\nSergio Medina -Marketing y Relaciones Publica-\n\nVictor Esteban Rojas Benedetti -Contenido Multimedia-\n");
       }

       return this.infoText;
    }

    /**
     * Starts ConnectTask on its own thread, then chooses the next step. With stored credentials
     * and auto-login "1", it logs in straight away through ProgressForm without showing the form.
     * Otherwise it shows the login form, prefilled when credentials exist, and starts the watcher.
     */
    public void Cargar() {
       int hasCredentials;
       if(this.getSettingsStore().getCredentialCount() == 0) {
          hasCredentials = 0;
       } else {
          hasCredentials = 1;
       }
       (new Thread(new ConnectTask(this))).start();
       switch(hasCredentials) {
       case 1:
          this.getUSER().setString(this.getSettingsStore().getUser());
          this.getPASS().setString(this.getSettingsStore().getPassword());
          if(this.getSettingsStore().getAutoLogin().equals("1")) {
             this.getChoiceGroup().setSelectedFlags(new boolean[]{true, true, false});
             ProgressForm progressForm = this.getProgressForm();
             // Builds the same parameter layout as the manual login, from the stored values just
             // copied into the fields; the message-limit parameter is not added on this path.
             String loginParams = "&u=" + TextUtil.urlEncode(this.getUSER().getString().substring(1)) + "&p=" + TextUtil.urlEncode(this.getPASS().getString()) + "&q=0";
             progressForm.start2(loginParams, TextUtil.getUpdateUrl(), "V2", Texts.startTitle[Texts.language], (byte)3, (byte)-1);
          } else {
             // Only the manual path lowercases the stored user name; the auto-login path sends it
             // exactly as stored.
             this.getUSER().setString(this.getUSER().getString().toLowerCase());
             this.getChoiceGroup().setSelectedFlags(new boolean[]{true, false, false});
             this.switchDisplayable(null, this.getObject());
             this.getBackHandlerMethod().ensureStarted();
          }
          break;
       default:
          this.getUSER().setString("@");
          this.getPASS().setString("");
          this.switchDisplayable(null, this.getObject());
          this.getBackHandlerMethod().ensureStarted();
       }

    }

    public Command getAcepto() {
       if(this.acceptCommand == null) {
          this.acceptCommand = new Command(Texts.acceptLabel[Texts.language], Command.OK, 0);
       }

       return this.acceptCommand;
    }

    public Form getAdvertenciaDePErdida() {
       if(this.lossWarningForm == null) {
          this.lossWarningForm = new Form(Texts.lossWarningTitle[Texts.language], new Item[]{this.getStringItem()});
          this.lossWarningForm.addCommand(this.getAcepto());
          this.lossWarningForm.setCommandListener(this);
       }

       return this.lossWarningForm;
    }

    /**
     * Item order matters: PIAction maps selected indexes 0 to 4 to login, account creation,
     * options, help and services, in the order appended here. The first item starts selected.
     */
    public List getPI() {
       if(this.mainList == null) {
          this.mainList = new List("Okeyko", List.IMPLICIT);
          List list = this.mainList;
          String label = Texts.itemOne[Texts.language];
          list.append(label, TextUtil.getLoginImage());
          list = this.mainList;
          label = Texts.itemTwo[Texts.language];
          list.append(label, TextUtil.getCreateAccountImage());
          this.mainList.append(Texts.optionsLabel[Texts.language], TextUtil.getSettingImage());
          this.mainList.append(Texts.helpLabel[Texts.language], TextUtil.getHelpImage());
          this.mainList.append(Texts.servicesLabel[Texts.language], TextUtil.getServicesImage());
          this.mainList.addCommand(this.getExitCommand());
          this.mainList.addCommand(this.getOpciones());
          this.mainList.addCommand(this.getConfiguraciones());
          this.mainList.addCommand(this.getAyuda());
          this.mainList.addCommand(this.getSobre());
          this.mainList.addCommand(this.getLogin());
          this.mainList.setCommandListener(this);
          this.mainList.setSelectedFlags(new boolean[]{true, false, false, false, false});
       }

       return this.mainList;
    }

    /**
     * Acts on the implicit list's current selection. An index outside 0 to 4 matches no case and
     * does nothing.
     */
    public void PIAction() {
       switch(this.getPI().getSelectedIndex()) {
       case 0:
          this.Cargar();
          break;
       case 1:
       {
          this.getLoginHandlerMethod();
          AccountForms handler;
          (handler = this.loginHandler).showScreen(null, handler.getOptionsForm());
          break;
       }
       case 2:
          this.getRequestSender().showMainList();
          break;
       case 3:
          this.getConfigHandler().showPage(0);
          break;
       case 4:
          this.getAboutHandler().showStartScreen();
       }

    }

    /**
     * Calling getConfigValue with an empty key serves as the "any settings stored" probe; -300
     * means none, which sends a first run to the language list. Otherwise it restores language,
     * retry limit and update flag before showing the main list.
     */
    public void PreCarga() {
       int hasSettings = 1;
       if(this.getSettingsStore().getConfigValue("") == -300) {
          hasSettings = 0;
       }
       switch(hasSettings) {
       case 1:
          Texts.language = this.getSettingsStore().getConfigValue("Idioma");
          TextUtil.retryLimit = this.getSettingsStore().getConfigValue("Reconecc");
          // Any stored value other than 0 enables updates, including -300.
          if(this.getSettingsStore().getConfigValue("isActualizar") == 0) {
             TextUtil.enabled = false;
          } else {
             TextUtil.enabled = true;
          }

          this.switchDisplayable(null, this.getPI());
          break;
       default:
          this.switchDisplayable(null, this.getIdiomas());
       }

    }

    /**
     * Returns to the main list with the first entry, login, selected.
     */
    public void Entra_PI() {
       disconnected = false;
       this.getPI().setSelectedIndex(0, true);
       this.switchDisplayable(null, this.getPI());
    }

    public Command getExitCommand() {
       if(this.exitCommand == null) {
          this.exitCommand = new Command(Texts.exitLabel[Texts.language], Command.EXIT, 0);
       }

       return this.exitCommand;
    }

    /**
     * One warning alert shared by all login messages; callers set its text and timeout before each
     * display.
     */
    public Alert getAlertLogin() {
       if(this.loginAlert == null) {
          this.loginAlert = new Alert("", "", null, AlertType.WARNING);
          this.loginAlert.setTimeout(2000);
       }

       return this.loginAlert;
    }

    /**
     * Shown over the login form by checkOtherUserData; its OK and Cancel are handled in
     * commandAction.
     */
    public Alert getBorrarDatosExistentesDEOTROUSUARIO() {
       if(this.otherUserAlert == null) {
          this.otherUserAlert = new Alert(Texts.otherUserTitle[Texts.language], Texts.otherUserMessage[Texts.language], null, AlertType.CONFIRMATION);
          this.otherUserAlert.addCommand(this.getOkCommand());
          this.otherUserAlert.addCommand(this.getCancelCommand());
          this.otherUserAlert.setCommandListener(this);
          this.otherUserAlert.setTimeout(Alert.FOREVER);
       }

       return this.otherUserAlert;
    }

    public Command getExitCommand1() {
       if(this.exitCommand1 == null) {
          // The label is a fixed English string because this command appears on the language list,
          // before any language has been chosen.
          this.exitCommand1 = new Command("Exit", Command.EXIT, 0);
       }

       return this.exitCommand1;
    }

    /**
     * Entry order is the Texts.language index: 0 English, 1 Portuguese, 2 Spanish.
     */
    public List getIdiomas() {
       if(this.languageList == null) {
          this.languageList = new List("Languages", List.IMPLICIT);
          this.languageList.append("English", null);
          this.languageList.append("Portugu\u00eas", null);
          this.languageList.append("Espa\u00f1ol", null);
          this.languageList.addCommand(this.getExitCommand1());
          this.languageList.setCommandListener(this);
          this.languageList.setSelectedFlags(new boolean[]{false, false, false});
       }

       return this.languageList;
    }

    /**
     * With no selection the index is -1, no case matches and the current language is kept. In
     * every case the language is saved and the main list shown.
     */
    public void IdiomasAction() {
       switch(this.getIdiomas().getSelectedIndex()) {
       case 0:
          Texts.language = 0;
          break;
       case 1:
          Texts.language = 1;
          break;
       case 2:
          Texts.language = 2;
       }

       this.switchDisplayable(null, this.getPI());
       // The menu is built before the new language is stored; getPI only builds it once, so labels
       // follow Texts.language as set just above on a first build.
       this.getSettingsStore().setLanguage(Texts.language);
    }

    public StringItem getStringItem() {
       if(this.lossWarningText == null) {
          this.lossWarningText = new StringItem("", Texts.lossWarningMessage[Texts.language]);
       }

       return this.lossWarningText;
    }

    /**
     * Brings the user back to the login form after help and restarts the watcher.
     */
    public void Entra_PP_VolverAyuda() {
       this.switchDisplayable(null, this.getObject());
       this.getBackHandlerMethod().ensureStarted();
    }

    public Form getPermisoDenegado() {
       if(this.deniedForm == null) {
          this.deniedForm = new Form(Texts.deniedTitle[Texts.language], new Item[]{this.getStringItem1()});
          this.deniedForm.addCommand(this.getExitCommand());
          this.deniedForm.setCommandListener(this);
       }

       return this.deniedForm;
    }

    public StringItem getStringItem1() {
       if(this.deniedText == null) {
          this.deniedText = new StringItem("", Texts.deniedMessage[Texts.language]);
       }

       return this.deniedText;
    }

    public Display getDisplay() {
       return Display.getDisplay(this);
    }

    /**
     * Stops the runner's polling before clearing the display and notifying the platform. The
     * runner is created in startApp, so this must run after startApp.
     */
    public void exitMIDlet() {
       this.updateThread.stopPolling();
       this.switchDisplayable(null, null);
       this.destroyApp(true);
       this.notifyDestroyed();
    }

    /**
     * On a fresh start the order matters. Settings are read before the runner is created, the
     * runner starts before startMIDlet, and startMIDlet trims the stores before PreCarga picks the
     * first screen. On resume nothing is rebuilt.
     */
    public void startApp() {
       if(this.paused) {
          this.resumeMIDlet();
       } else {
          this.switchDisplayable(null, new SplashCanvas(this));
          int retries = this.getSettingsStore().getConfigValue("Reconecc");
          // -300 means no stored retry count; the limit then defaults to 5.
          if(retries != -300) {
             TextUtil.retryLimit = retries;
          } else {
             TextUtil.retryLimit = 5;
          }

          if(this.getSettingsStore().getConfigValue("isActualizar") == 0) {
             TextUtil.enabled = false;
          } else {
             TextUtil.enabled = true;
          }

          this.updateThread = this.getOptionsHandler().createAppRunner(this);
          disconnected = false;
          this.updateThread.start();
          this.pregunta = true;
          this.canConnect = false;
          this.startMIDlet();
       }

       this.paused = false;
    }

    public void pauseApp() {
       this.paused = true;
    }

    public void destroyApp(boolean forced) {
    }

    /**
     * Any existing record triggers the other-user confirmation over the login form; otherwise the
     * watcher starts and the form is shown directly.
     */
    protected final void checkOtherUserData() {
       if(this.getSettingsStore().hasAnyRecords()) {
          this.switchDisplayable(this.getBorrarDatosExistentesDEOTROUSUARIO(), this.getObject());
       } else {
          this.getBackHandlerMethod().ensureStarted();
          this.switchDisplayable(null, this.getObject());
       }

    }

    /**
     * Leaves the warning up until dismissed, then falls through to the login form.
     */
    protected final void showLoginWarning(String message) {
       this.getAlertLogin().setTimeout(Alert.FOREVER);
       this.getAlertLogin().setString(message);
       this.switchDisplayable(this.getAlertLogin(), this.getObject());
       this.getBackHandlerMethod().ensureStarted();
    }

    protected final Alert getErrorAlert() {
       if(this.errorAlert == null) {
          this.errorAlert = new Alert(Texts.errorTitle[Texts.language], Texts.errorMessage[Texts.language], null, AlertType.ERROR);
          this.errorAlert.setTimeout(Alert.FOREVER);
       }

       return this.errorAlert;
    }

    /**
     * Refills the login fields from storage, when credentials exist, so the form behind the error
     * alert shows the saved account.
     */
    protected final void showErrorWithLogin(String message) {
       if(this.getSettingsStore().getCredentialCount() != 0) {
          this.getUSER().setString(this.getSettingsStore().getUser());
          this.getPASS().setString(this.getSettingsStore().getPassword());
          if(this.getSettingsStore().getAutoLogin().equals("1")) {
             this.getChoiceGroup().setSelectedFlags(new boolean[]{true, true, false});
          } else {
             this.getChoiceGroup().setSelectedFlags(new boolean[]{true,  false, false});
          }
       }

       this.getBackHandlerMethod().ensureStarted();
       this.getErrorAlert().setString(message);
       this.switchDisplayable(this.getErrorAlert(), this.getObject());
    }

    protected final AccountForms getLoginHandlerMethod() {
       if(this.loginHandler == null) {
          this.loginHandler = new AccountForms(this);
       }

       return this.loginHandler;
    }

    /**
     * If the StorageManager constructor throws, the error is printed and the field stays null. The
     * next call then tries to construct it again.
     */
    protected final StorageManager getSettingsStore() {
       if(this.settingsStore == null) {
          try {
             this.settingsStore = new StorageManager();
          } catch (RecordStoreException e) {
             e.printStackTrace();
          } catch (IOException e) {
             e.printStackTrace();
          }
       }

       return this.settingsStore;
    }

    protected final DetailForm getConfigHandler() {
       if(this.configHandler == null) {
          this.configHandler = new DetailForm(this);
       }

       return this.configHandler;
    }

    protected final void clearLoginFields() {
       this.getUSER().setString("");
       this.getPASS().setString("");
       this.getChoiceGroup().setSelectedFlags(new boolean[]{false, false, false});
    }

    protected final LoginTask getCarrierHandler() {
       if(this.carrierHandler == null) {
          this.carrierHandler = new LoginTask(this);
       }

       return this.carrierHandler;
    }

    protected final ProgressForm getProgressForm() {
       if(this.progressForm == null) {
          this.progressForm = new ProgressForm(this);
       }

       return this.progressForm;
    }

    protected final TextUtil getOptionsHandler() {
       if(this.optionsHandler == null) {
          this.optionsHandler = new TextUtil();
       }

       return this.optionsHandler;
    }

    protected final MenuController getSessionHandler() {
       if(this.sessionHandler == null) {
          this.sessionHandler = new MenuController(this);
       }

       return this.sessionHandler;
    }

    protected final ScreenController getRequestSender() {
       if(this.requestSender == null) {
          this.requestSender = new ScreenController(this);
       }

       return this.requestSender;
    }

    protected final SettingsController getConfigLoader() {
       if(this.configLoader == null) {
          this.configLoader = new SettingsController(this);
       }

       return this.configLoader;
    }

    protected final InfoForm getAboutHandler() {
       if(this.aboutHandler == null) {
          this.aboutHandler = new InfoForm(this);
       }

       return this.aboutHandler;
    }

    protected final RecordMenu getRecordMenu() {
       if(this.recordMenu == null) {
          this.recordMenu = new RecordMenu(this);
       }

       return this.recordMenu;
    }

    protected final ItemListScreen getMailScreen() {
       if(this.mailScreen == null) {
          this.mailScreen = new ItemListScreen(this);
       }

       return this.mailScreen;
    }

    private SelectionWatcher getBackHandlerMethod() {
       if(this.connectionHandler == null) {
          this.connectionHandler = new SelectionWatcher(this);
       }

       return this.connectionHandler;
    }

    /* Opens a test connection; returns -1 when network access was denied, 0 otherwise */
    public int PreConnect() {
       this.httpConnection = null;
       int returnCode = 0;

       try {
            this.httpConnection = (HttpConnection)Connector.open("http://www.chatservice.example/");
            this.httpConnection.setRequestProperty("C" + "o" + "n" + "t" + "e" + "n" + "t" + "-" + "T" + "y" + "p" + "e", "application/x-www-form-urlencoded");
            this.httpConnection.setRequestProperty("C" + "o" + "n" + "n" + "e" + "c" + "t" + "i" + "o" + "n", "Close");
       } catch (IOException e) {
       } catch (RuntimeException ite) {
            if (TextUtil.isSecurityError(ite)) {
                this.switchDisplayable(null, this.getPermisoDenegado());
                returnCode = -1;
            }
       } finally {
            if (this.httpConnection != null) {
               try {
                  this.httpConnection.close();
               } catch (Exception e) {
               }
            }
       }

       return returnCode;
    }

    /**
     * When connecting is enabled, it saves or clears credentials from the option group. The second
     * option stores the session id and token with flag 1. Otherwise the first option stores the
     * typed user and password with flag 0, and returns early to the main list behind a timed
     * alert. With neither option set, stored credentials are deleted. Every other path ends in
     * Entra_PI.
     */
    private void connectAndEnter() {
       if(this.canConnect) {
          if(this.getChoiceGroup().isSelected(1)) {
             this.getSettingsStore().saveCredentials(userId, userToken, (byte)1);
          } else {
             if(this.getChoiceGroup().isSelected(0)) {
                this.getSettingsStore().saveCredentials(this.getUSER().getString(), this.getPASS().getString(), (byte)0);
                TimedAlert savedAlert = new TimedAlert(this, Texts.connectTitle[Texts.language], Texts.connectMessage[Texts.language], AlertType.CONFIRMATION);
                this.getPI().setSelectedIndex(0, true);
                this.switchDisplayable(savedAlert, this.getPI());
                return;
             }

             // Ensures the store object exists before the static deleteCredentials call works on
             // it.
             this.getSettingsStore();
             StorageManager.deleteCredentials();
          }
       }

       this.Entra_PI();
    }

    protected final void enableConnecting() {
       this.canConnect = true;
    }

    protected final void disableConnecting() {
       this.canConnect = false;
    }

    protected final boolean isConnectingNow() {
       return this.canConnect;
    }

    /**
     * Static session setters and getters, so other classes can read and set the logged-in user id
     * and token without an instance.
     */
    protected static void setUserId(String id) {
       userId = id;
    }

    protected static void setUserToken(String token) {
       userToken = token;
    }

    protected static String getUserIdStatic() {
       return userId;
    }

    protected static String getUserTokenStatic() {
       return userToken;
    }

    static SelectionWatcher getBackHandlerOf(Okeyko midlet) {
       return midlet.getBackHandlerMethod();
    }

    /**
     * Returns the field directly without creating it, so the result is null until getOkCommand has
     * run once; the same holds for the cancel accessor below.
     */
    static Command getOkCommandOf(Okeyko midlet) {
       return midlet.okCommand;
    }

    static Command getCancelCommandOf(Okeyko midlet) {
       return midlet.cancelCommand;
    }
 }
