package app.okey;

/**
 * Cycles the progress form's dots through one to seven while its download runs.
 */
final class DotsAnimator extends Thread {

	private final ProgressForm form;

	DotsAnimator(ProgressForm form) {
		this.form = form;
	}

	public final void run() {
		int dots = 1;
		String all = ".......";
		while (!form.isFinished()) {
			form.getDotsText().setText(all.substring(0, dots));
			dots = dots % 7 + 1;
			try {
				sleep(300L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
