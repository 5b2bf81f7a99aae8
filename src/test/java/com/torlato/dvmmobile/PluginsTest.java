/*
 * Calls LanguageSet and Echo through execute on the instances the started app registered, and
 * collects their replies in Results, which needs no web view. The tests check that a chosen
 * language survives a restart, that Echo's isRead makes ShortcutBadger broadcast a badge count and
 * answers the page, that a non-number or an unknown action is refused, and that pageChange hands
 * out the launch extras only on its first call.
 */
package com.torlato.dvmmobile;

import static com.torlato.dvmmobile.CordovaAppTest.plugin;
import static com.torlato.dvmmobile.CordovaAppTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** The page's calls of LanguageSet and Echo, made on the plugins that the started app registered. */
@RunWith(RobolectricTestRunner.class)
public class PluginsTest {
    /**
     * The broadcast action the test's launcher receiver is registered for; badges() filters on it
     * too.
     */
    private static final String BADGE_ACTION = "android.intent.action.BADGE_COUNT_UPDATE";

    /** Keeps what the plugin sends back to the page. */
    static class Results extends CallbackContext {
        final List<PluginResult> sent = new ArrayList<>();

        Results() {
            // The web view can be null because sendPluginResult is overridden and never passes
            // results to it.
            super("callback", null);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            // Every reply is kept in order, so several replies to one context can be compared.
            sent.add(result);
        }
    }

    private ActivityController<CordovaApp> app;

    @After
    public void stopApp() {
        // Each test assigns app, including the restarted one in the language test.
        app.pause().stop().destroy();
    }

    @Test
    public void languageSetStoresTheLanguageForTheNextStart() throws Exception {
        app = start();
        // The language code is the first element of the arguments array.
        assertTrue(plugin(app, "LanguageSet").execute("set", new JSONArray("[\"5\"]"), new Results()));
        assertEquals("5", BasicInfo.Language);
        app.pause().stop().destroy();
        // Cleared after the destroy so the second start has to reload the value from preferences.
        BasicInfo.Language = "";
        app = start();
        assertEquals("5", BasicInfo.Language);
    }

    /** The badge counts that ShortcutBadger has broadcast to the launcher. */
    private static List<Integer> badges(Application application) {
        // -1 marks a badge broadcast that carried no count.
        return Shadows.shadowOf(application).getBroadcastIntents().stream()
                .filter(intent -> BADGE_ACTION.equals(intent.getAction()))
                .map(intent -> intent.getIntExtra("badge_count", -1)).collect(Collectors.toList());
    }

    @Test
    public void isReadSetsTheBadgeAndRefusesANonNumber() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // ShortcutBadger keeps the badger and component it picked in static fields, so they are
        // cleared to make it look again with this test's package manager.
        ReflectionHelpers.setStaticField(ShortcutBadger.class, "sShortcutBadger", null);
        ReflectionHelpers.setStaticField(ShortcutBadger.class, "sComponentName", null);
        ShadowPackageManager packages = Shadows.shadowOf(application.getPackageManager());
        ComponentName launcher = new ComponentName("com.example.launcher", "com.example.launcher.BadgeReceiver");
        // A receiver for the badge action, so ShortcutBadger's broadcast has a launcher component
        // to resolve to.
        packages.addReceiverIfNotPresent(launcher);
        packages.addIntentFilterForReceiver(launcher, new IntentFilter(BADGE_ACTION));
        app = start();
        CordovaPlugin echo = plugin(app, "Echo");

        // A non-number escapes execute as an exception instead of an error reply, and no badge is
        // broadcast.
        assertThrows(NumberFormatException.class,
                () -> echo.execute("isRead", new JSONArray("[\"x\"]"), new Results()));
        assertTrue(badges(application).isEmpty());

        Results results = new Results();
        assertTrue(echo.execute("isRead", new JSONArray("[\"3\"]"), results));
        assertEquals(List.of(3), badges(application));
        // Compared by ordinal because getStatus returns the status as an int.
        assertEquals(PluginResult.Status.OK.ordinal(), results.sent.get(0).getStatus());
        assertEquals("IS_READ 왔다감!3", results.sent.get(0).getStrMessage());

        // An unknown action returns false and sends nothing.
        assertFalse(echo.execute("unknown", new JSONArray("[\"3\"]"), new Results()));
    }

    @Test
    public void pageChangeSendsTheLaunchPageDataOnce() throws Exception {
        app = start("TYPE", "notice", "CATEGORY_IDX", "2", "IDX", "15");
        CordovaPlugin echo = plugin(app, "Echo");
        Results results = new Results();
        assertTrue(echo.execute("pageChange", new JSONArray(), results));
        // Called twice on one context to show that the page data goes out only once.
        assertTrue(echo.execute("pageChange", new JSONArray(), results));

        PluginResult first = results.sent.get(0);
        assertEquals(PluginResult.Status.OK.ordinal(), first.getStatus());
        // keepCallback leaves the page's callback registered after this reply.
        assertTrue(first.getKeepCallback());
        JSONObject page = new JSONObject(first.getMessage());
        assertEquals("notice", page.getString("TYPE"));
        assertEquals("2", page.getString("CATEGORY_IDX"));
        assertEquals("15", page.getString("IDX"));
        // After the first call, the page data is gone, so later calls answer an empty JSON object.
        assertEquals("{}", results.sent.get(1).getMessage());
    }
}
