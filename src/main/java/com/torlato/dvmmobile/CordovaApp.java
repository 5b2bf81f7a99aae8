/*
 * Restores the saved language and installed-database version, copies the launch intent's TYPE,
 * CATEGORY_IDX and IDX extras into BasicInfo, and only then loads the start page, so those values
 * are set before the page first runs. Missing preferences give "" and "0"; a missing extra leaves
 * its field null.
 */
package com.torlato.dvmmobile;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * The launcher activity: restores the saved settings and the launch's page data, then opens the page.
 */
public class CordovaApp extends CordovaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences pref = getSharedPreferences(CordovaApp.class.getSimpleName(), MODE_PRIVATE);
        BasicInfo.Language = pref.getString("Language", "");
        BasicInfo.Local_DB_Version = pref.getString("Local_DB", "0");
        Intent intent = getIntent();
        BasicInfo.type = intent.getStringExtra("TYPE");
        BasicInfo.category_idx = intent.getStringExtra("CATEGORY_IDX");
        BasicInfo.idx = intent.getStringExtra("IDX");
        loadUrl(launchUrl);
    }
}
