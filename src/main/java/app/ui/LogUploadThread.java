package app.ui;

import com.obdator.app.VPNApplicationImpl;

import app.billing.Credentials;
import app.billing.UserModel;
import app.vpnapi.ApiClient;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LogUploadThread extends Thread {

    public final Credentials credentials;

    public LogUploadThread(Credentials credentials) {
        this.credentials = credentials;
    }

    @Override
    public final void run() {
        try {
            String userId = this.credentials.getAccount();
            String password = this.credentials.password;
            UserModel userModel = VPNApplicationImpl.vpnState;
            JSONArray log;
            // The log array is read under the model lock, and the upload runs outside it.
            synchronized (userModel) {
                log = userModel.log;
            }
            JSONObject request = ApiClient.newBaseRequest();
            request.put("log", log);
            ApiClient.postJsonNoLevel(request, "/post", userId, password, 1L);
            UserModel model = VPNApplicationImpl.vpnState;
            // The log is reset only after the post returns without throwing. On any exception it
            // is kept.
            synchronized (model) {
                model.log = new JSONArray();
                model.save();
            }
            // Wakes threads waiting on this object. A failure skips the notify.
            synchronized (this) {
                notify();
            }
        } catch (Exception e) {
        }
    }
}
