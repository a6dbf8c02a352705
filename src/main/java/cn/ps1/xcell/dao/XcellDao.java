package cn.ps1.xcell.dao;

import cn.ps1.aolai.service.AolaiService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class XcellDao {
	@Autowired
	private JdbcTemplate jdbc;

	/**
	 * The template head.templId that the user may print: a system template (owner "9") or one of
	 * the user's company (owner "8." + userComp). One row of head.alias from head.table, or an
	 * empty map.
	 */
	public Map<String, String> getTemplInfo(Map<String, Object> head, Map<String, String> user) {
		// alias and table become SQL text. templId and the owners are bound. An absent userComp
		// makes the second owner "8.null".
		String sql = "SELECT " + head.get("alias") + " FROM " + head.get("table")
				+ " WHERE templId = ? AND templOwner IN (?, ?) LIMIT 1";
		List<Map<String, String>> list = jdbc.query(sql, AolaiService.STRING_ROW, head.get("templId"), "9",
				"8." + user.get("userComp"));
		return list.isEmpty() ? new HashMap<>() : list.get(0);
	}
}
