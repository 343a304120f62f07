/*
 * Holds shared UI constants: two system fonts, a line height, a highlight colour, skin naming
 * strings, an image cache and a list of image names.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Font;

public class UiConstants {
	public final static Font smallFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public final static Font defaultFont =  Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	/**
	 * Taken from the small font, so it need not equal defaultFont's height.
	 */
	public final static int fontHeight = smallFont.getHeight();
	public static int highlightColor = 0xff00f9;
	public static String defaultSkin = "default";
	public static String skinPrefix = "";
	/**
	 * One static table shared by all code that uses it; nothing in this class adds to it or
	 * removes from it.
	 */
	public static Hashtable imageCache = new Hashtable();
	/**
	 * Plain names with no path or extension; nothing in this class joins them with skinPrefix or
	 * defaultSkin.
	 */
	public static String imageNames[] = { "menu_bar", "pic_failed",
			"bot_line", "login", "menu_bg", "player_play", "player_screen",
			"player_stop", "arrow_l", "default2", "arrow_r", "date_right",
			"default", "wait", "download", "dv", "footmenubj", "sendMSM",
			"guide", "pic_loading", "haveload", "lady", "tab_slct",
			"tab_none", "mask", "music", "loading_1", "wonhot",
			"music_so_arrow", "music_so_icon", "music_volume1", "music_volume",
			"pic", "Scrollbar_bar", "player_play_2", "point",
			"Scrollbar_bg", "Scrollbar_bot", "Scrollbar_top", "sports",
			"stock", "ppcat", "top_logo", "news", "stop", "tv", "video",
			"yule", "list_none", "list_slct", "kxyz", "local", "movie", "checked1", "checked2",
			"yule2", "movie2", "dv2", "lady2", "music2", "news2", "stock2", "rwgs", "cjbl", "jksl",
			"ppsh", "progressbg", "model", "gxcx", "mszz", "baogao", "gnzt",
			"duanpian", "hhswkdy"};

}
