/*
 * Shows the name and formatted content of one log file, with menu actions to delete or share it.
 * The file arrives as a Serializable in the fragment arguments under ARG_LOG_FILE and is read in
 * onCreate, before onCreateView needs it. Sharing goes through the host activity, which must be a
 * LogActivity, and deleting returns to the previous screen through that activity.
 */
package com.prirovan.connector.sdk.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.prirovan.connector.sdk.R;
import com.prirovan.connector.sdk.activity.LogActivity;
import com.prirovan.connector.sdk.util.FileUtil;

import java.io.File;

public class LogDetailFragment extends Fragment {

    public static String ARG_LOG_FILE = "arg_log_file";

    private static int INDENT_SPACES = 2;

    private TextView fileName;
    private TextView text;

    private File file;

    private void deleteLog() {
        // The screen is left through back navigation whether or not the delete succeeded.
        file.delete();
        getActivity().onBackPressed();
    }

    private void shareLog() {
        ((LogActivity) getActivity()).shareLog(file);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The caller must supply the arguments bundle with the file under ARG_LOG_FILE; without it
        // this line fails.
        file = (File) getArguments().getSerializable(ARG_LOG_FILE);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.log_detail, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_log_detail, container, false);

        fileName = (TextView) view.findViewById(R.id.log_file_name);
        fileName.setText(file.getName());

        text = (TextView) view.findViewById(R.id.log_detail_text);
        // FileUtil produces the displayed text, using INDENT_SPACES (2) as its indent.
        text.setText(FileUtil.getFormattedLogFromFile(file, INDENT_SPACES));

        // Requesting the options menu makes onCreateOptionsMenu add the delete and share actions
        // that onOptionsItemSelected handles.
        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.action_delete) {
            deleteLog();
            return true;
        }
        if (id == R.id.action_share) {
            shareLog();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
