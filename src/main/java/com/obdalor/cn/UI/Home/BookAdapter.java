/*
 * Shows a list of BookInfo entries in a RecyclerView, one text row per book, and reports row
 * clicks to an optional listener. The framework calls onCreateViewHolder and onBindViewHolder,
 * which hand off to the typed createItemViewHolder and bindItemViewHolder methods. The books list
 * and click listener are read at bind and click time, so either can be replaced after
 * construction.
 */
package com.obdalor.cn.UI.Home;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obdalor.cn.R;
import com.obdalor.cn.UI.Shared.RecyclerView.OnItemClickListener;
import com.obsalin.watch2.Iflytek.Model.Study.BookInfo;

import java.util.List;

public class BookAdapter extends RecyclerView.Adapter {
    private Context context;
    private List<BookInfo> books;
    private OnItemClickListener itemClickListener;

    public BookAdapter(Context context, List<BookInfo> books) {
        this.context = context;
        this.books = books;
    }

    /**
     * Inflates the book_holder layout without attaching it, since the RecyclerView adds the view
     * itself.
     */
    public BookViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.book_holder, parent, false);
        return new BookViewHolder(view);
    }

    public void bindItemViewHolder(BookViewHolder holder, int position) {
        BookInfo book = books.get(position);

        // Inserts the book's getBook() value into the study_book_num format string from resources.
        String bookType = String.format(context.getString(R.string.study_book_num), book.getBook());
        holder.titleView.setText(bookType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItemViewHolder((BookViewHolder)holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public int getItemCount() {
        // A null list shows as an empty list instead of throwing.
        return books == null ? 0 : books.size();
    }

    public void setItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * Swaps the list reference without notifying the RecyclerView, so the caller must request a
     * refresh for rows to change.
     */
    public void setBooks(List<BookInfo> books) {
        this.books = books;
    }

    public class BookViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;

        public BookViewHolder(View itemView) {
            super(itemView);
            // Each holder has its own click handler, so clicks report the holder's position and
            // not a position saved at bind time.
            titleView = (TextView)itemView.findViewById(R.id.title);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(itemClickListener != null) {
                        // getAdapterPosition() gives the row's current position when the click
                        // happens, and the null check makes the listener optional.
                        itemClickListener.onItemClick(v, getAdapterPosition());
                    }
                }
            });
        }
    }
}
