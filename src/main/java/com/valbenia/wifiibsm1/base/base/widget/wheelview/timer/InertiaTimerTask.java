/*
 * Timer task that carries on a wheel's fling one step per run. Each run moves the wheel's total
 * scroll by a velocity that decays by 20, keeps a non-looping wheel inside its item range, and
 * posts message 1000 to the wheel's handler. Once the speed falls to 20 or below, it cancels the
 * task and posts 2000.
 */
package com.valbenia.wifiibsm1.base.base.widget.wheelview.timer;

import com.valbenia.wifiibsm1.base.base.widget.wheelview.view.WheelView;

import java.util.TimerTask;

/**
 * Inertia timer task
 */
public final class InertiaTimerTask extends TimerTask {

  /**
   * MAX_VALUE marks that run has not yet set the starting speed.
   */
  private float mCurrentVelocityY = Integer.MAX_VALUE;

  private final float mFirstVelocityY;

  private final WheelView mWheelView;

  public InertiaTimerTask(WheelView wheelView, float velocityY) {
    super();
    this.mWheelView = wheelView;
    this.mFirstVelocityY = velocityY;
  }

  @Override
  public final void run() {
    if (mCurrentVelocityY == Integer.MAX_VALUE) {
      if (Math.abs(mFirstVelocityY) > 2000F) {
        mCurrentVelocityY = mFirstVelocityY > 0.f ? 2000F : -2000F;
      } else {
        mCurrentVelocityY = mFirstVelocityY;
      }
    }
    if (Math.abs(mCurrentVelocityY) >= 0F && Math.abs(mCurrentVelocityY) <= 20F) {
      mWheelView.cancelFuture();
      mWheelView.getHandler().sendEmptyMessage(2000);
      return;
    }
    // Starting from the clamped 2000, each tick moves 20 units and slows by 20, so the fling stops
    // on the hundredth run. Speeds under 100 truncate to a dy of 0.
    int dy = (int) (mCurrentVelocityY / 100F);
    mWheelView.setTotalScrollY(mWheelView.getTotalScrollY() - dy);
    if (!mWheelView.isLoop()) {
      float itemHeight = mWheelView.getItemHeight();
      float top = -mWheelView.getInitPosition() * itemHeight;
      float bottom = (mWheelView.getItemsCount() - 1 - mWheelView.getInitPosition()) * itemHeight;
      if (mWheelView.getTotalScrollY() - itemHeight * 0.25 < top) {
        top = mWheelView.getTotalScrollY() + dy;
      } else if (mWheelView.getTotalScrollY() + itemHeight * 0.25 > bottom) {
        bottom = mWheelView.getTotalScrollY() + dy;
      }

      // Reaching an end pins the scroll there and sets the speed to 40. The decrement below leaves
      // 20, so the following run stops.
      if (mWheelView.getTotalScrollY() <= top) {
        mCurrentVelocityY = 40F;
        mWheelView.setTotalScrollY((int) top);

      } else if (mWheelView.getTotalScrollY() >= bottom) {
        mWheelView.setTotalScrollY((int) bottom);
        mCurrentVelocityY = -40F;

      }
    }
    if (mCurrentVelocityY < 0.0F) {
      mCurrentVelocityY = mCurrentVelocityY + 20F;
    } else {
      mCurrentVelocityY = mCurrentVelocityY - 20F;
    }
    mWheelView.getHandler().sendEmptyMessage(1000);
  }
}
