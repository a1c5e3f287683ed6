package com.obnomex.p4p.compat;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's activities (AppCompat).
 */
public class P4PActivityBase extends AppCompatActivity {
}
