package oaks.make;

/**
 * oaks.jarファイルのバージョン
 *
 */
class Version {

	/** バージョン */
	private static final String VERSION = "1.0.0";

	/** サイトURL（括弧付き） */
	private static final String SITE = "(http://project.example/)";

	/** TITLE */
	private static final String TITLE = "Oaks " + VERSION + SITE;

	/**
	 * タイトル（バージョン,サイトURLを含むの）を返す
	 *
	 * @return タイトル
	 */
	static String getTitle() {
		// The site is appended with no space after the version, giving "Oaks 1.0.0(" plus the
		// site.
		return TITLE;
	}

	/**
	 * 著作権文字列を返す
	 *
	 * @return 著作権文字列
	 */
	static String getCopyRight() {
		return "Copyright 2012 Jane Sample";
	}
}
