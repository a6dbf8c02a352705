package cn.ps1.aolai.service;

import java.io.Closeable;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Service;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Request parameters, result maps and small date and number helpers. It has no injected field, so
 * it also works when made with new.
 */
@Service
public class UtilsService {
	private static final ObjectMapper JSON = new ObjectMapper();
	/**
	 * Prefixed with the class name so the request attribute cannot clash with another one.
	 */
	private static final String PARAMS = UtilsService.class.getName() + ".params";
	private static final String STATUS = "status";
	/**
	 * Indexed by digit value.
	 */
	private static final String DIGITS = "零壹贰叁肆伍陆柒捌玖";
	/**
	 * Indexed by position within a group of four digits.
	 */
	private static final String[] UNITS = { "", "拾", "佰", "仟" };
	/**
	 * Indexed by group of four, counted from the right.
	 */
	private static final String[] SECTIONS = { "", "万", "亿", "万亿" };

	/**
	 * The request's parameters: its JSON body, or the JSON text of its "json" parameter (the form
	 * field of an upload). Parsed once a request; each call gets a new map of the same values.
	 */
	public Map<String, Object> jsonParams(HttpServletRequest req) {
		@SuppressWarnings("unchecked")
		Map<String, Object> params = (Map<String, Object>) req.getAttribute(PARAMS);
		if (params == null) {
			String type = req.getContentType();
			try {
				// The body stream can be read only once, so the result is cached on the request.
				// Any content type containing "json" counts, in any case.
				if (type != null && type.toLowerCase().contains("json")) {
					params = JSON.readValue(req.getInputStream(), new TypeReference<Map<String, Object>>() {});
				} else if (req.getParameter("json") != null) {
					params = json2Map(req.getParameter("json"));
				}
			} catch (IOException e) {
				// An unreadable body becomes an empty map. That map is cached too, so later calls
				// do not retry.
				params = null;
			}
			params = params == null ? new HashMap<>() : params;
			req.setAttribute(PARAMS, params);
		}
		// A shallow copy: callers may add or remove keys without touching the cache, but nested
		// maps and lists are shared.
		return new HashMap<>(params);
	}

