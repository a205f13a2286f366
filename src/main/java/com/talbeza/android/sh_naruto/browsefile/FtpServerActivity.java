/*
 * Screen that starts and stops FtpServer from a toggle and shows its status. The server threads
 * post messages to messageHandler, which runs on the main thread and updates the address, the port
 * field, the log and isRunning. stopServer waits briefly for the connection and server threads and
 * closes the listening socket. It runs from the toggle, the done button and onStop, so leaving the
 * screen ends the service.
 */
package com.talbeza.android.sh_naruto.browsefile;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.talbeza.android.sh_naruto.R;

import java.io.IOException;

public class FtpServerActivity extends Activity implements View.OnClickListener
{
    /**
     * Non-null from a toggle-on until stopServer finds the thread finished; stopServer expects it
     * to be non-null.
     */
    FtpServer server;
    private ScrollView scrollView;
    private ToggleButton toggleButton;
    private EditText portInput;
    private TextView addressText;
    private TextView notifyText;
    private Button doneButton;
    /**
     * Set by messages 1, 2 and 4 and cleared on the done and onStop paths; decides whether
     * stopServer runs when leaving.
     */
    private boolean isRunning;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ftpserver_activity);
        toggleButton = (ToggleButton)findViewById(R.id.ftp_tgbtn);
        toggleButton.setOnClickListener(this);
        portInput = (EditText)findViewById(R.id.ftp_portnum);
        portInput.setOnClickListener(this);
        // Default port; the server reads this text when the toggle is switched on.
        portInput.setText("2200");
        addressText = (TextView)findViewById(R.id.ftp_address);
        notifyText = (TextView)findViewById(R.id.ftp_notify);
        scrollView = (ScrollView)findViewById(R.id.ftp_scroll_view);

        doneButton = (Button)findViewById(R.id.ftp_btn_done);
        doneButton.setOnClickListener(this);

        isRunning = false;
    }

    // private handler
    private final Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg){
            switch (msg.what){
                // Code 1 is sent before every accept, so this runs again after each client
                // connects and refreshes the address each time.
                case 1:
                    appendLog("Ftp server is successfully started");
                    addressText.setText(FtpServer.getHostIp());
                    portInput.setEnabled(false);
                    isRunning = true;
                    break;
                case 2:
                    addressText.setText("0.0.0.0");
                    appendLog("Ftp server is successfully terminated");
                    portInput.setEnabled(true);
                    isRunning = false;
                    break;
                case 3:
                    appendLog((String) msg.obj);
                    break;
                // Start failure: the toggle is unchecked so the next tap starts a new server.
                case 4:
                    appendLog((String) msg.obj);
                    toggleButton.setChecked(false);
                    portInput.setEnabled(true);
                    isRunning = false;
                    break;
                default:
                    break;
            }
        }
    };

    // Stop Server if it is running
    private void stopServer()
    {
        // Stop accept thread
        FtpServer ftpServer = server;
        try
        {
            ftpServer.sendMessage(3, "Disconnecting client conection");
            // try end connection thread
            if (ftpServer.connection != null)
            {
                // join only waits up to 5 ms and does not close the client socket, so an active
                // session keeps running; the field is cleared only if that thread has already
                // ended.
                ftpServer.connection.join(5);
                if (!ftpServer.connection.isAlive())
                {
                    ftpServer.connection = null;
                }
            }
        }
        catch (InterruptedException ie)
        {
            // Ignore
            ie.printStackTrace();
        }
        // Closing the listening socket unblocks accept in the server thread.
        try
        {
            // close server socket
            ftpServer.serverSocket.close();
        }
        catch (IOException e)
        {
            // Ignore
            e.printStackTrace();
        }
        // Posts code 2 itself through the static handler, so the UI shows the server as stopped
        // before the thread has been asked to end.
        FtpServer.sendMessage(2, null);
        // Stop server thread
        server.stopRequested = true;
        try
        {
            appendLog("Terminating Ftp server...");
            server.join(5); // 5 milliseconds timeout
        }
        catch (InterruptedException e)
        {
            // Ignore
        }
        // server stays set if the thread outlived the 5 ms wait.
        if (!server.isAlive())
        {
            server = null;
        }
    }

    // Button onClick()
    @Override
    public void onClick(View v){
        if(v == toggleButton){
            // isChecked already reflects the tap, so checked means start.
            if(toggleButton.isChecked()){
                // Send log
                appendLog("Starting Ftp server...");
                server = new FtpServer(portInput.getText().toString(),
                        messageHandler);
                server.start();
            }else{
                // stop FTP server
                if(server != null){
                    stopServer();
                }
            }
        }

        if( v == doneButton){
            // prepare for next launch
            if (isRunning)
            {
                isRunning = false;
                stopServer();
            }

            finish();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // prepare for next launch
        if (isRunning)
        {
            isRunning = false;
            stopServer();
        }
    }


    // Append message
    private void appendLog(String text){
        // Clears the whole log once it passes 100 lines, then adds the new line.
        if(notifyText.getLineCount() > 100){
            notifyText.setText("");
        }
        notifyText.append(text + "\n");
        // next line
        scrollView.fullScroll(ScrollView.FOCUS_DOWN);
    }

}
