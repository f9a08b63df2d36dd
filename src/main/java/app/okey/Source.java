/*
 * Worker-thread side of a network request: subclasses supply showForm, updateProgress and
 * handleResponse, and run drives one call to exchange. exchange picks POST or GET by comparing
 * mode with the localized post text, reports progress through report, and returns the response
 * bytes or throws. run turns the outcome into a string, wrapping failures in cod and msg tags, and
 * sets finished afterward for isFinished.
 */
package app.okey;

import java.io.DataInputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;


/**
 * Performs one HTTP exchange when run, then passes either the response text or an error string to
 * handleResponse.
 */
abstract class Source implements Runnable {

	private boolean finished;

	private String query;
	private String url;

	private DataInputStream input;
	private OutputStream output;

	private HttpConnection connection;

	private int attempts;
	private byte[] data;
	private int bytesReceived;
	private int bytesSent;

	private String mode;
	
	public Source(String title, String serviceUrl, String queryIdentifier, String runmode) {
			
		this.bytesReceived = 0;
		this.bytesSent = 0;
		
		query = title;
		url = serviceUrl;
		// Example: the title "&q=1" and the identifier "x" give the query "&q=1&v=x".
		query = query + "&v="+queryIdentifier;
		
		finished = false;

		mode = runmode;
	}

	public void run() {

		byte[] httpData;
		String message;

		message = "";
		httpData = null;

		
		try {

			httpData = this.exchange();

		} catch (RecordException recordError) {
			// Failure codes are -1 for RecordException, -2 for AppException and -3 for any other
			// exception. The message text goes inside msg.
			message = "<cod>-1</cod><msg>"+recordError.getMessage()+"</msg>";
		} catch (AppException appError) {
			message = "<cod>-2</cod><msg>"+appError.getMessage()+"</msg>";
		} catch (Exception e) {
			message = "<cod>-3</cod><msg>"+e.getMessage()+"</msg>";
		} finally {
			// deliver runs in finally, so handleResponse is called on success and on every failure.
			// finished is set only after it returns.
			this.deliver(httpData, message);
			finished = true;
		} 
		
		
	}

	private void deliver(byte[] bytes, String message) {
		// Bytes from a successful exchange are decoded with the platform default encoding. With no
		// bytes, the error string, or an empty string, is passed on instead.
		if (bytes != null) {
			message = new String(bytes);
		}
		this.handleResponse(message);
	}

	private byte[] exchange() throws Exception {
		
		String str;

		int get;

		str = "";

		attempts = 0;
		data = null;
		
		get = 0;
		

		// get is reused several times: first as the method flag (0 POST, 1 GET), then as the
		// response code, the content length and each byte read.
		if(mode.equals(Texts.postMode[Texts.language])) {
			str = Texts.sendingText[Texts.language];
			get = 0;
		}
		else {
			str = Texts.loadingText[Texts.language];
			get = 1;
		}
		
		this.updateProgress(str+"\n", 0);

		attempts += 1;

		try {
			
			this.connection = null;
			this.input = null;
			this.output = null;

			report(str);
			// The query is encoded once, here. POST sends its bytes as the body with a matching
			// Content-Length, while GET appends the query to the url.
			query = TextUtil.encodeSpecialChars(query);
			data = query.getBytes();
			if(get == 0) {
				
				try {
					
					this.connection = (HttpConnection) Connector.open(this.url, Connector.READ_WRITE);
					this.connection.setRequestMethod(HttpConnection.POST);
					this.connection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
					this.connection.setRequestProperty("Content-Length", String.valueOf(data.length));
					this.connection.setRequestProperty("Connection", "Close");


				} catch (SecurityException e) {
					throw new RecordException(this, Texts.permissionDeniedText[Texts.language]);
				} catch (Exception e) {
					throw new RecordException(this, Texts.connectErrorText[Texts.language]+": "+e.toString());
				}

				report(str);
				try {
					
					this.output = this.connection.openOutputStream();
					this.output.write(data);
					// Counts the characters of query and url, not the bytes actually written.
					bytesSent += query.length() + url.length();
					
				} catch (Exception e) {
					throw new RecordException(this, Texts.sendErrorText[Texts.language]+": "+e.toString());
				}
			}
			if(get == 1) {

				
				try {
					
					this.connection = (HttpConnection)
					Connector.open(this.url+query, Connector.READ_WRITE);
					this.connection.setRequestMethod(HttpConnection.GET);
					this.connection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
					this.connection.setRequestProperty("Connection", "Close");
				} catch (SecurityException e) {
					
					throw new RecordException(this, Texts.permissionDeniedText[Texts.language]);
				} catch (Exception e) {
					throw new RecordException(this, Texts.connectErrorText[Texts.language]+": "+e.toString());
				}
				
				report(str);
			}

			report(str);
			try {

				get = this.connection.getResponseCode();

				if (get == HttpConnection.HTTP_OK) {

					try {
						
						// getLength gives -1 when the server sends no length. The body is then
						// read one byte at a time into a string, each byte cast to a char, before
						// being converted back to bytes.
						get = (int) this.connection.getLength();
						if(get > 0) {
							this.input = this.connection.openDataInputStream();
							this.data = new byte[get];
							this.input.readFully(this.data);
						}

						else {
							this.input = this.connection.openDataInputStream();
							str = "";
							get = 0;
							while((get = this.input.read()) != -1) {

								str += (char)get;
							}
							this.data = new byte[str.length()];
							this.data = str.getBytes();
						}
						
						bytesReceived += this.data.length;

					} catch (Exception e) {
						throw new RecordException(this, Texts.readErrorText[Texts.language]+": "+e.getMessage());
					}

				} else if (get == HttpConnection.HTTP_NOT_FOUND) {
					// A 404 becomes a RecordException (code -1). A 500, and every other non-200
					// status, becomes an AppException (code -2).
					throw new RecordException(this, "Service url is not valid.");
				} else if (get == HttpConnection.HTTP_INTERNAL_ERROR) {
					throw new AppException(this, "Server has encountered an error while executing the service. \n" +
							"There is a temporary problem on the SMS server, or the service one.");
					
				} else {
					throw new AppException(this, Texts.serverErrorText[Texts.language]+": " + get);
				}

			} catch (Exception e) {
				throw e;
			}

		} catch (Exception e) {
			throw e;
		}
			
		finally {
			// Runs on both success and failure: it reports done, then closes output, input and
			// connection. Close errors are ignored so that one failing close does not skip the
			// others.
			report(Texts.doneText[Texts.language]);
			try {
				if (this.output != null) {
					this.output.close();
				}
			} catch (Exception e) {
			}
			try {
				if (this.input != null) {
					this.input.close();
				}
			} catch (Exception e) {
			}
			try {
				if (this.connection != null) {
					this.connection.close();
				}
			} catch (Exception e) {
			}
		}
		

		return this.data;
	}

	private void report(String str) {
		
		// Every report sends the progress value 25 and asks the subclass to show its form.
		this.updateProgress(str+"\n", 25);
		this.showForm();
	}

	protected abstract void showForm();
	protected abstract void updateProgress(String obtained, int progress);
	protected abstract void handleResponse(String result);

	/**
	 * True only after handleResponse has returned.
	 */
	protected final boolean isFinished() {
		
		return this.finished;
	}
}
