/*
 * Holds the driver app's shared state in static fields and provides static helpers that activities
 * call directly. loadSettings must run first: it installs a default cookie store, creates the
 * number format and opens the preferences that post, updatePos and addShortcut later write
 * through. Server calls go from post to postOne: post appends the stored credentials, sends a
 * form-encoded POST to the primary host, and on an empty reply swaps to the secondary host, saves
 * the swap and retries once. postPos and updatePos keep the position, speed and distance fields
 * current and report them; the other methods parse or format strings, show dialogs and query the
 * device.
 */
package com.melrevio.Taxi1820Ferdousdriver;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.text.Html;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataService {
    public static double version = 14.0,SMin=0.0,SKM=0.0,latNorth = 31.1164430217186,latSouth=30.9092945138842,longEast=61.611328125,longWest=61.36962890625;
    public static Typeface Yekan,Titr;
    public static double endZoom = 16.0,startZoom = 11.0;
    public static boolean FCMActive=true,NoCancelSvr=true,freeSvrInMain=true;
    public static JSONArray zones;
    public static String mapProvider = "OSMPublicTransport",mapType = "ONLINE";
    public static String DriverName,driverMobile="",call_url="";
    public final static String ADDRESS = "com.melrevio.Taxi1820Ferdousdriver.settings";
    public static int id;
    public static String idS;
    public static boolean onlyOneMap = true,P_CuBlock,P_PSvr,P_Chat,P_MSG,P_Vacation,P_FreeSvr,P_OwnSvr,isrial=false,isothercurency=false,DONotShowSvr=false,isNear=false,working=false,showGrabTimer=false,svrSeen=true,noNotify=false,calcreal=false,novacation,ownsvr;
    /**
     * Latest position and speed in km/h; updatePos overwrites them, and postPos sends lat and lng
     * on every fourth call.
     */
    public static double lat=0.0,lng=0.0,speed=0.0,Payment=0.0;
    /**
     * IP1 and IP2 are host:port pairs that getUrl puts into request URLs. loadSettings reloads
     * them from preferences, and post swaps them when the primary gives no reply.
     */
    public static String moneyStr="",uu="",pp="",msgfile="",IP1="203.0.113.10:4512",IP2="203.0.113.11:4512",IP1_="",IP2_="",IP1__="",IP2__="";

    public static boolean[] serviceListIsPersent;
    public static String[] serviceListName;
    public static double[] serviceListPrice;
    public static DecimalFormat format;
    public static int connecttime = 2500;
    public static int roundcnt=1000,cuID,nextTaskId,nearDistance=0,fromDistance=0,destDistance=0,minPay=0,minWithdraw=20000,publicServiceID;
    public static long startTime=0;
    public static SharedPreferences settings;
    public static boolean expired=false,directCalc,roundto500=false,noChat=false,noEnterZone=false,destmenu=false,oneHour=false,playCall=false,chatSound=true,noVoiceMsg=true
            ,checkOtherApps,is_inside_svr_list=false,noChangeFinalPrice=false,noChangeDes=false,onZeroAddCalPrice=false;
    public static MapActivity mapActivity=null;
    public static ChatActivity chatActivity=null;
    public static MapActivity.checkTask cTask=null;
    public static int[] carTypIds;
    public static double[] carTypKmPrice,carTypStartPrice,carTypMinPrice,carTypMinKM,carTypExtraKMPrice,carTypExtraKM,
            stopMinPrice;
    public static String[] carTypName,msgs,totalPrice;
    public static JSONObject service;
    public static double[] carTypNightInc,carTypBackInc;
    public static int[] carTypNightStart,carTypNightEnd;
    public static int carType=1,recFName=1,svrmintime=0;
    public static boolean closeApp=false,loggedIn=false,isAcurate=false,gotLogin=false,showturn=true,locating=false,nocallcu=false,isclientserver=false,
        noDuePay=false,nogooff=false,noturnout=false,nolowerpay=false,nonosvr=false,collectpos=false,
            save_cu_pos=false,noCheckServer=false,canReqPayment=false,loadTurn=false,payinternal=false;
    public static double minCredit=0.0,payDef;
    public static ArrayList<JSONObject> pSvrList=new ArrayList<>();
    public static JSONArray svr_list=null,CancelSvrDes=null;
    public static int SID=0,STyp=0,canceledCallID=0,callID=0,pageStatus=0, playVoice=0;
    public static String payURL;
    public static JSONArray voiceList=null;
    public static DialogInterface myCallBack;
    public static ArrayList<Istgah> zoneList= new ArrayList<Istgah>();
    public static String voiceA="",voiceB="",roadPos="",voiceC="",voiceD="",voiceE="",voiceF="",voiceG="",voiceH="",voiceI="",download_url="",helpURL="",callToOpNumber="";
    public static LocationService.AddStringTask ast=null;
    public static int chatID=0,chatLastID=0;
    /**
     * Counter that postPos cycles through 0 to 3 to decide which calls send full coordinates.
     */
    public static int postCNT=0;
    /**
     * Millisecond timestamp of the last update that had a previous position. It stays 0.0 until
     * then, so updatePos does not compute a speed from the first interval.
     */
    public static double lastTime=0.0;

    /**
     * Loads persisted state into the static fields and always returns true. The CookieManager
     * becomes the default for the whole process, so HttpURLConnection in postOne keeps cookies the
     * server sets and sends them back on later requests. settings must be assigned here before any
     * method that calls settings.edit().
     */
    public static boolean loadSettings(FragmentActivity c)
    {
        CookieManager cookieManager = new CookieManager();
        CookieHandler.setDefault(cookieManager);
        format=new DecimalFormat("#,###");
        settings=c.getSharedPreferences(ADDRESS,Context.MODE_PRIVATE);
        // A stored "skm" value that cannot be parsed is ignored, and SKM keeps its current value.
        try
        {
            SKM=Double.parseDouble(settings.getString("skm","0"));
        }
        catch(Exception r){}
        id=settings.getInt("id", 0);
        idS=String.valueOf(id);
        DriverName=settings.getString("Name","");
        if(settings.contains("chatid")) chatID=settings.getInt("chatid",0);
        else chatID=0;
        chatSound=settings.getBoolean("chatSound",true);
        IP1=settings.getString("ip1",IP1);
        IP2=settings.getString("ip2",IP2);
        // The saved map type is read only when more than one map is allowed, and is used only if
        // it is longer than two characters. Otherwise the default mapType stays.
        if(!onlyOneMap)
        try
        {
            String Mtyp="";
            if(settings.contains("maptype"))Mtyp=settings.getString("maptype", "");
            if(Mtyp.length()>2)mapType=Mtyp;
        }
        catch(Exception rt){}
        return true;
    }

    /**
     * Callback for showAlert: status 1 means the positive button was pressed and 2 the negative
     * one.
     */
    interface DialogInterface {
        void onDialogFinished(int status);
    }

    /**
     * Replaces '=', '&', single quote and double quote with spaces. This keeps user text as a
     * single value inside a form-encoded body built by string concatenation, so it cannot open a
     * new field. For example, "a=b&c" becomes "a b c".
     */
    public static String setInputPostParam(String text)
    {
        text=text.replace('=', ' ');
        text=text.replace('&',' ');
        text=text.replace("'", " ");
        text=text.replace('"',' ');
        return text;
    }

    /**
     * Removes leading zeros and a "98" prefix in a fixed order. For example, "0989121234567" loses
     * its '0', then its "98", and becomes "9121234567".
     */
    public static String roundMobile(String mob)
    {
        if(mob.startsWith("0"))mob=mob.substring(1);
        if(mob.startsWith("98"))mob=mob.substring(2);
        if(mob.startsWith("0"))mob=mob.substring(1);
        if(mob.startsWith("0"))mob=mob.substring(1);
        if(mob.startsWith("0"))mob=mob.substring(1);
        return mob;
    }

    /**
     * Builds the periodic position report and sends it through post. Only the call with postCNT at
     * 0 includes x, y and speed; the next three calls send only id and sid. The counter goes 1, 2,
     * 3, then 4, which resets it to 0, so every fourth call is a full report.
     */
    public static String postPos()
    {
        String ret="";
        double distance;
        try
        {
            // The near check runs only with a positive nearDistance, pageStatus 4, a destination
            // latitude above zero, and isNear still false. Setting isNear therefore sends
            // "&near=1" at most once until isNear is cleared.
            if((nearDistance>0)&&(pageStatus==4) && (!isNear) &&(!DataService.service.isNull("Tolat")) &&(DataService.service.getDouble("Tolat")>0.0))
            {
                // approximate distance to the destination in meters
                distance = Math.sqrt(Math.pow(Math.abs((DataService.lat - DataService.service.getDouble("Tolat")) * (112.3931987)), 2)
                        + Math.pow(Math.abs((DataService.lng - DataService.service.getDouble("Tolng")) * (87.4607581)), 2)) * 1000;
                if (distance< nearDistance) {
                    ret = "&near=1";
                    isNear = true;
                }
            }
        }
        catch(JSONException r){}
        // "&w=0" is added after any near flag, so both can go in the same report.
        if(!working)ret+="&w=0";
        if(postCNT==0)
        {
            postCNT++;
            if(loadTurn)ret+="&tu=1";
            return post("pos","x="+String.valueOf(lat)+"&y="+String.valueOf(lng)
                    +"&s="+String.valueOf(speed)+"&id="+idS+"&sid="+String.valueOf(SID)+ret);
        }
        postCNT++;
        // The turn flag goes with the first full report and with the second call in each cycle.
        if((postCNT==2)&&(loadTurn))ret+="&tu=1";
        if(postCNT>3)postCNT=0;
        return post("pos", "id=" + idS + "&sid=" + String.valueOf(SID)+ret);
    }

    /**
     * Changes the given object in place and returns it. org.json's isNull is true for both a
     * missing key and an explicit null. Each listed text field therefore ends up as "" and each
     * numeric field as 0, so later getString and getDouble calls on these keys find a value.
     */
    public static JSONObject regulateService(JSONObject svr)
    {
        try {
            if(svr.isNull("Des")){svr.remove("Des");svr.put("Des","");}
            if(svr.isNull("FromAddress")){svr.remove("FromAddress");svr.put("FromAddress","");}
            if(svr.isNull("DestName")){svr.remove("DestName");svr.put("DestName","");}
            if(svr.isNull("ToAddress")){svr.remove("ToAddress");svr.put("ToAddress","");}
            if(svr.isNull("To2Address")){svr.remove("To2Address");svr.put("To2Address","");}
            if(svr.isNull("Name")){svr.remove("Name");svr.put("Name","");}
            if(svr.isNull("Min")){svr.remove("Min");svr.put("Min","");}
            if(svr.isNull("Weight")){svr.remove("Weight");svr.put("Weight",0);}
            if(svr.isNull("OValue")){svr.remove("OValue");svr.put("OValue","");}
            if(svr.isNull("Willback")){svr.remove("Willback");svr.put("Willback",0);}
            if(svr.isNull("BPrice")){svr.remove("BPrice");svr.put("BPrice",0);}
            if(svr.isNull("SPrice")){svr.remove("SPrice");svr.put("SPrice",0);}
            if(svr.isNull("Fromlat")){svr.remove("Fromlat");svr.put("Fromlat",0);}
            if(svr.isNull("Tolat")){svr.remove("Tolat");svr.put("Tolat",0);}
            if(svr.isNull("To2lat")){svr.remove("To2lat");svr.put("To2lat",0);}
            if(svr.isNull("Fromlng")){svr.remove("Fromlng");svr.put("Fromlng",0);}
            if(svr.isNull("Tolng")){svr.remove("Tolng");svr.put("Tolng",0);}
            if(svr.isNull("To2lng")){svr.remove("To2lng");svr.put("To2lng",0);}
        }
        catch (JSONException r){}
        return svr;
    }

    public static String getUrl(String IP,String file)
    {
        return "http://"+IP+"/mc/driver/"+file+".php";
    }

    /**
     * Appends the credentials to the form body. uu is added as it is; only pp is URL-encoded.
     */
    public static String post(String file,String post)
    {
        try {
            if(post.isEmpty())post = "uu=" + uu + "&pp=" + URLEncoder.encode(pp,"UTF-8");
            else post += "&uu=" + uu + "&pp="+ URLEncoder.encode(pp,"UTF-8");
        } catch (UnsupportedEncodingException e) {}
        // An empty result is the only failover signal. It covers any exception in postOne and also
        // a server that replies with an empty body.
        String ret=postOne(DataService.getUrl(IP1,file),post);
        // The swap is saved, so the host that was secondary stays primary for all later calls and
        // after a restart. Only one retry is made per call.
        if(ret.isEmpty()&&(IP2.length()>=3))
        {
            String Ipt=IP1;IP1=IP2;IP2=Ipt;
            SharedPreferences.Editor editor = DataService.settings.edit();
            editor.putString("ip2", IP2);
            editor.putString("ip1",IP1);
            editor.apply();
            ret=postOne(DataService.getUrl(IP1,file),post);
        }
        return ret;
    }

    /**
     * Sends one form-encoded POST and returns the body as one string with line breaks removed. Any
     * exception, including a timeout, gives "" instead of an error.
     */
    public static String postOne(String targetURL,String urlParameters)
    {
        String retVal = "";
        URL url;
        HttpURLConnection connection = null;
        try {
            //Create connection
            url = new URL(targetURL);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Connecting and reading each wait up to 14 seconds, so one post that fails over can
            // block its thread for much longer.
            connection.setConnectTimeout(14000);
            connection.setReadTimeout(14000);
            connection.setRequestProperty("Content-Language", "fa-IR");
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);

            //Send request
            DataOutputStream wr = new DataOutputStream(
                    connection.getOutputStream());
            wr.writeBytes(urlParameters);
            wr.flush();
            wr.close();

            //Get Response
            InputStream is = connection.getInputStream();
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));
            StringBuffer response = new StringBuffer();
            String line;
            while ((line = rd.readLine()) != null) {
                response.append(line);
            }
            rd.close();
            retVal = response.toString();
        }catch (Exception e) {
            retVal="";
        }
        finally {
            if(connection != null) connection.disconnect();
        }
        return retVal;
    }

    /**
     * Takes a number of seconds as a string and formats it with fixed unit labels. A value that is
     * not a number throws NumberFormatException. Above 3600 it shows hours and minutes: 3725 gives
     * 1 and 2. Above 60 it shows minutes and seconds: 125 gives 2 and 5. Exactly 3600 falls into
     * the second branch, as 60 minutes and 0 seconds.
     */
    public static String GetTimeString(String seconds)
    {
        double num=Double.parseDouble(seconds);
        String ret;
        int hr,minit;
        if(num>3600)
        {
            hr=(int)Math.floor(num/3600);
            minit=(int)Math.floor((num-hr*3600)/60);
            ret= String.valueOf(Math.round(hr))+" \u0633\u0627\u0639\u062a \u0648 "+String.valueOf(Math.round(minit))+" \u062f\u0642\u064a\u0642\u0647 ";
        }
        else if(num>60)
        {
            minit=(int)Math.floor(num/60);
            // In this branch hr holds the leftover seconds, not hours.
            hr=(int)Math.floor(num-minit*60);
            ret= String.valueOf(Math.round(minit))+" \u062f\u0642\u064a\u0642\u0647 \u0648 "+String.valueOf(Math.round(hr))+" \u062b\u0627\u0646\u064a\u0647 ";
        }
        else ret=String.valueOf(Math.round(num))+" \u062b\u0627\u0646\u064a\u0647 ";
        return ret;
    }

        /**
         * Splits on every occurrence of the separator and keeps empty pieces. "a,,b" with ","
         * gives [a, "", b], and text without the separator gives a one-item list.
         */
        public static ArrayList<String> explode(String text, String exploder)
        {
                int end;
                ArrayList<String> arry = new ArrayList<>();


                while((end = text.indexOf(exploder)) != -1)
                {
                    arry.add(text.substring(0, end));
                    text = text.substring(end+exploder.length());
                }

                arry.add(text);
                return arry;
        }

        /**
         * Fills the caller's list instead of returning one. Each piece is added when its '|' is
         * reached, so "a|b|" gives [a, b]. It always returns true.
         */
        public static boolean explodeOr(String text, ArrayList<String> arry)
        {
                arry.clear();
                int i;
                String tmp="";
                for(i=0;i<text.length();i++)
                {
                    if(text.charAt(i)=='|'){arry.add(tmp);tmp="";}
                    else tmp+=text.charAt(i);
                }
                return true;
        }

        /**
         * Reads only the text after the first '['. Each piece is added when its '/' is reached, so
         * "x[a/b/" gives [a, b]. It returns false and leaves the list empty when there is no '['.
         */
        public static boolean explodeEslash(String text, ArrayList<String> arry)
        {
            arry.clear();
            int i, start=text.indexOf('[');
            if(start==-1) return false;
            String tmp="";
            for(i=start+1;i<text.length();i++)
            {
                if(text.charAt(i)=='/'){arry.add(tmp);tmp="";}
                else tmp+=text.charAt(i);
            }
            return true;
        }

    /**
     * The distance step runs only when both the stored and the new coordinates are non-zero, so
     * the first fix just sets lat and lng. The distance is measured from the old lat/lng before
     * they are overwritten below. Moving this after the assignments would always give 0.
     */
    public static void updatePos(Location loc)
    {
        if((lat!=0.0)&&(lng!=0.0)&&(loc.getLatitude()!=0.0)&&(loc.getLongitude()!=0.0))
        {
            Location lc=new Location("a");
            lc.setLatitude(lat);
            lc.setLongitude(lng);
            // SKM builds up distanceTo results in meters and is saved under "skm" on every
            // qualifying update, which loadSettings reads back.
            SKM+=loc.distanceTo(lc);
            SharedPreferences.Editor editor = DataService.settings.edit();
            editor.putString("skm", String.valueOf(SKM));
            editor.apply();
            if(lastTime>0.0)
                speed=Math.round(loc.distanceTo(lc)/1000.0f / ((System.currentTimeMillis()-lastTime)/3600000.0));
            lastTime=System.currentTimeMillis();
        }
        lat = loc.getLatitude();
        lng = loc.getLongitude();
        if(loc.getSpeed()>0.0)speed=loc.getSpeed()*3.6; // m/s to km/h, as computed above
        // Speeds under 5 km/h, whether computed or from the fix, are reported as 0.
        if((speed<5.0))speed=0.0;
    }

    /**
     * The dialog cannot be cancelled, so only its buttons close it. The negative button appears
     * only when no is not empty. The callback is also kept in myCallBack. If building or showing
     * the dialog throws, nothing appears and the callback is never called.
     */
    public static void showAlert(Activity context,String title,String msg,String yes,String no,int icon,final DialogInterface callBack)
    {
        myCallBack=callBack;
        androidx.appcompat.app.AlertDialog.Builder alertbox;
        try {
            alertbox = new androidx.appcompat.app.AlertDialog.Builder(context, R.style.MyAlertDialogStyle);
            alertbox.setTitle(title);
            alertbox.setCancelable(false);
            if (icon > 0) alertbox.setIcon(icon);
            alertbox.setMessage(Html.fromHtml(msg));
            alertbox.setPositiveButton(yes,
                    new android.content.DialogInterface.OnClickListener() {
                        // Called when the button gets pressed
                        public void onClick(android.content.DialogInterface arg0, int arg1) {
                            if (callBack != null)
                                callBack.onDialogFinished(1);
                        }
                    }
            );
            if (!"".equals(no))
                alertbox.setNegativeButton(no,
                        new android.content.DialogInterface.OnClickListener() {
                            // Called when the button gets pressed
                            public void onClick(android.content.DialogInterface arg0, int arg1) {
                                if (callBack != null)
                                    callBack.onDialogFinished(2);
                            }
                        }
                );
            alertbox.show();
        } catch (Exception w) {
        }
    }

    /**
     * Sends the launcher broadcast for a MapActivity shortcut, with "duplicate" set to false. It
     * then records "shAdded" as true, whether or not the launcher acted on the broadcast.
     */
    public static void addShortcut(Context context)
    {
        Intent shortcutIntent = new Intent(context,MapActivity.class);

        shortcutIntent.setAction(Intent.ACTION_MAIN);

        Intent addIntent = new Intent();
        addIntent
                .putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME,
                context.getResources().getString(R.string.app_namefa));
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                Intent.ShortcutIconResource.fromContext(
                        context,R.mipmap.ic_launcher));

        addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        addIntent.putExtra("duplicate", false);
        context.sendBroadcast(addIntent);
        SharedPreferences.Editor editor = DataService.settings.edit();
        editor.putBoolean("shAdded", true);
        editor.apply();
    }

    /**
     * Returns true if either the GPS or the network location provider is on. Any exception gives
     * false.
     */
    public static boolean isGPSEnabled(Context con)
    {
        try {
            boolean enabled = false;
            LocationManager manager = (LocationManager) con.getSystemService(Context.LOCATION_SERVICE);
            if(manager.isProviderEnabled(LocationManager.GPS_PROVIDER))enabled=true;
            else if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) enabled=true;
            return enabled;
        } catch (Exception ex) {
            return false;
        }
    }

    public static String SetPrNumbers(String RequestStr)
    {
        String ret="";
        // map Persian digits to ASCII
        for (int i=0;i<RequestStr.length();i++) {
            // Only codes 1776 to 1785 are shifted. For example, 1776 - 1728 = 48, which is '0',
            // and 1785 becomes 57, which is '9'. All other characters are copied unchanged.
            if((RequestStr.charAt(i)>1775)&&(RequestStr.charAt(i)<1786))ret+=(char) (RequestStr.charAt(i)-1728);
            else ret+=RequestStr.charAt(i);
        }
        return ret;
    }

    /**
     * Sets closeApp before cancelling the running AsyncTask and finishing the activity, so code
     * that checks the flag can see the shutdown.
     */
    public static void closeTheApp(Activity c)
    {
        closeApp=true;
        if((ast!=null) && (ast.getStatus() == android.os.AsyncTask.Status.RUNNING))ast.cancel(true);
        c.finish();
    }

    /**
     * Returns false only when the package manager reports the name as not found.
     */
    public static boolean isAppInstalled(PackageManager pm,String packageName)
    {
        try {
            pm.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Converts "h:m" to minutes: "2:30" gives 150. A plain number is taken as hours: "5" gives
     * 300. Any parse failure gives 0.
     */
    public static int timeToNumber(String stm)
    {
        int colon=stm.indexOf(':');
        try{
        if(colon==-1) return Integer.parseInt(stm)*60;
        else return ((Integer.parseInt(stm.substring(0,colon))*60)+Integer.parseInt(stm.substring(colon+1,stm.length())));
        }catch (Exception r){return 0;}
    }

    /**
     * Formats seconds as hh:mm:ss and leaves out the hour part when it is zero. 3725 gives
     * "01:02:05" and 125 gives "02:05". The divisions are integer divisions, so ceil has no
     * effect.
     */
    public static String numberToTime(int stm)
    {
        int part=(int)Math.ceil(stm/3600);
        String ret="";
        if(part==0)ret="";
        else if(part<10)ret="0"+String.valueOf(part)+":";
        else ret=String.valueOf(part)+":";
        part=(int)Math.ceil((stm%3600)/60);
        if(part==0)ret+="00";
        else if(part<10)ret+="0"+String.valueOf(part);
        else ret+=String.valueOf(part);
        part=(int)Math.ceil((stm%3600)%60);
        if(part==0)ret+=":00";
        else if(part<10)ret+=":0"+String.valueOf(part);
        else ret+=":"+String.valueOf(part);
        return ret;
    }

    /**
     * Returns a loading dialog that has been created but not shown; the caller must show it and
     * dismiss it.
     */
    public static AlertDialog getProcessBox(Context con,boolean cancelable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(con);
        builder.setCancelable(cancelable);
        builder.setView(R.layout.layout_loading_dialog);
        return builder.create();
    }

}
