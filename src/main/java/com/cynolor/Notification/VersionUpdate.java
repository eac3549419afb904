/*
 * Checks whether the store lists a newer version of this app than the installed one. On creation
 * it blanks the stored market version, reads the installed versionName, then fetches the store
 * page named by the "MarketUrl" preference on a background task, pulls a version string out with a
 * regex and compares it numerically. A newer store version brings up a non-cancelable dialog that
 * either opens the store listing and finishes, or continues to MainActivity. Otherwise, or on any
 * exception, MainActivity is started at once with request code 123. getMarketVersion runs a
 * separate task that keeps the last match on the page and saves it under "MarketVersion".
 */
package com.cynolor.Notification;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * @file Notification/VersionUpdate.java
 * Check version update
 */
public class VersionUpdate extends Activity {
    /** @name Data member */

    final Context context = this;
    /**
     * Static and shared by both tasks; when no page line matches, it keeps whatever it held
     * before, which is null on first use.
     */
    public static String inMarketVersion;
    /**
     * Set by getPhoneVersion, which onCreate calls before starting the task that compares against
     * it.
     */
    public static String inPhoneVersion;

    /**
     * Holds the current task; the getMarketVersion task sets it back to null when it finishes.
     */
    AsyncTask<String,Integer,Boolean> TaskMarketVersion;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Reset the stored market version
        SharedPreferences appPrefs = getApplicationContext()
                .getSharedPreferences("com.cynolor.Notification",
                        Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsPrivateEditor = appPrefs.edit();

        // commit writes synchronously, so the log at the end of onCreate reads back this empty
        // value; onCreate's own task never stores "MarketVersion".
        prefsPrivateEditor.putString("MarketVersion", "");
        prefsPrivateEditor.commit();

        // Defaults to true when the flag was never saved, so the English title is used.
        boolean is_English = appPrefs.getBoolean("is_English", true);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);

        if(is_English == true)
            setTitle("Alert");
        else
            setTitle("警報");

        // Runs on the main thread before the task starts, so inPhoneVersion is ready when
        // doInBackground compares.
        getPhoneVersion(this);

