/*
 * Lets the user change two stored settings, a server-optimization switch and an hour offset for
 * channel broadcasts, and saves each change to the shared "com.calritec.uyaniktvbox.defaults"
 * preferences as soon as it is made. onCreate opens the preferences and one editor that all
 * handlers share, sets the toggle from the stored value, and then builds the hour field. Only
 * subscribers can edit the hour value; anyone else gets an information dialog when they click the
 * field.
 */
package com.calritec.uyaniktvboxlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ToggleButton;

public class SettingsActivity extends Activity implements
        CompoundButton.OnCheckedChangeListener {
    private SharedPreferences settings;
    /**
     * One editor, created in onCreate, is reused by every listener, and each write is committed at
     * once.
     */
    private SharedPreferences.Editor editor;
    private ToggleButton mOptimizationButton;
    private EditText broadcastDiffHourEditText;

    private void setUpChannelBroadcastTimeLayout() {
        // The subscriber flag is read once, so the field's behaviour is fixed for the life of this
        // screen.
        boolean isSub = settings.getBoolean("subscriber", false);
        broadcastDiffHourEditText = findViewById(R.id.editChannelHour);
        if (isSub) {
            // A missing key shows as "0", the same value that clearing the field stores.
            String channelBroadcastDiff = String.valueOf(settings.getInt("channelbroadcastdiff", 0));
            broadcastDiffHourEditText.setText(channelBroadcastDiff);
            broadcastDiffHourEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Clearing the field stores 0 instead of parsing an empty string.
                    if (s.toString().equals("")) {
                        editor.putInt("channelbroadcastdiff", 0);
                        editor.commit();
                        return;
                    }
                    int channelBroadcastDiff = Integer.parseInt(s.toString());
                    // Typing "30" calls setText("24"), which runs this watcher again with "24".
                    // That pass is not over the limit, so it stores 24 and moves the cursor to the
                    // end.
                    if (channelBroadcastDiff > 24) {
                        broadcastDiffHourEditText.setText("24");
                    } else {
                        editor.putInt("channelbroadcastdiff", channelBroadcastDiff);
                        editor.commit();
                        // Keeps the cursor at the end of the text after each edit.
                        broadcastDiffHourEditText.setSelection(s.toString().length());
                    }
                }
            });
        } else {
            // For non-subscribers no stored value is loaded and no watcher is added; a click only
            // shows the information dialog.
            broadcastDiffHourEditText.setOnClickListener(v -> new AlertDialog.Builder((v.getContext()))
                    .setTitle(getString(R.string.usermessage_dialog_info))
                    .setMessage(getString(R.string.usermessage_no_usage_without_subs))
                    .setPositiveButton(getString(R.string.usermessage_dialog_ok), (dialog, which) -> dialog.dismiss())
                    .show());
        }
    }

    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        editor.putBoolean("serveroptimizationv2", isChecked);
        editor.commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_settings);

        setTitle(getString(R.string.settings_title));
        settings = getSharedPreferences("com.calritec.uyaniktvbox.defaults", Context.MODE_PRIVATE);
        editor = settings.edit();
        // The switch defaults to on when the key has never been written.
        boolean isOptimizationOn = settings.getBoolean("serveroptimizationv2", true);
        mOptimizationButton = findViewById(R.id.toggleOptimizationButton);
        mOptimizationButton.setEnabled(true);
        mOptimizationButton.setChecked(isOptimizationOn);
        // The listener is added after setChecked, so loading the stored state does not write it
        // back.
        mOptimizationButton.setOnCheckedChangeListener(this);
        setUpChannelBroadcastTimeLayout();
    }
}
