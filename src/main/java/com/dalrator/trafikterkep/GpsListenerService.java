/*
 * Runs a foreground service that guides the user to one Toba location: the start intent carries
 * the Toba as JSON, and each location broadcast refreshes a notification with distance and
 * accuracy. Optionally a draggable overlay window shows the same figures plus a compass fed by the
 * orientation sensor and offset by the bearing from the current fix to the target. The overlay's
 * presence is shared state: a non-null viewHolder lets the receivers and the sensor listener
 * update its views. A static flag makes repeated starts return early until a package-scoped stop
 * broadcast releases the location reference, unregisters the location receiver and stops the
 * service.
 */
package com.dalrator.trafikterkep;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.dalrator.trafikterkep.activity.TobaDetailsActivity;
import com.dalrator.trafikterkep.entity.Toba;
import com.dalrator.trafikterkep.util.Util;
import com.google.gson.Gson;

public class GpsListenerService extends Service {
  private static final String BROADCAST_SMALLER_SIZE = "BROADCAST_SMALLER_SIZE";
  public static final String BROADCAST_STOP_SERVICE = "com.dalrator.trafikterkep.BROADCAST_STOP_SERVICE";
  private static final String GPS_NOTIF_CHANNEL_ID = "gps_listener_notif";
  /**
   * Static so isRunning and stopService work without an instance; set in onStartCommand and
   * cleared only in stopListener, not in onDestroy.
   */
  private static boolean serviceRunning = false;

  public static boolean isRunning() {
    return serviceRunning;
  }

  public static void stopService(Context ctx) {
    // When nothing runs no broadcast is sent; setPackage limits delivery to this app, matching the
    // not-exported receiver registration.
    if (!serviceRunning) return;
    Intent stopService = new Intent(BROADCAST_STOP_SERVICE);
    stopService
      .setPackage(ctx.getApplicationContext().getPackageName());
    ctx.sendBroadcast(stopService);
  }

  private LocationHelper locationHelper;
  private NotificationCompat.Builder mBuilder = null;
  private Location destLocation = null;
  private Toba toba = null;
  private WindowManager windowManager;
  private View floatingTobaInfo = null;
  private ViewHolder viewHolder = null;
  private Sensor sensor;
  private SensorManager sensorService;

