/*
 * Opens a URL in a full-screen web view dialog from calls made on the Unity side, and closes it
 * again. display() prepares the URL, tells Unity the view is appearing, creates a new dialog
 * fragment and posts a shared DisplayRunnable to the UI thread. That runnable gives the fragment
 * its URL as arguments and shows it. The fragment field is shared between the two, and a fragment
 * with no arguments yet marks a display that is still pending.
 */
package com.renratia.sdkwebview;

import android.app.FragmentManager;
import android.net.Uri;
import android.os.Bundle;

import com.renratia.Logging;
import com.renratia.utils.UnityMessenger;
import com.renratia.xwalk.UnityWebViewTags;
import com.unity3d.player.UnityPlayer;

import java.lang.ref.WeakReference;

public class SDKWebView {

	/**
	 * Built once per SDKWebView and reused by every display() call, so setUrl overwrites the URL
	 * of any earlier post.
	 */
	private final DisplayRunnable displayRunnable = new DisplayRunnable(this);

	protected static final String DIALOG_FRAGMENT_TAG = "SDKWebViewDialogFragment";

	/**
	 * Replaced by each display() call and read by DisplayRunnable through its parent reference.
	 */
	protected SDKWebViewDialogFragment webViewDialogFragment;

	private UnityWebViewTags tags;

	private boolean shouldAppendHomeButtonParam;

	/**
	 * @Deprecated Please use {@link #SDKWebView(String, String, String, String, String)}.
	 */
	@Deprecated
	public SDKWebView(
            String fragmentTag,
            String cbDidAppear,
            String cbDidDisappear,
            String appendHomeButtonParameter)
	{
		// Passing "false" turns off forwarding of non-http links for callers of the old signature.
		this(
                fragmentTag,
                cbDidAppear,
                cbDidDisappear,
                appendHomeButtonParameter,
                "false"
        );
	}

	public SDKWebView(
			String fragmentTag,
			String cbDidAppear,
			String cbDidDisappear,
			String appendHomeButtonParameter,
			String forwardInternalHrefs)
	{
		this.tags = new UnityWebViewTags(
                fragmentTag,
                cbDidAppear,
                cbDidDisappear,
                forwardInternalHrefs != null && forwardInternalHrefs.equals("true")
        );
		// Trimmed and lower-cased, so " TRUE " turns it on, while forwardInternalHrefs above needs
		// exactly "true"; null turns either one off.
		this.shouldAppendHomeButtonParam = appendHomeButtonParameter != null && appendHomeButtonParameter.trim().toLowerCase().equals("true");
	}

	public SDKWebViewDialogFragment getDialogFragment()
	{
		return this.webViewDialogFragment;
	}

	public void display(String urlString)
	{
		// The fragment waiting for DisplayRunnable, which gives it its arguments, is shown once.
		if (webViewDialogFragment != null && webViewDialogFragment.getArguments() == null)
		{
			Logging.log(tags.getFragmentTag(), "display() is already waiting to show a web view.");
			return;
		}

		if (this.shouldAppendHomeButtonParam)
		{
			urlString = appendHomeButtonParam(urlString);
		}

		// Sent when the show is posted, before the dialog is actually on screen.
		UnityMessenger.sendMessage("TocaGrowTool", tags.getCallbackDidAppear(), "appear");

		webViewDialogFragment = new SDKWebViewDialogFragment(this.tags);

		displayRunnable.setUrl(urlString);

		// Fragment transactions must run on the main thread, and display() may be called from
		// Unity's thread.
		UnityPlayer.currentActivity.runOnUiThread(displayRunnable);
	}

	private String appendHomeButtonParam(String urlString)
	{
		Uri uri = null;
		try
		{
			// If parsing throws, uri stays null and the original string is returned unchanged.
			uri = Uri.parse(urlString);
		} catch(Exception ignored) { }
		if(uri != null)
		try {
			// Throws for a non-hierarchical (opaque) URI such as "mailto:a@b". The catch below
			// then keeps the input unchanged.
			String shouldShowParam = uri.getQueryParameter("showHomeButton");
			if(shouldShowParam == null)
			{
				uri = uri.buildUpon().appendQueryParameter("showHomeButton", "true").build();
			}
			urlString = uri.toString();
		} catch (Exception ignored) { }

		return urlString;
	}

	public void close()
	{
		Logging.log(tags.getFragmentTag(), "close()");
		// The fragment's onDestroy sends this same callback again, with an empty message.
		UnityMessenger.sendMessage("TocaGrowTool", tags.getCallbackDidDisappear(), "disappear");
		webViewDialogFragment.dismiss();
	}

	/**
	 * Returns a fresh interface bound to this SDKWebView on each call.
	 */
	public SDKWebViewJavascriptInterface getWebViewJavascriptInterface()
	{ return new SDKWebViewJavascriptInterface(this); }

	public UnityWebViewTags getTags() {
		return tags;
	}

	/**
	 * Static class holding only a weak reference to the parent, to prevent leaks.
	 */
	static class DisplayRunnable implements Runnable
	{
		private WeakReference<SDKWebView> parent;

		private String url;

		public DisplayRunnable(SDKWebView parent) {
			this.parent = new WeakReference<>(parent);
		}

		protected void setUrl(final String url) {
			this.url = url;
		}

		@Override
		public void run()
		{
			// If the SDKWebView was collected before the UI thread ran this, nothing is shown,
			// although the appear message was already sent.
			if (parent.get() == null) {
				Logging.log(DisplayRunnable.class.getSimpleName(), "WebView has been GCd, do nuthin.");
				return;
			}

			// check whether or not the dialogfragment is null.

			SDKWebViewDialogFragment webViewDialogFragment = parent.get().webViewDialogFragment;

			if(webViewDialogFragment != null)
			{
				// Setting arguments here is what lets a later display() call through its pending
				// check.
				Bundle args = new Bundle();
				args.putString(SDKWebViewDialogFragment.savedUrlKey, this.url);
				webViewDialogFragment.setArguments(args);

				if (parent.get().getWebViewJavascriptInterface() != null) {
					webViewDialogFragment.setJavaScriptInterface(parent.get().getWebViewJavascriptInterface());
				}

				FragmentManager fm = UnityPlayer.currentActivity.getFragmentManager();
				// onPause uses this tag to find the dialog when it must close it.
				webViewDialogFragment.show(fm, DIALOG_FRAGMENT_TAG);
			}
			else
			{
				Logging.logError("WebView", "webViewDialogFragment is null");
			}
		}
	}
}
