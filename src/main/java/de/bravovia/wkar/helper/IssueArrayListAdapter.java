/*
 * Adapter that fills list rows with an issue's title, its release date rewritten as day, German
 * month name and year, and its thumbnail. It works directly on the list it was given, and
 * updateIssueList refills that list in place and asks the view to redraw.
 */
package de.bravovia.wkar.helper;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.bravovia.wkar.R;
import de.bravovia.wkar.model.Issue;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class IssueArrayListAdapter extends BaseAdapter {
    /**
     * This is the caller's list itself, not a copy, so updateIssueList also changes the list the
     * caller holds.
     */
    private final ArrayList mData;

    public IssueArrayListAdapter(ArrayList<Issue> data) {
        mData = data;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Issue getItem(int position) {
        return (Issue) mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports the same id, 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View result;

        // A recycled row is reused as is; all three fields are overwritten below, so nothing from
        // its previous issue remains.
        if (convertView == null) {
            result = LayoutInflater.from(parent.getContext()).inflate(R.layout.issue_list_view_item, parent, false);
        } else {
            result = convertView;
        }

        Issue issue = getItem(position);
        // Issue Title
        ((TextView) result.findViewById(R.id.issue_title_line)).setText(issue.getTitle());
        // Date of Release
        ((TextView) result.findViewById(R.id.issue_date_line)).setText(formatDate(issue.getDate()));
        // Thumbnail image
        ((ImageView) result.findViewById(R.id.issue_img)).setImageBitmap(issue.getThumb());

        return result;
    }

    /**
     * Clearing happens first, so passing the adapter's own list leaves it empty.
     */
    public void updateIssueList(ArrayList issues) {
        mData.clear();
        mData.addAll(issues);
        notifyDataSetChanged();
    }

    /**
     * Parses a year-month-day string and rewrites it as a two-digit day, a dot, the full German
     * month name and the year. On a ParseException the raw string is returned unchanged, so
     * unexpected formats still display.
     */
    private String formatDate(String rawDate) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat targetFormat = new SimpleDateFormat("dd. MMMM yyyy", new DateFormatSymbols(Locale.GERMANY));
        String dateString = rawDate;
        try {
            Date d = sdf.parse(rawDate);
            dateString = targetFormat.format(d.getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return dateString;
    }

}
