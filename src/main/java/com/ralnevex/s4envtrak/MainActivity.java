/*
 * Draws a live chart of temperature against humidity. Humidity sets the x position and temperature
 * the y position of an animated pointer, which leaves a fading trail of recorded samples. Readings
 * come from the ambient temperature and humidity sensors through onSensorChanged. With no
 * temperature sensor, a thread derives them from battery-temperature broadcasts instead. A
 * wake-locked thread copies the current values into tickTemp/tickHumidity every five seconds. A
 * Handler redraws every 20 ms: it loads the bitmaps once the ImageView has a width, then paints
 * each frame into bmapFinal. The readings, tickNow and the getData flag are plain fields shared
 * between these threads and the UI thread.
 */
package com.ralnevex.s4envtrak;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.util.Random;

public class MainActivity extends Activity implements SensorEventListener {

	/**
	 * One Paint shared by every drawing step; draw resets its color, stroke width or text size
	 * before each use.
	 */
	Paint usePaint=null;
	ImageView iv=null;
	ImageView ivSensors=null;
	Button buttonRangeUp=null;
	Button buttonRangeDown=null;
	
	/**
	 * Refreshed on every frame; the bitmaps are loaded only once this is above zero, that is,
	 * after the view has been laid out.
	 */
	int iv_width=0;
	boolean loadedFlag=false;
	/**
	 * Index into bmapPointer, cycling 0..29 once per frame to animate the pointer.
	 */
	int frameLooper=0;
	/**
	 * Frames drawn since start; frames 0..89 play the calibration animation.
	 */
	int frameCount=0;
	
	Bitmap bmapFinal=null;
	Bitmap bmapScreen=null;
	Canvas canvasFinal=null;
	Bitmap bmapCalibrate=null;
	
  /**
   * Decode sample size for all bitmaps and the divisor used by scaled(), so full-size layout
   * coordinates shrink along with the bitmaps.
   */
  int sampSize=1;
  float mm=0;
  float tm=0;
  float fm=0;
  float initMem=0;
  float availMem=0;
  long nanotime_now=0;
  long nanotime_start=0;
  float duration=0;
  /**
   * Starts below -30 so the sampling thread records nothing until a real or derived reading
   * arrives.
   */
  float curTemp=-50;
  float curHumidity=0;
  int sensorUpdates=0;
	
	/**
	 * The 90 points of the calibration curve, one per animation frame.
	 */
	float[] cali_pxx;
 	float[] cali_pyy;
 	
	SensorManager mSensorManager;
  Sensor msTemp,msHumidity;
  private BroadcastReceiver mBatInfoReceiver;
  
	Bitmap bmapPointer[];
	public static final int MSG_DRAW=1;
	BitmapFactory.Options options;
	
	float tickTemp[];
	float tickHumidity[];
	/**
	 * Next write position in the tick arrays; it wraps to 0 after index 32000, which is within the
	 * array length.
	 */
	public int tickNow=0;

  /**
   * Length of the displayed trail in minutes; the range buttons step it through the listed values.
   */
  int tickShowMin=30;  //5,10,30(default),60,120,240,480(max)
  
	String strData="";

	/**
	 * Loop condition for both background threads; onDestroy clears it to end them.
	 */
	boolean getData=true;
	/**
	 * Battery temperature in tenths of a degree; -200 means no battery broadcast has been received
	 * yet.
	 */
	int batTemp=-200;

	SharedPreferences prefs=null; 
	SharedPreferences.OnSharedPreferenceChangeListener prefListener=null;
	boolean prefs_fahr=false;
	boolean prefs_outdoor=true;
	
  public AdView av1 = null;
  
	boolean doStats=false;
	
	/**
	 * Heap still obtainable in MB: the limit minus what is allocated plus what is free inside the
	 * allocation. For example, 64 - 20 + 5 = 49. It also stores mm, tm and fm, which onCreate
	 * reads.
	 */
	public float getAvailMemory() {
		// Return currently available memory in MB
		mm=Runtime.getRuntime().maxMemory() / 1024.f / 1024.f; // maximum allowable Memory
		tm=Runtime.getRuntime().totalMemory() / 1024.f / 1024.f; // currently allocated Memory
		fm=Runtime.getRuntime().freeMemory() / 1024.f / 1024.f; // currently free Memory
		return mm - tm + fm;
	}
	
