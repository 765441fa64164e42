/*
 * Binds items into recycled rows. A ViewHolder is made when a row is inflated and stored in its
 * tag. Each bind sets the title, the summary when the layout has a content view, and an image that
 * Glide loads from the item image base URL plus the item's file name. The click listener is reset
 * on every bind so that a recycled row opens the item it now shows. When the context is an
 * Activity, the item screen starts for a result with REQUEST_ITEM_VIEW, so the reply reaches that
 * Activity's onActivityResult; any other context starts it without a result.
 */
package com.norlaren.attausiladmin.adpt.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.norlaren.attausiladmin.R;
import com.norlaren.attausiladmin.act.item.ItemViewActivity;
import com.norlaren.attausiladmin.hlp.Utility;
import com.norlaren.attausiladmin.model.Item;

import java.util.ArrayList;

/**
 * Rows of a list component's items; the list and grid adapters differ only in their row layout.
 * A tap opens the item screen.
 */
public class ItemListAdapter extends ArrayAdapter<Item> {
    private final int resource;
    /**
     * The same list given to ArrayAdapter; getView and getCount read it directly.
     */
    private final ArrayList<Item> items;

    public ItemListAdapter(Context context, int resource, ArrayList<Item> items, StringRequest strReq, boolean premiumFlag) {
        super(context, resource, items);
        this.resource = resource;
        this.items = items;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        final Item item = items.get(position);
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(resource, parent, false);
            // The holder is attached only to rows inflated here, so a convertView passed in must
            // come from this adapter for the cast below.
            view.setTag(new ViewHolder(view));
        }
        ViewHolder viewHolder = (ViewHolder) view.getTag();

        viewHolder.titleText.setText(item.title);
        // findViewById returns null when the row layout has no item_content view, so layouts
        // without a summary work with the same holder.
        if (viewHolder.contentText != null) {
            viewHolder.contentText.setText(item.summary);
        }
        // centerCrop options fill the image view, cropping the picture to fit.
        Glide.with(getContext())
                .load(Utility.URL_ITEM_IMAGE + item.image)
                .apply(Utility.centerCropRequestOptions())
                .into(viewHolder.image);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), ItemViewActivity.class);
                intent.putExtra(Utility.EXTRA_SELECTED_LIST_VIEW_ID, item.view_uid);
                // Only an Activity can start for a result; a plain context starts the screen
                // without one.
                if (getContext() instanceof Activity) {
                    ((Activity) getContext()).startActivityForResult(intent, Utility.REQUEST_ITEM_VIEW);
                } else {
                    getContext().startActivity(intent);
                }
            }
        });
        return view;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    public static class ViewHolder {
        public final ImageView image;
        public final TextView titleText;
        public final TextView contentText;

        public ViewHolder(View view) {
            image = view.findViewById(R.id.item_image);
            titleText = view.findViewById(R.id.item_title);
            // Stays null when the layout lacks item_content; getView checks for this.
            contentText = view.findViewById(R.id.item_content);
        }
    }
}
