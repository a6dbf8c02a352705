/*
 * Holds the module's settings in a static map seeded with defaults. On lookup it overlays any
 * non-empty value that ConfUtil returns for the same key prefixed with "xcell.". Each public
 * accessor goes through get. It then returns the value, tests it, appends a file name to it, or
 * fills a page number into a footer template.
 */
package cn.ps1.xcell.utils;

import cn.ps1.aolai.utils.ConfUtil;

import java.util.HashMap;
import java.util.Map;

public class Config {
	private static final String MAXSIZE = "maxSize";
	private static final String FILETYPE = "fileType";
	private static final String FONTPATH = "fontPath";
	private static final String FILEPATH = "filePath";
	private static final String FOOTER1 = "footer1";
	private static final String FOOTER2 = "footer2";
	private static final String TEMPL = "templ";
	private static final String FILEFREE = "fileFree";
	
	private static final String ALI_OSS = "xcell.file.canal";
	private static final String OSS_CANAL = "OSS";
	
	/**
	 * Set only once some override is found; while every ConfUtil value is empty it stays false and
	 * each get scans ConfUtil again.
	 */
	private static boolean isINIT = false;
	private static Map<String, String> GCONF = new HashMap<String, String>();
	static {
		GCONF.put(MAXSIZE, "10M");
		GCONF.put(FILETYPE, "");
		GCONF.put(FONTPATH, "");
		GCONF.put(FILEPATH, "");
		
		GCONF.put(FOOTER1, "第 {} 页 /共");
		GCONF.put(FOOTER2, " {} 页");
		GCONF.put(TEMPL, "");
		GCONF.put(FILEFREE, "");
	}
	
	/**
	 * True only when the "xcell.file.canal" setting is exactly "OSS"; it is read from ConfUtil on
	 * each call, not kept in the map.
	 */
	public static boolean isUseOss(){
		return OSS_CANAL.equals(ConfUtil.getConf(ALI_OSS));
	}
	
	private static String get(String key){
		if(!isINIT){
			String xk = "xcell.",cnf="";
			for(String k : GCONF.keySet()){
				cnf = ConfUtil.getConf(xk + k);
				if(cnf.length() == 0)continue;
				GCONF.put(k, cnf);
				isINIT = true;
			}
		}
		return GCONF.get(key);
	}
	
	public static boolean isFileFree(){
		// Any non-empty fileFree setting counts as on; the default "" means off.
		return get(FILEFREE).length() > 0;
	}
	
	public static String maxSize(){
		return get(MAXSIZE);
	}
	
	public static String fileType(){
		return get(FILETYPE);
	}
	
	public static String fontPath(String fileName){
		// Plain concatenation: with the default "" prefix the bare file name is returned, and the
		// same holds for filePath and templ.
		return get(FONTPATH) + fileName;
	}

	public static String filePath(String fileName){
		return get(FILEPATH) + fileName;
	}
	
	/**
	 * Replaces "{}" (spaces allowed inside) with the page number: "第 {} 页 /共" and 3 give "第 3 页 /共".
	 */
	public static String footer1(int pageNo){
		return get(FOOTER1).replaceAll("\\{ *\\}", String.valueOf(pageNo));
	}
	
	/**
	 * Same placeholder rule as footer1: " {} 页" and 5 give " 5 页".
	 */
	public static String footer2(int pageNo){
		return get(FOOTER2).replaceAll("\\{ *\\}", String.valueOf(pageNo));
	}
	
	public static String templ(String fileName){
		return get(TEMPL) + fileName;
	}
}
