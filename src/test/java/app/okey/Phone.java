package app.okey;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import stubs.ChatServer;

/** Starts the app in headless MicroEmulator against the stub chat server and drives its screens as a user does. */
final class Phone {

    static final ChatServer SERVER;

    static {
        try {
            SERVER = ChatServer.start(0);
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(SERVER.port()));
    }

    /** The phone started last; its exchange must end before the next start, so it writes no store of the next. */
    private static Phone last;

    final Okeyko app;

    private Phone(Okeyko app) {
        this.app = app;
    }

    /** A phone whose record stores are empty, as on the first start. */
    static Phone fresh() throws Exception {
        if (last != null) {
            last.ended();
        }
        File[] suites = new File(System.getProperty("user.home"), ".microemulator").listFiles();
        for (int i = 0; suites != null && i < suites.length; i++) {
            File[] stores = suites[i].listFiles();
            for (int j = 0; stores != null && j < stores.length; j++) {
                stores[j].delete();
            }
        }
        return start();
    }

    /** Starts the app again over the record stores the last run left. */
    static Phone start() throws Exception {
        if (last != null) {
            last.ended();
        }
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        Thread host = new Thread(() -> Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "app.okey.Okeyko"}));
        host.setDaemon(true);
        host.start();
        for (int i = 0; i < 200; i++) {
            MIDlet now = MIDletBridge.getCurrentMIDlet();
            if (now instanceof Okeyko && now != before) {
                last = new Phone((Okeyko) now);
                return last;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the app did not start");
    }

    Displayable screen() {
        return Display.getDisplay(app).getCurrent();
    }

    /** Waits until the screen changes queued so far have been made. */
    void settle() throws InterruptedException {
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        Display.getDisplay(app).callSerially(done::countDown);
        done.await(5, java.util.concurrent.TimeUnit.SECONDS);
    }

    /** Waits until the progress form's exchange has ended. */
    void done() throws InterruptedException {
        ended();
        settle();
    }

    private void ended() throws InterruptedException {
        for (int i = 0; i < 200 && !finished(); i++) {
            Thread.sleep(50);
        }
    }

    private boolean finished() {
        try {
            return app.getProgressForm().isFinished();
        } catch (NullPointerException none) {
            return true; // the progress form never started an exchange
        }
    }

    /** Waits until the current screen has this title (or this alert text) and returns it. */
    Displayable waitFor(String title) throws InterruptedException {
        Displayable d = null;
        for (int i = 0; i < 200; i++) {
            settle();
            d = screen();
            if (d != null && (title.equals(d.getTitle()) || d instanceof Alert && title.equals(((Alert) d).getString()))) {
                return d;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("waited for " + title + ", screen is " + describe(d));
    }

    /** Waits until the current screen is this one. */
    Displayable waitFor(Displayable expected) throws InterruptedException {
        for (int i = 0; i < 200 && screen() != expected; i++) {
            Thread.sleep(50);
            settle();
        }
        if (screen() != expected) {
            throw new AssertionError("waited for " + describe(expected) + ", screen is " + describe(screen()));
        }
        return expected;
    }

    static String describe(Displayable d) {
        if (d instanceof Alert) {
            return "alert " + d.getTitle() + ": " + ((Alert) d).getString();
        }
        return d == null ? "none" : d.getClass().getSimpleName() + " " + d.getTitle();
    }

    /** Chooses the command with this label on the current screen. */
    void press(String label) throws Exception {
        settle();
        press(screen(), label);
    }

    void press(Displayable d, String label) throws Exception {
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        Vector all = (Vector) commands.invoke(d);
        for (int i = 0; i < all.size(); i++) {
            Command c = (Command) all.elementAt(i);
            if (c.getLabel().equals(label)) {
                listener(d).commandAction(c, d);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + describe(d));
    }

    /** Picks row index of the current list. */
    void select(int index) throws Exception {
        settle();
        List list = (List) screen();
        list.setSelectedIndex(index, true);
        listener(list).commandAction(List.SELECT_COMMAND, list);
    }

    static CommandListener listener(Displayable d) throws Exception {
        Method get = Displayable.class.getDeclaredMethod("getCommandListener");
        get.setAccessible(true);
        return (CommandListener) get.invoke(d);
    }
}
