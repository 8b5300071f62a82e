/*
 * Shows a heading, a description and a list of team members loaded from the server each time its
 * view is built. onCreateView sets up a non-scrolling RecyclerView over teamList and starts
 * Team_task. The task shows a progress dialog and posts action about with value 1 to staticpages
 * off the main thread. On the main thread it sets the two text views from the reply's data object
 * and adds a row per entry of its team_details. onDestroyView cancels the task and closes its
 * dialog.
 */
package dalrebex.dailyfish;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dalrebex.dailyfish.adapters.TeamRecyclerAdapter;
import dalrebex.dailyfish.connectivity.ConnectionManager;
import dalrebex.dailyfish.connectivity.UnauthorisedAccessException;
import dalrebex.dailyfish.models.SupportTeam;
import dalrebex.dailyfish.popup.ProgressDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link SupportTeamFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SupportTeamFragment extends Fragment {
    // TODO: Rename parameter arguments, choose names that match
    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Backing list handed to the adapter. It lives with the fragment and is reused when the view
     * is rebuilt.
     */
    ArrayList<SupportTeam> teamList = new ArrayList<>();
    // TODO: Rename and change types of parameters
    private String mParam1;
    private String mParam2;
    RecyclerView rv_team;
    SupportTeam supportTeam;
    ConnectionManager connectionManager;
    TextView tv_main_heading;
    TextView tv_description;
    private TeamRecyclerAdapter adapter;
    private Team_task teamTask;


    public SupportTeamFragment() {
        // Required empty public constructor
    }


    /**
     * Attaches an empty Bundle, so onCreate finds arguments but both ARG_PARAM keys read back as
     * null.
     */
    public static SupportTeamFragment newInstance() {
        SupportTeamFragment fragment = new SupportTeamFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v=inflater.inflate(R.layout.fragment_support_team, container, false);
        // Created before execute because doInBackground reads it on the worker thread.
        connectionManager= new ConnectionManager();
        adapter = new TeamRecyclerAdapter(getActivity(), teamList);
        tv_main_heading=v.findViewById(R.id.tv_main_heading);
        tv_description=v.findViewById(R.id.tv_description);
        rv_team=v.findViewById(R.id.rv_Support_team);
        rv_team.setHasFixedSize(true);
        // Turns off the list's own vertical scrolling, so it takes no vertical scroll gestures
        // itself.
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity()) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
        rv_team.setItemAnimator(new DefaultItemAnimator());
        rv_team.setLayoutManager(layoutManager);
        // Runs before the task starts, so it cannot remove rows from this load.
        adapter.clearAll();
        teamTask = new Team_task();
        teamTask.execute();
        // Attaching after execute works because onPostExecute runs on the main thread only after
        // this method returns.
        rv_team.setAdapter(adapter);
        return v;
    }

    @Override
    public void onDestroyView() {
        // The page's load and its dialog end with the view; onCreateView starts them again.
        teamTask.cancel(true);
        teamTask.pg.dismiss();
        super.onDestroyView();
    }

    /**
     * Returns 0 on success, -2 for UnauthorisedAccessException and -1 for any other exception.
     * result stays null on either failure.
     */
    class Team_task extends AsyncTask<Void, Void, Integer> {
        ProgressDialog pg;
        String result;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pg = new ProgressDialog(getActivity());
            pg.show();

        }

        @Override
        protected Integer doInBackground(Void... params) {
            Map<String, String> postParams = new HashMap<String, String>();
            postParams.put("action","about");
            postParams.put("value","1");

            try {
                // On any exception result stays null, and onPostExecute then only closes the
                // dialog.
                result = connectionManager.getJSONFromUrl("staticpages", postParams, null);

            } catch (UnauthorisedAccessException e) {
                return -2;
            } catch (Exception e) {
                e.printStackTrace();
                return -1;

            }
            return 0;

        }

        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // Reached on every outcome, because doInBackground catches every Exception; a task
            // cancelled with the view had its dialog dismissed there. So the dialog never stays up
            // after the request.
            pg.dismiss();
            // The field holding the response string, which the Integer parameter hides by name.
            if (this.result != null) {
                Log.d("Result",""+this.result);
                if (this.result != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(this.result);
                        // From here on jsonObject is the data object, which must hold heading,
                        // description, base_url and team_details.
                        jsonObject = jsonObject.getJSONObject("data");

                            String heading=jsonObject.getString("heading");
                            tv_main_heading.setText(heading);

                            String description=jsonObject.getString("description");
                            // Both texts are set before team_details is read, so they stay shown
                            // even if the team list fails to parse.
                            tv_description.setText(description);



                        JSONArray teamDetails = jsonObject.getJSONArray("team_details");
                        for (int i=0; i<teamDetails.length(); i++) {
                            JSONObject teamObject = teamDetails.getJSONObject(i);


                            // base_url comes from the data object, not the member. Two members
                            // give two rows that share the same base_url, each with its own name,
                            // details and image.
                            supportTeam = new SupportTeam(jsonObject.getString("base_url"),teamObject.getString("name"),teamObject.getString("details"),teamObject.getString("image"));


                           // Rows are added one at a time, so a member missing a key stops the
                           // loop with the earlier members already in the adapter.
                           adapter.add(supportTeam);

                        }


                    } catch (JSONException e) {
                        // A missing key or wrong type ends parsing here, and the dialog was
                        // already hidden above.
                        e.printStackTrace();
                    }
                }
            }

        }
    }
}
