/*
 * Fetches a paged certificate list over HTTP and parses its XML into a return code, a total, a
 * page number and a Vector of RequestData entries. fetchCertList builds the query, decodes and
 * trims the reply, and hands a reader to parseResponse. parseResponse walks the top-level children
 * and calls parseCertificate for each certificate. parseCertificate in turn uses parseImageItem
 * and parseTextItem to fill each entry's image and text style tables. Parsing errors are
 * swallowed, so callers may get a partly filled result, null entries or null.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

public class CertListResult {

	/**
	 * Set from retcode, and set to -1 when that element is present but blank.
	 */
	public int retCode;
	public int total;
	public int currentPage;
	/**
	 * Starts empty; parseResponse appends one element per certificate child of cerlist, in
	 * document order.
	 */
	public Vector certificates;

	public CertListResult() {
		certificates = new Vector();
	}

	/**
	 * The first event must match the GetCertListResponse start via require; if require throws, the
	 * catch below returns the still-empty result.
	 */
	public static CertListResult parseResponse(XmlReader xr) {
		CertListResult result = null;
		try {
			result = new CertListResult();
			int iType = xr.next();

			xr.require(2, "GetCertListResponse");

			iType = xr.next();
			// Each pass handles one child element, and events of type 4 are stepped over before
			// its name is read.
			while (iType != 3) {
				if (iType == 4) {
					iType = xr.next();
					continue;
				}
				String s = xr.getName();
				// A missing name ends parsing early with whatever fields are already set.
				if (null == s)
					return result;
				xr.require(2, null);
				String cmd = xr.getName();

				if ("retcode".equalsIgnoreCase(cmd)) {
					s = XmlReaderUtil.readText(xr);
					// Non-numeric text makes parseInt throw, which ends parsing through the catch
					// with the fields read so far.
					if (s != null && s.trim().length() > 0)
						result.retCode = Integer.parseInt(s);
					else
						result.retCode = -1;
				} else if ("total".equalsIgnoreCase(cmd)) {
					result.total = XmlReaderUtil.readInt(xr);
				} else if ("curr".equalsIgnoreCase(cmd)) {
					result.currentPage = XmlReaderUtil.readInt(xr);
				} else if ("cerlist".equalsIgnoreCase(cmd)) {
					// Steps into cerlist, skipping one leading type 4 event, then parses every
					// child named certificate; other children are passed by a single next().
					iType = xr.next();
					RequestData cert = null;
					if (iType == 4) {
						iType = xr.next();
					}
					while (iType != 3) {
						if ("certificate".equals(xr.getName())) {
							cert = parseCertificate(result, xr);
							// A null returned by parseCertificate is still added, so certificates
							// can hold null entries.
							result.certificates.addElement(cert);
						}
						iType = xr.next();
					}
					xr.require(3, cmd);
				} else {
					xr.next();
				}
				// Moves past the child's closing event; if the following event is not 2, one more
				// next() is taken so the loop resumes on the next sibling or on the parent's
				// closing event.
				iType = xr.next();
				if (iType != 2) {
					iType = xr.next();
				}
			}

		} catch (Exception e) {
		}

		return result;
	}

	/**
	 * Reads one certificate element into a RequestData, filling id, name and the imageStyles and
	 * textStyles tables keyed by each item's id; if any step throws, it prints the stack trace and
	 * returns null.
	 */
	private static RequestData parseCertificate(CertListResult result,
			XmlReader xr) {

		try {
			String tagName = null;

			xr.require(2, "certificate");

			RequestData data = new RequestData();
			int iType = xr.next();

			while (iType != 3) {
				if (iType == 4) {
					iType = xr.next();
					continue;
				}
				xr.require(2, null);

				// fallback id for items that come without one
				String key = "";
				if (iType == 2) {
					// Empty element tags have no content, so one next() steps past them without
					// matching a name.
					if (!xr.isEmptyElementTag()) {
						String cmd = xr.getName();
						iType = xr.next();

						if ("id".equalsIgnoreCase(cmd)) {
							data.id = xr.nextText();
						} else if ("name".equalsIgnoreCase(cmd)) {
							data.name = xr.nextText();
						} else if ("imglist".equalsIgnoreCase(cmd)) {
							WidgetStyle item = null;
							iType = xr.next();
							if (iType == 4) {
								iType = xr.next();
							}
							while (iType != 3) {
								tagName = xr.getName();
								if ("img".equals(tagName)) {
									// If parseImageItem returns null, the getText call below
									// throws and this whole certificate comes back as null.
									item = parseImageItem(xr);
									// Items whose id is missing or blank take key, so every such
									// item in one certificate is stored under the same key.
									if (item.getText() == null
											|| item.getText().trim().length() < 1)
										item.setText(key);
									data.imageStyles.put(item.getText(), item);
								}

								iType = xr.next();
							}
							xr.require(3, cmd);
						} else if ("txtlist".equalsIgnoreCase(cmd)) {

							SpacingConfig style = null;
							iType = xr.next();
							if (iType == 4) {
								iType = xr.next();
							}
							while (iType != 3) {
								tagName = xr.getName();
								if ("txt".equals(tagName)) {
									style = parseTextItem(xr);
									if (style.getText() == null
											|| style.getText().trim().length() < 1)
										style.setText(key);
									data.textStyles.put(style.getText(), style);
								}

								iType = xr.next();
							}
							xr.require(3, cmd);
						}
					} else {
						xr.next();
					}

				}
				iType = xr.next();
				if (iType != 2) {
					iType = xr.next();
				}
			}
			xr.require(3, null);
			return data;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return null;

	}

	/**
	 * Reads one txt element into a SpacingConfig: id sets the text key, x, y, width, height and
	 * alpha set position, size and opacity, src sets the title, color the colour, and txtsize and
	 * fonttype set gap and offset. Blank numbers keep the default; non-numeric ones throw, print a
	 * trace and yield null.
	 */
	private static SpacingConfig parseTextItem(XmlReader xr) {
		SpacingConfig style = new SpacingConfig();
		try {
			xr.require(2, "txt");
			int iType = xr.next();
			while (iType != 3) {
				if (iType == 4) {
					iType = xr.next();
					continue;
				}
				xr.require(2, null);
				String value = null;
				if (iType == 2) {
					if (!xr.isEmptyElementTag()) {
						String cmd = xr.getName();
						iType = xr.next();

						if ("id".equalsIgnoreCase(cmd)) {
							style.setText(xr.nextText());
						} else if ("x".equalsIgnoreCase(cmd)) {
							value = xr.nextText();
							if (value != null && value.trim().length() > 0) {
								style.setLeft(Integer.parseInt(value));
							}
						} else if ("y".equalsIgnoreCase(cmd)) {
							value = xr.nextText();
							if (value != null && value.trim().length() > 0) {
								style.setTop(Integer.parseInt(value));
							}
						} else if ("width".equalsIgnoreCase(cmd)) {
							value = xr.nextText();
							if (value != null && value.trim().length() > 0) {
								style.setWidth(Integer.parseInt(value));
							}
						} else if ("height".equalsIgnoreCase(cmd)) {
							value = xr.nextText();
							if (value != null && value.trim().length() > 0) {
								style.setHeight(Integer.parseInt(value));
							}
						} else if ("alpha".equalsIgnoreCase(cmd)) {
							value = xr.nextText();
							if (value != null && value.trim().length() > 0) {
								style.setOpacity(Integer.parseInt(value));
							}
						} else if ("src".equalsIgnoreCase(cmd)) {
							style.setTitle(xr.nextText());
						} else if ("color".equalsIgnoreCase(cmd)) {
							style.setColor(xr.nextText());
						} else if ("txtsize".equalsIgnoreCase(cmd)) {
							value = xr.nextText();
							if (value != null && value.trim().length() > 0) {
								style.setGap(Integer.parseInt(value));
							}
						} else if ("fonttype".equalsIgnoreCase(cmd)) {
							value = xr.nextText();
							if (value != null && value.trim().length() > 0) {
								style.setOffset(Integer.parseInt(value));
							}
						}
					} else {
						xr.next();
					}
				}
				iType = xr.next();
				if (iType != 2) {
					iType = xr.next();
				}
			}

			return style;

		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Uses the same mapping as parseTextItem, without txtsize and fonttype, to build a
	 * WidgetStyle; any exception returns null without logging.
	 */
	private static WidgetStyle parseImageItem(XmlReader xr) {
		WidgetStyle style = new WidgetStyle();

		try {
			xr.require(2, "img");
			int iType = xr.next();
			while (iType != 3) {
				if (iType == 4) {
					iType = xr.next();
					continue;
				}
				xr.require(2, null);
				String value = null;
				if (iType == 2) {
					if (!xr.isEmptyElementTag()) {
						String cmd = xr.getName();
						iType = xr.next();

						if ("id".equalsIgnoreCase(cmd)) {
							style.setText(xr.nextText());
						} else if ("x".equalsIgnoreCase(cmd)) {
							value = xr.nextText();
							if (value != null && value.trim().length() > 0) {
								style.setLeft(Integer.parseInt(value));
							}
						} else if ("y".equalsIgnoreCase(cmd)) {
							value = xr.nextText();
							if (value != null && value.trim().length() > 0) {
								style.setTop(Integer.parseInt(value));
							}
						} else if ("width".equalsIgnoreCase(cmd)) {
							value = xr.nextText();
							if (value != null && value.trim().length() > 0) {
								style.setWidth(Integer.parseInt(value));
							}
						} else if ("height".equalsIgnoreCase(cmd)) {
							value = xr.nextText();
							if (value != null && value.trim().length() > 0) {
								style.setHeight(Integer.parseInt(value));
							}
						} else if ("alpha".equalsIgnoreCase(cmd)) {
							value = xr.nextText();
							if (value != null && value.trim().length() > 0) {
								style.setOpacity(Integer.parseInt(value));
							}
						} else if ("src".equalsIgnoreCase(cmd)) {
							style.setTitle(xr.nextText());
						} else if ("color".equalsIgnoreCase(cmd)) {
							style.setColor(xr.nextText());
						}
					} else {
						xr.next();
					}
				}
				iType = xr.next();
				if (iType != 2) {
					iType = xr.next();
				}
			}

			return style;

		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Synchronized on the class, so concurrent callers fetch one at a time. A null or blank page
	 * requests page 1; otherwise the text is appended as given, so page "3" yields
	 * spi/GetCertListRequest.do?page=3. Returns null when no bytes come back or anything throws.
	 */
	public static synchronized CertListResult fetchCertList(String page) {

		CertListResult result = null;
		HttpClient client = null;
		ByteArrayInputStream bais = null;
		InputStreamReader inputStreamReader = null;
		try {

			String params = "";
			if (page == null || page.trim().length() < 1) {
				params = "?page=1";
			}else{
				params = "?page=" + page;
			}
			
			client = new HttpClient();
			byte[] b = client.request("service.example",
					"spi/GetCertListRequest.do" + params,
					AppConfig.useGateway);
			if (b != null) {
				
				// The reply is decoded and trimmed so surrounding whitespace does not reach the
				// XML reader, then re-encoded as UTF-8 for the stream.
				String content = new String(b, "UTF-8");
				if(content != null){
					content = content.trim();
				}

				bais = new ByteArrayInputStream(content.getBytes("UTF-8"));
				inputStreamReader = new InputStreamReader(bais, "UTF-8");
				result = parseResponse(new XmlReader(inputStreamReader));

			}

		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			// Both streams are closed here whether parsing succeeded or not, and close errors are
			// ignored.
			try {
				if (bais != null) {
					bais.close();
					bais = null;
				}
				if (inputStreamReader != null) {
					inputStreamReader.close();
					inputStreamReader = null;
				}

			} catch (IOException e) {
			}
		}
		return result;
	}
}
