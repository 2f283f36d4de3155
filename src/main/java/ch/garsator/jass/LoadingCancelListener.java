/*
 * When the loading progress dialog is cancelled, dismisses it and has the host close its web view.
 */
package ch.garsator.jass;

import android.content.DialogInterface;

final class LoadingCancelListener implements DialogInterface.OnCancelListener {

  final LoadingWebViewClient client;

  LoadingCancelListener(LoadingWebViewClient client) {
    this.client = client;
  }

  @Override
  public final void onCancel(DialogInterface dialog) {
    client.dismissProgress();
    client.host.closeWebView();
  }

}
