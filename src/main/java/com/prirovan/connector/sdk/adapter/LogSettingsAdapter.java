package com.prirovan.connector.sdk.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.prirovan.connector.sdk.R;
import com.prirovan.connector.sdk.model.C1LogSettings;
import com.prirovan.connector.sdk.model.C1LogTarget;
import com.prirovan.connector.sdk.view.LogSettingsView;
import com.prirovan.connector.sdk.view.LogTargetView;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the log settings screen: the general settings first, then one row per log target, and
 * last a button to add a target. The adapter keeps its own copy of the target list, so removals
 * have to be made in the settings and here.
 */
public class LogSettingsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_SETTINGS = 0;
    private static final int TYPE_TARGET = 1;
    private static final int TYPE_ADD_TARGET = 2;

    /**
     * Receives clicks on the add-target row.
     */
    public interface OnAddTargetClickListener {
        void onAddTargetClicked();
    }

    private C1LogSettings logSettings;
    private final List<C1LogTarget> targets = new ArrayList<>();
    private LogSettingsView.OnLogSettingsInteractionListener logSettingsInteractionListener;
    private LogTargetView.OnLogTargetInteractionListener logTargetInteractionListener;
    private OnAddTargetClickListener addTargetClickListener;

    public LogSettingsAdapter(C1LogSettings logSettings) {
        this.logSettings = logSettings;
        targets.addAll(logSettings.getTargets());
    }

    /**
     * Shows the given settings and their current targets.
     */
    public void init(C1LogSettings logSettings) {
        this.logSettings = logSettings;
        targets.clear();
        targets.addAll(logSettings.getTargets());
        notifyDataSetChanged();
    }

    public void removeTarget(C1LogTarget target) {
        int index = targets.indexOf(target);
        if (index >= 0) {
            targets.remove(index);
            notifyItemRemoved(index + 1);
        }
    }

    public void setAddTargetClickListener(OnAddTargetClickListener listener) {
        this.addTargetClickListener = listener;
    }

    public void setLogSettingsInteractionListener(LogSettingsView.OnLogSettingsInteractionListener listener) {
        this.logSettingsInteractionListener = listener;
    }

    public void setLogTargetInteractionListener(LogTargetView.OnLogTargetInteractionListener listener) {
        this.logTargetInteractionListener = listener;
    }

    @Override
    public int getItemCount() {
        return targets.size() + 2;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return TYPE_SETTINGS;
        }
        if (position == getItemCount() - 1) {
            return TYPE_ADD_TARGET;
        }
        return TYPE_TARGET;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        switch (viewType) {
            case TYPE_SETTINGS:
                view = new LogSettingsView(parent.getContext());
                break;
            case TYPE_TARGET:
                view = new LogTargetView(parent.getContext());
                break;
            default:
                Button addButton = new Button(parent.getContext());
                addButton.setText(R.string.add_log_target_title);
                view = addButton;
                break;
        }
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            case TYPE_SETTINGS:
                LogSettingsView settingsView = (LogSettingsView) holder.itemView;
                settingsView.setOnLogSettingsInteractionListener(logSettingsInteractionListener);
                settingsView.bind(logSettings);
                break;
            case TYPE_TARGET:
                LogTargetView targetView = (LogTargetView) holder.itemView;
                targetView.setOnLogTargetInteractionListener(logTargetInteractionListener);
                targetView.bind(targets.get(position - 1));
                break;
            default:
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (addTargetClickListener != null) {
                            addTargetClickListener.onAddTargetClicked();
                        }
                    }
                });
                break;
        }
    }
}
