/*
 * Keeps one static log file for the whole process. MainActivity sets it once, writeLog appends
 * timestamped lines, and clearLog empties the file after an upload. IO failures are only printed,
 * never thrown to the caller.
 */
package com.torvora.app.sjkh.common;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 错误日志：按行记录，上传后清空
 */
public class WriteLogFile {

	private static File logFile;

	// 由 MainActivity 指定日志文件
	public static void setLogFile(File aFile) {
		logFile = aFile;
	}

	// 追加一行：时间 + 信息
	public static void writeLog(String msg) {
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
		// Append mode keeps earlier lines, and the writer is closed after every line.
		try (FileWriter w = new FileWriter(logFile, true)) {
			w.write(time + " " + msg + "\n");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// 清空日志
	public static void clearLog() {
		try {
			// Opening without append cuts the file to zero length.
			new FileWriter(logFile).close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
