// Stand-in for the lock maker's SDK and for the merchant API behind it (a server that issues
// access tokens and pairs locks): it answers at once, on the calling thread, with no network.
package com.linka.linkaapikit.module.api;

import android.content.Context;

import com.linka.linkaapikit.module.Lock.BLE.BluetoothLEDevice;
import com.linka.linkaapikit.module.model.Linka;
import com.linka.linkaapikit.module.widget.LockController;

import java.util.UUID;

import okhttp3.ResponseBody;
import retrofit2.Response;

public final class LinkaMerchantAPIServiceImpl {

    public interface LinkaMerchantAPICallbacks {
        void progressCallback(boolean success, int pass);

        void callback(Linka linka, boolean success, boolean fail, int failCode);

        void successCallback(LockController lockController);
    }

    /** The HTTP status the token endpoint answers with. */
    public static int tokenHttpStatus = 200;

    private static String accessToken;

    private LinkaMerchantAPIServiceImpl() {
    }

    public static boolean hasAccessToken() {
        return accessToken != null;
    }

    public static void clearAccessToken() {
        accessToken = null;
    }

    /** Issues a fresh access token. */
    public static void fetch_access_token(ResponseCallback<LinkaMerchantAPIServiceResponse> callback) {
        if (tokenHttpStatus != 200) {
            callback.onResponse(Response.error(tokenHttpStatus, ResponseBody.create(null, "")));
            return;
        }
        LinkaMerchantAPIServiceResponse body = new LinkaMerchantAPIServiceResponse();
        body.statusCode = 200;
        body.message = "OK";
        body.access_token = UUID.randomUUID().toString();
        callback.onResponse(Response.success(body));
    }

    /** True for a successful answer whose body says 200; its token becomes the access token. */
    public static boolean check(Response<LinkaMerchantAPIServiceResponse> response, boolean showError, Context context) {
        if (response == null || !response.isSuccessful() || response.body() == null || response.body().statusCode != 200) {
            return false;
        }
        accessToken = response.body().access_token;
        return true;
    }

    /** Registers access keys for the lock, pairs it and hands over its controller; needs a token. */
    public static void tryPreparePairingUp(BluetoothLEDevice device, LinkaMerchantAPICallbacks callbacks) {
        Linka linka = Linka.makeLinka(device);
        if (!hasAccessToken()) {
            callbacks.callback(linka, false, true, 401);
            return;
        }
        callbacks.progressCallback(true, 0);
        callbacks.progressCallback(true, 1);
        callbacks.callback(linka, true, false, 0);
        callbacks.successCallback(new LockController(linka));
    }
}
