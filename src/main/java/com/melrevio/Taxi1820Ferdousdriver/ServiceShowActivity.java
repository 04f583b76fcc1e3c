/*
 * Shows one taxi service on an osmdroid map together with its passenger, address, status, price,
 * date and notes, and can let the user page through a list and accept or cancel. onCreate loads
 * map tiles either online or from an offline SQLite file and adds three hidden markers. It then
 * calls loaded, which binds the views in init and reads the intent extras. setToSvr fills the text
 * views, then places and frames the markers. With the isPublic extra, the arrows step through
 * DataService.pSvrList, and a two-second timer finds the shown service's index again whenever that
 * list's size changes. Map settings and the service list live in static fields of DataService.
 */
package com.melrevio.Taxi1820Ferdousdriver;

import android.app.KeyguardManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.api.IMapController;
import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.modules.OfflineTileProvider;
import org.osmdroid.tileprovider.tilesource.FileBasedTileSource;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

public class ServiceShowActivity extends AppCompatActivity {

    MapView mapView;
    ImageView rightI,leftI;
    TextView nameT,kmT,addressT,priceT,dateT,desT;

    private IMapController mapController = null;
    /**
     * Markers for the pickup point, the destination and the second destination. onCreate creates
     * them hidden at the centre of the area, and setToSvr shows each one only when that point's
     * latitude is positive.
     */
    Marker cuMarkerOSM,DestMarkerOSM,Dest2MarkerOSM;

    // timer objects
    Timer timer;
    TimerTask timerTask;
    JSONObject js;
    /**
     * Position of the shown service in DataService.pSvrList, or -1 when it is not there; setNavB
     * and both arrow clicks depend on it.
     */
    int pSvrIndex=-1;
    /**
     * Created with the activity on the main thread, so runnables posted from the Timer thread run
     * where views may be touched.
     */
    final Handler handler = new Handler();
    /**
     * List size recorded in loaded; the timer compares the current size against it to notice a
     * change in DataService.pSvrList.
     */
    public int cnt=0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before setContentView so the lock-screen behaviour applies as soon as the window
        // is shown.
        allowOnLockScreen();
        setContentView(R.layout.activity_service_show);

        mapView =  findViewById(R.id.map_view);

        // ONLINE fetches standard tiles over the network; any other mapType uses the offline file
        // below.
        if (DataService.mapType.equals("ONLINE")) {
            Configuration.getInstance().setUserAgentValue("com.google.firebase.encoders.json");
            mapView.setTileSource(TileSourceFactory.MAPNIK);
            mapView.setMultiTouchControls(true);
            mapView.setMinZoomLevel(8.0);
            mapView.setMaxZoomLevel(20.0);
        }
        else {
            mapView.setUseDataConnection(false);

            // Offline tiles come only from osmdroid/map.sqlite in external storage. When that file
            // is absent the method returns before the markers, views and loaded are set up, so the
            // screen shows no service details.
            String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/osmdroid/map.sqlite";
            File mapFile = new File(path);
            if (!mapFile.exists()) {
                Toast.makeText(this, "فایل نقشه به حافظه موبایل کپی نشد. مجوز دسترسی به حافظه را صادر کنید یا اینکه فایل نقشه را دستی کپی نمایید", Toast.LENGTH_LONG).show();
                return;
            }

            try {
                OfflineTileProvider tileProvider = new OfflineTileProvider(new SimpleRegisterReceiver(this), new File[]{mapFile});
                try {
                    mapView.setTileProvider(tileProvider);
                    // Tile source, zoom range and scroll limits all come from DataService, so
                    // scrolling stays inside the latNorth/latSouth/longWest/longEast box.
                    mapView.setTileSource(FileBasedTileSource.getSource(DataService.mapProvider));
                    mapView.setMinZoomLevel(DataService.startZoom);
                    mapView.setMaxZoomLevel(DataService.endZoom);
                    mapView.setScrollableAreaLimitLatitude(DataService.latNorth, DataService.latSouth, 0);
                    mapView.setScrollableAreaLimitLongitude(DataService.longWest, DataService.longEast, 0);

                } catch (Exception e) {
                }
            } catch (Exception e) {
                return;
            }
        }

