/*
 * Runs a MIDP account flow on the midlet's Display. An options screen leads to a registration form
 * whose input is normalized, validated and sent on a worker thread. An info alert leads to two
 * profile forms whose filled-in fields are sent the same way. One CommandListener, commandAction,
 * serves every screen: it picks a branch by which Displayable fired and then by Command, because
 * several Command objects are shared between screens. The volatile responseData field carries the
 * outgoing query string to the request tasks and their reply back, and a seven-character status
 * string decides which profile fields are added when the info alert is confirmed.
 */
package app.okey;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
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

// Account Forms UI: registration and user info
// Data validation, request building and UI flow control
public final class AccountForms implements CommandListener
{
    // Core Fields
    private MIDlet midlet;

    // Alerts for Messages
    private Alert errorAlert;
    /**
     * Created only by showInfoAlert; pressing its OK command is what adds the profile fields
     * selected by status to the two profile forms.
     */
    private Alert infoAlert;

    // Forms
    private Form infoForm;
    /**
     * Built by the public getOptionsForm, which makes this the entry screen of the registration
     * path; its info command leads to registerForm.
     */
    private Form optionsForm;
    private StringItem messageItem;
    /**
     * Starts empty and only receives province, surname, residence and gender items appended by the
     * info alert handler; infoForm likewise gets apartment, address and birthdate.
     */
    private Form userInfoForm;
    private Form registerForm;

    // Input Fields
    private TextField emailField;
    private TextField passwordField;
    private TextField usernameField;
    private TextField answerField;
    private TextField confirmPasswordField;
    /**
     * Sent together with answerField as one t parameter, and neither field goes through the
     * validation checks.
     */
    private TextField phoneField;
    private StringItem emailNotice;

    // User Information Fields
    private TextField apartmentField;
    private TextField residenceField;
    private TextField addressField;
    private TextField birthdateField;
    private TextField provinceField;
    private TextField surnameField;
    /**
     * Two entries in MULTIPLE mode, so both, one or none can be ticked; the send branch tests
     * index 0 before index 1.
     */
    private ChoiceGroup genderField;

    // Commands
    private Command closeCommand;
    /**
     * Shared by infoForm and registerForm, so commandAction must check the Displayable before
     * comparing commands.
     */
    private Command cancelCommand;
    /**
     * The same OK command serves both infoAlert and errorAlert; only the Displayable argument
     * tells the two apart.
     */
    private Command okCommand;
    private Command infoCommand;
    /**
     * Shared by infoForm, where it moves to userInfoForm, and userInfoForm, where it sends the
     * profile request.
     */
    private Command submitCommand;
    private Command sendCommand;
    private Command backCommand;

    // State Variables
    private String status;

    /**
     * Holds the outgoing query string while a request is built, then whatever the task thread
     * writes back; volatile so the wait loop in submitRegistration sees a write made on another
     * thread.
     */
    private volatile String responseData;
    /**
     * Keeps a copy of the profile request that survives the reset of responseData right after the
     * task thread starts.
     */
    private String previousResponseData;

    /**
     * Only stores the midlet and defaults; every form, field, alert and command is built lazily by
     * its getter on first use.
     */
    public AccountForms(MIDlet midlet)
    {
        this.midlet = midlet;
        // Every position is '1', so confirming the info alert appends no profile field until
        // setFormState puts a '0' somewhere.
        this.status = "1111111"; // Default status for field visibility
        // Starts empty so the equals checks in the errorAlert branch work before any request has
        // been made.
        this.responseData = "";
    }

    //-------------------------------------------------------
    // Display Management
    //-------------------------------------------------------

    /**
     * Shows the specified screen
     *
     * @param current Ignored, using display from midlet
     * @param next Screen to show
     */
    public final void showScreen(Alert current, Displayable next)
    {
        // The first argument is never read; every caller passes null and the midlet's own Display
        // is used.
        Display display = Display.getDisplay(midlet);
        display.setCurrent(next);
    }

    //-------------------------------------------------------
    // Command Handling
    //-------------------------------------------------------

