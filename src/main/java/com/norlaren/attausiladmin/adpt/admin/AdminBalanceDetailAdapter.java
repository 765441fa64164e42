/*
 * Binds a list of accounts to expandable rows showing contact details, verification marks, balance
 * and a circular profile photo, with actions to email, dial, chat or adjust the balance.
 * onBindViewHolder fills each row from the Account at its position and wires every listener with
 * that account captured. The balance action opens a BalanceAdjustDialog that is given the shared
 * StringRequest, preferences, context and this adapter. A row's expanded state is tracked through
 * its itemView tag, so a recycled row is reset only when it is bound to a different account.
 */
package com.norlaren.attausiladmin.adpt.admin;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.norlaren.attausiladmin.R;
import com.norlaren.attausiladmin.act.msg.MessageConversationActivity;
import com.norlaren.attausiladmin.frg.admin.AdminInfoUsersBalanceFragment;
import com.norlaren.attausiladmin.hlp.PrefManager;
import com.norlaren.attausiladmin.hlp.Utility;
import com.norlaren.attausiladmin.model.Account;
import com.norlaren.attausiladmin.model.Message;
import com.norlaren.attausiladmin.widget.dialog.BalanceAdjustDialog;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class AdminBalanceDetailAdapter extends RecyclerView.Adapter<AdminBalanceDetailAdapter.ViewHolder>{

    private static final String TAG = AdminBalanceDetailAdapter.class.getSimpleName();
    /**
     * Fragment-manager tag under which each balance dialog is shown.
     */
    private static final String TAG_BALANCE_ADJUST = "balance_adjust";
    /**
     * Must be an AppCompatActivity, because the balance listener casts it to reach the support
     * fragment manager.
     */
    private final Context context;
    /**
     * Stored by reference, not copied, so binding and getItemCount read the caller's list live,
     * and any change to it needs a matching notify call.
     */
    private final ArrayList<Account> accounts;
    private final PrefManager prefManager;
    private final AdminInfoUsersBalanceFragment fragment;
    /**
     * Forwarded unchanged to every BalanceAdjustDialog this adapter opens.
     */
    private StringRequest strReq;

    public AdminBalanceDetailAdapter(Context context, ArrayList<Account> accounts, PrefManager prefManager, StringRequest strReq, AdminInfoUsersBalanceFragment fragment) {
        this.context = context;
        this.accounts = accounts;
        this.prefManager = prefManager;
        this.strReq = strReq;
        this.fragment = fragment;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false, because RecyclerView attaches the row itself while the
        // parent still supplies the layout params.
        View view = LayoutInflater.from(context).inflate(R.layout.list_admin_balance_detail, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Looks up all of a row's views once per inflation, so rebinding a recycled row repeats no
     * findViewById calls.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public final TextView nameText;
        public final TextView usernameText;
        public final TextView emailText;
        public final TextView phoneText;
        public final ImageButton callButton;
        public final ImageButton emailButton;
        public final ImageButton chatButton;
        public final ImageButton amountButton;
        public final TextView amountText;
        public final ImageView emailVerifiedView;
        public final LinearLayout headerReport;
        public final LinearLayout detailReport;
        public final ImageView arrowView;
        public final ImageView photo;
        public final ImageView phoneVerifiedView;

        public ViewHolder(View view) {
            super(view);
            nameText = view.findViewById(R.id.name);
            usernameText = view.findViewById(R.id.username);
            emailText = view.findViewById(R.id.email);
            phoneText = view.findViewById(R.id.phone);
            callButton = view.findViewById(R.id.call);
            emailButton = view.findViewById(R.id.send_email);
            chatButton = view.findViewById(R.id.chat);
            amountText = view.findViewById(R.id.amount);
            amountButton = view.findViewById(R.id.amount_icon);
            emailVerifiedView = view.findViewById(R.id.email_verified);
            headerReport = view.findViewById(R.id.header_report_balance);
            detailReport = view.findViewById(R.id.detail_report_balance);
            arrowView = view.findViewById(R.id.arrow_report_balance);
            photo = view.findViewById(R.id.image_profile_report_balance);
            phoneVerifiedView = view.findViewById(R.id.phone_verified);
        }
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The final local is captured by every listener below, so each click acts on the account
        // of the latest bind. A recycled holder gets new listeners on its next bind.
        final Account account = accounts.get(position);
        holder.nameText.setText(account.name);
        holder.usernameText.setText(account.username);
        holder.emailText.setText(account.email);
        holder.phoneText.setText(account.phone);

        holder.emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                // The address is percent-encoded, so characters outside the unreserved set cannot
                // break the mailto URI.
                intent.setData(Uri.parse("mailto:" + Uri.encode(account.email)));
                try {
                    context.startActivity(Intent.createChooser(intent, context.getString(R.string.admin_balance_detail_email_chooser)));
                } catch (ActivityNotFoundException exception) {
                    Toast.makeText(context, "Belum ada aplikasi untuk kirim E-mail.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Only a null phone hides the dial button. An empty string still shows it and dials a bare
        // "tel:" URI.
        if (account.phone != null){
            holder.callButton.setVisibility(View.VISIBLE);
            holder.callButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + account.phone));
                    // Wrapped like the email action, so a device with no dialer shows a toast.
                    try {
                        context.startActivity(intent);
                    } catch (ActivityNotFoundException exception) {
                        Toast.makeText(context, R.string.no_application_call_warning, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }else {
            // INVISIBLE rather than GONE keeps the button's space in the layout.
            holder.callButton.setVisibility(View.INVISIBLE);
        }

        // Only the value 1 counts as verified, and any other value hides the mark. Both branches
        // set the visibility explicitly so a recycled row never keeps the previous account's mark.
        if (account.verified_email == 1){
            holder.emailVerifiedView.setVisibility(View.VISIBLE);
        }else {
            holder.emailVerifiedView.setVisibility(View.GONE);
        }

        if (account.verified_phone == 1){
            holder.phoneVerifiedView.setVisibility(View.VISIBLE);
        }else {
            holder.phoneVerifiedView.setVisibility(View.GONE);
        }

        holder.chatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, MessageConversationActivity.class);
                intent.putExtra(Utility.EXTRA_SELECTED_MESSAGE_ADMIN_FLAG, 1);
                intent.putExtra(Utility.EXTRA_SELECTED_MESSAGE_FROM_TYPE, Message.FROM_APP);
                intent.putExtra(Utility.EXTRA_SELECTED_MESSAGE_FROM_VIEW_ID, account.view_uid);
                // The from and to view-id extras both receive the same account view_uid.
                intent.putExtra(Utility.EXTRA_SELECTED_MESSAGE_TO_VIEW_ID, account.view_uid);
                intent.putExtra(Utility.EXTRA_SELECTED_MESSAGE_TO_TYPE, 0);
                context.startActivity(intent);
            }
        });

        // Groups digits by the device locale: currency "IDR" with balance 1500000 shows "IDR
        // 1,500,000" in an English US locale and "IDR 1.500.000" in an Indonesian one.
        holder.amountText.setText(String.format(Locale.getDefault(),"%s %s", account.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(account.balance)));

        // One listener is shared by the icon and the amount text, so tapping either opens the same
        // dialog for this account.
        View.OnClickListener amountClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BalanceAdjustDialog balanceAdjustDialog = new BalanceAdjustDialog();
                balanceAdjustDialog.setAppViewUid(context.getString(R.string.app_view_uid));
                balanceAdjustDialog.setAccount(account);
                balanceAdjustDialog.setStrReq(strReq);
                balanceAdjustDialog.setPrefManager(prefManager);
                balanceAdjustDialog.setContext(context);
                balanceAdjustDialog.setAdapter(AdminBalanceDetailAdapter.this);
                // The cast throws ClassCastException if the context is not an AppCompatActivity.
                balanceAdjustDialog.show(((AppCompatActivity)context).getSupportFragmentManager(), TAG_BALANCE_ADJUST);
            }
        };

        holder.amountButton.setOnClickListener(amountClickListener);
        holder.amountText.setOnClickListener(amountClickListener);

        // A row rebound to another account starts collapsed.
        if (holder.itemView.getTag() != account) {
            Utility.collapse(holder.detailReport);
            holder.arrowView.setImageResource(R.drawable.ic_arrow_down_circle);
            // Storing the account object as the tag makes the check above compare by reference, so
            // rebinding the same object, for example after a notify, leaves the row expanded or
            // collapsed as it was.
            holder.itemView.setTag(account);
        }
        holder.headerReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The panel's current visibility decides the toggle, so the arrow icon follows the
                // real panel state rather than a separate flag.
                if (holder.detailReport.getVisibility() == View.VISIBLE) {
                    Utility.collapse(holder.detailReport);
                    holder.arrowView.setImageResource(R.drawable.ic_arrow_down_circle);
                } else {
                    Utility.expand(holder.detailReport);
                    holder.arrowView.setImageResource(R.drawable.ic_arrow_up_circle);
                }
            }
        });

        // The account's stored photo name is appended to the fixed user-photo base URL.
        String photoUrl = Utility.URL_USER_PHOTO + account.photo;
        Glide.with(context)
                .asBitmap()
                .load(photoUrl)
                .apply(Utility.centerCropRequestOptions())
                .into(new BitmapImageViewTarget(holder.photo){
                    @Override
                    protected void setResource(Bitmap resource) {
                        // Glide hands over the center-cropped bitmap here. Wrapping it in a
                        // circular RoundedBitmapDrawable draws it as a circle instead of a square.
                        RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                        circularBitmapDrawable.setCircular(true);
                        holder.photo.setImageDrawable(circularBitmapDrawable);
                    }
                });

        // Addresses of 25 or more characters get a narrower width of 9 ems; shorter ones get the
        // layout's free width back.
        if (account.email !=null && account.email.length()>=25){
            holder.emailText.setEms(9);
        } else {
            // setEms fixes both the minimum and the maximum width, so this branch resets both;
            // otherwise a recycled row would keep the 9-em limit.
            holder.emailText.setMinWidth(0);
            holder.emailText.setMaxWidth(Integer.MAX_VALUE);
        }
    }

    @Override
    public int getItemCount(){
        // Counts the live list, so the number of rows follows any change made to it.
        return accounts.size();
    }


}
