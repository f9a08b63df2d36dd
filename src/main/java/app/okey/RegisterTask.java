package app.okey;

/**
 * Posts the registration request and stores the answer, which the registration form waits for.
 */
final class RegisterTask implements Runnable {

	private final AccountForms forms;

	RegisterTask(AccountForms forms) {
		this.forms = forms;
	}

	public final void run() {
		String request = AccountForms.getResponseData(forms);
		AccountForms.setResponseData(forms, TextUtil.httpRequest(TextUtil.getUpdateUrl(), "POST", request.getBytes()));
	}
}
