/*
 * Identifies a screen by the classpath path of its FXML; BaseController switches to LOGIN after a
 * 401.
 */
package jp.veltaria.app.def;

public abstract class BaseScene {
    public abstract String fxml();

    public static final BaseScene SPLASH = new BaseScene() {
        @Override
        public String fxml() {
            return "/fxml/Splash.fxml";
        }
    };

    public static final BaseScene LOGIN = new BaseScene() {
        @Override
        public String fxml() {
            return "/fxml/Login.fxml";
        }
    };
}
