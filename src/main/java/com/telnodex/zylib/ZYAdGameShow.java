/*
 * Shows cross-promotion ads for other games on top of a host view: a small "circle" or "triangle"
 * button, and a full-screen swipeable wall of game pages. Public show/hide calls set flags and
 * post messages to a Handler, and the handler builds or removes the views on the thread that
 * constructed the object. Game ids, metadata and download actions come from ZYGameServer; artwork
 * is read from files under the app's external downloads folder, and fixed art comes from the app
 * assets. Every entry point first needs showAdGame to supply the parent view. _openType keeps a
 * second wall from opening while one is shown.
 */
package com.telnodex.zylib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

/**
 * Each constructor call replaces the shared instance, so it is one object per hosting Activity
 * rather than an enforced singleton.
 */
public class ZYAdGameShow {
	private Activity _activity;
	/**
	 * Reference size of the full-page ad art; the constructor uses it to derive adImageRate, which
	 * scales every image this class places.
	 */
	private final int IMAGE_WIDTH = 620;
	private final int IMAGE_HEIGHT = 910;
	
	/**
	 * Message codes for mHandler, so view changes run on the handler's thread instead of the
	 * caller's.
	 */
	private static final int HANDLER_SHOW_DIRECT = 1;
	private static final int HANDLER_SHOW_CIRCLE = 2;
	private static final int HANDLER_SHOW_TRIANGLE = 3;
	private static final int HANDLER_HIDE_CIRCLE = 4;
	private static final int HANDLER_HIDE_TRIANGLE = 5;
	
	/**
	 * Values for _openType; onClickClose reads them to decide which button, if any, comes back
	 * after the wall closes.
	 */
	private final int OPENTYPE_NONE = 0;
	private final int OPENTYPE_DIRECT = 1;
	private final int OPENTYPE_CIRCLE = 2;
	private final int OPENTYPE_TRIANGLE = 3;

	private ImageView _buttonView;
    
	private ListView _tableView;
    private Handler mHandler = null;

	private ViewGroup _parentView = null;
	/**
	 * Scale factor applied to every bitmap's pixel size and to several margins, chosen so the
	 * full-page art fits the screen.
	 */
	private double adImageRate = 0.0;
	
    /**
     * Fractions of the window size, not pixels; addCircleButton multiplies them by _winWidth and
     * _winHeight.
     */
    private PointF _btnViewPos;
    private float _btnScale;
    
    /**
     * Works as a lock: showDirect and both click-open handlers act only while it is OPENTYPE_NONE,
     * and onClickClose sets it back.
     */
    private int _openType;	//打开广告墙的类型 1：直接打开 2：点击图标打开
    private boolean _circleVisible;
    /**
     * Game index picked for the circle button, passed to addAdGameView as the first page to show;
     * it equals the list size when the "more games" art was picked.
     */
    private int _circlePage;
    
    private boolean _triangleVisible;
    private int _trianglePage;
    private float _btnTriScale;
    private ImageView _triButton;
    private int _trianleType;
    
    /**
     * True while the wall is considered open; onBackPressed uses it to route Back to onClickClose.
     */
    private boolean _bigMapVisible;

	private static ZYAdGameShow mInstance = null;
	/**
	 * One id per game page, in page order, so a pager index maps to the game that was tapped.
	 */
	private ArrayList<String> _adZynoArray;
	/**
	 * Games whose list image exists and decodes; the ListView on the last page is backed by it.
	 */
	private ArrayList<ZYGameInfo> _adDefaultList;
	
	private ViewPager _scrollView;	// 游戏推广墙滚动控件
    private ArrayList<View> _pagerViews;
    
    private float _winWidth;
    private float _winHeight;

