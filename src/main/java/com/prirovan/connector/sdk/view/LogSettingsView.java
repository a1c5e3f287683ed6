package com.prirovan.connector.sdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;

import com.prirovan.connector.sdk.R;
import com.prirovan.connector.sdk.model.C1LogSettings;

/**
 * Shows the general log settings: logging on/off, the maximum number and age of log files and a
 * reset button. Changes made by the user go to the interaction listener.
 */
public class LogSettingsView extends LinearLayout {

    /**
     * Upper end of the count picker. bind() clamps stored values into 0..100, so a stored 250
     * shows as 100.
     */
    private static final int MAX_LOG_FILE_COUNT = 100;
    private static final int MAX_LOG_FILE_AGE_DAYS = 365;

    /**
     * Receives the edits of the general log settings.
     */
    public interface OnLogSettingsInteractionListener {
        void onLogFilesAgeDaysChanged(int days);

        void onLogFilesCountChanged(int count);

        void onLogSettingsEnabledChanged(boolean isEnabled);

        void onResetLogSettingsClicked();
    }

    private Switch enabledSwitch;
    private NumberPicker fileCountPicker;
    private NumberPicker fileAgePicker;
    private OnLogSettingsInteractionListener listener;
    // Set while bind() fills the views, so that programmatic changes are not reported as edits.
    private boolean isBinding;

    public LogSettingsView(Context context) {
        this(context, null);
    }

    public LogSettingsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Converts dp to pixels and truncates. At density 1.5, 8 dp gives 12 px; at 2.0, 16 dp gives
     * 32 px.
     */
    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private TextView createLabel(Context context, int textRes) {
        TextView label = new TextView(context);
        label.setText(textRes);
        label.setPadding(0, dp(8), 0, 0);
        return label;
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        setPadding(dp(16), dp(8), dp(16), dp(8));

        enabledSwitch = new Switch(context);
        enabledSwitch.setText(R.string.log_settings_enabled);
        enabledSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // bind() calls setChecked, which fires this listener. Without the isBinding check,
                // showing the settings would report them back as user edits.
                if (!isBinding && listener != null) {
                    listener.onLogSettingsEnabledChanged(isChecked);
                }
            }
        });
        addView(enabledSwitch);

        addView(createLabel(context, R.string.log_settings_file_count));
        fileCountPicker = new NumberPicker(context);
        // 0 is a valid choice for both pickers. It reaches the listener unchanged.
        fileCountPicker.setMinValue(0);
        fileCountPicker.setMaxValue(MAX_LOG_FILE_COUNT);
        fileCountPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                if (!isBinding && listener != null) {
                    listener.onLogFilesCountChanged(newVal);
                }
            }
        });
        addView(fileCountPicker);

        addView(createLabel(context, R.string.log_settings_file_age));
        fileAgePicker = new NumberPicker(context);
        fileAgePicker.setMinValue(0);
        fileAgePicker.setMaxValue(MAX_LOG_FILE_AGE_DAYS);
        fileAgePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                if (!isBinding && listener != null) {
                    listener.onLogFilesAgeDaysChanged(newVal);
                }
            }
        });
        addView(fileAgePicker);

        Button resetButton = new Button(context);
        resetButton.setText(R.string.log_settings_reset_title);
        resetButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // bind() never clicks the button, so only the listener needs checking here.
                if (listener != null) {
                    listener.onResetLogSettingsClicked();
                }
            }
        });
        addView(resetButton);
    }

    /**
     * Shows the given settings; values beyond the pickers' range are shown at the range's end.
     */
    public void bind(C1LogSettings logSettings) {
        // Set before the first setter and cleared in finally. An exception from the settings
        // getters then cannot leave the view swallowing every later edit.
        isBinding = true;
        try {
            enabledSwitch.setChecked(logSettings.isEnabled());
            // Clamped here rather than left to the picker. For example, a count of 250 shows as
            // 100 and -3 shows as 0; the stored value itself is not changed.
            fileCountPicker.setValue(Math.max(0, Math.min(MAX_LOG_FILE_COUNT, logSettings.getMaximumLogFileCount())));
            fileAgePicker.setValue(Math.max(0, Math.min(MAX_LOG_FILE_AGE_DAYS, logSettings.getMaximumLogFileAgeDays())));
        } finally {
            isBinding = false;
        }
    }

    /**
     * May be null. Edits are then dropped, not queued.
     */
    public void setOnLogSettingsInteractionListener(OnLogSettingsInteractionListener listener) {
        this.listener = listener;
    }
}
