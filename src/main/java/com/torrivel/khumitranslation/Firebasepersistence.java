/*
 * Enables Realtime Database disk caching at process start, before any activity can use the
 * database.
 */
package com.torrivel.khumitranslation;

import android.app.Application;

import com.google.firebase.database.FirebaseDatabase;

public class Firebasepersistence extends Application {
  @Override
  public void onCreate() {
    super.onCreate();
    FirebaseDatabase.getInstance().setPersistenceEnabled(true);
  }
}
