/*
 * Shown from the main screen's user guide menu item, this activity only sets the
 * activity_user_guide layout as its content when created.
 */
package me.dravino.complextransformations;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * A help screen: a scrolling text.
 */
public class UserGuideActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_guide);
    }
}
