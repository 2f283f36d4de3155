/*
 * Shows the online connection screen. onCreate builds the layout, disables the register, login and
 * delete buttons, creates the status handler and starts ConnectThread, which fills in client and
 * reports progress to statusView.
 */
package ch.garsator.jass.online;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Button;
import android.widget.TextView;

import ch.garsator.jass.R;
import ch.garsator.jass.net.Connection;

public class OnlineActivity extends Activity {
	TextView statusView;
	private Button registerButton;
	private Button loginButton;
	private Button deleteRegisterButton;

	Handler handler;
	Connection client;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.online);

		// This must exist before the thread starts, because ConnectThread posts through this
		// handler from its first step.
		handler = new Handler(new StatusHandler(this));

		// find references
		statusView= (TextView) findViewById(R.id.textOnlineVerbindung);
		registerButton = (Button) findViewById(R.id.buttonOnlineRegister);
		loginButton = (Button) findViewById(R.id.buttonOnlineLogin);
		deleteRegisterButton = (Button) findViewById(R.id.buttonOnlineDeleteRegister);

		// initialize display
		statusView.setText("connecting");
		registerButton.setEnabled(false);
		loginButton.setEnabled(false);
		deleteRegisterButton.setEnabled(false);

		// Started last, so statusView and the handler exist before the first status arrives.
		ConnectThread connectorThread = new ConnectThread(this);
		connectorThread.start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends ConnectThread and the connection's send thread, and closes the socket.
		if (client != null) client.close();
	}
}
