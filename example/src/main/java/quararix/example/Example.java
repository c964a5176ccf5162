package quararix.example;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import quararix.CoverageGbkJsp;
import quararix.GbkJsp;
import quararix.connectionpool.ConnectionPool;
import quararix.util.ConfigHelper;
import quararix.util.DbUtil;
import quararix.util.StringUtil;

/**
 * Does the host's part: configures logging, takes a pooled connection to an in-process HSQLDB
 * database, writes and reads two rows, and closes the pool. Then serves the web root
 * example/src/main/webapp (found from the repository root) with GbkJsp and CoverageGbkJsp in
 * embedded Jetty on 127.0.0.1, fetches one script through each, and stops Jetty.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		Properties log = new Properties();
		log.setProperty("log4j.rootLogger", "INFO, stdout");
		log.setProperty("log4j.appender.stdout", "org.apache.log4j.ConsoleAppender");
		log.setProperty("log4j.appender.stdout.layout", "org.apache.log4j.PatternLayout");
		log.setProperty("log4j.appender.stdout.layout.ConversionPattern", "%p %c{1} - %m%n");
		// GbkJsp's init pre-minifies the host's own scripts and warns for each one missing here
		log.setProperty("log4j.logger.quararix.GbkJsp", "ERROR");
		PropertyConfigurator.configure(log);
		Logger logger = Logger.getLogger(Example.class);

		Connection conn = DbUtil.getConnection("org.hsqldb.jdbcDriver", "jdbc:hsqldb:mem:example", "SA", "", "example");
		try {
			conn.createStatement().execute("create table city(id int primary key, name varchar(40))");
			PreparedStatement insert = conn.prepareStatement("insert into city values(?, ?)");
			String[] names = { "Lisbon", "Porto" };
			for (int i = 0; i < names.length; i++) {
				insert.setInt(1, i + 1);
				insert.setString(2, names[i]);
				insert.executeUpdate();
			}
			logger.info("pools: " + ConnectionPool.getDebugInfo());
			ResultSet rs = conn.createStatement().executeQuery("select id, name from city order by id");
			while (rs.next()) {
				System.out.println(rs.getInt(1) + " " + rs.getString(2));
			}
		} finally {
			DbUtil.closeDBObject(null, null, conn);
			ConnectionPool.getInstance().closeAllPool();
		}
		logger.info("pool closed");

		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setResourceBase("example/src/main/webapp");
		context.addEventListener(new ServletContextListener() {
			public void contextInitialized(ServletContextEvent e) {
				// the host hands its servlet context over before the servlets start
				ConfigHelper.setContext(e.getServletContext());
			}

			public void contextDestroyed(ServletContextEvent e) {
			}
		});
		ServletHolder gbk = new ServletHolder(GbkJsp.class);
		gbk.setInitParameter("DO-JSMIN", "true");
		context.addServlet(gbk, "/vision/GbkJsp");
		context.addServlet(CoverageGbkJsp.class, "/vision/CoverageGbkJsp");
		Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
		server.setHandler(context);
		server.start();
		try {
			String base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/vision/";
			for (String servlet : new String[] { "GbkJsp", "CoverageGbkJsp" }) {
				HttpURLConnection c = (HttpURLConnection) new URL(base + servlet + "?l=en&name=vision/js/demo/hello.js").openConnection();
				try (InputStream in = c.getInputStream()) {
					System.out.println(servlet + " " + c.getResponseCode() + ":\n" + StringUtil.readFromStream(in, "UTF-8"));
				}
			}
		} finally {
			server.stop();
		}
		logger.info("jetty stopped");
		// the pool's worker threads are no daemons: a short program ends the JVM itself
		System.exit(0);
	}
}
