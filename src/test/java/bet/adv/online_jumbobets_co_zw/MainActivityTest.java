/*
 * Robolectric tests that run MainActivity against the local HTTPS stub, which serves files under
 * target/served as the update server, and check the page load, the permission request, the update
 * dialog and download, the file chooser, printing and the back key. Each update test writes a
 * versions JSON, starts the activity, waits for the background check and reads the latest dialog,
 * through serveVersions, start and awaitUpdateCheck in that order. The stub binds once per JVM, so
 * every test shares one server and one served folder, and serve() resets the versions file before
 * each test.
 */
package bet.adv.online_jumbobets_co_zw;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.UpdateServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ShadowFileChooserParams.class)
public class MainActivityTest {

    private static final Path SERVED = Paths.get("target/served");
    /**
     * Path of the versions file that the check fetches from the stub. With ADV_APP_NAME "x" and
     * BUILD_TYPE "debug" it resolves to target/served/app-online/x_debug.json.
     */
    private static final Path VERSIONS = SERVED.resolve(
            "app-online/" + BuildConfig.ADV_APP_NAME + "_" + BuildConfig.BUILD_TYPE + ".json");
    /**
     * The stub serves this URL from target/served/app-online/app.apk, which the download test
     * writes.
     */
    private static final String APK_URL = "https://updates.example/app-online/app.apk";
    private static final String ARM32_URL = "https://updates.example/app-online/app-arm32.apk";
    /**
     * Single quotes become double quotes in serveVersions. "newer" differs from the build's
     * VERSION_NAME, and the tests that use it expect a dialog.
     */
    private static final String NEWER = "{'latest': 'newer', 'arm64-v8a': {'url': '" + APK_URL + "'}}";
    private static final String PAGE = "https://sportsbook.example/?utm_source=adv-mobile-app";

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void serve() throws Exception {
        // The folder must exist before serveVersions writes into it. Deleting the file stops one
        // test's versions leaking into the next; with no file the stub answers 404.
        Files.createDirectories(VERSIONS.getParent());
        Files.deleteIfExists(VERSIONS);
        // Binds only on the first test of the JVM; later calls return at once.
        UpdateServer.start(SERVED);
    }

    @Test
    public void opensThePageFullScreenWithTheBridge() {
        MainActivity activity = start();
        WebView webView = activity.findViewById(R.id.webView);
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertSame(activity, shadowOf(webView).getJavascriptInterface("Android"));
        assertFalse(activity.getSupportActionBar().isShowing());
    }

