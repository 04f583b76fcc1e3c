/*
 * Closes the current trip on the driver side. It works out the fare, shows a summary, lets the
 * driver adjust the price and description, checks the input, and reports the close to the server.
 * onCreate runs init to bind the views, then calcData to compute distance, trip time and fare and
 * render them through setText, then getPaymentTask, which reruns calcData when the server reports
 * a different online payment. Shared state is kept in static DataService fields (the service JSON
 * record, settings, tariff arrays, Payment) and in the price fields here, and a 500 ms timer
 * re-renders whenever DataService.Payment changes. endBClick (cash, type 0) and endCuBClick
 * (credit, type 1) run the same time and location checks, check the entered price against what is
 * still owed, confirm the amount from setPayable and hand off to endSvrTask, which posts on a
 * worker thread and handles the reply on the UI thread.
 */
package com.melrevio.Taxi1820Ferdousdriver;

import android.app.KeyguardManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the fare figures between calls: calcData writes km, fixedPrice, calcPrice and tripSeconds,
 * setText and setPayable read them, and the two end handlers send them through endSvrTask.
 */
public class EndSvrActivity extends AppCompatActivity {

    /**
     * Summary TextView (R.id.msgT) that setText fills with HTML on every render.
     */
    TextView placesDes;

    public ListView list;
    /**
     * Anchor view for the add-on popup built in serviceMClick.
     */
    Button serviceM;

    /**
     * True between onResume and onPause. endSvrTask uses it to choose between an alert
     * (foreground) and a toast (background) for the low-credit reply, and shows the generic server
     * error only when it is true.
     */
    boolean isInside = false;
    /**
     * Price and description inputs. init sets their enabled state from noChangeFinalPrice and
     * noChangeDes, and setText may enable them again when nothing remains to pay. The recipient
     * name and mobile fields are visible only for car types 3, 4, 5 and 7.
     */
    EditText priceE, desE, geterNameE, geterMobileE;
    /**
     * Button R.id.endCuB. init hides it when noDuePay is set, unless the service record has
     * CanDebt true.
     */
    Button payDueB;
    /**
     * Progress dialog shown while each post in endSvrTask and getPaymentTask is in flight, and
     * dismissed on the UI thread when the reply arrives.
     */
    AlertDialog progDialog;
    /**
     * km is the distance truncated to two decimals, and fixedPrice is BPrice plus SPrice from the
     * service. calcPrice is the rounded computed fare, or 0 when no fare is computed. shownPayment
     * is the DataService.Payment value that setText last rendered.
     */
    double km, fixedPrice = 0, calcPrice = 0, shownPayment = 0;
    long tripSeconds;
    /**
     * Shows the discounted amount from setPayable; init makes it visible only when the service has
     * a MoreDes discount.
     */
    TextView msgPayT;
    /**
     * Incremented before each endsvr post and sent as the no parameter, so repeated attempts from
     * this activity carry distinct numbers.
     */
    int post_no = 0;
    /**
     * The Handler is created with the activity on the main thread, so timerRunnable and its
     * setText calls run on the UI thread.
     */
    Handler timerHandler = new Handler();
    /**
     * Polls the shared payment value while the activity is in the foreground; onResume starts the
     * loop and onPause removes it.
     */
    Runnable timerRunnable = new Runnable() {

        @Override
        public void run() {

            // Redraws only when the payment differs from the one last rendered. Because setText
            // rewrites priceE, this keeps a price the driver typed from being overwritten every
            // half second; setText then updates shownPayment.
            if (DataService.Payment != shownPayment) setText();

            // Reschedules itself every 500 ms until onPause removes the pending callback.
            timerHandler.postDelayed(this, 500);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        allowOnLockScreen();
        setContentView(R.layout.activity_endsvr);
        // init must run before calcData, because calcData ends in setText, which writes to the
        // bound views and needs progDialog for the later payment request.
        init();
        calcData();
        // Starts the payment lookup after the first render; if the server reports a different
        // payment, the reply runs calcData again.
        getPaymentTask(DataService.SID);

    }

    /**
     * Recomputes km, fixedPrice, tripSeconds and calcPrice from DataService state, then renders
     * through setText. An exception anywhere inside is logged and skips setText, so the summary
     * keeps its previous content.
     */
    public void calcData() {
        // Reset first, so that when neither calcreal nor the zero-price fallback applies,
        // calcPrice stays 0 and only fixedPrice matters.
        calcPrice = 0;
        try {

            // The straight-line distance from the saved start point (settings startLat/startLng)
            // to the current fix is used only when directCalc is on and both latitudes are above
            // zero; otherwise the accumulated DataService.SKM is used.
            if (DataService.directCalc && Double.parseDouble(DataService.settings.getString("startLat", "0")) > 0
                    && DataService.lat > 0) {
                Location startLoc = new Location(LocationManager.GPS_PROVIDER);
                startLoc.setLatitude(Double.parseDouble(DataService.settings.getString("startLat", "0")));
                startLoc.setLongitude(Double.parseDouble(DataService.settings.getString("startLng", "0")));
                Location endLoc = new Location(LocationManager.GPS_PROVIDER);
                endLoc.setLatitude(DataService.lat);
                endLoc.setLongitude(DataService.lng);
                // distanceTo gives meters as a float. Dividing by 10, flooring and dividing by 100
                // truncates to two decimal km, e.g. 12,345.6 m gives 1234.56, then 1234, then
                // 12.34.
                km = Math.floor(startLoc.distanceTo(endLoc) / 10F) / 100D;


            } else
                km = Math.floor(DataService.SKM / 10D) / 100D;


            // BPrice and SPrice are each optional; a null field adds nothing, so fixedPrice is 0
            // when both are missing.
            fixedPrice = 0;
            if (!DataService.service.isNull("BPrice")) fixedPrice = DataService.service.getDouble("BPrice");
            if (!DataService.service.isNull("SPrice"))
                fixedPrice += DataService.service.getDouble("SPrice");

            // Keeps the in-memory start time in step with the stored one, so the SMin values
            // computed later in the end handlers use the same base as tripSeconds.
            DataService.startTime = DataService.settings.getLong("svrmin", DataService.startTime);

            // tripSeconds is epoch seconds minus startTime. The price
            // formulas and endSvrTask divide it by 60. startTime is reread from settings "svrmin"
            // on every call, and the in-memory value is only the fallback.
            tripSeconds = (int) Math.floor((double) System.currentTimeMillis() / 1000) - DataService.startTime;

            double totalPrice = 0;
            double realPrice = 0;
            int carTyp = 0;
            // Rounding step for the night surcharge; it is ten times larger when isrial is set,
            // e.g. 100 becomes 1000.
            int roundCnt = DataService.roundcnt;

            if (DataService.isrial) roundCnt *= 10;
            // A fare is computed when calcreal is on, or when the service has no fixed price and
            // onZeroAddCalPrice allows a computed one. setText tests the same condition to decide
            // which price to prefill.
            if (DataService.calcreal ||
                    (fixedPrice == 0 && DataService.onZeroAddCalPrice)) {
                // Maps the car type id to its index in the parallel tariff arrays. With no match
                // the index stays 0 and the first tariff is used.
                for (int i = 0; i < DataService.carTypIds.length; i++) {
                    if (DataService.carType == DataService.carTypIds[i]) {
                        carTyp = i;
                        break;
                    }
                }
                // A tariff string longer than three characters is read as a distance table and
                // priced by calcTotalPrice, which adds no time charge. Shorter strings fall
                // through to the linear tariff below.
                if (DataService.totalPrice[carTyp].length() > 3)
                    totalPrice = calcTotalPrice(km, DataService.totalPrice[carTyp], carTyp);
                else {
                    double carTypKM = DataService.carTypKmPrice[carTyp];
                    // Once km reaches carTypExtraKM, the extra rate replaces the base rate for the
                    // whole distance above carTypMinKM, not only for the part past the threshold.
                    if (km >= DataService.carTypExtraKM[carTyp])
                        carTypKM = DataService.carTypExtraKMPrice[carTyp];
                    // Example: start price 5000, minimum 2 km, 7.5 km at 1000, and 900 s at 100
                    // per minute give 5000 + 5.5×1000 + 900×100/60 = 12000. At or under the
                    // minimum distance, only the start price and the time charge apply.
                    if (km - DataService.carTypMinKM[carTyp] > 0)
                        totalPrice = DataService.carTypStartPrice[carTyp] + (km - DataService.carTypMinKM[carTyp]) * (carTypKM)
                                + (((double) tripSeconds) * DataService.carTypMinPrice[carTyp]) / 60D;
                    else
                        totalPrice = DataService.carTypStartPrice[carTyp] + ((double) tripSeconds * DataService.carTypMinPrice[carTyp]) / 60D;
                }
                // For a return trip (Willback 1) the fare is halved, then raised by carTypBackInc
                // percent of the halved value. For example, 12000 becomes 6000, and with 50 it
                // becomes 9000.
                if (!DataService.service.isNull("Willback") && DataService.service.getInt("Willback") == 1) {
                    totalPrice /= 2;
                    totalPrice += DataService.carTypBackInc[carTyp] / 100D * totalPrice;
                }
                realPrice = totalPrice;
                // The night window wraps past midnight: with start 22 and end 6, hours 22–23 and
                // 0–5 match. Example: 9000 with a surcharge of 20 and a step of 100 gives
                // round(10800/100)×100 = 10800. Outside the window realPrice keeps the unrounded
                // total.
                if (DataService.carTypNightInc[carTyp] > 0) {

                    Calendar ca = Calendar.getInstance();
                    int hour = ca.get(Calendar.HOUR_OF_DAY);
                    if (hour >= DataService.carTypNightStart[carTyp] || hour < DataService.carTypNightEnd[carTyp])
                        realPrice = (Math.round(totalPrice * (DataService.carTypNightInc[carTyp] / 100D + 1) / roundCnt)) * roundCnt;
                }
                // The stop charge is added after the night surcharge and is not raised by it.
                // stopmin is divided by 60 like tripSeconds, e.g. 300 at 200 per minute adds 1000.
                if (DataService.stopMinPrice[carTyp] > 0) {
                    realPrice += ((double) (DataService.settings.getLong("stopmin", 0)) / 60D) * DataService.stopMinPrice[carTyp];
                }
                calcPrice = realPrice;
            }

            // Applied in every mode, so a calcPrice of 0 stays 0.
            calcPrice = round_value(calcPrice);
            setText();

        } catch (Exception r) {
            // Logs the message of any exception from the steps above; setText is then not reached.
            Log.e("error", Objects.requireNonNull(r.getMessage()));

        }
    }

    /**
     * Rounds to the nearest roundCnt (roundcnt, ten times larger with isrial). With roundto500 it
     * then snaps the digit at the rounding position to 0 or 5. Example with step 100: 12750 rounds
     * to 12800, Nr is "12800", idx is 2, and digit 8 ≥ 7 makes the prefix 12 into 13, giving
     * 13000. 12300 has digit 3 and gives 12500; 12200 has digit 2 and gives 12000.
     */
    private double round_value(double input) {
        int roundCnt = DataService.roundcnt;

        if (DataService.isrial) roundCnt *= 10;

        input = (Math.round(input / roundCnt)) * roundCnt;

        if (DataService.roundto500) {
            String Nr = String.valueOf((int) input);

            int idx = Nr.length() - String.valueOf(roundCnt).length();

            // The snap needs at least one digit before idx, so with step 100 values under 1000,
            // and with step 1000 values under 10000, are returned as plainly rounded.
            if (idx < Nr.length() - 2 && idx > 0) {
                if (Character.getNumericValue(Nr.charAt(idx)) >= 7)
                    Nr = (Integer.parseInt(Nr.substring(0, idx)) + 1) + "0" + Nr.substring(idx + 1);
                else if (Character.getNumericValue(Nr.charAt(idx)) <= 2)
                    Nr = Nr.substring(0, idx) + "0" + Nr.substring(idx + 1);
                else
                    Nr = Nr.substring(0, idx) + "5" + Nr.substring(idx + 1);

                input = Integer.parseInt(Nr);
            }
        }

        return input;
    }

    /**
     * From API 27 the activity-level calls are used and the keyguard is asked to dismiss, with no
     * callback. Older releases set the equivalent window flags instead.
     */
    private void allowOnLockScreen() {
        // NEW WAY
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            keyguardManager.requestDismissKeyguard(this, null);
        }
        // OLD WAY
        else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
    }