    /**
     * Central method for handling all commands across forms
     */
    public final void commandAction(Command command, Displayable displayable)
    {
        // Handle info alert commands
        if (displayable == infoAlert)
        {
            // Each position of status stands for one field, in the order apartment, address,
            // province, birthdate, surname, residence, gender, so status needs at least seven
            // characters; the order of the checks also sets the order of items on each form.
            if (command == okCommand)
            {
                // Add the fields marked '0' in status to the forms
                if (status.charAt(0) == '0')
                {
                    // A field is reset before it is appended so that a fresh visit starts from
                    // empty text.
                    this.getApartmentField().setString("");
                    // MIDP refuses to append an Item that already belongs to a Form, so this only
                    // works because clearAndNavigate deletes every item from both profile forms
                    // when the flow ends.
                    this.getInfoForm().append(this.getApartmentField());
                }

                if (status.charAt(1) == '0')
                {
                    this.getAddressField().setString("");
                    this.getInfoForm().append(this.getAddressField());
                }

                if (status.charAt(2) == '0')
                {
                    this.getProvinceField().setString("");
                    // Province, surname, residence and gender go to userInfoForm, the second
                    // screen, while the other three go to infoForm.
                    this.getUserInfoForm().append(this.getProvinceField());
                }

                if (status.charAt(3) == '0')
                {
                    // The birthdate field is reset to its template text, which the send branch
                    // recognises and leaves out of the request.
                    this.getBirthdateField().setString("aaaa-mm-dd");
                    this.getInfoForm().append(this.getBirthdateField());
                }

                if (status.charAt(4) == '0')
                {
                    this.getSurnameField().setString("");
                    this.getUserInfoForm().append(this.getSurnameField());
                }

                if (status.charAt(5) == '0')
                {
                    this.getResidenceField().setString("");
                    this.getUserInfoForm().append(this.getResidenceField());
                }

                if (status.charAt(6) == '0')
                {
                    // No option ticked means the request carries se=3 unless the user picks one.
                    this.getGenderField().setSelectedFlags(new boolean[] { false, false });
                    this.getUserInfoForm().append(this.getGenderField());
                }

                // infoForm is shown first even when only userInfoForm got items; its send command
                // then moves on to userInfoForm.
                this.showScreen(null, this.getInfoForm());
                return;
            }
        }

        // Handle error alert commands
        else if (displayable == errorAlert)
        {
            if (command == okCommand)
            {
                // responseData is "1" here only after submitRegistration stripped the reply and
                // matched the success code; after a validation error it was cleared to "", so the
                // user goes back to the form. This branch sets no screen itself.
                if (responseData.equals("1"))
                {
                    // Store credentials and reset form fields
                    ((Okeyko) midlet).getUSER().setString(this.getUsernameField().getString());
                    ((Okeyko) midlet).getPASS().setString(this.getPasswordField().getString());
                    ((Okeyko) midlet).checkOtherUserData();

                    // Reset all form fields to initial state
                    this.getApartmentField().setString("");
                    // The same reset runs in the registerForm cancel and optionsForm close
                    // branches; in all three, gender ends with index 0 ticked rather than none.
                    this.getAddressField().setString("");
                    this.getGenderField().setSelectedIndex(0, true);
                    this.getGenderField().setSelectedIndex(1, false);
                    this.getResidenceField().setString("");
                    this.getProvinceField().setString("");
                    this.getEmailField().setString("");
                    this.getUsernameField().setString("");
                    this.getPasswordField().setString("");
                    this.getConfirmPasswordField().setString("");
                    this.getAnswerField().setString("");
                    // Clearing the alert matters because errorAlert is reused for validation
                    // messages, the wait message and server results.
                    this.getErrorAlert().setTitle("");
                    this.getErrorAlert().setString("");

                    status = "1111111";
                }

                else
                {
                    // Return to register form
                    this.showScreen(null, this.getRegisterForm());
                }

                return;
            }
        }

        // Handle UI Info Form commands
        else if (displayable == userInfoForm)
        {
            // Back keeps whatever was typed, since nothing is reset on the way to infoForm.
            if (command == backCommand)
            {
                // Return to info form
                this.showScreen(null, this.getInfoForm());
                return;
            }

            else if (command == sendCommand)
            {
                // Sanitize input fields
                this.getApartmentField().setString(
                    TextUtil.trimTrailingSpaces(this.getApartmentField().getString()));
                // Trimming runs before the size() checks below, so those checks and the encoded
                // values both see the trimmed text.
                this.getAddressField().setString(
                    TextUtil.trimTrailingSpaces(this.getAddressField().getString()));
                this.getProvinceField().setString(
                    TextUtil.trimTrailingSpaces(this.getProvinceField().getString()));
                this.getSurnameField().setString(
                    TextUtil.trimTrailingSpaces(this.getSurnameField().getString()));
                this.getResidenceField().setString(
                    TextUtil.trimTrailingSpaces(this.getResidenceField().getString()));

                // Build request parameters
                this.responseData = "";

                // Each non-empty field adds one "&key=value" pair with the value URL-encoded; with
                // only apartment filled and the second gender ticked, the string becomes "&no="
                // plus the encoded apartment text followed by "&se=0".
                if (this.getApartmentField().size() > 0)
                    this.responseData = this.responseData + "&no=" + TextUtil.urlEncode(this.getApartmentField().getString());

                if (this.getAddressField().size() > 0)
                    this.responseData = this.responseData + "&ap=" + TextUtil.urlEncode(this.getAddressField().getString());

                // The field holds its template text "aaaa-mm-dd" until edited, and that text is
                // not sent.
                if (this.getBirthdateField().size() > 0 && !this.getBirthdateField().getString().equals("aaaa-mm-dd"))
                    this.responseData = this.responseData + "&fe=" + TextUtil.urlEncode(this.getBirthdateField().getString());

                if (this.getProvinceField().size() > 0)
                    this.responseData = this.responseData + "&pr=" + TextUtil.urlEncode(this.getProvinceField().getString());

                if (this.getSurnameField().size() > 0)
                    this.responseData = this.responseData + "&lo=" + TextUtil.urlEncode(this.getSurnameField().getString());

                if (this.getResidenceField().size() > 0)
                    this.responseData = this.responseData + "&pa=" + TextUtil.urlEncode(this.getResidenceField().getString());

                // One of the three se values is appended in every case; when both boxes are
                // ticked, index 0 wins and se=1 is sent.
                if (this.getGenderField().isSelected(0))
                    this.responseData = this.responseData + "&se=1";
                else if (this.getGenderField().isSelected(1))
                    this.responseData = this.responseData + "&se=0";
                else
                    this.responseData = this.responseData + "&se=3";

                // Only proceed with request if there's data
                if (this.responseData.length() != 0)
                {
                    // The query type q=8 and V2 are fixed, and the user id loses its first
                    // character before encoding, the same way the registration request strips the
                    // leading @.
                    this.responseData = this.responseData +
                    "&q=8&v=V2&u=" +
                    TextUtil.urlEncode(Okeyko.getUserIdStatic().substring(1)) +
                    "&p=" + TextUtil.urlEncode(Okeyko.getUserTokenStatic());

                    // Saved before the fields and responseData are reset below, so the full
                    // request remains readable through getPreviousResponseData.
                    previousResponseData = this.responseData;

                    // Start asynchronous request
                    Thread submissionThread = new Thread(new SearchTask(this));
                    // The request runs on its own thread and this handler does not wait for it;
                    // the forms are cleared and left at once.
                    submissionThread.start();
                }

                // Clear forms and go back
                this.clearAndNavigate();

                // Reset info fields
                this.getApartmentField().setString("");
                // Fields are reset after clearAndNavigate has removed them from the forms, so the
                // next append by the info alert starts from these values.
                this.getAddressField().setString("");
                this.getProvinceField().setString("");
                this.getSurnameField().setString("");
                this.getResidenceField().setString("");
                this.getBirthdateField().setString("aaaa-mm-dd");
                this.getGenderField().setSelectedFlags(new boolean[] { false, false });
                // Cleared so a later errorAlert OK does not see this request text in responseData.
                this.responseData = "";

                return;
            }


        }

        // Handle info form commands
        else if (displayable == infoForm)
        {
            // Cancel removes all appended profile items but leaves their text; it is reset before
            // the next append.
            if (command == cancelCommand)
            {
                // Clear forms and go back
                this.clearAndNavigate();

                return;
            }

            else if (command == sendCommand)
            {
                // Nothing is sent here; infoForm only forwards to userInfoForm, whose send command
                // builds the request.
                this.showScreen(null, this.getUserInfoForm());

                return;
            }
        }

        // Handle Register form commands
        else if (displayable == registerForm)
        {
            // Cancel wipes every registration and profile field, restores the default status and
            // hands control back to the midlet through Entra_PI.
            if (command == cancelCommand)
            {
                // Reset all form fields and leave
                this.getApartmentField().setString("");
                this.getAddressField().setString("");
                this.getGenderField().setSelectedIndex(0, true);
                this.getGenderField().setSelectedIndex(1, false);
                this.getResidenceField().setString("");
                this.getProvinceField().setString("");
                this.getEmailField().setString("");
                this.getUsernameField().setString("");
                this.getPasswordField().setString("");
                this.getConfirmPasswordField().setString("");
                this.getAnswerField().setString("");
                this.getErrorAlert().setTitle("");
                this.getErrorAlert().setString("");

                // status is reset here so a later info alert does not re-append fields from an
                // earlier state.
                status = "1111111";
                ((Okeyko) midlet).Entra_PI();

                return;
            }

            else if (command == submitCommand)
            {
                // Clearing responseData first means an OK on the validation alert takes the
                // non-success path back to registerForm.
                responseData = "";

                // Normalization runs before validation, so checks such as the leading @ and the
                // minimum lengths apply to lowercased, trimmed text.
                this.normalizeFields();

                // Validate all form fields
                String errorMessage = this.getValidationErrorMessage();

                // "0" is the pass value returned by getValidationErrorMessage; any other string is
                // the message to show.
                if (!errorMessage.equals("0"))
                {
                    // Show the appropriate error message
                    getErrorAlert().setType(AlertType.WARNING);
                    getErrorAlert().setTitle(Texts.validationErrorTitle[Texts.language]);
                    getErrorAlert().setString(errorMessage);

                    // Make sure usernames have @ prefix
                    if (errorMessage.equals(Texts.usernameMissingAtText[Texts.language]))
                    {
                        // Adding the prefix, where the field has room for it, lets the next submit
                        // pass this check. For example, "abcd" becomes "@abcd", which also meets
                        // the five-character minimum.
                        if (this.getUsernameField().size() < this.getUsernameField().getMaxSize())
                            this.getUsernameField().setString("@" + this.getUsernameField().getString());
                    }

                    // The alert's OK returns to registerForm because responseData is still empty.
                    this.showScreen(null, this.getErrorAlert());

                    return;
                }

                // The wait message is shown before submitRegistration starts, and
                // submitRegistration keeps re-showing it while it waits.
                this.getErrorAlert().setString(Texts.registrationWait[Texts.language]);
                this.getErrorAlert().setTitle(Texts.registrationPending[Texts.language]);
                this.showScreen(null, this.getErrorAlert());

                // Submit registration
                this.submitRegistration();

                return;
            }
        }

        // Handle options form commands
        else if (displayable == optionsForm)
        {
            // Close does the same full reset as cancel on registerForm before leaving through
            // Entra_PI.
            if (command == closeCommand)
            {
                // Reset all form fields and leave
                this.getApartmentField().setString("");
                this.getAddressField().setString("");
                this.getGenderField().setSelectedIndex(0, true);
                this.getGenderField().setSelectedIndex(1, false);
                this.getResidenceField().setString("");
                this.getProvinceField().setString("");
                this.getEmailField().setString("");
                this.getUsernameField().setString("");
                this.getPasswordField().setString("");
                this.getConfirmPasswordField().setString("");
                this.getAnswerField().setString("");
                this.getErrorAlert().setTitle("");
                this.getErrorAlert().setString("");

                status = "1111111";
                ((Okeyko) midlet).Entra_PI();

                return;
            }

            else if (command == infoCommand)
            {
                // Pre-fill username with @ prefix
                this.getUsernameField().setString("@");

                // Show registration form
                this.showScreen(null, this.getRegisterForm());
                // status is reset after the register form is shown, so registration starts with
                // the default field visibility.
                status = "1111111";

                return;
            }
        }
    }

