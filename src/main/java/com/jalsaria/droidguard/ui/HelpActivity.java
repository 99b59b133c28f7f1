/*
 * Shows a swipeable gallery of help images. onCreate picks one image set: an OEM-specific set
 * first, then the paid-version set, and otherwise a set chosen by the default locale's language.
 * It sizes every image to the screen width and to the screen height less 100 pixels, then attaches
 * HelpImageAdapter to the Gallery. The lifecycle overrides only write debug lines.
 */
package com.jalsaria.droidguard.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.jalsaria.constants.MyApp;
import com.jalsaria.constants.OEMID;
import com.jalsaria.system.DebugMessage;

import java.util.Locale;

public class HelpActivity extends Activity {
	
	private Gallery gallery = null;

	/**
	 * Back button handler; closes the screen.
	 */
	public void onClickBack(View view) {
		finish();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Disable auto dim screen
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Called before setContentView, as Android requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.help);
        // Pads the root by the summed status-bar and navigation-bar insets on each side and leaves
        // the insets unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.help_activity), (v, windowInsets) -> {
            Insets systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars());
            Insets navigationBars = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars());
            v.setPadding(systemBars.left + navigationBars.left, systemBars.top + navigationBars.top, systemBars.right + navigationBars.right, systemBars.bottom + navigationBars.bottom);
            return windowInsets;
        });
        gallery = (Gallery) findViewById(R.id.gallery);
        HelpImageAdapter adapter = new HelpImageAdapter(this);
        // The application object supplies the OEM type and the paid flag, which are checked in
        // that order to pick the images.
        MyApp myApp = (MyApp)getApplication();
        
        // OEM type 4 has its own help images
        if(myApp.getOEMType() == OEMID.OEM_AVERTX) {
        	adapter.setImages(new Integer[] {R.drawable.help_avx_1
                    , R.drawable.help_avx_2});
        } else if(myApp.isPayVersion()) {
        	adapter.setImages(new Integer[] {R.drawable.help_1
                    , R.drawable.help_2
                    , R.drawable.help_3
                    , R.drawable.help_4
                    , R.drawable.help_5
                    , R.drawable.help_6});
        } else {
            // getLanguage returns the lowercase language code: a free install with a Japanese
            // locale gets four ja images, es gets five, and any other language gets the five
            // default ones.
            String lang = Locale.getDefault().getLanguage();
        	if(lang.equals("ja")) {
                adapter.setImages(new Integer[] {R.drawable.help_1_ja
                        , R.drawable.help_2_ja
                        , R.drawable.help_3_ja
                        , R.drawable.help_4_ja});
        	} else if(lang.equals("es")) {
                adapter.setImages(new Integer[] {R.drawable.help_1_es
                        , R.drawable.help_2_es
                        , R.drawable.help_3_es
                        , R.drawable.help_4_es
                        , R.drawable.help_5_es});	
        	} else {
                adapter.setImages(new Integer[] {R.drawable.help_1
                        , R.drawable.help_2
                        , R.drawable.help_3
                        , R.drawable.help_4
                        , R.drawable.help_5});
        	}
        }
        
        // Get the display metrics in order to set the same size of the images
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenWidth = metrics.widthPixels;
        // E.g. a 1080×1920 display gives each image a 1080×1820 box.
        int screenHeight = metrics.heightPixels - 100;        
        adapter.setHeight(screenHeight);
        adapter.setWidth(screenWidth);
        
        // Set after the images and sizes, because getCount and getView read them.
        gallery.setAdapter(adapter);
	}
	
	/**
	 * Builds one ImageView per position from an array of resource ids; setImages, setWidth and
	 * setHeight must run before the Gallery asks for views, since getCount and getView read them.
	 */
	private class HelpImageAdapter extends BaseAdapter {
		private Integer[] images;
		private Context context;
		private Integer height;
		private Integer width;
		
		public HelpImageAdapter(Context c) {
			context = c;
		}

		public void setHeight(Integer height) {
			this.height = height;
		}

		public void setWidth(Integer width) {
			this.width = width;
		}

		@Override
		public int getCount() {
			return(images.length);
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself; the resource id is looked up only in getView.
			return(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
            // Builds a new view on every call and ignores convertView; CENTER_INSIDE shrinks an
            // image to fit the box while keeping its aspect ratio, and never enlarges it.
            ImageView view = new ImageView(context);

            view.setImageResource(images[position]);
            view.setLayoutParams(new Gallery.LayoutParams(width, height));
            view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            return view;
		}
		
		public void setImages(Integer[] imgAry) {
			images = imgAry;			
		} // End setImages		
	} // End HelpImageAdapter
	
	/**
	 * Callback for destroying this Activity
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Like the other lifecycle overrides below, this one only calls the superclass and writes
		// a debug line.
		DebugMessage.getInstance().debug(getClass().getName() + " : onDestroy()", DebugMessage.DEBUG_ACTIVITY);
	}
	
	/**
	 * Callback for pausing this Activity
	 */
    @Override
    protected void onPause() {
    	super.onPause();
         
  		DebugMessage.getInstance().debug(getClass().getName() + " : onPause()", DebugMessage.DEBUG_ACTIVITY);
    }
    /**
	 * Callback for restarting this Activity
	 */
    @Override
    protected void onRestart() {
    	super.onRestart();
         
  		DebugMessage.getInstance().debug(getClass().getName() + " : onRestart()", DebugMessage.DEBUG_ACTIVITY);
  	}
    /**
     * Callback for resuming this Activity
     */
    @Override
    protected void onResume() {
    	super.onResume();
         
    	DebugMessage.getInstance().debug(getClass().getName() + " : onResume()", DebugMessage.DEBUG_ACTIVITY);
    }
    /**
     * Callback for starting this Activity
     */
    @Override
    protected void onStart() {
    	super.onStart();
         
    	DebugMessage.getInstance().debug(getClass().getName() + " : onStart()", DebugMessage.DEBUG_ACTIVITY);
  	}
    /**
     * Callback for stopping this Activity
     */
    @Override
    protected void onStop() {
    	super.onStop();
         
    	DebugMessage.getInstance().debug(getClass().getName() + " : onStop()", DebugMessage.DEBUG_ACTIVITY);
    }
}
