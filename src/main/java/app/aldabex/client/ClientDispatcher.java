/*
 * Accepts public API calls and runs them one at a time on a single-thread executor, gating each on
 * a lock-guarded state value. start resets the state to initial and schedules setup that fetches
 * or builds a RemoteConfig, copies the settings into SdkClient, validates them and initializes the
 * client, ending in ready or end; bad arguments give error at once. Event, error and lifecycle
 * calls are dropped when the state is terminal, and the queued work checks again that the state is
 * ready before touching SdkClient. Results are forwarded to SdkClient.onResult on the same
 * executor.
 */
package app.aldabex.client;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import app.config2.ConfigKey;
import app.config2.EventConfig;
import app.config2.InitResult;
import app.config2.RemoteConfig;
import app.config2.ResultCallback;
import app.network.http.EventReporter;
import app.network.http.HttpTransport;
import app.network.http.NetworkConnector;
import app.network.http.RetryingFetcher;
import app.payloads.EventData;
import app.telemetry.BackgroundThrottle;
import app.telemetry.EventBuffer;
import app.telemetry.SdkLog;
import app.telemetry.SdkUtils;

import app.util.FlagUtil;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Command processing state machine for public API methods.
 */
public class ClientDispatcher implements ResultCallback {

  public static final ClientDispatcher instance = new ClientDispatcher();

  /**
   * Written under stateLock so that getState on any thread reads a value set by any other thread.
   */
  public static void setState(final ClientDispatcher dispatcher, final int state) {
    dispatcher.stateLock.lock();
    dispatcher.state = state;
    dispatcher.stateLock.unlock();
  }

  /**
   * Because the executor is single-threaded, work queued after start runs only after the setup
   * task has set the final state, so it sees ready or a terminal state rather than initial.
   */
  public static boolean isActive(final ClientDispatcher dispatcher) {
    return dispatcher.getState() == ST_READY;
  }

  @Override
  public void onResult(final InitResult result, final Object extras) {
    // Dropped once terminal; otherwise delivered on the executor, so listener calls keep their
    // order relative to other queued work.
    if(!this.isTerminal() && (null != SdkClient.instance)) {
      this.executor.execute(new Runnable() {
        @Override
        public void run() {
          try {
            SdkClient.instance.onResult(result, extras);
          }
          catch(Throwable e) {
            // not expected
          }
        }
      });
    }
  }

  /**
   * Returns true only when setup is scheduled; the outcome arrives later through the state and the
   * SdkClient listeners.
   */
  public boolean start(final Context ctx, final EventConfig initSettings) {
    InitResult startResult = InitResult.INIT_FAILURE;
    // Reset first, so a repeat call leaves the dispatcher neither active nor terminal until the
    // new setup task ends.
    ClientDispatcher.setState(this, ST_INITIAL);

    if((null != ctx) && (null != ctx.getApplicationContext()) && (null != initSettings)) {
      this.executor.execute(new Runnable() {
        @Override
        public void run() {
          InitResult startResult = InitResult.INIT_FAILURE;
          RemoteConfig.Status startStatus = RemoteConfig.Status.ENABLED;
          RemoteConfig  config = null;

          // With network enabled, RetryingFetcher gets the site id and the mobile uid, with fixed
          // fallback strings substituted when either is empty.
          if(initSettings.networkEnabled) {
            config = (new RetryingFetcher()).fetchProperties(
              TextUtils.isEmpty(initSettings.siteId) ? "deadbeefcafe" : initSettings.siteId,
              TextUtils.isEmpty(initSettings.mobileUid) ? "null" : initSettings.mobileUid,
                new HttpTransport(new NetworkConnector()), 3);
          }
          else {
                                // disabled, build ghost
            config            = new RemoteConfig();
            // Without network, a local config is built as already loaded and enabled, carrying the
            // caller's settings.
            config.status     = RemoteConfig.Status.ENABLED;
            config.defaultConfig    = initSettings;
            config.loaded     = true;
          }

          // Any status other than enabled ends setup: the state becomes illegal, which is
          // terminal, and listeners get INIT_FAILURE.
          if(startStatus != config.status) {
            ClientDispatcher.setState(ClientDispatcher.this, ST_ILLEGAL);
            SdkClient.instance.onResult(startResult, null);
            return;
          }

          // initSettings may be modified from outside, so the remote config gets a copy
          EventConfig clone = new EventConfig(initSettings);
          synchronized(config) {
            // Cleared so that the branch below derives the active settings again from the fresh
            // copy.
            config.activeConfig = null;
            config.defaultConfig = clone;
          }

          SdkClient client = SdkClient.instance;
          boolean started = true;
          if(ctx != null && ctx.getApplicationContext() != null) {
            boolean configured = false;
            synchronized(client) {
              EventConfig settings;
              synchronized(config) {
                // A loaded config, which includes the offline one, uses the copy as is. Otherwise
                // the overrides from config.features are applied once, the result is kept in
                // activeConfig and defaultConfig is cleared, so a later pass reuses activeConfig.
                if(config.loaded) {
                  settings = config.defaultConfig;
                }
                else {
                  if(config.defaultConfig != null && config.activeConfig == null) {
                    config.activeConfig = SdkUtils.applyConfigOverrides(config.defaultConfig, config.features);
                    config.defaultConfig = null;
                  }
                  settings = config.activeConfig;
                }
              }
              if(settings != null) {
                client.config = config;
                client.settings = settings;
                // Only when validation passes are the static endpoint URLs and the log level taken
                // from the settings. A log level outside 0 to 5 leaves SdkLog.level as it was; for
                // example, 7 is ignored.
                if(client.isConfigValid()) {
                  EventConfig current = client.settings;
                  EventReporter.baseUrl = current.settings.values.get(ConfigKey.BASE_API_URL);
                  EventReporter.errorReportingUrl = current.settings.values.get(ConfigKey.ERROR_REPORTING_API_URL);
                  int logLevel = client.settings.settings.getInt(ConfigKey.LOG_LEVEL);
                  synchronized(SdkLog.class) {
                    if(logLevel <= 5 && logLevel >= 0) {
                      SdkLog.level = logLevel;
                    }
                  }
                  configured = true;
                }
              }
            }

            // A true result from tryInitialize means every helper already existed, so the buffer
            // is sent at once. On a first start initTime is still negative after initHelpers, so
            // tryInitialize returns false and the branch below builds the remaining helpers and
            // calls initialize directly.
            if(configured) {
              client.initHelpers(ctx.getApplicationContext());
              if(client.tryInitialize(true, false)) {
                client.eventBuffer.sendAllEvents();
              }
              else {
                // initTime is set only after the buffer and the handler thread, because isReady
                // requires it to be non-negative and so stays false until those are in place.
                client.contextRef = new WeakReference<>(ctx.getApplicationContext());
                client.transport = new EventReporter();
                try {
                  client.eventBuffer = new EventBuffer();
                }
                catch(Throwable e) {
                  String.format("AldabexClient::initHelpers() -> got exception while creating new events_buffer!! : %s",
                      e.getMessage());
                }
                try {
                  (client.handlerThread = new HandlerThread("AldabexClient")).start();
                  client.handler = new Handler(client.handlerThread.getLooper());
                }
                catch(Throwable e) {
                  client.reportError(String.format("AldabexClient::initHelpers() -> got exception while creating new handlerThread!! : %s",
                      e.getMessage()), null);
                }
                client.initTime = System.currentTimeMillis();
                client.initialize();
              }
            }
            else {
              client.onResult(startResult, null);
              started = false;
            }
          }
          else {
            client.onResult(startResult, null);
            started = false;
          }

          // Also reached after a failed validation, which ends in the end state; the illegal path
          // returned earlier.
          ClientDispatcher.setState(ClientDispatcher.this, started ? ST_READY : ST_END);
        }
      });

      return true; // scheduled for async
    }
    // A missing context, application context or settings sets the error state and reports failure
    // synchronously on the caller's thread.
    ClientDispatcher.setState(this, ST_ERROR);
    SdkClient.instance.onResult(startResult, null);

    return false;
  }

