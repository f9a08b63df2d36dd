package app.okey;

/**
 * Thread that polls the RecordMenu input field every 150 ms.
 *
 * If the field is empty it seeds it with "@", and once the caret is past the
 * start it replaces spaces with ";@". It stops after requestStop is called.
 */
final class CaretWatcher extends Thread {
    /**
     * Set to true by requestStop; the loop ends once it is true.
     */
    private boolean stopped;
    private Thread worker;
    private int caretPos;
    private String text;
    private final RecordMenu recordMenu;

    CaretWatcher(RecordMenu recordMenu) {
        this.recordMenu = recordMenu;
    }

    public final void run() {
        while (true) {
            synchronized (this) {
                if (this.stopped) {
                    this.worker = null;
                    return;
                }
            }
            this.caretPos = this.recordMenu.getDataField().getCaretPosition();

            // An empty field is seeded with "@" on every pass.
            if (this.recordMenu.getDataField().size() == 0) {
                this.recordMenu.getDataField().setString("@");
            }

            if (this.caretPos > 0) {
                this.text = this.recordMenu.getDataField().getString();
                // Only a space after position 0 triggers replacement; a lone leading space is left
                // as is.
                if (this.text.indexOf(' ') > 0) {
                    this.recordMenu.getDataField().setString(
                        TextUtil.replaceIgnoreCase(this.text, " ", ";@"));
                }
            }

            try {
                // The field is re-read every 150 ms until a stop is requested.
                sleep(150L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    protected final synchronized void requestStop() {
        this.stopped = true;
    }

    static void ensureRunning(CaretWatcher self) {
        synchronized (self) {
            self.stopped = false;
            // run executes on a new Thread wrapping this object, one at a time; a poller that
            // has not seen the stop yet goes on.
            if (self.worker == null) {
                self.worker = new Thread(self);
                self.worker.start();
            }
        }
    }
}
