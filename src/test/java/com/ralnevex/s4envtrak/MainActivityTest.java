/*
 * Robolectric tests that drive MainActivity through shadow sensors, the main looper and real
 * sleeps, then check what it painted into bmapFinal and the fields it exposes. Each test calls
 * start() first, which fills the shared fields the helpers use. read() pushes readings, frames()
 * advances drawing, and pixel(), light() and readout() sample the bitmap. The recorder and battery
 * tests wait on the wall clock rather than only on the looper.
 */
package com.ralnevex.s4envtrak;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.ListView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Background colours, compared exactly, for the default outdoor Celsius scale and for
	 * Fahrenheit; a palette change in MainActivity must be copied here.
	 */
	static final int OUT_CEL=Color.rgb(20,40,90), OUT_FAHR=Color.rgb(70,30,90);
	/**
	 * The calibration sweep's colour in the first frames, and the dot that marks the current
	 * reading.
	 */
	static final int CALIBRATE=Color.rgb(230,160,0), POINTER=Color.rgb(255,60,40);

	ActivityController<MainActivity> controller;
	MainActivity main;
	ShadowSensorManager sensors;
	/**
	 * These stay null after start(false), so read() is only used after start(true).
	 */
	Sensor temp, humidity;

	/**
	 * Sensors are added before setup() runs the activity's lifecycle, so MainActivity can find
	 * them; with false there are none, which the battery test needs.
	 */
	void start(boolean withSensors) {
		Context context=RuntimeEnvironment.getApplication();
		sensors=shadowOf((SensorManager)context.getSystemService(Context.SENSOR_SERVICE));
		if(withSensors) {
			temp=ShadowSensor.newInstance(Sensor.TYPE_AMBIENT_TEMPERATURE);
			humidity=ShadowSensor.newInstance(Sensor.TYPE_RELATIVE_HUMIDITY);
			sensors.addSensor(temp);
			sensors.addSensor(humidity);
		}
		controller=Robolectric.buildActivity(MainActivity.class).setup();
		main=controller.get();
	}

	void read(float celsius, float percent) {
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(temp).setValues(new float[]{celsius}).build());
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(humidity).setValues(new float[]{percent}).build());
	}

	/** The draw loop runs one frame every 20 ms of looper time. */
	void frames(int n) {
		// For example, frames(65) moves looper time by 1300 ms.
		ShadowLooper.idleMainLooper(20L*n, TimeUnit.MILLISECONDS);
	}

	int pixel(float x, float y) {
		return main.bmapFinal.getPixel((int)x, (int)y);
	}

	/** A grey or white pixel, as the trail and the text are drawn, near (x, y). */
	boolean light(float x, float y) {
		// A 5 by 5 window absorbs antialiasing; equal channels above 180 reject the pointer and
		// calibration colours.
		for(int dx=-2;dx<=2;dx++) for(int dy=-2;dy<=2;dy++) {
			int c=pixel(x+dx,y+dy);
			if(Color.red(c)>180 && Color.red(c)==Color.green(c) && Color.green(c)==Color.blue(c)) return true;
		}
		return false;
	}

	int[] readout() {
		// The strip 300 wide and 32 high, starting at x 105 at the top, holds the readout text;
		// comparing two copies shows a change without reading the text.
		int[] px=new int[300*32];
		main.bmapFinal.getPixels(px,0,300,105,0,300,32);
		return px;
	}

	static void sleepUntil(long start, long ms) throws InterruptedException {
		// Measures from start rather than adding up sleeps, and sleeps zero if that time has
		// already passed.
		Thread.sleep(Math.max(0, ms-(System.nanoTime()-start)/1000000));
	}

	@Test
	public void mainScreenShowsCalibrationThenPointerAndReadout() {
		start(true);
		read(20,50);
		// 1300 ms in, calibration is still running.
		frames(65);
		assertEquals(OUT_CEL, pixel(700,550));
		assertEquals(CALIBRATE, pixel(250,300));
		assertTrue(light(main.cali_pxx[10], main.cali_pyy[10]));
		assertEquals(POINTER, pixel(main.cali_pxx[main.frameCount-1], main.cali_pyy[main.frameCount-1]));
		// After 2900 ms in total, calibration is over and the background returns.
		frames(80);
		assertEquals(OUT_CEL, pixel(250,300));
		// On the default scale, 50 % maps to x 400 and 20 C to y 221, where the pointer then sits.
		assertEquals(400, main.humidity_coord(50), 0.01);
		assertEquals(221, main.temp_coord(20), 0.01);
		assertEquals(POINTER, pixel(400,221));
		assertTrue(light(110,14) || light(130,14) || light(150,14));
	}

	@Test
	public void readingsMoveThePointerAndReadout() {
		start(true);
		read(20,50);
		frames(120);
		int[] before=readout();
		read(30,70);
		frames(1);
		// The old pointer spot shows background again, so each frame repaints instead of drawing
		// over the last.
		assertEquals(OUT_CEL, pixel(400,221));
		assertEquals(POINTER, pixel(main.humidity_coord(70), main.temp_coord(30)));
		assertFalse(java.util.Arrays.equals(before, readout()));
	}

	@Test
	public void batteryGivesTemperatureWithoutSensor() throws InterruptedException {
		// Sticky and sent before start, so the activity gets it when it asks for battery changes.
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("temperature",350));
		start(false);
		// The looper is not advanced here, so the values checked below change in real time.
		Thread.sleep(2600);
		// a few random steps of at most 0.4 from 28
		assertEquals(28, main.curTemp, 1.25);
		assertTrue(main.curHumidity>=20 && main.curHumidity<=80);
	}

	@Test
	public void recorderStoresEveryFiveSecondsAndDrawsTheTrail() throws InterruptedException {
		start(true);
		// the recorder started in onCreate, just before t0
		long t0=System.nanoTime();
		read(20,50);
		sleepUntil(t0, 7500);
		assertEquals(1, main.tickNow);
		read(30,70);
		sleepUntil(t0, 12500);
		assertEquals(2, main.tickNow);
		assertEquals(20, main.tickTemp[0], 0);
		assertEquals(70, main.tickHumidity[1], 0);
		frames(120);
		assertTrue(light(459,177));
	}

	@Test
	public void rangeButtonsStepThroughTheLadder() {
		start(true);
		// Down clamps at 5 and up clamps at 480; the label follows only after frames run.
		int[] down={10,5,5};
		for(int m : down) {
			main.findViewById(R.id.btRangeDown).performClick();
			assertEquals(m, main.tickShowMin);
		}
		frames(30);
		assertEquals("5 min", main.strData);
		int[] up={10,30,60,120,240,480,480};
		for(int m : up) {
			main.findViewById(R.id.btRangeUp).performClick();
			assertEquals(m, main.tickShowMin);
		}
		frames(1);
		assertEquals("8 hours", main.strData);
	}

	@Test
	public void pauseResumeAndDestroy() {
		start(true);
		controller.pause();
		// Pausing drops the pending draw message, and resuming queues one again.
		assertFalse(main.mHandler.hasMessages(MainActivity.MSG_DRAW));
		controller.resume();
		assertTrue(main.mHandler.hasMessages(MainActivity.MSG_DRAW));
		controller.pause().stop().destroy();
		// After destroy, data gathering stops and no sensor listener is left.
		assertFalse(main.getData);
		assertFalse(sensors.hasListener(main));
	}

	@Test
	public void coordinatesOfTheFourScales() {
		start(true);
		// outdoor, fahrenheit; humidity 50 -> x, 20 C -> y, then the clamps of x and y
		float[][] scales={
			{1,0, 400,221, 104,696, 527,47},
			{0,0, 405,365, 106,698, 530,45},
			{1,1, 400.67f,222.2f, 105,697, 527,43},
			{0,1, 401.67f,380.9f, 106,695, 532,43}};
		for(float[] s : scales) {
			// commit() writes at once, and the next calls must use the new scale.
			main.prefs.edit().putBoolean("s4env_range", s[0]==1).putBoolean("s4env_fahr", s[1]==1).commit();
			assertEquals(s[2], main.humidity_coord(50), 0.01);
			assertEquals(s[3], main.temp_coord(20), 0.01);
			assertEquals(s[4], main.humidity_coord(-100), 0);
			assertEquals(s[5], main.humidity_coord(200), 0);
			assertEquals(s[6], main.temp_coord(-100), 0);
			assertEquals(s[7], main.temp_coord(200), 0);
		}
	}

	/** Opens Settings from its button, as the user does, and returns what it hands back. */
	ShadowActivity.IntentForResult openSettings(boolean clickFahrenheit, int[] result) {
		main.findViewById(R.id.btSettings).performClick();
		ShadowActivity.IntentForResult started=shadowOf(main).getNextStartedActivityForResult();
		assertEquals(SettingsActivity.class.getName(), started.intent.getComponent().getClassName());
		// The settings screen is built from the intent MainActivity started, as Android would.
		ActivityController<SettingsActivity> settings=Robolectric.buildActivity(SettingsActivity.class, started.intent).setup();
		if(clickFahrenheit) {
			ListView list=settings.get().getListView();
			// The first item is the Fahrenheit switch; toggling it fires the listener, which sets
			// RESULT_OK.
			list.performItemClick(list.getChildAt(0), 0, 0);
		}
		settings.get().finish();
		// Without a change no result was set, so this holds the default code.
		result[0]=shadowOf(settings.get()).getResultCode();
		settings.pause().stop().destroy();
		return started;
	}

	@Test
	public void settingsChangeSwitchesToFahrenheitAndRestartsHistory() {
		start(true);
		read(20,50);
		frames(30);
		// Set by hand so a reset to 0 can be seen.
		main.tickNow=3;
		int[] result=new int[1];
		ShadowActivity.IntentForResult started=openSettings(true, result);
		assertEquals(Activity.RESULT_OK, result[0]);
		assertTrue(main.prefs_fahr);
		frames(1);
		// The scale follows the preference on the next frame, before any result arrives; only the
		// result clears the history.
		assertEquals(OUT_FAHR, pixel(700,550));
		shadowOf(main).receiveResult(started.intent, result[0], null);
		assertEquals(0, main.tickNow);
	}

	@Test
	public void settingsWithoutChangeKeepsHistory() {
		start(true);
		main.tickNow=3;
		int[] result=new int[1];
		ShadowActivity.IntentForResult started=openSettings(false, result);
		shadowOf(main).receiveResult(started.intent, result[0], null);
		// The unchanged settings return no RESULT_OK, so the history stays.
		assertEquals(3, main.tickNow);
	}
}
