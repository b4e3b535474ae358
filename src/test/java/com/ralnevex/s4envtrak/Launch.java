package com.ralnevex.s4envtrak;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/**
 * The start: Robolectric is this app's host here, so this does the host's part only. It starts
 * MainActivity as Android does and runs it in real time, the phone's sensors sending the next
 * reading of -Dtemperature and -Dhumidity (comma lists) every 5 seconds; with no temperature
 * there is no temperature sensor and the battery broadcast carries -Dbattery. After -Dseconds it
 * prints the readout and writes the gauge to target/screen.png.
 * Run: mvn -q test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false -Dtemperature=20,22.5,25
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	ShadowSensorManager sensors;

	Sensor sensor(int type, String[] values) {
		if(values.length==0) return null;
		Sensor s=ShadowSensor.newInstance(type);
		sensors.addSensor(s);
		return s;
	}

	void send(Sensor s, String[] values, int i) {
		if(s!=null && i<values.length)
			sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(s).setValues(new float[]{Float.parseFloat(values[i])}).build());
	}

	@Test
	public void run() throws Exception {
		String[] temps=System.getProperty("temperature","").split(",", -1), hums=System.getProperty("humidity","").split(",", -1);
		if(temps[0].isEmpty()) temps=new String[0];
		if(hums[0].isEmpty()) hums=new String[0];
		Context context=RuntimeEnvironment.getApplication();
		sensors=shadowOf((SensorManager)context.getSystemService(Context.SENSOR_SERVICE));
		Sensor temp=sensor(Sensor.TYPE_AMBIENT_TEMPERATURE, temps), humidity=sensor(Sensor.TYPE_RELATIVE_HUMIDITY, hums);
		if(temp==null) context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("temperature", Integer.getInteger("battery", 350)));

		ActivityController<MainActivity> controller=Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main=controller.get();
		long start=System.currentTimeMillis(), looper=0, now;
		int sent=0;
		while((now=System.currentTimeMillis()-start) < Long.getLong("seconds", 12)*1000) {
			for(;sent*5000L<=now;sent++) {
				send(temp, temps, sent);
				send(humidity, hums, sent);
			}
			ShadowLooper.idleMainLooper(now-looper, TimeUnit.MILLISECONDS);
			looper=now;
			Thread.sleep(20);
		}
		System.out.println("Temperature "+main.curTemp+" C, humidity "+main.curHumidity+" %, ticks recorded "+main.tickNow+", shown "+main.strData);
		try(FileOutputStream out=new FileOutputStream("target/screen.png")) {
			main.bmapFinal.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		controller.pause().stop().destroy();
	}
}
