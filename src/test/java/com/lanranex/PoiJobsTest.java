/*
 * Robolectric tests that drive the point-of-interest screens end to end against the backend that
 * BackendTestBase provides. Each test builds a screen from the intent the app would send, acts on
 * its views, then checks what the views show and what the server's store recorded. Server-side
 * changes are not ready right after a tap, so tests poll with waitUntil and idle the main looper
 * so posted work runs. Private helpers open the details screen once a language is chosen, find the
 * info tab, read list rows, tap a MapView with touch events, feed a photo through the chooser and
 * cropper, and build the screens an activity started. Screens started for a result are built by
 * hand, and their result is delivered back with receiveResult only after they finish.
 */
package com.lanranex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanranex.Activities.General.ImageExpandedGalleryActivity;
import com.lanranex.Activities.General.WebViewActivity;
import com.lanranex.Activities.Map.Activities.AddNewPoiMapActivity;
import com.lanranex.Activities.Map.Activities.AddNewPoiMapInformationActivity;
import com.lanranex.Activities.Map.Activities.AddNewPoiSuggestedList;
import com.lanranex.Activities.POIDetails.Activities.EditPOIDetailsActivity;
import com.lanranex.Activities.POIDetails.Activities.InputReviewActivity;
import com.lanranex.Activities.POIDetails.Activities.POIDetailsMapActivity;
import com.lanranex.Activities.POIDetails.Activities.PoiDetailsActivity;
import com.lanranex.Activities.POIDetails.Activities.UpdateUbicationPoiMapActivity;
import com.lanranex.Constants.Constants;
import com.lanranex.CustomViews.CustomEditTextEditInfo;
import com.lanranex.CustomViews.CustomSpinnerEditInfo;
import com.lanranex.Fragments.POIDetails.Fragments.PoiDetailsTabInfoFragment;
import com.mapbox.geojson.Feature;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import backend.Store;

/** The POI jobs: details, languages, audio, save, review, report, share, photos, own map, edit, propose. */
public class PoiJobsTest extends BackendTestBase {

    /**
     * Runs before every test. Constants.poiDetailsOpened is static, so without this reset its
     * value would carry over between tests in the same JVM and results could depend on test order.
     */
    @Before
    public void freshStart() {
        // A new app process: the guest's count of opened POIs starts again.
        Constants.poiDetailsOpened = 0;
    }

    /** The details screen as the map opens it for a tapped POI, once its details have arrived. */
    private PoiDetailsActivity details(String idPoi, String name) {
        // The id goes in as a String extra, not an int, alongside the name the screen shows while
        // loading.
        Intent intent = new Intent().putExtra("idPoi", idPoi).putExtra("namePoi", name);
        // setup() runs create, start, resume and makes the activity visible, so the layout exists
        // on return, but the details request may still be outstanding.
        PoiDetailsActivity activity = Robolectric.buildActivity(PoiDetailsActivity.class, intent).setup().get();
        // languageSelected is null until the screen has chosen a language for the POI's text;
        // callers assert on the filled fields right after this wait.
        waitUntil(() -> activity.languageSelected != null);
        return activity;
    }

    /**
     * Casting to TextView means an id of a non-text view throws ClassCastException; toString turns
     * the CharSequence into a String that assertEquals can compare.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The item view at a position of a list on screen. */
    private static View row(RecyclerView list, int position) {
        // Only bound, laid-out holders are found; a row not yet bound or scrolled off screen gives
        // null, which the assertion below reports with its position.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("no row " + position, holder);
        return holder.itemView;
    }

    @Test
    public void viewPoiDetails() {
        // Signed in as user 1, who is the subject of the rating and related-list data below.
        signIn(1);
        PoiDetailsActivity activity = details("1", "Museo del Prado");

        assertEquals("Museo del Prado", text(activity, R.id.fichaEdificioName));
        assertEquals("Madrid, España", text(activity, R.id.textViewLocation));
        assertEquals("Centro cultural", text(activity, R.id.textViewCategory));
        assertEquals("Juan de Villanueva", text(activity, R.id.textViewArchitect));
        // The expected text goes through the same format resource as the app, so only the count
        // "2" is really being checked, in any locale.
        assertEquals(activity.getString(R.string.num_ratings_title, "2"), text(activity, R.id.textViewNumReviews));
        RecyclerView reviews = activity.findViewById(R.id.recyclerViewReviews);
        assertEquals(2, reviews.getAdapter().getItemCount());
        RecyclerView related = activity.findViewById(R.id.recyclerViewRelatedItems);
        // The related list is filled after the main details; position 0 is read only once it has
        // view type 1, the type whose layout holds textViewNameItem.
        waitUntil(() -> related.getAdapter().getItemViewType(0) == 1);
        assertEquals("Madrid imprescindible", ((TextView) row(related, 0).findViewById(R.id.textViewNameItem)).getText().toString());
    }

