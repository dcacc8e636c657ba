/*
 * Shows a floating window when clipboard text looks like a one-time-password message, with the
 * detected code highlighted in red. showOtp checks the text for keywords, extracts a code with
 * regular expressions, and passes HTML-escaped text with the code wrapped in a font tag to
 * showOverlay. showOverlay re-adds the shared OtpLayoutView through WindowManager and schedules
 * its removal after 90 seconds. DragTouchListener moves the window with the finger, fades and
 * slides the content sideways, and on release either animates it off screen and removes it or
 * snaps it back. Every touch also reaches a GestureDetector whose single tap copies the code to
 * the clipboard.
 */
package com.cv.valtenix.views;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.Toast;

import com.valtenix.app.R;
import com.cv.valtenix.db.AppUtils;
import com.cv.valtenix.font.MaterialDesignIconsTextView;
import com.cv.valtenix.font.RobotoTextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OtpPopupManager {
	/**
	 * The window manager, layout params and views are static, so all instances share one overlay;
	 * each constructor reassigns them.
	 */
	private static WindowManager windowManager;
	/**
	 * Set on ACTION_DOWN to the same object as otpLayoutParams, so dragging changes the shared
	 * params in place.
	 */
	private WindowManager.LayoutParams dragParams;
	private static WindowManager.LayoutParams otpLayoutParams;
	private int initialX;
    private int initialY;
    private float touchDownRawX;
    private float touchDownRawY;
    private GestureDetector gestureDetector;
    private static View otpRootView, otpContentView;
    private RobotoTextView otpTextView;
    private VelocityTracker velocityTracker;
    private DragTouchListener dragListener;
    private long animDuration;
    private int minFlingVelocity;
    private int maxFlingVelocity;
    private Context context;
    /**
     * Empty means no code was found, and a tap then copies nothing.
     */
    private String otpCode = "";
    private static Handler handler = new Handler();
    
    /**
     * Posted by showOverlay to close the overlay automatically; cancelDismissTimer removes it
     * before a new one is posted.
     */
    private Runnable dismissRunnable = new Runnable() {
    	public void run() {
    		removeOverlay(otpRootView);
    	}
    };
    
	public OtpPopupManager(Context context) {
		this.context = context;
        animDuration = context.getResources().getInteger(android.R.integer.config_shortAnimTime);
        gestureDetector = new GestureDetector(context, new TapCopyListener());
		
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		otpRootView = OtpLayoutView.getInstance(context); 
		otpContentView = otpRootView.findViewById(R.id.otpHorizonalLayout);
		otpTextView = (RobotoTextView)otpContentView.findViewById(R.id.otpText);
		dragListener = new DragTouchListener();
		otpLayoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                AppUtils.overlayWindowType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSPARENT);
		otpLayoutParams.gravity = Gravity.TOP|Gravity.CENTER_HORIZONTAL;
		// The window opens 150 pixels below the top and horizontally centred; showOverlay restores
		// both values on every show.
		otpLayoutParams.y = 150;
		// The listener is placed on the root view, so drags, flings and taps anywhere on the
		// overlay are handled there.
		otpRootView.setOnTouchListener(dragListener);
		
		MaterialDesignIconsTextView tv = (MaterialDesignIconsTextView)otpContentView.findViewById(R.id.otpClose);
		tv.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				removeOverlay(otpRootView);
			}
		});
		
		ViewConfiguration vc = ViewConfiguration.get(otpContentView.getContext());
        vc.getScaledTouchSlop();
        minFlingVelocity = vc.getScaledMinimumFlingVelocity();
        maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        animDuration = otpContentView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
	}

	/**
	 * ACTION_MOVE and ACTION_UP rely on an earlier ACTION_DOWN having set dragParams, the start
	 * position and the velocity tracker.
	 */
	class DragTouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Every event is passed to the gesture detector first, so a tap is still detected
			// while this listener tracks the drag.
			gestureDetector.onTouchEvent(event);
            switch(event.getAction()) {
	            case MotionEvent.ACTION_DOWN: {
	            	dragParams = otpLayoutParams;
	                initialX = dragParams.x;
	                initialY = dragParams.y;
	                touchDownRawX = event.getRawX();
	                touchDownRawY = event.getRawY();
	                otpContentView.setActivated(true);
	                if (velocityTracker != null) velocityTracker.recycle();
	                // A fresh tracker is obtained on each touch-down after the previous one is
	                // recycled, so velocity covers only the current gesture.
	                velocityTracker = VelocityTracker.obtain();
                    velocityTracker.addMovement(event);
	                
	                break;
	            }
	
	            case MotionEvent.ACTION_MOVE: {
	            	//Moving the overlay with the finger
	            	dragParams.x = initialX + (int) (event.getRawX() - touchDownRawX);
	                dragParams.y = initialY + (int) (event.getRawY() - touchDownRawY);
	                windowManager.updateViewLayout(v, dragParams);
	                
	                //Move It in X axis for Swipe effect
	                float deltaX = event.getRawX() - touchDownRawX;
	                // Fades with horizontal travel and is fully transparent at half the content
	                // width. Example: width 400 and deltaX 100 give fraction 0.5 and alpha 0.5;
	                // deltaX 200 or more gives alpha 0.
	                float fraction = Math.abs(deltaX) * 2f / otpContentView.getWidth();
	                float alpha = 1 - fraction;
	                alpha = Math.max(0, Math.min(1, alpha));
	                com.nineoldandroids.view.ViewHelper.setAlpha(otpContentView, alpha);
	                com.nineoldandroids.view.ViewHelper.setTranslationX(otpContentView, deltaX);
	                break;
	            }
	            
	            case MotionEvent.ACTION_UP: {
	            	otpContentView.setActivated(false);
	            	
	            	if(velocityTracker == null) break;
	            	
                 	float deltaX = event.getRawX() - touchDownRawX;
               	 
                 	try {
	                 	velocityTracker.addMovement(event);
	                    // 1000 gives velocities in pixels per second, the unit of the
	                    // ViewConfiguration fling limits.
	                    velocityTracker.computeCurrentVelocity(1000);
	                    boolean dismiss = false;
	                    boolean dismissRight = false;
	                    float xVel = Math.abs(velocityTracker.getXVelocity());
	                    float yVel = Math.abs(velocityTracker.getYVelocity());
	                    
	                    // Dismisses when the drag passed half the width, for example more than 200
	                    // pixels on a 400-pixel-wide view. A shorter drag still dismisses when it
	                    // was a fling inside the system's velocity range that moved faster
	                    // horizontally than vertically.
	                    if (Math.abs(deltaX) > otpContentView.getWidth() / 2) {
	                        dismiss = true;
	                        dismissRight = deltaX > 0;
	                    } else if (minFlingVelocity <= xVel && xVel <= maxFlingVelocity
	                            && yVel < xVel) {
	                        dismiss = true;
	                        dismissRight = velocityTracker.getXVelocity() > 0;
	                    }
	                    
	                    if (dismiss) {
	                    	// Slides a full width further in the chosen direction while fading
	                    	// out, and removes the window only when the animation ends.
	                    	com.nineoldandroids.view.ViewPropertyAnimator.animate(otpContentView).translationX((float) (dismissRight ? otpContentView.getWidth() : -otpContentView.getWidth()))
	                            .alpha(0.0F).setDuration(animDuration)
	                            .setListener(new com.nineoldandroids.animation.AnimatorListenerAdapter() {
	                                @Override
	                                public void onAnimationEnd(com.nineoldandroids.animation.Animator animation) {
	                                	removeOverlay(otpRootView);
	                                }
	                            });
	                    } else {
	                    	// Not dismissed: the content returns to its resting position and full
	                    	// opacity; the window offset from the drag stays.
	                    	com.nineoldandroids.view.ViewPropertyAnimator.animate(otpContentView).translationX(0.0F).alpha(1.0F)
	                                .setDuration(animDuration)
	                                .setListener((com.nineoldandroids.animation.Animator.AnimatorListener) null);
	                        
	                    }
                 	} catch (Exception e) {}
                 	
	                break;
	            }
	        }
		
			// Returning false leaves the event unconsumed.
			return false;
		}
    }
	
	private class TapCopyListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			if(otpCode != null && !otpCode.equals("")) {
				ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
				// The copied value is trimmed, so the spaces the first regex can capture are not
				// copied.
				ClipData clip = ClipData.newPlainText("SMC_CLIPBOARD", otpCode.trim());
				clipboard.setPrimaryClip(clip);
				Toast.makeText(context, R.string.otp_copied,
						Toast.LENGTH_SHORT).show();
			}
			
			return true;
		}
	}

	private void removeOverlay(View view) {
		if(windowManager == null) return;

		try {
			// Errors are ignored here, so removing a view that is not attached has no visible
			// effect.
			windowManager.removeViewImmediate(view);
		} catch (Exception e) { }			
	}
	
	private void showOverlay(View view, WindowManager.LayoutParams params) {
		if(windowManager == null) return;
		
		try{
			// The previous swipe may have left the content faded or shifted, so it is reset before
			// the view is shown again.
			otpContentView.setAlpha(1.0f);
			otpContentView.setTranslationX(0);
			otpContentView.setActivated(false);
			otpLayoutParams.gravity = Gravity.TOP|Gravity.CENTER_HORIZONTAL;
			otpLayoutParams.y = 150;
			
			//Removing it first if already exists
			removeOverlay(view);
			AppUtils.addOverlayView(context, windowManager, view, params);
	
			//Removing Timer and adding again for dismissal
			cancelDismissTimer();
		    // The dismissal timer restarts on each show, so the overlay closes 90 seconds after
		    // the most recent code.
		    handler.postDelayed(dismissRunnable, 90000L);
		} catch (RuntimeException e) {
        	// Other runtime exceptions are swallowed here; only a SecurityException leads to the
        	// draw-over-apps error.
        	if(e instanceof SecurityException) {
        		AppUtils.showDrawOverAppsError(context);
        	} 
	    }
	}
	
	private void cancelDismissTimer() {
		try {
			handler.removeCallbacks(dismissRunnable);
		} catch (Exception e) {}
	}
	
	/**
	 * Public equivalent of removeOverlay for the shared root view; it leaves the dismissal timer
	 * in place.
	 */
	public void hideOverlay() {
		if(windowManager == null) return;
		
		try {
			windowManager.removeViewImmediate(otpRootView);
		} catch (Exception e) { }
	}
	
	public void showOtp(String clipText) {
		// Cleared first so a code from earlier text is never shown or copied with new text.
		otpCode = "";
		if(clipText == null) {
			removeOverlay(otpRootView); 
			return;
		}

		boolean hasOtp = false;
		// Keyword tests on upper-cased text: "verification" together with "code" or "number", or
		// "OTP", or all of "one", "time" and "password".
		if(clipText.toUpperCase().contains("VERIFICATION") && (clipText.toUpperCase().contains("CODE") || clipText.toUpperCase().contains("NUMBER"))){
			hasOtp = true;
		} else if(clipText.toUpperCase().contains("OTP")){
	        hasOtp = true;
	    } else if(clipText.toUpperCase().contains("ONE") && clipText.toUpperCase().contains("TIME") && clipText.toUpperCase().contains("PASSWORD")){
				hasOtp = true;
		}
		
		if(hasOtp) {
			//Getting OTP number by using regular expression
			try {
				// Captures the shortest text after " is" and one more character, up to the next
				// period or space. For "Your code is 482913. Thanks", the match captures "482913".
				Pattern p = Pattern.compile(" is.(.*?)[. ]");
				Matcher m = p.matcher(clipText);
				Pattern dp = null;
		        Matcher dm = null;
		        String candidate = "";
		        while (m.find()) {
		        	candidate = m.group(1);
		        	dp = Pattern.compile("\\d+");
		        	dm = dp.matcher(candidate);
		        	if (dm.find()) {
		        	  String opt = dm.group();
		        	  // The whole capture becomes the code when it contains a run of at least
		        	  // three digits. Each later qualifying match overwrites it, so the last one
		        	  // wins.
		        	  if(opt != null && opt.length() > 2) otpCode = candidate;
		        	}
		        }		        

		        // Fallback when no "is ..." phrase matched: the first run of digits whose length
		        // is at least 4 and not exactly 10.
		        if(otpCode.equals("")) {
		        	p = Pattern.compile("\\d+");
		        	m = p.matcher(clipText);
					while (m.find()) {
					  String opt = m.group();
					  if(opt == null || opt.length() < 4 || opt.length() == 10) continue;
					  otpCode = opt; break;
					}
		        }		        
			} catch (Exception e) {
			}
			
			//The code is matched literally, not as a regular expression
			clipText = TextUtils.htmlEncode(clipText).replaceAll(Pattern.quote(TextUtils.htmlEncode(otpCode)), Matcher.quoteReplacement("<font color='red'>" + TextUtils.htmlEncode(otpCode) + "</font>"));
			// fromHtml renders the inserted font tag. The rest of the clip text was escaped above,
			// so it shows as copied.
			otpTextView.setText(Html.fromHtml(clipText));
			// Shown only when a keyword matched; text without a keyword removes any visible
			// overlay instead.
			showOverlay(otpRootView, otpLayoutParams);
		} else {
			removeOverlay(otpRootView);
		}
	}

}
