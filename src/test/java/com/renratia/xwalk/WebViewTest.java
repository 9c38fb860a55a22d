/*
 * Robolectric tests that drive the in-game web views from the outside. Each test starts a fresh
 * game activity and asks WebView, SDKWebView or NativeBridge to display a URL. It then runs the
 * main looper and inspects three things: the dialog fragment, the android.webkit.WebView inside
 * it, and the messages Host recorded for Unity. The JavaScript bridge registered as TocaGrowTool
 * is taken from the shadow web view and called directly, so the test plays the part of the page's
 * script. Every step that changes a dialog is followed by idle() before its effects are asserted.
 */
package com.renratia.xwalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;

import com.renratia.Host;
import com.renratia.NativeBridge;
import com.renratia.activity.RenraTiaNativeActivity;
import com.renratia.plugin.Tracker;
import com.renratia.sdkwebview.SDKWebView;
import com.renratia.sdkwebview.SDKWebViewDialogFragment;
import com.renratia.sdkwebview.SDKWebViewJavascriptInterface;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class WebViewTest {
    /**
     * Kept so tests can pause, resume or recreate the activity; game must be reassigned after a
     * recreate because the old instance is gone.
     */
    private ActivityController<RenraTiaNativeActivity> gameController;
    private RenraTiaNativeActivity game;

    @Before
    public void startGame() {
        // setup() takes the activity through create, start and resume, so dialogs can be shown on
        // it straight away.
        gameController = Robolectric.buildActivity(RenraTiaNativeActivity.class).setup();
        game = gameController.get();
    }

    private static void idle() {
        // Runs the tasks queued so far on the main looper, so that posted UI work such as showing
        // or dismissing a dialog has happened before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static android.webkit.WebView page(DialogFragment fragment) {
        // Expects the fragment's root view to be a ViewGroup whose first child is the page; this
        // is how tests reach the platform android.webkit.WebView rather than the package's WebView
        // class of the same simple name.
        return (android.webkit.WebView) ((ViewGroup) fragment.getView()).getChildAt(0);
    }

    private static boolean showing(DialogFragment fragment) {
        // A fragment that has no dialog counts as not showing instead of throwing.
        return fragment.getDialog() != null && fragment.getDialog().isShowing();
    }

    /**
     * Shows a promo view without a home button and returns the object the page sees as
     * TocaGrowTool, so tests can call it as the page's script would.
     */
    private WebViewJavascriptInterface showBridge() {
        // The fourth argument is "false", so no showHomeButton parameter is added to the URL.
        WebView webView = new WebView("Promo", "InvokeOnWebViewWillAppear", "InvokeOnWebViewDidDisappear", "false", "false");
        webView.display("https://example.com/promo");
        idle();
        // The cast expects this package's WebViewJavascriptInterface; the SDKWebView tests get
        // SDKWebViewJavascriptInterface instead.
        return (WebViewJavascriptInterface) shadowOf(page(webView.getDialogFragment())).getJavascriptInterface("TocaGrowTool");
    }

    @Test
    public void crosswalkWebViewShowsThePageFullScreenUntilClosed() {
        // With the fourth argument "true", display must append showHomeButton=true; the URL
        // already has a query, so the parameter is joined with &.
        WebView webView = new WebView("Promo", "InvokeOnWebViewWillAppear", "InvokeOnWebViewDidDisappear", "true", "false");
        webView.display("https://example.com/promo?lang=en");
        idle();

        WebViewDialogFragment fragment = webView.getDialogFragment();
        assertTrue(showing(fragment));
        // The dialog window must carry the fullscreen flag and span the whole width.
        assertTrue((fragment.getDialog().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, fragment.getDialog().getWindow().getAttributes().width);
        assertEquals("https://example.com/promo?lang=en&showHomeButton=true", shadowOf(page(fragment)).getLastLoadedUrl());
        // Display alone sends only the will-appear callback, with the argument appear.
        assertEquals(Arrays.asList("TocaGrowTool.InvokeOnWebViewWillAppear(appear)"), Host.unityMessages());

        webView.close();
        idle();

        assertFalse(fragment.isAdded());
        // Closing adds two messages in this order: the did-disappear callback with disappear, then
        // the same callback with no argument.
        assertEquals(Arrays.asList("TocaGrowTool.InvokeOnWebViewWillAppear(appear)",
                "TocaGrowTool.InvokeOnWebViewDidDisappear(disappear)", "TocaGrowTool.InvokeOnWebViewDidDisappear()"), Host.unityMessages());
    }

    @Test
    public void aSecondDisplayBeforeTheFirstIsShownShowsOneWebView() throws Exception {
        WebView webView = new WebView("Promo", "Appear", "Disappear", "false", "false");
        SDKWebView sdkWebView = new SDKWebView("News", "NewsAppear", "NewsDisappear", "false", "false");
        // All four displays run on a thread other than the main one, and each second call comes
        // before the first dialog is shown. The second call must be dropped, so the first URL
        // stays loaded and each view sends one appear message.
        Thread unity = new Thread(() -> {
            webView.display("https://example.com/first");
            webView.display("https://example.com/second");
            sdkWebView.display("https://example.com/news");
            sdkWebView.display("https://example.com/news");
        });
        unity.start();
        // join comes before idle so that all four calls have queued their work before the looper
        // runs it.
        unity.join();
        idle();

        assertTrue(showing(webView.getDialogFragment()));
        assertEquals("https://example.com/first", shadowOf(page(webView.getDialogFragment())).getLastLoadedUrl());
        assertTrue(showing(sdkWebView.getDialogFragment()));
        assertEquals(Arrays.asList("TocaGrowTool.Appear(appear)", "TocaGrowTool.NewsAppear(appear)"), Host.unityMessages());
    }

    @Test
    public void webViewsWithAHomeButtonShowAgainWhenTheGameIsRecreated() {
        // Reports a home button on the promo page's bridge; a view with a home button is expected
        // to come back after recreation.
        showBridge().homeButtonIsAvailable("true");
        SDKWebView sdkWebView = new SDKWebView("News", "NewsAppear", "NewsDisappear", "false", "false");
        sdkWebView.display("https://example.com/news");
        idle();
        ((SDKWebViewJavascriptInterface) shadowOf(page(sdkWebView.getDialogFragment())).getJavascriptInterface("TocaGrowTool")).homeButtonIsAvailable("true");

        // recreate() destroys the activity and builds a new one; the dialogs are then looked up by
        // tag on the new activity's fragment manager.
        game = gameController.recreate().get();
        idle();

        DialogFragment promo = (DialogFragment) game.getFragmentManager().findFragmentByTag(WebViewDialogFragment.TAG);
        DialogFragment news = (DialogFragment) game.getFragmentManager().findFragmentByTag("SDKWebViewDialogFragment");
        assertTrue(showing(promo));
        // The restored pages load the URLs they were first given, without showHomeButton, since
        // both views were built with "false".
        assertEquals("https://example.com/promo", shadowOf(page(promo)).getLastLoadedUrl());
        assertTrue(showing(news));
        assertEquals("https://example.com/news", shadowOf(page(news)).getLastLoadedUrl());
        promo.dismiss();
        news.dismiss();
        idle();
        // containsAll is used instead of equals because messages from earlier steps are also
        // recorded and their order is not checked here.
        assertTrue(Host.unityMessages().containsAll(Arrays.asList("TocaGrowTool.InvokeOnWebViewDidDisappear()", "TocaGrowTool.NewsDisappear()")));
    }

    @Test
    public void homeButtonParameterIsAddedOnlyWhenAskedAndMissing() {
        // Whatever " TRUE " is taken to mean, a URL that already names showHomeButton must load
        // unchanged.
        WebView keeps = new WebView("Promo", "Appear", "Disappear", " TRUE ", "false");
        keeps.display("https://example.com/?showHomeButton=false");
        WebView without = new WebView("Promo", "Appear", "Disappear", "false", "false");
        // With no button asked for, a URL without the parameter also gets none.
        without.display("https://example.com/");
        idle();

        assertEquals("https://example.com/?showHomeButton=false", shadowOf(page(keeps.getDialogFragment())).getLastLoadedUrl());
        assertEquals("https://example.com/", shadowOf(page(without.getDialogFragment())).getLastLoadedUrl());
    }

    @Test
    public void loadErrorsAndForwardedLinksCloseTheWebView() {
        WebView failing = new WebView("Promo", "Appear", "Disappear", "false", "true");
        failing.display("https://example.com/missing");
        idle();
        android.webkit.WebView failingPage = page(failing.getDialogFragment());
        WebViewClient client = shadowOf(failingPage).getWebViewClient();
        // An error callback followed by page-finished for the same failing URL must leave the
        // fragment removed.
        client.onReceivedError(failingPage, WebViewClient.ERROR_HOST_LOOKUP, "host not found", "https://example.com/missing");
        client.onPageFinished(failingPage, "https://example.com/missing");
        idle();
        assertFalse(failing.getDialogFragment().isAdded());

        WebView forwarding = new WebView("Promo", "Appear", "Disappear", "false", "true");
        forwarding.display("https://example.com/");
        idle();
        android.webkit.WebView page = page(forwarding.getDialogFragment());
        // A further https link inside the page keeps the dialog open.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://example.com/next");
        idle();
        assertTrue(showing(forwarding.getDialogFragment()));
        // A link with another scheme goes to Unity as OnWebViewCustomLink with the full URL, and
        // the view closes.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "renratia://shop");
        idle();
        assertTrue(Host.unityMessages().contains("TocaGrowTool.OnWebViewCustomLink(renratia://shop)"));
        assertFalse(forwarding.getDialogFragment().isAdded());
    }

    @Test
    public void bridgeActionsCloseLinkAndTrack() throws Exception {
        WebViewJavascriptInterface bridge = showBridge();
        // Registers an activity of another package that answers MAIN with the LAUNCHER category,
        // so that a package name given as web_url can be launched.
        ShadowPackageManager packages = shadowOf(game.getPackageManager());
        ComponentName otherGame = new ComponentName("com.example.game", "com.example.game.Main");
        packages.addActivityIfNotPresent(otherGame);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(otherGame, launcher);

        assertEquals("true", bridge.isNativeAvailable());
        // A URL in web_url opens as an ACTION_VIEW intent, while a bare package name instead
        // starts that package's launcher activity.
        bridge.handleAction("{\"action\":\"linkAction\",\"web_url\":\"https://example.com/more\"}");
        Intent link = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://example.com/more", link.getDataString());
        bridge.handleAction("{\"action\":\"linkAction\",\"web_url\":\"com.example.game\"}");
        assertEquals(otherGame, shadowOf(game).getNextStartedActivity().getComponent());
        // A package without a launcher activity starts nothing; the only trace is a line logged
        // under the WebView JavaScript Interface tag.
        bridge.handleAction("{\"action\":\"linkAction\",\"web_url\":\"com.example.missing\"}");
        assertNull(shadowOf(game).getNextStartedActivity());
        assertTrue(Host.logged("WebView JavaScript Interface").contains("The package com.example.missing cannot be launched."));
        // An action without web_url starts nothing either.
        bridge.handleAction("{\"action\":\"linkAction\"}");
        assertNull(shadowOf(game).getNextStartedActivity());

        // Event names, and any event properties, go to Tracker. They show up in the MixpanelAPI
        // log only after sendCachedData at the end flushes them.
        bridge.handleAction("{\"action\":\"eventAction\",\"analytics\":{\"event_name\":\"Banner Seen\"}}");
        bridge.handleAction("{\"action\":\"videoAction\",\"analytics\":{\"event_name\":\"Trailer Played\",\"event_properties\":{\"trailer\":\"spring\"}}}");
        bridge.handleAction("{\"action\":\"danceAction\"}");
        assertTrue(Host.logged("WebView JavaScript Interface").contains("Invalid action: danceAction"));
        // closeAction tracks its own event as well, and it removes the dialog once the looper
        // runs.
        bridge.handleAction("{\"action\":\"closeAction\",\"analytics\":{\"event_name\":\"Promo Closed\"}}");
        idle();
        Tracker.sendCachedData();

        String sent = Host.logged("MixpanelAPI").toString();
        assertTrue(sent.contains("\"event\":\"Banner Seen\""));
        assertTrue(sent.contains("\"event\":\"Trailer Played\",\"properties\":{\"trailer\":\"spring\"}"));
        assertTrue(sent.contains("\"event\":\"Promo Closed\""));
        assertNull(game.getFragmentManager().findFragmentByTag(WebViewDialogFragment.TAG));
    }

    @Test
    public void webViewClosesOnPauseUnlessThePageHasAHomeButton() {
        showBridge();
        // pause().resume() is enough: without a home button, the dialog is gone after the pause.
        gameController.pause().resume();
        idle();
        assertNull(game.getFragmentManager().findFragmentByTag(WebViewDialogFragment.TAG));

        // A fresh view whose bridge reports a home button keeps its fragment through the same
        // pause.
        showBridge().homeButtonIsAvailable("true");
        gameController.pause().resume();
        idle();
        assertTrue(game.getFragmentManager().findFragmentByTag(WebViewDialogFragment.TAG).isAdded());
    }

    @Test
    public void savedPreferencesAreMergedAndReadBack() throws Exception {
        WebViewJavascriptInterface bridge = showBridge();

        // Each save_to_preferences object is merged into the stored one, and prefsAction merges
        // too. Later values overwrite earlier ones (param1 goes from 1 to 2) and other keys
        // remain, so the result has four keys: param0 7, param1 2, param2 3 and param3 4.
        bridge.handleAction("{\"action\":\"eventAction\",\"save_to_preferences\":{\"param0\":7,\"param1\":1}}");
        bridge.handleAction("{\"action\":\"eventAction\",\"save_to_preferences\":{\"param1\":2,\"param2\":3}}");
        bridge.handleAction("{\"action\":\"prefsAction\",\"save_to_preferences\":{\"param3\":4}}");

        JSONObject preferences = new JSONObject(bridge.getPreferences());
        assertEquals(4, preferences.length());
        assertEquals(4, preferences.getInt("param3"));
        assertEquals(7, preferences.getInt("param0"));
        assertEquals(2, preferences.getInt("param1"));
        assertEquals(3, preferences.getInt("param2"));
        // The merged JSON is stored Base64-encoded under growToolWebClientPreferences in the
        // com.renratia preferences file; decoding it must give the same JSON that getPreferences
        // returns.
        String stored = game.getSharedPreferences("com.renratia", Context.MODE_PRIVATE).getString("growToolWebClientPreferences", null);
        assertEquals(preferences.toString(), new JSONObject(new String(Base64.decode(stored, Base64.DEFAULT))).toString());
    }

    /**
     * Builds a resolver entry whose activity is packageName.Store, so the chosen handler can be
     * recognised by its component.
     */
    private ResolveInfo handler(String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.name = packageName + ".Store";
        info.activityInfo.packageName = packageName;
        info.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = packageName;
        return info;
    }

    @Test
    public void storeActionOpensTheInstallersStoreElseTheLink() {
        WebViewJavascriptInterface bridge = showBridge();
        ShadowPackageManager packages = shadowOf(game.getPackageManager());
        // Records the app as installed by com.android.vending; the store action is expected to
        // prefer that package.
        game.getPackageManager().setInstallerPackageName("com.renratia", "com.android.vending");
        String action = "{\"action\":\"storeAction\",\"store_url\":\"market://details?id=com.example.game\",\"web_url\":\"https://example.com/game\"}";

        // Nothing resolves the market intent yet, so the action falls back to web_url with no
        // component set.
        bridge.handleAction(action);
        Intent web = shadowOf(game).getNextStartedActivity();
        assertEquals("https://example.com/game", web.getDataString());
        assertNull(web.getComponent());

        Intent storeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.game"));
        // Two stores now answer the market intent. The one matching the installer must be chosen
        // even though it was added second.
        packages.addResolveInfoForIntent(storeIntent, handler("com.other.store"));
        packages.addResolveInfoForIntent(storeIntent, handler("com.android.vending"));
        bridge.handleAction(action);
        Intent store = shadowOf(game).getNextStartedActivity();
        assertEquals("market://details?id=com.example.game", store.getDataString());
        assertEquals(new ComponentName("com.android.vending", "com.android.vending.Store"), store.getComponent());
    }

    @Test
    public void actionTypesFollowTheActionName() throws Exception {
        // getActionType is checked on a bridge that is not attached to any page.
        WebViewJavascriptInterface bridge = new WebViewJavascriptInterface();

        // "CloseAction" with a capital C still maps to close, an unknown name maps to other, and
        // JSON with no action maps to invalid.
        assertEquals(WebViewJavascriptInterface.ActionType.actionTypeClose, bridge.getActionType(new JSONObject("{\"action\":\"CloseAction\"}")));
        assertEquals(WebViewJavascriptInterface.ActionType.actionTypeStore, bridge.getActionType(new JSONObject("{\"action\":\"storeAction\"}")));
        assertEquals(WebViewJavascriptInterface.ActionType.actionTypePrefs, bridge.getActionType(new JSONObject("{\"action\":\"prefsAction\"}")));
        assertEquals(WebViewJavascriptInterface.ActionType.actionTypeOther, bridge.getActionType(new JSONObject("{\"action\":\"danceAction\"}")));
        assertEquals(WebViewJavascriptInterface.ActionType.actionTypeInvalid, bridge.getActionType(new JSONObject("{}")));
    }

    @Test
    public void systemWebViewShowsThePageWithItsOwnBridge() {
        // Same arguments as the first test but through SDKWebView. This view must add
        // showHomeButton=true, register its own bridge class and never allow mixed content.
        SDKWebView webView = new SDKWebView("Promo", "InvokeOnWebViewWillAppear", "InvokeOnWebViewDidDisappear", "true", "true");
        webView.display("https://example.com/promo");
        idle();

        SDKWebViewDialogFragment fragment = webView.getDialogFragment();
        android.webkit.WebView page = page(fragment);
        assertTrue(showing(fragment));
        assertEquals("https://example.com/promo?showHomeButton=true", shadowOf(page).getLastLoadedUrl());
        assertTrue(shadowOf(page).getJavascriptInterface("TocaGrowTool") instanceof SDKWebViewJavascriptInterface);
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, page.getSettings().getMixedContentMode());
        // The custom link is reported before the disappear callback, and the recorded list holds
        // exactly these three entries.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "renratia://shop");
        idle();

        assertFalse(fragment.isAdded());
        assertEquals(Arrays.asList("TocaGrowTool.InvokeOnWebViewWillAppear(appear)", "TocaGrowTool.OnWebViewCustomLink(renratia://shop)",
                "TocaGrowTool.InvokeOnWebViewDidDisappear()"), Host.unityMessages());
    }

    @Test
    public void systemWebViewClosesOnItsBridgeAndOnLoadErrors() {
        SDKWebView closing = new SDKWebView("Promo", "Appear", "Disappear", "false", "false");
        closing.display("https://example.com/promo");
        idle();
        SDKWebViewJavascriptInterface bridge = (SDKWebViewJavascriptInterface) shadowOf(page(closing.getDialogFragment())).getJavascriptInterface("TocaGrowTool");
        // closeAction with no analytics still closes the view.
        bridge.handleAction("{\"action\":\"closeAction\"}");
        idle();
        assertFalse(closing.getDialogFragment().isAdded());

        SDKWebView failing = new SDKWebView("Promo", "Appear", "Disappear", "false", "false");
        failing.display("https://example.com/missing");
        idle();
        android.webkit.WebView page = page(failing.getDialogFragment());
        shadowOf(page).getWebViewClient().onReceivedError(page, WebViewClient.ERROR_HOST_LOOKUP, "host not found", "https://example.com/missing");
        shadowOf(page).getWebViewClient().onPageFinished(page, "https://example.com/missing");
        idle();
        assertFalse(failing.getDialogFragment().isAdded());
    }

    @Test
    public void forParentsShowsTheParentsPage() {
        // ShowForParents opens the parents page in the WebViewDialogFragment with
        // showHomeButton=true added, and sends InvokeOnParentsWebViewWillAppear in place of the
        // usual appear callback.
        NativeBridge.ShowForParents("https://example.com/parents");
        idle();

        WebViewDialogFragment fragment = (WebViewDialogFragment) game.getFragmentManager().findFragmentByTag(WebViewDialogFragment.TAG);
        assertTrue(showing(fragment));
        assertEquals("https://example.com/parents?showHomeButton=true", shadowOf(page(fragment)).getLastLoadedUrl());
        assertEquals(Arrays.asList("TocaGrowTool.InvokeOnParentsWebViewWillAppear(appear)"), Host.unityMessages());
    }
}
