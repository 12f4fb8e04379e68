/*
 * A Unity activity that keeps a Google account credential for the YouTube scope. onCreate builds
 * the credential and restores the chosen account name from saved state or preferences.
 * chooseAccount opens the picker, and onActivityResult stores the picked name in the field, the
 * credential and the preferences. Saved state and preferences both use ACCOUNT_KEY. New intents
 * are passed on to the Firebase MessageForwardingService.
 */
package com.selrifen.glviewlibrary;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.firebase.messaging.MessageForwardingService;

import java.util.Arrays;

public class UnityYoutubeActivity extends Unity3DActivity {
    public final static String ACCOUNT_KEY = "youtubeAccountName";
    public final static int REQUEST_ACCOUNT_PICKER = 1;
    public final static int REQUEST_AUTHORIZATION = 2;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_ACCOUNT_PICKER:
                // The result is used only when it is OK and carries a name; a cancelled pick keeps
                // the previous account.
                if (resultCode == Activity.RESULT_OK && data != null
                        && data.getExtras() != null) {
                    String accountName =
                            data.getExtras().getString(AccountManager.KEY_ACCOUNT_NAME);
                    if (accountName != null) {
                        mChosenAccountName = accountName;
                        credential.setSelectedAccountName(accountName);
                        saveAccount();
                    }
                }
                break;

            case REQUEST_AUTHORIZATION:
                // A refused authorization sends the user back to the account picker.
                if (resultCode != Activity.RESULT_OK) {
                    chooseAccount();
                }
                break;

        }
    }

    private static final String[] YOUTUBE_SCOPES = { "https://www.googleapis.com/auth/youtube" };
    private String mChosenAccountName;
    public GoogleAccountCredential credential;
    public final HttpTransport transport = AndroidHttp.newCompatibleTransport();
    public final JsonFactory jsonFactory = new GsonFactory();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // 重新创建前释放已有的Unity播放器
        if (mUnityPlayer != null) {
            mUnityPlayer.quit();
            mUnityPlayer = null;
        }
        super.onCreate(savedInstanceState);

        credential =
                GoogleAccountCredential.usingOAuth2(
                        getApplicationContext(), Arrays.asList(YOUTUBE_SCOPES));
        credential.setBackOff(new ExponentialBackOff());

        // 恢复已选择的账号
        if (savedInstanceState != null) {
            mChosenAccountName = savedInstanceState.getString(ACCOUNT_KEY);
        } else {
            loadAccount();
        }

        credential.setSelectedAccountName(mChosenAccountName);
    }

    private void loadAccount() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        mChosenAccountName = sp.getString(ACCOUNT_KEY, null);
    }

    private void saveAccount() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // apply writes the preference asynchronously.
        sp.edit().putString(ACCOUNT_KEY, mChosenAccountName).apply();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(ACCOUNT_KEY, mChosenAccountName);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Intent message = new Intent(this, MessageForwardingService.class);
        // Re-sends the intent's extras to MessageForwardingService with the receive action, so the
        // service handles them as an incoming message.
        message.setAction("com.google.android.c2dm.intent.RECEIVE");
        message.putExtras(intent);
        startService(message);
    }

    public String getChosenAccountName() {
        return mChosenAccountName;
    }

    public void chooseAccount() {
        this.startActivityForResult(credential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
    }

    /**
     * Clears the field and the stored preference but leaves the credential's selected account
     * unchanged.
     */
    public void clearAccount() {
        if (mChosenAccountName != null) {
            mChosenAccountName = null;
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            sp.edit().remove(ACCOUNT_KEY).apply();
        }
    }
}
