/*
 * Lets an item supply the text a picker shows for it.
 */
package com.valbenia.wifiibsm1.base.base.widget.wheelview.interfaces;

public interface IPickerViewData {
    /**
     * 在picker中显示的文字
     * @return 显示的picker文字
     */
    String getPickerViewText();
}
