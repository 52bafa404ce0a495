/*
 * Composes a picture from a theme overlay drawn over a bottom image, and shares the result as a
 * JPEG. The bottom image is either the theme's default picture or a photo picked from the gallery.
 * Category buttons are built from XML resources resolved by reflection; choosing a category fills
 * the theme strip, and choosing a theme renders it through changeThemeView. Touch gestures change
 * the shared pan, scale, rotation and mirror fields, then call changeThemeView with bottomOnly set
 * so the loaded overlay is reused. Previews decode both images at reduced size, while sendImage
 * asks for a larger final render with doubled offsets, writes it to the Pictures folder and opens
 * a chooser. onCreate must build the category buttons before its first-layout listener clicks the
 * start category, because that listener relies on currentButton.
 */
package com.bravolix.likey;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.chartboost.sdk.Chartboost;
import com.mopub.mobileads.MoPubView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Scanner;
import java.util.TreeMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DesignActivity extends Activity
{
	private final static String TAG = "DesignActivity";
	
	/**
	 * Resource name from theme_categories whose button is highlighted and selected first;
	 * setupCategoryButton compares each category's field name against it.
	 */
	private final String START_CATEGORY = "category_00";
	
	/**
	 * Plain, un-highlighted background of the selected category button, put back on that button
	 * when another category is chosen.
	 */
	private Drawable curButDrawable;
	private ImageButton currentButton;
	/**
	 * True only while onCreate's layout listener clicks the start button, so the click handler
	 * skips re-highlighting a button that setupCategoryButton already highlighted.
	 */
	private boolean creatingNew;
	/**
	 * Id of the selected category's XML resource; 0 until a category button is set up as current.
	 */
	private int curCategoryId;
    private Chartboost cb; 
	/**
	 * Guards sendImage so a second press during a send does nothing.
	 */
	private boolean isSending;
	
	private MoPubView mAdView;
	/**
	 * Set by a final render; onResume then redraws the preview, because the final render dropped
	 * the cached bottom bitmap and showed the full-size composite.
	 */
	private boolean justSent;
	/**
	 * Mutable overlay bitmap, decoded at half size for previews and at full size for the final
	 * render; gestures reuse it.
	 */
	private Bitmap themeImage;
	/**
	 * Bottom image decoded at the current sample size; null tells changeThemeView to decode it
	 * again from m_bottom_image_uri.
	 */
	private Bitmap m_bottom_image;
	private ImageView designViewer;
	private LinearLayout categoryList;
	private ImageButton ibtn_back2library;
	private ImageButton ibtn_reflect_horizontal;
	private final int ACTIVITY_SELECT_IMAGE = 100;
	/**
	 * Source of the bottom image; null means the current theme's default bottom resource is used
	 * the next time a photo-enabled theme is rendered.
	 */
	private Uri m_bottom_image_uri;
	private GestureDetector m_doubletap_detector;
	private ScaleGestureDetector m_scale_detector;
	/**
	 * Pan offsets in preview pixels, where the composite starts drawing the bottom image; the
	 * final render doubles them.
	 */
	private int bottom_img_x_pos;
	private int bottom_img_y_pos;
	/**
	 * Multiplier applied to the bottom image, 1.0 after a reset; pinch gestures change it by the
	 * detector's factor.
	 */
	private float bottom_img_scale;
	/**
	 * Pivot for rotation, set from the two-finger gesture or to 120,120 by a single tap.
	 */
	private float focalX;
	private float focalY;
	/**
	 * Rotation in whole degrees; taps add 90, and the remainder keeps the value between -359 and
	 * 359.
	 */
	private int bottom_img_rotation;
	/**
	 * Horizontal scale of the mirror matrix: 1 leaves the image as is, -1 flips it left to right.
	 */
	private float bottom_img_reflection;
	private RotationGestureDetector m_rotation_detector;
	/**
	 * Theme map shown last; gestures, gallery results and onResume render it again.
	 */
	private TreeMap<String, String> m_lastTheme;
	/**
	 * inSampleSize picked for the last preview decode of the bottom image; the final decode uses
	 * half of it so the result is about twice as large.
	 */
	private int curSampleSize;
	/**
	 * Toggles between 0 and 1 so that only every second onScale call applies a factor.
	 */
	private int scaleCount;
	/**
	 * Set once a gallery photo has been picked; after that, changing theme keeps the photo and its
	 * transform.
	 */
	private boolean hasChanged;
	
	
	/**
	 * Drops the bottom photo and returns its transform to identity, so the next render decodes the
	 * theme default or a new photo from scratch. The rotation pivot is left as it is.
	 */
	private void resetBottomImage()
	{
		m_bottom_image_uri = null;
		//Dont keep a high resolution bitmap around longer than we have to
		if(m_bottom_image != null)
			m_bottom_image.recycle();
		m_bottom_image = null;
		// No offset, no turn, scale 1 and reflection 1 place the image unmirrored at the top-left
		// of the frame.
		bottom_img_y_pos = 0;
		bottom_img_x_pos = 0;
		bottom_img_rotation = 0;
        bottom_img_scale = 1.0f;
        bottom_img_reflection = 1.0f;
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent)
    {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
     
        // Only the gallery pick is handled. A result other than RESULT_OK, such as a cancel,
        // leaves the current photo and its transform untouched.
        switch(requestCode) {
        	case ACTIVITY_SELECT_IMAGE:
        		if(resultCode == RESULT_OK){
        			// Resetting before storing the new URI recycles the old bitmap and clears the
        			// old transform, so the new photo starts unscaled at the origin.
        			resetBottomImage();
                    m_bottom_image_uri = imageReturnedIntent.getData();
                    // A full render with bottomOnly false also reloads the overlay; hasChanged
                    // then keeps this photo across theme switches.
                    changeThemeView(m_lastTheme, false, false);
                    hasChanged = true;
        		}
        }
    }
		
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Window features have to be requested before setContentView adds content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.design);
		
		designViewer = this.findViewById(R.id.designPreview);
		categoryList = findViewById(R.id.categoryList);
		isSending = false;
		
		// Built-in first theme; its photo flag is YES, so the preview shows its default bottom
		// image until the user picks a photo.
		final TreeMap<String,String> themeInfo = new TreeMap<String,String>();
		themeInfo.put("image", "promotheme.jpg");
		themeInfo.put("thumb image", "promothumb.jpg");
		themeInfo.put("bottom image", "bottomimage.jpg");
		themeInfo.put("photo enabled", "YES");
		m_lastTheme = themeInfo;
		
		if(App_configurations.showInterstitials){
			cb = Chartboost.sharedChartboost();
			cb.onCreate(this, App_configurations.cbAppID, App_configurations.cbAppSig, null);
			cb.startSession();
			cb.showInterstitial();
		} 		
		
		// Also builds the category strip, which sets currentButton; the next line needs it.
		setupButtons();
		
		// The work waits for the first layout because theme buttons are sized from categoryList's
		// height, which is zero before layout.
		ViewTreeObserver vto = currentButton.getViewTreeObserver();
	    vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
		    @Override
		    public void onGlobalLayout() {
		    	// The click fills the theme strip for the start category; creatingNew stops it
		    	// from rebuilding the highlight.
		    	creatingNew = true;
		    	currentButton.performClick();
		        ViewTreeObserver obs = currentButton.getViewTreeObserver();
		        resetBottomImage();
		        changeThemeView(themeInfo, false, false);
		        // Removing the listener makes this setup run once, not on every later layout pass.
		        obs.removeGlobalOnLayoutListener(this);
		        creatingNew = false;
				
		        HorizontalScrollView themeScroll = findViewById(R.id.themeScroller);
		        HorizontalScrollView catScroll = findViewById(R.id.categoryScroller);

		    	// Leaves the banner only when there is enough room. Example: theme strip top 800
		    	// and category strip height 100 give 800 - 250 = 550; with the category scroller
		    	// bottom at 480 the gap is 70, which is over 55, so the banner loads. Otherwise
		    	// the ad view is hidden.
		    	double adSpace = themeScroll.getTop() - (2.5 * categoryList.getHeight());
				if(adSpace - catScroll.getBottom() > 55){
					if(App_configurations.showAdBanner){		
						mAdView = findViewById(R.id.ad3);
						mAdView.setAdUnitId(App_configurations.moPubBannerID);
						mAdView.loadAd();
						
						// A failed banner load asks the view to refresh and try again.
						mAdView.setOnAdFailedListener(new MoPubView.OnAdFailedListener() {
							@Override
							public void OnAdFailed(MoPubView m) {
								m.forceRefresh();
							}
						});
					}
				}
				else {
					findViewById(R.id.ad3).setVisibility(View.GONE);
				}
		    }
	    });
	} 
	
	@Override
	protected void onStart(){
		super.onStart();
        // Chartboost is only created when interstitials are enabled, hence the null checks in
        // these callbacks.
        if(cb != null) cb.onStart(this);
	}
	
	@Override
    protected void onStop() {
        super.onStop();
        if(cb != null) cb.onStop(this);
		
	}
	
	@Override
	public void onBackPressed() {
        // When Chartboost reports that it handled the back press, the activity stays open.
        if ( (cb != null) && cb.onBackPressed() )
            return;
        else
            super.onBackPressed();
	}
	
	@Override
	public void onResume(){
	    super.onResume();
	    
	    // Coming back after a send, the preview is decoded and drawn again at preview size, and an
	    // interstitial is shown if Chartboost is active.
	    if(justSent){
	    	changeThemeView(m_lastTheme, false, false);
	    	justSent = false;

	    	if(cb != null) cb.showInterstitial();
	    }
	}
	
	@Override
	protected void onDestroy(){
	    super.onDestroy();
	    
	    // The banner exists only if onCreate found room for it.
	    if(mAdView != null) mAdView.destroy();
	}
	
	
	/**
	 * Wires the share, gallery and mirror buttons, the three gesture detectors on the preview, and
	 * finally the category strip.
	 */
	private void setupButtons()
	{
		ImageButton shareButton = this.findViewById(R.id.shareButton);
		shareButton.setBackgroundResource(R.drawable.btn_share);
		
		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				sendImage();
			}
		});
		
		ibtn_back2library = this.findViewById(R.id.btn_back2library);
		ibtn_back2library.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				Log.d(TAG, "btn_back2library pressed");
				
                Intent i = new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI); 
                startActivityForResult(i, ACTIVITY_SELECT_IMAGE);
			}
		});
		// Both photo buttons start disabled; changeThemeView enables them when it renders a theme
		// with the photo option.
		ibtn_back2library.setClickable(false);
		
		ibtn_reflect_horizontal = this.findViewById(R.id.btn_reflect_horizontal);
		ibtn_reflect_horizontal.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				Log.d(TAG, "btn_reflect_horizontal pressed");
				
		        // Each press flips the sign, so two presses restore the original orientation.
		        bottom_img_reflection = -bottom_img_reflection;
		        changeThemeView(m_lastTheme, false, true);
			}
		});
		ibtn_reflect_horizontal.setClickable(false);
		
		// Of this listener's callbacks only onScroll acts; it pans the bottom image.
		m_doubletap_detector = new GestureDetector(this, new GestureDetector.OnGestureListener() {

			@Override
			public boolean onDown(MotionEvent e) {
				return false;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2,
					float velocityX, float velocityY) {
				return false;
			}

			@Override
			public void onLongPress(MotionEvent e) {
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2,
					float distanceX, float distanceY) {
				// distanceX is the old position minus the new one, so subtracting moves the image
				// with the finger: a 10 px drag to the right gives -10, which adds 10. The
				// compound assignment to an int drops the fraction of each event.
				bottom_img_x_pos -= distanceX;
				bottom_img_y_pos -= distanceY;
				
				Log.d("TAG", "scroll event (x,y): ("+bottom_img_x_pos+","+bottom_img_y_pos+")");
				
		        changeThemeView(m_lastTheme, false, true);
		        
				return true;
			}

			@Override
			public void onShowPress(MotionEvent e) {
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return false;
			}
			}
			);
		
		m_doubletap_detector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
			
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				// Example: 270 + 90 = 360, and % 360 gives 0. A gesture angle such as -45 followed
				// by a tap gives 45.
				bottom_img_rotation += 90;
				bottom_img_rotation = bottom_img_rotation % 360;
				//Reset rotational centerpoint
		        focalX = 120;
		        focalY = 120;
		        Log.d("TAG", "rotation event angle: "+bottom_img_rotation);
		        changeThemeView(m_lastTheme, false, true);
		        return true;
			}
			
			@Override
			public boolean onDoubleTapEvent(MotionEvent e) {
				return false;
			}
			
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// A double tap on a shown image reopens the gallery picker. Returning false leaves
				// the event unconsumed.
				if(m_bottom_image_uri != null)
				{
					ibtn_back2library.performClick();
				}
				return false; 
			}
		});
		
		m_scale_detector =  new ScaleGestureDetector(this, new ScaleGestureDetector.OnScaleGestureListener() {

			@Override
			public boolean onScale(ScaleGestureDetector s) {
				boolean modded = true;
				
				//Only every second scale event is applied
				if (scaleCount == 1){
				  if(m_bottom_image_uri != null)
				  {
				    float temp_scale = s.getScaleFactor()*bottom_img_scale;
				    
				    // Upright orientations let each side grow to under 1000 px, and any other
				    // angle to under 700. The && pairs bind before the ||, so shrinking is always
				    // accepted. Example: a 300x200 bitmap at scale 3.0 is 900x600 and passes,
				    // while 3.4 gives 1020 and is refused unless it shrinks.
				    if(bottom_img_rotation == 0 || bottom_img_rotation == 180 || bottom_img_rotation == -180){
					    //Limit how large the bottom image may grow, shrinking is always allowed
					    if(m_bottom_image.getHeight()*temp_scale < 1000
					     &&m_bottom_image.getWidth()*temp_scale < 1000
					     || temp_scale < bottom_img_scale)
					    {
						  bottom_img_scale *= s.getScaleFactor();
				          changeThemeView(m_lastTheme, false, true);
						  Log.d("DesignActivity","zoom scale: " + bottom_img_scale);
					    }
				    }
				    else
				    {
					  if(m_bottom_image.getHeight()*temp_scale < 700
						&&m_bottom_image.getWidth()*temp_scale < 700
						|| temp_scale < bottom_img_scale)
					  {
						bottom_img_scale *= s.getScaleFactor();
						changeThemeView(m_lastTheme, false, true);
						Log.d("DesignActivity","zoom scale: " + bottom_img_scale);
					  }
				    }
				  }
				  scaleCount = 0;
				}
				else 
				{
					modded = false;
					scaleCount += 1;
				}
				return modded;
			}

			@Override
			public boolean onScaleBegin(ScaleGestureDetector s) {
				return true;
			}

			@Override
			public void onScaleEnd(ScaleGestureDetector s) { 
			}
			
		});
		
		// Two-finger rotation turns the image by the negated detector angle about the gesture's
		// focal point; any exception during the update makes the callback return false.
		m_rotation_detector = new RotationGestureDetector(new RotationGestureDetector.OnRotationGestureListener() {
			
			@Override
			public boolean OnRotation(RotationGestureDetector rotationDetector) {
				try
				{
					// The float angle is added to an int field, so the fraction is dropped on each
					// event.
					bottom_img_rotation += -1*rotationDetector.getAngle();
					bottom_img_rotation = bottom_img_rotation%360;
					focalX = rotationDetector.getFocalX();
					focalY = rotationDetector.getFocalY();
					Log.d("TAG", "rotation event angle: "+bottom_img_rotation);
					changeThemeView(m_lastTheme, false, true);
				}
				catch(Exception ex)
				{
					return false;
				}
				return true;
			}
		});
		
		// Every touch goes to all three detectors, so pan, pinch, tap and rotation can combine in
		// one gesture. Returning true keeps the rest of the event stream coming to this view.
		designViewer.setOnTouchListener(
	            new View.OnTouchListener(){
	                @Override
	                public boolean onTouch(View v, MotionEvent event){
	                	m_scale_detector.onTouchEvent(event);
	                	m_doubletap_detector.onTouchEvent(event);
	                	m_rotation_detector.onTouchEvent(event);
	                	
	                	return true;
	                }
	            }
        );
		
		try
		{
			// A parse failure is only logged; the categories added before it remain in the strip.
			setupCategoryScroller();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private void sendImage()
	{
		if(!isSending)
		{
			// The flag is cleared at the end whatever the outcome.
			isSending = true;
			//free up possible hold over bitmaps

			designViewer.setImageBitmap(null);
			// Dropping the cached bitmap makes changeThemeView decode the bottom image again at
			// the final sample size.
			m_bottom_image = null;
			
			// The final render uses the full-size overlay and a bottom image at half the preview
			// sample size; it returns null when the theme has no photo option.
			Bitmap sendingImage = changeThemeView(m_lastTheme, true, false);
	
			String root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString();
			root += "/letterFX/";
			File myDir = new File(root);
			myDir.mkdirs();
			String fname = "instamesnbd";
			File file = new File(myDir, fname+".jpg");
	
			boolean successful = false;
			int count = 1;
	
			try
			{
				// createNewFile returns false when the name exists, so the loop tries
				// instamesnbd.jpg, then instamesnbd1.jpg, instamesnbd2.jpg and so on until a new
				// file is created.
				while(!file.createNewFile())
				{
					file = new File(myDir, fname+""+count+".jpg");
					++count;
				}
	
				// The stream is closed in the finally block even when compress or flush throws.
				FileOutputStream out = new FileOutputStream(file);
				try
				{
					// A theme without the photo option gives no picture, which counts as a failure.
					successful = sendingImage != null
							&& sendingImage.compress(Bitmap.CompressFormat.JPEG, 100, out);
	
					out.flush();
				}
				finally
				{
					out.close();
				}
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
	
			// Asks the system to scan the saved file so it shows up in the gallery.
			MediaScannerConnection.scanFile(this, new String[] {file.getPath()}, null, null);
	
			// Failure here means no bitmap, a failed compress, or an IOException while creating or
			// writing the file.
			if(!successful)
			{
				AlertDialog.Builder alertbuilder = new AlertDialog.Builder(this);
	
				alertbuilder.setTitle("Can't Make Image");
				alertbuilder.setMessage("The image failed to create, this is most likely caused "
						+ "by your Storage device not being recognized by your system or it being "
						+ "full. There needs to be space available for it to store a temporary "
						+ "image on your storage device. If you feel this isn't the reason try "
						+ "sending again.");
				alertbuilder.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {}
				});
	
				alertbuilder.setIcon(R.drawable.warning);
				alertbuilder.show();
			}
			else
			{
				// The saved file is passed to the chooser as a file URI stream.
				Uri tempUri = Uri.parse("file://"+file.getPath());
	
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.putExtra("sms_body", "");
				sendIntent.putExtra(Intent.EXTRA_STREAM, tempUri);
				sendIntent.setType("image/jpeg");
	
				// The custom SEND_MSG intent is placed in the chooser as an extra initial choice
				// next to the ACTION_SEND targets.
				Intent htcIntent = new Intent("android.intent.action.SEND_MSG");
				htcIntent.setType("image/jpeg");
				htcIntent.putExtra(Intent.EXTRA_STREAM, tempUri);
	
				Intent chooser = Intent.createChooser(sendIntent, "Send Method");
				chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] {htcIntent});
	
				startActivity(chooser);
			}
			isSending = false;
		}
	}
	
	/**
	 * Reads theme_categories. Each <category> start tag is followed by text naming an R.xml field,
	 * for example category_00, and reflection turns that name into the resource id. A name that
	 * has no field leaves resId at 0, and that category is skipped. Buttons are added in document
	 * order.
	 */
	private void setupCategoryScroller() throws XmlPullParserException, IOException
	{
		XmlPullParser categories = getResources().getXml(R.xml.theme_categories);
		while(categories.next() != XmlPullParser.END_DOCUMENT)
		{
			String name = categories.getName();
			
			if(name != null && name.equals("category") && categories.getEventType() == XmlPullParser.START_TAG)
			{
				//Get the resource name of the category theme pull file
				categories.next();
				String tempR_Name = categories.getText();
				
				//categories lookup via reflection with the tempR_Name and get the resource id back
				int resId = 0;
				try
				{
					Class<R.xml> res = R.xml.class;
					Field field = res.getField(tempR_Name);
					resId = field.getInt(null);
				}
				catch(Exception e)
				{
					Log.e("MyTag", "Failure to get xml id.", e);
				}
				if(resId != 0)
				{
					ImageButton button = setupCategoryButton(tempR_Name, resId);
					LinearLayout tempLayout = findViewById(R.id.categoryList);
					tempLayout.addView(button);
				}
			}
		}
	}
	
	/**
	 * Reads a category file laid out as a dictionary of <key> elements, each followed by a value
	 * element, up to the "theme items" key. It then builds the category's button from the
	 * "category button image" entry and highlights it when it is the start or current category.
	 */
	private ImageButton setupCategoryButton(String name, final int categoryId) throws XmlPullParserException, IOException
	{
		XmlPullParser categoryInfo = getResources().getXml(categoryId);
		TreeMap<String,String> catInfoMap = new TreeMap<String,String>();
		String currentName;
		
		//go to start of the file
		categoryInfo.getName();
		
		//Get to start of category information dictionary
		boolean notFinished = true;
		while(notFinished)
		{
			categoryInfo.next();
			currentName = categoryInfo.getName();
			if(currentName != null && currentName.equals("dict") && categoryInfo.getEventType() == XmlPullParser.START_TAG)
			{
				//go through until we find theme items
				String finishTester = "start";
				while(!finishTester.equals("theme items"))
				{
					categoryInfo.next();
					currentName = categoryInfo.getName();
					// After a key's start tag, one next() reads the key text. The three later
					// calls step over the key's end tag and the value's start tag onto the value
					// text, so the value element must follow the key directly.
					if(currentName != null && currentName.equals("key") && categoryInfo.getEventType() == XmlPullParser.START_TAG)
					{
						//Ok, the next value is the key we want
						categoryInfo.next();
						if(categoryInfo.getText().equals("theme items"))
						{
							notFinished = false;
						}
						else
						{
							String key = categoryInfo.getText();
							
							//now the associated value to the key is needed
							categoryInfo.next();
							categoryInfo.next();
							categoryInfo.next();
							String info = categoryInfo.getText();
							catInfoMap.put(key,info);
						}
					}
					// finishTester holds the latest text read; the loop ends once that text is
					// "theme items".
					if(categoryInfo.getEventType() == XmlPullParser.TEXT)
					{
						finishTester = categoryInfo.getText();
					}
				}
			}
		}
		
		ImageButton button = new ImageButton(this);
		
		// The value's extension is cut at the first dot: "sports.png" gives "sports", the
		// R.drawable field name.
		Scanner buttonImageName = new Scanner(catInfoMap.get("category button image"));
		buttonImageName.useDelimiter("\\.");
		String buttonName = buttonImageName.next();
		buttonImageName.close();
		
		try
		{
			Class<R.drawable> res = R.drawable.class;
			Field field = res.getField(buttonName);
			int resId = field.getInt(null);
	
			// The first button of the start category becomes current. Its icon is drawn at 0,0
			// over a mutable copy of highlighted_state, and the plain icon is kept in
			// curButDrawable for later restoring.
			if(name.equals(START_CATEGORY) && currentButton == null)
			{
				currentButton = button;
				curCategoryId = categoryId;
				curButDrawable = new BitmapDrawable(getResources(),
						BitmapFactory.decodeResource(getResources(), resId));
				try
				{
					Bitmap background = BitmapFactory.decodeResource(getResources(),
							R.drawable.highlighted_state);
					if(!background.isMutable())
						background = createMutableBitmap(background);
					Canvas canvas = new Canvas(background);
					
					canvas.drawBitmap(BitmapFactory.decodeResource(getResources(), resId),
							0, 0, null);
			    	button.setBackgroundDrawable(new BitmapDrawable(getResources(), background));
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			else if(curCategoryId == categoryId)
			{
				currentButton = button;
				curButDrawable = new BitmapDrawable(getResources(),
						BitmapFactory.decodeResource(getResources(), resId));
				try
				{
					Bitmap background = BitmapFactory.decodeResource(getResources(),
							R.drawable.highlighted_state);
					if(!background.isMutable())
						background = createMutableBitmap(background);
					Canvas canvas = new Canvas(background);
					canvas.drawBitmap(BitmapFactory.decodeResource(getResources(), resId),
							0, 0, null);
			    	button.setBackgroundDrawable(new BitmapDrawable(getResources(), background));
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				// Every other category just shows its icon.
				button.setBackgroundResource(resId);
			}
		}
		catch(Exception e)
		{
			Log.e("MyTag", "Failure to get xml id.", e);
		}
		
		// categoryId is captured so each button reloads its own category's themes.
		button.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						setupCategoryButtonClick(v, categoryId);
					}
				}
		);
		return button;
	}
	
	/**
	 * Moves the highlight, unless creatingNew is set, then rebuilds the theme strip from the
	 * category's <array> of theme dictionaries.
	 */
	private void setupCategoryButtonClick(View v, int categoryId)
	{
		if(!creatingNew)
		{
			// Puts the previous button's plain icon back before the new button's plain background
			// is saved and replaced by the highlighted version.
			currentButton.setBackgroundDrawable(curButDrawable);
			curButDrawable = v.getBackground();
			currentButton = (ImageButton)v;
			curCategoryId = categoryId;
			try
			{
				Bitmap background = BitmapFactory.decodeResource(getResources(),
						R.drawable.highlighted_state);
				if(!background.isMutable())
					background = createMutableBitmap(background);
				Canvas canvas = new Canvas(background);
				curButDrawable.draw(canvas);
		    	currentButton.setBackgroundDrawable(new BitmapDrawable(getResources(), background));
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		
		// Scrolls back to the start so the new theme list is shown from its first entry.
		findViewById(R.id.themeScroller).scrollTo(0, 0);
		XmlPullParser categoryInfo = getResources().getXml(categoryId);
		LinearLayout themeLayout = findViewById(R.id.themeList);
		themeLayout.removeAllViews();
		// One map is reused for every theme; makeThemeButton clones it, so each button keeps its
		// own copy.
		TreeMap<String, String> infoMap = new TreeMap<String, String>();
		
		try
		{
			while(categoryInfo.next() != XmlPullParser.END_DOCUMENT)
			{
				String currentName = categoryInfo.getName();
				if(currentName != null && currentName.equals("array") 
						&& categoryInfo.getEventType() == XmlPullParser.START_TAG)
				{
					boolean notFinished = true;
					while(notFinished)
					{
						// Checked before advancing because the event read on the previous pass may
						// already be the closing </array>.
						if(currentName != null && currentName.equals("array") 
								&& categoryInfo.getEventType() == XmlPullParser.END_TAG)
						{
							notFinished = false;
							continue;
						}
						categoryInfo.next();
						currentName = categoryInfo.getName();
						if(currentName != null && currentName.equals("dict") 
								&& categoryInfo.getEventType() == XmlPullParser.START_TAG)
						{
							//in the middle of a theme
							boolean themeNotFinished = true;
							while(themeNotFinished)
							{
								// Likewise stops on the theme's closing </dict> before reading
								// further.
								if(currentName != null && currentName.equals("dict") 
										&& categoryInfo.getEventType() == XmlPullParser.END_TAG)
								{
									themeNotFinished = false;
									continue;
								}
								categoryInfo.next();
								currentName = categoryInfo.getName();
								if(currentName != null && currentName.equals("key") 
										&& categoryInfo.getEventType() == XmlPullParser.START_TAG)
								{
									//Ok, the next value is the key we want
									categoryInfo.next();
									String key = categoryInfo.getText();
									
									//now the associated value to the key is needed
									categoryInfo.next();
									categoryInfo.next();
									categoryInfo.next();
									String info = categoryInfo.getText();
									infoMap.put(key,info);
								}
							}
							ImageButton themeButton = makeThemeButton(infoMap);
							themeLayout.addView(themeButton);
							int margin = 3;
							LinearLayout.LayoutParams params 
							= (LinearLayout.LayoutParams)themeButton.getLayoutParams();
							// Theme buttons are square with a side of 2.5 times the category
							// strip's height: a strip of 80 px gives 200x200 buttons with 3 px
							// margins.
							params.width = (int)(2.5*categoryList.getHeight());
							params.height = (int)(2.5*categoryList.getHeight());
							params.setMargins(margin, margin, margin, margin);
							themeButton.setLayoutParams(params);
						}
					}
				}
			}
		}
		catch(XmlPullParserException e)
		{
			e.printStackTrace();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Creates a theme button whose background is the drawable named by "thumb image" without its
	 * extension; the click shows that theme.
	 */
	private ImageButton makeThemeButton(TreeMap<String, String> themeInfoMap)
	{
		ImageButton themeButton = new ImageButton(this);
		// The clone keeps this button's entries fixed while the caller keeps changing the shared
		// map.
		final TreeMap<String, String> themeMap = (TreeMap<String, String>)themeInfoMap.clone();

		Scanner scanName = new Scanner(themeInfoMap.get("thumb image"));
		scanName.useDelimiter("\\.");
		
		try
		{
			//get the thumbnail of the theme
			Class<R.drawable> res = R.drawable.class;
			String tempName = scanName.next();
			scanName.close();
			Field field = res.getField(tempName);
			int imageResId = field.getInt(null);
			themeButton.setBackgroundResource(imageResId);
		}
		catch(Exception e)
		{
			Log.e("MyTag", "Failure to get xml id.", e);
		}

		themeButton.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// m_lastTheme gets its own copy, so later gestures and resumes render this
						// theme.
						m_lastTheme = (TreeMap<String, String>)themeMap.clone();
						// Before a photo has been picked, resetting drops the previous theme's
						// default bottom image so this theme's default is loaded. After a pick,
						// the photo and its transform are kept.
						if(hasChanged == false)
							resetBottomImage();
						changeThemeView(themeMap, false, false);
					}
				}
		);
		
		return themeButton;
	}
	
	/**
	 * Builds the composite: the bottom image is cropped and transformed, then drawn at the pan
	 * offset, and the overlay is drawn on top. The result is shown in the preview and returned.
	 * isFinal asks for larger decodes and doubled offsets; bottomOnly reuses the current overlay
	 * and is passed by gestures. The result is null when the theme has no photo option.
	 */
	private Bitmap changeThemeView(TreeMap<String, String> themeInfoMap, boolean isFinal, boolean bottomOnly)
	{
		if(bottomOnly == false){
			themeImage = null;
	
			try
			{
				// The "image" value without its extension names the overlay drawable.
				Scanner scanName = new Scanner(themeInfoMap.get("image"));
				scanName.useDelimiter("\\.");
				Class<R.drawable> res = R.drawable.class;
				String tempName = scanName.next();
				scanName.close();
				Field field = res.getField(tempName);
				int imageResId = field.getInt(null);
				BitmapFactory.Options options = new BitmapFactory.Options();
				// Previews decode the overlay at half width and height, a quarter of the pixels.
				if(!isFinal)
					options.inSampleSize = 2;
				themeImage = BitmapFactory.decodeResource(getResources(),
						imageResId, options);
			}
			catch(Exception e)
			{
				Log.e("MyTag", "Failure to get xml id.", e);
			}
			try
			{
				// Canvas needs a mutable bitmap, and decoded resources may not be mutable.
				if(!themeImage.isMutable())
					themeImage = createMutableBitmap(themeImage);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		
		//setup the drawings
		Bitmap tempBitmap = null;
		
		// Compared case-insensitively with "yes". For any other value, or none, no composite is
		// built and the preview is set to null.
		String photoEnabled = themeInfoMap.get("photo enabled");
		if (photoEnabled != null && photoEnabled.equalsIgnoreCase("yes"))
		{
			ibtn_back2library.setClickable(true);
			ibtn_reflect_horizontal.setClickable(true);
			// Without a picked photo, the theme's default bottom drawable is addressed as an
			// android.resource URI so it can be read through the content resolver like a gallery
			// image.
			if(m_bottom_image_uri == null)
			{
				Scanner scanbottomName = new Scanner(themeInfoMap.get("bottom image"));
				scanbottomName.useDelimiter("\\.");
				try
				{
					//get the default bottom image of the theme
					Class<R.drawable> res = R.drawable.class;
					String bottom = scanbottomName.next();
					scanbottomName.close();
					Field field = res.getField(bottom);
					int imageResId = field.getInt(null);
					m_bottom_image_uri = Uri.parse("android.resource://"
						 + this.getPackageName() + "/"+imageResId);
				}
				catch(Exception e)
				{
					Log.e("DesignActivity", "failed to find 'bottom image'");
				}
			}
			
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Decodes when nothing is cached, and on every final render so the bitmap has the
			// final sample size.
			if(m_bottom_image == null || (isFinal == true && m_bottom_image != null))
			{
				//obtain original size
				options.inJustDecodeBounds = true;
				if(!isFinal){
					options.inSampleSize = 2;
				}
				try
				{
					InputStream in = getContentResolver().openInputStream(m_bottom_image_uri);
					BitmapFactory.decodeStream(in, null, options);
					in.close();
					
					if(!isFinal){
						//sample the preview down until it fits
						curSampleSize = options.inSampleSize;
						// Raises the sample size until both sides, taken as out size * 2 / sample,
						// are at most 306. Example: 1200x900 needs 2400 / s <= 306; 7 gives 342,
						// so the loop stops at 8 (1800 / 8 = 225), and curSampleSize becomes 8.
						while (options.outHeight*2/options.inSampleSize > 306 
								|| options.outWidth*2/options.inSampleSize > 306) 
						{
							options.inSampleSize += 1;
							curSampleSize = options.inSampleSize;
						}
					}
					else{
						// The final decode uses half the preview sample size, rounded up (8 gives 4,
						// 3 gives 2), so the final bitmap is about twice the preview's size,
						// matching the doubled offsets below.
						options.inSampleSize = (int) Math.ceil(this.curSampleSize/2.0);
					}

					// The second pass opens a fresh stream because the first was read to its end
					// and closed.
					options.inJustDecodeBounds = false;
				    in = getContentResolver().openInputStream(m_bottom_image_uri);
				    m_bottom_image = BitmapFactory.decodeStream(in, null, options);
				    in.close();

		        }
				catch(Exception e){
					Log.e("DesignActivity", "failed to decode at 1/"+options.inSampleSize + " original size "+ m_bottom_image_uri.toString());
		        }
			}
			
			// For a final render these are the dimensions the decode reported; the preview path
			// replaces them with the cached bitmap's size.
			int tempWidth = options.outWidth;
			int tempHeight = options.outHeight;
		    
		    if(m_bottom_image != null || isFinal == true)
			{
		    	// preConcat applies the mirror first, then the scale, then the rotation about the
		    	// focal point.
		    	Matrix mat = new Matrix();
	        	mat.postScale(bottom_img_scale, bottom_img_scale);
	        	mat.postRotate(bottom_img_rotation,focalX,focalY);
	            Matrix mirror = new Matrix();
	            mirror.setValues(new float[] {
	            		bottom_img_reflection,0,0,
	            		0,1,0,
	            		0,0,1
	            		});

	        	mat.preConcat(mirror);
				
	            Log.i(TAG, "Bottom img matrix values:" + mat.toShortString());
	            
	        	if(isFinal == false)
	        	{
	        		tempWidth = m_bottom_image.getWidth();
	        		tempHeight = m_bottom_image.getHeight();
	        	}
	        	
	        	Log.i("TAG", "Placing bottom image at (x,y): ("+bottom_img_x_pos+","+bottom_img_y_pos+")");
	        	// The composite has the overlay's size and config, so the overlay covers it
	        	// exactly.
	        	tempBitmap = Bitmap.createBitmap(themeImage.getWidth(), themeImage.getHeight(),
	        			themeImage.getConfig());
	        	
        		// xf,yf and tempWidth,tempHeight are the source rectangle cut from the bottom
        		// image, and x,y is where the transformed cut is drawn. The cut removes the parts
        		// that would fall outside the frame.
        		int xf, yf;
        		xf = 0;
        		yf = 0;
        		int x, y;
        		x = bottom_img_x_pos;
        		y = bottom_img_y_pos;
        		//the preview is drawn at half size, so offsets double for the final image
        		if(isFinal){
        			x *= 2;
        			y *= 2;
        		}
        		// Mirroring is only horizontal, so vertical cropping depends only on a 180-degree
        		// turn; horizontal cropping depends on both the turn and the mirror.
        		if(bottom_img_rotation == 0 || bottom_img_rotation == 180 || bottom_img_rotation == -180){
				    if(x<0){
				    	// A negative x hides |x| / scale source columns. Example: x = -60 at scale
				    	// 2 skips 30 columns, and the cut is drawn from the left edge.
				    	xf = (int) (x*-1/bottom_img_scale);
				    	// If the rest still passes the right edge, the cut is limited to one frame
				    	// width in source pixels. Example: a frame of 600 at scale 2 with a 400-px
				    	// image gives 741 > 600 and a width of 300. When the image is flipped on
				    	// that axis, the cut is taken from the opposite side: 400 - 300 - 30 = 70.
				    	if(tempWidth*bottom_img_scale + x + 1 > themeImage.getWidth()){
				    		//focus on right side of image, left side is beyond the finalized theme
				    		tempWidth = (int) (themeImage.getWidth()/bottom_img_scale);
				    		if(bottom_img_reflection != 1 && bottom_img_rotation == 0 ||
				    				((bottom_img_rotation == 180 
				    					|| bottom_img_rotation == -180) && bottom_img_reflection == 1))
				    			xf = m_bottom_image.getWidth() - tempWidth - xf;
				    	}
				    	else{
				    		// Fits inside the frame: only the hidden columns are removed, and on a
				    		// flipped axis those columns are the last ones, so the cut starts at
				    		// 0.
				    		tempWidth -= xf;
				    		if(bottom_img_reflection != 1 && bottom_img_rotation == 0 ||
				    				((bottom_img_rotation == 180 
				    					|| bottom_img_rotation == -180) && bottom_img_reflection == 1))
				    			xf = 0;
				    	}
				    	x = 0;
				    }
				    else{ 
				    	// A positive x that overflows keeps (frame - x) / scale columns. Example:
				    	// frame 600, x = 100, scale 2 gives a width of 250.
				    	if(tempWidth*bottom_img_scale + x > themeImage.getWidth()){
				    		//Shrink picture to exactness
				    		if(bottom_img_reflection != 1 && bottom_img_rotation == 0 ||
				    				((bottom_img_rotation == 180 
				    					|| bottom_img_rotation == -180) && bottom_img_reflection == 1))
				    			xf = (int) (themeImage.getWidth()/bottom_img_scale - x/bottom_img_scale);
				    		else
				    			tempWidth = (int) (themeImage.getWidth()/bottom_img_scale - x/bottom_img_scale);
				    	}
				    }
				    // The same cropping rules apply vertically using the frame height and the y
				    // offset.
				    if(y<0){
				    	yf = (int) (y*-1/bottom_img_scale);
				    	if(tempHeight*bottom_img_scale + y + 1 > themeImage.getHeight()){
				    		tempHeight = (int) (themeImage.getHeight()/bottom_img_scale);
					    	if(bottom_img_rotation == 180 || bottom_img_rotation == -180){
					    		//focus on lower part of image
					    		yf = m_bottom_image.getHeight() - tempHeight -  yf;
					    	}
				    	}
				    	else{
				    		tempHeight -= yf;
				    		if(bottom_img_rotation == 180 || bottom_img_rotation == -180)
				    			yf = 0;
				    	}
				    	y = 0;
				    }
				    else{ 
				    	if(tempHeight*bottom_img_scale + y > themeImage.getHeight()){
				    		//Shrink picture to exactness
				    		if(bottom_img_rotation == 180 || bottom_img_rotation == -180)
				    			yf = (int) (themeImage.getHeight()/bottom_img_scale - y/bottom_img_scale);
				    		else
				    			tempHeight = (int) (themeImage.getHeight()/bottom_img_scale - y/bottom_img_scale);
				    	}
				    }
			      }
			      else if(bottom_img_rotation == 90 || bottom_img_rotation == -90 
			    		  || bottom_img_rotation == 270 || bottom_img_rotation == -270){
			    	  //quarter turn: the x offset crops the image height, the y offset its width
					    if(x<0){
					    	yf = (int) (tempHeight - x*-1/bottom_img_scale
					    			- themeImage.getWidth()/bottom_img_scale);
					    	if(tempHeight*bottom_img_scale + x + 1 > themeImage.getWidth()){
					    		tempHeight = (int) (themeImage.getWidth()/bottom_img_scale);
					    		// Which end of the rows is hidden depends on the turn direction;
					    		// at 270 or -90 the skipped rows are counted from the top.
					    		if(bottom_img_rotation == 270 || bottom_img_rotation == -90)
					    			yf = (int) (x/bottom_img_scale*-1);
					    	}
					    	else{
					    		tempHeight = (int) (tempHeight - x*-1/bottom_img_scale);
					    		yf = 0;
					    		if(bottom_img_rotation == 270 || bottom_img_rotation == -90)
					    			yf = (int) (x/bottom_img_scale*-1);
					    	}
					    	x = 0;
				    	}
					    else{
					    	if(tempHeight*bottom_img_scale + x > themeImage.getWidth()){
					    		//Shrink picture to exactness
					    		if(bottom_img_rotation != 270 
					    				&& bottom_img_rotation != -90
					    				|| bottom_img_reflection != 1)
					    			yf = (int) (themeImage.getWidth()/bottom_img_scale 
					    					- x/bottom_img_scale);
					    		else
					    			tempHeight = (int) (themeImage.getWidth()/bottom_img_scale 
					    					- x/bottom_img_scale);
					    	}
					    }
					    if(y<0){
					    	xf = (int) (y*-1/bottom_img_scale);
					    	if(tempWidth*bottom_img_scale + y + 1 > themeImage.getHeight()){
					    		tempWidth = (int) (themeImage.getHeight()/bottom_img_scale);
					    		// For quarter turns the column cut starts from the far end when
					    		// the turn and the mirror together put the hidden part there.
					    		if((bottom_img_rotation == 270 
					    					|| bottom_img_rotation == -90)
					    				&& bottom_img_reflection == 1
					    			|| (bottom_img_rotation == 90 
					    					|| bottom_img_rotation == -270)
					    				&& bottom_img_reflection != 1){
			    		    		xf = (int) (m_bottom_image.getWidth()
			    		    				- y*-1/bottom_img_scale 
			    		    				- themeImage.getHeight()/bottom_img_scale);
					    		}
					    	}
					    	else{
					    		//focus on top portion of drawing
					    		tempWidth = (int) (tempWidth - y*-1/bottom_img_scale);
					    		xf = (int) (y/bottom_img_scale*-1);
			    		    	if((bottom_img_rotation == 270 
			    		    				|| bottom_img_rotation == -90)
			    		    			&& bottom_img_reflection == 1
			    		    		|| (bottom_img_rotation == 90 
			    		    				|| bottom_img_rotation == -270) 
			    		    			&& bottom_img_reflection != 1){
			    		    		xf = 0;
			    		    	}
					    	}
					    	y = 0;
					    }
					    else{
					    	if(tempWidth*bottom_img_scale + y > themeImage.getHeight()){
					    		//Shrink picture to exactness
					    		if(bottom_img_rotation != 270 
					    				&& (bottom_img_rotation != -90 || bottom_img_reflection != 1)
					    				&& (bottom_img_rotation != 90 && bottom_img_rotation != -270 
					    					|| bottom_img_reflection == 1)){
			    		    		tempWidth = (int) (themeImage.getHeight()/bottom_img_scale 
				    		    			- y/bottom_img_scale);
					    		}
					    		else{
			    		    		xf = (int) (themeImage.getHeight()/bottom_img_scale 
				    		    				- y/bottom_img_scale);
					    		}
					    	}
					    }
        		}
        		
    			// Moves the cut back one pixel at a time until it ends inside the bitmap, since
    			// createBitmap rejects a rectangle beyond the source. Example: xf 75 with width
    			// 330 on a 400-px bitmap ends at xf 70.
    			while(xf + tempWidth > m_bottom_image.getWidth()){
    				//bitmap requires more room, move picture further respectively
    				xf -= 1;
    			}
    			while(yf + tempHeight > m_bottom_image.getHeight()){
    				yf -= 1;
    			}
    			
    			Canvas canvas = new Canvas(tempBitmap);
    			try{
					// The transformed cut is drawn first and the overlay after it, so the
					// overlay's frame covers the photo.
					canvas.drawBitmap(Bitmap.createBitmap(
		        			m_bottom_image,xf,yf,tempWidth,tempHeight,
		        			mat,false), x, y, null);
    			} catch(IllegalArgumentException ex){
    				Log.e("DesignActivity", "Caught ERROR about making bitmap!!!!!");
	    			return m_bottom_image;
    			}
    			canvas.drawBitmap(themeImage, 0, 0, null);
    			Log.e("DesignActivity","Successfully added image to frame");
			}
		}
		
		//Update UI thread (draw a demonstration)
		if(isFinal == true)
			//Destroy the dynamically loaded aspects before leaving so another can be loaded
			m_bottom_image = null;
		// On a final render the full-size composite is shown here until onResume redraws the
		// preview.
		designViewer.setImageBitmap(tempBitmap);
		
		if (isFinal)
		{
			// Tells onResume to rebuild the preview after returning from the share chooser.
			justSent = true;
		}
		return tempBitmap;
	}
	
	/**
	 * Returns a mutable copy with the same config so a Canvas can draw into it; the source bitmap
	 * is left as it is.
	 */
	private Bitmap createMutableBitmap(Bitmap bitmap) throws Exception
	{
		return bitmap.copy(bitmap.getConfig(), true);
	}

}
