/*
 * Shows a static about screen from the activity_about layout, with an up arrow that closes it and
 * two text views whose links respond to taps.
 */
package community.peers.license.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.widget.TextView;

import community.peers.license.R;

public class AboutActivity extends AppCompatActivity {

    TextView about_text;
    TextView about_text1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setTitle("About");

        about_text = findViewById(R.id.about_text);
        about_text1 = findViewById(R.id.about_text1);

        // Without a link movement method, links inside the text render but do not react to taps.
        about_text.setMovementMethod(LinkMovementMethod.getInstance());
        about_text1.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow reports the platform home id, and finishing returns to whichever screen
            // started this one.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
