/*
 * Feeds a list view from an ArrayList of ListItem: getCount and getItem read the list directly,
 * getItemId returns the position itself, and getView builds each row from the
 * custom_notification_item layout, filling its message, title and date text views from the item at
 * that position.
 */
package mx.ixlavan.vehicular.fragments.notifications;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import mx.ixlavan.vehicular.R;

public class ListAdapter extends BaseAdapter
{
    private Context context;
    private ArrayList<ListItem> listItems;

    /**
     * textViewResourceId is accepted but never stored. The list is kept by reference, not copied,
     * so getCount and getView always read its current contents.
     */
    public ListAdapter(Context context, int textViewResourceId, ArrayList<ListItem> listItems) {
        this.listItems = listItems;
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ListItem item = listItems.get(position);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A new row is inflated on every call and convertView is never reused. Passing a null root
        // means layout params declared on the XML root are not applied.
        View view = inflater.inflate(R.layout.custom_notification_item, null);

        TextView text;
        TextView title;
        TextView date;

        text = (TextView) view.findViewById(R.id.item_message);
        title = (TextView) view.findViewById(R.id.item_title);
        date = (TextView) view.findViewById(R.id.item_date);

        text.setText(item.getMessage());
        title.setText(item.getTitle());
        date.setText(item.getDate());


        return view;
    }

    @Override
    public int getCount() {
        return listItems.size();
    }

    @Override
    public Object getItem(int position) {
        return listItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
