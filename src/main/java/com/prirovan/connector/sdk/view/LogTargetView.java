package com.prirovan.connector.sdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.prirovan.connector.sdk.R;
import com.prirovan.connector.sdk.model.C1LogTarget;

/**
 * One log target row: its type and level, a switch to enable it and a delete button.
 */
public class LogTargetView extends LinearLayout {

    /**
     * Receives the edits of a single log target.
     */
    public interface OnLogTargetInteractionListener {
        void onLogTargetDeleteClicked(C1LogTarget target);

        void onLogTargetEnabledChanged(C1LogTarget target, boolean isEnabled);
    }

    private TextView titleView;
    private Switch enabledSwitch;
    private C1LogTarget target;
    private OnLogTargetInteractionListener listener;
    /**
     * True only inside bind(), so the checked-state change it makes is not reported as a user
     * edit.
     */
    private boolean isBinding;

    public LogTargetView(Context context) {
        this(context, null);
    }

    public LogTargetView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // 16 dp in pixels. The vertical padding is half of it, e.g. 32 px sides and 16 px top and
        // bottom at density 2.0.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        setPadding(padding, padding / 2, padding, padding / 2);

        titleView = new TextView(context);
        // Width 0 with weight 1 gives the title all the width left over. The switch and the button
        // keep their own size.
        addView(titleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        enabledSwitch = new Switch(context);
        enabledSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // target is null until the first bind(); until then toggles are not reported.
                if (!isBinding && listener != null && target != null) {
                    listener.onLogTargetEnabledChanged(target, isChecked);
                }
            }
        });
        addView(enabledSwitch);

        Button deleteButton = new Button(context);
        deleteButton.setText(R.string.log_settings_delete);
        deleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null && target != null) {
                    listener.onLogTargetDeleteClicked(target);
                }
            }
        });
        addView(deleteButton);
    }

    /**
     * target must not be null; its type and level are read directly. The row may be bound again,
     * and the listeners always report the target bound last.
     */
    public void bind(C1LogTarget target) {
        this.target = target;
        isBinding = true;
        try {
            // A missing type or level shows as empty text. A target without a level, for example,
            // reads "<type> ()".
            String type = target.getType() == null ? "" : getContext().getString(target.getType().getStringRes());
            String level = target.getLevel() == null ? "" : getContext().getString(target.getLevel().getStringRes());
            titleView.setText(type + " (" + level + ")");
            enabledSwitch.setChecked(target.isEnabled());
        } finally {
            isBinding = false;
        }
    }

    public void setOnLogTargetInteractionListener(OnLogTargetInteractionListener listener) {
        this.listener = listener;
    }
}
