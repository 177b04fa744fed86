/*
 * Supplies a plain list as a navigation drawer. onCreateView builds the list from the drawer_items
 * array, and setUp, which the host must call after the view exists, links it to the host's
 * DrawerLayout and marks the host's own position. A tap marks the host's position again, closes
 * the drawer and reports the tapped position to the host activity, which must implement
 * NavigationDrawerCallbacks.
 */
package com.ixdenor.callzen.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.zalnolia.callzen.beta.R;

/**
 * Navigation drawer shared by the portal, favourite/recent and setting screens. Positions:
 * 0 portal, 1 favourite and recent, 2 setting, 3 feedback, 4 and 5 store page, 6 news.
 */
public class MainNavDrawerFragment extends Fragment {

    /**
     * The host activity must implement this; otherwise the cast in onItemClick throws
     * ClassCastException.
     */
    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position);
    }

    private ListView mDrawerListView;
    private DrawerLayout mDrawerLayout;
    private View mFragmentContainerView;
    /**
     * Position of the host screen, set by setUp and marked again after every tap.
     */
    private int mCurrentSelectedPosition;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mDrawerListView = new ListView(getActivity());
        mDrawerListView.setBackgroundColor(Color.WHITE);
        // Single choice mode together with the activated item layout highlights exactly one row.
        mDrawerListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mDrawerListView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_activated_1,
                getResources().getStringArray(R.array.drawer_items)));
        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The host's own item stays marked: the chosen screen opens over the host.
                mDrawerListView.setItemChecked(mCurrentSelectedPosition, true);
                // The DrawerLayout is null until setUp runs; a tap before that still reaches the
                // host, but no drawer is closed.
                if (mDrawerLayout != null) {
                    mDrawerLayout.closeDrawer(mFragmentContainerView);
                }
                ((NavigationDrawerCallbacks) getActivity()).onNavigationDrawerItemSelected(position);
            }
        });
        return mDrawerListView;
    }

    /**
     * fragmentId names the view that holds this fragment, which closeDrawer needs. setUp must run
     * after onCreateView because it uses the list.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout, int position) {
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
        mDrawerLayout.setDrawerShadow(android.R.color.transparent, GravityCompat.START);
        mCurrentSelectedPosition = position;
        mDrawerListView.setItemChecked(position, true);
    }
}
