/*
 * Shows a list of headed sections loaded from the server whenever its view is built. onCreateView
 * sets up the RecyclerView over joinUsList and starts JoinUs_task. The task shows a progress
 * dialog and posts action about with value 2 to staticpages off the main thread. It then turns the
 * reply's data array into adapter rows: a heading row per section, followed by a row per sub
 * detail. onDestroyView cancels that task and closes its dialog.
 */
package dalrebex.dailyfish;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dalrebex.dailyfish.adapters.JoinUsRecyclerAdapter;
import dalrebex.dailyfish.connectivity.ConnectionManager;
import dalrebex.dailyfish.connectivity.UnauthorisedAccessException;
import dalrebex.dailyfish.models.JoinUs;
import dalrebex.dailyfish.popup.ProgressDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link SupportJoinUsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SupportJoinUsFragment extends Fragment {
    // TODO: Rename parameter arguments, choose names that match
    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Backing list handed to the adapter. It lives with the fragment and is reused when the view
     * is rebuilt.
     */
    ArrayList<JoinUs> joinUsList = new ArrayList<>();
    // TODO: Rename and change types of parameters
    private String mParam1;
    private String mParam2;
    RecyclerView rv_support_join;
    JoinUs joinUs;
    JoinUsRecyclerAdapter adapter;
    private JoinUs_task joinUsTask;
    ConnectionManager connectionManager;



    public SupportJoinUsFragment() {
        // Required empty public constructor
    }


    /**
     * Attaches an empty Bundle, so onCreate finds arguments but both ARG_PARAM keys read back as
     * null.
     */
    public static SupportJoinUsFragment newInstance() {
        SupportJoinUsFragment fragment = new SupportJoinUsFragment();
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
        View v=inflater.inflate(R.layout.fragment_support_join_us, container, false);
        rv_support_join=v.findViewById(R.id.rv_support_join);
        rv_support_join.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        rv_support_join.setItemAnimator(new DefaultItemAnimator());
        rv_support_join.setLayoutManager(layoutManager);
        // Created before execute because doInBackground reads it on the worker thread.
        connectionManager = new ConnectionManager();
        adapter = new JoinUsRecyclerAdapter(getActivity(), joinUsList);
        // Runs before the task starts, so it cannot remove rows from this load.
        adapter.clearAll();
        joinUsTask = new JoinUs_task();
        joinUsTask.execute();
        // Attaching after execute works because onPostExecute only runs on the main thread after
        // this method returns.
        rv_support_join.setAdapter(adapter);

        return v;
    }

    @Override
    public void onDestroyView() {
        // The page's load and its dialog end with the view; onCreateView starts them again.
        joinUsTask.cancel(true);
        joinUsTask.pg.dismiss();
        super.onDestroyView();
    }

    /**
     * Returns 0 on success, -2 for UnauthorisedAccessException and -1 for any other exception.
     * result stays null on either failure.
     */
    class JoinUs_task extends AsyncTask<Void, Void, Integer> {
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
            postParams.put("value","2");

            try {
                result = connectionManager.getJSONFromUrl("staticpages", postParams, null);

            }catch (UnauthorisedAccessException e){
                return -2;
            } catch (Exception e) {
                e.printStackTrace();
                return -1;

            }
            return 0;

        }

        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            pg.dismiss();
            // The field holding the response string, which the Integer parameter hides by name.
            if (this.result != null) {
                Log.d("Result",""+this.result);
                if (this.result != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(this.result);
                        // Expects data to be an array of sections with heading, description and a
                        // sub_details array.
                        JSONArray dataArray = jsonObject.getJSONArray("data");

                        for (int i=0; i<dataArray.length(); i++) {

                            jsonObject = dataArray.getJSONObject(i);

                            String heading=jsonObject.getString("heading");
                            String description=jsonObject.getString("description");
                            // Heading row fills the first two slots and leaves the last two empty.
                            // A section with 2 sub details adds 3 rows: the heading, then both
                            // details.
                            joinUs = new JoinUs(jsonObject.getString("heading"),jsonObject.getString("description"),"","");

                            adapter.add(joinUs);

                            JSONArray subDetails = jsonObject.getJSONArray("sub_details");
                            for(int j = 0; j < subDetails.length(); j++){
                                jsonObject = subDetails.getJSONObject(j);
                                // Sub detail row: details goes in the third slot and the sub
                                // item's heading in the fourth. jsonObject is overwritten only
                                // after the section's own fields were read.
                                joinUs = new JoinUs("","",jsonObject.getString("details"),jsonObject.getString("heading"));
                                adapter.add(joinUs);
                            }
                        }

                    } catch (JSONException e) {
                        // Parsing stops at the first missing key, and rows already added stay in
                        // the adapter.
                        e.printStackTrace();
                    }
                }
            }

        }
    }
}
