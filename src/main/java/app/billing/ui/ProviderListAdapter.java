/*
 * Shows billing providers in a list whose rows give the store name and an image, and are disabled
 * when their provider is not ready.
 */
package app.billing.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanevex.brilera.R;

import java.util.List;

import app.billing.BillingProvider;

public class ProviderListAdapter extends ArrayAdapter<BillingProvider> {
    public final Activity activity;
    /**
     * The same list given to the superclass, so the positions getView receives index into it
     * directly.
     */
    public List<BillingProvider> items;

    public ProviderListAdapter(Activity activity, List<BillingProvider> items) {
        super(activity, R.layout.provider_list, items);

        this.activity=activity;
        this.items=items;
    }

    @Override
    public View getView(int position,View view,ViewGroup parent) {
        LayoutInflater inflater=activity.getLayoutInflater();
        View rowView=inflater.inflate(R.layout.provider_list, null,true);

        BillingProvider provider = items.get(position);

        TextView txtTitle = (TextView) rowView.findViewById(R.id.txt);
        ImageView imageView = (ImageView) rowView.findViewById(R.id.img);
        txtTitle.setText(provider.getStoreName());

        // The value from getApiVersion is used as the drawable resource id for the row image.
        imageView.setImageResource(provider.getApiVersion());
        rowView.setEnabled(provider.isReady());
        return rowView;
    }
}
