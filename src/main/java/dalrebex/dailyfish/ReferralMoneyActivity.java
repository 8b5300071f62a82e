package dalrebex.dailyfish;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dalrebex.dailyfish.adapters.ReferralPointsLogRecyclerAdapter;
import dalrebex.dailyfish.connectivity.ConnectionManager;
import dalrebex.dailyfish.connectivity.UnauthorisedAccessException;
import dalrebex.dailyfish.models.ReferralLog;
import dalrebex.dailyfish.popup.ReferralMessagePopup;
import dalrebex.dailyfish.utils.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The customer's referral money, its log, and sharing the referral code. Balance and code come
 * from the session first, then from the history reply.
 */
public class ReferralMoneyActivity extends AppCompatActivity implements ReferralMessagePopup.OnPopupInteractionListener {

    private TextView tvReferralMoney, tvReferralCode, tvEmpty;
    private ReferralPointsLogRecyclerAdapter adapter;
    private ReferralMessagePopup referralPopup;
    private SessionManager sessionManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_referral_money);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        sessionManager = new SessionManager(this);
        tvReferralMoney = findViewById(R.id.tv_referral_money);
        tvReferralCode = findViewById(R.id.tv_referral_code);
        tvEmpty = findViewById(R.id.tv_empty);
        tvReferralMoney.setText(sessionManager.getReferralPoints());
        tvReferralCode.setText(sessionManager.getReferralKey());

        RecyclerView rvLog = findViewById(R.id.rv_referral_log);
        rvLog.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ReferralPointsLogRecyclerAdapter(this, new ArrayList<ReferralLog>());
        rvLog.setAdapter(adapter);

        referralPopup = new ReferralMessagePopup(this, this);
        findViewById(R.id.tv_share_code).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                referralPopup.showPopUpWindow(sessionManager.getReferralKey());
            }
        });

        new GetReferralLog().execute();
    }

    /** The popup's share button: the share sheet with the referral message. */
    @Override
    public void onShareInfo() {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, getString(R.string.format_referral_code, sessionManager.getReferralKey()));
        startActivity(Intent.createChooser(share, getString(R.string.share)));
    }

    @Override
    public void onPopupDone(PopupWindow popupWindow) {
    }

    /** customer/history/referral, page 1: the balance, the code and the log. */
    class GetReferralLog extends AsyncTask<Void, Void, String> {
        boolean unauthorised;

        @Override
        protected String doInBackground(Void... params) {
            Map<String, String> query = new HashMap<>();
            query.put("p", "1");
            try {
                return new ConnectionManager().getJSONFromUrl("customer/history/referral", query, sessionManager.getAccessCode());
            } catch (UnauthorisedAccessException e) {
                unauthorised = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            if (unauthorised) {
                sessionManager.logoutUser();
                return;
            }
            if (result == null) {
                return;
            }
            try {
                JSONObject data = new JSONObject(result).getJSONObject("data");
                sessionManager.setReferralKey(data.getString("referkey"));
                sessionManager.setReferralPoints(data.getString("points"));
                tvReferralMoney.setText(sessionManager.getReferralPoints());
                tvReferralCode.setText(sessionManager.getReferralKey());
                JSONArray log = data.getJSONArray("log");
                for (int i = 0; i < log.length(); i++) {
                    JSONObject o = log.getJSONObject(i);
                    adapter.add(new ReferralLog(o.getString("come_from"), o.getInt("available_points"),
                            o.getInt("points_added"), o.getString("added_date"), o.optString("info")));
                }
                tvEmpty.setVisibility(log.length() == 0 ? View.VISIBLE : View.GONE);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
