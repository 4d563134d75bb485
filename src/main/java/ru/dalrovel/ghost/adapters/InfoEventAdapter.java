/*
 * Shows log events as a list grouped by day. addEvent keeps the list ordered by each event's
 * index, and getView gives each row a day header when it starts a run of equal date strings and a
 * bottom layout when the next row's date differs. The header joins the date string to its weekday,
 * parsed with the shared dd.MM.yyyy format.
 */
package ru.dalrovel.ghost.adapters;

import android.content.Context;
import android.graphics.Color;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import util.log.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ru.dalrovel.ghost.logs.Event;
import ru.tecel.fancontrol.R;

public class InfoEventAdapter extends BaseAdapter{
    Context context;
    /**
     * Used only to parse date strings for the header's weekday.
     */
    SimpleDateFormat sdfs;
    SparseArray<String> textCache = new SparseArray<String>();
    SparseArray<Event> eventCache = new SparseArray<Event>();
    ArrayList<Event> events;
    Date parsedDate;

    public InfoEventAdapter(Context context) {
        this.context = context;
        if (this.events == null) {
            this.events = new ArrayList<Event>();
        }

        sdfs = new SimpleDateFormat("dd.MM.yyyy");
    }

    /**
     * Inserts one event at a time, so the list is renotified after every event.
     */
    public void addEvents(List<Event> events) {
        for (int i = 0; i < events.size(); ++i) {
            this.addEvent(events.get(i));
        }
    }

    /**
     * Linear insertion that keeps events sorted by ascending index: the new event goes before the
     * first one with a larger index, so equal indexes keep arrival order. Indexes 2, 5, 9 plus a
     * new 5 scan past 2 and the existing 5, then insert before 9, giving 2, 5, 5, 9.
     */
    public void addEvent(Event event) {
        if (this.events == null) {
            this.events = new ArrayList<Event>();
        }
        boolean add = false;

        for (int i = 0; i < this.events.size(); ++i) {
            Event e = this.events.get(i);


                if (event.getIndex() < e.getIndex()) {
                    this.events.add(i, event);
                    add = true;
                    break;
                }




        }
        if (!add) {
            this.events.add(event);
        }

        notifyDataSetChanged();
    }

    public void clear() {
        this.events = new ArrayList<Event>();
        notifyDataSetChanged();
    }

    public int getCount() {
        return events.size();
    }

    public Object getItem(int pos) {
        return events.get(pos);

    }

    public long getItemId(int pos) {
        // Returns the event type, so rows of the same type share an id.
        return events.get(pos).getEventType();
    }

    public View getView(int i, View view, ViewGroup viewGroup) {
        InfoEventItemViewContainer container = null;
        Event ev = events.get(i);

        // A view without a holder tag is not reused; a fresh row is inflated instead.
        if ((view != null) && (view.getTag() != null)) {
            container = (InfoEventItemViewContainer)view.getTag();
        }
        if (container == null) {

                view = View.inflate(context, R.layout.info_event_item, null);
                container = new InfoEventItemViewContainer();

                container.topLayout = (LinearLayout) view.findViewById(R.id.info_event_top);
                container.dayLabel = (TextView) view.findViewById(R.id.infoEventTextToday);
                container.bottomLayout = (LinearLayout) view.findViewById(R.id.info_event_bottom);
                container.timeView = (TextView) view.findViewById(R.id.info_event_item_time);
                container.descView = (TextView) view.findViewById(R.id.info_event_item_desc);

                view.setTag(container);

        }

        if (ev != null) {
            // The header is hidden only when the previous row has an identical date string, so
            // grouping works by adjacency: dates A, A, B show header, none, header, and equal
            // dates split by another date each get a header.
            if ((i != 0) && ((i-1>=0) && (ev.getDateString().compareTo(events.get(i - 1).getDateString()) == 0))) {
                if (container.topLayout != null) {
                        container.topLayout.setVisibility(View.GONE);
                }
            } else {
                // Reset before parsing so that a failed parse never shows the weekday of an
                // earlier row.
                parsedDate = null;
                try {
                    parsedDate =  sdfs.parse(ev.getDateString());
                } catch (ParseException e) {
                    Logger.error(e);
                }

                if (container.topLayout != null) {
                    container.topLayout.setVisibility(View.VISIBLE);
                }
                if (container.dayLabel != null) {
                    if (parsedDate != null) {
                        SimpleDateFormat simpleDateformat = new SimpleDateFormat("EEEE",Locale.getDefault());
                        container.dayLabel.setText(ev.getDateString().trim()+" - "+simpleDateformat.format(parsedDate).toUpperCase(Locale.getDefault()));
                    } else {
                        container.dayLabel.setText(R.string.event_date_was_not_set);
                    }
                }
            }

            if(container.bottomLayout != null){
                // The bottom layout closes a group: it shows only when a next row exists with a
                // different date string, so the last row and rows inside a group hide it.
                if((i+1)<events.size() && ev.getDateString().compareTo(events.get(i + 1).getDateString()) != 0){
                    container.bottomLayout.setVisibility(View.VISIBLE);
                }else{
                    container.bottomLayout.setVisibility(View.GONE);
                }
            }


            // Events without a date get an empty time, so a recycled row does not keep another
            // event's time.
            if ((container.timeView != null) && (ev.isDateSet())) {
                container.timeView.setText(ev.getTimeString());
            } else {
                container.timeView.setText("");
            }
            if (container.descView != null) {
                container.descView.setText(ev.getDescription());
                // Types 128 and above are drawn in red, the rest in black.
                if (ev.getEventType() >= 128) {
                    container.descView.setTextColor(Color.RED);
                } else {
                    container.descView.setTextColor(Color.BLACK);
                }
            }

        }


        return view;
    }

    public class InfoEventItemViewContainer {
        public LinearLayout topLayout;
        public TextView dayLabel;
        public LinearLayout bottomLayout;
        public TextView timeView;
        public TextView descView;

    }

}
