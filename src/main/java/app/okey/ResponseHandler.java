package app.okey;

final class ResponseHandler extends Source {

	private final ProgressForm form;

	public ResponseHandler(ProgressForm form, String URI, String POST, String method, String name) {
		super(URI, POST, method, name);
		this.form = form;
		form.setTitle(name);
	}

	protected final void showForm() {
		// The switch is queued while an alert is shown at once, so it is only asked for when
		// another screen is current; otherwise a late switch would cover the alert that ends the
		// exchange. An exchange that a later one replaced shows nothing.
		if (ProgressForm.getDownloader(form) == this
				&& ((Okeyko) ProgressForm.getMidlet(form)).getDisplay().getCurrent() != form) {
			((Okeyko) ProgressForm.getMidlet(form)).switchDisplayable(null, form);
		}
	}

	/**
	 * Waits (at most two seconds) until the screen switches queued so far are made, so that none
	 * of them covers the screen or alert that ends the exchange.
	 */
	private void awaitQueuedScreens() {
		final boolean[] made = new boolean[1];
		((Okeyko) ProgressForm.getMidlet(form)).getDisplay().callSerially(new Runnable() {
			public void run() {
				synchronized (made) {
					made[0] = true;
					made.notify();
				}
			}
		});
		synchronized (made) {
			if (!made[0]) {
				try {
					made.wait(2000L);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	protected final void updateProgress(String statusText, int increment) {
		form.getProgressGauge().setValue(form.getProgressGauge().getValue() + increment);
		form.getStatusText().setText(statusText);
		showForm();
	}
	
	protected final void handleResponse(String response) {
		// The answer to an exchange that was cancelled and replaced by a later one is dropped.
		if (ProgressForm.getDownloader(form) != this) {
			return;
		}
		awaitQueuedScreens();
		if (response.equals("") || response.startsWith("<cod>") || response.equals(" ")) {
			int code;
			String msg = null;
			showForm();
			if (response.equals("") || response.equals(" ")) {
				code = -4;
			} else { // server has sent an error code and message
				msg = TextUtil.extractTagValue(response, "msg");
				code = Integer.parseInt(TextUtil.extractTagValue(response, "cod"));
			}
			switch (code) {
				case -1:
					ProgressForm.showError(form, msg);
					ProgressForm.advanceState(form);
					break;
				case -2:
					ProgressForm.showError(form, msg);
					ProgressForm.advanceState(form);
					break;
				case -3:
					ProgressForm.showError(form, msg);
					ProgressForm.advanceState(form);
					break;
				default:
					updateProgress(Labels.statusReceived[Labels.language], 50);
					ProgressForm.dispatchAction(form);
					break;
			}
		} else {
			updateProgress(Labels.statusReceived[Labels.language], 25);
			ResponseParser rp = form.getCache();
			int code = rp.handleResponse(form.getCache().parseArray(response));
			if (code == 1) {
				((Okeyko) ProgressForm.getMidlet(form)).disableConnecting();
				ProgressForm.setMessage(form,
						form.getCache().getOutput());
				ProgressForm.setAction(form, (byte) -1);
			} else if (code == 2 | code == 3 | code == -2 | code == -3) {
				Okeyko.setUserId(((Okeyko) ProgressForm.getMidlet(form)).getUSER().getString());
				Okeyko.setUserToken(((Okeyko) ProgressForm.getMidlet(form)).getPASS().getString());
				ProgressForm.setAction(form, (byte) 1);
				((Okeyko) ProgressForm.getMidlet(form)).enableConnecting();
				Okeyko.disconnected = true;
			}
			switch (code) {
				case 3:
					((Okeyko) ProgressForm.getMidlet(form)).getCarrierHandler().nextAction = 0;
					// falls through
				case 6:
					ProgressForm.setMessage(form, form.getCache().getOutput());
					updateProgress(Labels.statusDone[Labels.language], 25);
					if (code == 6) {
						ProgressForm.setAction(form, (byte) 2);
					}
					break;
				case -3:
					((Okeyko) ProgressForm.getMidlet(form)).getCarrierHandler().nextAction = -3;
					((Okeyko) ProgressForm.getMidlet(form)).getLoginHandlerMethod().setFormState(form.getCache().getMask());
					ProgressForm.setItems(form, form.getCache().getMessages());
					((Okeyko) ProgressForm.getMidlet(form)).getSettingsStore().resaveMessages(ProgressForm.getItems(form));
					ProgressForm.setMessage(form, form.getCache().getOutput());
					break;
				case -2:
					((Okeyko) ProgressForm.getMidlet(form)).getCarrierHandler().nextAction = -2;
					((Okeyko) ProgressForm.getMidlet(form)).getLoginHandlerMethod().setFormState(form.getCache().getMask());
					ProgressForm.setMessage(form, form.getCache().getOutput());
					break;
				case -1:
					ProgressForm.showError(form,
							Labels.responseErrorText[Labels.language]);
					break;
				case 2:
					((Okeyko) ProgressForm.getMidlet(form)).getCarrierHandler().nextAction = 1;
					// falls through
				case 5:
					ProgressForm.setMessage(form, form.getCache().getOutput());
					ProgressForm.setItems(form, form.getCache().getMessages());
					updateProgress(Labels.statusMessages[Labels.language], 25);
					((Okeyko) ProgressForm.getMidlet(form)).getSettingsStore().resaveMessages(ProgressForm.getItems(form));
					if (code == 5) {
						ProgressForm.setAction(form, (byte) 4);
					}
					break;
			}
			if (code != -1) {
				form.getCache().reset();
				updateProgress(Labels.statusDone[Labels.language], 25);
				form.removeCommand(form.getAbortCommand());
				ProgressForm.dispatchAction(form);
				form.getStatusText().setText("");
				form.getProgressGauge().setValue(0);
			}
		}
	}
}
