/*
 * Keeps one process-wide Bluetooth serial (SPP) link to a device chosen by MAC address and writes
 * string commands over it. Constructing an instance stores the activity and address in static
 * fields and starts a background task that opens an RFCOMM socket only if none exists yet.
 * getInstance builds a new instance whenever the shared socket is still null. sendSignal writes
 * over the shared socket, reconnecting first if it is not connected, and after an IOException
 * closes it and retries once on a new socket. Status reaches the user as toasts on the activity's
 * UI thread.
 */
package bluetooth;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.util.UUID;

public class BluetoothChannel {
    /**
     * Static and shared by every instance; each constructor call overwrites it, so the most
     * recently constructed instance decides which activity and address all of them use.
     */
    static Activity  activity;

    static String macAddress = "";
    public boolean connected = false;
    public static BluetoothAdapter adapter;
    public static BluetoothSocket socket;
    /**
     * The standard Serial Port Profile service UUID, which the RFCOMM socket is opened against.
     */
    public final static UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static BluetoothChannel instance;

    private class ConnectTask extends AsyncTask<Void, Void, Void> {

        /**
         * Starts true and only the catch in doInBackground clears it, so the failure toast appears
         * only when connecting threw an exception.
         */
        private boolean succeeded = true;

        @Override
        protected void onPreExecute() {
            showToast("Connecting...");
        }

        @Override
        protected Void doInBackground(Void... devices) {
            try {
                // create new socket connection
                if (BluetoothChannel.socket == null) {
                    Log.e("blue_con","null");
                    BluetoothChannel.adapter = BluetoothAdapter.getDefaultAdapter();
                    BluetoothDevice device = BluetoothChannel.adapter.getRemoteDevice(macAddress);
                    ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT);
                    BluetoothChannel.socket = device.createRfcommSocketToServiceRecord(sppUuid);
                    // Discovery is cancelled before connect because an ongoing scan slows down or
                    // disrupts RFCOMM connections.
                    BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
                    BluetoothChannel.socket.connect();
                } else {
                    Log.e("blue_con","not null");
                }
            } catch (Exception e) {
                succeeded = false;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (!succeeded)
                showToast("Connection Failed. Is it a SPP Bluetooth? Try again.");
            else {
                showToast("Connected");
                connected = true;
            }
        }
    }

    /**
     * The arguments are ignored while a cached instance exists and the socket is non-null;
     * otherwise a new instance is built, which starts another connect task.
     */
    public static BluetoothChannel getInstance(Activity activity, String macAddress) {
        if (instance == null || socket== null)
            instance = new BluetoothChannel(activity, macAddress);
        return instance;
    }

    public BluetoothChannel(Activity activityz, String macAddressz) {
        this.activity = activityz;
        this.macAddress = macAddressz;
        // Connecting runs asynchronously, so the constructor returns before the socket exists; a
        // sendSignal call made at once may find the socket null and send nothing.
        new ConnectTask().execute();
    }

    /**
     * Does nothing until an activity has been set. Toasts are shown on the activity's UI thread,
     * so sendSignal's worker thread can call it too.
     */
    public static void showToast(String message) {
        if (activity != null)
            activity.runOnUiThread(() -> Toast.makeText(activity, message, Toast.LENGTH_LONG).show());
    }


    /**
     * Does nothing while the socket is null; otherwise the string's bytes are written in the
     * platform default charset.
     */
    public void sendSignal(String number) {
        if (socket != null) {
            try {
                Log.e("send_singnal","not_null:"+socket.isConnected());
                if (socket.isConnected()) {
                    socket.getOutputStream().write(number.toString().getBytes());
                }else{
                    Log.e("send_singnal connection closed","false" + "\n" + "btSocket connected: " + socket.isConnected());
                    // Reconnects the same socket, then waits 500 ms before writing.
                    socket.connect();
                    try {
                        Thread.sleep(500);
                    } catch (Exception e) {
                        Log.e("send_singnal error:", e.getMessage());
                    }
                    socket.getOutputStream().write(number.toString().getBytes());
                }
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("send_singnal", "false" + "\n" + "btSocket connected: " + socket.isConnected() + " \n" + "macAddress: " + macAddress + " \n" +"error:" + e.getMessage());

                // reconnect with a new socket and retry once
                try {
                    // The old socket is closed, the device is looked up again by the stored
                    // address, and a fresh socket is connected before the single retry write; any
                    // failure here only shows an "Error" toast and logs.
                    socket.close();
                    Log.e("send_singnal","false" + "\n" + "btSocket connected: " + socket.isConnected());
                    Thread.sleep(500);
                    adapter = BluetoothAdapter.getDefaultAdapter();
                    BluetoothDevice hc_05_device = adapter.getRemoteDevice(macAddress);
                    ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT);
                    socket = hc_05_device.createRfcommSocketToServiceRecord(sppUuid);
                    socket.connect();
                    socket.getOutputStream().write(number.toString().getBytes());
                }catch (Exception retryError){
                    showToast("Error");
                    Log.e("send_singnal_2","false" + "\n" + "btSocket connected: " + socket.isConnected() + " \n" + "macAddress: " + macAddress + " \n" +"error:" + retryError.getMessage());
                    retryError.printStackTrace();
                }
            }
        }
    }
}
