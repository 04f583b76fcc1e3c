/*
 * Runs a sticky foreground service that keeps the CPU and Wi-Fi awake and polls the server from a
 * background task, turning each reply into sounds, notifications and local broadcasts for the
 * app's screens. onCreate starts an AddStringTask kept in DataService.ast. Its loop sleeps
 * DataService.connecttime between polls, posts the position through DataService.postPos and
 * publishes either status codes or the raw reply. onProgressUpdate runs on the main thread; it
 * maps codes "1" to "4" to goNetwork and hands any other text to checkAnswer, which calls
 * goService, goTurn, goMessage and goSvrCancel. State is shared through static DataService fields,
 * and the loop ends when DataService.closeApp is set or a newer task replaces it, then stops the
 * service.
 */
package com.melrevio.Taxi1820Ferdousdriver;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationService extends Service {

    /**
     * Message codes for the Messenger protocol; IncomingHandler.handleMessage is empty, so no code
     * here acts on them.
     */
    static final int MSG_REGISTER_CLIENT = 1;
    static final int MSG_UNREGISTER_CLIENT = 2;
    static final int MSG_SET_INT_VALUE = 3;
    static final int MSG_SET_STRING_VALUE = 4;
    /**
     * Single player shared by playSound and playLocalFile; the completion listener set in
     * playSound puts it back to null.
     */
    MediaPlayer mp=null;
    /**
     * Set in onCreate to the running instance so other code can reach the service statically.
     */
    public static LocationService my;
    ArrayList<Messenger> mClients = new ArrayList<Messenger>();
    /**
     * Both locks are replaced on each onStartCommand and released in onDestroy.
     */
    PowerManager.WakeLock wl;
    WifiManager.WifiLock wifiLock;
    int mValue = 0;
    final Messenger mMessenger = new Messenger(new IncomingHandler()); //Target we publish for clients to send messages to IncomingHandler.
    @Override
    public IBinder onBind(Intent intent) {
        // Clients bind to this Messenger, whose messages go to IncomingHandler.
        return mMessenger.getBinder();
    }
    /**
     * Builds the ongoing notification and promotes the service to the foreground before taking the
     * wake and Wi-Fi locks.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        Intent notificationIntent=new Intent(this, MapActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        NotificationManager mNM =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // FLAG_IMMUTABLE is required for PendingIntents on recent Android releases;
        // FLAG_UPDATE_CURRENT reuses the PendingIntent with request code 0 and refreshes its
        // extras.
        PendingIntent pi= PendingIntent.getActivity(this, 0, notificationIntent,PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String CHANNEL_ID = "com.melrevio.Taxi1820Ferdousdriver";// The id of the channel.
        CharSequence name = "Driver Service";// The user-visible name of the channel.
        // IMPORTANCE_NONE keeps the ongoing notification silent; creating a channel with an ID
        // that already exists does not add a second channel.
        int importance = NotificationManager.IMPORTANCE_NONE;
        NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
        mChannel.setLightColor(Color.BLUE);
        mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(mChannel);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setOngoing(true).setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("Working With Server")
                .setContentIntent(pi)
                .setPriority(5)
                .setCategory(NotificationCompat.CATEGORY_SERVICE);
        Notification notification = builder.build();
        notification.flags = notification.flags |= Notification.FLAG_NO_CLEAR;
        mNM.notify(0, notification);
        // The same notification is posted with id 0 and then used for startForeground under id
        // 1337.
        this.startForeground(1337, notification);
        //prevent cpu sleep
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Released in onDestroy. Each start command releases the lock of the one before it, then
        // creates and acquires a new one.
        if (wl != null) wl.release();
        // PARTIAL_WAKE_LOCK keeps the CPU running with the screen off, so the polling loop's
        // sleeps and posts go on.
        wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TAG");
        wl.acquire();
        //prevent wifi sleep
        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        if (wifiLock != null) wifiLock.release();
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "TAG");
        wifiLock.acquire();
        // START_STICKY has the system recreate the service after it is killed and call
        // onStartCommand again, possibly with a null intent; the intent is not read here.
        return START_STICKY;
    }
    public void onCreate() {
        super.onCreate();
        my=this;
        // Only one polling task should run: any earlier task is cancelled, and the new one is
        // stored in DataService.ast and started on the thread pool so it does not queue behind
        // other AsyncTasks on the serial executor.
        if(DataService.ast!=null) DataService.ast.cancel(true);
        DataService.ast = new AddStringTask(LocationService.this);
        DataService.ast.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }
    public void onDestroy() {
        try{
            if(DataService.ast!=null) DataService.ast.cancel(true);
        }catch (Exception e){}
        try{
            // The catch absorbs a lock that is still null because onStartCommand never ran.
            wl.release();
            wifiLock.release();
        }catch (Exception e){}
        // Unless the app is closing on purpose, a broadcast asks the app's own receiver to start
        // the service again.
        if(!DataService.closeApp){
            //this will restore service after exit
            Intent intent = new Intent("com.melrevio.Taxi1820Ferdousdriver");
            intent.putExtra("yourvalue", "torestore");
            // Android 8 and later deliver no implicit broadcast to a receiver declared in the manifest.
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        }
        super.onDestroy();
    }
    class IncomingHandler extends Handler { // Handler of incoming messages from clients.
        @Override
        public void handleMessage(Message msg) {
        }
    }
    public LocationService() {
    }
    private void goNetwork(boolean isNet,boolean isWork)
    {
        // Received in-process by the screens; the two flags encode the four status codes from
        // onProgressUpdate.
        Intent intent = new Intent("network");
        intent.putExtra("isNetwork",isNet);
        intent.putExtra("isWorking",isWork);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }
    private void goMessage(String msg)
    {
        // msg must be non-empty, because charAt(0) runs outside the try. A JSON message with a
        // positive "do" is delayed that many seconds, e.g. "do":3 posts it 3000 ms later on the
        // main thread.
        if(!msg.contains("CHATDFMK")&&msg.charAt(0)=='{'&&msg.indexOf('}')>0)
            try {
                JSONObject jo= new JSONObject(msg);
                if(jo.has("do")){
                    if(jo.getInt("do")>0){
                        // The lambda captures msg, so the delayed call gets the full JSON text.
                        new Handler(Looper.getMainLooper()).postDelayed(() -> goDoMessage(msg), jo.getInt("do")*1000L);
                    }else
                        goDoMessage(msg);
                }else
                    goDoMessage(msg);
            }catch (JSONException ex) {
                // A parse failure still delivers the message at once, so text that merely looks
                // like JSON is not lost.
                goDoMessage(msg);
            }catch (Exception e) {
                goDoMessage(msg);
            }
        else
            goDoMessage(msg);
    }
    /**
     * Chooses a sound, a notification and a broadcast from the content: the one-character markers
     * "*" and "+" come from checkAnswer for a changed service list and changed service details,
     * "CHATDFMK" marks a new chat message, and other text is a server message.
     */
    private void goDoMessage(String msg)
    {
        // The fixed free-service phrase only plays a sound, and only if P_FreeSvr is set; it is
        // never broadcast.
        if(msg.contains("سرویس آزاد")){
            if(DataService.P_FreeSvr)
                if(DataService.voiceE.length()>0)
                    playLocalFile(DataService.voiceE);
                else
                    playSound(3);
        }else {
            // Every other message, including the chat and file markers, is broadcast under
            // "message" with its possibly shortened text.
            Intent intent = new Intent("message");
            if (msg.contains("CHATDFMK")) {
                if (DataService.chatSound)
                    playSound(4);
            }
            else if(!msg.contains("msgfile")) {
                // A one-character text other than "*" or "+" plays nothing but is still broadcast.
                if (msg.length() == 1) {
                    if (msg.contains("*")) {
                        if (DataService.voiceH.length() > 0)
                            playLocalFile(DataService.voiceH);
                        else//normal message
                            playSound(2);
                    } else if (msg.contains("+")) {
                        if (DataService.voiceG.length() > 0)
                            playLocalFile(DataService.voiceG);
                        else//normal message
                            playSound(4);
                    }
                } else {//text message
                    // With a custom voice set, a message containing "ABC" loses its first three
                    // characters before display, e.g. "ABCHello" becomes "Hello".
                    if (msg.contains("ABC") && !DataService.voiceI.isEmpty()) {
                        playLocalFile(DataService.voiceI);
                        msg = msg.substring(3);
                    } else if (!DataService.voiceF.isEmpty())
                        playLocalFile(DataService.voiceF);
                    else//normal message
                        playSound(2);
                    // A system notification is raised only while the map screen is not in front.
                    if (!DataService.mapActivity.isInside)
                        generateNotification("پيام از مرکز", msg, 2);
                }
            }
            intent.putExtra("msg", msg);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        }
    }
    /**
     * Reads this process's importance; true while it is in the foreground or visible.
     */
    public boolean foregrounded() {
        ActivityManager.RunningAppProcessInfo appProcessInfo = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(appProcessInfo);
        return (appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                || appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE);
    }
    private void goService(JSONObject svr)
    {
        // Stores the normalized service and marks it unseen, which makes the next playSound reset
        // playCount.
        DataService.service = DataService.regulateService(svr);
        DataService.svrSeen=false;
        playSound(1);
        if (!DataService.mapActivity.isInside)
            generateNotification("سرويس","سرويس جديد",1);
        Intent intent = new Intent("service");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }
    private void goTurn(JSONObject svr)
    {
        try {
            Intent intent = new Intent("turn");
            // A missing ID or no field throws, and the catch drops the turn update without a
            // broadcast.
            intent.putExtra("ID", svr.getInt("ID"));
            intent.putExtra("no", svr.getInt("no"));
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        } catch (JSONException e) {
        }
    }
    /**
     * _t is forwarded as "typ" so the receiver can tell which kind of end occurred; the
     * notification always uses id 3.
     */
    private void goSvrCancel(int _t)
    {
        Intent intent = new Intent("svrcancel");
        playSound(1);
        if (!DataService.mapActivity.isInside)
            generateNotification("وضعيت سرويس","سرويس کنسل شد",3);
        intent.putExtra("typ",_t);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }
    /**
     * _t serves as both the PendingIntent request code and the notification id, so each kind (1
     * new service, 2 message, 3 cancel) replaces only its own earlier notification.
     * DataService.mapActivity must be non-null, since the intent, the manager and the builder all
     * use it.
     */
    private void generateNotification(String title,String text,int _t)
    {
        Intent i = new Intent(DataService.mapActivity, MapActivity.class);
        NotificationManager mNM = (NotificationManager) DataService.mapActivity.getSystemService(NOTIFICATION_SERVICE);
        PendingIntent pi = PendingIntent.getActivity(DataService.mapActivity, _t, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String NOTIFICATION_CHANNEL_ID = "notification_Taxi1820Ferdousdriver_channel";
        CharSequence name = getString(R.string.app_name);// The user-visible name of the channel.
        String description = "نوتیفیکیشن ها از "+getString(R.string.app_name);
        int importance = NotificationManager.IMPORTANCE_HIGH;
        NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
        // Configure the notification channel.
        mChannel.setDescription(description);
        mChannel.enableLights(true);
        mChannel.setLightColor(Color.RED);
        mChannel.enableVibration(true);
        // The pattern alternates off and on durations in milliseconds, starting with a 100 ms
        // delay.
        mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
        mNM.createNotificationChannel(mChannel);
        Notification notification = new Notification.Builder(DataService.mapActivity, NOTIFICATION_CHANNEL_ID)
                .setContentTitle(title).setContentText(text)
                .setContentIntent(pi).setSmallIcon(R.mipmap.ic_launcher).build();
        mNM.notify(_t,notification);
    }
    /**
     * _t picks the asset: 1 alarm1, 2 alarm2, 3 alarm3, any other value alarm4.
     */
    private void playSound(int _t)
    {
        if(!DataService.svrSeen)
            playCount=0;
        AssetFileDescriptor soundFile;
        try {
            if(_t==1)
                soundFile= getAssets().openFd("sound/alarm1.mp3");
            else if(_t==2)
                soundFile= getAssets().openFd("sound/alarm2.mp3");
            else if(_t==3)
                soundFile= getAssets().openFd("sound/alarm3.mp3");
            else
                soundFile= getAssets().openFd("sound/alarm4.mp3");
            // A player still sounding releases itself on completion; one that is done is released here.
            if(mp!=null&&!mp.isPlaying()) mp.release();
            mp = new MediaPlayer();
            // The offset and length are needed because the descriptor from openFd covers the
            // packed asset file, not the sound alone.
            mp.setDataSource(soundFile.getFileDescriptor(), soundFile.getStartOffset(), soundFile.getLength());
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
                @Override
                public void onCompletion(MediaPlayer mp1) {
                    mp1.release(); if(mp==mp1) mp=null;
                }
            });
            // prepare is synchronous, so start can follow at once; the asset descriptor is closed
            // only after the player has read it.
            mp.prepare();
            mp.start();
            soundFile.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    int playCount=0;
    /**
     * Plays fileName.wav from the map30voice folder on external storage. If the shared player is
     * busy, the call only stops and resets it, so the requested file is not played. Otherwise it
     * resets, sets the source and prepares asynchronously, and the prepared listener starts
     * playback. When the file is missing, prepareAsync runs without a source and the exception it
     * throws is swallowed.
     */
    public void playLocalFile(String fileName)
    {
        try {
            // mp is shared with playSound. It is created lazily here and given a listener that
            // starts playback once prepared.
            if(mp==null) mp = new MediaPlayer();
            mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer player) {
                    player.start();
                }
            });
            if(mp.isPlaying()){
                mp.stop();
                mp.reset();
            }else {
                mp.reset();
                mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
                File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/map30voice/" + fileName + ".wav");
                if (file.exists()) {
                    Uri path = Uri.fromFile(file);
                    mp.setDataSource(this, path);
                }
                mp.prepareAsync();
            }
        } catch (Exception e) {
        }
    }
    private void stop()
    {
        // Removes the foreground notification together with the foreground state.
        this.stopForeground(true);
    }
    /**
     * Polling loop run once per service creation; taskId lets a task see that a newer one exists
     * and exit.
     */
    class AddStringTask extends AsyncTask<Void, String, Void> {
        int taskId;
        LocationService cnx;
        public AddStringTask(LocationService _cn){
            // Each task takes the next counter value, so the newest task always has id nextTaskId
            // - 1.
            cnx=_cn; taskId=DataService.nextTaskId; DataService.nextTaskId+=1;
        }
        ArrayList<String> list = new ArrayList<String>();
        /**
         * Minutes since midnight of the last recorded sample and of the current poll.
         */
        int lastDT=0,newDT=0;
        protected Void doInBackground(Void... params) {
            int tim=0,noGPS=0;
            // Stays -1 until the first fix with lat > 0, then counts polls with lat == 0; "3" is
            // published on the fourth such poll and "4" when a fix returns after more than three.
            int gpsAnsSent=-1;
            int noAns=0;
            do{
                //gps No answer detection
                if (gpsAnsSent==-1){
                    if(DataService.lat>0) gpsAnsSent=0;
                }else if(DataService.lat==0){
                    gpsAnsSent+=1;
                    if(gpsAnsSent==4) this.publishProgress("3");
                }else{
                    if(gpsAnsSent>3) this.publishProgress("4");
                    gpsAnsSent=0;
                }
                if (isCancelled()) break;
                // The sleep comes before the post, so the first post happens one connecttime
                // interval after start.
                SystemClock.sleep(DataService.connecttime);
                //stack information (or send)
                if(DataService.noCheckServer){ DataService.noCheckServer=false;
                }else {
                    // The loop exits once a newer task has been created or DataService.ast holds
                    // another task.
                    if (taskId >= DataService.nextTaskId - 1 && DataService.ast == this) {
                        // While noNotify is set (MsgActivity sets it during a send) or no one is
                        // logged in, the loop keeps sleeping without posting.
                        if (!DataService.noNotify && DataService.loggedIn) {
                            //check gps
                            tim++;
                            // GPS is checked again every 11 polls, or on every poll once it has
                            // been found off.
                            if (tim >= 11 || noGPS != 0) {
                                if (!DataService.isGPSEnabled(DataService.mapActivity)) {
                                    if (noGPS != 0) {
                                        if (DataService.closeApp) break;
                                        // While GPS stays off, continue skips the post; in a
                                        // do-while it still tests closeApp before the next pass.
                                        continue;
                                    } else {
                                        // On the first detection the position is zeroed and status
                                        // "3" is published.
                                        DataService.lat = 0;
                                        DataService.lng = 0;
                                        DataService.speed = 0;
                                        noGPS = 1;
                                        this.publishProgress("3");
                                    }
                                } else {
                                    tim = 0;
                                    noGPS = 0;
                                }
                            }
                            try {
                                String res = DataService.postPos();
                                // An empty reply counts as a miss; the fourth miss in a row
                                // publishes "1".
                                if (res.trim().length() == 0) {
                                    noAns++;
                                    if (noAns == 4)
                                        this.publishProgress("1");
                                    if (DataService.collectpos && DataService.SID > 0) {
                                        // measure every 5 minutes
                                        Calendar c = Calendar.getInstance();
                                        // Example: at 14:07 newDT is 847; with lastDT 845 the
                                        // sample is skipped, and the first poll at 14:10 (850) or
                                        // later is recorded.
                                        newDT = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
                                        // A sample is skipped while newDT falls within the 5
                                        // minutes from lastDT. After midnight newDT drops below
                                        // lastDT and is recorded.
                                        if (newDT >= lastDT && newDT < lastDT + 5) {
                                        } else {
                                            //Collect Data
                                            DataService.roadPos += "[" + String.valueOf(c.get(Calendar.HOUR_OF_DAY) * 3600 + c.get(Calendar.MINUTE) * 60 + c.get(Calendar.SECOND)) + "]"
                                                    + String.valueOf(DataService.lat) + "-" +
                                                    String.valueOf(DataService.lng) + "-" +
                                                    String.valueOf(DataService.speed);
                                            lastDT = newDT;
                                        }
                                    }
                                } else {
                                    // A reply after more than three misses publishes "2"; replies
                                    // longer than three characters go to checkAnswer through
                                    // onProgressUpdate.
                                    if (noAns > 3) this.publishProgress("2");
                                    noAns = 0;
                                    if (res.length() > 3) this.publishProgress(res);
                                    noAns = 0;
                                }
                            } catch (Exception e) {
                                // An exception counts as two misses, so two failures in a row
                                // reach 4 and publish the failure signal. From 3 it jumps to 5 and
                                // skips the publish. The extra 4 s sleep slows retries.
                                noAns += 2;
                                if (noAns == 4)
                                    this.publishProgress("1");
                                SystemClock.sleep(4000);
                            }
                        }
                    } else break;
                }
            }while(!DataService.closeApp);
            // stopSelf leads to onDestroy, which asks for a restart unless closeApp is set.
            LocationService.this.stopSelf();
            return null;
        }
        /**
         * Runs on the main thread. Codes map to goNetwork(network, working): "1" (true,false), "2"
         * (true,true), "3" (false,false), "4" (false,true); any other text is treated as a server
         * reply.
         */
        protected void onProgressUpdate(String... progress) {
            if(progress[0]=="1")
                goNetwork(true,false);
            else if(progress[0]=="2")
                goNetwork(true,true);
            else if(progress[0]=="3")
                goNetwork(false,false);
            else if(progress[0]=="4")
                goNetwork(false,true);
            else
            {
                checkAnswer(progress[0]);
            }
        }
        /**
         * Parses the text from the first '{' to the last '}', so characters around the JSON are
         * ignored, and acts only when res is 1. Keys are handled one after another; an exception
         * at any step abandons the rest of the reply silently.
         */
        protected void checkAnswer(String s)
        {
            try {
                if(s.trim().length()==0) return;
                if(!(s.contains("{")&&s.contains("}"))) return;
                JSONObject jObject = new JSONObject(s.substring(s.indexOf("{"),s.lastIndexOf("}")+1));
                if(jObject.getInt("res")==1) {
                    //payment
                    if(jObject.has("Payment")) DataService.Payment=jObject.getDouble("Payment");
                    else DataService.Payment=0;
                    //service
                    if (jObject.has("svr"))
                        cnx.goService(DataService.regulateService(jObject.getJSONObject("svr")));
                    if (jObject.has("turn"))
                        cnx.goTurn(jObject.getJSONObject("turn"));
                    //svr_list
                    if(jObject.has("svr_list")){
                        // The length before the update decides below whether to announce a changed
                        // list; a null list counts as 0.
                        int befLen=DataService.svr_list!=null?DataService.svr_list.length():0;
                        if(jObject.isNull("svr_list"))
                            DataService.svr_list=null;
                        else
                            DataService.svr_list=jObject.getJSONArray("svr_list");
                        if(DataService.svr_list!=null) {
                            // If the current service SID is in the list, it is compared field by
                            // field, most text fields only by length; any difference replaces
                            // DataService.service, refreshes cuID and sends "+".
                            if(DataService.SID!=0){//check if info change
                                for(int i=0;i<DataService.svr_list.length();i++){
                                    if(DataService.svr_list.getJSONObject(i).getInt("ID")==DataService.SID){
                                        JSONObject jsvr=DataService.regulateService(DataService.svr_list.getJSONObject(i));
                                        if(jsvr.getString("Des").length()==DataService.service.getString("Des").length()&&
                                                jsvr.getString("FromAddress").length()==DataService.service.getString("FromAddress").length()&&
                                                jsvr.getString("DestName").length()==DataService.service.getString("DestName").length()&&
                                                jsvr.getString("ToAddress").length()==DataService.service.getString("ToAddress").length()&&
                                                jsvr.getString("Name").length()==DataService.service.getString("Name").length()&&
                                                jsvr.getString("Min").length()==DataService.service.getString("Min").length()&&
                                                jsvr.getInt("Weight")==DataService.service.getInt("Weight")&&
                                                jsvr.getString("OValue").length()==DataService.service.getString("OValue").length()&&
                                                jsvr.getInt("Willback")==DataService.service.getInt("Willback")&&
                                                jsvr.getDouble("BPrice")==DataService.service.getDouble("BPrice")&&
                                                jsvr.getDouble("SPrice")==DataService.service.getDouble("SPrice")){
                                        }else{
                                            DataService.service=jsvr;
                                            try{DataService.cuID=DataService.service.getInt("CuID");}catch (Exception e){}
                                            cnx.goMessage("+");
                                        }
                                        break;
                                    }
                                }
                            }
                            // "*" is sent when the list size changed and more than one entry
                            // remains, e.g. 1 to 2 entries, but not 2 to 1.
                            if(DataService.svr_list.length()!=befLen&&DataService.svr_list.length()>1){
                                cnx.goMessage("*");
                            }
                        }
                    }
                    //messages
                    if (jObject.has("msgs"))
                        for (int i = 0; i < jObject.getJSONArray("msgs")
                                .length(); i++)
                            cnx.goMessage(jObject.getJSONArray("msgs")
                                    .getJSONObject(i).getString("Body"));
                    if (jObject.has("chatid")) {
                        // Each chatid value is handled once, and a chat sound is sent only when it
                        // exceeds DataService.chatID.
                        int chid=jObject.getInt("chatid");
                        if(DataService.chatLastID!=chid){
                            DataService.chatLastID=chid;
                            if(chid>DataService.chatID) cnx.goMessage("CHATDFMK");//a new message arrived
                        }
                    }
                    // Several cancel keys in one reply each call goSvrCancel, and each call
                    // replaces the notification with id 3.
                    if(jObject.has("restyp")) cnx.goSvrCancel(jObject.getInt("restyp"));
                    if(jObject.has("svrcancel")) cnx.goSvrCancel(1);
                    if(jObject.has("svrcancelag")) cnx.goSvrCancel(2);
                    if(jObject.has("svrend")) cnx.goSvrCancel(3);
                    if(jObject.has("otherdriver")) cnx.goSvrCancel(4);
                }
            } catch (Exception e) {
                e.getMessage();
            }
        }
        protected void onPostExecute(Void result) {
        }
    }
}
