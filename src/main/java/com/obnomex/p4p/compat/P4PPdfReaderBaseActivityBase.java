package com.obnomex.p4p.compat;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the PDF reader activities (AppCompat).
 */
public class P4PPdfReaderBaseActivityBase extends AppCompatActivity {
}