    //-----------------------------------------------
    // Form/Item Creation Methods
    //-----------------------------------------------

    private Form getInfoForm()
    {
        // Built once; the title and command labels are read from Texts in the language current at
        // that moment and are not updated if Texts.language changes later.
        if (infoForm == null)
        {
            infoForm = new Form(Texts.infoFormTitle[Texts.language]);
            infoForm.addCommand(getCancelCommand());
            infoForm.addCommand(getSendCommand());
            infoForm.setCommandListener(this);
        }

        return infoForm;
    }

    private Command getCancelCommand()
    {
        // The CANCEL type lets the device place it on its usual cancel key; the same object serves
        // two forms.
        if (cancelCommand == null)
            cancelCommand = new Command(Texts.cancelLabel[Texts.language], Command.CANCEL, 0);
        return cancelCommand;
    }

    /**
     * Public entry point: the options form carries only the message item, with a close command and
     * an info command that opens registration.
     */
    public final Form getOptionsForm()
    {
        if (optionsForm == null)
        {
            // Add notice field
            if (messageItem == null)
                messageItem = new StringItem("", Texts.optionsMessage[Texts.language]);

            // The title is empty; the message item is the only content on the screen.
            optionsForm = new Form("", new Item[] { messageItem });

            // Add action commands
            optionsForm.addCommand(getCloseCommand());
            optionsForm.addCommand(getInfoCommand());
            optionsForm.setCommandListener(this);
        }

        return optionsForm;
    }

