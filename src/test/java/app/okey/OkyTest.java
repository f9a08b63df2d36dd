/*
 * Tests the oky flows of a logged-in phone against the test server: sending to typed or ticked
 * codes, failed okys kept as drafts, and the received, sent and failed lists. It covers their
 * detail, reply, forward, resend and delete commands, the fetch limit, the offline lists and the
 * automatic update thread. other(), okyFrom() and fetch() call the server directly through
 * TextUtil.httpRequest, acting as other users' phones. They create recipients, push okys to the
 * member and read what a recipient got. Local results are read through the app's StorageManager,
 * and count() reads a null array as zero.
 */
package app.okey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class OkyTest {

    /** Registers a user on the server with a complete profile, as another phone would. */
    static String other() {
        // Both requests carry the user without its @ and the password "secret", which okyFrom and
        // fetch reuse, and each must be answered "1".
        String code = AccountTest.newCode();
        String user = "&u=" + code.substring(1) + "&p=secret";
        assertEquals("1", TextUtil.httpRequest(TextUtil.getUpdateUrl(), "POST", (user + "&e=" + code.substring(1) + "@mail.example&q=7&t=1").getBytes()));
        assertEquals("1", TextUtil.httpRequest(TextUtil.getUpdateUrl(), "POST", (user + "&q=8&no=1&ap=a&fe=2000-01-01&pr=p&lo=l&pa=c&se=1").getBytes()));
        return code;
    }

    /** Sends an oky from another user's phone. */
    static void okyFrom(String from, String to, String text) {
        // The recipient's @ is dropped and the text URL-encoded; the reply must begin with
        // "<r>4</r>".
        String request = "&q=-1&u=" + from.substring(1) + "&p=secret&d0=" + to.substring(1) + "&m=" + TextUtil.urlEncode(text);
        assertTrue(TextUtil.httpRequest(TextUtil.getSendUrl(), "POST", request.getBytes()).startsWith("<r>4</r>"));
    }

    /** The okys waiting for code on the server, fetched and so delivered. */
    static String fetch(String code) {
        // Because fetching delivers the okys, the update test uses it to take an oky away before
        // the phone can get it.
        return TextUtil.httpRequest(TextUtil.getUpdateUrl(), "POST", ("&q=1&u=" + code.substring(1) + "&p=secret").getBytes());
    }

    static int count(Message[] messages) {
        return messages == null ? 0 : messages.length;
    }

    @Test
    public void writeAnOkyToTypedCodesMovesItFromFailedToSent() throws Exception {
        Phone phone = StartTest.english();
        String me = AccountTest.member(phone);
        String bob = other();
        String carl = other();
        // Only bob is stored as a contact, and carl is typed without his @ so that the To field
        // has to add it.
        phone.app.getSettingsStore().saveContact(new Record(bob, "", "Bob", "", 0, 0));
        phone.select(0);
        TextBox editor = (TextBox) phone.waitFor("Oky");
        editor.setString("hello there");
        phone.press("Recipients");
        Form contacts = (Form) phone.waitFor("Contacts");
        ((TextField) contacts.get(0)).setString(bob + " " + carl.substring(1));
        // The pause gives the field time to turn the space into ";" and put @ before carl's code.
        Thread.sleep(400);
        assertEquals(bob + ";@" + carl.substring(1), ((TextField) contacts.get(0)).getString());
        phone.press("Send");
        phone.waitFor("Your oky was sent");
        phone.done();
        // A successful send leaves no failed oky, and the sent record holds the text as its
        // subject and the recipients, each followed by ";", as its body.
        assertEquals(0, count(phone.app.getSettingsStore().loadDraftMessages()));
        Message[] sent = phone.app.getSettingsStore().loadSentMessages();
        assertEquals("hello there", sent[0].getSubject());
        assertEquals(bob + ";" + carl + ";", sent[0].getBody());
        // The recipient sees the sender's code in <u> before the text in <m>.
        assertTrue(fetch(bob).contains("<u>" + me + "</u><m>hello there</m>"));
        assertTrue(fetch(carl).contains("<m>hello there</m>"));

        phone.waitFor(me);
        phone.select(0);
        editor.setString("ticked only");
        phone.press("Recipients");
        phone.waitFor(contacts);
        // The second oky goes only to the ticked row 0, bob, the one stored contact.
        ContactTest.tick(phone, contacts, 0);
        phone.press("Back");
        phone.waitFor(editor);
        phone.press("Send");
        phone.waitFor("Your oky was sent");
        phone.done();
        assertTrue(fetch(bob).contains("<m>ticked only</m>"));
    }

    @Test
    public void anUnknownRecipientLeavesTheOkyInFailedOkysAndCancelAsksToKeepIt() throws Exception {
        Phone phone = StartTest.english();
        AccountTest.member(phone);
        phone.select(0);
        TextBox editor = (TextBox) phone.waitFor("Oky");
        editor.setString("lost oky");
        phone.press("Recipients");
        Form contacts = (Form) phone.waitFor("Contacts");
        ((TextField) contacts.get(0)).setString("@nobody0");
        // A code the server does not know makes its reply unreadable to the phone, and the oky is
        // kept as a failed oky.
        phone.press("Send");
        phone.waitFor("The server's answer could not be read");
        assertEquals("lost oky", phone.app.getSettingsStore().loadDraftMessages()[0].getSubject());
        phone.app.getDisplay().setCurrent(contacts);
        phone.press(contacts, "Back");
        phone.waitFor(editor);

        editor.setString("keep me");
        // Cancel on a non-empty editor asks about the unsent oky: OK returns with the text intact,
        // while Yes keeps it as a second failed oky and goes to the menu.
        phone.press("Cancel");
        phone.waitFor("Unsent oky");
        phone.press("OK");
        phone.waitFor(editor);
        assertEquals("keep me", editor.getString());
        phone.press("Cancel");
        phone.press("Yes");
        phone.waitFor(phone.app.getSessionHandler().getMenuList());
        assertEquals(2, count(phone.app.getSettingsStore().loadDraftMessages()));

        phone.select(0);
        editor.setString("drop me");
        // Cancel then Back discards the text: the count stays at 2 and the editor is emptied.
        phone.press("Cancel");
        phone.press("Back");
        phone.waitFor(phone.app.getSessionHandler().getMenuList());
        assertEquals(2, count(phone.app.getSettingsStore().loadDraftMessages()));
        assertEquals("", editor.getString());
    }

    @Test
    public void receivedOkysOpenReplyForwardAddAndDelete() throws Exception {
        Phone phone = StartTest.english();
        String me = AccountTest.member(phone);
        String ana = other();
        String bob = other();
        okyFrom(ana, me, "first from ana");
        okyFrom(bob + "", me, "second from bob");
        phone.press("Update okys");
        List received = (List) phone.waitFor("Received okys");
        assertEquals(2, received.size());
        // Row order is not assumed, so ana's row is found from the stored oky whose body equals
        // her code.
        int first = phone.app.getSettingsStore().loadReceivedMessages()[0].getBody().equals(ana) ? 0 : 1;
        // Rows show the sender cut to its first nine characters plus "...".
        assertEquals(ana.substring(0, 9) + "...", received.getString(first));

        phone.select(first);
        Form detail = (Form) phone.waitFor(ana);
        assertEquals("first from ana", ((StringItem) detail.get(0)).getText());
        // Opening an oky marks only that one as read.
        assertTrue(phone.app.getSettingsStore().loadReceivedMessages()[first].isRead());
        assertFalse(phone.app.getSettingsStore().loadReceivedMessages()[1 - first].isRead());

        phone.press("Reply");
        TextBox editor = (TextBox) phone.waitFor("Oky");
        editor.setString("reply to ana");
        phone.press("Recipients");
        Form contacts = (Form) phone.waitFor("Contacts");
        // Reply fills the To field with the sender's code.
        assertEquals(ana, ((TextField) contacts.get(0)).getString());
        phone.press("Send");
        phone.waitFor("Your oky was sent");
        phone.done();
        phone.waitFor(received);
        assertTrue(fetch(ana).contains("<m>reply to ana</m>"));

        received.setSelectedIndex(1 - first, true);
        phone.press(received, "Add to contacts");
        // The form comes with bob's code filled in from the oky, so only the tag is typed.
        Form add = (Form) phone.waitFor("");
        ((TextField) add.get(1)).setString("Bob");
        phone.press("Save");
        // Waits until the mail screen lists items again before reading the store.
        for (int i = 0; i < 100 && count(phone.app.getMailScreen().getItems()) == 0; i++) {
            Thread.sleep(50);
        }
        assertEquals(bob, phone.app.getSettingsStore().loadContacts()[0].getName());

        phone.app.getDisplay().setCurrent(received);
        received.setSelectedIndex(1 - first, true);
        phone.press(received, "Forward");
        phone.waitFor(editor);
        // Forward puts the oky's text in the editor, and "Send to..." leads to the contacts form,
        // where ana is typed.
        assertEquals("second from bob", editor.getString());
        phone.press("Send to...");
        phone.waitFor("Contacts");
        ((TextField) contacts.get(0)).setString(ana);
        phone.press("Send");
        phone.waitFor("Your oky was sent");
        phone.done();
        assertTrue(fetch(ana).contains("<m>second from bob</m>"));

        // enterMain(0) reopens the received list directly.
        phone.app.getMailScreen().enterMain(0);
        phone.waitFor(received);
        received.setSelectedIndex(0, true);
        phone.press("Delete");
        phone.waitFor("Delete this oky?");
        phone.press("Yes");
        phone.waitFor(received);
        assertEquals(1, received.size());
        phone.press("Delete all");
        phone.waitFor("Delete all received okys?");
        phone.press("Yes");
        phone.waitFor(received);
        assertEquals(0, count(phone.app.getSettingsStore().loadReceivedMessages()));
    }

    @Test
    public void sentAndFailedOkysOpenForwardResendAndDelete() throws Exception {
        Phone phone = StartTest.english();
        AccountTest.member(phone);
        String ana = other();
        StorageManager store = phone.app.getSettingsStore();
        // Two sent and two failed okys are stored directly, and only "failed two" is addressed to
        // a real user, so it is the one that is resent.
        store.saveSentMessage("sent one", ana + ";", true);
        store.saveSentMessage("sent two", ana + ";", true);
        store.saveDraftMessage("failed one", "@nobody0;", false);
        store.saveDraftMessage("failed two", ana + ";", false);

        phone.select(2);
        List sent = (List) phone.waitFor("Sent okys");
        assertEquals(2, sent.size());
        // The row of "sent two" is found from the store rather than assumed.
        int two = store.loadSentMessages()[0].getSubject().equals("sent two") ? 0 : 1;
        phone.select(two);
        // The detail title is the recipients followed by ":".
        Form detail = (Form) phone.waitFor(ana + ";:");
        assertEquals("sent two", ((StringItem) detail.get(0)).getText());
        phone.press("Forward");
        TextBox editor = (TextBox) phone.waitFor("Oky");
        assertEquals("sent two", editor.getString());
        phone.press("Cancel");
        phone.press("Back");
        phone.waitFor(sent);
        sent.setSelectedIndex(two, true);
        phone.press("Delete");
        phone.press("Yes");
        phone.waitFor(sent);
        assertEquals("sent one", store.loadSentMessages()[0].getSubject());
        phone.press("Delete all");
        phone.press("Yes");
        phone.waitFor(sent);
        assertEquals(0, sent.size());
        phone.press("Back");

        phone.waitFor(phone.app.getSessionHandler().getMenuList());
        phone.select(3);
        List failed = (List) phone.waitFor("Failed okys");
        int good = store.loadDraftMessages()[0].getSubject().equals("failed two") ? 0 : 1;
        phone.select(good);
        // A failed oky opens as an editable TextBox, and Resend carries its recipients into the To
        // field.
        TextBox text = (TextBox) phone.waitFor(ana + ";:");
        assertEquals("failed two", text.getString());
        text.setString("failed two, edited");
        phone.press("Resend");
        Form contacts = (Form) phone.waitFor("Contacts");
        assertEquals(ana + ";", ((TextField) contacts.get(0)).getString());
        phone.press("Send");
        phone.waitFor("Your oky was sent");
        phone.done();
        phone.waitFor(failed);
        // After the resend, only "failed one", addressed to @nobody0, is left.
        assertEquals(1, failed.size());
        assertEquals(ana + ";", store.loadSentMessages()[0].getBody());
        assertTrue(fetch(ana).contains("<m>failed two, edited</m>"));
        phone.press("Delete");
        phone.press("Yes");
        phone.waitFor(failed);
        assertEquals(0, count(store.loadDraftMessages()));
        store.saveDraftMessage("again", ana + ";", false);
        // enterThird(0) reopens the failed list so that the draft just stored is included before
        // Delete all.
        phone.app.getMailScreen().enterThird(0);
        phone.press("Delete all");
        phone.press("Yes");
        phone.waitFor(failed);
        assertEquals(0, failed.size());
    }

    @Test
    public void deleteAllOnAnEmptyListKeepsTheOtherLists() throws Exception {
        Phone phone = StartTest.english();
        AccountTest.member(phone);
        StorageManager store = phone.app.getSettingsStore();
        List menu = phone.app.getSessionHandler().getMenuList();
        store.saveDraftMessage("failed", "@nobody0;", false);
        // {list opened before, empty list whose Delete all is confirmed, its title}
        int[][] steps = {{3, 1}, {3, 2}, {2, 3}};
        String[] titles = {"", "Received okys", "Sent okys", "Failed okys"};
        // Each step opens one list, backs out, and confirms Delete all on another, empty list; the
        // count then checks that the single oky in the first list survives.
        for (int[] step : steps) {
            // Before the last step, the single oky is moved from the failed okys to the sent ones,
            // so the failed list is the empty one.
            if (step[1] == 3) {
                store.saveSentMessage("sent", "@nobody0;", true);
                store.clearDraftMessages();
            }
            phone.select(step[0]);
            phone.waitFor(titles[step[0]]);
            phone.press("Back");
            phone.waitFor(menu);
            phone.select(step[1]);
            phone.waitFor(titles[step[1]]);
            phone.press("Delete all");
            phone.press("Yes");
            phone.waitFor(titles[step[1]]);
            assertEquals(1, count(step[0] == 3 ? store.loadDraftMessages() : store.loadSentMessages()));
            phone.press("Back");
            phone.waitFor(menu);
        }
    }

    @Test
    public void forwardTakesTheHighlightedOkyAndAnOkyGoneFromTheStoreStillOpens() throws Exception {
        Phone phone = StartTest.english();
        String me = AccountTest.member(phone);
        String ana = other();
        StorageManager store = phone.app.getSettingsStore();
        ItemListScreen lists = phone.app.getMailScreen();
        TextBox editor = phone.app.getSessionHandler().getInputBox();
        phone.select(1);
        List received = (List) phone.waitFor("Received okys");
        // Forward on the still empty received list must leave the list shown.
        phone.press("Forward");
        phone.waitFor(received);

        okyFrom(ana, me, "first");
        okyFrom(ana, me, "second");
        store.saveSentMessage("sent one", ana + ";", true);
        store.saveSentMessage("sent two", ana + ";", true);
        store.saveDraftMessage("failed one", ana + ";", false);
        store.saveDraftMessage("failed two", ana + ";", false);
        phone.press("Back");
        phone.press("Update okys");
        phone.waitFor(received);
        // each list in turn, highlighting another row than the list before
        String[] titles = {"Received okys", "Sent okys", "Failed okys"};
        for (int i = 0; i < 3; i++) {
            if (i == 1) {
                lists.enterSecond(0);
            } else if (i == 2) {
                lists.enterThird(0);
            }
            List list = (List) phone.waitFor(titles[i]);
            // Rows go 1, 0, 1 across the lists, so a highlight left over from the previous list
            // would forward the wrong text.
            list.setSelectedIndex(1 - i % 2, true);
            phone.press(list, "Forward");
            phone.waitFor(editor);
            // The expected text is the subject at the same index in the mail screen's items.
            assertEquals(lists.getItems()[1 - i % 2].getSubject(), editor.getString());
            phone.press("Cancel");
            phone.press("Back");
        }

        lists.enterMain(0);
        phone.waitFor(received);
        // The store is emptied while the list still shows the okys; row 0 must still open ana's
        // oky, and the store stays empty.
        store.clearReceivedMessages();
        phone.select(0);
        phone.waitFor(ana);
        assertEquals(0, count(store.loadReceivedMessages()));
    }

    @Test
    public void updateFetchesNewOkysUpToTheLimitAndReturnsToTheMenuWhenNoneWait() throws Exception {
        Phone phone = StartTest.english();
        String me = AccountTest.member(phone);
        String ana = other();
        List menu = phone.app.getSessionHandler().getMenuList();
        // Entry 6 with nothing waiting must lead back to the menu.
        phone.select(6);
        phone.done();
        phone.waitFor(menu);
        for (int i = 0; i < 3; i++) {
            okyFrom(ana, me, "oky " + i);
        }
        // With a limit of 2, the first update brings two of the three okys, and entry 6 later
        // fetches the third.
        phone.app.getSettingsStore().setLimit(2);
        phone.press("Update okys");
        List received = (List) phone.waitFor("Received okys");
        assertEquals(2, received.size());
        phone.press("Back");
        phone.select(6);
        phone.waitFor(received);
        assertEquals(3, received.size());
    }

    @Test
    public void offlineOkysListDetailsDeleteAndConnect() throws Exception {
        Phone phone = StartTest.english();
        StorageManager store = phone.app.getSettingsStore();
        // No login here; Options leads to lists where entry 1 shows the sent okys and entry 2 the
        // failed okys.
        store.saveSentMessage("kept sent", "@ana0000001;", true);
        store.saveDraftMessage("kept failed", "@bob0000001;", false);
        store.saveDraftMessage("failed too", "@bob0000001;", false);
        phone.press("Options");
        phone.waitFor("");
        phone.select(1);
        List sent = (List) phone.waitFor("Sent okys");
        phone.select(0);
        Form detail = (Form) phone.waitFor("@ana0000001;:");
        assertEquals("kept sent", ((StringItem) detail.get(0)).getText());
        phone.press("Back");
        phone.waitFor(sent);
        phone.press("Delete");
        phone.waitFor("Delete this oky?");
        phone.press("Yes");
        phone.waitFor(sent);
        assertEquals(0, count(store.loadSentMessages()));
        phone.press("Back");
        phone.select(2);
        phone.waitFor("Failed okys");
        phone.press("Delete all");
        phone.waitFor("Delete all failed okys?");
        phone.press("Yes");
        phone.waitFor("Failed okys");
        assertEquals(0, count(store.loadDraftMessages()));
        phone.press("Back");
        List lists = (List) phone.waitFor("");
        // One sent oky is stored so that Delete all on the lists screen has something to keep on
        // No and to remove on Yes.
        store.saveSentMessage("one more", "@ana0000001;", true);
        phone.press("Delete all");
        phone.waitFor("Delete all okys?");
        phone.press("No");
        phone.waitFor(lists);
        assertEquals(1, count(store.loadSentMessages()));
        phone.press("Delete all");
        phone.press("Yes");
        phone.waitFor(lists);
        assertEquals(0, count(store.loadSentMessages()));
        phone.press("Connect");
        phone.waitFor(phone.app.getObject());
    }

    @Test
    public void automaticUpdateFetchesWhileOnAndStopsAtExit() throws Exception {
        Phone phone = StartTest.english();
        String me = AccountTest.member(phone);
        String ana = other();
        okyFrom(ana, me, "while away");
        okyFrom(ana, me, "and again");
        // The update runner is read through reflection from Okeyko's private field updateThread.
        java.lang.reflect.Field field = Okeyko.class.getDeclaredField("updateThread");
        field.setAccessible(true);
        AppRunner runner = (AppRunner) field.get(phone.app);
        // One updateOnce() pass brings both okys; the menu row shows their count until the
        // received list is opened.
        assertEquals(5, runner.updateOnce());
        List menu = phone.app.getSessionHandler().getMenuList();
        assertEquals("Received okys (2)", menu.getString(1));
        assertEquals(2, count(phone.app.getSettingsStore().loadReceivedMessages()));
        phone.select(1);
        phone.waitFor("Received okys");
        phone.press("Back");
        phone.waitFor(menu);
        assertEquals("Received okys", menu.getString(1));

        okyFrom(ana, me, "not now");
        // While enabled is false and retryLimit is 0, the test fetches "not now" itself, so the
        // phone never gets it, and then queues "now"; the finally block restores enabled even if
        // an assert fails.
        TextUtil.enabled = false;
        TextUtil.retryLimit = 0;
        try {
            Thread.sleep(500);
            assertTrue(fetch(me).contains("<m>not now</m>"));
            okyFrom(ana, me, "now");
        } finally {
            TextUtil.enabled = true;
        }
        // The running thread must fetch "now" on its own, giving three stored okys: the two
        // earlier ones plus "now".
        for (int i = 0; i < 100 && !menu.getString(1).equals("Received okys (1)"); i++) {
            Thread.sleep(50);
        }
        TextUtil.retryLimit = 5;
        Thread.sleep(300);
        assertEquals(3, count(phone.app.getSettingsStore().loadReceivedMessages()));
        // After exitMIDlet, the update thread must end within two seconds.
        phone.app.exitMIDlet();
        runner.join(2000);
        assertFalse(runner.isAlive());
    }
}