    @Test
    public void viewPoiDetailsFromADeepLink() {
        // A VIEW intent with a /poi/<id> path and no idPoi extra, so the id has to be taken from
        // the URI's last path segment, as the assertion on idPoi below shows.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://api.server.example/poi/4"));
        // The controller is kept, not just the activity, so the same screen can be recreated
        // later.
        ActivityController<PoiDetailsActivity> screen = Robolectric.buildActivity(PoiDetailsActivity.class, link).setup();
        PoiDetailsActivity activity = screen.get();
        waitUntil(() -> activity.languageSelected != null);

        assertEquals("4", activity.idPoi);
        assertEquals("Parque del Retiro", text(activity, R.id.main_toolbar_title));

        // Turned, the screen shows the place again.
        screen.recreate();
        // recreate() destroys the activity and builds a new one, so screen.get() must be called
        // again; the earlier reference still points at the destroyed instance.
        waitUntil(() -> screen.get().languageSelected != null);
        // Reading through the info tab's activity also checks that, after recreation, tab() still
        // finds a tab fragment whose view exists.
        assertEquals("Parque del Retiro", text(tab(screen.get()).requireActivity(), R.id.main_toolbar_title));
    }

    @Test
    public void readAPoiInAnotherLanguageThenMachineTranslated() {
        // The Fuente de Cibeles has text in Spanish, its own language, and in French, none in the device's English.
        PoiDetailsActivity activity = details("7", "Fuente de Cibeles");
        // The spinner offers only the languages the POI has text in, here two.
        Spinner languages = activity.findViewById(R.id.dropdown);
        assertEquals(2, languages.getAdapter().getCount());
        // With no text in the device's English, the chosen default is es, so the default is picked
        // from the POI's texts.
        assertEquals("es", activity.languageSelected);
        // Tab titles follow the selected language, so the first tab shows the Spanish section
        // name.
        assertEquals("Historia", activity.tabLayout.getTabAt(0).getText().toString());

        // Selecting fr in the spinner; idling the main looper lets the selection callback and the
        // view updates it posts run before the checks.
        languages.setSelection(1);
        shadowOf(activity.getMainLooper()).idle();
        assertEquals("fr", activity.languageSelected);
        assertEquals("Fontaine de Cybèle", text(activity, R.id.fichaEdificioName));
        assertEquals("Histoire", activity.tabLayout.getTabAt(0).getText().toString());

        // The server's translator (a word-list stand-in) puts the name and the sections into English.
        View translate = tab(activity).getView().findViewById(R.id.textViewTranslate);
        tap(translate);
        // The translation comes back from the server, so the test waits for the activity to switch
        // to en.
        waitUntil(() -> "en".equals(activity.languageSelected));
        // The translate control stays visible after translating, which is what lets the same view
        // be tapped again to go back.
        assertEquals(View.VISIBLE, translate.getVisibility());
        assertEquals("Fountain of Cybèle", text(activity, R.id.fichaEdificioName));
        assertEquals("History", activity.tabLayout.getTabAt(0).getText().toString());
        TextView description = tab(activity).getView().findViewById(R.id.textViewDescription);
        assertEquals("Fountain neoclassical with the goddess Cybèle on a chariot drawn by the lions.", description.getText().toString());

        // "Show original" goes back to the French name and text.
        tap(tab(activity).getView().findViewById(R.id.textViewTranslate));
        // Asserted straight after the tap with no waitUntil, so the original French text is
        // restored without waiting on the server.
        assertEquals("fr", activity.languageSelected);
        assertEquals("Fontaine de Cybèle", text(activity, R.id.fichaEdificioName));
    }

