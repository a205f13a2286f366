/*
 * Pairs a request URL with its form body, carried as Message.obj into InquirySendingHandler.
 */
package com.talbeza.android.sh_naruto.preference;

/**
 * 送信するお問い合わせpathとbodyをセットで保持するクラス
 * 
 */
class InquiryMessage {
    String body;
    String path;
    public InquiryMessage(String path, String body) {
        this.body = body;
        this.path = path;
    }
}
