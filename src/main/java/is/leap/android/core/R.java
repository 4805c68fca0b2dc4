package is.leap.android.core;

public final class R {
    private R() {
    }

    public static final class id {
        public static final int leap_dialog_root = 2131230893;

        private id() {
        }
    }
}
