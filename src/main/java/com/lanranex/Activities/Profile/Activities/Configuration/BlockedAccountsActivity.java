/*
 * Shows the signed-in user's blocked accounts, loaded page by page from the server, and lets each
 * one be unblocked from its row. onCreate sets up the toolbar and a scroll listener, then asks for
 * the first page; getUsersBlocked posts the current offset and, on rc 100, appends the decoded
 * users to listUsers, building the adapter only on the first page. A null entry in listUsers
 * stands for the loading footer of a further page, and the response or error handler removes it.
 * The activity and BlockUsersAdapter share one listUsers object, so rows removed by unblocking
 * lower the offset of the next page. Unblocking removes the row at once and sends a request with
 * block set to false; the reply only shows a toast.
 */
package com.lanranex.Activities.Profile.Activities.Configuration;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.android.volley.Request;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.lanranex.Constants.Tools;
import com.lanranex.DB.ApiRequestQueue;
import com.lanranex.DB.VolleyMultipartRequest;
import com.lanranex.Fragments.Profile.Models.User;
import com.lanranex.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlockedAccountsActivity extends AppCompatActivity {
    private Context ctx;

    private RecyclerView recyclerViewListBlockUsers;
    private BlockUsersAdapter adapter;
    /**
     * Page size. Each further page starts at the number of users still listed, so the pages start
     * at 0, 20, 40 and so on when no row was unblocked.
     */
    private final Integer LIMIT = 20;
    /**
     * Starts true so scrolling cannot ask for a second page before the first response arrives.
     * An rc 100 response, or a failed further page, sets it back to false.
     */
    private Boolean isLoading = true;
    /**
     * Set to false for good by an rc 101 response, after which scrolling never asks for another
     * page.
     */
    private Boolean loadMoreEnabled = true;
    /**
     * True until the first rc 100 or rc 101 response, so the empty layout can only appear for the
     * very first request.
     */
    private Boolean firstLoad = true;
    /**
     * Offset sent as "from"; it stays 0 for the first request and is then set by the scroll
     * listener.
     */
    private Integer from = 0;
    /**
     * The same list object is handed to the adapter, so changes here and in the adapter are seen
     * by both.
     */
    private final ArrayList<User> listUsers = new ArrayList<>();

    private LinearLayout layoutEmptyBlockUsers;
    private LinearLayout progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blocked_accounts);
        // The application context is used for resources, toasts, the request queue and Glide, so
        // image loads are tied to the application and not to this activity.
        ctx = getApplication();

        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView title = findViewById(R.id.main_toolbar_title);

        recyclerViewListBlockUsers = findViewById(R.id.recyclerViewListBlockUsers);
        layoutEmptyBlockUsers = findViewById(R.id.layoutEmptyBlockUsers);
        progressBar = findViewById(R.id.progressBar);

        LottieAnimationView progressLottie = findViewById(R.id.progressLottie);
        progressLottie.playAnimation();

        title.setText(ctx.getResources().getString(R.string.locked_accounts));
        // Right padding of the spacing_item_toolbar value, read as dp and converted to pixels.
        title.setPadding(0, 0, ((int) Tools.convertDpToPixel(getResources().getInteger(R.integer.spacing_item_toolbar), ctx)), 0);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        toolbar.setNavigationIcon(R.drawable.ic_back);

        recyclerViewListBlockUsers.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // Fires when the last child's bottom is at or above the list's height plus its
                // scroll offset, e.g. bottom 1000, height 1000, scrollY 0 gives 0 <= 0. The
                // adapter is only created when the first rc 100 response arrives, which is also
                // the first point where isLoading turns false, so this branch never runs with a
                // null adapter.
                if (recyclerViewListBlockUsers.getChildCount() > 0 && (recyclerViewListBlockUsers.getChildAt(recyclerViewListBlockUsers.getChildCount() - 1).getBottom() - (recyclerViewListBlockUsers.getHeight() + recyclerViewListBlockUsers.getScrollY()) <= 0) && !isLoading && loadMoreEnabled) {
                    isLoading = true;
                    // The null entry becomes the footer row (view type 0) until the response or
                    // error handler removes it.
                    listUsers.add(null);
                    adapter.notifyItemInserted(listUsers.size() - 1);
                    // Offset of the page to fetch: the users still listed, without the footer.
                    // For example, the third page sends from = 40 when nothing was unblocked.
                    from = listUsers.size() - 1;
                    getUsersBlocked(true);
                }
                super.onScrollStateChanged(recyclerView, newState);
            }
        });

        getUsersBlocked(false);
    }

    /**
     * loadMore tells the handlers whether a footer was added and whether the adapter already
     * exists.
     */
    public void getUsersBlocked(Boolean loadMore) {
        try {
            JSONObject parameters = new JSONObject();
            parameters.put("from", from);

            VolleyMultipartRequest volleyMultipartRequest = new VolleyMultipartRequest(Request.Method.POST, "https://api.service.example/v19/users/getUserBlockedUsers.php", parameters, response -> {
                try {
                    JSONObject jsonResponse = new JSONObject(new String(response.data));
                    if (loadMore) {
                        // The footer is removed before rc is read, so it goes away for rc 100, 101
                        // and 500 alike.
                        listUsers.remove(listUsers.size() - 1);
                        // After the removal the size equals the footer's old index, e.g. 20 users
                        // plus footer is size 21, and removing it leaves 20, the footer's
                        // position.
                        adapter.notifyItemRemoved(listUsers.size());
                    }
                    switch (jsonResponse.getInt("rc")) {
                        case 100: //Datos obtenidos correctamente
                            JSONArray array = jsonResponse.getJSONArray("data");
                            // A JSON or decoding error on any row jumps to the catch below,
                            // leaving the rest of that page unadded and isLoading unchanged.
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject post = array.getJSONObject(i);
                                String idUser = post.getString("id");
                                // Names arrive URL-encoded, so "+" and "%xx" sequences are turned
                                // back into characters as UTF-8.
                                String username = URLDecoder.decode(post.getString("username"), "UTF-8");
                                String full_name = URLDecoder.decode(post.getString("full_name"), "UTF-8");
                                String profilePic = post.getString("profile_pic");

                                User user = new User(idUser, username, full_name, profilePic, false);
                                listUsers.add(user);
                            }
                            if (loadMore) {
                                // The whole list is redrawn, since the new rows were added without
                                // per-item notifications.
                                adapter.notifyDataSetChanged();
                            } else {
                                // First page only: the adapter and layout manager are set once
                                // here and reused for all later pages.
                                adapter = new BlockUsersAdapter(listUsers);
                                LinearLayoutManager llm = new LinearLayoutManager(ctx);
                                recyclerViewListBlockUsers.setLayoutManager(llm);
                                recyclerViewListBlockUsers.setAdapter(adapter);
                            }
                            progressBar.setVisibility(View.GONE);
                            // Reopens scroll paging for the next page.
                            isLoading = false;
                            firstLoad = false;
                            break;
                        // Ends paging in both cases; isLoading is left as it was.
                        case 101:
                            if (firstLoad) {
                                layoutEmptyBlockUsers.setVisibility(View.VISIBLE);
                                progressBar.setVisibility(View.GONE);
                                firstLoad = false;
                            }
                            if (loadMore) {
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.blocked_more), Toast.LENGTH_SHORT).show();
                            }
                            loadMoreEnabled = false;
                            break;
                        // isLoading is not reset here, so the scroll listener asks for no further
                        // page after this response.
                        case 500:
                            Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                            break;
                    }
                } catch (JSONException | UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }, error -> {
                // Only a further page had a footer to remove; a failed first request keeps the
                // progress layout visible and paging closed.
                if (loadMore) {
                    listUsers.remove(listUsers.size() - 1);
                    adapter.notifyItemRemoved(listUsers.size());
                    isLoading = false;
                }
                Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
            }) {};

            // The request is sent asynchronously; both handlers later work on listUsers and the
            // adapter.
            ApiRequestQueue.getInstance(ctx).addToRequestQueue(volleyMultipartRequest);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Uses view type 0 for the null footer entry and 1 for a user row.
     */
    private class BlockUsersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final ArrayList<User> listUsers;

        public BlockUsersAdapter(ArrayList<User> listUsers) {
            this.listUsers = listUsers;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder;
            final LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

            if (viewType == 0) { // Carga más elementos
                View v = layoutInflater.inflate(R.layout.footer_view_progress_bar, parent, false);
                viewHolder = new ViewHolderItemLoad(v);
            } else { // Elementos normales
                View v = layoutInflater.inflate(R.layout.item_profile_users_blocked, parent, false);
                viewHolder = new ViewHolderItem(v);
            }
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {
            // Footer entries are left unbound; the list is read at the holder's current adapter
            // position rather than the position argument.
            if (listUsers.get(holder.getAbsoluteAdapterPosition()) != null) {
                final ViewHolderItem item = (ViewHolderItem) holder;

                item.textViewNameUser.setText(listUsers.get(holder.getAbsoluteAdapterPosition()).getUsername());

                Glide.with(ctx).load(listUsers.get(holder.getAbsoluteAdapterPosition()).getProfilePic()).apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)).error(R.drawable.default_image).into(item.imageViewUser);

                item.buttonFollowUnfollow.setOnClickListener(v-> {
                    // Guards against taps on a row that no longer has an adapter position, such as
                    // one already being removed.
                    if (holder.getAbsoluteAdapterPosition() == RecyclerView.NO_POSITION) return;
                    // The id is read before the removal below shifts the later rows down by one.
                    setBlockUser(listUsers.get(holder.getAbsoluteAdapterPosition()).getId());
                    // Shrinking the shared list also lowers the next page offset computed in the
                    // scroll listener by one.
                    listUsers.remove(holder.getAbsoluteAdapterPosition());
                    adapter.notifyItemRemoved(holder.getAbsoluteAdapterPosition());
                    // The empty layout is shown once the last row is gone, whatever the unblock
                    // request returns.
                    if (listUsers.size() == 0) {
                        layoutEmptyBlockUsers.setVisibility(View.VISIBLE);
                    }
                });
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Any null entry, which is only ever the loading footer, gets view type 0.
            if (listUsers.get(position) == null) {
                return 0;
            } else {
                return 1;
            }
        }

        @Override
        public int getItemCount() {
            return listUsers.size();
        }

        /**
         * Sends the given id with block set to false; the row has already been removed, so a
         * failed request only shows a toast.
         */
        public void setBlockUser(String idUserFollow) {
            try {
                JSONObject parametros = new JSONObject();
                parametros.put("idUserBlocked", idUserFollow);
                parametros.put("block", false);

                final VolleyMultipartRequest request = new VolleyMultipartRequest(Request.Method.POST, "https://api.service.example/v19/users/blockUser.php", parametros, response -> {
                    try {
                        JSONObject resultado = new JSONObject(new String(response.data));
                        // Any rc other than 100 or 500 produces no message.
                        switch (resultado.getInt("rc")) {
                            case 100: // Desbloqueo ejecutado correctamente
                                Toast.makeText(getApplicationContext(), getString(R.string.user_unlocked), Toast.LENGTH_SHORT).show();
                                break;
                            case 500:
                                Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                                break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }, error -> Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show()) {};

                ApiRequestQueue.getInstance(ctx).addToRequestQueue(request);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Holds the avatar, username and the buttonBlock button that triggers the unblock.
         */
        public class ViewHolderItem extends RecyclerView.ViewHolder {
            private final ImageView imageViewUser;
            private final TextView textViewNameUser;
            private final Button buttonFollowUnfollow;

            public ViewHolderItem(View itemView) {
                super(itemView);
                imageViewUser = itemView.findViewById(R.id.itemFollowerUsersProfileImage);
                textViewNameUser = itemView.findViewById(R.id.itemFollwerUsersName);
                buttonFollowUnfollow = itemView.findViewById(R.id.buttonBlock);
            }
        }

        /**
         * Footer holder with nothing to bind; its layout shows a progress bar while a page loads.
         */
        private class ViewHolderItemLoad extends RecyclerView.ViewHolder {
            public ViewHolderItemLoad(@NonNull View itemView) {
                super(itemView);
            }
        }
    }
}
