/*
 * Fills a list of sales orders for the admin view. Each row shows the order number, supplier icon,
 * date, customer name and status, plus a partner line when the order has a partner. The rows read
 * from the list handed to the constructor rather than from the superclass's own storage, which is
 * why the count is overridden. Tapping the detail button or the partner line opens the order
 * detail screen through the owning fragment, so that screen's result returns to the fragment under
 * the admin sales request code.
 */
package com.norlaren.attausiladmin.adpt.admin;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.norlaren.attausiladmin.R;
import com.norlaren.attausiladmin.act.ordersell.OrderSellDetailActivity;
import com.norlaren.attausiladmin.frg.admin.AdminInfoSalesFragment;
import com.norlaren.attausiladmin.hlp.Utility;
import com.norlaren.attausiladmin.model.Order;

import java.util.ArrayList;
import java.util.Locale;

public class AdminInfoSalesAdapter extends ArrayAdapter<Order> {
    private static final String TAG = AdminInfoSalesAdapter.class.getSimpleName();

    private Context context;
    private int resource;
    private ArrayList<Order> orders;
    private AdminInfoSalesFragment salesFragment;

    /**
     * The list is kept in this class and not passed to super, so the superclass holds no items;
     * getView and getCount must both read from orders.
     */
    public AdminInfoSalesAdapter(Context context, int resource, ArrayList<Order> orders, AdminInfoSalesFragment salesFragment) {
        super(context, resource);
        this.context = context;
        this.resource = resource;
        this.orders = orders;
        this.salesFragment = salesFragment;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        final Order order = orders.get(position);
        ViewHolder viewHolder;
        View view;

        // A recycled row is reused as it is, so every widget below is set again and no value from
        // the previous order stays on screen.
        if (convertView == null) {
            view = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        } else {
            view = convertView;
        }

        viewHolder = new ViewHolder(view);
        view.setTag(viewHolder);

        viewHolder.titleText.setText(order.order_no);

        // The icon URL is the app icon base joined with the supplier's icon name, loaded with the
        // shared default request options.
        String urlApp = Utility.URL_APP_ICON + order.supplier_icon;
        Glide
                .with(context)
                .load(urlApp)
                .apply(Utility.defaultRequestOptions())
                .into(viewHolder.icon);

        viewHolder.dateText.setText(Utility.getDateInTimezoneString(order.creation_date));
        viewHolder.sellerNameText.setText(order.customer_name);

        viewHolder.statusText.setText(Utility.getOrderStatus(order.order_status, getContext()));

        viewHolder.detailText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starting through the fragment rather than the context sends the result to the
                // fragment under REQUEST_ADMIN_VIEW_ORDER_SALES, with the order's unique_id and 1
                // as the admin flag extra.
                Intent intent = new Intent(getContext(), OrderSellDetailActivity.class);
                intent.putExtra(Utility.EXTRA_SELECTED_ORDER_ID, order.unique_id);
                intent.putExtra(Utility.EXTRA_SELECTED_ORDER_ADMIN_FLAG, 1);
                salesFragment.startActivityForResult(intent, Utility.REQUEST_ADMIN_VIEW_ORDER_SALES);
            }
        });

        // Only orders with a partner show the partner button, tinted and filled with the partner's
        // name, and it opens the same detail screen as the detail button; otherwise it is GONE,
        // which also hides it on a recycled row that showed a partner before.
        if (order.partner_name != null) {
            Utility.changeBackgroundColor(getContext(), viewHolder.partnerNameText);
            viewHolder.partnerNameText.setVisibility(View.VISIBLE);
            viewHolder.partnerNameText.setText(String.format(Locale.getDefault(), context.getString(R.string.account_sales_partner), order.partner_name));
            viewHolder.partnerNameText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getContext(), OrderSellDetailActivity.class);
                    intent.putExtra(Utility.EXTRA_SELECTED_ORDER_ID, order.unique_id);
                    intent.putExtra(Utility.EXTRA_SELECTED_ORDER_ADMIN_FLAG, 1);
                    salesFragment.startActivityForResult(intent, Utility.REQUEST_ADMIN_VIEW_ORDER_SALES);
                }
            });
        } else {
            viewHolder.partnerNameText.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public int getCount() {
        // Counts the constructor's list, since the superclass was given no items.
        return orders.size();
    }

    /**
     * Holds the row's widgets found by id; the detail and partner entries are Buttons, the rest
     * are text or image views.
     */
    public static class ViewHolder {
        public final ImageView icon;
        public final TextView titleText;
        public final TextView statusText;
        public final Button detailText;
        public final TextView dateText;
        public final TextView sellerNameText;
        public final Button partnerNameText;

        public ViewHolder(View view) {
            icon = (ImageView) view.findViewById(R.id.icon);
            titleText = (TextView) view.findViewById(R.id.title_text);
            statusText = (TextView) view.findViewById(R.id.status);
            detailText = (Button) view.findViewById(R.id.detail_text);
            dateText = (TextView) view.findViewById(R.id.date_text);
            sellerNameText = (TextView) view.findViewById(R.id.seller_name);
            partnerNameText = (Button) view.findViewById(R.id.partner_name);
        }
    }
}