    /**
     * Lists each add-on from serviceListName with its array index as the item id, so the listener
     * can read the parallel arrays serviceListPrice and serviceListIsPersent by that id.
     */
    public void serviceMClick(View v) {
        PopupMenu popup = new PopupMenu(this, serviceM);
        for (int i = 0; i < DataService.serviceListName.length; i++)
            popup.getMenu().add(Menu.NONE, i, i, DataService.serviceListName[i]);


        popup.setOnMenuItemClickListener(item -> {

            double price = 0;
            int id = item.getItemId();

            // Whether a pick adds or removes an add-on depends only on whether its name already
            // appears in the description text.
            String oldDes = desE.getText().toString();
            String oldSource;

            try {
                // Des from the service record holds add-ons set before this screen; a missing
                // field or a JSON error counts as none.
                if (!DataService.service.isNull("Des")) {
                    oldSource = DataService.service.getString("Des");
                } else oldSource = "";
            } catch (JSONException e) {
                oldSource = "";
            }

            // An empty or non-numeric price is ignored and leaves price at 0, which then falls
            // back to fixedPrice.
            try {
                price = Double.parseDouble(priceE.getText().toString());
            } catch (Exception e) {
            }

            if (price == 0) price = fixedPrice;


            // An add-on already recorded in Des cannot be toggled here. A toast is shown, and
            // returning true marks the click as handled.
            if (oldSource.contains(DataService.serviceListName[id])) {
                Toast.makeText(this, "\u0627\u06cc\u0646 \u0645\u0648\u0631\u062f \u0642\u0628\u0644\u0627 \u062f\u0631 \u0645\u0631\u06a9\u0632 \u0628\u0647 \u0633\u0631\u0648\u06cc\u0633 \u0627\u0636\u0627\u0641\u0647 \u0634\u062f\u0647 \u0627\u0633\u062a", Toast.LENGTH_LONG).show();
                return true;
            }

            // Picking a name that is already present removes it. A percentage add-on is undone by
            // dividing by 1 + p/100 and rounding to a hundred, e.g. 22000 at 10 gives 20000; a
            // flat one is subtracted. The result is clamped at 0.
            if (oldDes.contains(DataService.serviceListName[id])) {
                oldDes = oldDes.replace(DataService.serviceListName[id], "");
                if (DataService.serviceListIsPersent[id])
                    price = Math.round(price / (DataService.serviceListPrice[id] / 100D + 1) / 100D) * 100L;
                else
                    price -= DataService.serviceListPrice[id];
                if (price < 0) price = 0;
            } else {
                // A first pick appends the name and adds p percent of the price rounded to a
                // hundred, e.g. 20000 at 10 gives round(20)×100 = 2000, so 22000. A flat add-on
                // adds its price.
                oldDes += " " + DataService.serviceListName[id];
                if (DataService.serviceListIsPersent[id])
                    price += Math.round(DataService.serviceListPrice[id] * price / 10000D) * 100L;
                else
                    price += DataService.serviceListPrice[id];
            }

            desE.setText(oldDes);


            // Setting the price text fires the MoreDes TextWatcher when init attached one, so the
            // discounted amount follows the new price.
            price = round_value(price);
            priceE.setText(String.valueOf((int) (Math.round(price))));

            return false;
        });

        popup.show();
    }

