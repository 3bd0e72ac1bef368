/*
 * Debug screen that edits the remote server settings. onCreate fills a form, built in code, from
 * the saved override, or from the app's built-in config when none is saved. Switch builds a
 * ServerConfig from the fields and saves it as the override. It then copies the settings into the
 * running SquidApplication, restarts it and reopens the home screen in place of this one.
 */
package ata.squid.common.debug;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import ata.common.ActivityUtils;
import ata.core.clients.server_config.ServerConfig;
import ata.core.clients.server_config.ServerConfigManager;
import ata.squid.common.HomeCommonActivity;
import ata.squid.core.application.SquidApplication;

/**
 * Debug screen to point the client at another realm and server: the settings are saved as the
 * server config override, applied to the running application, and the app restarts at home.
 */
public class RealmSwitcherActivity extends Activity {
    /**
     * One field per ServerConfig value; switchRealm reads them back in constructor order.
     */
    private EditText realm, serverName, serverUrl, serverPort, mediaUrl, websocketServerUrl;
    private CheckBox useSecureWebsocket;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A saved override wins, so the form shows the settings last switched to.
        ServerConfig config = ServerConfigManager.getSavedRemoteServerConfig(this);
        if (config == null) {
            config = SquidApplication.sharedApplication.metaData.remoteServerConfig();
        }
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        realm = addField(layout, "realm", config.realm);
        serverName = addField(layout, "server name", config.serverName);
        serverUrl = addField(layout, "server url", config.serverUrl);
        serverPort = addField(layout, "server port", String.valueOf(config.serverPort));
        // The number input type limits the keyboard to digits, since switchRealm parses this field
        // as an int.
        serverPort.setInputType(InputType.TYPE_CLASS_NUMBER);
        mediaUrl = addField(layout, "media url", config.mediaUrl);
        websocketServerUrl = addField(layout, "websocket server url", config.websocketServerUrl);
        useSecureWebsocket = new CheckBox(this);
        useSecureWebsocket.setText("secure websocket");
        useSecureWebsocket.setChecked(config.useSecureWebsocket);
        layout.addView(useSecureWebsocket);
        Button switchButton = new Button(this);
        switchButton.setText("Switch");
        switchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchRealm();
            }
        });
        layout.addView(switchButton);
        setContentView(layout);
    }

    private EditText addField(LinearLayout layout, String hint, String value) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setText(value);
        layout.addView(field);
        return field;
    }

    private void switchRealm() {
        // The arguments follow the ServerConfig constructor order. An empty or too large port
        // makes parseInt throw NumberFormatException before anything is saved.
        ServerConfig config = new ServerConfig(realm.getText().toString(), serverName.getText().toString(),
                serverUrl.getText().toString(), Integer.parseInt(serverPort.getText().toString()),
                mediaUrl.getText().toString(), websocketServerUrl.getText().toString(), useSecureWebsocket.isChecked());
        // Saving lets later visits to this screen load the override in onCreate.
        ServerConfigManager.saveRemoteServerConfigOverride(this, config);

        // Copying the values into the application makes the switch apply to the running app before
        // it restarts.
        SquidApplication app = SquidApplication.sharedApplication;
        app.realm = config.realm;
        app.serverUrl = config.serverUrl;
        app.serverPort = config.serverPort;
        app.websocketServerUrl = config.websocketServerUrl;
        app.useSecureWebsocket = config.useSecureWebsocket;
        app.restart();

        Intent homeIntent = ActivityUtils.appIntent(HomeCommonActivity.class);
        // CLEAR_TOP drops any activities above an existing home screen, and finish removes this
        // one, so back does not return here.
        homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(homeIntent);
        finish();
    }
}
