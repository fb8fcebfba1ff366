/*
 * Holds process-wide state for the app. On creation it installs a default uncaught-exception
 * handler, picks a storage root (the external files directory, or internal storage when that is
 * missing) with a ".temp" subfolder, starts the saved-corrections background job now or once a
 * connectivity broadcast reports a network, and launches an async refresh of the service URL. The
 * service URL is resolved lazily from resources or preferences and cached in a field that both
 * setServiceUrl and the updater overwrite. Map availability is worked out once by initMap, which
 * switches the stored homepage preference to the list when maps fail. Static helpers attach a
 * banner ad to an activity's footer and show a donate dialog.
 */
package com.dalrator.trafikterkep;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.core.content.ContextCompat;

import com.dalrator.trafikterkep.entity.Address;
import com.dalrator.trafikterkep.entity.Toba;
import com.dalrator.trafikterkep.util.Device;
import com.dalrator.trafikterkep.util.FileUtil;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;

import java.io.File;
import java.util.Random;

/**
 * Application instance
 */
public class App extends Application implements OnMapsSdkInitializedCallback {
    /**
     * Preference key holding the epoch milliseconds of the last successful URL refresh; when
     * absent it reads as 0, so the elapsed time is huge and a non-dev build refreshes on its first
     * start.
     */
    private static final String prefLastServiceUrlUpdateTime = "last_service_url_update_ts";
    public static final int HOMEPAGE_MAP = 1;
    public static final int HOMEPAGE_LIST = 2;
    /**
     * 720 minutes is 12 hours between refresh attempts.
     */
    private static final int serviceUrlUpdateThreshold = 720; //minutes

    /**
     * Root for app files, set in onCreate and null before it; tempDir lives under it.
     */
    private File externalStorageDir = null;
    private File tempDir = null;
    private Random random = new Random();
    private LocationHelper locationHelper;
    /**
     * Null means not yet resolved; getServiceUrl fills it on first call and setServiceUrl replaces
     * it.
     */
    private String serviceUrl = null;
    private HttpServices remoteServices = null;
    public Toba showOnMap = null;
    public Address showAddress = null;
    /**
     * Starts true, but isMapAvailable runs initMap before reading it, so callers always see the
     * computed value.
     */
    private boolean mapAvailable = true;
    /**
     * Makes initMap run the Maps SDK initialisation and its fallback only once per process.
     */
    private boolean mapInitCalled = false;

    public boolean gpsAlertDialogShowed = false;
    public boolean holidayDialogShowed = false;
    /**
     * Set by initMap only for SERVICE_MISSING or SERVICE_INVALID results; AppStartupListener reads
     * it to choose the install prompt over the generic hardware notice.
     */
    public boolean playServicesNotAvailable = false;
    /**
     * In-memory choice only; it is separate from the "homepage" preference that initMap writes.
     */
    private int homepage = HOMEPAGE_MAP;

    public LocationHelper getLocationHelper() {
        return locationHelper;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        locationHelper = LocationHelper.getSingleInstance(this);

        //exception listener
        Thread.setDefaultUncaughtExceptionHandler(new UnhandledExceptionHandler(Thread.getDefaultUncaughtExceptionHandler(), this));

        //setup directorys
        externalStorageDir = getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is unavailable; falling back to
        // internal storage keeps this non-null for tempDir and getTempFile.
        if (externalStorageDir == null)
            externalStorageDir = getFilesDir();
        // Only builds the path; the directory itself is created by initDirectories.
        tempDir = new File(externalStorageDir.getAbsolutePath()+"/.temp");

        //start services
        if (Device.isNetworkAvailable(this))
            networkAvailable();
        else
            ContextCompat.registerReceiver(this, networkListener, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION), ContextCompat.RECEIVER_EXPORTED);

