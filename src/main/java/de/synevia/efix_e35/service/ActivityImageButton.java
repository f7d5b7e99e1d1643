/*
 * A Button that carries a numeric id and an Intent, set at construction or through setters; only
 * the constructor taking an Intent registers the button as its own click listener.
 */
package de.synevia.efix_e35.service;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

public class ActivityImageButton extends Button implements View.OnClickListener {
 
	private Context context;
 
	public ActivityImageButton(Context context, Intent intent) {
		super(context);
		this.context = context;
		this.callingIntent = intent;
		
	    setOnClickListener(this);
	}
	

	public ActivityImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.context = context;
	}

 
	@Override
	public void onClick(View v) {
	}
 
	/**
	 * Parses the id as a decimal int, so "7" gives 7; non-numeric or null text throws
	 * NumberFormatException.
	 */
	public void setBtnId(String id) {
		btnID = Integer.parseInt(id);
	}
	
	public int getBtnId() {
		return btnID;
	}
	
	public Intent getCallingIntent() {
		return callingIntent;
	}
	
	public void setCallingIntent(Intent callingIntent) {
		this.callingIntent = callingIntent;
	}
 
	private int btnID;
	private Intent callingIntent;
}