	/**
	 * The context is cast to Activity, so a non-Activity context fails with ClassCastException
	 * here.
	 */
	public ZYAdGameShow(Context context) {
		_activity = (Activity) context;
		mInstance = this;
		
		_btnViewPos = new PointF(0.2f, 0.2f);
		_btnScale = 1.0f;
		
		_openType = OPENTYPE_NONE;
		_circleVisible = false;
		_circlePage = 0;
		
		_triangleVisible = false;
		_trianglePage = 0;
		_btnTriScale = 1.0f;
		
		_bigMapVisible = false;
	
		_adZynoArray = new ArrayList<String>();
		_adDefaultList = new ArrayList<ZYGameInfo>();

		_scrollView = new ViewPager(context);
		_pagerViews = new ArrayList<View>();
		
		WindowManager wm = _activity.getWindowManager();
		_winWidth = wm.getDefaultDisplay().getWidth();
		_winHeight = wm.getDefaultDisplay().getHeight();
		
		// Wide screens are fitted by height, tall ones by width. For example, 1080x1920 gives
		// 0.5625, so the rate is 1080*0.85/620 ≈ 1.48; 1920x1080 gives 1.78, so the rate is
		// 1080*0.95/910 ≈ 1.13.
		float rateScreent = _winWidth/_winHeight;
		if(rateScreent > 0.67)
			adImageRate = _winHeight*0.95/IMAGE_HEIGHT;
		else
			adImageRate = _winWidth*0.85/IMAGE_WIDTH;
		
        // Created without an explicit Looper, so it binds to the constructing thread's Looper and
        // all view building runs there.
        mHandler = new Handler() {  
            public void handleMessage(Message msg) {  
                switch (msg.what) {  
	                case HANDLER_SHOW_DIRECT:
	                	addAdGameView(0);
	                	break;
                case HANDLER_SHOW_CIRCLE:
                	addCircleButton();
                	break;
                case HANDLER_HIDE_CIRCLE:
                	removeCircleButton();
                	break;
                case HANDLER_SHOW_TRIANGLE:
                	addTriangleButton();
                	break;
                case HANDLER_HIDE_TRIANGLE:
                	removeTriangleButton();
                	break;
                }  
                super.handleMessage(msg);  
            }  
        };
	}
	
	/**
	 * Returns the most recently constructed object, or null if none has been built yet.
	 */
	public static ZYAdGameShow getInstance(){
		return mInstance;
	}
	
    /**
     * Only stores the parent; the view is not added here. Every handler action calls add/remove on
     * it, so it must be set before any show call.
     */
    public void showAdGame(ViewGroup v) {
    	_parentView = v;
    }
    
    /**
     * Opens the wall immediately at page 0 when the online "ZYAdgame" parameter parses to 1 and no
     * wall is open; the value must be an integer string or parseInt throws.
     */
    public void showDirect() {
    	String adGame = ZYParamOnline.getInstance().getParamOf("ZYAdgame");
    	if(Integer.parseInt(adGame) == 1 && _openType == OPENTYPE_NONE){
    		_openType = OPENTYPE_DIRECT;
			Message msg = new Message();  
			msg.what = HANDLER_SHOW_DIRECT;  
			mHandler.sendMessage(msg);
    	}
    }
    
    /**
     * Stores the position and scale first, then posts the message, so the handler reads the new
     * values when it builds the button.
     */
    public void showCircle(PointF pot, float scale) {
    	String adGame = ZYParamOnline.getInstance().getParamOf("ZYAdgame");
    	if(Integer.parseInt(adGame) == 1){
    		_btnViewPos = pot;
    		_btnScale = scale;
        	_circleVisible = true;
        	Message msg = new Message();  
		    msg.what = HANDLER_SHOW_CIRCLE;  
		    mHandler.sendMessage(msg);
    	}
    }
    
    /**
     * The flag is cleared before posting, so a pending delayed retry in addCircleButton sees it
     * and returns without adding the button.
     */
    public void hideCircle() {
    	_circleVisible = false;
    	Message msg = new Message();  
	    msg.what = HANDLER_HIDE_CIRCLE;  
	    mHandler.sendMessage(msg);
    }
    
    /**
     * potType is stored in _trianleType but does not affect placement in this class; scale sets
     * the button size.
     */
    public void showTriangle(int potType, float scale) {
    	String adGame = ZYParamOnline.getInstance().getParamOf("ZYAdgame");
    	if(Integer.parseInt(adGame) == 1){
    		_trianleType = potType;
    		_btnTriScale = scale;
        	_triangleVisible = true;
        	Message msg = new Message();  
		    msg.what = HANDLER_SHOW_TRIANGLE;  
		    mHandler.sendMessage(msg);
    	}
    }
    
    public void hideTriangle() {
    	_triangleVisible = false;
    	Message msg = new Message();  
	    msg.what = HANDLER_HIDE_TRIANGLE;  
	    mHandler.sendMessage(msg);
    }
    
