/*
 * A Runnable that posts the account forms' previous request data to the update address and prints
 * the answer.
 */
package app.okey;

/**
 * Posts the optional profile fields (q=8).
 */
final class SearchTask implements Runnable {

	private final AccountForms forms;

	SearchTask(AccountForms forms) {
		this.forms = forms;
	}

	public final void run() {
		String request = AccountForms.getPreviousResponseData(forms);
		System.out.println(TextUtil.httpRequest(TextUtil.getUpdateUrl(), "POST", request.getBytes()));
	}
}