    private Form getUserInfoForm()
    {
        if (userInfoForm == null)
        {
            userInfoForm = new Form(Texts.userInfoFormTitle[Texts.language]);
            userInfoForm.addCommand(this.getBackCommand());
            userInfoForm.addCommand(this.getSendCommand());
            userInfoForm.setCommandListener(this);
        }

        return userInfoForm;
    }

    private Command getSendCommand()
    {
        if (sendCommand == null)
            sendCommand = new Command(Texts.sendLabel[Texts.language], Command.OK, 0);
        return sendCommand;
    }

    private Form getRegisterForm()
    {
        if (registerForm == null)
        {
            // Item order here is the on-screen order; the items belong to this form for good and
            // are never deleted.
            registerForm = new Form(Texts.registerFormTitle[Texts.language],
                                    new Item[]
                                    {
                                        this.getUsernameField(),
                                        this.getEmailNotice(),
                                        this.getPasswordField(),
                                        this.getConfirmPasswordField(),
                                        this.getEmailField(),
                                        this.getPhoneField(),
                                        this.getAnswerField()
                                    });

            registerForm.addCommand(getSubmitCommand());
            registerForm.addCommand(getCancelCommand());
            registerForm.setCommandListener(this);
        }

        return registerForm;
    }

    private StringItem getEmailNotice()
    {
        if (emailNotice == null) {
            emailNotice = new StringItem(Texts.emailNoticeLabel[Texts.language], "@pepe");
        }
        return emailNotice;
    }

