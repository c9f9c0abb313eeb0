/*
 * Shows a URL in a full-size WebView with JavaScript enabled; newInstance stores the URL in the
 * arguments and onCreateView loads it. Links followed inside the page load in the same WebView.
 * The Back key walks the page history first. Once history is exhausted, the key calls the finish
 * listener and is left unconsumed.
 */
package com.core.adnsdk;

import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

class TriggerWebViewFragment extends DialogFragment {
	private static final String TAG = "TriggerWebViewFragment";

	private TriggerWebViewFinishListener finishListener;
	
	/**
	 * Create a new instance of TriggerWebViewFragment, providing web url
	 * as an argument.
	 */
	public static TriggerWebViewFragment newInstance(String url) {
	    TriggerWebViewFragment f = new TriggerWebViewFragment();

	    Bundle args = new Bundle();
	    args.putString("url", url);
	    f.setArguments(args);

	    return f;
	}
	
	/**
	 * get web view url from arguments
	 * @return
	 */
	private String getUrl() {
	    // Returns null if the arguments carry no "url".
	    return getArguments().getString("url");
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	}
	
	private class TriggerWebViewClient extends WebViewClient {
	     @Override
	     public boolean shouldOverrideUrlLoading(WebView view, String url) {
	    	 // Loading the URL here and returning true keeps every navigation inside this WebView.
	    	 view.loadUrl(url);
	         return true;
	     }
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final Context context = inflater.getContext();
		
	    LinearLayout content = new LinearLayout(context);
	    content.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
	    content.setOrientation(LinearLayout.VERTICAL);
	    
	    WebView webView = new WebView(context);
	    webView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
	    content.addView(webView);
	    
	    WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		
		// Focus lets the WebView receive key events, which the Back handling below depends on.
		webView.requestFocus();
		
		webView.setWebViewClient(new TriggerWebViewClient());
		
		webView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only key-down events are handled; key-up and all other keys return false.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {  
                    WebView webView = (WebView)v;    
       
                    switch(keyCode)  
                    {
                        case KeyEvent.KEYCODE_BACK:   
                            // Returning true consumes Back while there is page history to step
                            // through.
                            if(webView.canGoBack()) {    
                                webView.goBack();   
                                return true;   
                            } else {
                            	// At the start of history the listener fires, then break falls
                            	// through to return false so normal Back handling still runs.
                            	if (finishListener != null) {
                        			finishListener.finished();
                            	}
                            }    
                            break;   
                    }   
                }
                return false;

			}
		    
		});
		
		webView.loadUrl(getUrl());

		return content;
	}
	
	/**
	 * The listener is read when Back is pressed, so it can be set after newInstance.
	 */
	public void setFinishListener(TriggerWebViewFinishListener listener) {
		finishListener = listener;
	}
	
	/**
	 * Triggered Web View Fragment Finish Listener
	 * receive Finished events
	 *
	 */
	public interface TriggerWebViewFinishListener {
		public void finished();
	}
}
