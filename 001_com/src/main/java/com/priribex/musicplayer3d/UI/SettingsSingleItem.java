/*
 * Settings row that pairs a text label with a button whose text or background color shows the
 * value. setEnabled also disables the button and fades the whole row to 20% alpha.
 */
package com.priribex.musicplayer3d.UI;

import android.graphics.drawable.ColorDrawable;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SettingsSingleItem extends LinearLayout {

    private TextView label = null;
    private Button   valueButton = null;

    protected SettingsSingleItem() {
        super(null);
    }

    public String getText() {
        return label.getText().toString();
    }

    public Integer getValueColor() {
        // Returns null unless the background's class is exactly ColorDrawable; a subclass of it
        // also gives null.
        if (valueButton.getBackground() == null || valueButton.getBackground().getClass() != ColorDrawable.class) {
            return null;
        }
        return ((ColorDrawable) valueButton.getBackground()).getColor();
    }

    public String getValueString() {
        return valueButton.getText().toString();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        valueButton.setEnabled(enabled);
        setAlpha(enabled ? 1.0f : 0.2f);
    }

    public void setText(String text) {
        label.setText(text);
    }

    public void setValueColor(int color) {
        valueButton.setBackgroundColor(color);
    }

    public void setValueString(String value) {
        valueButton.setText(value);
    }
}
