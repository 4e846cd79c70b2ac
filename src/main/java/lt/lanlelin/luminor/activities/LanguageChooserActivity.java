package lt.lanlelin.luminor.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.user.AppUserSettings;
import lt.lanlelin.luminor.R;

/**
 * The first start's language choice. The choice is stored and the splash runs again, now
 * routing past this screen.
 */
public class LanguageChooserActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language_chooser);
        findViewById(R.id.language_lt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choose("lt_LT");
            }
        });
        findViewById(R.id.language_en).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choose("en_US");
            }
        });
    }

    private void choose(String language) {
        AppUserSettings.getInstance().setCurrentUserLanguage(language);
        startActivity(new Intent(this, ActivitySplash.class));
        finish();
    }
}
