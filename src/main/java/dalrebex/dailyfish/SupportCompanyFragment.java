/*
 * Shows a list of headed sections that it loads from the server each time its view is built.
 * onCreateView sets up the RecyclerView over companylist and starts Company_task. The task shows a
 * progress dialog, then posts action about with value 0 to staticpages off the main thread. Back
 * on the main thread it turns the reply's data array into adapter rows: one heading row per
 * section, followed by one row per sub detail. onDestroyView cancels the task stored by
 * onCreateView and closes its dialog.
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

import dalrebex.dailyfish.adapters.CompanyRecyclerAdapter;
import dalrebex.dailyfish.connectivity.ConnectionManager;
import dalrebex.dailyfish.connectivity.UnauthorisedAccessException;
import dalrebex.dailyfish.models.SupportCompany;
import dalrebex.dailyfish.popup.ProgressDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link SupportCompanyFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SupportCompanyFragment extends Fragment {
    // TODO: Rename parameter arguments, choose names that match
    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Backing list handed to the adapter. It belongs to the fragment, so it outlives a destroyed
     * view and is reused when onCreateView runs again.
     */
    ArrayList<SupportCompany> companylist = new ArrayList<>();
    ArrayList<SupportCompany> childlist = new ArrayList<>();
    // TODO: Rename and change types of parameters
    private String mParam1;
    private String mParam2;
    RecyclerView rv_support_company;
    SupportCompany supportCompany;
    SupportCompany child;
    private CompanyRecyclerAdapter adapter;
    private Company_task companyTask;
    String description;
    String sub_description;
    String sub_heading;
    String main_heading;
    ConnectionManager connectionManager;



    /**
     * Android re-creates fragments through this public no-argument constructor, so state has to
     * come from arguments or be rebuilt in onCreateView.
     */
    public SupportCompanyFragment() {
        // Required empty public constructor
    }


    /**
     * Attaches an empty Bundle, so onCreate finds arguments but both ARG_PARAM keys read back as
     * null.
     */
    public static SupportCompanyFragment newInstance() {
        SupportCompanyFragment fragment = new SupportCompanyFragment();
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
        View v=inflater.inflate(R.layout.fragment_support_company, container, false);
        rv_support_company=v.findViewById(R.id.rv_support_company);
        rv_support_company.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        rv_support_company.setItemAnimator(new DefaultItemAnimator());
        rv_support_company.setLayoutManager(layoutManager);
        // Created before the task starts because doInBackground reads this field on the worker
        // thread.
        connectionManager = new ConnectionManager();
        adapter = new CompanyRecyclerAdapter(getActivity(), companylist);
        // Runs before the task is started, so whatever it clears cannot remove rows from this
        // load.
        adapter.clearAll();
        companyTask = new Company_task();
        companyTask.execute();

        // Attaching after execute works because onPostExecute is posted to the main thread and
        // cannot run until this method has returned.
        rv_support_company.setAdapter(adapter);
        return v;
    }

    @Override
    public void onDestroyView() {
        // The page's load and its dialog end with the view; onCreateView starts them again.
        companyTask.cancel(true);
        companyTask.pg.dismiss();
        super.onDestroyView();
    }

    /**
     * Loads the page off the main thread and returns 0 on success, -2 for
     * UnauthorisedAccessException and -1 for any other exception.
     */
    class Company_task extends AsyncTask<Void, Void, Integer> {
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
            postParams.put("value","0");

            try {
                // On any exception result stays null, so onPostExecute closes the dialog and adds
                // no rows.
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
            // This is the response string in the field, which the Integer parameter of the same
            // name hides.
            if (this.result != null) {
                Log.d("Result",""+this.result);
                if (this.result != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(this.result);
                        // Expects data to be an array of sections, each with heading,
                        // short_description, description and a sub_details array.
                        JSONArray dataArray = jsonObject.getJSONArray("data");

                        for (int i=0; i<dataArray.length(); i++) {

                            jsonObject = dataArray.getJSONObject(i);

                            String heading=jsonObject.getString("heading");
                            String description=jsonObject.getString("description");
                            // Heading row: the first three slots are filled and the last two are
                            // left empty. Two sections with 3 and 1 sub details give 6 rows, in
                            // the order heading, detail, detail, detail, heading, detail.
                            supportCompany = new SupportCompany(jsonObject.getString("heading"),jsonObject.getString("short_description"),jsonObject.getString("description"),"","");

                            adapter.add(supportCompany);

                            JSONArray subDetails = jsonObject.getJSONArray("sub_details");
                            for(int j = 0; j < subDetails.length(); j++){
                                jsonObject = subDetails.getJSONObject(j);
                                // Sub detail row: details goes in the fourth slot and the sub
                                // item's own heading in the fifth. jsonObject was overwritten only
                                // after every field of the section had been read.
                                supportCompany = new SupportCompany("","","",jsonObject.getString("details"),jsonObject.getString("heading"));
                                adapter.add(supportCompany);
                            }
                        }

                    } catch (JSONException e) {
                        // A missing key or wrong type stops parsing here, and rows already added
                        // stay in the adapter.
                        e.printStackTrace();
                    }
                }
            }

        }
    }
}
