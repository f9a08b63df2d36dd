/*
 * Background loop that checks the MIDlet's login choice group and password field every 250 ms.
 * Turning option 1 on forces option 0 on; option 0 being on shows a warning screen once, and
 * option 2 switches the password field between plain and masked input. ensureStarted starts one
 * worker thread, and stopWatching makes that worker exit at its next pass.
 */
package app.okey;

import javax.microedition.lcdui.TextField;

// Polls the login options and reacts to changes in the selection.
final class SelectionWatcher extends Thread {

	/**
	 * True asks the loop to stop; it is checked under the object lock at the start of each pass.
	 */
	private boolean running;
	private Thread worker;
	private boolean advertShown;
	private final Okeyko midlet;
	private boolean passHidden;

	private SelectionWatcher(Okeyko m, byte b) {
		midlet = m;
		advertShown = false;
		passHidden = false;
	}

	protected final synchronized void ensureStarted() {
		running = false;
		// A new worker starts only when none exists; the worker clears this field on exit, so a
		// later ensureStarted can start another.
		if (worker == null) {
			worker = new Thread(this);
			worker.start();
		}
	}

	public final void run() {
		while (true) {
			synchronized (this) {
				if (running) {
					worker = null;
					return;
				}
			}
			if (midlet.getChoiceGroup().isSelected(1)) {
				if (!midlet.getChoiceGroup().isSelected(0)) {
					midlet.getChoiceGroup().setSelectedIndex(0, true);
					// advertShown keeps the warning to one showing until options 0 and 1 are both
					// off.
					if (!advertShown) {
						midlet.switchDisplayable(null, midlet.getAdvertenciaDePErdida());
						Okeyko.getBackHandlerOf(midlet).running = true;
						advertShown = true;
					}
				}
			} else if (midlet.getChoiceGroup().isSelected(0)) {
				if (!advertShown) {
					midlet.switchDisplayable(null, midlet.getAdvertenciaDePErdida());
					Okeyko.getBackHandlerOf(midlet).running = true;
					advertShown = true;
				}
			} else {
				advertShown = false;
			}
			if (midlet.getChoiceGroup().isSelected(2)) {
				if (!passHidden) {
					// passHidden records the current mode, so setConstraints runs only when the
					// selection changes, not on every pass.
					midlet.getPASS().setConstraints(TextField.ANY);
					passHidden = true;
				}
			} else {
				if (passHidden) {
					midlet.getPASS().setConstraints(TextField.PASSWORD);
					passHidden = false;
				}
			}
			try {
				sleep(250);
			} catch (InterruptedException ie) {
				ie.printStackTrace();
			}
		}
	}

	protected final synchronized void stopWatching() {
		running = true;
	}

	SelectionWatcher(Okeyko x0) {
		this(x0, (byte) 0);
	}
}