        TaskMarketVersion = new AsyncTask<String,Integer,Boolean>() {


            @Override
            protected Boolean doInBackground(String... arg0) {
                // Stays false unless the store version is strictly greater; onPostExecute receives
                // it.
                boolean result = false;
                try{

                    URL marketUrl = new URL(appPrefs.getString("MarketUrl", "https://play.google.com/store/apps/details?id=com.cynolor.andy.kld_gcm"));
                    URLConnection urlc = marketUrl.openConnection();
                    // Content-Encoding is often absent, giving null, and then ISO-8859-1 is used
                    // to decode the page.
                    String enc = urlc.getContentEncoding();
                    if(enc == null)
                        enc = "ISO-8859-1";

                    BufferedReader in = new BufferedReader(new InputStreamReader(urlc.getInputStream(), enc));
                    String inputLine;
                    try {
                        // The non-greedy group takes only the text up to the first closing span
                        // after the label; because input is read line by line, the whole label
                        // markup must sit on one line to match.
                        Pattern p = Pattern.compile("Current Version</div><span class=\"htlgb\"><div class=\"IQ1z0d\"><span class=\"htlgb\">(.*?)</span>");
                        while ((inputLine = in.readLine()) != null)
                        {
                            Matcher m = p.matcher(inputLine);
                            if(m.find()){
                                Log.v("VersionUpdate", "matcher:"+m.group(1));

                                inMarketVersion=m.group(1);
                                // Stops at the first matching line, unlike getMarketVersion, which
                                // keeps scanning.
                                break;
                            }
                        }

                        Log.d("VersionUpdate","res: "+inMarketVersion);

                        // Compared part by part as numbers: "1.10" is newer than "1.9". If no
                        // line matched, inMarketVersion keeps whatever value it held before.
                        if (compareVersion(inMarketVersion, inPhoneVersion) > 0) {
                            // Example: store "2.0.1" against phone "2.0" differs at the third part
                            // (1 against a missing 0), so compareVersion returns 1 and the dialog
                            // is shown.
                            result = true;
                        } else {
                            in.close();
                            Intent i = new Intent(VersionUpdate.this, MainActivity.class);
                            // This activity is not finished here, so it stays beneath
                            // MainActivity.
                            startActivityForResult(i, 123);
                        }
                        Log.d("VersionUpdate","result:"+result);
                        Log.d("VersionUpdate","content:"+inMarketVersion);


                    } finally {
                        in.close();
                    }
                }catch(Exception e){
                    // Also reached when inMarketVersion is null or has a non-numeric part, since
                    // split or parseInt in compareVersion throws; those cases go to MainActivity
                    // as well.
                    e.printStackTrace();
                    // No version read or compared: go on to MainActivity as when the store is not newer.
                    startActivityForResult(new Intent(VersionUpdate.this, MainActivity.class), 123);
                }
                // False both after a not-newer result and after an exception; in either case
                // MainActivity has already been started.
                return result;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                // On false nothing is shown here, because doInBackground already started
                // MainActivity.
                if (result) {
                    // 設定Dialog屬性
                    new AlertDialog.Builder(
                            VersionUpdate.this, R.style.MyDialog)
                            .setTitle("版本更新") // 設定Dialog標題
                            .setMessage("請前往Play商店進行更新。\n\n※若未更新，部分功能將無法正常使用") // 設定Dialog顯示的訊息
                            .setCancelable(false) // 將cancelable關閉
                            .setOnCancelListener(
                                    new DialogInterface.OnCancelListener() {
                                        // 當使用者按下Dialog以外的地方時會呼叫的監聽器
                                        public void onCancel(DialogInterface dialog) {
                                            // With setCancelable(false), back presses and outside
                                            // touches do not cancel the dialog, so this runs only
                                            // if cancel is called from code.
                                            dialog.dismiss();
                                        }
                                    })
                            .setNegativeButton("暫不更新", // 設定取消按鈕
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            dialog.dismiss();
                                            // The negative button skips the update and continues
                                            // to MainActivity under the same request code.
                                            Intent i = new Intent(VersionUpdate.this, MainActivity.class);
                                            startActivityForResult(i, 123);
                                        }
                                    })
                            .setPositiveButton("更新", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Opens the store listing, then finish closes this activity so
                                    // going back does not return to the prompt.
                                    goGooglePlay();
                                    finish();
                                }
                            })// 設定確定按鈕
                            .create() // 創建Dialog
                            .show(); // 顯示Dialog
                }
            }
        };

        // The three nulls are the varargs parameters, which doInBackground ignores.
        TaskMarketVersion.execute(null,null,null);

        // The task runs asynchronously, so this logs before the version check completes.
        Log.d("VersionUpdate", "inMarketVersion_inPhoneVersion:" + appPrefs.getString("MarketVersion", "")+"/"+inPhoneVersion);

    }

    /** @fn public static final String getPhoneVersion(Activity
     *  act)
     * Get Phone version
     * @param  act Activity
     */
    public static final String getPhoneVersion(Activity act) {
        try {
            // Flags 0 asks for the basic PackageInfo of this app's own package.
            inPhoneVersion = act.getPackageManager().getPackageInfo(
                    act.getPackageName(), 0).versionName;
            return inPhoneVersion;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // On failure it returns the previous static value, which is null if it was never set.
        return inPhoneVersion;
    }

    /** @fn static int compareVersion(String a, String b)
     * Compare dotted versions part by part as numbers; a missing part counts as 0
     */
    static int compareVersion(String a, String b) {
        // split takes a regex, so the dot is escaped to split on literal dots.
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int k = 0; k < Math.max(x.length, y.length); k++) {
            // Example: "1.10" against "1.9" gives 1 against 1, then 10 against 9, so the result is
            // 1. "1.2" against "1.2.0" compares 0 against 0 at k=2 and returns 0.
            int c = Integer.compare(k < x.length ? Integer.parseInt(x[k]) : 0,
                    k < y.length ? Integer.parseInt(y[k]) : 0);
            if (c != 0)
                return c;
        }
        // Every part is equal, with missing parts counted as 0.
        return 0;
    }

    /**
     * @fn void getMarketVersion(){
     * Get Market version
     */
    public void getMarketVersion(){

        TaskMarketVersion = new AsyncTask<String,Integer,Boolean>() {

            @Override
            protected void onPreExecute() {

                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(String... arg0) {

                try{

                    // Same preference file and URL fallback as the check in onCreate.
                    URL marketUrl = new URL(getApplicationContext()
                            .getSharedPreferences("com.cynolor.Notification", Context.MODE_PRIVATE)
                            .getString("MarketUrl", "https://play.google.com/store/apps/details?id=com.cynolor.andy.kld_gcm"));
                    URLConnection urlc = marketUrl.openConnection();
                    String enc = urlc.getContentEncoding();
                    if(enc == null)
                        enc = "ISO-8859-1";

                    BufferedReader in = new BufferedReader(new InputStreamReader(urlc.getInputStream(), enc));
                    String inputLine;
                    try {
                        Pattern p = Pattern.compile("Current Version</div><span class=\"htlgb\"><div class=\"IQ1z0d\"><span class=\"htlgb\">(.*?)</span>");
                        while ((inputLine = in.readLine()) != null)
                        {
                            Matcher m = p.matcher(inputLine);
                            if(m.find()){
                                Log.v("VersionUpdate", "matcher:"+m.group(1));

                                // There is no break, so the last matching line on the page wins.
                                inMarketVersion=m.group(1);
                            }
                        }

                        Log.d("VersionUpdate","res: "+inMarketVersion);

                        // 儲存取得的appPrefs資料在手機之中

                        SharedPreferences appPrefs = getApplicationContext()
                                .getSharedPreferences("com.cynolor.Notification",
                                        Context.MODE_PRIVATE);
                        SharedPreferences.Editor prefsPrivateEditor = appPrefs.edit();

                        // If nothing matched, this stores the earlier static value, which may be
                        // null.
                        prefsPrivateEditor.putString("MarketVersion", inMarketVersion);
                        prefsPrivateEditor.commit();


                        Log.d("VersionUpdate","content:"+inMarketVersion);

                    } finally {
                        in.close();
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
                // Always returns null; onPostExecute ignores the result.
                return null;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                // Drops the field's reference to the finished task.
                TaskMarketVersion = null;
            }

        };
        TaskMarketVersion.execute(null,null,null);
    }

    /**
     * @fn  private void goGooglePlay()
     * Google Play Intent
     */
    private void goGooglePlay()
    {
        String googlePlayLink = "";
        // context is this activity, so the intents below start from it.
        String packageName = context.getPackageName();
        try {
            // Check whether Google Play is installed or not:
            googlePlayLink = "market://details?id=" + packageName;
            // The market: scheme opens the store app. If no app handles it,
            // ActivityNotFoundException is thrown and the https listing is opened instead.
            context.startActivity(new Intent(
                    Intent.ACTION_VIEW, Uri.parse(googlePlayLink)));
        } catch (ActivityNotFoundException exception) {
            googlePlayLink = "https://play.google.com/store/apps/details?id=" + packageName;
            context.startActivity(new Intent(
                    Intent.ACTION_VIEW, Uri.parse(googlePlayLink)));
        }
    }
}
