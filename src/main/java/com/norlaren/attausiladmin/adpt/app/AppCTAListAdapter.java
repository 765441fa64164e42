/*
 * Turns a list of call-to-action entries into styled buttons. getView reuses or inflates the row,
 * finds cta_button, sets its label and applies the app's background, colour and font. A tap hands
 * the entry, a new PrefManager, the shared strReq and the app to Utility.CTAOnClick, which
 * performs the action. The adapter reads the list it was given, so changes made to that list
 * appear after notifyDataSetChanged.
 */
package com.norlaren.attausiladmin.adpt.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.volley.toolbox.StringRequest;
import com.norlaren.attausiladmin.R;
import com.norlaren.attausiladmin.hlp.PrefManager;
import com.norlaren.attausiladmin.hlp.Utility;
import com.norlaren.attausiladmin.model.App;
import com.norlaren.attausiladmin.model.CTAButton;

import java.util.ArrayList;

/**
 * A button per call-to-action of a component; a tap runs it.
 */
public class AppCTAListAdapter extends ArrayAdapter<CTAButton> {
    private final int resource;
    private final ArrayList<CTAButton> ctas;
    private final App app;
    /**
     * Supplied by the caller and passed through unchanged to every button's click.
     */
    private final StringRequest strReq;

    public AppCTAListAdapter(Context context, int resource, ArrayList<CTAButton> ctas, App app, StringRequest strReq) {
        super(context, resource, ctas);
        this.resource = resource;
        this.ctas = ctas;
        this.app = app;
        this.strReq = strReq;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        final CTAButton cta = ctas.get(position);
        // A recycled row is reused, so the label and styling below are set again on every bind.
        View view = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(resource, parent, false);
        Button ctaButton = view.findViewById(R.id.cta_button);
        ctaButton.setText(cta.label);
        Utility.changeBackgroundColor(getContext(), ctaButton);
        Utility.changeTextColorFont(getContext(), ctaButton);
        // The listener is replaced on each bind so that a recycled button runs the action of the
        // row it now shows.
        ctaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utility.CTAOnClick(getContext(), cta, new PrefManager(getContext()), strReq, app);
            }
        });
        return view;
    }

    @Override
    public int getCount() {
        return ctas.size();
    }
}
