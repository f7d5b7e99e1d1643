/*
 * Binds each tour in the list to a history row that shows its name and its start date, with edit
 * and delete icons. getView inflates the row layout only when no recycled row is offered and keeps
 * the looked-up child views in a ViewHolder stored as the row's tag, so later binds skip
 * findViewById. Both icons carry the tour's id, and a tap passes it to the main activity's
 * edit-name or delete dialog.
 */
package de.synevia.efix_e35.tour;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.synevia.efix_e35.E3XApplication;
import de.synevia.efix_e35.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

//-----------------------------------------------------------------------------
public class TourHistoryArrayAdapter extends ArrayAdapter<Tour> {

    private final Context context;
    /**
     * The same list handed to the superclass, and getView reads tours from it by position, so
     * changes to the caller's list show up here.
     */
    private final ArrayList<Tour> filteredTourItems;

    //-----------------------------------------------------------------------------
    public TourHistoryArrayAdapter(Context context, ArrayList<Tour> values) {
        super(context, 0, values);
        filteredTourItems = values;
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        // position must be a valid index into filteredTourItems, otherwise get throws.
        final Tour tour = filteredTourItems.get(position);

        // A null convertView means there is no recycled row. The layout is inflated with
        // attachToRoot false because the list view adds the row itself.
        if (convertView == null) {
            holder = new ViewHolder();

            convertView = LayoutInflater.from(getContext()).inflate(R.layout.tour_history_list_item, parent, false);
            holder.tvDate = (TextView) convertView.findViewById(R.id.tvDate);
            holder.tvTourName = (TextView) convertView.findViewById(R.id.tvTourName);
            holder.ivEdit = (ImageView) convertView.findViewById(R.id.ivEdit);
            holder.ivDelete = (ImageView) convertView.findViewById(R.id.ivDelete);
            convertView.setTag(holder);
        } else {
            // A recycled row already carries the holder that was set as its tag when it was first
            // inflated.
            holder = (ViewHolder) convertView.getTag();
        }

        // Declared final so the anonymous click listeners below can capture it.
        final long tourID = tour.getTourId();
        long startTime = tour.getStartTime();
        double tourDist = tour.getTourDist();

        String tourName = tour.getTourName();

        double distInKmD = Math.round(tourDist / 100.0);
        String time = String.format("%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(tour.getTourTime()),
                TimeUnit.MILLISECONDS.toMinutes(tour.getTourTime()) -
                        TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(tour.getTourTime()))
        );
        time = String.format(":%02d",
                TimeUnit.MILLISECONDS.toSeconds(tour.getTourTime()) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(tour.getTourTime()))
        );

        double avgSpeed = tour.getAvgSpeed();

        int effectiveUnit = E3XApplication.getApplication().getActiveUnit();

        holder.tvTourName.setText(tourName);

        // Day, month and four-digit year separated by dots, built from the epoch milliseconds in
        // the device's default time zone.
        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");
        Date date = new Date(startTime);
        String dateAsString = format.format(date);

        holder.tvDate.setText(dateAsString);

        // Tags and listeners are set again on every bind because a recycled row may last have
        // shown a different tour.
        holder.ivEdit.setTag(tourID);
        holder.ivDelete.setTag(tourID);

        holder.ivEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                E3XApplication.getApplication().getMainActivity().showEditTourNameDialog(tourID);
            }
        });

        holder.ivDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                E3XApplication.getApplication().getMainActivity().showDeleteTourNameDialog(tourID);
            }
        });

        return convertView;
    }

    //-----------------------------------------------------------------------------
    @SuppressWarnings("FieldCanBeLocal")
    private static class ViewHolder {

        /**
         * The fields are filled once per inflated row and are reused for every tour that row later
         * shows.
         */
        TextView tvDate;
        TextView tvTourName;
        ImageView ivEdit;
        ImageView ivDelete;

    }
}
