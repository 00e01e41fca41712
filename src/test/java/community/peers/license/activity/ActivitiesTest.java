/*
 * Drives the app's main, license and about screens under Robolectric against a local MetaDB server
 * process started once per JVM, and checks what each screen shows. Helpers open a screen, then
 * poll with waitFor, which idles the main looper between sleeps so that responses posted back to
 * the main thread are delivered. Tests read state straight from the activities' fields, such as
 * the list adapter, the pending API request, the app menu and the loading views. The browse,
 * search and license tests rely on the server returning the five IDs in ALL, in that order, with
 * the names and texts asserted below.
 */
package community.peers.license.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.android.volley.Request;

import community.peers.license.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The app's jobs, run through its activities against the MetaDB stand-in in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class ActivitiesTest {

    /**
     * Order matters: openMain compares row IDs with this list by equals, and several tests pick
     * index 3, which is "GPL-2.0+".
     */
    static final List<String> ALL = Arrays.asList("MIT", "ISC", "0BSD", "GPL-2.0+", "LGPL-2.1-only");

    @BeforeClass
    public static void startMetaDB() throws IOException {
        // One stand-in for the JVM: each Robolectric sandbox's MetaDB reads the property as it loads.
        if (System.getProperty("metadb.endpoint") != null)
            return;
        // Runs the Python script with "0" as its only argument and reads the first line it prints
        // as the endpoint value; that line must arrive before any test can run.
        Process server = new ProcessBuilder("python3", "stubs/metadb.py", "0")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Destroys the server process when the JVM exits, since no test stops it.
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        System.setProperty("metadb.endpoint",
                new BufferedReader(new InputStreamReader(server.getInputStream())).readLine());
    }

    /**
     * Polls up to 400 times with a 25 ms sleep, so the limit is about 10 seconds plus idle time.
     * The final assert fails the test if the condition never turns true.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            // Runs queued main-thread tasks so callbacks posted by the network layer update the
            // views before the next check.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Throws ClassCastException if the found view is not a TextView, and NullPointerException if
     * the ID is not under parent.
     */
    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Builds each row afresh with a null convertView and collects its ID text.
     */
    static List<String> rowIds(MainActivity main) {
        List<String> ids = new ArrayList<>();
        ListAdapter adapter = main.layout_licenses.getAdapter();
        // A null adapter, before the first response, yields an empty list, so waitFor keeps
        // polling instead of failing with NullPointerException.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++)
            ids.add(text(adapter.getView(i, null, main.layout_licenses), R.id.list_license_id));
        return ids;
    }

    static MainActivity openMain() throws InterruptedException {
        // setup() takes the activity through create, start and resume, which is when the initial
        // list request is issued.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> rowIds(main).equals(ALL));
        return main;
    }

    static LicenseActivity openLicense(Intent intent) throws InterruptedException {
        LicenseActivity license = Robolectric.buildActivity(LicenseActivity.class, intent).setup().get();
        // The page becomes visible only once the license request completes, so the loading icon
        // must be hidden by then.
        waitFor(() -> license.layout_page.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, license.loading_icon.getVisibility());
        return license;
    }

    static Intent licenseIntent(String licenseId) {
        return new Intent(RuntimeEnvironment.getApplication(), LicenseActivity.class).putExtra("licenseId", licenseId);
    }

    /**
     * Returns the drawable resource the search item's icon was created from, letting tests compare
     * it with R.drawable IDs.
     */
    static int iconOf(MainActivity main) {
        return shadowOf(main.appMenu.findItem(R.id.menu_item_search).getIcon()).getCreatedFromResId();
    }

    static boolean keyboardShown(Activity activity) {
        return shadowOf((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible();
    }

    @Test
    public void browseListsEveryLicenseIdOverItsName() throws InterruptedException {
        MainActivity main = openMain();
        View row = main.layout_licenses.getAdapter().getView(3, null, main.layout_licenses);
        assertEquals("GNU General Public License v2.0 or later", text(row, R.id.list_license_name));
        assertEquals(View.GONE, main.loading_icon.getVisibility());
        assertEquals(View.VISIBLE, main.layout_licenses.getVisibility());
    }

    @Test
    public void searchOpensTheBoxAndEachEditNarrowsTheList() throws InterruptedException {
        MainActivity main = openMain();
        main.appMenu.performIdentifierAction(R.id.menu_item_search, 0);
        ActionBar bar = main.getSupportActionBar();
        assertSame(main.layout_search_box, bar.getCustomView());
        // Zero means the title flag was cleared while the search box replaced it.
        assertEquals(0, bar.getDisplayOptions() & ActionBar.DISPLAY_SHOW_TITLE);
        assertTrue(keyboardShown(main));
        assertEquals(R.drawable.ic_close, iconOf(main));

        // Keeps the request issued at start-up so the test can check that typing cancels it.
        Request<?> pending = main.apiRequest;
        main.layout_search_box.setText("gnu");
        assertTrue(pending.isCanceled());
        // The edit triggers a new request at once; its URL carries the query as the name
        // parameter.
        assertTrue(main.apiRequest.getUrl().endsWith("?name=gnu"));
        waitFor(() -> rowIds(main).equals(Arrays.asList("GPL-2.0+", "LGPL-2.1-only")));
    }

    @Test
    public void closeEmptiesTheBoxThenClosesTheBar() throws InterruptedException {
        MainActivity main = openMain();
        main.appMenu.performIdentifierAction(R.id.menu_item_search, 0);
        // The server matches "zero" only to 0BSD, so the list must narrow to that single row.
        main.layout_search_box.setText("zero");
        waitFor(() -> rowIds(main).equals(Collections.singletonList("0BSD")));

        // With text in the box, the close action only empties it and keeps the bar; the list then
        // refills to all five IDs.
        main.appMenu.performIdentifierAction(R.id.menu_item_search, 0);
        ActionBar bar = main.getSupportActionBar();
        assertEquals("", main.layout_search_box.getText().toString());
        assertSame(main.layout_search_box, bar.getCustomView());
        waitFor(() -> rowIds(main).equals(ALL));

        // With the box already empty, the same action closes the bar: no custom view, title back,
        // keyboard hidden, search icon restored.
        main.appMenu.performIdentifierAction(R.id.menu_item_search, 0);
        assertNull(bar.getCustomView());
        assertNotEquals(0, bar.getDisplayOptions() & ActionBar.DISPLAY_SHOW_TITLE);
        assertFalse(keyboardShown(main));
        assertEquals(R.drawable.ic_search, iconOf(main));
    }

    @Test
    public void tappingARowShowsThatLicense() throws InterruptedException {
        MainActivity main = openMain();
        // Position 3 and row ID 3 select the fourth row, "GPL-2.0+"; the view argument is null
        // because no row view is needed.
        main.layout_licenses.performItemClick(null, 3, 3);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(LicenseActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("GPL-2.0+", intent.getStringExtra("licenseId"));

        LicenseActivity license = openLicense(intent);
        assertEquals("GPL-2.0+", license.getTitle().toString());
        assertEquals("GNU General Public License v2.0 or later", license.license_view_name.getText().toString());
        assertTrue(license.license_view_text.getText().toString().startsWith("You may copy"));
        assertTrue(license.license_view_header.getText().toString().startsWith("This program is free software"));
        // The GPL entry has header text, so its header label is shown.
        assertEquals(View.VISIBLE, license.license_view_header_id.getVisibility());
    }

    @Test
    public void headerLabelStaysHiddenWithoutAHeaderAndThePageShowsWithoutALicense() throws InterruptedException {
        LicenseActivity mit = openLicense(licenseIntent("MIT"));
        assertEquals("MIT License", mit.license_view_name.getText().toString());
        // MIT has no header, so the label stays GONE.
        assertEquals(View.GONE, mit.license_view_header_id.getVisibility());

        // An unknown ID still ends with the page visible, as openLicense demands, but with an
        // empty name.
        LicenseActivity unknown = openLicense(licenseIntent("NO-SUCH-LICENSE"));
        assertEquals("", unknown.license_view_name.getText().toString());
    }

    @Test
    public void offlineBothScreensHideTheLoaderAndSaySo() throws Exception {
        // Every connection goes through a proxy on a port that nothing listens on.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // Closing the socket frees the port it was bound to, so connections to it are refused.
        closed.close();
        ProxySelector direct = ProxySelector.getDefault();
        // Sends every URI through an HTTP proxy at the closed address, so each request fails
        // without reaching the server.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, closed.getLocalSocketAddress()));
            }

            // Left empty: the failure is meant to reach the app's error handling, not be retried
            // here.
            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            LicenseActivity license = Robolectric.buildActivity(LicenseActivity.class, licenseIntent("MIT")).setup().get();
            // Each screen must hide its own loader after its request fails.
            for (LinearLayout loader : new LinearLayout[] {main.loading_icon, license.loading_icon})
                waitFor(() -> loader.getVisibility() == View.GONE);
            // One toast per failed screen; the latest one must be the request_failed message.
            assertEquals(2, ShadowToast.shownToastCount());
            assertEquals(main.getString(R.string.request_failed), ShadowToast.getTextOfLatestToast());
        } finally {
            // Restores the previous selector so later tests in the JVM connect directly again.
            ProxySelector.setDefault(direct);
        }
    }

    @Test
    public void aboutOpensFromTheMenuAndItsLinksRespondToTaps() throws InterruptedException {
        MainActivity main = openMain();
        main.appMenu.performIdentifierAction(R.id.menu_item_about, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        assertEquals("About", about.getTitle().toString());

        // Both about views must hold at least one URLSpan; only the first one is tapped.
        for (TextView view : new TextView[] {about.about_text, about.about_text1}) {
            Spanned text = (Spanned) view.getText();
            URLSpan link = text.getSpans(0, text.length(), URLSpan.class)[0];
            // Taps where the view's own layout places the link, however the host measures text.
            Layout layout = view.getLayout();
            int start = text.getSpanStart(link);
            int line = layout.getLineForOffset(start);
            float x = 0;
            // Advances x one pixel at a time until the nearest offset reaches the link's start. If
            // the link starts at offset 6, x stops about halfway across character 5, and the tap
            // lands near the start of the link.
            while (layout.getOffsetForHorizontal(line, x) < start)
                x++;
            x += view.getTotalPaddingLeft();
            // One pixel below the line top keeps y inside the link's line rather than on the
            // boundary with the line above.
            float y = view.getTotalPaddingTop() + layout.getLineTop(line) + 1;
            long now = SystemClock.uptimeMillis();
            // A DOWN and an UP at the same point and time form a tap, which should open the link
            // as an ACTION_VIEW intent carrying its URL.
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
            Intent opened = shadowOf(about).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(link.getURL(), opened.getDataString());
        }
    }

    @Test
    public void upArrowFinishesTheLicenseAndAboutScreens() throws InterruptedException {
        // Covers both the license screen, which waits for its page to load, and the about screen,
        // which needs no intent extras.
        AppCompatActivity[] screens = {
                openLicense(licenseIntent("MIT")),
                Robolectric.buildActivity(AboutActivity.class).setup().get()};
        for (AppCompatActivity screen : screens) {
            assertNotEquals(0, screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
            // clickMenuItem returns true only if the activity handled the home item; handling it
            // must finish the screen.
            assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
            assertTrue(screen.isFinishing());
        }
    }
}
