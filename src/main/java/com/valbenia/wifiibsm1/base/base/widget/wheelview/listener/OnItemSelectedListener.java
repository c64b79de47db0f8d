package com.valbenia.wifiibsm1.base.base.widget.wheelview.listener;

/**
 * Wheel changed listener interface.
 * <p>
 * The onItemSelected() method is called whenever a wheel's current item has changed
 */
public interface OnItemSelectedListener {
  /**
   * Callback method to be invoked when current item changed
   * @param index the current item index
   */
  void onItemSelected(int index);
}
