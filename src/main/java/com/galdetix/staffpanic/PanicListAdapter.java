/*
 * Feeds a list of Panic objects to a list view, one row per item in list order. getView reuses a
 * recycled row when one is offered and fills in the row number, type, description, a coloured
 * status label and a reformatted creation date. The list is kept by reference, so later changes to
 * it appear once the adapter is notified.
 */
package com.galdetix.staffpanic;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class PanicListAdapter extends BaseAdapter {

    private Context context;
    private List<Panic> panicHistoryInfoList;

    public PanicListAdapter(Context context, List<Panic> panicHistoryInfoList) {
        this.context = context;
        this.panicHistoryInfoList = panicHistoryInfoList;
    }

    @Override
    public int getCount() {
        return panicHistoryInfoList.size();
    }

    @Override
    public Object getItem(int position) {
        return panicHistoryInfoList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they do not stay stable if the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated only when no recycled view is offered; every field below is
        // overwritten either way.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.panic_list_item, parent, false);
        }

        TextView panicId = convertView.findViewById(R.id.panic_id);

        // Rows are numbered from 1 by position, not by any id of the panic.
        panicId.setText(String.valueOf(position + 1));

        TextView panicType = convertView.findViewById(R.id.panic_type);
        panicType.setText(panicHistoryInfoList.get(position).getPanicType());

        String description = panicHistoryInfoList.get(position).getPanicDescription();

        TextView panicDescription = convertView.findViewById(R.id.panic_description);
        panicDescription.setText(description);

        TextView panicStatus = convertView.findViewById(R.id.panic_status);
        String status = panicHistoryInfoList.get(position).getPanicStatus();
        //a recycled row may have been hidden for an unknown status
        panicStatus.setVisibility(View.VISIBLE);
        // Maps the status code to a label and a colour: 0 pending, 1 rejected, 2 completed, 3 in
        // progress. Any other value is hidden.
        switch (status) {
            case "0":
                status = "Pending";
                panicStatus.setTextColor(Color.parseColor("#FFA500"));
                break;
            case "1":
                status = "Rejected";
                panicStatus.setTextColor(Color.RED);
                break;
            case "2":
                status = "Completed";
                panicStatus.setTextColor(Color.BLUE);
                break;
            case "3":
                status = "In Progress";
                panicStatus.setTextColor(Color.GREEN);
                break;
            default:
                status = "Unresolved";
                panicStatus.setVisibility(View.INVISIBLE);
                break;
        }
        panicStatus.setText(StringUtils.capitalize(status));

        String dateCreated = panicHistoryInfoList.get(position).getPanicDateCreated();
        // Expects dates as year-month-day hour:minute:second and shows them as abbreviated month,
        // day and year; text that fails to parse is shown as received.
        SimpleDateFormat fm = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
        try {
            //set date format
            Date tempDateCreated = fm.parse(dateCreated);
            SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy");
            String finalDateCreated = sdf.format(tempDateCreated);

            TextView panicDate = convertView.findViewById(R.id.panic_date);
            panicDate.setText(finalDateCreated);
        } catch (ParseException e) {
            //fall back to the raw date
            TextView panicDate = convertView.findViewById(R.id.panic_date);
            panicDate.setText(panicHistoryInfoList.get(position).getPanicDateCreated());
        }

        return convertView;
    }
}
