/*
 * Reacts to connectivity-change broadcasts once the SdkClient is ready. It queues an active event
 * unless background throttling applies, always queues a network event, and then recomputes network
 * availability. When availability goes from false to true, it asks the client to send buffered
 * events before storing the new value.
 */
package app.events;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.aldabex.client.SdkClient;
import app.network.DeviceUtils;
import app.telemetry.BackgroundThrottle;

public class ConnectivityReceiver extends BroadcastReceiver {
    
    public static final IntentFilter connectivityFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");

    @Override
    public void onReceive(Context ctx, Intent intent) {
        SdkClient client = SdkClient.instance;
        //Dont do anything until we are ready
        if(!client.isReady()) return;
        // The return value is discarded; the next line reads the static instance field instead.
        BackgroundThrottle.getInstance();
        if(!BackgroundThrottle.instance.shouldThrottle()){
            EventCollector.queueActiveEvent(ctx);
        }
        //always collect network events
        EventCollector.queueNetworkEvent(ctx);

        boolean isNetworkAvailable = false;
        try{
            String networkType = DeviceUtils.getNetworkType(ctx);
            // Availability comes only from the type string: one containing "WiFi" or "DATA"
            // counts, while any other string, or an exception, leaves it false.
            if(networkType.contains("WiFi") || networkType.contains("DATA"))
                isNetworkAvailable = true;
        } catch (Exception ex){
        }

        if(client.isReady()) {
            // The stored flag must be read before it is overwritten below, or the false-to-true
            // change that sends buffered events would never be seen.
            if(!client.settings.networkAvailable && isNetworkAvailable){
                client.sendBufferedEvents();
            }
            client.settings.networkAvailable = isNetworkAvailable;
        }
    }

    public boolean registered = false;
    public ConnectivityReceiver() { registered = false;}
}
