/*
 * Shows an ad's video full screen. newInstance registers the ad with CentralManager, and
 * onCreateView looks it up by id, derives a separate video ad object and loads that object's
 * resources behind a spinner. When loading finishes, the player is set up looping, the layout
 * becomes the ad's click view, and the ad is shown. onResume and onPause forward to the registered
 * ad. onDestroyView stops the player, releases the video ad and notifies the finish listener, and
 * onDestroy unregisters the ad.
 */
package com.core.adnsdk;

import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;
import java.util.HashMap;

class TriggerVideoFragment extends DialogFragment {
	private static final String TAG = "TriggerVideoFragment";
	
	private AdVideoView player;
	/**
	 * The registered ad looked up from the arguments.
	 */
	private AdObject adObject;
	/**
	 * Derived in onCreateView with createVideoAdObject, and handed back with releaseVideoAdObject
	 * in onDestroyView.
	 */
	private AdObject videoAd;
	private TriggerVideoFinishListener finishListener;
	
	/**
	 * Create a new instance of TriggerVideoFragment, providing adObject
	 * as an argument.
	 */
	public static TriggerVideoFragment newInstance(AdObject adObject) {
	    TriggerVideoFragment f = new TriggerVideoFragment();
	    
	    Bundle args = new Bundle();
	    
	    // Only an int id goes into the arguments. The object stays registered with CentralManager
	    // until onDestroy unregisters it, so a recreated view finds it again.
	    int id = CentralManager.getInstance().registerAdObject(adObject);
	    args.putInt("ad_object_id", id);
	    f.setArguments(args);
	    
	    return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * get adObject 
	 * @return
	 */
	private AdObject getAdObject() {
	    // Depends on the arguments set in newInstance; it returns whatever CentralManager holds
	    // for that id.
	    int adObjectId = getArguments().getInt("ad_object_id");
	    return CentralManager.getInstance().getAdObject(adObjectId);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	}
	
	/**
	 * The views are held weakly so a pending load does not keep a destroyed view alive. If any of
	 * them is gone by the time loading finishes, nothing happens.
	 */
	private class ResourceLoadListener implements AdObject.LoadListener {
		
	    private final WeakReference<View> barRef;
	    private final WeakReference<View> layoutRef;
	    private final WeakReference<View> playerRef;
	  
	    ResourceLoadListener(View bar, View layout, View player) {
	        this.barRef = new WeakReference<View>(bar);
	        this.layoutRef = new WeakReference<View>(layout);
	        this.playerRef = new WeakReference<View>(player);
	    }

		@Override
		public void onFinished(AdObject adObject, HashMap<String, Bitmap> resourceMap) {
			ProgressBar bar = (ProgressBar)barRef.get();
			RelativeLayout layout = (RelativeLayout)layoutRef.get();
			AdVideoView player = (AdVideoView)playerRef.get();
			
			if (bar == null || layout == null || player == null) {
				return;
			}
			
			bar.setVisibility(View.GONE);
			
			// The bitmap stored under "video" is passed to the player setup, and it is null if the
			// map has no such entry.
			Bitmap videoBitmap = resourceMap.get("video");
			
			player.setup(adObject, videoBitmap);
			player.setVisibility(View.VISIBLE);
			player.setLooping(true);
			
			// The whole layout is registered as the click view before the ad is shown.
			CentralManager.getInstance().setClickView(adObject, layout);
			CentralManager.getInstance().showAdObject(adObject);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Context context = inflater.getContext();
		
		RelativeLayout layout = new RelativeLayout(context);
		layout.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, 
				RelativeLayout.LayoutParams.MATCH_PARENT));
		// A clickable root consumes touches, so taps do not fall through to the activity content
		// underneath.
		layout.setClickable(true);
		
		// player
		player = new AdVideoView(context);
		RelativeLayout.LayoutParams playerParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, 
				RelativeLayout.LayoutParams.MATCH_PARENT);
		playerParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		layout.addView(player, playerParams);
		// The player stays hidden until resources load; the spinner layout shows in the meantime.
		player.setVisibility(View.GONE);
		
		// progress
		LinearLayout progressBarLayout = new LinearLayout(context);
		progressBarLayout.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 
				LinearLayout.LayoutParams.MATCH_PARENT));
		progressBarLayout.setOrientation(LinearLayout.VERTICAL);
		progressBarLayout.setGravity(Gravity.CENTER);
		progressBarLayout.setVisibility(View.VISIBLE);
		
		ProgressBar bar = new ProgressBar(context);
		bar.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT));
		progressBarLayout.addView(bar);
		
		layout.addView(progressBarLayout);
		
		adObject = getAdObject();
		videoAd = adObject.createVideoAdObject();
		// Clearing any pending load first ensures only the listener bound to this view's widgets
		// receives the result.
		videoAd.cancelLoadResources(context); // cancel loading
		
		ResourceLoadListener listener = new ResourceLoadListener(bar, layout, player);
		videoAd.loadResources(context, listener);

		return layout;
	}
	
	public void setFinishListener(TriggerVideoFinishListener listener) {
		finishListener = listener;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		// The player is nulled after cleanup, so a later call skips it.
		if (player != null) {
			player.stop();
			player.clean();
			player = null;
		}
		
		// Pairs with createVideoAdObject in onCreateView.
		adObject.releaseVideoAdObject(videoAd);
		
		// This runs every time the view is destroyed, not only when the fragment is finally
		// removed.
		if (finishListener != null) {
			finishListener.finished();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in newInstance; the arguments still hold the id at this
		// point.
		CentralManager.getInstance().unregisterAdObject(getAdObject());
	}
	
	@Override
	public void onResume() {
		CentralManager.getInstance().resumeAdObject(getAdObject());
		super.onResume();
	}
	
	@Override
	public void onPause() {
		CentralManager.getInstance().pauseAdObject(getAdObject());
		super.onPause();
	}
	
	/**
	 * Triggered Video Fragment Finish Listener
	 * receive Finished events
	 *
	 */
	public interface TriggerVideoFinishListener {
		public void finished();
	}
}