        try {
            mapController = mapView.getController();
            mapController.setZoom(15.0);
            // Starts on the middle of the configured box; for example, latNorth 36 and latSouth 35
            // give latitude 35.5.
            GeoPoint center = new GeoPoint((DataService.latNorth + DataService.latSouth) / 2.0, (DataService.longWest + DataService.longEast) / 2.0);
            mapController.setCenter(center);
            mapView.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.NEVER);
            mapView.setMultiTouchControls(true);

            cuMarkerOSM = new Marker(mapView);
            cuMarkerOSM.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
            Drawable d = ResourcesCompat.getDrawable(getResources(), R.mipmap.pos_from, null);
            cuMarkerOSM.setIcon(d);
            // With no info window, tapping a marker opens no popup.
            cuMarkerOSM.setInfoWindow(null);
            cuMarkerOSM.setPosition(new GeoPoint((DataService.latNorth + DataService.latSouth) / 2.0, (DataService.longWest + DataService.longEast) / 2.0));
            cuMarkerOSM.setVisible(false);
            mapView.getOverlays().add(cuMarkerOSM);

            DestMarkerOSM = new Marker(mapView);
            DestMarkerOSM.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
            d = ResourcesCompat.getDrawable(getResources(), R.mipmap.pos_to, null);
            DestMarkerOSM.setIcon(d);
            DestMarkerOSM.setInfoWindow(null);
            DestMarkerOSM.setPosition(new GeoPoint((DataService.latNorth + DataService.latSouth) / 2.0, (DataService.longWest + DataService.longEast) / 2.0));
            DestMarkerOSM.setVisible(false);
            mapView.getOverlays().add(DestMarkerOSM);

            Dest2MarkerOSM = new Marker(mapView);
            Dest2MarkerOSM.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
            d = ResourcesCompat.getDrawable(getResources(), R.mipmap.pos_to2, null);
            Dest2MarkerOSM.setIcon(d);
            Dest2MarkerOSM.setInfoWindow(null);
            Dest2MarkerOSM.setPosition(new GeoPoint((DataService.latNorth + DataService.latSouth) / 2.0, (DataService.longWest + DataService.longEast) / 2.0));
            Dest2MarkerOSM.setVisible(false);
            mapView.getOverlays().add(Dest2MarkerOSM);

