/*
 * Turns a cell value into display text by applying a small expression such as todate(...),
 * tomoney(...) or tosum(...). parse picks the expression from a key array by position and hands it
 * to parseByExpr. parseByExpr splits out the function name and comma-separated arguments and
 * dispatches to private helpers for dates, money, sums over the rows given to setRecord, padding
 * and zero replacement. The helpers delegate much of the work to UtilsService and FmtUtil.
 */
package cn.ps1.xcell.utils;

import cn.ps1.aolai.service.UtilsService;
import cn.ps1.aolai.utils.FmtUtil;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ParseUtil {
	private List<Map<String,String>> record;
	/**
	 * Cached column totals that toSum checks before summing the rows.
	 */
	private Map<String,String> sumValues = new HashMap<String,String>();
	UtilsService utils = new UtilsService();
	
	public ParseUtil(){}
	
	public ParseUtil(List<Map<String,String>> record){
		setRecord(record);
	}
	
	/**
	 * 设置需要处理的记录
	 * @param record 多维的Map结构
	 */
	public void setRecord(List<Map<String,String>> record){
		this.record = record;
	}
	
	/**
	 * 根据 keys[num] 将 objVal 进行转换
	 * @param objVal 需要转换的值
	 * @param keys String
	 * @param num 关键字 在 keys 数组中的位置
	 * @return String
	 */
	public String parse(Object objVal, String[] keys, int num){
		String val = String.valueOf(objVal);
		// With no expression at that position the value stays as its String.valueOf text, so a
		// null value becomes "null".
		if(keys.length > num){
			val = parseByExpr(val, keys[num]);
		}
		return val;
	}
	
	/**
	 * 根据表达式 parseExpr 将 objVal 进行转换
	 * @param val String
	 * @param parseExpr 表达式 包括 todate, tomoney, commafmt, toyuan, tormb, tocent, tosum, today, ndays, qrcode, leftpad 以及
	 * ifzero
	 * @return String
	 */
	public String parseByExpr(String val, String parseExpr){
		String[] arr = parseExpr.split("\\(");  //分割参数表达式
		String func = arr[0].trim().toUpperCase();
		// A no-argument call like "tomoney()" splits to ["tomoney", ")"], giving empty args;
		// splitting "" below then yields one empty argument, which helpers read as "use the
		// default".
		String args = ")".equals(arr[1]) ? "" : arr[1].split("\\)")[0].trim();
		// Quotes are stripped before splitting, so "todate('yyyyMMdd','yyyy/MM/dd')" yields the
		// arguments yyyyMMdd and yyyy/MM/dd.
		arr = Pattern.compile("['\"]").matcher(args).replaceAll("").split(",");
		try{
			if("TODATE".equals(func)){
				// A six-digit year-month such as 202403 becomes 20240301, so it parses as the
				// first day of that month.
				if(val != null && val.length() == 6){
					val += "01";
				}
				if(arr.length > 1){
					val = toDate(val, arr[0], arr[1]);
				}else{
					val = toDate(val, arr[0]);
				}
			}else if("TOMONEY".equals(func)){
				val = toMoney(val, arr[0]);
			}else if("COMMAFMT".equals(func)){
				double d = Double.parseDouble(val);
				if(arr.length > 1){
					val = commaFmt(d, Integer.parseInt(arr[0]), arr[1]);
				}else{
					val = commaFmt(d, Integer.parseInt(arr[0]));
				}
			}else if("TOYUAN".equals(func)){
				val = toYuan(val, arr[0]);
			}else if("TORMB".equals(func)){
				val = toRmb(val);
			}else if("TOCENT".equals(func)){
				val = toCent(val);
			}else if("TOSUM".equals(func)){
				val = toSum(val, arr[0]);
			}else if("TODAY".equals(func)){
				val = today(val,arr[0]);
			}else if("NDAYS".equals(func)){
				if(arr.length > 1){
					val = nextDays(val, arr[0],arr[1]);
				}else{
					val = nextDays(val, arr[0]);
				}
			}else if("QRCODE".equals(func)){
				val = "QRC:" + val;
			}else if("LEFTPAD".equals(func)){   //左补零
				// A width that is not an integer falls back to 8.
				int size = utils.isInteger(arr[0]) ? Integer.parseInt(arr[0]) : 8;
				val = FmtUtil.leftPad(val,size);
			}else if("IFZERO".equals(func)){   //val为零时转换为
				val = ifZero(val,arr[0]);				
			}	
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return val;
	}
	
	//日期转化为指定格式
	private String toDate(String val,String pattern){
		if(pattern.length() == 0) pattern = "yyyy-MM-dd";
		return utils.timeFormat(val, "yyyyMMdd",pattern);
	}
	
	//日期转化为指定格式
	private String toDate(String val,String from,String pattern){
		return utils.timeFormat(val, from,pattern);
	}
	
	//当前日期
	private String today(String val,String pattern){
		if(pattern.length() == 0) pattern = "yyyy-MM-dd";
		return utils.today(pattern);
	}
	
	//计算days天后的日期
	private String nextDays(String val,String days){
		return nextDays(val,days,"yyyy-MM-dd");
	}
	//计算days天后的日期
	private String nextDays(String val,String days,String pattern){
		if(pattern.length() == 0) pattern = "yyyy-MM-dd";
		String day = utils.nextDate(val, Integer.parseInt(days));
		return utils.timeFormat(day, "yyyyMMdd", pattern);
	}
	
	//转金额格式（保留两位小数）
	private String toMoney(String val,String zero){		
		return commaFmt(Double.parseDouble(val), 2, zero);
	}
	
	private String commaFmt(double val,int bit){		
		return commaFmt(val, bit, "");
	} 
	
	//数字转金额
	private String commaFmt(double val,int bit,String zero){
		if(val == 0){
			return zero;
		}
		// A bit of 2 builds "#,##0.00", so 1234.5 gives "1,234.50"; a bit of 0 or less keeps no
		// decimals.
		String s = "#,##0";
		if(bit > 0){
			s += ".";
			for(int i=0; i<bit; i++){
				s += "0";
			}
		}
		return new DecimalFormat(s).format(val);
	} 
	
	//转元  val是以分为单位的数字
	private String toYuan(String val,String zero){
		// Non-numeric input is returned untouched; "123456" cents becomes 1234.56 and then
		// "1,234.56".
		if(!FmtUtil.isNumeric(val)) return val;
		double d = Double.parseDouble(val) / 100;
		return commaFmt(d, 2, zero);
	}
	
	//阿拉伯数字转汉语
	private String toRmb(String val){
		return utils.toRmb(val);
	}
	
	//去除数字中的,和.
	private String toCent(String val){
		// Drops every comma and dot, so "1,234.56" gives "123456".
		Matcher m = Pattern.compile("[\\,\\.]").matcher(val);
		return m.replaceAll("");
	}
	
	//求和
	private String toSum(String val,String col){
		double d = 0;
		// The incoming val is ignored; rows holding 1, 2 and 3.5 in the column return "6.5".
		// setRecord must have been called first.
		if(!sumValues.containsKey(col)){ //如果已经合计过了则直接取合计值
			for(int i=0; i<record.size(); i++){
				Object v = record.get(i).get(col);
				// rows that filling adds are empty and add nothing
				d += v == null ? 0 : Double.parseDouble(String.valueOf(v));
			}
			return String.valueOf(d);
		}
		return sumValues.get(col);
	}
	
	//val为零时则返回str
	private String ifZero(String val,String str){
		// Only null or the exact text "0" match; "0.00" is returned unchanged.
		if(val == null || "0".equals(val)) return str;
		return val;
	}	
}
