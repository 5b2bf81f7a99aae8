/*
 * When JavaScript calls the DBCheck action, a background task reads the server's database version
 * and path as JSON and stores them in the static fields DBVersion and DBPath. It then starts a
 * thread that has its own Looper to show a confirm dialog. The dialog text depends on whether the
 * server version is higher than BasicInfo.Local_DB_Version. OK opens DBUpdateActivity with the
 * path and version, and any failure during the request shows the exception message as a toast on
 * the UI thread.
 */
package com.torlato.dvmmobile.plugin;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.torlato.dvmmobile.BasicInfo;
import com.torlato.dvmmobile.CordovaApp;
import com.torlato.dvmmobile.DBUpdateActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DBUpdate  extends CordovaPlugin {
    /**
     * Set in initialize; createDialog, the update Intent and the error toast all use it, so
     * initialize must run before any DBCheck.
     */
    public CordovaApp activity = null;
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        this.activity = ((CordovaApp)cordova.getActivity());
    }
    //Server 에서 버전 비교 하기위해
    public static String DBVersion;
    /**
     * Set from the server's "Path" value in doInBackground and read later by the OK handler on the
     * dialog thread.
     */
    public static String DBPath;
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Any other action returns false, which Cordova reports to JavaScript as an invalid
        // action.
        if (action.equals("DBCheck")) {
            ServiceCallTask task = new ServiceCallTask();
            // The check runs asynchronously and callbackContext is never used, so the outcome
            // shows only as the dialog or a toast.
            task.execute();
            return true;
        }
        return false;
    }
    private AlertDialog.Builder createDialog() {
        // The constructor that takes a theme exists only from Honeycomb onward, so older devices
        // get the unthemed builder.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        } else {
            return new AlertDialog.Builder(activity);
        }
    }
    class ServiceCallTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... unused) {
            try {
                URL url = new URL(BasicInfo.Api_Server + "/api/helper?id=db&db=1&temp=1");
                URLConnection connection = url.openConnection();
                // Each timeout is 3000 ms, and a slow connect or read throws into the catch below,
                // so the user sees a toast.
                connection.setConnectTimeout(3000);
                connection.setReadTimeout(3000);
                BufferedReader rd = new BufferedReader(
                        new InputStreamReader(connection.getInputStream()));
                // Only the first line is read, so the whole JSON body must sit on one line;
                // anything else fails to parse and goes to the catch.
                String resultjsonstring = rd.readLine();
                JSONObject JObject = new JSONObject(resultjsonstring);
                // Expects {"Data":{"idx":...,"Path":...}}; if either key is missing, getJSONObject
                // or getString throws JSONException.
                JSONObject DataObject = JObject.getJSONObject("Data");
                DBVersion = DataObject.getString("idx");
                DBPath = DataObject.getString("Path");
                rd.close();
                // The AsyncTask worker thread has no Looper, so a new thread prepares one and can
                // then create a Handler and run the dialog.
                Thread thread = new Thread( new Runnable() {
                    @Override
                    public void run() {
                        Looper.prepare();
                        Handler dialogHandler = new Handler();
                        // The runnable runs 30 ms after Looper.loop() starts below.
                        dialogHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                String message ="";
                                // Both versions are parsed as integers, so a server "12" against a
                                // local "10" asks to update, while "10" against "10" asks to
                                // overwrite. A parse failure here happens on the new thread,
                                // outside the try around the request.
                                if(Integer.parseInt(DBVersion)>Integer.parseInt(BasicInfo.Local_DB_Version))
                                {
                                    // A Language of "5" picks the first message; any other value
                                    // picks the English text.
                                    message = BasicInfo.Language.equals("5") ?
                                                "Database를 최신 버전으로 업데이트 하시겠습니까?": "Would you like to update the database with the latest version?";
                                }
                                else
                                {
                                    message = BasicInfo.Language.equals("5") ?
                                                "Database가 이미 최신입니다. 갱신하시겠습니까?": "The current version of database is already up to date. Would you like to overwrite it?";
                                }
                                AlertDialog.Builder alertDialogBuilder = createDialog();
                                alertDialogBuilder.setMessage(message)
                                        .setCancelable(false)
                                        .setPositiveButton("OK",new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                Intent intent = new Intent(activity,DBUpdateActivity.class);
                                                // The extra holds the path at index 0 and the
                                                // version at index 1.
                                                String[] pDBInfo = {DBPath, DBVersion};
                                                intent.putExtra("Param_DBInfo", pDBInfo);
                                                activity.startActivity(intent);
                                            }
                                        })
                                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                // Cancelling also dismisses the dialog, so the
                                                // dismiss listener quits the loop for both buttons.
                                                dialog.cancel();
                                            }
                                        });
                                AlertDialog alertDialog = alertDialogBuilder.create();
                                alertDialog.setTitle("Confirm");
                                // Closing the dialog ends this thread's loop.
                                alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    public void onDismiss(DialogInterface dialog) {
                                        Looper.myLooper().quit();
                                    }
                                });
                                alertDialog.show();
                            }
                        }, 30);
                        // loop() dispatches the posted runnable and the dialog's messages on this
                        // thread until the dialog closes.
                        Looper.loop();
                    }
                });
                // doInBackground returns right after this, while the dialog thread keeps running
                // on its own.
                thread.start();
            } catch (Exception exe) {
                final String errorMessage = exe.getMessage();
                // Toasts can only be shown from a thread with a Looper
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity.getBaseContext(), errorMessage, Toast.LENGTH_LONG).show();
                    }
                });
            }
            return null;
        }
    }
}
