/**
 * Holds the app's session and profile values in one lazily created instance, plus a static
 * animation switch shared by all code; callers read and write the public fields directly after
 * getInstance.
 */
public class AppSettings {
	private AppSettings() {

	}

	public static AppSettings getInstance() {
		// The instance is created on the first call only, and later calls return the same object,
		// so values one caller writes are seen by every later caller.
		if (null == m_settings) {
			m_settings = new AppSettings();
		}

		return m_settings;
	}

	public int userId;
	public String sessionId;
	public String token;
	public String updateUrl;
	public String epgUrl;
	public String avatarUrl;
	public String recommendAttachment;
	public String tips;
	public String noticeTitle;
	public String noticeText;
	public String address;
	public String city;
	public String deviceId;
	public String appVersion;
	public String recommendText;

	public byte updateType;
	public long version;
	public int pointsBalance;
	public int levelCode;
	public SlotInfo[] bannerItems;
	public String imei;
	// 动画开关，保存在用户配置中
	public static boolean flag = true;


	private static AppSettings m_settings = null;

	{
		userId = 0;
		sessionId = null;
		token = null;
		updateType = 0;
		updateUrl = null;
		version = 0L;
		epgUrl = null;
		avatarUrl = null;
		recommendText = null;
		recommendAttachment = null;
		tips = null;
		noticeTitle = null;
		noticeText = null;
		address = null;
		city = null;
		pointsBalance = 0;
		deviceId = null;
		appVersion = null;
		levelCode = 0;
		bannerItems = null;
		imei = null;
	};
}
