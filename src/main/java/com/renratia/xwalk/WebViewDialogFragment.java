/*
 * Full-screen dialog fragment hosting an XWalkView that loads one URL and reports to Unity.
 * onCreate looks for the URL in this order: the field, the arguments bundle, the saved state, and
 * finally the activity's shared preferences, where onPause stores it; the tags come from the
 * constructor or the saved state. onCreateView builds the view, installs the JavaScript interface
 * and starts the load. The UI client dismisses the dialog when a load fails, and the resource
 * client can hand non-http links to Unity. onDestroy sends the disappear callback and tears the
 * view down.
 */
package com.renratia.xwalk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.widget.FrameLayout;

import com.renratia.Logging;
import com.renratia.utils.ResourceUtil;
import com.renratia.utils.UnityMessenger;

import java.util.ArrayList;
import java.util.List;

import org.chromium.base.CommandLine;
import org.xwalk.core.XWalkPreferences;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkUIClient;
import org.xwalk.core.XWalkView;

public class WebViewDialogFragment extends DialogFragment
{
    public static final String TAG = "WebViewDialogFragment";

    public static final String savedUrlKey = "savedUrl";
    public static final String savedTagsKey = "savedTags";

    private String url;
    private UnityWebViewTags tags;

    private XWalkView webView;

    /**
     * Set by the resource client on any resource load error, then read and cleared by the UI
     * client when the page stops loading, so one failed resource closes the dialog.
     */
    public boolean webLoadError;
    private List<WebViewDialogListener> webViewDialogListeners;

    /**
     * Passed to CommandLine.init only if the command line is not initialized yet; the switches
     * turn off pull-to-refresh, the overscroll edge effect and pinch.
     */
    static final String INIT_SWITCHES[] = {
        "Xwalk",
        "--disable-pull-to-refresh-effect",
        "--disable-overscroll-edge-effect",
        "--disable-pinch",
    };


    /**
     * Static, so it is shared by every instance. onCreateView sets it true and nothing here sets
     * it back, so once a view has been built, every pause dismisses the fragment found under TAG.
     */
    public static boolean ShouldCloseWebViewOnPause = false;
    private WebViewJavascriptInterface javaScriptInterface;

    /**
     * Tags given here take precedence, because onCreate only reads them from saved state when this
     * field is null.
     */
    public WebViewDialogFragment(UnityWebViewTags tags){
        this.tags = tags;
    }

    /**
     * For the system, which recreates fragments through a no-argument constructor; onCreate takes
     * the tags back from the saved state.
     */
    public WebViewDialogFragment(){
    }

    public interface WebViewDialogListener
    {
        public abstract void onWebViewAppear();
        public abstract void onWebViewDisappear();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (tags == null && savedInstanceState != null) {
            tags = (UnityWebViewTags) savedInstanceState.getSerializable(savedTagsKey);
        }

        // Don't retrieve url from Bundle or sharedPreferences if it's already an instance variable set from wherever.
        if (url == null)
        {
            // Getting from Bundle.
            String unsafeUrlFromBundle = getArguments().getString(WebViewDialogFragment.savedUrlKey);
            // An empty string in the arguments is ignored. Because this branch was taken, the
            // saved state and shared preferences are not consulted either, so url stays null.
            // getArguments must be non-null here, which DisplayRunnable ensures by setting it
            // before show.
            if (unsafeUrlFromBundle != null) {
                if (!unsafeUrlFromBundle.isEmpty()) {
                    url = unsafeUrlFromBundle;
                }
            } else if (savedInstanceState != null) {
                Logging.log(TAG, "Retrieving url from savedInstanceState...");
                String unsafeUrlFromSavedInstanceState = savedInstanceState.getString(WebViewDialogFragment.savedUrlKey, "");
                if (!unsafeUrlFromSavedInstanceState.isEmpty()) {
                    url = unsafeUrlFromSavedInstanceState;
                }
            } else {
                // This is where the url is stored when the fragment is paused.
                SharedPreferences sharedPrefs = this.getActivity().getSharedPreferences(this.getActivity().getPackageName(), Context.MODE_PRIVATE);
                // The stored URL is removed once read, so it restores a single creation only.
                String unsafeUrlFromSharedPrefs = sharedPrefs.getString(WebViewDialogFragment.savedUrlKey, "");
                if (!unsafeUrlFromSharedPrefs.isEmpty()) {
                    Logging.log(TAG, "Retrieving url from sharedPreferences...");
                    url = unsafeUrlFromSharedPrefs;
                    SharedPreferences.Editor edit = sharedPrefs.edit();
                    edit.remove(WebViewDialogFragment.savedUrlKey);
                    edit.commit();
                }
            }
        }
        else
        {
            // A URL already held in the field is written straight to shared preferences.
            SaveUrlIntoSharedPrefs();
        }


