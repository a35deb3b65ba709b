package com.torrivel.khumitranslation;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.Map;

/**
 * The start: does the host's part. It puts the app settings and a few entries into the database
 * stand-in, as the app's owner would in the console, starts MainActivity under Robolectric (the
 * Application class from the manifest included) and prints what the home screen shows. Run it with
 * the README's start command; the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class Launcher {
    @Test
    public void start() {
        DatabaseReference app = FirebaseDatabase.getInstance().getReference("khumitranslation");
        Map<String, Object> settings = new HashMap<>();
        settings.put("aboutus", "English phrases with their Khumi translation.");
        settings.put("developedby", "Developed by Torrivel");
        settings.put("password", "khumi-admin");
        settings.put("version", "1");
        app.child("appsetting").updateChildren(settings);
        String[][] entries = {{"good morning", "nawk tah"}, {"thank you", "ka yeh"}, {"how are you", "nang dam ah"}};
        for (int i = 0; i < entries.length; i++) {
            Map<String, Object> entry = new HashMap<>();
            entry.put("idpost", "entry" + i);
            entry.put("a", entries[i][0]);
            entry.put("b", entries[i][1]);
            app.child("data").child("entry" + i).updateChildren(entry);
        }

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView list = activity.findViewById(R.id.recy);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println(((TextView) row.findViewById(R.id.atxt)).getText()
                    + " | " + ((TextView) row.findViewById(R.id.btxt)).getText());
        }
        System.out.println(((TextView) activity.findViewById(R.id.footer_text)).getText());
    }
}
