/*
 * Robolectric helpers that the other tests import, plus one launch test. start builds CordovaApp
 * through create, start and resume with key/value extras, then drains the main looper. webView
 * reads the activity's appView by reflection, and plugin looks a service up in that view's
 * PluginManager. savePreference writes the preferences file that CordovaApp reads in onCreate, so
 * it has to run before start.
 */
package com.torlato.dvmmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;

import com.torlato.dvmmobile.plugin.DBUpdate;
import com.torlato.dvmmobile.plugin.Echo;
import com.torlato.dvmmobile.plugin.LanguageSet;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CordovaAppTest {

    /** Launches CordovaApp as Android would, with the given extras (TYPE, CATEGORY_IDX, IDX). */
    static ActivityController<CordovaApp> start(String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CordovaApp.class);
        // Extras come in key, value pairs; an odd count throws on extras[i + 1].
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        ActivityController<CordovaApp> app = Robolectric.buildActivity(CordovaApp.class, intent).setup();
        // Runs the work that setup left queued on the main looper, so the page load and plugin
        // creation have happened before callers inspect the app.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return app;
    }

    static CordovaWebView webView(ActivityController<CordovaApp> app) {
        // appView is CordovaActivity's field for the web view; it has no public getter here.
        return ReflectionHelpers.getField(app.get(), "appView");
    }

    /** The plugin as config.xml registers it, the one that Cordova's bridge calls. */
    static CordovaPlugin plugin(ActivityController<CordovaApp> app, String service) {
        return webView(app).getPluginManager().getPlugin(service);
    }

    static void savePreference(String key, String value) {
        // Mode 0 is MODE_PRIVATE, and "CordovaApp" matches the simple class name CordovaApp uses;
        // commit writes synchronously, so the value is there when start runs.
        RuntimeEnvironment.getApplication().getSharedPreferences("CordovaApp", 0).edit()
                .putString(key, value).commit();
    }

    @Test
    public void startRestoresSettingsAndPageDataAndOpensThePageWithItsPlugins() {
        savePreference("Language", "5");
        savePreference("Local_DB", "7");
        ActivityController<CordovaApp> app = start("TYPE", "notice", "CATEGORY_IDX", "2", "IDX", "15");
        try {
            assertEquals("5", BasicInfo.Language);
            assertEquals("7", BasicInfo.Local_DB_Version);
            assertEquals("notice", BasicInfo.type);
            assertEquals("2", BasicInfo.category_idx);
            assertEquals("15", BasicInfo.idx);
            assertEquals("file:///android_asset/www/index.html", webView(app).getUrl());
            PluginManager plugins = webView(app).getPluginManager();
            assertTrue(plugins.getPlugin("Echo") instanceof Echo);
            assertTrue(plugins.getPlugin("LanguageSet") instanceof LanguageSet);
            assertTrue(plugins.getPlugin("DBUpdate") instanceof DBUpdate);
        } finally {
            // In finally so the activity and its web view are torn down even when an assertion
            // fails.
            app.pause().stop().destroy();
        }
    }
}
