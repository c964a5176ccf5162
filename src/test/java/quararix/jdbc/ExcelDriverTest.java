package quararix.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExcelDriverTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static void write(File file, Object[][] rows) throws Exception {
		try (Workbook book = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
			Sheet sheet = book.createSheet("Sheet1");
			for (int r = 0; r < rows.length; r++) {
				Row row = sheet.createRow(r);
				for (int c = 0; c < rows[r].length; c++) {
					if (rows[r][c] instanceof Number) {
						row.createCell(c).setCellValue(((Number) rows[r][c]).doubleValue());
					} else {
						row.createCell(c).setCellValue((String) rows[r][c]);
					}
				}
			}
			book.write(out);
		}
	}

	private static String names(Statement s) throws Exception {
		StringBuilder sb = new StringBuilder();
		try (ResultSet rs = s.executeQuery("select * from SHEET1 order by ID")) {
			while (rs.next()) {
				sb.append(rs.getInt(1)).append(rs.getString(2)).append(rs.getDouble(3)).append(';');
			}
		}
		return sb.toString();
	}

	/** Polls until the condition holds; the driver's timer runs every 5 seconds. */
	private interface Check {
		boolean ok() throws Exception;
	}

	private static void await(Check check) throws Exception {
		for (int i = 0; i < 60 && !check.ok(); i++) {
			Thread.sleep(500);
		}
		assertTrue(check.ok());
	}

	@Test
	public void sheetsAreTablesUpdatesWrittenBackAndFileReloaded() throws Exception {
		File dbDir = tmp.newFolder("db");
		System.setProperty("quararix.exceldir", dbDir.getPath());
		Class.forName("quararix.jdbc.ExcelDriver");
		File file = tmp.newFile("book.xlsx");
		write(file, new Object[][] { { "ID", "NAME", "AMOUNT" }, { 1, "a", 1.5 }, { 2, "b", 2.5 }, { 3, "c", 3.25 } });
		String url = "jdbc:quararix:excel:" + file.getPath();
		assertTrue(DriverManager.getDriver(url) instanceof ExcelDriver);

		try (Connection conn = DriverManager.getConnection(url); Statement s = conn.createStatement()) {
			assertEquals(1, dbDir.list().length);
			try (ResultSet rs = s.executeQuery("select * from SHEET1")) {
				ResultSetMetaData md = rs.getMetaData();
				assertEquals(Types.INTEGER, md.getColumnType(1));
				assertEquals(Types.VARCHAR, md.getColumnType(2));
				assertEquals(Types.DOUBLE, md.getColumnType(3));
			}
			assertEquals("1a1.5;2b2.5;3c3.25;", names(s));
			assertThrows(SQLException.class, () -> conn.prepareStatement("select * from NO_SUCH_SHEET"));

			assertEquals(1, s.executeUpdate("update SHEET1 set NAME = 'z' where ID = 2"));
			await(() -> {
				try (Workbook book = WorkbookFactory.create(new FileInputStream(file))) {
					for (Row row : book.getSheet("Sheet1")) {
						if ("z".equals(row.getCell(1).getStringCellValue())) {
							return row.getCell(0).getNumericCellValue() == 2;
						}
					}
					return false;
				}
			});

			write(file, new Object[][] { { "ID", "NAME", "AMOUNT" }, { 7, "q", 0.5 } });
			await(() -> "7q0.5;".equals(names(s)));
		}
	}
}
