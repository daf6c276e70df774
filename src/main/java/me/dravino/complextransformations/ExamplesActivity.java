/*
 * Shown from the main screen's examples menu item, this activity only sets the activity_examples
 * layout as its content when created.
 */
package me.dravino.complextransformations;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * A help screen: a scrolling text.
 */
public class ExamplesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_examples);
    }
}