  @Override
  public void onCreate() {
    super.onCreate();
    locationHelper = ((App)getApplication()).getLocationHelper();
    // The stop and shrink receivers live for the whole service and are removed in onDestroy; the
    // location receiver is registered per start in onStartCommand.
    ContextCompat.registerReceiver(this, stopListener, new IntentFilter(BROADCAST_STOP_SERVICE), ContextCompat.RECEIVER_NOT_EXPORTED);
    windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
    ContextCompat.registerReceiver(this, eventReceiver, new IntentFilter(BROADCAST_SMALLER_SIZE), ContextCompat.RECEIVER_NOT_EXPORTED);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Exceptions are swallowed so a receiver that is already gone does not block the rest of the
    // cleanup, including removing the overlay.
    try {
      unregisterReceiver(stopListener);
    } catch (Exception e) {
    }
    try {
      unregisterReceiver(eventReceiver);
    } catch (Exception e) {
    }
    hideFloatingInfo();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A repeated start returns before reading the intent, so a different Toba sent while running
    // is ignored.
    if (serviceRunning) {
      return START_REDELIVER_INTENT;
    }
    serviceRunning = true;
    ContextCompat.registerReceiver(this, locationListener, new IntentFilter("com.dalrator.trafikterkep.BROADCAST_LOCATION_UPDATED"), ContextCompat.RECEIVER_NOT_EXPORTED);
    // Paired with releaseReference in stopListener.
    locationHelper.getReference();
    try {
      Gson gson = new Gson();
      toba = gson.fromJson(intent.getStringExtra("toba"), Toba.class);
      // The provider name is only a label; this Location just carries the target coordinates for
      // distanceTo and bearingTo.
      destLocation = new Location("mock");
      destLocation.setLatitude(toba.lat);
      destLocation.setLongitude(toba.lng);

      // Overlay failures are caught on their own so the notification is still posted.
      if (intent.getBooleanExtra("floating_info", false)) {
        try {
          showFloatingInfo();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      updateNotification(locationHelper.getLastKnownLocation());
    } catch (Exception e) {
      e.printStackTrace();
    }
    // If the system kills the process, the last intent is delivered again so the Toba extra can be
    // read anew.
    return START_REDELIVER_INTENT;
  }

  private BroadcastReceiver locationListener = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // The broadcast's contents are not used; the fix is read from the shared helper.
      Location loc = locationHelper.getLastKnownLocation();
      updateNotification(loc);

      if (viewHolder != null && loc != null && destLocation != null) {
        // Kept in a field so compassEventListener can subtract it from each heading; the compass
        // only redraws while the overlay exists.
        bearing = loc.bearingTo(destLocation);
        viewHolder.compassView.invalidate();
      }
    }
  };
  public BroadcastReceiver stopListener = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Reverses onStartCommand: drops the location reference and receiver, removes the
      // notification, clears the flag, then ends the service.
      locationHelper.releaseReference();
      try {
        unregisterReceiver(locationListener);
      } catch (Exception e) {
      }
      stopForeground(true);
      serviceRunning = false;
      stopSelf();
    }
  };

  private void updateNotification(Location loc) {
    if (toba == null) return;
    try {
      Context ctx = getApplicationContext();
      // From O a channel must exist before posting; its sound is cleared so each refresh stays
      // silent.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        CharSequence name = getString(R.string.gps_notif_channel_name);
        String description = getString(R.string.gps_notif_channel_desc);
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel channel = new NotificationChannel(GPS_NOTIF_CHANNEL_ID, name, importance);
        channel.setDescription(description);
        channel.setSound(null, null);
        NotificationManager notificationManager = this.getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);
      }
      int intentFlag = 0;
      // From S a PendingIntent must state its mutability; older versions get 0.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) intentFlag = PendingIntent.FLAG_IMMUTABLE;
      mBuilder = new NotificationCompat.Builder(ctx);
      // Separate request codes (toba.id, -2, -1) keep these PendingIntents from replacing one
      // another.
      mBuilder.setContentIntent(PendingIntent.getActivity(ctx, toba.id, getActivityIntent(), intentFlag));
      mBuilder.setChannelId(GPS_NOTIF_CHANNEL_ID);
      mBuilder.setSmallIcon(R.drawable.notif_icon_white).setWhen(System.currentTimeMillis());
      // set app open intents
      if (floatingTobaInfo == null) {
        // The shrink action appears only while no overlay is shown and overlays are allowed;
        // before M no runtime overlay permission exists.
        if ((android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || (Settings.canDrawOverlays(getApplicationContext()))) {
          Intent intentBroadcast = new Intent(BROADCAST_SMALLER_SIZE);
          mBuilder.addAction(R.drawable.smaller_size_white, getString(R.string.btn_smaller_size), PendingIntent.getBroadcast(ctx, -2, intentBroadcast, intentFlag));
        }
      }
      mBuilder.addAction(R.drawable.maximize_white, getString(R.string.btn_maximize), PendingIntent.getActivity(ctx, -1, getActivityIntent(), intentFlag));

      String notificationString = "";
      if (loc != null) {
        // Values are truncated to whole meters: accuracy 12.7 gives 12 and the title ends with (±
        // 12 m); accuracy of 1 m or less is left out of the notification but still shown in the
        // overlay.
        int accuracy = (int) loc.getAccuracy();
        int dist = (int) (destLocation.distanceTo(loc));
        notificationString += Util.distanceToString(dist);
        if (accuracy > 1) notificationString += " (± " + accuracy + " m)";
        if (viewHolder != null) {
          viewHolder.tv_dist.setText(Util.distanceToString(dist));
          viewHolder.tv_accuracy.setText("(± " + accuracy + " m)");
        }
      } else {
        notificationString = getString(R.string.waiting_for_location);
        if (viewHolder != null) {
          viewHolder.tv_dist.setText(R.string.waiting_for_location);
          viewHolder.tv_accuracy.setText("");
        }
      }
      mBuilder.setContentTitle(notificationString);
      mBuilder.setContentText(toba.address);

      // Each call rebuilds the notification and reposts it under id 1, which also keeps the
      // service in the foreground.
      startForeground(1, mBuilder.build());
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void showFloatingInfo() {
    // At most one overlay exists at a time.
    if (floatingTobaInfo != null) return;
    LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
    View infoView = inflater.inflate(R.layout.floating_toba_info, null);
    WindowManager.LayoutParams params = null;
    // TYPE_APPLICATION_OVERLAY is required from O; earlier versions use TYPE_PHONE.
    // FLAG_NOT_FOCUSABLE leaves key input to the app underneath.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      params = new WindowManager.LayoutParams(
        (int) getResources().getDimension(R.dimen.floating_info_width),
        (int) getResources().getDimension(R.dimen.floating_info_height),
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
        PixelFormat.TRANSLUCENT);

    } else {
      params = new WindowManager.LayoutParams(
        (int) getResources().getDimension(R.dimen.floating_info_width),
        (int) getResources().getDimension(R.dimen.floating_info_height),
        WindowManager.LayoutParams.TYPE_PHONE,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
        PixelFormat.TRANSLUCENT);

    }
    //Specify the view position
    params.gravity = Gravity.TOP | Gravity.LEFT;        //Initially view will be added to top-left corner
    // Pixel offsets from the top-left corner set by gravity.
    params.x = 0;
    params.y = 100;
    //Add the view to the window
    windowManager.addView(infoView, params);
    floatingTobaInfo = infoView;
    // Once viewHolder is non-null, location updates and sensor events start writing into these
    // views.
    viewHolder = new ViewHolder();
    viewHolder.compassView = (CompassView)floatingTobaInfo.findViewById(R.id.compass);
    viewHolder.tv_address = (TextView) floatingTobaInfo.findViewById(R.id.tv_address);
    viewHolder.tv_dist = (TextView) floatingTobaInfo.findViewById(R.id.tv_dist);
    viewHolder.tv_accuracy = (TextView) floatingTobaInfo.findViewById(R.id.tv_accuracy);
    if (toba != null) viewHolder.tv_address.setText(toba.address);

    try {
      final WindowManager.LayoutParams paramsF = params;
      floatingTobaInfo.setOnTouchListener(new View.OnTouchListener() {
        private int initialX;
        private int initialY;
        private float initialTouchX;
        private float initialTouchY;
        // The same object passed to addView, so changing x and y and calling updateViewLayout
        // moves the window.
        private WindowManager.LayoutParams params = paramsF;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
          switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
              long clickTime = System.currentTimeMillis();
              // Two downs within 300 ms set mHasDoubleClicked.
              if (clickTime - lastPressTime <= 300) {
                mHasDoubleClicked = true;
              } else {
                mHasDoubleClicked = false;
              }
              lastPressTime = clickTime;
              //remember the initial position.
              initialX = params.x;
              initialY = params.y;
              //get the touch location
              initialTouchX = event.getRawX();
              initialTouchY = event.getRawY();
              // Returning true on down is needed to receive the following move events.
              return true;
            case MotionEvent.ACTION_UP:
              break;
            case MotionEvent.ACTION_MOVE:
              //Calculate the X and Y coordinates of the view.
              params.x = initialX + (int) (event.getRawX() - initialTouchX);
              params.y = initialY + (int) (event.getRawY() - initialTouchY);
              //Update the layout with new X & Y coordinate
              if (floatingTobaInfo != null) windowManager.updateViewLayout(floatingTobaInfo, params);
              break;
          }
          return false;
        }
      });
    } catch (Exception e) {
      e.printStackTrace();
    }

    //Set the close button
    View btn_minimize = floatingTobaInfo.findViewById(R.id.btn_minimize);
    btn_minimize.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        hideFloatingInfo();
        // Refreshing brings the shrink action back into the notification.
        if (locationHelper != null) updateNotification(locationHelper.getLastKnownLocation());
      }
    });
    View btn_maximize = floatingTobaInfo.findViewById(R.id.btn_maximize);
    btn_maximize.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        startActivity(getActivityIntent());
      }
    });
    sensorService = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
    // Orientation values[0] is the azimuth in degrees; without the sensor the compass is hidden
    // while distance text still updates.
    sensor = sensorService.getDefaultSensor(Sensor.TYPE_ORIENTATION);
    if (sensor != null) {
      // Register a listener for the sensor.
      sensorService.registerListener(compassEventListener, sensor,
        SensorManager.SENSOR_DELAY_UI);
      Log.i("TrafikTerkep", "Registerered for ORIENTATION Sensor");
    } else {
      viewHolder.compassView.setVisibility(View.INVISIBLE);
    }
  }
  private BroadcastReceiver eventReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Showing the overlay before refreshing makes the rebuilt notification drop the shrink
      // action.
      if (intent.getAction().equals(BROADCAST_SMALLER_SIZE)) {
        try {
          showFloatingInfo();
        } catch (Exception e) {
          e.printStackTrace();
        }
        updateNotification(locationHelper.getLastKnownLocation());
      }
    }
  };

  private void hideFloatingInfo() {
    if (floatingTobaInfo != null) {
      try {
        windowManager.removeView(floatingTobaInfo);
      } catch (Exception e) {
        e.printStackTrace();
      }
      // Nulling the holder makes location and sensor callbacks skip view updates.
      floatingTobaInfo = null;
      viewHolder = null;
    }
    // sensor is set only after an overlay was shown, so this unregisters the compass listener
    // whenever one may exist.
    if (sensor != null) {
      try {
        sensorService.unregisterListener(compassEventListener);
      } catch (Exception e) {
      }
    }
  }

  /**
   * Holds the overlay's views, found once in showFloatingInfo, so updates need no lookups.
   */
  private static class ViewHolder {
    public CompassView compassView;
    private TextView tv_dist;
    private TextView tv_accuracy;
    private TextView tv_address;
  }

  private Intent getActivityIntent() {
    Intent intentAction = new Intent(getApplicationContext(), TobaDetailsActivity.class);
    intentAction.putExtra("trafik_id", toba.id);
    intentAction.putExtra("started_from_service", true);
    // NEW_TASK is required to start an activity from a service context; CLEAR_TOP clears
    // activities above an existing details screen in that task.
    intentAction.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    return intentAction;
  }

  long lastPressTime;
  boolean mHasDoubleClicked = false;
  private float bearing = 0f;
  private SensorEventListener compassEventListener = new SensorEventListener() {
    @Override
    public void onSensorChanged(SensorEvent event) {
      float heading = event.values[0];
      if (viewHolder == null) return;
      // Heading minus target bearing: heading 90 and bearing 30 pass 60. Before any fix arrives
      // bearing is 0, so the raw heading is passed.
      viewHolder.compassView.updateData(heading-bearing);
    }
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}
  };
}
