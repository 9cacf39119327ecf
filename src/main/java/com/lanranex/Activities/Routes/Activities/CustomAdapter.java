/*
 * Shows the folders of a route as a list and moves a fixed set of items into whichever folder the
 * user taps. The route ID, item IDs and source folder ID are given at construction and sent, with
 * the tapped folder's ID, to the moveItemsToFolder endpoint. On success it sets a result carrying
 * the destination folder ID and finishes the host, so ctx must be the hosting Activity.
 */
package com.lanranex.Activities.Routes.Activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.lanranex.Activities.Routes.Models.RouteItem;
import com.lanranex.Constants.Constants;
import com.lanranex.DB.ApiRequestQueue;
import com.lanranex.DB.VolleyMultipartRequest;
import com.lanranex.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class CustomAdapter extends BaseAdapter {

    private final ArrayList<RouteItem> listFolders;
    private final Context ctx;
    private final String idRoute;
    /**
     * IDs of the items to move; the same list is sent whichever folder is tapped.
     */
    private final ArrayList<String> listItems;
    /**
     * Folder the items sit in now, sent alongside the destination.
     */
    private final String idFolderFrom;

    public CustomAdapter(Context ctx, String idRoute, ArrayList<RouteItem> listFolders, ArrayList<String> listItems, String idFolderFrom) {
        this.ctx = ctx;
        this.idRoute = idRoute;
        this.listFolders = listFolders;
        this.listItems = listItems;
        this.idFolderFrom = idFolderFrom;
    }

    @Override
    public int getCount() {
        return listFolders.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    //Double click listeners
    private long mLastClickTime = 0;
    /**
     * The debounce timestamp lives on the adapter and is shared by every row, so a tap on any
     * folder blocks taps on all folders for one second.
     */
    private final Integer delayClick = 1000; // 1 second

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        //Inflate item view
        View v = View.inflate(ctx, R.layout.item_folder, null);
        // The constructor stores the holder as the view's tag, which the next line reads back; a
        // fresh view is inflated on every call, so the passed-in view is not reused.
        new ViewHolderItem(v);

        ViewHolderItem holder = (ViewHolderItem) v.getTag();

        holder.nameItem.setText(listFolders.get(position).getName());
        RequestOptions options = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.ALL);

        //Load image in view using Glide library
        Glide.with(ctx)
                .load( listFolders.get(position).getImage())
                .apply(options)
                .error(R.drawable.default_image)
                .into(holder.imageItem);

        // Only the image is clickable; the position captured here picks which folder's ID is sent.
        holder.imageItem.setOnClickListener(view1 -> {
            if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            String idFolder = listFolders.get(position).getId();
            moveItemsToFolder(idFolder);
        });

        return v;
    }

    private void moveItemsToFolder(String idFolder){
        try {

            //URL of API
            String url = "https://api.service.example/v19/routes/moveItemsToFolder.php";

            JSONObject parms = new JSONObject();
            parms.put("idRoute", idRoute);
            parms.put("idFolder", idFolder);
            parms.put("items", new JSONArray(listItems));
            parms.put("idFolderFrom", idFolderFrom);

            VolleyMultipartRequest multipartRequest = new VolleyMultipartRequest(Request.Method.POST, url, parms,
                    response -> {
                        JSONObject jObj;
                        try {
                            //Obtain response from API (REST)
                            jObj = new JSONObject(new String(response.data));
                            // rc 100 means the items moved, 101 that moving failed, 112 that the
                            // destination has no room, and 500 a server error; each failure only
                            // shows a toast, so the list stays open for another choice.
                            switch (jObj.getInt("rc")) {
                                case 100: //POIS MOVED
                                    //Show toast and close activity
                                    Toast.makeText(ctx, ctx.getString(R.string.pois_moved_correctly), Toast.LENGTH_SHORT).show();
                                    //Return result to previous activity with idFolder information to open folder
                                    Intent intent = new Intent();
                                    // The destination folder ID goes back with
                                    // RESULT_CODE_MOVE_POIS_TO_FOLDER so the caller can open that
                                    // folder.
                                    intent.putExtra("idFolder",idFolder);
                                    ((Activity)ctx).setResult(Constants.RESULT_CODE_MOVE_POIS_TO_FOLDER, intent);
                                    ((Activity)ctx).finish();
                                    break;
                                case 101: //ERROR MOVING POIS
                                    Toast.makeText(ctx, ctx.getString(R.string.error_moving_pois), Toast.LENGTH_SHORT).show();
                                    break;
                                case 112: //ERROR FOLDER FULL
                                    Toast.makeText(ctx, ctx.getString(R.string.not_enough_space), Toast.LENGTH_SHORT).show();
                                    break;
                                case 500: //SERVER ERROR
                                    Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                                    break;
                            }
                        } catch (JSONException e) {
                            // Malformed or incomplete responses are reported as server errors.
                            e.printStackTrace();
                            Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                        }
                    },
                    error -> Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show());

            ApiRequestQueue.getInstance(ctx).addToRequestQueue(multipartRequest);

        } catch (JSONException e){
            e.printStackTrace();
        }
    }

    // Here we add cache to the views
    static class ViewHolderItem {

        final TextView nameItem;
        final ImageView imageItem;

        /**
         * Looks up both views once and attaches itself to v as its tag, so getView can fetch it
         * with getTag.
         */
        public ViewHolderItem(View v) {
            nameItem = v.findViewById(R.id.nameItem);
            imageItem = v.findViewById(R.id.imageItem);
            // cache the holder with the view
            v.setTag(this);
        }
    }

}
