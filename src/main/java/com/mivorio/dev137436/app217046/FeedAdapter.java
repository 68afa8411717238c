/*
 * Binds rows of a feed cursor to RecyclerView rows. The activity swaps cursors with setCursor,
 * which refreshes the whole list. The count treats a null or closed cursor as empty. Binding moves
 * the cursor to the row's position, reads four columns by name, formats the date for display and
 * loads the thumbnail with Glide.
 */
package com.mivorio.dev137436.app217046;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.mivorio.dev137436.app217046.FeedContract.VideosTable;

import java.text.DateFormat;
import java.util.Date;

/**
 * The videos of the cursor the activity's loader delivers, one feed_row each. The loader owns the
 * cursor, so it is never closed here.
 */
public class FeedAdapter extends RecyclerView.Adapter<FeedAdapter.ViewHolder> {
    private final Context context;
    private Cursor cursor;

    /**
     * Looks up the four child views once per inflated row, so binding does no findViewById calls.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView thumbnail;
        final TextView title;
        final TextView description;
        final TextView date;

        ViewHolder(final View row) {
            super(row);
            thumbnail = row.findViewById(R.id.feed_thumbnail);
            title = row.findViewById(R.id.feed_title);
            description = row.findViewById(R.id.feed_description);
            date = row.findViewById(R.id.feed_date);
        }
    }

    public FeedAdapter(final Context context) {
        this.context = context;
    }

    /**
     * @param cursor rows with title, description, pubdate and thumb; null empties the list
     */
    public void setCursor(final Cursor cursor) {
        this.cursor = cursor;
        // A full refresh, because a new cursor may differ in every row and no per-row change is
        // known.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A closed cursor counts as empty, so a cursor that its loader closed before a
        // setCursor(null) call is never read.
        return (cursor == null || cursor.isClosed()) ? 0 : cursor.getCount();
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.feed_row, parent, false);
        return new ViewHolder(row);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // When the position cannot be reached, the holder keeps whatever a previous bind put in
        // it.
        if (!cursor.moveToPosition(position))
            return;

        // getColumnIndexOrThrow throws IllegalArgumentException when a column is missing, so the
        // cursor must include title, description, pubdate and thumb.
        holder.title.setText(cursor.getString(cursor.getColumnIndexOrThrow(VideosTable.TITLE)));
        holder.description.setText(cursor.getString(cursor.getColumnIndexOrThrow(VideosTable.DESCRIPTION)));
        holder.date.setText(displayDate(cursor.getString(cursor.getColumnIndexOrThrow(VideosTable.PUBDATE))));

        String thumb = cursor.getString(cursor.getColumnIndexOrThrow(VideosTable.THUMB));
        if (thumb != null && !thumb.isEmpty()) {
            // Loading into a recycled view replaces that view's earlier request, so an old
            // thumbnail cannot land on a new row.
            Glide.with(context).load(thumb).into(holder.thumbnail);
        } else {
            // Also empties the view: the cleared request sets its (null) placeholder.
            Glide.clear(holder.thumbnail);
        }
    }

    /** The stored date in the user's locale; text that is not a stored date is shown as it is. */
    private static String displayDate(final String pubdate) {
        Date date = DateUtils.parse(pubdate);
        if (date == null)
            return pubdate;
        // The formatter is built on each call, so it follows the current default locale with a
        // medium date and a short time.
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(date);
    }
}
