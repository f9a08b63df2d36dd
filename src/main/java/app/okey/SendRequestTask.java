/*
 * Posts the owner's user name, password, 1-based selection and edit text as a form-encoded body,
 * and discards the reply.
 */
package app.okey;

final class SendRequestTask implements Runnable {

	private final MenuController2 owner;

	SendRequestTask(MenuController2 owner) {
		this.owner = owner;
	}

	public final void run() {
		// Newlines are removed and trailing spaces trimmed before encoding; selected index 0 is
		// sent as r=1.
		String request = "&q=9&u=" + TextUtil.urlEncode(MenuController2.getUserName(owner)) + "&p"
				+ '=' + TextUtil.urlEncode(MenuController2.getPassword(owner)) + "&r"
				+ '=' + (MenuController2.getSelectedIndex(owner) + 1) + "&m"
				+ '=' + TextUtil.urlEncode(TextUtil.trimTrailingSpaces(
				TextUtil.replaceIgnoreCase(owner.getEditBox().getString(), "\n", "")));
		TextUtil.httpRequest("http://www.chat.example/z/sr.php", "POST", request.getBytes());
	}
}
