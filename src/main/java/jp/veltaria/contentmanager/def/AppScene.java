/*
 * Scene constants extend BaseScene; each overrides fxml to return its layout resource, otherwise
 * fxml returns empty.
 */
package jp.veltaria.contentmanager.def;

import jp.veltaria.app.def.BaseScene;

public class AppScene extends BaseScene {

    public static final AppScene CONTENT_LIST = new AppScene(){
        @Override
        public String fxml() {
            return "/fxml/ContentList.fxml";
        }
    };

    public String fxml() { return ""; }
}
