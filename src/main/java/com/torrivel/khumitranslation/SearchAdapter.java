/*
 * Fills each list row with an English and Khumi pair and plays the English through speech
 * synthesis and the Khumi as a stored clip. When the stored admin flag allows, it also opens an
 * edit dialog for the pair. getView binds a row and sets its listeners. The dialog records a
 * push-to-talk take with startRecording and stopRecording and replays it with play_record. On
 * submit it writes the lowercased text to the realtime database and, if a take was kept, uploads
 * it with uploadAudio. The recorder, player, cache path and take flag are fields shared by all
 * rows and dialogs, and only one player is kept at a time.
 */
package com.torrivel.khumitranslation;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;

import com.bumptech.glide.Glide;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public class SearchAdapter extends ArrayAdapter<SearchItem> {
    private Context context;
    private ArrayList<SearchItem> DataList;
    private Vibrator vibrator;
    private static final int REQUEST_PERMISSION_CODE = 101;
    /**
     * The recorder and player live in fields so the touch handlers, play_record and stopRecording
     * work on the same instances; a row's playback and a dialog's playback share this one player,
     * so starting either releases the other.
     */
    private MediaRecorder mediaRecorder;
    private MediaPlayer mediaPlayer;
    /**
     * True only between a successful start in startRecording and stopRecording; ACTION_UP reads it
     * to decide whether there is anything to stop.
     */
    private boolean isRecording = false;
    /**
     * Set each time an edit dialog opens; startRecording writes to it, play_record reads it and
     * uploadAudio sends it.
     */
    private String audioFilePath;
    DatabaseReference databaseReference;
    /**
     * These dialog views are fields because play_record shows and hides play_wave_img; opening
     * another dialog replaces them.
     */
    CardView record_card;
    ImageView record_img;
    CardView play_card;
    ImageView play_img;
    ProgressBar record_prog;
    ImageView play_wave_img;
    SharedPreferences.Editor editor;
    SharedPreferences sp;
    String ADMIN;
    /**
     * "yes" only when a take was captured in the open dialog; submit reads it to decide whether to
     * upload before writing the text.
     */
    String isaudioup = "no";
    private TextToSpeech textToSpeech;

    /**
     * Gets the vibrator, the database node named by the appdbname string resource, and a speech
     * engine whose language is set to English only if it starts without error.
     */
    public SearchAdapter(@NonNull Context context, @NonNull ArrayList<SearchItem> DataList) {
        super(context, 0, DataList);
        this.context = context;
        this.DataList = DataList;
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        databaseReference = FirebaseDatabase.getInstance().getReference(context.getResources().getString(R.string.appdbname));

        textToSpeech = new TextToSpeech(context.getApplicationContext(), status -> {
            if (status != TextToSpeech.ERROR) {
                textToSpeech.setLanguage(Locale.ENGLISH);
            }
        });
    }

    @SuppressLint({"NonConstantResourceId", "ClickableViewAccessibility", "UseCompatLoadingForDrawables"})
    @NonNull
    @Override
    public View getView(final int i, @Nullable View view, @NonNull ViewGroup viewGroup) {

        View rowView = view;
        if (rowView == null) {
            rowView = LayoutInflater.from(context)
                    .inflate(R.layout.item, viewGroup, false);
        }

        // Read on every bind, so a change to the stored admin flag shows on the next redraw.
        sp = context.getApplicationContext().getSharedPreferences("userdetail", Context.MODE_PRIVATE);
        editor = sp.edit();
        ADMIN = sp.getString("admin", "no");
        SearchItem item = getItem(i);
        String idpost_db = item.getIdpost();
        // Capitalizes only the first letter of the stored lowercase text, so "good morning" is
        // shown as "Good morning"; a and b must be non-null and non-empty, or substring throws.
        String a_db = item.getA().substring(0, 1).toUpperCase() + item.getA().substring(1);
        String b_db = item.getB().substring(0, 1).toUpperCase() + item.getB().substring(1);
        String audioExist = item.getAudio();

        TextView atxtView = rowView.findViewById(R.id.atxt);
        TextView btxtView = rowView.findViewById(R.id.btxt);
        CardView speak_card = rowView.findViewById(R.id.speak_card);
        Button edit_btn = rowView.findViewById(R.id.edit_btn);
        CardView maincard = rowView.findViewById(R.id.maincard);
        CardView khumi_speak_card = rowView.findViewById(R.id.khumi_speak_card);
        ProgressBar voice_prog = rowView.findViewById(R.id.voice_prog);

        // Returns false so the touch is not consumed and the row still reacts normally; it only
        // dismisses the keyboard.
        maincard.setOnTouchListener((v, event) -> {
            hideKeyboard(v);
            return false;
        });

        // The button is hidden when the stored flag is missing or exactly "no", and shown otherwise.
        if (Objects.equals(ADMIN, "no")) {
            edit_btn.setVisibility(View.GONE);
        } else {
            edit_btn.setVisibility(View.VISIBLE);
        }

        // The Khumi clip button appears only when the entry's audio field is non-empty; after an
        // upload the item is set to "yes" and the redraw reveals it.
        if (audioExist != null && !audioExist.isEmpty()) khumi_speak_card.setVisibility(View.VISIBLE);
        else khumi_speak_card.setVisibility(View.GONE);

        khumi_speak_card.setOnClickListener(v -> {
            voice_prog.setVisibility(View.VISIBLE);
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }

            // Initialize MediaPlayer and set the data source
            mediaPlayer = new MediaPlayer();
            try {
                // The clip is fetched by entry id from the storage folder audio (%2F is an encoded
                // slash), the same name uploadAudio stores under.
                String dataSource = "https://firebasestorage.googleapis.com/v0/b/your-project-id.appspot.com/o/audio%2F" + idpost_db + ".mp3?alt=media";
                mediaPlayer.setDataSource(dataSource);
                mediaPlayer.prepareAsync();

                // Set listener to handle when the media is prepared asynchronously
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mediaPlayer.start();
                        voice_prog.setVisibility(View.GONE);
                    }
                });
                // A clip that can't be had ends the spinner as a failed setDataSource does.
                mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                    voice_prog.setVisibility(View.GONE);
                    Toast.makeText(context, "No Audio", Toast.LENGTH_SHORT).show();
                    return true;
                });
            } catch (Exception e) {
                // setDataSource throws for a bad source; the spinner is hidden and the user is
                // told there is no clip.
                voice_prog.setVisibility(View.GONE);
                Toast.makeText(context, "No Audio", Toast.LENGTH_SHORT).show();
            }
        });

        speak_card.setOnClickListener(v -> {
            // The engine's language is set again on each tap, to UK English; 0.7 is slower than
            // the normal rate of 1.0, and QUEUE_FLUSH cuts off any text still being spoken.
            textToSpeech.setLanguage(Locale.UK);
            textToSpeech.setSpeechRate(0.7F);
            textToSpeech.speak(a_db + "", TextToSpeech.QUEUE_FLUSH, null);
        });

        if (audioExist != null && !audioExist.isEmpty()) khumi_speak_card.setVisibility(View.VISIBLE);
        else khumi_speak_card.setVisibility(View.GONE);

        khumi_speak_card.setOnClickListener(v -> {
            // Unlike the touch on the main card, this tap hides the keyboard before showing the
            // spinner and fetching the clip.
            hideKeyboard(v);
            voice_prog.setVisibility(View.VISIBLE);
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }

            // Initialize MediaPlayer and set the data source
            mediaPlayer = new MediaPlayer();
            try {
                String dataSource = "https://firebasestorage.googleapis.com/v0/b/your-project-id.appspot.com/o/audio%2F" + idpost_db + ".mp3?alt=media";
                mediaPlayer.setDataSource(dataSource);
                mediaPlayer.prepareAsync();

                // Set listener to handle when the media is prepared asynchronously
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mediaPlayer.start();
                        voice_prog.setVisibility(View.GONE);
                    }
                });
                // A clip that can't be had ends the spinner as a failed setDataSource does.
                mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                    voice_prog.setVisibility(View.GONE);
                    Toast.makeText(context, "No Audio", Toast.LENGTH_SHORT).show();
                    return true;
                });
            } catch (Exception e) {
                voice_prog.setVisibility(View.GONE);
                Toast.makeText(context, "No Audio", Toast.LENGTH_SHORT).show();
            }
        });

        atxtView.setText("English : " + a_db);
        btxtView.setText("Khumi : " + b_db);

        edit_btn.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("NonConstantResourceId")
            @Override
            public void onClick(View v) {
                // Cleared on every open, so a take from an earlier dialog cannot trigger an upload
                // here.
                isaudioup = "no";
                View popupView = LayoutInflater.from(context).inflate(R.layout.dialog_translation_form, null);
                // Create an AlertDialog with the custom view
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setView(popupView);
                EditText etEnglishInput = popupView.findViewById(R.id.et_english_sentence);
                EditText etKhumiInput = popupView.findViewById(R.id.et_khumi_translation);
                etEnglishInput.setText(a_db + "");
                etKhumiInput.setText(b_db + "");

                TextView btnSubmit = popupView.findViewById(R.id.btn_submit);
                btnSubmit.setText("Update");
                TextView btnCancel = popupView.findViewById(R.id.btn_cancel);

                // Stored in fields rather than locals so that play_record, which runs outside this
                // listener, can reach the wave image.
                record_card = popupView.findViewById(R.id.record_card);
                record_img = popupView.findViewById(R.id.record_img);

                play_card = popupView.findViewById(R.id.play_card);
                CardView un_play_card = popupView.findViewById(R.id.un_play_card);
                play_img = popupView.findViewById(R.id.play_img);
                record_prog = popupView.findViewById(R.id.record_prog);
                play_wave_img = popupView.findViewById(R.id.play_wav_img);

                un_play_card.setOnClickListener(v1 -> {
                    hideKeyboard(v);
                    Toast.makeText(context, "Record first..", Toast.LENGTH_SHORT).show();
                });

                // The animated wave is loaded once here and shown only while play_record is
                // playing.
                Glide.with(context).load(R.drawable.audio_wave_animated_transparent).into(play_wave_img);

                record_card.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            // Returning true on ACTION_DOWN is needed for the view to receive the
                            // later UP or CANCEL event, which ends the push-to-talk take.
                            case MotionEvent.ACTION_DOWN:
                                // The placeholder that answers "Record first.." covers the play
                                // button while recording.
                                un_play_card.setVisibility(View.VISIBLE);
                                play_card.setVisibility(View.GONE);
                                startRecording();
                                record_prog.setVisibility(View.VISIBLE);
                                // A 120 ms pulse marks the start here and the stop on release.
                                vibrator.vibrate(120);
                                Glide.with(context).load(R.drawable.mikegif).into(record_img);
                                return true; // Return true to indicate the event is handled
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL:
                                // Set before stopRecording, because that method resets the flag to
                                // "no" when stop fails, and that value must win.
                                isaudioup = isRecording ? "yes" : "no";
                                un_play_card.setVisibility(View.GONE);
                                play_card.setVisibility(View.VISIBLE);
                                // Stop recording
                                if (isRecording) {
                                    stopRecording();
                                }
                                record_prog.setVisibility(View.GONE);
                                vibrator.vibrate(120);
                                Glide.with(context).load(R.drawable.mike).into(record_img);
                                // The take is replayed at once on release so the user can check
                                // it.
                                play_record();
                                return true; // Return true to indicate the event is handled
                        }
                        return false; // Return false for other actions
                    }
                });

                // Create the AlertDialog
                AlertDialog dialog = builder.create();

                // Show the dialog
                dialog.show();
                File cacheDir = context.getCacheDir();
                // For id 42 the file is cacheDir/42.mp3, so each new take for an entry overwrites
                // its earlier one.
                String fileName = "/" + idpost_db + ".mp3";
                File newFile = new File(cacheDir, fileName);
                // Assigned after show but before any touch on this dialog can be handled, since
                // touches arrive later on the same thread.
                audioFilePath = String.valueOf(newFile);
                play_card.setOnClickListener(v1 -> {
                    hideKeyboard(v);
                    play_record();
                });
                // Handle button submit action
                btnSubmit.setOnClickListener(v1 -> {
                    hideKeyboard(v);
                    String englishSentence = etEnglishInput.getText().toString();
                    String khumiTranslation = etKhumiInput.getText().toString();
                    // Only empty fields are refused; text of spaces alone passes.
                    if (!englishSentence.isEmpty() && !khumiTranslation.isEmpty()) { // Both input fields are not empty

                        // The clip is uploaded first, and the entry's audio field is set to "yes"
                        // only after the upload succeeds, then after that write succeeds.
                        if (Objects.equals(isaudioup, "yes")) {
                            // The upload runs asynchronously and is not awaited; the database
                            // update and dismissal proceed at once. The entry is marked as having
                            // audio only once its clip is stored.
                            uploadAudio().addOnSuccessListener(taskSnapshot -> databaseReference.child("data").child(idpost_db)
                                    .child("audio").setValue("yes").addOnSuccessListener(unused -> {
                                        item.setAudio("yes");
                                        notifyDataSetChanged();
                                    }));
                            Map<String, Object> map = new HashMap<>();
                            map.put("idpost", idpost_db + "");
                            // Text is stored lowercase with Locale.ROOT, so the result does not
                            // depend on the device language; getView capitalizes it again for
                            // display.
                            map.put("a", englishSentence.toLowerCase(Locale.ROOT));
                            map.put("b", khumiTranslation.toLowerCase(Locale.ROOT));
                            databaseReference.child("data").child(idpost_db).updateChildren(map)
                                    .addOnSuccessListener(unused -> {
                                        Toast.makeText(context, "Updated :\nEnglish: " + englishSentence + "\nKhumi: " + khumiTranslation, Toast.LENGTH_LONG).show();
                                        // The local item gets the same lowercase values as the
                                        // database, so the list matches what was stored.
                                        item.setA(englishSentence.toLowerCase(Locale.ROOT));
                                        item.setB(khumiTranslation.toLowerCase(Locale.ROOT));
                                        notifyDataSetChanged();
                                    });
                            // Dismissed before the write completes; the list's item changes only in
                            // the success listener, and the rows are drawn again from it.
                            dialog.dismiss();
                        }
                        else {
                            // Without a new take only the text changes, and the existing audio
                            // field is left as it is.
                            Map<String, Object> map = new HashMap<>();
                            map.put("idpost", idpost_db + "");
                            map.put("a", englishSentence.toLowerCase(Locale.ROOT));
                            map.put("b", khumiTranslation.toLowerCase(Locale.ROOT));
                            databaseReference.child("data").child(idpost_db).updateChildren(map)
                                    .addOnSuccessListener(unused -> {
                                        Toast.makeText(context, "Updated :\nEnglish: " + englishSentence + "\nKhumi: " + khumiTranslation, Toast.LENGTH_LONG).show();
                                        item.setA(englishSentence.toLowerCase(Locale.ROOT));
                                        item.setB(khumiTranslation.toLowerCase(Locale.ROOT));
                                        notifyDataSetChanged();
                                    });
                            dialog.dismiss();
                        }
                    } else {
                        // Handle the case when one or both input fields are empty
                        Toast.makeText(context, "Please fill out both fields", Toast.LENGTH_SHORT).show();
                    }

                });

                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancel writes nothing, and any take stays in the cache file.
                        dialog.dismiss();
                    }
                });
            }
        });

        return rowView;
    }
    /**
     * Does nothing for a null view or when the input service is unavailable.
     */
    private void hideKeyboard(View view) {
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /**
     * The output file is audioFilePath, so the dialog must have set it first. isRecording becomes
     * true only after start succeeds. On failure the recorder is released and isRecording stays
     * false, so ACTION_UP skips stopRecording and records no take.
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
            Toast.makeText(context, "Recording started", Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            e.printStackTrace();
            mediaRecorder.release();
            Toast.makeText(context, "Recording failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Releases any current player, including one playing a row's clip, then prepares and plays the
     * cache file synchronously.
     */
    private void play_record() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }

        // Initialize MediaPlayer and set the data source
        mediaPlayer = new MediaPlayer();
        try {
            play_wave_img.setVisibility(View.VISIBLE);
            String dataSource = audioFilePath.replace(".mp4" ,".mp3");
            mediaPlayer.setDataSource(dataSource);
            mediaPlayer.prepare();
            mediaPlayer.start();
            Toast.makeText(context, "Playing audio...", Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(context, "Playback failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }

        // Set listener to handle when the media has completed playback
        mediaPlayer.setOnCompletionListener(mp -> {
            // Release MediaPlayer resources and cleanup
            mp.release();
            play_wave_img.setVisibility(View.GONE);
            mediaPlayer = null;
        });
    }
    /**
     * Stops the take, then always releases the recorder and clears the state, even when stop
     * throws.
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
        Toast.makeText(context, "Recording stopped", Toast.LENGTH_SHORT).show();
    }


    /**
     * The storage name is the cache file's last path segment, e.g. 42.mp3 for id 42, matching the
     * playback URL in getView. The outcome is reported by toast, and the returned task lets the
     * caller act on success.
     */
    private UploadTask uploadAudio() {
        File audioFile = new File(audioFilePath);
        Uri audioUri = Uri.fromFile(audioFile);
        String path = audioUri.getLastPathSegment();
        FirebaseStorage storage = FirebaseStorage.getInstance();
        StorageReference storageRef = storage.getReference();
        StorageReference audioRef = storageRef.child("audio/" + path);
        UploadTask uploadTask = audioRef.putFile(audioUri);
        uploadTask.addOnSuccessListener(taskSnapshot -> {
                    Toast.makeText(context, "Upload successful", Toast.LENGTH_SHORT).show();

                })
                .addOnFailureListener(e -> {
                    Toast.makeText(context, "Upload failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                });
        return uploadTask;
    }
}
