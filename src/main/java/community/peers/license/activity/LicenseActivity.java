/*
 * Shows one license in detail. onCreate reads the licenseId extra, uses it as the title, binds the
 * views and sends a single GET for that license through a Volley queue. The JSON reply goes to
 * inflateView, which fills the name, full text and optional standard header, then swaps the
 * loading indicator for the page. A failed request only hides the indicator and shows a toast, so
 * the page stays hidden.
 */
package community.peers.license.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import community.peers.license.R;
import community.peers.license.network.MetaDB;

import org.json.JSONObject;

public class LicenseActivity extends AppCompatActivity {

    String licenseId;
    RequestQueue queue;

    ScrollView layout_page;
    TextView license_view_name;
    TextView license_view_text;
    TextView license_view_header;
    TextView license_view_header_id;
    LinearLayout loading_icon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_license);

        // MainActivity.readLicense puts this extra before starting the screen.
        licenseId = getIntent().getStringExtra("licenseId");

        setTitle(licenseId);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Elements
        layout_page = findViewById(R.id.layout_page);
        loading_icon = findViewById(R.id.progress_loader);
        license_view_name = findViewById(R.id.license_view_name);
        license_view_text = findViewById(R.id.license_view_text);
        license_view_header = findViewById(R.id.license_view_header);
        license_view_header_id = findViewById(R.id.license_view_header_id);

        // This call must come after the view lookups, because both request callbacks touch
        // loading_icon and the page views.
        retrieveLicense();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // queue is assigned in retrieveLicense, which onCreate always calls, so it is set by the
        // time the activity is destroyed; stopping it ends the queue's dispatching for this
        // screen.
        queue.stop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    void retrieveLicense() {
        queue = Volley.newRequestQueue(this);

        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.GET, MetaDB.buildLicenseUrl(licenseId), null, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        inflateView(response);
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        loading_icon.setVisibility(View.GONE);
                        Toast.makeText(LicenseActivity.this, R.string.request_failed, Toast.LENGTH_LONG).show();
                    }
                });

        queue.add(jsObjRequest);
    }

    void inflateView(JSONObject data){
        try {
            // Only the first entry of the @graph array is read, so for a reply like
            // {"@graph":[{...},{...}]} the second object is ignored.
            JSONObject graph = data.getJSONArray("@graph").getJSONObject(0);

            license_view_name.setText(graph.getString("spdx:name"));
            license_view_text.setText(graph.getString("spdx:licenseText"));

            // The header label and text keep their layout state unless the license has a non-empty
            // standard header.
            if(!graph.getString("spdx:standardLicenseHeader").equals("")){
                license_view_header_id.setVisibility(View.VISIBLE);
                license_view_header.setText(graph.getString("spdx:standardLicenseHeader"));
            }
        }
        catch(Exception e) {

        }

        // This runs after the try even when a key is missing, so the page is revealed with
        // whatever fields were set before that point.
        loading_icon.setVisibility(View.GONE);
        layout_page.setVisibility(View.VISIBLE);
    }
}