    /**
     * Renders the summary HTML from the distance, time, stop, fixed and computed prices and the
     * payment. It then prefills priceE with what is still owed and refreshes the discount line
     * through setPayable. It is called from calcData and from the timer when the payment changes,
     * and at those moments it replaces any price the driver typed.
     */
    public void setText() {

        // The distance shown is always the SKM-based one, even when calcData took km from the
        // straight-line path.
        String msg = "\u06a9\u064a\u0644\u0648\u0645\u062a\u0631 \u067e\u064a\u0645\u0648\u062f\u0647 \u0634\u062f\u0647 : <b>" + Math.floor(DataService.SKM / 10D) / 100D + " \u06a9\u064a\u0644\u0648\u0645\u062a\u0631</b>";
        msg += "<br>\u0645\u062f\u062a \u0632\u0645\u0627\u0646 \u0633\u0631\u0648\u064a\u0633 : <b>" + DataService.GetTimeString(String.valueOf(tripSeconds)) + "</b>";

        // The stop line appears only when the stored stopmin is positive.
        if (DataService.settings.getLong("stopmin", 0) > 0)
            msg += "<br>\u062a\u0648\u0642\u0641 : <b>" + DataService.GetTimeString(String.valueOf(DataService.settings.getLong("stopmin", 0))) + "</b>";

        msg += "<br>\u0645\u0628\u0644\u063a \u06a9\u0631\u0627\u06cc\u0647 \u0633\u0631\u0648\u064a\u0633 : " + DataService.format.format(Math.round(fixedPrice)) + " " + DataService.moneyStr;

        if (DataService.calcreal ||
                (fixedPrice == 0 && DataService.onZeroAddCalPrice))
            msg += "<br>\u0645\u0628\u0644\u063a \u0645\u062d\u0627\u0633\u0628\u0647 \u0634\u062f\u0647 : " + DataService.format.format(Math.round(calcPrice)) + " " + DataService.moneyStr;

        // A positive payment shows the cuPayment panel with the amount; otherwise the panel is
        // hidden.
        if (DataService.Payment > 0) {
            msg += "<br>\u067e\u0631\u062f\u0627\u062e\u062a\u06cc \u0622\u0646\u0644\u0627\u064a\u0646 \u0645\u0633\u0627\u0641\u0631 : " + DataService.format.format(Math.round(DataService.Payment)) + " " + DataService.moneyStr;
            findViewById(R.id.cuPayment).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.cuPaymentT)).setText("\u0645\u0633\u0627\u0641\u0631 \u0645\u0628\u0644\u063a " + DataService.format.format(Math.round(DataService.Payment)) + " " + DataService.moneyStr + " \u0628\u0635\u0648\u0631\u062a \u0622\u0646\u0644\u0627\u06cc\u0646 \u067e\u0631\u062f\u0627\u062e\u062a \u06a9\u0631\u062f\u0647 \u0627\u0633\u062a.");
        } else
            findViewById(R.id.cuPayment).setVisibility(View.GONE);

        msg += "<br><b>\u0645\u0628\u0644\u063a \u0633\u0631\u0648\u064a\u0633 \u0628\u0627 \u06a9\u0633\u0631 \u067e\u0631\u062f\u0627\u062e\u062a\u06cc :  (" + DataService.moneyStr + ")</b>";

        placesDes.setText(Html.fromHtml(msg));
        // Recorded so timerRunnable redraws only after the payment changes again.
        shownPayment = DataService.Payment;
        if (DataService.calcreal ||
                (fixedPrice == 0 && DataService.onZeroAddCalPrice)) {
            // The prefill is the computed fare minus the online payment, e.g. 12000 − 5000 = 7000.
            // When nothing remains, the field shows 0 and both inputs are enabled, overriding the
            // noChange settings from init.
            if (Math.round(calcPrice - DataService.Payment) <= 0) {
                priceE.setText("0");
                priceE.setEnabled(true);
                desE.setEnabled(true);
            } else {
                priceE.setText(String.valueOf(Math.round(calcPrice - DataService.Payment)));
                // With a positive remainder, the inputs are enabled only in the zero-price
                // fallback; under calcreal they keep the state init gave them.
                if (!DataService.calcreal) {
                    priceE.setEnabled(true);
                    desE.setEnabled(true);
                }
            }
        }
        else {
            // The same rule, applied to fixedPrice, when no fare is computed.
            if (Math.round(fixedPrice - DataService.Payment) <= 0) {
                priceE.setText("0");
                priceE.setEnabled(true);
                desE.setEnabled(true);
            } else
                priceE.setText(String.valueOf(Math.round(fixedPrice - DataService.Payment)));
        }
        setPayable();
    }

    /**
     * Returns the amount the driver collects. With a MoreDes discount, the discount applies to the
     * full fare (entered price plus online payment), and the payment is then taken off again.
     * Example: price 7000, payment 5000 and "10%" give 12000 − 1200 = 10800, then 10800 − 5000 =
     * 5800, rounded to 100 (or 1000 with isrial). Without a discount it returns the entered price,
     * or 0 when the field is empty.
     */
    public double setPayable() {

        double realPrice = 0;
        try {
            if (!DataService.service.isNull("MoreDes") &&
                    !DataService.service.getString("MoreDes").trim().isEmpty()) {
                double finalPrice = priceE.getText().toString().isEmpty() ? 0 : Double.parseDouble(priceE.getText().toString());

                finalPrice += DataService.Payment;

                String discount = DataService.service.getString("MoreDes").trim();

                // last character tells whether the discount is a percentage
                char type = discount.charAt(discount.length() - 1);
                // The number is everything before the last character, whatever that character is;
                // any character other than '%' makes the discount a fixed amount.
                double disc = Double.parseDouble(discount.substring(0, discount.length() - 1));
                if (type == '%')
                    finalPrice -= (finalPrice * disc / 100);
                else
                    finalPrice -= disc;


                finalPrice -= DataService.Payment;
                // Clamped so a discount larger than the remainder gives 0 rather than a negative
                // amount.
                if (finalPrice < 0) finalPrice = 0;

                realPrice = (Math.round(finalPrice / (!DataService.isrial ? 100 : 1000)) * (!DataService.isrial ? 100 : 1000));

                String msg = "\u0628\u0627 \u0627\u0639\u0645\u0627\u0644 \u06a9\u062f \u062a\u062e\u0641\u064a\u0641";
                msg += "\n" + DataService.format.format(Math.round(realPrice)) + " " + DataService.moneyStr;

                // Written to msgPayT, which init makes visible only when MoreDes is set.
                msgPayT.setText(msg);
            } else if (!priceE.getText().toString().trim().isEmpty() && !priceE.getText().toString().isEmpty())
                realPrice = Double.parseDouble(priceE.getText().toString());


        } catch (JSONException ignored) {
            // A JSON error while reading MoreDes falls back to the plain entered price.
            if (!priceE.getText().toString().trim().isEmpty() && !priceE.getText().toString().isEmpty())
                realPrice = Double.parseDouble(priceE.getText().toString());
        }


        return realPrice;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts the payment poll at once on every resume.
        timerHandler.postDelayed(timerRunnable, 0);
        isInside = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // With the timer stopped in the background, a payment change is picked up on the first
        // tick after the next resume.
        timerHandler.removeCallbacks(timerRunnable);
        isInside = false;
    }


    /**
     * Cash close (type 0). The checks run in order: minimum trip time, distance from the trip end
     * point, a price or a reason, then the lower-bound rule. The first failing check shows an
     * alert and stops. Any exception thrown in the method is swallowed, so a failed parse simply
     * does nothing.
     */
    public void endBClick(View v) {
        try {
            // svrmintime > 0 turns on the minimum-time rule. The service Start value and the
            // current HH:mm, both converted by DataService.timeToNumber, must differ by more than
            // svrmintime, and the alert closes the activity. When the current value is below
            // Start, as after midnight, the rule does not block.
            if (DataService.svrmintime > 0) {
                int svrStartTime = DataService.service.getInt("Start");

                int nowTime = DataService.timeToNumber(new SimpleDateFormat("HH:mm").format(new Date()));

                if (nowTime >= svrStartTime && (nowTime - svrStartTime) <= DataService.svrmintime) {
                    DataService.showAlert(this, "\u0633\u0631\u0648\u06cc\u0633 \u062f\u0647\u06cc \u06a9\u0648\u062a\u0627\u0647", "\u0645\u062f\u06cc\u0631\u06cc\u062a \u0632\u0645\u0627\u0646 \u0633\u0631\u0648\u06cc\u0633 \u062f\u0647\u06cc \u0631\u0627 \u0628\u0647 \u062d\u062f\u0627\u0642\u0644 " + DataService.svrmintime + " \u062f\u0642\u06cc\u0642\u0647 \u0645\u062d\u062f\u0648\u062f \u06a9\u0631\u062f\u0647 \u0627\u0633\u062a \u0646\u0645\u06cc \u062a\u0648\u0627\u0646\u06cc\u062f \u0627\u062a\u0645\u0627\u0645 \u0633\u0631\u0648\u06cc\u0633 \u0631\u0627 \u0632\u0648\u062f\u062a\u0631 \u0627\u0632 \u0627\u06cc\u0646 \u0645\u062f\u062a \u062b\u0628\u062a \u06a9\u0646\u06cc\u062f",
                            getString(R.string.ok), "", 0,
                            which -> EndSvrActivity.this.finish());

                    return;
                }

            }
            try {
                // For a return trip the comparison point is the origin (Fromlat/Fromlng);
                // otherwise it is the destination (Tolat/Tolng). The check runs only when
                // destDistance > 0 and the point is stored with positive coordinates.
                if (!DataService.service.isNull("Willback") && DataService.service.getInt("Willback") == 1) {
                    // willBack = 1 => backward         willBack = 0 => forward
                    if (DataService.destDistance > 0 && (DataService.lat == 0 || DataService.lng == 0)
                            && !DataService.service.isNull("Fromlat") && !DataService.service.isNull("Fromlng") &&
                            DataService.service.getDouble("Fromlat") > 0 && DataService.service.getDouble("Fromlng") > 0) {
                        DataService.showAlert(this, "\u0645\u0648\u0642\u0639\u06cc\u062a \u0646\u0627\u0645\u0634\u062e\u0635", "\u062f\u0633\u062a\u06af\u0627\u0647 \u0647\u0646\u0648\u0632 \u0645\u0648\u0642\u0639\u06cc\u062a \u0634\u0645\u0627 \u0631\u0627 \u0646\u06cc\u0627\u0641\u062a\u0647 \u0627\u0633\u062a. \u0628\u0639\u062f \u0627\u0632 \u0645\u0648\u0642\u0639\u06cc\u062a \u06cc\u0627\u0628\u06cc \u0645\u06cc \u062a\u0648\u0627\u0646\u06cc\u062f \u0627\u062a\u0645\u0627\u0645 \u0633\u0631\u0648\u06cc\u0633 \u0631\u0627 \u062b\u0628\u062a \u0646\u0645\u0627\u06cc\u06cc\u062f", "\u062a\u0627\u064a\u064a\u062f", "", 0,
                                null);

                        return;
                    } else if (DataService.destDistance > 0 && DataService.lat > 0 && DataService.lng > 0 &&
                            !DataService.service.isNull("Fromlat") && !DataService.service.isNull("Fromlng") &&
                            DataService.service.getDouble("Fromlat") > 0 && DataService.service.getDouble("Fromlng") > 0) {
                        // A flat approximation: the degree differences are scaled by fixed
                        // factors, combined by Pythagoras and multiplied by 1000, then compared
                        // with destDistance.
                        double distance = Math.sqrt(Math.pow(Math.abs(DataService.lat - DataService.service.getDouble("Fromlat")) * 112.3931987, 2)
                                + Math.pow(Math.abs(DataService.lng - DataService.service.getDouble("Fromlng")) * 87.4607581, 2)) * 1000;
                        if (distance > DataService.destDistance) {
                            DataService.showAlert(this, "\u0641\u0627\u0635\u0644\u0647 \u0632\u06cc\u0627\u062f", "\u0641\u0627\u0635\u0644\u0647 \u0634\u0645\u0627 \u0627\u0632 \u0645\u0642\u0635\u062f \u0632\u06cc\u0627\u062f \u0627\u0633\u062a. \u0644\u0637\u0641\u0627 \u062f\u0631 \u0632\u0645\u0627\u0646 \u067e\u06cc\u0627\u062f\u0647 \u06a9\u0631\u062f\u0646 \u0645\u0633\u0627\u0641\u0631\u060c \u06af\u0632\u06cc\u0646\u0647 \u0627\u062a\u0645\u0627\u0645 \u0633\u0631\u0648\u06cc\u0633 \u0631\u0627 \u0628\u0632\u0646\u06cc\u062f.", "\u062a\u0627\u064a\u064a\u062f", "", 0,
                                    null);

                            return;
                        }
                    }
                } else {
                    if (DataService.destDistance > 0 && (DataService.lat == 0 || DataService.lng == 0)
                            && !DataService.service.isNull("Tolat") && !DataService.service.isNull("Tolng") &&
                            DataService.service.getDouble("Tolat") > 0 && DataService.service.getDouble("Tolng") > 0) {
                        DataService.showAlert(this, "\u0645\u0648\u0642\u0639\u06cc\u062a \u0646\u0627\u0645\u0634\u062e\u0635", "\u062f\u0633\u062a\u06af\u0627\u0647 \u0647\u0646\u0648\u0632 \u0645\u0648\u0642\u0639\u06cc\u062a \u0634\u0645\u0627 \u0631\u0627 \u0646\u06cc\u0627\u0641\u062a\u0647 \u0627\u0633\u062a. \u0628\u0639\u062f \u0627\u0632 \u0645\u0648\u0642\u0639\u06cc\u062a \u06cc\u0627\u0628\u06cc \u0645\u06cc \u062a\u0648\u0627\u0646\u06cc\u062f \u0627\u062a\u0645\u0627\u0645 \u0633\u0631\u0648\u06cc\u0633 \u0631\u0627 \u062b\u0628\u062a \u0646\u0645\u0627\u06cc\u06cc\u062f", "\u062a\u0627\u064a\u064a\u062f", "", 0,
                                null);

                        return;
                    } else if (DataService.destDistance > 0 && DataService.lat > 0 && DataService.lng > 0 &&
                            !DataService.service.isNull("Tolat") && !DataService.service.isNull("Tolng") &&
                            DataService.service.getDouble("Tolat") > 0 && DataService.service.getDouble("Tolng") > 0) {
                        double distance = Math.sqrt(Math.pow(Math.abs(DataService.lat - DataService.service.getDouble("Tolat")) * 112.3931987, 2)
                                + Math.pow(Math.abs(DataService.lng - DataService.service.getDouble("Tolng")) * 87.4607581, 2)) * 1000;
                        if (distance > DataService.destDistance) {
                            DataService.showAlert(this, "\u0641\u0627\u0635\u0644\u0647 \u0632\u06cc\u0627\u062f", "\u0641\u0627\u0635\u0644\u0647 \u0634\u0645\u0627 \u0627\u0632 \u0645\u0642\u0635\u062f \u0632\u06cc\u0627\u062f \u0627\u0633\u062a. \u0644\u0637\u0641\u0627 \u062f\u0631 \u0632\u0645\u0627\u0646 \u067e\u06cc\u0627\u062f\u0647 \u06a9\u0631\u062f\u0646 \u0645\u0633\u0627\u0641\u0631\u060c \u06af\u0632\u06cc\u0646\u0647 \u0627\u062a\u0645\u0627\u0645 \u0633\u0631\u0648\u06cc\u0633 \u0631\u0627 \u0628\u0632\u0646\u06cc\u062f.", "\u062a\u0627\u064a\u064a\u062f", "", 0,
                                    null);

                            return;
                        }
                    }
                }
            } catch (JSONException ignored) {
            }
            // The close is refused only when both the price and the description are empty; a
            // reason alone lets an empty price through as 0.
            if ((priceE.getText().toString().trim().isEmpty() || priceE.getText().toString().isEmpty()) &&
                    desE.getText().toString().trim().isEmpty())
                DataService.showAlert(this, "\u0645\u0628\u0644\u063a \u0646\u0627\u062f\u0631\u0633\u062a", "\u0645\u0628\u0644\u063a \u0648\u0627\u0631\u062f \u0646\u0634\u062f\u0647 \u0627\u0633\u062a. \u0644\u0637\u0641\u0627 \u062f\u0644\u06cc\u0644 \u0631\u0627 \u062f\u0631 \u0642\u0633\u0645\u062a \u062a\u0648\u0636\u06cc\u062d \u0628\u0646\u0648\u064a\u0633\u064a\u062f", getString(R.string.ok), "", 0,
                        null);
            else {
                // an empty price is allowed when a reason is given
                double price = priceE.getText().toString().trim().isEmpty() ? 0 : Double.parseDouble(priceE.getText().toString());
                // With nolowerpay, an underpayment is refused whatever the description says. Under
                // calcreal, a price counts as too low only when it is below both the computed and
                // the fixed remainder. For example, remainders of 7000 and 4000 reject 3500 but
                // accept 5000.
                if (DataService.nolowerpay) {
                    if (DataService.calcreal && price < calcPrice - DataService.Payment &&
                            price < fixedPrice - DataService.Payment) {
                        DataService.showAlert(this, "\u0645\u0628\u0644\u063a \u06a9\u0645\u062a\u0631", "\u0645\u0628\u0644\u063a \u0648\u0627\u0631\u062f \u0634\u062f\u0647 \u06a9\u0645\u062a\u0631 \u0627\u0632 \u0645\u0628\u0644\u063a \u0645\u062d\u0627\u0633\u0628\u0647 \u0634\u062f\u0647 \u0648 \u067e\u0627\u064a\u0647 \u0627\u0633\u062a.", getString(R.string.ok), "", 0,
                                null);

                        return;
                    } else if (!DataService.calcreal && price < fixedPrice - DataService.Payment) {
                        DataService.showAlert(this, "\u0645\u0628\u0644\u063a \u06a9\u0645\u062a\u0631", "\u0645\u0628\u0644\u063a \u0648\u0627\u0631\u062f \u0634\u062f\u0647 \u06a9\u0645\u062a\u0631 \u0627\u0632 \u0645\u0628\u0644\u063a \u067e\u0627\u064a\u0647 \u0627\u0633\u062a.", getString(R.string.ok), "", 0,
                                null);

                        return;
                    }
                } else {
                    // Without nolowerpay, the same underpayment is accepted when a description
                    // explains it.
                    if (DataService.calcreal && price < calcPrice - DataService.Payment &&
                            price < fixedPrice - DataService.Payment && desE.getText().toString().trim().isEmpty()) {
                        DataService.showAlert(this, "\u0645\u0628\u0644\u063a \u06a9\u0645\u062a\u0631", "\u0645\u0628\u0644\u063a \u0648\u0627\u0631\u062f \u0634\u062f\u0647 \u06a9\u0645\u062a\u0631 \u0627\u0632 \u0645\u0628\u0644\u063a \u0645\u062d\u0627\u0633\u0628\u0647 \u0634\u062f\u0647 \u0648 \u067e\u0627\u064a\u0647 \u0627\u0633\u062a. \u0644\u0637\u0641\u0627 \u062f\u0644\u064a\u0644 \u0631\u0627 \u062f\u0631 \u0642\u0633\u0645\u062a \u062a\u0648\u0636\u06cc\u062d \u0648\u0627\u0631\u062f \u06a9\u0646\u064a\u062f", getString(R.string.ok), "", 0,
                                null);

                        return;
                    } else if (!DataService.calcreal && price < fixedPrice - DataService.Payment && desE.getText().toString().trim().isEmpty()) {
                        DataService.showAlert(this, "\u0645\u0628\u0644\u063a \u06a9\u0645\u062a\u0631", "\u0645\u0628\u0644\u063a \u0648\u0627\u0631\u062f \u0634\u062f\u0647 \u06a9\u0645\u062a\u0631 \u0627\u0632 \u0645\u0628\u0644\u063a \u067e\u0627\u064a\u0647 \u0627\u0633\u062a. \u0644\u0637\u0641\u0627 \u062f\u0644\u064a\u0644 \u0631\u0627 \u062f\u0631 \u0642\u0633\u0645\u062a \u062a\u0648\u0636\u06cc\u062d \u0648\u0627\u0631\u062f \u06a9\u0646\u064a\u062f", getString(R.string.ok), "", 0,
                                null);

                        return;
                    }
                }
                // The amount confirmed is the discounted one, while the price sent as v stays the
                // entered one.
                double payAmount = setPayable();

                DataService.showAlert(this, "\u0627\u062a\u0645\u0627\u0645 \u0633\u0631\u0648\u064a\u0633", "\u0645\u0628\u0644\u063a " + Math.round(payAmount) + " " + DataService.moneyStr + " \u0628\u0635\u0648\u0631\u062a \u062f\u0631\u064a\u0627\u0641\u062a \u0646\u0642\u062f\u06cc \u0645\u0648\u0631\u062f \u062a\u0627\u064a\u064a\u062f \u0627\u0633\u062a\u061f",
                        getString(R.string.ok), getString(R.string.cancel), 0, new DataService.DialogInterface() {
                    @Override
                    public void onDialogFinished(int result) {
                        // Only result 1 goes on to the post; any other result leaves the activity
                        // open with its inputs unchanged.
                        if (result == 1) {

                            // SMin is recomputed at confirmation time and sent, as on the credit path.
                            DataService.SMin = (int) Math.floor((double) System.currentTimeMillis() / 1000) - DataService.startTime;


                            // Sends type 0 with the entered price, the discounted amount, the
                            // description, km and the freshly computed SMin, which endSvrTask
                            // turns into whole minutes.
                            endSvrTask(DataService.SID, String.valueOf(price), String.valueOf(payAmount), 0,
                                    EndSvrActivity.this.desE.getText().toString(), km, DataService.SMin, geterNameE.getText().toString(), geterMobileE.getText().toString());
                        }
                    }
                });
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Credit close (type 1). It runs the same time and location checks as endBClick, but its price
     * rule differs: it needs a non-empty price other than "0", or a description. nolowerpay is not
     * consulted here, so an underpayment is accepted whenever a description is given.
     */
    public void endCuBClick(View v) {
        try {
            if (DataService.svrmintime > 0) {
                // A JSON error in the Start lookup ends endBClick silently, but here it falls
                // through to the price check.
                int svrStartTime = DataService.service.getInt("Start");

                int nowTime = DataService.timeToNumber(new SimpleDateFormat("HH:mm").format(new Date()));

                if (nowTime >= svrStartTime && (nowTime - svrStartTime) <= DataService.svrmintime) {
                    DataService.showAlert(this, "\u0633\u0631\u0648\u06cc\u0633 \u062f\u0647\u06cc \u06a9\u0648\u062a\u0627\u0647", "\u0645\u062f\u06cc\u0631\u06cc\u062a \u0632\u0645\u0627\u0646 \u0633\u0631\u0648\u06cc\u0633 \u062f\u0647\u06cc \u0631\u0627 \u0628\u0647 \u062d\u062f\u0627\u0642\u0644 " + DataService.svrmintime + " \u062f\u0642\u06cc\u0642\u0647 \u0645\u062d\u062f\u0648\u062f \u06a9\u0631\u062f\u0647 \u0627\u0633\u062a \u0646\u0645\u06cc \u062a\u0648\u0627\u0646\u06cc\u062f \u0627\u062a\u0645\u0627\u0645 \u0633\u0631\u0648\u06cc\u0633 \u0631\u0627 \u0632\u0648\u062f\u062a\u0631 \u0627\u0632 \u0627\u06cc\u0646 \u0645\u062f\u062a \u062b\u0628\u062a \u06a9\u0646\u06cc\u062f",
                            getString(R.string.ok), "", 0,
                            which -> EndSvrActivity.this.finish());

                    return;
                }

            }
            if (!DataService.service.isNull("Willback") && DataService.service.getInt("Willback") == 1) {
                // willBack = 1 => backward         willBack = 0 => forward
                if (DataService.destDistance > 0 && (DataService.lat == 0 || DataService.lng == 0)
                        && !DataService.service.isNull("Fromlat") && !DataService.service.isNull("Fromlng") &&
                        DataService.service.getDouble("Fromlat") > 0 && DataService.service.getDouble("Fromlng") > 0) {
                    DataService.showAlert(this, "\u0645\u0648\u0642\u0639\u06cc\u062a \u0646\u0627\u0645\u0634\u062e\u0635", "\u062f\u0633\u062a\u06af\u0627\u0647 \u0647\u0646\u0648\u0632 \u0645\u0648\u0642\u0639\u06cc\u062a \u0634\u0645\u0627 \u0631\u0627 \u0646\u06cc\u0627\u0641\u062a\u0647 \u0627\u0633\u062a. \u0628\u0639\u062f \u0627\u0632 \u0645\u0648\u0642\u0639\u06cc\u062a \u06cc\u0627\u0628\u06cc \u0645\u06cc \u062a\u0648\u0627\u0646\u06cc\u062f \u0627\u062a\u0645\u0627\u0645 \u0633\u0631\u0648\u06cc\u0633 \u0631\u0627 \u062b\u0628\u062a \u0646\u0645\u0627\u06cc\u06cc\u062f", "\u062a\u0627\u064a\u064a\u062f", "", 0,
                            null);

                    return;
                } else if (DataService.destDistance > 0 && DataService.lat > 0 && DataService.lng > 0 &&
                        !DataService.service.isNull("Fromlat") && !DataService.service.isNull("Fromlng") &&
                        DataService.service.getDouble("Fromlat") > 0 && DataService.service.getDouble("Fromlng") > 0) {
                    double distance = Math.sqrt(Math.pow(Math.abs(DataService.lat - DataService.service.getDouble("Fromlat")) * 112.3931987, 2)
                            + Math.pow(Math.abs(DataService.lng - DataService.service.getDouble("Fromlng")) * 87.4607581, 2)) * 1000;
                    if (distance > DataService.destDistance) {
                        DataService.showAlert(this, "\u0641\u0627\u0635\u0644\u0647 \u0632\u06cc\u0627\u062f", "\u0641\u0627\u0635\u0644\u0647 \u0634\u0645\u0627 \u0627\u0632 \u0645\u0642\u0635\u062f \u0632\u06cc\u0627\u062f \u0627\u0633\u062a. \u0644\u0637\u0641\u0627 \u062f\u0631 \u0632\u0645\u0627\u0646 \u067e\u06cc\u0627\u062f\u0647 \u06a9\u0631\u062f\u0646 \u0645\u0633\u0627\u0641\u0631\u060c \u06af\u0632\u06cc\u0646\u0647 \u0627\u062a\u0645\u0627\u0645 \u0633\u0631\u0648\u06cc\u0633 \u0631\u0627 \u0628\u0632\u0646\u06cc\u062f.", "\u062a\u0627\u064a\u064a\u062f", "", 0,
                                null);

                        return;
                    }
                }
            } else {
                if (DataService.destDistance > 0 && (DataService.lat == 0 || DataService.lng == 0)
                        && !DataService.service.isNull("Tolat") && !DataService.service.isNull("Tolng") &&
                        DataService.service.getDouble("Tolat") > 0 && DataService.service.getDouble("Tolng") > 0) {
                    DataService.showAlert(this, "\u0645\u0648\u0642\u0639\u06cc\u062a \u0646\u0627\u0645\u0634\u062e\u0635", "\u062f\u0633\u062a\u06af\u0627\u0647 \u0647\u0646\u0648\u0632 \u0645\u0648\u0642\u0639\u06cc\u062a \u0634\u0645\u0627 \u0631\u0627 \u0646\u06cc\u0627\u0641\u062a\u0647 \u0627\u0633\u062a. \u0628\u0639\u062f \u0627\u0632 \u0645\u0648\u0642\u0639\u06cc\u062a \u06cc\u0627\u0628\u06cc \u0645\u06cc \u062a\u0648\u0627\u0646\u06cc\u062f \u0627\u062a\u0645\u0627\u0645 \u0633\u0631\u0648\u06cc\u0633 \u0631\u0627 \u062b\u0628\u062a \u0646\u0645\u0627\u06cc\u06cc\u062f", "\u062a\u0627\u064a\u064a\u062f", "", 0,
                            null);

                    return;
                } else if (DataService.destDistance > 0 && DataService.lat > 0 && DataService.lng > 0 &&
                        !DataService.service.isNull("Tolat") && !DataService.service.isNull("Tolng") &&
                        DataService.service.getDouble("Tolat") > 0 && DataService.service.getDouble("Tolng") > 0) {
                    double distance = Math.sqrt(Math.pow(Math.abs(DataService.lat - DataService.service.getDouble("Tolat")) * 112.3931987, 2)
                            + Math.pow(Math.abs(DataService.lng - DataService.service.getDouble("Tolng")) * 87.4607581, 2)) * 1000;
                    if (distance > DataService.destDistance) {
                        DataService.showAlert(this, "\u0641\u0627\u0635\u0644\u0647 \u0632\u06cc\u0627\u062f", "\u0641\u0627\u0635\u0644\u0647 \u0634\u0645\u0627 \u0627\u0632 \u0645\u0642\u0635\u062f \u0632\u06cc\u0627\u062f \u0627\u0633\u062a. \u0644\u0637\u0641\u0627 \u062f\u0631 \u0632\u0645\u0627\u0646 \u067e\u06cc\u0627\u062f\u0647 \u06a9\u0631\u062f\u0646 \u0645\u0633\u0627\u0641\u0631\u060c \u06af\u0632\u06cc\u0646\u0647 \u0627\u062a\u0645\u0627\u0645 \u0633\u0631\u0648\u06cc\u0633 \u0631\u0627 \u0628\u0632\u0646\u06cc\u062f.", "\u062a\u0627\u064a\u064a\u062f", "", 0,
                                null);

                        return;
                    }
                }
            }
        } catch (JSONException ignored) {
        }
        // "0" typed as the price counts as no price, so closing on credit with nothing owed needs
        // a description.
        if ((!priceE.getText().toString().trim().isEmpty() && !priceE.getText().toString().equals("0")) ||
                !desE.getText().toString().trim().isEmpty()) {
            // an empty price is allowed when a reason is given
            double price = priceE.getText().toString().trim().isEmpty() ? 0 : Double.parseDouble(priceE.getText().toString());
            if (DataService.calcreal && price < calcPrice - DataService.Payment &&
                    price < fixedPrice - DataService.Payment && desE.getText().toString().trim().isEmpty()) {
                DataService.showAlert(this, "\u0645\u0628\u0644\u063a \u06a9\u0645\u062a\u0631", "\u0645\u0628\u0644\u063a \u0648\u0627\u0631\u062f \u0634\u062f\u0647 \u06a9\u0645\u062a\u0631 \u0627\u0632 \u0645\u0628\u0644\u063a \u0645\u062d\u0627\u0633\u0628\u0647 \u0634\u062f\u0647 \u0648 \u067e\u0627\u064a\u0647 \u0627\u0633\u062a. \u0644\u0637\u0641\u0627 \u062f\u0644\u064a\u0644 \u0631\u0627 \u062f\u0631 \u0642\u0633\u0645\u062a \u062a\u0648\u0636\u06cc\u062d \u0648\u0627\u0631\u062f \u06a9\u0646\u064a\u062f", getString(R.string.ok), "", 0,
                        null);

                return;
            } else if (!DataService.calcreal && price < fixedPrice - DataService.Payment && desE.getText().toString().trim().isEmpty()) {
                DataService.showAlert(this, "\u0645\u0628\u0644\u063a \u06a9\u0645\u062a\u0631", "\u0645\u0628\u0644\u063a \u0648\u0627\u0631\u062f \u0634\u062f\u0647 \u06a9\u0645\u062a\u0631 \u0627\u0632 \u0645\u0628\u0644\u063a \u067e\u0627\u064a\u0647 \u0627\u0633\u062a. \u0644\u0637\u0641\u0627 \u062f\u0644\u064a\u0644 \u0631\u0627 \u062f\u0631 \u0642\u0633\u0645\u062a \u062a\u0648\u0636\u06cc\u062d \u0648\u0627\u0631\u062f \u06a9\u0646\u064a\u062f", getString(R.string.ok), "", 0,
                        null);

                return;
            }
            // As on the cash path, the dialog shows the discounted amount while the entered price
            // is what is sent as v.
            double payAmount = setPayable();
            DataService.showAlert(this, "\u0627\u062a\u0645\u0627\u0645 \u0633\u0631\u0648\u064a\u0633", "\u0645\u0628\u0644\u063a " + Math.round(payAmount) + " " + DataService.moneyStr + " \u0628\u0635\u0648\u0631\u062a \u062f\u0631\u064a\u0627\u0641\u062a \u0627\u0639\u062a\u0628\u0627\u0631\u06cc (\u0628\u062f\u0647\u06a9\u0627\u0631\u06cc \u0645\u0634\u062a\u0631\u06cc) \u0645\u0648\u0631\u062f \u062a\u0627\u064a\u064a\u062f \u0627\u0633\u062a\u061f",
                    getString(R.string.ok), getString(R.string.cancel), 0, which -> {
                        if (which == 1) {

                            DataService.SMin = (int) Math.floor((double) System.currentTimeMillis() / 1000) - DataService.startTime;

                            // The same payload as the cash path, with type 1.
                            endSvrTask(DataService.SID, String.valueOf(price), String.valueOf(payAmount), 1,
                                    desE.getText().toString(), km, DataService.SMin, geterNameE.getText().toString(), geterMobileE.getText().toString());
                        }
                    });
        } else
            DataService.showAlert(this, "\u0645\u0628\u0644\u063a \u0646\u0627\u062f\u0631\u0633\u062a", "\u0645\u0628\u0644\u063a \u0648\u0627\u0631\u062f \u0646\u0634\u062f\u0647 \u0627\u0633\u062a. \u0644\u0637\u0641\u0627 \u062f\u0644\u06cc\u0644 \u0631\u0627 \u062f\u0631 \u0642\u0633\u0645\u062a \u062a\u0648\u0636\u06cc\u062d \u0628\u0646\u0648\u064a\u0633\u064a\u062f", getString(R.string.ok), "", 0,
                    null);

    }

    /**
     * Looks up the per-km rate for km in a table of '-limit:price' entries and charges it on the
     * whole distance above carTypMinKM; at or under the minimum it returns only the start price.
     * Example: with "-5:1000-10:800-" and km 7, limit 5 fails and the indices move to the next
     * pair; limit 10 matches, and the text between ':' and the next '-' gives 800, so the result
     * is start + 800 × (7 − min).
     */
    public double calcTotalPrice(double km, String priceTable, int carTyp) {

        int st = priceTable.indexOf(':');
        int end = priceTable.indexOf('-');

        double c, priceKm = 0;
        // entries are "-limit:price", the price applies up to the limit in km
        while ((st != -1 && end != -1 && end < st)) {

            // A limit that does not parse ends the search with the rate still 0.
            try {
                c = Double.parseDouble(priceTable.substring(end + 1, st));
            } catch (Exception ignored) {
                break;
            }
            if (km <= c) {
                int priceEnd = priceTable.indexOf('-', st + 1);
                // The matched price needs a following '-'; without one the search still stops, but
                // the rate stays 0.
                if (priceEnd != -1)
                    priceKm = Double.parseDouble(priceTable.substring(st + 1, priceEnd));

                break;
            }

            // Both indices move forward from the current ':', so the next '-' and ':' frame the
            // next entry.
            end = priceTable.indexOf('-', st + 1);
            st = priceTable.indexOf(':', st + 1);
        }
        // If km exceeds every limit, priceKm stays 0 and only the start price is returned.
        if (DataService.carTypMinKM[carTyp] < km) {
            return DataService.carTypStartPrice[carTyp] + (priceKm * (km - DataService.carTypMinKM[carTyp]));
        }
        return DataService.carTypStartPrice[carTyp];
    }

    /**
     * Leaves the screen without posting anything, so the trip stays open.
     */
    public void backClick(View v) {
        finish();
    }

    /**
     * Binds the views and sets their enabled and visible state from DataService flags and the
     * service record. It must run before calcData, because setText writes to these views.
     */
    private void init() {
        ((TextView) findViewById(R.id.titleT)).setTypeface(DataService.Titr);
        ((TextView) findViewById(R.id.cuPaymentT)).setTypeface(DataService.Titr);

        placesDes = findViewById(R.id.msgT);

        serviceM = findViewById(R.id.serviceM);
        msgPayT = findViewById(R.id.msgPayT);
        priceE = findViewById(R.id.priceE);
        // Locked when noChangeFinalPrice is set; setText may enable it again when nothing remains
        // to pay.
        priceE.setEnabled(!DataService.noChangeFinalPrice);
        geterNameE = findViewById(R.id.geterNameE);
        geterMobileE = findViewById(R.id.geterMobileE);
        desE = findViewById(R.id.desE);
        desE.setEnabled(!DataService.noChangeDes);

        placesDes.setTypeface(DataService.Titr);

        payDueB = findViewById(R.id.endCuB);

        progDialog = DataService.getProcessBox(this, true);

        try {
            // The credit button stays visible unless noDuePay is set, in which case it shows only
            // when the service has CanDebt true. A JSON error here is rethrown as a
            // RuntimeException out of onCreate.
            if (!DataService.noDuePay)
                payDueB.setVisibility(View.VISIBLE);
            else if (DataService.service.has("CanDebt") && DataService.service.getBoolean("CanDebt"))
                payDueB.setVisibility(View.VISIBLE);
            else
                payDueB.setVisibility(View.GONE);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        // Recipient name and mobile fields are shown only for car types 3, 4, 5 and 7; endSvrTask
        // sends them for the same set.
        if (DataService.carType == 3 || DataService.carType == 4 || DataService.carType == 5 || DataService.carType == 7) {
            geterNameE.setVisibility(View.VISIBLE);
            geterMobileE.setVisibility(View.VISIBLE);
        } else {
            geterNameE.setVisibility(View.GONE);
            geterMobileE.setVisibility(View.GONE);
        }

        try {
            if (!DataService.service.isNull("MoreDes") && !DataService.service.getString("MoreDes").trim().isEmpty())
                msgPayT.setVisibility(View.VISIBLE);
            else
                msgPayT.setVisibility(View.GONE);
        } catch (JSONException ignored) {
        }

        try {
            // With a discount, every edit to the price runs setPayable again, so msgPayT follows
            // the typed amount.
            if (!DataService.service.isNull("MoreDes") && !DataService.service.getString("MoreDes").trim().isEmpty()) {
                TextWatcher textWatcher = new TextWatcher() {
                    public void afterTextChanged(Editable s) {
                        EndSvrActivity.this.setPayable();
                    }

                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }
                };
                priceE.addTextChangedListener(textWatcher);
            }
        } catch (JSONException ignored) {
        }
    }

    /**
     * tripSeconds is sent as whole minutes (min). For example, 125 s gives round(2.08) = 2. noNotify stays set
     * until the reply is handled on the UI thread.
     */
    protected void endSvrTask(final int SID, final String finalPrice, final String priceFH, final int type, final String des, final double km, final double tripSeconds, final String clientName, final String clientNo) {
        // The description and the name go through DataService.SetPrNumbers before encoding; the
        // mobile number is encoded as given.
        String des2 = DataService.SetPrNumbers(des);
        double time = Math.round(tripSeconds / 60D);
        String clientName2 = DataService.SetPrNumbers(clientName);

        // noNotify is held true while the post is in flight and cleared on the UI thread when the
        // reply arrives; getPaymentTask uses the same flag.
        DataService.noNotify = true;
        progDialog.show();

        // A new single-thread executor is made for each call. It is shut down from inside its own
        // task once the reply has been queued to the UI thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            String res = "";
            try {
                // The description, name and mobile are URL-encoded; the price fields, km and min
                // are appended in their string forms, e.g. km 12.34 and min 2.0.
                String params = "id=" + DataService.idS + "&d=" + SID + "&c=" + DataService.callID + "&typ=" + type + "&v=" + finalPrice + "&vr=" + priceFH + "&des=" + URLEncoder.encode(des2, "UTF-8") + "&km=" + km + "&min=" + time;
                // Name and mobile are sent for the car types whose fields init shows.
                if (DataService.carType == 3 || DataService.carType == 4 || DataService.carType == 5 || DataService.carType == 7)
                    params += "&name=" + URLEncoder.encode(clientName2, "UTF-8") + "&mobile=" + URLEncoder.encode(clientNo, "UTF-8");

                // The recorded path is attached only when roadPos is longer than 50 characters.
                if (DataService.roadPos.length() > 50) params += "&path=" + DataService.roadPos;

                post_no++;
                String parameters = params + "&no=" + post_no;

                // Set before posting; the success branch sets it again.
                DataService.noCheckServer = true;
                res = DataService.post("endsvr",
                        parameters);
            } catch (UnsupportedEncodingException e) {
            }

            // An encoding failure leaves res empty. An empty reply matches none of the keywords,
            // so it ends in the generic error alert when the activity is in the foreground.
            final String finalRes = res;
            runOnUiThread(() -> {

                DataService.noNotify = false;

                if (progDialog != null)
                    progDialog.dismiss();


                // Keywords are tested as substrings in a fixed order, so a reply that contains
                // "true" is treated as success whatever else it contains.
                if (finalRes.contains("true")) {
                    DataService.noCheckServer = true;
                    // Success clears the trip state held in DataService: route, service record,
                    // call id and type.
                    DataService.roadPos = "";
                    DataService.service = null;
                    DataService.callID = 0;
                    DataService.STyp = 0;
                    DataService.pageStatus = 1;
                    // With more than one queued trip, every entry whose ID equals the closed SID
                    // is dropped; with one or none, the list is cleared. SID is reset only
                    // afterwards, because the filter compares against it.
                    if (DataService.svr_list != null && DataService.svr_list.length() > 1) {
                        try {
                            JSONArray svr_list2 = new JSONArray();
                            for (int i = 0; i < DataService.svr_list.length(); i++)
                                if (DataService.svr_list.getJSONObject(i).getInt("ID") != DataService.SID)
                                    svr_list2.put(DataService.svr_list.get(i));
                            DataService.svr_list = svr_list2;
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                    } else
                        DataService.svr_list = null;

                    DataService.SID = 0;
                    // "lowcreadit" means the close was stored but credit is below minCredit.
                    // pageStatus 0 replaces the 1 set above, and "static" swaps in a second
                    // message.
                    if (finalRes.contains("lowcreadit")) {
                        DataService.pageStatus = 0;
                        String msg = "\u0627\u062a\u0645\u0627\u0645 \u0633\u0631\u0648\u064a\u0633 \u062b\u0628\u062a \u0634\u062f. \u0645\u0648\u062c\u0648\u062f\u06cc \u0634\u0645\u0627 \u06a9\u0645\u062a\u0631 \u0627\u0632 \u0645\u0628\u0644\u063a \u062d\u062f\u0627\u0642\u0644 " + Math.round(DataService.minCredit) + " " + DataService.moneyStr +
                                " \u0627\u0633\u062a. \u0628\u0631\u0627\u06cc \u0627\u0633\u062a\u0641\u0627\u062f\u0647 \u0627\u0632 \u0633\u06cc\u0633\u062a\u0645 \u0648 \u062f\u0631\u064a\u0627\u0641\u062a \u0633\u0631\u0648\u064a\u0633 \u062d\u0633\u0627\u0628 \u062e\u0648\u062f \u0631\u0627 \u0634\u0627\u0631\u0698 \u06a9\u0646\u064a\u062f";

                        if (finalRes.contains("static"))
                            msg = "\u062a\u0627\u0631\u064a\u062e \u0627\u0639\u062a\u0628\u0627\u0631 \u0634\u0645\u0627 \u0627\u062a\u0645\u0627\u0645 \u06cc\u0627\u0641\u062a\u0647 \u0627\u0633\u062a. \u0644\u0637\u0641\u0627 \u0628\u0631\u0627\u06cc \u062f\u0631\u064a\u0627\u0641\u062a \u0633\u0631\u0648\u064a\u0633 \u0647\u0627\u06cc \u062c\u062f\u064a\u062f \u062a\u0645\u062f\u064a\u062f \u0646\u0645\u0627\u064a\u064a\u062f";

                        // In the foreground, the alert closes the activity when dismissed; in the
                        // background, a toast is shown and the activity finishes at once.
                        if (isInside) {
                            DataService.showAlert(this,
                                    "\u0627\u0639\u062a\u0628\u0627\u0631 \u067e\u0627\u064a\u064a\u0646", msg, getResources().getString(R.string.yes), "", 0,
                                    which -> EndSvrActivity.this.finish());
                        } else {
                            Toast.makeText(EndSvrActivity.this, msg, Toast.LENGTH_LONG).show();
                            finish();
                        }
                    } else {
                        Toast.makeText(EndSvrActivity.this, "\u0645\u0628\u0644\u063a \u0633\u0631\u0648\u064a\u0633 \u062f\u0631 \u0633\u0631\u0648\u0631 \u062b\u0628\u062a \u0634\u062f.", Toast.LENGTH_LONG).show();

                        if (!DataService.voiceD.isEmpty())
                            DataService.playVoice = 4;
                        finish();
                    }

                } else if (finalRes.contains("soontime"))
                    DataService.showAlert(this, "\u0633\u0631\u0648\u06cc\u0633 \u062f\u0647\u06cc \u06a9\u0648\u062a\u0627\u0647", "\u0645\u062f\u06cc\u0631\u06cc\u062a \u0632\u0645\u0627\u0646 \u0633\u0631\u0648\u06cc\u0633 \u062f\u0647\u06cc \u0631\u0627 \u0628\u0647 \u062d\u062f\u0627\u0642\u0644 " + DataService.svrmintime + " \u062f\u0642\u06cc\u0642\u0647 \u0645\u062d\u062f\u0648\u062f \u06a9\u0631\u062f\u0647 \u0627\u0633\u062a \u0646\u0645\u06cc \u062a\u0648\u0627\u0646\u06cc\u062f \u0627\u062a\u0645\u0627\u0645 \u0633\u0631\u0648\u06cc\u0633 \u0631\u0627 \u0632\u0648\u062f\u062a\u0631 \u0627\u0632 \u0627\u06cc\u0646 \u0645\u062f\u062a \u062b\u0628\u062a \u06a9\u0646\u06cc\u062f",
                            getString(R.string.ok), "", 0,
                            which -> EndSvrActivity.this.finish());
                else if (finalRes.contains("hasPayment")) {
                    // getPaymentTask only starts a request, so the check on the next line still
                    // sees 0 and the first alert is shown. The fetched payment arrives later
                    // through calcData.
                    if (DataService.Payment == 0) getPaymentTask(DataService.SID);
                    if (DataService.Payment == 0)
                        DataService.showAlert(this, "\u067e\u0631\u062f\u0627\u062e\u062a \u0645\u0633\u0627\u0641\u0631", "\u0645\u0633\u0627\u0641\u0631 \u0645\u0628\u0644\u063a \u0633\u0631\u0648\u06cc\u0633 \u0631\u0627 \u0628\u0635\u0648\u0631\u062a \u0622\u0646\u0644\u0627\u06cc\u0646 \u067e\u0631\u062f\u0627\u062e\u062a \u06a9\u0631\u062f\u0647 \u0627\u0633\u062a. \u0645\u0637\u0645\u0626\u0646 \u0647\u0633\u062a\u06cc\u062f \u06a9\u0647 \u0645\u0628\u0644\u063a \u0633\u0631\u0648\u06cc\u0633 \u0631\u0627 \u0628\u0635\u0648\u0631\u062a \u0646\u0642\u062f\u06cc \u0627\u0632 \u0645\u0633\u0627\u0641\u0631 \u062f\u0631\u06cc\u0627\u0641\u062a \u06a9\u0631\u062f\u0647 \u0627\u06cc\u062f\u061f \u062f\u0631\u0635\u0648\u0631\u062a\u06cc \u06a9\u0647 \u062d\u062a\u0645\u0627 \u0645\u0628\u0644\u063a \u0646\u0642\u062f\u06cc \u0627\u0632 \u0645\u0633\u0627\u0641\u0631 \u062f\u0631\u06cc\u0627\u0641\u062a \u06a9\u0631\u062f\u0647 \u0627\u06cc\u062f \u0645\u062c\u062f\u062f \u0622\u0646 \u0631\u0627 \u062b\u0628\u062a \u0646\u0645\u0627\u06cc\u06cc\u062f.",
                                getString(R.string.ok), "", 0, null);
                    else
                        DataService.showAlert(this, "\u067e\u0631\u062f\u0627\u062e\u062a \u0645\u0633\u0627\u0641\u0631", "\u0645\u0633\u0627\u0641\u0631 \u0645\u0628\u0644\u063a " + DataService.format.format(Math.round(DataService.Payment)) + " " + DataService.moneyStr + " \u0631\u0627 \u0628\u0635\u0648\u0631\u062a \u0622\u0646\u0644\u0627\u06cc\u0646 \u067e\u0631\u062f\u0627\u062e\u062a \u06a9\u0631\u062f\u0647 \u0627\u0633\u062a. \u0645\u0637\u0645\u0626\u0646 \u0647\u0633\u062a\u06cc\u062f \u06a9\u0647 \u0639\u0644\u0627\u0648\u0647 \u0628\u0631 \u0622\u0646 \u0645\u0628\u0644\u063a \u062f\u06cc\u06af\u0631\u06cc \u0631\u0627 \u0628\u0635\u0648\u0631\u062a \u0646\u0642\u062f\u06cc \u0627\u0632 \u0645\u0633\u0627\u0641\u0631 \u062f\u0631\u06cc\u0627\u0641\u062a \u06a9\u0631\u062f\u0647 \u0627\u06cc\u062f\u061f \u062f\u0631\u0635\u0648\u0631\u062a\u06cc \u06a9\u0647 \u062d\u062a\u0645\u0627 \u0645\u0628\u0644\u063a \u0646\u0642\u062f\u06cc \u0627\u0632 \u0645\u0633\u0627\u0641\u0631 \u062f\u0631\u06cc\u0627\u0641\u062a \u06a9\u0631\u062f\u0647 \u0627\u06cc\u062f \u0645\u062c\u062f\u062f \u0622\u0646 \u0631\u0627 \u062b\u0628\u062a \u0646\u0645\u0627\u06cc\u06cc\u062f.",
                                getString(R.string.ok), "", 0, null);

                } else if (finalRes.contains("maybePayment")) {
                    // This reply only warns; the activity stays open so the driver can retry with
                    // a cash amount.
                    DataService.showAlert(this, "\u0627\u062d\u062a\u0645\u0627\u0644 \u067e\u0631\u062f\u0627\u062e\u062a \u0645\u0633\u0627\u0641\u0631", "\u0628\u0647 \u0646\u0638\u0631 \u0645\u06cc\u0627\u06cc\u062f \u0645\u0633\u0627\u0641\u0631 \u062f\u0631 \u062d\u0627\u0644 \u067e\u0631\u062f\u0627\u062e\u062a \u0645\u0628\u0644\u063a \u0633\u0631\u0648\u06cc\u0633 \u0628\u0635\u0648\u0631\u062a \u0622\u0646\u0644\u0627\u06cc\u0646 \u0627\u0633\u062a. \u0627\u06af\u0631 \u062d\u062a\u0645\u0627 \u0645\u0628\u0644\u063a \u0633\u0631\u0648\u06cc\u0633 \u0631\u0627 \u0628\u0635\u0648\u0631\u062a \u0646\u0642\u062f\u06cc \u0627\u0632 \u0645\u0633\u0627\u0641\u0631 \u062f\u0631\u06cc\u0627\u0641\u062a \u06a9\u0631\u062f\u0647 \u0627\u06cc\u062f \u0627\u062a\u0645\u0627\u0645 \u0633\u0631\u0648\u06cc\u0633 \u0631\u0627 \u0628\u0627 \u0645\u0628\u0644\u063a \u0646\u0642\u062f\u06cc \u062f\u0631\u06cc\u0627\u0641\u062a \u0634\u062f\u0647 \u062b\u0628\u062a \u06a9\u0646\u06cc\u062f.",
                            getString(R.string.ok), "", 0, null);

                } else if (finalRes.contains("nosvr"))
                    DataService.showAlert(this, "\u0633\u0631\u0648\u064a\u0633 \u0627\u062a\u0645\u0627\u0645 \u064a\u0627\u0641\u062a\u0647 \u0627\u0633\u062a", "\u0633\u0631\u0648\u064a\u0633 \u0642\u0628\u0644\u0627 \u0627\u062a\u0645\u0627\u0645 \u064a\u0627\u0641\u062a\u0647 \u0627\u0633\u062a!",
                            getString(R.string.ok), "", 0,
                            which -> finish());
                else if (isInside)
                    DataService.showAlert(this, getString(R.string.serverErr), getString(R.string.serverErrFull),
                            getString(R.string.ok), "", 0, null);

            });

            // Shutting down after queuing the UI work lets the executor's thread end once this
            // task returns.
            executor.shutdown();
        });
    }

    /**
     * Fetches the online payment for SID. A reply longer than three characters is cut from the
     * first '{' to the last '}', so text around the object is tolerated; e.g.
     * x{"res":1,"payment":5000} parses to payment 5000. Any parse error is ignored.
     */
    protected void getPaymentTask(final int SID) {

        DataService.noNotify = true;
        progDialog.show();

        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            final String res = DataService.post("getpayment", "id=" + SID);
            runOnUiThread(() -> {

                DataService.noNotify = false;

                if (progDialog != null)
                    progDialog.dismiss();


                if (res.length() > 3) {

                    int st = res.indexOf("{");
                    int end = res.lastIndexOf("}");

                    if (st != -1 && end != -1)
                        try {
                            JSONObject obj = new JSONObject(res.substring(st, end + 1));
                            if (obj.has("res") && obj.getInt("res") == 1) {
                                // Only a changed payment is stored. calcData then runs directly,
                                // so the computed fare, summary and prefilled price refresh at
                                // once instead of waiting for the timer.
                                if (obj.has("payment") && obj.getDouble("payment") != DataService.Payment) {
                                    DataService.Payment = obj.getDouble("payment");
                                    calcData();
                                }
                            }

                        } catch (Exception ignored) {
                        }
                }

            });

            executor.shutdown();
        });
    }
}
