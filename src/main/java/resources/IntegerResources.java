package resources;

import com.galridex.learn.reader.R;

/** Integer resources that the files read through this holder, from the app's R. */
public abstract class IntegerResources {
    public static int assessment_catagory_columns = R.integer.assessment_catagory_columns;
}
