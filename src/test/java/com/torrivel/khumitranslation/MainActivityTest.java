/*
 * Drives MainActivity through Robolectric against the in-process Firebase database, with one job
 * of the app per test. setUp resets the database, and each test seeds nodes with put or entry
 * before it calls start, because the activity reads whatever is already there when it is set up.
 * Database callbacks are posted to the main looper, so every helper that acts on the screen ends
 * with idle before anything is asserted. Dialog forms are reached through the latest AlertDialog,
 * and login opens one with seven taps on the Home drawer item.
 */
package com.torrivel.khumitranslation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/** Each job of the app, from MainActivity as Android starts it, against the Firebase stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class MainActivityTest {
    /**
     * The same value setUp writes to appsetting/password, so login(PASSWORD) succeeds until a test
     * changes that node.
     */
    private static final String PASSWORD = "khumi-admin";
    /**
     * Bytes written as the recorded file during a hold; uploads are checked by reading these exact
     * bytes back from storage.
     */
    private static final byte[] CLIP = {1, 2, 3, 4};

    /**
     * A new folder for each test, deleted afterwards; setUp passes its path in the
     * firebase.storage.dir property, and stored reads clips back from it.
     */
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    private DatabaseReference app;
    private MainActivity activity;

    @Before
    public void setUp() {
        // A fresh database for each test; the Application has already enabled persistence.
        ReflectionHelpers.setStaticField(FirebaseDatabase.class, "instance", null);
        System.setProperty("firebase.storage.dir", storage.getRoot().getPath());
        // Every path the helpers below take is relative to this khumitranslation node.
        app = FirebaseDatabase.getInstance().getReference("khumitranslation");
        // Seeded before any test starts the activity; developedby is what the footer shows and
        // aboutus what the About dialog shows.
        put("appsetting", "aboutus", "About the app", "developedby", "Made by us", "password", PASSWORD, "version", "1");
    }

    /**
     * Takes alternating keys and values, so "a", "x", "b", "y" writes a=x and b=y; an odd count
     * throws ArrayIndexOutOfBoundsException. updateChildren leaves the node's other children in
     * place, which is why entry can add audio in a second call. path may hold slashes, which the
     * database splits into nested keys.
     */
    private void put(String path, String... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        app.child(path).updateChildren(map);
    }

    /**
     * Writes one entry under data with idpost equal to its key, and the audio flag "yes" only when
     * asked; no clip is stored for it.
     */
    private void entry(String id, String a, String b, boolean audio) {
        put("data/" + id, "idpost", id, "a", a, "b", b);
        if (audio) {
            put("data/" + id, "audio", "yes");
        }
    }

    /**
     * get() returns an already completed task, so getResult needs no waiting; a missing node gives
     * null.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> read(String path) {
        return (Map<String, Object>) app.child(path).get().getResult().getValue();
    }

    /**
     * Runs every task posted to the main thread, which is where database listeners are called
     * back; without it the activity would not see writes made after start.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * setup() runs the activity through create, start and resume; the idle afterwards delivers the
     * first database snapshots to its listeners.
     */
    private void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    private RecyclerView home() {
        return activity.findViewById(R.id.recy);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Selects the drawer item through its menu as a tap would; flags 0 asks for no special
     * handling.
     */
    private void drawer(int item) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        idle();
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Forms are looked up through the decor view of the latest dialog, so each call sees whichever
     * dialog opened last.
     */
    private static View form() {
        return dialog().getWindow().getDecorView();
    }

    private static void fill(View form, String english, String khumi) {
        ((EditText) form.findViewById(R.id.et_english_sentence)).setText(english);
        ((EditText) form.findViewById(R.id.et_khumi_translation)).setText(khumi);
    }

    /**
     * Idles after the click so that database reads or writes the click sets off are answered
     * before the test looks.
     */
    private static void click(View parent, int id) {
        parent.findViewById(id).performClick();
        idle();
    }

    /**
     * Only for a logged-out session: the seven-taps test shows the same taps log an admin out when
     * one is logged in.
     */
    private void login(String password) {
        for (int i = 0; i < 7; i++) {
            drawer(R.id.nav_home);
        }
        ((EditText) dialog().findViewById(R.id.et_admin_password)).setText(password);
        click(form(), R.id.btn_submit);
    }

    /**
     * Setting the text fires the activity's text listener; idle then delivers the search reply.
     */
    private void search(String text) {
        ((EditText) activity.findViewById(R.id.search_field)).setText(text);
        idle();
    }

    /** Holds the record card; clip stands for what the recorder writes (null: nothing). */
    private static void record(View form, String path, byte[] clip) throws IOException {
        // The hold is two touch events, down then up, on the record card; whatever lies at path
        // between them is what the recorder left.
        View card = form.findViewById(R.id.record_card);
        card.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        if (clip != null) {
            Files.write(new File(path).toPath(), clip);
        }
        // Registers the file's path with the media player shadow so it can be prepared, with a
        // 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        idle();
    }

    /**
     * The upload location for an entry id; throws NoSuchFileException when nothing was uploaded
     * for it.
     */
    private byte[] stored(String id) throws IOException {
        return Files.readAllBytes(new File(storage.getRoot(), "audio/" + id + ".mp3").toPath());
    }

    /**
     * Keys are zero-padded because keys sort as strings: without padding, k10, k11 and k12 would
     * come between k1 and k2.
     */
    private void seedTwelve() {
        for (int i = 1; i <= 12; i++) {
            entry(String.format("k%02d", i), "phrase " + i, "khumi " + i, false);
        }
    }

    @Test
    public void startShowsTheFirstTenEntriesAndTheFooter() {
        seedTwelve();
        start();
        // Twelve entries but ten items: the first page holds ten.
        assertEquals(10, home().getAdapter().getItemCount());
        // Stored text is lowercase; rows show it with a capital first letter after the English :
        // and Khumi : labels.
        assertEquals("English : Phrase 1", text(home().getChildAt(0).findViewById(R.id.atxt)));
        assertEquals("Khumi : Khumi 1", text(home().getChildAt(0).findViewById(R.id.btxt)));
        assertEquals("Made by us", text(activity.findViewById(R.id.footer_text)));
    }

    @Test
    public void scrollingToTheEndAppendsTheNextPageWithoutRepeatingTheBoundaryKey() {
        seedTwelve();
        start();
        // Scrolled to the last row in steps while its page is on its way: the page comes once.
        int end = home().getChildAt(0).getHeight() * 10 - home().getHeight();
        // Stopping 20 px short and then taking two 10 px steps reaches the end and then scrolls
        // again while the next page is still being read.
        home().scrollBy(0, end - 20);
        home().scrollBy(0, 10);
        home().scrollBy(0, 10);
        idle();
        // 12, not 13: the boundary key, which the next page's read also returns, is not added a
        // second time.
        assertEquals(12, home().getAdapter().getItemCount());
        home().scrollToPosition(11);
        idle();
        // Scrolling to the last row loads nothing further once the data runs out.
        assertEquals(12, home().getAdapter().getItemCount());
        View last = home().getChildAt(home().getChildCount() - 1);
        assertEquals("English : Phrase 12", text(last.findViewById(R.id.atxt)));
    }

    @Test
    public void searchListsEntriesStartingWithTheTextIgnoringCase() {
        entry("k1", "good morning", "nawk tah", false);
        entry("k2", "Gone away", "kal ta", false);
        entry("k3", "ago", "hlan", false);
        entry("k4", "thank you", "ka yeh", false);
        start();
        // "GO" matches "good morning" and "Gone away" but not "ago": the search matches from the
        // start of the text and ignores case.
        search("GO");
        ListView results = activity.findViewById(R.id.user_list);
        assertEquals("Result Found: 2", text(activity.findViewById(R.id.result_txt)));
        assertEquals(2, results.getAdapter().getCount());
        assertEquals(View.GONE, home().getVisibility());
        // A one-letter text brings back the home list and hides the results.
        search("g");
        assertEquals(View.VISIBLE, home().getVisibility());
        assertEquals(View.GONE, results.getVisibility());
        // Typed fast: only the newest text's reply fills the list.
        ((EditText) activity.findViewById(R.id.search_field)).setText("go");
        search("goo");
        assertEquals(1, results.getAdapter().getCount());
        // After a login, one keystroke searches once.
        login(PASSWORD);
        search("gone");
        // A count of 1 shows that the text change after login produced one search, not two.
        assertEquals(1, results.getAdapter().getCount());
    }

    @Test
    public void speakCardSpeaksTheEnglishText() {
        entry("k1", "good morning", "nawk tah", false);
        start();
        click(home().getChildAt(0), R.id.speak_card);
        // Each list adapter holds its own TextToSpeech in a field named textToSpeech, read here by
        // reflection.
        TextToSpeech home = ReflectionHelpers.getField(home().getAdapter(), "textToSpeech");
        assertEquals("good morning", shadowOf(home).getLastSpokenText());
        search("good");
        ListView results = activity.findViewById(R.id.user_list);
        click(results.getChildAt(0), R.id.speak_card);
        TextToSpeech found = ReflectionHelpers.getField(results.getAdapter(), "textToSpeech");
        // The result row speaks the capitalized text it shows, where the home row spoke the stored
        // lowercase text.
        assertEquals("Good morning", shadowOf(found).getLastSpokenText());
    }

    @Test
    public void khumiCardPlaysTheStoredClipOrSaysNoAudio() {
        entry("k1", "good morning", "nawk tah", true);
        entry("k2", "thank you", "ka yeh", true);
        entry("k3", "welcome", "lawm e", false);
        entry("k4", "good night", "zan nuam", true);
        // Only k1 and k4 get media registered at the download URL for audio/<id>.mp3; k2 is
        // flagged but has none, which the app reports as No Audio.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://firebasestorage.googleapis.com/v0/b/"
                + "YOUR_PROJECT_ID.appspot.com/o/audio%2Fk1.mp3?alt=media"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // A preparation delay of -1 keeps k4's clip preparing, so the test can fail it through the
        // error listener.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://firebasestorage.googleapis.com/v0/b/"
                + "YOUR_PROJECT_ID.appspot.com/o/audio%2Fk4.mp3?alt=media"), new ShadowMediaPlayer.MediaInfo(1000, -1));
        start();
        // k3 has no audio flag, so its row hides the Khumi speaker card.
        assertEquals(View.GONE, home().getChildAt(2).findViewById(R.id.khumi_speak_card).getVisibility());
        click(home().getChildAt(0), R.id.khumi_speak_card);
        MediaPlayer player = ReflectionHelpers.getField(home().getAdapter(), "mediaPlayer");
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        click(home().getChildAt(1), R.id.khumi_speak_card);
        assertEquals("No Audio", toast());
        // A clip that fails while it is prepared ends the spinner too.
        click(home().getChildAt(3), R.id.khumi_speak_card);
        // Cleared so the No Audio check below has to come from the error, not from the earlier k2
        // tap.
        ShadowToast.reset();
        shadowOf((MediaPlayer) ReflectionHelpers.getField(home().getAdapter(), "mediaPlayer")).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals(View.GONE, home().getChildAt(3).findViewById(R.id.voice_prog).getVisibility());
        assertEquals("No Audio", toast());
    }

    @Test
    public void sevenHomeTapsAskForThePasswordAndLogTheAdminInAndOut() {
        entry("k1", "good morning", "nawk tah", false);
        start();
        login("wrong");
        assertEquals("Incorrect Password", toast());
        assertEquals(View.GONE, activity.findViewById(R.id.fab).getVisibility());
        login(PASSWORD);
        assertEquals("Admin Access Granted", toast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fab).getVisibility());
        assertEquals(View.VISIBLE, home().getChildAt(0).findViewById(R.id.edit_btn).getVisibility());
        // Seven more taps while logged in log the admin out and hide the add button again.
        for (int i = 0; i < 7; i++) {
            drawer(R.id.nav_home);
        }
        assertEquals("Admin Logout", toast());
        assertEquals(View.GONE, activity.findViewById(R.id.fab).getVisibility());
    }

    @Test
    public void adminAddsAnEntryWithoutARecording() throws IOException {
        start();
        login(PASSWORD);
        // The add button sits on the activity's window, so it is found through its decor view.
        click(activity.getWindow().getDecorView(), R.id.fab);
        View form = form();
        // Without the microphone permission a hold records nothing.
        record(form, ReflectionHelpers.getField(activity, "audioFilePath"), null);
        fill(form, "Good Night", "Zan Nuam");
        click(form, R.id.btn_submit);
        Map<String, Object> data = read("data");
        assertEquals(1, data.size());
        // The entry's key is chosen by the app, so the only child under data is taken whatever its
        // name.
        Map<?, ?> added = (Map<?, ?>) data.values().iterator().next();
        // The form's "Good Night" is stored lowercased.
        assertEquals("good night", added.get("a"));
        assertEquals("zan nuam", added.get("b"));
        assertFalse(added.containsKey("audio"));
        assertTrue(toast().startsWith("Submitted:"));
        assertArrayEquals(new String[0], storage.getRoot().list());
        assertEquals(1, home().getAdapter().getItemCount());
    }

    @Test
    public void adminAddsAnEntryWithARecording() throws IOException {
        // Granted before start, so the activity sees the permission from the beginning.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        start();
        login(PASSWORD);
        click(activity.getWindow().getDecorView(), R.id.fab);
        View form = form();
        record(form, ReflectionHelpers.getField(activity, "audioFilePath"), CLIP);
        fill(form, "Good Night", "Zan Nuam");
        click(form, R.id.btn_submit);
        // The only key under data is the new entry's, and it finds both the record and its clip.
        String id = read("data").keySet().iterator().next();
        assertEquals("yes", read("data/" + id).get("audio"));
        assertArrayEquals(CLIP, stored(id));
        assertEquals("Upload successful", toast());
    }

    @Test
    public void adminEditsAnEntryFromTheHomeListWithANewClip() throws IOException {
        entry("k1", "good morning", "nawk tah", false);
        start();
        login(PASSWORD);
        click(home().getChildAt(0), R.id.edit_btn);
        View form = form();
        assertEquals("Good morning", text(form.findViewById(R.id.et_english_sentence)));
        // The edit form records to the home adapter's own audioFilePath, not the activity's.
        record(form, ReflectionHelpers.getField(home().getAdapter(), "audioFilePath"), CLIP);
        fill(form, "Good evening", "Zan tah");
        click(form, R.id.btn_submit);
        assertEquals("good evening", read("data/k1").get("a"));
        assertEquals("zan tah", read("data/k1").get("b"));
        assertEquals("yes", read("data/k1").get("audio"));
        assertArrayEquals(CLIP, stored("k1"));
        assertEquals("English : Good evening", text(home().getChildAt(0).findViewById(R.id.atxt)));
        // Reopening the form shows the new text, so the row's data was updated and not only its
        // views.
        click(home().getChildAt(0), R.id.edit_btn);
        assertEquals("Good evening", text(form().findViewById(R.id.et_english_sentence)));
    }

    @Test
    public void adminEditsAnEntryFromTheSearchResults() {
        entry("k1", "good morning", "nawk tah", true);
        start();
        login(PASSWORD);
        search("good");
        ListView results = activity.findViewById(R.id.user_list);
        click(results.getChildAt(0), R.id.edit_btn);
        View form = form();
        fill(form, "Good evening", "Zan tah");
        click(form, R.id.btn_submit);
        assertEquals("good evening", read("data/k1").get("a"));
        assertEquals("zan tah", read("data/k1").get("b"));
        // No new recording was made in this edit, so the existing audio flag is kept.
        assertEquals("yes", read("data/k1").get("audio"));
        assertEquals("English : Good evening", text(results.getChildAt(0).findViewById(R.id.atxt)));
        click(results.getChildAt(0), R.id.edit_btn);
        assertEquals("Good evening", text(form().findViewById(R.id.et_english_sentence)));
    }

    @Test
    public void aboutUsShowsTheTextAndAnAdminRewritesIt() {
        start();
        drawer(R.id.nav_aboutus);
        View about = form();
        assertEquals("About the app", text(about.findViewById(R.id.aboutus_txt)));
        // admin_ln holds the editing controls, hidden while no admin is logged in.
        assertEquals(View.GONE, about.findViewById(R.id.admin_ln).getVisibility());
        // Dismissed so that the next dialog() is the password dialog login opens.
        dialog().dismiss();
        login(PASSWORD);
        drawer(R.id.nav_aboutus);
        about = form();
        ((EditText) about.findViewById(R.id.aboutus_edt)).setText("New text");
        click(about, R.id.btn_submit);
        assertEquals("New text", read("appsetting").get("aboutus"));
        assertEquals("update", toast());
    }

    @Test
    public void drawerLinksOpenTheBrowser() {
        start();
        drawer(R.id.nav_privacy);
        assertEquals(activity.getString(R.string.privacy_link), shadowOf(activity).getNextStartedActivity().getDataString());
        drawer(R.id.nav_share);
        assertEquals("https://wa.me/?text=" + activity.getString(R.string.shareapp) + "\n\n..",
                shadowOf(activity).getNextStartedActivity().getDataString());
        drawer(R.id.nav_rateus);
        assertEquals(activity.getString(R.string.applink), shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void newerVersionAsksForAnUpdateAndAChangedPasswordLogsTheAdminOut() {
        start();
        // Written after start, so it reaches the activity through its settings listener on the
        // next idle, which opens the store link and shows the update dialog.
        put("appsetting", "version", "2");
        idle();
        assertEquals(activity.getString(R.string.applink), shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals("Please Update Your App", shadowOf(dialog()).getTitle().toString());
        // Set back to 1 before login so the update prompt does not return.
        put("appsetting", "version", "1");
        login(PASSWORD);
        // Cleared so that the next started activity checked below is the restart caused by the
        // password change.
        shadowOf(activity).clearNextStartedActivities();
        put("appsetting", "password", "changed");
        idle();
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Only one restart is started.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The admin flag is kept in the userdetail preferences and is reset to "no".
        assertEquals("no", activity.getSharedPreferences("userdetail", Context.MODE_PRIVATE).getString("admin", null));
    }

    @Test
    public void adminIsAskedForRecordingPermissionAndTheDenialIsShown() {
        start();
        login(PASSWORD);
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Feeds the denial in directly, since nothing answers a permission request under
        // Robolectric.
        activity.onRequestPermissionsResult(101, new String[] {Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("Permissions denied", toast());
    }

    @Test
    public void formsRefuseAnEmptyField() {
        entry("k1", "good morning", "nawk tah", false);
        start();
        login(PASSWORD);
        click(activity.getWindow().getDecorView(), R.id.fab);
        // Each form has its own message: the add form says Enter data, both edit forms say Please
        // fill out both fields, and About us says Please fill out  fields with two spaces, which
        // the assertion has to match exactly.
        fill(form(), "Good night", "");
        click(form(), R.id.btn_submit);
        assertEquals("Enter data", toast());
        click(home().getChildAt(0), R.id.edit_btn);
        fill(form(), "", "Zan tah");
        click(form(), R.id.btn_submit);
        assertEquals("Please fill out both fields", toast());
        search("good");
        click(((ListView) activity.findViewById(R.id.user_list)).getChildAt(0), R.id.edit_btn);
        fill(form(), "Good evening", "");
        click(form(), R.id.btn_submit);
        assertEquals("Please fill out both fields", toast());
        drawer(R.id.nav_aboutus);
        ((EditText) dialog().findViewById(R.id.aboutus_edt)).setText("");
        click(form(), R.id.btn_submit);
        assertEquals("Please fill out  fields", toast());
        // None of the refused forms wrote anything: data still holds one untouched entry, and
        // aboutus is unchanged.
        assertEquals(1, read("data").size());
        assertEquals("good morning", read("data/k1").get("a"));
        assertEquals("About the app", read("appsetting").get("aboutus"));
    }

    @Test
    public void aClipTheRecorderDidNotWriteFailsToUpload() throws IOException {
        entry("k1", "good morning", "nawk tah", false);
        start();
        login(PASSWORD);
        click(home().getChildAt(0), R.id.edit_btn);
        View form = form();
        String clip = ReflectionHelpers.getField(home().getAdapter(), "audioFilePath");
        // The path comes from the home adapter, and the hold writes no file there, so the upload
        // from that path fails.
        record(form, clip, null);
        click(form, R.id.btn_submit);
        // showedToast checks every toast since the last reset, not only the latest one.
        assertTrue(ShadowToast.showedToast("Upload failed: " + clip));
        assertFalse(read("data/k1").containsKey("audio"));
    }
}
