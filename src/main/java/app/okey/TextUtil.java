package app.okey;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

/**
 * Text, recipient list, network and image helpers. Nearly all members are static; the MIDlet
 * makes one instance through getOptionsHandler for the calls that post on their own thread.
 */
public final class TextUtil {

	/** Automatic updates on. */
	protected static boolean enabled = true;
	/** Minutes between automatic updates. */
	protected static int retryLimit = 5;
	protected static String lastText = "";

	/** The codes of one recipient list, for the resend of a failed oky. */
	private static final Vector items = new Vector();

	public TextUtil() {
	}

	public static String trimTrailingSpaces(String s) {
		if (s == null) {
			return s;
		}
		int end = s.length();
		while (end > 0 && s.charAt(end - 1) == ' ') {
			end--;
		}
		return s.substring(0, end);
	}

	/** Replaces every occurrence of find, ignoring case. */
	public static String replaceIgnoreCase(String s, String find, String with) {
		if (s == null || find == null || find.length() == 0) {
			return s;
		}
		String lower = s.toLowerCase();
		String lowerFind = find.toLowerCase();
		StringBuffer out = new StringBuffer();
		int from = 0;
		int at;
		while ((at = lower.indexOf(lowerFind, from)) != -1) {
			out.append(s.substring(from, at)).append(with);
			from = at + find.length();
		}
		return out.append(s.substring(from)).toString();
	}

	public static boolean containsSpace(String s) {
		return s.indexOf(' ') != -1;
	}

	/** True when s holds anything but letters, digits and @ . _ - */
	public static boolean containsInvalidChars(String s) {
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (!((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
					|| c == '@' || c == '.' || c == '_' || c == '-')) {
				return true;
			}
		}
		return false;
	}

	/** The text between <tag> and </tag>, or "" when either is missing. */
	public static String extractTagValue(String s, String tag) {
		if (s == null) {
			return "";
		}
		String open = "<" + tag + ">";
		int start = s.indexOf(open);
		if (start == -1) {
			return "";
		}
		start += open.length();
		int end = s.indexOf("</" + tag + ">", start);
		return end == -1 ? "" : s.substring(start, end);
	}

