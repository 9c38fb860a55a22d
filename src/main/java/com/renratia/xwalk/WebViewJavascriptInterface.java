package com.renratia.xwalk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Base64;

import com.renratia.Logging;
import com.renratia.plugin.AndroidDeviceInfo;
import com.renratia.plugin.Mixpanel;
import com.unity3d.player.UnityPlayer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xwalk.core.JavascriptInterface;

public class WebViewJavascriptInterface implements Serializable
{
    /**
     * Keep this fixed so serialized instances stay compatible with this class.
     */
    private static final long serialVersionUID = 465489766L;

	private static final String TAG = WebViewJavascriptInterface.class.getSimpleName();
	private static final String LOG_TAG = "WebView JavaScript Interface";

    /**
     * Web client preferences data can be stored with this key
     */
    private static final String growToolWebClientPreferencesKey = "growToolWebClientPreferences";
    private static final String webUrl = "web_url";
    private static final String googleplayUrl = "googleplay_url";
    private static final String kindleUrl = "kindle_url";
    private static final String itunesUrl = "itunes_url";

	public enum Platform 
	{
		Unknown,
		GooglePlay,
		Kindle,
        KindleFreeTime,
        Nabi,
        AmazonTeal
	}

	public enum ActionType
	{
		actionTypeClose,
		actionTypeEvent,
		actionTypeLink,
		actionTypeStore,
		actionTypeVideo,
		actionTypePrefs,
		actionTypeOther,
		actionTypeInvalid
	}

    public String getInterfaceName() {
        return INTERFACE_NAME;
    }

    public Context getActivity() {
        // This is the activity Unity currently holds, read on every call rather than stored.
        return UnityPlayer.currentActivity;
    }

    /**
     * Get the stored web client preferences data string
     *
     * @return the stored web client preferences data string
     */
    public String getWebClientPreferences()
    {
        // The preference file is named after the app's package name. saveWebClientPreferences must
        // use the same name and key.
        SharedPreferences preferences = getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE);

        Map<String, ?> map = preferences.getAll();
        for(Map.Entry<String, ?> entry : map.entrySet()){
            System.out.println(entry.getKey() + "/" + entry.getValue());
        }

        // An empty string means nothing is stored yet. It is returned as is, and
        // saveWebClientPreferences then starts from an empty object.
        String webClientPreferences = preferences.getString(growToolWebClientPreferencesKey, "");

        //TODO what if webClientPreferences is not empty and not Base64 encoded anymore, but just saved for one first time with normal json string? Then Base64 decode would fail...
        if(!webClientPreferences.equalsIgnoreCase("")){
            webClientPreferences = new String(Base64.decode(webClientPreferences, Base64.DEFAULT));
        }