	/**
	 * The signed-in user: the sign-in gateway in front of this service sets the userId and userComp
	 * headers. An absent header leaves its key out.
	 */
	public Map<String, String> userSelf() {
		// Outside a request-bound thread this throws IllegalStateException.
		HttpServletRequest req = ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes())
				.getRequest();
		Map<String, String> user = new HashMap<>();
		for (String key : new String[] { "userId", "userComp" }) {
			if (req.getHeader(key) != null) {
				user.put(key, req.getHeader(key));
			}
		}
		return user;
	}

	/** The map of a JSON text; empty when the text is no JSON object. */
	public Map<String, Object> json2Map(String json) {
		try {
			Map<String, Object> map = JSON.readValue(json, new TypeReference<Map<String, Object>>() {});
			// The text "null" parses to null.
			return map == null ? new HashMap<>() : map;
		} catch (IOException e) {
			return new HashMap<>();
		}
	}

	/**
	 * Unchecked: a wrong type shows up later as a ClassCastException where an element is used.
	 */
	@SuppressWarnings("unchecked")
	public <T> List<Map<String, T>> obj2List(Object obj) {
		return (List<Map<String, T>>) obj;
	}

	@SuppressWarnings("unchecked")
	public <T> Map<String, T> obj2Map(Object obj) {
		return (Map<String, T>) obj;
	}

	/** null, "", or an empty map or collection. */
	public boolean isEmpty(Object obj) {
		if (obj instanceof Map) {
			return ((Map<?, ?>) obj).isEmpty();
		}
		if (obj instanceof Collection) {
			return ((Collection<?>) obj).isEmpty();
		}
		// Other values are empty only when their text is "", so "  " and 0 are not empty.
		return obj == null || obj.toString().isEmpty();
	}

	/** Every key is in the map with a non-empty value. */
	public boolean availParams(Map<String, ?> map, String[] keys) {
		for (String key : keys) {
			// A null map fails every key, but an empty keys array passes even a null map.
			if (map == null || isEmpty(map.get(key))) {
				return false;
			}
		}
		return true;
	}

	public void close(Closeable obj) {
		try {
			if (obj != null) {
				obj.close();
			}
		} catch (IOException e) {
			// nothing more to do with it
		}
	}

	public Map<String, String> result(boolean isSuccess) {
		Map<String, String> map = new HashMap<>();
		map.put(STATUS, isSuccess ? "1" : "0");
		return map;
	}

	public Map<String, String> success() {
		return result(true);
	}

	public Map<String, Object> success(Object info) {
		Map<String, Object> map = new HashMap<>(result(true));
		map.put("info", info);
		return map;
	}

	public Map<String, String> failed(String info) {
		Map<String, String> map = result(false);
		if (info != null) {
			map.put("info", info);
		}
		return map;
	}

	public Map<String, String> invalidParams() {
		return failed("invalidParams");
	}

	/** No map, an empty one, or status "0". */
	public boolean isFailed(Map<String, ?> map) {
		return isEmpty(map) || "0".equals(map.get(STATUS));
	}

	public boolean isSuccess(Map<String, ?> map) {
		return !isFailed(map);
	}

	public String today(String pattern) {
		// SimpleDateFormat is not thread-safe, so each call makes its own.
		return new SimpleDateFormat(pattern).format(new Date());
	}

	/** The date val, written in pattern from, rewritten in pattern to; val itself when it won't parse. */
	public String timeFormat(String val, String from, String to) {
		try {
			// The parse is lenient by default, so month 13 rolls into the next year instead of
			// failing.
			return new SimpleDateFormat(to).format(new SimpleDateFormat(from).parse(val));
		} catch (ParseException e) {
			return val;
		}
	}

	/** The yyyyMMdd date days after the yyyyMMdd date val. */
	public String nextDate(String val, int days) {
		// Throws DateTimeParseException for a bad val. Negative days go back.
		return LocalDate.parse(val, DateTimeFormatter.BASIC_ISO_DATE).plusDays(days)
				.format(DateTimeFormatter.BASIC_ISO_DATE);
	}

	public boolean isInteger(String val) {
		return val != null && val.matches("-?\\d+");
	}

	/** An amount in Chinese capital numerals: 1234.5 gives 壹仟贰佰叁拾肆元伍角. */
	public String toRmb(String val) {
		// Rounded half up to cents: "12.345" gives 1235. A blank or non-numeric val throws
		// NumberFormatException.
		long cents = new BigDecimal(val.trim()).movePointRight(2).setScale(0, RoundingMode.HALF_UP).longValue();
		StringBuilder sb = new StringBuilder(cents < 0 ? "负" : "");
		cents = Math.abs(cents);
		String yuan = String.valueOf(cents / 100);
		int zeros = 0;
		boolean inSection = false;
		// Skipped below one yuan, so only jiao and fen are written. A run of zeros adds one 零
		// before the next digit: 1005 gives 壹仟零伍.
		for (int i = 0; cents >= 100 && i < yuan.length(); i++) {
			int digit = yuan.charAt(i) - '0';
			int pos = yuan.length() - 1 - i;
			if (digit == 0) {
				zeros++;
			} else {
				sb.append(zeros > 0 ? "零" : "").append(DIGITS.charAt(digit)).append(UNITS[pos % 4]);
				zeros = 0;
				inSection = true;
			}
			// A group mark goes in only when its group had a non-zero digit: 100000001 gives 壹亿零壹.
			if (pos % 4 == 0) {
				sb.append(inSection ? SECTIONS[pos / 4] : "");
				inSection = false;
			}
		}
		int jiao = (int) (cents / 10 % 10);
		int fen = (int) (cents % 10);
		sb.append(cents >= 100 ? "元" : "");
		if (jiao > 0) {
			sb.append(DIGITS.charAt(jiao)).append("角");
		}
		if (fen > 0) {
			// 1.05 gives 壹元零伍分. Below one yuan there is no 零: 0.05 gives 伍分.
			sb.append(jiao == 0 && cents >= 100 ? "零" : "").append(DIGITS.charAt(fen)).append("分");
		}
		// Whole yuan end in 整. Zero is 零元整. A negative amount starts with 负.
		return cents == 0 ? "零元整" : (jiao + fen == 0 ? sb.append("整").toString() : sb.toString());
	}
}
