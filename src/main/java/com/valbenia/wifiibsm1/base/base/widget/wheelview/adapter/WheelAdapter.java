package com.valbenia.wifiibsm1.base.base.widget.wheelview.adapter;

/**
 * Interface for wheel adapters.
 */
public interface WheelAdapter<T> {

  /**
   * Gets items count
   *
   * @return the count of wheel items
   */
  int getItemsCount();

  /**
   * Gets a wheel item by index.
   *
   * @param index the item index
   * @return the wheel item
   */
  T getItem(int index);

  /**
   * Gets index of item.
   */
  int indexOf(T o);
}