    private TextField getUsernameField()
    {

        // The limit of 15 includes the leading @, which is why the missing-@ fix in commandAction
        // first checks for spare room.
        if (usernameField == null)
        {
            usernameField = new TextField(Texts.usernameLabel[Texts.language],
                                          "",
                                          15,
                                          TextField.ANY);
        }

        return usernameField;
    }

    private TextField getPasswordField()
    {
        if (passwordField == null)
        {
            // Password and confirmation share the 64-character limit and are masked; normalization
            // trims them but keeps their case.
            passwordField = new TextField(Texts.passwordLabel[Texts.language],
                                          "",
                                          64,
                                          TextField.PASSWORD);
        }

        return passwordField;
    }

    private TextField getConfirmPasswordField()
    {
        if (confirmPasswordField == null)
        {
            confirmPasswordField = new TextField(Texts.confirmPasswordLabel[Texts.language],
                                                 "",
                                                 64,
                                                 TextField.PASSWORD);
        }

        return confirmPasswordField;
    }

    private TextField getAnswerField()
    {
        if (answerField == null)
        {
            // NUMERIC input only; its value is later joined to the phone number in the t
            // parameter.
            answerField = new TextField(Texts.answerLabel[Texts.language],
                                        "",
                                        64,
                                        TextField.NUMERIC);
        }

        return answerField;
    }

    private TextField getEmailField()
    {
        if (emailField == null)
        {
            emailField = new TextField(Texts.emailLabel[Texts.language],
                                       "",
                                       64,
                                       TextField.ANY);
        }

        return emailField;
    }

    private Command getOkCommand()
    {
        if (okCommand == null) {
            okCommand = new Command(Texts.okLabel[Texts.language], Command.OK, 0);
        }

        return okCommand;
    }

    private void clearAndNavigate()
    {
        // Holds the item count taken before deleting, because each delete(0) shrinks the form and
        // shifts the remaining items down.
        int i = 0;

        // Clear info form
        i = this.getInfoForm().size();
        // Deleting index 0 repeatedly empties the form; for a form with three items, three passes
        // leave size() at zero.
        while (i > 0)
        {
            this.getInfoForm().delete(0);
            i--;
        }

        // Clear user info form
        i = this.getUserInfoForm().size();
        while (i > 0)
        {
            this.getUserInfoForm().delete(0);
            i--;
        }

        // Show the screen matching the current state
        switch (((Okeyko) midlet).getCarrierHandler().nextAction)
        {
        // The midlet's carrier handler decides where the flow returns: -3 reloads the mail list
        // and -2 shows the home title.
        case -3:
            ((Okeyko) midlet).getMailScreen().reloadMainList();

            return;

        case -2:
            ((Okeyko) midlet).getSessionHandler().showHomeTitle();

            // For any other nextAction value no new screen is set here.
            return;
        }
    }

