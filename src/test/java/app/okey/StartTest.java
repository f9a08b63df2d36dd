/*
 * Drives the app through Phone, which runs it in a headless emulator, and checks what a user meets
 * at start: the language choice and its persistence, the main list's About, Help, Services and
 * Exit, the offline settings screens with the values they store, and the trimming of record stores
 * that have grown too large. Each test begins with Phone.fresh, directly or through english, so
 * the stores start empty. Phone.start then reopens the app over the stores the test left, to check
 * what was kept. Each step waits for its screen by title before acting, because screen changes are
 * queued and happen later.
 */
package app.okey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {

    /** Passes the language list in English, as every other test starts. */
    static Phone english() throws Exception {
        // The stores are wiped first, so the language list must appear before the main list.
        Phone phone = Phone.fresh();
        phone.waitFor("Languages");
        phone.select(0);
        phone.waitFor("Okeyko");
        return phone;
    }

    @Test
    public void firstStartAsksTheLanguageAndTheNextStartKeepsIt() throws Exception {
        Phone phone = Phone.fresh();
        phone.waitFor("Languages");
        // Row 1 gives the labels asserted below, not the English ones.
        phone.select(1);
        List main = (List) phone.waitFor("Okeyko");
        assertEquals("Entrar", main.getString(0));
        assertEquals("Criar conta", main.getString(1));

        // start keeps the stores, so the main list shows with no language list. Seeing the same
        // labels proves the choice was saved.
        phone = Phone.start();
        main = (List) phone.waitFor("Okeyko");
        assertEquals("Entrar", main.getString(0));
    }

    @Test
    public void aboutHelpServicesAndExitFromTheMainList() throws Exception {
        Phone phone = english();
        phone.press("About");
        Form about = (Form) phone.waitFor("Info");
        assertTrue(((StringItem) about.get(0)).getText().contains("Tomas Ibarra"));
        phone.press("Back");
        phone.waitFor("Okeyko");

        // On the main list, row 3 opens Help and row 4 opens Services.
        phone.select(3);
        Form help = (Form) phone.waitFor("Help");
        assertTrue(((StringItem) help.get(0)).getText().startsWith("Login enters"));
        phone.press("Back");
        phone.waitFor("Okeyko");

        phone.select(4);
        phone.waitFor("Services");
        phone.press("OK");
        phone.waitFor("Okeyko");

        phone.press("Exit");
        // Exit takes effect later, so this polls up to 100 times at 50 ms, about 5 s, until
        // another MIDlet is current.
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == phone.app; i++) {
            Thread.sleep(50);
        }
        assertNotSame(phone.app, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void offlineSettingsAreStoredAndReadBack() throws Exception {
        Phone phone = english();
        // The store is fetched once; each assertion below reads it again after a change.
        StorageManager store = phone.app.getSettingsStore();
        phone.press("Settings");
        phone.waitFor("Settings");

        phone.select(0);
        List interval = (List) phone.waitFor("Update every");
        // Row 3 means 30 minutes, and both the stored Reconecc and TextUtil.retryLimit take that
        // value.
        phone.select(3);
        phone.waitFor("Settings");
        assertEquals(30, store.getConfigValue("Reconecc"));
        assertEquals(30, TextUtil.retryLimit);

        phone.select(0);
        phone.waitFor("Update every");
        // The same List object is reused, and its selection follows the stored value.
        assertEquals(3, interval.getSelectedIndex());
        // Row 4 opens a form already filled with the current value, 30.
        phone.select(4);
        Form custom = (Form) phone.waitFor("Custom interval");
        TextField minutes = (TextField) custom.get(0);
        assertEquals("30", minutes.getString());
        minutes.setString("0");
        phone.press("OK");
        phone.waitFor("Enter a number of minutes above 0");
        minutes.setString("");
        // The alert may still be current, so the command is pressed on the form itself, not on the
        // current screen.
        phone.press(custom, "OK");
        phone.waitFor("Enter a number of minutes above 0");
        minutes.setString("7");
        phone.press(custom, "OK");
        phone.waitFor("Settings");
        assertEquals(7, store.getConfigValue("Reconecc"));

        phone.select(0);
        phone.waitFor("Update every");
        // 7 matches no fixed row, so the list selects row 4, the custom entry.
        assertEquals(4, interval.getSelectedIndex());
        // Row 5 turns updating off: isActualizar becomes 0 and TextUtil.enabled becomes false.
        phone.select(5);
        phone.waitFor("Settings");
        assertEquals(0, store.getConfigValue("isActualizar"));
        assertTrue(!TextUtil.enabled);
        phone.select(0);
        phone.waitFor("Update every");
        assertEquals(5, interval.getSelectedIndex());
        // Row 6 turns updating back on and sets Reconecc to 5.
        phone.select(6);
        phone.waitFor("Settings");
        assertEquals(1, store.getConfigValue("isActualizar"));
        assertEquals(5, store.getConfigValue("Reconecc"));
        assertTrue(TextUtil.enabled);

        phone.select(1);
        Form limit = (Form) phone.waitFor("Limite de Okys");
        ((TextField) limit.get(0)).setString("3");
        phone.press("OK");
        phone.waitFor("Settings");
        assertEquals(3, store.getConfigValue("LimitOkys"));
        phone.select(1);
        phone.waitFor(limit);
        ((TextField) limit.get(0)).setString("");
        // An empty limit gives no alert: the form stays current and the stored 3 is unchanged.
        phone.press("OK");
        phone.waitFor(limit);
        assertEquals(3, store.getConfigValue("LimitOkys"));
        // Back leaves the limit unchanged, and reopening the form shows the stored 3.
        phone.press("Back");
        phone.waitFor("Settings");
        phone.select(1);
        phone.waitFor("Limite de Okys");
        assertEquals("3", ((TextField) limit.get(0)).getString());
        phone.press("Default");
        phone.waitFor("Settings");
        assertEquals(20, store.getConfigValue("LimitOkys"));

        phone.select(2);
        phone.waitFor("Language");
        // A language change needs confirming before Idioma is stored as 2.
        phone.select(2);
        phone.waitFor("Change the language?");
        phone.press("OK");
        phone.waitFor("Settings");
        assertEquals(2, store.getConfigValue("Idioma"));
        phone.press("Back");
        phone.waitFor("Okeyko");

        phone = Phone.start();
        List main = (List) phone.waitFor("Okeyko");
        assertEquals("Ingresar", main.getString(0));
        // After the restart, retryLimit matches the 5 stored earlier.
        assertEquals(5, TextUtil.retryLimit);
    }

    @Test
    public void storesOverTheirLimitAreTrimmedAtStart() throws Exception {
        Phone phone = english();
        // 130 contacts and 30 sent messages are written straight to the store, so that a restart
        // has to trim them to 125 and 25.
        for (int i = 0; i < 130; i++) {
            phone.app.getSettingsStore().saveContact(new Record("@user" + i, "", "", "", 0, 0));
        }
        for (int i = 0; i < 30; i++) {
            phone.app.getSettingsStore().saveSentMessage("oky " + i, "@ana;", true);
        }
        phone = Phone.start();
        phone.waitFor("Okeyko");
        assertEquals(125, count("contactos"));
        assertEquals(25, count("mensajes-contactos-E"));
    }

    private static int count(String name) throws Exception {
        // false keeps a missing store from being created; the finally block closes the store that
        // was opened.
        RecordStore store = RecordStore.openRecordStore(name, false);
        try {
            return store.getNumRecords();
        } finally {
            store.closeRecordStore();
        }
    }
}
