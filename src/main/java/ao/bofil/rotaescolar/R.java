package ao.bofil.rotaescolar;

/** Application-level symbol table that mirrors generated resource IDs. */
public final class R {

    /** Resource identifiers for string constants. */
    public static final class string {
        public static int app_name = 2131558428;
        public static int sair = 2131558429;

        private string() {}
    }

    /** Resource identifiers for the application theme. */
    public static final class style {
        public static int Theme_BofilRotaEscolar = 2131624205;

        private style() {}
    }

    /** Resource identifiers for XML descriptors. */
    public static final class xml {
        public static int backup_rules = 2131755008;
        public static int data_extraction_rules = 2131755009;

        private xml() {}
    }

    /** Resource identifiers for drawable assets. */
    public static final class drawable {
        public static int ic_launcher_background = 2131165298;
        public static int ic_launcher_foreground = 2131165299;
        public static int logo_bofil = 2131165300;

        private drawable() {}
    }

    /** Resource identifiers for launcher icons. */
    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_background = 2131492865;
        public static int ic_launcher_foreground = 2131492866;
        public static int ic_launcher_round = 2131492867;

        private mipmap() {}
    }

    private R() {}
}
