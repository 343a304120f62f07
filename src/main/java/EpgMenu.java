/*
 * Downloads and parses a program-guide XML document, and builds a component tree from a menu XML
 * document. loadEpg splits settings.epgUrl into host and path, fetches the bytes through
 * HttpClient, then repacks and decompresses them. It hands the UTF-8 text to parseEpgData, which
 * reads the password and fills the shared static channels array. parseMenu walks a "views"
 * document and calls parseMenuItem recursively, registering each component that has a non-empty
 * first attribute in ComponentRegistry by that id. parseColor turns hex text into int colors for
 * the property handlers.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

public class EpgMenu {
	/**
	 * Stays null when the guide has no pwd element.
	 */
	public String password;// 密码（pwd 节点）

	/**
	 * Fetches the URL in settings.epgUrl, unpacks and decompresses the reply, and parses it. Returns
	 * null when epgUrl is null, when no host and path can be split out, or when there is no
	 * response.
	 */
	public synchronized static EpgMenu loadEpg() {
		DisplayCanvas.logDebug("开始去读取节目单数据 ...\n");
		AppSettings settings = AppSettings.getInstance();
		if (null != settings.epgUrl) {
			// Markers are tried in the order .mobi/, .com/, .tv/, .cn/, and the first one found
			// wins; fromIndex is the marker's length.
			int fromIndex = ".mobi/".length();
			int matchIndex = settings.epgUrl.indexOf(".mobi/");
			boolean isFind = false;
			if (0 <= matchIndex) {
				isFind = true;
			}
			if (!isFind) {
				fromIndex = ".com/".length();
				matchIndex = settings.epgUrl.indexOf(".com/");
				if (0 <= matchIndex) {
					isFind = true;
				}
			}
			if (!isFind) {
				fromIndex = ".tv/".length();
				matchIndex = settings.epgUrl.indexOf(".tv/");
				if (0 <= matchIndex) {
					isFind = true;
				}
			}
			if (!isFind) {
				fromIndex = ".cn/".length();
				matchIndex = settings.epgUrl.indexOf(".cn/");
				if (0 <= matchIndex) {
					isFind = true;
				}
			}
			String domain = null;
			String path = null;
			if (isFind) {
				domain = settings.epgUrl.substring("http://".length(),
						matchIndex + fromIndex - 1);
				path = settings.epgUrl.substring(matchIndex + fromIndex,
						settings.epgUrl.length());
			} else {
				DisplayCanvas.logDebug("isFind=false!!!!!!!!!!!");
				// Fallback for hosts with none of the markers, such as a bare IP: the first slash
				// after the scheme splits host from path, and a URL with no slash there yields
				// null.
				String newIp = settings.epgUrl.substring("http://".length(),
						settings.epgUrl.length());
				int iSplash = newIp.indexOf("/");
				if (-1 != iSplash) {
					domain = newIp.substring(0, iSplash);
					path = newIp.substring(iSplash + 1, newIp.length());
				}
				if (null == domain || null == path) {
					return null;
				}
			}
			DisplayCanvas.logDebug("Epg Host=" + domain);
			DisplayCanvas.logDebug("Epg Path=" + path);
			HttpClient client = new HttpClient();
			byte[] response = client.request(domain, path, AppConfig.useGateway);
			if (response != null) {
				// The reply is repacked before decompression, and CipherUtil.decompress receives
				// the repacked bytes.
				byte[] xmlData = AppUtils.repackBytes(response);
				String xmlText = "";
				try {
					// A failed decompress or decode leaves xmlText empty, which parseEpgData turns
					// into null.
					byte[] buffer = CipherUtil.decompress(xmlData);
					xmlText = new String(buffer, "UTF-8");
					if (xmlText != null) {
						xmlText = xmlText.trim();
					}
				} catch (Exception ex) {

				}
				return parseEpgData(xmlText);
			}
		}
		return null;
	}

	// XML 事件类型: 1 文档结束, 2 开始标签, 3 结束标签
	private synchronized static EpgMenu parseEpgData(String epgData) {
		// Reads the text back through XmlReader, using event codes 1 (document end), 2 (start tag)
		// and 3 (end tag) as noted above.
		ByteArrayInputStream input = null;
		InputStreamReader reader = null;
		// An empty string here means the download or decompression step failed upstream.
		if (epgData == null || epgData.length() <= 0) {
			return null;
		}
		EpgMenu epgMenu = new EpgMenu();
		try {
			input = new ByteArrayInputStream(epgData.getBytes("UTF-8"));
			reader = new InputStreamReader(input, "UTF-8");
			XmlReader xmlReader = new XmlReader(reader);
			xmlReader.next();
			try {
				// Accepts the root tag as "EpgMenu" or "epgmenu". If the second expect also
				// throws, the outer catch ends parsing.
				xmlReader.expect(2, "EpgMenu");
			} catch (Exception ex) {
				xmlReader.expect(2, "epgmenu");
			}
			String tagName = null;
			// Reads events until the document ends. Only pwd and channellist are acted on, and all
			// other tags are stepped over.
			while (true) {
				int event = xmlReader.next();
				if (event == 1) {
					break;
				}
				tagName = xmlReader.getName();
				if ("pwd".equals(tagName)) {
					xmlReader.expect(2, "pwd");
					xmlReader.next();
					epgMenu.password = xmlReader.getText();
					xmlReader.expect(3, "pwd");
				} else if ("channellist".equalsIgnoreCase(tagName)) {
					xmlReader.expect(2, tagName);
					// The count attribute caps how many channels are kept. If it is missing or not
					// a number, count stays 0 and no channels are kept.
					int count = 0;
					for (int i = 0; i < xmlReader.getAttributeCount(); i++) {
						String name = xmlReader.getAttributeName(i);
						if ("count".equals(name)) {
							String strCount = xmlReader.getAttributeValue(i);
							if (strCount != null && strCount.length() > 0) {
								try {
									count = Integer.parseInt(strCount);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							break;
						}
					}
					Vector channelList = new Vector();
					event = xmlReader.next();
					tagName = null;
					int cnt = 0;
					// Stops at the first end-tag event seen at this level, which is taken as the
					// close of channellist.
					while (event != 3) {
						tagName = xmlReader.getName();
						if ("channel".equalsIgnoreCase(tagName)) {
							// Channels beyond count are still parsed so the reader advances past
							// them, but they are dropped. With count=2 and three channels, the
							// third is read and discarded.
							if (cnt >= count) {
								Channel.parseChannel(xmlReader);
							} else {
								channelList.addElement(Channel
										.parseChannel(xmlReader));
							}
							cnt += 1;
						}
						event = xmlReader.next();
					}
					// channels is static, so every parse replaces the array shared by all EpgMenu
					// instances.
					channels = new Channel[channelList.size()];
					channelList.copyInto(channels);
					xmlReader.expect(3, null);
				}
			}// end of while loop
			xmlReader.expect(1, null);
			reader.close();
			reader = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (reader != null) {
					reader.close();
					reader = null;
				}
				if (input != null) {
					input.close();
					input = null;
				}
			} catch (IOException e) {

			}
		}
		return epgMenu;
	}

	public static Component parseMenuItem(Component parent, String tagName,
			XmlReader xmlReader) {
		// Consumes events up to the end tag of tagName. Child elements whose names map to a
		// component type become new children of parent, parsed recursively; property elements set
		// fields on parent. Always returns the parent it was given.
		Component item = null;
		String value = null;
		try {
			xmlReader.expect(2, tagName);
			String name = null;
			while (true) {
				int event = xmlReader.next();
				name = xmlReader.getName();
				// Events without a name, such as text, are skipped.
				if (name == null)
					continue;
				if (event == 3 && name.equals(tagName)) {
					xmlReader.expect(3, tagName);
					break;
				}
				// End tags of nested elements are skipped, and only the matching end tag stops the
				// loop.
				if (event == 3) continue;
				item = null;
				if (name.equals("form")) {
					item = new Panel();
				} else if (name.equals("list")) {
					item = new ListView();
				} else if (name.equals("imageList")) {
					item = new CarouselMenu();
				}
				if (name.equals("title")) {
					item = new ScrollingLabel();
				} else if (name.equals("button")) {
					item = new MenuItem();
				} else if (name.equals("imgitem")) {
					item = new StateImageView();
				} else if (name.equals("text")) {
					item = new TextPanel();
				} else if (name.equals("listItem")) {
					item = new IconTextItem();
				}
				if (item != null) {
					// A component element with no attribute or an empty first attribute is not
					// created, and the reader continues through its contents at this level.
					if (xmlReader.getAttributeCount() <= 0) {
						continue;
					}
					// The first attribute is used as the id whatever its name.
					value = xmlReader.getAttributeValue(0).trim();
					if (value == null || value.length() <= 0) {
						continue;
					}
					item.setId(value);
					parent.addChild(item);
					Component newItem = EpgMenu.parseMenuItem(item, name,
							xmlReader);
					// Registered only after its whole subtree has been parsed.
					ComponentRegistry.registerComponent(value, newItem);
				}
				if (name.equals("x")) {
					// Each property tag moves one event forward to its text. A non-numeric value
					// throws NumberFormatException, which is not caught by the IOException handler
					// and leaves this method.
					xmlReader.next();
					parent.setLeft(Integer.parseInt(xmlReader.getText()));
				} else if (name.equals("y")) {
					xmlReader.next();
					parent.setTop(Integer.parseInt(xmlReader.getText()));
				} else if (name.equals("width")) {
					xmlReader.next();
					parent.setWidth(Integer.parseInt(xmlReader.getText()));
				} else if (name.equals("height")) {
					xmlReader.next();
					parent.setHeight(Integer.parseInt(xmlReader.getText()));
				}
				if (name.equals("color")) {
					xmlReader.next();
					value = xmlReader.getText();
					int color = EpgMenu.parseColor(value);
					parent.setFillColor(color);
				} else if (name.equalsIgnoreCase("fontColor")) {
					xmlReader.next();
					value = xmlReader.getText();
					int color = EpgMenu.parseColor(value);
					parent.setTextColor(color);
				} else if (name.equals("label")) {
					xmlReader.next();
					value = xmlReader.getText();
					parent.setCaption(value);
				} else if (name.equals("image")) {
					xmlReader.next();
					value = xmlReader.getText();
					parent.setBackgroundImage(value);
				} else if (name.equals("imgtype")) {
					xmlReader.next();
					value = xmlReader.getText();
					parent.setAlignFromString(value);
				} else if (name.equals("layout")) {
					xmlReader.next();
					value = xmlReader.getText();
					// Layout is applied only when getKind() returns 1 (cast to ListView) or 12
					// (cast to CarouselMenu); other kinds ignore it.
					if (parent.getKind() == 1) {
						((ListView) parent).setModeByName(value);
					} else if (parent.getKind() == 12) {
						((CarouselMenu) parent).setOrientationByName(value);
					}
				} else if (name.equals("labelMode")) {
					xmlReader.next();
					// Casts unconditionally, so labelMode is only valid inside a ScrollingLabel.
					value = xmlReader.getText();
					((ScrollingLabel) parent).setAlignment(value);
				} else if (name.equals("bind")) {
					xmlReader.next();
					value = xmlReader.getText();
					if (parent.getKind() == 3) {
						((MenuItem) parent).setSideByName(value);
					}
				} else if (name.equals("buttontype")) {
					xmlReader.next();
					value = xmlReader.getText();
					if (parent.getKind() == 3) {
						((MenuItem) parent).setModeByName(value);
					}
				} else if (name.equals("fillBG")) {
					xmlReader.next();
					value = xmlReader.getText();
					parent.setDrawBorderText(value);
				} else if (name.equals("showDesc")) {
					xmlReader.next();
					value = xmlReader.getText();
					// Casts unconditionally to StateImageView. Any value other than "false",
					// ignoring case, turns the text on.
					StateImageView imgItem = (StateImageView) parent;
					if (value.equalsIgnoreCase("false")) {
						imgItem.setShowText(false);
					} else {
						imgItem.setShowText(true);
					}
					parent.setDrawBorderText(value);
				} else if (name.equals("icon")) {
					xmlReader.next();
					value = xmlReader.getText();
					if (parent instanceof IconTextItem) {
						((IconTextItem) parent).setIconByName(value);
					}
				} else {
					// Unknown tags advance one event so the loop keeps moving.
					xmlReader.next();
				}
			}// end of while loop
			return parent;
		} catch (IOException e) {

		}
		return parent;
	}

	public static Channel channels[];

	/**
	 * 解析菜单的XML配置
	 */
	public static Component parseMenu(String menuData) {
		// Builds components only for top-level form, list, title, foot and button elements under
		// the views root.
		ByteArrayInputStream input = null;
		if (menuData == null || menuData.length() <= 0) {
			return null;
		}
		InputStreamReader reader = null;
		Component root = null;
		try {
			input = new ByteArrayInputStream(menuData.getBytes("UTF-8"));
			reader = new InputStreamReader(input, "UTF-8");
			XmlReader xmlReader = new XmlReader(reader);
			Component node = null;
			String value = null;
			xmlReader.next();
			xmlReader.expect(2, "views");
			while (true) {
				int event = xmlReader.next();
				if (event == 1) {
					break;
				}
				value = xmlReader.getName();
				if (value == null) {
					continue;
				}
				if (value != null
						&& (value.equals("form") || value.equals("list")
								|| value.equals("title")
								|| value.equals("foot") || value
									.equals("button"))) {
					// foot has no specific type, so it stays a plain Component.
					node = new Component();
					if (value.equals("form")) {
						node = new Panel();
					} else if (value.equals("list")) {
						node = new ListView();
					} else if (value.equals("title")) {
						node = new ScrollingLabel();
					} else if (value.equals("button")) {
						node = new MenuItem();
					}
					if (xmlReader.getAttributeCount() > 0) {
						// Elements without a non-empty first attribute are neither built nor
						// registered, and their contents are read as further top-level events.
						String id = xmlReader.getAttributeValue(0).trim();
						if (id != null && id.length() > 0) {
							node.setId(id);
							node = EpgMenu.parseMenuItem(node, value, xmlReader);
							ComponentRegistry.registerComponent(id, node);
						}
					}
				}
			}
			xmlReader.expect(1, null);
		} catch (Exception ex) {

		} finally {
			try {
				if (reader != null) {
					reader.close();
					reader = null;
				}
				if (input != null) {
					input.close();
					input = null;
				}
			} catch (Exception ex) {

			}
		}
		return root;
	}

	public static int parseColor(String color) {
		// Null or blank input yields 0x00FFFFFF.
		int retValue = 0x00FFFFFF;
		if (color != null && color.trim().length() > 0) {
			// Only a lowercase "0x" or "ox" prefix is stripped, so "0X12" or input with leading
			// spaces throws NumberFormatException. "0xFF0000" gives 16711680.
			if (color.startsWith("0x") || color.startsWith("ox")) {
				color = color.substring(2);
			}
			retValue = Integer.parseInt(color, 16);
		}
		return retValue;
	}
}
