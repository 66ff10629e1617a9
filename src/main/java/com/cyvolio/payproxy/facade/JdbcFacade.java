/*
 * Turns value objects into SQL through JavaBeans introspection. values reads a bean's properties,
 * select and insert build their clauses with one ? per value, and toBean fills a new bean by
 * matching lower-cased property names to lower-cased column labels. Each database call opens its
 * own DriverManager connection and closes it before returning. Failures are rethrown as
 * IllegalStateException.
 */
package com.cyvolio.payproxy.facade;

import com.cyvolio.common.util.PagedFliper;
import com.cyvolio.common.util.Sheet;
import com.cyvolio.common.util.StringTools;
import com.cyvolio.payproxy.vo.Bizorder;
import com.cyvolio.payproxy.vo.Bizorderok;
import com.cyvolio.payproxy.vo.Copbizinfo;
import com.cyvolio.payproxy.vo.Extbankok;
import com.cyvolio.payproxy.vo.Extbankreq;
import com.cyvolio.payproxy.vo.Extuniononlinepay;
import com.cyvolio.payproxy.vo.Extuniononlinepaybind;
import com.cyvolio.payproxy.vo.Extuniononlinepaybindcancel;
import com.cyvolio.payproxy.vo.Extuniononlinepaybindok;
import com.cyvolio.payproxy.vo.Extuniononlinepayok;
import com.cyvolio.util.Log;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import org.slf4j.Logger;

/**
 * IFacade on MariaDB. Each value object is a row of the table of its class name in lower case,
 * one column a property; values always go in as parameters. Settings: the jdbc bundle.
 */
public class JdbcFacade implements IFacade {
	private static Logger log = Log.getLogger();
	/**
	 * Needs the keys jdbc.url, jdbc.user and jdbc.password. A missing bundle fails class loading,
	 * and a missing key fails the first call that connects.
	 */
	private static final ResourceBundle resource = ResourceBundle.getBundle("jdbc");

	public Bizorder findBizorder(Bizorder bizorder) {
		return find(bizorder);
	}

	public void updateBizorder(Bizorder bizorder) {
		// Bizorder rows are found by xunleipayid. The key must be spelled exactly as the bean
		// property, because update looks it up in the property map.
		update(bizorder, "xunleipayid");
	}

	public Bizorderok findBizorderok(Bizorderok bizorderok) {
		return find(bizorderok);
	}

	public Copbizinfo findCopbizinfo(Copbizinfo copbizinfo) {
		return find(copbizinfo);
	}

	public Extbankok findExtbankok(Extbankok extbankok) {
		return find(extbankok);
	}

	public Sheet<Extbankok> queryExtbankok(Extbankok extbankok, PagedFliper fliper) {
		// Passing false adds no LIMIT, so every matching row is loaded; the fliper only adds ORDER
		// BY.
		return new Sheet<Extbankok>(select(extbankok, fliper, false));
	}

	public Extbankreq findExtbankreq(Extbankreq extbankreq) {
		return find(extbankreq);
	}

	public Extbankreq getExtbankreqByOrderId(String orderId) {
		Extbankreq extbankreq = new Extbankreq();
		extbankreq.setOrderId(orderId);
		// select skips null and empty values, so an empty example would return the first row of
		// the whole table; an empty id therefore returns null without a query.
		return StringTools.isEmpty(orderId) ? null : find(extbankreq);
	}

	public void insertExtbankreq(Extbankreq extbankreq) {
		insert(extbankreq);
	}

	public void updateExtbankreq(Extbankreq extbankreq) {
		update(extbankreq, "orderId");
	}

	public void moveExtbankreqToSuccess(Extbankok extbankok) {
		moveToSuccess(extbankok, "extbankreq", "orderId");
	}

	public void insertExtuniononlinepay(Extuniononlinepay extuniononlinepay) {
		insert(extuniononlinepay);
	}

	public Extuniononlinepay findExtuniononlinepay(Extuniononlinepay extuniononlinepay) {
		return find(extuniononlinepay);
	}

	public void updateExtuniononlinepay(Extuniononlinepay extuniononlinepay) {
		// Extuniononlinepay's key property is orderid in lower case, unlike Extbankreq's orderId.
		update(extuniononlinepay, "orderid");
	}

	public void moveExtuniononlinepayToSuccess(Extuniononlinepayok extuniononlinepayok) {
		moveToSuccess(extuniononlinepayok, "extuniononlinepay", "orderid");
	}

	public Extuniononlinepayok findExtuniononlinepayok(Extuniononlinepayok extuniononlinepayok) {
		return find(extuniononlinepayok);
	}

	public void insertExtuniononlinepaybind(Extuniononlinepaybind extuniononlinepaybind) {
		insert(extuniononlinepaybind);
	}

	public Extuniononlinepaybind findExtuniononlinepaybind(Extuniononlinepaybind extuniononlinepaybind) {
		return find(extuniononlinepaybind);
	}

