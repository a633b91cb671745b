package design;

/**
 * The ids that the community module reads through design.R (the Material design library's R under
 * a shorter name): the bottom sheet dialog's container is Material's design_bottom_sheet.
 */
public final class R {

    private R() {
    }

    public static final class id {
        public static int bottom_sheet = com.google.android.material.R.id.design_bottom_sheet;
    }
}
