/*
 * Looks up English phrases and their Khumi translations stored under one Firebase Realtime
 * Database node. It shows a paged browse list until two or more characters are typed, then a
 * prefix-filtered search list. startapp wires the views, the search watcher, a full read of the
 * entries, a live settings listener and the paged list, and it runs again after each admin login
 * or logout. Admin mode, kept in shared preferences and unlocked by seven home taps plus the
 * server password, adds entry creation with an optional hold-to-record voice clip uploaded to
 * Firebase Storage, and about-text editing. The settings listener can revoke admin mode and force
 * an app update.
 */
package com.torrivel.khumitranslation;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;

public class MainActivity extends AppCompatActivity {

    /**
     * Request code passed by requestPermissions and matched in onRequestPermissionsResult, so the
     * result can be tied to the microphone request.
     */
    private static final int REQUEST_PERMISSION_CODE = 101;
    ProgressBar searchprog;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle toggle;
    FloatingActionButton FAB;
    DatabaseReference databaseReference;
    RecyclerView recy;
    private EditText searchField;
    private ListView listView;
    /**
     * Rows behind the search ListView. loadsearch creates this list once per call, and the search
     * and full-load callbacks refill it in place, so the adapter built on it sees each change
     * after notifyDataSetChanged.
     */
    private ArrayList<SearchItem> DataList;
    private SearchAdapter adapter;
    String ABOUTUS;
    /**
     * Latest password from the appsetting node. It stays null until the settings listener first
     * delivers one, and until then no typed password can match it.
     */
    String ADMIN_PASSWORD;
    String DEVELOPEDBY;
    /**
     * Admin flag read from the userdetail preferences: "yes" after a correct password, "no" by
     * default and after logout or revocation.
     */
    String ADMIN;
    /**
     * Password saved at login; the settings listener compares it with the server value each time
     * the settings change.
     */
    String ADMINPW;
    /**
     * Counts taps on the home drawer item; the seventh tap toggles admin mode and resets the count
     * to zero.
     */
    int homeTapCount = 0;
    /**
     * Shared builder used by the update dialog; the form dialogs each build their own.
     */
    AlertDialog.Builder builder;
    SharedPreferences sp;
    SharedPreferences.Editor editor;
    TextView result_txt;

