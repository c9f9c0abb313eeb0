/*
 * Opens an ad's click action. trigger reads the ad's Trigger, acts only when its action type is
 * "video", activates the ad if needed, and calls doAction. doAction either stacks an in-app
 * fragment over the host Activity's content or sends an ACTION_VIEW intent for the action URL.
 * Fragments report closing through finishListener, which is read only when they finish, so a
 * listener set after trigger still receives the call.
 */
package com.core.adnsdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.ClipboardManager;
import android.text.TextUtils;

class TriggerManager {
	private static final String TAG = "TriggerManager";

	/**
	 * doAction branches on this value: URL shows the action URL in a web view or a browser intent,
	 * while EXPAND_VIDEO shows the ad's video fragment.
	 */
	public enum TRIGGER_TYPE {
		URL,
		EXPAND_VIDEO, 
	}
	
	private final Context context;
	private TriggerFinishListener finishListener;
	
	TriggerManager(Context context) {
		this.context = context;
	}
	
	Context getContext() {
		return context;
	}
	
	/**
	 * actionType must be non-null; trigger rules out empty values with TextUtils.isEmpty before
	 * calling this.
	 */
	private boolean isVideo(String actionType) {
		return actionType.equals("video");
	}
	
	/**
	 * With inApp false, the URL always goes out through an external ACTION_VIEW intent.
	 */
	public boolean trigger(AdObject adObject) {
		return trigger(adObject, false);
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public boolean trigger(AdObject adObject, boolean inApp) {
		boolean result = false;
		
		Trigger trigger = adObject.getAdTrigger();
		String actionType = trigger.getActionType();
		
		// Returns false without activating the ad when the type is empty or not "video".
		if (TextUtils.isEmpty(actionType) ||
				!isVideo(actionType)) {
			return result;
		}
		
		// An ad is activated at most once here; an already active ad is left as is.
		if (!adObject.isActivated()) {
			adObject.activate();
		}
	
		try {
			if (actionType.equals("video")) {
				if (doAction(TRIGGER_TYPE.URL, adObject, inApp)) {
					result = true;
				}
			}
		} catch (Exception e) {
			Logger.error(TAG, TAG + ": error = " + Utils.getStackTrace(e));
		}
		
		return result;
	}
	
	
	/**
	 * Returns true for either known action once the fragment is committed or the intent start was
	 * attempted. It throws only when inApp is set and the context is not an Activity, because a
	 * fragment needs an Activity's FragmentManager.
	 */
	private boolean doAction(TRIGGER_TYPE action, AdObject adObject, final boolean inApp) throws Exception {
		boolean result = false;
				
		if (action == TRIGGER_TYPE.URL) {
			final String actionUrl = adObject.getAdTrigger().getActionUrl();
			
			Logger.info(TAG, "Video trigger(url) activated: " + actionUrl);
			
			if (inApp) {
				if (!(context instanceof Activity)) {
					throw new Exception("context should be activity in order to run web view");
				}
				
				// The fragment is added over android.R.id.content so it covers the whole screen,
				// and its back-stack entry is named by the URL. commitAllowingStateLoss lets the
				// commit succeed even after the Activity saved its state.
				final TriggerWebViewFragment fragment = TriggerWebViewFragment.newInstance(actionUrl);
				fragment.setFinishListener(new TriggerWebViewFragment.TriggerWebViewFinishListener() {
					@Override
					public void finished() {
						if (finishListener != null) {
							finishListener.finished();
						}
					}
				});
				
				((Activity) context).getFragmentManager()
				.beginTransaction()
				.add(android.R.id.content, fragment, TAG)
				.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
				.addToBackStack(actionUrl)
				.commitAllowingStateLoss();
			} else {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(actionUrl));
				// FLAG_ACTIVITY_NEW_TASK is required when startActivity is called from a context
				// that may not be an Activity.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
				// A failed start, for example when no app handles the URL, is only logged, and the
				// method still returns true.
				try {
					context.startActivity(intent);
				} catch (Exception e) {
					Logger.error(TAG, "doAction: error = " + Utils.getStackTrace(e));
				}
			}
			result = true;
		} else if (action == TRIGGER_TYPE.EXPAND_VIDEO) {
			final String actionUrl = adObject.getAdTrigger().getActionUrl();
			
			Logger.info(TAG, "Video trigger(expand) activated: " + actionUrl);
			
			if (inApp) {
				if (!(context instanceof Activity)) {
					throw new Exception("context should be activity in order to run web view");
				}
				
				final TriggerVideoFragment fragment = TriggerVideoFragment.newInstance(adObject);
				fragment.setFinishListener(new TriggerVideoFragment.TriggerVideoFinishListener() {
					@Override
					public void finished() {
						if (finishListener != null) {
							finishListener.finished();
						}
					}
				});
				
				((Activity) context).getFragmentManager()
				.beginTransaction()
				.add(android.R.id.content, fragment, TAG)
				.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
				.addToBackStack(actionUrl)
				.commitAllowingStateLoss();
			} else {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(actionUrl));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
				try {
					context.startActivity(intent);
				} catch (Exception e) {
					Logger.error(TAG, "doAction: error = " + Utils.getStackTrace(e));
				}
			}
			
			result = true;
		}
		
		return result;
	}
	
	/**
	 * copy to clipboard
	 * @param text
	 */
	@SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void copyToClipboard(String text) {
		// Before Honeycomb the older text ClipboardManager takes the text directly; later versions
		// wrap it in a plain-text ClipData for the content ClipboardManager.
		if (!VersionUtils.hasHoneycomb()) {
			ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(text);
		} else {  
			android.content.ClipboardManager clipboard = (android.content.ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);  
			ClipData clip = ClipData.newPlainText("text label",text);  
			clipboard.setPrimaryClip(clip);  
		}
	}
	
	public void setFinishListener(TriggerFinishListener listener) {
		finishListener = listener;
	}
	
	public interface TriggerFinishListener {
		public void finished();
	}
}