  /**
   * For ordinals 1 and 3 the throttle is forced or released on the caller's thread before the
   * terminal check, so it changes even after the client has stopped; the rest runs in
   * ActivityEventTask.
   */
  public void onActivityEvent(final int state, final Activity activity, final Bundle savedState) {
    switch(FlagUtil.ordinal(state)) {
      case 1:
        BackgroundThrottle.getInstance();
        BackgroundThrottle.instance.setForced(true);
        break;
      case 3:
        BackgroundThrottle.getInstance();
        BackgroundThrottle.instance.setForced(false);
        break;
      default:
        break;
    }
    if(isTerminal()) {
      return;
    }
    this.executor.execute(new ActivityEventTask(this, state, activity, savedState));
  }

  public int getState() {
  this.stateLock.lock();
  int ret = this.state;
  this.stateLock.unlock();
  return ret;
}

  /**
   * Illegal, end and error are terminal; initial and ready are not.
   */
  public final boolean isTerminal() {
    return getState() == ST_ILLEGAL || getState() == ST_END || getState() == ST_ERROR;
  }

  public void reportErrorMessage(final String message) {
    if(this.isTerminal()) {
      return;
    }
    this.executor.execute(new Runnable() {
      @Override
      public void run() {
        if(ClientDispatcher.isActive(ClientDispatcher.this)) {
          SdkClient.instance.reportError(message, null);
        }
      }
    });
  }

  public void reportErrorWithDetails(final String message, final String info) {
    if(this.isTerminal()) {
      return;
    }
    this.executor.execute(new Runnable() {
      @Override
      public void run() {
        if(ClientDispatcher.isActive(ClientDispatcher.this)) {
          SdkClient.instance.reportError(message, info);
        }
      }
    });
  }

  /**
   * Returns true once the event is handed to the executor, not once it is buffered. The task drops
   * the event unless the state is ready, and it always lets SdkClient consider an automatic flush.
   */
  public boolean queueEvent(final EventData event) {
    if(this.isTerminal()) {
      return false;
    }
    this.executor.execute(new Runnable() {
      @Override
      public void run() {
        if(ClientDispatcher.isActive(ClientDispatcher.this)) {
          SdkClient.instance.queueEvent(event, true);
        }
      }
    });
    return true;
  }

  /**
   * Same as queueEvent, except the caller chooses whether SdkClient may schedule a flush.
   */
  public boolean queueEventWithFlush(final EventData event, final boolean flush) {
    if(this.isTerminal()) {
      return false;
    }
    this.executor.execute(new Runnable() {
      @Override
      public void run() {
        if(isActive(ClientDispatcher.this)) {
          SdkClient.instance.queueEvent(event, flush);
        }
      }
    });
    return true;
  }

  // constructor
  public ClientDispatcher() {
    this.state = ST_INITIAL;
    this.stateLock = new ReentrantLock();
    // A single thread keeps commands in submission order and lets the setup task finish before
    // later commands run.
    this.executor = SdkUtils.newSingleThreadExecutor();
  }

  public volatile int state;

  public final ReentrantLock stateLock;
  public final ExecutorService executor;

  private final static int ST_INITIAL = 0x01;
  private final static int ST_READY   = 0x02;
  private final static int ST_ERROR   = 0x03;
  private final static int ST_END     = 0x04;
  private final static int ST_ILLEGAL = 0x05;
}
