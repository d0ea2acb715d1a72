package viewer.forum.komica;

import android.content.SharedPreferences;

public class Setting {
	private static SharedPreferences sp;

	// 顯示強制按鈕
	public static boolean showSoftMenu;

	// 文字大小
	public static int textsize;

	// 內文切斷長度
	public static int postcut;

	// 提示顯示狀態
	public static int hintdisplay;

	// 版本
	public static int version;

	// 儲存位置SD
	public static boolean saveOnSD;

	// 縮圖顯示
	public static boolean showthumbnail;
	
	// 放大縮圖
	public static boolean enlargeThumb;

	// 連線逾時毫秒數
	public static int connectTimeout;

	// 文字亮度
	public static int textbright;

	// 是否為預設為 full detail
	public static boolean defaultShowDetail;
	
	// theme type
	public static boolean themeType;
	
	// is board sort
	public static boolean sortBoard;
	
	// is viewMoreBarPos
	public static boolean viewMoreBarPos;

	public static void setSharedPreferences(SharedPreferences sp) {
		Setting.sp = sp;
		refreshSetting();
	}
	
	public static void setSaveLocation(boolean location) {
		sp.edit().putBoolean("saveOnSD", location).commit();
		refreshSetting();
	}

	public static void updateVersion(int versionCode) {
		sp.edit().putInt("appVersion", versionCode).commit();
		refreshSetting();
	}

	public static void writeHintStatus(int code) {
		sp.edit().putInt("hintdisplay", hintdisplay | code).commit();
		refreshSetting();
	}
	public static void switchTheme() {
		sp.edit().putBoolean("themeType", !themeType).commit();
		refreshSetting();
	}
	public static void refreshSetting() {
			showSoftMenu = sp.getBoolean("show menu key", false);
			textsize = sp.getInt("text sizex", 16);
			postcut = sp.getInt("post cutx", 27);
			textbright = sp.getInt("text bright", 0xFFFFFF);
			showthumbnail = sp.getBoolean("showthumbnail", true);
			saveOnSD = sp.getBoolean("saveOnSD", true);
			connectTimeout = Integer.valueOf(sp.getString("connectTimeout", "10"))
					* 1000;
			hintdisplay = sp.getInt("hintdisplay", 0);
			version = sp.getInt("appVersion", 0);
			enlargeThumb = sp.getBoolean("enlargeThumb", false);
			defaultShowDetail = sp.getBoolean("defaultShowDetail", false);
			themeType = sp.getBoolean("themeType", true);
			sortBoard = sp.getBoolean("boardListSort", true);
			viewMoreBarPos = sp.getBoolean("viewMoreBarPos", true);
		
	}
}
