/*
 * Shows English–Khumi entries from the database's data node, fetched a page at a time in key
 * order, and lets users whose stored admin flag isn't "no" edit them. The constructor requests the
 * first page; further loadMoreData calls append the next, and isEndReached reports the last loaded
 * row. Each row speaks its English text and streams its Khumi clip from Storage when audio is
 * non-empty. The edit dialog records into a cache file named after the entry, plays it back, and
 * on submit updates the text and, for a new take, uploads the clip before flagging audio.
 */
package com.torrivel.khumitranslation;

import android.app.AlertDialog;
import android.app.ProgressDialog;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public class Adapter extends RecyclerView.Adapter<Adapter.ItemViewHolder> {
    private final Context context;
    private final DatabaseReference databaseReference;
    /**
     * Rows in load order; pages are only appended here, never cleared or removed, so a row keeps
     * its position once loaded.
     */
    private List<Item> itemList = new ArrayList<>();
    private static final int REQUEST_PERMISSION_CODE = 101;
    /**
     * Page size: the first request asks for 10 entries, later ones for 11 because the boundary
     * entry comes back again.
     */
    private int totalItemsToLoad = 10;
    private int lastVisibleItem = 0;
    /**
     * Key of the newest entry added; empty means nothing is loaded yet, which selects the
     * first-page query in loadMoreData.
     */
    private String lastItemKey = "";
    /**
     * True while a page request is on its way. Each scroll step at the end calls loadMoreData, and
     * a second request from the same key would add that page again.
     */
    private boolean isLoading = false;
    /**
     * "yes" only while the open edit dialog holds a finished take to upload; each newly opened
     * dialog starts at "no".
     */
    String isaudioup = "no";
    /**
     * Set only after MediaRecorder.start succeeds, so the release handler skips stopRecording for
     * a take that never began.
     */
    private boolean isRecording = false;
    private MediaRecorder mediaRecorder;
    /**
     * One player shared by row playback and the dialog's playback: each start releases the
     * previous one, so only one clip sounds at a time.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Views of the edit dialog opened last, kept in fields so play_record can reach the wave
     * image; opening another dialog replaces them.
     */
    CardView play_card;
    ImageView play_img;
    ImageView play_wave_img;
    CardView record_card;
    ImageView record_img;
    ProgressBar record_prog;
    /**
     * Cache file of the entry being edited, <cacheDir>/<idpost>.mp3; recording, playback and
     * upload all use this path.
     */
    private String audioFilePath;
    private TextToSpeech textToSpeech;
    private Vibrator vibrator;

    SharedPreferences sp;
    SharedPreferences.Editor editor;
    String ADMIN;

    AlertDialog.Builder builder;
    ProgressDialog progressDialog;

    public Adapter(Context context) {
        databaseReference = FirebaseDatabase.getInstance()
                .getReference()
                .child(context.getString(R.string.appdbname));
        this.context = context;
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        textToSpeech = new TextToSpeech(context.getApplicationContext(), status -> {
            if (status != TextToSpeech.ERROR) {
                textToSpeech.setLanguage(Locale.ENGLISH);
            }
        });

        sp = context.getApplicationContext().getSharedPreferences("userdetail", Context.MODE_PRIVATE);
        editor = sp.edit();
        // Read once here, so a later change to the stored admin flag shows only in an adapter
        // built afterwards.
        ADMIN = sp.getString("admin", "no");
        builder = new AlertDialog.Builder(context, R.style.ColorStyle);
        progressDialog = new ProgressDialog(context, R.style.ColorStyle);
        progressDialog.setCancelable(false);
        progressDialog.setTitle("Please wait...");
        progressDialog.setMessage("Khawngaihin lo nghak lawk rawh...");

        // The first page is requested as soon as the adapter exists; rows appear when the result
        // arrives.
        loadMoreData();
    }

    @NonNull
    @Override
    public Adapter.ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item, parent, false);
        return new Adapter.ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull Adapter.ItemViewHolder holder, int position) {
        Item item = itemList.get(position);
        String idpost_db = item.getIdpost();
        // Capitalises the first character for display only, e.g. stored "hello world" shows as
        // "Hello world"; the rest keeps its stored lowercase.
        String a_db = item.getA().substring(0, 1).toUpperCase() + item.getA().substring(1);
        String b_db = item.getB().substring(0, 1).toUpperCase() + item.getB().substring(1);

        holder.atxt.setText("English : " + a_db);
        holder.btxt.setText("Khumi : " + b_db);

        holder.maincard.setOnTouchListener((v, event) -> {
            hideKeyboard(v);
            // Returning false leaves the touch to the card's other handling; this listener only
            // closes the keyboard.
            return false;
        });
        holder.speakcard.setOnClickListener(v -> {
            textToSpeech.setLanguage(Locale.UK);
            textToSpeech.setSpeechRate(0.7f);
            // Speaks the stored English text rather than the capitalised one; QUEUE_FLUSH drops
            // any speech still queued.
            textToSpeech.speak("" + item.getA(), TextToSpeech.QUEUE_FLUSH, null);
        });
        // Every row takes the same branch, since ADMIN is fixed for the adapter's life.
        if (ADMIN.equals("no")) {
            holder.edt_btn.setVisibility(View.GONE);
        }
        // Both branches set visibility because holders are reused: a row without audio must hide a
        // button left visible by an earlier row.
        if (item.getAudio() != null && !item.getAudio().isEmpty()) {
            holder.khumi_speakcard.setVisibility(View.VISIBLE);
        } else {
            holder.khumi_speakcard.setVisibility(View.GONE);
        }
        holder.khumi_speakcard.setOnClickListener(v -> {
            holder.voice_prog.setVisibility(View.VISIBLE);
            // Releasing first stops any clip still playing, whether from another row or from the
            // edit dialog.
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
            mediaPlayer = new MediaPlayer();
            try {
                // The object name audio/<idpost>.mp3 matches the path that uploadAudio writes to.
                String AUDIO_URL = "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/audio%2F" + idpost_db + ".mp3?alt=media";
                mediaPlayer.setDataSource(AUDIO_URL);
                // Preparation runs off the UI thread. The spinner stays until onPrepared starts
                // playback or onError reports a clip that can't be had.
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mediaPlayer.start();
                        holder.voice_prog.setVisibility(View.GONE);
                    }
                });
                // Returning true marks the error handled, so MediaPlayer does not go on to its
                // completion callback.
                mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                    holder.voice_prog.setVisibility(View.GONE);
                    Toast.makeText(context, "No Audio", Toast.LENGTH_SHORT).show();
                    return true;
                });
            } catch (Exception e) {
                holder.voice_prog.setVisibility(View.GONE);
                Toast.makeText(context, "No Audio", Toast.LENGTH_SHORT).show();
            }
        });
        holder.edt_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts each dialog without a take, so a take recorded in an earlier dialog is
                // not uploaded from this one.
                isaudioup = "no";
                LayoutInflater inflater = LayoutInflater.from(context);
                View dialogView = inflater.inflate(R.layout.dialog_translation_form, null);

                // A fresh builder for each dialog; it shadows the adapter's builder field.
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setView(dialogView);

                EditText et_english = dialogView.findViewById(R.id.et_english_sentence);
                EditText et_khumi = dialogView.findViewById(R.id.et_khumi_translation);
                // The fields start from the capitalised display text; on submit the text is
                // lowercased again before storage.
                et_english.setText("" + a_db);
                et_khumi.setText("" + b_db);
                TextView btn_submit = dialogView.findViewById(R.id.btn_submit);
                btn_submit.setText("Update");
                TextView btn_cancel = dialogView.findViewById(R.id.btn_cancel);

                record_card = dialogView.findViewById(R.id.record_card);
                record_img = dialogView.findViewById(R.id.record_img);
                play_card = dialogView.findViewById(R.id.play_card);
                CardView un_play_card = dialogView.findViewById(R.id.un_play_card);
                play_img = dialogView.findViewById(R.id.play_img);
                record_prog = dialogView.findViewById(R.id.record_prog);
                play_wave_img = dialogView.findViewById(R.id.play_wav_img);


                // Stands in for the play button until a take exists, and is shown again on each
                // ACTION_DOWN while recording.
                un_play_card.setOnClickListener(view -> {
                    hideKeyboard(v);
                    Toast.makeText(context, "Record first..", Toast.LENGTH_SHORT).show();
                });
                Glide.with(context).load(R.drawable.audio_wave_animated_transparent).into(play_wave_img);
                // Hold to record, release to stop and play back
                record_card.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        int action = motionEvent.getAction();
                        // Returning true for ACTION_DOWN is what makes the card receive the
                        // matching ACTION_UP or ACTION_CANCEL.
                        if (action == MotionEvent.ACTION_DOWN) {
                            un_play_card.setVisibility(View.VISIBLE);
                            play_card.setVisibility(View.GONE);
                            startRecording();
                            record_prog.setVisibility(View.VISIBLE);
                            vibrator.vibrate(120L);
                            Glide.with(context).load(R.drawable.mikegif).into(record_img);
                            return true;
                        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                            // Taken before stopRecording, which can still reset it to "no" when
                            // the take held nothing; it stays "no" if startRecording failed.
                            isaudioup = isRecording ? "yes" : "no";
                            un_play_card.setVisibility(View.GONE);
                            play_card.setVisibility(View.VISIBLE);
                            if (isRecording) {
                                stopRecording();
                            }
                            record_prog.setVisibility(View.GONE);
                            vibrator.vibrate(120L);
                            Glide.with(context).load(R.drawable.mike).into(record_img);
                            // Plays the file back at once after each release of the record card.
                            play_record();
                            return true;
                        }
                        return false;
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();
                // Set after show but before any touch can reach the dialog; the name repeats the
                // entry id, so each entry has its own cache file and a new take overwrites the old
                // one.
                File outputDir = context.getCacheDir();
                File outputFile = new File(outputDir, "/" + idpost_db + ".mp3");
                audioFilePath = String.valueOf(outputFile);

                play_card.setOnClickListener(view -> {
                    hideKeyboard(v);
                    play_record();

                });
                btn_submit.setOnClickListener(view -> {
                    hideKeyboard(v);
                    String englishSentence = et_english.getText().toString();
                    String khumiTranslation = et_khumi.getText().toString();

                    // Both fields are required; the text is saved lowercased with Locale.ROOT,
                    // e.g. "Hello World" is stored as "hello world".
                    if (!englishSentence.isEmpty() && !khumiTranslation.isEmpty()) {
                        // The upload and the database update start together, and the dialog closes
                        // before either reports back. The entry is marked as having audio only once
                        // its clip is stored.
                        if (Objects.equals(isaudioup, "yes")) {
                            // The audio flag is written only in this success chain, after the file
                            // is in Storage; the row then shows its play button.
                            uploadAudio().addOnSuccessListener(taskSnapshot -> databaseReference.child("data").child(idpost_db)
                                    .child("audio").setValue("yes").addOnSuccessListener(unused -> {
                                        item.setAudio("yes");
                                        notifyItemChanged(itemList.indexOf(item));
                                    }));
                            // updateChildren replaces only these three keys, so an audio flag
                            // already stored on the entry is kept.
                            Map<String, Object> data = new HashMap<>();
                            data.put("idpost", "" + idpost_db);
                            data.put("a", "" + englishSentence.toLowerCase(Locale.ROOT));
                            data.put("b", "" + khumiTranslation.toLowerCase(Locale.ROOT));
                            databaseReference.child("data").child(idpost_db).updateChildren(data)
                                    .addOnSuccessListener(unused -> {
                                        String message = "Updated :\nEnglish: " + englishSentence + "\nKhumi: " + khumiTranslation;
                                        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                                        // The list keeps the new text, and the row shows it by
                                        // position, whichever holder shows that row now.
                                        item.setA(englishSentence.toLowerCase(Locale.ROOT));
                                        item.setB(khumiTranslation.toLowerCase(Locale.ROOT));
                                        // indexOf finds the item by identity, since Item does not
                                        // override equals.
                                        notifyItemChanged(itemList.indexOf(item));

                                    });
                            dialog.dismiss();
                        } else {
                            // Same text update without an upload; the entry's audio flag is left
                            // as it was.
                            Map<String, Object> data = new HashMap<>();
                            data.put("idpost", "" + idpost_db);
                            data.put("a", "" + englishSentence.toLowerCase(Locale.ROOT));
                            data.put("b", "" + khumiTranslation.toLowerCase(Locale.ROOT));
                            databaseReference.child("data").child(idpost_db).updateChildren(data)
                                    .addOnSuccessListener(unused -> {
                                        String message = "Updated :\nEnglish: " + englishSentence + "\nKhumi: " + khumiTranslation;
                                        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                                        item.setA(englishSentence.toLowerCase(Locale.ROOT));
                                        item.setB(khumiTranslation.toLowerCase(Locale.ROOT));
                                        notifyItemChanged(itemList.indexOf(item));

                                    });
                            dialog.dismiss();
                        }
                    } else {
                        Toast.makeText(context, "Please fill out both fields", Toast.LENGTH_SHORT).show();
                    }
                });

                btn_cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
            }
        });
    }

    @Override
    public int getItemCount() {
        return itemList.size();
    }

    public void loadMoreData() {
        if (isLoading) {
            return;
        }
        isLoading = true;
        Query query;
        if (lastItemKey.isEmpty()) {
            // First page: the lowest totalItemsToLoad keys, e.g. 10 entries.
            query = databaseReference.child("data").orderByKey().limitToFirst(totalItemsToLoad);
        } else {
            // startAt includes the last loaded key, so fetch one extra and skip it
            query = databaseReference.child("data").orderByKey().startAt(lastItemKey).limitToFirst(totalItemsToLoad + 1);
        }
        query.get().addOnCompleteListener(task -> {
            // Cleared before the result is checked, so a failed request can be retried by the next
            // call.
            isLoading = false;
            if (task.isSuccessful()) {
                DataSnapshot dataSnapshot = task.getResult();
                List<Item> newItemList = new ArrayList<>();
                for (DataSnapshot itemSnapshot : dataSnapshot.getChildren()) {
                    Item item = itemSnapshot.getValue(Item.class);
                    // Skips the boundary entry. Example: after keys k01..k10, the next query
                    // returns k10..k20; k10 is dropped, k11..k20 are added, and lastItemKey ends
                    // at k20.
                    if (!itemSnapshot.getKey().equals(lastItemKey)) {
                        newItemList.add(item);
                        lastItemKey = itemSnapshot.getKey();
                    }
                }
                // An empty page, e.g. only the boundary key came back at the end of the data,
                // changes nothing and triggers no redraw.
                if (!newItemList.isEmpty()) {
                    itemList.addAll(newItemList);
                    notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * True for the last loaded row, e.g. position 9 of 10 rows; with no rows it is never true for
     * a real position.
     */
    public boolean isEndReached(int position) {
        return position == itemList.size() - 1;
    }

    /**
     * Finds each row view once when the holder is made, so binding only fills them in.
     */
    static class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView atxt;
        TextView btxt;
        CardView speakcard;
        CardView maincard;
        CardView khumi_speakcard;
        Button edt_btn;
        ProgressBar voice_prog;

        public ItemViewHolder(@NonNull View itemView) {
            super(itemView);
            atxt = itemView.findViewById(R.id.atxt);
            btxt = itemView.findViewById(R.id.btxt);
            speakcard = itemView.findViewById(R.id.speak_card);
            edt_btn = itemView.findViewById(R.id.edit_btn);
            maincard = itemView.findViewById(R.id.maincard);
            khumi_speakcard = itemView.findViewById(R.id.khumi_speak_card);
            voice_prog = itemView.findViewById(R.id.voice_prog);
        }
    }

    /**
     * Closes the soft keyboard for the window that holds the given view; a null view is ignored.
     */
    private void hideKeyboard(View view) {
        if (view != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * The take is AAC in an MPEG-4 container, written to audioFilePath, which must already be set
     * by the dialog.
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
     * Prepares the cache file synchronously and starts it, showing the wave image while it plays.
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
            Toast.makeText(context, "Playing audio...", Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(context, "Playback failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }

        // On completion the player releases itself and the field is nulled, so the next play does
        // not release it a second time.
        mediaPlayer.setOnCompletionListener(mp -> {
            mp.release();
            play_wave_img.setVisibility(View.GONE);
            mediaPlayer = null;
        });
    }

    private void stopRecording() {
        try {
            mediaRecorder.stop();
        } catch (RuntimeException e) {
            // Thrown when nothing was captured, e.g. after a very short press: that take is not kept.
            isaudioup = "no";
        }
        mediaRecorder.release();
        mediaRecorder = null;
        // Cleared here so a later release of the record card does not stop an already released
        // recorder.
        isRecording = false;
        Toast.makeText(context, "Recording stopped", Toast.LENGTH_SHORT).show();
    }

    private UploadTask uploadAudio() {
        // Destination is audio/ plus the cache file name, i.e. audio/<idpost>.mp3, the name the
        // playback URL reads. The result is reported by toast, and the returned task lets the
        // caller act on success.
        Uri audioFileUri = Uri.fromFile(new File(audioFilePath));
        FirebaseStorage storage = FirebaseStorage.getInstance();
        StorageReference storageRef = storage.getReference();
        StorageReference audioRef = storageRef.child("audio/" + audioFileUri.getLastPathSegment());

        UploadTask uploadTask = audioRef.putFile(audioFileUri);

        uploadTask.addOnSuccessListener(taskSnapshot -> Toast.makeText(context, "Upload successful", Toast.LENGTH_SHORT).show())
                .addOnFailureListener(e -> Toast.makeText(context, "Upload failed: " + e.getMessage(), Toast.LENGTH_SHORT).show());
        return uploadTask;
    }
}
