/*
 * Checks ParseUtil.parseByExpr one value and expression at a time. check compares the result with
 * the expected text and labels a failure as value.expr. The rows that tosum reads come from
 * setRecord, which is called before the expression that uses them.
 */
package cn.ps1.xcell;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cn.ps1.xcell.utils.ParseUtil;

import java.time.Year;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ParseUtilTest {
	private final ParseUtil parse = new ParseUtil();

	private void check(String expected, String val, String expr) {
		assertEquals(expected, parse.parseByExpr(val, expr), val + "." + expr);
	}

	@Test
	void datesAndNumbers() {
		check("2026-12-01", "20261201", "todate('')");
		check("2026-12-01", "202612", "todate()");
		check("01/12/2026", "2026-12-01", "todate('yyyy-MM-dd','dd/MM/yyyy')");
		check("2027-01-02", "20261230", "ndays(3)");
		check("20270102", "20261230", "ndays(3,'yyyyMMdd')");
		// today ignores the value and formats the current date, so the expected year is computed
		// when the test runs.
		check(Year.now().toString(), "", "today('yyyy')");
		check("1,234.50", "1234.5", "tomoney('')");
		check("-", "0", "tomoney('-')");
		check("abc", "abc", "tomoney('')");
		check("1,234.6", "1234.56", "commafmt(1)");
		check("1,234.56", "123456", "toyuan('')");
		check("x1", "x1", "toyuan('')");
		check("123450", "1,234.50", "tocent()");
		check("00042", "42", "leftpad(5)");
		// A width that is not a number still pads: 42 becomes eight digits.
		check("00000042", "42", "leftpad(x)");
		check("-", "0", "ifzero('-')");
		check("0.00", "0.00", "ifzero('-')");
		check("QRC:abc", "abc", "qrcode()");
	}

	@Test
	void tormbWritesChineseCapitals() {
		check("壹仟贰佰叁拾肆元伍角", "1234.5", "tormb()");
		check("壹佰元整", "100", "tormb()");
		// Zeros inside a group give a single 零: 10001.01 reads 1 万, 零, 1 元, 零, 1 分.
		check("壹万零壹元零壹分", "10001.01", "tormb()");
		check("壹亿零壹万元整", "100010000", "tormb()");
		check("伍角", "0.5", "tormb()");
		check("零元整", "0", "tormb()");
	}

	@Test
	void tosumAddsAColumnAndSkipsFilledRows() {
		List<Map<String, String>> rows = new ArrayList<>();
		for (String amount : new String[] { "1.5", "2", "3" }) {
			rows.add(new HashMap<>(Map.of("amount", amount)));
		}
		// A row without amount; the expected sum 1.5 + 2 + 3 = 6.5 shows it adds nothing.
		rows.add(new HashMap<>());
		parse.setRecord(rows);
		// The value 1.5 passed in is not added a second time; the result is the column sum alone.
		check("6.5", "1.5", "tosum('amount')");
	}
}
