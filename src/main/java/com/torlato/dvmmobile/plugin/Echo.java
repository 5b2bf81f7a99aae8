/*
 * Handles two actions from JavaScript. "isRead" parses the first argument as an int and applies it
 * as the badge count. "pageChange" sends the pending page values held in BasicInfo and then clears
 * them, so each set is delivered once.
 */
package com.torlato.dvmmobile.plugin;

import com.torlato.dvmmobile.BasicInfo;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sets the launcher badge count and passes pending page-change data to JavaScript.
 */
public class Echo extends CordovaPlugin {

    public static final String TAG_IS_READ = "isRead";
    public static final String TAG_PAGE_MENU = "pageChange";

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals(TAG_IS_READ)) {
            // The badge count comes from this string, and a non-numeric value makes
            // Integer.parseInt throw NumberFormatException.
            String message = args.getString(0);
            this.echo(message, callbackContext);
            return true;
        }
        if(action.equals(TAG_PAGE_MENU))
        {
            this.changeMenu(callbackContext);
            return true;
        }
        return false;
    }

    private void changeMenu(CallbackContext callbackContext){
        JSONObject object = new JSONObject();
        try {
            object.put("TYPE", BasicInfo.type);
            object.put("CATEGORY_IDX", BasicInfo.category_idx);
            object.put("IDX", BasicInfo.idx);
            // org.json drops a key when its value is null, so a second call made before new values
            // arrive sends an empty object {}.
            BasicInfo.type = null;
            BasicInfo.category_idx = null;
            BasicInfo.idx = null;
            PluginResult result = new PluginResult(PluginResult.Status.OK, object);
            // Keeps the JavaScript callback registered so it can receive further results.
            result.setKeepCallback(true);
            callbackContext.sendPluginResult(result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void echo(String message, CallbackContext callbackContext) {
        ShortcutBadger.applyCount(cordova.getActivity().getApplicationContext(), Integer.parseInt(message));
        callbackContext.success("IS_READ 왔다감!"+ message);
    }
}