            // Runs only after the markers exist, because setToSvr moves and shows them.
            loaded();
        } catch (Exception e) {
        }
    }

    private void allowOnLockScreen() {
        // API 27 and later use the activity methods; older versions get the equivalent window
        // flags instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
            KeyguardManager keyguardManager=(KeyguardManager)getSystemService(KEYGUARD_SERVICE);
            keyguardManager.requestDismissKeyguard(this, null);
        } else {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                            |WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            |WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            );
        }
    }
    public void loaded() {
        init();
        // The accept and cancel buttons appear only when the caller passes the needok extra.
        if (getIntent().hasExtra("needok")) {
            findViewById(R.id.btns).setVisibility(View.VISIBLE);
        }
        else {
            findViewById(R.id.btns).setVisibility(View.GONE);
        }
        if (getIntent().hasExtra("svr")) {
            try {
                // The service arrives as a JSON string. If parsing fails, setToSvr is skipped and
                // the views keep their layout text.
                js=new JSONObject(getIntent().getStringExtra("svr"));
                setToSvr(js);
            } catch (JSONException e) {}
        }
        // isPublic turns on paging through DataService.pSvrList, and cnt keeps the list's current
        // size for the timer.
        if (getIntent().hasExtra("isPublic")) {
            cnt=DataService.pSvrList.size();
            startTimer();
        }
    }

    /**
     * The shown service is kept in the field js, which fromClick, toClick and the arrow timer
     * read. A JSONException stops filling at that point, and views not yet reached keep their
     * previous text.
     */
    public void setToSvr(JSONObject js){
        this.js = js;
        addressT.setVisibility(View.VISIBLE); kmT.setVisibility(View.VISIBLE);
        try {
            if (getIntent().hasExtra("isPublic")) {
                // For public services the shown ID is copied into DataService.publicServiceID
                // every time the shown service changes, including through the arrows.
                DataService.publicServiceID = js.getInt("ID");
            }

            if (js.isNull("Name")) nameT.setText("مسافر : "+"حضوری");
            else nameT.setText("مسافر : "+js.getString("Name"));

            // The address is hidden without FromAddress. With no ToAddress, DestName is used as
            // the destination when it is not blank; otherwise both addresses are shown on separate
            // lines.
            if(js.isNull("FromAddress"))addressT.setVisibility(View.GONE);
            else if(js.isNull("ToAddress")) {
                if(js.isNull("DestName")|| js.getString("DestName").trim().isEmpty())addressT.setText("    از : "+js.getString("FromAddress"));
                else addressT.setText("    از : "+js.getString("FromAddress")+ "\n\n    به : "+js.getString("DestName"));
            }
            else addressT.setText("    از : "+js.getString("FromAddress")+ "\n\n    به : "+js.getString("ToAddress"));

            if(js.isNull("Status"))kmT.setVisibility(View.GONE);
            else{
                // Status below 3, and statuses 3, 4 and 6, each map to a fixed label. Status 5
                // shows KM, plus MinReal minutes when present, and hides the view when KM is
                // missing. Any other value hides the view.
                if(js.getInt("Status")<3)kmT.setText("\u062a\u06a9\u0645\u064a\u0644 \u0646\u0634\u062f\u0647");
                else if(js.getInt("Status")==3)kmT.setText("\u06a9\u0646\u0633\u0644 \u062a\u0648\u0633\u0637 \u0631\u0627\u0646\u0646\u062f\u0647");
                else if(js.getInt("Status")==4)kmT.setText("\u06a9\u0646\u0633\u0644 \u062a\u0648\u0633\u0637 \u0645\u0633\u0627\u0641\u0631");
                else if(js.getInt("Status")==6)kmT.setText("\u06a9\u0646\u0633\u0644 \u062a\u0648\u0633\u0637 \u0645\u0631\u06a9\u0632");
                else if(js.getInt("Status")==5) {
                    if(!js.isNull("KM")){
                        String km=js.getString("KM");
                        if(js.isNull("MinReal"))kmT.setText(km+" \u06a9\u064a\u0644\u0648\u0645\u062a\u0631 ");
                        else kmT.setText(km+" \u06a9\u064a\u0644\u0648\u0645\u062a\u0631 \u062f\u0631 "+js.getString("MinReal")+" \u062f\u0642\u064a\u0642\u0647");
                    }
                    else kmT.setVisibility(View.GONE);
                }
                else kmT.setVisibility(View.GONE);
            }

            String price="";
            // With no positive FinalPrice, Status below 2 shows the estimate. For example, BPrice
            // 12000.4 plus SPrice 3000.3 rounds to 15001. A null Status counts as 0.
            if(js.isNull("FinalPrice") ||  js.getDouble("FinalPrice")<=0){
                if(js.optInt("Status")<2){
                    if(js.isNull("BPrice"))price="-";
                    else if(js.isNull("SPrice"))price=DataService.format.format(Math.round(js.getDouble("BPrice")));
                    else price=DataService.format.format(Math.round((js.getDouble("BPrice")+js.getDouble("SPrice"))));
                }
                else{
                    // For Status 2 or above without a positive FinalPrice, a null value shows "-";
                    // a zero or negative FinalPrice is rounded and shown as it is.
                    if(js.isNull("FinalPrice"))price="-";
                    else price=DataService.format.format(Math.round(js.getDouble("FinalPrice")));
                }
            }
            else price=DataService.format.format(Math.round(js.getDouble("FinalPrice")));
            // When present, the rounded commission follows the price in parentheses.
            if(js.has("Commission") && !js.isNull("Commission")){
                price+=" ("+DataService.format.format(Math.round(js.getDouble("Commission")))+")";
            }
            priceT.setText(price);

            dateT.setText(js.optString("Date")+"  "+js.optString("Time"));

            if(js.isNull("Des")||js.getString("Des").trim().isEmpty())desT.setVisibility(View.GONE);
            else {
                desT.setText(js.getString("Des").trim());
                desT.setVisibility(View.VISIBLE);
            }
        } catch (JSONException e) { }

        // The arrows are hidden and the index is reset first; only the isPublic path below shows
        // them again.
        rightI.setVisibility(View.GONE);leftI.setVisibility(View.GONE);
        pSvrIndex=-1;

        if (getIntent().hasExtra("isPublic")) {
            try {
                // The first service with the same ID wins. With no match the index stays -1, and
                // setNavB then shows no arrow.
                for (int i=0;i<DataService.pSvrList.size();i++){
                    if(js.getInt("ID")==DataService.pSvrList.get(i).getInt("ID")){
                        pSvrIndex=i;
                        break;
                    }
                }
            } catch (JSONException e) { }

            setNavB();
        }

        try {
            int pointCount=0;
            // The extremes start at the opposite limits, so the first point sets both the minimum
            // and the maximum.
            double minLatitude = 90,maxLatitude = -90,minLongitude = 180,maxLongitude = -180;
            cuMarkerOSM.setVisible(false); DestMarkerOSM.setVisible(false); Dest2MarkerOSM.setVisible(false);

            // A null or non-positive latitude counts as absent and hides the matching zoom button;
            // the second destination has no button.
            if (js.isNull("Fromlat")||js.getDouble("Fromlat")<=0){
                findViewById(R.id.fromB).setVisibility(View.GONE);
            }
            else{
                findViewById(R.id.fromB).setVisibility(View.VISIBLE);
                cuMarkerOSM.setPosition(new GeoPoint(js.getDouble("Fromlat"), js.getDouble("Fromlng")));
                cuMarkerOSM.setVisible(true);
                pointCount++;
                maxLatitude = Math.max(js.getDouble("Fromlat"), maxLatitude);
                minLatitude = Math.min(js.getDouble("Fromlat"), minLatitude);
                maxLongitude = Math.max(js.getDouble("Fromlng"), maxLongitude);
                minLongitude = Math.min(js.getDouble("Fromlng"), minLongitude);
            }
            if (js.isNull("Tolat")||js.getDouble("Tolat")<=0){
                findViewById(R.id.toB).setVisibility(View.GONE);
            }
            else{
                findViewById(R.id.toB).setVisibility(View.VISIBLE);
                pointCount++;
                DestMarkerOSM.setPosition(new GeoPoint(js.getDouble("Tolat"), js.getDouble("Tolng")));
                DestMarkerOSM.setVisible(true);
                maxLatitude = Math.max(js.getDouble("Tolat"), maxLatitude);
                minLatitude = Math.min(js.getDouble("Tolat"), minLatitude);
                maxLongitude = Math.max(js.getDouble("Tolng"), maxLongitude);
                minLongitude = Math.min(js.getDouble("Tolng"), minLongitude);
            }
            if (js.isNull("To2lat")||js.getDouble("To2lat")<=0){

            }
            else{
                pointCount++;
                Dest2MarkerOSM.setPosition(new GeoPoint(js.getDouble("To2lat"), js.getDouble("To2lng")));
                Dest2MarkerOSM.setVisible(true);
                maxLatitude = Math.max(js.getDouble("To2lat"), maxLatitude);
                minLatitude = Math.min(js.getDouble("To2lat"), minLatitude);
                maxLongitude = Math.max(js.getDouble("To2lng"), maxLongitude);
                minLongitude = Math.min(js.getDouble("To2lng"), minLongitude);
            }
            // With one point, min and max both equal its coordinates, so (maxLatitude,
            // minLongitude) is the point itself. For example, 35.7, 51.4 becomes the centre at
            // zoom 15.
            if(pointCount==1){
                mapController.setZoom(15.0);
                GeoPoint center = new GeoPoint(maxLatitude, minLongitude);
                mapController.setCenter(center);
            }
            else if(pointCount>0){
                BoundingBox be=new BoundingBox(maxLatitude,maxLongitude,minLatitude,minLongitude);
                mapView.zoomToBoundingBox(be,false);
            }
        } catch (Exception e) { }
    }

    /**
     * Example with three services: index 0 shows only the right arrow, index 2 only the left, and
     * index 1 both. A one-item list or an index of -1 shows no arrow.
     */
    public void setNavB(){
        rightI.setVisibility(View.GONE);leftI.setVisibility(View.GONE);
        if (DataService.pSvrList.size() > 1) {
            if (pSvrIndex==0)rightI.setVisibility(View.VISIBLE);
            else if (pSvrIndex==DataService.pSvrList.size()-1)leftI.setVisibility(View.VISIBLE);
            else if (pSvrIndex!=-1){
                rightI.setVisibility(View.VISIBLE);
                leftI.setVisibility(View.VISIBLE);
            }
        }
    }

    public void rightClick(View v){
        // Stops at the last index, so a repeated tap reloads the same service; from -1 it moves to
        // 0.
        if(pSvrIndex<DataService.pSvrList.size()-1)pSvrIndex++;
        setToSvr(DataService.pSvrList.get(pSvrIndex));
    }

    public void leftClick(View v){
        // setNavB shows the left arrow only when the index is above 0; the lower bound guards
        // against repeated taps.
        if(pSvrIndex>0)pSvrIndex--;
        setToSvr(DataService.pSvrList.get(pSvrIndex));
    }
 
    public void backClick(View v) {
        finish();
    }

    public void OKClick(View v) {
        setResult(RESULT_OK);
        // Accepting empties the list, so DataService.pSvrList holds no services after this screen
        // closes.
        DataService.pSvrList.clear();
        finish();
    }

    public void cancelClick(View v){
        setResult(RESULT_CANCELED);
        finish();
    }

    public void fromClick(View v){
        try {
            mapController.setZoom(15.0);
            // Reachable only when Fromlat was positive, because setToSvr hides fromB otherwise; a
            // JSON error is rethrown unchecked.
            mapController.setCenter(new GeoPoint(js.getDouble("Fromlat"), js.getDouble("Fromlng")));
        } catch (JSONException e) { throw new RuntimeException(e); }
    }
    public void toClick(View v){
        try {
            mapController.setZoom(15.0);
            // Like fromClick, reachable only when Tolat was positive, because setToSvr hides toB
            // otherwise.
            mapController.setCenter(new GeoPoint(js.getDouble("Tolat"), js.getDouble("Tolng")));
        } catch (JSONException e) { throw new RuntimeException(e); }
    }

    @Override
    public void onResume() {
        // The flag is true only while this screen is in the foreground: it is set before super
        // here and cleared after super in onPause.
        DataService.is_inside_svr_list = true;
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        DataService.is_inside_svr_list=false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // The arrow timer stops while the screen is hidden; onRestart starts it again.
        if (getIntent().hasExtra("isPublic")) {
            stoptimertask();
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // Only when loaded() ran and bound the arrows, as in onCreate.
        if (getIntent().hasExtra("isPublic") && rightI != null) {
            startTimer();
        }
    }

    /**
     * Binds every view that setToSvr and setNavB use and applies the DataService typefaces, so it
     * must run before setToSvr.
     */
    private void init() {

        TextView titleT = findViewById(R.id.titleT);
        titleT.setTypeface(DataService.Titr);

        Button b = findViewById(R.id.OKB);
        b.setTypeface(DataService.Titr);

        b = findViewById(R.id.cancelB);
        b.setTypeface(DataService.Titr);

        b = findViewById(R.id.fromB);
        b.setTypeface(DataService.Yekan);
        b = findViewById(R.id.toB);
        b.setTypeface(DataService.Yekan);

        leftI=findViewById(R.id.goLeft);
        rightI=findViewById(R.id.goRight);

        nameT=findViewById(R.id.nameT);
        nameT.setTypeface(DataService.Titr);
        kmT=findViewById(R.id.kmT);
        kmT.setTypeface(DataService.Titr);
        addressT=findViewById(R.id.addressT);
        addressT.setTypeface(DataService.Titr);
        priceT=findViewById(R.id.priceT);
        priceT.setTypeface(DataService.Titr);
        dateT=findViewById(R.id.dateT);
        dateT.setTypeface(DataService.Titr);
        desT=findViewById(R.id.desT);
        desT.setTypeface(DataService.Titr);



    }

    ////////////////////////////TImer function
    public void startTimer() {
        //set a new Timer
        timer = new Timer();
        //initialize the TimerTask's job
        initializeTimerTask();
        //schedule the timer, after the first 2000ms the TimerTask will run every 2000ms
        timer.schedule(timerTask, 2000, 2000);
    }
    /**
     * Cancelling and nulling the timer makes a second call do nothing. startTimer always builds a
     * new Timer, because a cancelled Timer cannot schedule again.
     */
    public void stoptimertask() {
        //stop the timer, if it's not already null
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
    /**
     * The TimerTask runs on the Timer's own thread, so its work is posted to handler and runs on
     * the main thread.
     */
    public void initializeTimerTask() {
        timerTask = new TimerTask() {
            public void run() {
                handler.post(() -> {
                    // The index is looked up again only when the list size differs from cnt.
                    if(cnt!=DataService.pSvrList.size()){
                        // The list may have changed around the shown service, so its index is found again.
                        pSvrIndex=-1;
                        // Unlike setToSvr, this loop keeps the last matching ID; optInt gives 0
                        // for a missing ID.
                        for (int i=0;i<DataService.pSvrList.size();i++) if(js.optInt("ID")==DataService.pSvrList.get(i).optInt("ID")) pSvrIndex=i;
                        setNavB();
                    }
                });
            }
        };
    }
}
