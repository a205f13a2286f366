/*
 * Holds one native video ad's settings and playback state: candidate media files, events, click
 * and error URLs, repeat and sound options, and the visibility thresholds. selectVideo picks one
 * media file to suit the network and the screen shape, and stores it as the current media.
 * setCurrentInviewRatio keeps the last two visibility readings. shouldInviewPlay and
 * shouldInviewStop compare those readings with inviewRatio and outviewRatio to decide whether
 * playback should start or stop. When the response carries an image, isVideoAd reports false and
 * createImageView shows that image instead.
 */
package com.jalreza.nativead.video;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.View;

import com.jalreza.common.Log;
import com.jalreza.common.Network;
import com.jalreza.common.StringUtil;
import com.jalreza.nativead.AdstirNativeAdResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class AdstirNativeVideo {
	private String mediaId;
	private int spotNo;
	private ArrayList<Icon> icons;
	private Endcard endcard;
	private ReplaceImage replaceImage;
	private AdstirNativeMedia media;
	private AdstirNativeMedia[] medias;
	private String mediaFile;
	private MediaPlayer mediaPlayer;
	private AdstirMediaEventList mediaEvents;
	private int duration;
	private String clickThroughUrl;
	private String[] clickTrackingUrls;
	private String errorUrl;
	private boolean isAutoRepeat;
	private int repeatWait;
	private boolean soundSetting;
	private float volumeRatio;
	private boolean autoPlay;
	private float inviewRatio;
	private float outviewRatio;
	private String altImage;
	private AdstirNativeAdResponse nativeAdResponse;

	private float currentInviewRatio;
	private float previousInviewRatio;
	private State currentState;

	/**
	 * Returns the value whose key is closest to index, taking the floor key on a tie. floor and
	 * ceiling return null past the ends, and unboxing that null throws, so the catches fall back
	 * to the smallest or largest key. Example: with keys -5753641 and 0 and index -2000000, the
	 * distances are 3753641 and 2000000, so key 0 wins.
	 */
	private static int nearestPrime(HashMap<Integer, Integer> counts,int index) {
		Set<Integer> s = counts.keySet();
		TreeSet<Integer> set=new TreeSet<Integer>(s);
		int ceiling,floor;
		try{
			floor=set.floor(index);
		}catch(NullPointerException e){
			floor=set.first();
		}
		try{
			ceiling=set.ceiling(index);
		}catch(NullPointerException e){
			ceiling=set.last();
		}
		int fval=Math.abs(floor-index);
		int cval=Math.abs(ceiling-index);
		int key;
		if(fval>cval){
			key=ceiling;
		}else{
			key=floor;
		}
		int value=counts.get(key);
		return value;
	}

	enum State {
		INIT, IDLE, PREPARING, PREPARED, PLAYING, PAUSED, REPLACEIMAGE, ENDCARD
	}

	/**
	 * Maps each key to every value put under it, so equal keys collect values instead of replacing
	 * one another.
	 */
	class Size extends TreeMap<Integer, ArrayList<Integer>>{
		private Size() {}

		public ArrayList<Integer> put(Integer key, Integer value) {
			ArrayList<Integer> array;
			if(get(key)==null){//put new key
				array=new ArrayList<Integer>();
			}else{//put to existing key
				array=get(key);
			}
			array.add(value);
			return super.put(key, array);
		}
	}

	AdstirNativeVideo(String mediaIdIn, int spotNumberIn) {
		icons=new ArrayList<Icon>();
		isAutoRepeat=true;
		repeatWait=5;
		soundSetting=false;
		volumeRatio=1.0f;
		autoPlay=true;
		// With outviewRatio at 0, its checks add nothing beyond the fully hidden case, so
		// inviewRatio alone sets when play starts.
		inviewRatio=0.5f;
		outviewRatio=0.0f;

		currentInviewRatio=0.0f;
		previousInviewRatio=0.0f;
		currentState=State.INIT;
		mediaId=mediaIdIn;
		spotNo=spotNumberIn;
	}
	public AdstirNativeVideo(String mediaId, int spotNo, AdstirNativeAdResponse response) {
		this(mediaId, spotNo);
		nativeAdResponse = response;
		altImage = response.getImage();
	}

	ArrayList<Icon> getIcons() {
		return icons;
	}

	Endcard getEndcard() {
		return endcard;
	}

	ReplaceImage getReplaceImage() {
		return replaceImage;
	}

	boolean isAutoRepeat() {
		return isAutoRepeat;
	}

	ImageViewAsync createImageView(Context context) {
		// Without an alternate image there is nothing to show, and isVideoAd treats the ad as a
		// video.
		if(StringUtil.isEmpty(altImage)) {
			return null;
		}
		ImageViewAsync result = new ImageViewAsync(context, altImage);
		result.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(nativeAdResponse!=null) {
					nativeAdResponse.click();
				}
			}
		});
		return result;
	}

	public boolean isVideoAd() {
		if (StringUtil.isEmpty(altImage)) {
			return true;
		}
		return false;
	}

	String getMediaId() {
		return mediaId;
	}

	int getRepeatWait() {
		return repeatWait;
	}

	int getSpotNo() {
		return spotNo;
	}

	AdstirNativeMedia selectVideo(Context context, double mediaAspectRatio) {
		AdstirNativeMedia selectedVideo = null;
		int length = medias.length;
		// A single media file is taken as is; an empty array leaves media set to null and returns
		// null.
		if (length == 1) {
			selectedVideo = medias[0];
		} else if (medias.length > 1) {
			// Groups media indices by pixel area, then keeps only the largest-area group on wifi
			// and the smallest otherwise.
			AdstirNativeVideo.Size sizeTreeMap = new AdstirNativeVideo.Size();
			for (int i = 0; i < medias.length; i++) {
				sizeTreeMap.put(medias[i].getWidth() * medias[i].getHeight(), i);
			}
			ArrayList<Integer> temp = sizeTreeMap.get(Network.getNetworkEnvName(context).equals("wifi") ?
													  sizeTreeMap.lastKey() : sizeTreeMap.firstKey());
			AdstirNativeMedia[] selectedMedias = new AdstirNativeMedia[temp.size()];
			for (int i = 0; i < temp.size(); i++) {
				selectedMedias[i] = medias[temp.get(i)];
			}

			HashMap<Integer, Integer> mediaAspectRatioTable = new HashMap<Integer, Integer>();
			for (int i = 0; i < selectedMedias.length; i++) {
				// Each key is log(height/width) scaled to an int, so closeness is judged as a
				// ratio: 2:1 and 1:2 sit equally far from square. Media with the same ratio share
				// a key, and the later index wins. Example: 1280x720 gives log(0.5625) ≈ -0.5754,
				// which becomes key -5753641.
				mediaAspectRatioTable.put((int)(Math.log((float)selectedMedias[i].getHeight() / selectedMedias[i].getWidth()) * 10000000), i);
			}
			// mediaAspectRatio is matched against height/width, so it must be given in that same
			// orientation.
			selectedVideo = selectedMedias[AdstirNativeVideo.nearestPrime(mediaAspectRatioTable, (int)(Math.log(mediaAspectRatio) * 10000000))];
		}
		media = selectedVideo;
		return selectedVideo;
	}

	int getDuration() {
		return duration;
	}

	String getClickThroughUrl() {
		return clickThroughUrl;
	}

	String[] getClickTrackingUrl() {
		return clickTrackingUrls;
	}

	boolean isSoundSetting() {
		return this.soundSetting;
	}

	float getVolumeRatio() {
		return volumeRatio;
	}

	boolean isAutoPlay() {
		return autoPlay;
	}

	AdstirNativeMedia getMedia() {
		return media;
	}

	AdstirNativeMedia[] getMedias() {
		return medias;
	}

	String getErrorUrl() {
		return errorUrl;
	}

	String getMediaFile() {
		return mediaFile;
	}

	AdstirMediaEventList getMediaEvents() {
		return mediaEvents;
	}

	float getCurrentInviewRatio() {
		return currentInviewRatio;
	}

	State getCurrentState() {
		return currentState;
	}

	MediaPlayer getMediaPlayer() {
		return mediaPlayer;
	}

	void resetPreviousInviewRatio() {
		// Lets the next rise count as crossing inviewRatio from zero.
		previousInviewRatio=0.0f;
	}

	void setAutoPlay(boolean b) {
		autoPlay=b;
	}

	void setAutoRepeat(boolean isAutoRepeatIn) {
		isAutoRepeat=isAutoRepeatIn;
	}

	void setClickThroughUrl(String clickThroughUrlIn) {
		clickThroughUrl=clickThroughUrlIn;
	}

	void setClickTrackingUrls(String[] clickTrackingUrls) {
		this.clickTrackingUrls = clickTrackingUrls;
	}

	void setCurrentInviewRatio(float current) {
		// Readings outside 0..1 are ignored and leave both ratios unchanged; a valid reading
		// shifts the current ratio into previous.
		if(0.0f<=current && current<=1.0f){
			previousInviewRatio=currentInviewRatio;
			currentInviewRatio=current;
		}
	}

	void setCurrentState(State stateIn) {
		currentState=stateIn;
	}

	void setDuration(int durationIn) {
		if(durationIn>=0){
			duration=durationIn;
		}
	}

	void setEndcard(Endcard endcardIn) {
		endcard=endcardIn;
	}

	void setErrorUrl(String errorUrl) {
		this.errorUrl=errorUrl;
	}

	void setIcons(ArrayList<Icon> icons) {
		this.icons=icons;
	}

	void setInviewRatio(float inviewRatioIn) {
		if (inviewRatioIn > 1 || inviewRatioIn < 0) {
			return;
		}
		inviewRatio=inviewRatioIn;
	}

	void setMediaEvents(AdstirMediaEventList mediaEvents) {
		this.mediaEvents=mediaEvents;
		// Rebuilds the name cache so has() reflects the events just given.
		this.mediaEvents.updateBelongs();
	}

	void setMediaFile(String mediaFile) {
		this.mediaFile=mediaFile;
	}

	void setMediaPlayer(MediaPlayer mediaPlayerIn) {
		// Only a null argument releases the held player before clearing it.
		if(mediaPlayerIn==null&&mediaPlayer!=null){
			mediaPlayer.release();
		}
		mediaPlayer=mediaPlayerIn;
	}

	void setMedias(AdstirNativeMedia[] medias) {
		this.medias = medias;
	}

	void setOutviewRatio(float outviewRatioIn) {
		if (outviewRatioIn > 1 || outviewRatioIn < 0) {
			return;
		}
		outviewRatio=outviewRatioIn;
	}

	void setRepeatWait(int repeatWaitIn) {
		if(repeatWaitIn>=0){
			repeatWait=repeatWaitIn;
		}
	}

	void setReplaceImage(ReplaceImage replaceImageIn) {
		replaceImage=replaceImageIn;
	}

	void setSoundSetting(boolean soundSettingIn) {
		soundSetting=soundSettingIn;
	}

	void setVolumeRatio(float volumeRatioIn) {
		if(volumeRatioIn >= 0 && volumeRatioIn <= 1) {
			volumeRatio=volumeRatioIn;
		} else {
			// The previous value, 1.0 by default, is kept.
			Log.e("volumeRatio is invalid : " + volumeRatioIn + ". using default value.");
		}
	}

	/**
	 * Starts play only when autoPlay is on, the state is not PLAYING and visibility rose. Then any
	 * of these returns true: reaching full view, rising to or across inviewRatio, or crossing
	 * outviewRatio. Example: with inviewRatio 0.5, a rise from 0.3 to 0.6 gives true, while a rise
	 * from 0.6 to 0.8 gives false.
	 */
	boolean shouldInviewPlay() {
		if(autoPlay==false) {
			return false;
		}
		switch(currentState){
		case PLAYING:
			break;
		default:
			if(previousInviewRatio>=currentInviewRatio){
				break;
			}
			if(currentInviewRatio>=1.0f){
				return true;
			}
			if(previousInviewRatio<=inviewRatio&&inviewRatio<=currentInviewRatio){
				return true;
			}
			if(previousInviewRatio<outviewRatio&&outviewRatio<=currentInviewRatio){
				return true;
			}
			break;
		}
		return false;
	}

	/**
	 * Mirrors shouldInviewPlay for the PLAYING state with falling visibility: playback stops when
	 * the view is fully hidden or when the drop reaches or crosses either threshold. Example: with
	 * inviewRatio 0.5, a drop from 0.7 to 0.4 gives true.
	 */
	boolean shouldInviewStop() {
		if(currentInviewRatio>=previousInviewRatio||autoPlay==false){
			return false;
		}
		switch(currentState){
		case PLAYING:
			if(currentInviewRatio<=0.0f){
				return true;
			}
			if(previousInviewRatio>=inviewRatio&&inviewRatio>=currentInviewRatio){
				return true;
			}
			if(previousInviewRatio>=outviewRatio&&outviewRatio>=currentInviewRatio){
				return true;
			}
			break;
		default:
			break;
		}
		return false;
	}

}
