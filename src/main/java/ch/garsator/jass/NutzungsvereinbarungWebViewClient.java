/*
 * Extends the loading client so the agreement screen's accept button is enabled only after the
 * agreement page has finished loading.
 */
package ch.garsator.jass;

import android.webkit.WebView;

final class NutzungsvereinbarungWebViewClient extends LoadingWebViewClient {

  final NutzungsvereinbarungActivity agreementActivity;

  NutzungsvereinbarungWebViewClient(NutzungsvereinbarungActivity agreementActivity, WebView view, String url) {
    super(agreementActivity, view, url);
    this.agreementActivity = agreementActivity;
  }

  @Override
  public final void onPageFinished(WebView view, String url) {
    super.onPageFinished(view, url);
    // Runs after the parent has scrolled to the top and dismissed the progress dialog.
    agreementActivity.findViewById(R.id.nutzungsvereinbarungAcceptButton).setEnabled(true);
  }

}
