package cn.jalremex.installer;

/**
 * R 资源类，保存 drawable 与 style 的资源 ID。
 */
public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        /** 品牌图标 */
        public static int brand_icon = 0x7f010000;
        public static int setup_tv = 0x7f010001;
    }

    public static final class style {
        private style() {}
        public static int InstallerTheme = 0x7f020000;
    }
}
