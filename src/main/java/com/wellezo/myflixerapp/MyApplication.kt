/*
 * On app start, keeps the application context in a companion field and, when no banner id is
 * stored in the default preferences, downloads a JSON document on a background IO coroutine. It
 * takes the object keyed by the app's alias string resource and saves its ad unit ids under
 * matching preference keys. It then writes the fetched ad app id into the metaData bundle returned
 * by the package manager, logging the value before and after.
 */
package com.wellezo.myflixerapp

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.util.Log
import android.preference.PreferenceManager
import java.net.URL
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject

class MyApplication : Application() {
    lateinit var sharedPreferences: SharedPreferences
    lateinit var editor: SharedPreferences.Editor
    companion object {
        /**
         * Stays null until onCreate assigns the application context.
         */
        var ctx: Context? = null
    }

    override fun onCreate() {
        super.onCreate()
        ctx = getApplicationContext()
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx)
        editor = sharedPreferences.edit()

        val banner1 = sharedPreferences.getString("banner_1", "")
        // Ad unit ids are fetched only while none have been stored yet; a failed fetch is logged,
        // and runs again on the next start while banner_1 is still unset.
        if (banner1 == "") {
            GlobalScope.launch(Dispatchers.IO + CoroutineExceptionHandler { _, e ->
                Log.e("TAG", "Failed to load ad ids: ${e.message}")
            }) {
                // readText blocks, hence the IO dispatcher; a network or JSON exception skips
                // every store below and reaches the handler.
                val response = URL("https://apps-backend.example/gplay/utils/jsons/alias_admob_ids.json").readText()
                Log.d("TAG", "Response: $response")
                val myJson = JSONObject(response).getJSONObject(getString(R.string.alias))
                val admobApp = myJson.getString("admob_id")

                // If a later getString throws, banner_1 is already saved, so the check above no
                // longer triggers a fetch.
                editor.putString("banner_1", myJson.getString("banner_1")).apply()
                editor.putString("banner_2", myJson.getString("banner_2")).apply()
                editor.putString("banner_3", myJson.getString("banner_3")).apply()
                editor.putString("inter_1", myJson.getString("inter_1")).apply()
                editor.putString("reward_1", myJson.getString("reward_1")).apply()

                val key = "com.google.android.gms.ads.APPLICATION_ID"
                try {
                    val ai = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
                    val bundle = ai.metaData
                    Log.d("TAG", "Name Found: ${bundle.getString(key)}")
                    // bundle and ai.metaData are the same object, so the next log shows the new
                    // value.
                    ai.metaData.putString(key, admobApp)
                    Log.d("TAG", "ReNamed Found: ${bundle.getString(key)}")
                } catch (e: PackageManager.NameNotFoundException) {
                    Log.e("TAG", "Failed to load meta-data, NameNotFound: ${e.message}")
                } catch (e: NullPointerException) {
                    Log.e("TAG", "Failed to load meta-data, NullPointer: ${e.message}")
                }
            }
        }
    }
}