    private Command getBackCommand()
    {
        if (this.backCommand == null) {
            this.backCommand = new Command(Texts.backLabel[Texts.language], Command.BACK, 0);
        }

        return this.backCommand;
    }

    private Command getInfoCommand()
    {
        if (infoCommand == null) {
            infoCommand = new Command(Texts.registerLabel[Texts.language], Command.OK, 0);
        }

        return infoCommand;
    }

    private Command getCloseCommand()
    {
        if (closeCommand == null) {
            closeCommand = new Command(Texts.closeLabel[Texts.language], Command.CANCEL, 0);
        }

        return closeCommand;
    }

    public final void showInfoAlert()
    {
        // The alert is built once and then reused; FOREVER timeout means it stays until its OK
        // command is pressed.
        if (this.infoAlert == null)
        {
            this.infoAlert = new Alert(Texts.infoAlertTitle[Texts.language],
                                       Texts.infoAlertText[Texts.language],
                                       null,
                                       AlertType.INFO);
            this.infoAlert.addCommand(this.getOkCommand());
            this.infoAlert.setCommandListener(this);
            this.infoAlert.setTimeout(Alert.FOREVER);
        }

        this.showScreen(null, this.infoAlert);
    }

    private Alert getErrorAlert()
    {
        if (errorAlert == null)
        {
            // Starts with an empty title; its title, text and type are set each time before it is
            // shown.
            errorAlert = new Alert("");
            errorAlert.addCommand(this.getOkCommand());
            errorAlert.setCommandListener(this);
            errorAlert.setTimeout(Alert.FOREVER);
        }

        return errorAlert;
    }

    private Command getSubmitCommand()
    {
        if (submitCommand == null)
            submitCommand = new Command(Texts.submitLabel[Texts.language], Command.OK, 0);
        return submitCommand;
    }

    private TextField getPhoneField()
    {
        if (phoneField == null)
        {
            // Up to 10 digits; it is not validated and is sent with the answer appended in the t
            // parameter.
            phoneField = new TextField(Texts.phoneLabel[Texts.language],
                                       "",
                                       10,
                                       TextField.NUMERIC);
        }

        return phoneField;
    }

    private TextField getApartmentField()
    {
        if (this.apartmentField == null)
        {
            this.apartmentField = new TextField(Texts.apartmentLabel[Texts.language],
                                                "",
                                                32,
                                                TextField.ANY);
        }

        return this.apartmentField;
    }

    private TextField getAddressField()
    {
        if (this.addressField == null)
        {
            this.addressField = new TextField(Texts.addressLabel[Texts.language],
                                              "",
                                              32,
                                              TextField.ANY);
        }

        return this.addressField;
    }

    private TextField getProvinceField()
    {
        if (this.provinceField == null)
        {
            this.provinceField = new TextField(Texts.provinceLabel[Texts.language],
                                               "",
                                               32,
                                               TextField.ANY);
        }

        return this.provinceField;
    }

    private TextField getSurnameField()
    {
        if (this.surnameField == null)
        {
            this.surnameField = new TextField(Texts.surnameLabel[Texts.language],
                                              "",
                                              32,
                                              TextField.ANY);
        }

        return this.surnameField;
    }

    private TextField getBirthdateField()
    {
        if (this.birthdateField == null)
        {
            // The template text is exactly ten characters, filling the ten-character limit until
            // the user replaces it.
            this.birthdateField = new TextField(Texts.birthdateLabel[Texts.language],
                                                "aaaa-mm-dd",
                                                10,
                                                TextField.ANY);
        }

        return this.birthdateField;
    }

    private TextField getResidenceField()
    {
        if (this.residenceField == null)
        {
            this.residenceField = new TextField(Texts.residenceLabel[Texts.language],
                                                "",
                                                32,
                                                TextField.ANY);
        }

        return this.residenceField;
    }

    private ChoiceGroup getGenderField()
    {
        if (this.genderField == null)
        {
            // MULTIPLE mode lets the flag arrays set or clear both entries at once; the
            // two-element arrays match the two appended options.
            this.genderField = new ChoiceGroup(Texts.genderLabel[Texts.language],
                                               ChoiceGroup.MULTIPLE);
            this.genderField.append(Texts.genderFirstOption[Texts.language], null);
            this.genderField.append(Texts.genderSecondOption[Texts.language], null);
            this.genderField.setSelectedFlags(new boolean[] { false, false });
        }

        return this.genderField;
    }

