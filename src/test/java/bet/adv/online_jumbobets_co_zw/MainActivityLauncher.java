package bet.adv.online_jumbobets_co_zw;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Paths;

import stubs.UpdateServer;

/**
 * Starts the app as its Android host does: MainActivity under Robolectric, with stubs/UpdateServer
 * serving stubs/data as the update server. Run by the README's start command, not by the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityLauncher {

    @Test
    public void start() throws Exception {
        UpdateServer.start(Paths.get("stubs/data"));
        MainActivity activity = MainActivityTest.start();
        MainActivityTest.awaitUpdateCheck();
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("MainActivity: " + shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl()
                + (dialog != null && dialog.isShowing() ? ", update dialog shown" : ", no update dialog"));
    }
}
