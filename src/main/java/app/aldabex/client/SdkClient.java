/*
 * Holds the shared SDK runtime: settings and remote config, the event buffer, the reporting
 * transport, a handler thread and the result listeners. Readiness is derived on each call by
 * tryInitialize, which checks that every helper is present. The first time they all are, it runs
 * initialize to register a connectivity receiver, optionally request GPS location updates, and
 * report INIT_SUCCESS. Events go into the buffer and may schedule a delayed BufferFlushTask on the
 * handler, while errors become ErrorEvents that are queued and then sent at once.
 */
package app.aldabex.client;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;

import app.config2.ConfigKey;
import app.config2.EventConfig;
import app.config2.EventType;
import app.config2.InitResult;
import app.config2.RemoteConfig;
import app.config2.ResultCallback;
import app.event.AppLocationEvent;
import app.event.ErrorEvent;
import app.event.NetworkEvent;
import app.event.TrackEvent;
import app.events.ActiveStateTask;
import app.events.ConnectivityReceiver;
import app.events.EventCollector;
import app.events.LocationTracker;
import app.events.SensorEventTask;
import app.network.http.EventReporter;
import app.payloads.EventData;
import app.telemetry.BackgroundThrottle;
import app.telemetry.EventBuffer;

import app.util.FlagUtil;

