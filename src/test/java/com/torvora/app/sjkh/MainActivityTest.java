/*
 * Calls MainActivity's sjkh methods directly, as the page would, under Robolectric, then checks
 * the WebView URL, dialogs, toasts, uploaded files and error.log. One separate JVM runs
 * stubs/UploadServer for the whole class. Each test builds a fresh activity whose onCreate points
 * WriteLogFile at error.log in its files directory. Replies arrive asynchronously, so tests poll
 * through waitFor.
 */
package com.torvora.app.sjkh;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;
import com.torvora.app.sjkh.common.WriteLogFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

// 按页面的方式调用 sjkh，上传到 stubs/UploadServer
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	static Process server;
	MainActivity activity;
	WebView webView;
	File log;

	@BeforeClass
	public static void startServer() throws Exception {
		// Runs the server file in source-file mode with the same Java installation. The relative
		// path requires the project root as the working directory.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/UploadServer.java")
				.redirectErrorStream(true).start();
		assertEquals("UploadServer ready", new BufferedReader(new InputStreamReader(server.getInputStream())).readLine());
	}

	@AfterClass
	public static void stopServer() {
		server.destroy();
	}

	@Before
	public void start() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// onCreate passes the WebView to setContentView, so it is the only child of the content
		// frame.
		webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		log = new File(activity.getFilesDir(), "error.log");
	}

	// 回调经主线程送达
	void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls up to 400 times at 50 ms, about 20 seconds, before the final assertion fails.
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			// Runs tasks queued on the main looper, so callbacks posted to the UI thread are
			// delivered.
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	String read(File f) throws Exception {
		// A missing file reads as an empty string, so contains checks fail instead of throwing.
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : "";
	}

	boolean dialogShowing() {
		return ShadowDialog.getLatestDialog().isShowing();
	}

	@Test
	public void startLoadsPageWithBridge() {
		assertEquals("http://127.0.0.1:8088/", shadowOf(webView).getLastLoadedUrl());
		assertSame(activity, shadowOf(webView).getJavascriptInterface("sjkh"));
		activity.callJSFunc("f()");
		assertEquals("javascript:f()", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void photoUploadCallsPage() throws Exception {
		// The apostrophe checks quoting. The reply holds it\'s.jpg inside the single-quoted
		// parsePicUrl argument, and size 5 is the length of "photo".
		File photo = new File(activity.getCacheDir(), "it's.jpg");
		Files.write(photo.toPath(), "photo".getBytes());
		activity.uploadPhotos("http://127.0.0.1:8088/upload", photo.getPath(), "1");
		assertTrue(dialogShowing());
		waitFor(() -> ShadowToast.showedToast("上传成功"));
		assertFalse(dialogShowing());
		assertEquals("javascript:parsePicUrl('{\"errorNo\":0,\"fileType\":\"1\",\"fileName\":\"it\\'s.jpg\",\"size\":5}')",
				shadowOf(webView).getLastLoadedUrl());
		assertEquals("photo", read(new File("target/uploads/it's.jpg")));
	}

	@Test
	public void missingPhotoIsRefused() throws Exception {
		activity.uploadPhotos("http://127.0.0.1:8088/upload", "/no/such.jpg", "1");
		assertTrue(ShadowToast.showedToast("文件不存在"));
		// The missing-file toast appears at once, but the request is still sent. The stub answers
		// errorNo 1, and that answer is logged.
		waitFor(() -> ShadowToast.showedToast("没有收到照片"));
		assertTrue(read(log).contains("errorNo非零:没有收到照片"));
	}

	@Test
	public void nonJsonAnswerClosesDialog() throws Exception {
		// 服务器回答的不是JSON
		HttpServer page = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		page.createContext("/", ex -> {
			// The length 4 matches the body "<h1>".
			ex.sendResponseHeaders(200, 4);
			ex.getResponseBody().write("<h1>".getBytes());
			ex.close();
		});
		page.start();
		activity.uploadPhotos("http://127.0.0.1:" + page.getAddress().getPort() + "/", "pom.xml", "1");
		// The parse failure is only visible in the log, so the test waits for the log to get
		// content.
		waitFor(() -> log.length() > 0);
		page.stop(0);
		assertTrue(read(log).contains("解析服务响应数据异常，请检查返回的数据：<h1>"));
		assertFalse(dialogShowing());
	}

	@Test
	public void noServerClosesDialogAndLogs() throws Exception {
		// Nothing is expected to listen on port 1, so this forces the no-response path.
		activity.uploadPhotos("http://127.0.0.1:1/upload", "pom.xml", "1");
		waitFor(() -> ShadowToast.showedToast("服务器无响应，请稍后再试"));
		assertFalse(dialogShowing());
		assertTrue(read(log).contains("上传照片异常，服务无响应：http://127.0.0.1:1/upload"));
	}

	@Test
	public void noUrlIsLoggedOnly() {
		activity.uploadPhotos(null, "/no/such.jpg", "1");
		assertFalse(dialogShowing());
	}

	@Test
	public void logUploadClearsLog() throws Exception {
		// nanoTime makes the line unique, because the stub appends to the same per-mobile file
		// across runs.
		String line = "测试日志" + System.nanoTime();
		WriteLogFile.writeLog(line);
		activity.uploadLog("13800000000");
		// A zero-length log shows that clearLog ran after the upload.
		waitFor(() -> log.length() == 0);
		assertTrue(read(new File("target/uploads/13800000000.log")).contains(line));
	}

	@Test
	public void logUploadWithoutServerIsLogged() throws Exception {
		stopServer();
		// Waits for the process to exit so its ports are closed before the upload starts.
		server.waitFor();
		WriteLogFile.writeLog("待上传");
		long size = log.length();
		activity.uploadLog("13800000000");
		waitFor(() -> log.length() > size);
		assertTrue(read(log).contains("上传日志文件异常，服务无响应：https://logs.example/uploadlog/"));
		// Restarts the server so tests that run later, in any order, still have it.
		startServer();
	}
}