    CardView record_card, play_card;
    ImageView record_img, play_img, play_wave_img;
    private MediaRecorder mediaRecorder;
    private String audioFilePath;
    private Vibrator vibrator;
    ProgressBar record_prog;
    /**
     * Set to "yes" when a press on the record card ends while recording. It goes back to "no" when
     * a form opens or when the recorder captured nothing, and submit reads it to decide whether to
     * upload audio.
     */
    String isaudioup = "no";
    private boolean isRecording = false;
    private TextWatcher searchWatcher;
    /**
     * Kept so the appsetting listener can be removed when it is registered again and in onDestroy.
     */
    private ValueEventListener appsettingListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        startapp();
    }

    /**
     * Builds the screen for the current admin state. loadsearch must run before
     * loadDataFromCacheOrServer, because it creates DataList and its adapter, which the full read
     * then fills.
     */
    public void startapp() {
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        drawerLayout = findViewById(R.id.drawer_layout);


        // Admin state is read from preferences each time this runs, so the rebuild after a login
        // or logout picks up the new value.
        sp = getSharedPreferences("userdetail", MODE_PRIVATE);
        editor = sp.edit();
        ADMIN = sp.getString("admin", "no");
        ADMINPW = sp.getString("adminpw", "no");

        toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();

        FAB = findViewById(R.id.fab);

        // Only admins see the add button, and only they are asked for microphone access up front,
        // since adding entries can record audio.
        if (ADMIN.equals("no")) {
            FAB.setVisibility(View.GONE);
        } else {
            FAB.setVisibility(View.VISIBLE);
            requestPermissions();
        }

        // All reads and writes sit under the node named by the appdbname resource: the data child
        // holds entries and appsetting holds settings.
        databaseReference = FirebaseDatabase.getInstance().getReference(getResources().getString(R.string.appdbname));


        recy = findViewById(R.id.recy);
        listView = findViewById(R.id.user_list);
        searchprog = findViewById(R.id.searchprog);
        result_txt = findViewById(R.id.result_txt);

        builder = new AlertDialog.Builder(this, R.style.ColorStyle);


        FAB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTranslationFormDialog();
            }
        });

        // Keeps this node mirrored locally by the Firebase client, so the reads below can be
        // answered from the local copy and that copy stays current.
        databaseReference.keepSynced(true);

        loadsearch();
        loadDataFromCacheOrServer();
        loadappsetting();
        load();

        // loadsearch left the search list showing; the paged browse list is shown instead until a
        // search is typed.
        recy.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                int id = menuItem.getItemId();

                if (id == R.id.nav_home) {
                    homeTapCount++;
                    // The count first exceeds 6 on the seventh tap. With no admin flag this asks
                    // for the password; otherwise it logs out and rebuilds the screen.
                    if (homeTapCount > 6) {
                        ADMIN = sp.getString("admin", "no");
                        if (ADMIN.equals("no")) {
                            showAdminPasswordDialog();
                        } else {
                            Toast.makeText(MainActivity.this, "Admin Logout", Toast.LENGTH_SHORT).show();
                            editor.putString("admin", "no");
                            editor.apply();
                            // Rebuilding hides the add button and re-registers the listeners for
                            // the logged-out state.
                            startapp();
                        }
                        homeTapCount = 0;
                    }
                }

                if (id == R.id.nav_privacy) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                    browserIntent.setAction(Intent.ACTION_VIEW);
                    browserIntent.setData(Uri.parse(MainActivity.this.getString(R.string.privacy_link)));
                    startActivity(browserIntent);
                }

                if (id == R.id.nav_share) {
                    // Opens a chat share link whose message is the shareapp text followed by two
                    // line breaks.
                    String url = "https://wa.me/?text=" + getString(R.string.shareapp) + "\n\n..";
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                    browserIntent.setAction(Intent.ACTION_VIEW);
                    browserIntent.setData(Uri.parse(url));
                    startActivity(browserIntent);
                }

                if (id == R.id.nav_rateus) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                    browserIntent.setAction(Intent.ACTION_VIEW);
                    browserIntent.setData(Uri.parse(MainActivity.this.getString(R.string.applink)));
                    startActivity(browserIntent);
                }

                if (id == R.id.nav_aboutus) {
                    showAboutus();
                }

                // Every item closes the drawer and reports the selection as handled.
                drawerLayout.closeDrawer(GravityCompat.START);
                return true;
            }
        });
    }

    /**
     * Listens for live changes to the appsetting node and applies each child that is present. A
     * child that is absent leaves the last value in place.
     */
    public void loadappsetting() {
        // startapp runs again after each login and logout: the listener it added before is replaced.
        if (appsettingListener != null) {
            databaseReference.child("appsetting").removeEventListener(appsettingListener);
        }
        appsettingListener = databaseReference.child("appsetting").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot.child("aboutus").exists()) {
                    ABOUTUS = Objects.requireNonNull(snapshot.child("aboutus").getValue()).toString();
                }
                if (snapshot.child("password").exists()) {
                    ADMIN_PASSWORD = Objects.requireNonNull(snapshot.child("password").getValue()).toString();
                    ADMINPW = sp.getString("adminpw", "no");
                    // When an admin's saved password no longer equals the server one, the admin
                    // flag is cleared and the activity is finished and started again, so it comes
                    // up in normal mode.
                    if (ADMIN.equals("yes")) {
                        if (!ADMINPW.equals(ADMIN_PASSWORD)) {
                            editor.putString("admin", "no");
                            editor.apply();
                            finish();
                            Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
                            startActivity(mainIntent);
                        }
                    }
                }
                if (snapshot.child("developedby").exists()) {
                    DEVELOPEDBY = Objects.requireNonNull(snapshot.child("developedby").getValue()).toString();
                    // The footer shows the developedby value and updates whenever that setting
                    // changes.
                    TextView txt = findViewById(R.id.footer_text);
                    txt.setText(DEVELOPEDBY);
                }

                if (snapshot.child("loadads").exists()) {
                    String loadAds = Objects.requireNonNull(snapshot.child("loadads").getValue()).toString();
                    if (loadAds.equals("yes")) {
                        new Handler().postDelayed(() -> {

                        }, 10000);
                    }
                }

                if (snapshot.child("version").exists()) {
                    // Both versions must be integer strings. For example, a server value of 5
                    // against an app value of 4 opens the applink page at once, then shows a
                    // non-cancelable dialog whose button opens it again.
                    if (Integer.parseInt(Objects.requireNonNull(snapshot.child("version").getValue()).toString()) > Integer.parseInt(getString(R.string.version))) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                        browserIntent.setAction(Intent.ACTION_VIEW);
                        browserIntent.setData(Uri.parse(MainActivity.this.getString(R.string.applink)));
                        startActivity(browserIntent);
                        builder.setTitle("Please Update Your App");
                        builder.setCancelable(false);
                        builder.setPositiveButton("Update Now", (dialog, which) -> startActivity(browserIntent));
                        AlertDialog dialog = builder.create();
                        dialog.show();
                        Button nbutton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                        nbutton.setTextColor(getColor(R.color.link));
                        Button pbutton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                        pbutton.setTextColor(getColor(R.color.link));
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        });
    }

    /**
     * Sets up the search list and its text watcher. It replaces DataList and its adapter, so it
     * must run before any callback that fills them.
     */
    public void loadsearch() {
        recy.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);

        searchField = findViewById(R.id.search_field);

        DataList = new ArrayList<>();
        adapter = new SearchAdapter(MainActivity.this, DataList);
        listView.setAdapter(adapter);

        // startapp runs again after each login and logout: the watcher it added before is replaced.
        searchField.removeTextChangedListener(searchWatcher);
        searchWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reads the whole field, trimmed, rather than only the changed span, so
                // surrounding spaces don't count toward the length check.
                String val = searchField.getText().toString().trim();
                searchprog.setVisibility(View.VISIBLE);
                result_txt.setVisibility(View.GONE);
                // Two or more characters start a search. For example, "h" brings back the browse
                // list, while "he" clears the rows and queries.
                if (val.length() > 1) {
                    recy.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                    DataList.clear();
                    search(val);
                } else {
                    recy.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                    searchprog.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        searchField.addTextChangedListener(searchWatcher);
    }

    /**
     * Reads every entry once, ordered by the a child, and keeps those whose a text starts with
     * val, ignoring case. For example, val "Go" matches a = "good morning" but not "ago".
     */
    private void search(String val) {
        databaseReference.child("data").orderByChild("a").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // A reply for text that has changed since is dropped: the newer search fills the list.
                if (snapshot.exists() && val.equals(searchField.getText().toString().trim())) {
                    searchprog.setVisibility(View.GONE);
                    int count = 0;
                    for (DataSnapshot ds : snapshot.getChildren()) {
                        Model model = ds.getValue(Model.class);
                        if (model != null && model.getA().toLowerCase().startsWith(val.toLowerCase())) {
                            SearchItem searchItem = new SearchItem(model.getA(), model.getB(), model.getIdpost(), model.getAudio());
                            DataList.add(searchItem);
                            count++;
                        }
                    }
                    // The count shown is the number of matches, so it is zero when entries exist
                    // but none start with val.
                    result_txt.setText("Result Found: " + count);
                    result_txt.setVisibility(View.VISIBLE);
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                // A cancelled read stops the spinner and shows "No Result" in place of a count.
                searchprog.setVisibility(View.GONE);
                result_txt.setText("No Result");
                result_txt.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Fills DataList with every entry from a first read, then issues a second read that replaces
     * it. With keepSynced on, the first answer can come from the local copy and the second can
     * reflect the server.
     */
    private void loadDataFromCacheOrServer() {
        databaseReference.child("data").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    loadCachedData(snapshot);
                }
                // The second read is issued even when the first found nothing.
                fetchUpdatedDataFromServer();
            }

            @Override
            public void onCancelled(DatabaseError error) {
                Toast.makeText(MainActivity.this, "Failed to load cached data", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Rebuilds DataList from the snapshot, skipping any child that doesn't map to a Model.
     */
    private void loadCachedData(DataSnapshot snapshot) {
        DataList.clear();
        for (DataSnapshot ds : snapshot.getChildren()) {
            Model model = ds.getValue(Model.class);
            if (model != null) {
                SearchItem searchItem = new SearchItem(model.getA(), model.getB(), model.getIdpost(), model.getAudio());
                DataList.add(searchItem);
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Same rebuild as loadCachedData, except that an empty node leaves the current rows in place.
     */
    private void fetchUpdatedDataFromServer() {
        databaseReference.child("data").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    DataList.clear();
                    for (DataSnapshot ds : snapshot.getChildren()) {
                        Model model = ds.getValue(Model.class);
                        if (model != null) {
                            SearchItem searchItem = new SearchItem(model.getA(), model.getB(), model.getIdpost(), model.getAudio());
                            DataList.add(searchItem);
                        }
                    }
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        });
    }

    /**
     * Shows the add-entry form with two text fields, a hold-to-record card and a play card. Submit
     * writes the entry and, when a clip was recorded, uploads it and flags the entry.
     */
    private void showTranslationFormDialog() {
        // Each new form starts with no recorded clip.
        isaudioup = "no";
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.dialog_translation_form, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);

        EditText etEnglishSentence = dialogView.findViewById(R.id.et_english_sentence);
        EditText etKhumiTranslation = dialogView.findViewById(R.id.et_khumi_translation);
        TextView btnSubmit = dialogView.findViewById(R.id.btn_submit);
        TextView btnCancel = dialogView.findViewById(R.id.btn_cancel);

        record_card = dialogView.findViewById(R.id.record_card);
        record_img = dialogView.findViewById(R.id.record_img);
        play_card = dialogView.findViewById(R.id.play_card);
        CardView unplay_card = dialogView.findViewById(R.id.un_play_card);
        play_img = dialogView.findViewById(R.id.play_img);
        record_prog = dialogView.findViewById(R.id.record_prog);
        play_wave_img = dialogView.findViewById(R.id.play_wav_img);

        // This card stands in for the play card while no clip is ready.
        unplay_card.setOnClickListener(view -> {
            hideKeyboard();
            Toast.makeText(this, "Record first..", Toast.LENGTH_SHORT).show();
        });

        Glide.with(MainActivity.this).load(R.drawable.audio_wave_animated_transparent)
                .into(play_wave_img);

        record_card.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    // A press starts recording only with microphone permission. Without it, the
                    // permission is requested, and the release below finds isRecording false, so
                    // no clip is marked.
                    case MotionEvent.ACTION_DOWN:
                        // Start recording
                        if (checkPermissions()) {
                            unplay_card.setVisibility(View.VISIBLE);
                            play_card.setVisibility(View.GONE);
                            startRecording();
                            record_prog.setVisibility(View.VISIBLE);
                        } else {
                            requestPermissions();
                        }
                        vibrator.vibrate(120);
                        Glide.with(MainActivity.this).load(R.drawable.mikegif)
                                .into(record_img);
                        return true;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // isaudioup is set before stopRecording, which may set it back to "no" if
                        // nothing was captured.
                        isaudioup = isRecording ? "yes" : "no";
                        unplay_card.setVisibility(View.GONE);
                        play_card.setVisibility(View.VISIBLE);
                        if (isRecording) {
                            stopRecording();
                        }
                        record_prog.setVisibility(View.GONE);
                        vibrator.vibrate(120);
                        Glide.with(MainActivity.this).load(R.drawable.mike)
                                .into(record_img);
                        // Plays back what was just recorded as soon as the card is released.
                        play_record();
                        return true;
                }
                return false;
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();

        // The stamp dtm serves as both the entry key under data and the clip file name, which ties
        // an entry to its audio in Storage. It is formatted in the Asia/Kolkata time zone from the
        // negated current time in milliseconds.
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        dateFormat.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
        Date now = new Date();
        String dtm = dateFormat.format(now.getTime() * -1L);
        File storageDir = getCacheDir();
        // The clip goes in the app cache directory. The path is fixed when the form opens, so each
        // press within the same form overwrites the same file.
        audioFilePath = "" + new File(storageDir, "/" + dtm + ".mp3");

        play_card.setOnClickListener(view -> {
            hideKeyboard();
            play_record();
        });

        btnSubmit.setOnClickListener(v -> {
            hideKeyboard();
            String englishWord = etEnglishSentence.getText().toString();
            String khumiTranslation = etKhumiTranslation.getText().toString();
            // Both fields must be non-empty; the texts are stored lowercased with the root locale.
            if (!englishWord.isEmpty() && !khumiTranslation.isEmpty()) {

                if (Objects.equals(isaudioup, "no")) {
                    Map<String, Object> map = new HashMap<>();
                    map.put("idpost", "" + dtm);
                    map.put("a", "" + englishWord.toLowerCase(Locale.ROOT));
                    map.put("b", "" + khumiTranslation.toLowerCase(Locale.ROOT));
                    // updateChildren merges into the node named dtm. The form is dismissed at
                    // once, without waiting for the write.
                    databaseReference.child("data").child(dtm).updateChildren(map).addOnSuccessListener(unused -> {
                        Toast.makeText(this, "Submitted:\nEnglish: " + englishWord + "\nKhumi: " + khumiTranslation, Toast.LENGTH_LONG).show();
                        load();
                    });
                    dialog.dismiss();
                } else {
                    Map<String, Object> map = new HashMap<>();
                    map.put("idpost", "" + dtm);
                    map.put("a", "" + englishWord.toLowerCase(Locale.ROOT));
                    map.put("b", "" + khumiTranslation.toLowerCase(Locale.ROOT));
                    databaseReference.child("data").child(dtm).updateChildren(map).addOnSuccessListener(unused -> {
                        // The entry is marked as having audio only once its clip is stored.
                        uploadAudio().addOnSuccessListener(taskSnapshot -> databaseReference.child("data").child(dtm)
                                .child("audio").setValue("yes").addOnSuccessListener(done -> load()));
                        // The browse list is reloaded once after the text write and again after
                        // the audio flag is set.
                        Toast.makeText(this, "Submitted:\nEnglish: " + englishWord + "\nKhumi: " + khumiTranslation, Toast.LENGTH_LONG).show();
                        load();
                    });
                    dialog.dismiss();
                }
            } else {
                Toast.makeText(this, "Enter data", Toast.LENGTH_SHORT).show();
            }
        });

        btnCancel.setOnClickListener(v -> dialog.dismiss());
    }

    /**
     * Shows the about text: admins get an editable field with a submit button, others get
     * read-only text. ABOUTUS is null until the settings listener delivers, and the string
     * concatenation then shows the word null.
     */
    private void showAboutus() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.dialog_aboutus, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);

        EditText etaboutus = dialogView.findViewById(R.id.aboutus_edt);
        TextView tvaboutus = dialogView.findViewById(R.id.aboutus_txt);
        TextView btnSubmit = dialogView.findViewById(R.id.btn_submit);
        TextView btnCancel = dialogView.findViewById(R.id.btn_cancel);

        LinearLayout admin_ln = dialogView.findViewById(R.id.admin_ln);
        etaboutus.setText("" + ABOUTUS);
        tvaboutus.setText("" + ABOUTUS);

        if (ADMIN.equals("no")) {
            admin_ln.setVisibility(View.GONE);
            tvaboutus.setVisibility(View.VISIBLE);
        } else {
            admin_ln.setVisibility(View.VISIBLE);
            tvaboutus.setVisibility(View.GONE);
        }

        AlertDialog dialog = builder.create();
        dialog.show();

        btnSubmit.setOnClickListener(v -> {
            String aboutus = etaboutus.getText().toString();
            if (!aboutus.isEmpty()) {
                Map<String, Object> map = new HashMap<>();
                map.put("aboutus", "" + aboutus);
                // ABOUTUS is updated locally only once the write succeeds; the settings listener
                // also delivers the new value.
                databaseReference.child("appsetting").updateChildren(map).addOnSuccessListener(unused -> {
                    Toast.makeText(this, "update", Toast.LENGTH_LONG).show();
                    ABOUTUS = aboutus;
                });
                dialog.dismiss();
            } else {
                Toast.makeText(this, "Please fill out  fields", Toast.LENGTH_SHORT).show();
            }
        });

        btnCancel.setOnClickListener(v -> dialog.dismiss());
    }

    /**
     * Asks for the admin password and compares it with ADMIN_PASSWORD, as last delivered by the
     * settings listener.
     */
    private void showAdminPasswordDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.dialog_admin_password, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);

        EditText etPassword = dialogView.findViewById(R.id.et_admin_password);
        TextView btnSubmit = dialogView.findViewById(R.id.btn_submit);
        TextView btnCancel = dialogView.findViewById(R.id.btn_cancel);

        AlertDialog dialog = builder.create();
        dialog.show();

        btnSubmit.setOnClickListener(v -> {
            // The dialog closes before the check, so a wrong password needs another seven home
            // taps before the next attempt.
            dialog.cancel();
            String passkey = etPassword.getText().toString();
            if (passkey.equals(ADMIN_PASSWORD)) {
                editor.putString("admin", "yes");
                // The accepted password is saved so the settings listener can later detect a
                // change on the server and revoke admin mode.
                editor.putString("adminpw", ADMIN_PASSWORD);
                editor.apply();
                Toast.makeText(MainActivity.this, "Admin Access Granted", Toast.LENGTH_SHORT).show();
                startapp();
            } else {
                Toast.makeText(MainActivity.this, "Incorrect Password", Toast.LENGTH_SHORT).show();
            }
        });

        btnCancel.setOnClickListener(v -> dialog.dismiss());
    }

    /**
     * Replaces the browse list's adapter with a new one and asks it for more rows when the list is
     * scrolled to the end. This runs on start and after each submitted entry.
     */
    public void load() {
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(MainActivity.this);
        recy.setLayoutManager(linearLayoutManager);
        final Adapter adapter = new Adapter(MainActivity.this);
        recy.setAdapter(adapter);
        searchprog.setVisibility(View.GONE);
        // Drops the listener of the adapter that this call replaces.
        recy.clearOnScrollListeners();
        recy.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int visibleItemCount = linearLayoutManager.getChildCount();
                int totalItemCount = linearLayoutManager.getItemCount();
                int firstVisibleItemPosition = linearLayoutManager.findFirstVisibleItemPosition();
                // The end counts as reached when the visible count plus the first visible position
                // covers the item count. For example, 10 visible from position 40 of 50 gives 50 ≥
                // 50 and requests more.
                if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount) {
                    // findFirstVisibleItemPosition returns -1 when nothing is laid out, so an
                    // empty list requests nothing.
                    if (firstVisibleItemPosition >= 0) {
                        adapter.loadMoreData();
                    }
                }
            }
        });
    }

    /**
     * Hides the soft keyboard for the focused view; with no focused view it does nothing.
     */
    private void hideKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private void showKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Shows an explanation toast only when the system says one is due, then requests RECORD_AUDIO
     * alone under REQUEST_PERMISSION_CODE.
     */
    private void requestPermissions() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
            Toast.makeText(this, "Permissions are needed to record audio and save files.", Toast.LENGTH_SHORT).show();
        }
        ActivityCompat.requestPermissions(this, new String[]{
                Manifest.permission.RECORD_AUDIO

        }, REQUEST_PERMISSION_CODE);
    }

    private boolean checkPermissions() {
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSION_CODE) {
            // An empty result array, as when the request is interrupted, counts as denial. A grant
            // needs no action here, because the next press checks permission again.
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Permissions denied", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Records from the microphone as AAC in an MPEG-4 container to audioFilePath. isRecording is
     * set only after start succeeds; on IOException the recorder is released and isRecording stays
     * false, so releasing the card does not try to stop it.
     */
    private void startRecording() {
        mediaRecorder = new MediaRecorder();
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mediaRecorder.setOutputFile(audioFilePath);

        try {
            mediaRecorder.prepare();
            mediaRecorder.start();
            isRecording = true;
            Toast.makeText(this, "Recording started", Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            mediaRecorder.release();
            Toast.makeText(this, "Recording failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private MediaPlayer mediaPlayer;

    /**
     * Releases any previous player before playing audioFilePath. The wave image shows during
     * playback, and the completion listener hides it, releases the player and clears the field.
     */
    private void play_record() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = new MediaPlayer();
        try {
            play_wave_img.setVisibility(View.VISIBLE);
            mediaPlayer.setDataSource(audioFilePath.replace(".mp4", ".mp3"));
            mediaPlayer.prepare();
            mediaPlayer.start();
            Toast.makeText(this, "Playing audio...", Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, "Playback failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
        mediaPlayer.setOnCompletionListener(mp -> {
            mp.release();
            play_wave_img.setVisibility(View.GONE);
            mediaPlayer = null;
        });
    }

    /**
     * Stops and releases the recorder and clears isRecording. It expects a successful
     * startRecording, which both callers check through isRecording.
     */
    private void stopRecording() {
        try {
            mediaRecorder.stop();
        } catch (RuntimeException e) {
            // Thrown when nothing was captured, e.g. after a very short press: that take is not kept.
            isaudioup = "no";
        }
        mediaRecorder.release();
        mediaRecorder = null;
        isRecording = false;
        Toast.makeText(this, "Recording stopped", Toast.LENGTH_SHORT).show();
    }

    /**
     * Uploads the clip to audio/ followed by its file name in Storage and toasts the outcome. It
     * returns the task so the submit handler can flag the entry after success.
     */
    private UploadTask uploadAudio() {
        Uri file = Uri.fromFile(new File(audioFilePath));
        StorageReference storageRef = FirebaseStorage.getInstance().getReference();
        StorageReference audioRef = storageRef.child("audio/" + file.getLastPathSegment());

        UploadTask uploadTask = audioRef.putFile(file);

        uploadTask.addOnSuccessListener(taskSnapshot -> {
            // Upload successful
            Toast.makeText(MainActivity.this, "Upload successful", Toast.LENGTH_SHORT).show();

        }).addOnFailureListener(exception -> {
            // Handle unsuccessful upload
            Toast.makeText(MainActivity.this, "Upload failed: " + exception.getMessage(), Toast.LENGTH_SHORT).show();
        });
        return uploadTask;
    }

    @Override
    protected void onDestroy() {
        // Stops an active recording and releases the player, so neither keeps the microphone or
        // audio output after the activity ends. The settings listener is removed so it no longer
        // calls into this activity.
        if (isRecording) {
            stopRecording();
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        databaseReference.child("appsetting").removeEventListener(appsettingListener);
        super.onDestroy();
    }
}
