/*
 * Hosts a Google map in a child SupportMapFragment and drives it through the app's Map component.
 * onViewCreated creates the child and passes it, together with the fragment's data, to a new Map
 * and then calls prepare(). onResume calls resume() and turns on the menu, and onDestroyView calls
 * saveCamera(), so mMap must be set before those later calls. The map-type menu item opens a
 * single-choice dialog that switches between the four GoogleMap types.
 */
package com.cyvibex.core.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.cyvibex.core.R;
import com.cyvibex.core.components.Map;

import org.json.JSONObject;

public class MapFragment extends BaseContentFragment implements FragmentFactory.ContentFragment {

    private SupportMapFragment mMapFragment;
    private Map mMap;

    public MapFragment(){
        super();
    }

    public static MapFragment newInstance(JSONObject data, AppFragment appFragment){
        MapFragment fragment = new MapFragment();

        fragment.configure(data, appFragment);

        return fragment;
    }

    @Override
    public Boolean createNavigableFragment() {
        // Always navigable; the map has no external target, which is why startPendingIntent does
        // nothing.
        return true;
    }

    @Override
    public void startPendingIntent(Activity activity) {
        /* No hay PendingIntent para el mapa */
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_map, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The map goes in this fragment's own manager, so it lives and goes with this view; the
        // copy that manager keeps or restores from an earlier view is replaced.
        mMapFragment = SupportMapFragment.newInstance();
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.map, mMapFragment);
        transaction.commit();

        // Map receives the child right after the commit is queued; commit runs asynchronously, so
        // the child may not be attached yet when prepare() runs.
        mMap = new Map(getActivity(), mMapFragment, getData(), getAppFragment());
        mMap.prepare();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The menu is turned on each time the fragment resumes.
        setHasOptionsMenu(true);

        mMap.resume();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MenuItem item = menu.add(Menu.NONE, R.id.action_map_type, Menu.NONE, getText(R.string.map_type));
        item.setIcon(R.drawable.ic_menu_map_type);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_map_type && mMap != null) {
            final CharSequence[] items = {
                    getText(R.string.map_type_standard),
                    getText(R.string.map_type_satellite),
                    getText(R.string.map_type_terrain),
                    getText(R.string.map_type_hybrid)
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getText(R.string.map_type));
            // The rows follow the GoogleMap constants NORMAL 1, SATELLITE 2, TERRAIN 3 and HYBRID
            // 4, so the checked row is the current type minus one; for example, TERRAIN (3) checks
            // row 2, and choosing row 2 sets TERRAIN again.
            builder.setSingleChoiceItems(items, mMap.getMapType() - 1, (dialog, which) -> {
                switch (which) {
                    case 1:
                        mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                        break;
                    case 2:
                        mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                        break;
                    case 3:
                        mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                        break;
                    // Row 0, Standard, lands here.
                    default:
                        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                        break;
                }
                dialog.dismiss();
            });

            AlertDialog alert = builder.create();
            // Tapping outside the dialog closes it without changing the type.
            alert.setCanceledOnTouchOutside(true);
            alert.show();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();

        // The camera is saved after super each time the view goes away; mMap is rebuilt with every
        // new view in onViewCreated.
        mMap.saveCamera();
    }
}
