package com.belrenia.core.model.tools;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.Location;

import com.belrenia.core.R;
import com.belrenia.core.model.Defaults;
import com.belrenia.core.model.Preferences;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class Tools {
	/**
	 * Comprueba si la posición está dentro del radio de seguridad especificado en la aplicación
	 */
	public static Boolean checkRadiusLocation(double latitude, double longitude,
			Activity activity) {
		// Null defaults, or a configuration that admits the outer radius, pass without a check.
		// Only a point beyond the radius shows the dialog and returns false.
		Defaults defaults = Preferences.getInstance().getDefaults();

		if (defaults != null) {
			if (!defaults.admitOuterRadius()) {
				// The provider name is unused. These objects serve only distanceTo, which gives
				// metres.
				Location pointDefaults = new Location("");
				pointDefaults.setLatitude(defaults.getLocationLatitude());
				pointDefaults.setLongitude(defaults.getLocationLongitude());

				Location pointRead = new Location("");
				pointRead.setLatitude(latitude);
				pointRead.setLongitude(longitude);

				// The int cast truncates, so 100.9 m passes a radius of 100 here. isLocationValid
				// compares the float and rejects it.
				int iDist = (int) pointDefaults.distanceTo(pointRead);
		
				if (iDist > defaults.getRadius()) {
					// Mostrar un diálogo indicando las coordenadas fuera de rango
					AlertDialog.Builder alertbox = new AlertDialog.Builder(activity);
					alertbox.setTitle(R.string.incidence_invalid_position);
					alertbox.setMessage(R.string.incidence_out_of_radius);
					alertbox.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								// cerrar el diálogo al pulsar OK
								public void onClick(DialogInterface dialog,
										int which) {
				                    dialog.dismiss();
								}
							});
					// show() does not block, so false is returned while the dialog is still open.
					// The activity must be able to host a dialog.
					alertbox.show();
					return false;
				}
			}
		}
		return true;
	}
	/**
	 * Comprueba si la posición está dentro del radio de seguridad especificado en la aplicación
	 */
	public static boolean isLocationValid(double latitude, double longitude) {
		Defaults defaults = Preferences.getInstance().getDefaults();
		if (defaults != null) {
			if (!defaults.admitOuterRadius()) {
				Location pointDefaults = new Location("");
				pointDefaults.setLatitude(defaults.getLocationLatitude());
				pointDefaults.setLongitude(defaults.getLocationLongitude());

				Location pointRead = new Location("");
				pointRead.setLatitude(latitude);
				pointRead.setLongitude(longitude);

				float fDist = pointDefaults.distanceTo(pointRead);
		
				// The boundary is inclusive: a distance exactly equal to the radius is valid.
				return fDist <= defaults.getRadius();
			}
		}
		return true;
	}
	/**
	 * Convierte una marca de tiempo en UTC a una cadena con el formato dd/mm/yyyy hh:mm
	 * @param tStamp - marca de tiempo en UTC
	 * @return cadena en hora local del dispositivo
	 */
	@SuppressLint("SimpleDateFormat")
	public static String timestampToString(long tStamp) {
		try {
			Calendar calendar = Calendar.getInstance();
			TimeZone tz = TimeZone.getTimeZone("GMT");
			calendar.setTimeInMillis(tStamp);
			// GMT has zero offset, so this add shifts nothing. Local time comes from the default
			// zone of SimpleDateFormat.
			calendar.add(Calendar.MILLISECOND, tz.getOffset(calendar.getTimeInMillis()));
			// MM is month and HH is the 24-hour clock.
			return new SimpleDateFormat("dd/MM/yyyy HH:mm").format(calendar.getTime());
		} catch(Exception e) {
			// Any failure yields an empty string.
			return "";
		}
	}

}
