/*
 * Stand-in for the phone's SMS sender. MicroEmulator loads it for sms:// connections; each sent text
 * is posted, through the http proxy settings, to the test server's SMS centre at http://sms.example/sms
 * with the phone's own number (system property phone.number) as sender. Loaded by the JVM class
 * loader, so it uses none of the program's classes.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements MessageConnection, ConnectionImplementation {

	static final String CENTRE = "http://sms.example/sms";

	private String address;

	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
			throws IOException {
		Connection c = new Connection();
		c.address = name;
		return c;
	}

	public Message newMessage(String type) {
		if (!TEXT_MESSAGE.equals(type)) {
			throw new IllegalArgumentException("unsupported message type " + type);
		}
		Text m = new Text();
		m.setAddress(address);
		return m;
	}

	public void send(Message message) throws IOException {
		// A null message gives IllegalArgumentException here, where JSR-120 throws
		// NullPointerException.
		if (message == null || message.getAddress() == null) {
			throw new IllegalArgumentException("no address");
		}
		String to = message.getAddress();
		if (to.startsWith("sms://")) {
			to = to.substring(6);
		}
		// A message that is not a TextMessage is sent with empty text, unlike JSR-120, where a
		// binary message carries its bytes.
		String text = message instanceof TextMessage ? ((TextMessage) message).getPayloadText() : "";
		String from = System.getProperty("phone.number");
		StringBuffer body = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\"?><SmsSubmit>");
		body.append("<to>").append(escape(to)).append("</to>");
		if (from != null) {
			body.append("<from>").append(escape(from)).append("</from>");
		}
		body.append("<text>").append(escape(text == null ? "" : text)).append("</text></SmsSubmit>");

		HttpURLConnection http = (HttpURLConnection) new URL(CENTRE).openConnection();
		try {
			http.setRequestMethod("POST");
			http.setDoOutput(true);
			http.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
			OutputStream out = http.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			if (http.getResponseCode() != 200) {
				throw new IOException("SMS centre refused the message: " + http.getResponseCode());
			}
		} finally {
			http.disconnect();
		}
	}

	/**
	 * Closing does nothing here. In JSR-120, sending on a closed connection throws IOException.
	 */
	public void close() {
	}

	private static String escape(String s) {
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '&') {
				b.append("&amp;");
			} else if (c == '<') {
				b.append("&lt;");
			} else if (c == '>') {
				b.append("&gt;");
			} else {
				b.append(c);
			}
		}
		return b.toString();
	}

	static class Text implements TextMessage {
		private String address;
		private String text;

		public String getAddress() {
			return address;
		}

		public void setAddress(String address) {
			this.address = address;
		}

		public String getPayloadText() {
			return text;
		}

		public void setPayloadText(String text) {
			this.text = text;
		}
	}
}
