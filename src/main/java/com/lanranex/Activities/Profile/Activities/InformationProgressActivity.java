/*
 * Lists the range levels of the progress system, one row per level with an icon, a name and a
 * description. onCreate picks the description text from the "from" extra and sets up the toolbar.
 * It then calls initObjectInformation to fill listInformation from numbered string resources, and
 * only after that attaches InformacionProgresoAdapter, so the adapter reads a complete list.
 * InformationLevels is the immutable row object shared by both steps, and each row's icon is
 * chosen from its id.
 */
package com.lanranex.Activities.Profile.Activities;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanranex.Constants.Constants;
import com.lanranex.Constants.Tools;
import com.lanranex.R;

import java.util.ArrayList;
import java.util.Objects;

public class InformationProgressActivity extends AppCompatActivity {

    // context
    private Context ctx;

    // range levels
    private final ArrayList<InformationLevels> listInformation = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_information_progress);

        // The application context serves the toolbar strings, the dp conversion, the layout
        // manager and the level drawables.
        ctx = getApplication();

        Toolbar toolbar = findViewById(R.id.toolbar);
        RecyclerView recyclerViewInformation = findViewById(R.id.recyclerViewInformation);
        TextView toolbarTitle = findViewById(R.id.main_toolbar_title);
        TextView textViewDescription = findViewById(R.id.textViewDescription);

        // Without extras, the description keeps whatever text the layout gives it. With extras,
        // only the exact string Ranking selects the ranking wording, and any other value,
        // including a missing one, selects the general wording.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {

            String from = bundle.getString("from");

            // Objects.equals tolerates a null from, which simply counts as not Ranking.
            if (Objects.equals(from, "Ranking"))
                textViewDescription.setText(getResources().getString(R.string.title_progress_ranking_information_description));
            else textViewDescription.setText(getResources().getString(R.string.title_progress_information_description));
        }

        toolbarTitle.setText(ctx.getResources().getString(R.string.title_progress_information));
        toolbarTitle.setPadding(0, 0, (int) Tools.convertDpToPixel(getResources().getInteger(R.integer.spacing_item_toolbar), ctx), 0);

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {

            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        toolbar.setNavigationIcon(R.drawable.ic_back);

        // Must run before the adapter is attached, so that getItemCount already reports the full
        // list on the first layout.
        initObjectInformation();

        InformacionProgresoAdapter recyclerViewInformationAdapter = new InformacionProgresoAdapter();
        recyclerViewInformation.setLayoutManager(new LinearLayoutManager(ctx));
        recyclerViewInformation.setAdapter(recyclerViewInformationAdapter);
    }

    // INITIALIZE DATA

    // Fills the list of objects with their id, range name and range description
    private void initObjectInformation() {

        // Resource names are 1-based: for i = 0 the lookups are range_level_1 and
        // range_level_description_1 and the row gets id 1, and the last row gets id
        // TOTAL_RANGE_LEVELS.
        for (int i = 0; i < Constants.TOTAL_RANGE_LEVELS; i++) {

            // getIdentifier returns 0 when no string of that name exists, and getString(0) then
            // throws Resources.NotFoundException, so every level up to TOTAL_RANGE_LEVELS needs
            // both strings defined.
            int nomId = getResources().getIdentifier("range_level_" + (i + 1), "string", getPackageName());
            int descriptionId = getResources().getIdentifier("range_level_description_" + (i + 1), "string", getPackageName());

            InformationLevels informationLevels = new InformationLevels(i + 1, getResources().getString(nomId),getResources().getString(descriptionId));
            listInformation.add(informationLevels);
        }
    }

    // ADAPTERS

    // Adapter for the RecyclerView of Levels Information
    class InformacionProgresoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Inflates item_information_progress without attaching it, because the RecyclerView adds
         * the row itself.
         */
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_information_progress, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

            // Ids 1 to 4 each get their own icon, and any other id, for example 5 or 6, falls
            // through to the level 5 icon; getId returns an Integer that is unboxed for each
            // comparison.
            if (listInformation.get(position).getId() == 1)

                ((ViewHolder) holder).imageViewLevel.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_user_level_1));

            else if (listInformation.get(position).getId() == 2)

                ((ViewHolder) holder).imageViewLevel.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_user_level_2));

            else if (listInformation.get(position).getId() == 3)

                ((ViewHolder) holder).imageViewLevel.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_user_level_3));

            else if (listInformation.get(position).getId() == 4)

                ((ViewHolder) holder).imageViewLevel.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_user_level_4));

            else ((ViewHolder) holder).imageViewLevel.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_user_level_5));

            ((ViewHolder) holder).textViewTitleLevel.setText(listInformation.get(position).getNameRange());
            ((ViewHolder) holder).textViewDescriptionLevel.setText(listInformation.get(position).getDescription());
        }

        /**
         * Equals TOTAL_RANGE_LEVELS once initObjectInformation has run, since the list is filled
         * only there.
         */
        @Override
        public int getItemCount () {return listInformation.size();}

        /**
         * Caches the three row views so that binding avoids repeated findViewById;
         * onBindViewHolder casts the generic holder to this type, which holds because
         * onCreateViewHolder only ever creates it.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {

            private final ImageView imageViewLevel;
            private final TextView textViewTitleLevel;
            private final TextView textViewDescriptionLevel;

            public ViewHolder(View itemView) {
                super(itemView);

                imageViewLevel = itemView.findViewById(R.id.imageViewLevel);
                textViewTitleLevel = itemView.findViewById(R.id.textViewTitleLevel);
                textViewDescriptionLevel = itemView.findViewById(R.id.textViewDescriptionLevel);
            }
        }
    }

    // CLASSES

    // Save each "range level", taking into account its id, name, and description
    static class InformationLevels {

        // range level id
        private final int id;
        // range name
        private final String nameRange;
        // range description
        private final String description;

        public InformationLevels (int id, String nameRange, String description) {

            this.id = id;
            this.nameRange = nameRange;
            this.description = description;
        }

        // GETTERS

        public Integer getId() {
            // Boxed on return; the comparisons in onBindViewHolder unbox it again.
            return id;
        }
        public String getNameRange() {
            return nameRange;
        }
        public String getDescription() {
            return description;
        }
    }

    // FINISH ACTIVITY

    @Override
    public boolean onSupportNavigateUp() {

        // Up navigation behaves like the back button and closes this screen.
        onBackPressed();
        return true;
    }
}
