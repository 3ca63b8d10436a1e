/*
 * Tests App's AppsFlyer start-up without a network. startAppsFlyer puts the stub's deep link and
 * conversion answers into system properties, calls the private initAppsFlyer by reflection and
 * idles the main looper so that the stub's posted answers run. Each test then checks the
 * tracking_prefs store, the merged AppsFlyer data and how often the deep link listener ran.
 */
package com.daltanex.id;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private final App app = (App) RuntimeEnvironment.getApplication();
    /**
     * The tests read ReferralManager's stored keys straight from this store. Mode 0 is private
     * mode.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("tracking_prefs", 0);
    /**
     * Counts the listener's runs. Each start that resolves is expected to run it once.
     */
    private final AtomicInteger deepLinkListenerRuns = new AtomicInteger();

    @After
    public void clearAppsFlyerAnswers() {
        // System properties are JVM-wide, so they are cleared after each test to keep answers from
        // leaking into the next one.
        System.clearProperty("appsflyer.deeplink");
        System.clearProperty("appsflyer.conversion");
    }

    /** Starts AppsFlyer as App.onCreate does with ENABLE_APPSFLYER on; null leaves an answer unset. */
    private void startAppsFlyer(String deepLink, String conversion) throws Exception {
        clearAppsFlyerAnswers();
        if (deepLink != null) System.setProperty("appsflyer.deeplink", deepLink);
        if (conversion != null) System.setProperty("appsflyer.conversion", conversion);
        ReferralManager.setDeepLinkListener(deepLinkListenerRuns::incrementAndGet);
        // initAppsFlyer is private, so it is reached with getDeclaredMethod and setAccessible.
        Method init = App.class.getDeclaredMethod("initAppsFlyer");
        init.setAccessible(true);
        init.invoke(app);
        // The stub posts its answers to the main looper, and nothing is stored until this idle
        // runs them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void appStartsFromTheManifestWithAppsFlyerOff() {
        // The shipped config has AppsFlyer off, so the real App start-up only logs that it is
        // disabled. The other tests call initAppsFlyer themselves.
        assertFalse(AppConfig.ENABLE_APPSFLYER);
        assertTrue(MainActivityTest.logged("App", "AppsFlyer disabled (AppConfig.ENABLE_APPSFLYER=false)"));
    }

    @Test
    public void foundDeepLinkIsStoredAndMerged() throws Exception {
        // btag becomes referral_code, utm_source is kept under its own name and campaign is stored
        // as utm_campaign. The raw keys, media_source among them, are kept in the merged AppsFlyer
        // data.
        startAppsFlyer("{\"btag\":\"A1\",\"utm_source\":\"news\",\"media_source\":\"meta\",\"campaign\":\"spring\"}", null);
        assertEquals("A1", prefs.getString("referral_code", null));
        assertEquals("news", prefs.getString("utm_source", null));
        assertEquals("spring", prefs.getString("utm_campaign", null));
        JSONObject data = new ReferralManager(app).getAppsFlyerData();
        assertEquals("meta", data.getString("media_source"));
        assertEquals("A1", data.getString("btag"));
        assertTrue(prefs.getBoolean("appsflyer_resolved_once", false));
        assertEquals(1, deepLinkListenerRuns.get());
    }

    @Test
    public void deepLinkMappingFollowsKeyOrderAndSkipsBlanks() throws Exception {
        // The code comes from the first usable candidate key. A blank value and the text "null"
        // are skipped, so C3 wins over S1. Because utm_source is absent, media_source fills it.
        // The later calls show af_sub1 beating deep_link_value, and that a new deep link replaces
        // a stored code.
        startAppsFlyer("{\"ref\":\" \",\"click_id\":\"null\",\"code\":\"C3\",\"af_sub1\":\"S1\","
                + "\"utm_medium\":\"mail\",\"af_channel\":\"ch\",\"media_source\":\"meta\"}", null);
        assertEquals("C3", prefs.getString("referral_code", null));
        assertEquals("mail", prefs.getString("utm_medium", null));
        assertEquals("meta", prefs.getString("utm_source", null));

        startAppsFlyer("{\"af_sub1\":\"S1\",\"deep_link_value\":\"D1\"}", null);
        assertEquals("S1", prefs.getString("referral_code", null));
        startAppsFlyer("{\"deep_link_value\":\"D1\"}", null);
        assertEquals("D1", prefs.getString("referral_code", null));
    }

    @Test
    public void noDeepLinkAndFailedConversionStoreNothingButResolve() throws Exception {
        startAppsFlyer(null, null);
        assertFalse(prefs.contains("referral_code"));
        assertFalse(prefs.contains("utm_source"));
        assertFalse(prefs.contains("appsflyer_data"));
        // Even with no answers, the start counts as resolved and the listener runs once.
        assertTrue(prefs.getBoolean("appsflyer_resolved_once", false));
        assertEquals(1, deepLinkListenerRuns.get());
    }

    @Test
    public void conversionDataReplacesACodeOnlyOnFirstLaunch() throws Exception {
        // On a first launch, af_sub1 from the conversion data sets the code. The second answer is
        // not a first launch (a string "false" counts too), so S1 stays while utm_medium is still
        // written.
        startAppsFlyer(null, "{\"is_first_launch\":true,\"af_sub1\":\"S1\",\"media_source\":\"ads\"}");
        assertEquals("S1", prefs.getString("referral_code", null));
        assertEquals("ads", prefs.getString("utm_source", null));

        startAppsFlyer(null, "{\"is_first_launch\":\"false\",\"af_sub1\":\"S2\",\"utm_medium\":\"cpc\"}");
        assertEquals("S1", prefs.getString("referral_code", null));
        assertEquals("cpc", prefs.getString("utm_medium", null));
    }

    @Test
    public void mergeNeverOverwritesWithEmptyValuesNorRewritesEqualOnes() throws Exception {
        ReferralManager referral = new ReferralManager(app);
        referral.mergeAppsFlyerData(new JSONObject("{\"a\":\"1\",\"b\":\"x\"}"));
        AtomicInteger notified = new AtomicInteger();
        ReferralManager.setAttributionListener(notified::incrementAndGet);
        try {
            // The number 1 equals the stored "1" and an empty string is not written, so neither
            // call changes the data or notifies the listener.
            referral.mergeAppsFlyerData(new JSONObject("{\"a\":1,\"b\":\"\"}"));
            // JSON null and the text "NULL" are skipped as well.
            referral.mergeAppsFlyerData(new JSONObject("{\"a\":null,\"b\":\"NULL\"}"));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(0, notified.get());
            assertEquals("{\"a\":\"1\",\"b\":\"x\"}", referral.getAppsFlyerData().toString());

            // A real change notifies the listener once. The idle is needed because the
            // notification is posted to the main looper.
            referral.mergeAppsFlyerData(new JSONObject("{\"b\":\"y\"}"));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, notified.get());
            assertEquals("y", referral.getAppsFlyerData().getString("b"));
        } finally {
            // The listener is static, so it is reset for the tests that follow.
            ReferralManager.setAttributionListener(null);
        }
    }
}
