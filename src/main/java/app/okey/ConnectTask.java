/*
 * Wraps the game's PreConnect call as a Runnable so it can be passed to a thread.
 */
package app.okey;

/**
 * Runnable that calls {@link Okeyko#PreConnect()}.
 */
final class ConnectTask implements Runnable {
    private final Okeyko game;

    ConnectTask(Okeyko game) {
        this.game = game;
    }

    public final void run() {
        this.game.PreConnect();
    }
}