    /**
     * Only closes the wall; the caller's own Back handling is neither called nor blocked here.
     */
    public void onBackPressed() { 
    	if(_bigMapVisible)
    		onClickClose();
    }
	
	
	/**
	 * Builds the circle button on the handler thread. It always removes the previous button first.
	 * It then either picks a random downloaded game's button art or the "more games" art, or
	 * re-posts itself if the chosen game's files are not ready yet.
	 */
	@SuppressLint("NewApi")
	private void addCircleButton(){
        Bitmap image;
		_parentView.removeView(_buttonView);
		String adGame = ZYParamOnline.getInstance().getParamOf("ZYAdgame");
    	// The parameter and flag are read again here because hideCircle or an online change may
    	// have happened after the message was posted.
    	if(Integer.parseInt(adGame) != 1 || _circleVisible == false)
    		return;
    	
		ArrayList<String> list = ZYGameServer.getInstance().getGameZynoArray();
        if(list.size() == 0)
        	addMoreGameButton();
        else{
        	Random random = new Random();
        	// The bound is one past the last index, so the "more games" button gets the extra
        	// slot. With 3 games, values 0–2 pick a game and 3 picks the more-games art, each with
        	// a 1/4 chance.
        	int nCount = random.nextInt(list.size() + 1);
        	if(nCount == list.size()){
        		_circlePage = nCount;
        		addMoreGameButton();
        	}
        	else{
        		 boolean bFind = false;
        		 if(list.size() > 0){
            		HashMap<String, ZYGameInfo> adDic = ZYGameServer.getInstance().getGameInfoDic();
            		ZYGameInfo info = adDic.get(list.get(nCount));
            		String buttonPath = getFilePath(info.button);
            		String imgPath = getFilePath(info.img);
              		// A game is offered only once both its button and its full-page image have
              		// been downloaded and the button decodes; otherwise the retry below takes over.
              		if(fileExistsAtPath(buttonPath) && fileExistsAtPath(imgPath)
              				&& (image = BitmapFactory.decodeFile(buttonPath)) != null){
              			_circlePage = nCount;
              	       	// The art's own pixels are scaled by adImageRate and then by the caller's
              	       	// scale. For example, a 100-pixel-wide button at rate 1.48 and scale 1.0
              	       	// is 148 pixels wide.
              	       	int imageWidth = (int)(image.getWidth() * adImageRate);
              	    	int imageHeight = (int)(image.getHeight() * adImageRate);
              	       		
              	       	RelativeLayout.LayoutParams iparams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
              	       																		  LayoutParams.WRAP_CONTENT);
              	       	iparams.width = (int)(imageWidth*_btnScale);
              	       	iparams.height = (int)(imageHeight*_btnScale);
              	       	_buttonView = new ImageView(_activity);
              	       	// For example, x fraction 0.2 on a 1080-pixel-wide window puts the left
              	       	// edge at 216 pixels.
              	       	_buttonView.setX(_winWidth*_btnViewPos.x);
              	       	_buttonView.setY(_winHeight*_btnViewPos.y);
              	       	_buttonView.setLayoutParams(iparams);
              	       	_buttonView.setImageBitmap(image);
                   		_parentView.addView(_buttonView);
                   		_buttonView.setOnClickListener(new Button.OnClickListener() {
                  			@Override
                   			public void onClick(View v) {
                  				onCircleClickOpen();
                   			}
                   		});
                   		bFind = true;
              		}
            	}
            	if(!bFind){
					Log.d("adview","进入循环模式");
					// One retry, 1000 ms later, on the handler thread; it schedules the next if the
					// art is still missing.
					mHandler.sendEmptyMessageDelayed(HANDLER_SHOW_CIRCLE, 1000);
            	}
        	}
        }
    }
	
	/**
	 * Shows the bundled "more games" art as the circle button, with a shake, but only when
	 * ZYGameServer has default games to list. An asset read failure leaves no button.
	 */
	@SuppressLint("NewApi")
	private void addMoreGameButton(){
        Bitmap image;
		ArrayList<String> listDefault = ZYGameServer.getInstance().getDefaultArray();
        if(listDefault.size() > 0){
            InputStream is;
			try {
				is = _activity.getAssets().open("zyadmore.png");
				image = BitmapFactory.decodeStream(is);
				is.close();
           		int imageWidth = (int)(image.getWidth() * adImageRate);
           		int imageHeight = (int)(image.getHeight() * adImageRate);
           		RelativeLayout.LayoutParams iparams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
              	       																  LayoutParams.WRAP_CONTENT);
           		iparams.width = (int)(imageWidth*_btnScale);
           		iparams.height = (int)(imageHeight*_btnScale);
           		_buttonView = new ImageView(_activity);
           		_buttonView.setLayoutParams(iparams);
           		_buttonView.setX(_winWidth*_btnViewPos.x);
           		_buttonView.setY(_winHeight*_btnViewPos.y);
           		_buttonView.setImageBitmap(image);
           		_parentView.addView(_buttonView);
           		_buttonView.setOnClickListener(new Button.OnClickListener() {
           			@Override
           			public void onClick(View v) {
           				onCircleClickOpen();
           			}
           		});
           		shakeToShow(_buttonView);
           		

			} catch (IOException e) {
				e.printStackTrace();
			}
        }
	}

    /**
     * Moves the view 10 pixels right and back, four cycles within 500 ms, to draw attention.
     */
    private void shakeToShow(View aView) {
    	Animation shake = new TranslateAnimation(0, 10, 0, 0);
    	shake.setInterpolator(new CycleInterpolator(4));
    	shake.setDuration(500);
    	aView.startAnimation(shake);
	}
	
	private void removeCircleButton() {
		 _parentView.removeView(_buttonView);
	}
	
	/**
	 * Works like addCircleButton with the triangle art and scale, and adds two differences. No X/Y
	 * is set, so the parent's layout decides where the button sits. A successful game button also
	 * records an "imgShow" statistic for that game.
	 */
	private void addTriangleButton(){
        Bitmap image;
		_parentView.removeView(_triButton);
		String adGame = ZYParamOnline.getInstance().getParamOf("ZYAdgame");
    	if(Integer.parseInt(adGame) != 1 || _triangleVisible == false)
    		return;
    	
		ArrayList<String> list = ZYGameServer.getInstance().getGameZynoArray();
        if(list.size() == 0)
        	addMoreTriangleButton();
        else{
        	Random random = new Random();
        	int nCount = random.nextInt(list.size() + 1);
        	if(nCount == list.size()){
        		_trianglePage = nCount;
        		addMoreTriangleButton();
        	}
        	else{
        		boolean bFind = false;
        		if(list.size() > 0){
        			HashMap<String, ZYGameInfo> adDic = ZYGameServer.getInstance().getGameInfoDic();
        			ZYGameInfo info = adDic.get(list.get(nCount));
        			String buttonPath = getFilePath(info.triButton);
        			String imgPath = getFilePath(info.img);
              		if(fileExistsAtPath(buttonPath) && fileExistsAtPath(imgPath)
              				&& (image = BitmapFactory.decodeFile(buttonPath)) != null){
              			_trianglePage = nCount;
              			int imageWidth = (int)(image.getWidth() * adImageRate);
              			int imageHeight = (int)(image.getHeight() * adImageRate);

              			RelativeLayout.LayoutParams iparams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
              																				  LayoutParams.WRAP_CONTENT);

              			iparams.width = (int)(imageWidth*_btnTriScale);
              			iparams.height = (int)(imageHeight*_btnTriScale);
              			_triButton = new ImageView(_activity);
              			_triButton.setLayoutParams(iparams);
              			_triButton.setImageBitmap(image);
              			_parentView.addView(_triButton);
              			_triButton.setOnClickListener(new Button.OnClickListener() {
              				@Override
              				public void onClick(View v) {
              					onTriangleClickOpen();
              				}
              			});
              			// Recorded only when a real game's art is shown, not for the "more games"
              			// art.
              			ZYAdStatistics.getInstance().statistics(info.zyno, "imgShow");

              			bFind=true;
                   	}
        		}
        		if(!bFind){
					Log.d("adview","进入循环模式");
        			mHandler.sendEmptyMessageDelayed(HANDLER_SHOW_TRIANGLE, 1000);
        		}
        	}
        }
    }
	
	private void removeTriangleButton() {
		 _parentView.removeView(_triButton);
	}

	/**
	 * Triangle counterpart of addMoreGameButton, without position or shake; it also needs a
	 * non-empty default list.
	 */
	private void addMoreTriangleButton(){
        Bitmap image;
		ArrayList<String> listDefault = ZYGameServer.getInstance().getDefaultArray();
        if(listDefault.size() > 0){
            InputStream is;
			try {
				is = _activity.getAssets().open("zyadmoretri.png");
				image = BitmapFactory.decodeStream(is);
				is.close();

           		int imageWidth = (int)(image.getWidth() * adImageRate);
           		int imageHeight = (int)(image.getHeight() * adImageRate);
           		RelativeLayout.LayoutParams iparams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
              	       																  LayoutParams.WRAP_CONTENT);

           		iparams.width = (int)(imageWidth*_btnTriScale);
           		iparams.height = (int)(imageHeight*_btnTriScale);
           		_triButton = new ImageView(_activity);
           		_triButton.setLayoutParams(iparams);
           		_triButton.setImageBitmap(image);
           		_parentView.addView(_triButton);
           		_triButton.setOnClickListener(new Button.OnClickListener() {
           			@Override
           			public void onClick(View v) {
           				onTriangleClickOpen();
           			}
           		});

			} catch (IOException e) {
				e.printStackTrace();
			}
        }
	}
	

    /**
     * Rebuilds every wall page from scratch. There is one page per game whose button and full
     * image exist and whose image decodes, then a last "more games" page with a list of default
     * games. The pager is attached to the parent and opened at page only when that list has at
     * least one usable entry.
     */
    @SuppressLint("NewApi")
	private void addAdGameView(int page) {
    	Bitmap image;
    	
    	ArrayList<String> pushList = ZYGameServer.getInstance().getGameZynoArray();
    	
        // Both lists are cleared together, so page indexes and _adZynoArray indexes stay aligned
        // for onClickImage.
        _pagerViews.clear();
        _adZynoArray.clear();
        
       	if(pushList.size() > 0){
    		for(int index=0;index<pushList.size();index++){
    			String zynoKey = pushList.get(index);
    			HashMap<String, ZYGameInfo> adMap = ZYGameServer.getInstance().getGameInfoDic();
    			ZYGameInfo info = adMap.get(zynoKey);
    			
    			String imgPath =getFilePath(info.img);
    			String buttonPath = getFilePath(info.button);
    			// Needs both files, matching the check used for the buttons, so a game shown on a
    			// button also has a page here.
    			if(fileExistsAtPath(buttonPath) == false || fileExistsAtPath(imgPath) == false)
    				continue;
    			
    			RelativeLayout layoutRoot = new RelativeLayout(_activity);
    			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
    																				 LayoutParams.WRAP_CONTENT);
                layoutRoot.setLayoutParams(params);

    			image = BitmapFactory.decodeFile(imgPath);
       			// A full-page image that fails to decode gives the game no page and no id.
       			if(image != null){
           		   	int imageWidth = (int)(adImageRate*image.getWidth());
           		   	int imageHeight = (int)(adImageRate*image.getHeight());
           		   	
           		   	ImageView imageView = new ImageView(_activity);
           		   	imageView.setImageBitmap(image);
           		   	RelativeLayout.LayoutParams paramsImage = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
    																				  LayoutParams.WRAP_CONTENT);
           		   	paramsImage.width = imageWidth;
           		   	paramsImage.height = imageHeight;
           		   	paramsImage.addRule(RelativeLayout.CENTER_HORIZONTAL);
           		   	paramsImage.addRule(RelativeLayout.CENTER_VERTICAL);
           		   	imageView.setLayoutParams(paramsImage);
           		   	layoutRoot.addView(imageView);
           		   	// A generated id is needed so the overlay images below can align to this view
           		   	// through RelativeLayout rules.
           		   	imageView.setId(ImageView.generateViewId());
           		   	
           		   	_pagerViews.add(layoutRoot);
           		   	// Ids are added with their pages, so the list position matches the pager page
           		   	// index that onClickImage reads back.
           		   	_adZynoArray.add(info.zyno);	//保存ZYNO对应索引
           		   	
           		   	imageView.setOnClickListener(new Button.OnClickListener() {
           				public void onClick(View v) {
           					onClickImage();
           				}
           			});
           		   	
           		   	try {
           		   		ImageView imageYesView = new ImageView(_activity);
           		   		InputStream isYes = _activity.getAssets().open("zyadclose.png");
           		   		Bitmap imageYes = BitmapFactory.decodeStream(isYes);
           		   		isYes.close();
           		   		imageYesView.setImageBitmap(imageYes);
						int imageYesWidth = (int)(adImageRate*imageYes.getWidth());
						int imageYesHeight = (int)(adImageRate*imageYes.getHeight());
						RelativeLayout.LayoutParams paramsYes = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
																						  LayoutParams.WRAP_CONTENT);
						// The close art sits at the image's bottom-left corner, pushed inward by
						// 68 reference pixels. At rate 1.48, 68*1.48 ≈ 100 pixels.
						paramsYes.addRule(RelativeLayout.ALIGN_LEFT, imageView.getId());
						paramsYes.addRule(RelativeLayout.ALIGN_BOTTOM, imageView.getId());
						paramsYes.setMargins((int)(68*adImageRate), 0, 0, (int)(68*adImageRate));
						paramsYes.width = imageYesWidth;
						paramsYes.height = imageYesHeight;
						imageYesView.setLayoutParams(paramsYes);
						layoutRoot.addView(imageYesView);
						imageYesView.setOnClickListener(new Button.OnClickListener() {
							@Override
       						public void onClick(View v) {
       							onClickClose();
         					}
       					});
						// Set while each page is built, before the pager itself is attached.
						_bigMapVisible = true;

           			} catch (IOException e) {
           				e.printStackTrace();
           			}
           		   	
           		    try {
           		   		ImageView imageNoView = new ImageView(_activity);
           		   		// Mirrors the close art at the bottom-right corner with the same 68-unit
           		   		// inset; it gets no click listener of its own.
           		   		InputStream isNo = _activity.getAssets().open("zyadopen.png");
           		   		Bitmap imageNo = BitmapFactory.decodeStream(isNo);
           		   		isNo.close();
           		   		imageNoView.setImageBitmap(imageNo);
						int imageNoWidth = (int)(adImageRate*imageNo.getWidth());
						int imageNoHeight = (int)(adImageRate*imageNo.getHeight());
						RelativeLayout.LayoutParams paramsNo = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
																						  LayoutParams.WRAP_CONTENT);
						paramsNo.addRule(RelativeLayout.ALIGN_RIGHT, imageView.getId());
						paramsNo.addRule(RelativeLayout.ALIGN_BOTTOM, imageView.getId());
						paramsNo.setMargins(0, 0, (int)(68*adImageRate), (int)(68*adImageRate));
						paramsNo.width = imageNoWidth;
						paramsNo.height = imageNoHeight;
						imageNoView.setLayoutParams(paramsNo);
						layoutRoot.addView(imageNoView);

           			} catch (IOException e) {
           				e.printStackTrace();
           			}
           		   	
           		   	// The gift badge appears only when the game offers a positive reward and has a
           		   	// non-empty reward id.
           		   	if(info.reward.intValue() > 0 && info.rewardId.isEmpty() == false){
            			ImageView imageGiftView = null;
            		   	try {
            		   		imageGiftView = new ImageView(_activity);
                  			InputStream isGift = _activity.getAssets().open("zyadgift.png");
                  			Bitmap imageGift = BitmapFactory.decodeStream(isGift);
                  			isGift.close();
               				imageGiftView.setImageBitmap(imageGift);
               				int imageGiftWidth = (int)(adImageRate*imageGift.getWidth());
               				int imageGiftHeight = (int)(adImageRate*imageGift.getHeight());
            				RelativeLayout.LayoutParams paramsGift = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
            																				  LayoutParams.WRAP_CONTENT);
            				paramsGift.addRule(RelativeLayout.ALIGN_RIGHT, imageView.getId());
            				paramsGift.addRule(RelativeLayout.ALIGN_TOP, imageView.getId());
            				// Negative margins make the badge overhang the image's top-right
            				// corner by 60 reference pixels each way (about 89 pixels at rate
            				// 1.48).
            				paramsGift.setMargins(0, (int)(-60*adImageRate), (int)(-60*adImageRate), 0);
            				paramsGift.width = imageGiftWidth;
            				paramsGift.height = imageGiftHeight;
            				imageGiftView.setLayoutParams(paramsGift);
            				layoutRoot.addView(imageGiftView);

            			} catch (IOException e) {
            				e.printStackTrace();
            			}
           		   	}
           		}
    		}
       	}
        
 	   	// 底部更多游戏按钮
        ArrayList<String> listDefault = ZYGameServer.getInstance().getDefaultArray();
 	   	// Root of the last page: a centred background with a close button on its top-right corner
 	   	// and, below, the ListView of default games.
 	   	RelativeLayout layoutRoot = new RelativeLayout(_activity);
        ImageView buttonMoreBG = new ImageView(_activity);
   		try {
       		InputStream isMoreBG = _activity.getAssets().open("zyadmorebg.png");
       		Bitmap imageMoreBG = BitmapFactory.decodeStream(isMoreBG);
       		isMoreBG.close();
       		int imageMoreWidth = (int)(imageMoreBG.getWidth()*adImageRate);
       		int imageMoreHeight = (int)(imageMoreBG.getHeight()*adImageRate);
       		buttonMoreBG.setImageBitmap(imageMoreBG);
       		layoutRoot.addView(buttonMoreBG);
       		buttonMoreBG.setId(ImageView.generateViewId());
       		RelativeLayout.LayoutParams morebgParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
																					   LayoutParams.WRAP_CONTENT);
       		morebgParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
       		morebgParams.addRule(RelativeLayout.CENTER_VERTICAL);
       		morebgParams.width = imageMoreWidth;
       		morebgParams.height = imageMoreHeight;
       		buttonMoreBG.setLayoutParams(morebgParams);
   			
   			InputStream isClose = _activity.getAssets().open("zyadclose.png");
       		Bitmap imageClose = BitmapFactory.decodeStream(isClose);
       		isClose.close();
       		int imageCloseWidth = (int)(imageClose.getWidth()*adImageRate);
       		int imageCloseHeight = (int)(imageClose.getHeight()*adImageRate);
       		ImageView buttonClose = new ImageView(_activity);
       		buttonClose.setImageBitmap(imageClose);
       		layoutRoot.addView(buttonClose);
       		buttonClose.setOnClickListener(new Button.OnClickListener() {
       			@Override
				public void onClick(View v) {
       				onClickClose();
         		}
       		});
       		RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
																					   LayoutParams.WRAP_CONTENT);
       		
       		// Aligned to the background's top-right corner through the id generated above.
       		closeParams.addRule(RelativeLayout.ALIGN_RIGHT, buttonMoreBG.getId());
       		closeParams.addRule(RelativeLayout.ALIGN_TOP, buttonMoreBG.getId());
       		
       		closeParams.width = imageCloseWidth;
       		closeParams.height = imageCloseHeight;
       		buttonClose.setLayoutParams(closeParams);
			} 
			catch (IOException e) {
       			e.printStackTrace();
			}
        
        // Without default games, no last page is built and the pager is never attached, so the
        // wall stays hidden.
        if(listDefault.size() > 0){
        	_adDefaultList.clear();
        	for(int index=0;index<listDefault.size();index++){
        		String zynoKey = listDefault.get(index);
       			HashMap<String, ZYGameInfo> adMap = ZYGameServer.getInstance().getGameInfoDic();
        		ZYGameInfo info = adMap.get(zynoKey);
        		
        		String imgPath = getFilePath(info.listImg);
        		// Each candidate's list image is decoded once here only to prove it is readable,
        		// so tableAdapter can decode it again.
        		if(fileExistsAtPath(imgPath) == false || BitmapFactory.decodeFile(imgPath) == null)
        			continue;
        		
        		_adDefaultList.add(info);
        		
        	}
        	
        	if(_adDefaultList.size() > 0){
      		   	// The first entry's image size sets the list width and row height for the whole
      		   	// list.
      		   	ZYGameInfo info = _adDefaultList.get(0);
      		   	image = BitmapFactory.decodeFile(getFilePath(info.listImg));
	       	   	
        		int imageWidth = (int)(image.getWidth()*adImageRate);
        		int imageHeight = (int)(image.getHeight()*adImageRate);
        		
        		_tableView = new ListView(_activity);
        		RelativeLayout.LayoutParams layoutParamsImage = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
																			   				  	  LayoutParams.WRAP_CONTENT);
        		layoutParamsImage.addRule(RelativeLayout.ALIGN_BOTTOM, buttonMoreBG.getId());
        		layoutParamsImage.addRule(RelativeLayout.ALIGN_LEFT, buttonMoreBG.getId());
        		layoutParamsImage.width = imageWidth;
        		// The list shows three and a half rows, so a partly visible row hints that it
        		// scrolls.
        		layoutParamsImage.height = (int)(imageHeight*3.5);
        		// These margins are fixed pixels and are not scaled by adImageRate.
        		layoutParamsImage.setMargins(40, 0, 0, 50);
        		_tableView.setLayoutParams(layoutParamsImage);
        		_tableView.setAdapter(new tableAdapter(_activity));
        		_tableView.setVerticalScrollBarEnabled(false);
        		layoutRoot.addView(_tableView);
        		
        		_pagerViews.add(layoutRoot);
       		
	        	Bitmap bmp = null;
				try {
					InputStream isBG = _activity.getAssets().open("zyadbg.png");
					bmp = BitmapFactory.decodeStream(isBG);
					isBG.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

				// If the background asset failed to load, bmp stays null and the drawable has no
				// bitmap.
				Drawable drawable = new BitmapDrawable(bmp);
	        	_scrollView.setBackground(drawable);
	        	_scrollView.setAdapter(new scrollViewAdapter());
	        	// ViewPager clamps the index to the page range. So a page past the end, such as
	        	// the "more games" slot, opens the last page.
	        	_scrollView.setCurrentItem(page);
	        	_parentView.addView(_scrollView);
	        	_bigMapVisible = true;
        	}
    	}
    }
    
    /**
     * Empties the page list and detaches the pager; addAdGameView rebuilds everything on the next
     * open.
     */
    private void removeAdGameView(){
        _pagerViews.clear();
    	// The pager's page views are removed as well, so the same page objects can be added again
    	// under a new adapter.
    	_scrollView.removeAllViews();
        _parentView.removeView(_scrollView);
        _bigMapVisible = false;
    }
    
    /**
     * Once the wall closes, a circle- or triangle-opened wall brings its button back, while a
     * direct opening leaves nothing behind. The open type is reset so the next open request is accepted.
     */
    private void onClickClose(){
    	removeAdGameView();
    	switch(_openType){
    		case OPENTYPE_DIRECT:{}break;
    		case OPENTYPE_CIRCLE:{addCircleButton();}break;
    		case OPENTYPE_TRIANGLE:{addTriangleButton();}break;
    		default:break;
    	}
    	_openType = OPENTYPE_NONE;
    }
    
    /**
     * Ignored while any wall is open. Otherwise it hides the circle button and opens the wall at
     * the page picked when the button was built.
     */
    private void onCircleClickOpen(){
		if(_openType == OPENTYPE_NONE){
			_openType = OPENTYPE_CIRCLE;
			removeCircleButton();
			addAdGameView(_circlePage);
		}
    }
    
    /**
     * Triangle counterpart of onCircleClickOpen, using _trianglePage.
     */
    private void onTriangleClickOpen(){
		if(_openType == OPENTYPE_NONE){
			_openType = OPENTYPE_TRIANGLE;
			removeTriangleButton();
			addAdGameView(_trianglePage);
		}
    }
    
    /**
     * Maps the current pager index to a game id. With two game pages, indexes 0 and 1 hit
     * _adZynoArray; index 2 is the list page, so the size check fails and only a log line is
     * written.
     */
    private void onClickImage(){
    	int currPageNum = _scrollView.getCurrentItem();
    	if(_adZynoArray.size() > currPageNum && _adZynoArray.size() > 0){
    		String zyno = _adZynoArray.get(currPageNum);
    		ZYAdStatistics.getInstance().statistics(zyno, "imgClick");
    		ZYGameServer.getInstance().jumpToDownload(zyno);
    	}
        else 
        	Log.d("Error", "点击无法跳转链接！！！");
    }
    
    private void onClickLeft(){}
    
    private void onClickRight(){}
    
    /**
     * Keeps only the text after the last '/', so "a/b/c.png" maps to images/c.png in the external
     * downloads folder. A path with no '/' is used whole.
     */
    private String getFilePath(String path) {
   	 int separatorIndex = path.lastIndexOf("/");
   	 String fileName = (separatorIndex < 0) ? path : path.substring(separatorIndex + 1, path.length());
        return _activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)+"/images/"+fileName;
   }
   
   /**
    * Any exception while checking, such as a null path, is treated the same as a missing file and
    * returns false.
    */
   private boolean fileExistsAtPath(String strFile) { 
       boolean bRetConvert = false; 
       
       try { 
           File fRet = new File(strFile); 
           if(fRet.exists()) 
               bRetConvert = true; 
       } 
       catch(Exception err){}   
       return bRetConvert;
   } 

    
    /**
     * Pages are prebuilt views kept in _pagerViews, and each view is its own key object.
     */
    private class scrollViewAdapter extends PagerAdapter{
    	@Override
        public int getCount() {
            // The count follows _pagerViews, which addAdGameView fills before it sets the adapter.
            return _pagerViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }

        /**
         * Removes the page view it is handed, which stays right once the list has been rebuilt for
         * another opening.
         */
        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        /**
         * The prebuilt view is added to the pager and returned as its own key, which
         * isViewFromObject relies on.
         */
        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(_pagerViews.get(position));
            return _pagerViews.get(position);
        }
        @Override
        public void finishUpdate(View arg0) {
        }
        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {
        }
        @Override
        public Parcelable saveState() {
            // Returns null, so no pager state is saved or restored.
            return null;
        }
        @Override
        public void startUpdate(View arg0) {
        }

    }
    
    /**
     * Backs the list on the last wall page with _adDefaultList; each row shows one default game's
     * list image and opens that game's download URL when tapped.
     */
    private class tableAdapter extends BaseAdapter {
        private Context _context = null;
	  
        public tableAdapter(Context context) {
        	_context = context;
        }
	  
        @Override
        public int getCount() {
        	return _adDefaultList.size();
        }
	  
        @Override
        public Object getItem(int arg0) {
        	return null;
        }
	  
        @Override
        public long getItemId(int arg0) {
        	return 0;
        }
        
        /**
         * Holds the image view of whichever row was bound last; the real per-row reference is kept
         * in each row view's tag.
         */
        private ImageView _viewBtn;
	  
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	final int index = position;
        	// A new row is built only when the ListView has no recycled view; a recycled row gets
        	// its ImageView back from the tag.
        	if (convertView == null) {
                RelativeLayout layoutRoot = new RelativeLayout(_context);
                _viewBtn = new ImageView(_context);
                _viewBtn.setBackgroundColor(Color.TRANSPARENT);
                layoutRoot.addView(_viewBtn);
 					
                convertView = layoutRoot;
                convertView.setTag(_viewBtn);
            } 
            else {    
            	_viewBtn = (ImageView) convertView.getTag();
            }
	  
        	ZYGameInfo info = _adDefaultList.get(index);
            String imgPath = getFilePath(info.listImg);
        	// The list image is decoded again on every getView; only games whose file existed and
        	// decoded were put in the list.
        	Bitmap image = BitmapFactory.decodeFile(imgPath);
        	
        	// Each row's size is the decoded image's size times adImageRate, centred within the
        	// row layout.
        	int imageWidth = (int)(image.getWidth()*adImageRate);
        	int imageHeight = (int)(image.getHeight()*adImageRate);
			RelativeLayout.LayoutParams layoutParamsImage = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
																							  LayoutParams.WRAP_CONTENT);
			layoutParamsImage.addRule(RelativeLayout.CENTER_HORIZONTAL);
			layoutParamsImage.addRule(RelativeLayout.CENTER_VERTICAL);
			layoutParamsImage.width = imageWidth;
			layoutParamsImage.height = imageHeight;
			_viewBtn.setImageBitmap(image);
			_viewBtn.setLayoutParams(layoutParamsImage);	
			// The listener captures this row's index and looks the game up when tapped, so a
			// recycled row always opens the game it was last bound to.
			_viewBtn.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(View v) {
					ZYGameInfo info = _adDefaultList.get(index);
					ZYGameServer.getInstance().jumpToDownUrl(info);
				}
			});
            
            return convertView;
        }
}
	
}
