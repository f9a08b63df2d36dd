package app.okey;

import java.util.Vector;

/**
 * Reads the login and update answers: <r>CODE</r><o>TEXT</o><k>MASK</k> followed by one
 * <y><u>@from</u><m>text</m><w>millis</w></y> per oky.
 */
public final class ResponseParser {

	private String output = "";
	private String mask = "1111111";
	private Message[] messages = new Message[0];

	/** The head of the answer first, then one part per oky. */
	public final String[] parseArray(String response) {
		Vector parts = new Vector();
		int at = response.indexOf("<y>");
		parts.addElement(at == -1 ? response : response.substring(0, at));
		while (at != -1) {
			int end = response.indexOf("</y>", at);
			if (end == -1) {
				break;
			}
			parts.addElement(response.substring(at + 3, end));
			at = response.indexOf("<y>", end);
		}
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	/** Fills output, mask and messages from the parts; returns the code, or -1 when it does not parse. */
	public final int handleResponse(String[] parts) {
		reset();
		int code;
		try {
			code = Integer.parseInt(TextUtil.extractTagValue(parts[0], "r").trim());
			messages = new Message[parts.length - 1];
			for (int i = 1; i < parts.length; i++) {
				Message message = new Message();
				message.setBody(TextUtil.extractTagValue(parts[i], "u"));
				message.setSubject(TextUtil.extractTagValue(parts[i], "m"));
				String millis = TextUtil.extractTagValue(parts[i], "w");
				message.setTimestamp(millis.length() == 0 ? System.currentTimeMillis() : Long.parseLong(millis));
				messages[i - 1] = message;
			}
		} catch (NumberFormatException e) {
			reset();
			return -1;
		}
		output = TextUtil.extractTagValue(parts[0], "o");
		String k = TextUtil.extractTagValue(parts[0], "k");
		if (k.length() >= 7) {
			mask = k;
		}
		return code;
	}

	public final String getOutput() {
		return output;
	}

	public final String getMask() {
		return mask;
	}

	public final Message[] getMessages() {
		return messages;
	}

	public final void reset() {
		output = "";
		mask = "1111111";
		messages = new Message[0];
	}
}
