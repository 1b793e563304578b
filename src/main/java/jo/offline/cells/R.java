package jo.offline.cells;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_cell = 0x7f010000;
        public static int observer_logo = 0x7f010001;

        private drawable() {
        }
    }
    public static final class xml {
        public static int data_extraction_rules = 0x7f020000;
        private xml() {}
    }}
