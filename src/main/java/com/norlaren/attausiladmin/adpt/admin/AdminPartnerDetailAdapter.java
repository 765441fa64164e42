/*
 * Binds partner accounts to expandable admin rows in a RecyclerView and lets the admin change each
 * account's partner status. Binding fills contact details, date lines, verification marks and a
 * circular photo, and picks the status buttons from the account's partner_status. A status button
 * goes through changeStatus, which checks connection, login and that the Activity is not finishing
 * before a yes/cancel dialog; a yes sends a POST through the shared request queue. When the server
 * reports success, the account object in the list is updated in place and the whole list is
 * rebound, so the buttons follow the new status. The detail screen is started through the owning
 * fragment so its result returns there.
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

import androidx.appcompat.app.AlertDialog;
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
import com.norlaren.attausiladmin.act.msg.MessageConversationActivity;
import com.norlaren.attausiladmin.act.partner.PartnerDetailActivity;
import com.norlaren.attausiladmin.frg.admin.AdminInfoUsersPartnerFragment;
import com.norlaren.attausiladmin.hlp.AppController;
import com.norlaren.attausiladmin.hlp.Log;
import com.norlaren.attausiladmin.hlp.PrefManager;
import com.norlaren.attausiladmin.hlp.Utility;
import com.norlaren.attausiladmin.model.Account;
import com.norlaren.attausiladmin.model.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AdminPartnerDetailAdapter extends RecyclerView.Adapter<AdminPartnerDetailAdapter.ViewHolder> {
    private static final String TAG = AdminPartnerDetailAdapter.class.getSimpleName();

    // Tag
    private static final String TAG_VIEW_UID = "view_uid";
    /**
     * These two keys name the form fields of the status POST; the next constant tags its log lines
     * and its entry in the request queue.
     */
    private static final String TAG_PARTNER_STATUS = "partner_status";
    private static final String TAG_CHANGE_STATUS_PARTNER = "change_status_partner";

    private final Context context;
    private final ArrayList<Account> accounts;
    private final PrefManager prefManager;
    /**
     * Replaced by each status request, so the instance given to the constructor is overwritten on
     * the first change.
     */
    private StringRequest strReq;
    /**
     * Used to start the partner detail screen so that its result is delivered to the fragment, not
     * to the Activity.
     */
    private final AdminInfoUsersPartnerFragment fragment;

    public AdminPartnerDetailAdapter(Context context, ArrayList<Account> accounts, PrefManager prefManager, StringRequest strReq, AdminInfoUsersPartnerFragment fragment) {
        this.context = context;
        this.accounts = accounts;
        this.prefManager = prefManager;
        this.strReq = strReq;
        this.fragment = fragment;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.list_admin_partner_detail, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, int position) {
        // Holders are recycled across accounts, so each widget below is set in every branch,
        // including clears and hides.
        final Account account = accounts.get(position);

        viewHolder.nameText.setText(account.name);
        viewHolder.usernameText.setText(account.username);
        viewHolder.emailText.setText(account.email);
        viewHolder.phoneText.setText(account.phone);

        // Both date lines are cleared with null when the date is absent, so a recycled holder does
        // not keep the previous account's date.
        if (account.partner_date != null) {
            viewHolder.creationDateText.setText(String.format(Locale.getDefault(), context.getString(R.string.admin_partner_partner_date), account.partner_date));
        } else {
            viewHolder.creationDateText.setText(null);
        }

        if (account.partner_date_accept != null) {
            viewHolder.partnerDateAcceptText.setText(String.format(Locale.getDefault(), context.getString(R.string.admin_partner_partner_date_accept), account.partner_date_accept));
        } else {
            viewHolder.partnerDateAcceptText.setText(null);
        }

        viewHolder.emailButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // ACTION_SENDTO with a mailto URI limits the chooser to mail apps, and Uri.encode
                // escapes characters in the address that would break the URI; when no app can take
                // it, a toast is shown instead of letting the exception escape.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                emailIntent.setData(Uri.parse(String.format("mailto:%s", Uri.encode(account.email))));
                try {
                    context.startActivity(Intent.createChooser(emailIntent, context.getString(R.string.admin_partner_detail_email_chooser)));
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(context, "Belum ada aplikasi untuk kirim E-mail.", Toast.LENGTH_SHORT).show();
                }

            }
        });

        // With no phone the call button turns INVISIBLE rather than GONE, so it still takes its
        // space and the row layout does not shift.
        if (account.phone != null) {
            viewHolder.callButton.setVisibility(View.VISIBLE);

            viewHolder.callButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Intent
                    Intent intent = new Intent(Intent.ACTION_DIAL);

                    // For example, phone 08123 gives tel:08123; ACTION_DIAL opens the dialer with
                    // the number filled in and does not place the call.
                    String phone = "tel:" + account.phone;
                    intent.setData(Uri.parse(phone));

                    // Start Intent
                    try {
                        context.startActivity(intent);
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(context, R.string.no_application_call_warning, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            // Hide Layout
            viewHolder.callButton.setVisibility(View.INVISIBLE);
        }

        // Status 1 shows both buttons: cancel sends status 0 and the register-icon button sends 2.
        // Status 2 shows only the accepted-icon button, which sends 1. Any other value hides both,
        // so the row offers no status change.
        if (account.partner_status == 1) {
            viewHolder.cancelButton.setVisibility(View.VISIBLE);
            viewHolder.cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeStatus(account, 0); // Cancel
                }
            });

            viewHolder.statusButton.setVisibility(View.VISIBLE);
            viewHolder.statusButton.setImageResource(R.drawable.ic_partner_register);
            viewHolder.statusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeStatus(account, 2); // Accept
                }
            });
        } else if (account.partner_status == 2) {
            viewHolder.cancelButton.setVisibility(View.GONE);

            viewHolder.statusButton.setVisibility(View.VISIBLE);
            viewHolder.statusButton.setImageResource(R.drawable.ic_partner_accepted);
            viewHolder.statusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeStatus(account, 1); // Daftar Partner
                }
            });
        } else {
            viewHolder.cancelButton.setVisibility(View.GONE);
            viewHolder.statusButton.setVisibility(View.GONE);
        }

        // Each verification mark shows only for the value 1; any other value hides it.
        if (account.verified_email == 1) {
            viewHolder.emailVerifiedView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.emailVerifiedView.setVisibility(View.GONE);
        }

        if (account.verified_phone == 1) {
            viewHolder.phoneVerifiedView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.phoneVerifiedView.setVisibility(View.GONE);
        }

        // View Message
        viewHolder.chatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens a conversation as admin with this account: sender type Message.FROM_APP,
                // both sender and recipient view ids set to the account's view_uid, and recipient
                // type 0.
                Intent intent = new Intent(context, MessageConversationActivity.class);
                intent.putExtra(Utility.EXTRA_SELECTED_MESSAGE_ADMIN_FLAG, 1);
                intent.putExtra(Utility.EXTRA_SELECTED_MESSAGE_FROM_TYPE, Message.FROM_APP); // Project Atau Akun
                intent.putExtra(Utility.EXTRA_SELECTED_MESSAGE_FROM_VIEW_ID, account.view_uid); // View ID Project/Akun
                intent.putExtra(Utility.EXTRA_SELECTED_MESSAGE_TO_VIEW_ID, account.view_uid); // View Uid Akun
                intent.putExtra(Utility.EXTRA_SELECTED_MESSAGE_TO_TYPE, 0); // Tipe Penerima : Akun
                context.startActivity(intent);
            }
        });

        // The rating block is hidden on every row.
        viewHolder.ratingLayout.setVisibility(View.GONE);

        // A row rebound to another account starts collapsed; then the expanded state is read from
        // the view's visibility.
        if (viewHolder.itemView.getTag() != account) {
            Utility.collapse(viewHolder.detailReport);
            viewHolder.arrowView.setImageResource(R.drawable.ic_arrow_down_circle);
            viewHolder.itemView.setTag(account);
        }
        // Each tap reads the panel's current visibility and flips it, changing the arrow with it:
        // down when collapsed, up when expanded.
        viewHolder.headerReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (viewHolder.detailReport.getVisibility() == View.VISIBLE) {
                    Utility.collapse(viewHolder.detailReport);
                    viewHolder.arrowView.setImageResource(R.drawable.ic_arrow_down_circle);
                } else {
                    Utility.expand(viewHolder.detailReport);
                    viewHolder.arrowView.setImageResource(R.drawable.ic_arrow_up_circle);
                }
            }
        });

        // Load the photo as a circular image
        String urlImage = Utility.URL_USER_PHOTO + account.photo;
        // Loaded as a bitmap so it can be wrapped in a RoundedBitmapDrawable; the overridden
        // setResource shows it as a circle instead of the plain square image.
        Glide
                .with(context)
                .asBitmap()
                .load(urlImage)
                .apply(Utility.centerCropRequestOptions())
                .into(new BitmapImageViewTarget(viewHolder.photo) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        // The drawable needs the context's resources, so it is built only while
                        // the context is non-null.
                        if (context != null) {
                            RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                            roundedBitmapDrawable.setCircular(true);
                            viewHolder.photo.setImageDrawable(roundedBitmapDrawable);
                        }
                    }
                });

        viewHolder.partnerModelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Intent
                Intent intent = new Intent(context, PartnerDetailActivity.class);
                // The partner detail screen is keyed by the account's view_uid, and starting it
                // from the fragment returns its result there under REQUEST_PARTNER_DETAIL.
                intent.putExtra(Utility.EXTRA_SELECTED_APP_VIEW_ID, account.view_uid);
                fragment.startActivityForResult(intent, Utility.REQUEST_PARTNER_DETAIL);
            }
        });

        viewHolder.accountUsername.setText(account.username);
        // Addresses of 25 or more characters narrow the field to 9 ems. Shorter ones get the
        // layout's free width back.
        if (account.email != null && account.email.length() >= 25) {
            // setEms fixes both the minimum and maximum width, so a 30-character address gets a
            // 9-em field; the else branch resets both limits because a recycled holder may still
            // carry that fixed width.
            viewHolder.emailText.setEms(9);
        } else {
            viewHolder.emailText.setMinWidth(0);
            viewHolder.emailText.setMaxWidth(Integer.MAX_VALUE);
        }
    }

    @Override
    public int getItemCount() {
        // Rows match the constructor's list; status changes edit its items in place and add or
        // remove none.
        return accounts.size();
    }

    /**
     * Finds each widget of the row once, when the holder is created; the holder is then reused
     * across accounts, which is why binding sets every field again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final ImageView photo;
        public final TextView nameText;
        public final TextView usernameText;
        public final TextView emailText;
        public final TextView phoneText;
        public final TextView creationDateText;
        public final ImageButton callButton;
        public final ImageButton emailButton;
        public final ImageButton chatButton;
        public final ImageButton statusButton;
        public final ImageButton cancelButton;
        public final TextView partnerDateAcceptText;
        public final ImageView emailVerifiedView;
        public final ImageView phoneVerifiedView;
        public final LinearLayout ratingLayout;
        public final LinearLayout headerReport;
        public final LinearLayout detailReport;
        public final ImageView arrowView;
        public final RelativeLayout partnerModelLayout;
        public final TextView accountUsername;

        public ViewHolder(View view) {
            super(view);
            nameText = (TextView) view.findViewById(R.id.name);
            usernameText = (TextView) view.findViewById(R.id.username);
            emailText = (TextView) view.findViewById(R.id.email);
            phoneText = (TextView) view.findViewById(R.id.phone);
            creationDateText = (TextView) view.findViewById(R.id.creation_date);
            callButton = (ImageButton) view.findViewById(R.id.call);
            emailButton = (ImageButton) view.findViewById(R.id.send_email);
            chatButton = (ImageButton) view.findViewById(R.id.chat);
            statusButton = (ImageButton) view.findViewById(R.id.status);
            cancelButton = (ImageButton) view.findViewById(R.id.cancel);
            partnerDateAcceptText = (TextView) view.findViewById(R.id.partner_date_accept);
            emailVerifiedView = (ImageView) view.findViewById(R.id.email_verified);
            phoneVerifiedView = (ImageView) view.findViewById(R.id.phone_verified);
            ratingLayout = (LinearLayout) view.findViewById(R.id.rating_layout);
            headerReport = (LinearLayout) view.findViewById(R.id.header_report_partner);
            detailReport = (LinearLayout) view.findViewById(R.id.detail_report_partner);
            arrowView = (ImageView) view.findViewById(R.id.arrow_report_partner);
            photo = (ImageView) view.findViewById(R.id.image_profile_report_partner);
            partnerModelLayout = (RelativeLayout) view.findViewById(R.id.partner_model_layout);
            accountUsername = (TextView) view.findViewById(R.id.account_username);
        }
    }

    /**
     * Change Status
     */
    private void changeStatus(final Account account, final int status) {
        // The context is cast to Activity below, so this adapter must be built with an Activity
        // context or the finishing check throws.
        if (Utility.isOnline(context)) {
            // The checks run in order: connection, then login, then whether the Activity is
            // finishing. A failed first or second check shows a toast, while a finishing Activity
            // skips the dialog without any message.
            if (prefManager.isLoggedIn()) {
                if (!((Activity) context).isFinishing()) {
                    String title;
                    String message;
                    // Title and message follow the target status: 2 means accept, 1 means
                    // register, and anything else (0 from the cancel button) means cancel; each
                    // message is formatted with the account's name.
                    if (status == 2) {
                        title = context.getString(R.string.admin_partner_detail_change_status_accepted_confirmation_title);
                        message = String.format(Locale.getDefault(), context.getString(R.string.admin_partner_detail_change_status_accepted_confirmation_message), account.name);
                    } else if (status == 1) {
                        title = context.getString(R.string.admin_partner_detail_change_status_register_confirmation_title);
                        message = String.format(Locale.getDefault(), context.getString(R.string.admin_partner_detail_change_status_register_confirmation_message), account.name);
                    } else {
                        title = context.getString(R.string.admin_partner_detail_change_status_cancel_confirmation_title);
                        message = String.format(Locale.getDefault(), context.getString(R.string.admin_partner_detail_change_status_cancel_confirmation_message), account.name);
                    }
                    // Only the positive button sends the request; the cancel button has no
                    // listener, so it only closes the dialog.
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
                    dialog.setOnShowListener(Utility.getDefaultOnShowListener(context, dialog));
                    dialog.show();
                }
            } else {
                Toast.makeText(context, R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(context, R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void changeStatusOnline(final Account account, final int status) {
        // Request to server
        strReq = new StringRequest(Request.Method.POST, Utility.URL_ADMIN_PARTNER_CHANGE_STATUS, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_CHANGE_STATUS_PARTNER, Utility.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // The success flag in the response picks the branch: true applies the status
                    // locally, false shows the server's error text. A missing key makes getBoolean
                    // throw, which lands in the JSONException handler.
                    boolean error = jsonObject.getBoolean(Utility.TAG_SUCCESS);

                    if (error) {
                        // This is the same object held in the list, so setting its field and
                        // calling notifyDataSetChanged rebinds the row with new buttons; accepting
                        // a status-1 account, for example, sets 2 and leaves only the accepted
                        // icon.
                        account.partner_status = status;

                        String message;
                        if (status == 2) {
                            message = context.getString(R.string.admin_partner_detail_change_status_accepted_success);
                        } else if (status == 1) {
                            message = context.getString(R.string.admin_partner_detail_change_status_register_success);
                        } else {
                            message = context.getString(R.string.admin_partner_detail_change_status_cancel_success);
                        }
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();

                        // Notify
                        notifyDataSetChanged();
                    } else {
                        // The server's error text is logged and shown as is; if the key is
                        // missing, getString throws into the JSONException handler.
                        String errorMsg = jsonObject.getString(Utility.TAG_ERROR_MESSAGE);

                        Log.e(TAG, String.format("[%s][%s] %s", TAG_CHANGE_STATUS_PARTNER, Utility.TAG_LOG_ERROR, errorMsg));

                        Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // Malformed JSON is printed and the user is told the change failed; the status
                    // stays the same.
                    e.printStackTrace();
                    Toast.makeText(context, R.string.change_status_error, Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures are logged and shown in a toast, and the local status is left
                // unchanged.
                Log.e(TAG, String.format("[%s][%s] %s", TAG_CHANGE_STATUS_PARTNER, Utility.TAG_LOG_ERROR, error.getMessage()));
                Toast.makeText(context, R.string.change_status_error, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                // Sent with every status request: a JSON Accept header, the stored bearer token
                // and the language saved in preferences.
                Map<String, String> params = new HashMap<>();
                params.put("Accept", "application/json");
                params.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                params.put("Accept-Language", prefManager.getLanguage());
                return params;
            }

            @Override
            protected Map<String, String> getParams() {
                // The form body holds the account's view_uid and the target status as text, for
                // example partner_status=2 for accept.
                Map<String, String> params = new HashMap<>();
                params.put(TAG_VIEW_UID, account.view_uid);
                params.put(TAG_PARTNER_STATUS, String.valueOf(status));

                return params;
            }
        };

        // The request is queued under TAG_CHANGE_STATUS_PARTNER in the app-wide queue, the same
        // tag used in its log lines.
        AppController.getInstance().addToRequestQueue(strReq, TAG_CHANGE_STATUS_PARTNER);
    }
}