    protected final void setFormState(String value)
    {
        // The value must have at least seven characters, since commandAction reads positions 0 to
        // 6; a '0' at a position adds that field.
        this.status = value;
    }

    //-------------------------------------------------
    // Registration Form Processing
    //-------------------------------------------------

    /**
     * Sanitizes all registration form fields
     */
    private void normalizeFields()
    {

        // Username and email are lowercased before trimming; password, confirmation, answer and
        // phone keep their case.
        this.getUsernameField().setString(this.getUsernameField().getString().toLowerCase());
        this.getUsernameField().setString(TextUtil.trimTrailingSpaces(this.getUsernameField().getString()));
        this.getPasswordField().setString(TextUtil.trimTrailingSpaces(this.getPasswordField().getString()));
        this.getConfirmPasswordField().setString(TextUtil.trimTrailingSpaces(this.getConfirmPasswordField().getString()));

        this.getEmailField().setString(this.getEmailField().getString().toLowerCase());
        this.getEmailField().setString(TextUtil.trimTrailingSpaces(this.getEmailField().getString()));
        this.getAnswerField().setString(TextUtil.trimTrailingSpaces(this.getAnswerField().getString()));
        this.getPhoneField().setString(TextUtil.trimTrailingSpaces(this.getPhoneField().getString()));
    }

    /**
     * Checks the registration fields in order
     *
     * @return the message of the first failed check, or "0" if all pass
     */
    private String getValidationErrorMessage()
    {
        // Checks run in a fixed order and the first failure wins. For example, "@ab" passes the
        // empty, @ and character checks but fails the length check, because the minimum of 5
        // counts the @.
        if (this.getUsernameField().getString().length() == 0)
            return Texts.usernameEmptyText[Texts.language];
        if (this.getUsernameField().getString().charAt(0) != '@')
            return Texts.usernameMissingAtText[Texts.language];
        if (TextUtil.containsInvalidChars(this.getUsernameField().getString()))
            return Texts.usernameInvalidText[Texts.language];
        if (this.getUsernameField().getString().length() < 5)
            return Texts.usernameTooShortText[Texts.language];
        if (this.getPasswordField().getString().length() == 0)
            return Texts.passwordEmptyText[Texts.language];
        // The password is checked for characters TextUtil rejects before its length, so a short
        // password with a bad character reports the character error.
        if (TextUtil.containsInvalidChars(this.getPasswordField().getString()))
            return Texts.passwordInvalidText[Texts.language];
        if (this.getPasswordField().getString().length() < 4)
            return Texts.passwordTooShortText[Texts.language];
        // Both password fields were trimmed by normalizeFields, so trailing spaces alone cannot
        // cause a mismatch.
        if (!this.getPasswordField().getString().equals(this.getConfirmPasswordField().getString()))
            return Texts.passwordMismatchText[Texts.language];
        if (this.getEmailField().getString().length() == 0)
            return Texts.emailEmptyText[Texts.language];
        if (TextUtil.containsInvalidChars(this.getEmailField().getString()))
            return Texts.emailInvalidText[Texts.language];
        // Phone and answer are never checked; "0" means every check above passed.
        return "0";
    }

