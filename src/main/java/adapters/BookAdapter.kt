/*
 * Backs a RecyclerView with a mutable list of books in which a null entry stands for a loading
 * row. getItemViewType maps null to type 1 and a book to type 0. onCreateViewHolder inflates the
 * matching layout, and onBindViewHolder fills only book rows. Paging code calls addLoadingItem
 * before a fetch, then removeLoadingItem and addBooks with the new page. Each of these notifies
 * just the changed range, so existing rows keep their views.
 */
package adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galridex.learn.reader.R
import com.galridex.reader.entities.BookEntity

/**
 * A store list's items, one row each (title, author, price when showPrice), with a loading row at
 * the end while the next page is fetched. The page event names the list the rows belong to.
 */
class BookAdapter(
    private val context: Context,
    val books: ArrayList<BookEntity?>,
    private val vertical: Boolean,
    private val showPrice: Boolean,
    val pageEvent: Map<String, Any?>?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private class BookHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.any_feed_book_title)
        val subtitle: TextView = view.findViewById(R.id.any_feed_book_subtitle)
    }

    /**
     * Type 1 is the loading row; onCreateViewHolder and onBindViewHolder key on the same null
     * check.
     */
    override fun getItemViewType(position: Int) = if (books[position] == null) 1 else 0

    override fun getItemCount() = books.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(context)
        if (viewType == 1) {
            return object : RecyclerView.ViewHolder(inflater.inflate(R.layout.any_feed_loading_item, parent, false)) {}
        }
        val view = inflater.inflate(R.layout.any_feed_book_item, parent, false)
        // In a horizontal list each card takes its content's width instead of the layout's width.
        if (!vertical) view.layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
        return BookHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val book = books[position] ?: return
        holder as BookHolder
        holder.title.text = book.title
        // Price is null when hidden, and listOfNotNull then drops it. For example, author "Ann"
        // with price "0" shows "Ann · Free", and an empty author leaves just the price.
        val price = if (!showPrice) null else if (book.price.isNullOrEmpty() || book.price == "0") "Free" else book.price
        holder.subtitle.text = listOfNotNull(book.author?.takeIf { it.isNotEmpty() }, price).joinToString(" · ")
    }

    fun addBooks(list: List<BookEntity>) {
        val start = books.size
        books.addAll(list)
        notifyItemRangeInserted(start, list.size)
    }

    fun clearBooks() {
        books.clear()
        notifyDataSetChanged()
    }

    fun addLoadingItem() {
        books.add(null)
        notifyItemInserted(books.size - 1)
    }

    fun removeLoadingItem() {
        // Searches from the end, where addLoadingItem puts the null; with no loading row nothing
        // changes.
        val index = books.lastIndexOf(null)
        if (index >= 0) {
            books.removeAt(index)
            notifyItemRemoved(index)
        }
    }
}
