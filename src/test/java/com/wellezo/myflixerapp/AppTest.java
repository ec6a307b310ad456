/*
 * Robolectric tests that drive the app through its manifest and check what ends up in default
 * shared preferences and the logs. Application startup fetches ad unit ids into keys such as
 * "banner_1" and "reward_1". MainActivity's first launch registers the install and stores
 * "country", "install_id" and "first", then shows a banner and wires its buttons. Because those
 * results arrive asynchronously, most tests poll with waitFor. Tests that change process-wide
 * state (the HTTPS socket factory, the uncaught-exception handler, the token error flag) restore
 * it in finally blocks.
 */
package com.wellezo.myflixerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.android.gms.ads.AdView;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

/** The app's jobs, with MyApplication and MainActivity started from the manifest and the backend stand-in answering. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * The exact URL the terms button must open, compared as a whole string.
     */
    static final String POLICY = "https://api.wellezo.example/gplay/landings/designs/movies/movies/policy.html";

    final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /**
     * Runs the main looper's posted callbacks between 50 ms sleeps, for at most 300 rounds (about
     * 15 s), then fails with "timed out" if done is still false.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Launches the manifest's launcher activity as the home screen does. */
    static MainActivity launch() {
        // Resolving the launcher intent makes the test fail if the manifest stops pointing at
        // MainActivity; setup() then takes the activity through create, start and resume.
        Intent main = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.wellezo.myflixerapp");
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, main).setup().get();
    }

    @Test
    public void fetchesAdUnitIdsAndAppId() throws Exception {
        // An earlier test's fetch may still log here: wait for this one's preferences too.
        waitFor(() -> preferences.contains("reward_1") && ShadowLog.getLogsForTag("TAG").stream()
                .anyMatch(log -> log.msg.equals("ReNamed Found: ca-app-pub-1000000000000001~1000000001")));
        // The default "" turns a missing key into a failed compare instead of a null.
        assertEquals("ca-app-pub-1000000000000001/1000000011", preferences.getString("banner_1", ""));
        assertEquals("ca-app-pub-1000000000000001/1000000012", preferences.getString("banner_2", ""));
        assertEquals("ca-app-pub-1000000000000001/1000000013", preferences.getString("banner_3", ""));
        assertEquals("ca-app-pub-1000000000000001/1000000021", preferences.getString("inter_1", ""));
        assertEquals("ca-app-pub-1000000000000001/1000000031", preferences.getString("reward_1", ""));
    }

    @Test
    public void failedFetchLeavesAppRunningAndIdsUnset() throws Exception {
        // Waiting for the startup fetch first stops it from refilling banner_1 later and hiding
        // the failure under test.
        waitFor(() -> preferences.contains("reward_1"));
        preferences.edit().remove("banner_1").commit();
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler crash = Thread.getDefaultUncaughtExceptionHandler();
        // Crashes on any thread are collected rather than killing the run, so an exception from
        // the failed fetch shows up in the final assert.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        // A connection that trusts no server fails as one with no network does.
        SSLSocketFactory online = HttpsURLConnection.getDefaultSSLSocketFactory();
        // An empty trust-manager array rejects every server certificate, so each HTTPS handshake
        // fails.
        SSLContext offline = SSLContext.getInstance("TLS");
        offline.init(null, new TrustManager[0], null);
        HttpsURLConnection.setDefaultSSLSocketFactory(offline.getSocketFactory());
        try {
            // Reruns application startup so its fetch goes through the refusing factory.
            RuntimeEnvironment.getApplication().onCreate();
            waitFor(() -> !crashes.isEmpty() || ShadowLog.getLogsForTag("TAG").stream()
                    .anyMatch(log -> log.msg.startsWith("Failed to load ad ids")));
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(online);
            Thread.setDefaultUncaughtExceptionHandler(crash);
        }
        // An empty list means the failure was logged, not thrown; banner_1 stays empty because
        // nothing was written.
        assertEquals(List.of(), crashes);
        assertEquals("", preferences.getString("banner_1", ""));
    }

    @Test
    public void bannerUsesStoredUnitElseBundledOne() throws Exception {
        waitFor(() -> preferences.contains("reward_1"));
        // The banner is the first child of the activity's anuncio container.
        AdView banner = (AdView) launch().anuncio.getChildAt(0);
        assertEquals("ca-app-pub-1000000000000001/1000000011", banner.getAdUnitId());

        // An empty stored id counts as unset, so the activity falls back to the bundled id ending
        // in 1000000000.
        preferences.edit().putString("banner_1", "").commit();
        banner = (AdView) launch().anuncio.getChildAt(0);
        assertEquals("ca-app-pub-1000000000000001/1000000000", banner.getAdUnitId());
    }

    @Test
    public void firstLaunchRegistersInstall() throws Exception {
        MainActivity activity = launch();
        waitFor(() -> preferences.contains("country"));
        // ES is the backend's default country, stored from the registration reply.
        assertEquals("ES", preferences.getString("country", ""));
        // first turns false and install_id is saved only once registration succeeds.
        assertFalse(preferences.getBoolean("first", true));
        assertFalse(preferences.getString("install_id", "").isEmpty());
        assertEquals(Build.VERSION.RELEASE, preferences.getString("version", ""));
        assertEquals(activity.getDeviceName(), preferences.getString("model", ""));
    }

    @Test
    public void refusedRegistrationIsRetriedNextLaunch() throws Exception {
        // An empty release sends an empty version field, which register.php answers with "ko";
        // first stays true and no country is stored, so the next launch registers again.
        ShadowBuild.setVersionRelease("");
        launch();
        waitFor(() -> ShadowLog.getLogsForTag("testeos").stream().anyMatch(log -> log.msg.equals("response: ko")));
        assertTrue(preferences.getBoolean("first", true));
        assertFalse(preferences.contains("country"));
    }

    @Test
    public void failedTokenFetchIsRetriedNextLaunch() {
        // getToken then returns a failed task; the field is static, so the finally block resets it
        // for later tests.
        FirebaseMessaging.tokenError = new IOException("SERVICE_NOT_AVAILABLE");
        try {
            launch();
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            FirebaseMessaging.tokenError = null;
        }
        // Without a token no registration starts, so first stays true and no install_id is kept.
        assertTrue(preferences.getBoolean("first", true));
        assertFalse(preferences.contains("install_id"));
    }

    @Test
    public void laterLaunchSendsNoRegistration() {
        preferences.edit().putBoolean("first", false).commit();
        MainActivity activity = launch();
        shadowOf(Looper.getMainLooper()).idle();
        // A null request queue shows no registration request was ever built.
        assertNull(activity.volleyRequestQueue);
        assertFalse(preferences.contains("install_id"));
    }

    @Test
    public void termsOpenPolicyOnFirstAndLaterLaunch() {
        // Both values of first must yield the same policy intent, so the button is wired on either
        // path.
        for (boolean first : new boolean[] {true, false}) {
            preferences.edit().putBoolean("first", first).commit();
            MainActivity activity = launch();
            activity.terminos.performClick();
            Intent terms = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, terms.getAction());
            assertEquals(POLICY, terms.getDataString());
        }
    }

    @Test
    public void nextButtonStartsCheck1() {
        MainActivity activity = launch();
        activity.findViewById(R.id.siguiente).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Check1.class.getName(), next.getComponent().getClassName());
        // Building Check1 from the captured intent checks that it starts from that intent.
        Robolectric.buildActivity(Check1.class, next).setup();
    }

    @Test
    public void backGoesHomeWithoutFinishing() {
        MainActivity activity = launch();
        // Back must start the home screen instead of finishing, so the activity stays alive.
        activity.onBackPressed();
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void deviceNameNamesMakerOnce() {
        // The maker is capitalized and put before the model, giving "Samsung SM-G960F"; a model
        // already starting with the maker, ignoring case, is only capitalized, so "GOOGLE pixel 7"
        // becomes "Google Pixel 7" without a second "Google".
        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setModel("SM-G960F");
        assertEquals("Samsung SM-G960F", new MainActivity().getDeviceName());
        ShadowBuild.setManufacturer("Google");
        ShadowBuild.setModel("GOOGLE pixel 7");
        assertEquals("Google Pixel 7", new MainActivity().getDeviceName());
    }

    @Test
    public void capitalizeStartsWordsAfterSpaceDotAndApostrophe() {
        // Empty input returns empty. Each word's first letter is upper-cased and the rest
        // lower-cased, with words split at spaces, dots and apostrophes; a leading digit doesn't
        // count, so "3t" becomes "3T" and "o'NEIL" becomes "O'Neil".
        assertEquals("", MainActivity.capitalize(""));
        assertEquals("3T O'Neil Jr.X", MainActivity.capitalize("3t o'NEIL jr.x"));
    }
}
