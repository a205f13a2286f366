package com.talbeza.android.sh_naruto.mypage;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

/** マイページ画面（もっと見るリスト）表示用のカスタムGridView */
public class MyPageGridView extends GridView {
    /**
     * constructor
     *
     * @param context コンテキスト
     */
    public MyPageGridView(Context context) {
        super(context);
    }

    /**
     * constructor
     *
     * @param context コンテキスト
     * @param attrs   属性情報
     */
    public MyPageGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * constructor
     *
     * @param context  コンテキスト
     * @param attrs    属性情報
     * @param defStyle スタイル
     */
    public MyPageGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 外側の ScrollView に追従する形で、縦幅は表示内容に合わせて拡大する。
     * widthMeasureSpec は親から渡されたものをそのまま使う
     *
     * @param widthMeasureSpec  horizontal space requirements as imposed by the parent.
     * @param heightMeasureSpec vertical space requirements as imposed by the parent.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // MEASURED_SIZE_MASK with AT_MOST is the largest height a spec can carry. The GridView
        // therefore measures every row instead of a scrolling window, and the outer ScrollView
        // does the scrolling.
        int expandedHeightSpec = MeasureSpec.makeMeasureSpec(View.MEASURED_SIZE_MASK, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandedHeightSpec);
        final ViewGroup.LayoutParams params = getLayoutParams();
        // The measured height is written back so the parent lays the grid out at full height.
        params.height = getMeasuredHeight();
    }
}
