/*
 * Pages through assessment reports, with one AssessmentReportFragment per report and each tab
 * titled with the report's title. Each fragment receives its report entity, serialized into the
 * arguments bundle under REPORT_ENTITY, and a SHOW_MESSAGE_FLAG that is true only when the list
 * holds a single report.
 */
package com.galridex.reader.adapters;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.galridex.reader.entities.AssessmentReportEntity;
import com.galridex.reader.fragments.AssessmentReportFragment;

import java.util.ArrayList;

public class AssessmentReportPagerAdapter extends FragmentPagerAdapter {
    private ArrayList<AssessmentReportEntity> reportsData;

    public AssessmentReportPagerAdapter(FragmentManager fm, ArrayList<AssessmentReportEntity> mReportsData) {
        super(fm);
        this.reportsData = mReportsData;
    }

    @Override
    public Fragment getItem(int position) {
        AssessmentReportFragment reportFragment = new AssessmentReportFragment();
        Bundle bundle = new Bundle();
        // Each page receives its own entity through the arguments bundle, so it is serialized
        // rather than shared by reference.
        bundle.putSerializable("REPORT_ENTITY", reportsData.get(position));

        // With two or more reports, every page gets false. A lone report gets true.
        if (reportsData.size() > 1) {
            bundle.putBoolean("SHOW_MESSAGE_FLAG", false);
        } else {
            bundle.putBoolean("SHOW_MESSAGE_FLAG", true);
        }

        reportFragment.setArguments(bundle);
        return reportFragment;
    }

    @Override
    public int getCount() {
        return reportsData.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return reportsData.get(position).getReportTitle();
    }
}
