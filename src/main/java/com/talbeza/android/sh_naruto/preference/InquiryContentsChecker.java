package com.talbeza.android.sh_naruto.preference;

/**
 * コンタクトフォームのコンテンツをチェックするチェッカーの基底クラス
 * 提供チェッカーによる、チェックロジックの提供
 * 該当メンバへのアクセス権限制限
 * 
 */
abstract class InquiryContentsChecker {
    /**
     * チェック結果
     */
    public enum Result {    
        /** 入力値に問題なし */
        OKAY,
        
        /** 入力値に問題あり */
        ERROR
    }

    /**
     * チェック結果を返します
     * @return チェック結果を返します
     */
    public final Result getResult() {
        return result;
    }

    /**
     * チェック結果
     */
    protected Result result;
    
    /**
     * エラー時に表示するメッセージのリソースID
     */
    int errorMessageId;
    
    /**
     * チェック対象の文字列（チェックOKの場合のみ保持）
     */
    private String content;
    
    /**
     * コンストラクタです
     * @param content チェック対象の文字列
     */
    public InquiryContentsChecker(String content) {
        // validate() runs inside this constructor, before any subclass field initializers. A
        // subclass must not keep validate() state in its own initialized fields, because those
        // initializers would overwrite it afterwards. errorMessageId is set only on ERROR.
        result = validate(content);
        if(result == Result.OKAY)
            this.content = content;
    }
    
    /**
     * 文字列の有効性チェックを行います<br>
     * 実装クラスは自身のロジックに沿う形で文字列の有効性チェックを行うvalidate()をオーバーライドしてください
     * @param content チェック対象の文字列
     * @return チェック結果
     */
    protected abstract Result validate(String content);
}
