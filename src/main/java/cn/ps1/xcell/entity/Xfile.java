/*
 * Holds, as string constants, the XFILE table name and the column keys for an attachment record.
 * These include its id, owning app, user and company, its name, size and type, and its code, flag,
 * origin, state, date and time.
 */
package cn.ps1.xcell.entity;

/**
 * <p>标题: 附件信息</p>
 */
public class Xfile {
	public static final String TABLE = "XFILE";
	public static final String ID = "xfileId";
	public static final String APP = "xfileApp";
	public static final String USER = "xfileUser";
	public static final String COMP = "xfileComp";
	public static final String DATE = "xfileDate";
	public static final String NAME = "xfileName";
	public static final String SIZE = "xfileSize";
	public static final String FLAG = "xfileFlag";
	/**
	 * CODE is a separate column from ID, so a file can be looked up by either key.
	 */
	public static final String CODE = "xfileCode";	
	public static final String TYPE = "xfileType";
	public static final String ORGN = "xfileOrigin";
	public static final String STATE = "xfileState";
	public static final String TIME = "xfileTime";
}
