/*
 * Lists static page content fetched from the server. onCreate sets up the list and adapter, then
 * starts PrivacyPolicy_task. The task shows a progress dialog and posts pageAction and pageValue
 * to the staticpages endpoint on a worker thread. Back on the main thread, it turns each entry of
 * the response's data array into a KnowYourFish item added to the adapter. The task is kept in a
 * field so onDestroy can cancel it and close its dialog.
 */
package dalrebex.dailyfish;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dalrebex.dailyfish.adapters.KnowYourFishRecyclerAdapter;
import dalrebex.dailyfish.connectivity.ConnectionManager;
import dalrebex.dailyfish.connectivity.UnauthorisedAccessException;
import dalrebex.dailyfish.models.KnowYourFish;
import dalrebex.dailyfish.popup.ProgressDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the "help" static pages and lists each heading and its details through the
 * know-your-fish layout and adapter. KnowYourFishActivity and FoodTruckActivity list their pages
 * the same way.
 */
public class PrivacyPolicyActivity extends AppCompatActivity {

    /** The static page listed: its action and value. */
    protected String pageAction = "help", pageValue = "0";

    ConnectionManager connectionManager;

    Toolbar mToolbar;
    RecyclerView rv_know_your_fish;
    KnowYourFishRecyclerAdapter adapter;
    ArrayList<KnowYourFish> knowYourFishArrayList = new ArrayList<>();
    KnowYourFish knowYourFish;
    PrivacyPolicy_task privacyPolicyTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_know_your_fish);

        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        if (mToolbar != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        connectionManager = new ConnectionManager();
        rv_know_your_fish = (RecyclerView) findViewById(R.id.rv_know_your_fish);
        rv_know_your_fish.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        rv_know_your_fish.setItemAnimator(new DefaultItemAnimator());
        rv_know_your_fish.setLayoutManager(linearLayoutManager);
        adapter = new KnowYourFishRecyclerAdapter(this, knowYourFishArrayList);
        adapter.clearAll();
        // The task starts before the adapter is attached; this works because onPostExecute only
        // runs after onCreate has returned.
        privacyPolicyTask = new PrivacyPolicy_task();
        privacyPolicyTask.execute();
        rv_know_your_fish.setAdapter(adapter);
    }

    @Override
    protected void onDestroy() {
        // The load and its dialog end with the screen; a new one (after a rotation) loads again.
        privacyPolicyTask.cancel(true);
        // pg is assigned in onPreExecute, which execute() runs straight away on the main thread,
        // so it is set by the time the screen is destroyed. After cancel(true), onPostExecute does
        // not run for this task.
        privacyPolicyTask.pg.dismiss();
        super.onDestroy();
    }

    class PrivacyPolicy_task extends AsyncTask<Void, Void, Integer> {

        String result;

        ProgressDialog pg;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pg = new ProgressDialog(PrivacyPolicyActivity.this);
            pg.show();
        }

        @Override
        protected Integer doInBackground(Void... voids) {

            Map<String, String> postParams = new HashMap<>();

            // With the default values, the request carries action=help and value=0.
            postParams.put("action", pageAction);
            postParams.put("value", pageValue);

            // The flag separates a refused session (-2) from other failures (-1), but
            // onPostExecute decides only on whether result holds a body.
            int resultFlag = 0;

            try {
                result = connectionManager.getJSONFromUrl("staticpages", postParams, null);
            } catch (UnauthorisedAccessException e) {
                resultFlag = -2;
            } catch (Exception e) {
                e.printStackTrace();
                resultFlag = -1;
            }

            return resultFlag;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);

            pg.dismiss();

            // Any failure leaves result null, so the dialog closes and the list stays empty with
            // no message shown.
            if (result != null) {
                Log.d("Result", "" + result);

                if (result != null) {
                    try {

                        JSONObject param = new JSONObject(result);
                        // Each entry of data needs heading and details strings. A missing key
                        // throws and ends the loop, while entries already added stay in the list.
                        JSONArray jsonArray = param.getJSONArray("data");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject messageObject = jsonArray.getJSONObject(i);
                            messageObject.getString("heading");

                            knowYourFish = new KnowYourFish(messageObject.getString("heading"), messageObject.getString("details"));
                            adapter.add(knowYourFish);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
