/*
 * Holds one shared set of subscription-list data: an item vector, a count, an item maximum of 12
 * and text fields. getInstance creates the instance on first use and returns the same object
 * afterwards.
 */
import java.util.Vector;

public class SubscriptionState {

	private static SubscriptionState instance = null;

	public Vector items = null;

	public int count = 0;
	public int maxItems = 12;

	public String name;
	public String imageUrl;

	public String subtitle;
	public String title;
	public String description;

	private SubscriptionState() {
		items = new Vector();
	}

	/**
	 * Clears items, count, name, imageUrl and subtitle, and puts maxItems back to 12. title and
	 * description keep their values.
	 */
	public void reset() {
		if (null != items && !items.isEmpty()) {
			items.removeAllElements();
		}
		count = 0;
		maxItems = 12;

		name = null;
		imageUrl = null;
		subtitle = null;
	}

	public static SubscriptionState getInstance() {
		if (null == instance) {
			instance = new SubscriptionState();
		}

		return instance;
	}

}
