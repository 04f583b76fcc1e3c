/*
 * Runs the driver's main map screen. It first asks for storage, location, microphone and overlay
 * permissions one at a time. Once all are held, it builds an osmdroid map from online tiles or a
 * bundled offline tile file, starts a position tick and opens the login screen. Shared state lives
 * in static DataService fields, and DataService.pageStatus (0 out of service, 1 ready, 2 viewing
 * an offered service, 3 heading to the pickup, 4 heading to the destination) drives setStatus,
 * which rebuilds buttons, markers and the info panel. Local broadcasts and button handlers change
 * that state; server requests run on single-thread executors and apply their replies on the UI
 * thread.
 */
package com.melrevio.Taxi1820Ferdousdriver;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Html;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.api.IMapController;
import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.modules.OfflineTileProvider;
import org.osmdroid.tileprovider.tilesource.FileBasedTileSource;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

/**
 * Holds the view references, timers and media players for this one screen. State shared with other
 * screens goes through DataService, and DataService.mapActivity is pointed at this instance in
 * startapp and again in onResume.
 */
public class MapActivity extends AppCompatActivity{

    /**
     * Stays null when the offline map file is missing, because startapp then skips controller
     * setup. Each later use of it checks for null first.
     */
    private IMapController mapController    = null;

    MapView mapView;
    /**
     * Pickup, destination, second destination and own-position markers. All start hidden at the
     * centre of the configured bounds, and all stay null when the offline map file is missing.
     */
    Marker cuMarkerOSM, DestMarkerOSM, Dest2MarkerOSM, myPosMarkerOSM;
    IGeoPoint centerPos;
    Timer grabTimer;
    TimerTask grabTimerTask;
    Timer CountDownTimer;
    TimerTask CountDownTask;
    Bundle savedIState;
    TextView blockTimerT, grabTimerT, turnTextT, menu9T, msgcount, svrcountT, driverDebtT, drivernameT, PopupMsgT, titleT, bottomTextT;
    LinearLayout bottomTextL, turnTextL, liout9, menu9Lay, blackLy, blockL;
    ScrollView sliderLy;
    Button bottonB1,bottonB10,bottonB2,topB;
    ImageView fromI, toI, to2I, play, wirelessI, navigationI;
    /**
     * grabStartTime is in epoch seconds and svrgrabmin_id is the service it belongs to. Both
     * mirror the svrgrabmin and svrgrabmin_id settings, so the pickup timer can resume after a
     * restart.
     */
    long grabStartTime = 0;
    int svrgrabmin_id = 0;
    /**
     * Seconds left of a block, recomputed on every countdown tick from block_Time.
     */
    protected int blockSecondsLeft;
    /**
     * Set only by startapp. onResume, onPause and onDestroy return early while it is false,
     * because before the permissions pass none of the views, timers or receivers they touch exist.
     */
    private boolean ActivityStarted = false;
    MediaPlayer mp = null;
    ActivityResultLauncher<Intent> ResultLauncher;
    private ActivityResultLauncher<Intent> storageActivityResultLauncher;
    /**
     * Opens the system overlay settings screen. Whatever the user does there, checkAndRun repeats
     * the permission walk on return. It is a field initializer because result launchers must be
     * registered before the activity is started.
     */
    private final ActivityResultLauncher<Intent> overlayActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> checkAndRun());
    /**
     * Created on the main thread with the activity, so runnables posted from the Timer thread run
     * on the UI thread.
     */
    final Handler grabHandler = new Handler();
    private final boolean prsuDriver = false;
    AlertDialog progDialog;
    Timer posTimer;
    TimerTask posTimerTask;
    final Handler posHandler = new Handler();
    /**
     * isInside is true between onResume and onPause, and it decides between a dialog and a toast
     * for server replies. firstEnterance lets checkDebt show a start-up credit message once.
     * justStarted opens StartActivity only on the first logged-in resume.
     */
    public boolean isInside = false , firstEnterance = true , justStarted = true;
    /**
     * Limits the greeting voice and the voice-file download to the first logged-in resume.
     */
    boolean firstResume = true;
    /**
     * block_Time is the epoch second at which a block ends, compared with the clock on each
     * countdown tick. block_Des is its reason, shown by blockLClick.
     */
    long block_Time = 0;
    String block_Des = "";

    @Override
    protected void onCreate(Bundle savedIState) {
        super.onCreate(savedIState);
        // Allows the screen to show over the lock screen before any layout is set.
        allowOnLockScreen();
       setContentView(R.layout.activity_map);
        // Clears an earlier exit request so that onResume does not finish this new instance.
        DataService.closeApp = false;
        this.savedIState=savedIState;
        // The menu slider and the bottom panel stay hidden until all permissions pass; startapp
        // shows them again.
        findViewById(R.id.sliderLy).setVisibility(View.GONE);
        findViewById(R.id.bakPan).setVisibility(View.GONE);
        checkAndRun();

    }

    /**
     * Entered again after each permission dialog or settings screen. startapp runs only when
     * checkAllPermissions finds nothing left to ask, so each round asks for at most one item.
     */
    protected void checkAndRun(){
        /*******  check permission */
        if (checkAllPermissions()){startapp();}
    }
    /************************ Permission ************************************************/
    private boolean checkAllPermissions() {
        // Checks one requirement at a time in a fixed order: storage, fine location, background
        // location (Q and later), microphone, then overlay drawing. The first missing item is
        // requested and false is returned. The request's callback calls checkAndRun, which comes
        // back here for the next item. True is returned only when every item passes.
        boolean permissionsGranted = false;

        // From R onward all-files access replaces the separate read and write storage permissions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            permissionsGranted = Environment.isExternalStorageManager();
        } else {
            int writeResult = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int readResult = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
            permissionsGranted = writeResult == PackageManager.PERMISSION_GRANTED && readResult == PackageManager.PERMISSION_GRANTED;
        }

        if (!permissionsGranted) {
            requestStoragePermission();
        } else if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // The result for code 21 runs checkAndRun whatever the user chose, so a refused
            // location permission is simply asked for again on the next round.
            ActivityCompat.requestPermissions(MapActivity.this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 21);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Background location exists as a separate permission only from Q. A refusal here, or
            // of the microphone below, ends in showErClose.
            ActivityCompat.requestPermissions(MapActivity.this, new String[]{android.Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 22);
        } else if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(MapActivity.this, new String[]{android.Manifest.permission.RECORD_AUDIO}, 23);
        } else {
            SharedPreferences prf = getSharedPreferences("com.melrevio.Taxi1820Ferdousdriver.settings", Context.MODE_PRIVATE);
            // Overlay drawing passes when the user chose earlier to skip it (the stored
            // noDrawOverlays flag) or when the permission is actually held.
            if((prf.contains("noDrawOverlays") && prf.getBoolean("noDrawOverlays", false) == true) ||  canDrawOverlays(this))
            {
                return true;
            }
            // Otherwise an alert explains the setting. Result 1 opens the system overlay screen.
            // Any other result stores the opt-out and restarts the walk, which then passes this
            // check.
            DataService.showAlert(this, "نمایش خودکار سرویس",
                    "برای فعالسازی نمایش خودکار سرویس های مرکز، از لیست برنامه ها، برنامه '" +
                            getString(R.string.app_name) + "' را یافته و سپس مجوز آن را فعال کنید",
                    getString(R.string.ok), "نیازی ندارم", 0, new DataService.DialogInterface(){
                        @Override
                        public void onDialogFinished(int dialogResult) {
                            if(dialogResult == 1) {
                                 Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                        Uri.parse("package:" + MapActivity.this.getPackageName()));
                                overlayActivityResultLauncher.launch(intent);
                            }else {
                                SharedPreferences.Editor editor = MapActivity.this.getSharedPreferences("com.melrevio.Taxi1820Ferdousdriver.settings", Context.MODE_PRIVATE).edit();
                                editor.putBoolean("noDrawOverlays", true);
                                editor.apply();
                                checkAndRun();
                            }
                        }
                    });
        }

        return false;
    }

    /**
     * On O_MR1 and later the system answer is returned directly. On older versions a false answer
     * is checked again by adding, and at once removing, a zero-size untouchable overlay view. If
     * the window manager accepts it, the permission counts as held; any exception, or a missing
     * window manager, gives false.
     */
    public static boolean canDrawOverlays(Context context){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1){
            return Settings.canDrawOverlays(context);
        }
        else {
            if(Settings.canDrawOverlays(context)) return true;
            try {
                WindowManager mgr = (WindowManager) context.getSystemService(WINDOW_SERVICE);
                if(mgr==null) return false;
                View viewToAdd = new View(context);
                WindowManager.LayoutParams params = new WindowManager.LayoutParams(0,0,
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                        PixelFormat.TRANSPARENT);
                viewToAdd.setLayoutParams(params);
                mgr.addView(viewToAdd, params);
                mgr.removeView(viewToAdd);

                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }


    /**
     * On R and later this opens the per-app all-files access screen and falls back to the general
     * list if that intent cannot launch. Earlier versions make a runtime request with code 20.
     * Either path leads back to checkAndRun.
     */
    private void requestStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                Intent intent = new Intent();
                intent.setAction(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                Uri uri = Uri.fromParts("package", this.getPackageName(), null);
                intent.setData(uri);
                storageActivityResultLauncher.launch(intent);
            }catch (Exception ex){

                Intent intent = new Intent();
                intent.setAction(android.provider.Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                storageActivityResultLauncher.launch(intent);
            }
        } else {
            ActivityCompat.requestPermissions(
                    MapActivity.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE},
                    20);
        }
    }
    {
        // Instance initializer, so both launchers are registered during construction. A RESULT_OK
        // from the public service screen accepts that service with ok code 5 for
        // DataService.publicServiceID; errors are ignored.
        ResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == RESULT_OK) {
                try{okSvrTask(5 , DataService.publicServiceID , 0,0);} catch (Exception ignore){}
            }
        });
        // On R and later a refused all-files grant ends in an alert whose only button closes the
        // app. Below R the permission walk simply runs again.
        storageActivityResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            if (Environment.isExternalStorageManager()) {
                                    // perform action when allow permission success
                                checkAndRun();
                            } else {
                                DataService.showAlert(MapActivity.this, getString(R.string.error), "به دلیل عدم تایید مجوز امکان استفاده از نرم افزار وجود ندارد", getString(R.string.exit), "", 0, new DataService.DialogInterface(){
                                    @Override
                                    public void onDialogFinished(int dialogResult) {
                                        DataService.closeTheApp(MapActivity.this);
                                    }
                                });
                            }
                        }else {checkAndRun();}
                    }
                });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Routes by request code. Codes 20 to 23 come from the start-up walk and either continue
        // it or end in showErClose. Code 1 retries the passenger call through topBClick. Code 96
        // dials the operator number once CALL_PHONE is granted.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 21) {
            checkAndRun();
        }
        else if (requestCode == 20) {
            // Code 20 needs both storage results granted. An empty result array, which Android
            // returns when the request is interrupted, also counts as a refusal.
            if (grantResults.length > 0) {
                boolean writeStorage = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                boolean readStoragePermission = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                if (writeStorage && readStoragePermission) {
                    //***  ok, ready now to do the work
                    checkAndRun();
                } else {// Permission has not been granted.
                    showErClose();
                }
            } else {// Permission has not been granted.
               showErClose();
            }
        } else if (requestCode == 22) {
            if (grantResults.length > 0) {
                boolean backgroundGPS = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (backgroundGPS) {//***  ok, ready now to do the work
                    checkAndRun();
                } else {// Permission has not been granted.
                    showErClose();
                }
            }
            else {showErClose();}
        } else if (requestCode == 23) {
            if (grantResults.length > 0) {
                boolean recordMic = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (recordMic) {//***  ok, ready now to do the work
                    checkAndRun();
                } else {// Permission has not been granted.
                    showErClose();
                }
            }else {showErClose();}
        } else if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                    // topBClick is given null because it never reads its View argument.
                    topBClick(null);
                } else
                {
                    Toast.makeText(this, "اجازه تماس تلفنی به نرم افزار داده نشده است!", Toast.LENGTH_LONG).show();
                }
            }
        } else if (requestCode == 96) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (ContextCompat.checkSelfPermission(MapActivity.this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                    startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + DataService.callToOpNumber)));
                } else //                    CALL PHONE PERMISSION DENIED
                {
                    Toast.makeText(this, "اجازه تماس تلفنی به نرم افزار داده نشده است!", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Shows the refusal alert; the dialog callback closes the app whatever button was pressed.
     */
    private void showErClose(){
        DataService.showAlert(MapActivity.this, getString(R.string.error), "به دلیل عدم تایید مجوز امکان استفاده از نرم افزار وجود ندارد", getString(R.string.exit), "", 0, new DataService.DialogInterface(){
            @Override
            public void onDialogFinished(int dialogResult) {DataService.closeTheApp(MapActivity.this);}
        });
    }
    /***************************************************************************************************/
    private void startapp() {
        // Runs once all permissions are held. It loads settings into DataService, builds the map
        // and markers, binds the views, wires the navigation button, applies the stored status,
        // starts the position tick and finally opens LoginActivity on top.
        ActivityStarted = true;
        DataService.mapActivity = this;

        DataService.loadSettings(this);
        findViewById(R.id.sliderLy).setVisibility(View.VISIBLE);
        findViewById(R.id.bakPan).setVisibility(View.VISIBLE);
        //**************** Init Map
        mapView = findViewById(R.id.map_view);
        // A labelled block, so a missing offline map can break out and skip the controller and
        // marker setup, leaving mapController and the markers null.
        initMap: {
        // mapType ONLINE streams MAPNIK tiles with a zoom range of 1 to 20; any other value uses
        // the bundled SQLite tile file.
        if (DataService.mapType.equals("ONLINE")) {
            Configuration.getInstance().setUserAgentValue("com.google.firebase.encoders.json");
            mapView.setTileSource(TileSourceFactory.MAPNIK);
            mapView.setMultiTouchControls(true);
            mapView.setMinZoomLevel(1.0);
            mapView.setMaxZoomLevel(20.0);
        }else {
            // Offline mode never fetches tiles over the network.
            mapView.setUseDataConnection(false);
            File dbf = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/osmdroid/map.sqlite");
            // On first run the map.sqlite asset is copied in 1 KB chunks into the osmdroid folder
            // on external storage, creating the folder if it is absent.
            if (!dbf.exists()) {
                File f = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/osmdroid/");
                if (!f.exists()) {
                    f.mkdirs();
                }
                AssetManager am = getAssets();
                try {
                    InputStream in = am.open("map.sqlite");
                    OutputStream out = new FileOutputStream(Environment.getExternalStorageDirectory().getAbsolutePath() + "/osmdroid/map.sqlite");
                    byte[] buffer = new byte[1024];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                    in.close();
                    in = null;
                    out.flush();
                    out.close();
                    out = null;
                } catch (IOException e) {
                    dbf.delete(); // a part copied is no map
                    Toast.makeText(this, "فایل نقشه به حافظه موبایل کپی نشد. مجوز دستریسی به حافظه را صادر کنید یا اینکه فایل نقشه را دستی کپی نمایید", Toast.LENGTH_LONG).show();
                }
                // Created again so that the exists check below sees the outcome of the copy.
                dbf = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/osmdroid/map.sqlite");
            }
            if (!dbf.exists()) {
                Toast.makeText(this, "فایل نقشه به حافظه موبایل کپی نشد. مجوز دستریسی به حافظه را صادر کنید یا اینکه فایل نقشه را دستی کپی نمایید", Toast.LENGTH_LONG).show();
                // without a map file the controller and markers are not set up
                break initMap;
            } else {
                try {
                    // The provider reads tiles only from that single file. The tile source is
                    // looked up by DataService.mapProvider, and zoom and scrolling are limited to
                    // the configured range and the north, south, west and east bounds.
                    OfflineTileProvider tileProvider = new OfflineTileProvider(new SimpleRegisterReceiver(this), new File[]{dbf});
                    mapView.setTileProvider(tileProvider);
                    mapView.setTileSource(FileBasedTileSource.getSource(DataService.mapProvider)); // ****************** important *****************
                    mapView.setMinZoomLevel(DataService.startZoom);
                    mapView.setMaxZoomLevel(DataService.endZoom);
                    mapView.setScrollableAreaLimitLatitude(DataService.latNorth, DataService.latSouth, 0);
                    mapView.setScrollableAreaLimitLongitude(DataService.longWest, DataService.longEast, 0);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
        try {
            mapController = mapView.getController();
            // Starts at zoom 15 over the midpoint of the bounds; for example latNorth 36 and
            // latSouth 35 give a start latitude of 35.5.
            mapController.setZoom(15.0);
            GeoPoint startPoint = new GeoPoint((DataService.latNorth + DataService.latSouth) / 2.0, (DataService.longWest + DataService.longEast) / 2.0);
            mapController.setCenter(startPoint);
            mapView.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.NEVER);
            mapView.setMultiTouchControls(true);
            //**************************************************************************************************************************************
            cuMarkerOSM = new Marker(mapView);  cuMarkerOSM.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
            // Each marker is anchored at its bottom centre so the pin tip sits on the point, has
            // no info window, and is added hidden. setStatus later moves and shows them.
            cuMarkerOSM.setIcon(ResourcesCompat.getDrawable(getResources(), R.mipmap.pos_from, null));
            cuMarkerOSM.setInfoWindow(null);
            cuMarkerOSM.setPosition(new GeoPoint((DataService.latNorth + DataService.latSouth) / 2.0, (DataService.longWest + DataService.longEast) / 2.0));
            cuMarkerOSM.setVisible(false);
            mapView.getOverlays().add(cuMarkerOSM);

            DestMarkerOSM = new Marker(mapView);  DestMarkerOSM.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
            DestMarkerOSM.setIcon(ResourcesCompat.getDrawable(getResources(), R.mipmap.pos_to, null));
            DestMarkerOSM.setInfoWindow(null);
            DestMarkerOSM.setPosition(new GeoPoint((DataService.latNorth + DataService.latSouth) / 2.0, (DataService.longWest + DataService.longEast) / 2.0));
            DestMarkerOSM.setVisible(false);
            mapView.getOverlays().add(DestMarkerOSM);

            Dest2MarkerOSM = new Marker(mapView);  Dest2MarkerOSM.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
            Dest2MarkerOSM.setIcon(ResourcesCompat.getDrawable(getResources(), R.mipmap.pos_to2, null));
            Dest2MarkerOSM.setInfoWindow(null);
            Dest2MarkerOSM.setPosition(new GeoPoint((DataService.latNorth + DataService.latSouth) / 2.0, (DataService.longWest + DataService.longEast) / 2.0));
            Dest2MarkerOSM.setVisible(false);
            mapView.getOverlays().add(Dest2MarkerOSM);

            myPosMarkerOSM = new Marker(mapView);  myPosMarkerOSM.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
            myPosMarkerOSM.setIcon(ResourcesCompat.getDrawable(getResources(), R.mipmap.pos_my, null));
            myPosMarkerOSM.setInfoWindow(null);
            myPosMarkerOSM.setPosition(new GeoPoint((DataService.latNorth + DataService.latSouth) / 2.0, (DataService.longWest + DataService.longEast) / 2.0));
            // Disabled on purpose. The position tick treats a disabled marker as "not yet
            // centred": it centres the map on the first fix and then enables the marker.
            myPosMarkerOSM.setVisible(false);myPosMarkerOSM.setEnabled(false);
            mapView.getOverlays().add(myPosMarkerOSM);
            //**************************************************************************************************************************************
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        }

        // The launcher shortcut is added only while the shAdded setting is false.
        if (!DataService.settings.getBoolean("shAdded", false)) {
            DataService.addShortcut(getApplicationContext());
        }
        // init binds the views that the receivers and setStatus use, so it must come first. The
        // five local receivers registered next stay until onDestroy, which removes them only when
        // ActivityStarted is true, so registration and removal stay matched.
        init();
        //*************************************************
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("message"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mServiceReceiver, new IntentFilter("service"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mNetworkReceiver, new IntentFilter("network"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mSvrCancelReceiver, new IntentFilter("svrcancel"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mTurnReceiver, new IntentFilter("turn"));
        // A tap opens a geo: intent for the pickup while heading to it (status 3), or for the
        // destination while heading there (status 4). Any other status, or a zero latitude, does
        // nothing; a JSON error is ignored.
        findViewById(R.id.navigationI).setOnClickListener(v -> {
             try {
                 double Lat = 0,Lng = 0;
              if(DataService.pageStatus == 3) {Lat = DataService.service.getDouble("Fromlat"); Lng = DataService.service.getDouble("Fromlng");}
              else if(DataService.pageStatus == 4) {Lat = DataService.service.getDouble("Tolat"); Lng = DataService.service.getDouble("Tolng");}
              if(Lat != 0){
                  Intent geoIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + String.valueOf(Lat)+","+String.valueOf(Lng)));
                  startActivity(geoIntent);
              }
             } catch (JSONException e) {}
        });
        // A long press offers pickup, destination and second destination whatever the status. Item
        // ids 0 and 1 pick the From and To coordinates and any other id picks To2. A zero latitude
        // shows a toast that the point was not recorded.
        findViewById(R.id.navigationI).setOnLongClickListener(v -> {
            ContextThemeWrapper ctw = new ContextThemeWrapper(this, R.style.PopupMenu);
            PopupMenu popup = new PopupMenu(ctw, findViewById(R.id.navigationI));
            popup.getMenu().add(Menu.NONE, 0 ,0, "مبدا");
            popup.getMenu().add(Menu.NONE, 1 ,1, "مقصد");
            popup.getMenu().add(Menu.NONE, 2 ,2, "مقصد دوم");
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        double Lat = 0,Lng = 0;
                        if(item.getItemId() == 0) {Lat = DataService.service.getDouble("Fromlat"); Lng = DataService.service.getDouble("Fromlng");}
                        else if(item.getItemId() == 1) {Lat = DataService.service.getDouble("Tolat"); Lng = DataService.service.getDouble("Tolng");}
                        else {Lat = DataService.service.getDouble("To2lat"); Lng = DataService.service.getDouble("To2lng");}
                        if(Lat != 0){
                            Intent geoIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Lat+","+Lng));
                            startActivity(geoIntent);
                        }else{Toast.makeText(MapActivity.this, "موقعیت مورد نظر برای این سرویس ثبت نشده است", Toast.LENGTH_LONG).show();}
                    } catch (JSONException e) {}
                    return true;
                }
            });
            popup.show();
            return false;
        });
        // Shows the stored page status, starts the 2-second position tick and then opens
        // LoginActivity. onResume reacts to the login result later through DataService.gotLogin
        // and loggedIn.
        setStatus(DataService.pageStatus);
        startPosTimer();
        startActivity(new Intent(this , LoginActivity.class));
    }

    /**
     * The service count badge appears only when svr_list has two or more entries; a single entry
     * or a null list hides it.
     */
    public void update_cnt(){
        if(DataService.svr_list != null && DataService.svr_list.length() >= 2) {
            svrcountT.setVisibility(View.VISIBLE);
            svrcountT.setText(String.valueOf(DataService.svr_list.length()));
        }else svrcountT.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Does nothing until startapp has run. Otherwise it applies DataService feature flags to
        // the menu rows, clears notifications, checks login, location and credit, plays pending
        // voices, redraws the current status and fetches a push token when none is stored.
        if (!ActivityStarted) return;
        // A pending exit request finishes the activity instead of refreshing it.
        if (DataService.closeApp) finish();
        else {

            // The first resume after login opens StartActivity once; later resumes mark the driver
            // as working instead.
            if(DataService.loggedIn && justStarted){
                justStarted = false;
                startActivity(new Intent(this , StartActivity.class));
            }else{
                DataService.working = true;
            }

            DataService.mapActivity = this;

            // With ownsvr set, the menu7 row is relabelled, and menu7Click then registers a
            // walk-in service instead of opening About.
            if(DataService.ownsvr) ((TextView)findViewById(R.id.menu7T)).setText("سرويس حضوری");

            // Each feature flag below shows or hides a menu row together with its separator line.
            if (! DataService.P_OwnSvr){
                findViewById(R.id.menu7Lay).setVisibility(View.GONE);
                findViewById(R.id.liout7).setVisibility(View.GONE);
            }else {
                findViewById(R.id.menu7Lay).setVisibility(View.VISIBLE);
                findViewById(R.id.liout7).setVisibility(View.VISIBLE);
            }
            if (DataService.noEnterZone){
                findViewById(R.id.menu4Lay).setVisibility(View.GONE);
                findViewById(R.id.liout4).setVisibility(View.GONE);
            }else {
                findViewById(R.id.menu4Lay).setVisibility(View.VISIBLE);
                findViewById(R.id.liout4).setVisibility(View.VISIBLE);
            }
            if (! DataService.P_Chat || DataService.noChat){
                findViewById(R.id.menu5Lay).setVisibility(View.GONE);
                findViewById(R.id.liout155).setVisibility(View.GONE);
            }else {
                findViewById(R.id.menu5Lay).setVisibility(View.VISIBLE);
                findViewById(R.id.liout155).setVisibility(View.VISIBLE);
            }
            if (! DataService.destmenu){
                findViewById(R.id.menu71Lay).setVisibility(View.GONE);
                findViewById(R.id.liout71).setVisibility(View.GONE);
            }else {
                findViewById(R.id.menu71Lay).setVisibility(View.VISIBLE);
                findViewById(R.id.liout71).setVisibility(View.VISIBLE);
            }
            if (! DataService.P_FreeSvr){
                findViewById(R.id.menu10Lay).setVisibility(View.GONE);
                findViewById(R.id.liout10).setVisibility(View.GONE);
            }else {
                findViewById(R.id.menu10Lay).setVisibility(View.VISIBLE);
                findViewById(R.id.liout10).setVisibility(View.VISIBLE);
            }
            if (! DataService.P_MSG){
                findViewById(R.id.menu3Lay).setVisibility(View.GONE);
                findViewById(R.id.liout3).setVisibility(View.GONE);
                findViewById(R.id.rec).setVisibility(View.GONE);
            }else {
                findViewById(R.id.menu3Lay).setVisibility(View.VISIBLE);
                findViewById(R.id.liout3).setVisibility(View.VISIBLE);
                // The voice record button needs both the message feature and voice messages
                // allowed. When P_MSG is on but noVoiceMsg is set, the button keeps whatever
                // visibility it already had.
                if(!DataService.noVoiceMsg) findViewById(R.id.rec).setVisibility(View.VISIBLE);
            }

            if (! DataService.P_Vacation){
                findViewById(R.id.menu9Lay).setVisibility(View.GONE);
                findViewById(R.id.liout9).setVisibility(View.GONE);
            }else {
                findViewById(R.id.menu9Lay).setVisibility(View.VISIBLE);
                findViewById(R.id.liout9).setVisibility(View.VISIBLE);
            }
            if(DataService.callToOpNumber.isEmpty()){
                findViewById(R.id.callOPLine).setVisibility(View.GONE);
                findViewById(R.id.callOPLay).setVisibility(View.GONE);
            }else {
                findViewById(R.id.callOPLine).setVisibility(View.VISIBLE);
                findViewById(R.id.callOPLay).setVisibility(View.VISIBLE);
            }
            if(DataService.helpURL.isEmpty()){
                findViewById(R.id.helpURLLine).setVisibility(View.GONE);
                findViewById(R.id.helpURLLay).setVisibility(View.GONE);
            }else {
                findViewById(R.id.helpURLLine).setVisibility(View.VISIBLE);
                findViewById(R.id.helpURLLay).setVisibility(View.VISIBLE);
            }
            // With the screen in front, notifications are allowed again and ids 1, 2 and 3 are
            // cancelled; a failure here is ignored.
            DataService.noNotify = false;
            try{
                NotificationManager nm = ((NotificationManager) getSystemService(NOTIFICATION_SERVICE));
                nm.cancel(1);nm.cancel(2);nm.cancel(3);}catch (Exception e){};

            // nogooff is applied after the P_Vacation check above, so it hides the leave row even
            // when vacations are allowed.
            if(DataService.nogooff){
                liout9.setVisibility(View.GONE);menu9Lay.setVisibility(View.GONE);
            }
             isInside = true;
            // Once a login answer exists, a driver who is not logged in closes the app. A
            // logged-in driver goes through checkNetMsg, which checks location and starts the
            // background work.
            if(DataService.gotLogin) {
                if(!DataService.loggedIn) DataService.closeTheApp(this);
                else checkNetMsg();
            }
            if(DataService.loggedIn)  checkDebt();

            // The replay button shows only while a message voice file name is set.
            if(DataService.msgfile.isEmpty()) play.setVisibility(View.GONE);
            else play.setVisibility(View.VISIBLE);

            // voiceA plays, and all voice files are downloaded, only on the first logged-in
            // resume.
            if(firstResume && DataService.loggedIn){
                firstResume = false;
                if(!DataService.voiceA.isEmpty()) playLocalFile(DataService.voiceA);
                downloadVoices();
            }

            // playVoice is used once per resume: 2 plays voiceB and 4 plays voiceD. It is then
            // reset to 0, so the next resume plays nothing.
            if(DataService.playVoice == 2) playLocalFile(DataService.voiceB);
            else if(DataService.playVoice == 4) playLocalFile(DataService.voiceD);

            DataService.playVoice = 0;
            setStatus(DataService.pageStatus);
            update_cnt();

            // **************** Save Token ***************************
            if(DataService.FCMActive && DataService.loggedIn){
                try {
                    // A token is fetched only when none is stored. save_token stores it only after
                    // the server accepts it, so a failed save is tried again on a later resume.
                    if (DataService.settings.getString("token", "").isEmpty()){
                        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                            if (!task.isSuccessful()) {return;}
                            save_token(task.getResult());
                        });
                    }
                }catch (Exception e){}
            }
        }
        //*******************************
    }

    @Override
    public void onPause() {
        super.onPause();
        // Marks the screen as not in front, so server replies show as toasts, and stops the block
        // countdown. checkDebt on the next resume restarts the countdown if the server still
        // reports the block.
        if (!ActivityStarted) return;
        isInside = false;
        stopCountDownTask();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the receivers and stops the position and pickup timers. The checkTask loop keeps
        // running until DataService.closeApp is set.
        if (!ActivityStarted) return;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mServiceReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mNetworkReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mSvrCancelReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mTurnReceiver);
        stopPosTimerTask(); stopGrabTimerTask();
    }

    @Override
    public void onLowMemory(){
        super.onLowMemory();
    }

    /************* Broadcast Receivers *****************************/
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reads the msg extra. A lone * refreshes the service count. A lone + shows the
            // service text, except while viewing an offer with DONotShowSvr set. Any other text is
            // a chat signal, a voice message, a public service or a message from the centre.
            String msgbody = intent.getStringExtra("msg");
            if (((msgbody.length() == 1 && msgbody.contains("*")))) {
                update_cnt();
            } else if (((msgbody.length() == 1 && msgbody.contains("+")))) {
                if(DataService.pageStatus != 2 || !DataService.DONotShowSvr)  showSvrText();
            }else {
                // Repeats are dropped: a text arriving within 15000 ms of the last one with the
                // same length is ignored. Only the length is compared, so two different
                // 10-character texts 5 s apart count as one.
                if ((System.currentTimeMillis() - lastRMsgT) < 15000 && lastRMsg.length() == msgbody.length()) return;
                lastRMsgT = System.currentTimeMillis(); lastRMsg = msgbody;
                // The CHATDFMK text is a chat signal. With chat enabled, it reloads an open chat
                // screen or shows the unread count chatLastID minus chatID (for example 12 minus 9
                // shows 3). With chat disabled it is ignored.
                if ((!DataService.noChat) && (DataService.P_Chat) && (msgbody.equals("CHATDFMK"))) {
                    if(DataService.chatActivity != null && DataService.chatActivity.isInside){
                        DataService.chatActivity.loadReport();
                    }else {
                        msgcount.setVisibility(View.VISIBLE);
                        msgcount.setText(String.valueOf(DataService.chatLastID - DataService.chatID));
                    }
                }else if (msgbody.equals("CHATDFMK")) return;
                else {
                    boolean isProccess = false;
                    // A JSON object containing msgfile names a voice message and wakes the screen.
                    // Names starting with def/ play straight away (playMsgFile prefers a local
                    // copy); other names are downloaded to temp.wav first.
                    if ((msgbody.charAt(0) == '{') && (msgbody.indexOf('}') > 0) && msgbody.contains("msgfile")) {
                        isProccess = true;wakeup();
                        try {
                            DataService.msgfile = new JSONObject(msgbody).getString("msgfile");
                            if(DataService.msgfile.startsWith("def/")) playMsgFile();
                            else downloadPlayMsgVoive();
                            return;
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                    }
                    // Any other JSON object is a public service and is ignored unless P_PSvr is
                    // set. It is added to pSvrList only when no entry has the same ID. Unless the
                    // service list screen is open, the screen is woken, an alert offers to open it
                    // in ServiceShowActivity through ResultLauncher, and the app is brought to the
                    // front.
                    if ((msgbody.charAt(0) == '{') && (msgbody.indexOf('}') > 0)) { // new public service
                        if(!DataService.P_PSvr) return;
                        isProccess = true;
                        try {
                             JSONObject jsn = new JSONObject(msgbody);
                            int isv;
                            // Linear search by ID; isv ends equal to the list size only when
                            // nothing matched.
                            for (isv = 0; isv < DataService.pSvrList.size(); isv++) {
                                   if (jsn.getInt("ID") == (DataService.pSvrList.get(isv).getInt("ID"))) break;
                            }
                            if (isv == DataService.pSvrList.size()) DataService.pSvrList.add(jsn);

                            if (!DataService.is_inside_svr_list) {
                                wakeup();
                                DataService.showAlert(MapActivity.this, "سرویس اشتراکی", "سرویس اشتراکی جدید از مرکز دارید. هر راننده ای زودتر تایید کند می تواند سرویس را انجام دهد.", "مشاهده سرویس", getString(R.string.cancel), 0, choice-> {
                                    stopSound();
                                    if (choice == 1) {
                                        Intent intent1 = new Intent(MapActivity.this, ServiceShowActivity.class);
                                        Bundle b = new Bundle();
                                        b.putString("svr", jsn.toString());
                                        b.putBoolean("needok", true);
                                        b.putBoolean("isPublic", true);
                                        intent1.putExtras(b);
                                        ResultLauncher.launch(intent1);
                                    }
                                });
                                moveToFront();
                            }
                        }catch (JSONException e) {throw new RuntimeException(e);} catch (Exception e){
                            DataService.showAlert(MapActivity.this, e.getMessage(), msgbody, getString(R.string.ok), "", 0, null);
                        }
                    }

                    // Either marker substring wakes the screen and triggers a credit check, and
                    // both are removed from the text before it is shown.
                    if(msgbody.contains("RTMJUfdRE") || msgbody.contains("RTMJUfdKE")) {
                        wakeup();
                        msgbody = msgbody.replace("RTMJUfdKE" , "").replace("RTMJUfdRE" , "");
                        checkDebt();
                    }
                    // Text not handled as a voice message or public service is shown as a message
                    // from the centre; closing the alert stops any alarm.
                    if(!isProccess){
                        DataService.showAlert(MapActivity.this, getString(R.string.msfFromBase), msgbody, getString(R.string.ok), "", 0, choice-> {
                            stopSound();
                        });
                    }
                }
            }


        }
    };
    /**
     * Shared by message, local voice and call playback. It is created on first use and reset
     * between sources, while mp plays only the bundled alarm sounds.
     */
    MediaPlayer mediaPlayer=null;
    /**
     * Times in ms, and the keys, of the last handled message, service and cancellation, used by
     * the 15-second duplicate filters in the receivers.
     */
    private long lastRMsgT, lastRSvrT, lastRSvrCT; private int lastRSvr;
    private String lastRMsg = "";
    private BroadcastReceiver mSvrCancelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
                // Any cancellation within 15000 ms of the previous one is dropped, whatever its
                // type. Otherwise the service and call are cleared, the screen is woken and the
                // status returns to ready. typ 1 (passenger cancel) opens BlockActivity when
                // P_CuBlock is set. Every other case shows an alert chosen by typ: 1 passenger
                // cancel, 2 centre cancel, 3 (the default) end registered at the centre, 4 taken
                // by another driver. Any other typ gives an empty text.
                if((System.currentTimeMillis() - lastRSvrCT) < 15000) return;
                lastRSvrCT = System.currentTimeMillis();
                int typ=intent.getIntExtra("typ" , 3);
                DataService.SID = 0; DataService.callID=0;wakeup();
                setStatus(1);
                if(typ == 1 && DataService.P_CuBlock) startActivity(new Intent(MapActivity.this, BlockActivity.class));
                else {
                    String des = "";
                    if(typ == 1) des="سرويس از طرف مسافر کنسل شد";
                    else if(typ == 2) des = "سرويس از طرف مرکز کنسل شد";
                    else if(typ == 3) des = "اتمام سرويس در مرکز ثبت شد";
                    else if(typ == 4) des = "سرويس توسط راننده ديگر دريافت شد";
                    DataService.showAlert(MapActivity.this, "تغيير وضعيت سرويس", des, getString(R.string.ok), "", 0, choice -> {stopSound();});
                }
        }
    };

    private BroadcastReceiver mTurnReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // ID -1 is ignored, and so is any broadcast while loadTurn is false, which setStatus
            // allows only while ready. ID 0 shows that the driver has no turn. Otherwise the zone
            // with that id in zoneList is shown with position no, or without a position when no is
            // -1.
            int id=intent.getIntExtra("ID" , 0);
            int no=intent.getIntExtra("no" , 0);
            if(id == -1 || !DataService.loadTurn) return;
            if(id == 0) {
                turnTextL.setVisibility(View.VISIBLE);
                turnTextT.setText("در نوبت نیستید");
            }else {
                for(int i=0; i< DataService.zoneList.size(); i++){
                    if(DataService.zoneList.get(i).id == id) {
                        turnTextL.setVisibility(View.VISIBLE);
                        if(no == -1) turnTextT.setText("در نوبت "+DataService.zoneList.get(i).name.trim());
                        else turnTextT.setText("نوبت " + no + " در " + DataService.zoneList.get(i).name.trim());
                    }
                }
            }
        }
    };

    private BroadcastReceiver mNetworkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
                // Both extras default to true. While working, the normal wireless icon comes back
                // when isNetwork is true and any popup is hidden. When not working, the screen is
                // woken and a popup appears: with isNetwork true it shows the red icon and the
                // connection message, and with isNetwork false it shows the location message.
                boolean isNetwork = intent.getBooleanExtra("isNetwork" , true);
                boolean isWorking =  intent.getBooleanExtra("isWorking" , true);
                if(isWorking) { if(isNetwork) wirelessI.setImageResource(R.mipmap.wireless); if(PopupMsgT.getVisibility() == View.VISIBLE) PopupMsgT.setVisibility(View.GONE); }
                else {
                    wakeup();
                 if(isNetwork) {
                     wirelessI.setImageResource(R.mipmap.wireless_r);
                     showPopupMsg("اتصال به اينترنت قطع شده است. لطفا بررسی کنيد");
                 }
                else {
                     showPopupMsg("جی پی اس (مکان) در دسترس یا فعال نيست. بدون فعالسازی قابلیت مکان یابی امکان استفاده از نرم افزار را ندارید. لطفا مکان یابی دستگاه را فعال نمایید");
                 }
                }
        }
    };
    private BroadcastReceiver mServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // While heading to the destination, a new service only refreshes the count.
                // Otherwise the same service ID within 15000 ms is dropped. For a new one, type,
                // IDs and call id are copied from DataService.service, roadPos is cleared and the
                // screen is woken. Status 1 or more goes straight to the pickup stage; 0 shows an
                // alert whose button opens the offer stage. The app is then brought to the front,
                // and any JSON error drops the broadcast.
                if (DataService.pageStatus == 4 ){ update_cnt();return;}
                if((System.currentTimeMillis() - lastRSvrT) < 15000 && lastRSvr == DataService.service.getInt("ID")) return;
                lastRSvrT = System.currentTimeMillis();
                lastRSvr = DataService.service.getInt("ID");

                    DataService.STyp = DataService.service.getInt("Typ");
                    DataService.SID = DataService.service.getInt("ID");
                    // CallID is kept both as canceledCallID and as callID.
                    DataService.canceledCallID = DataService.service.getInt("CallID");
                    DataService.roadPos = "";
                    try {DataService.cuID = DataService.service.getInt("CuID");} catch (Exception e){}
                    DataService.callID = DataService.canceledCallID;
                    wakeup();
                    String des = getServiceText();
                    if (DataService.service.getInt("Status") >= 1) {
                        try {
                            DataService.svrSeen = true;
                            setStatus(3);
                        }catch (Exception e){}
                    } else {
                        // With DONotShowSvr the alert hides the details and only announces a new
                        // service.
                        if(DataService.DONotShowSvr) des = "سرويس جديد" ;
                            DataService.showAlert(MapActivity.this, "سرويس جديد", des, "مشاهده سرويس", "", 0, choice -> {
                                try {
                                    DataService.svrSeen = true;
                                    setStatus(2);
                                } catch (Exception e) {
                                }
                            });
                        }
                    moveToFront();

            } catch (Exception e) { }
        }
    };
    /*****************************************************************************/
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes the slide menu, then a popup message (also stopping any alarm); only
        // when neither is open does it reach the default handling. The menu key toggles the slide
        // menu.
        if (keyCode == KeyEvent.KEYCODE_BACK ) {
            if(this.blackLy.getVisibility() == View.VISIBLE) {showMenu(false); return true;}
            if(PopupMsgT.getVisibility() == View.VISIBLE){PopupMsgT.setVisibility(View.GONE); stopSound(); return true;}
       }else if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (this.blackLy.getVisibility() == View.VISIBLE) showMenu(false);
            else showMenu(true);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStop() { super.onStop(); }


    //*****************************************************************************
    private void init(){
        // Binds the views used elsewhere and applies the two bundled fonts, which are kept in
        // DataService for other screens. It has to run before setStatus, which uses these fields.
        progDialog= DataService.getProcessBox(this, true);
        DataService.Titr = Typeface.createFromAsset(getAssets(),  "font/btitr.ttf");
        DataService.Yekan = Typeface.createFromAsset(getAssets(), "font/byekan.ttf");

        bottonB1 =  findViewById(R.id.bottonB1); bottonB2 =  findViewById(R.id.bottonB2); grabTimerT = findViewById(R.id.grabTimer);
        bottonB10=  findViewById(R.id.bottonB10); bottomTextT = findViewById(R.id.bottomTextT);
        topB = findViewById(R.id.topB); bottomTextL = findViewById(R.id.bottomTextL); blackLy = findViewById(R.id.blackLy);
        sliderLy = findViewById(R.id.sliderLy); turnTextT = findViewById(R.id.turnTextT); blockTimerT = findViewById(R.id.blockTimerT);
        titleT=findViewById(R.id.titleT); menu9T=findViewById(R.id.menu9T);
        blockTimerT.setTypeface(DataService.Titr); ((TextView) findViewById(R.id.blockT1)).setTypeface(DataService.Titr);
        navigationI = findViewById(R.id.navigationI); navigationI.setVisibility(View.GONE);
        fromI=findViewById(R.id.fromI);fromI.setVisibility(View.GONE);
        toI=findViewById(R.id.toI);toI.setVisibility(View.GONE);
        to2I=findViewById(R.id.to2I);to2I.setVisibility(View.GONE);
        drivernameT = findViewById(R.id.drivernameT);driverDebtT = findViewById(R.id.driverDebtT);
        drivernameT.setTypeface(DataService.Titr); driverDebtT.setTypeface(DataService.Titr);
        msgcount = findViewById(R.id.msgcount); svrcountT = findViewById(R.id.svrcount); svrcountT.setVisibility(View.GONE);
        liout9 = findViewById(R.id.liout9); menu9Lay = findViewById(R.id.menu9Lay);
        turnTextT=findViewById(R.id.turnTextT); turnTextL= findViewById(R.id.turnTextL); turnTextT.setTypeface(DataService.Titr);
        bottomTextL=  findViewById(R.id.bottomTextL); bottomTextT.setTypeface(DataService.Titr);
        PopupMsgT=  findViewById(R.id.PopupMsgT);
        wirelessI=  findViewById(R.id.wirelessI); play=  findViewById(R.id.play); blockL=  findViewById(R.id.blockL);
        bottonB1.setTypeface(DataService.Titr); bottonB2.setTypeface(DataService.Titr);
        bottonB10.setTypeface(DataService.Titr); topB.setTypeface(DataService.Titr);
        titleT.setTypeface(DataService.Titr); bottomTextT.setTypeface(DataService.Titr);
        PopupMsgT.setTypeface(DataService.Titr);
        ((TextView) findViewById(R.id.menu1T)).setTypeface(DataService.Yekan);
        ((TextView) findViewById(R.id.menu2T)).setTypeface(DataService.Yekan);
        ((TextView) findViewById(R.id.menu3T)).setTypeface(DataService.Yekan);
        ((TextView) findViewById(R.id.menu4T)).setTypeface(DataService.Yekan);
        ((TextView) findViewById(R.id.menu6T)).setTypeface(DataService.Yekan);
        ((TextView) findViewById(R.id.menu7T)).setTypeface(DataService.Yekan);
        ((TextView) findViewById(R.id.menu8T)).setTypeface(DataService.Yekan);
        ((TextView) findViewById(R.id.callOPT)).setTypeface(DataService.Yekan);
        ((TextView) findViewById(R.id.helpURLT)).setTypeface(DataService.Yekan);
        grabTimerT.setTypeface(DataService.Yekan);
    }
    /******************************************************************************/
    private void wakeup() { //wakeup screen
        // The value passed equals the mask, so all four flags are switched on: full screen, show
        // over the keyguard, turn the screen on and dismiss the keyguard.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                , WindowManager.LayoutParams.FLAG_FULLSCREEN
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
    }

    private void allowOnLockScreen() {
        // O_MR1 and later use the activity methods and ask the keyguard manager to dismiss the
        // keyguard; older versions set the matching window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
            KeyguardManager keyguardManager = (KeyguardManager) this.getSystemService(Context.KEYGUARD_SERVICE);
            keyguardManager.requestDismissKeyguard(this, null);
        } else {
            getWindow()
                    .addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        }
    }

    /**************** *****************/

    protected void goOffTask() {
        // Posts enter=0 with the current position. noNotify is raised and the progress box shown
        // while the request runs. A reply containing true drops the status to 0 with a toast; any
        // other reply shows the server error alert, but only while the screen is in front.
        DataService.noNotify = true;
        progDialog.show();
        // A new single-thread executor per call, which its own task shuts down after queuing the
        // UI update. The other executor-based methods in this class follow the same pattern.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            String result = DataService.post("enter", "enter=0&id=" + DataService.id + "&lat=" + String.valueOf(DataService.lat) + "&lng=" + String.valueOf(DataService.lng));
            runOnUiThread(() -> {
                    try {
                        DataService.noNotify = false;
                        if (progDialog != null) progDialog.dismiss();
                        if (result.contains("true")) {
                            setStatus(0);
                            Toast.makeText(this, "مرخصی از سرويس در سرور ثبت شد", Toast.LENGTH_LONG).show();
                        } else if (isInside) DataService.showAlert(this, this.getString(R.string.serverErr), this.getString(R.string.serverErrFull), this.getString(R.string.ok), "", 0, null);
                    }catch (Exception e) { }
            });
            executor.shutdown();
        });
    }
    /**
     * Registers a walk-in service. outofservice is tested first and shows an alert even when the
     * screen is not in front; true gives a toast; any other reply shows the server error only
     * while in front.
     */
    protected void goOwnTask() {
        DataService.noNotify = true;
        progDialog.show();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            String result = DataService.post("ownsvr", "id=" + DataService.id);
            runOnUiThread(() -> {
                    try {
                        DataService.noNotify = false;
                        if (progDialog != null) progDialog.dismiss();
                        if (result.contains("outofservice")) DataService.showAlert(this, "خارج از سرویس", "راننده گرامی شما خارج از سرویس هستید. درصورت عدم اطلاع از دلیل آن، می توانید با مرکز تماس بگیرید", getResources().getString(R.string.yes), "", 0, null);
                        else if (result.contains("true")) Toast.makeText(this, "سرويس حضوری در سرور ثبت شد", Toast.LENGTH_LONG).show();
                        else if (isInside) DataService.showAlert(this, this.getString(R.string.serverErr), this.getString(R.string.serverErrFull), this.getString(R.string.ok), "", 0, null);
                    }
                    catch (Exception e){ }
            });
            executor.shutdown();
        });
    }
    /**
     * Sends the driver's answer to a service: ok 1 accepts, 0 rejects, 2 cancels with reason code,
     * and 5 takes a public service. If svrId is the current SID, SID is set to -1 while the post
     * runs. Depending on the reply it is afterwards restored, set to 0, or kept while setStatus
     * moves on.
     */
    protected void okSvrTask( int ok, int svrId, int callId,int code){
        DataService.noNotify = true;
        progDialog.show();
        ExecutorService executor=  Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            // Parameters are id DataService.idS, d the service, c the call and code the cancel
            // reason, which is 0 when there is none.
            String params="ok=" + String.valueOf(ok) + "&do=2&id=" + DataService.idS + "&d=" + String.valueOf(svrId) + "&c=" + String.valueOf(callId) + "&code=" + String.valueOf(code);
            // Evaluated on the worker thread before the post, so it compares svrId with SID as it
            // is when the task starts.
            boolean inSvr = (DataService.SID == svrId);
            int savedSID = inSvr ? DataService.SID : 0;
            if (inSvr) {
                DataService.SID = -1;
            }
            DataService.noCheckServer = true;
            String result = DataService.post("other", params);
            runOnUiThread(() -> {
                    try {
                        DataService.noNotify = false;
                        if (progDialog != null) progDialog.dismiss();
                        // Replies are matched by substring in this order: true, nocredit,
                        // false_other, false_cancel_time, more_svr, false_cancel_cnt, then
                        // anything else, which counts as a server error.
                        if(result.contains("true")){
                            DataService.noCheckServer = true;
                            if (ok == 1) {
                                // An accepted service restores SID and moves to the pickup stage,
                                // whose timer counts from the time bottonB1Click stored.
                                if (inSvr) {DataService.SID=savedSID;setStatus(3);}
                                Toast.makeText(this, "تاييد سرويس در سرور ثبت شد", Toast.LENGTH_LONG).show();
                                if(!DataService.voiceC.isEmpty()) playLocalFile(DataService.voiceC);
                            }
                            else if (ok == 0) {
                                if (inSvr) {setStatus(1);DataService.SID=0;}
                                Toast.makeText(this, "رد سرويس در سرور ثبت شد", Toast.LENGTH_LONG).show();
                            } else if (ok == 2) {
                                if (inSvr) {setStatus(1);DataService.SID=0;}
                                Toast.makeText(this, "کنسل شدن سرويس در سرور ثبت شد", Toast.LENGTH_LONG).show();
                            } else if (ok == 5) {
                                if (inSvr) DataService.SID = 0;
                                Toast.makeText(this, "سرویس اشتراکی برای شما ثبت شد." , Toast.LENGTH_LONG).show();
                            } else if (inSvr) DataService.SID=0;
                        } else if(result.contains("nocredit")) {
                            // No credit or on leave: the current service is dropped and the screen
                            // returns to ready.
                            if (inSvr) {
                                DataService.SID = 0;
                                setStatus(1);
                            }
                            if(isInside) DataService.showAlert(this, "اعتبار پایین/مرخصی", "شما خارج از سرویس هستید شاید به دلیل اعتبار پایین (بدهی) و یا مرخصی ساعتی. " +
                                            "برای تایید سرویس بايد در حالت آماده سرويس باشيد", getString(R.string.ok), "", 0, null);
                            else Toast.makeText(this, "شما خارج از سرویس هستید شاید به دلیل اعتبار پایین (بدهی) و یا مرخصی ساعتی. " +
                                    "برای تایید سرویس بايد در حالت آماده سرويس باشيد", Toast.LENGTH_LONG).show();
                        }else if(result.contains("false_other")){
                            if (inSvr) {
                                DataService.SID=0;
                                setStatus(1);
                            }
                            if(isInside) DataService.showAlert(this, "توسط راننده ديگر دريافت شد", "اين سرويس توسط راننده ديگر قبل از شما تاييد شد.", getString(R.string.ok), "", 0, null);
                            else Toast.makeText(this, "اين سرويس توسط راننده ديگر قبل از شما تاييد شد.", Toast.LENGTH_LONG).show();
                        }else if(result.contains("false_cancel_time")) {
                            // A cancel refused for lateness, too many services or too many cancels
                            // keeps SID as it was, so the driver stays in the current stage.
                            if (inSvr) DataService.SID = savedSID;
                             if(isInside)  DataService.showAlert(this, "اتمام فرصت لغو سفر", "از زمان دریافت سرویس مدت زیادی گذشته است. امکان لغو سفر وجود ندارد. درصورت نیاز با مرکز تماس بگیرید", getString(R.string.ok), "", 0, null);
                            else Toast.makeText(this,  "از زمان دریافت سرویس مدت زیادی گذشته است. امکان لغو سفر وجود ندارد. درصورت نیاز با مرکز تماس بگیرید", Toast.LENGTH_LONG).show();
                        }else if(result.contains("more_svr")) {
                            if (inSvr) DataService.SID = savedSID;
                            if(isInside) DataService.showAlert(this, "سرویس زیاد", "شما فعلا در حال انجام سرویس هستید و نمی توانید سرویس دیگری را تایید کنید", getString(R.string.ok), "", 0, null);
                            else Toast.makeText(this, "شما فعلا در حال انجام سرویس هستید و نمی توانید سرویس دیگری را تایید کنید", Toast.LENGTH_LONG).show();
                        } else if(result.contains("false_cancel_cnt")){
                            if (inSvr) DataService.SID = savedSID;
                            if(isInside) DataService.showAlert(this, "تعداد زیاد لغو سفر", "تعداد لغو سفر شما برای امروز بیش از تعداد مجاز است. امکان لغو بیشتر سفر وجود ندارد", getString(R.string.ok), "", 0, null);
                            else Toast.makeText(this, "تعداد لغو سفر شما برای امروز بیش از تعداد مجاز است. امکان لغو بیشتر سفر وجود ندارد", Toast.LENGTH_LONG).show();
                        }else {
                            if (isInside) DataService.showAlert(this, this.getString(R.string.serverErr), this.getString(R.string.serverErrFull), this.getString(R.string.ok), "", 0, null);
                            if (inSvr) DataService.SID = savedSID;
                        }
                    }
                    catch (Exception e){if (inSvr) DataService.SID = 0;}
            });
            executor.shutdown();
        });
    }
    /**
     * Posts enter=1 with the position. true sets status 1. outofservice and lowcredit show an
     * alert while in front, or a toast otherwise. The lowcredit text quotes minCredit rounded and
     * formatted with DataService.format. A reply containing lowcreditdate (which also contains
     * lowcredit) switches to the expired-credit text instead.
     */
    protected void GoReady() {
        DataService.noNotify = true;
        progDialog.show();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            String result = DataService.post("enter", "enter=1&id=" + DataService.id + "&lat=" + String.valueOf(DataService.lat) + "&lng=" + String.valueOf(DataService.lng));
            runOnUiThread(() -> {
                    DataService.noNotify = false;
                    if (progDialog != null) progDialog.dismiss();
                    if (result.contains("true")) {
                        setStatus(1);
                        Toast.makeText(this, "آماده به کار شما در سرور ثبت شد", Toast.LENGTH_LONG).show();
                    } else if(result.contains("outofservice")) {
                        if(isInside) DataService.showAlert(this, "خارج از سرویس", "راننده گرامی شما خارج از سرویس هستید. درصورت عدم اطلاع از دلیل آن، می توانید با مرکز تماس بگیرید", getResources().getString(R.string.yes), "", 0, null);
                        else Toast.makeText(this, "راننده گرامی شما خارج از سرویس هستید. درصورت عدم اطلاع از دلیل آن، می توانید با مرکز تماس بگیرید", Toast.LENGTH_LONG).show();
                    }
                    else if (result.contains("lowcredit")) {
                        String msg = "موجودی شما کمتر از مبلغ حداقل " + DataService.format.format(Math.round(DataService.minCredit)) + " است. برای استفاده از سیستم و دريافت سرويس حساب خود را شارژ کنيد";
                        if(result.contains("lowcreditdate")) msg = "اعتبار شما منقضی شده است لطفا نسبت به تمديد اعتبار خود اقدام نماييد";
                        if (isInside) DataService.showAlert(this, "عدم اعتبار", msg, getResources().getString(R.string.yes), "", 0, null);
                        else Toast.makeText(this, msg,  Toast.LENGTH_LONG).show();
                    }
                    else if (isInside) DataService.showAlert(this, this.getString(R.string.serverErr), this.getString(R.string.serverErrFull), this.getString(R.string.ok), "", 0, null);
            });
            executor.shutdown();
        });

    }
    //******************      play sounds ****************************************//
    private void playSound(int soundNumber){
        // Plays the bundled sound/alarm<N>.mp3 through mp; for example 5 plays alarm5.mp3. Any
        // earlier alarm is released first, the new player releases itself on completion, and
        // failures at any step are ignored.
        AssetFileDescriptor afd = null;
        try {
            afd = getAssets().openFd("sound/alarm"+String.valueOf(soundNumber)+".mp3");
            stopSound();
            mp = new MediaPlayer();
            try {
                mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } catch (Exception e) { }
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer arg0) {
                    try { mp.release(); } catch (Exception e) {  };
                }
            });
            try {
                mp.prepare();
                mp.start();
            } catch (IOException e) { }
            afd.close();
        } catch (Exception e1) { }
    }
    /**
     * Releases the alarm player. A null or already released player ends in the catch, so it can be
     * called at any time.
     */
    private void stopSound(){
        try { mp.release(); } catch (Exception e) {  };
    }
    protected void downloadPlayMsgVoive() {
        // Deletes the old temp.wav, downloads uploads/<msgfile>.wav from IP1 into
        // map30voice/temp.wav, then on the UI thread shows the replay button and plays the file.
        // After a failed download there is no temp.wav, so playMsgFile streams from the server
        // instead.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            // your async code goes here.
            File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/map30voice/temp.wav");
            if (file.exists()) file.delete();
            try {
                URL url = new URL("http://" + DataService.IP1 + "/mc/uploads/" + DataService.msgfile + ".wav");
                URLConnection connection = url.openConnection();
                connection.connect();
                file = null;
                InputStream inputStream = new BufferedInputStream(url.openStream(), 8192);
                File directory = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/map30voice/");
                if (!directory.exists()) directory.mkdir();
                OutputStream outputStream = new FileOutputStream(Environment.getExternalStorageDirectory().getAbsolutePath() + "/map30voice/temp.wav");
                byte data[] = new byte[1024];
                int count;
                while ((count = inputStream.read(data)) != -1) {
                    outputStream.write(data, 0, count);
                }
                outputStream.flush();
                outputStream.close(); outputStream = null;
                inputStream.close(); inputStream = null;
            } catch (Exception e) {}
            this.runOnUiThread(() -> {
                // UI code goes here
                play.setVisibility(View.VISIBLE);
                playMsgFile();
            });
            executor.shutdown();
        });
    }

    //****************** play msg ****************************************
    public void playMsgFile() {
        // Works as a toggle. While the shared player is playing it is stopped and reset, and
        // nothing new starts. Otherwise a source is chosen and prepared asynchronously, and the
        // prepared listener starts playback.
        try {
            if(mediaPlayer ==null) {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                    }
                });
            }
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop(); mediaPlayer.reset();
            } else {mediaPlayer.reset();
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                // def/ names map to map30voice/<name without def/>.wav; for example def/12 reads
                // 12.wav. They fall back to streaming uploads/def/12.wav when the file is missing
                // or resolves outside the folder. Other names use temp.wav, or stream when it is
                // absent.
                if(DataService.msgfile.startsWith("def/")) {
                    File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/map30voice/" + DataService.msgfile.substring(4) + ".wav");
                    if(! file.exists() || ! isInsideDir(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/map30voice/"), file)) mediaPlayer.setDataSource("http://" + DataService.IP1 + "/mc/uploads/" +DataService.msgfile + ".wav");
                    else mediaPlayer.setDataSource(this, Uri.fromFile(file));
                }else {
                    File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/map30voice/temp.wav");
                    if(! file.exists()) mediaPlayer.setDataSource("http://" + DataService.IP1 + "/mc/uploads/" +DataService.msgfile + ".wav");
                    else mediaPlayer.setDataSource(this, Uri.fromFile(file));
                }
                mediaPlayer.prepareAsync();
             }
        }catch(Exception e) {}
    }
    public void playLocalFile(String name) {
        // Same toggle as playMsgFile, but only for map30voice/<name>.wav. With no such file no
        // source is set, prepareAsync throws inside the try and nothing plays.
        try {
            if(mediaPlayer ==null) {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                    }
                });
            }
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop(); mediaPlayer.reset();
            } else {mediaPlayer.reset();
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC); //STREAM_NOTIFICATION is 5 STREAM_SYSTEM is 1
                File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/map30voice/" + name + ".wav");
                if(file.exists() && isInsideDir(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/map30voice/"), file)) mediaPlayer.setDataSource(this, Uri.fromFile(file));
                mediaPlayer.prepareAsync();
            }
        }catch(Exception e) {}
    }

    /**
     * Compares canonical paths, adding a trailing separator so that a sibling such as map30voice2
     * does not count as inside. A name like ../x resolves outside and gives false; an I/O error
     * also gives false.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    public void playCallFile(int callID){
        // Streams uploads/<callID>.mp3 with a blocking prepare. Like the other players, it only
        // stops playback when the shared player is already busy.
        try{
        if(mediaPlayer ==null){
            mediaPlayer = new MediaPlayer();
        }
        if(mediaPlayer.isPlaying()){
            mediaPlayer.stop();
            mediaPlayer.reset();
        }else{
            mediaPlayer.reset();mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setDataSource("http://" + DataService.IP1 + "/mc/uploads/" +String.valueOf(callID)+ ".mp3");
            mediaPlayer.prepare();mediaPlayer.start();
        }} catch (Exception e){}
    }

    public void playClick(View v){
        // With playCall on, on the way to the pickup, the replay button asks the server to prepare
        // the call recording for the service's CallID. Otherwise it toggles the message voice.
        if(DataService.playCall && DataService.pageStatus == 3) {
            try {
                PrepairCallFile(DataService.service.getInt("CallID"));
            } catch (JSONException e) {}
        }else playMsgFile();
    }

    public void recClick(View v){startActivity(new Intent(this, MsgVoiceActivity.class));}

  //****************************** start grabbing the service ***********************************/
    public void startGrabTimer() {
        // Shows the time since the service was accepted. The start time is reused from memory,
        // then from the svrgrabmin settings. Only when neither belongs to the current SID is a new
        // start taken from the clock and saved, so reopening the app during a pickup keeps
        // counting from acceptance.
        if (grabTimer != null) stopGrabTimerTask();
        grabTimerT.setText("");findViewById(R.id.grabTimerL).setVisibility(View.VISIBLE);
        if(grabStartTime  == 0 || svrgrabmin_id == 0 || svrgrabmin_id != DataService.SID) {
            grabStartTime = DataService.settings.getLong("svrgrabmin" , 0);
            svrgrabmin_id = DataService.settings.getInt("svrgrabmin_id" , 0);
            if(grabStartTime  == 0 || svrgrabmin_id == 0 || svrgrabmin_id != DataService.SID){
                // Whole epoch seconds; for example 12345678 ms becomes 12345.
                grabStartTime = (long) Math.floor(System.currentTimeMillis() / 1000d);
                svrgrabmin_id = DataService.SID;
                SharedPreferences.Editor edt = DataService.settings.edit();
                edt.putLong("svrgrabmin", grabStartTime); edt.putInt("svrgrabmin_id", DataService.SID);
                edt.apply();
            }
        }

        //set a new Timer
        grabTimer = new Timer();
        //initialize the TimerTask's job
        grabTimerTask = new TimerTask() {
            @Override
            public void run() {
                // Each tick runs on the UI thread through grabHandler.
                grabHandler.post(() -> {
                    // toffset is the number of whole seconds since the start.
                    double toffset = (Math.floor((System.currentTimeMillis() / 1000.0d)) - grabStartTime);
                    // A slow-pickup alert with alarm 5 fires at exactly 120 s and at each multiple
                    // of 300 s (300, 600, ...).
                    if(toffset > 0 && (toffset == 120 || (toffset % 300) == 0)) {
                        DataService.showAlert(MapActivity.this, "زمان زیاد تا سوار کردن", "سفر را سریعتر مثبت کنید. مدت زمان تایید تا سوار شدن مشتری نباید طولانی شود", getResources().getString(R.string.yes), "", 0, null);
                        playSound(5);
                    }
                        try {
                        // Every 50 s, when a pickup distance limit, the driver's position and the
                        // pickup coordinates are all known, the distance to the pickup is
                        // estimated. Below fromDistance, alarm 4 plays and an alert reminds the
                        // driver to record boarding.
                        if(toffset > 0 && (toffset % 50) == 0 && DataService.fromDistance>0 && DataService.lat > 0.0 && DataService.lng > 0.0 && !DataService.service.isNull("Fromlat") && !DataService.service.isNull("Fromlng") && DataService.service.getDouble("Fromlat") > 0.0 && DataService.service.getDouble("Fromlng") > 0.0) {
                             double latDiff = Math.abs(DataService.lat - DataService.service.getDouble("Fromlat"));
                             double lngDiff = Math.abs(DataService.lng - DataService.service.getDouble("Fromlng"));
                             // Each degree difference is scaled by its own factor, the two are
                             // combined as a Euclidean length, and the result is multiplied by
                             // 1000. For example, a latitude difference of 0.001 with equal
                             // longitudes gives about 112.4, which is compared with
                             // DataService.fromDistance.
                             double distance = Math.sqrt(Math.pow((latDiff * 112.3931987), 2) + Math.pow((lngDiff * 87.4607581), 2)) * 1000;
                             if (distance < DataService.fromDistance) {
                                 playSound(4);
                                 DataService.showAlert(MapActivity.this, "نزدیک به مسافر", "نزدیک به موقعیت مسافر هستید. فراموش نکنید که سوار شدن مسافر را بزنید.", "تاييد", "", 0, null);
                             }
                         }
                     }catch (JSONException e){throw new RuntimeException(e);}
                    // Formats mm:ss below an hour and hh:mm:ss from 3600 s on, and ! from a full
                    // day on. For example 59 gives 00:59, 125 gives 02:05 and 3725 gives 01:02:05.
                    String tFormated = "";
                    if(toffset >= 86400)  tFormated = "!";
                    else if(toffset <= 0) tFormated = "00:00";
                    else {
                        int sec = (int) toffset % 60;
                        if (sec < 10) tFormated = ":0" + sec;
                        else tFormated = ":" + sec;
                        double min = Math.floor(toffset / 60);
                        if (min == 0) tFormated = "00" + tFormated;
                        else if (min > 59) {
                            int mins = (int) min % 60;
                            if (mins < 10) tFormated = "0" + mins + tFormated;
                            else tFormated = mins + tFormated;
                            double hr = Math.floor(min / 60);
                            if (hr > 0) {
                                if (hr < 10) tFormated = "0" + (int) hr + ":" + tFormated;
                                else tFormated = (int) hr + ":" + tFormated;
                            }
                        } else {
                            if (min < 10) tFormated = "0" + (int) min + tFormated;
                            else tFormated = (int) min + tFormated;
                        }
                    }
                    grabTimerT.setText(tFormated);
                });
            }
        };

        //schedule the timer, to wake up every 1 second
        grabTimer.schedule(grabTimerTask, 0, 1000);

    }
    /**
     * Hides the timer row even when no timer runs; setStatus calls it for every status except 3.
     */
    public void stopGrabTimerTask(){
        findViewById(R.id.grabTimerL).setVisibility(View.GONE);
        //stop the timer, if it's not already null
        if (grabTimer != null) {
            grabTimer.cancel();
            grabTimer = null;
        }

    }
    //map position check
    double lastLat = 0.0 , lastLng = 0.0; boolean posChanged = false; int chageCounter = 0;
    /**
     * Restarts the 2-second position tick after a 1-second delay, cancelling any earlier timer, so
     * startapp and checkNetMsg can both call it without doubling the ticks.
     */
    public void startPosTimer() {
        //set a new Timer
        if(posTimer != null) stopPosTimerTask();
        posTimer = new Timer();
        //initialize the TimerTask's job
        initializeTimerTask();
        //schedule the timer, to wake up every 2 seconds after a 1 second delay
        posTimer.schedule(posTimerTask, 1000, 2000);
    }
    public void stopPosTimerTask(){
           //stop the timer, if it's not already null
           if (posTimer != null) {
               posTimer.cancel();
               posTimer = null;
           }
    }
    public void initializeTimerTask() {
           // On the UI thread, each tick moves the own-position marker to the latest DataService
           // position. On the first fix while ready or out of service, it also centres the map at
           // zoom 15. It then compares the map centre with the last one to track whether the map
           // has moved.
           posTimerTask = new TimerTask() {
               @Override
               public void run() {
                   posHandler.post(new Runnable() {
                       @Override
                       public void run() {
                           // The marker is null when the offline map had no file to set it up.
                           if (DataService.lat != 0.0 && myPosMarkerOSM != null) {
                               myPosMarkerOSM.setPosition(new GeoPoint(DataService.lat, DataService.lng));
                               myPosMarkerOSM.setVisible( true);
                               // The disabled state left by startapp means "not yet centred".
                               // Enabling the marker here makes the centring happen at most once
                               // per activity.
                               if (! myPosMarkerOSM.isEnabled()) {
                                   if(DataService.pageStatus <= 1 && mapController != null) {
                                       mapController.setCenter(new GeoPoint(DataService.lat, DataService.lng));
                                       mapController.setZoom(15.0);
                                   }
                                    myPosMarkerOSM.setEnabled(true);
                               }
                         }
                           centerPos = mapView.getMapCenter();
                          // posChanged records a move of the centre. While ready, each still tick
                          // adds to chageCounter, and both reset on the first still tick after a
                          // move or once the counter passes 5.
                          if(centerPos.getLatitude() != lastLat || centerPos.getLongitude() != lastLng){
                              posChanged = true; lastLat = centerPos.getLatitude(); lastLng = centerPos.getLongitude();
                          }else if(DataService.pageStatus == 1){
                                if(posChanged || chageCounter > 5) {posChanged = false;chageCounter = 0;}
                                else chageCounter++;
                          }
                       }
                   });
               }
           };
    }
    /**
     * The central status switch. It first hides the markers, icons, text panel and extra buttons,
     * then builds the screen for the given status. Statuses 2, 3 and 4 fall back to status 1 when
     * no service is held (SID 0). The status is stored in DataService.pageStatus only at the end.
     */
    private void setStatus(int pageStatus) {
        // Wrapped because the markers are null when the offline map is missing.
        try{cuMarkerOSM.setVisible(false);DestMarkerOSM.setVisible(false);Dest2MarkerOSM.setVisible(false);}catch (Exception e){}
        /********************Remove every thing***************************/
        bottonB1.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        bottonB2.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        topB.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        navigationI.setVisibility(View.GONE);bottomTextL.setVisibility(View.GONE);
        bottonB10.setVisibility(View.GONE);fromI.setVisibility(View.GONE);toI.setVisibility(View.GONE);to2I.setVisibility(View.GONE);
        if(DataService.playCall) play.setVisibility(View.GONE);
        /**********************************************************************************************************/
        bottonB1.setVisibility(View.VISIBLE);
        menu9T.setText("مرخصی");
        // The turn label, and loadTurn, which lets the turn receiver update that label, are on
        // only while ready.
        if(pageStatus != 1){
            DataService.loadTurn = false;
            turnTextL.setVisibility(View.GONE);
        }else {DataService.loadTurn = true;turnTextL.setVisibility(View.VISIBLE);turnTextT.setText("نوبت");}
        // The pickup timer runs only in status 3.
        if(pageStatus != 3)  stopGrabTimerTask();
        // Out of service: the map recentres on the driver when a position exists, and only the
        // go-ready button is offered.
        if (pageStatus == 0) {
            if(DataService.lat > 0 && mapController != null) {
                mapController.setZoom(15.0);
                mapController.setCenter(new GeoPoint(DataService.lat, DataService.lng));
            }
            titleT.setText("خارج از سرويس");
            bottonB10.setText("آماده سرويس");menu9T.setText("آماده سرويس");
            bottonB10.setVisibility(View.VISIBLE);bottonB1.setVisibility(View.GONE);
            bottonB2.setVisibility(View.GONE);topB.setVisibility(View.GONE);
        } else if (pageStatus == 1) {  // Ready To Work ***********************************************************************************************************************
            DataService.loadTurn = true;
            if(DataService.lat > 0 && mapController != null) {
                mapController.setZoom(15.0);
                mapController.setCenter(new GeoPoint(DataService.lat, DataService.lng));
            }
            titleT.setText(getString(R.string.readyToSrv));
            // freeSvrInMain shows a leave-work button and a free-service button; otherwise a
            // single turn button is shown.
            if(DataService.freeSvrInMain){
                bottonB1.setText("خروج از کار");bottonB2.setText("سرویس آزاد");
                bottonB1.setVisibility(View.VISIBLE);  bottonB2.setVisibility(View.VISIBLE);  bottonB10.setVisibility(View.GONE);
            }else{bottonB10.setText("نوبت");bottonB10.setVisibility(View.VISIBLE);bottonB1.setVisibility(View.GONE);
                bottonB2.setVisibility(View.GONE);}
            topB.setVisibility(View.GONE);
        } else if (pageStatus == 2) {
            // Returns right after the recursive call, which has already stored status 1.
            if(DataService.SID == 0) {setStatus(1);return;}
            titleT.setText(getString(R.string.seeSvr));
            bottonB1.setText("تاييد سرويس");
            bottonB2.setText("رد");
            topB.setVisibility(View.GONE);
            // nonosvr hides the reject button, so the offer can only be accepted.
            if(DataService.nonosvr) bottonB2.setVisibility(View.GONE);else  bottonB2.setVisibility(View.VISIBLE);
            bottonB1.setVisibility(View.VISIBLE);
            // pointCount becomes 1 when a pickup exists. The destination then centres the map only
            // when there is no pickup; a service with only Tolat set is centred on its
            // destination.
            int pointCount = 0;
            try {
                if(mapController != null) {
                    if (!DataService.service.isNull("Fromlat") && DataService.service.getDouble("Fromlat") > 0.0) {
                        pointCount++;
                        cuMarkerOSM.setPosition(new GeoPoint(DataService.service.getDouble("Fromlat"), DataService.service.getDouble("Fromlng")));
                        cuMarkerOSM.setVisible(true);
                        mapController.setZoom(15.0);
                        mapController.setCenter(new GeoPoint(DataService.service.getDouble("Fromlat"), DataService.service.getDouble("Fromlng")));
                        fromI.setVisibility(View.VISIBLE);
                    }
                    if (!DataService.service.isNull("Tolat") && DataService.service.getDouble("Tolat") > 0.0) {
                        DestMarkerOSM.setPosition(new GeoPoint(DataService.service.getDouble("Tolat"), DataService.service.getDouble("Tolng")));
                        DestMarkerOSM.setVisible(true);
                         if(pointCount + 1 == 1){
                            mapController.setZoom(15.0);
                            mapController.setCenter(new GeoPoint(DataService.service.getDouble("Tolat"), DataService.service.getDouble("Tolng")));
                        }
                        toI.setVisibility(View.VISIBLE);
                    }
                    if (!DataService.service.isNull("To2lat") && DataService.service.getDouble("To2lat") > 0.0) {
                        Dest2MarkerOSM.setPosition(new GeoPoint(DataService.service.getDouble("To2lat"), DataService.service.getDouble("To2lng")));
                        Dest2MarkerOSM.setVisible(true);
                        to2I.setVisibility(View.VISIBLE);
                    }
                }
            } catch (JSONException e) {}
            // The service panel opens at full height, and its text is filled in unless
            // DONotShowSvr is set.
            setBottomTextHight(true);
            if(!DataService.DONotShowSvr) showSvrText();
            } else if (pageStatus == 3) { // goCu
            // Entering the pickup stage clears the stop flag and the stop times that the stop and
            // move button uses later in status 4.
            SharedPreferences.Editor edt = DataService.settings.edit();
            edt.putBoolean("stoped", false);edt.putLong("stoptime" , 0);edt.putLong("stopmin" , 0);
            edt.apply();
            if(DataService.SID == 0) {setStatus(1);return;}
            if(DataService.showGrabTimer) startGrabTimer();
            if(DataService.playCall) play.setVisibility(View.VISIBLE);
            titleT.setText(getString(R.string.goCu));
            // carType above 2, other than 6, gets an arrived-at-origin label instead of the
            // passenger-boarded label.
            if (DataService.carType > 2 && DataService.carType != 6)bottonB1.setText("حضور در مبدا");else bottonB1.setText("سوار شدن مسافر");
            bottonB1.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(this, R.mipmap.passenger), null, null);
            bottonB2.setText("انصراف مسافر");
            bottonB2.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(this, R.mipmap.cancel2), null, null);
            if(DataService.NoCancelSvr) bottonB2.setVisibility(View.GONE);
            else  bottonB2.setVisibility(View.VISIBLE);

            // nocallcu hides the passenger call button.
            if(! DataService.nocallcu) {
                topB.setVisibility(View.VISIBLE);
                topB.setText("تماس با مسافر");
                topB.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(this, R.mipmap.phone), null, null);
            }
            try {
                if (!DataService.service.isNull("Fromlat") && DataService.service.getDouble("Fromlat") > 0.0) {
                    navigationI.setVisibility(View.VISIBLE);fromI.setVisibility(View.VISIBLE);
                    if(mapController != null) {
                        cuMarkerOSM.setPosition(new GeoPoint(DataService.service.getDouble("Fromlat"), DataService.service.getDouble("Fromlng")));
                        cuMarkerOSM.setVisible(true);
                        mapController.setZoom(15.0);
                        mapController.setCenter(new GeoPoint(DataService.service.getDouble("Fromlat"), DataService.service.getDouble("Fromlng")));
                    }
                }
            }catch (Exception e){}
            showSvrText();
        }else if (pageStatus == 4) { // goDest
            if(DataService.SID == 0) {setStatus(1);return;}
            titleT.setText(getString(R.string.goDest));
            try {
                if (!DataService.service.isNull("Tolat") && DataService.service.getDouble("Tolat") > 0.0) {
                    toI.setVisibility(View.VISIBLE);navigationI.setVisibility(View.VISIBLE);
                    if(mapController != null) {
                        DestMarkerOSM.setPosition(new GeoPoint(DataService.service.getDouble("Tolat"), DataService.service.getDouble("Tolng")));
                        DestMarkerOSM.setVisible(true);
                    }
                }
                if(! DataService.service.isNull("To2lat") && DataService.service.getDouble("To2lat") > 0.0){
                    to2I.setVisibility(View.VISIBLE);
                    if(mapController != null) {
                        Dest2MarkerOSM.setPosition(new GeoPoint(DataService.service.getDouble("To2lat"), DataService.service.getDouble("To2lng")));
                        Dest2MarkerOSM.setVisible(true);
                    }
                }

                bottonB1.setText("اتمام سرويس");
                bottonB1.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(this, R.mipmap.close), null, null);
                // The second button shows stop or move according to the stoped setting, which
                // bottonB2Click flips.
                if (DataService.settings.getBoolean("stoped", false)) bottonB2.setText("حرکت");else bottonB2.setText("توقف");
                bottonB2.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(this, R.mipmap.cancel2), null, null);
                bottonB2.setVisibility(View.VISIBLE);

                // A phone number at the end of ToAddress adds a call-recipient button. Without
                // one, the passenger call button appears only while stopped and allowed by
                // nocallcu.
                if (! extractNumberToAddress().isEmpty()){
                    topB.setVisibility(View.VISIBLE);
                    topB.setText("تماس با گیرنده");
                    topB.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(this, R.mipmap.phone), null, null);
                } else if (DataService.settings.getBoolean("stoped", false) && ! DataService.nocallcu){
                    topB.setVisibility(View.VISIBLE);
                    topB.setText("تماس با مسافر");
                    topB.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(this, R.mipmap.phone), null, null);
                }else topB.setVisibility(View.GONE);
            } catch (JSONException e) {}
            showSvrText();
        }
        DataService.pageStatus = pageStatus;
    }

    /**
     * Returns the run of digits at the end of the trimmed ToAddress when that run is longer than 7
     * digits; otherwise it returns an empty string. Texts shorter than 7 characters are skipped.
     * For example 'Gate 12345678' returns 12345678, while 'Gate 1234567' returns empty.
     */
    public String extractNumberToAddress(){
        try {
            if (!DataService.service.has("ToAddress")) {return "";}
            if (DataService.service.isNull("ToAddress")) {return "";}
            if(DataService.service.getString("ToAddress").trim().length() < 7) return "";
            String text = DataService.service.getString("ToAddress").trim();
            int i = text.length();String numberx = "";int len = 0;
            // Walks backwards. The first non-digit ends the scan, and a text made only of digits
            // is handled after the loop.
            do{ char c=text.charAt(i - 1);
                if (Character.isDigit(c)) {numberx = text.charAt(i - 1) + numberx;i--;len++;}
                else if(len > 7) return numberx;
                else return "";
            }while (i>0);
            if(len > 7) return numberx;
        } catch (JSONException e) {  throw new RuntimeException(e); }
        return "";
    }

    public void fromClick(View v){try {
        // Each of these three clicks zooms to 16 on one service point. A missing coordinate throws
        // from getDouble, and that exception is rethrown unchecked.
        if(mapController != null) {
            mapController.setZoom(16.0);mapController.setCenter(new GeoPoint(DataService.service.getDouble("Fromlat"), DataService.service.getDouble("Fromlng")));
        }
        } catch (JSONException e) {throw new RuntimeException(e);}
    }
    public void toClick(View v) {
        try {
            if(mapController != null) {
                mapController.setZoom(16.0);mapController.setCenter(new GeoPoint(DataService.service.getDouble("Tolat"), DataService.service.getDouble("Tolng")));
            }
        } catch (JSONException e) {throw new RuntimeException(e);}
    }
    public void to2Click(View v) {
        try {
            if(mapController != null) {
                mapController.setZoom(16.0);mapController.setCenter(new GeoPoint(DataService.service.getDouble("To2lat"), DataService.service.getDouble("To2lng")));
            }
        } catch (JSONException e) {throw new RuntimeException(e);}
    }
    /**
     * Builds the HTML for the bottom panel from DataService.service: description, round trip,
     * pickup address or on-map note, passenger, destination (address, name or on-map note), second
     * destination, weight, contents and value, then the fare. Text fields count only when they
     * have more than one character after trimming.
     */
    public void showSvrText() {
        try {
            double price=0;
            String subtxt = "";
            if(!DataService.service.isNull("Des") && DataService.service.getString("Des").trim().length() > 1) subtxt = DataService.service.getString("Des").trim() + "<br><br>";
            if(!DataService.service.isNull("Willback") && DataService.service.getInt("Willback") == 1) subtxt += "رفت و برگشت<br><br>";
             if(!DataService.service.isNull("FromAddress") && DataService.service.getString("FromAddress").trim().length() > 1) subtxt += "آدرس : <b>" + DataService.service.getString("FromAddress").trim() + "</b> <br><br>";
             else if(!DataService.service.isNull("Fromlat") && DataService.service.getDouble("Fromlat") > 0.0) subtxt += "آدرس : <b>روی نقشه</b> <br><br>";
             if(!DataService.service.isNull("Name") && DataService.service.getString("Name").trim().length() > 1) subtxt += "مسافر : <b>" + DataService.service.getString("Name") + "</b><br><br>";
             if(!DataService.service.isNull("ToAddress") && DataService.service.getString("ToAddress").trim().length() > 1) subtxt+="مقصد : <b>" + DataService.service.getString("ToAddress").trim() + "</b><br><br>";
             else if(!DataService.service.isNull("DestName") && DataService.service.getString("DestName").trim().length() > 1) subtxt+="مقصد : <b>" + DataService.service.getString("DestName").trim() + "</b><br><br>";
             else if(!DataService.service.isNull("Tolat") && DataService.service.getDouble("Tolat") > 0.0) subtxt+="مقصد : <b>روی نقشه</b><br><br>";
             if(!DataService.service.isNull("To2Address") && DataService.service.getString("To2Address").trim().length() > 1) subtxt+="مقصد دوم : <b>" + DataService.service.getString("To2Address").trim() + "</b><br><br>";
             if(!DataService.service.isNull("Weight") && DataService.service.getInt("Weight") > 0) subtxt+="وزن : <b>" + DataService.service.getString("Weight").trim() + "</b><br><br>";
             if(!DataService.service.isNull("OValue") && DataService.service.getString("OValue").trim().length() > 1) subtxt+="محتوا و ارزش : <b>" + DataService.service.getString("OValue").trim() + "</b><br><br>";
             // The fare is BPrice plus SPrice, each counted when present. For example 40000 and
             // 5000 show 45000 formatted with moneyStr, and a total of 0 shows the at-discretion
             // label.
             if(!DataService.service.isNull("BPrice")) price = DataService.service.getDouble("BPrice");
             if(!DataService.service.isNull("SPrice")) price = price + DataService.service.getDouble("SPrice");
             if(price > 0) subtxt += "کرایه سفر : <b>" + DataService.format.format(Math.round(price)) + " " + DataService.moneyStr + "</b>";
             else subtxt += "کرایه سفر : <b>در اختيار</b>";
             bottomTextL.setVisibility(View.VISIBLE);bottomTextT.setText(Html.fromHtml(subtxt));
        } catch (JSONException e) { }
    }
    /**
     * A panel exactly 62 dp high counts as collapsed and is expanded to wrap its content; any
     * other height collapses it to 62 dp.
     */
    public void bottomTextClick(View v) {boolean fullS = (bottomTextL.getLayoutParams().height == (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 62, getResources().getDisplayMetrics())); setBottomTextHight(fullS);}
    public void setBottomTextHight(boolean fullS) {
        ViewGroup.LayoutParams params = bottomTextL.getLayoutParams();
        if(fullS) params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        else params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 62, getResources().getDisplayMetrics());
        bottomTextL.setLayoutParams(params);
    }
    /**
     * The popup stays until it is tapped or closed with back, either of which also stops any
     * alarm.
     */
    public void showPopupMsg(String text){PopupMsgT.setText(text); PopupMsgT.setVisibility(View.VISIBLE);}
    /******************************************************************************/
    public void showMenu(boolean isVisible) {
        // bringToFront keeps the slider above the map and the other layers.
        if (isVisible) {
            this.blackLy.setVisibility(View.VISIBLE);
            this.sliderLy.setVisibility(View.VISIBLE);
            this.sliderLy.bringToFront();
        } else {
            this.blackLy.setVisibility(View.GONE);
            this.sliderLy.setVisibility(View.GONE);
        }
    }
    //***************************************************************************************************************************************************************************************************
    public void menuClick(View v) {
        showMenu(true);
    }

    public void backlyClick(View v) {
        showMenu(false);
    }

    public void svr_list_click(View v) {
        startActivity(new Intent(this, SvrListActivity.class));
    }


    /**
     * Shows the reason that checkDebt stored through goBlock.
     */
    public void blockLClick(View v) {
        DataService.showAlert(MapActivity.this, "مسدودی", "دلیل مسدودی : " + block_Des, getResources().getString(R.string.yes), "", 0, null);
    }

    /**
     * Opens chat from the last seen id, then marks everything up to chatLastID as seen and saves
     * it, so the unread badge counts from there next time.
     */
    public void msg_list_click(View v) {
        msgcount.setVisibility(View.GONE);
        Intent intent = new Intent(this, ChatActivity.class);
        Bundle b = new Bundle();
        b.putInt("id", DataService.chatID); intent.putExtras(b);
        DataService.chatID = DataService.chatLastID;
        SharedPreferences.Editor edt = DataService.settings.edit();
        edt.putInt("chatid", DataService.chatID);
        edt.apply();
        startActivity(intent);
    }

    /**
     * Opens the zone list unless the centre has disabled turns or the credit has expired; either
     * of those shows an alert instead.
     */
    public void turnTextClick(View v) { if(DataService.noEnterZone) DataService.showAlert(MapActivity.this, "عدم نوبت دهی",  "امکان ورود به نوبت توسط مرکز غیرفعال شده است. منتظر سرویس اشتراکی باشید و یا از بخش سرویس های آزاد استفاده نمایید", getResources().getString(R.string.yes), "", 0, null);
        else if (DataService.expired) DataService.showAlert(MapActivity.this, "اعتبار", "راننده گرامی اعتبار شما برای سرویس دهی اتمام یافته است لطفا نسبت به تمدید آن اقدام نمایید", getResources().getString(R.string.yes), "", 0, null);
        else {
            Intent intent = new Intent(this, Zone.class);
            startActivity(intent);
        }
    }

    /**
     * The call button acts only in statuses 3 and 4. On the way to the destination with a
     * recipient number in ToAddress, the driver chooses: result 1 calls the recipient and anything
     * else calls the passenger.
     */
    public void topBClick(View v) { stopSound();
        if(DataService.pageStatus == 3 || DataService.pageStatus == 4){
            if(DataService.pageStatus == 4  && extractNumberToAddress().length() > 7){
                DataService.showAlert(this, "تماس", "آیا با مسافر (فرستنده) تماس گرفته شود و یا با گیرنده؟", "   گیرنده   ", "   فرستنده   ", 0, new DataService.DialogInterface() {
                   public void onDialogFinished(int dialogResult) {
                       if (dialogResult == 1) callGetter(); else callCu(); }});
           }else callCu();
        }
    }
    private void callGetter(){callNumber(extractNumberToAddress());}

    /**
     * Prefers Number when it has more than 7 characters, otherwise Mobile when it has more than 9.
     * If neither qualifies, an empty string reaches callNumber, which shows the unknown-number
     * toast.
     */
    private void callCu(){
        try {
            String number = "";
            if(DataService.service.has("Number") && DataService.service.getString("Number").trim().length() > 7) number = DataService.service.getString("Number").trim();
            else if(DataService.service.getString("Mobile").trim().length() > 9) number = DataService.service.getString("Mobile").trim();
            callNumber(number);
        } catch (JSONException e) {}
    }
    /**
     * Numbers of 8 or more characters get a leading 0 when it is missing; for example 12345678
     * becomes 012345678. A call_url shorter than 5 characters means direct dialling, asking for
     * CALL_PHONE with code 1 first. Otherwise LoadCall asks the call service to connect both
     * sides, and a toast asks the driver to wait.
     */
    private void callNumber(String number){
        if(number.length() < 8 ) Toast.makeText(this, "شماره تماس مسافر نامشخص است", Toast.LENGTH_LONG).show();
        else{
            if (number.charAt(0) != '0') number = "0" + number;
            if (DataService.call_url.length() < 5) {
                if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 1);
                } else startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number)));
            } else {
                LoadCall(number);
                Toast.makeText(this, "تماس امن با راننده. لطفا حدود 45 ثانیه صبر نمایید", Toast.LENGTH_LONG).show();
            }
        }
    }
    //******************************************************************************************************
    public void bottonB1Click(View v) { stopSound(); DataService.svrSeen = true;
        // The main button's meaning depends on the status: 0 goes ready, 1 clears working and
        // opens StartActivity, 2 accepts, 3 records boarding, 4 opens the end-of-service screen.
        if(DataService.pageStatus == 0) {GoReady();}
        else if(DataService.pageStatus == 1) {DataService.working = false; startActivity(new Intent(this, StartActivity.class));}
        else if(DataService.pageStatus == 2){
            okSvrTask(1,DataService.SID ,DataService.callID ,0);
            // The acceptance time is stored before the reply arrives, so that startGrabTimer, run
            // when the acceptance succeeds, finds it for this SID.
            grabStartTime = (long) Math.floor(System.currentTimeMillis() / 1000d);
            svrgrabmin_id = DataService.SID;
            SharedPreferences.Editor edt = DataService.settings.edit();
            edt.putLong("svrgrabmin", grabStartTime); edt.putInt("svrgrabmin_id", svrgrabmin_id);
            edt.apply();
        }
        else if(DataService.pageStatus == 3) {
            try {
                // With a distance limit set, boarding is refused while the own position is
                // unknown, or when the driver is farther than fromDistance from the pickup by the
                // same formula the pickup timer uses.
                if(DataService.fromDistance>0 && (DataService.lat == 0 || DataService.lng == 0) && !DataService.service.isNull("Fromlat") && !DataService.service.isNull("Fromlng") && DataService.service.getDouble("Fromlat") > 0.0 && DataService.service.getDouble("Fromlng") > 0.0)
                    DataService.showAlert(this, "موقعیت نامشخص", "دستگاه هنوز موقعیت شما را نیافته است. بعد از موقعیت یابی می توانید سوار شدن مسافر را ثبت نمایید", "تاييد", "", 0, null);
                else if(DataService.fromDistance>0 && DataService.lat > 0.0 && DataService.lng > 0.0 && !DataService.service.isNull("Fromlat") && !DataService.service.isNull("Fromlng") && DataService.service.getDouble("Fromlat") > 0.0 && DataService.service.getDouble("Fromlng") > 0.0 && Math.sqrt(Math.pow((Math.abs(DataService.lat - DataService.service.getDouble("Fromlat")) * 112.3931987 ), 2) + Math.pow((Math.abs(DataService.lng - DataService.service.getDouble("Fromlng")) * 87.4607581 ), 2)) * 1000 > DataService.fromDistance)
                    DataService.showAlert(this, "فاصله زیاد", "فاصله شما از مبدا مسافر زیاد است. لطفا در زمان سوار کردن مسافر، گزینه سوار شدن مسافر را بزنید.", "تاييد", "", 0, null);
                else {
                    // Boarding starts the trip: the start time in seconds, the start position and
                    // a trip distance of 0 are written to settings and DataService.
                    DataService.isNear = false;DataService.startTime = (int) Math.floor(System.currentTimeMillis() / 1000L);
                    SharedPreferences.Editor edt = DataService.settings.edit();
                    edt.putString("skm" , "0");edt.putString("startLat", String.valueOf(DataService.lat) );edt.putString("startLng", String.valueOf(DataService.lng));
                    edt.putLong("svrmin", DataService.startTime);edt.apply();
                    DataService.SKM = 0;
                    // With save_cu_pos the driver chooses whether the current position is sent as
                    // the pickup. upTask grab then carries t=1 for yes or 0 for no, and the screen
                    // moves to status 4 either way.
                    if(DataService.save_cu_pos) DataService.showAlert(this, "ثبت موقعیت مسافر", "آیا موقعیت فعلی به عنوان موقعیت آدرس مبدا مسافر نیز ثبت شود؟ بعدا برای رهیابی استفاده خواهد شد", "تاييد", "انصراف", 0, choice-> {int ch=0;if (choice==1) ch=1;upTask("grab", String.valueOf(DataService.SID) , ch);setStatus(4);});
                    else {upTask("grab", String.valueOf(DataService.SID) , 0);setStatus(4);}
                }
            } catch (JSONException e) {}
        }
        else if(DataService.pageStatus == 4) { startActivity(new Intent(this, EndSvrActivity.class)); }
    }
    public void bottonB2Click(View v) { stopSound();
        // The second button: 1 opens the reserve report, 2 rejects after confirmation, 3 cancels,
        // and 4 toggles between stop and move.
        if(DataService.pageStatus == 1) startActivity(new Intent(this, ReserveReportActivity.class));
        else if(DataService.pageStatus == 2){
            DataService.showAlert(MapActivity.this, "رد سرويس", "مطمئن به رد اين سرويس هستيد؟", "تاييد", "انصراف", 0, choice-> { if(choice == 1){  okSvrTask(0,DataService.SID , DataService.callID , 0); } }); }
        else if(DataService.pageStatus == 3){
            // Without configured cancel reasons, a confirmation cancels with code 0. Otherwise a
            // popup lists the reasons, and the ID of the chosen one is sent as code.
            if(DataService.CancelSvrDes == null || DataService.CancelSvrDes.length() == 0) {
                DataService.showAlert(MapActivity.this, "انصراف مسافر از سرويس", "اين سرويس کنسل خواهد شد. آیا مسافر اين سرويس را کنسل کرده است؟", "تاييد", "انصراف", 0, choice -> {if (choice == 1) okSvrTask(2,DataService.SID , DataService.callID, 0);});
            }else{
                ContextThemeWrapper ctw = new ContextThemeWrapper( this, R.style.PopupMenu);
                PopupMenu popup = new PopupMenu(ctw, findViewById(R.id.linearLayout_top));
                try{
                    for (int i=0; i<DataService.CancelSvrDes.length(); i++){ popup.getMenu()  .add(Menu.NONE, (DataService.CancelSvrDes.getJSONObject(i)).getInt("ID"), i, (DataService.CancelSvrDes.getJSONObject(i)).getString("Des")); }
                } catch (JSONException e) {}
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        okSvrTask(2, DataService.SID , DataService.callID , item.getItemId());
                        return false;
                    }
                });
                popup.show();
            }
        }
        else if(DataService.pageStatus == 4) {
            // Stopping stores the stop time in seconds. Moving again adds the elapsed time to
            // stopmin; for example a stop at 1000 and a resume at 1090 add 90. setStatus then
            // relabels the button.
            boolean stoped = DataService.settings.getBoolean("stoped", false);
            SharedPreferences.Editor edt = DataService.settings.edit();
            edt.putBoolean("stoped", ! stoped);
            if(! stoped) edt.putLong("stoptime" , (int) Math.floor(System.currentTimeMillis() / 1000L));
            else edt.putLong("stopmin" , DataService.settings.getLong("stopmin" , 0) + ((int) Math.floor(System.currentTimeMillis() / 1000L) -  DataService.settings.getLong("stoptime" , 0)));
            edt.apply();
            setStatus(4);
        }
    }

    public void PopupMsgClick(View v){ PopupMsgT.setVisibility(View.GONE); stopSound();  }

    public void myposClick(View v) {
        // A latitude of 0 means there is no fix yet. isAcurate chooses between the normal message
        // and the custom-position message.
        if (DataService.lat == 0) Toast.makeText(this, getResources().getString(R.string.gpsNotFindYet), Toast.LENGTH_LONG).show();
        else{
            if (mapController != null) {
                mapController.setZoom(15.0);
                mapController.setCenter(new GeoPoint(DataService.lat, DataService.lng));
            }
            if (DataService.isAcurate) Toast.makeText(this, getResources().getString(R.string.yourpos), Toast.LENGTH_SHORT).show();
            else Toast.makeText(this, getResources().getString(R.string.yourcustompos), Toast.LENGTH_SHORT).show();
        }
    }

    public void menu1Click(View v) {
        showMenu(false);
        startActivity(new Intent(this, BalanceActivity.class));
    }

    public void menu2Click(View v) {
        showMenu(false);
        Intent myIntent = new Intent(this, ServiceReportActivity.class);
        this.startActivity(myIntent);
    }
    public void menu10Click(View v) {
        showMenu(false);
        Intent myIntent = new Intent(this, ReserveReportActivity.class);
        this.startActivity(myIntent);
    }
    public void menu3Click(View v) {
        showMenu(false);
        Intent myIntent = new Intent(this, MsgActivity.class);
        this.startActivity(myIntent);
    }

   public void menu4Click(View v){ showMenu(false);
       if(DataService.noEnterZone) DataService.showAlert(MapActivity.this, "عدم نوبت دهی", "امکان ورود به نوبت توسط مرکز غیرفعال شده است. منتظر سرویس اشتراکی باشید و یا از بخش سرویس های آزاد استفاده نمایید", getResources().getString(R.string.yes), "", 0, null);
       else if (DataService.expired) DataService.showAlert(MapActivity.this, "اعتبار", "راننده گرامی اعتبار شما برای سرویس دهی اتمام یافته است لطفا نسبت به تمدید آن اقدام نمایید", getResources().getString(R.string.yes), "", 0, null);
       else {
           Intent intent = new Intent(this, Zone.class);
           startActivity(intent);
       }
   }

    public void menu5Click(View v) {
        showMenu(false); msgcount.setVisibility(View.GONE);
        Intent intent = new Intent(this, ChatActivity.class);
        Bundle b = new Bundle();
        b.putInt("id", DataService.chatID); intent.putExtras(b);
        DataService.chatID = DataService.chatLastID;
        SharedPreferences.Editor edt = DataService.settings.edit();
        edt.putInt("chatid", DataService.chatID);
        edt.apply();
        startActivity(intent);
    }
    public void menu12Click(View v) {
        showMenu(false);
        Intent myIntent = new Intent(this, IncomeActivity.class);
        this.startActivity(myIntent);
    }
    public void menu6Click(View v) {
        showMenu(false);
        Intent myIntent = new Intent(this, SettingActivity.class);
        this.startActivity(myIntent);
    }

    public void menu71Click(View v) {
        showMenu(false);
        startActivity(new Intent(this,DestListActivity.class));
    }
    public void menu7Click(View v) {
        showMenu(false);
        // With ownsvr, a confirmation registers a walk-in service through goOwnTask; otherwise the
        // row opens About.
        if(DataService.ownsvr) {
            DataService.showAlert(MapActivity.this, "سرويس حضوری", "مطمئن به ثبت سرويس حضوری و اعزام به سرويس هستيد؟", "تاييد", "انصراف", 0, choice -> { if( choice==1) goOwnTask(); });
        }else
        {
            Intent myIntent = new Intent(this, About.class);
            this.startActivity(myIntent);
        }
    }
    public void menu9Click(View v) {
        // Out of service, this goes ready at once. During a service (status above 1) leave is
        // refused. novacation blocks it. Otherwise, after confirmation, goOffTask posts the leave.
        showMenu(false);
        if (DataService.pageStatus == 0) GoReady();
        else if (DataService.pageStatus > 1)      DataService.showAlert(MapActivity.this, "مرخصی غيرممکن", "شما درحال سرويس دهی هستيد. امکان مرخصی وجود ندارد", "تاييد", "", 0, null);
        else if (DataService.novacation) DataService.showAlert(MapActivity.this, "غيرفعال", "قابليت مرخصی توسط مرکز غيرفعال شده است", "تاييد", "", 0, null);
        else DataService.showAlert(MapActivity.this, "خروج از کار", "می خواهيد به حالت خارج از سرويس برويد؟", "تاييد", "انصراف", 0, new DataService.DialogInterface(){@Override public void onDialogFinished(int dialogResult) {if(dialogResult == 1) goOffTask();}});
    }
    public void menu8Click(View v) {
          startActivity(new Intent(this , StartActivity.class));
        showMenu(false);
    }
   public void callOPClick(View v) {
       // Uses request code 96, whose result dials the operator number once CALL_PHONE is granted.
       if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED)
           ActivityCompat.requestPermissions(MapActivity.this, new String[]{Manifest.permission.CALL_PHONE}, 96);
       else startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + DataService.callToOpNumber)));
      showMenu(false);
    }
    public void helpURLClick(View v) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(DataService.helpURL)));
        showMenu(false);
    }

    public void menu62Click(View v) {
         startActivity(new Intent(this, NotifyListActivity.class));
        showMenu(false);
    }

    /*************************** secure call through the call service **********************************************************************************************************/

    protected void LoadCall(final String mobile) {
        // Calls call_url with [DR] replaced by the driver's number and [CU] by the passenger's,
        // each with a leading 0 ensured, as a GET with a 45-second connect timeout. On HTTP 200
        // the body is read; errors are only printed.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
                BufferedReader reader = null;
                StringBuilder sb = null;

                try {
                    // The 0 is added to DataService.driverMobile itself, so the stored number
                    // stays prefixed for later calls.
                    if (DataService.driverMobile.charAt(0) != '0') DataService.driverMobile = "0" + DataService.driverMobile;
                    String cuMobile = mobile;
                    if (cuMobile.charAt(0) != '0') cuMobile = "0" + cuMobile;

                    HttpURLConnection connection = (HttpURLConnection) new URL(DataService.call_url.replace("[DR]", DataService.driverMobile.trim()).replace("[CU]", cuMobile.trim())).openConnection();
                    connection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
                    connection.setConnectTimeout(45000);
                    connection.setRequestMethod("GET");
                    connection.connect();

                    int status = connection.getResponseCode();
                    if (status == HttpURLConnection.HTTP_OK) {
                        sb = new StringBuilder();
                        reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                        String line;
                        while ((line = reader.readLine()) != null) {
                            sb.append(line + "\n");
                        }
                    }
                    connection.disconnect();
                    String l;
                    if (sb != null) {  l = sb.toString();}

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (reader != null) {
                        try {reader.close();reader = null; } catch (Exception e) { e.printStackTrace(); }
                    }
                }
            executor.shutdown();
        });
    }


    /**
     * Posts checkdept. With res true, it shows the driver name and either err_Des in red or the
     * credit line, updates expired, may show a credit message, and starts or hides the block
     * countdown.
     */
    protected void checkDebt() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            String result = DataService.post("checkdept", "");
            this.runOnUiThread(() -> {
                String res = "";
                String json;
                // Takes the text from the first { through the last }; for example a reply of
                // ok{...} followed by a newline yields the object. A reply of 4 characters or
                // fewer, or one without braces, is ignored.
                if( result.length() > 4 && result.contains("{") && result.contains("}")) json = result.substring(result.indexOf("{"), result.lastIndexOf("}")+1); else return;
                try {
                    JSONObject obj = new JSONObject(json);
                    if (obj.getBoolean("res")) {
                            drivernameT.setText(obj.getString("name"));
                            if(obj.has("err_Des") && obj.getString("err_Des").length() > 3) {
                                res = obj.getString("err_Des");
                                driverDebtT.setText(res);driverDebtT.setTextColor(Color.RED);
                            }else {
                                // A type above 1 shows debt as a credit end. Otherwise a positive
                                // debt is shown grouped and marked as owed, 0 as zero, and a
                                // negative debt by its absolute value; for example -15000 shows
                                // 15,000 in an English locale.
                                if(obj.getInt("type") > 1) {res = "اعتبار تا : " + obj.getString("debt");}
                                else if(obj.getDouble("debt") > 0) {res = "اعتبار : " + String.format(Locale.getDefault(), "%,d", (int)Math.round(obj.getDouble("debt"))) + " بدهکار";}
                                else if(obj.getDouble("debt") == 0) {res = "اعتبار : 0";}
                                else {res = "اعتبار : " + String.format(Locale.getDefault(), "%,d", (int)Math.round((obj.getDouble("debt") * -1))) + " ";}
                                driverDebtT.setText(res);

                                DataService.expired = obj.getBoolean("expire");

                                if(obj.getBoolean("expire")) {
                                    driverDebtT.setTextColor(Color.RED);
                                }
                                else driverDebtT.setTextColor(getColor(R.color.colorText));
                                // A message is shown when statusch is true, or on the first check
                                // when msg exists and does not contain the ready word.
                                // firstEnterance is then cleared.
                                if((obj.has("statusch") && obj.getBoolean("statusch")) || (obj.has("msg") && firstEnterance && !obj.getString("msg").contains("آماده"))){
                                    if(isInside) DataService.showAlert(this, "اعتبار", obj.getString("msg"), getResources().getString(R.string.yes), "", 0, null);
                                    else Toast.makeText(this,  obj.getString("msg"), Toast.LENGTH_LONG).show();
                                }
                                firstEnterance = false;
                             }
                            // Status 0 with a positive Block_Time starts a countdown to Block_Time
                            // plus 5 seconds; otherwise a visible block banner is hidden.
                            if (obj.getInt("Status") == 0 && obj.getLong("Block_Time") > 0) {
                                MapActivity.this.goBlock(obj.getLong("Block_Time") + 5, obj.getString("Block_Des"));
                            }else if(blockL.getVisibility() == View.VISIBLE)  blockL.setVisibility(View.GONE);
                    }
                } catch (Exception ee) {}
            });
            executor.shutdown();
        });
    }

    /********************************** download voice list ***************************************************************/
    protected void downloadVoices(){
        // On one worker thread and in sequence, downloads each positive id in voiceList and each
        // non-empty name from voiceA to voiceI that is not yet in map30voice.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            // your async code goes here.
            if(DataService.voiceList != null) {
                for (int iv = 0; iv < DataService.voiceList.length(); iv++) {//   VOICE loop
                    int id = 0;
                    try {id = DataService.voiceList.getInt(iv);} catch (Exception e) {}
                    if (id > 0) checkDownloadFile(String.valueOf(id));
                }
            }
            if(!DataService.voiceA.isEmpty()) checkDownloadFile(DataService.voiceA);
            if(!DataService.voiceB.isEmpty()) checkDownloadFile(DataService.voiceB);
            if(!DataService.voiceC.isEmpty()) checkDownloadFile(DataService.voiceC);
            if(!DataService.voiceD.isEmpty()) checkDownloadFile(DataService.voiceD);
            if(!DataService.voiceE.isEmpty()) checkDownloadFile(DataService.voiceE);
            if(!DataService.voiceF.isEmpty()) checkDownloadFile(DataService.voiceF);
            if(!DataService.voiceG.isEmpty()) checkDownloadFile(DataService.voiceG);
            if(!DataService.voiceH.isEmpty()) checkDownloadFile(DataService.voiceH);
            if(!DataService.voiceI.isEmpty()) checkDownloadFile(DataService.voiceI);
            executor.shutdown();
        });
    }
    protected void checkDownloadFile(String name){
        // Existing files are never downloaded again; only a missing file triggers a download.
        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/map30voice/"+name+".wav");
        if(!file.exists())  {
            File directory = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/map30voice/");
            if(!directory.exists()) directory.mkdirs();
            downloadFile(name);   // ************ try download ********************************
        }
    }
    protected void downloadFile(String name){
        try {
            File target = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/map30voice/" + name + ".wav");
            // Fetches uploads/def/<name>.wav from IP1 into map30voice. The target is checked with
            // isInsideDir first, so a name that resolves outside the folder is skipped. Errors are
            // ignored.
            if (!isInsideDir(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/map30voice/"), target)) return;
            URL url = new URL("http://" + DataService.IP1 + "/mc/uploads/def/" + name + ".wav");
            URLConnection connection = url.openConnection();
            connection.connect();
            int fileLength = connection.getContentLength();
            InputStream inputStream = new BufferedInputStream(url.openStream(), 8192);
            File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/map30voice/");
            if (!file.exists()) file.mkdir();
            OutputStream outputStream = new FileOutputStream(target);
            byte data[] = new byte[1024];
            int count;
            while ((count = inputStream.read(data)) != -1) { outputStream.write(data, 0, count);}
            outputStream.flush();
            outputStream.close();
            inputStream.close();
        } catch (Exception e) {}
    }
    /****************************** prepair  call file *******************************************************/
    protected void PrepairCallFile(int callID) {
        // Asks the server to prepare the recording for callID. A reply containing false shows a
        // toast; any other reply streams the recording through playCallFile.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            String result = DataService.post("prepairCallFile", "id=" + String.valueOf(callID));
            this.runOnUiThread(() -> {
                if (result.contains("false")) Toast.makeText(this, "فایل مکالمه موجود نیست", Toast.LENGTH_SHORT).show();
                else playCallFile(callID);
            });
            executor.shutdown();
        });
    }

    /****************************  block time taker ***********************************************/
    final Handler handler = new Handler();
    /**
     * Does nothing while a countdown already runs, so repeated goBlock calls only change
     * block_Time and block_Des.
     */
    public void startCountDownTimer() {
        //set a new Timer
        if (CountDownTimer != null) return;
        CountDownTimer = new Timer();
        //initialize the TimerTask's job
        initializeCountDownTask();
        //schedule the timer, to wake up every 1 second
        CountDownTimer.schedule(CountDownTask, 0, 1000);
    }
    public void stopCountDownTask() {
        //stop the timer, if it's not already null
        if (CountDownTimer != null) {
            CountDownTimer.cancel();
            CountDownTimer = null;
        }

    }
    public void initializeCountDownTask() {
        // Each tick, on the UI thread, recomputes the seconds left from block_Time; for example
        // block_Time 1000 at second 940 shows 60, formatted by numberToTime. At 0, or once the
        // banner has been hidden, the banner is hidden, the debt is checked again and the
        // countdown stops.
        blockSecondsLeft = 0;blockL.setVisibility(View.VISIBLE);
        CountDownTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                         blockSecondsLeft = Math.round(block_Time - (System.currentTimeMillis() / 1000l));
                        if (blockSecondsLeft > 0 && blockL.getVisibility() != View.GONE) { blockTimerT.setText(DataService.numberToTime(blockSecondsLeft)); }
                        else {blockTimerT.setText("00:00");blockL.setVisibility(View.GONE);checkDebt(); stopCountDownTask(); }
                    }
                });
            }
        };
    }
    /**
     * Stores the end time and reason, shows the banner and starts the countdown if none is
     * running.
     */
    protected void goBlock(long blockTime , String blockDes) { block_Des = blockDes;this.block_Time = blockTime;blockL.setVisibility(View.VISIBLE);startCountDownTimer();}

    protected void checkNetMsg(){
        // With location off, an alert retries on result 1 and closes the app otherwise. With
        // location on and the driver logged in, it starts LocationService if ast is null, starts
        // checkTask unless one is still unfinished, and, when a map exists, redraws the status and
        // restarts the position tick.
        if(!DataService.isGPSEnabled(this)) DataService.showAlert(this, this.getString(R.string.noGPS), this.getString(R.string.noGPSFull), this.getString(R.string.ok), "", R.mipmap.gps, choice-> {
            if (choice == 1)checkNetMsg();
            else DataService.closeTheApp(this);});
        else{ if (DataService.loggedIn) {
                if(DataService.ast == null) startService(new Intent(getBaseContext(), LocationService.class));
                if (DataService.cTask == null || (DataService.cTask != null && DataService.cTask.getStatus() == AsyncTask.Status.FINISHED)) {
                    DataService.cTask = new checkTask();
                    DataService.cTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                if(mapController != null) setStatus(DataService.pageStatus);
                if (DataService.pageStatus == 0) Toast.makeText(this, "شما خارج از سرويس هستيد.", Toast.LENGTH_LONG).show();
                if(mapController != null) startPosTimer();
            }
        }
    }
    /***** restarts the location service every minute when it is not running *******************************************/
    @SuppressLint("StaticFieldLeak")
    class checkTask extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... chk) {
            // Checks every 60 s until closeApp is set. When logged in and ast is missing or not
            // running, any old ast is cancelled and LocationService is started again.
            while (! DataService.closeApp) {
                SystemClock.sleep(60000);
                if (DataService.loggedIn){
                     if(DataService.ast == null || DataService.ast.getStatus() != AsyncTask.Status.RUNNING){
                         try{
                         if(DataService.ast != null) DataService.ast.cancel(true);}catch (Exception e){};
                        startService(new Intent(getBaseContext(), LocationService.class));
             }}}
            return null;
        }

        @Override
        protected void onProgressUpdate(String... progress) { }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }

    //***********************     ***********************************************************

    protected void upTask(String what, String param, int status) {
        // Posts what with id, d the parameter, c the current callID and t the status, without
        // reading the reply.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            DataService.noCheckServer = true;
            DataService.post(what, "id=" + DataService.idS + "&d=" + param + "&c=" + DataService.callID+"&t="+status);
            DataService.noCheckServer = true;
            executor.shutdown();
        });
    }

    //*******************************************************************************
    protected void save_token(String token_str) {
        // The token is stored only when the reply contains true; an error leaves result empty, so
        // nothing is stored.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            // your async code goes here.
            String result = "";
            try {
                result = DataService.post("token", "id=" + DataService.idS + "&t=" + token_str);
            } catch (Exception e) {}
            if(result.contains("true")) {
                SharedPreferences.Editor edt = DataService.settings.edit();
                edt.putString("token", token_str);
                edt.apply();
            }
            executor.shutdown();
        });
    }
    //*********************************************************************
    protected void moveToFront(){
        // Goes through the running tasks and moves each one whose base activity's short name
        // contains the app's package fragment to the front, together with the home screen.
        ActivityManager mngr = (ActivityManager) getSystemService(MapActivity.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskList = mngr.getRunningTasks(Integer.MAX_VALUE);
        for(int i1=0; i1<taskList.size(); i1++){
            String s = taskList.get(i1).baseActivity.toShortString();
            if(s.indexOf("Taxi1820Ferdousdriver") > -1) mngr.moveTaskToFront(taskList.get(i1).id, ActivityManager.MOVE_TASK_WITH_HOME);
        }
    }
    /**
     * Builds the HTML for the new-service alert: description, round trip, pickup address or
     * destination name or on-map note, destination or unknown, passenger, a second-destination
     * flag, waiting minutes (skipped when Min contains n), weight, and contents and value. An
     * exception ends the text early, and the part built so far is returned.
     */
    private String getServiceText() {
        String msg = "";
        try {
            if(!DataService.service.isNull("Des") && DataService.service.getString("Des").trim().length() > 1) msg = DataService.service.getString("Des").trim() + "<br>";
             if(!DataService.service.isNull("Willback") && DataService.service.getInt("Willback") == 1) msg += "رفت و برگشت<br>";
            if(!DataService.service.isNull("FromAddress") && !DataService.service.getString("FromAddress").isEmpty()) msg += "آدرس : <b>" + DataService.service.getString("FromAddress") + "</b>";
            else if(!DataService.service.isNull("DestName") && DataService.service.getString("DestName").trim().length() > 1) msg += getString(R.string.address)+" : <b>" + DataService.service.getString("DestName").trim() + "</b>";
            else msg += getString(R.string.address)+" : روی نقشه";
            msg +=( "<br><br>مقصد :  <b>");
            if (!DataService.service.isNull("ToAddress") && !DataService.service.getString("ToAddress").isEmpty()) msg+=(DataService.service.getString("ToAddress"));
            else if (!DataService.service.isNull("DestName") && !DataService.service.getString("DestName").isEmpty()) msg += " " + DataService.service.getString("DestName");
            else if(!DataService.service.isNull("Tolat") &&  DataService.service.getDouble("Tolat") > 0.0) msg +=" روی نقشه";
            else msg += " نامشخص";
            if (!DataService.service.isNull("Name") && !DataService.service.getString("Name").isEmpty()) msg+=("</b><br><br>نام مسافر : <b>" + DataService.service.getString("Name") + "</b>");
                        msg+=("</b><br><br>");
            if (!DataService.service.isNull("To2lat") && DataService.service.getDouble("To2lat") > 0.0) msg += "دارای مقصد دوم<br><br>";
            if(!DataService.service.isNull("Min") && DataService.service.getString("Min").trim().length() > 1 && ! DataService.service.getString("Min").contains("n"))  msg += "<br><br>زمان تقريبی انتظار : <b>" + DataService.service.getString("Min") + " دقيقه</b>";
            if(!DataService.service.isNull("Weight") && DataService.service.getInt("Weight") > 0) msg += "<br><br>وزن : <b>" + DataService.service.getString("Weight").trim() + "</b>";
            if(!DataService.service.isNull("OValue") && DataService.service.getString("OValue").trim().length() > 1) msg += "<br><br>محتوا و ارزش : <b>" + DataService.service.getString("OValue").trim() + "</b>";
        } catch (Exception e) {}
        return msg;
    }
}