	public void moveExtuniononlinepaybindToSuccess(Extuniononlinepaybindok extuniononlinepaybindok) {
		moveToSuccess(extuniononlinepaybindok, "extuniononlinepaybind", "bindId");
	}

	public Extuniononlinepaybindok findExtuniononlinepaybindok(Extuniononlinepaybindok extuniononlinepaybindok) {
		return find(extuniononlinepaybindok);
	}

	public Sheet<Extuniononlinepaybindok> queryExtuniononlinepaybindok(Extuniononlinepaybindok extuniononlinepaybindok, PagedFliper fliper) {
		return new Sheet<Extuniononlinepaybindok>(select(extuniononlinepaybindok, fliper, false));
	}

	public void deleteExtuniononlinepaybindok(Extuniononlinepaybindok extuniononlinepaybindok) {
		// Matches on bindId alone, whatever other properties are set. A null bindId binds NULL,
		// which equals no row.
		execute("DELETE FROM extuniononlinepaybindok WHERE bindId=?", extuniononlinepaybindok.getBindId());
	}

	public void insertExtuniononlinepaybindcancel(Extuniononlinepaybindcancel extuniononlinepaybindcancel) {
		insert(extuniononlinepaybindcancel);
	}

	private Connection getConnection() throws SQLException {
		// DriverManager opens a new connection on each call, with no pooling, and each caller
		// closes it through try-with-resources.
		return DriverManager.getConnection(resource.getString("jdbc.url"), resource.getString("jdbc.user"),
				resource.getString("jdbc.password"));
	}

	private static String table(Object vo) {
		return vo.getClass().getSimpleName().toLowerCase();
	}

