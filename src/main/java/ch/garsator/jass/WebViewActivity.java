/*
 * Shows a web page whose URL arrives in the intent extra URL_KEY, with JavaScript and zoom
 * controls on and the cache cleared before loading. onCreate calls the overridable initWebView, so
 * subclasses can swap in their own layout and page. Back walks the web history, closeWebView
 * detaches the client before finishing, and showAlert pops up a message with one Ok button.
 */
package ch.garsator.jass;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class WebViewActivity extends Activity {
	protected WebView webView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initWebView();
	}
	
	protected void initWebView() {
		setContentView(R.layout.webview);
        webView = (WebView) findViewById(R.id.webview);
        
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
    	// A null user agent restores the WebView default.
    	webSettings.setUserAgentString(null);
    	webView.clearCache(true);
    	        
        final String url = getIntent().getStringExtra("URL_KEY");
        // Without the extra nothing is loaded and the view stays blank.
        if(url!=null) {
            LoadingWebViewClient wvc = new LoadingWebViewClient(this, webView, url);
            webView.setWebViewClient(wvc);
            webView.loadUrl(url);
        }
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// String.matches must match the whole URL. On the entry page, back closes the
			// activity; elsewhere (or with no page yet) it steps back through history, or falls
			// back to the default.
			final String entryUrl = "http://.*?/jass/#.*?/jass";			
			if(webView.getUrl() != null && webView.getUrl().matches(entryUrl)) {
				finish();
				ret = true;
			} else if (webView.canGoBack()) {
				webView.goBack();
				ret = true;
			} else {
				ret = super.onKeyDown(keyCode, event);
			}
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	protected final void showAlert(String msg) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg);
        builder.setNeutralButton("Ok", new WebViewDialogListener(this));
        builder.show();
	}
	
	public final void closeWebView() {
		// Removing the client first stops it from getting further page callbacks while the
		// activity closes.
		webView.setWebViewClient(null);
		finish();
	}
	
}
