/*
 * Holds the name of a Unity game object and the method names that the native side invokes on it.
 * Messages to Unity are logged and then passed to UnityPlayer.UnitySendMessage.
 */
package com.renratia.utils;

import com.renratia.Logging;
import com.unity3d.player.UnityPlayer;

public class UnityMessenger {
    /**
     * The receiving Unity game object; each CONTROLLER_ constant is a method name to call on it.
     */
    public static final String GO_CONTROLLER = "TocaGrowTool";
    public static final String CONTROLLER_INVOKE_ON_PROMO_WEB_VIEW_WILL_APPEAR = "InvokeOnPromoWebViewWillAppear";
    public static final String CONTROLLER_INVOKE_ON_PROMO_WEB_VIEW_DID_DISAPPEAR = "InvokeOnPromoWebViewDidDisappear";
    public static final String CONTROLLER_INVOKE_ON_PARENTS_WEB_VIEW_WILL_APPEAR = "InvokeOnParentsWebViewWillAppear";
    public static final String CONTROLLER_INVOKE_ON_PARENTS_WEB_VIEW_DID_DISAPPEAR = "InvokeOnParentsWebViewDidDisappear";
    public static final String CONTROLLER_INVOKE_ON_WEB_VIEW_WILL_APPEAR = "InvokeOnWebViewWillAppear";
    public static final String CONTROLLER_INVOKE_ON_WEB_VIEW_DID_DISAPPEAR = "InvokeOnWebViewDidDisappear";
    public static final String CONTROLLER_ON_WEB_VIEW_CUSTOM_LINK = "OnWebViewCustomLink";
    public static final String CONTROLLER_ON_PARENTS_ERROR = "OnParentsError";
    public static final String CONTROLLER_ON_PARENTS_TAP = "OnParentsTap";
    public static final String CONTROLLER_ON_PROMO_ERROR = "OnPromoError";
    public static final String CONTROLLER_ON_PROMO_TAP = "OnPromoTap";
    /**
     * SettingsTile sends this when the button is tapped, with "OK" as the data.
     */
    public static final String CONTROLLER_ON_SETTINGS_TAP = "OnSettingsTap";
    public static final String CONTROLLER_ON_SETTINGS_ERROR = "OnSettingsError";

    private static final String TAG = UnityMessenger.class.getSimpleName();

    /**
     * Sends message to Unity
     * @param gameObject    - shall be non-null
     * @param lifecycleMethod   - shall be non-null
     * @param data              - can be null
     */
    public static void sendMessage(String gameObject, String lifecycleMethod, String data) {
        // A null payload is logged as the text null inside quotes, so it reads the same as the
        // string "null".
        Logging.log(TAG, new StringBuilder("sendMessage(").append(gameObject).append(", ")
                .append(lifecycleMethod).append(", '").append((data != null ? data : "null")).append("')").toString());
        // The data is passed through unchanged, including when it is null.
        UnityPlayer.UnitySendMessage(gameObject, lifecycleMethod, data);
    }

}