        // A default interface is created only when DisplayRunnable has not already supplied one
        // through setJavaScriptInterface before show.
        if(javaScriptInterface==null) {
            javaScriptInterface = new WebViewJavascriptInterface();
        }

        // The theme is looked up by name at runtime through ResourceUtil, not through a
        // compile-time id.
        this.setStyle(DialogFragment.STYLE_NORMAL, ResourceUtil.getResourceIdentifier(this.getActivity(), "TocaGrowToolWebViewFullScreenTheme", ResourceUtil.DefType.style));
    }

    @Override
    public void onDestroy()
    {
        Logging.log(TAG, "WebViewDialogFragment.onDestroy()");

        super.onDestroy();
        if(javaScriptInterface!=null){
            javaScriptInterface = null;
        }

        // tags is dereferenced without a check, so it must have come from the constructor or the
        // saved state.
        UnityMessenger.sendMessage("TocaGrowTool", tags.getCallbackDidDisappear(), "");

        // webView is still null if onCreateView never ran.
        if( webView != null )
        {
            webView.onDestroy();
        }
        Logging.log(TAG, "TocaImmersive: WebViewDialogFragment.onDestroy() -> Enabling immersive again");
        immerse();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        Dialog dialog = this.getDialog();
        if (dialog != null)
        {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;

            // The window only exists once the dialog is started, so the size is set here;
            // MATCH_PARENT in both directions makes the dialog fill the screen. getDialog is null
            // when the fragment is used without a dialog.
            dialog.getWindow().setLayout(width, height);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if( webView != null )
        {
            webView.resumeTimers();
            webView.onShow();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Saving on each pause lets a later onCreate recover the URL from shared preferences when
        // neither the arguments nor the saved state hold one.
        if(this.url != null) SaveUrlIntoSharedPrefs();

        if( webView != null )
        {
            webView.pauseTimers();
            webView.onHide();

            if( ShouldCloseWebViewOnPause )
            {
                // Whatever fragment is registered under TAG is dismissed, which is not necessarily
                // this one.
                Fragment frag = this.getFragmentManager().findFragmentByTag(WebViewDialogFragment.TAG);
                if( frag != null )
                {
                    WebViewDialogFragment webViewFrag = (WebViewDialogFragment)frag;
                    webViewFrag.dismiss();
                }
            }

        }
    }

    /**
     * Intentionally empty; immersive mode is not applied here.
     */
    private void immerse()
    {
    }

    @SuppressLint("RtlHardcoded")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // CommandLine holds process-wide state, so it is initialized once and later fragments
        // reuse the first switches.
        if(!CommandLine.isInitialized()) {
            CommandLine.init(INIT_SWITCHES);
        }

        // Create the fragment layout
        FrameLayout rootLayout = new FrameLayout(getActivity());

        webView = new XWalkView(getActivity(), getActivity());
        rootLayout.addView(webView);

        webView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        webView.setX(0);
        webView.setY(0);
        // The cache is cleared before every load, including the disk files, because true is
        // passed.
        webView.clearCache(true);
        webView.setUIClient(new SBXWalkUIClient(webView));
        webView.setResourceClient(new SBXWalkResourceClient(webView));

        ShouldCloseWebViewOnPause = true;

        if( Logging.isDebuggingEnabled() )
        {
            XWalkPreferences.setValue(XWalkPreferences.REMOTE_DEBUGGING, true);
        }

        if( javaScriptInterface != null )
        {
            // The interface is registered before load, so the page's scripts can reach it under
            // getInterfaceName from the start.
            webView.addJavascriptInterface(javaScriptInterface, javaScriptInterface.getInterfaceName() );
        }
        else
        {
            Logging.logError(TAG, "javaScriptInterface is null");
        }

        // url may be null when none of the sources in onCreate held one; it is passed on as it is.
        webView.load(url, null);

        return rootLayout;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Only a non-null url is saved, so onCreate's lookup falls through to shared prefs
        // otherwise.
        if( url != null )
        {
            outState.putString(savedUrlKey, url);
        }
        // The tags are saved too, so a fragment rebuilt through the no-argument constructor gets
        // its callback names and link setting back.
        outState.putSerializable(savedTagsKey, tags);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if( webView != null)
        {
            // Forwarded so the XWalkView receives the results of activities it started.
            webView.onActivityResult(requestCode, resultCode, data);
        }
        else{
            Logging.logError(TAG, "webView is null");
        }
    }

    /**
     * The list is created on first use. The same listener may be added more than once, and remove
     * drops a single occurrence.
     */
    public void addListener( WebViewDialogListener listener )
    {
        if( webViewDialogListeners == null )
        {
            webViewDialogListeners = new ArrayList<WebViewDialogListener>();
        }

        webViewDialogListeners.add( listener );
    }

    public void removeListener( WebViewDialogListener listener )
    {
        if( webViewDialogListeners != null )
        {
            webViewDialogListeners.remove( listener );
        }
    }

    /**
     * Writes to the preferences file named after the package, the same file onCreate reads.
     * Nothing is written when url is null or the fragment is detached and getActivity returns
     * null.
     */
    public void SaveUrlIntoSharedPrefs() {
        if( this.url != null )
        {
            Activity act = this.getActivity();
            if (act != null) {
                SharedPreferences sharedPrefs = act.getSharedPreferences(act.getPackageName(), Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = sharedPrefs.edit();
                edit.putString(WebViewDialogFragment.savedUrlKey, this.url);
                edit.commit();
            }
        }
    }

    public WebViewJavascriptInterface getJavaScriptInterface() {
        return javaScriptInterface;
    }

    public void setJavaScriptInterface(WebViewJavascriptInterface javaScriptInterface) {
        this.javaScriptInterface = javaScriptInterface;
    }

    private class SBXWalkUIClient extends XWalkUIClient
    {
        public SBXWalkUIClient(XWalkView view)
        {
            super(view);
        }

        @Override
        public void onPageLoadStopped(XWalkView view, String url, LoadStatus status)
        {
            super.onPageLoadStopped(view, url, status);

            // Either a FAILED status or an earlier resource error closes the dialog. The flag is
            // cleared first, so the next page starts with it unset.
            if( status == LoadStatus.FAILED || webLoadError )
            {
                webLoadError = false;
                Logging.logError(TAG, "Could not load web page.");
                Fragment frag = WebViewDialogFragment.this.getFragmentManager().findFragmentByTag(WebViewDialogFragment.TAG);
                if( frag != null )
                {
                    WebViewDialogFragment webViewFrag = (WebViewDialogFragment)frag;
                    webViewFrag.dismiss();

                    // executePendingTransactions makes the dismiss take effect now instead of on a
                    // later turn of the message loop.
                    WebViewDialogFragment.this.getFragmentManager().executePendingTransactions();
                }
                else
                {
                    Logging.logError(TAG, "WebViewDialogFragment is null.");
                }
            }
            else if ( status == LoadStatus.CANCELLED)
            {
                Logging.log(TAG, "The page load was cancelled.");
            }
            else if( status == LoadStatus.FINISHED )
            {
                Logging.log(TAG, "The page load was finished.");
            }
        }
    }

    private class SBXWalkResourceClient extends XWalkResourceClient
    {
        public SBXWalkResourceClient(XWalkView view)
        {
            super(view);
        }

        @Override
        public WebResourceResponse shouldInterceptLoadRequest(XWalkView view, String url)
        {
            Logging.log(TAG, "shouldInterceptLoadRequest(view, " + url + ")" );
            // Only logs the request; the default implementation decides whether to intercept it.
            return super.shouldInterceptLoadRequest(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(XWalkView view, String url)
        {
            Logging.log(TAG, "shouldOverrideUrlLoading for " + url + ". tags.shouldForwardNonHttpLinks() -> " + tags.shouldForwardNonHttpLinks());
            // With forwarding on, any URL not starting with "http" (https included), or a null
            // URL, goes to Unity and closes the dialog, and the view does not load it. Other URLs
            // are left to the view.
            if(tags.shouldForwardNonHttpLinks()){
                if (url == null || !url.toLowerCase().startsWith("http")) {
                    UnityMessenger.sendMessage("TocaGrowTool", "OnWebViewCustomLink", url);
                    WebViewDialogFragment.this.dismiss();
                    return true;
                }
            }
            return false;
        }

        @Override
        public void onReceivedLoadError(XWalkView view, int errorCode, String description, String failingUrl)
        {
            Logging.logError(TAG, "Could not load web page resources.");
            Logging.logError(TAG, "{ ErrorCode: " + errorCode + ", Description: " + description + ", FailingUrl: " + failingUrl + " }");

            super.onReceivedLoadError(view, errorCode, description, failingUrl);

            // The flag is only set here; onPageLoadStopped acts on it.
            webLoadError = true;
        }

    }

}
