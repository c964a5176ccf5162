package quararix.example;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

import quararix.connectionpool.ConnectionPool;
import quararix.util.DbUtil;

/**
 * Does the host's part: configures logging, takes a pooled connection to an in-process HSQLDB
 * database, writes and reads two rows, and closes the pool.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		Properties log = new Properties();
		log.setProperty("log4j.rootLogger", "INFO, stdout");
		log.setProperty("log4j.appender.stdout", "org.apache.log4j.ConsoleAppender");
		log.setProperty("log4j.appender.stdout.layout", "org.apache.log4j.PatternLayout");
		log.setProperty("log4j.appender.stdout.layout.ConversionPattern", "%p %c{1} - %m%n");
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
		// the pool's worker threads are no daemons: a short program ends the JVM itself
		System.exit(0);
	}
}
