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
            // A copy of the log is taken under the model lock, and the upload runs outside it.
            synchronized (userModel) {
                log = new JSONArray(userModel.log.toString());
            }
            JSONObject request = ApiClient.newBaseRequest();
            request.put("log", log);
            ApiClient.postJsonNoLevel(request, "/post", userId, password, 1L);
            UserModel model = VPNApplicationImpl.vpnState;
            // The sent entries are dropped only after the post returns without throwing; entries
            // added during the upload stay. On any exception the whole log is kept.
            synchronized (model) {
                JSONArray rest = new JSONArray();
                for (int i = log.length(); i < model.log.length(); i++) rest.put(model.log.get(i));
                model.log = rest;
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
