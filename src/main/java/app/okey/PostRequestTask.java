/*
 * Runnable that posts the owner's request body over HTTP and prints the server's reply to standard
 * output.
 */
package app.okey;

final class PostRequestTask implements Runnable {

	private final MenuController2 owner;

	PostRequestTask(MenuController2 owner) {
		this.owner = owner;
	}

	public final void run() {
		String bilete = MenuController2.getRequestBody(owner);
		String result = TextUtil.httpRequest("http://www.chat.example/z/sr.php", "POST", bilete.getBytes());
		System.out.println(result);
	}
}