    @Test
    public void asksOnlyForPermissionsNotGranted() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // READ_EXTERNAL_STORAGE is granted, so only the other two are expected, in this order.
        assertArrayEquals(new String[] {Manifest.permission.REQUEST_INSTALL_PACKAGES, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(start()).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void newerVersionIsDownloadedAndInstalledOnPositive() throws Exception {
        byte[] apk = "new version".getBytes(UTF_8);
        Files.write(SERVED.resolve("app-online/app.apk"), apk);
        // The app saves the APK under Download (read back below), so the folder must exist first.
        new File(Environment.getExternalStorageDirectory(), "Download").mkdirs();
        // Registers an activity that handles ACTION_VIEW of content URIs with the APK MIME type,
        // so the package manager can resolve the install intent.
        ComponentName installer = new ComponentName("installer", "installer.Install");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("content");
        filter.addDataType("application/vnd.android.package-archive");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(installer);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(installer, filter);

        AlertDialog dialog = updateDialog(NEWER);
        assertEquals(app.getString(R.string.message), shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent started = null;
        // The download runs off the main thread. Each pass sleeps 10 ms, runs what was posted to
        // the main looper and takes the next started activity, skipping any that is not
        // ACTION_VIEW. It gives up after 500 passes, about 5 s.
        for (int i = 0; i < 500 && (started == null || !Intent.ACTION_VIEW.equals(started.getAction())); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(app).getNextStartedActivity();
        }
        assertEquals("application/vnd.android.package-archive", started.getType());
        // The install intent points through the app's FileProvider authority, not at the file
        // path.
        assertTrue(started.getData().toString().startsWith("content://" + BuildConfig.APPLICATION_ID + ".fileprovider/"));
        File saved = new File(Environment.getExternalStorageDirectory(),
                "Download/" + BuildConfig.APPLICATION_ID + "-v" + BuildConfig.VERSION_NAME + ".apk");
        assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void negativeClosesTheDialogWithoutDownload() throws Exception {
        AlertDialog dialog = updateDialog(NEWER);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        // No log line starting "download: " means no download began.
        assertFalse(logged("download: "));
    }

    @Test
    public void thirtyTwoBitDeviceDownloadsItsOwnPackage() throws Exception {
        // An empty 64-bit ABI list makes the device count as 32-bit, so the armeabi-v7a URL is
        // expected over arm64-v8a.
        ShadowBuild.setSupported64BitAbis(new String[0]);
        updateDialog("{'latest': 'newer', 'arm64-v8a': {'url': '" + APK_URL + "'}, 'armeabi-v7a': {'url': '" + ARM32_URL + "'}}")
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(logged("download: " + ARM32_URL));
    }

    @Test
    public void noPackageForTheDeviceStillChecksChrome() throws Exception {
        installChrome("119.0.6045.0");
        // The JSON has no entry for any ABI, yet Chrome 119 is older than the listed 120, so a
        // dialog is still expected.
        assertTrue(updateDialog("{'latest': 'newer', 'chromeVersion': {'latest': '120.0.6099.0', 'url': '" + APK_URL + "'}}").isShowing());
    }

    @Test
    public void versionsThatAreNotJsonAreNoUpdate() throws Exception {
        serveVersions("<html>Sign in</html>");
        // A body that does not parse as JSON yields null, which the app treats as no update.
        assertNull(VersionUtils.getResponseJson(VersionUtils.getCheckEndpoint(), VersionsModel.class));
    }

    @Test
    public void noDialogWhenTheActivityIsGoneBeforeTheCheckEnds() throws Exception {
        serveVersions(NEWER);
        // The activity is created and destroyed at once, so the check finishes after it is gone;
        // no dialog may appear.
        Robolectric.buildActivity(MainActivity.class).create().destroy();
        awaitUpdateCheck();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void olderChromeOffersItsUpdate() throws Exception {
        installChrome("119.0.6045.0");
        // sameVersionWithChrome sets latest to the build's own version, so only Chrome
        // (119.0.6045.0 against 120.0.6099.0) can trigger the dialog.
        assertTrue(updateDialog(sameVersionWithChrome("120.0.6099.0")).isShowing());
    }

    @Test
    public void noDialogWhenVersionAndChromeAreCurrent() throws Exception {
        installChrome("120.0.6099.0");
        assertNull(updateDialog(sameVersionWithChrome("120.0.6099.0")));
    }

    @Test
    public void pickedFilesGoBackToThePage() {
        MainActivity activity = start();
        WebView webView = activity.findViewById(R.id.webView);
        Uri first = Uri.parse("content://files/1");
        Uri second = Uri.parse("content://files/2");
        List<Uri[]> received = new ArrayList<>();

        Intent chooser = new Intent(Intent.ACTION_GET_CONTENT);
        // The same Intent object returned by createIntent is passed to receiveResult below, which
        // is how Robolectric matches the result to this chooser.
        assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, received::add, chooserParams(chooser)));
        // A result carrying two URIs in ClipData must reach the page as both, in order.
        ClipData clipData = ClipData.newRawUri("files", first);
        clipData.addItem(new ClipData.Item(second));
        Intent picked = new Intent();
        picked.setClipData(clipData);
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, picked);

        Intent singleChooser = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, received::add, chooserParams(singleChooser));
        // A single URI in the data with no ClipData is expected to come back as a one-element
        // array.
        shadowOf(activity).receiveResult(singleChooser, Activity.RESULT_OK, new Intent().setData(first));

        Intent cancelledChooser = new Intent(Intent.ACTION_PICK);
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, received::add, chooserParams(cancelledChooser));
        // A cancelled pick must still call the callback, with null, so the page's chooser is
        // released.
        shadowOf(activity).receiveResult(cancelledChooser, Activity.RESULT_CANCELED, null);

        assertArrayEquals(new Uri[] {first, second}, received.get(0));
        assertArrayEquals(new Uri[] {first}, received.get(1));
        assertNull(received.get(2));
    }

