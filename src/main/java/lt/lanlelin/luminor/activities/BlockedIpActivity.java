package lt.lanlelin.luminor.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import lt.lanlelin.luminor.AppContext;
import lt.lanlelin.luminor.R;

/**
 * The page shown when the bank's server refuses this device's IP address. Its texts are in the
 * language of the country the server named ("translation_language"), with the IP it saw.
 */
public class BlockedIpActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blocked_ip);

        String language = getIntent().getStringExtra("translation_language");
        language = language == null ? "en" : language.toLowerCase();
        String publicIp = getIntent().getStringExtra("public_ip");

        AppContext app = AppContext.getInstance();
        ((TextView) findViewById(R.id.blocked_title)).setText(app.getTextForLocale(R.string.blocked_access_title, language));
        ((TextView) findViewById(R.id.blocked_text)).setText(
                app.getTextForLocale(R.string.blocked_access_text, language) + " " + (publicIp == null ? "" : publicIp.trim()));
    }
}
