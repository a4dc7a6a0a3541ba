package app.pelronex.ayudante;

/** Identificadores de recursos de la aplicacion. */
public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 0x7f040000;
        private string() {}
    }

    public static final class drawable {
        public static int ic_frente = 0x7f020000;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f030000;
        private mipmap() {}
    }

    public static final class color {
        public static int naranja = 0x7f010001;
        public static int fondo_icono = 0x7f010000;
        private color() {}
    }

    public static final class style {
        public static int Tema_Ayudante = 0x7f050000;
        private style() {}
    }
}
