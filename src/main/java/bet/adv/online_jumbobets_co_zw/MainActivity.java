/*
 * Hosts a full-screen WebView that loads the configured start address, connects the page's file
 * chooser and window.print to native Android, and checks a remote JSON descriptor for an app or
 * browser update. onCreate builds the update dialog before it starts the background version check,
 * so the check can post that dialog to the main thread. The check stores the chosen download
 * address in downloadApkEndpoint, and the dialog's positive button later passes it to
 * startDownloadApk. mUploadMessage carries the pending WebView file callback from
 * onShowFileChooser to the activity-result handler registered in onCreate.
 */
package bet.adv.online_jumbobets_co_zw;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends AppCompatActivity {

    /**
     * Set to the package name in onCreate and used by VersionUtils for logging, so it is null
     * until onCreate has run.
     */
    public static String LOG_TAG;
    /**
     * Callback from the latest onShowFileChooser call; the result handler passes it the picked
     * URIs, or null when nothing was returned.
     */
    private ValueCallback<Uri[]> mUploadMessage;
    private AlertDialog updateAlertDialog;
    private WebView mWebView;
    /**
     * Written by the version-check worker thread just before it posts the dialog, and read when
     * the positive button is pressed.
     */
    private String downloadApkEndpoint;

    @SuppressWarnings("unused")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        LOG_TAG = getApplicationContext().getPackageName();
        Log.d(LOG_TAG, "onCreate: start");
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        // Only permissions not yet granted are requested, and nothing waits for the answer, so the
        // version check and page load start at once.
        requestPermissions(
                MainActivity.this,
                Arrays.asList(
                        Manifest.permission.REQUEST_INSTALL_PACKAGES,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                )
        );
        // The dialog must exist before startVersionChecker runs, because the runnable that the
        // worker posts calls show() on it.
        updateAlertDialog = getAlertDialog();
        startVersionChecker();

        mWebView = findViewById(R.id.webView);
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        // Activity-result launchers must be registered while the activity is being created, before
        // it starts, so this cannot move into onShowFileChooser.
        ActivityResultLauncher<Intent> mGetContent = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), result -> {
                    if (mUploadMessage != null) {
                        Intent data = result.getData();
                        // A cancelled pick returns no Intent; passing null tells the WebView that
                        // the chooser ended with no files.
                        if (data == null) {
                            mUploadMessage.onReceiveValue(null);
                            return;
                        }
                        ClipData clipData = data.getClipData();
                        Uri[] uris;
                        // A multi-file pick arrives as ClipData, so three picked files give an
                        // array of three URIs; otherwise parseResult reads the single data URI,
                        // and it returns null for a non-OK result code.
                        if (clipData == null) {
                            uris = WebChromeClient.FileChooserParams
                                    .parseResult(result.getResultCode(), data);
                        } else {
                            List<Uri> uriList = new ArrayList<>();
                            for (int i = 0; i < clipData.getItemCount(); i++) {
                                uriList.add(clipData.getItemAt(i).getUri());
                            }
                            uris = uriList.toArray(new Uri[0]);
                        }
                        mUploadMessage.onReceiveValue(uris);
                    }
                });

        mWebView.setWebChromeClient(new WebChromeClient() {
            @SuppressWarnings("unused")
            @Override
            public boolean onShowFileChooser(WebView view,
                                             ValueCallback<Uri[]> filePathCallback,
                                             WebChromeClient.FileChooserParams fileChooserParams) {
                // The callback is kept for the result handler, and returning true tells the
                // WebView that this app will invoke it.
                mUploadMessage = filePathCallback;
                Intent intent = fileChooserParams.createIntent();
                mGetContent.launch(intent);
                return true;
            }
        });

        mWebView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs after every page load, because each new page gets a fresh window object; it
                // redirects the page's print calls to printDocument through the "Android" bridge.
                mWebView.loadUrl("javascript:window.print = function() {Android.printDocument();}");
            }
        });

        // Page script sees this activity as window.Android, but only methods marked
        // @JavascriptInterface, here printDocument, can be called.
        mWebView.addJavascriptInterface(MainActivity.this, "Android");

        // Every launch tags the start address with this source parameter.
        mWebView.loadUrl(BuildConfig.ADV_LOAD_URI + "?utm_source=adv-mobile-app");

        Log.d(LOG_TAG, "onCreate: finished");
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void printDocument() {
        runOnUiThread(() -> {
            String jobName = "Print document";
            PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
            PrintDocumentAdapter printAdapter = mWebView.createPrintDocumentAdapter("Document");
            PrintAttributes.Builder builder = new PrintAttributes.Builder();
            printManager.print(jobName, printAdapter, builder.build());
        });
    }

    /**
     * Null, empty or fully granted lists send no request; otherwise the missing permissions are
     * requested together with request code 1.
     */
    private void requestPermissions(Activity activity, List<String> permissionsList) {
        if (permissionsList == null || permissionsList.isEmpty() )
            return;
        List<String> requestedPermissionsList = new ArrayList<>();
        for (String name : permissionsList)
            if (activity.checkSelfPermission(name) != PackageManager.PERMISSION_GRANTED)
                requestedPermissionsList.add(name);
        if (!requestedPermissionsList.isEmpty())
            ActivityCompat.requestPermissions(activity, requestedPermissionsList.toArray(new String[0]), 1);
    }

    /**
     * Both buttons share one listener: the positive button downloads whatever downloadApkEndpoint
     * holds at click time, and either button then cancels the dialog.
     */
    private AlertDialog getAlertDialog() {
        DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    startDownloadApk(downloadApkEndpoint);
                    break;
            }
            updateAlertDialog.cancel();
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.message)
                .setPositiveButton(R.string.positive, dialogClickListener)
                .setNegativeButton(R.string.negative, dialogClickListener);
        return builder.create();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the WebView history while there is any; otherwise the default back
        // handling applies.
        if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * A null or empty address is ignored. The download runs on a one-off single-thread executor,
     * and shutdown right after execute still lets the queued task finish before the thread ends.
     */
    private void startDownloadApk(String endpoint) {
        Log.d(LOG_TAG, "download: " + endpoint);
        if (endpoint == null || endpoint.isEmpty())
            return;
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            String sdCardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            String newDir = sdCardPath + "/Download";
            // The file is named after the installed package and version, for example <external
            // storage>/Download/p-v1.2.apk for package p at version 1.2.
            String apkFilePath = newDir + "/" + VersionUtils.getPackageName(this) + "-v" + VersionUtils.getVersionName(this) + ".apk";
            // If the download fails, nothing is installed.
            if (!VersionUtils.saveResponseOutput(endpoint, apkFilePath))
                return;
            VersionUtils.installApkFile(this, new File(apkFilePath));
        });
        executor.shutdown();
    }

    /**
     * The app update takes precedence: when the remote version differs and an ABI-matching address
     * exists, the dialog is posted and the browser check is skipped. Otherwise the browser's major
     * version is compared.
     */
    private void startVersionChecker() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        Runnable showUpdateAlertDialog = () -> {
            // The check may finish after the activity has started closing, and showing a dialog on
            // a finishing or destroyed activity would fail.
            if (!isFinishing() && !isDestroyed())
                updateAlertDialog.show();
        };
        String endpoint = VersionUtils.getCheckEndpoint();
        executor.execute(() -> {
            VersionsModel response = VersionUtils.getResponseJson(endpoint, VersionsModel.class);
            // For example "120.0.6099.144" gives 120; if the package is absent, the empty version
            // gives 0, which isLowerChromeVersion never treats as lower.
            long localChromeVersionMajor = VersionUtils.parseVersionMajor(VersionUtils.getWebViewVersion(getApplicationContext()));
            if (response == null)
                return;
            // Any difference in the version string counts as an update, whether the remote version
            // is newer or older.
            if (!VersionUtils.isSameVersion(response)) {
                String apkUrl = response.getDownloadApkUrl();
                if (!(apkUrl == null || apkUrl.isEmpty())) {
                    downloadApkEndpoint = apkUrl;
                    handler.post(showUpdateAlertDialog);
                    return;
                }
            }
            // For example, a local 110 and a remote "120.1" give 110 < 120, so the browser address
            // is offered.
            if (VersionUtils.isLowerChromeVersion(localChromeVersionMajor, response.chromeVersion)) {
                String apkUrl = response.chromeVersion.url;
                if (!(apkUrl == null || apkUrl.isEmpty())) {
                    downloadApkEndpoint = apkUrl;
                    handler.post(showUpdateAlertDialog);
                }
            }
        });
        executor.shutdown();
    }
}
