package com.renratia.sdkwebview;

import android.webkit.JavascriptInterface;

import com.renratia.Logging;
import com.renratia.xwalk.WebViewJavascriptInterface;

import org.json.JSONObject;

/**
 * SDKWebView's JavaScript interface: the actions and name of the Crosswalk web view's interface,
 * with closeAction closing the SDKWebView's dialog, and the methods a page calls marked for the
 * system WebView.
 */
public class SDKWebViewJavascriptInterface extends WebViewJavascriptInterface {
	private static final long serialVersionUID = 7305617254102L;

	private static final String TAG = SDKWebViewJavascriptInterface.class.getSimpleName();

	protected SDKWebView sdkWebView;

	public SDKWebViewJavascriptInterface(SDKWebView sdkWebView) {
		this.sdkWebView = sdkWebView;
	}

	/**
	 * Leaves sdkWebView null, so closeWebView only handles the action and logs.
	 */
	public SDKWebViewJavascriptInterface() {}

	@Override
	public void closeWebView(JSONObject action) {
		Logging.log(TAG, "closeWebView()");

		// The action is handled before the dialog closes, even when there is no view to close.
		eventAction(action);
		if (sdkWebView != null) {
			sdkWebView.getDialogFragment().dismiss();
		} else {
			Logging.log(TAG, "There is no web view to close.");
		}
	}

	/**
	 * The annotation must be on the override itself. The system WebView exposes only annotated
	 * methods to a page, so these overrides just call super.
	 */
	@JavascriptInterface
	@Override
	public void handleAction(String jsonData) {
		super.handleAction(jsonData);
	}

	@JavascriptInterface
	@Override
	public String isNativeAvailable() {
		return super.isNativeAvailable();
	}

	@JavascriptInterface
	@Override
	public void homeButtonIsAvailable(String result) {
		// The result is ignored. Any call clears a static flag, so every web view dialog stays
		// open when the app pauses.
		SDKWebViewDialogFragment.ShouldCloseWebViewOnPause = false;
	}

	@JavascriptInterface
	@Override
	public String getPreferences() {
		return super.getPreferences();
	}
}
