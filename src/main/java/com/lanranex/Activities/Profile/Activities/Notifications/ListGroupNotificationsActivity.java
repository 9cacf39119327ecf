/*
 * Lists users passed in by the launching intent, each row showing a username, a profile picture
 * and a notification date, and opens that user's profile on tap. onCreate reads the serialized
 * list under "listUsers", sets up the toolbar and hands the list to an inner adapter that binds
 * rows from it. The adapter uses the application context stored in ctx both for image loading and
 * for starting the profile screen.
 */
package com.lanranex.Activities.Profile.Activities.Notifications;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.lanranex.Activities.Profile.Activities.ProfileOtherActivity;
import com.lanranex.Constants.Tools;
import com.lanranex.Fragments.Profile.Models.User;
import com.lanranex.R;

import java.util.ArrayList;

public class ListGroupNotificationsActivity extends AppCompatActivity {
    private Context ctx;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_group_notifications);

        // The application context is kept for image loading and activity launches; it is not tied
        // to this activity's window.
        ctx = getApplication();

        // Precondition: the intent must carry a serializable ArrayList of User under "listUsers".
        // The adapter reads its size and items directly.
        final ArrayList<User> listUsers = (ArrayList<User>) getIntent().getSerializableExtra("listUsers");
        Toolbar toolbar = findViewById(R.id.toolbar);

        RecyclerView recyclerViewNotificacionesGrupo = findViewById(R.id.recyclerViewNotificacionesGrupo);

        TextView mainTextViewTitle = findViewById(R.id.main_toolbar_title);
        mainTextViewTitle.setText(ctx.getResources().getString(R.string.notifications));

        mainTextViewTitle.setPadding(0, 0, (int) Tools.convertDpToPixel(getResources().getInteger(R.integer.spacing_item_toolbar), ctx), 0);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        toolbar.setNavigationIcon(R.drawable.ic_back);

        final ListGrupoNotificacionesAdpater adapterGrupo = new ListGrupoNotificacionesAdpater(listUsers);
        recyclerViewNotificacionesGrupo.setLayoutManager(new LinearLayoutManager(ctx));
        recyclerViewNotificacionesGrupo.setAdapter(adapterGrupo);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Binds each User in the given list to one item_user_recomended row. The item count is the
     * list size, so an empty list shows no rows.
     */
    private class ListGrupoNotificacionesAdpater extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final ArrayList<User> listUsers;
        /**
         * One timestamp per adapter, shared by every row. After an accepted tap at 3000 ms, taps
         * on any row before 4000 ms are ignored.
         */
        private long mLastClickTime = 0;
        private final Integer delayClick = 1000;

        public ListGrupoNotificacionesAdpater(ArrayList<User> listUsers) {
            this.listUsers = listUsers;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolderItem(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_user_recomended, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int pos) {
            ViewHolderItem viewHolderItem = (ViewHolderItem) viewHolder;
            viewHolderItem.textViewName.setText(listUsers.get(pos).getUsername());

            // DiskCacheStrategy.ALL keeps both the original and the transformed image on disk. If
            // loading fails, default_image is shown instead.
            RequestOptions options = new RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.ALL);

            Glide.with(ctx)
                    .load(listUsers.get(pos).getProfilePic())
                    .apply(options)
                    .error(R.drawable.default_image)
                    .into(viewHolderItem.imageProfile);

            // The date view is set visible on every bind, so each row shows its notification date.
            viewHolderItem.textViewDate.setVisibility(View.VISIBLE);
            viewHolderItem.textViewDate.setText(listUsers.get(pos).getDateNotification());

            viewHolderItem.itemView.setOnClickListener(view -> {
                // Preventing multiple clicks, using threshold of 1 second
                if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick)
                    return;

                mLastClickTime = SystemClock.elapsedRealtime();

                Intent intent = new Intent(ctx, ProfileOtherActivity.class);
                // Passes the user's id, username and picture under the keys idUserProfile, name
                // and image.
                intent.putExtra("idUserProfile", listUsers.get(pos).getId());
                intent.putExtra("name", listUsers.get(pos).getUsername());
                intent.putExtra("image", listUsers.get(pos).getProfilePic());
                // NEW_TASK is needed because the start goes through the application context rather
                // than an activity, and Android rejects such starts without this flag.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                ctx.startActivity(intent);
            });
        }

        @Override
        public int getItemCount() {
            return listUsers.size();
        }

        /**
         * Holds the row's picture, username and date views, so binding does not search the layout
         * again.
         */
        private class ViewHolderItem extends RecyclerView.ViewHolder {
            private final ImageView imageProfile;
            private final TextView textViewName;
            private final TextView textViewDate;

            private ViewHolderItem(View itemView) {
                super(itemView);
                imageProfile = itemView.findViewById(R.id.imageViewProfilePic);
                textViewName = itemView.findViewById(R.id.textViewUsername);
                textViewDate = itemView.findViewById(R.id.textViewDate);
            }
        }
    }
}
