package res;

import com.galridex.learn.reader.R;

/** id ids the files read through res.IdResources, from the app's R. */
public abstract class IdResources {

    // ==== home (issue 3) ====
    public static int txt_terms_desc = R.id.txt_terms_desc;
    public static int btn_accept = R.id.btn_accept;
    // ==== end home ====
}
