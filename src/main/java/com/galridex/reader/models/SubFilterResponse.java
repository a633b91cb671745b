package com.galridex.reader.models;

import com.galridex.reader.entities.BookEntity;

import java.util.List;

/** One page of a store list (the subFilters endpoint's "sub-home"): the items and how many match in all. */
public class SubFilterResponse {

    private final SubHome subHome;

    public SubFilterResponse(SubHome subHome) {
        this.subHome = subHome;
    }

    public SubHome getSubHome() {
        return subHome;
    }

    public static class SubHome {

        private final int total;
        private final List<BookEntity> data;

        public SubHome(int total, List<BookEntity> data) {
            this.total = total;
            this.data = data;
        }

        public int getTotal() {
            return total;
        }

        public List<BookEntity> getData() {
            return data;
        }
    }
}
