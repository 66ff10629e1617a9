/*
 * Gives the webapp tests one running server for the whole JVM. The first call to startWebapp loads
 * schema.sql over MariaDB, starts an in-JVM ActiveMQ broker with a consumer on
 * payproxy.bizorderok, and starts Jetty on a free port. Later test classes reuse all three. Before
 * each test every listed table is emptied and the queue is drained. After that, get, post, sql,
 * value and receive let a test drive the servlets over HTTP and check the database and the queue.
 */
package com.cyvolio.web;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;

import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Before;
import org.junit.BeforeClass;

/**
 * Starts the webapp from web.xml on a free port once, loads schema.sql, and empties the tables and
 * the queue before each test.
 */
public abstract class WebappTestBase {
	/**
	 * Emptied before every test. A table that a test writes but that is missing from this list
	 * keeps its rows into the next test.
	 */
	private static final String[] TABLES = { "bizorder", "bizorderok", "copbizinfo", "extbankreq", "extbankok", "extuniononlinepay",
			"extuniononlinepayok", "extuniononlinepaybind", "extuniononlinepaybindok", "extuniononlinepaybindcancel" };
	/**
	 * Static, so all subclasses share one server, and startWebapp can tell whether it has already
	 * run.
	 */
	private static Server server;
	private static MessageConsumer queue;

	@BeforeClass
	public static void startWebapp() throws Exception {
		// A later test class finds the server already running. It then skips reloading the schema
		// and skips opening a second consumer.
		if (server != null) {
			return;
		}
		// Connects without a database, so that schema.sql can create or select its own.
		try (Connection conn = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/", "root", "");
				Statement st = conn.createStatement()) {
			// Statements are split on every semicolon. schema.sql must therefore keep semicolons
			// only between statements. Empty pieces, such as the piece after the last semicolon,
			// are skipped.
			for (String sql : new String(Files.readAllBytes(Paths.get("src/main/resources/schema.sql")), StandardCharsets.UTF_8).split(";")) {
				if (!sql.trim().isEmpty()) {
					st.execute(sql);
				}
			}
		}
		// An in-JVM broker without persistence, so no message outlives the run. The connection is
		// never closed, which keeps the broker and the consumer alive for every test.
		javax.jms.Connection jms = new ActiveMQConnectionFactory("vm://localhost?broker.persistent=false").createConnection();
		jms.start();
		Session session = jms.createSession(false, Session.AUTO_ACKNOWLEDGE);
		queue = session.createConsumer(session.createQueue("payproxy.bizorderok"));
		WebAppContext webapp = new WebAppContext();
		webapp.setResourceBase("src/main/webapp");
		webapp.setContextPath("/");
		// The webapp loads classes from the test's classpath first, so it shares them with the
		// test.
		webapp.setParentLoaderPriority(true);
		// Port 0 lets the system pick a free port. url reads the port back from the connector.
		server = new Server(0);
		server.setHandler(webapp);
		server.start();
	}

	@Before
	public void emptyTablesAndQueue() throws Exception {
		for (String table : TABLES) {
			sql("DELETE FROM " + table);
		}
		// Drops messages left by an earlier test, so that receive sees only this test's messages.
		while (queue.receiveNoWait() != null) {
		}
	}

	/** @return the next pay id on the queue, null when none comes within a second */
	protected static String receive() throws Exception {
		// Waits up to 1000 ms. A test that expects no message therefore spends that second before
		// getting null.
		Message message = queue.receive(1000);
		return message == null ? null : ((TextMessage) message).getText();
	}

	protected static String url(String path) {
		// Server(int) creates a single connector, which is why index 0 is the one to read.
		return "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + path;
	}

	protected static String get(String pathAndQuery) throws Exception {
		return read((HttpURLConnection) new URL(url(pathAndQuery)).openConnection());
	}

	protected static String post(String path, Map<String, String> params) throws Exception {
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			// Only values are URL-encoded, and keys are sent as given. With a LinkedHashMap of a=1
			// and b=x y, the body is a=1&b=x+y.
			body.append(body.length() == 0 ? "" : "&").append(entry.getKey()).append("=").append(URLEncoder.encode(entry.getValue(), "UTF-8"));
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url(path)).openConnection();
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		try (OutputStream out = conn.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		return read(conn);
	}

	/** @return the body, decoded in the charset that the content type names */
	private static String read(HttpURLConnection conn) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// For status 400 or above, the error stream is read. The body of a failing servlet is then
		// returned for the test to assert on, instead of an exception being thrown.
		try (InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream()) {
			in.transferTo(bytes);
		}
		// String.valueOf turns a missing content type into null text. That text has no charset, so
		// the body is decoded as ISO-8859-1.
		String type = String.valueOf(conn.getContentType());
		int charset = type.toLowerCase().indexOf("charset=");
		// For text/html; charset=UTF-8, indexOf finds charset= at position 11, and skipping its 8
		// characters leaves UTF-8.
		return bytes.toString(charset < 0 ? "ISO-8859-1" : type.substring(charset + 8).trim());
	}

	protected static void sql(String sql, Object... params) throws Exception {
		try (Connection conn = connect(); PreparedStatement ps = prepare(conn, sql, params)) {
			ps.executeUpdate();
		}
	}

	/** @return the first column of the first row, null when there is none */
	protected static String value(String sql, Object... params) throws Exception {
		try (Connection conn = connect(); PreparedStatement ps = prepare(conn, sql, params); ResultSet rs = ps.executeQuery()) {
			// Only the first column of the first row is read. Any further rows are ignored.
			return rs.next() ? rs.getString(1) : null;
		}
	}

	private static Connection connect() throws Exception {
		// Every call opens a new connection to the payproxy database and closes it in the try
		// block.
		return DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/payproxy", "root", "");
	}

	private static PreparedStatement prepare(Connection conn, String sql, Object... params) throws Exception {
		PreparedStatement ps = conn.prepareStatement(sql);
		for (int i = 0; i < params.length; i++) {
			// JDBC parameters count from 1, so params[0] fills the first placeholder.
			ps.setObject(i + 1, params[i]);
		}
		return ps;
	}

}
