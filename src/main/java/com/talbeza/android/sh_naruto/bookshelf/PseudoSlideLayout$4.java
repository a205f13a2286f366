package com.talbeza.android.sh_naruto.bookshelf;

import android.view.animation.Animation;

class PseudoSlideLayout$4
  implements Animation.AnimationListener
{
  final PseudoSlideLayout layout;

  PseudoSlideLayout$4(PseudoSlideLayout layout)
  {
    this.layout = layout;
  }

  @Override
  public void onAnimationEnd(Animation animation)
  {
    // 8 is View.GONE, so the animated view is removed from layout once its animation ends.
    this.layout.animatedView.setVisibility(8);
  }
  
  @Override
  public void onAnimationRepeat(Animation animation) {}
  
  @Override
  public void onAnimationStart(Animation animation) {}
}
