/*
 * Shows the terms-of-use page in a WebView and records the user's answer. It replaces the parent's
 * initWebView so the URL comes from a string resource instead of the intent. The two button
 * handlers store 1 or 0 in the default shared preferences and close the screen, and isAccepted
 * reads that value back.
 */
package ch.garsator.jass;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class NutzungsvereinbarungActivity extends WebViewActivity {

	@Override
	protected final void initWebView() {
        setContentView(R.layout.nutzungsvereinbarung);
        webView = (WebView) findViewById(R.id.nutzungsvereinbarung);
        
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
    	webSettings.setUserAgentString(null);
    	webView.clearCache(true);
    	        
        final String url = webView.getResources().getText(R.string.nutzungsvereinbarung_url).toString();
        NutzungsvereinbarungWebViewClient wvc = new NutzungsvereinbarungWebViewClient(this, webView, url);
        webView.setWebViewClient(wvc);
        webView.loadUrl(url);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns false without calling the superclass, so no key, back included, is handled here,
		// and the parent's back-through-history handling does not run.
		return false;
	}
	
	public void buttonAcceptedClicked(View v) {
		saveAcceptance(1);
	}
	
	public void buttonDeclinedClicked(View v) {
		saveAcceptance(0);
	}
	
	private void saveAcceptance(int isAccepted) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		Editor e = sp.edit();
		e.putInt("nutzungsvereinbarungAkzeptiert", isAccepted);
		e.commit();
		finish();
	}
	
	public final static boolean isAccepted(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// Only a stored 1 counts; a missing key defaults to 0, so declining and never answering
		// look the same.
		boolean isAccepted = sp.getInt("nutzungsvereinbarungAkzeptiert", 0) == 1;
		return isAccepted;
	}
	
}
