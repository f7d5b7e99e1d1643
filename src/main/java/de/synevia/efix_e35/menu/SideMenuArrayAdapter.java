package de.synevia.efix_e35.menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.synevia.efix_e35.R;

import java.util.ArrayList;

/**
 * Adapter for the side menu list. Each row shows a SideMenuItem's caption, text colour and symbol.
 */
public class SideMenuArrayAdapter extends ArrayAdapter<SideMenuItem> {

	private Context context;

	private static class ViewHolder {
		TextView tvCaption;
		ImageView ivSymbol;
	}

	public SideMenuArrayAdapter(Context context, ArrayList<SideMenuItem> smi) {
		// Layout id 0 only works because getView is overridden and inflates drawer_list_item
		// itself.
		super(context, 0, smi);
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Get the data item for this position
		SideMenuItem smi = getItem(position);
		// Check if an existing view is being reused, otherwise inflate the view
		ViewHolder viewHolder; // view lookup cache stored in tag
		// A null convertView means no row can be recycled, so the row is inflated and its views
		// are looked up once and cached in the tag.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			// attachToRoot is false because the list adds the row to parent itself.
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.drawer_list_item, parent, false);
			viewHolder.tvCaption = (TextView) convertView.findViewById(R.id.tvCaption);
			viewHolder.ivSymbol = (ImageView) convertView.findViewById(R.id.ivSymbol);
			convertView.setTag(viewHolder);
		} else {
			// Recycled rows always carry the ViewHolder set when they were inflated.
			viewHolder = (ViewHolder) convertView.getTag();
		}
		//set content
		viewHolder.tvCaption.setText(smi.caption);
		// textColor is a colour value, not a resource id.
		viewHolder.tvCaption.setTextColor(smi.textColor);
		viewHolder.ivSymbol.setImageDrawable(context.getResources().getDrawable(smi.drawableId));

		// Return the completed view to render on screen
		return convertView;
	}

}
