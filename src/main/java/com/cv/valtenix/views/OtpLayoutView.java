/*
 * A LinearLayout filled from the otp_layout resource and shared as a single process-wide instance
 * through getInstance. Only the first caller's context builds it; later calls return that same
 * view and ignore their context.
 */
package com.cv.valtenix.views;

import android.content.Context;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.valtenix.app.R;

public class OtpLayoutView extends LinearLayout {
	private Context context;
	private static OtpLayoutView instance;
	
	public OtpLayoutView(Context context) {
		super(context);
		this.context = context;
		LayoutInflater.from(getContext()).inflate(R.layout.otp_layout, this);		
	}
	
	public static OtpLayoutView getInstance(Context context) {
		// Not synchronized; the view is created on the first call and reused afterwards.
		if(instance == null) {
			instance = new OtpLayoutView(context);
		}
				
		return instance;
	}
		
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

}
