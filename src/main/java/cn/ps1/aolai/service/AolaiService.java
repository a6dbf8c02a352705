package cn.ps1.aolai.service;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ConnectionCallback;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Service;

/**
 * Table access by maps: only the keys that are columns of the table are used, and every value is
 * bound as a parameter. Rows come back with every column as a string.
 */
@Service
public class AolaiService {
	private static final Logger LOG = LoggerFactory.getLogger(AolaiService.class);

	/** One row, each column (by its label) as a string. */
	public static final RowMapper<Map<String, String>> STRING_ROW = (rs, rowNum) -> {
		ResultSetMetaData meta = rs.getMetaData();
		Map<String, String> row = new HashMap<>();
		for (int i = 1; i <= meta.getColumnCount(); i++) {
			row.put(meta.getColumnLabel(i), rs.getString(i));
		}
		return row;
	};

	@Autowired
	private JdbcTemplate jdbc;
	@Autowired
	private UtilsService utils;
	/**
	 * Column lists per table name, filled on first use and never refreshed. A name the metadata
	 * finds no columns for caches an empty list, so every map then yields no keys.
	 */
	private final Map<String, List<String>> columns = new ConcurrentHashMap<>();

	/** The table's columns, read once from the JDBC metadata. */
	private List<String> columns(String table) {
		return columns.computeIfAbsent(table, t -> jdbc.execute((ConnectionCallback<List<String>>) conn -> {
			List<String> list = new ArrayList<>();
			// The current catalog limits the lookup to the connected database. The null schema and
			// column patterns match all.
			try (ResultSet rs = conn.getMetaData().getColumns(conn.getCatalog(), null, t, null)) {
				while (rs.next()) {
					list.add(rs.getString("COLUMN_NAME"));
				}
			}
			return list;
		}));
	}

	/** The keys of map that are columns of table. */
	private List<String> keys(String table, Map<String, ?> map) {
		// Keys follow the table's column order, not the map's. Map keys that are not columns are
		// dropped, so only column names from the metadata become SQL text here.
		return columns(table).stream().filter(map::containsKey).collect(Collectors.toList());
	}

	/** " WHERE a=? AND b=?" over the columns in where, their values added to args; "" for none. */
	private String where(String table, Map<String, ?> where, List<Object> args) {
		List<String> keys = keys(table, where);
		// Values are appended in key order so each ? gets its value. update relies on its SET
		// values being in args before these.
		keys.forEach(k -> args.add(where.get(k)));
		return keys.isEmpty() ? "" : " WHERE " + String.join(" AND ", suffix(keys, "=?"));
	}

	private static List<String> suffix(List<String> keys, String text) {
		return keys.stream().map(k -> k + text).collect(Collectors.toList());
	}

	private Map<String, String> execute(String sql, List<Object> args) {
		try {
			// Status "1" only when at least one row was affected. Zero rows gives "0".
			return utils.result(jdbc.update(sql, args.toArray()) > 0);
		} catch (DataAccessException e) {
			// Database errors are logged and returned as status "0" instead of thrown.
			LOG.error("execute...{}", e.getMessage());
			return utils.result(false);
		}
	}

	/** The column list for a SELECT of table. */
	public String setAlias(String table, Object i18n) {
		return String.join(",", columns(table));
	}

	public Map<String, String> findOne(String table, Map<String, Object> where) {
		return findOne(table, where, null);
	}

	/** The first row that matches, or an empty map. */
	public Map<String, String> findOne(String table, Map<String, Object> where, String uriKey) {
		List<Map<String, String>> list = select(table, where, " LIMIT 1");
		return list.isEmpty() ? new HashMap<>() : list.get(0);
	}

	public List<Map<String, String>> findList(String table, String uriKey, Map<String, Object> where) {
		return select(table, where, "");
	}

	private List<Map<String, String>> select(String table, Map<String, Object> where, String tail) {
		List<Object> args = new ArrayList<>();
		// A where map with no column gives no WHERE clause, so every row is read.
		String sql = "SELECT " + setAlias(table, null) + " FROM " + table + where(table, where, args) + tail;
		return jdbc.query(sql, STRING_ROW, args.toArray());
	}

	public Map<String, String> addRecord(String table, Map<String, Object> data) {
		return addRecord(table, data, false);
	}

	/** INSERT of the columns in data; with dupl an existing key gets these values instead. */
	public Map<String, String> addRecord(String table, Map<String, Object> data, boolean dupl) {
		List<String> keys = keys(table, data);
		// Nothing to insert: fails without running any SQL.
		if (keys.isEmpty()) {
			return utils.result(false);
		}
		String sql = "INSERT INTO " + table + " (" + String.join(",", keys) + ") VALUES ("
				+ String.join(",", Collections.nCopies(keys.size(), "?")) + ")";
		if (dupl) {
			// Each column takes the value it would have inserted. Keys [a,b] give
			// "a=VALUES(a),b=VALUES(b)".
			sql += " ON DUPLICATE KEY UPDATE " + keys.stream().map(k -> k + "=VALUES(" + k + ")")
					.collect(Collectors.joining(","));
		}
		List<Object> args = new ArrayList<>();
		keys.forEach(k -> args.add(data.get(k)));
		return execute(sql, args);
	}

	/** UPDATE of the columns in fields; fails, touching nothing, when where has no column. */
	public Map<String, String> update(String table, Map<String, Object> fields, Map<String, Object> where) {
		List<String> keys = keys(table, fields);
		List<Object> args = new ArrayList<>();
		keys.forEach(k -> args.add(fields.get(k)));
		// The WHERE values go after the SET values, matching the order of the ? marks.
		String whr = where(table, where, args);
		// Checked after building, so an empty or column-less where never becomes an UPDATE of
		// every row.
		if (keys.isEmpty() || whr.isEmpty()) {
			return utils.result(false);
		}
		return execute("UPDATE " + table + " SET " + String.join(",", suffix(keys, "=?")) + whr, args);
	}

	/** DELETE; fails, touching nothing, when where has no column. */
	public Map<String, String> delete(String table, Map<String, Object> where) {
		List<Object> args = new ArrayList<>();
		String whr = where(table, where, args);
		if (whr.isEmpty()) {
			return utils.result(false);
		}
		return execute("DELETE FROM " + table + whr, args);
	}

	public Map<String, String> batchAdd(String table, List<Map<String, Object>> list, Object i18n, boolean dupl) {
		// Each row is its own INSERT. The first failure returns its result, and the rows after it
		// are not tried.
		for (Map<String, Object> data : list) {
			Map<String, String> result = addRecord(table, data, dupl);
			if (utils.isFailed(result)) {
				return result;
			}
		}
		return utils.success();
	}
}
