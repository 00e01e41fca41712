/*
 * Lists licenses from the remote catalogue and lets the user filter them by name. search builds a
 * GET through MetaDB with the current filter, cancelling any earlier request, and
 * updateLicenseList turns the @graph reply into rows for a SimpleAdapter. The search menu item
 * toggles a text box in the action bar, and every edit in that box reruns search. search_box_open
 * decides whether the box's text is used as the filter. Tapping a row opens LicenseActivity with
 * that row's licenseId, and the about item opens AboutActivity.
 */
package community.peers.license.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import community.peers.license.R;
import community.peers.license.network.MetaDB;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    LinearLayout loading_icon;
    ListView layout_licenses;
    EditText layout_search_box;

    JsonObjectRequest apiRequest;
    RequestQueue apiRequestQueue;

    SearchView searchView;
    SimpleAdapter simpleAdapter;
    /**
     * True while the action bar shows the search box; search reads the box text only when this is
     * set and otherwise sends an empty filter.
     */
    boolean search_box_open = false;

    Menu appMenu;

    /**
     * Rebuilt on every response together with the adapter, so a row position from the click
     * handler indexes the same list the adapter shows.
     */
    ArrayList<HashMap<String, String>> licenses;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        loading_icon = findViewById(R.id.progress_loader);
        layout_licenses = findViewById(R.id.license_list);
        layout_search_box = findViewById(R.id.search_box);

        apiRequestQueue = Volley.newRequestQueue(this);

        // On the first load the search bar is closed, so the request carries an empty name filter.
        search();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.app_menu, menu);
        // Kept so toggleSearchBar can swap the search item's icon between search and close.
        appMenu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_item_search:
                toggleSearchBar();
                break;
            case R.id.menu_item_about:
                showAboutPage();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        // Returning true marks the search and about items as handled.
        return true;
    }

    void toggleSearchBar() {
        ActionBar action = getSupportActionBar();

        // Close search bar
        if(search_box_open) {
            // Pressing close while the box has text only clears it, which fires afterTextChanged
            // and reloads the full list; a second press on the now empty box closes the bar.
            if(layout_search_box.getText().toString().equals("")) {
                action.setDisplayShowCustomEnabled(true);
                appMenu.findItem(R.id.menu_item_search).setIcon(ContextCompat.getDrawable(this,R.drawable.ic_search));
                unfocusSearchBox();
                // Removing the custom view and restoring the title puts the plain action bar back.
                action.setCustomView(null);
                action.setDisplayShowTitleEnabled(true);
                search_box_open = false;
            }
            else {
                layout_search_box.setText("");
            }
        }
        // Open search bar
        else {
            action.setDisplayShowCustomEnabled(true);
            action.setDisplayShowTitleEnabled(false);
            action.setCustomView(R.layout.search_bar);
            // The box inside the newly inflated custom view is a new view, so the field is
            // refreshed and a new watcher is attached each time the bar opens.
            layout_search_box = findViewById(R.id.search_box);

            layout_search_box.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    // This runs on every edit, so typing "MIT" sends up to three requests, each
                    // one cancelling the one before.
                    search();
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                }
            });

            focusSearchBox();
            appMenu.findItem(R.id.menu_item_search).setIcon(ContextCompat.getDrawable(this,R.drawable.ic_close));

            // This is set last; the watcher fires only on later edits, by which time search sees
            // the bar as open.
            search_box_open = true;
        }
    }

    void focusSearchBox() {
        layout_search_box.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(layout_search_box, InputMethodManager.SHOW_IMPLICIT);
    }

    void unfocusSearchBox() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(layout_search_box.getWindowToken(), 0);
    }

    void search() {
        // Cancelling the pending request keeps an older, slower reply from overwriting the list
        // for the newer filter.
        if(apiRequest != null)
            apiRequest.cancel();

        loading_icon.setVisibility(View.VISIBLE);

        String filter = "";

        if(search_box_open)
            filter = layout_search_box.getText().toString();

        apiRequest = new JsonObjectRequest
                (Request.Method.GET, MetaDB.buildLicensesUrl(filter), null, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        updateLicenseList(response);
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        loading_icon.setVisibility(View.GONE);
                        Toast.makeText(MainActivity.this, R.string.request_failed, Toast.LENGTH_LONG).show();
                    }
                });

        apiRequestQueue.add(apiRequest);
    }

    void updateLicenseList(JSONObject data) {
        licenses = new ArrayList<>();

        // Add license to each row's map and then to array
        try {
            // getString throws on a missing id, licenseId or name, which ends the loop, but rows
            // parsed before that point are still shown. comment uses optString, which yields an
            // empty string when the key is absent.
            JSONArray graph = data.getJSONArray("@graph");
            for(int i=0; i<graph.length(); i++) {
                JSONObject aLicense = graph.getJSONObject(i);

                HashMap<String, String> aLicenseValues = new HashMap<>();
                aLicenseValues.put("id", aLicense.getString("@id"));
                aLicenseValues.put("licenseId", aLicense.getString("spdx:licenseId"));
                aLicenseValues.put("name", aLicense.getString("spdx:name"));
                aLicenseValues.put("comment", aLicense.optString("rdfs:comment"));

                licenses.add(aLicenseValues);
            }
        }
        catch(Exception e) {
        }

        // Maps each row's licenseId and name values onto the two text views of list_item, in
        // matching order.
        String[] licenseFrom = new String[] {"licenseId", "name"};
        int[] licenseTo = new int[] { R.id.list_license_id,R.id.list_license_name};

        // Draw rows with text views
        simpleAdapter = new SimpleAdapter(this, licenses, R.layout.list_item, licenseFrom, licenseTo);
        layout_licenses.setAdapter(simpleAdapter);

        // Set row click handler
        layout_licenses.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes licenses directly, which works because the adapter was built on
                // this same list.
                readLicense(licenses.get(position).get("licenseId"));
            }
        });

        loading_icon.setVisibility(View.GONE);
        layout_licenses.setVisibility(View.VISIBLE);
    }

    void readLicense(String licenseId) {
        Intent intent = new Intent(this, LicenseActivity.class);
        intent.putExtra("licenseId", licenseId);
        startActivity(intent);
    }

    void showAboutPage() {
        Intent intent = new Intent(this, AboutActivity.class);
        startActivity(intent);
    }
}
