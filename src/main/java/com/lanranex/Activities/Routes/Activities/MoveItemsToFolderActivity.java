/*
 * Shows a grid of folders into which the items passed by the caller can be moved. onCreate reads
 * the route id, folder list, item list and source folder id from the Intent extras and sets up the
 * toolbar. It shows an empty message when the folder list is empty, then hands all four values to
 * CustomAdapter, which fills the grid.
 */
package com.lanranex.Activities.Routes.Activities;

import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.lanranex.Constants.Tools;
import com.lanranex.R;

import java.util.ArrayList;

public class MoveItemsToFolderActivity extends AppCompatActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_item_to_folder);

        // These are raw ArrayList types because the extras are read untyped with Bundle.get; all
        // four values stay null when no extras are given.
        ArrayList listFolderNames = null, listItems = null;
        String idRoute = null, idFolderFrom = null;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            idRoute = extras.getString("idRoute");
            listFolderNames = (ArrayList) extras.get("folders");
            listItems = (ArrayList) extras.get("items");
            idFolderFrom = extras.getString("idFolderFrom");
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView tvTitle = findViewById(R.id.main_toolbar_title);
        tvTitle.setText(getResources().getString(R.string.folders));
        // The title gets right padding equal to the spacing_item_toolbar integer in dp, converted
        // to pixels for this screen.
        tvTitle.setPadding(0, 0,
                (int) Tools.convertDpToPixel(getResources().getInteger(R.integer.spacing_item_toolbar), this), 0);
        toolbar.setElevation(Tools.convertDpToPixel(getResources().getInteger(R.integer.elevation_toolbar), this));
        setSupportActionBar(toolbar);
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        toolbar.setNavigationIcon(R.drawable.ic_cross_editar_perfil);

        LinearLayout linearLayoutEmptyView = findViewById(R.id.linearLayoutEmptyView);
        // With a null list, the empty view keeps its layout visibility; only a non-null list
        // toggles it.
        if(listFolderNames != null) {
            if(listFolderNames.size() == 0) {
                linearLayoutEmptyView.setVisibility(View.VISIBLE);
            } else {
                linearLayoutEmptyView.setVisibility(View.GONE);
            }
        }

        GridView gridView = findViewById(R.id.foldersGridView);
        gridView.setAdapter(new CustomAdapter(this, idRoute, listFolderNames,
                listItems, idFolderFrom));
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation behaves like back and closes the screen.
        onBackPressed();
        return true;
    }

}
