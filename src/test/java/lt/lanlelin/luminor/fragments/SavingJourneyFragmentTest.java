/*
 * Robolectric tests for the savings journey web screen, each hosted through WebTestHost.host. The
 * screen loads the journey URL with the stored easy-login token passed as a session cookie, and
 * exposes an "Android" bridge whose addPhoto opens an image chooser. A chosen image is copied into
 * a cache file prefixed mib_sj, and its path is handed back to the page through
 * javascript:getPhotoUrl. The WebViewClient then serves that file when the page requests it.
 * Another test covers the goal flow through the deposits overview and back to the goal. Native
 * graphics mode makes the Bitmap calls produce real PNG data for the copy to read.
 */
package lt.lanlelin.luminor.fragments;

import static lt.lanlelin.luminor.web.WebTestHost.host;
import static lt.lanlelin.luminor.web.WebTestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.CookieManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.util.Collections;

import app.constants.Endpoints;
import app.user.AppUserSettings;
import lt.lanlelin.luminor.AppContext;
import lt.lanlelin.luminor.R;
import lt.lanlelin.luminor.activities.MainActivity;
import lt.lanlelin.luminor.utils.CookieUtils;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SavingJourneyFragmentTest {

    /**
     * The bridge is reached only as an Object, so each public method with that name is invoked by
     * reflection. If none matches, nothing happens, and arguments that do not fit the parameters
     * make invoke throw.
     */
    private static void call(Object bridge, String method, Object... args) throws Exception {
        for (java.lang.reflect.Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(method)) {
                m.setAccessible(true);
                m.invoke(bridge, args);
            }
        }
    }

    @Test
    public void journeyLoadsWithTheSessionAndTakesAPicture() throws Exception {
        AppContext.getInstance().setKeepAlive(true);
        // The easy-login token is saved before hosting, and the journey URL's cookies must then
        // carry it under the name _session_token.
        AppUserSettings.getInstance().saveCookies(Collections.singletonList(CookieUtils.createCookie("easyLoginSessionToken", "easy-1")));
        MainActivity activity = host(new SavingJourneyFragment(), null);
        WebView webView = activity.findViewById(R.id.savingsWebView);
        assertEquals(Endpoints.SAVINGS_JOURNEY_URL, shadowOf(webView).getLastLoadedUrl());
        assertTrue(CookieManager.getInstance().getCookie(Endpoints.SAVINGS_JOURNEY_URL).contains("_session_token=easy-1"));

        call(shadowOf(webView).getJavascriptInterface("Android"), "addPhoto");
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(109, chooser.requestCode);
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());

        // A 40x30 PNG written to the cache directory is returned as the chooser result. The copy
        // finishes in the background, so the test polls until the page is handed the getPhotoUrl
        // call.
        File photo = new File(activity.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        waitFor(() -> shadowOf(webView).getLastLoadedUrl().startsWith("javascript:getPhotoUrl("));
        String js = shadowOf(webView).getLastLoadedUrl();
        // The path sits between the quote that ends the prefix and the closing quote and
        // parenthesis, the last two characters.
        String path = js.substring("javascript:getPhotoUrl('".length(), js.length() - 2);
        assertTrue(path, new File(path).getName().startsWith("mib_sj") && new File(path).length() > 0);

        WebViewClient client = shadowOf(webView).getWebViewClient();
        WebResourceResponse served = client.shouldInterceptRequest(webView, "file://" + path);
        assertNotNull(served.getData());
        assertNull(client.shouldInterceptRequest(webView, "file://" + activity.getCacheDir() + "/mib_sj1"));
    }

    @Test
    public void goalOperationOpensDepositsAndTheDialogReturnsToTheGoal() throws Exception {
        MainActivity activity = host(new SavingJourneyFragment(), null);
        WebView webView = activity.findViewById(R.id.savingsWebView);
        // Goal g7 loads the deposits overview. When the journey page later finishes in its dialog
        // state, the WebView loads the blank savings URL with g7 appended, so the goal id is kept
        // between the two steps.
        call(shadowOf(webView).getJavascriptInterface("Android"), "proceedGoalOperation", "g7");
        waitFor(() -> Endpoints.DEPOSITS_OVERVIEW_URL.equals(shadowOf(webView).getLastLoadedUrl()));
        assertEquals(Endpoints.DEPOSITS_OVERVIEW_URL, shadowOf(webView).getLastLoadedUrl());

        shadowOf(webView).getWebViewClient().onPageFinished(webView, Endpoints.SAVINGS_JOURNEY_URL + "#home&ui-state=dialog");
        assertEquals(Endpoints.SAVINGS_BLANK_URL + "g7", shadowOf(webView).getLastLoadedUrl());
    }

    /** A gallery app whose photos carry no display name. */
    public static class NamelessGallery extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // One row whose display name is null, so a name lookup on the chosen URI finds
            // nothing.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{null});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Reports PNG for every URI this provider answers.
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Test
    public void aPhotoWithoutADisplayNameIsRecognisedByItsPath() throws Exception {
        Uri chosen = Uri.parse("content://gallery.example/photos/7.png");
        // The provider is registered under the URI's authority, and the resolver hands out a fresh
        // stream of the PNG bytes each time the URI is opened.
        Robolectric.setupContentProvider(NamelessGallery.class, chosen.getAuthority());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(chosen, () -> new ByteArrayInputStream(png.toByteArray()));
        MainActivity activity = host(new SavingJourneyFragment(), null);
        WebView webView = activity.findViewById(R.id.savingsWebView);
        call(shadowOf(webView).getJavascriptInterface("Android"), "addPhoto");
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();

        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(chosen));
        // Right after the result, the page is told to run loadPhoto. Once the copy is done,
        // getPhotoUrl is called with a mib_sj cache path, even though the provider gave no name.
        assertEquals("javascript:loadPhoto()", shadowOf(webView).getLastLoadedUrl());
        waitFor(() -> shadowOf(webView).getLastLoadedUrl().startsWith("javascript:getPhotoUrl("));
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("/mib_sj"));
    }
}
