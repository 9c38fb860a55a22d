/*
 * Shows a full-screen dialog holding an Android WebView with JavaScript and a script interface.
 * onCreate resolves the URL in order from the fragment arguments, then the saved instance state,
 * then shared preferences. It then settles the tags, the interface and the theme, and onCreateView
 * builds the WebView and loads that URL. The URL is written to shared preferences on pause, and a
 * copy read from there is removed, so the dialog can reopen after the activity is rebuilt. A page
 * load error or a non-http link forwarded to Unity dismisses the dialog. onDestroy reports the
 * disappearance to Unity and tears down the WebView.
 */
package com.renratia.sdkwebview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.renratia.Logging;
import com.renratia.utils.ResourceUtil;
import com.renratia.utils.UnityMessenger;
import com.renratia.xwalk.UnityWebViewTags;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("SetJavaScriptEnabled")
public class SDKWebViewDialogFragment extends DialogFragment {

	private UnityWebViewTags tags;

	/**
	 * Static, so it is shared by every instance: once any view has been built, every later pause
	 * dismisses the dialog found under the shared tag.
	 */
	public static boolean ShouldCloseWebViewOnPause = false;

	private WebView webView;
	private String url;

	private SDKWebViewJavascriptInterface javaScriptInterface;

	private List<WebViewDialogListener> webViewDialogListeners;

	public static final String TAG = SDKWebViewDialogFragment.class.getSimpleName();

	public static final String savedUrlKey = "savedUrl";

	public static final String savedTagsKey = "savedTags";

	/**
	 * Set by onReceivedError and read and cleared by onPageFinished.
	 */
	public boolean webLoadError;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Tags are null only when the system rebuilt the fragment through the no-argument
		// constructor.
		if (tags == null && savedInstanceState != null)
			tags = (UnityWebViewTags) savedInstanceState.getSerializable(savedTagsKey);

