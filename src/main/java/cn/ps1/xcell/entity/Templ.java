/*
 * Holds, as string constants, the TEMPL table name and its column keys. These cover a template's
 * owner, name and file, its page geometry (rotation, width, height and the four margins), and its
 * split, padding, filling, row-count, scope, URI, download and page settings.
 */
package cn.ps1.xcell.entity;

/**
 * <p>标题: 模板</p>
 */
public class Templ {
	public static final String TABLE = "TEMPL";
	public static final String APP = "templApp";
	/**
	 * TID and PID are separate keys, "templId" and "templPid", so the two must not be swapped when
	 * building queries.
	 */
	public static final String TID = "templId";
	public static final String OWNER = "templOwner";
	public static final String NAME = "templName";
	public static final String HOST = "templHost";
	public static final String FILE = "templFile";
	public static final String ROTATE = "templRotate";
	public static final String WIDTH = "templWidth";
	public static final String HEIGHT = "templHeight";
	public static final String SPLIT = "templSplit";
	public static final String PADDING = "templPadding";
	public static final String FILLING = "templFilling";
	public static final String LEFT = "templLeft";
	public static final String RIGHT = "templRight";
	public static final String TOP = "templTop";
	public static final String BOTTOM = "templBottom";
	public static final String ROWNUM = "templRowNum";
	public static final String SCOPE = "templScope";
	public static final String TIME = "templTime";
	public static final String URI = "templUri";
	public static final String DOWN = "templDown";
	public static final String PAGE = "templPage";
	public static final String PID = "templPid";
}
