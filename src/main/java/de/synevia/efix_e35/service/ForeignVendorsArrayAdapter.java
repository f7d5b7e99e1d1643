/*
 * Binds a list of vendors to single_foreign_vendor_item rows. A view holder stored in each row's
 * tag lets a recycled row skip the view lookups. Each row shows only the vendor's state, or its
 * region when the state is null or empty; the name view is hidden.
 */
package de.synevia.efix_e35.service;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.synevia.efix_e35.R;

import java.util.List;

public class ForeignVendorsArrayAdapter extends ArrayAdapter
{
    /**
     * The same list is handed to super, so ArrayAdapter's count and this lookup always read one
     * list.
     */
    private List<Vendor> mArrayList;
    private Context mContext;

    static class ForeignVendorViewHolder
    {
        TextView tvCountry;
        TextView tvName;
    }

    public ForeignVendorsArrayAdapter(Context context, int resource, List<Vendor> objects)
    {
        super(context, resource, objects);
        this.mArrayList = objects;
        this.mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View viewRow = convertView;
        final ForeignVendorViewHolder holder;

        if (viewRow == null)
        {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            viewRow = inflater.inflate(R.layout.single_foreign_vendor_item, parent, false);
            holder = new ForeignVendorViewHolder();
            holder.tvCountry = (TextView) viewRow.findViewById(R.id.tvVendorCountry);
            holder.tvName = (TextView) viewRow.findViewById(R.id.tvVendorName);
            // getView reads this tag back when it receives a recycled row.
            viewRow.setTag(holder);
        } else
        {
            holder = (ForeignVendorViewHolder) viewRow.getTag();
        }

        Vendor vendor = mArrayList.get(position);
        // Hidden on every bind, so a recycled row never shows a name.
        holder.tvName.setVisibility(View.GONE);

        // Same state-then-region rule as the contact page: a null or empty state shows the region.
        if(vendor.getState() != null && !vendor.getState().equals("")) holder.tvCountry.setText(vendor.getState());
        else holder.tvCountry.setText(vendor.getRegion());


        return viewRow;

    }
}
