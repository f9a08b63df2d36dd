/*
 * Drives a simulated phone through the contacts screen: listing and searching stored contacts,
 * adding, editing, viewing and deleting them, writing an oky to ticked contacts, and the
 * recipients field. Most tests call contacts(), which stores records before the screen is opened
 * so the list can show them. The screen reacts asynchronously, so tick() and waitRows() poll up to
 * 100 times at 50 ms (about five seconds) before asserting. tick() also confirms that the tick
 * reached the RecordMenu's records and not only the ChoiceGroup. pollers() counts CaretWatcher
 * threads JVM-wide to check that revisiting the screen does not add more of them.
 */
package app.okey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class ContactTest {

    /** A logged-in phone on the contacts screen holding the given codes. */
    static Form contacts(Phone phone, String... codes) throws Exception {
        // The records are saved before the screen is selected, so the screen can find them when it
        // opens.
        AccountTest.member(phone);
        for (String code : codes) {
            phone.app.getSettingsStore().saveContact(new Record(code, code.substring(1) + "@mail.example", "Name of " + code, "555", 0, 0));
        }
        // Menu entry 4 opens the contacts screen, whose title the next line waits for.
        phone.select(4);
        return (Form) phone.waitFor("Contacts");
    }

    static ChoiceGroup list(Form form) {
        // The contact list is the form's last item and the search TextField is item 0; the first
        // test checks that the form holds exactly these two.
        return (ChoiceGroup) form.get(form.size() - 1);
    }

    /** Ticks row i as the user does and waits until the contacts screen took the tick. */
    static void tick(Phone phone, Form form, int i) throws Exception {
        // The code is read before ticking so that the poll can find the record by name, since its
        // place in menu.records need not match the row.
        String code = list(form).getString(i);
        list(form).setSelectedIndex(i, true);
        RecordMenu menu = phone.app.getRecordMenu();
        // The tick counts as taken only when a record with that name has selected set; a search or
        // command that follows too early could miss it.
        for (int n = 0; n < 100; n++) {
            for (SelectableRecord r : menu.records) {
                if (r.getName().equals(code) && r.selected) {
                    return;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the tick on " + code + " was not taken");
    }

    static String[] rows(Form form) {
        String[] rows = new String[list(form).size()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = list(form).getString(i);
        }
        return rows;
    }

    static void waitRows(Form form, String... expected) throws InterruptedException {
        // Stops waiting as soon as the rows match; after a timeout, the assert reports both lists.
        for (int i = 0; i < 100 && !java.util.Arrays.equals(expected, rows(form)); i++) {
            Thread.sleep(50);
        }
        assertEquals(java.util.Arrays.asList(expected), java.util.Arrays.asList(rows(form)));
    }

    @Test
    public void listIsAscendingAndSearchNarrowsItKeepingTicks() throws Exception {
        Phone phone = StartTest.english();
        // The codes are stored out of order so that sorting is visible; "@ana01" precedes
        // "@anabel" because '0' sorts before 'a'.
        Form form = contacts(phone, "@carl1", "@ana01", "@bob01", "@anabel");
        assertEquals(2, form.size());
        waitRows(form, "@ana01", "@anabel", "@bob01", "@carl1");
        tick(phone, form, 1);
        TextField search = (TextField) form.get(0);
        // "ana" keeps only the two codes that contain it, and the tick on @anabel, still row 1,
        // must survive the narrowing.
        search.setString("ana");
        waitRows(form, "@ana01", "@anabel");
        assertTrue(list(form).isSelected(1));
        tick(phone, form, 0);
        search.setString("");
        waitRows(form, "@ana01", "@anabel", "@bob01", "@carl1");
        assertTrue(list(form).isSelected(0) && list(form).isSelected(1) && !list(form).isSelected(2));
        // joinSelected ends each ticked code with ";", in list order.
        assertEquals("@ana01;@anabel;", phone.app.getRecordMenu().joinSelected());
    }

    @Test
    public void newContactIsCheckedOnTheServerAndValidatedBeforeSaving() throws Exception {
        Phone phone = StartTest.english();
        Form form = contacts(phone, "@known1");
        // other() registers a real server user, so Check can report that it exists.
        String other = OkyTest.other();
        phone.press("New contact");
        Form add = (Form) phone.waitFor("");
        TextField code = (TextField) add.get(0);
        assertEquals("@", code.getString());
        // An existing code and a missing one alternate three times, and each Check must bring up
        // the matching answer.
        for (int i = 0; i < 3; i++) {
            code.setString(other);
            phone.press(add, "Check");
            phone.waitFor(other + " exists");
            code.setString("@nobody0");
            phone.press(add, "Check");
            phone.waitFor("@nobody0 does not exist");
        }
        // Each row gives the code, the e-mail and the expected message; each breaks one rule: no
        // leading @, fewer than 5 characters ("@abc" has 4), a space in the code, a space in the
        // e-mail, or a code that contacts() already stored.
        String[][] cases = {
            {"nobody01", "a@b.example", "The code must start with @"},
            {"@abc", "a@b.example", "The code needs at least 5 characters"},
            {"@ab cd", "a@b.example", "The code has spaces"},
            {"@abcde", "a b@c", "The e-mail has spaces"},
            {"@known1", "a@b.example", "That code is already stored"},
        };
        for (String[] c : cases) {
            code.setString(c[0]);
            ((TextField) add.get(2)).setString(c[1]);
            phone.press(add, "Save");
            phone.waitFor(c[2]);
        }
        code.setString(other);
        ((TextField) add.get(1)).setString("Other");
        ((TextField) add.get(2)).setString("other@mail.example");
        phone.press(add, "Save");
        waitRows(form, "@known1", other);
        // The new record is expected second in the store, after the one stored by contacts().
        Record saved = phone.app.getSettingsStore().loadContacts()[1];
        assertEquals("Other", saved.getTag());
        assertEquals("other@mail.example", saved.getDescription());
    }

    @Test
    public void editDetailsAndDeleteTheTickedContacts() throws Exception {
        Phone phone = StartTest.english();
        Form form = contacts(phone, "@aaa01", "@bbb01", "@ccc01");
        waitRows(form, "@aaa01", "@bbb01", "@ccc01");
        tick(phone, form, 0);
        phone.press(form, "Edit");
        Form edit = (Form) phone.waitFor("");
        TextField code = (TextField) edit.get(0);
        assertEquals("@aaa01", code.getString());
        // Renaming to another stored code is refused, but saving with the unchanged code succeeds,
        // so the duplicate check skips the record being edited.
        code.setString("@bbb01");
        phone.press(edit, "Save");
        phone.waitFor("That code is already stored");
        code.setString("@aaa01");
        ((TextField) edit.get(1)).setString("Same code");
        phone.press(edit, "Save");
        phone.waitFor("Saved");
        assertEquals("Same code", phone.app.getSettingsStore().loadContacts()[0].getTag());

        // Brings the display back to the contacts form before the next tick.
        phone.app.getDisplay().setCurrent(form);
        tick(phone, form, 0);
        phone.press(form, "Details");
        Form details = (Form) phone.waitFor("");
        assertEquals("@aaa01", ((StringItem) details.get(0)).getText());
        assertEquals("Same code", ((StringItem) details.get(1)).getText());
        phone.press(details, "Edit");
        phone.waitFor(edit);
        // Renaming to "@zzz01" moves this contact to the end of the ascending list.
        code.setString("@zzz01");
        phone.press(edit, "Save");
        waitRows(form, "@bbb01", "@ccc01", "@zzz01");

        // Ticks @bbb01 and @zzz01; Cancel must first delete nothing, and only a confirmed Delete
        // leaves @ccc01 alone.
        tick(phone, form, 0);
        tick(phone, form, 2);
        phone.press(form, "Delete");
        phone.waitFor("Delete the ticked contacts?");
        phone.press("Cancel");
        phone.waitFor(form);
        assertEquals(3, phone.app.getSettingsStore().loadContacts().length);
        phone.press(form, "Delete");
        phone.waitFor("Delete the ticked contacts?");
        phone.press("Delete");
        waitRows(form, "@ccc01");
        assertEquals("@ccc01", phone.app.getSettingsStore().loadContacts()[0].getName());
    }

    @Test
    public void writeAnOkyToTheTickedContacts() throws Exception {
        Phone phone = StartTest.english();
        String ana = OkyTest.other();
        String bob = OkyTest.other();
        // ana and bob are real server users, while "@ccc01" is only stored locally.
        Form form = contacts(phone, ana, bob, "@ccc01");
        tick(phone, form, 1);
        tick(phone, form, 2);
        phone.press(form, "Write oky");
        TextBox editor = (TextBox) phone.waitFor("Oky");
        editor.setString("to both");
        phone.press("Send");
        phone.waitFor("Your oky was sent");
        phone.done();
        assertTrue(OkyTest.fetch(ana).contains("<m>to both</m>"));
        assertTrue(OkyTest.fetch(bob).contains("<m>to both</m>"));
        // The sent record's body lists the recipients, each followed by ";".
        assertEquals(ana + ";" + bob + ";", phone.app.getSettingsStore().loadSentMessages()[0].getBody());
    }

    @Test
    public void toFieldStartsWithAtAndTurnsSpacesIntoSeparators() throws Exception {
        Phone phone = StartTest.english();
        AccountTest.member(phone);
        phone.select(0);
        ((TextBox) phone.waitFor("Oky")).setString("hi");
        phone.press("Recipients");
        Form form = (Form) phone.waitFor("Contacts");
        TextField to = (TextField) form.get(0);
        // An emptied To field must refill with "@", and a space-separated entry must turn into ";"
        // separators with an @ added to bob01; each wait polls up to 40 times at 50 ms.
        to.setString("");
        for (int i = 0; i < 40 && !to.getString().equals("@"); i++) {
            Thread.sleep(50);
        }
        assertEquals("@", to.getString());
        to.setString("@ana01 bob01");
        for (int i = 0; i < 40 && !to.getString().equals("@ana01;@bob01"); i++) {
            Thread.sleep(50);
        }
        assertEquals("@ana01;@bob01", to.getString());
    }

    /** Threads running a CaretWatcher, of every phone started in this JVM. */
    static long pollers() {
        // Looks for a CaretWatcher frame in every live thread's stack, so threads of every phone
        // in the JVM are counted.
        return Thread.getAllStackTraces().values().stream()
            .filter(stack -> java.util.Arrays.stream(stack).anyMatch(f -> f.getClassName().equals(CaretWatcher.class.getName())))
            .count();
    }

    @Test
    public void leavingAndReturningToTheContactsKeepsOneToFieldPoller() throws Exception {
        Phone phone = StartTest.english();
        Form form = contacts(phone, "@ccc01");
        // The baseline is taken after the first round, 300 ms later, so the watcher from that
        // round is included; three more rounds must not add to it.
        long before = 0;
        for (int i = 0; i < 4; i++) {
            phone.press(form, "New contact");
            phone.press("Cancel");
            phone.waitFor(form);
            if (i == 0) {
                Thread.sleep(300);
                before = pollers();
            }
        }
        Thread.sleep(400);
        // The check uses "<=" because the count covers the whole JVM, where other phones' watchers
        // may end in the meantime.
        assertTrue(pollers() <= before);
    }
}
