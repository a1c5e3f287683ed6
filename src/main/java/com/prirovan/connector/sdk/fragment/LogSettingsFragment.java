/*
 * Edits the log settings from C1ConnectorSettingsReference in a RecyclerView driven by
 * LogSettingsAdapter. The adapter draws the general settings and the targets. The two listener
 * classes write user changes into the same C1LogSettings object and refresh the adapter where
 * needed. The add button opens AddLogTargetDialogFragment, and its result is added to the settings
 * and then redrawn. All edits change that object in place.
 */
package com.prirovan.connector.sdk.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prirovan.connector.sdk.R;
import com.prirovan.connector.sdk.adapter.LogSettingsAdapter;
import com.prirovan.connector.sdk.logging.C1ConnectorSettingsReference;
import com.prirovan.connector.sdk.model.C1LogSettings;
import com.prirovan.connector.sdk.model.C1LogTarget;

public class LogSettingsFragment extends Fragment {

    private RecyclerView logTargetsRecycler;
    private C1LogSettings logSettings;
    private LogSettingsAdapter adapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched once. The listeners, the adapter and the dialog callback all receive this same
        // object.
        logSettings = C1ConnectorSettingsReference.getC1ConnectorSettings().getC1LogSettings();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root of the layout is itself the RecyclerView, which is why it is cast directly.
        logTargetsRecycler = (RecyclerView) inflater.inflate(R.layout.fragment_log_settings,
                container, false);
        // initAdapter also stores the adapter in the field, which the dialog callback uses later
        // to refresh the list.
        RecyclerView.Adapter adapter = initAdapter();
        initRecycler(adapter);

        return logTargetsRecycler;
    }

    private RecyclerView.Adapter initAdapter() {
        adapter = new LogSettingsAdapter(logSettings);
        adapter.setLogSettingsInteractionListener(new MyLogSettingsInteractionListener(getContext(),
                logSettings, adapter));
        adapter.setLogTargetInteractionListener(new MyLogTargetInteractionListener(getContext(),
                logSettings, adapter));
        adapter.setAddTargetClickListener(new LogSettingsAdapter.OnAddTargetClickListener() {
            @Override
            public void onAddTargetClicked() {
                // A new dialog is created on each click, with its callback attached in
                // showDialogFragment.
                showDialogFragment(getActivity().getSupportFragmentManager(),
                        new AddLogTargetDialogFragment());
            }
        });
        adapter.init(logSettings);

        return adapter;
    }

    private void initRecycler(RecyclerView.Adapter adapter) {
        logTargetsRecycler.setLayoutManager(new LinearLayoutManager(getContext(),
                LinearLayoutManager.VERTICAL, false));
        logTargetsRecycler.setAdapter(adapter);
    }

    private void showDialogFragment(FragmentManager fm, AddLogTargetDialogFragment fragment) {
        fragment.setOnAddC1LogTargetListener(new AddLogTargetDialogFragment.OnAddC1LogTargetListener() {
            @Override
            public void addC1LogTarget(C1LogTarget target) {
                // The target is added first, then the adapter is rebuilt from the settings so the
                // new row appears.
                logSettings.addTarget(target);
                adapter.init(logSettings);
            }
        });

        FragmentTransaction ft = fm.beginTransaction();
        ft.add(fragment, AddLogTargetDialogFragment.class.getSimpleName());
        // commitAllowingStateLoss lets the dialog be shown even after the state has been saved.
        // The transaction may then be lost if the activity is restored.
        ft.commitAllowingStateLoss();
    }
}
