/*
 * Lists the services held in DataService.svr_list as text rows and, when one is tapped, makes it
 * the current service in DataService before closing the screen. Each row is built from the pickup
 * address, the destination, an optional description and the passenger name, written as HTML and
 * then flattened to plain text. The tap handler copies the service's IDs into DataService and maps
 * its status to pageStatus, which the caller reads after this screen finishes.
 */
package com.melrevio.Taxi1820Ferdousdriver;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class SvrListActivity extends AppCompatActivity {

    /**
     * True only between onResume and onPause.
     */
    boolean isInside=false;
    public ListView listView;
    public String[] rows;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_svr_list);
        init();



        // With nothing to show, the screen closes before any row is built.
        if (DataService.svr_list==null || DataService.svr_list.length()==0)
        {
         finish();
         return;
        }

            rows = new String[DataService.svr_list.length()];

        for (int i=0; i<DataService.svr_list.length(); i++)
        {

            try {
                // Set before parsing, so an entry that throws a JSONException leaves an empty row
                // and the rows stay aligned with svr_list.
                rows[i]="";

                    JSONObject jo = DataService.svr_list.getJSONObject(i);
                    String rowText="";

                    if (!jo.isNull("FromAddress") && !jo.getString("FromAddress").isEmpty()) rowText="آدرس : <b>"+jo.getString("FromAddress")+"</b>"; else rowText=getString(R.string.address)+" : روی نقشه";

                    rowText+="<br><br>مقصد :  <b>";
                    // Destination falls back in order: ToAddress, then DestName, then a map label
                    // when Tolat is positive, otherwise a fixed unknown label.
                    if (!jo.isNull("ToAddress") && !jo.getString("ToAddress").isEmpty()) rowText+=jo.getString("ToAddress");
                    else
                    if (!jo.isNull("DestName") && !jo.getString("DestName").isEmpty()) rowText+=" "+jo.getString("DestName");
                    else
                    if (!jo.isNull("Tolat") && jo.getDouble("Tolat")>0) rowText+=" روی نقشه";
                    else
                        rowText+=" نامشخص";

                    // With a passenger name present, the description joins the destination text;
                    // without one, it gets its own line instead.
                    if (!jo.isNull("Des") && jo.getString("Des").trim().length()>1 && !jo.isNull("Name") && !jo.getString("Name").isEmpty()) rowText+=" "+jo.getString("Des").trim();

                    if (!jo.isNull("Name") && !jo.getString("Name").isEmpty()) rowText += "</b><br><br>نام مسافر : <b>" + jo.getString("Name") + "</b>";
                    else
                        if (!jo.isNull("Des") && jo.getString("Des").trim().length()>1) rowText+= "</b><br><br><b>" + jo.getString("Des").trim() + "</b>";

                    // Html.fromHtml turns <b> and <br> into styling and line breaks;
                    // String.valueOf then keeps only the plain text.
                    rowText = String.valueOf(Html.fromHtml(rowText));
                rows[i]=rowText;
            }catch (JSONException e){}

        }

        listView.setAdapter(new ArrayAdapter<>(this, R.layout.row_simple, rows));

        listView.setOnItemClickListener((parent, view, position, id) -> {

            try {
                // position indexes svr_list directly because rows has exactly one row per entry,
                // in the same order.
                DataService.service=DataService.regulateService(DataService.svr_list.getJSONObject(position));
                JSONObject j=DataService.service;
                // CuID is optional; if it is missing, cuID keeps its previous value.
                try {DataService.cuID= j.getInt("CuID");} catch (Exception ei) {}
                DataService.SID= j.getInt("ID");
                DataService.callID= j.getInt("CallID");
                DataService.STyp= j.getInt("Typ");
                DataService.canceledCallID=DataService.callID;
                int st= j.getInt("Status");
                // Status below 1 maps to pageStatus 2, exactly 1 to 3, and anything higher, such
                // as 2 or 5, to 4.
                if (st<1)  DataService.pageStatus=2; else
                if (st==1)  DataService.pageStatus=3; else
                DataService.pageStatus=4;

                }catch(JSONException e){throw new RuntimeException(e);}

            finish();

        });
    }


    public void backClick(View v) {
        finish();
    }

    private void init() {

        ((TextView) findViewById(R.id.titleT)).setTypeface(DataService.Titr);
        listView=findViewById(R.id.list);
    }
    @Override
    public void onResume() {
        super.onResume();
        isInside=true;
    }
    @Override
    public void onPause() {
        super.onPause();
        isInside=false;
    }

}
