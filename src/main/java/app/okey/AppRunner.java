package app.okey;

import javax.microedition.lcdui.List;

/**
 * The automatic update: every TextUtil.retryLimit minutes, while updates are on and a session is
 * open, asks the server for new okys, stores them and shows their count on the menu's received
 * okys entry. It ends after stopPolling is called.
 */
final class AppRunner extends Thread {

	private final Okeyko midlet;
	private volatile boolean stopped;

	AppRunner(Okeyko midlet) {
		this.midlet = midlet;
	}

	public final void run() {
		while (!stopped) {
			long waited = 0;
			while (!stopped && waited < TextUtil.retryLimit * 60000L) {
				try {
					sleep(200L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				waited += 200L;
			}
			if (!stopped && TextUtil.enabled && Okeyko.disconnected) {
				updateOnce();
			}
		}
	}

	/** One update, as the menu's update entry asks for it. Returns the server's code. */
	final int updateOnce() {
		String request = midlet.getSessionHandler().getOkeysParams() + "&v=V2";
		ResponseParser parser = new ResponseParser();
		int code = parser.handleResponse(parser.parseArray(TextUtil.httpRequest(TextUtil.getUpdateUrl(), "POST", request.getBytes())));
		if (code == 5) {
			Message[] messages = midlet.getSettingsStore().resaveMessages(parser.getMessages());
			List menu = midlet.getSessionHandler().getMenuList();
			menu.set(1, Labels.receiveLabel[Labels.language] + " (" + messages.length + ")", menu.getImage(1));
		}
		return code;
	}

	protected final void stopPolling() {
		stopped = true;
	}
}
