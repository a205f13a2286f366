/*
 * Base class for ad-network adapters. A subclass implements fetch, fills resultParam through the
 * protected setters and setRate, then reports the outcome through onReceived or onFailed. The
 * public fetch stores the listener before delegating, so an outcome reported before that call is
 * not delivered. The throughed flag lets only the first of onReceived or onFailed reach the
 * listener for each instance, while clicks are forwarded every time.
 */
package com.jalreza.nativead.mediationadapter;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public abstract class AdapterBase {
	/**
	 * リスナーへの結果通知が既に行われたかどうか
	 */
	private boolean throughed = false;
	/**
	 * mediation 用パラメータ
	 */
	private Map<String, String> param = null;
	/**
	 * 取得した広告のコンテンツ情報
	 */
	private Map<String, String> resultParam = new HashMap<>();
	private AdapterListener listener = null;

	/**
	 * Stays 0 unless a subclass calls setRate.
	 */
	private double rate = 0;

	public AdapterBase(Map<String, String> parameter) {
		setParameters(parameter);
	}

	/**
	 * パラメータを設定
	 */
	private void setParameters(Map<String, String> parameter) {
		param = parameter;
	}

	/**
	 * ネイティブ広告のコンテンツの取得を開始
	 */
	public void fetch(Activity context, AdapterListener adapterListener) {
		listener = adapterListener;
		fetch(context);
	}

	protected abstract void fetch(Activity context);

	/**
	 * mediation 用パラメータを返す
	 */
	public Map<String, String> getParameters() {
		return param;
	}

	/**
	 * 取得した広告のstarを取得 For Mediation
	 */
	public double getRate() {
		return rate;
	}

	/**
	 * 取得した広告のコンテンツ情報を返す For Mediation
	 */
	public Map<String, String> getResultParam() {
		return resultParam;
	}


	public abstract void destroy();

	protected final void onReceived() {
		if (listener != null && !throughed) {
			listener.onReceived();
			throughed = true;
		}
	}

	protected void onFailed() {
		if (listener != null && !throughed) {
			listener.onFailed();
			throughed = true;
		}
	}

	protected void onClicked() {
		if(listener != null) {
			listener.onClicked();
		}
	}

	/**
	 * 広告が表示されたことを記録する
	 */
	public abstract void imp();

	/**
	 * 広告がクリックされたことを記録する
	 */
	public abstract void click();

	/**
	 * Each setter stores its value under a fixed key, and calling it again replaces the earlier
	 * value.
	 */
	protected void setTitle(String title) {
		resultParam.put("title", title);
	}
	protected void setIcon(String icon) {
		resultParam.put("icon", icon);
	}
	protected void setImage(String image) {
		resultParam.put("image", image);
	}
	protected void setDescription(String description) {
		resultParam.put("description", description);
	}
	protected void setCta(String cta) {
		resultParam.put("cta", cta);
	}
	protected void setLandingPageUrl(String landingPageUrl) {
		resultParam.put("landingPageUrl", landingPageUrl);
	}

	protected void setRate(double input) {
		rate = input;
	}

}