    private static PoiDetailsTabInfoFragment tab(PoiDetailsActivity activity) {
        // Idling first commits any pending fragment transactions so the tab's view exists.
        shadowOf(activity.getMainLooper()).idle();
        // The fragment manager may hold several fragments; the filter keeps the first
        // PoiDetailsTabInfoFragment that has a view, and orElseThrow fails the test when none has
        // one.
        return (PoiDetailsTabInfoFragment) activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof PoiDetailsTabInfoFragment && f.getView() != null).findFirst().orElseThrow();
    }

    @Test
    public void listenToASectionAsAudio() {
        PoiDetailsActivity activity = details("1", "Museo del Prado");
        PoiDetailsTabInfoFragment tab = tab(activity);

        // The server's speech stand-in answers a WAV of the section, which the player loads and starts.
        tap(tab.buttonOpenAudio);
        // Playback starts only after the audio has been fetched and prepared, so isPlaying is
        // polled.
        waitUntil(() -> activity.mediaPlayerAudio.isPlaying());
        assertEquals(View.VISIBLE, activity.constraintLayoutAudio.getVisibility());
        // The player's label matches the first tab's title, the section whose text was read.
        assertEquals(activity.tabLayout.getTabAt(0).getText().toString(), text(activity, R.id.textViewNameAudio));
        // Only one section was requested in this test, so the first audio the store kept is the
        // clip the player loaded.
        byte[] wav = server.store.audio.values().iterator().next();
        // The seek bar's maximum must equal the clip length that wavDuration computes from the
        // same bytes, showing the bar is sized from the loaded clip.
        assertEquals(wavDuration(wav), ((SeekBar) activity.findViewById(R.id.seekBarAudio)).getMax());

        // Tapping the play button while playing pauses the player.
        tap(activity.imageViewPlayAudio);
        assertFalse(activity.mediaPlayerAudio.isPlaying());
    }

    @Test
    public void aSectionWithoutTextHasNoAudio() {
        // The first section's text is emptied in the store before the screen opens, so the screen
        // loads a section with nothing to read.
        server.store.place(1).descriptions.get(0).sections.get(0).description = "";
        PoiDetailsActivity activity = details("1", "Museo del Prado");
        PoiDetailsTabInfoFragment tab = tab(activity);

        tap(tab.buttonOpenAudio);
        // The speech service has nothing to read (rc 101): the app says so and hides the player.
        waitUntil(() -> activity.getString(R.string.cant_load_audio).equals(ShadowToast.getTextOfLatestToast()));
        // The clock is advanced 300 ms so any delayed hiding of the player runs; the check expects
        // INVISIBLE, not GONE.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(View.INVISIBLE, activity.constraintLayoutAudio.getVisibility());
        assertFalse(activity.mediaPlayerAudio.isPlaying());
    }

    @Test
    public void saveAndUnsaveAPoi() {
        signIn(1);
        PoiDetailsActivity activity = details("1", "Museo del Prado");

        // First tap saves; the toast appears only once the server has answered, so it is the
        // signal to check the store.
        tap(activity.findViewById(R.id.buttonSave));
        waitUntil(() -> activity.getString(R.string.alert_poi_saved).equals(ShadowToast.getTextOfLatestToast()));
        // The pair (1, 1) matches the signed-in user and the open POI.
        assertTrue(Store.has(server.store.savedPois, 1, 1));
        assertEquals(activity.getString(R.string.saved_poi), text(activity, R.id.textViewSave));

        // The same button toggles: a second tap removes the saved entry and the label goes back to
        // save_poi.
        tap(activity.findViewById(R.id.buttonSave));
        waitUntil(() -> !Store.has(server.store.savedPois, 1, 1));
        assertEquals(activity.getString(R.string.save_poi), text(activity, R.id.textViewSave));
    }

    @Test
    public void aGuestIsAskedToSignInToSave() {
        // No signIn call in this test.
        PoiDetailsActivity activity = details("1", "Museo del Prado");
        tap(activity.findViewById(R.id.buttonSave));

        // getNextStartedActivity removes and returns the first intent started; it must be the
        // initial sign-in screen, not a save request.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(com.lanranex.Activities.Initial.Activities.InitialActivity.class.getName(), intent.getComponent().getClassName());
        // Nothing was saved for POI 1 under id 0.
        assertFalse(Store.has(server.store.savedPois, 0, 1));
    }

    @Test
    public void rateAndReviewAPoi() {
        signIn(1);
        PoiDetailsActivity activity = details("2", "Palacio Real");
        ((RatingBar) activity.findViewById(R.id.ratingBarReview)).setRating(4);
        ((CustomEditTextEditInfo) activity.findViewById(R.id.editTextReview)).setEditTextValue("Precioso");
        // The rating bar and the review text are set first because the button sends whatever they
        // hold.
        tap(activity.findViewById(R.id.buttonMakeReview));

        // The stored rating and the title both change asynchronously, so each gets its own wait.
        waitUntil(() -> server.store.poiRatings.stream().anyMatch(r -> r.idUser == 1 && r.idItem == 2));
        waitUntil(() -> activity.getString(R.string.thanks_for_your_review).equals(text(activity, R.id.textViewTitleReview)));
        // Once reviewed, the block showing the user's own review becomes visible.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.constraintLayoutUserReview).getVisibility());

        // Then the review is edited on its own screen.
        tap(activity.findViewById(R.id.buttonEditReview));
        // This intent is kept because receiveResult below needs the same intent as the key for the
        // result.
        Intent started = shadowOf(activity).getNextStartedActivity();
        InputReviewActivity input = Robolectric.buildActivity(InputReviewActivity.class, started).setup().get();
        // The edit screen is prefilled with the earlier comment.
        assertEquals("Precioso", ((CustomEditTextEditInfo) input.findViewById(R.id.editTextResena)).getEditTextValue());
        ((RatingBar) input.findViewById(R.id.ratingBarResena)).setRating(2);
        ((CustomEditTextEditInfo) input.findViewById(R.id.editTextResena)).setEditTextValue("Mejor por fuera");
        // editarFicha is the toolbar item that submits the edited review.
        shadowOf(input).clickMenuItem(R.id.editarFicha);
        // The edit screen finishes only after the update has been sent, so waiting on isFinishing
        // orders the store checks after it.
        waitUntil(input::isFinishing);
        // Robolectric does not pass results between activities by itself; the edit screen's result
        // is delivered by hand so the details screen can refresh its rating bar.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, shadowOf(input).getResultIntent());

        // Reads the stored rating for user 1 on POI 2 to check that it now holds the edited
        // values.
        Store.Rating rating = server.store.poiRatings.stream().filter(r -> r.idUser == 1 && r.idItem == 2).findFirst().orElseThrow();
        assertEquals(2.0, rating.rating, 0);
        assertEquals("Mejor por fuera", rating.comment);
        // The details screen shows the new rating of 2 after the result was delivered.
        assertEquals(2.0f, ((RatingBar) activity.findViewById(R.id.ratingBarReview)).getRating(), 0);
    }

    @Test
    public void reportAPoi() {
        signIn(1);
        PoiDetailsActivity activity = details("1", "Museo del Prado");
        // The report item in the options menu opens a single-choice AlertDialog of reasons.
        shadowOf(activity).clickMenuItem(R.id.reportPoi);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Item index 1 is chosen; the store records this index, as the string "1", as the reason.
        shadowOf(dialog).clickOnItem(1);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The report request is sent after the positive button, so its record is polled for.
        waitUntil(() -> !server.store.records("reportPoi").isEmpty());
        Store.Record report = server.store.records("reportPoi").get(0);
        assertEquals("1", report.fields.get("idPoi"));
        assertEquals("1", report.fields.get("reason"));
        waitUntil(() -> activity.getString(R.string.reported_correctly).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void reportingForOtherReasonsNeedsAText() {
        signIn(1);
        PoiDetailsActivity activity = details("1", "Museo del Prado");
        shadowOf(activity).clickMenuItem(R.id.reportPoi);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Index 3 needs a free text; with it empty, the positive button shows a toast and leaves
        // the dialog open.
        shadowOf(dialog).clickOnItem(3);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(activity.getString(R.string.other_text_required), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        // Idling before checking the store makes sure that no report request was posted to run
        // later.
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(server.store.records("reportPoi").isEmpty());
    }

    @Test
    public void reportSomeonesReview() {
        signIn(1);
        PoiDetailsActivity activity = details("1", "Museo del Prado");
        RecyclerView reviews = activity.findViewById(R.id.recyclerViewReviews);
        // Advances the clock 1.1 s so delayed main-thread work for the reviews list runs before
        // its row is used.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // Row 0's overflow button opens a PopupMenu of review actions.
        row(reviews, 0).findViewById(R.id.dropMenuResena).performClick();

        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // ShadowPopupMenu exposes the item listener; calling it with the Report item does what
        // choosing it would.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.reportReview));
        // The confirmation is an androidx AlertDialog, not the framework one, so it is found
        // through ShadowDialog and cast to the appcompat type.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        waitUntil(() -> server.store.poiRatings.stream().anyMatch(r -> r.id == 3001 && r.reported));
        // The toast comes after the server has marked the review reported.
        waitUntil(() -> activity.getString(R.string.review_reported).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void sharePoi() {
        signIn(1);
        PoiDetailsActivity activity = details("1", "Museo del Prado");
        // The share intent is sent only after the server has created a share code, hence the wait
        // below.
        tap(activity.findViewById(R.id.buttonShare));

        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The first stored share code records type and id both as "1" for this POI.
        Store.ShareCode code = server.store.shareCodes.get(0);
        assertEquals("1", code.type);
        assertEquals("1", code.id);
        // The share text is the share_poi string, a newline, then the share host with the code as
        // its i parameter.
        assertEquals(activity.getString(R.string.share_poi) + "\n" + "https://share.server.example?i=" + code.code,
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void viewPoiPhotosFullScreen() {
        PoiDetailsActivity activity = details("1", "Museo del Prado");
        // Tapping the header image opens the full-screen gallery.
        tap(activity.findViewById(R.id.fichaEdificioImage));

        ImageExpandedGalleryActivity gallery = next(activity, ImageExpandedGalleryActivity.class);
        // The counter reads image 1 of 2, built through the same format resource.
        assertEquals(activity.getString(R.string.image_gallery_num_images, "1", "2"), text(gallery, R.id.textViewNumImages));
        assertEquals("laura", text(gallery, R.id.textViewUsername));
        assertEquals("CC BY-SA 4.0", text(gallery, R.id.textViewLicense));

        // Tapping the license opens a WebViewActivity with the license page passed in the URL
        // extra.
        tap(gallery.findViewById(R.id.textViewLicense));
        Intent credits = shadowOf(gallery).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), credits.getComponent().getClassName());
        assertEquals("https://creativecommons.org/licenses/by-sa/4.0/", credits.getStringExtra("URL"));
    }

    @Test
    public void seeThePoiOnItsOwnMap() {
        PoiDetailsActivity activity = details("1", "Museo del Prado");
        tap(activity.findViewById(R.id.buttonMap));

        POIDetailsMapActivity map = next(activity, POIDetailsMapActivity.class);
        // Idling lets the map screen finish setting up its map before it is read.
        shadowOf(map.getMainLooper()).idle();
        MapboxMap mapbox = mapOf(map.findViewById(R.id.mapView));
        // The camera is centred on the POI's coordinates, checked to within 1e-6 degrees.
        assertEquals(40.4138, mapbox.getCameraPosition().target.getLatitude(), 1e-6);
        assertEquals(-3.6921, mapbox.getCameraPosition().target.getLongitude(), 1e-6);
        // Pins come from the GeoJSON source named SOURCE_ID_GEOJSON; a null filter returns all its
        // features.
        List<Feature> pins = mapbox.getStyle().getSource("SOURCE_ID_GEOJSON").querySourceFeatures(null);
        assertEquals("1", pins.get(0).getStringProperty("id"));
        // The pin's icon must be registered in the style under name_icon_map, an underscore, then
        // type, or the pin has no image to draw.
        assertNotNull(mapbox.getStyle().getImage(pins.get(0).getStringProperty("name_icon_map") + "_" + pins.get(0).getStringProperty("type")));
    }

    /** The map a map view shows. */
    static MapboxMap mapOf(MapView view) {
        // A one-element array lets the lambda store the map, since locals captured by a lambda
        // must be effectively final.
        MapboxMap[] map = new MapboxMap[1];
        // getMapAsync calls back later on the main thread; idling runs the callback, so map[0] is
        // set before the return, and stays null if it never ran.
        view.getMapAsync(m -> map[0] = m);
        shadowOf(view.getContext().getMainLooper()).idle();
        return map[0];
    }

    /** Taps the map view at a screen point, as a finger would. */
    static void tapMap(MapView view, PointF point) {
        // Both events share the down time; the up is stamped 50 ms later, a short press that reads
        // as a tap rather than a long press.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, point.x, point.y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, point.x, point.y, 0));
        // Idling lets the map's click handling run before the caller checks anything.
        shadowOf(view.getContext().getMainLooper()).idle();
    }

    @Test
    public void editAPoisInformationPhotosAndLocation() throws Exception {
        // Edits need a signed-in user; user 1 is the one the server records the edit for.
        signIn(1);
        // Nothing in the app opens the editor in edit mode (type 1): it is started with the extras it reads.
        ArrayList<String> images = new ArrayList<>(List.of(server.url() + "admin/img/places/prado.jpg"));
        // Latitude and longitude go in as doubles, and the subtype must match a category spinner
        // entry to be selected.
        Intent intent = new Intent().putExtra("type", 1).putExtra("idPoi", "1").putExtra("namePoi", "Museo del Prado")
                .putExtra("imagePoi", images).putExtra("latitude", 40.4138).putExtra("longitude", -3.6921)
                .putExtra("architect", "Juan de Villanueva").putExtra("yearConstruction", "1819").putExtra("subtypePoi", "Centro cultural");
        EditPOIDetailsActivity edit = Robolectric.buildActivity(EditPOIDetailsActivity.class, intent).setup().get();
        CustomSpinnerEditInfo category = edit.findViewById(R.id.spinnerPoiType);
        // The category spinner is filled asynchronously; waiting for the exact value shows the
        // subtype extra was matched.
        waitUntil(() -> "Centro cultural".equals(String.valueOf(category.getSelectedItem())));
        // The location field fills in later than the form, so it is waited for too.
        waitUntil(() -> "Madrid, España".equals(text(edit, R.id.editTextUbication)));

        // The map confirmed at once keeps the place where it is.
        tap(edit.findViewById(R.id.editTextUbication));
        // The map screen is built from the intent the editor started when its location field was
        // tapped.
        UpdateUbicationPoiMapActivity unchanged = Robolectric.buildActivity(UpdateUbicationPoiMapActivity.class, shadowOf(edit).getNextStartedActivity()).setup().get();
        // Called only to let the map finish loading; its return value is not needed here.
        mapOf(unchanged.findViewById(R.id.mapView));
        shadowOf(unchanged).clickMenuItem(R.id.editarFicha);
        waitUntil(unchanged::isFinishing);
        // With no tap on the map, the result carries the original latitude.
        assertEquals(40.4138, shadowOf(unchanged).getResultIntent().getDoubleExtra("latitude", 0), 1e-6);

        // A new location, tapped on the map.
        tap(edit.findViewById(R.id.editTextUbication));
        Intent mapIntent = shadowOf(edit).getNextStartedActivity();
        UpdateUbicationPoiMapActivity map = Robolectric.buildActivity(UpdateUbicationPoiMapActivity.class, mapIntent).setup().get();
        MapView mapView = map.findViewById(R.id.mapView);
        MapboxMap mapbox = mapOf(mapView);
        // A point 30 px right of and below the centre, so the chosen place differs from the
        // current one.
        PointF point = new PointF(mapView.getWidth() / 2f + 30, mapView.getHeight() / 2f + 30);
        // The expected coordinate comes from the same projection before the tap, so the test does
        // not depend on zoom or view size.
        LatLng chosen = mapbox.getProjection().fromScreenLocation(point);
        tapMap(mapView, point);
        shadowOf(map).clickMenuItem(R.id.editarFicha);
        waitUntil(map::isFinishing);
        // The result is delivered keyed by mapIntent, the intent the editor started for this
        // second map screen.
        shadowOf(edit).receiveResult(mapIntent, Activity.RESULT_OK, shadowOf(map).getResultIntent());

        // A second photo, from the gallery, cropped.
        addPhoto(edit, R.id.imageViewPoi2);
        // The cross appears once the slot holds a photo, so it shows the cropped image was
        // accepted.
        assertEquals(View.VISIBLE, edit.findViewById(R.id.crossImage2).getVisibility());

        ((CustomEditTextEditInfo) edit.findViewById(R.id.editTextnamePoi)).setEditTextValue("Museo Nacional del Prado");
        // Submitting opens a confirmation dialog, which confirm() answers.
        shadowOf(edit).clickMenuItem(R.id.editarFicha);
        confirm();
        waitUntil(() -> !server.store.records("editPoi").isEmpty());
        Map<String, String> sent = server.store.records("editPoi").get(0).fields;
        assertEquals("1", sent.get("idPoi"));
        assertEquals("Museo Nacional del Prado", sent.get("name"));
        assertEquals("Centro cultural", sent.get("category"));
        // The server receives the tapped coordinate, not the original one.
        assertEquals(chosen.getLatitude(), Double.parseDouble(sent.get("newLatitude")), 1e-6);
        // The multipart part named image2 refers to an upload the store kept.
        assertNotNull(server.store.uploads.get(sent.get("file:image2")));
        // The editor closes after the server has accepted the edit.
        waitUntil(edit::isFinishing);
    }

    /** Picks a gallery photo for an image slot of the POI form and crops it, as the user would. */
    private void addPhoto(EditPOIDetailsActivity edit, int slot) throws Exception {
        // All three permissions are granted at the application level so the editor's permission
        // checks pass.
        String[] storage = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        shadowOf(edit.getApplication()).grantPermissions(storage);
        PackageManager pm = edit.getPackageManager();
        // Registering an app for each action lets both the camera and the gallery resolve when the
        // editor builds its chooser.
        installApp(pm, new ComponentName("com.example.camera", "com.example.camera.Main"), MediaStore.ACTION_IMAGE_CAPTURE, null);
        installApp(pm, new ComponentName("com.example.gallery", "com.example.gallery.Main"), Intent.ACTION_GET_CONTENT, "image/*");
        // Tapping the slot makes the editor ask for its permissions.
        tap(edit.findViewById(slot));
        // Robolectric does not answer permission prompts, so the callback is called directly,
        // reusing the permissions just requested and reporting all three granted.
        edit.onRequestPermissionsResult(555, shadowOf(edit).getLastRequestedPermission().requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        Intent chooser = shadowOf(edit).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // A real 64x48 PNG is written to the cache directory so the cropper has an image it can
        // decode.
        File photo = new File(edit.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The file's Uri is returned as the chooser's data, as a gallery app would.
        shadowOf(edit).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        // After a picked image the editor starts the cropper.
        Intent cropIntent = shadowOf(edit).getNextStartedActivity();
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropIntent).setup().get();
        // The cropper's button is reached by position: child 1 of the first child of the content
        // view, so a change to the cropper's layout breaks this lookup.
        ViewGroup screen = (ViewGroup) ((ViewGroup) crop.findViewById(android.R.id.content)).getChildAt(0);
        screen.getChildAt(1).performClick();
        // The cropper's result goes back to the editor keyed by the cropper's start intent.
        shadowOf(edit).receiveResult(cropIntent, Activity.RESULT_OK, shadowOf(crop).getResultIntent());
    }

    /** Answers yes to the dialog on screen. */
    private static void confirm() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Clicks the positive button of the latest framework AlertDialog.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the click's posted work, such as a started request, run before the caller
        // continues.
        shadowOf(dialog.getContext().getMainLooper()).idle();
    }

    /** An app on the device that handles the action (and type). */
    private static void installApp(PackageManager pm, ComponentName component, String action, String type) throws Exception {
        IntentFilter filter = new IntentFilter(action);
        // CATEGORY_DEFAULT is added because implicit startActivity intents carry it, and only
        // filters with it match them.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (type != null) filter.addDataType(type);
        // The activity must be known to the package manager before a filter can be attached to it.
        shadowOf(pm).addActivityIfNotPresent(component);
        shadowOf(pm).addIntentFilterForActivity(component, filter);
    }

    /** The last screen the activity started of the given class (permission prompts and others aside), built as Android would. */
    private static <T extends Activity> T openLast(Activity from, Class<T> expected) {
        // Returns the first intent in start order whose component names the expected class;
        // permission requests and other intents without a component are skipped.
        for (Intent intent : startedIntents(from)) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(expected.getName())) {
                return Robolectric.buildActivity(expected, intent).setup().get();
            }
        }
        // Fails when no started intent named the class.
        throw new AssertionError(expected.getSimpleName() + " was not started");
    }

    private static List<Intent> startedIntents(Activity from) {
        List<Intent> all = new ArrayList<>();
        // Drains the queue: each getNextStartedActivity call removes an intent, so after this the
        // queue is empty and any intents not matched are gone.
        for (Intent i = shadowOf(from).getNextStartedActivity(); i != null; i = shadowOf(from).getNextStartedActivity()) all.add(i);
        return all;
    }

    /** The map screen for proposing a POI, as the map would open it (nothing in the app does), past its first-time help. */
    private AddNewPoiMapActivity addNewPoiMap(double latitude, double longitude) {
        // Zoom, position and bearing extras set the map's starting camera.
        Intent intent = new Intent().putExtra("zoom", 15.0).putExtra("latitude", latitude).putExtra("longitude", longitude).putExtra("bearing", 0.0);
        AddNewPoiMapActivity map = Robolectric.buildActivity(AddNewPoiMapActivity.class, intent).setup().get();
        // The first-time help screen is started by the map itself when the flag in user info is
        // unset.
        AddNewPoiMapInformationActivity help = openLast(map, AddNewPoiMapInformationActivity.class);
        // Closing the help is what writes the first-time flag.
        help.findViewById(R.id.viewCloseActivity).performClick();
        // The default of true means this passes only if the flag was written as false.
        assertFalse(userInfo().getBoolean("firstTimeAddNewPoiMapOpened", true));
        return map;
    }

    /** Taps a spot on the proposal map and asks for the suggestions there. */
    private AddNewPoiSuggestedList suggestionsAt(AddNewPoiMapActivity map, LatLng spot) {
        MapView mapView = map.findViewById(R.id.mapView);
        // The spot is turned into screen coordinates with the map's current projection, then
        // tapped.
        tapMap(mapView, mapOf(mapView).getProjection().toScreenLocation(spot));
        // The add button asks the server for the suggestions at the tapped spot.
        tap(map.findViewById(R.id.buttonAddPoi));
        // The suggestions screen starts after the server answers, so the test waits for any
        // started intent.
        waitUntil(() -> shadowOf(map).peekNextStartedActivity() != null);
        return openLast(map, AddNewPoiSuggestedList.class);
    }

    @Test
    public void proposeANewPoi() {
        signIn(1);
        // The map is centred at one point and the tap is slightly off it, near the place that
        // should be suggested.
        AddNewPoiSuggestedList list = suggestionsAt(addNewPoiMap(40.4125, -3.6905), new LatLng(40.4114, -3.6910));
        RecyclerView suggestions = list.findViewById(R.id.recyclerViewSuggested);
        assertEquals("Real Jardín Botánico", ((TextView) row(suggestions, 0).findViewById(R.id.textViewName)).getText().toString());

        // Tapping a suggestion asks for confirmation before opening the form.
        tap(row(suggestions, 0));
        confirm();
        EditPOIDetailsActivity form = next(list, EditPOIDetailsActivity.class);
        CustomSpinnerEditInfo category = form.findViewById(R.id.spinnerPoiType);
        // The form is ready once the category spinner has a selection and the loading bar is gone.
        waitUntil(() -> category.getSelectedItem() != null && form.findViewById(R.id.progressBarLoading).getVisibility() == View.GONE);
        // The form is prefilled with the suggestion's name.
        assertEquals("Real Jardín Botánico", ((CustomEditTextEditInfo) form.findViewById(R.id.editTextnamePoi)).getEditTextValue());
        // Index 4 of the category spinner is sent below as Parque.
        category.setSelection(4);
        ((CustomEditTextEditInfo) form.findViewById(R.id.editTextDescription1)).setEditTextValue("Jardín del siglo XVIII");
        shadowOf(form).clickMenuItem(R.id.editarFicha);
        confirm();

        waitUntil(() -> !server.store.records("suggestedPoi").isEmpty());
        Map<String, String> sent = server.store.records("suggestedPoi").get(0).fields;
        // The Wikidata id comes with the chosen suggestion, not from the form.
        assertEquals("Q1141096", sent.get("idWikidata"));
        assertEquals("Real Jardín Botánico", sent.get("name"));
        assertEquals("Parque", sent.get("category"));
        // The city is filled in for the place without the user typing it.
        assertEquals("Madrid", sent.get("city"));
        assertEquals("Jardín del siglo XVIII", sent.get("descriptionEs"));
        waitUntil(form::isFinishing);
    }

    @Test
    public void aProposalOfYourOwnNeedsANameAndACategory() {
        signIn(1);
        // A spot with no Wikipedia article nearby: only "suggest your own" is offered.
        AddNewPoiSuggestedList list = suggestionsAt(addNewPoiMap(40.4450, -3.6920), new LatLng(40.4455, -3.6925));
        RecyclerView suggestions = list.findViewById(R.id.recyclerViewSuggested);
        // The single row is the "suggest your own" entry.
        assertEquals(1, suggestions.getAdapter().getItemCount());
        tap(row(suggestions, 0));
        EditPOIDetailsActivity form = next(list, EditPOIDetailsActivity.class);
        CustomSpinnerEditInfo category = form.findViewById(R.id.spinnerPoiType);
        waitUntil(() -> category.getSelectedItem() != null);

        // With no name, submitting shows a toast and goes no further.
        shadowOf(form).clickMenuItem(R.id.editarFicha);
        assertEquals(form.getString(R.string.add_edit_poi_empty_fields), ShadowToast.getTextOfLatestToast());
        ((CustomEditTextEditInfo) form.findViewById(R.id.editTextnamePoi)).setEditTextValue("Mirador");
        // With a name but no category chosen yet, submitting still stops before the confirmation
        // dialog.
        shadowOf(form).clickMenuItem(R.id.editarFicha);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Index 3 of the category spinner is sent below as Monumento.
        category.setSelection(3);
        shadowOf(form).clickMenuItem(R.id.editarFicha);
        confirm();
        waitUntil(() -> !server.store.records("suggestedPoi").isEmpty());
        Map<String, String> sent = server.store.records("suggestedPoi").get(0).fields;
        assertEquals("Mirador", sent.get("name"));
        assertEquals("Monumento", sent.get("category"));
        // The proposal's latitude is the tapped spot, to within 1e-4 degrees.
        assertEquals(40.4455, Double.parseDouble(sent.get("lat")), 1e-4);
    }
}
