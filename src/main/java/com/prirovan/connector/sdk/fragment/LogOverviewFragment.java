/*
 * Lists the log files from FileUtil in a RecyclerView with multi-selection and acts on the
 * selected set through menu items. Those items delete after a confirmation, share, select or
 * deselect all, and open settings. The selection lives in selectedFiles and is mirrored in the
 * adapter. isAllSelected decides which of the select-all and deselect-all items is visible. On
 * recreation the selected files are saved by name and matched again against the freshly listed
 * files. File clicks, sharing and settings are forwarded to the host, which must be a LogActivity.
 */
package com.prirovan.connector.sdk.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prirovan.connector.sdk.R;
import com.prirovan.connector.sdk.activity.LogActivity;
import com.prirovan.connector.sdk.adapter.LogOverviewAdapter;
import com.prirovan.connector.sdk.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LogOverviewFragment extends Fragment {

    /**
     * Bundle key for the names of the selected files. Names are saved because File objects are not
     * stored directly.
     */
    private static final String EXTRA_SELECTED_FILES = "extra_selected_files";
    private static final String EXTRA_IS_ALL_SELECTED = "extra_is_all_selected";

    private RecyclerView recyclerView;
    private TextView emptyView;
    private LogOverviewAdapter adapter;

    private List<File> logFiles;
    /**
     * Membership depends on File.equals, which compares path names, so a reloaded File for the
     * same path still matches.
     */
    private Set<File> selectedFiles = new HashSet<>();
    private boolean isAllSelected;

    /**
     * Kept from onCreateOptionsMenu and null until the menu has been created.
     */
    private Menu menu;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_log_overview, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.log_overview_recycler);
        emptyView = (TextView) view.findViewById(R.id.log_overview_empty_text);

        setHasOptionsMenu(true);
        // initData must run before initRecycler, because the adapter is filled from logFiles and
        // selectedFiles.
        initData(savedInstanceState);
        initRecycler();

        return view;
    }

    private RecyclerView.Adapter initAdapter() {
        adapter = new LogOverviewAdapter();

        adapter.setOnLogClickListener(new LogOverviewAdapter.OnLogClickListener() {
            @Override
            public void onLogClicked(File file) {
                ((LogActivity) getActivity()).onLogClicked(file);
            }
        });

        adapter.setOnSelectionChangeListener(new LogOverviewAdapter.OnSelectionChangeListener() {
            @Override
            public void onSelectionChanged(File file, boolean isSelected) {
                // The set is updated first so that updateSelectAllMenu counts the new size.
                updateSelectedFiles(file, isSelected);
                updateSelectAllMenu();
            }
        });

        adapter.initLogFiles(logFiles);
        // Passing the restored set re-checks the rows that were selected before recreation.
        adapter.selectFiles(selectedFiles);

        return adapter;
    }

    private void initData(Bundle savedInstanceState) {

        logFiles = new ArrayList<>();
        // The selection always starts empty here. A saved state refills it, and a reload after
        // deletion passes null and keeps it empty.
        selectedFiles = new HashSet<>();

        File[] files = FileUtil.getLogFiles(getContext());
        // The list is fixed-size and backed by the array. It is replaced as a whole on each
        // reload, never changed in place.
        logFiles = Arrays.asList(files);

        if (savedInstanceState != null) {
            restoreSelectedFiles(savedInstanceState, files);
            isAllSelected = savedInstanceState.getBoolean(EXTRA_IS_ALL_SELECTED);
        }
    }

    private void initRecycler() {
        RecyclerView.Adapter adapter = initAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(),
                LinearLayoutManager.VERTICAL, false));
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(),
                DividerItemDecoration.VERTICAL));
        recyclerView.setAdapter(adapter);

        emptyView.setVisibility(logFiles.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void restoreSelectedFiles(Bundle savedInstanceState, File[] files) {
        // Only files still listed with a matching name are reselected. For example, if "a" and "b"
        // were saved but only "a" still exists, only "a" ends up in selectedFiles.
        List<String> filesSaved = savedInstanceState.getStringArrayList(EXTRA_SELECTED_FILES);
        for(File f : files) {
            if (filesSaved.contains(f.getName())){
                selectedFiles.add(f);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.log_overview, menu);
        this.menu = menu;
        // isAllSelected may already be restored from saved state at this point, so the correct
        // select or deselect item shows from the start.
        toggleSelectAllMenuItems(menu, isAllSelected);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_delete) {
            deleteSelected();
            return true;
        }
        if (id == R.id.action_deselect_all) {
            toggleSelectedFiles(false);
            return true;
        }
        if (id == R.id.action_select_all) {
            toggleSelectedFiles(true);
            return true;
        }
        if (id == R.id.action_share) {
            shareSelected();
            return true;
        }
        if (id == R.id.action_settings) {
            showLogSettings();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void deleteSelected() {

        // With nothing selected a toast is shown instead of the confirmation dialog.
        if (selectedFiles.isEmpty()) {
            toastNoLogsSelected();
        } else {
            new AlertDialog.Builder(getContext())
                    .setMessage("Delete the selected log files?")
                    .setNegativeButton("No", getDeleteDialogListener())
                    .setPositiveButton("Yes", getDeleteDialogListener())
                    .show();
        }
    }

    @NonNull
    private DialogInterface.OnClickListener getDeleteDialogListener() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // One listener serves both buttons and tells them apart by the button constant it
                // receives.
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        deleteSelectedFiles();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        dialogInterface.cancel();
                        break;
                }
            }
        };
    }

    private void deleteSelectedFiles() {
        for (File file : selectedFiles) {
            file.delete();
        }
        // The selection is cleared before the reload, so no deleted File stays selected. The list
        // is then read from disk again so that it shows only the files that remain.
        toggleSelectedFiles(false);
        initData(null);
        adapter.initLogFiles(logFiles);
    }

    private void shareSelected() {
        ((LogActivity) getActivity()).shareLogs(selectedFiles);
    }

    private void showLogSettings() {
        ((LogActivity) getActivity()).showLogSettings();
    }

    private void toastNoLogsSelected() {
        Toast.makeText(getContext(), "No log files selected!", Toast.LENGTH_LONG)
                .show();
    }

    /**
     * Guards calls that come before onCreateOptionsMenu has stored the menu, for example from a
     * selection change.
     */
    private void toggleSelectAllMenuItems(Menu menu, boolean isChecked) {
        if (menu == null) {
            return;
        }
        menu.findItem(R.id.action_select_all).setVisible(!isChecked);
        menu.findItem(R.id.action_deselect_all).setVisible(isChecked);
        isAllSelected = isChecked;
    }

    /**
     * Unlike toggleSelectAllMenuItems, this uses menu without a null check. It is reached only
     * from menu actions and deletion, when the menu exists. Selecting all adds every listed file
     * to the set.
     */
    private void toggleSelectedFiles(boolean isChecked) {
        menu.findItem(R.id.action_select_all).setVisible(!isChecked);
        menu.findItem(R.id.action_deselect_all).setVisible(isChecked);
        adapter.toggleSelectAll(isChecked);
        isAllSelected = isChecked;

        if (isChecked) {
            selectedFiles.addAll(logFiles);
        } else {
            selectedFiles.clear();
        }
    }

    private void updateSelectAllMenu() {
        // Switch the menu once everything or nothing is selected
        if (selectedFiles.size() == logFiles.size()) {
            toggleSelectAllMenuItems(menu, true);
        } else if (selectedFiles.size() == 0) {
            toggleSelectAllMenuItems(menu, false);
        }
    }

    private void updateSelectedFiles(File file, boolean isSelected) {
        if (isSelected) {
            selectedFiles.add(file);
        } else if (selectedFiles.contains(file)) {
            selectedFiles.remove(file);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {

        // Pairs with restoreSelectedFiles, which maps these names back to File objects.
        ArrayList<String> selectedFileNames = new ArrayList<>();
        for (File f : selectedFiles) {
            selectedFileNames.add(f.getName());
        }
        outState.putStringArrayList(EXTRA_SELECTED_FILES, selectedFileNames);
        outState.putBoolean(EXTRA_IS_ALL_SELECTED, isAllSelected);

        super.onSaveInstanceState(outState);
    }
}
