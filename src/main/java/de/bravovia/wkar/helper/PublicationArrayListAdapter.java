/*
 * Adapter that shows each publication's title, issue count text and thumbnail in a list row, and
 * colours the active publication's title with the brand colour when not in single-pane mode. It
 * holds the caller's list itself, and updatePublicationList refills it in place before asking the
 * view to redraw.
 */
package de.bravovia.wkar.helper;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.bravovia.wkar.R;
import de.bravovia.wkar.model.Publication;

import java.util.ArrayList;

public class PublicationArrayListAdapter extends BaseAdapter {
    private final ArrayList mData;
    private Context context;
    /**
     * In single-pane mode no row is highlighted, not even the active one.
     */
    private Boolean singlePaneMode = false;

    public PublicationArrayListAdapter(ArrayList<Publication> data, Boolean singlePaneMode, Context context) {
        mData = data;
        this.singlePaneMode = singlePaneMode;
        this.context = context;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Publication getItem(int position) {
        return (Publication) mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are the publication ids from the data, not positions.
        return ((Publication) mData.get(position)).getPublicationId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View result;

        // Recycled rows are reused, which is why the title colour is set in both branches below;
        // otherwise a row that once showed the active publication would keep its highlight.
        if (convertView == null) {
            result = LayoutInflater.from(parent.getContext()).inflate(R.layout.pub_list_view_item, parent, false);
        } else {
            result = convertView;
        }

        Publication pub = getItem(position);
        // The flag comes from the Publication, which JSONParser.setActivePublication keeps in
        // step; in the else branch the later white setting replaces text_primary, so other titles
        // show white.
        Boolean active = pub.getActive();
        // Publication Name
        ((TextView) result.findViewById(R.id.pub_title_line)).setText(pub.getTitle());
        // Number of available Issues to download
        ((TextView) result.findViewById(R.id.pub_issuescount_line)).setText(pub.getIssuesCountAsText());
        // Thumbnail image
        ((ImageView) result.findViewById(R.id.pub_img)).setImageBitmap(pub.getThumb());
        // Color of active publication
        if (active && singlePaneMode == false) {
            ((TextView) result.findViewById(R.id.pub_title_line)).setTextColor(context.getResources().getColor(R.color.brand_active));
        } else {
            ((TextView) result.findViewById(R.id.pub_title_line)).setTextColor(context.getResources().getColor(R.color.text_primary));
            ((TextView) result.findViewById(R.id.pub_title_line)).setTextColor(Color.WHITE);
        }
        return result;
    }

    /**
     * Clears before adding, so passing the adapter's own list empties it.
     */
    public void updatePublicationList(ArrayList pubList) {
        mData.clear();
        mData.addAll(pubList);
        notifyDataSetChanged();
    }
}
