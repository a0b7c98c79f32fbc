package com.lorlatia.mathgame;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lorlatia.mathgame.Database.DataBaseHelper;
import com.lorlatia.methods.HttpPostRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Sign-in with mail and password, started for result by MainActivity.OpenLoginActivity. On
 * success the user is stored in the database, USER_TOKEN is set to the user token and the result
 * carries logged_in=true. A refusal is shown in errorText and the screen stays.
 */
public class LoginActivity extends AppCompatActivity {

    EditText mailValue, passwordValue;
    Button loginBtn;
    TextView backBtn, errorText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.AppTheme);
        setContentView(R.layout.activity_login);

        mailValue = findViewById(R.id.mailValue);
        passwordValue = findViewById(R.id.passwordValue);
        loginBtn = findViewById(R.id.loginBtn);
        backBtn = findViewById(R.id.backBtn);
        errorText = findViewById(R.id.errorText);

        errorText.setVisibility(View.GONE);

        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Login();
            }
        });

        // Closing without signing in leaves no result data, so MainActivity changes nothing.
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Refuses an empty field without a request; otherwise posts mail and password (URL-encoded)
     * to the sign-in API. The button stays disabled while the request runs.
     */
    public void Login() {
        final String mail = String.valueOf(mailValue.getText()).trim();
        String password = String.valueOf(passwordValue.getText());

        if (mail.equals("") || password.equals("")) {
            ShowError(getString(R.string.login_empty));
            return;
        }

        String body;
        try {
            body = "mail=" + URLEncoder.encode(mail, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            ShowError(getString(R.string.login_error));
            return;
        }

        errorText.setVisibility(View.GONE);
        loginBtn.setEnabled(false);

        HttpPostRequest httpAsync = new HttpPostRequest(null, new HttpPostRequest.TaskListener() {
            @Override
            public void onFinished(String result) {
                if (isFinishing())
                    return;
                loginBtn.setEnabled(true);
                OnLoginResult(result);
            }
        });
        httpAsync.execute(getString(R.string.domain) + "app_upload/applications/users/api/login/", body);
    }

    /**
     * Expects {"status":"ok","mail","usertoken","publictoken"}; anything else ("" on a failed
     * request, status "error" or bad JSON) is shown as a login error.
     */
    void OnLoginResult(String result) {
        try {
            JSONObject mainObject = new JSONObject(result);
            if (!mainObject.getString("status").equals("ok")) {
                ShowError(getString(R.string.login_error));
                return;
            }
            String mail = mainObject.getString("mail");
            String usertoken = mainObject.getString("usertoken");
            String publictoken = mainObject.getString("publictoken");

            DataBaseHelper DBHelper = new DataBaseHelper(this);
            DBHelper.insertUser(mail, usertoken, publictoken);
            DBHelper.closeDatabase();

            // UpdateUserData reads ud from USER_TOKEN.
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            editor.putString("USER_TOKEN", usertoken);
            editor.apply();

            setResult(RESULT_OK, new Intent().putExtra("logged_in", true));
            finish();
        } catch (JSONException | IOException | SQLiteException e) {
            e.printStackTrace();
            ShowError(getString(R.string.login_error));
        }
    }

    void ShowError(String message) {
        errorText.setText(message);
        errorText.setVisibility(View.VISIBLE);
    }
}