    @Test
    public void pagePrintGoesToThePrintManager() {
        WebView webView = start().findViewById(R.id.webView);
        // Finishing the page makes the app load a script that replaces window.print with a call to
        // the Android bridge.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, PAGE);
        assertEquals("javascript:window.print = function() {Android.printDocument();}", shadowOf(webView).getLastLoadedUrl());
        ((MainActivity) shadowOf(webView).getJavascriptInterface("Android")).printDocument();
        // Robolectric does not report the print feature, so the expected result of printDocument
        // is this log line.
        assertTrue(logged("Feature android.software.print not available"));
    }

    @Test
    public void backKeyGoesBackInTheWebView() {
        MainActivity activity = start();
        WebView webView = activity.findViewById(R.id.webView);
        ShadowWebView shadow = shadowOf(webView);
        shadow.pushEntryToHistory(PAGE);
        shadow.pushEntryToHistory("https://sportsbook.example/next");
        // With two history entries, the back key is consumed (true) and the WebView returns to
        // PAGE.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(PAGE, webView.getUrl());
    }

    /**
     * Package-private so MainActivityLauncher can reuse it. setup() takes the activity through
     * create, start and resume, which starts the update check.
     */
    static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void installChrome(String versionName) {
        PackageInfo chrome = new PackageInfo();
        // The Chrome version compared against chromeVersion.latest comes from this installed
        // package.
        chrome.packageName = "com.android.chrome";
        chrome.versionName = versionName;
        shadowOf(app.getPackageManager()).installPackage(chrome);
    }

    private static String sameVersionWithChrome(String chromeLatest) {
        return "{'latest': '" + BuildConfig.VERSION_NAME + "', 'arm64-v8a': {'url': '" + APK_URL + "'},"
                + " 'chromeVersion': {'latest': '" + chromeLatest + "', 'url': '" + APK_URL + "'}}";
    }

    /** Serves the versions JSON, written with ' for ", as the update server's versions file. */
    private static void serveVersions(String versions) throws Exception {
        // Every ' becomes ", so an apostrophe inside a value would also be turned into a quote.
        Files.write(VERSIONS, versions.replace('\'', '"').getBytes(UTF_8));
    }

    /** Serves the versions JSON, starts the app and returns the update dialog that its check shows, or null. */
    private static AlertDialog updateDialog(String versions) throws Exception {
        serveVersions(versions);
        start();
        awaitUpdateCheck();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Waits until the update check has read the versions and ended, then runs what it posted. */
    static void awaitUpdateCheck() throws InterruptedException {
        // Keeps waiting while no log line starting "remote: " has appeared, or while any thread's
        // stack still has a frame whose method name contains startVersionChecker. It stops after
        // 500 × 10 ms, about 5 s, without failing; idling the main looper then runs what the check
        // posted, such as the dialog.
        for (int i = 0; i < 500 && (!logged("remote: ") || Thread.getAllStackTraces().values().stream()
                .flatMap(Arrays::stream).anyMatch(f -> f.getMethodName().contains("startVersionChecker"))); i++)
            Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean logged(String start) {
        // Matches by prefix over every log line recorded so far.
        return ShadowLog.getLogs().stream().anyMatch(log -> log.msg.startsWith(start));
    }

    private static WebChromeClient.FileChooserParams chooserParams(Intent intent) {
        // Fixed to MODE_OPEN_MULTIPLE with no accept types; createIntent returns the caller's
        // Intent so each test can match the result to its chooser.
        return new WebChromeClient.FileChooserParams() {
            @Override public Intent createIntent() { return intent; }
            @Override public int getMode() { return MODE_OPEN_MULTIPLE; }
            @Override public String[] getAcceptTypes() { return new String[0]; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
        };
    }

    /** Stands in for the WebView engine's parseResult, which Robolectric lacks: the picked file's URI. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ShadowFileChooserParams {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            // Wraps the result's data URI in a one-element array, ignoring the result code and any
            // ClipData.
            return new Uri[] {data.getData()};
        }
    }
}
