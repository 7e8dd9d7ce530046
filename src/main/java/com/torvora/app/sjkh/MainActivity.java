/*
 * Hosts one WebView that loads the server page built from the domain and port string resources,
 * and exposes this activity to that page's JavaScript as the object sjkh. The page calls
 * uploadPhotos or uploadLog on a bridge thread. Each call moves to the UI thread and passes the
 * work to the one FileUploadUtil, with the persistent cookie store for photos or the error log
 * file for logs. The dialog methods and callJSFunc are public so code holding this activity can
 * show progress and call back into the page.
 */
package com.torvora.app.sjkh;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.loopj.android.http.PersistentCookieStore;
import com.torvora.app.sjkh.common.WriteLogFile;
import com.torvora.app.sjkh.util.FileUploadUtil;

import java.io.File;

import www.ccnew.com.sjkh.R;

/**
 * 开户页面：WebView 加载服务器页面，页面通过 sjkh 调用上传
 */
public class MainActivity extends Activity {

	private WebView webView;
	private ProgressDialog progressDialog;
	private FileUploadUtil fileUploadUtil;
	private PersistentCookieStore cookies;
	private File logFile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 错误日志文件
		logFile = new File(getFilesDir(), "error.log");
		// Must run before anything writes a log line, because WriteLogFile keeps the file in a
		// static field that is null until this call.
		WriteLogFile.setLogFile(logFile);

		fileUploadUtil = new FileUploadUtil(this);
		// 保持会话的cookie
		cookies = new PersistentCookieStore(this);

		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		// Registers the activity itself. On current Android versions, only its methods annotated
		// with @JavascriptInterface can be called from the page.
		webView.addJavascriptInterface(this, "sjkh");
		setContentView(webView);
		webView.loadUrl("http://" + getString(R.string.crh_server_domain) + ":" + getString(R.string.crh_server_port) + "/");
	}

	// 页面调用：上传照片
	@JavascriptInterface
	public void uploadPhotos(final String url, final String path, final String picType) {
		// Bridge methods run off the UI thread, so the upload is posted to it.
		runOnUiThread(new Runnable() {
			public void run() {
				fileUploadUtil.uploadPhotos(url, new File(path), picType, cookies);
			}
		});
	}

	// 页面调用：上传错误日志
	@JavascriptInterface
	public void uploadLog(final String mobile) {
		runOnUiThread(new Runnable() {
			public void run() {
				fileUploadUtil.uploadLog(logFile, mobile);
			}
		});
	}

	public void showProgressDialog(String msg) {
		// ProgressDialog.show creates and shows the dialog in one call. The field keeps the latest
		// one for dismissProgressDialog.
		progressDialog = ProgressDialog.show(this, null, msg);
	}

	public void dismissProgressDialog() {
		// The null check covers a dismiss before any show has happened.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	// 调用页面的JS函数
	public void callJSFunc(String func) {
		// The script runs in the current page, so func must be a complete expression: "f()" loads
		// "javascript:f()".
		webView.loadUrl("javascript:" + func);
	}
}
