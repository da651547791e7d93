/*
 * Gson mapping of the remote update descriptor: the latest app version, APK addresses keyed by
 * ABI, and the browser's latest version and address.
 */
package bet.adv.online_jumbobets_co_zw;

import android.os.Build;

import com.google.gson.annotations.SerializedName;

public class VersionsModel {
    public String latest;

    @SerializedName(ARM_64)
    public UrlModel arm64;

    @SerializedName(ARM_32)
    public UrlModel arm32;

    public ChromeVersionsModel chromeVersion;

    static final String ARM_64 = "arm64-v8a";
    static final String ARM_32 = "armeabi-v7a";

    public static class UrlModel {
        public String url;
    }

    public static class ChromeVersionsModel {
        public String latest;
        public String url;
    }

    /**
     * Any 64-bit ABI selects arm64, otherwise arm32; the result is null if that entry is absent.
     */
    public String getDownloadApkUrl() {
        UrlModel model = Build.SUPPORTED_64_BIT_ABIS.length > 0 ? this.arm64 : this.arm32;
        return model != null ? model.url : null;
    }
}
