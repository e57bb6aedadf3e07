/*
 * Shows rich media for a tapped push notification. The URL comes from the intent, the API manager
 * downloads it while a progress dialog is up, and the returned HTML is rendered in a zoomable
 * WebView that fills the activity; a response code other than success shows a toast instead.
 */
package com.pelvavia.push.richmedia;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.Toast;

import com.pelvavia.push.api.APIManager;
import com.pelvavia.push.common.PushCallback;
import com.pelvavia.push.common.PushResponse;
import com.pelvavia.push.log.PushLogger;

import java.io.UnsupportedEncodingException;

public class RichMediaActivity extends Activity {
	private static final String TAG = PushLogger.getFormattedTag(RichMediaActivity.class.getSimpleName());

	public static final String RICH_MEDIA_PROGRESS_TEXT = "数据加载中...";
	public static final String RICH_MEDIA_FAIL_TEXT = "网络请求超时，请重试";
	
	private WebView mWebView;
	
	private ProgressDialog mProgressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 初始化容器
		mWebView = new WebView(this);
		mWebView.getSettings().setBuiltInZoomControls(true);
		setContentView(mWebView);
		loadData();
	}
	
	private void loadData(){
		String url = "";
		try {
			// This extra is set by CoreMsgIntentService.handleFeedBack, which copies the URL that
			// getPendingIntent stored after its pattern check.
			url = getIntent().getStringExtra("push-rich-media");
			mProgressDialog = ProgressDialog.show(this, null, RICH_MEDIA_PROGRESS_TEXT);
			APIManager.getInstance().resolve(APIManager.API.DOWNLOAD_RICH_MEDIA, url, new PushCallback<PushResponse>() {

				@Override
				public void onResult(PushResponse response) {
					if (response.getCode() != PushResponse.REQUEST_ACK_SUCCESS) {
						Toast.makeText(getApplicationContext(), RICH_MEDIA_FAIL_TEXT, Toast.LENGTH_LONG).show();
					} else {
						String data = response.getMessage();
						try {
							// The HTML is passed as base64 so that WebView.loadData does not read
							// characters such as '%' or '#' in it as URL escapes.
							String base64 = Base64.encodeToString(data.getBytes("UTF-8"), Base64.DEFAULT);

							mWebView.loadData(base64, "text/html; charset=utf-8", "base64");
						} catch (UnsupportedEncodingException e) {
							PushLogger.error(TAG, "RichMedia encoding wrong. source data:" + data + " and url:" + getIntent().getStringExtra("push-rich-media"));
						}
					}
					
					// This runs after either branch, so a failed download still clears the dialog.
					mProgressDialog.dismiss();
				}
				
			});
		}
		catch (Exception e) {
			PushLogger.error(TAG, "the richmedia url is: "+url+"  and the error is:", e);
		}
	}
	
	@Override
	protected void onDestroy() {
		// The dialog goes with the activity's window, even while the download runs on.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		super.onDestroy();
	}
	
}