		// Hide status and navigation bars
		getActivity().getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_FULLSCREEN
						| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
		);

		// Get URL from arguments, saved state or shared preferences if not already set
		if(url == null)
		{
			// Requires arguments to be set, as DisplayRunnable does; an empty string present here
			// leaves url null and skips the other sources.
			String savedUrl = getArguments().getString(savedUrlKey);
			if (savedUrl != null)
			{
				if(!savedUrl.isEmpty())
					url = savedUrl;
			}
			else if (savedInstanceState != null)
			{
				Logging.log(TAG, "Retrieving url from savedInstanceState...");
				// The "" default means a missing key reads as empty rather than null.
				savedUrl = savedInstanceState.getString(savedUrlKey, "");
				if(!savedUrl.isEmpty())
					url = savedUrl;
			}
			else
			{
				// Only reached with no URL argument and no saved state; the preferences file is
				// named after the package.
				SharedPreferences preferences = getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE);
				savedUrl = preferences.getString(savedUrlKey, "");
				if(!savedUrl.isEmpty()) {
					Logging.log(TAG, "Retrieving url from sharedPreferences...");
					url = savedUrl;

					//wipe url from sharedprefs so we don't accidentally open websviews again.
					SharedPreferences.Editor editor = preferences.edit();
					editor.remove(savedUrlKey);
					// commit() writes synchronously, so the stored URL is gone before the view
					// loads.
					editor.commit();
				}
			}
		}
		else
		{
			SaveUrlIntoSharedPrefs();
		}

		// Fallback for recreation; DisplayRunnable normally sets an interface before the fragment
		// is shown.
		if (javaScriptInterface == null)
		{ javaScriptInterface = new SDKWebViewJavascriptInterface(); }

		// The theme is looked up by name at runtime, and it must be set here, before the dialog is
		// created.
		setStyle(DialogFragment.STYLE_NORMAL,
				ResourceUtil.getResourceIdentifier(
						getActivity(),
						"TocaGrowToolWebViewFullScreenTheme",
						ResourceUtil.DefType.style
				)
		);
	}

	/**
	 * Used by SDKWebView.display().
	 */
	public SDKWebViewDialogFragment(UnityWebViewTags tags) {
		super();
		this.tags = tags;
	}

	/**
	 * For the system, which recreates the fragment with this constructor; onCreate takes the tags
	 * back from the saved state.
	 */
	public SDKWebViewDialogFragment() {
		super();
	}

	/**
	 * Runs for every dismissal, including those from the WebViewClient and onPause, so Unity hears
	 * of each one.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		//clearing the js interface
		if(javaScriptInterface != null)
			javaScriptInterface = null;

		// send info to Unity about dismissing
		UnityMessenger.sendMessage("TocaGrowTool", tags.getCallbackDidDisappear(), "");

		// clean up WebView to eliminate leaks
		if(webView != null)
		{
			// Clearing and blanking the page before destroy() stops its scripts and drops stored
			// content.
			webView.clearHistory();
			webView.clearCache(true);
			webView.loadUrl("about:blank");
			// pauseTimers() acts on all WebViews in the process, not just this one.
			webView.pauseTimers();
			webView.destroy();

			webView = null;
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();

		//make the dialog take up all available space
		Dialog dialog = getDialog();
		if (dialog != null)
		{
			// Set in onStart because the dialog's window exists by then.
			int width = ViewGroup.LayoutParams.MATCH_PARENT;
			int height = ViewGroup.LayoutParams.MATCH_PARENT;
			dialog.getWindow().setLayout(width, height);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		if(this.webView != null) {
			// Pairs with the process-wide pauseTimers() in onPause.
			webView.resumeTimers();
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// save the url used to show the webview so it can be reopened later.
		if (url != null)
		{ SaveUrlIntoSharedPrefs(); }

		if (this.webView != null) {

			webView.pauseTimers();

			if (ShouldCloseWebViewOnPause) {

				// Looked up by tag, so the dismissed dialog is whichever fragment is currently
				// registered under it.
				Fragment frag = getFragmentManager().findFragmentByTag(SDKWebView.DIALOG_FRAGMENT_TAG);
				if (frag != null) {
					SDKWebViewDialogFragment webViewFrag = (SDKWebViewDialogFragment) frag;
					webViewFrag.dismiss();
				}
			}
		}
	}

	@Override
	@SuppressLint("InlinedApi")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		FrameLayout wrapper = new FrameLayout(getActivity());

		// The WebView is owned by this fragment and destroyed in onDestroy.
		webView = new WebView(getActivity());
		wrapper.addView(webView);

		webView.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT
		));
		webView.setX(0);
		webView.setY(0);

		// clear the cache, including disk files
		webView.clearCache(true);

		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);

		// A page over https loads none of its http content, so no script that anyone on the network
		// can change reaches the JavaScript interface.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
		}

		// The interface is non-null here, because onCreate supplied one if none was set.
		webView.addJavascriptInterface(getJavaScriptInterface(), getJavaScriptInterface().getInterfaceName());

		webView.setWebViewClient(new TocaWebViewClient());
		webView.setWebChromeClient(new TocaWebChromeClient());

		// From here on, any pause of any instance closes the dialog.
		ShouldCloseWebViewOnPause = true;

		// Set the Javascript Interface with user callbacks.
		if (javaScriptInterface != null)
			webView.addJavascriptInterface(javaScriptInterface, javaScriptInterface.getInterfaceName());
		else
			Logging.logError(TAG, "javaScriptInterface is null");

		// url is null when none of the three sources held a non-empty value.
		webView.loadUrl(url);
		return wrapper;
	}

	/**
	 * Save the used url and the tags in bundle.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (url != null)
		{ outState.putString(savedUrlKey, url); }
		// Written every time so that onCreate can restore the tags after recreation.
		outState.putSerializable(savedTagsKey, tags);
	}

	/**
	 * The list is created on first use, and the same listener can be added more than once.
	 */
	public void addListener(WebViewDialogListener listener) {
		if (webViewDialogListeners == null)
		{ webViewDialogListeners = new ArrayList<WebViewDialogListener>(); }

		webViewDialogListeners.add(listener);
	}

	public void removeListener(WebViewDialogListener listener) {
		if (webViewDialogListeners != null) {
			webViewDialogListeners.remove(listener);
		}
	}

	public interface WebViewDialogListener {
		void onWebViewAppear();

		void onWebViewDisappear();
	}

	/**
	 * Does nothing without a URL or an attached activity.
	 */
	public void SaveUrlIntoSharedPrefs() {
		if(url != null)
		{
			Activity act = getActivity();
			if (act != null) {
				SharedPreferences preferences = act.getSharedPreferences(act.getPackageName(), Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString(savedUrlKey, url);
				editor.commit();
			}
		}
	}

	private class TocaWebChromeClient extends WebChromeClient {

		public TocaWebChromeClient(){
			super();
		}
	}

	private class TocaWebViewClient extends WebViewClient
	{

		public TocaWebViewClient(){
			super();
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Logging.log(TAG, "shouldOverrideUrlLoading for " + url + ". tags.shouldForwardNonHttpLinks() -> " + tags.shouldForwardNonHttpLinks());

			if (tags.shouldForwardNonHttpLinks() && (url == null || !url.toLowerCase().startsWith("http"))) {
				UnityMessenger.sendMessage("TocaGrowTool", "OnWebViewCustomLink", url);
				SDKWebViewDialogFragment.this.dismiss();
				return true;
			}
			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			Logging.log(TAG, "onReceivedError(view, " + errorCode + ", " + description + ", " + failingUrl);

			// Loading continues, and onPageFinished closes the dialog afterwards.
			webLoadError = true;

			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// A page that failed to load closes the dialog, as it does in the Crosswalk web view.
			if (webLoadError) {
				// Cleared first so that a later finished page does not dismiss the dialog again.
				webLoadError = false;
				Logging.logError(TAG, "Could not load web page.");
				SDKWebViewDialogFragment.this.dismiss();
			}
		}
	}

	public SDKWebViewJavascriptInterface getJavaScriptInterface() {
		return this.javaScriptInterface;
	}

	/**
	 * Must be set before onCreateView, which registers whatever interface is held at that point.
	 */
	public void setJavaScriptInterface(SDKWebViewJavascriptInterface anInterface) {
		this.javaScriptInterface = anInterface;
	}
}
