/*
 * Shows the user's fish coin balance and a list of fish coin log entries fetched from the server.
 * onCreate sets up the toolbar, shows the balance stored in the session and configures the list,
 * then on first creation builds the adapter over fishCoinLogs and starts the getFishCoinLog task.
 * The task shows a progress dialog, requests page 1 of the fish coin history in the background
 * using the session access code, then on the main thread parses data.log and adds each entry to
 * the adapter. An unauthorised response logs the user out, and the help menu item opens an
 * explanatory popup.
 */
package dalrebex.dailyfish;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dalrebex.dailyfish.adapters.FishCoinLogRecyclerAdapter;
import dalrebex.dailyfish.connectivity.ConnectionManager;
import dalrebex.dailyfish.connectivity.UnauthorisedAccessException;
import dalrebex.dailyfish.models.FishCoinLog;
import dalrebex.dailyfish.popup.FishCoinMessagePopup;
import dalrebex.dailyfish.popup.ProgressDialog;
import dalrebex.dailyfish.utils.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FishCoinsActivity extends AppCompatActivity {
    private Toolbar mToolbar;

    private ConnectionManager connectionManager;
    private SessionManager sessionManager;

    private TextView tvFishCoins;
    private RecyclerView rvFishCoins;

    /**
     * Backing list handed to the adapter; entries from the server reach it through the adapter's
     * add call, not by adding here directly.
     */
    private List<FishCoinLog> fishCoinLogs = new ArrayList<>();

    private FishCoinLogRecyclerAdapter fishCoinLogRecyclerAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fish_coins);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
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
        sessionManager = new SessionManager(this);

        tvFishCoins = findViewById(R.id.tv_fish_coins);
        rvFishCoins = findViewById(R.id.rv_fish_coins);

        // The balance comes from the session as stored; this screen does not refresh it from the
        // server.
        tvFishCoins.setText(sessionManager.getFishCoins());

        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        rvFishCoins.setLayoutManager(layoutManager);
        rvFishCoins.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        rvFishCoins.setNestedScrollingEnabled(false);
        rvFishCoins.setHasFixedSize(true);

        // The field starts null on every new activity instance, so each created instance,
        // including one recreated after a configuration change, builds a fresh adapter over an
        // empty list and fetches the log again.
        if(fishCoinLogRecyclerAdapter == null) {
            fishCoinLogRecyclerAdapter = new FishCoinLogRecyclerAdapter(this, fishCoinLogs);
            new getFishCoinLog().execute();
        }

        rvFishCoins.setAdapter(fishCoinLogRecyclerAdapter);
    }

    /**
     * Result codes: 0 means the request returned a body in result, -1 any other failure, -2 an
     * unauthorised response; result is written in the background and read in onPostExecute.
     */
    class getFishCoinLog extends AsyncTask<Integer, Void, Integer> {
        String result;
        ProgressDialog pg;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Created and shown on the main thread before the request starts, and dismissed in
            // onPostExecute whatever the outcome.
            pg = new ProgressDialog(FishCoinsActivity.this);
            pg.show();
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            Map<String,String> postParam = new HashMap<>();
            // Only the first page ("p" = 1) of the history is requested.
            postParam.put("p","1");

            try {
                result = connectionManager.getJSONFromUrl("customer/history/fishcoin", postParam, sessionManager.getAccessCode());
            } catch (UnauthorisedAccessException e) {
                return -2;
            }
            catch (Exception e) {
                e.printStackTrace();
                return -1;
            }
            return 0;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            pg.dismiss();
            if(integer == -1) {
            }
            else if(integer == -2) {
                // The server rejected the access code, so the session is ended instead of showing
                // data.
                sessionManager.logoutUser();
            }
            else {
                if(result !=null) {
                    try {
                        // Expected shape: {"data":{"log":[{"tid","amount","comment","created_at"},
                        // ...]}}; tid and amount must be integers.
                        JSONObject jsonObject = new JSONObject(result);
                        JSONObject objectData = jsonObject.getJSONObject("data");
                        JSONArray objectLog = objectData.getJSONArray("log");
                        for(int i=0; i<objectLog.length(); i++) {

                            JSONObject object = objectLog.getJSONObject(i);

                            fishCoinLogRecyclerAdapter.add(new FishCoinLog(
                                    object.getInt("tid"),
                                    object.getInt("amount"),
                                    object.getString("comment"),
                                    object.getString("created_at")
                            ));
                        }

                    } catch (JSONException e) {
                        // Parsing stops at the first malformed entry; entries added before it stay
                        // in the list, so a log of 5 entries with a bad 3rd shows only the first
                        // 2.
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_fish_coins, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_help) {
            // Help popup; its done callback takes no further action.
            new FishCoinMessagePopup(this, new FishCoinMessagePopup.OnPopupInteractionListener() {
                @Override
                public void onPopupDone(PopupWindow popupWindow) {

                }
            }).showPopUpWindow();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
