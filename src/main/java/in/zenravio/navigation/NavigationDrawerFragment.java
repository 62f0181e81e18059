/*
 * Builds the drawer's list view, forwards each tap to the host activity, and on each setUp call
 * fills the list from MenuModel.getList and, the first time only, attaches an
 * ActionBarDrawerToggle to the drawer layout. The host must implement NavigationDrawerCallbacks.
 * setUp has to run after onCreateView, since it sets an adapter on the list view created there,
 * and taps and home-button presses rely on the fields setUp assigns.
 */
package in.zenravio.navigation;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import in.zenravio.R;
import in.zenravio.models.MenuModel;

/**
 * Drawer menu showing MenuModel.getList(). A tap closes the drawer and reports the entry's
 * position to the host activity.
 */
public class NavigationDrawerFragment extends Fragment {

    /**
     * The position passed is the tapped row's index in the list that the last setUp call showed.
     */
    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position);
    }

    NavigationDrawerCallbacks mCallbacks;
    DrawerLayout mDrawerLayout;
    ActionBarDrawerToggle mDrawerToggle;
    ListView mDrawerListView;
    View mFragmentContainerView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface fails here with a ClassCastException.
        mCallbacks = (NavigationDrawerCallbacks) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onOptionsItemSelected below receives the action bar's home-button
        // presses.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mDrawerListView = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Uses the drawer and container set in setUp, so taps only work once setUp has
                // run.
                mDrawerLayout.closeDrawer(mFragmentContainerView);
                mCallbacks.onNavigationDrawerItemSelected(position);
            }
        });
        return mDrawerListView;
    }

    /**
     * Shows the current menu, so it is called again whenever sign-in or the cart changes.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        // A new adapter on every call, so the list always matches what MenuModel.getList returns
        // at that moment.
        mDrawerListView.setAdapter(new ArrayAdapter<MenuModel>(getActivity(), R.layout.item_menu, MenuModel.getList()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The cast assumes the row layout's root is a TextView; the row's default text is
                // then replaced by the entry's Title, with its Image resource drawn on the start
                // side only.
                TextView row = (TextView) super.getView(position, convertView, parent);
                row.setText(getItem(position).Title);
                row.setCompoundDrawablesWithIntrinsicBounds(getItem(position).Image, 0, 0, 0);
                return row;
            }
        });

        // The toggle is created and registered once, so repeated setUp calls do not stack drawer
        // listeners; later calls only swap the adapter and resync.
        if (mDrawerToggle == null) {
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout,
                    R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            mDrawerLayout.addDrawerListener(mDrawerToggle);
        }
        // Makes the action-bar indicator match whether the drawer is currently open or closed.
        mDrawerToggle.syncState();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle opens or closes the drawer on a home-button press and reports it handled;
        // anything else falls through to the default handling.
        return mDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }
}
