/*
 * Builds its one FrameLayout container in code and puts the overview fragment in it. The public
 * methods then either swap a detail or settings fragment onto the back stack, or send log content
 * to a chooser. A single log goes as its text read into the intent. A set of logs goes as
 * FileProvider content URIs, ordered by modification time.
 */
package com.prirovan.connector.sdk.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.prirovan.connector.sdk.R;
import com.prirovan.connector.sdk.fragment.LogDetailFragment;
import com.prirovan.connector.sdk.fragment.LogOverviewFragment;
import com.prirovan.connector.sdk.fragment.LogSettingsFragment;
import com.prirovan.connector.sdk.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * Screen of the SDK's file logs: the list of log files, a single log and the log settings. Logs
 * are shared through the system share sheet: a single log as plain text, several as files.
 */
public class LogActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.log_activity_title);

        FrameLayout container = new FrameLayout(this);
        // The fragment transactions below look the container up by this id. After a recreation,
        // the restored fragments are attached to the view with the same id.
        container.setId(R.id.log_activity_container);
        setContentView(container);

        // After a recreation the fragment manager restores the shown fragments itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.log_activity_container, new LogOverviewFragment())
                    .commit();
        }
    }

    /**
     * Because the transaction is added to the back stack, Back undoes the replace and shows the
     * previous fragment again. Each entry is named after the fragment's simple class name.
     */
    private void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.log_activity_container, fragment)
                .addToBackStack(fragment.getClass().getSimpleName())
                .commit();
    }

    public void onLogClicked(File file) {
        LogDetailFragment fragment = new LogDetailFragment();
        Bundle args = new Bundle();
        // A File is Serializable, so it can travel in the arguments bundle, which the fragment
        // keeps across a recreation.
        args.putSerializable(LogDetailFragment.ARG_LOG_FILE, file);
        fragment.setArguments(args);
        showFragment(fragment);
    }

    public void showLogSettings() {
        showFragment(new LogSettingsFragment());
    }

    public void shareLog(File file) {
        // The whole file is read into one string; share turns a null result into an empty text.
        share(file.getName(), FileUtil.getStringFromFile(file));
    }

    /**
     * Shares the selected log files, oldest first.
     */
    public void shareLogs(Set<File> files) {
        if (files == null || files.isEmpty()) {
            Toast.makeText(this, R.string.log_share_nothing_selected, Toast.LENGTH_LONG).show();
            return;
        }

        List<File> sorted = new ArrayList<>(files);
        // Ascending by modification time, so files modified at 500 and 1000 are attached in that
        // order.
        Collections.sort(sorted, new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {
                return Long.compare(o1.lastModified(), o2.lastModified());
            }
        });

        // the files go as attachments: their whole text in one extra could pass what an intent
        // may carry
        ArrayList<Uri> logs = new ArrayList<>();
        // The authority must match a FileProvider declared for this package, and each file must
        // lie under its configured paths. Otherwise getUriForFile throws IllegalArgumentException.
        for (File file : sorted)
            logs.add(FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file));
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.log_activity_title));
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, logs);
        // Lets the app picked in the chooser read the content URIs in EXTRA_STREAM.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(intent, getString(R.string.log_share_title)));
    }

    private void share(String subject, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text == null ? "" : text);
        startActivity(Intent.createChooser(intent, getString(R.string.log_share_title)));
    }
}
