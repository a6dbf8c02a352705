/*
 * Holds, as string constants, the SPACE table name and the column keys for an application's and
 * company's used, quota, free and time values.
 */
package cn.ps1.xcell.entity;

/**
 * <p>标题: 配额</p>
 */
public class Space {
	public static final String TABLE = "SPACE";
	public static final String APP = "spaceApp";
	public static final String COMP = "spaceComp";
	public static final String SIZE = "spaceSize";
	public static final String QUOTA = "spaceQuota";
	public static final String FREE = "spaceFree";
	public static final String TIME = "spaceTime";
	
	
}
