/*
 * An HBox holding one text field that grows to fill the box's width. The text and prompt accessors
 * forward to that field, and getTextField returns it directly.
 */
package jp.veltaria.contentmanager.controls;

import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

/**
 * 検索語入力欄
 */
public class SearchBox extends HBox {

    private final TextField mTextField = new TextField();

    public SearchBox() {
        HBox.setHgrow(mTextField, Priority.ALWAYS);
        getChildren().add(mTextField);
    }

    public TextField getTextField() {
        return mTextField;
    }

    public String getText() {
        return mTextField.getText();
    }

    public void setText(String text) {
        mTextField.setText(text);
    }

    public void setPromptText(String text) {
        mTextField.setPromptText(text);
    }
}
