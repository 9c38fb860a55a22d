/*
 * Entry point that Unity calls to open a web page in a WebViewDialogFragment. The constructors
 * turn string flags into a UnityWebViewTags and a home-button switch. display may add
 * showHomeButton=true to the URL, sends the appear callback, creates a new fragment and posts
 * DisplayRunnable to the UI thread; the runnable gives the fragment its URL and JavaScript
 * interface and shows it. close sends the disappear callback and dismisses the fragment, so
 * display must have run first.
 */
package com.renratia.xwalk;

import android.app.FragmentManager;
import android.net.Uri;
import android.os.Bundle;

import com.renratia.Logging;
import com.renratia.utils.UnityMessenger;
import com.unity3d.player.UnityPlayer;

import java.lang.ref.WeakReference;

public class WebView {

    protected static final String DIALOG_FRAGMENT_TAG = "WebViewDialogFragment";
    private static final String LOG_TAG = WebView.class.getSimpleName();

    protected WebViewDialogFragment webViewDialogFragment;

    /**
     * One runnable is reused for every display call. It holds this WebView weakly, so a run that
     * happens after the WebView is collected does nothing.
     */
    private final DisplayRunnable displayRunnable = new DisplayRunnable(this);

    private UnityWebViewTags tags;
    private boolean shouldAppendHomeButtonParam;

    /**
     * Defaults forwardInternalHrefs to "false". Prefer the constructor that takes it from the caller.
     */
    @Deprecated
    public WebView(String fragmentTag, String cbDidAppear, String cbDidDisappear, String appendHomeButtonParameter) {
        this(fragmentTag, cbDidAppear, cbDidDisappear, appendHomeButtonParameter, "false");
    }

    public WebView(String fragmentTag, String cbDidAppear, String cbDidDisappear, String appendHomeButtonParameter, String forwardInternalHrefs)
    {
        // Only the exact lowercase string "true" turns forwarding on. Unlike the home-button flag
        // it is neither trimmed nor lowercased, so " TRUE" gives false.
        tags = new UnityWebViewTags(fragmentTag, cbDidAppear, cbDidDisappear, (forwardInternalHrefs != null && forwardInternalHrefs.equals("true")));
        // Example: " True " trims and lowercases to "true", so the flag is set; null or any other
        // value leaves it false.
        shouldAppendHomeButtonParam = (appendHomeButtonParameter != null && appendHomeButtonParameter.trim().toLowerCase().equals("true"));
    }

    public WebViewDialogFragment getDialogFragment() {
        return webViewDialogFragment;
    }

    public void display(String urlString)
    {
        // Skipped while the field's fragment waits for DisplayRunnable, which gives it its
        // arguments, or a fragment with this tag is found. If a fragment with this tag exists but
        // the field is null, or the field's shown fragment is gone, a new fragment is created.
        if ( webViewDialogFragment != null && (webViewDialogFragment.getArguments() == null || UnityPlayer.currentActivity.getFragmentManager().findFragmentByTag(DIALOG_FRAGMENT_TAG) != null))
        {
            Logging.log(LOG_TAG, String.format("WebView seems to be showing already. WebViewDialogFragment null status: %s, fragmentmanager.findfragmentbytag status: %s", webViewDialogFragment == null, UnityPlayer.currentActivity.getFragmentManager().findFragmentByTag(DIALOG_FRAGMENT_TAG) == null));
        }
        else
        {
            if ( shouldAppendHomeButtonParam ) {
                urlString = appendHomeButtonParam(urlString);
            }

            // The appear callback goes out from the calling thread before the fragment is shown.
            UnityMessenger.sendMessage("TocaGrowTool", tags.getCallbackDidAppear(), "appear");

            // The new fragment has no arguments until DisplayRunnable runs, which is the state
            // display's first check treats as already showing.
            webViewDialogFragment  = new WebViewDialogFragment(tags);

            // The URL is stored on the shared runnable before posting. A second display before the
            // run is skipped by the check above, so this URL is not overwritten.
            displayRunnable.setUrl(urlString);
            UnityPlayer.currentActivity.runOnUiThread(displayRunnable);
        }
    }

    private String appendHomeButtonParam(String uriString) {
        Uri uri = null;

        try{
            uri = Uri.parse(uriString);
        }
        catch (Exception e){}

        if( uri != null )
        {
            try{
                String query = uri.getQueryParameter("showHomeButton");
                if( query == null )
                {
                    uri = uri.buildUpon().appendQueryParameter("showHomeButton", "true").build();
                }
                uriString = uri.toString();
            }
            catch (Exception e){}
        }

        return uriString;
    }

    public void close()
    {
        Logging.log(LOG_TAG, "WebView.close(). ");
        UnityMessenger.sendMessage("TocaGrowTool", tags.getCallbackDidDisappear(), "disappear");
        // The field is dereferenced without a check, so a fragment must already exist from
        // display.
        webViewDialogFragment.dismiss();
    }

    public WebViewJavascriptInterface getWebViewJavascriptInterface(){
        // Returns a new interface object bound to this WebView on each call.
        return new WebViewJavascriptInterface(this);
    }

    public UnityWebViewTags getTags(){
        return tags;
    }

    /**
     * Handles displaying the dialog fragment.
     */
    static class DisplayRunnable implements Runnable
    {
        private String url;
        private WeakReference<WebView> parent;

        public DisplayRunnable(WebView webView){
            parent = new WeakReference<WebView>(webView);
        }

        protected void setUrl(String url){
            this.url = url;
        }

        @Override
        public void run() {

            if (parent.get() == null) {
                Logging.log(DisplayRunnable.class.getSimpleName(), "WebView has been GCd, do nuthin.");
                return;
            }

            WebViewDialogFragment webViewDialogFragment = parent.get().webViewDialogFragment;

            if (webViewDialogFragment != null)
            {
                Bundle bundle = new Bundle();
                bundle.putString( WebViewDialogFragment.savedUrlKey, url );
                // The arguments are set before show, so onCreate finds the URL under savedUrlKey.
                // Setting them also ends the waiting state that display checks.
                webViewDialogFragment.setArguments( bundle );

                if(parent.get().getWebViewJavascriptInterface() != null)
                {
                    webViewDialogFragment.setJavaScriptInterface(parent.get().getWebViewJavascriptInterface());
                }

                FragmentManager fm = UnityPlayer.currentActivity.getFragmentManager();

                // Shown under WebViewDialogFragment.TAG, the same string as DIALOG_FRAGMENT_TAG,
                // which display looks up.
                webViewDialogFragment.show(fm, WebViewDialogFragment.TAG);
            }
            else
            {
                Logging.logError("WebView", "webViewDialogFragment is null");
            }

        }

    }


}
