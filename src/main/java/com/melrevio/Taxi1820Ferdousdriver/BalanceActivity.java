/*
 * Shows an account balance, a withdrawable amount and a filtered transaction list fetched with
 * DataService.post, and offers two forms: a top-up form that opens a payment URL and a withdrawal
 * form that posts a request. loadReport runs on a one-off background executor and hands the JSON
 * reply back to the UI thread. There it updates payable and calls showList, which fills svrList
 * and nList in step for IconicAdapter. The form buttons hide the list area and remember in
 * visibleIM which view was showing, so bakTodef, the back key and onResume can restore it. Saved
 * card numbers live in DataService.settings under Card and lastCard.
 */
package com.melrevio.Taxi1820Ferdousdriver;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BalanceActivity extends AppCompatActivity {
    LinearLayout balan1;
    TextView balanceT;
    public ListView list;
    LinearLayout payl;
    EditText priceE;
    AlertDialog progDailog;
    TextView onlySucT = null;
    /**
     * Raw rows from the last payreport reply; IconicAdapter reads it by list position, so it must
     * stay index-aligned with nList.
     */
    JSONArray svrList = null;
    /**
     * One string per svrList row, either PayPrice or "-"; as the adapter's backing list it sets
     * the row count and the initial priceT text.
     */
    ArrayList<String> nList = new ArrayList<>();
    /**
     * Report filter sent as s to payreport; it starts at 1, so the first load asks for filter 1.
     */
    int status = 1;
    TextView placesDes = null;
    TextView payableT = null;
    Button payableB = null;
    /**
     * Withdrawable amount from the last report (reply field p, kept only when positive); it caps
     * withdrawals and decides whether payableB shows.
     */
    int payable = 0;
    LinearLayout payStartL = null;
    LinearLayout payableStartL = null;
    TextView paylabel = null;
    TextView payablelabel = null;
    EditText payablepriceE = null;
    AutoCompleteTextView payableCardE = null;
    /**
     * Whether placesDes rather than list was visible when a form opened, so closing the form
     * restores the same one.
     */
    boolean visibleIM = true;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_balance);
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The default layout is restored only when a form was left open, for example on returning
        // from the payment page; the steps mirror bakTodef.
        if (this.payStartL.getVisibility() == View.VISIBLE || this.payableStartL.getVisibility() == View.VISIBLE) {
            this.payStartL.setVisibility(View.GONE);
            this.payableStartL.setVisibility(View.GONE);
            if (this.visibleIM) {
                this.placesDes.setVisibility(View.VISIBLE);
            } else {
                this.list.setVisibility(View.VISIBLE);
            }
            this.payl.setVisibility(View.VISIBLE);
            if (DataService.canReqPayment && this.payable > 0) {
                this.payableB.setVisibility(View.VISIBLE);
            } else {
                this.payableB.setVisibility(View.GONE);
            }
        }
        // Runs on every resume, including right after onCreate, so balance and report refresh
        // after an external payment.
        loadReport();
    }

    public void backClick(View v) {
        finish();
    }

    public void statusClick(View v) {
        // Cycles 1, 2, 0, 1: from 2 the increment gives 3, which wraps to 0; each change reloads
        // the report with the new filter.
        this.status++;
        if (this.status > 2) {
            this.status = 0;
        }
        if (this.status == 1) {
            this.onlySucT.setText("موارد موفق");
        } else if (this.status == 2) {
            this.onlySucT.setText("فقط پرداخت ها");
        } else {
            this.onlySucT.setText("همه موارد");
        }
        loadReport();
    }

    public void payableStartClick(View v) {
        int payableI = 0;
        // An empty or non-numeric field leaves payableI at 0, which the first check rejects.
        try {
            payableI = Integer.parseInt(this.payablepriceE.getText().toString());
        } catch (Exception ignored) {
        }
        final String cardS = this.payableCardE.getText().toString();
        // Checks run in order: minimum, then the payable cap, then card length; e.g. with
        // minWithdraw 10000 and payable 50000, an entry of 60000 passes the first check and fails
        // the second.
        if (payableI == 0 || payableI < DataService.minWithdraw) {
            DataService.showAlert(this, "مبلغ نادرست", " حداقل مبلغ برداشت " + DataService.minWithdraw + " " + DataService.moneyStr + " است", getString(R.string.ok), "", 0, null);
        } else if (payableI > this.payable) {
            DataService.showAlert(this, "مبلغ نادرست", " حداکثر مبلغ قابل برداشت " + this.payable + " " + DataService.moneyStr + " است", getString(R.string.ok), "", 0, null);
        } else if (cardS.length() < 16) {
            DataService.showAlert(this, "کارت نادرست", "شماره کارت / شبا به درستی وارد نشده است", getString(R.string.ok), "", 0, null);
        } else {
            DataService.showAlert(this, "ثبت برداشت", "مطمئن به ثبت برداشت مبلغ " + new DecimalFormat("#,###").format(payableI) + " " + DataService.moneyStr + " به " + cardS + " هستید؟", getString(R.string.ok), getString(R.string.cancel), 0, res -> {
                // res 1 is the confirming button; both fields are read again here, so their text
                // at confirmation time is what gets sent.
                if (res == 1) {
                    savePayable(Integer.parseInt(this.payablepriceE.getText().toString()), this.payableCardE.getText().toString());
                }
            });
        }
    }

    public void payableClick(View v) {
        // Records which view to restore, hides everything but the withdrawal form, and prefills it
        // with the full payable amount selected so typing replaces it.
        this.visibleIM = this.placesDes.getVisibility() == View.VISIBLE;
        this.placesDes.setVisibility(View.GONE);
        this.list.setVisibility(View.GONE);
        this.payl.setVisibility(View.GONE);
        this.payableB.setVisibility(View.GONE);
        this.payableStartL.setVisibility(View.VISIBLE);
        this.payablepriceE.setText(String.valueOf(this.payable));
        this.payablepriceE.setSelectAllOnFocus(true);
        this.payablepriceE.selectAll();
    }

    public void payClick(View v) {
        this.visibleIM = this.placesDes.getVisibility() == View.VISIBLE;
        this.placesDes.setVisibility(View.GONE);
        this.list.setVisibility(View.GONE);
        this.payl.setVisibility(View.GONE);
        this.payableB.setVisibility(View.GONE);
        this.payStartL.setVisibility(View.VISIBLE);
        // Prefilled with payDef rounded to a whole number and selected for replacement.
        this.priceE.setText(String.valueOf(Math.round(DataService.payDef)));
        this.priceE.setSelectAllOnFocus(true);
        this.priceE.selectAll();
    }

    /**
     * Closes either form and restores the default layout: the view recorded in visibleIM, the pay
     * bar, and payableB only when withdrawals are allowed and something is payable.
     */
    public void bakTodef() {
        this.payStartL.setVisibility(View.GONE);
        this.payableStartL.setVisibility(View.GONE);
        if (this.visibleIM) {
            this.placesDes.setVisibility(View.VISIBLE);
        } else {
            this.list.setVisibility(View.VISIBLE);
        }
        this.payl.setVisibility(View.VISIBLE);
        if (DataService.canReqPayment && this.payable > 0) {
            this.payableB.setVisibility(View.VISIBLE);
        } else {
            this.payableB.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back key closes an open payment form instead of the activity
        if (keyCode == KeyEvent.KEYCODE_BACK && (this.payStartL.getVisibility() == View.VISIBLE || this.payableStartL.getVisibility() == View.VISIBLE)) {
            bakTodef();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void payStartClick(View v) {
        // A parse failure leaves 0, which is rejected below together with anything under minPay.
        double price = 0.0;
        try {
            price = Double.parseDouble(this.priceE.getText().toString());
        } catch (Exception unused) {
        }
        if (price == 0.0 || price < DataService.minPay) {
            DataService.showAlert(this, "مبلغ نادرست", " حداقل مبلغ شارژ " + DataService.minPay + " " + DataService.moneyStr + " است", getString(R.string.ok), "", 0, null);
            return;
        }
        // When isrial is false the amount is multiplied by ten before going into the URL; e.g.
        // 2000 becomes 20000.0, and since price is a double the query reads p=20000.0.
        if (!DataService.isrial) {
            price *= 10.0;
        }
        // payinternal chooses between the in-app PayActivity, given the URL under the key url, and
        // an external viewer via ACTION_VIEW; both use the same query with t=1.
        if (DataService.payinternal) {
            Bundle bundle = new Bundle();
            bundle.putString("url", DataService.payURL + "?p=" + price + "&id=" + DataService.idS + "&t=1");
            Intent intent = new Intent(this, PayActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
            return;
        }
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(DataService.payURL + "?p=" + price + "&id=" + DataService.idS + "&t=1")));
    }

    private void init() {
        TextView titleT = findViewById(R.id.titleT);
        this.payableB = findViewById(R.id.payableB);
        Button bottonB3 = findViewById(R.id.bottonB3);
        this.placesDes = findViewById(R.id.msgT);
        this.balanceT = findViewById(R.id.balanceT);
        this.payableT = findViewById(R.id.payableT);
        this.onlySucT = findViewById(R.id.onlySucT);
        this.list = findViewById(R.id.list);
        this.payl = findViewById(R.id.payl);
        this.balan1 = findViewById(R.id.balan1);
        this.payStartL = findViewById(R.id.payStartL);
        this.payableStartL = findViewById(R.id.payableStartL);
        this.priceE = findViewById(R.id.priceE);
        this.payablepriceE = findViewById(R.id.payablepriceE);
        this.payableCardE = findViewById(R.id.payableCardE);
        titleT.setTypeface(DataService.Titr);
        this.payableB.setTypeface(DataService.Titr);
        bottonB3.setTypeface(DataService.Titr);
        this.balanceT.setTypeface(DataService.Yekan);
        this.payableT.setTypeface(DataService.Yekan);
        this.onlySucT.setTypeface(DataService.Titr);
        // The list stays hidden until showList has rows, and both forms start closed.
        this.list.setVisibility(View.GONE);
        this.payStartL.setVisibility(View.GONE);
        this.payableStartL.setVisibility(View.GONE);
        this.paylabel = findViewById(R.id.paylabel);
        if (!DataService.isrial) {
            this.paylabel.setText("مبلغ مورد نظر را به تومان وارد کنيد");
        }
        this.payablelabel = findViewById(R.id.payablelabel);
        if (!DataService.isrial) {
            this.payablelabel.setText("مبلغ برداشت را به تومان وارد کنيد");
        }
        // Created once here and reused by every loadReport and savePayable call.
        this.progDailog = DataService.getProcessBox(this, true);
        // Rewrites the literal 50000 in the message text: with a positive minCredit it becomes
        // that amount rounded plus moneyStr; otherwise it becomes 50000 or 5000 plus moneyStr
        // depending on isrial.
        if (DataService.minCredit > 0.0) {
            this.placesDes.setText(this.placesDes.getText().toString().replace("50000", Math.round(DataService.minCredit) + " " + DataService.moneyStr));
        } else if (DataService.isrial) {
            this.placesDes.setText(this.placesDes.getText().toString().replace("50000", "50000 " + DataService.moneyStr));
        } else {
            this.placesDes.setText(this.placesDes.getText().toString().replace("50000", "5000 " + DataService.moneyStr));
        }
        // Without a payment URL the top-up block balan1 is hidden, with its weight set first;
        // otherwise the pay bar, payableB and balan1 are shown.
        if (DataService.payURL.trim().isEmpty()) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) this.balan1.getLayoutParams();
            params.weight = 20.0f;
            this.balan1.setLayoutParams(params);
            this.balan1.setVisibility(View.GONE);
        } else {
            this.payl.setVisibility(View.VISIBLE);
            this.payableB.setVisibility(View.VISIBLE);
            this.balan1.setVisibility(View.VISIBLE);
        }
        // Runs after the payURL branch, so it overrides the payableB visibility set there.
        if (!DataService.canReqPayment) {
            this.payableB.setVisibility(View.GONE);
            this.payableT.setVisibility(View.GONE);
        }
        // Saved cards are one string joined with "-" and are offered as autocomplete suggestions
        // only when that string is longer than five characters; lastCard prefills the field under
        // the same length rule.
        if (DataService.settings.contains("Card")) {
            String savedCards = DataService.settings.getString("Card", "");
            if (savedCards.length() > 5) {
                String[] cards = savedCards.split("-");
                ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, cards);
                this.payableCardE.setAdapter(adapter);
            }
            String lastCard = DataService.settings.getString("lastCard", "");
            if (lastCard.length() > 5) {
                this.payableCardE.setText(lastCard);
            }
        }
    }

    /**
     * Builds each transaction row from the svrList object at the same position, overwriting the
     * text that super.getView put in priceT.
     */
    class IconicAdapter extends ArrayAdapter<String> {
        IconicAdapter() {
            super(BalanceActivity.this, R.layout.row_pay, R.id.priceT, BalanceActivity.this.nList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            JSONObject entry;
            // The base adapter inflates or recycles row_pay and sets priceT from nList first.
            View row = super.getView(position, convertView, parent);
            try {
                entry = BalanceActivity.this.svrList.getJSONObject(position);
                TextView statusT = row.findViewById(R.id.statusT);
                // A null Status or Status 1 counts as paid; 20 and 30 have their own labels, and
                // any other value is shown as failed.
                if ((!entry.isNull("Status")) && entry.getInt("Status") != 1) {
                    if ((!entry.isNull("Status")) && entry.getInt("Status") == 20) {
                        statusT.setText("وضعيت : درحال بررسی");
                    } else if ((!entry.isNull("Status")) && entry.getInt("Status") == 30) {
                        statusT.setText("وضعيت : رد شده");
                    } else {
                        statusT.setText("وضعيت : ناموفق");
                    }
                } else {
                    statusT.setText("وضعيت : پرداخت شده");
                }
                statusT.setTypeface(DataService.Titr);
                TextView dateT = row.findViewById(R.id.dateT);
                dateT.setText(entry.getString("Date") + " " + entry.getString("Time"));
                dateT.setTypeface(DataService.Yekan);
                TextView priceT = row.findViewById(R.id.priceT);
                // Amounts are rounded and formatted with DataService.format; negative ones are
                // drawn red.
                priceT.setText(DataService.format.format(Math.round(entry.getDouble("PayPrice"))) + " " + DataService.moneyStr);
                if (entry.getDouble("PayPrice") < 0.0) {
                    priceT.setTextColor(Color.RED);
                } else priceT.setTextColor(getContext().getColor(R.color.colorText)); // a recycled row may be red
                TextView refT = row.findViewById(R.id.refT);
                // With no Ref, the label depends on Typ 16 or a Status other than 1; with a Ref,
                // Typ 1 gets a bank reference prefix, Typ 16 a withdrawal-target prefix, and other
                // types show it bare.
                if (entry.isNull("Ref") || entry.getString("Ref").trim().isEmpty()) {
                    if ((!entry.isNull("Typ")) && entry.getInt("Typ") == 16) {
                        refT.setText("برداشت");
                    } else if ((!entry.isNull("Status")) && entry.getInt("Status") != 1) {
                        refT.setText("ناموفق");
                    } else {
                        refT.setText("پرداخت نقدی");
                    }
                } else if ((!entry.isNull("Typ")) && entry.getInt("Typ") == 1) {
                    refT.setText("کد پيگيری بانکی : " + entry.getString("Ref").trim());
                } else if ((!entry.isNull("Typ")) && entry.getInt("Typ") == 16) {
                    refT.setText("برداشت به " + entry.getString("Ref").trim());
                } else {
                    refT.setText(entry.getString("Ref").trim());
                }
                refT.setTypeface(DataService.Yekan);
                priceT.setTypeface(DataService.Yekan);
            } catch (JSONException ignored) {
            }
            // A JSON error partway through leaves the remaining views with whatever text they
            // already had, possibly from a recycled row.
            return row;
        }
    }

    public void showList(JSONArray entries) {
        // Each index adds exactly one nList entry, even on a JSON error, so nList.size() equals
        // svrList.length() as IconicAdapter requires.
        this.svrList = entries;
        this.nList.clear();
        for (int i = 0; i < this.svrList.length(); i++) {
            try {
                if (this.svrList.getJSONObject(i).isNull("PayPrice")) {
                    this.nList.add("-");
                } else {
                    this.nList.add(this.svrList.getJSONObject(i).getString("PayPrice"));
                }
            } catch (JSONException ignored) {
                this.nList.add("-");
            }
        }
        // An empty result shows placesDes instead of the list.
        if (this.nList.isEmpty()) {
            this.placesDes.setVisibility(View.VISIBLE);
            this.list.setVisibility(View.GONE);
            return;
        }
        this.placesDes.setVisibility(View.GONE);
        this.list.setVisibility(View.VISIBLE);
        // A new adapter is set on each call rather than refreshing the old one.
        this.list.setAdapter(new IconicAdapter());
    }

    protected void loadReport() {
        // noNotify is raised for the request and cleared on the UI thread when the reply is
        // handled.
        DataService.noNotify = true;
        this.progDailog.show();
        // Each call creates its own single-thread executor; the task shuts it down after queuing
        // the UI update, so it does not outlive the request.
        ExecutorService excutor = Executors.newSingleThreadExecutor();
        excutor.execute(() -> {
            String outS = DataService.post("payreport", "id=" + DataService.idS + "&s=" + this.status);
            runOnUiThread(() -> {
                DataService.noNotify = false;
                if (this.progDailog != null) {
                    this.progDailog.dismiss();
                }
                // Only the text from the first "{" to the last "}" is parsed, so anything around
                // the JSON is ignored; a reply without both braces shows the server error.
                if (outS.contains("{") && outS.contains("}")) {
                    try {
                        JSONObject js = new JSONObject(outS.substring(outS.indexOf("{"), outS.lastIndexOf("}") + 1));
                        // If bstatic is true, b is shown as text after a label; otherwise it is
                        // shown as a rounded, formatted amount.
                        if ((!js.isNull("bstatic")) && js.getBoolean("bstatic")) {
                            this.balanceT.setText("تا تاريخ " + js.getString("b"));
                        } else {
                            this.balanceT.setText("موجودی شما : " + DataService.format.format(Math.round(js.getDouble("b"))) + " " + DataService.moneyStr);
                        }
                        // payable is reset before p is read, so a missing, null or non-positive p
                        // leaves 0 and hides payableB.
                        this.payable = 0;
                        if ((!js.isNull("p")) && js.getInt("p") > 0) {
                            this.payable = js.getInt("p");
                        }
                        this.payableT.setText("قابل برداشت : " + DataService.format.format(this.payable));
                        this.payablepriceE.setText(String.valueOf(this.payable));
                        if (DataService.canReqPayment && this.payable > 0) {
                            this.payableB.setVisibility(View.VISIBLE);
                        } else {
                            this.payableB.setVisibility(View.GONE);
                        }
                        // res -1 shows placesDes, 0 shows a server error and 1 fills the list;
                        // other values only update the balance and payable.
                        if (js.getInt("res") == -1) {
                            this.placesDes.setVisibility(View.VISIBLE);
                            this.list.setVisibility(View.GONE);
                        } else if (js.getInt("res") == 0) {
                            DataService.showAlert(this, getString(R.string.serverErr), getString(R.string.serverErrFull), getString(R.string.ok), "", 0, null);
                        }
                        if (js.getInt("res") == 1) {
                            showList(js.getJSONArray("r"));
                        }
                    } catch (Exception ignored) {
                        DataService.showAlert(this, getString(R.string.serverErr), getString(R.string.serverErrFull), getString(R.string.ok), "", 0, null);
                    }
                } else {
                    DataService.showAlert(this, getString(R.string.serverErr), getString(R.string.serverErrFull), getString(R.string.ok), "", 0, null);
                }
            });
            // Runs on the worker thread after runOnUiThread has queued the update.
            excutor.shutdown();
        });
    }

    protected void savePayable(int value, String card) {
        DataService.noNotify = true;
        this.progDailog.show();
        ExecutorService excutor = Executors.newSingleThreadExecutor();
        excutor.execute(() -> {
            // The card text is URL-encoded; value is the amount that passed the checks in
            // payableStartClick.
            String outS = DataService.post("setpayment", "id=" + DataService.idS + "&v=" + value + "&c=" + Uri.encode(card));
            runOnUiThread(() -> {
                DataService.noNotify = false;
                if (this.progDailog != null) {
                    this.progDailog.dismiss();
                }
                if (outS.contains("{") && outS.contains("}")) {
                    try {
                        JSONObject js = new JSONObject(outS.substring(outS.indexOf("{"), outS.lastIndexOf("}") + 1));
                        // On success the form closes, the alert's callback reloads the report, and
                        // the card is stored in settings.
                        if (js.getInt("res") == 1) {
                            bakTodef();
                            DataService.showAlert(this, "ثبت شد", "برداشت با موفقیت ثبت شد و به سرعت توسط واحد مالی به حساب شما واریز خواهد شد", getString(R.string.ok), "", 0, res -> loadReport());
                            SharedPreferences.Editor edit = DataService.settings.edit();
                            // lastCard is overwritten every time, while Card only grows.
                            edit.putString("lastCard", card);
                            String savedCards = "";
                            if (DataService.settings.contains("Card")) {
                                savedCards = DataService.settings.getString("Card", "");
                            }
                            // A card is appended only when the joined string does not already
                            // contain it; e.g. saved A-B plus card B stays A-B.
                            if (!savedCards.contains(card)) {
                                if (savedCards.isEmpty()) {
                                    savedCards = card;
                                } else {
                                    savedCards = savedCards + "-" + card;
                                }
                                edit.putString("Card", savedCards);
                            }
                            edit.apply();
                        } else if (js.getInt("res") == -1) {
                            String message = getString(R.string.serverErrFull);
                            if (js.has("msg")) {
                                message = js.getString("msg");
                            }
                            DataService.showAlert(this, "پیام", message, getString(R.string.ok), "", 0, res2 -> loadReport());
                        } else if (js.getInt("res") == -2) {
                            DataService.showAlert(this, getString(R.string.serverErr), "مانده حساب شما برای برداشت کافی نیست", getString(R.string.ok), "", 0, res3 -> loadReport());
                        } else if (js.getInt("res") == 0) {
                            DataService.showAlert(this, getString(R.string.serverErr), getString(R.string.serverErrFull), getString(R.string.ok), "", 0, null);
                        }
                    } catch (Exception ignored) {
                        DataService.showAlert(this, getString(R.string.serverErr), getString(R.string.serverErrFull), getString(R.string.ok), "", 0, null);
                    }
                } else {
                    DataService.showAlert(this, getString(R.string.serverErr), getString(R.string.serverErrFull), getString(R.string.ok), "", 0, null);
                }
            });
            excutor.shutdown();
        });
    }
}