import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class SdkClient implements ResultCallback {
  public static final SdkClient instance = new SdkClient();

  /**
   * Returns true only when settings, a live context, a non-negative initTime, the buffer and the
   * transport all exist. The first such call also runs initialize; later ones return without
   * repeating it because initAttempted stays set.
   */
  public synchronized boolean tryInitialize(boolean isSync, boolean canRetry) {
    boolean isInit;

    if(!(isInit = settings != null && getContext() != null && initTime >= 0 && eventBuffer != null && transport != null) || initAttempted) {
      return isInit;
    }

    initialize();
    return true;
  }

  public final void initialize() {
    // Set before any check, so tryInitialize does not run initialize again even if this run fails.
    initAttempted = true;

    Context ctx = getContext();
    if(ctx == null) {
      onResult(InitResult.INIT_FAILURE, null);
      return;
    }

    // isReady re-enters tryInitialize, which returns without recursing because initAttempted is
    // already set; the receiver is registered only when all helpers exist.
    if(receiver == null && isReady()) {
      try {
        receiver = new ConnectivityReceiver();
        synchronized(receiver) {
          if(!receiver.registered) {
            receiver.registered = true;
            ctx.registerReceiver(receiver, ConnectivityReceiver.connectivityFilter);
          }
        }
      }
      catch(Exception ignored) {}
    }

    if(locationListener == null && isReady()) {
      if(settings != null && settings.settings.getBoolean(ConfigKey.SHOULD_REGISTER_FOR_LOCATION_UPDATES)) {
        locationListener = new LocationTracker();

        // The seconds value becomes milliseconds for the minimum time between updates (30 gives
        // 30000 ms), and the meter value is the minimum distance.
        int locationRefreshSeconds = settings.settings.getInt(ConfigKey.LOCATION_REFRESH_RATIO_SECONDS);
        int locationRefreshMeters = settings.settings.getInt(ConfigKey.LOCATION_REFRESH_RATIO_METERS);
        try {
          boolean hasLocationPermissions = ctx.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
              ctx.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
          if(hasLocationPermissions) {
            LocationManager locationManager = (LocationManager)ctx.getSystemService(Context.LOCATION_SERVICE);
            // Updates arrive on the handler thread's looper; the last known GPS fix, which may be
            // null, is passed straight to the tracker.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, locationRefreshSeconds * 1000, locationRefreshMeters, locationListener, handlerThread.getLooper());
            locationListener.onLocationChanged(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
          }
          else {
            // no permissions, sending an event stating that
            try {
              AppLocationEvent locationEvent = new AppLocationEvent();
              locationEvent.readPermission(ctx);
              ClientDispatcher.instance.queueEvent(locationEvent);
            }
            catch(Throwable ignored) { }
          }
        }
        catch(Exception e) {
          Log.v("LocationChangesListener", "Failed to register for location update events.. Exception: " + e);
          // a missing permission is reported as a location event
          if(e instanceof SecurityException) {
            try {
              AppLocationEvent locationEvent = new AppLocationEvent();
              locationEvent.readPermission(ctx);
              ClientDispatcher.instance.queueEvent(locationEvent);
            }
            catch(Throwable ignored) { }
          }
        }

      }
    }

    // Success is reported even when receiver or location setup failed, since those failures are
    // caught above.
    onResult(InitResult.INIT_SUCCESS, null);
  }

  /**
   * Does nothing before the client is ready; otherwise the error is queued with flush scheduling
   * and then the whole buffer is sent right away.
   */
  public void reportError(String msg, String traceString) {
    if(!isReady()) {
      return;
    }

    queueEvent(new ErrorEvent(msg, traceString), true);
    sendBufferedEvents();
  }

  public boolean queueEvent(EventData event, boolean checkImmediatePurge) {
    if(!isReady()) {
      return false;
    }

    try {
      eventBuffer.addEvent(event);
      // Listeners get EVENT_QUEUED with the event itself as the extras.
      onResult(InitResult.EVENT_QUEUED, event);
      // once per app activity, the first qualifying event starts a SensorEventTask
      if(!appActive) {
        try {
          // Network events, and track events of type ACCOUNT_ID_ADDED or APP_ACTIVE, do not start
          // it; any other event does.
          boolean shouldTrigger = !(event instanceof NetworkEvent);
          if(event instanceof TrackEvent) {
            int trackOrdinal = ((TrackEvent)event).trackType.ordinal();
            if(trackOrdinal == EventType.ACCOUNT_ID_ADDED.ordinal() || trackOrdinal == EventType.APP_ACTIVE.ordinal()) {
              shouldTrigger = false;
            }
          }

          if(shouldTrigger) {
            Context appContext = getContext();
            // appActive is checked again and set before the task is submitted, so repeated events
            // start only one SensorEventTask.
            if(appContext != null && !appActive) {
              appActive = true;
              try {
                EventCollector.executor.execute(new SensorEventTask(appContext));
              }
              catch(Throwable ignored) {}
            }
          }
        }
        catch(Exception e) {
          reportError("Failed to check for shouldTriggerAppActiveEventsForEventType ", e.getMessage());
        }
      }
    }
    catch(Exception ex) {
      // An error event that cannot be queued is not reported again, which would queue another one.
      if(!(event instanceof ErrorEvent)) {
        reportError(String.format("Failed to queue event, got ex: %s", ex.getMessage()), null);
      }
    }

    if(checkImmediatePurge) {
      // no auto flush when explicit flushing is active, a flush is already pending, or we are throttled
      boolean shouldFlush = false;
      if (settings != null && !settings.settings.getBoolean(ConfigKey.EXPLICIT_BUFFER_FLUSHING)) {
        boolean pending;
        synchronized (this) {
          pending = flushPending;
        }
        if (!pending) {
          BackgroundThrottle.getInstance();
          shouldFlush = !BackgroundThrottle.instance.shouldThrottle();
        }
      }

      if (shouldFlush && isReady()) {
        try {
          Context ctx = getContext();

          // A submit interval of zero or less, or an empty buffer, schedules nothing. Otherwise
          // the flag is set before posting so that later events do not post a second task; for
          // example, an interval of 10 posts one flush 10000 ms ahead.
          if (settings.getSubmitIntervalSeconds() > 0) {
            if (eventBuffer.events != null && eventBuffer.size() > 0 && ctx != null) {
              setFlushPending(true);
              int delayMillis = settings.getSubmitIntervalSeconds() * 1000;
              handler.postAtTime(new BufferFlushTask(this), SystemClock.uptimeMillis() + delayMillis);
            }
          }
        } catch (Throwable e) {
          e.getMessage();
          // If scheduling throws, for example because handler is null, the error is queued, the
          // flag is cleared and the buffer is sent immediately.
          reportError("Failed to setAlarm (queue sending buffer). Triggered buffer transmitting", e.getMessage());
          setFlushPending(false);
          sendBufferedEvents();
        }
      }
    }
    // Returns true whenever the client was ready at entry, even if buffering failed.
    return true;
  }

  public void handleLifecycleEvent(int state, Context ctx) {
    try {
      switch(FlagUtil.ordinal(state)) {
        case 2: {
          if(getContext() == null) {
            initHelpers(ctx);
          }

          // The throttle is read before it is forced, so the ActiveStateTask decision uses its
          // earlier state.
          BackgroundThrottle.getInstance();
          BackgroundThrottle throttle = BackgroundThrottle.instance;
          boolean notThrottled;
          synchronized(throttle) {
            notThrottled = !throttle.isThrottled();
          }
          if(notThrottled) {
            try {
              EventCollector.executor.execute(new ActiveStateTask(ctx));
            }
            catch(Throwable ignored) {}
          }
          BackgroundThrottle.getInstance();
          BackgroundThrottle.instance.setForced(true);
          break;
        }
        case 3: {
          BackgroundThrottle.getInstance();
          BackgroundThrottle.instance.setForced(false);
          break;
        }
        default: {
          break;
        }
      }
    }
    catch(Exception e) {
      reportError(String.format("AldabexClient::activityEvent(withContext) -> got exception: %s", e.getMessage()), null);
    }
  }

  /**
   * Replaces only the context and the transport; readiness also needs the settings, the buffer and
   * initTime from start.
   */
  public final synchronized void initHelpers(Context ctx) {
    contextRef = new WeakReference<>(ctx);
    transport = new EventReporter();
  }
  /*
  *  Validation
  * */

  public boolean isConfigValid() {
    // Every check runs even after one fails. The result is false if any id is missing or empty,
    // any numeric limit is negative, or either endpoint URL fails isValidUrl.
    boolean ret = true;
    EventConfig current = getSettings();
    if(current == null) {
      return false;
    }

    if(current.siteId == null || "".equals(current.siteId)) {
      ret = false;
    }

    if(current.mobileUid == null || "".equals(current.mobileUid)) {
      ret = false;
    }

    if(current.getSubmitIntervalSeconds() < 0) {
      ret = false;
    }

    if(current.settings.getInt(ConfigKey.EVENT_MAX_AGE_SECONDS) < 0) {
      ret = false;
    }

    if(current.getBufferMaxEvents() < 0) {
      ret = false;
    }

    if(current.getMaxEventSize() < 0) {
      ret = false;
    }

    if(current.getInitialSocketTimeout() < 0) {
      ret = false;
    }

    if(current.getMaxRetries() < 0) {
      ret = false;
    }

    if(current.getMaxEventSize() < 0) {
      ret = false;
    }

    if(current.getBackoffMultiplier() < 0) {
      ret = false;
    }

    if(!isValidUrl(current.settings.values.get(ConfigKey.BASE_API_URL))) {
      ret = false;
    }

    if(!isValidUrl(current.settings.values.get(ConfigKey.ERROR_REPORTING_API_URL))) {
      ret = false;
    }

    return ret;
  }

  /**
   * Accepts only non-empty https URLs whose host ends with the fixed suffix; an http URL to that
   * host, or an https URL to another host, returns false.
   */
  public static boolean isValidUrl(String uri) {
    if(uri == null || uri.isEmpty()) {
      return false;
    }

    try {
      URL url = new URL(uri);
      if(!url.getProtocol().equals("https")) {
        return false;
      }

      if(!url.getHost().endsWith("vendor.example")) {
        return false;
      }
    }
    catch(MalformedURLException e) {
      return false;
    }

    return true;
  }

  @Override
  public void onResult(InitResult result, Object extras) {
    // A listener that throws stops delivery to the listeners after it in the list.
    if(listeners == null || listeners.size() == 0) {
      return;
    }

    try {
      for(ResultCallback call : listeners) {
        call.onResult(result, extras);
      }
    }
    catch(Exception e) {
      e.getMessage();
    }
  }

  public boolean sendBufferedEvents() {
    // False when no buffer exists yet; otherwise the result of the buffer's own send.
    return eventBuffer != null && eventBuffer.sendAllEvents();
  }

  public synchronized EventConfig getSettings() {
    return settings;
  }

  public final Context getContext() {
    // Null both before a context is set and after the weak reference has been cleared, so callers
    // must handle a lost context.
    return contextRef == null || contextRef.get() == null ? null : contextRef.get();
  }

  public boolean isReady() {
    return tryInitialize(false, false);
  }

  /**
   * Synchronized like the read in queueEvent, so the executor and handler threads see the flag
   * consistently.
   */
  public synchronized void setFlushPending(boolean pending) {
    flushPending = pending;
  }

  // config
  public RemoteConfig config = null;
  public EventConfig settings = null;
  // base url connector
  public EventReporter transport = null;
  public ConnectivityReceiver receiver = null;
  public LocationTracker locationListener = null;
  public WeakReference<Context> contextRef = null;
  /**
   * Negative until start finishes setup, which keeps isReady false until then.
   */
  public long initTime = -1;
  // app active
  public boolean appActive = false;

  /**
   * Once true, tryInitialize never runs initialize again for this instance.
   */
  public boolean initAttempted = false;
  /**
   * True from posting a BufferFlushTask until that task runs on a ready client or scheduling
   * fails; while it is true, queueEvent posts no new flush.
   */
  public boolean flushPending = false;
  // event buffer
  public EventBuffer eventBuffer = null;
  // listeners
  public List<ResultCallback> listeners = new ArrayList<>();

  // handler
  public HandlerThread handlerThread = null;
  public    Handler       handler = null;

  // last analytics update time
  // initialized to 0 so postings will be sent on the first time
  public long lastAnalyticsTime = 0;
}
