/*
 * Any action call saves its first argument as the language, both in the private SharedPreferences
 * named after CordovaApp under "Language" and in BasicInfo.Language, where DBUpdate reads it to
 * pick the dialog text.
 */
package com.torlato.dvmmobile.plugin;

import android.content.Context;
import android.content.SharedPreferences;

import com.torlato.dvmmobile.BasicInfo;
import com.torlato.dvmmobile.CordovaApp;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class LanguageSet extends CordovaPlugin {
    public Context context;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        context = this.cordova.getActivity();
        super.initialize(cordova, webView);
    }

    @Override
    public boolean execute(String action, JSONArray args,
                           CallbackContext callbackContext) throws JSONException {
        // The action name is never checked, so every call overwrites the language and returns
        // true.
        SharedPreferences pref = context.getSharedPreferences(CordovaApp.class.getSimpleName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor prefWrite = pref.edit();
        prefWrite.putString("Language", args.getString(0));
        // commit writes synchronously, so the value is stored before execute returns.
        prefWrite.commit();
        BasicInfo.Language = args.getString(0);
        return true;
    }
}
