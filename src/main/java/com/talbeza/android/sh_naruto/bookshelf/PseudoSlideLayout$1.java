package com.talbeza.android.sh_naruto.bookshelf;

import android.view.animation.Animation;

/**
 * Reports the start of a slide, passing the offset, only when notifyListener is true and a
 * listener is set. The end and repeat callbacks do nothing.
 */
class PseudoSlideLayout$1
  implements Animation.AnimationListener
{
  final PseudoSlideLayout layout;
  final boolean notifyListener;
  final float slideOffset;

  PseudoSlideLayout$1(PseudoSlideLayout layout, boolean notifyListener, float slideOffset)
  {
    this.layout = layout;
    this.notifyListener = notifyListener;
    this.slideOffset = slideOffset;
  }

  @Override
  public void onAnimationEnd(Animation animation) {}
  
  @Override
  public void onAnimationRepeat(Animation animation) {}
  
  @Override
  public void onAnimationStart(Animation animation)
  {
    if ((this.layout.slideListener != null) && (this.notifyListener)) {
      this.layout.slideListener.onSlideStarted(this.slideOffset);
    }
  }
}
