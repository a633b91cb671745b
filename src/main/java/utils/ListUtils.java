package utils;

import com.galridex.reader.entities.BookEntity;

import java.util.ArrayList;
import java.util.List;

/** Lists of store items. */
public final class ListUtils {

    private ListUtils() {
    }

    /** A page's items ready for a list: a new list without empty entries (none when data is null). */
    public static ArrayList<BookEntity> merge(AppSession session, List<BookEntity> data) {
        ArrayList<BookEntity> books = new ArrayList<BookEntity>();
        if (data != null) {
            for (BookEntity book : data) {
                if (book != null) {
                    books.add(book);
                }
            }
        }
        return books;
    }
}