	/**
	 * @return the bean's properties and their values, null included
	 */
	private static Map<String, Object> values(Object vo) {
		// HashMap order is unspecified, so column order may vary between calls. Each parameter is
		// added in the same pass as its column, so the two stay aligned.
		Map<String, Object> values = new HashMap<String, Object>();
		try {
			// Stopping at Object.class leaves out getClass, so only the bean's own properties are
			// read. Names come from the getters, e.g. getXunleiPayId gives xunleiPayId.
			for (PropertyDescriptor property : Introspector.getBeanInfo(vo.getClass(), Object.class).getPropertyDescriptors()) {
				values.put(property.getName(), property.getReadMethod().invoke(vo));
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return values;
	}

	private static <T> T toBean(Class<T> type, Map<String, Object> row) throws Exception {
		// Needs an accessible no-argument constructor, which each shown value class has by
		// default.
		T vo = type.getDeclaredConstructor().newInstance();
		for (PropertyDescriptor property : Introspector.getBeanInfo(type, Object.class).getPropertyDescriptors()) {
			// readRows has lower-cased the labels, so property xunleiPayId reads column
			// xunleipayid. A missing column sets null, and each value must fit its setter's type.
			property.getWriteMethod().invoke(vo, row.get(property.getName().toLowerCase()));
		}
		return vo;
	}

	/**
	 * @return the rows, each a map from the column's name in lower case to its value
	 */
	private static List<Map<String, Object>> readRows(PreparedStatement ps) throws SQLException {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		ResultSet rs = ps.executeQuery();
		ResultSetMetaData meta = rs.getMetaData();
		while (rs.next()) {
			Map<String, Object> row = new HashMap<String, Object>();
			for (int i = 1; i <= meta.getColumnCount(); i++) {
				row.put(meta.getColumnLabel(i).toLowerCase(), rs.getObject(i));
			}
			rows.add(row);
		}
		return rows;
	}

	private static PreparedStatement prepare(Connection conn, String sql, List<Object> params) throws SQLException {
		log.debug(sql + " " + params);
		PreparedStatement ps = conn.prepareStatement(sql);
		for (int i = 0; i < params.size(); i++) {
			ps.setObject(i + 1, params.get(i));
		}
		return ps;
	}

	private <T> T find(T example) {
		List<T> rows = select(example, null, true);
		// With LIMIT 1 and no ORDER BY, the database decides which of several matching rows comes
		// back.
		return rows.isEmpty() ? null : rows.get(0);
	}

	/**
	 * Rows whose columns equal every non-empty property of the example, in the fliper's order.
	 */
	@SuppressWarnings("unchecked")
	private <T> List<T> select(T example, PagedFliper fliper, boolean first) {
		// 1=1 lets every condition start with AND; with no conditions, the whole table matches.
		StringBuilder sql = new StringBuilder("SELECT * FROM ").append(table(example)).append(" WHERE 1=1");
		List<Object> params = new ArrayList<Object>();
		for (Map.Entry<String, Object> entry : values(example).entrySet()) {
			// Empty strings are skipped like nulls, so an example cannot search for an empty
			// column. A set Double is compared exactly.
			if (entry.getValue() != null && !"".equals(entry.getValue())) {
				sql.append(" AND ").append(entry.getKey()).append("=?");
				params.add(entry.getValue());
			}
		}
		if (fliper != null && StringTools.isNotEmpty(fliper.getSortColumn())) {
			// The column name is appended as text, because a ? placeholder can bind only values.
			sql.append(" ORDER BY ").append(fliper.getSortColumn());
		}
		if (first) {
			sql.append(" LIMIT 1");
		}
		// The statement and then the connection close at the end of the block, also when readRows
		// or toBean throws.
		try (Connection conn = getConnection(); PreparedStatement ps = prepare(conn, sql.toString(), params)) {
			List<T> result = new ArrayList<T>();
			for (Map<String, Object> row : readRows(ps)) {
				result.add(toBean((Class<T>) example.getClass(), row));
			}
			return result;
		} catch (Exception e) {
			throw new IllegalStateException(sql.toString(), e);
		}
	}

	private void insert(Object vo) {
		try (Connection conn = getConnection()) {
			insert(conn, table(vo), values(vo));
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void insert(Connection conn, String table, Map<String, Object> values) throws SQLException {
		StringBuilder columns = new StringBuilder();
		StringBuilder marks = new StringBuilder();
		List<Object> params = new ArrayList<Object>();
		for (Map.Entry<String, Object> entry : values.entrySet()) {
			// Null properties are left out, so those columns take their table defaults; empty
			// strings are written as they are.
			if (entry.getValue() != null) {
				// A comma goes only before later entries, so for a and b this gives columns a,b
				// and marks ?,?.
				columns.append(columns.length() == 0 ? "" : ",").append(entry.getKey());
				marks.append(marks.length() == 0 ? "?" : ",?");
				params.add(entry.getValue());
			}
		}
		String sql = "INSERT INTO " + table + " (" + columns + ") VALUES (" + marks + ")";
		try (PreparedStatement ps = prepare(conn, sql, params)) {
			ps.executeUpdate();
		}
	}

	/**
	 * Writes every property of the row that the key property names.
	 */
	private void update(Object vo, String key) {
		Map<String, Object> values = values(vo);
		StringBuilder sql = new StringBuilder("UPDATE ").append(table(vo)).append(" SET ");
		List<Object> params = new ArrayList<Object>();
		for (Map.Entry<String, Object> entry : values.entrySet()) {
			if (!entry.getKey().equals(key)) {
				// Null properties are bound too, so a partly filled object sets its unset columns
				// to NULL.
				sql.append(params.isEmpty() ? "" : ",").append(entry.getKey()).append("=?");
				params.add(entry.getValue());
			}
		}
		sql.append(" WHERE ").append(key).append("=?");
		// The key value goes last, matching the WHERE placeholder that follows all the SET ones.
		params.add(values.get(key));
		execute(sql.toString(), params.toArray());
	}

	private void execute(String sql, Object... params) {
		try (Connection conn = getConnection(); PreparedStatement ps = prepare(conn, sql, Arrays.asList(params))) {
			ps.executeUpdate();
		} catch (SQLException e) {
			throw new IllegalStateException(sql, e);
		}
	}

	/**
	 * In one transaction: inserts the success row, its null properties taken from the pending
	 * row's columns of the same name, and deletes the pending row.
	 */
	private void moveToSuccess(Object ok, String pendingTable, String key) {
		// This map is filled in place below, and it is what gets inserted.
		Map<String, Object> values = values(ok);
		List<Object> keyParam = new ArrayList<Object>();
		keyParam.add(values.get(key));
		try (Connection conn = getConnection()) {
			// With auto-commit off, the insert and the delete commit together or not at all.
			conn.setAutoCommit(false);
			try {
				List<Map<String, Object>> pending;
				try (PreparedStatement ps = prepare(conn, "SELECT * FROM " + pendingTable + " WHERE " + key + "=?", keyParam)) {
					pending = readRows(ps);
				}
				// With no pending row, the success object is inserted as given and the delete
				// removes nothing.
				if (!pending.isEmpty()) {
					for (Map.Entry<String, Object> entry : values.entrySet()) {
						if (entry.getValue() == null) {
							// Keys are lower-cased to match readRows. For example, a null
							// Extbankok productName takes extbankreq's productname column, and a
							// column the pending row lacks leaves the property null.
							entry.setValue(pending.get(0).get(entry.getKey().toLowerCase()));
						}
					}
				}
				// Uses the same column-building insert on the transaction's connection, so
				// properties still null after filling are omitted.
				insert(conn, table(ok), values);
				try (PreparedStatement ps = prepare(conn, "DELETE FROM " + pendingTable + " WHERE " + key + "=?", keyParam)) {
					ps.executeUpdate();
				}
				conn.commit();
			} catch (SQLException e) {
				// An SQLException in the select, insert or delete undoes all of them; the
				// exception is rethrown and the outer catch wraps it.
				conn.rollback();
				throw e;
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

}
