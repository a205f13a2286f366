/*
 * Builds a scrollable radio list from items with an OK button and an interrupt button. It reports
 * the chosen index, or -1, to an OnSelectionFinished listener and then closes.
 */
package com.talbeza.android.sh_naruto.inapp_billing;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;

class BillingDebugSelectionDialog extends Dialog
{
    private String[] items;
    private RadioGroup radioGroup;
    private int selectedIndex;
    private BillingDebugSelectionDialog.OnSelectionFinished listener;

    interface OnSelectionFinished {
        void onSelectionFinished(int i);
    }

    protected BillingDebugSelectionDialog() {
        super((Context) null);
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The values -1 and -2 are MATCH_PARENT and WRAP_CONTENT: the scroll view fills the window
        // and the inner list takes its content height.
        ScrollView scrollView = new ScrollView(getContext());
        scrollView.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));

        LinearLayout layout = new LinearLayout(getContext());
        layout.setLayoutParams(new ViewGroup.LayoutParams(-1, -2));
        layout.setOrientation(LinearLayout.VERTICAL);

        radioGroup = new RadioGroup(getContext());
        layout.addView(radioGroup, new ViewGroup.LayoutParams(-2, -2));

        // items and listener must be set before the dialog is shown, because onCreate iterates
        // items and both buttons call listener without null checks.
        int index = 0;
        for (String item : items) {
            RadioButton radio = new RadioButton(getContext());
            radio.setText(item);
            // Each button's id is its position in items, so getCheckedRadioButtonId later returns
            // the selected index directly, for example 2 for the third item.
            radio.setId(index);
            radioGroup.addView(radio);
            index++;
        }

        // Preselects the button whose id equals selectedIndex, which works because ids match item
        // positions.
        radioGroup.check(selectedIndex);

        Button okButton = new Button(getContext());
        okButton.setText("OK");
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // RadioGroup returns -1 when no button is checked, which is the same value the
                // interrupt button sends.
                listener.onSelectionFinished(radioGroup.getCheckedRadioButtonId());
                dismiss();
            }
        });
        layout.addView(okButton, new ViewGroup.LayoutParams(-2, -2));

        Button interruptButton = new Button(getContext());
        interruptButton.setText("切断処理を中止");
        interruptButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                listener.onSelectionFinished(-1);
                dismiss();
            }
        });
        layout.addView(interruptButton, new ViewGroup.LayoutParams(-2, -2));

        scrollView.addView(layout);
        setContentView(scrollView);
        setTitle("どのポイントで切断しますか？");
    };
}
