/*
 * Shows the clients that matched a searched first and last name as a one-line-per-client list,
 * built from the fragment arguments. Picking a row pushes a login screen for that client at the
 * given studio onto the activity's stack. The button pushes the account-creation screen with a new
 * client that carries only the searched names. Both actions cast the host to FMAActivity, so the
 * fragment must live in one.
 */
package com.weldaza.fma.views.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.weldaza.fma.R;
import com.weldaza.fma.model.Client;
import com.weldaza.fma.model.GymInfo;
import com.weldaza.fma.util.FMAButtonHelper;
import com.weldaza.fma.util.StringUtil;
import com.weldaza.fma.views.FMAActivity;
import com.weldaza.fma.views.LoginFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the accounts found by name at another studio. Tapping one opens the login for it at that
 * studio; the button creates a new account here, prefilled with the searched names.
 */
public class CreateAccountClientMatchesFragment extends FMAFragment {

    /**
     * Each key is prefixed with the class name, so it cannot clash with keys that other fragments
     * put in their arguments Bundle.
     */
    private static final String ARG_CLIENTS = "CreateAccountClientMatchesFragment.ARG_CLIENTS";
    private static final String ARG_FIRST_NAME = "CreateAccountClientMatchesFragment.ARG_FIRST_NAME";
    private static final String ARG_LAST_NAME = "CreateAccountClientMatchesFragment.ARG_LAST_NAME";
    private static final String ARG_STUDIO = "CreateAccountClientMatchesFragment.ARG_STUDIO";

    /**
     * The clients and the studio are stored as Serializable values, so the list must be
     * serializable. onCreateView reads all four values back under the same keys.
     */
    public static Fragment newCreateAccountClientMatchesFragment(ArrayList<Client> clients, String firstName,
                                                                 String lastName, GymInfo studio) {
        Fragment fragment = new CreateAccountClientMatchesFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_CLIENTS, clients);
        args.putString(ARG_FIRST_NAME, firstName);
        args.putString(ARG_LAST_NAME, lastName);
        args.putSerializable(ARG_STUDIO, studio);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    @SuppressWarnings("unchecked")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_create_account_client_matches, container, false);

        Bundle args = getArguments();
        // The cast is unchecked because the Bundle hands back a plain Serializable. It holds
        // because the only writer of this private key is newCreateAccountClientMatchesFragment.
        // The loop below needs the list to be non-null.
        final List<Client> clients = (List<Client>) args.getSerializable(ARG_CLIENTS);
        final String firstName = args.getString(ARG_FIRST_NAME);
        final String lastName = args.getString(ARG_LAST_NAME);
        final GymInfo studio = (GymInfo) args.getSerializable(ARG_STUDIO);

        ((TextView) v.findViewById(R.id.client_matches_message)).setText(
                getString(R.string.client_matches_message, firstName, lastName));

        // There is one row per client, in the same order as clients, so a clicked list position
        // indexes straight into clients.
        List<String> rows = new ArrayList<>();
        for (Client client : clients) {
            rows.add(getString(R.string.client_matches_row, client.getFirstName(), client.getLastName(),
                    StringUtil.ellipseWithSplit(client.getEmail(), "@")));
        }
        ListView list = (ListView) v.findViewById(R.id.client_matches);
        list.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, rows));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((FMAActivity) getActivity()).addFragmentToStack(
                        LoginFragment.newInstance(clients.get(position), studio));
            }
        });

        Button createAccount = (Button) v.findViewById(R.id.create_account);
        FMAButtonHelper.setButtonBackgroundColor(createAccount,
                ContextCompat.getColor(getContext(), R.color.neutralAction));
        createAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The new client holds only the searched names, and the account form is left to
                // fill in the rest.
                Client client = new Client();
                client.setFirstName(firstName);
                client.setLastName(lastName);
                ((FMAActivity) getActivity()).addFragmentToStack(CreateAccountFragment.newInstance(client));
            }
        });
        return v;
    }
}
