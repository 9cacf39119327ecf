/*
 * Settings menu that keeps four string values (three push notification settings and the private
 * profile flag) received as extras, hands them to the privacy and push screens, and takes back
 * their updates through one activity result launcher. The user type stored under "UserInfo"
 * decides whether the security title, password and email entries are hidden or wired up. Every
 * entry shares one timestamp, so a tap less than a second after any accepted tap is ignored. On
 * back, the current four values are returned to the caller as the result.
 */
package com.lanranex.Activities.Profile.Activities.Configuration;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.lanranex.Constants.Constants;
import com.lanranex.Constants.Tools;
import com.lanranex.R;

public class ConfigurationProfileActivity extends AppCompatActivity {

    // Notificaciones push
    private String notificationPushFollow;
    /**
     * Like the other three values, this is null when no extras arrived and is passed on unchanged
     * to the screens launched below.
     */
    private String notificationPushRouteReview;
    private String notificationPushReminder;

    // Perfil privado
    private String perfilPrivado;

    /**
     * Shared by the privacy and push screens; both return the same set of extras, which its
     * callback copies back into the fields.
     */
    private ActivityResultLauncher<Intent> activityResultUpdateConfigurationProfile;

    /**
     * One timestamp for all entries, so a tap on one entry also blocks taps on every other entry
     * for delayClick milliseconds.
     */
    private long mLastClickTime = 0;
    /**
     * Milliseconds; taps at 5000 and 5600 ms of elapsed time leave the second ignored, since 600
     * is below 1000.
     */
    private final Integer delayClick = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configuration_profile);

        // Falls back to USER_TYPE_NORMAL when no value is stored, which shows the password and
        // email entries.
        int userType = getSharedPreferences("UserInfo", MODE_PRIVATE).getInt("userType", Constants.USER_TYPE_NORMAL);

        // Registered in onCreate, before the activity starts, as registerForActivityResult
        // requires.
        initActivityResultLauncher();

        if (getIntent().getExtras() != null) {
            notificationPushFollow = getIntent().getExtras().getString("notificationPushFollow");
            notificationPushRouteReview = getIntent().getExtras().getString("notificationPushRouteReview");
            notificationPushReminder = getIntent().getExtras().getString("notificationPushReminder");
            perfilPrivado = getIntent().getExtras().getString("perfilPrivado");
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView title = findViewById(R.id.main_toolbar_title);

        TextView textViewCambiarContrasena = findViewById(R.id.textViewCambiarContrasena);
        TextView textViewPrivacidadCuenta = findViewById(R.id.textViewPrivacidadCuenta);
        TextView textViewNotificacionesPush = findViewById(R.id.textViewNotificacionesPush);
        TextView textViewCuentasBloqueadas = findViewById(R.id.textViewCuentasBloqueadas);
        TextView textViewCambiarEmail = findViewById(R.id.textViewCambiarEmail);
        TextView textViewTitleSeguridad = findViewById(R.id.textViewTitleSeguridad);
        TextView textViewEliminarCuenta = findViewById(R.id.textViewEliminarCuenta);

        // Set toolbar
        title.setText(getResources().getString(R.string.configuration));
        title.setPadding(0, 0, ((int) Tools.convertDpToPixel(getResources().getInteger(R.integer.spacing_item_toolbar), this)), 0);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        toolbar.setNavigationIcon(R.drawable.ic_back);

        // Config based on user type
        if (userType != Constants.USER_TYPE_NORMAL) {
            textViewTitleSeguridad.setVisibility(View.GONE);
            textViewCambiarContrasena.setVisibility(View.GONE);
            textViewCambiarEmail.setVisibility(View.GONE);
        } else {
            textViewCambiarEmail.setOnClickListener(v-> {
                // Uses elapsedRealtime, which keeps counting through sleep and ignores wall clock
                // changes.
                if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                Intent config = new Intent(getApplicationContext(), ModifyEmailActivity.class);
                startActivity(config);
            });

            textViewCambiarContrasena.setOnClickListener(v-> {
                if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                Intent config = new Intent(getApplicationContext(), ModifyPasswordActivity.class);
                startActivity(config);
            });
        }

        // Launched through the result launcher so changes made on the privacy screen come back
        // into the fields.
        textViewPrivacidadCuenta.setOnClickListener(v-> {
            if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            Intent config = new Intent(getApplicationContext(), PrivacyAccountActivity.class);
            config.putExtra("notificationPushFollow", notificationPushFollow);
            config.putExtra("notificationPushRouteReview", notificationPushRouteReview);
            config.putExtra("notificationPushReminder", notificationPushReminder);
            config.putExtra("perfilPrivado", perfilPrivado);
            activityResultUpdateConfigurationProfile.launch(config);
        });

        textViewNotificacionesPush.setOnClickListener(v-> {
            if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            Intent config = new Intent(getApplicationContext(), NotificationsPushActivity.class);
            config.putExtra("notificationPushFollow", notificationPushFollow);
            config.putExtra("notificationPushRouteReview", notificationPushRouteReview);
            config.putExtra("notificationPushReminder", notificationPushReminder);
            config.putExtra("perfilPrivado", perfilPrivado);
            activityResultUpdateConfigurationProfile.launch(config);
            // The event is logged after launching, on each accepted tap.
            Tools.logFirebaseEvent(getApplicationContext(), new String[]{"to"}, new String[]{"notificaciones configuracion"}, "open");
        });

        // Started without the launcher, so the blocked accounts screen returns nothing here.
        textViewCuentasBloqueadas.setOnClickListener(v-> {
            if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            Intent config = new Intent(getApplicationContext(), BlockedAccountsActivity.class);
            startActivity(config);
            Tools.logFirebaseEvent(getApplicationContext(), new String[]{"to"}, new String[]{"cuentas bloqueadas"}, "open");
        });

        // Started without the launcher; no result is read back.
        textViewEliminarCuenta.setOnClickListener(v-> {
            if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            Intent config = new Intent(getApplicationContext(), DeleteAccountActivity.class);
            startActivity(config);
        });
    }

    private void initActivityResultLauncher() {
        activityResultUpdateConfigurationProfile = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // Only a RESULT_OK result with extras replaces the stored values. The reminder
                    // value comes back from the push screen only.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent data = result.getData();
                        if (data != null) {
                            if (data.getExtras() != null) {
                                // getStringExtra returns null for a missing key, so an absent
                                // follow, route review or private profile extra clears the stored
                                // value.
                                notificationPushFollow = data.getStringExtra("notificationPushFollow");
                                notificationPushRouteReview = data.getStringExtra("notificationPushRouteReview");
                                if (data.hasExtra("notificationPushReminder")) {
                                    notificationPushReminder = data.getStringExtra("notificationPushReminder");
                                }
                                perfilPrivado = data.getStringExtra("perfilPrivado");
                            }
                        }
                    }
                }
        );
    }

    /**
     * Sends the toolbar's back arrow through onBackPressed so the result below is also set on that
     * path.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        // Always returns RESULT_OK with the current follow, route review, reminder and private
        // profile values, even when nothing changed.
        Intent intent = new Intent();
        intent.putExtra("notificationPushFollow", notificationPushFollow);
        intent.putExtra("notificationPushRouteReview", notificationPushRouteReview);
        intent.putExtra("notificationPushReminder", notificationPushReminder);
        intent.putExtra("perfilPrivado", perfilPrivado);
        // setResult comes before super.onBackPressed so the result is in place when the activity
        // finishes.
        setResult(RESULT_OK, intent);
        super.onBackPressed();
    }
}
