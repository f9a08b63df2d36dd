/*
 * Drives the MIDlet end to end through a scripted Phone against a test server. It covers the
 * register checks, login warnings and refusals, the two-part profile prompt, the login options,
 * disconnect, data deletion, and a server that hangs or cannot be reached. The static helpers
 * build on each other: register leaves the phone on the login form, login fills and submits it,
 * and completeProfile answers the profile prompt. member chains all three to give a logged-in user
 * on the menu. Each test makes fresh user codes with newCode, so accounts made by other tests or
 * runs do not clash.
 */
package app.okey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class AccountTest {

    /**
     * Counts the codes made by newCode in this JVM, so no two calls in one run repeat a code.
     */
    static int users;
    /**
     * Microseconds since an arbitrary origin, cut to six digits (0 to 999999), so codes from
     * separate runs very likely differ while keeping one fixed width.
     */
    static final long RUN = System.nanoTime() / 1000 % 1000000;

    /** A new user code; codes made later sort after earlier ones. */
    static String newCode() {
        // Gives thirteen characters: '@u', six digits of RUN and five of the counter. For example,
        // RUN 42 and users 3 give "@u00004200003". The code holds only letters, digits and '@',
        // and it is long enough for the five-character minimum. The fixed widths make string order
        // follow the counter up to 99999 codes.
        return String.format("@u%06d%05d", RUN, users++);
    }

    /** Registers code through the register form and leaves the phone on the login form. */
    static void register(Phone phone, String code, String pass) throws Exception {
        phone.waitFor("Okeyko");
        // The second start entry leads to the screen that offers Register.
        phone.select(1);
        phone.waitFor("");
        phone.press("Register");
        Form form = (Form) phone.waitFor("New account");
        // The e-mail is built from the code, so each account gets its own address.
        fill(form, code, pass, pass, code.substring(1) + "@mail.example");
        phone.press("Register");
        phone.waitFor("Account created");
        phone.press("OK");
        phone.waitFor("Saved data");
        // Cancel answers the saved-data question; login types the credentials itself afterwards.
        phone.press("Cancel");
    }

    /**
     * Sets the code, the password, its repeat and the e-mail; item 1 of the form is left as it is.
     */
    static void fill(Form form, String code, String pass, String again, String email) {
        ((TextField) form.get(0)).setString(code);
        ((TextField) form.get(2)).setString(pass);
        ((TextField) form.get(3)).setString(again);
        ((TextField) form.get(4)).setString(email);
    }

    /** Logs in from the login form. */
    static void login(Phone phone, String code, String pass) throws Exception {
        // Waits until the login form is current, so the fields are typed into the form on screen
        // and Login is pressed on it.
        phone.waitFor(phone.app.getObject());
        phone.app.getUSER().setString(code);
        phone.app.getPASS().setString(pass);
        phone.press(phone.app.getObject(), "Login");
    }

    /** A registered user with a complete profile, logged in and on the menu. */
    static String member(Phone phone) throws Exception {
        String code = newCode();
        register(phone, code, "secret");
        login(phone, code, "secret");
        completeProfile(phone);
        // The menu is found by the user code, so this wait confirms the login reached it.
        phone.waitFor(code);
        return code;
    }

    static void completeProfile(Phone phone) throws Exception {
        // By default the gender is chosen too, so the profile is left complete.
        completeProfile(phone, true);
    }

    /** Fills every field the profile lacks; the gender is chosen only when asked to. */
    static void completeProfile(Phone phone, boolean gender) throws Exception {
        phone.waitFor("Your profile is incomplete. Please fill in the missing fields.");
        phone.press("OK");
        Form first = (Form) phone.waitFor("Your profile (1/2)");
        ((TextField) first.get(0)).setString("5B");
        ((TextField) first.get(1)).setString("Main street 1 & 2");
        ((TextField) first.get(2)).setString("1990-02-03");
        phone.press("Send");
        Form second = (Form) phone.waitFor("Your profile (2/2)");
        ((TextField) second.get(0)).setString("North");
        ((TextField) second.get(1)).setString("Smith");
        ((TextField) second.get(2)).setString("Town");
        // Leaving the gender unchosen makes the server keep a profile without it, so the next
        // login asks for that one field alone.
        if (gender) {
            ((ChoiceGroup) second.get(3)).setSelectedIndex(1, true);
        }
        phone.press("Send");
    }

    @Test
    public void registerFormChecksEachFieldAndCreatesTheAccountOnce() throws Exception {
        Phone phone = StartTest.english();
        phone.select(1);
        phone.waitFor("");
        phone.press("Register");
        Form form = (Form) phone.waitFor("New account");
        String code = newCode();
        // Each row breaks one rule, checked in field order: code, password, repeat, e-mail. The
        // fields before the broken one are valid, so the expected message in the last column can
        // only come from that rule.
        String[][] cases = {
            {"", "pass1", "pass1", "a@b.example", "Enter a user code"},
            {"abcdefghijklmno", "pass1", "pass1", "a@b.example", "The user starts with @"},
            {code.substring(1), "pass1", "pass1", "a@b.example", "The user starts with @"},
            {"@ab!cd", "pass1", "pass1", "a@b.example", "The user holds invalid characters"},
            {"@abc", "pass1", "pass1", "a@b.example", "The user needs at least 5 characters"},
            {code, "", "", "a@b.example", "Enter a password"},
            {code, "abc", "abc", "a@b.example", "The password needs at least 4 characters"},
            {code, "pass1", "pass2", "a@b.example", "The passwords differ"},
            {code, "pass1", "pass1", "", "Enter your e-mail"},
            {code, "pass1", "pass1", "a b@c", "The e-mail holds invalid characters"},
        };
        // After each alert, OK must bring back the same form object, or the next fill would go to
        // a screen that is no longer shown.
        for (String[] c : cases) {
            fill(form, c[0], c[1], c[2], c[3]);
            phone.press(form, "Register");
            phone.waitFor(c[4]);
            phone.press("OK");
            phone.waitFor(form);
        }
        assertEquals("@", ((TextField) form.get(0)).getString().substring(0, 1));

        // A valid row with an e-mail of its own creates the account.
        fill(form, code, "pass1", "pass1", code.substring(1) + "@b.example");
        phone.press(form, "Register");
        phone.waitFor("Your account was made. Press OK to log in.");
        phone.press("OK");
        phone.waitFor("This phone holds data saved before. Delete the login saved before?");
        // Before the saved-data question is answered, the login fields already hold the new code
        // and password.
        assertEquals(code, phone.app.getUSER().getString());
        assertEquals("pass1", phone.app.getPASS().getString());
        phone.press("OK");
        phone.waitFor(phone.app.getObject());

        phone.press("Back");
        phone.waitFor("Okeyko");
        phone.select(1);
        phone.waitFor("");
        phone.press("Register");
        // The register screen is the same Form instance as before, so fill reaches it without
        // another wait. A second registration of the code must be refused.
        fill(form, code, "pass1", "pass1", "other@b.example");
        phone.press(form, "Register");
        phone.waitFor("That user code is taken");
    }

    @Test
    public void loginWarnsRefusesAndAsksForTheMissingProfileOnce() throws Exception {
        Phone phone = StartTest.english();
        String code = newCode();
        register(phone, code, "secret");
        // Each row breaks one rule that the phone checks before anything is sent: minimum lengths,
        // spaces, and the leading '@'.
        String[][] cases = {
            {"@ab", "secret", "The user is too short"},
            {code, "abc", "The password is too short"},
            {"@ab cd", "secret", "The user has spaces"},
            {code, "sec ret", "The password has spaces"},
            {"abcdefghijklmno", "secret", "The user starts with @"},
            {code.substring(1), "secret", "The user starts with @"},
        };
        for (String[] c : cases) {
            login(phone, c[0], c[1]);
            phone.waitFor(c[2]);
            // No button leads back from the warning, so the test puts the login form on screen
            // itself.
            phone.app.getDisplay().setCurrent(phone.app.getObject());
        }
        // The last row typed the code without its '@', yet the field is expected to hold the full
        // code again.
        assertEquals(code, phone.app.getUSER().getString());

        // A well-formed but wrong password reaches the server and comes back as a refusal.
        login(phone, code, "wrong");
        phone.waitFor("Wrong user or password");
        phone.app.getDisplay().setCurrent(phone.app.getObject());

        login(phone, code, "secret");
        completeProfile(phone, false);
        List menu = (List) phone.waitFor(code);
        // The server's profile line must list the six fields, with the '&' kept and no gender
        // entry.
        MenuTest.waitForLine(Phone.SERVER.profiles, "profile " + code + ": {no=5B, pa=Town, pr=North, lo=Smith, ap=Main street 1 & 2, fe=1990-02-03}");
        phone.press(menu, "Log out");
        phone.press("Yes");
        login(phone, code, "secret");
        // On this second login only the gender is missing: the first form is sent unchanged, and
        // the second holds just the gender choice.
        phone.waitFor("Your profile is incomplete. Please fill in the missing fields.");
        phone.press("OK");
        phone.waitFor("Your profile (1/2)");
        phone.press("Send");
        Form second = (Form) phone.waitFor("Your profile (2/2)");
        assertEquals(1, second.size());
        ((ChoiceGroup) second.get(0)).setSelectedIndex(1, true);
        phone.press("Send");
        phone.waitFor(menu);
        phone.press(menu, "Log out");
        phone.press("Yes");
        // With the profile now complete, login goes straight to the menu.
        login(phone, code, "secret");
        phone.waitFor(menu);
    }

    @Test
    public void loginWithOkysWaitingOpensTheReceivedList() throws Exception {
        Phone phone = StartTest.english();
        String sender = member(phone);
        String code = newCode();
        phone.press("Log out");
        phone.press("Yes");
        // Back leaves the login form for the start screen, where register begins.
        phone.press("Back");
        register(phone, code, "secret");
        phone.app.getSettingsStore();
        // The oky is posted straight to the send address in the sender's name, without the phone,
        // so it waits on the server for code; both codes go without their '@'.
        String request = "&q=-1&u=" + sender.substring(1) + "&p=secret&d0=" + code.substring(1) + "&m=hello";
        assertTrue(TextUtil.httpRequest(TextUtil.getSendUrl(), "POST", request.getBytes()).startsWith("<r>4</r>"));
        login(phone, code, "secret");
        completeProfile(phone);
        // With an oky waiting, login opens the received list rather than the menu.
        List received = (List) phone.waitFor("Received okys");
        // The list shows the sender cut to nine characters plus "...", e.g. "@u0000420..." for
        // "@u00004200003".
        assertEquals(sender.substring(0, 9) + "...", received.getString(0));
    }

    @Test
    public void loginOptionsRememberAutomaticAndShowPassword() throws Exception {
        Phone phone = StartTest.english();
        String code = member(phone);
        phone.press("Log out");
        phone.press("Yes");
        phone.waitFor(phone.app.getObject());

        ChoiceGroup options = phone.app.getChoiceGroup();
        // Option 2 switches the password field's constraints to ANY. The loop polls up to 100
        // times at 50 ms, about five seconds.
        options.setSelectedIndex(2, true);
        for (int i = 0; i < 100 && phone.app.getPASS().getConstraints() != TextField.ANY; i++) {
            Thread.sleep(50);
        }
        assertEquals(TextField.ANY, phone.app.getPASS().getConstraints());

        // Option 0 only takes effect once the warning is accepted.
        options.setSelectedIndex(0, true);
        phone.waitFor("Warning");
        phone.press("I agree");
        phone.waitFor(phone.app.getObject());
        // Option 1 brings up no prompt: 600 ms later the login form is still current.
        options.setSelectedIndex(1, true);
        Thread.sleep(600);
        assertEquals(phone.app.getObject(), phone.screen());

        phone.press("Help");
        phone.waitFor("Login");
        phone.press("Back");
        phone.waitFor(phone.app.getObject());
        login(phone, code, "secret");
        phone.waitFor(code);

        // A fresh start with options 0 and 1 set goes from the first start entry straight to the
        // menu, without the form.
        phone = Phone.start();
        phone.waitFor("Okeyko");
        phone.select(0);
        phone.waitFor(code);
    }

    @Test
    public void rememberedLoginFillsTheFormAndDisconnectOffersAutomaticLogin() throws Exception {
        Phone phone = StartTest.english();
        String code = member(phone);
        phone.press("Log out");
        phone.press("Yes");
        // Only option 0 is ticked, so the next start fills the form but does not log in.
        phone.app.getChoiceGroup().setSelectedIndex(0, true);
        phone.waitFor("Warning");
        phone.press("I agree");
        login(phone, code, "secret");
        phone.waitFor(code);

        phone.press("Disconnect");
        phone.waitFor("Disconnect?");
        phone.press("OK");
        // Disconnecting offers automatic login; Cancel declines it, so option 1 stays off.
        phone.waitFor("Log in automatically next time?");
        phone.press("Cancel");

        phone = Phone.start();
        phone.waitFor("Okeyko");
        phone.select(0);
        // On a fresh start the warning comes again before the filled form.
        phone.waitFor("Warning");
        phone.press("I agree");
        phone.waitFor(phone.app.getObject());
        assertEquals(code, phone.app.getUSER().getString());
        assertEquals("secret", phone.app.getPASS().getString());
        assertTrue(phone.app.getChoiceGroup().isSelected(0) && !phone.app.getChoiceGroup().isSelected(1));
    }

    @Test
    public void deleteDataWipesThePhone() throws Exception {
        Phone phone = StartTest.english();
        member(phone);
        // Writes a contact and a sent oky straight into the store, so there is something to
        // delete.
        phone.app.getSettingsStore().saveContact(new Record("@ana", "", "", "", 0, 0));
        phone.app.getSettingsStore().saveSentMessage("hi", "@ana;", true);
        phone.press("Delete data");
        phone.waitFor("Delete data");
        phone.press("Yes");
        // After deletion the app returns to the menu, and the store must hold no records at all.
        phone.waitFor(phone.app.getSessionHandler().getMenuList());
        assertFalse(phone.app.getSettingsStore().hasAnyRecords());
    }

    @Test
    public void abortAsksAndAServerThatIsDownEndsInAnError() throws Exception {
        Phone phone = StartTest.english();
        // The test's HTTP requests follow http.proxyPort, so changing it redirects them; each
        // finally restores it.
        String port = System.getProperty("http.proxyPort");
        // A socket that listens but never answers keeps the login request waiting, so the Abort
        // prompt can be tried: Yes keeps waiting, No returns to the login form.
        try (ServerSocket silent = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
            phone.select(0);
            login(phone, "@someone", "secret");
            phone.waitFor("Logging in");
            // Gives the request time to start before Abort is pressed.
            Thread.sleep(500);
            phone.press("Abort");
            phone.waitFor("Keep waiting for the answer?");
            phone.press("Yes");
            phone.waitFor("Logging in");
            phone.press("Abort");
            phone.press("No");
            phone.waitFor(phone.app.getObject());
        } finally {
            System.setProperty("http.proxyPort", port);
        }
        // Opening and at once closing a socket leaves a port with nothing listening, so the next
        // login fails to connect. It must end in an error alert with non-empty text.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        try {
            login(phone, "@someone", "secret");
            Alert error = (Alert) phone.waitFor("Error");
            assertNotEquals("", error.getString());
        } finally {
            System.setProperty("http.proxyPort", port);
        }
    }
}
