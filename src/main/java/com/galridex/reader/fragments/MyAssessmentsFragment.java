package com.galridex.reader.fragments;

/** A "My Assessments" tab: "Recent", "All Assessments" or "Upcoming" (tests not yet started). */
public class MyAssessmentsFragment extends OwnedItemListFragment {

    @Override
    String itemType() {
        return "assessments";
    }

    @Override
    String filterFor(String tabTitle) {
        if (tabTitle.equals("Recent")) {
            return "recent";
        } else if (tabTitle.equals("Upcoming")) {
            return "upcoming";
        }
        return "";
    }
}
