package ch.garsator.jass;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class LoadingWebViewClient extends WebViewClient {

  WebViewActivity host;

  public LoadingWebViewClient(WebViewActivity host, WebView view, String url) {
    this.host = host;
    if (progressDialog == null || !progressDialog.isShowing()) {
      final String title = view.getContext().getString(R.string.loading) + " ...";
      final String message = view.getContext().getString(R.string.msg_loading) + ": " + url;
      final LoadingCancelListener listener = new LoadingCancelListener(this);
      // Cancelable, with LoadingCancelListener attached, so cancelling the dialog also closes the
      // web view; indeterminate is false.
      progressDialog = ProgressDialog.show(this.host, title, message, false, true, listener);
    }
  }

  private ProgressDialog progressDialog;


  @Override
  public boolean shouldOverrideUrlLoading(WebView aView, String url) {
    if (url != null && url.startsWith("market://")) {
      final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
      aView.getContext().startActivity(intent);
      return true;
    }
    // Returning false lets the WebView load every other URL itself.
    return false;
  }

  @Override
  public void onPageFinished(WebView view, String url) {
    view.scrollTo(0, 0);
    dismissProgress();
  }

  @Override
  public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    dismissProgress();
    host.showAlert(failingUrl + ": " + description);
  }

  /**
   * Nulling the field makes repeated calls, such as an error followed by page finished, do
   * nothing.
   */
  final void dismissProgress() {
    if (progressDialog != null) {
      progressDialog.dismiss();
      progressDialog = null;
    }
  }

}
