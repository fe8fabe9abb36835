/*
 * Settings row made of a label and a value button whose text or background color carries the
 * setting's value; enabling or disabling the row also enables or disables the button and dims the
 * row.
 */
package com.priribex.musicplayer3d.UI;

import android.graphics.drawable.ColorDrawable;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SettingsSingleItem extends LinearLayout {

	private TextView labelView;
	private Button valueButton;

	protected SettingsSingleItem(){
		super(null);
	}

	public Integer getValueColor(){
		// Returns a color only when the background is exactly a ColorDrawable, as setValueColor
		// leaves it; any other drawable, including a subclass, gives null.
		if(valueButton.getBackground() != null && valueButton.getBackground().getClass() == ColorDrawable.class)
			return ((ColorDrawable)valueButton.getBackground()).getColor();
		return null;
	}

	@Override
	public void setEnabled(boolean enable){
		super.setEnabled(enable);
        valueButton.setEnabled(enable);
		// A disabled row is drawn at 20% opacity.
		setAlpha(enable ? 1 : 0.2f);
	}
	public String getText(){
		return labelView.getText().toString();
	}
	public String getValueString(){
		return valueButton.getText().toString();
	}
	public void setText(String text){
        labelView.setText(text);
    }
	public void setValueColor(int color){
		valueButton.setBackgroundColor(color);
	}
	public void setValueString(String text){
		valueButton.setText(text);
	}
}
