// Stand-in for Firebase's DatabaseError. The in-process database stand-in never cancels a read.
package com.google.firebase.database;

public class DatabaseError {
}
