/*
 * Exercises screens reached from the main menu of a logged-in phone: the member's own status and
 * statuses on two other networks, an SMS and an invitation, and the services, settings and help
 * pages, each of which must return to where it was opened. Effects outside the phone are checked
 * in Phone.SERVER's statuses and outbox lists. The phone fills these lists asynchronously, so
 * waitForLine polls them.
 */
package app.okey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class MenuTest {

    static void waitForLine(List<String> lines, String line) throws InterruptedException {
        // Polls up to 100 times at 50 ms, about five seconds; the failure message prints the whole
        // list, so it shows what arrived instead.
        for (int i = 0; i < 100 && !lines.contains(line); i++) {
            Thread.sleep(50);
        }
        assertTrue(lines + " lacks " + line, lines.contains(line));
    }

    @Test
    public void ownStatusAndOtherNetworksWithSavedAccounts() throws Exception {
        Phone phone = StartTest.english();
        String me = AccountTest.member(phone);
        // Entry 7 opens UpdateState; there, entry 0 leads to the own-status screen, where entry 2
        // asks for an away text.
        phone.select(7);
        phone.waitFor("UpdateState");
        phone.select(0);
        phone.waitFor("Okeyko");
        phone.select(2);
        TextBox text = (TextBox) phone.waitFor("Away");
        text.setString("back soon");
        phone.press("OK");
        // The server line carries state 2, the entry chosen, and the typed text.
        waitForLine(Phone.SERVER.statuses, "status of " + me + " (2): back soon");
        phone.press(phone.waitFor("Okeyko"), "Back");

        phone.waitFor("UpdateState");
        phone.select(1);
        // While no account is saved, choosing a network opens the account form; only after OK does
        // the same entry open the status TextBox.
        Form account = (Form) phone.waitFor("Facebook");
        ((TextField) account.get(0)).setString("Face.User");
        ((TextField) account.get(1)).setString("fbpass");
        phone.press("OK");
        phone.waitFor("UpdateState");
        phone.select(1);
        TextBox box = (TextBox) phone.waitFor("Facebook");
        box.setString("on facebook");
        phone.press(box, "OK");
        // The user name reaches the server in lower case: "Face.User" appears as "face.user".
        waitForLine(Phone.SERVER.statuses, "status on network 2 of face.user: on facebook");

        phone.waitFor("UpdateState");
        phone.select(2);
        phone.waitFor(account);
        ((TextField) account.get(0)).setString("tweeter");
        phone.press("OK");
        phone.waitFor("UpdateState");
        phone.select(2);
        phone.waitFor(account);
        ((TextField) account.get(0)).setString("tweeter");
        ((TextField) account.get(1)).setString("twpass");
        phone.press("OK");
        phone.waitFor("UpdateState");
        phone.select(2);
        phone.waitFor(box);
        box.setString("on twitter");
        phone.press(box, "OK");
        waitForLine(Phone.SERVER.statuses, "status on network 3 of tweeter: on twitter");

        phone.waitFor("UpdateState");
        // After the confirmed deletion, choosing Facebook again brings back the account form.
        phone.press("Delete accounts");
        phone.waitFor("Forget the accounts saved on this phone?");
        phone.press("OK");
        phone.waitFor("UpdateState");
        phone.select(1);
        phone.waitFor(account);
    }

    @Test
    public void smsAndInvitationGoToTheOutbox() throws Exception {
        Phone phone = StartTest.english();
        String me = AccountTest.member(phone);
        phone.select(5);
        Form sms = (Form) phone.waitFor("SMS");
        ((TextField) sms.get(0)).setString("5551234");
        phone.press("Send");
        Thread.sleep(300);
        phone.waitFor(sms);
        ((TextField) sms.get(1)).setString("hi by sms");
        phone.press("Send");
        waitForLine(Phone.SERVER.outbox, "sms from @" + me.substring(1) + " to 5551234: hi by sms");
        assertEquals(1, Phone.SERVER.outbox.stream().filter(l -> l.contains("5551234")).count());

        phone.waitFor(me);
        phone.press("Invite a friend");
        Form invite = (Form) phone.waitFor("");
        ((TextField) invite.get(0)).setString("5559876");
        phone.press("Send");
        // The invitation text is the first entry of Labels.dataKindLabel.
        waitForLine(Phone.SERVER.outbox, "invitation to 5559876: " + Labels.dataKindLabel[0]);
    }

    @Test
    public void servicesSettingsAndHelpPagesComeBack() throws Exception {
        Phone phone = StartTest.english();
        String me = AccountTest.member(phone);
        phone.select(8);
        phone.waitFor("Services");
        phone.press("OK");
        phone.waitFor(me);

        phone.press("Settings");
        phone.waitFor("Settings");
        phone.press("Back");
        phone.waitFor(me);

        phone.press("Help");
        phone.waitFor("Menu");
        phone.press("Back");
        phone.waitFor(me);

        phone.select(5);
        Form sms = (Form) phone.waitFor("SMS");
        // Help on the SMS and contacts screens returns to those same forms, not to the menu.
        phone.press("Help");
        phone.waitFor("SMS");
        phone.press("Back");
        phone.waitFor(sms);
        phone.press("Cancel");
        phone.waitFor(me);

        phone.select(4);
        Form contacts = (Form) phone.waitFor("Contacts");
        phone.press("Help");
        phone.waitFor("Contacts");
        phone.press("Back");
        phone.waitFor(contacts);
    }
}