	/** UTF-8 percent-encoding of all but letters, digits and - _ . ~ */
	public static String urlEncode(String s) {
		if (s == null) {
			return "";
		}
		StringBuffer out = new StringBuffer();
		byte[] bytes = utf8(s);
		for (int i = 0; i < bytes.length; i++) {
			int b = bytes[i] & 0xff;
			if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')
					|| b == '-' || b == '_' || b == '.' || b == '~') {
				out.append((char) b);
			} else {
				appendHex(out, b);
			}
		}
		return out.toString();
	}

	/** Percent-encodes spaces and non-ASCII characters of a built query and leaves the rest. */
	public static String encodeSpecialChars(String query) {
		StringBuffer out = new StringBuffer();
		byte[] bytes = utf8(query);
		for (int i = 0; i < bytes.length; i++) {
			int b = bytes[i] & 0xff;
			if (b == ' ' || b > 127) {
				appendHex(out, b);
			} else {
				out.append((char) b);
			}
		}
		return out.toString();
	}

	private static void appendHex(StringBuffer out, int b) {
		out.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
	}

	private static byte[] utf8(String s) {
		try {
			return s.getBytes("UTF-8");
		} catch (IOException e) {
			return s.getBytes();
		}
	}

	/**
	 * A recipient list is ';' followed by each entry and a ';', e.g. ";@a;@b;", or ";" when empty.
	 * Spaces and empty entries are dropped; null stays null.
	 */
	public static String normalizeList(String s) {
		if (s == null) {
			return null;
		}
		StringBuffer out = new StringBuffer(";");
		Vector entries = split(replaceIgnoreCase(s, " ", ""));
		for (int i = 0; i < entries.size(); i++) {
			out.append(entries.elementAt(i)).append(';');
		}
		return out.toString();
	}

	/** Drops repeated entries of a recipient list, keeping the first of each. */
	public static String dedupeList(String s) {
		if (s == null) {
			return null;
		}
		Vector entries = split(s);
		StringBuffer out = new StringBuffer(";");
		Vector seen = new Vector();
		for (int i = 0; i < entries.size(); i++) {
			Object entry = entries.elementAt(i);
			if (!seen.contains(entry)) {
				seen.addElement(entry);
				out.append(entry).append(';');
			}
		}
		return out.toString();
	}

	/** "&d0=a&d1=b" for the codes of the list (without '@'), or null when the list is empty. */
	public static String buildDataParams(String list) {
		if (list == null) {
			return null;
		}
		Vector entries = split(list);
		if (entries.size() == 0) {
			return null;
		}
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < entries.size(); i++) {
			String code = (String) entries.elementAt(i);
			if (code.charAt(0) == '@') {
				code = code.substring(1);
			}
			out.append("&d").append(i).append('=').append(urlEncode(code));
		}
		return out.toString();
	}

	public static String buildMessageParam(String text) {
		return "&m=" + urlEncode(text);
	}

	/** The non-empty entries of a ';' separated list. */
	private static Vector split(String s) {
		Vector entries = new Vector();
		int from = 0;
		int at;
		while (from <= s.length()) {
			at = s.indexOf(';', from);
			if (at == -1) {
				at = s.length();
			}
			if (at > from) {
				entries.addElement(s.substring(from, at));
			}
			from = at + 1;
		}
		return entries;
	}

	public static void loadList(String body) {
		items.removeAllElements();
		Vector entries = split(body);
		for (int i = 0; i < entries.size(); i++) {
			items.addElement(entries.elementAt(i));
		}
	}

	/** Removes code from the loaded list and says whether it was there. */
	public static boolean removeItem(String code) {
		return items.removeElement(code);
	}

	/** What is left of the loaded list, as "@a;@b;". */
	public static String joinItems() {
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < items.size(); i++) {
			out.append(items.elementAt(i)).append(';');
		}
		return out.toString();
	}

	public static void clearItems() {
		items.removeAllElements();
	}

	public static String getUpdateUrl() {
		return "http://www.chat.example/z/in.php?";
	}

	public static String getSendUrl() {
		return "http://www.chat.example/z/out.php?";
	}

	/**
	 * Sends one form request and returns the answer's body. When the server answered,
	 * Okeyko.mainPaused is set; when the request failed, mainPaused is cleared, Okeyko.loggedIn is
	 * set and "" is returned.
	 */
	public static String httpRequest(String url, String method, byte[] body) {
		HttpConnection connection = null;
		InputStream input = null;
		OutputStream output = null;
		try {
			connection = (HttpConnection) Connector.open(url, Connector.READ_WRITE);
			connection.setRequestMethod(method.equals("GET") ? HttpConnection.GET : HttpConnection.POST);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setRequestProperty("Connection", "Close");
			if (body != null && !method.equals("GET")) {
				connection.setRequestProperty("Content-Length", String.valueOf(body.length));
				output = connection.openOutputStream();
				output.write(body);
			}
			if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode());
			}
			input = connection.openInputStream();
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			byte[] buffer = new byte[512];
			int n;
			while ((n = input.read(buffer)) != -1) {
				data.write(buffer, 0, n);
			}
			String answer = new String(data.toByteArray(), "UTF-8");
			Okeyko.mainPaused = true;
			return answer;
		} catch (Exception e) {
			Okeyko.mainPaused = false;
			Okeyko.loggedIn = true;
			return "";
		} finally {
			try {
				if (output != null) {
					output.close();
				}
				if (input != null) {
					input.close();
				}
				if (connection != null) {
					connection.close();
				}
			} catch (IOException e) {
			}
		}
	}

	public static boolean isSecurityError(Exception e) {
		return e instanceof SecurityException;
	}

	public final AppRunner createAppRunner(Okeyko midlet) {
		return new AppRunner(midlet);
	}

	/** Sends an SMS (q=2); the arguments come url-encoded. */
	public final void postAsync(String number, String text, String user, String pass) {
		post("&q=2&u=" + user + "&p=" + pass + "&n=" + number + "&m=" + text);
	}

	/** Sends an invitation (q=3) to number. */
	public final void sendAsync(String number, String text) {
		post("&q=3&n=" + urlEncode(number) + "&m=" + urlEncode(text));
	}

	private void post(final String request) {
		new Thread(new Runnable() {
			public void run() {
				httpRequest(getSendUrl(), "POST", request.getBytes());
			}
		}).start();
	}

	/** Loads /icons/name.png, or null when it can't be read. */
	private static Image loadImage(String name) {
		try {
			return Image.createImage("/icons/" + name + ".png");
		} catch (IOException e) {
			return null;
		}
	}

	public static Image getContactImage() { return loadImage("contact"); }
	public static Image getCreateAccountImage() { return loadImage("createAccount"); }
	public static Image getFacebookImage() { return loadImage("facebook"); }
	public static Image getFailOkyImage() { return loadImage("failOky"); }
	public static Image getHelpImage() { return loadImage("help"); }
	public static Image getLoginImage() { return loadImage("login"); }
	public static Image getNewOkyImage() { return loadImage("newOky"); }
	public static Image getNewOkyNoCImage() { return loadImage("newOkyNoC"); }
	public static Image getOkeykoImage() { return loadImage("okeyko"); }
	public static Image getOldOkyImage() { return loadImage("oldOky"); }
	public static Image getOldOkyNoCImage() { return loadImage("oldOkyNoC"); }
	public static Image getReceiveOkyImage() { return loadImage("receiveOky"); }
	public static Image getSendOkyImage() { return loadImage("sendOky"); }
	public static Image getSentOkyImage() { return loadImage("sentOky"); }
	public static Image getSentOkyNoCImage() { return loadImage("sentOkyNoC"); }
	public static Image getServicesImage() { return loadImage("services"); }
	public static Image getSettingImage() { return loadImage("setting"); }
	public static Image getSmsImage() { return loadImage("sms"); }
	public static Image getSocialImage() { return loadImage("social"); }
	public static Image getTwitterImage() { return loadImage("twitter"); }
	public static Image getUpdateOkysImage() { return loadImage("updateOkys"); }
	public static Image getWriteOkyImage() { return loadImage("writeOky"); }
}
