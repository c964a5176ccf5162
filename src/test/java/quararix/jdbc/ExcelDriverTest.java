/*
 * Tests the Excel JDBC driver, which exposes each sheet of the workbook named in a
 * jdbc:quararix:excel: URL as a table, with column types inferred from the cells. Updates are
 * written back to the file later, and the file is reloaded when it changes on disk. The helpers
 * build .xlsx files with Apache POI, which may be styled, merged or password-encrypted, and they
 * read single cells back. Because write-back and reload happen on the driver's timer, every check
 * of the file goes through await.
 */
package quararix.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Properties;
import java.util.function.Consumer;

import org.apache.poi.poifs.crypt.EncryptionInfo;
import org.apache.poi.poifs.crypt.EncryptionMode;
import org.apache.poi.poifs.crypt.Encryptor;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

// the first test that loads the driver fixes its database folder, which the first test checks
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExcelDriverTest {

	/**
	 * Each test gets a fresh folder for its workbooks and for the driver's database folder.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Writes a plain, unencrypted workbook with no extra edits.
	 */
	private static void write(File file, Object[][] rows) throws Exception {
		write(file, rows, null, sheet -> {});
	}

	/** Writes the rows, lets edit change the sheet, and encrypts the file when a password is given. */
	private static void write(File file, Object[][] rows, String password, Consumer<Sheet> edit) throws Exception {
		// The POIFS container is only filled and saved when a password is given; otherwise the
		// early return writes the plain workbook straight to the file.
		try (Workbook book = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file);
				POIFSFileSystem fs = new POIFSFileSystem()) {
			Sheet sheet = book.createSheet("Sheet1");
			for (int r = 0; r < rows.length; r++) {
				Row row = sheet.createRow(r);
				for (int c = 0; c < rows[r].length; c++) {
					// Numbers become numeric cells as doubles, so 1 is stored as 1.0; any other
					// entry, null included, goes through the String overload.
					if (rows[r][c] instanceof Number) {
						row.createCell(c).setCellValue(((Number) rows[r][c]).doubleValue());
					} else {
						row.createCell(c).setCellValue((String) rows[r][c]);
					}
				}
			}
			edit.accept(sheet);
			if (password == null) {
				book.write(out);
				return;
			}
			// With agile encryption, the workbook is written through the encryptor's stream into
			// the POIFS container, and the container is then saved as the file.
			Encryptor enc = new EncryptionInfo(EncryptionMode.agile).getEncryptor();
			enc.confirmPassword(password);
			try (OutputStream os = enc.getDataStream(fs)) {
				book.write(os);
			}
			fs.writeFilesystem(out);
		}
	}

	/**
	 * Opens the file read-only with the password (null for none) and returns the cell as Excel
	 * displays it, so a numeric 2 reads as "2".
	 */
	private static String cell(File file, String password, int r, int c) throws Exception {
		try (Workbook book = WorkbookFactory.create(file, password, true)) {
			return new DataFormatter().formatCellValue(book.getSheet("Sheet1").getRow(r).getCell(c));
		}
	}

	/**
	 * Points the driver's folder property at a new db folder, loads the driver, and passes any
	 * password in the connection properties rather than in the URL.
	 */
	private Connection open(File file, String password) throws Exception {
		System.setProperty("quararix.exceldir", tmp.newFolder("db").getPath());
		Class.forName("quararix.jdbc.ExcelDriver");
		Properties info = new Properties();
		if (password != null) {
			info.setProperty("password", password);
		}
		return DriverManager.getConnection("jdbc:quararix:excel:" + file.getPath(), info);
	}

	/**
	 * Lists all rows of SHEET1 by ID as id, name and amount followed by ';', so the row 1, a, 1.5
	 * gives "1a1.5;".
	 */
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

	/**
	 * Tries up to 60 times at 500 ms apart, about 30 seconds, which spans several 5-second timer
	 * runs; it fails if the condition never held.
	 */
	private static void await(Check check) throws Exception {
		boolean ok = false;
		// ok is assigned inside the loop condition, so the last result is kept when the loop ends.
		for (int i = 0; i < 60 && !(ok = holds(check)); i++) {
			Thread.sleep(500);
		}
		assertTrue(ok);
	}

	/** A file caught while the driver writes it back reads as not yet. */
	private static boolean holds(Check check) {
		try {
			return check.ok();
		} catch (Exception e) {
			return false;
		}
	}

	@Test
	public void sheetsAreTablesUpdatesWrittenBackAndFileReloaded() throws Exception {
		File dbDir = tmp.newFolder("db");
		// The folder is set before the driver class loads, because the count of entries asserted
		// below relies on this being the load that fixes it.
		System.setProperty("quararix.exceldir", dbDir.getPath());
		Class.forName("quararix.jdbc.ExcelDriver");
		File file = tmp.newFile("book.xlsx");
		write(file, new Object[][] { { "ID", "NAME", "AMOUNT" }, { 1, "a", 1.5 }, { 2, "b", 2.5 }, { 3, "c", 3.25 } });
		String url = "jdbc:quararix:excel:" + file.getPath();
		assertTrue(DriverManager.getDriver(url) instanceof ExcelDriver);

		try (Connection conn = DriverManager.getConnection(url); Statement s = conn.createStatement()) {
			// Opening the connection leaves exactly one entry in the database folder.
			assertEquals(1, dbDir.list().length);
			try (ResultSet rs = s.executeQuery("select * from SHEET1")) {
				ResultSetMetaData md = rs.getMetaData();
				// Types come from the data: whole numbers as INTEGER, text as VARCHAR and
				// fractions as DOUBLE.
				assertEquals(Types.INTEGER, md.getColumnType(1));
				assertEquals(Types.VARCHAR, md.getColumnType(2));
				assertEquals(Types.DOUBLE, md.getColumnType(3));
			}
			assertEquals("1a1.5;2b2.5;3c3.25;", names(s));
			// An unknown sheet name fails as soon as the statement is prepared.
			assertThrows(SQLException.class, () -> conn.prepareStatement("select * from NO_SUCH_SHEET"));

			assertEquals(1, s.executeUpdate("update SHEET1 set NAME = 'z' where ID = 2"));
			// Waits for the write-back: the row whose NAME is z must have ID 2 in the file itself.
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

			// Rewrites the file from outside the driver; the reload must replace the three rows
			// with the single new one.
			write(file, new Object[][] { { "ID", "NAME", "AMOUNT" }, { 7, "q", 0.5 } });
			await(() -> "7q0.5;".equals(names(s)));
		}
	}

	@Test
	public void textColumnHoldingNumbersTakesTextUpdates() throws Exception {
		File file = tmp.newFile("text.xlsx");
		// CODE holds numbers, but both of its data cells get a style with format index 49, and the
		// update stores the text x1 into one of them.
		write(file, new Object[][] { { "ID", "CODE" }, { 1, 10 }, { 2, 20 } }, null, sheet -> {
			CellStyle text = sheet.getWorkbook().createCellStyle();
			text.setDataFormat((short) 49);
			sheet.getRow(1).getCell(1).setCellStyle(text);
			sheet.getRow(2).getCell(1).setCellStyle(text);
		});
		try (Connection conn = open(file, null); Statement s = conn.createStatement()) {
			assertEquals(1, s.executeUpdate("update SHEET1 set CODE = 'x1' where ID = 2"));
			await(() -> "x1".equals(cell(file, null, 2, 1)));
		}
	}

	@Test
	public void valuesOfRowMergedAcrossColumnsStayInThatRow() throws Exception {
		File file = tmp.newFile("merged.xlsx");
		// NAME and NOTE of row 1 are merged and NOTE holds null there; "1anull" shows the merged
		// value is not copied into NOTE, and row 2 keeps its own values.
		write(file, new Object[][] { { "ID", "NAME", "NOTE" }, { 1, "a", null }, { 2, "b", "c" } }, null,
				sheet -> sheet.addMergedRegion(new CellRangeAddress(1, 1, 1, 2)));
		try (Connection conn = open(file, null); Statement s = conn.createStatement();
				ResultSet rs = s.executeQuery("select * from SHEET1 order by ID")) {
			StringBuilder sb = new StringBuilder();
			while (rs.next()) {
				sb.append(rs.getInt(1)).append(rs.getString(2)).append(rs.getString(3)).append(';');
			}
			assertEquals("1anull;2bc;", sb.toString());
		}
	}

	@Test
	public void workbookWithPasswordTakesUpdates() throws Exception {
		File file = tmp.newFile("secret.xlsx");
		// The file is encrypted under pw, and the check reads it back with the same password after
		// the write-back.
		write(file, new Object[][] { { "ID", "NAME" }, { 1, "a" } }, "pw", sheet -> {});
		try (Connection conn = open(file, "pw"); Statement s = conn.createStatement()) {
			assertEquals(1, s.executeUpdate("update SHEET1 set NAME = 'z' where ID = 1"));
			await(() -> "z".equals(cell(file, "pw", 1, 1)));
		}
	}
}
