package com.talbeza.android.sh_naruto.bookshelf;

class PseudoSlideLayout$2
  implements PseudoSlideLayout.CustomAnimationListener
{
  final PseudoSlideLayout layout;
  final boolean notifyListener;
  final float slideOffset;

  PseudoSlideLayout$2(PseudoSlideLayout layout, boolean notifyListener, float slideOffset)
  {
    this.layout = layout;
    this.notifyListener = notifyListener;
    this.slideOffset = slideOffset;
  }

  @Override
  public final void onAnimationFinished()
  {
    // The listener is told the slide finished before resetPosition and finishSlide run, so it sees
    // the state from before the reset.
    this.layout.endAnimation();
    if ((this.layout.slideListener != null) && (this.notifyListener)) {
      this.layout.slideListener.onSlideFinished();
    }
    this.layout.resetPosition();
    this.layout.finishSlide();
  }
}
