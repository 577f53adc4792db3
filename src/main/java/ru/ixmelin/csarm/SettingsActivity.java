package ru.ixmelin.csarm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The worker's name and address, and the settings: server address, notifications and how long the
 * photos of closed orders are kept.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        final SharedPreferences sPref = getSharedPreferences(Constant.PREFERENCES_NAME, Context.MODE_PRIVATE);
        ((TextView) findViewById(R.id.settings_user_name)).setText(sPref.getString(Constant.USER_NAME, ""));
        ((TextView) findViewById(R.id.settings_user_address)).setText(sPref.getString(Constant.USER_ADDRESS, ""));
        final EditText server = (EditText) findViewById(R.id.settings_server);
        // Shows Constant.DOMAIN until an address has been saved.
        server.setText(sPref.getString(Constant.SERVER_ADDRESS, Constant.DOMAIN));
        final CheckBox gcmOn = (CheckBox) findViewById(R.id.settings_gcm_on);
        // Notifications default to on.
        gcmOn.setChecked(sPref.getBoolean(Constant.GCM_ON, true));
        final EditText archivePeriod = (EditText) findViewById(R.id.settings_archive_period);
        archivePeriod.setText(String.valueOf(sPref.getInt(Constant.PHOTO_ARCHIVE_PERIOD, 30)));

        findViewById(R.id.settings_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String address = server.getText().toString().trim();
                // A blank address, after trimming, cancels the whole save, so nothing is written.
                if (address.isEmpty()) {
                    Toast.makeText(SettingsActivity.this, R.string.settings_empty_server, Toast.LENGTH_SHORT).show();
                    return;
                }
                SharedPreferences.Editor ed = sPref.edit();
                ed.putString(Constant.SERVER_ADDRESS, address);
                ed.putBoolean(Constant.GCM_ON, gcmOn.isChecked());
                // An empty field leaves the stored period as it was.
                if (!archivePeriod.getText().toString().isEmpty()) {
                    ed.putInt(Constant.PHOTO_ARCHIVE_PERIOD, Integer.parseInt(archivePeriod.getText().toString()));
                }
                // apply() writes in the background, so the toast can appear before the values
                // reach disk.
                ed.apply();
                Toast.makeText(SettingsActivity.this, R.string.settings_saved, Toast.LENGTH_SHORT).show();
            }
        });
        findViewById(R.id.settings_soap_log).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getBaseContext(), SoapLogActivity.class));
            }
        });
    }
}
