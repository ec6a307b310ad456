/*
 * Shows a banner ad, runs a one-time registration of this install with a remote server, and offers
 * navigation to the next screen, a policy web page and the home screen. On launches where the
 * stored "first" flag is still true, it fetches the Firebase messaging token and posts it with the
 * OS version, device name and alias to the server. The token, version, model and returned country
 * are saved in default shared preferences. All async callbacks write through the same editor
 * field.
 */
package com.wellezo.myflixerapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * Stays null until the token callback succeeds, and a new queue is built each time that
     * callback runs.
     */
    RequestQueue volleyRequestQueue = null;
    String serverAPIURL = "";

    /**
     * Set in onCreate before the token request starts, so the async callbacks that write through
     * it never see null.
     */
    SharedPreferences.Editor editor;
    SharedPreferences sharedPreferences;
    String TAG = "testeos";
    TextView terminos;

    AdView mAdView;
    LinearLayout anuncio;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        serverAPIURL = "https://api.wellezo.example/gplay/utils/register.php";

        terminos = findViewById(R.id.terminos);

        // Initialize the Mobile Ads SDK.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        // An ad unit id stored under "banner_1" overrides the resource one. A missing or empty
        // value falls back to R.string.banner.
        String banner = PreferenceManager.getDefaultSharedPreferences(this).getString("banner_1", "");

        anuncio = findViewById(R.id.anuncio);

        mAdView = new AdView(this);
        mAdView.setAdSize(AdSize.BANNER);
        if (banner.equalsIgnoreCase("")) {
            mAdView.setAdUnitId(getString(R.string.banner));
        } else {
            mAdView.setAdUnitId(banner);
        }
        // The ad view is placed in its container before loadAd, so the banner shows in the layout
        // once the ad arrives.
        anuncio.addView(mAdView);

        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        editor = sharedPreferences.edit();

        // A missing key defaults to true, so a fresh install always enters the registration
        // branch.
        if (sharedPreferences.getBoolean("first", true)) {
            Log.v(TAG, "ENTRA");
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(Task<String> task) {


                            // A failed token fetch sends no registration, and "first" stays true,
                            // so the next launch tries again.
                            if (!task.isSuccessful()) {
                                return;
                            }
                            String token = task.getResult();

                            // The token is saved before the server has answered, so it is kept
                            // even if registration later fails.
                            editor.putString("install_id", token).apply();
                            try {
                                volleyRequestQueue = Volley.newRequestQueue(getApplicationContext());
                                HashMap<String, String> params = new HashMap<>();
                                params.put("install_id", token);
                                // The OS version is sent as is, while device and alias are
                                // percent-encoded with UTF-8 before going into the form
                                // parameters.
                                String version = Build.VERSION.RELEASE;
                                editor.putString("version", version).apply();
                                params.put("version", version);
                                // The stored model is the plain device name, not the encoded form
                                // sent to the server.
                                editor.putString("model", getDeviceName()).apply();
                                params.put("device", URLEncoder.encode(getDeviceName(), "UTF-8"));
                                params.put("alias", URLEncoder.encode(getString(R.string.alias), "UTF-8"));



                                StringRequest volleyStringRequest = new StringRequest(Request.Method.POST, serverAPIURL
                                        , new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String response) {

                                        Log.v(TAG, "response: " + response);


                                        try {
                                            Log.v(TAG, "entra respuesta");
                                            JSONObject jsonObjectResponse = new JSONObject(response);

                                            // getString throws if either key is missing, which
                                            // skips the rest of this block. "country" is stored
                                            // even when status is "ko", as long as both keys are
                                            // present.
                                            String status = jsonObjectResponse.getString("status");

                                            String country = jsonObjectResponse.getString("country");

                                            editor.putString("country", country).apply();

                                            // The "first" flag is cleared only after a response
                                            // that parses as JSON with both "status" and
                                            // "country" and whose status is not "ko"; otherwise it
                                            // stays true, so registration is retried on the next
                                            // launch.
                                            if (!status.equals("ko")) {
                                                editor.putBoolean("first", false).apply();
                                            }

                                        } catch (Exception e) {
                                            Log.v(TAG, "problem occurred");
                                            e.printStackTrace();
                                        }
                                    }
                                }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        // Network and HTTP failures are only logged, so "first"
                                        // stays true and the next launch registers again.
                                        Log.v(TAG, "problem occurred, volley error: " + error.getMessage());

                                    }
                                }) {
                                    @Override
                                    protected Map<String, String> getParams() throws AuthFailureError {
                                        // Volley builds the POST form body from this map, which
                                        // the enclosing callback fills in.
                                        return params;
                                    }

                                    @Override
                                    public Map<String, String> getHeaders() throws AuthFailureError {
                                        return new HashMap<>();
                                    }
                                };

                                volleyRequestQueue.add(volleyStringRequest);
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.v(TAG, "error");
                            }
                        }
                    });


            // This listener is attached only on launches where "first" is still true.
            terminos.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The policy URL path varies only by the alias string resource.
                    Intent terms = new Intent(Intent.ACTION_VIEW, Uri.parse("https://api.wellezo.example/gplay/landings/designs/movies/" + getString(R.string.alias) + "/policy.html"));
                    startActivity(terms);
                }
            });
        }
    }
    /**
     * If the model already begins with the manufacturer name (case-insensitive), the model alone
     * is capitalized. Otherwise the manufacturer is capitalized and the model is appended
     * unchanged. For example, "HTC" with model "HTC One" gives "Htc One", and "samsung" with model
     * "SM-G960F" gives "Samsung SM-G960F".
     */
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Lowercases the whole string, then uppercases the first letter after the start or after
     * whitespace, '.' or an apostrophe. Digits and '-' do not start a new word. For example, "HTC
     * ONE" gives "Htc One" and "sm-g960f" gives "Sm-g960f". An empty string returns empty.
     */
    public static String capitalize(String s) {
        char[] arr = s.toLowerCase().toCharArray();
        boolean capitalizeNext = false;
        for (int i = 0; i < arr.length; i++) {
            if (!capitalizeNext && Character.isLetter(arr[i])) {
                arr[i] = Character.toUpperCase(arr[i]);
                capitalizeNext = true;
            } else if (Character.isWhitespace(arr[i]) || arr[i] == '.' || arr[i] == '\'') {
                capitalizeNext = false;
            }
        }
        return String.valueOf(arr);
    }

    /**
     * Opens Check1 on top of this activity without finishing it. The View parameter fits the
     * signature used by layout click handlers.
     */
    public void siguiente(View v){
        Intent siguiente =  new Intent(MainActivity.this, Check1.class);
        startActivity(siguiente);
    }

    /**
     * Builds the same policy URL as the click listener in onCreate.
     */
    public void terminos(View v) {

        Intent terms = new Intent(Intent.ACTION_VIEW, Uri.parse("https://api.wellezo.example/gplay/landings/designs/movies/" + getString(R.string.alias) + "/policy.html"));
        startActivity(terms);
    }

    /**
     * Sends the user to the home screen without calling super, so this activity is not finished
     * and stays in its task.
     */
    @Override
    public void onBackPressed()
    {
        Intent main = new Intent(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_HOME);
        main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(main);
    }

}
