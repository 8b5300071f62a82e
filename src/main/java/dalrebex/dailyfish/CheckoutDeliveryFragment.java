/*
 * Shows the delivery addresses on the checkout screen and reports add and edit taps to the hosting
 * activity. The initial list travels through the fragment arguments as a parcelable list. It is
 * read in onCreate and handed to the adapter once the view exists, and setAddressArray can replace
 * it later. The host must implement OnFragmentInteractionListener, and the chosen address is read
 * back from the adapter through two getters that return null when it cannot be read.
 */
package dalrebex.dailyfish;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dalrebex.dailyfish.adapters.CheckoutAddressRecyclerAdapter;
import dalrebex.dailyfish.models.Address;

import java.util.ArrayList;

import org.json.JSONObject;

public class CheckoutDeliveryFragment extends Fragment {
    // the fragment initialization parameters
    private static final String ARG_ADDRESS_LIST = "address_list";
    private TextView tvAddAddress;
    private RecyclerView rvAddress;
    ArrayList<Address> addressList;
    private OnFragmentInteractionListener mListener;

    private CheckoutAddressRecyclerAdapter checkoutAddressRecyclerAdapter;

    public CheckoutDeliveryFragment() {
        // Required empty public constructor
    }

    /**
     * Use this instead of the constructor so the list survives fragment recreation through the
     * arguments bundle.
     */
    public static CheckoutDeliveryFragment newInstance(ArrayList<Address> addressArrayList) {
        CheckoutDeliveryFragment fragment = new CheckoutDeliveryFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList(ARG_ADDRESS_LIST, addressArrayList);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            addressList = getArguments().getParcelableArrayList(ARG_ADDRESS_LIST);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_checkout_delivery, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tvAddAddress = view.findViewById(R.id.tv_add_address);
        rvAddress = view.findViewById(R.id.rv_address);
        tvAddAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onAddAddress();
            }
        });
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
        rvAddress.setLayoutManager(linearLayoutManager);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
        rvAddress.addItemDecoration(dividerItemDecoration);

        // The adapter outlives the view, so when the view is rebuilt the existing adapter and its
        // items are reattached instead of starting empty.
        if(checkoutAddressRecyclerAdapter == null)
            checkoutAddressRecyclerAdapter = new CheckoutAddressRecyclerAdapter(getActivity());
        rvAddress.setAdapter(checkoutAddressRecyclerAdapter);
        checkoutAddressRecyclerAdapter.setOnItemClickListener(new CheckoutAddressRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

            }

            @Override
            public void onEditClick(View view, int position) {
                mListener.onEditAddress(checkoutAddressRecyclerAdapter.getItem(position));
            }
        });
        // When the view is rebuilt, this reapplies the argument list, replacing any list given
        // through setAddressArray in the meantime.
        if (addressList != null) {
            checkoutAddressRecyclerAdapter.setItemList(addressList);
        }
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement the listener throws at once, so add and edit
        // taps can call mListener without a null check while attached.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Before onViewCreated has built the adapter, the new list is dropped, and it is not stored in
     * the arguments either.
     */
    public void setAddressArray(ArrayList<Address> addressArrayList) {
        if (checkoutAddressRecyclerAdapter != null)
            checkoutAddressRecyclerAdapter.setItemList(addressArrayList);
    }

    /**
     * Any exception, including a null adapter when called before the view exists, yields null, so
     * callers must treat null as no usable selection.
     */
    public JSONObject getSelectedAddressJSON() {
        try {
            return checkoutAddressRecyclerAdapter.getSelectedAddressJSON();
        } catch (Exception e) {
            return null;
        }

    }

    public Address getSelectedAddress() {
        try {
            return checkoutAddressRecyclerAdapter.getSelectedAddress();
        } catch (Exception e) {
            return null;
        }
    }
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
        void onAddAddress();
        void onEditAddress(Address address);
    }
}
