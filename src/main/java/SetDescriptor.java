/**
 * Parses the element named by tag into name, desc, type and an array of ChannelInfo sets read with
 * ChannelInfo.parseWithTag. A setcount child must come before any set child and caps how many sets
 * are accepted. A negative count, a set before setcount, one set too many or any exception returns
 * null.
 */
public class SetDescriptor {

	public String type;
	public String name;
	public String desc;
	public ChannelInfo[] sets;

	public static SetDescriptor parse(XmlReader xr, String tag) {
		try {

			SetDescriptor set = new SetDescriptor();
			xr.require(XmlReader.START_TAG, tag);

			int iType = xr.next();
			int nSet = 0;
			int setCount = -1;

			while (iType != XmlReader.END_TAG) {
				if (iType == XmlReader.TEXT) {

					iType = xr.next();
					continue;
				}
				String s = xr.getName();
				if (null == s)
					return set;

				if (s.equalsIgnoreCase("name")) {
					xr.next();
					s = xr.getText();
					if (s != null)
						set.name = s;
				} else if (s.equalsIgnoreCase("desc")) {
					xr.next();
					s = xr.getText();
					if (s != null)
						set.desc = s;
				} else if (s.equalsIgnoreCase("type")) {
					xr.next();
					s = xr.getText();
					if (s != null)
						set.type = s;
				} else if (s.equalsIgnoreCase("setcount")) {
					xr.next();
					s = xr.getText();
					setCount = Integer.parseInt(s);
					if (setCount < 0)
						return null;
					set.sets = new ChannelInfo[0];
				} else if (s.equalsIgnoreCase("set")) {
					if (set.sets == null || nSet >= setCount)
						return null;
					ChannelInfo info = ChannelInfo.parseWithTag(xr, "set");
					// The array grows by one per set: after setcount 2, the first set makes a
					// length-1 array, the second a length-2 array, and a third returns null.
					ChannelInfo[] grown = new ChannelInfo[nSet + 1];
					System.arraycopy(set.sets, 0, grown, 0, nSet);
					grown[nSet++] = info;
					set.sets = grown;
				} else {
					xr.next();
				}
				iType = xr.next();
				if (iType != XmlReader.START_TAG) {
					iType = xr.next();
				}
			}

			return set;
		} catch (Exception exception) {
		}
		return null;
	}
}
