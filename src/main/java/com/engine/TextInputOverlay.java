/*
 * Single-line text prompt bar pinned to the top of the parent, hidden until show is called. The
 * caller sets the prompt and pendingText, then calls show, which fills the field, focuses it and
 * raises the soft keyboard. The OK button sends the text with a true flag and hides the bar. hide
 * and dismissIfShowing send the current text with a false flag, so both outcomes reach the engine
 * through nativeInputText.
 */
package com.engine;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * This is a container
 * for native text editing.
 */
class TextInputOverlay
{
	// Tools
	private final InputMethodManager inputMethodManager;
	
	// Views
	private final LinearLayout layout;
	private final TextView     promptView;
	private final EditText     editText;
	
	// User text
	private String pendingText;
	
	public TextInputOverlay(Activity activity, ViewGroup parent)
	{
		this.inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		
		// Create views
		this.layout = new LinearLayout(activity);
		this.layout.setOrientation(LinearLayout.HORIZONTAL);
		this.layout.setBackgroundColor(0xFF000000);
		// Being clickable makes the bar absorb touches, so they don't fall through to the views
		// behind it.
		this.layout.setClickable(true);
		this.promptView = new TextView(activity);
		this.promptView.setTextColor(0xFFFFFFFF);
		this.editText = new EditText(activity);
		this.editText.setSingleLine();
		Button button = new Button(activity);
		button.setText("OK");
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// Notify application
				JniWrapper.nativeInputText(true, editText.getText().toString());
				
				// Hide soft input and the container
				inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
				// OK hides the bar directly rather than through hide, so only one nativeInputText
				// call, the finished one, is made.
				layout.setVisibility(View.GONE);
			}
		});
		this.layout.addView(this.promptView);
		// Zero width with weights 0.7 and 0.3 splits the width left after the prompt between the
		// field and the button.
		this.layout.addView(this.editText, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.7f));
		this.layout.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.3f));
		parent.addView(layout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));
		this.layout.setVisibility(View.GONE);
	}
	
	/**
	 * Prepare input text prompt
	 */
	public void setPrompt(String prompt)
	{
		promptView.setText(prompt);
	}
	
	/**
	 * Prepare default value
	 */
	public void setPendingText(String text)
	{
		pendingText = text;
	}
	
	/**
	 * Show soft input and the container
	 */
	public void show()
	{
		layout.setVisibility(View.VISIBLE);
		// The bar is added once in the constructor, so it is raised here in case views were added
		// above it since.
		layout.bringToFront();
		editText.setText(pendingText);
		editText.requestFocusFromTouch();
		inputMethodManager.showSoftInput(editText, 0);
	}
	
	/**
	 * Hide input controls
	 */
	public void hide()
	{
		JniWrapper.nativeInputText(false, editText.getText().toString());
		layout.setVisibility(View.GONE);
	}
	
	/**
	 * @return true if the input was active and dismissed
	 */
	public boolean dismissIfShowing()
	{
		// Returns false and sends nothing when the bar is already hidden.
		boolean isDismissed = (layout.getVisibility() == View.VISIBLE);
		if (isDismissed)
		{
			hide();
		}
		return isDismissed;
	}
}
