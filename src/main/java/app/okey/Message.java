package app.okey;

/**
 * One oky as the record stores keep it: the text, the other party (or the recipient list of a
 * sent or failed oky), its record id in the store, whether it was read, and its time.
 */
public final class Message {

	private String subject;
	private String body;
	private int state;
	private boolean read;
	private long timestamp;

	public Message() {
	}

	public final String getSubject() {
		return subject;
	}

	public final void setSubject(String subject) {
		this.subject = subject;
	}

	public final String getBody() {
		return body;
	}

	public final void setBody(String body) {
		this.body = body;
	}

	public final int getState() {
		return state;
	}

	public final void setState(int state) {
		this.state = state;
	}

	public final boolean isRead() {
		return read;
	}

	public final void setRead(boolean read) {
		this.read = read;
	}

	public final long getTimestamp() {
		return timestamp;
	}

	public final void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
}
