/*
 * Binds each driver Account into an expandable admin list row showing contact actions (email,
 * dial, chat), dates, rating, verification marks, a vehicle icon and a list of driver type names.
 * The driver_status value decides which status buttons appear. Tapping one goes through
 * changeStatus, which checks connectivity and login and then asks for confirmation;
 * changeStatusOnline then posts the new status with Volley. On a successful reply the Account
 * object is updated in place and notifyDataSetChanged rebinds every row, so the buttons follow the
 * new status. Status-2 rows open the driver detail screen through the hosting fragment, so the
 * result comes back to that fragment.
 */
package com.norlaren.attausiladmin.adpt.admin;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.norlaren.attausiladmin.R;
import com.norlaren.attausiladmin.act.driver.DriverDetailActivity;
import com.norlaren.attausiladmin.act.msg.MessageConversationActivity;
import com.norlaren.attausiladmin.frg.admin.AdminInfoUsersDriverFragment;
import com.norlaren.attausiladmin.hlp.AppController;
import com.norlaren.attausiladmin.hlp.Log;
import com.norlaren.attausiladmin.hlp.PrefManager;
import com.norlaren.attausiladmin.hlp.Utility;
import com.norlaren.attausiladmin.model.Account;
import com.norlaren.attausiladmin.model.Message;
import com.norlaren.attausiladmin.model.CourrierIcon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AdminDriverDetailAdapter extends RecyclerView.Adapter<AdminDriverDetailAdapter.ViewHolder> {
    /**
     * Used both in log lines and as the Volley queue tag for status-change requests.
     */
    private static final String TAG_CHANGE_STATUS = "change_status";
    /**
     * Form parameter names posted to the status-change endpoint, together with TAG_DRIVER_STATUS.
     */
    private static final String TAG_VIEW_UID = "view_uid";
    private static final String TAG_DRIVER_STATUS = "driver_status";
    /**
     * Sent as the selected-type extra when DriverDetailActivity is opened from a status-2 row.
     */
    private static final String TAG_DRIVER = "driver";
    /**
     * Status-2 rows start DriverDetailActivity through this fragment, so the REQUEST_DRIVER_DETAIL
     * result is delivered to the fragment rather than to the Activity.
     */
    private final AdminInfoUsersDriverFragment fragment;
    private static final String TAG = AdminDriverDetailAdapter.class.getSimpleName();
    /**
     * Starts as the request handed to the constructor. Each changeStatusOnline call replaces it
     * with its new request before queueing it.
     */
    private StringRequest strReq;

    /**
     * View holder class
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Views are looked up once when a row is inflated, so each bind only sets values on these
         * references.
         */
        public final TextView nameText;
        public final TextView usernameText;
        public final TextView emailText;
        public final TextView phoneText;
        public final TextView creationDateText;
        public final TextView licensePlateText;
        public final TextView modelText;
        public final ImageButton callButton;
        public final ImageButton emailButton;
        public final ImageButton chatButton;
        public final ImageButton statusButton;
        public final ImageButton cancelButton;
        public final TextView orderText;
        public final TextView driverDateAcceptText;
        public final ImageView emailVerifiedView;
        public final LinearLayout ratingLayout;
        public final RelativeLayout driverModelLayout;
        public final ImageView driverEditView;
        public final LinearLayout headerReport;
        public final LinearLayout detailReport;
        public final ImageView arrowView;
        public final ImageView photo;
        public final ImageView phoneVerifiedView;
        public final TextView driverTypesText;

        public ViewHolder(View v) {
            super(v);
            nameText = (TextView) v.findViewById(R.id.name);
            usernameText = (TextView) v.findViewById(R.id.username);
            emailText = (TextView) v.findViewById(R.id.email);
            phoneText = (TextView) v.findViewById(R.id.phone);
            creationDateText = (TextView) v.findViewById(R.id.creation_date);
            licensePlateText = (TextView) v.findViewById(R.id.license_plate);
            modelText = (TextView) v.findViewById(R.id.model);
            callButton = (ImageButton) v.findViewById(R.id.call);
            emailButton = (ImageButton) v.findViewById(R.id.send_email);
            chatButton = (ImageButton) v.findViewById(R.id.chat);
            statusButton = (ImageButton) v.findViewById(R.id.status);
            cancelButton = (ImageButton) v.findViewById(R.id.cancel);
            orderText = (TextView) v.findViewById(R.id.driver_order);
            driverDateAcceptText = (TextView) v.findViewById(R.id.driver_date_accept);
            emailVerifiedView = (ImageView) v.findViewById(R.id.email_verified);
            ratingLayout = (LinearLayout) v.findViewById(R.id.rating_layout);
            driverModelLayout = (RelativeLayout) v.findViewById(R.id.driver_model_layout);
            driverEditView = (ImageView) v.findViewById(R.id.driver_edit);
            headerReport = (LinearLayout) v.findViewById(R.id.header_report_driver);
            detailReport = (LinearLayout) v.findViewById(R.id.detail_report_driver);
            arrowView = (ImageView) v.findViewById(R.id.arrow_report_driver);
            photo = (ImageView) v.findViewById(R.id.image_profile_report_driver);
            phoneVerifiedView = (ImageView) v.findViewById(R.id.phone_verified);
            driverTypesText = (TextView) v.findViewById(R.id.driver_types);
        }
    }

    /**
     * Must be an Activity, because setRating and changeStatus cast it to one. It is also used to
     * inflate rows, read strings and start intents.
     */
    private final Context context;
    /**
     * The caller's list, held by reference. The row count and positions come straight from it, and
     * status changes mutate its Account objects in place.
     */
    private final ArrayList<Account> accounts;
    private final PrefManager prefManager;
    /**
     * Shared by the vehicle icon lookup and the driver types text. Entries may be null, which both
     * loops check. A null at index j makes the types text fall back to vehicle_type string j.
     */
    private final ArrayList<CourrierIcon> courierIcons;

    /**
     * Create adapter
     * @param context
     * @param accounts
     * @param prefManager
     * @param strReq
     */
    public AdminDriverDetailAdapter(Context context, ArrayList<Account> accounts, PrefManager prefManager, StringRequest strReq, AdminInfoUsersDriverFragment fragment, ArrayList<CourrierIcon> courierIcons){
        this.context = context;
        this.accounts = accounts;
        this.prefManager = prefManager;
        this.strReq = strReq;
        this.fragment = fragment;
        this.courierIcons = courierIcons;
    }

    /**
     * Rows are inflated with attachToRoot set to false because RecyclerView adds each item view to
     * the parent itself.
     */
    @NonNull
    @Override
    public AdminDriverDetailAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        //inflate your layout and pass it to view holder
        View v = LayoutInflater.from(context).inflate(R.layout.list_admin_driver_detail, parent, false);

        return new ViewHolder(v);
    }

    /**
     * Holders are recycled across accounts, so most views are set on both branches of each
     * condition. A value set in only one branch would otherwise carry over from the previous
     * account shown in this row.
     */
    @Override
    public void onBindViewHolder(@NonNull final AdminDriverDetailAdapter.ViewHolder viewHolder, int position) {
        final Account account = accounts.get(position);
        viewHolder.nameText.setText(account.name);
        viewHolder.usernameText.setText(account.username);
        viewHolder.emailText.setText(account.email);
        viewHolder.phoneText.setText(account.phone);

        System.out.println(account.name);
        System.out.println(account.driver_date);
        System.out.println(account.driver_date_accept);

        // Each date line is hidden when its date is null, so it does not keep stale text.
        // Otherwise the date value fills the placeholder of the localized format string.
        if(account.driver_date != null){
            viewHolder.creationDateText.setVisibility(View.VISIBLE);
            viewHolder.creationDateText.setText(String.format(Locale.getDefault(), context.getString(R.string.admin_driver_driver_date), account.driver_date));
        } else {
            viewHolder.creationDateText.setVisibility(View.GONE);
        }

        if(account.driver_date_accept != null){
            viewHolder.driverDateAcceptText.setVisibility(View.VISIBLE);
            viewHolder.driverDateAcceptText.setText(String.format(Locale.getDefault(), context.getString(R.string.admin_driver_driver_date_accept), account.driver_date_accept));
        } else {
            viewHolder.driverDateAcceptText.setVisibility(View.GONE);
        }

        // ACTION_SENDTO with a mailto URI limits the handlers to email apps, and Uri.encode
        // escapes characters such as spaces or + in the address. If no app can handle it, a short
        // toast is shown instead of letting the exception escape.
        viewHolder.emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("mailto:" + Uri.encode(account.email)));
                try {
                    context.startActivity(Intent.createChooser(intent,
                            context.getString(R.string.admin_driver_detail_email_chooser)));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(context,
                            R.string.no_application_email_warning,
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        viewHolder.licensePlateText.setText(account.driver_license_plate);
        viewHolder.modelText.setText(account.driver_model);

        // Without a phone number the call button is made INVISIBLE rather than GONE, so it keeps
        // its space and the neighbouring buttons stay in place. ACTION_DIAL only opens the dialer
        // with the number filled in, so no call permission is needed.
        if(account.phone != null){
            viewHolder.callButton.setVisibility(View.VISIBLE);
            viewHolder.callButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent callIntent = new Intent(Intent.ACTION_DIAL);
                    callIntent.setData(Uri.parse("tel:" + account.phone));
                    try {
                        context.startActivity(callIntent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(context, R.string.no_application_call_warning, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            viewHolder.callButton.setVisibility(View.INVISIBLE);
        }

        // Looks for a server icon whose courrier_type equals the account's driver_type. A match
        // loads Utility.URL_APP_DRIVER_ICON plus the icon file name into the status button through
        // Glide.
        boolean usePicture = false;
        for (CourrierIcon courierIcon : this.courierIcons){
            if(courierIcon != null && courierIcon.icon != null && courierIcon.courrier_type == account.driver_type){
                String url = Utility.URL_APP_DRIVER_ICON + courierIcon.icon;
                Glide.with(context)
                        .load(url)
                        .apply(Utility.defaultRequestOptions())
                        .into(viewHolder.statusButton);
                usePicture = true;
            }
        }

        // With no matching icon, Glide's pending load on this recycled button is cleared first, so
        // it cannot later replace the built-in drawable chosen here by driver_type. An unknown
        // type gets the generic driver drawable.
        if(!usePicture) {
            Glide.with(context).clear(viewHolder.statusButton);
            if (account.driver_type == Account.DRIVER_TYPE_CAR) {
                viewHolder.statusButton.setImageResource(R.drawable.ic_car_register);
            } else if (account.driver_type == Account.DRIVER_TYPE_MINI_TRUCK) {
                viewHolder.statusButton.setImageResource(R.drawable.ic_truck_mini_register);
            } else if (account.driver_type == Account.DRIVER_TYPE_TRUCK) {
                viewHolder.statusButton.setImageResource(R.drawable.ic_truck_register);
            } else if (account.driver_type == Account.DRIVER_TYPE_MINI_BUS) {
                viewHolder.statusButton.setImageResource(R.drawable.ic_bus_mini_register);
            } else if (account.driver_type == Account.DRIVER_TYPE_BUS) {
                viewHolder.statusButton.setImageResource(R.drawable.ic_bus_register);
            } else if (account.driver_type == Account.DRIVER_TYPE_TRICYCLE) {
                viewHolder.statusButton.setImageResource(R.drawable.ic_tricycle_register);
            } else if (account.driver_type == Account.DRIVER_TYPE_SERVICE) {
                viewHolder.statusButton.setImageResource(R.drawable.ic_service_register);
            } else if (account.driver_type == Account.DRIVER_TYPE_OTHER) {
                viewHolder.statusButton.setImageResource(R.drawable.ic_other_register);
            } else {
                viewHolder.statusButton.setImageResource(R.drawable.ic_driver_register);
            }
        }

        // Cleared first so that a recycled row which last showed status 2 does not keep the
        // open-details listener.
        viewHolder.driverModelLayout.setOnClickListener(null);
        // For driver_status 1, cancel posts status 0 and the vehicle button posts 2. For status 2,
        // the vehicle button posts 1 and the model area opens the detail screen. Any other value
        // hides both buttons.
        if(account.driver_status == 1) {
            viewHolder.statusButton.setVisibility(View.VISIBLE);
            viewHolder.cancelButton.setVisibility(View.VISIBLE);
            viewHolder.cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    changeStatus(account, 0);
                }
            });

            viewHolder.statusButton.setBackgroundColor(ContextCompat.getColor(context, R.color.colorSoftGrey));
            viewHolder.statusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    changeStatus(account, 2);
                }
            });
            viewHolder.driverEditView.setVisibility(View.GONE);
        } else if(account.driver_status == 2) {
            viewHolder.statusButton.setVisibility(View.VISIBLE);
            viewHolder.cancelButton.setVisibility(View.GONE);
            viewHolder.statusButton.setBackgroundColor(ContextCompat.getColor(context, R.color.colorGrey));
            viewHolder.statusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    changeStatus(account, 1);
                }
            });
            viewHolder.driverEditView.setVisibility(View.VISIBLE);
            viewHolder.driverModelLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, DriverDetailActivity.class);
                    intent.putExtra(Utility.EXTRA_SELECTED_APP_VIEW_ID, account.view_uid);
                    intent.putExtra(Utility.EXTRA_SELECTED_TYPE, TAG_DRIVER);
                    fragment.startActivityForResult(intent, Utility.REQUEST_DRIVER_DETAIL);
                }
            });
        } else {
            viewHolder.cancelButton.setVisibility(View.GONE);
            viewHolder.statusButton.setVisibility(View.GONE);
        }

        // Only the value 1 shows each verified mark; any other value, including 0, hides it.
        if(account.verified_email == 1){
            viewHolder.emailVerifiedView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.emailVerifiedView.setVisibility(View.GONE);
        }

        if(account.verified_phone == 1){
            viewHolder.phoneVerifiedView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.phoneVerifiedView.setVisibility(View.GONE);
        }


        // Opens a conversation with admin flag 1, from-type Message.FROM_APP and to-type 0. Both
        // the from and the to view IDs are this account's view_uid.
        viewHolder.chatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(context, MessageConversationActivity.class);
                it.putExtra(Utility.EXTRA_SELECTED_MESSAGE_ADMIN_FLAG, 1);
                it.putExtra(Utility.EXTRA_SELECTED_MESSAGE_FROM_TYPE, Message.FROM_APP);
                it.putExtra(Utility.EXTRA_SELECTED_MESSAGE_FROM_VIEW_ID, account.view_uid);
                it.putExtra(Utility.EXTRA_SELECTED_MESSAGE_TO_VIEW_ID, account.view_uid);
                it.putExtra(Utility.EXTRA_SELECTED_MESSAGE_TO_TYPE, 0);
                context.startActivity(it);
            }
        });

        // Only driver_order 1 counts as active; every other value gets the inactive text and
        // background.
        if(account.driver_order == 1) {
            viewHolder.orderText.setText(context.getString(R.string.admin_driver_order_active));
            viewHolder.orderText.setBackgroundResource(R.drawable.admin_driver_active);
        } else {
            viewHolder.orderText.setText(context.getString(R.string.admin_driver_order_inactive));
            viewHolder.orderText.setBackgroundResource(R.drawable.admin_driver_inactive);
        }

        // A rating of 0 or less hides the layout. Otherwise Utility.setRating fills it with the
        // int-cast value, so any fractional part is dropped.
        if(account.driver_rating > 0) {
            viewHolder.ratingLayout.setVisibility(View.VISIBLE);
            Utility.setRating((Activity) context, viewHolder.ratingLayout, (int)account.driver_rating);
        } else {
            viewHolder.ratingLayout.setVisibility(View.GONE);
        }

        // A row rebound to another account starts collapsed; click to expand or collapse
        if (viewHolder.itemView.getTag() != account) {
            Utility.collapse(viewHolder.detailReport);
            viewHolder.arrowView.setImageResource(R.drawable.ic_arrow_down_circle);
            viewHolder.itemView.setTag(account);
        }
        // The listener reads the detail section's visibility at click time, so it toggles
        // correctly from whatever state the tag check above left the row in.
        viewHolder.headerReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(viewHolder.detailReport.getVisibility() == View.VISIBLE){
                    Utility.collapse(viewHolder.detailReport);
                    viewHolder.arrowView.setImageResource(R.drawable.ic_arrow_down_circle);
                } else {
                    Utility.expand(viewHolder.detailReport);
                    viewHolder.arrowView.setImageResource(R.drawable.ic_arrow_up_circle);
                }
            }
        });

        // The photo is decoded as a Bitmap and, in setResource, wrapped in a circular
        // RoundedBitmapDrawable, so it shows as a round avatar instead of the plain centre-cropped
        // bitmap.
        String url = Utility.URL_USER_PHOTO + account.photo;
        Glide.with(context)
                .asBitmap()
                .load(url)
                .apply(Utility.centerCropRequestOptions())
                .into(new BitmapImageViewTarget(viewHolder.photo) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        RoundedBitmapDrawable circularBitmapDrawable =
                                RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                        circularBitmapDrawable.setCircular(true);
                        viewHolder.photo.setImageDrawable(circularBitmapDrawable);
                    }
                });

        // When the address has 25 or more characters, the email text is set to 9 ems wide so the
        // row layout stays within bounds; a shorter one gets the layout's free width back.
        if(account.email != null && account.email.length() >= 25){
            viewHolder.emailText.setEms(9);
        } else {
            // setEms fixes both the minimum and the maximum width, so both must be reset here, or
            // a recycled row would keep the 9-em limit.
            viewHolder.emailText.setMinWidth(0);
            viewHolder.emailText.setMaxWidth(Integer.MAX_VALUE);
        }

        // The output follows the order of courierIcons, not the order of the account's list. For
        // each icon index j and each type string, a non-null icon whose courrier_type equals the
        // parsed type adds its name. A null icon at index j adds vehicle_type entry j when the
        // type equals j and j lies inside that array. Example: types {"3","7"}, icons [A(type 7),
        // B(type 2), C(type 4), null] and five vehicle types give ", A" then ", " plus
        // vehicle_type[3]. A type listed twice is added twice.
        if(account.driverTypesStr != null && account.driverTypesStr.length > 0) {
            viewHolder.driverTypesText.setVisibility(View.VISIBLE);
            StringBuilder stringBuilder = new StringBuilder();
            int lengthDriverTypes = account.driverTypesStr.length;
            String[] vehicleTypes = context.getResources().getStringArray(R.array.vehicle_type);
            int courierIconLength = courierIcons.size();
            for(int j = 0; j < courierIconLength; j++) {
                for(int i = 0; i < lengthDriverTypes; i++){
                    if(courierIcons.get(j) != null && courierIcons.get(j).courrier_type == Integer.parseInt(account.driverTypesStr[i])){
                        stringBuilder.append(", ").append(courierIcons.get(j).name);
                    } else if(courierIcons.get(j) == null && j == Integer.parseInt(account.driverTypesStr[i])){
                        if(j < vehicleTypes.length) {
                            stringBuilder.append(", ").append(vehicleTypes[j]);
                        }
                    }
                }
            }

            if(stringBuilder.length() > 0) {
                // Each name is prefixed with ", ", so substring(2) drops the leading separator.
                // For example, ", Car, Bus" becomes "Car, Bus". When nothing matched, the text
                // is hidden.
                viewHolder.driverTypesText.setText(String.format(Locale.getDefault(), context.getString(R.string.admin_driver_detail_driver_types), stringBuilder.substring(2)));
            } else {
                viewHolder.driverTypesText.setVisibility(View.GONE);
            }
        } else {
            viewHolder.driverTypesText.setVisibility(View.GONE);
        }
    }

    /**
     * Change status
     * @param account
     * @param status
     */
    private void changeStatus(Account account, int status){
        // The checks run in order, connectivity and then login, each with its own toast. No dialog
        // is shown while the Activity is finishing, and in that case nothing else happens.
        if(Utility.isOnline(context)) {
            if (prefManager.isLoggedIn()) {
                if(!((Activity) context).isFinishing()) {
                    String title;
                    String message;
                    // Status 2 uses the accepted texts, 1 the register texts, and any other value,
                    // including 0, the cancel texts. Each message inserts the account name.
                    if(status == 2) {
                        title = context.getString(R.string.admin_driver_detail_change_status_accepted_confirmation_title);
                        message = String.format(Locale.getDefault(),
                                context.getString(R.string.admin_driver_detail_change_status_accepted_confirmation_message),
                                account.name
                        );
                    } else if(status == 1) {
                        title = context.getString(R.string.admin_driver_detail_change_status_register_confirmation_title);
                        message = String.format(Locale.getDefault(),
                                context.getString(R.string.admin_driver_detail_change_status_register_confirmation_message),
                                account.name
                        );
                    } else {
                        title = context.getString(R.string.admin_driver_detail_change_status_cancel_confirmation_title);
                        message = String.format(Locale.getDefault(),
                                context.getString(R.string.admin_driver_detail_change_status_cancel_confirmation_message),
                                account.name
                        );
                    }
                    // Only the Yes button sends the change. Cancel just dismisses the dialog and
                    // leaves the account untouched.
                    final AlertDialog dialog = new AlertDialog.Builder(context)
                            .setTitle(title)
                            .setMessage(message)
                            .setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    changeStatusOnline(account, status);
                                }
                            })
                            .setNegativeButton(context.getString(R.string.cancel), null)
                            .create();

                    // The show listener is set before show() so that it runs when the dialog
                    // appears.
                    dialog.setOnShowListener(Utility.getDefaultOnShowListener(context, dialog));
                    // Display dialog
                    dialog.show();
                }
            } else {
                Toast.makeText(context, R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(context, R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Send status change
     * @param account
     * @param status
     */
    private void changeStatusOnline(final Account account, final int status) {
        // The response must be a JSON object with a boolean success field. Anything else ends in
        // the JSONException branch.
        strReq = new StringRequest(Request.Method.POST, Utility.URL_ADMIN_DRIVER_CHANGE_STATUS,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_CHANGE_STATUS, Utility.TAG_LOG_RESPONSE, response));
                        try {
                            JSONObject jObj = new JSONObject(response);
                            boolean success = jObj.getBoolean(Utility.TAG_SUCCESS);

                            // The local Account changes only after the server reports success.
                            // notifyDataSetChanged then rebinds all rows, so this one shows the
                            // buttons for its new status.
                            if (success) {
                                // accepted
                                account.driver_status = status;

                                // The toast text is chosen the same way as the dialog text: 2
                                // gives accepted, 1 gives register, and anything else gives
                                // cancel.
                                String message = status == 2?
                                        context.getString(R.string.admin_driver_detail_change_status_accepted_success):
                                        (status == 1?
                                                context.getString(R.string.admin_driver_detail_change_status_register_success): context.getString(R.string.admin_driver_detail_change_status_cancel_success)
                                        );
                                Toast.makeText(context, message,
                                                Toast.LENGTH_SHORT).show();
                                notifyDataSetChanged();
                            } else {
                                // On failure the server's error text is shown to the user as-is.
                                // If the response is missing fields, the JSONException is printed
                                // and the user is told the change failed.
                                String errorMsg = jObj.getString(Utility.TAG_ERROR_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", TAG_CHANGE_STATUS, Utility.TAG_LOG_ERROR, errorMsg));
                                Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            // JSON error
                            e.printStackTrace();
                            Toast.makeText(context, R.string.change_status_error, Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Network errors are logged and shown to the user, and the row keeps its old status.
                Log.e(TAG, String.format("[%s][%s] %s", TAG_CHANGE_STATUS, Utility.TAG_LOG_ERROR, error.getMessage()));
                Toast.makeText(context, R.string.change_status_error, Toast.LENGTH_SHORT).show();
            }
        }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                // Headers are built when Volley sends the request, so the bearer token and
                // language are read from PrefManager at that moment, not when the adapter was
                // created.
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                headers.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                headers.put("Accept-Language", prefManager.getLanguage());
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                // Posting params to send
                Map<String, String> params = new HashMap<>();
                params.put(TAG_VIEW_UID, account.view_uid);
                // The status is sent as its decimal string; for example, 2 becomes "2".
                params.put(TAG_DRIVER_STATUS, String.valueOf(status));
                return params;
            }

        };

        // Queued on the app-wide request queue under the TAG_CHANGE_STATUS tag.
        AppController.getInstance().addToRequestQueue(strReq, TAG_CHANGE_STATUS);
    }

    @Override
    public int getItemCount() {
        // Read live from the shared list, so calling notifyDataSetChanged after the list changes
        // is enough to update the count.
        return accounts.size();
    }
}
