/*
 * Uploads a photo or a log file as a multipart POST through one asynchronous HTTP client shared by
 * every instance, then acts on the JSON reply in the hosting activity. uploadPhotos and uploadLog
 * each set the instance's uploadType, build the request parameters and hand them to uploadFile,
 * which configures the shared client and posts. The success handler reads fileType from the reply:
 * "0" clears the cached log, and anything else is treated as a photo result, shown as a toast and
 * passed to the page through a JavaScript call. The context must be a MainActivity, because the
 * dialog and script calls cast it.
 */
package com.torvora.app.sjkh.util;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.torvora.app.sjkh.MainActivity;
import com.torvora.app.sjkh.common.WriteLogFile;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;

import org.apache.http.Header;
import org.apache.http.client.CookieStore;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.json.JSONException;
import org.json.JSONObject;

public class FileUploadUtil {

	
	/**
	 * Cast to MainActivity wherever a progress dialog or script call is needed, so any other
	 * Context type fails with a ClassCastException at those points.
	 */
	private Context mContext;
    private static String Tag = FileUploadUtil.class.getSimpleName();

    private static AsyncHttpClient client = new AsyncHttpClient();
    
    // 定义web后台接收上传日志的地址
    private static final String uploadLogUrl = "https://logs.example/uploadlog/";
    
    
    // 定义判断图片上传类型
    private static final short UPLOAD_TYPE_IMAGE = 1;
    private static final short UPLOAD_TYPE_TXT   = 2;
    /**
     * Read only in onFailure to choose the log message; 0 means neither upload method ran first
     * and falls to the default case.
     */
    private short uploadType = 0;	// 记录上传类型
    
    
	/**
	 * <方法名/> 创建Https支持的对象，使用系统默认的证书校验
	 */
	public static SSLSocketFactory createSSLSocketFactory() 
	{
	    // Stays null if getSocketFactory throws, and uploadFile then keeps whatever factory the
	    // client already had.
	    SSLSocketFactory sf = null;
	    try
	    {
	        sf = SSLSocketFactory.getSocketFactory();
	    } 
	    catch (Exception e) 
	    {
	        e.printStackTrace();
	    }
	    return sf;
	}
    