        // Update service URL if necessary
        new ServiceUrlUpdater().execute(this);
    }

    /**
     * BackgroundService.startService ignores the call while the same job is still running, so
     * reaching this from both onCreate and the receiver cannot start two copies at once.
     */
    private void networkAvailable() {
        BackgroundService.startService(this, SendSavedCorrectionsService.class);
    }

    /**
     * Asks HttpServices for a fresh service URL on the AsyncTask worker thread, at most once per
     * threshold window as recorded in preferences; dev builds skip it entirely.
     */
    private class ServiceUrlUpdater extends AsyncTask<Object, Object, Object> {

        @Override
        protected Object doInBackground(Object... params) {
            if (!isDevVersion()) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(App.this);
                // Long division floors the minutes: 780 minutes since the last refresh passes (780
                // > 720), while 720.5 minutes floors to 720 and is skipped.
                if ((System.currentTimeMillis() - preferences.getLong(prefLastServiceUrlUpdateTime, 0)) / 60000 > serviceUrlUpdateThreshold) {
                    String serviceUrl = getHttpServices().getServiceUrl();
                    // An empty answer leaves both the cached URL and the timestamp unchanged, so
                    // the next start tries again.
                    if (!serviceUrl.isEmpty()) {
                        setServiceUrl(serviceUrl);
                        // commit writes synchronously, which only blocks this worker thread rather
                        // than the UI.
                        preferences.edit().putLong(prefLastServiceUrlUpdateTime, System.currentTimeMillis()).commit();
                    }
                }
            }
            return null;
        }
    }

    public int getHomepage() {
        return homepage;
    }

    public void setHomepage(int homepage) {
        this.homepage = homepage;
    }

    /**
     * Registered only when onCreate finds no network; on the first broadcast that finds
     * connectivity it unregisters itself before starting the job, so this path starts it at most
     * once.
     */
    private BroadcastReceiver networkListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Device.isNetworkAvailable(App.this)) {
                unregisterReceiver(this);
                networkAvailable();
            }
        }
    };

    /**
     * Reads the dev_version boolean resource; any lookup failure is logged and treated as a
     * release build.
     */
    public boolean isDevVersion() {
        boolean isDev = false;
        try {
            isDev = getResources().getBoolean(R.bool.dev_version);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isDev;
    }

    /**
     * Dev builds use the dev URL resource; others use the stored "service_url" preference,
     * defaulting to the bundled URL resource. The result is cached for the process.
     */
    public String getServiceUrl() {
        if (serviceUrl == null) {
            if (isDevVersion())
                serviceUrl = getResources().getString(R.string.service_dev_url);
            else
                serviceUrl = PreferenceManager.getDefaultSharedPreferences(this).getString("service_url", getResources().getString(R.string.service_default_url));
        }
        return serviceUrl;
    }

    public void setServiceUrl(String serviceUrl) {
        // Dev builds keep their resource URL, so nothing is cached or stored here.
        if (isDevVersion()) return;
        this.serviceUrl = serviceUrl;
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putString("service_url", serviceUrl);
        // apply writes the preference asynchronously, while the cached field above is already
        // updated for readers in this process.
        editor.apply();
    }

    /**
     * Created on first call and the same instance is returned afterwards.
     */
    public HttpServices getHttpServices() {
        if (remoteServices == null) {
            remoteServices = new HttpServices(this);
        }
        return remoteServices;
    }

    /**
     * Triggers initMap on first use, so callers never need to call it first.
     */
    public boolean isMapAvailable() {
        initMap();
        return mapAvailable;
    }

    public void initMap() {
        if (mapInitCalled) return;
        mapInitCalled = true;
        try
        {
            // The GL ES 2 check only logs; it does not mark maps unavailable by itself.
            if (((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).getDeviceConfigurationInfo().reqGlEsVersion < 0x20000)
                Log.i("TrafikTerkep", "OpenGL ES2 is requiered to use maps API v2!");

            // Requests the legacy renderer and passes this App as callback, so
            // onMapsSdkInitialized logs the renderer actually chosen.
            int result = MapsInitializer.initialize(getApplicationContext(), MapsInitializer.Renderer.LEGACY, this);
            // Missing or invalid Play services goes to the branch that also sets
            // playServicesNotAvailable; any other non-success code only marks maps unavailable
            // through the generic catch.
            if (result == ConnectionResult.SERVICE_MISSING
                    || result == ConnectionResult.SERVICE_INVALID)
                throw new GooglePlayServicesNotAvailableException(result);
            else if (result != ConnectionResult.SUCCESS)
                throw new Exception();
            else
                mapAvailable = true;
        }
        catch (GooglePlayServicesNotAvailableException e)
        {
            mapAvailable = false;
            playServicesNotAvailable = true;
        }
        catch (Exception e)
        {
            mapAvailable = false;
        }
        // Stores "list" under the "homepage" preference so later starts open the list view instead
        // of the map.
        if (!mapAvailable)
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("homepage","list").apply();
    }

    @Override
    public void onMapsSdkInitialized(MapsInitializer.Renderer renderer) {
        switch (renderer) {
            case LATEST:
                Log.d("TrafikTerkep", "The latest version of the maps renderer is used.");
                break;
            case LEGACY:
                Log.d("TrafikTerkep", "The legacy version of the maps renderer is used.");
                break;
        }
    }

    /**
     * Unique-looking names combine the current millis and a random int; a null extension gives no
     * suffix, "jpg" gives "temp_<millis>_<random>.jpg". The directory must already exist, which
     * initDirectories ensures.
     */
    public File getTempFile(String extension) {
        extension = (extension ==null)?"":"."+extension;
        return new File(tempDir.getAbsolutePath()+"/temp_"+System.currentTimeMillis()+"_"+random.nextInt()+extension);
    }

    /**
     * Creates the storage root if needed and empties both temp directories, so any file handed out
     * by getTempFile before this call is deleted.
     */
    public void initDirectories() {
        //create external app dir
        if (!externalStorageDir.exists())
            externalStorageDir.mkdirs();
        //delete and create temp dir
        FileUtil.deleteDirectory(tempDir);
        // Recreated empty after the delete above.
        tempDir.mkdirs();
        //init temp dir in application directory
        File appDir = getDir("temp", Context.MODE_PRIVATE);
        // getDir returns a private internal "temp" directory; it is wiped and recreated the same
        // way as tempDir.
        FileUtil.deleteDirectory(appDir);
        appDir.mkdirs();
    }

    public File getExternalStorageDir() {
        return externalStorageDir;
    }

    /**
     * Exits the process about one second later on a separate thread so the caller returns at once;
     * System.exit sits in finally so it runs even if the sleep is interrupted.
     */
    public static void delayedExit() {
        new Thread() {
            public void run() {
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                } finally
                {System.exit(0);}
            }
        }.start();
    }

    /**
     * Returns null for pro builds, when the footer view is missing, or on any exception; otherwise
     * adds a hidden AdView to the footer and defers unit id, size and loading to the first layout
     * pass, when its width is known.
     */
    public static AdView setupAdview(final Activity activity) {
        if (activity.getResources().getBoolean(R.bool.pro_version)) return null;

        try {
            final AdView adView = new AdView(activity);
            ViewGroup layout = (ViewGroup) activity.findViewById(R.id.footer);

            if (layout==null) {
                Log.e("TrafikTerkep","Could not add adview: footer not found");
                return null;
            }

            layout.addView(adView);
            adView.setVisibility(AdView.INVISIBLE);
            // following code is for displaying ads only after layout is shown
            adView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Visibility doubles as a run-once flag: the listener is never removed,
                        // but after the first pass the view is VISIBLE, so later layouts skip
                        // unless something hides it again.
                        if (adView.getVisibility() == AdView.INVISIBLE) {
                            adView.setVisibility(AdView.VISIBLE);

                            // Dev builds load the test unit id instead of the real one.
                            String unitId = activity.getResources().getBoolean(R.bool.dev_version) ? activity.getResources().getString(R.string.admob_unit_id_test) : activity.getResources().getString(R.string.admob_unit_id);
                            adView.setAdUnitId(unitId);

                            final float scale = activity.getResources().getDisplayMetrics().density;
                            float adWidthPixels = adView.getWidth();

                            // A width of 0 means the view has not been measured, so the fixed
                            // standard banner size is used.
                            if (adWidthPixels == 0) {
                                adView.setAdSize(AdSize.BANNER);
                            } else {
                                // The adaptive size takes dp: 1080 px at density 3.0 gives 360 dp.
                                int adWidth = (int) (adWidthPixels / scale);
                                AdSize adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth);
                                adView.setAdSize(adSize);
                            }
                            AdRequest.Builder builder = new AdRequest.Builder();
                            AdRequest request = builder.build();
                            adView.loadAd(request);
                        }
                    }
                }
            );
            return adView;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Shows a donate prompt whose positive button opens the app's store page; the outer catch
     * swallows any failure of the web fallback so the dialog just closes.
     */
    public static void showDonateDialog(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.donate)
                .setMessage(R.string.donate_info)
                .setPositiveButton(R.string.i_buy, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the store page as the rate entries do: the store app first, the
                        // web page when no app handles it.
                        try {
                            try {
                                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.dalrator.trafikterkep")));
                            } catch (ActivityNotFoundException e) {
                                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.dalrator.trafikterkep")));
                            }
                        } catch (Exception e) {}
                    }
                })
                .setNegativeButton(R.string.not_now, null)
                .show();
    }
}