        return webClientPreferences;
    }

    /**
     * Apply the keys and values of the given action JSONObject to the web client preferences.
     * To use this, add a key "save_to_preferences" in the action JSONObject with a JSON as a value.
     * (The data string will be appended in the existing preferences (if present))
     * ex: { "action":"prefsAction", "save_to_preferences" : { "param1" : 1, "param2" : 2 } }
     * (if existing preferences = { "param0" : 7 } ):  --->  new preferences = { "param0" : 7, "param1" : 1, "param2" : 2 }
     *
     * @param action the intent action JSONObject
     */
    public void saveWebClientPreferences(JSONObject action)
    {
        //store preferences data if present
        if(!action.isNull("save_to_preferences")){
            try
            {
                String webClientPreferences = getWebClientPreferences();

                ArrayList<JSONObject> jsonCollection = new ArrayList<JSONObject>();
                if (!webClientPreferences.isEmpty())
                {
                    jsonCollection.add(new JSONObject(webClientPreferences));
                }

                JSONObject webViewPreferences = action.getJSONObject("save_to_preferences");
                jsonCollection.add(webViewPreferences);

                JSONObject combined = new JSONObject();
                // The stored object is copied first and the new one second, so the new values
                // overwrite on key clashes. For example, stored {"a":1} plus new {"a":2,"b":3}
                // gives {"a":2,"b":3}.
                for(JSONObject json : jsonCollection)
                {
                    Iterator<String> keys = json.keys();
                    while (keys.hasNext())
                    {
                        String key = keys.next();
                        combined.put(key, json.get(key));
                    }
                }

                String text = combined.toString();
                // The merged JSON text is kept Base64 encoded. getWebClientPreferences decodes it
                // with the same DEFAULT flags, which also accept the line breaks DEFAULT inserts.
                byte[] data = Base64.encode(text.getBytes(), Base64.DEFAULT);
                String base64 = new String(data);

                SharedPreferences preferences = getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString(growToolWebClientPreferencesKey, base64);
                // commit writes synchronously, so a following getPreferences call sees the merged
                // value.
                editor.commit();
            }
            catch (JSONException e)
            {
                Logging.logErrorWithException(LOG_TAG, "Invalid JSON format for server preferences. Expected type: json dictionary", e);
            }
        }
    }

    public void closeWebView(JSONObject action)
	{
		Logging.log(LOG_TAG, "closeWebView()");

		// Tracking and preference saving happen before the dialog is dismissed.
		eventAction(action);
		if(webView != null){
			webView.getDialogFragment().dismiss();
		} else
			Logging.log(TAG, "Wait a minute, web view is...." + "null!?");
	}

	public void urlExternalAction(JSONObject action)
	{
        // Tracking runs before web_url is read, so the event is counted even when the link is
        // missing.
        eventAction(action);
		String link = "";
		try
		{
            link = action.getString(webUrl);
		}
		catch (JSONException e)
		{
			Logging.logErrorWithException(LOG_TAG, "JSONException", e);
			return;
		}
        // A link starting with "com." (any case) is treated as a package name to launch. Anything
        // else is opened as a URI.
        if (link.toLowerCase().startsWith("com."))
        {
            Intent launchIntent = getActivity().getPackageManager().getLaunchIntentForPackage(link);
            if (launchIntent != null)
            {
                getActivity().startActivity(launchIntent);
            }
            else
            {
                Logging.logError(LOG_TAG, "The package " + link + " cannot be launched.");
            }
        }
        else
        {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            getActivity().startActivity(intent);
        }
	}

	public void eventAction(JSONObject action) 
	{
		// event tracking
		if (!action.isNull("analytics"))
		{
			try 
			{
				JSONObject analytics = action.getJSONObject("analytics");
				String eventName = analytics.getString("event_name");

				if (!eventName.isEmpty() && eventName != null) 
				{
					if (analytics.isNull("event_properties"))
					{
						// no properties
						Mixpanel.trackEvent(analytics.getString("event_name"));
					} 
					else 
					{
						// create JSONobject from the properties
						JSONObject properties = analytics.getJSONObject("event_properties");
						Mixpanel.trackEventWithPropertiesJSONObject(eventName	,properties);
					}
				} 
				else 
				{
					Logging.logError(LOG_TAG, "Error in analytics. Json could not be parsed.");
				}
			}
			catch (JSONException e) 
			{
				Logging.logErrorWithException(LOG_TAG, "JSONException", e);
			}
		} 
		else 
		{
			Logging.log(LOG_TAG, "No analytics data. Skip tracking.");
		}

        // Every action routed through here, including close, link, video and store, also saves any
        // save_to_preferences block. A prefsAction skips tracking and saves directly.
        saveWebClientPreferences(action);
	}
    //for ios compatibility
    public void videoAction(JSONObject action)
    {
        eventAction(action);
    }

	/*
	 * Implementation of store action in JavaScript interface. Opens the store URL in the device's app store,
	 * falling back to the external link handling if no matching store app is found.
	 */

	public void openStoreAction(JSONObject action) 
	{
		// try to get the default app store
		String storePackageId = AndroidDeviceInfo.getAppStoreName(getActivity());

		String storeURL = "";
		try 
		{
			storeURL = action.getString("store_url");
		} 
		catch (JSONException e) 
		{
			Logging.logErrorWithException(LOG_TAG, "JSONException", e);
		}

		Intent openStoreIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(storeURL));

        openStoreIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		// Determine all applications which are able to open the requested URL Uri It is expected that more applications can handle that Intent
		PackageManager manager = UnityPlayer.currentActivity.getPackageManager();
		// Only the first matching resolver is used, in the order the package manager returns them.
		// With no known store, the first app that can open the URL wins. A missing store_url
		// leaves an empty URI, which usually finds no match and falls back to web_url.
		List<ResolveInfo> infos = manager.queryIntentActivities(openStoreIntent, 0);
		boolean found = false;
		for(ResolveInfo info: infos)
		{
			Logging.log(LOG_TAG, "Found applications: " + info.activityInfo.applicationInfo.packageName);
			if(storePackageId == null)
			{

				// Set the Intent object to specific app store
				ComponentName storePackage = new ComponentName(info.activityInfo.applicationInfo.packageName,info.activityInfo.name);
				openStoreIntent.setComponent(storePackage);
				found = true;
				break;
			}
			else
			{
				// Check before start the Intent if user want to redirect the Intent to a specific app store
				if(info.activityInfo.applicationInfo.packageName.startsWith(storePackageId))
				{
					// Set the Intent object to specific app store
					ComponentName storePackage = new ComponentName(info.activityInfo.applicationInfo.packageName,info.activityInfo.name);
					openStoreIntent.setComponent(storePackage);
					found = true;
					break;
				}						
			}
		}

		// Start the Intent
		if(found)
		{
			// event tracking; the fallback below tracks the action itself
			eventAction(action);
			getActivity().startActivity(openStoreIntent);
		}
		else 
		{
			// This place will be used if app store could not be found
			urlExternalAction(action);
		}
	}

	public Platform determinePlatform(JSONObject action) 
	{
		Platform storePlatform = Platform.Unknown;
		// Currently supported are google play and kindle
		if (!action.isNull(googleplayUrl))
		{
			storePlatform = Platform.GooglePlay; 
		}
		else if (!action.isNull(kindleUrl))
		{
			storePlatform = Platform.Kindle; 
		}
		return storePlatform;
	}

	public String getStorePackageName(Platform storeType) 
	{
		String storePackageName = "";

		switch (storeType) 
		{
			case GooglePlay:
			{
				storePackageName =  "com.android.vending";
				break;
			}
			case Kindle:
			case KindleFreeTime:
			case AmazonTeal:
		 	{
		 		storePackageName = "com.amazon.venezia";
		 		break;	
		 	}
			// Unknown and Nabi yield an empty package name.
			default:
				break;
		}
		return storePackageName;
	}
	
	/*
	 * Parses the JSON sent from the web page and dispatches it to the matching action handler.
	 */
	@JavascriptInterface
	public void handleAction(String jsonData) 
	{
		try 
		{
			JSONObject action = new JSONObject(jsonData);
			// A missing "action" key or malformed JSON throws here and is only logged, so the page
			// gets no error back.
			String actionType = action.getString("action");

			// Action names match case-insensitively. getActionType must recognise the same set of
			// names.
			if (actionType.equalsIgnoreCase("closeAction")) 
			{
				Logging.log(TAG, "handleAction(jsonData) -> actionType: " + actionType);
				closeWebView(action);
			} 
			else if (actionType.equalsIgnoreCase("linkAction")) 
			{
				urlExternalAction(action);
			} 
			else if (actionType.equalsIgnoreCase("eventAction")) 
			{
				eventAction(action);
			}
			else if (actionType.equalsIgnoreCase("videoAction"))
			{
				videoAction(action);
			}
			else if (actionType.equalsIgnoreCase("storeAction")) 
			{
				openStoreAction(action);
			}
			else if (actionType.equalsIgnoreCase("prefsAction"))
			{
				saveWebClientPreferences(action);
			}
			else 
			{
				Logging.log(LOG_TAG, "Invalid action: " + (actionType == null ? "null" : actionType));
			}
		} 
		catch (JSONException e) 
		{
			Logging.logErrorWithException(LOG_TAG, "JSONException", e);
		}
	}

	// Determines the action type of the given JSON without executing it.
	public ActionType getActionType(JSONObject jsonData)
	{
		String actionType = "";
		try
		{
			actionType = jsonData.getString("action");
		}
		catch (JSONException e)
		{
			Logging.logErrorWithException(LOG_TAG, "JSONException", e);
		}

		// An empty string here means the "action" key was missing or unreadable, and maps to
		// actionTypeInvalid. Unknown non-empty names map to actionTypeOther.
		if (!actionType.equalsIgnoreCase(""))
		{
			// in case no error occurred return valid action type
			if (actionType.equalsIgnoreCase("closeAction"))
			{
				return ActionType.actionTypeClose;
			}
			else if (actionType.equalsIgnoreCase("linkAction"))
			{
				return ActionType.actionTypeLink;
			}
			else if (actionType.equalsIgnoreCase("eventAction"))
			{
				return ActionType.actionTypeEvent;
			}
			else if (actionType.equalsIgnoreCase("storeAction"))
			{
				return ActionType.actionTypeStore;
			}
			else if (actionType.equalsIgnoreCase("videoAction"))
			{
				return ActionType.actionTypeVideo;
			}
			else if (actionType.equalsIgnoreCase("prefsAction"))
			{
				return ActionType.actionTypePrefs;
			}
			else
			{
				return ActionType.actionTypeOther;
			}
		}
		else
		{
			// if error occurred return that this action type is invalid
			return ActionType.actionTypeInvalid;
		}
	}

	@JavascriptInterface
	public String isNativeAvailable() 
	{
		// Returned as a string so the page can probe for the native bridge through the JavaScript
		// interface.
		return "true";
	}

    @JavascriptInterface
	public void homeButtonIsAvailable(String result) 
	{
		// The argument is ignored. Any call keeps the web view open when the activity pauses.
		WebViewDialogFragment.ShouldCloseWebViewOnPause = false;
	}

    /**
     * Get the stored web client preferences data string
     *
     * @return the stored web client preferences data string
     */
    @JavascriptInterface
    public String getPreferences()
    {
        return getWebClientPreferences();
    }
	
	public WebViewJavascriptInterface(WebView webView) {
		this.webView = webView;
	}
	
	public WebViewJavascriptInterface() {}
	
	protected WebView webView;
	/**
	 * getInterfaceName returns this name.
	 */
	protected static final String INTERFACE_NAME = "TocaGrowTool";


}