	public FileUploadUtil(Context aContext) {

		mContext = aContext;
		
	}
	
    
	/**
	 * 通用上传方法
	 * @param url 上传地址
	 * @param params 上传参数
	 * @param cookies 保持会话请求链接的cookies
	 */
	public void uploadFile(String url, RequestParams params, CookieStore cookies) {
		// 判断上传地址
		if (url == null) {
			// Nothing is posted; the dialog is closed so a photo upload does not leave it
			// spinning.
			Log.e(Tag, "url is nothing...");
			((MainActivity) mContext).dismissProgressDialog();
			return;
		}
		
		Log.i(Tag, url);
		
		Log.i(Tag, "uploading...");
		
		// Only these two exact prefixes match, so a mixed-case scheme such as "Https" skips this
		// step.
		if(url.startsWith("https") || url.startsWith("HTTPS"))
		{
			// https地址设置SSL套接字工厂
			SSLSocketFactory ssl = createSSLSocketFactory();
			if(ssl!=null){
				client.setSSLSocketFactory(ssl);
			}
		}
		
		// client is static, so the SSL factory, redirect rule, cookies and timeout set here carry
		// over to every later request from any instance.
		// 该处允许循环重定向
		client.getHttpClient().getParams().setParameter(ClientPNames.ALLOW_CIRCULAR_REDIRECTS, true);
		
		client.setCookieStore(cookies);
		// 设置超时为2分钟
		client.setTimeout(1000 * 60 * 2);
		client.post(url, params, new AsyncHttpResponseHandler() {
			

			@Override
			public void onSuccess(String respond) {
				
				String respond_type = null;
                
				// 解析服务响应数据
                JSONObject jobj = null;
                // Stays -1 when parsing fails or the reply is a log upload, so only a parsed
                // errorNo of 0 counts as success.
                int errorNo = -1;
                String errorInfo = "";
                
                try {
					jobj = new JSONObject(respond);
					
					// 返回数据可能含有1个resMap节点
					if(jobj.has("resMap")){	//判断是否存在 resMap 对象
						// From here on fileType, errorNo and errorInfo are all read from the
						// nested node when it exists.
						jobj = jobj.getJSONObject("resMap");
					}
					
					// 根据服务响应数据确定回调类型
					respond_type = jobj.optString("fileType");
					// optString gives "" when fileType is missing, which takes the photo branch;
					// the log branch returns before any toast or dialog change.
					if ("0".equals(respond_type)) {	// 日志上传
						WriteLogFile.clearLog();	// 日志上传完成，清空缓存数据
						return;
					} else {	// 照片上传
						((MainActivity) mContext).dismissProgressDialog();
						// getInt throws when errorNo is absent or not numeric, landing in the
						// catch with errorNo still -1.
						errorNo = jobj.getInt("errorNo");
					}
				} catch (JSONException e) {
					System.out.println("Json parse error");
					e.printStackTrace();
					((MainActivity) mContext).dismissProgressDialog();
					errorInfo = "";
					WriteLogFile.writeLog("解析服务响应数据异常，请检查返回的数据："+respond);
				}
                
                // 判断是否上传成功
				if (0 == errorNo) {
					// The whole raw reply, not the resMap node, is escaped to fit inside single
					// quotes; backslashes are doubled first so later escapes are not doubled
					// again, e.g. it's becomes it\'s.
					Toast.makeText(mContext, "上传成功", Toast.LENGTH_LONG).show();
					// 转义后作为JS字符串参数传入
					String jsArg = respond.replace("\\", "\\\\").replace("'", "\\'")
							.replace("\n", "\\n").replace("\r", "\\r");
					((MainActivity)mContext).callJSFunc("parsePicUrl('"+jsArg+"')");
				} else {
					// 输出错误信息
					if (jobj != null) {
						// jobj is null only when the root text was not JSON, leaving errorInfo
						// empty for the toast.
						errorInfo = jobj.optString("errorInfo");
					}
					Toast.makeText(mContext, errorInfo, Toast.LENGTH_LONG).show();
					
					// 输出上传地址，以做分析
					WriteLogFile.writeLog("上传图片有响应："+url+"\n\t但是errorNo非零:"+errorInfo);
				}
				

			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				// Only photo uploads close the dialog and show a toast; log upload failures are
				// only written to the log file.
				if(uploadType == UPLOAD_TYPE_IMAGE){
					((MainActivity) mContext).dismissProgressDialog();
					Toast.makeText(mContext, "服务器无响应，请稍后再试", Toast.LENGTH_LONG).show();
					super.onFailure(statusCode, headers, responseBody, error);
					error.printStackTrace();
				}
				
				String logMsg = "";
				
				switch (uploadType) {
				case UPLOAD_TYPE_IMAGE:
				{
					logMsg = "上传照片异常，服务无响应："+url;
				} break;
				case UPLOAD_TYPE_TXT:
				{
					logMsg = "上传日志文件异常，服务无响应："+uploadLogUrl;
				} break;
				default:{
					logMsg = "上传照片异常，服务无响应";
				} break;
				}
				
				// 记录日志
				WriteLogFile.writeLog(logMsg);
				
				WriteLogFile.writeLog(error.getMessage());
			}
			
		});
	}

	
	/**
	 * 上传照片
	 * @param aUrl 上传地址
	 * @param aFile 照片文件
	 * @param aCharacterId 照片类型
	 * @param cookies 调用服务端接口时产生的Cookie信息
	 * */
	public void uploadPhotos(String aUrl, File aFile, String aCharacterId,
			CookieStore cookies) {
		
		// Set before posting so the failure handler, which runs later, sees this upload's type.
		uploadType = UPLOAD_TYPE_IMAGE;
		
		// 构造上传参数
        RequestParams params = new RequestParams();
		try {
			// 1.4.4 的 put 不检查文件是否存在
			if (!aFile.exists()) {
				// The missing file is reported, but the request is still sent with picType alone
				// and the dialog shown.
				throw new FileNotFoundException(aFile.getPath());
			}
			params.put("myFiles", aFile);
		} catch (FileNotFoundException e1) {
			Toast.makeText(mContext, "文件不存在", Toast.LENGTH_LONG).show();
			e1.printStackTrace();
		}
		params.put("picType", aCharacterId);


        ((MainActivity) mContext).showProgressDialog("正在上传和识别，请稍等...");
        
        uploadFile(aUrl, params, cookies);
        
	}
	
	
	/**
	 * 上传日志文件
	 * @param aLogFile 日志文件
	 * @param aCharacterId 客户手机号
	 */
	public void uploadLog(File aLogFile, String aCharacterId) {
		
		uploadType = UPLOAD_TYPE_TXT;
		
		// 构造上传参数
		RequestParams params = new RequestParams();
		try {
			params.put("myFiles", aLogFile);
		} catch (FileNotFoundException e1) {
			Toast.makeText(mContext, "文件不存在", Toast.LENGTH_LONG).show();
			e1.printStackTrace();
		}
		params.put("mobile", aCharacterId);

		// Passes a null cookie store to the shared client, replacing any store set by an earlier
		// photo upload.
		uploadFile(uploadLogUrl, params, null);
	}

}