	@Override
  protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		// getActionBar can return null when the theme has no action bar; any exception is ignored.
		try {
			getActionBar().hide();
		}
		catch (Exception e) {
		}

		iv=this.findViewById(R.id.iv1);
		buttonRangeUp=this.findViewById(R.id.btRangeUp);
		buttonRangeDown=this.findViewById(R.id.btRangeDown);

		/*
		 * How much memory we have available is critical to performance so we need to know this 
		 * on initialization so we can adjust our sampSize to get the best quality we can.
		 */
		
		getAvailMemory();
		
		// Picks the sample size from the heap limit: above 32 MB gives 1, above 16 MB gives 2,
		// otherwise 4. A 24 MB limit therefore decodes at half size.
		sampSize=4;
		if(this.mm>16.) sampSize=2;
		if(this.mm>32.) sampSize=1;
		
		usePaint=new Paint(Paint.FILTER_BITMAP_FLAG);
		usePaint.setColor(Color.rgb(255,255,255));
 		usePaint.setStrokeWidth(4);
		usePaint.setAntiAlias(true);
		usePaint.setTextSize(scaled(72));
		
		 this.cali_pxx=new float[90]; 
		 this.cali_pyy=new float[90]; 
			
		 for (int i=0;i<90;i++)
     {
      // Exponential curve: at i=0, y ≈ 500 - 50·e^-3 ≈ 497.5; at i=89, y ≈ 500 - 50·e^2.006 ≈
      // 128.3. Meanwhile x runs from 100 to 545, so the pointer sweeps up and to the right.
      float y=500 - 50* (float) Math.exp(-3.0 + i/80.0 *4.5);
     	
 			this.cali_pxx[i]=i/90.f*450+100;
 			this.cali_pyy[i]=y;       //there will be a drawline loop to create the calibration exp. curve 
      //the calibration animation runs for 90 frames
      }		 
		
		options = new BitmapFactory.Options();
		options.inJustDecodeBounds = false;
		// Disables density scaling, so only inSampleSize changes bitmap size and scaled() stays
		// consistent with it.
		options.inScaled = false;
		options.inSampleSize=sampSize;		
		
		// Filled by loadBitmaps with the 30 pointer animation frames.
		bmapPointer=new Bitmap[30];

    mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

    msTemp=mSensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
    msHumidity=mSensorManager.getDefaultSensor(Sensor.TYPE_RELATIVE_HUMIDITY);

    // Each sensor is registered only if the device has one; onSensorChanged then overwrites the
    // current values.
    if(msTemp!=null) mSensorManager.registerListener(this, msTemp, SensorManager.SENSOR_DELAY_NORMAL);
    if(msHumidity!=null) mSensorManager.registerListener(this, msHumidity, SensorManager.SENSOR_DELAY_NORMAL);

		mBatInfoReceiver = new BroadcastReceiver(){
    	//Receiver called each time there is a change with the battery
      @Override
      public void onReceive(Context arg0, Intent intent) {
      	//this is called when the event ACTION_BATTERY_CHANGED occurs
      	batTemp = intent.getIntExtra("temperature",0);
      }
    };

    // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the latest battery
    // state right away and batTemp is set soon after start.
    this.registerReceiver(this.mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

    // Without a temperature sensor, humidity starts at a random value in 42..58 and the
    // extrapolation thread supplies both values. A real humidity sensor, if present, still
    // overwrites humidity.
    if(msTemp==null) {
    	// no temperature sensor: derive the values from the battery temperature
    	Random rand = new Random();
    	this.curHumidity=42 + 16*rand.nextFloat(); 
    	extrapolateEnv();
    }
		  
    this.tickTemp=new float[0x7fff];
  	this.tickHumidity=new float[0x7fff];
  	
  	// Started only after the tick arrays exist, because its loop writes into them.
  	startData();
  	
  	prefs = PreferenceManager.getDefaultSharedPreferences(this);
  	getPreferences();
  	
  	// Any preference change reloads the background and pointers; loadBitmaps re-reads both
  	// preferences first.
  	prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
  		@Override
  		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
  			loadBitmaps();
  		}
  	};
  	prefs.registerOnSharedPreferenceChangeListener(prefListener);
  	
    // Initialize the Google Mobile Ads SDK.
  	MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
  	
    // Gets the ads view defined in the layout.
    av1 = findViewById(R.id.av1);
    AdRequest adsRequest = new AdRequest.Builder()
    .build();

      av1.loadAd(adsRequest);
	}
		
	public void startData()
	{
		Thread data_thread = new Thread(new Runnable() {
		  	@Override
		    public void run() {
		    	PowerManager mgr = (PowerManager) MainActivity.this.getSystemService(Context.POWER_SERVICE);
		    	// A partial wake lock keeps the CPU running with the screen off so samples keep
		    	// arriving; it is released once getData turns false.
		    	PowerManager.WakeLock wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "s4envtrak:mytag");
		    	wakeLock.acquire();
		    	while(getData) {
					  if(curTemp>-30) {
					  	tickTemp[tickNow]=curTemp;
					  	tickHumidity[tickNow]=curHumidity;
					  	tickNow++;
					  	// At 12 ticks per minute, 32001 ticks cover about 44.4 hours before
					  	// writing restarts at index 0.
					  	if(tickNow>32000) tickNow=0;
					  }
						try {
							Thread.sleep(5*1000); //five second loops
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
		    	}
		    	wakeLock.release();
		    }
		});
		data_thread.start();
	}
	
	public void getPreferences()
	{
  	// The default is Celsius and the outdoor range; these two flags must match the branches in
  	// humidity_coord and temp_coord.
  	this.prefs_fahr = prefs.getBoolean("s4env_fahr",false);
  	this.prefs_outdoor = prefs.getBoolean("s4env_range",true);
	}

	
	public void loadBitmaps()
	{
  	this.getPreferences();
  	
  	// Four backgrounds, one per unit-and-range combination, so the printed scale matches the
  	// coordinate mapping.
  	if(this.prefs_fahr==false)  {
  		if(this.prefs_outdoor) this.bmapScreen = BitmapFactory.decodeResource(this.getResources(),R.raw.a1_out_cel,this.options);
  		else this.bmapScreen = BitmapFactory.decodeResource(this.getResources(),R.raw.a1_in_cel,this.options);
  	}
  	else {
  		if(this.prefs_outdoor) this.bmapScreen = BitmapFactory.decodeResource(this.getResources(),R.raw.a1_out_fahr,this.options);
  		else this.bmapScreen = BitmapFactory.decodeResource(this.getResources(),R.raw.a1_in_fahr,this.options);
  	}
		for(int i=0;i<30;i++) {
			// the 30 pointer frames are consecutive raw resources
  		bmapPointer[i] = BitmapFactory.decodeResource(this.getResources(),R.raw.a1_pointer00+i,this.options);
		}
  		
  	bmapCalibrate = BitmapFactory.decodeResource(this.getResources(),R.raw.a1_calibrate,this.options);
    
  	// A mutable copy serves as the drawing surface; bmapScreen stays unmarked and is painted over
  	// it at the start of each frame.
  	bmapFinal = bmapScreen.copy(Bitmap.Config.ARGB_8888, true);

  	//This is a critical initialization.
  	canvasFinal = new Canvas(bmapFinal);
  	// Resets the canvas transform to identity.
  	canvasFinal.setMatrix(null);
    
  	// draw starts running from the next handler message.
  	loadedFlag=true;
	}
	
	public void extrapolateEnv()
	{
		Thread data_thread = new Thread(new Runnable() {
		  	@Override
		    public void run() {
		    	while(getData) {
		    		Random rand = new Random();
				  	// Waits until a battery broadcast has replaced the -200 starting value.
				  	if(MainActivity.this.batTemp>-190) {
				  		// nextInt(9) returns 0..8, so the temperature drifts by -4..+4 tenths
				  		// every 2 seconds. batTemp 320 gives 32.0 - 7 = 25.0 °C. Each new battery
				  		// broadcast resets the drift.
				  		MainActivity.this.batTemp += 4-rand.nextInt(9);
				  		MainActivity.this.curTemp = MainActivity.this.batTemp/10.f-7.f;
				  		
				  		// Humidity drifts by up to ±1 per step and is clamped to 20..80.
				  		MainActivity.this.curHumidity = (float)(MainActivity.this.curHumidity + (1.0 - 2.0*rand.nextFloat()));
				  		if(MainActivity.this.curHumidity<20.f) MainActivity.this.curHumidity=20.f;
				  		if(MainActivity.this.curHumidity>80.f) MainActivity.this.curHumidity=80.f;
				  	}
				  	
				  	try {
							Thread.sleep(2*1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
				  	
		    	}
		    }
		});
		data_thread.start();		
	}
	@Override
	public final void onAccuracyChanged(Sensor sensor, int accuracy) 
	{
  }

  @Override
  public final void onSensorChanged(SensorEvent event) 
  {
  	sensorUpdates++;
  	// Per the Android sensor API, values[0] is degrees Celsius for temperature and percent for
  	// relative humidity.
  	if(event.sensor.getType()==Sensor.TYPE_AMBIENT_TEMPERATURE) curTemp = event.values[0];
    if(event.sensor.getType()==Sensor.TYPE_RELATIVE_HUMIDITY) curHumidity = event.values[0];
  }
  
  public void clickSettings(View view)
  {
  	Intent i = new Intent(this, SettingsActivity.class);
  	 startActivityForResult(i, 12345);
  }
  
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);

      if(resultCode==Activity.RESULT_OK) {
      	// Restarting at index 0 hides the old history, because draw only reads indices below
      	// tickNow.
      	tickNow=0;
      }
  }	
  
 	public void clickRangeUp(View view) {
 		// At 480 no case matches, so the range stays at its maximum.
 		switch(this.tickShowMin) {
 			case 5: this.tickShowMin=10; break;
 			case 10: this.tickShowMin=30; break;
 			case 30: this.tickShowMin=60; break;
 			case 60: this.tickShowMin=120; break;
 			case 120: this.tickShowMin=240; break;
 			case 240: this.tickShowMin=480; break;
 		}
  }
  
 	public void clickRangeDown(View view) {
 		// At 5 no case matches, so the range stays at its minimum.
 		switch(this.tickShowMin) {
 			case 10: this.tickShowMin=5; break;
 			case 30: this.tickShowMin=10; break;
 			case 60: this.tickShowMin=30; break;
 			case 120: this.tickShowMin=60; break;
 			case 240: this.tickShowMin=120; break;
 			case 480: this.tickShowMin=240; break;
 		}	
  }
  	  	
	/*
	 * Instead of a normal Timer, a Handler drives the draw loop
	 * by re-posting a delayed message to itself.
	 */

	@Override
	public void onPause() {
		super.onPause();
		// Removing the pending message stops the redraw loop while the activity is hidden.
		mHandler.removeMessages(MSG_DRAW);
	}

	@Override
	public void onResume() {
		super.onResume();
		mHandler.removeMessages(MSG_DRAW);
		// Any pending message is removed first so only one draw loop runs; the first frame comes
		// after 500 ms.
		mHandler.sendEmptyMessageDelayed(MSG_DRAW, 500);
	}

	public final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The next frame is scheduled before drawing, so the loop continues even if this frame
			// only loads bitmaps.
			mHandler.sendEmptyMessageDelayed(MSG_DRAW, 20); //20ms = 50/sec
			
			iv_width=iv.getWidth();
			
			// Drawing is checked before loading, so the first drawn frame comes one message after
			// loadBitmaps.
			if(loadedFlag==true) draw();
			
			if(iv_width>0 && loadedFlag==false) {
			  loadBitmaps();	
			}
			
			frameCount++;
			frameLooper++;
			if(frameLooper>29) frameLooper=0;
		}
	};

	public void freeRAM() 
	{
		bmapFinal=null;
		bmapScreen=null;
		canvasFinal=null;
		bmapCalibrate=null;
		options=null;
		usePaint=null;
		for(int i=0;i<30;i++) bmapPointer[i]=null;
					
		cali_pxx=null;
		cali_pyy=null;
		tickTemp=null;
		tickHumidity=null;	
	}	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Draw messages are removed before freeRAM, because draw dereferences the fields it
		// clears.
		mHandler.removeMessages(MSG_DRAW);
		
		this.getData=false;
		
		freeRAM();
    prefs.unregisterOnSharedPreferenceChangeListener(prefListener);
		
  	mSensorManager.unregisterListener(this);
  	this.unregisterReceiver(this.mBatInfoReceiver);
	}
	
	/**
	 * For example, with sampSize 2, scaled(784) is 392.
	 */
	public float scaled(float num) {
		// A simple function to handle pixel scaling by the bitmap sample size
		return (num / this.sampSize);
	}

	/**
	 * Maps humidity to x: begx + (h - 30)·scalex, clamped to the strip. Outdoor Celsius: 50% gives
	 * 282 + 20·5.9 = 400, and 0% gives 105, which is just above the minimum of 104.
	 */
	public float humidity_coord(float val_humidity) {
		
		float scalex=220;
 		float begx=0;
		float minpens=84; //keep pen in strip
		float maxpens=5000;

		// The four branches cover every combination of the two flags, so the initial values are
		// always replaced.
		if(this.prefs_outdoor==false && this.prefs_fahr==false) {
				scalex = 10;
				begx=205;
				minpens=106;
				maxpens=698;
		} else if(this.prefs_outdoor==true && this.prefs_fahr==false) {
			scalex = 5.9f;
			begx=282;
			minpens=104;
			maxpens=696;
		} else if(this.prefs_outdoor==false && this.prefs_fahr==true) {
			scalex = 9.833333f;
			begx=205;
			minpens=106;
			maxpens=695;
		} else if(this.prefs_outdoor==true && this.prefs_fahr==true) {
			scalex = 5.9333334f;
			begx=282;
			minpens=105;
			maxpens=697;
		}
		
		//xcoord = begx  + (float)(humidity_val - 30)*(scalex)  

		float newx=begx + (val_humidity-30)*scalex;
		if(newx<minpens) newx=minpens;
		if(newx>maxpens) newx=maxpens;
		return newx;
	}
		
	/**
	 * Maps temperature in °C to y: begy - (t - offy)·scalet, so warmer readings sit higher. Indoor
	 * Celsius: 22 °C gives 365 - 2·24.133 ≈ 316.7.
	 */
	public float temp_coord(float astmp) {
		//scaling
		float offy=0;
		float scalet=0;
		
		float begy=400-35;
		float minpent=46;
		float maxpent=500+35;
		
		if(this.prefs_outdoor==false && this.prefs_fahr==false) {
			offy = 20;
			scalet = 24.133333f;				
			begy=365;
			minpent=45;
			maxpent=530;
		} else if(this.prefs_outdoor==true && this.prefs_fahr==false) {
			offy = 0;
			scalet = 8.75f;	
			begy = 396;
			minpent=47;
			maxpent=527;
		} else if(this.prefs_outdoor==false && this.prefs_fahr==true) {
			offy = 70;
			scalet = 13.45f;
			begy = 354;
			minpent=43;
			maxpent=532;
			// Fahrenheit layouts convert first; outdoor Fahrenheit at 20 °C gives 68 °F and 358 -
			// 28·4.85 = 222.2.
			astmp=1.8f*astmp+32; 
		} else if(this.prefs_outdoor==true && this.prefs_fahr==true) {
			offy = 40;
			scalet = 4.85f;
			begy = 358;
			minpent=43;
			maxpent=527;
			astmp=1.8f*astmp+32; 
		}
	
		//ycoord = begy  - (float)(tempr - offy)*(scalet) 
		
		float newy=begy-(astmp-offy)*scalet;
		if(newy<minpent) newy=minpent;  //QA check boundries, too high (near 0), out of range.
		if(newy>maxpent) newy=maxpent;
		return newy;
	}
	
	public void draw() {
		nanotime_start = System.nanoTime();

		// The same rectangle is used as source and destination, copying the background's
		// full-scale 784×600 area over the last frame.
		Rect destRect = new Rect((int)scaled(0),(int)scaled(0), (int)scaled(784),(int)scaled(600));
		
		canvasFinal.drawBitmap(this.bmapScreen,destRect,destRect,null);
		//below draws the calibration bitmap when it needs to
		if((frameCount>=0 && frameCount<=20) || 
				   (frameCount>=25 && frameCount<=45) || (frameCount>=30 && frameCount<=55) ||
				   (frameCount>=60 && frameCount<=85))
			{
			 canvasFinal.drawBitmap(bmapCalibrate, scaled(200),scaled(280),usePaint); //calibrate Bitmap
		}
		
		//below draws the calibration curve during the first 90 frames
		float xabove = humidity_coord(this.curHumidity);
  	float yabove = temp_coord(this.curTemp);
    // During the first 90 frames the pointer follows the curve, and segments 1 through
    // frameCount-1 are redrawn, so the curve grows by one segment per frame.
    if(frameCount<90)     //this if must come after the calibrate argument
      {
       xabove = cali_pxx[frameCount];
       yabove = cali_pyy[frameCount];
       for (int i=1;i<frameCount;i++){
        float xbelow = cali_pxx[i-1];		
        float ybelow = cali_pyy[i-1];
        float xabove2 = cali_pxx[i];
        float yabove2 = cali_pyy[i];
        this.usePaint.setColor(Color.rgb(220,220,220));
 		    this.usePaint.setStrokeWidth(3);
        this.canvasFinal.drawLine(scaled(xbelow), scaled(ybelow),scaled(xabove2), scaled(yabove2), this.usePaint);
       }
      }
		
		//below draws the pointer
    canvasFinal.drawBitmap(this.bmapPointer[frameLooper], 
    		           scaled(xabove-50),scaled(yabove-50)
    		           ,usePaint);

    //Now draw the data - one tick every 5 seconds, so tick / 12 is # of minutes
     int lastTick=tickNow-1;
     int samplesDesired=420;
     float sampStep=0;  //ticks between two drawn samples
     
     // Windows up to 30 minutes draw every tick (minutes × 12). Longer windows draw 420 segments
     // spread over the window; 1 hour means 720 ticks and a step of about 1.714. Until the window
     // is full, the step is tickNow/420, at least 1; with tickNow 600 in the 1-hour view, that is
     // about 1.43.
     switch(this.tickShowMin) {
      case 5:
    	 sampStep=1;
    	 samplesDesired=60;
    	 break;
      case 10:
    	 sampStep=1;
    	 samplesDesired=120;
    	 break;
      case 30:
    	 sampStep=1;
    	 samplesDesired=360;
    	 break;
      case 60:
    	 if(lastTick>=720) sampStep=720.f/420.f;
    	 else {
    		 sampStep=tickNow/420.f;
    		 if(sampStep<1) sampStep=1;
    	 }
    	 break;
      case 120:
    	 if(lastTick>=1440) sampStep=1440.f/420.f;
    	 else {
    		 sampStep=tickNow/420.f;
    		 if(sampStep<1) sampStep=1;
    	 }
    	 break;
      case 240:
    	 if(lastTick>=2880) sampStep=2880.f/420.f;
    	 else {
    		 sampStep=tickNow/420.f;
    		 if(sampStep<1) sampStep=1;
    	 }
    	 break;
      case 480:
    	 if(lastTick>=5760) sampStep=5760.f/420.f;
    	 else {
    		 sampStep=tickNow/420.f;
    		 if(sampStep<1) sampStep=1;
    	 }
    	 break;
      default:
    	 samplesDesired=0;
    	 break;
     }
     
     for(int i=1;i<=samplesDesired;i++)
     { 
     	 // Segment i joins the sample i steps back to the one i+1 steps back; i=1 with step 1
     	 // starts at tickNow-1, the newest sample.
     	 int qix = this.tickNow-(int)(i*sampStep);
    	 int qix2= this.tickNow-(int)((i+1)*sampStep);
     
      // Segments reaching before index 0 are skipped, so a short history draws a short trail.
      if(qix>=0 && qix2>=0) {
      
      float xnew = this.humidity_coord(this.tickHumidity[qix]);
      float ynew = this.temp_coord(this.tickTemp[qix]);
      
      float xold = this.humidity_coord(this.tickHumidity[qix2]);
      float yold = this.temp_coord(this.tickTemp[qix2]);
      
      //older samples fade out
      float fadeFade=1.f-((float)i/samplesDesired);
      int rgb=(int)(64*fadeFade+190);
      
      this.usePaint.setColor(Color.rgb(rgb,rgb,rgb));
      this.usePaint.setStrokeWidth((int)(2*fadeFade+1));
      this.canvasFinal.drawLine(scaled(xnew), scaled(ynew),scaled(xold), scaled(yold), this.usePaint);
      }
     }

     float xcur = this.humidity_coord(this.curHumidity);
     float ycur = this.temp_coord(this.curTemp);

     // A bright 4-pixel line joins the newest recorded sample to the live reading.
     if(this.tickNow>0) {
     
      float xbelow = this.humidity_coord(this.tickHumidity[this.tickNow-1]);
      float ybelow = this.temp_coord(this.tickTemp[this.tickNow-1]);
     
      this.usePaint.setColor(Color.rgb(255,255,255));
      this.usePaint.setStrokeWidth(4);
     
      this.canvasFinal.drawLine(scaled(xbelow), scaled(ybelow),scaled(xcur), scaled(ycur), this.usePaint);
     
     }
    
    
    if(doStats) {
    	usePaint.setTextSize(scaled(28));
    	availMem=getAvailMemory();
    
    	
    	// Shows the previous frame's draw time in ms, rounded to one decimal.
    	float printDm=Math.round(duration*10.f)/10.f;
    	
    	canvasFinal.drawText("Draw: "+printDm,scaled(200), scaled(220), usePaint); //text     	
    	
    	printDm=Math.round(availMem*10.f)/10.f;
    	
    	canvasFinal.drawText("AMem: "+printDm,scaled(200), scaled(260), usePaint); //text 
    	
    	canvasFinal.drawText("tickNow: "+this.tickNow,scaled(200), scaled(300), usePaint); //text

    	canvasFinal.drawText("s upd: "+this.sensorUpdates,scaled(200), scaled(340), usePaint); //text 
    }
    
    this.usePaint.setColor(Color.rgb(255,255,255));
  	this.usePaint.setTextSize(scaled(28));

  	String forTemp;
  	if(this.prefs_fahr==false) {
  	  float tempC=Math.round(this.curTemp*10.f)/10.f;
    	forTemp=tempC+"℃";
  	} else {
      // curTemp is always Celsius, so the label converts it here for Fahrenheit.
      float tempF=Math.round((1.8f*this.curTemp+32.f)*10.f)/10.f;
    	forTemp=tempF+"℉";
  	}

  	float tempH=Math.round(this.curHumidity*10.f)/10.f;
	  String forHum=tempH+"%";
	     
  	String playText=forTemp+"  "+forHum;
  	canvasFinal.drawText(playText,scaled(105), scaled(28), usePaint); //text
  	
    iv.setImageBitmap(bmapFinal);    
    
    // Recorded time is tickNow/12 minutes, rounded to 0.1. tickNow 1000 gives 83.3 min, shown as
    // 1.4 hours.
    float tickMin=Math.round((tickNow/12.f)*10.f)/10.f;
    this.usePaint.setTextSize(scaled(28));
    this.usePaint.setColor(Color.rgb(255,255,255));

  	String recTime="";
  	if(tickMin>60) {
  		tickMin/=60;
    	tickMin=Math.round((tickMin)*10.f)/10.f;
  		recTime=tickMin+" hours";
    } else {
    	recTime=tickMin+" min"; //12 ticks per minute
    }
  	switch(this.tickShowMin) {
      case 5: strData="5 min"; break;
      case 10: strData="10 min"; break;
      case 30: strData="30 min"; break;
      case 60: strData="1 hour"; break;
      case 120: strData="2 hours"; break;
      case 240: strData="4 hours"; break;
      case 480: strData="8 hours"; break;
	  }
  	
    String dataText="Data: "+recTime+"/"+strData;
  	
  	canvasFinal.drawText(dataText,scaled(450), scaled(30), usePaint); //text
  	
  	nanotime_now = System.nanoTime();
  	// Draw time in milliseconds, shown by the stats overlay on the next frame.
  	duration = (nanotime_now - nanotime_start) / 1E06f;
	}
}
