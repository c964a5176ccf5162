/*
 * Stand-in for Aspose.Cells (com.aspose.cells), a commercial spreadsheet library that cannot be
 * had. Only what quararix.jdbc.ExcelDriver calls is here; the work is handed on to Apache POI.
 */
package com.aspose.cells;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.poi.EncryptedDocumentException;
import org.apache.poi.hssf.record.crypto.Biff8EncryptionKey;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.crypt.EncryptionInfo;
import org.apache.poi.poifs.crypt.EncryptionMode;
import org.apache.poi.poifs.crypt.Encryptor;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * An .xls or .xlsx workbook read whole from a file. The file is not held open, so the workbook can
 * be saved back over it, in the format it was read in, encrypted with the password it was opened
 * with.
 */
public class Workbook {

	private final org.apache.poi.ss.usermodel.Workbook workbook;

	private final WorksheetCollection worksheets;

	private final String password;

	public Workbook(String fileName) throws Exception {
		this(fileName, null);
	}

	public Workbook(String fileName, LoadOptions options) throws Exception {
		password = options == null ? null : options.getPassword();
		InputStream in = new FileInputStream(fileName);
		try {
			workbook = WorkbookFactory.create(in, password);
		} catch (EncryptedDocumentException e) {
			throw new CellsException(password == null || password.length() == 0
					? "Please provide password for the Workbook file." : "Invalid password.", e);
		} finally {
			in.close();
		}
		worksheets = new WorksheetCollection(workbook);
	}

	public WorksheetCollection getWorksheets() {
		return worksheets;
	}

	public void save(String fileName) throws Exception {
		OutputStream out = new FileOutputStream(fileName);
		try {
			if (password == null || password.length() == 0) {
				workbook.write(out);
			} else if (workbook instanceof HSSFWorkbook) {
				Biff8EncryptionKey.setCurrentUserPassword(password);
				try {
					workbook.write(out);
				} finally {
					Biff8EncryptionKey.setCurrentUserPassword(null);
				}
			} else {
				POIFSFileSystem fs = new POIFSFileSystem();
				Encryptor encryptor = new EncryptionInfo(EncryptionMode.agile).getEncryptor();
				encryptor.confirmPassword(password);
				OutputStream data = encryptor.getDataStream(fs);
				try {
					workbook.write(data);
				} finally {
					data.close();
				}
				fs.writeFilesystem(out);
			}
		} finally {
			out.close();
		}
	}
}