    /**
     * Submits registration data to server
     */
    private void submitRegistration()
    {
        // Normalize input data
        this.normalizeFields();

        // Build request parameters
        responseData = "&u=" +
        TextUtil.urlEncode(this.getUsernameField().getString().substring(1)) +
        "&p=" + TextUtil.urlEncode(this.getPasswordField().getString()) +
        "&e=" + TextUtil.urlEncode(this.getEmailField().getString()) +
        "&q=" + 7 +
        "&t=" +
        TextUtil.urlEncode(this.getPhoneField().getString() +
                           this.getAnswerField().getString());

        // The request drops the username's leading @, fixes q at 7 and joins phone then answer
        // into t; phone "123" with answer "45" encodes "12345". sentRequest keeps this exact text
        // so the loop below can tell when responseData has been replaced.
        String sentRequest = responseData;

        // Submit registration request
        Thread submissionThread = new Thread(new RegisterTask(this));
        // The task is handed this instance; the wait below ends once responseData no longer equals
        // sentRequest, for example through setResponseData.
        submissionThread.start();

        // INFO type and the pending title stay in place for any reply that does not match a code
        // handled below.
        this.getErrorAlert().setType(AlertType.INFO);
        this.getErrorAlert().setTitle(Texts.registrationPending[Texts.language]);

        // Wait for response
        while (responseData.equals(sentRequest))
        {
            // Display waiting message
            this.getErrorAlert().setString(Texts.registrationWait[Texts.language]);
            // The loop spins, re-showing the wait alert until responseData changes; the volatile
            // field makes the task thread's write visible here.
            this.showScreen(null, this.getErrorAlert());
        }

        // When Okeyko.mainPaused is false, the no-response message is shown whatever
        // responseData holds. Otherwise spaces are stripped first so that " 1" still matches "1".
        if (Okeyko.mainPaused)
        {
            // Remove any spaces from response
            responseData = TextUtil.replaceIgnoreCase(responseData,
                                                      " ",
                                                      "");

            // Default text set first: replies "-2", "-6", "-7" and any unlisted value, such as
            // "5", keep it with the INFO type and pending title.
            this.getErrorAlert().setString(Texts.responseDefaultText[Texts.language]);

            // Process the response codes
            if (responseData.equals("-1"))
            {
                // "-1", "-3" and "-4" become warnings, each with its own message from Texts.
                this.getErrorAlert().setType(AlertType.WARNING);
                this.getErrorAlert().setTitle(Texts.responseErrorTitle[Texts.language]);
                this.getErrorAlert().setString(Texts.errorCode1Text[Texts.language]);
            }
            else if (responseData.equals("-2"))
            {
                // Nothing to change
            }
            else if (responseData.equals("-3"))
            {
                this.getErrorAlert().setType(AlertType.WARNING);
                this.getErrorAlert().setTitle(Texts.responseErrorTitle[Texts.language]);
                this.getErrorAlert().setString(Texts.errorCode3Text[Texts.language]);
            }
            else if (responseData.equals("-4"))
            {
                this.getErrorAlert().setType(AlertType.WARNING);
                this.getErrorAlert().setTitle(Texts.responseErrorTitle[Texts.language]);
                this.getErrorAlert().setString(Texts.errorCode4Text[Texts.language]);
            }
            else if (responseData.equals("-7") ||
                    responseData.equals("-6"))
            {
                // Nothing to change
            }
            else if (responseData.equals("0"))
            {
                // "0" and "-8" are shown as ERROR alerts.
                this.getErrorAlert().setType(AlertType.ERROR);
                this.getErrorAlert().setTitle(Texts.responseErrorTitle[Texts.language]);
                this.getErrorAlert().setString(Texts.errorCode0Text[Texts.language]);
            }
            else if (responseData.equals("-8"))
            {
                this.getErrorAlert().setType(AlertType.ERROR);
                this.getErrorAlert().setTitle(Texts.responseErrorTitle[Texts.language]);
                this.getErrorAlert().setString(Texts.errorCode8Text[Texts.language]);
            }
            else if (responseData.equals("1"))
            {
                // On "1" responseData stays "1", so the errorAlert OK handler then stores the
                // credentials and resets the forms.
                this.getErrorAlert().setType(AlertType.INFO);
                this.getErrorAlert().setTitle(Texts.responseOkTitle[Texts.language]);
                this.getErrorAlert().setString(Texts.responseOkText[Texts.language]);
            }
        }
        else
        {
            // This case is reached when Okeyko.mainPaused is false once the loop has ended.
            this.getErrorAlert().setType(AlertType.ERROR);
            // The no-response message replaces whatever the reply held, and responseData is left
            // without space stripping.
            this.getErrorAlert().setTitle(Texts.noResponseTitle[Texts.language]);
            this.getErrorAlert().setString(Texts.noResponseText[Texts.language]);
        }

        // Show result
        this.showScreen(null, this.getErrorAlert());
    }

    //-------------------------------------------------
    // Access for the request tasks
    //-------------------------------------------------

    static MIDlet getMidlet(AccountForms forms)
    {
        // Static, package-level accessors taking the instance let the request tasks reach private
        // state without public getters.
        return forms.midlet;
    }

    static String getPreviousResponseData(AccountForms forms)
    {
        return forms.previousResponseData;
    }

    static String getResponseData(AccountForms forms)
    {
        return forms.responseData;
    }

    /**
     * Returns the value it stored, so a caller can assign and use the reply in one expression.
     */
    static String setResponseData(AccountForms forms, String value)
    {
        forms.responseData = value;
        return value;
    }
}
