/*
 * Posts the owner's code without its first character, plus a version tag. The code field then
 * holds the update URL and, in the end, the server's reply.
 */
package app.okey;

final class VersionCheckTask implements Runnable {

	private final RecordMenu owner;

	VersionCheckTask(RecordMenu owner) {
		this.owner = owner;
	}

	public final void run() {
		String request = "&q=4&u=" + TextUtil.urlEncode(RecordMenu.getCode(owner)
				.substring(1)) + "&v=" + "V2";
		RecordMenu.setCode(owner, TextUtil.getUpdateUrl());
		RecordMenu.setCode(owner, TextUtil.httpRequest(RecordMenu.getCode(owner), "POST", request.getBytes()));
	}
}
