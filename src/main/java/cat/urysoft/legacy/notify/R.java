package cat.urysoft.legacy.notify;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static final int icon = 0x7f010000;

        private drawable() {
        }
    }
}
