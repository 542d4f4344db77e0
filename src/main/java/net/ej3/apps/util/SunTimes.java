package net.ej3.apps.util;

import android.text.format.Time;

import java.util.TimeZone;

/**
 * Calculates rise and set times of the sun and the moon, and the age of the moon.
 */
public class SunTimes {

	// Rise/Set/Twilight zenith values
	public static final double ZENITHS[] = { 90.833, 96, 102, 108 };

	/**
	 * Returns the local sidereal time in hours for a modified julian day and a longitude.
	 */
	private static double siderealTimeHours(double julianDay, double longitude) {

		// 51544.5 is the modified julian day of the J2000.0 epoch, and 36525 is the number of days
		// in a julian century. For example, jd = 51544.5 gives 0 centuries.
		double julianCentury = (julianDay - 51544.5) / 36525;
		// Adding longitude / 15 turns degrees east into hours. That sum is not wrapped, so the
		// result can fall outside 0..24; callers only use it through cos.
		return (normalizeDegrees(280.46061837 
				+ (360.98564736629 * (julianDay - 51544.5))
				+ (0.000387933 * julianCentury * julianCentury) - julianCentury * julianCentury * julianCentury / 38710000) / 15.0) + (longitude / 15);
	}

	/**
	 * Returns the modified julian day.  Dates up to 1582 October 4 are taken
	 * as Julian calendar dates.
	 * @param day Day of the calendar date
	 * @param month Month of the calendar date
	 * @param year Year of the calendar date
	 * @param hour Hour counting from midnight 
	 * @return the modified julian day
	 */
	private static double julianDay(double day, double month, double year, double hour) {

		// January and February count as months 13 and 14 of the previous year, which puts the leap
		// day at the end of the counted year.
		if (month <= 2) {
			year-=1;
			month+=12;
		}

		double mjd, term;

		// The shifted date is compared as yyyymmdd. For example, 1582 October 4 gives 15821004.
		if(year*10000+month*100+day <=15821004) {

			//In this algorithm, centuries are evenly divisible by 4.
			//Pre Gregorian.
			mjd = -2 + Math.floor((year + 4716) / 4) - 1179;
		} else {

			// After 1582 October 15 (Gregorian Calendar)
			// Post Gregorian
			mjd = Math.floor(year / 400) - Math.floor(year / 100);
			term = Math.floor(year / 4);

			mjd += term;
		}

		// Worked example for 2000 January 1 at 0h. The shift gives year 1999 and month 13. Then 4
		// - 19 + 499 = 484, and 729635 - 679004 = 50631. Next, floor(14 * 30.6001) = 428, then add
		// day 1. The total is 51544.
		term = 365 * year - 679004;
		mjd += term;

		term = Math.floor((month + 1) * 30.6001);
		mjd += term;

		mjd += day;
		mjd += (hour / 24);

		return mjd;
	}

	/**
	 * Returns the sine of the altitude of the moon or the sun at the given time.
	 * @param body Type of body to use.  1 is moon, anything else is sun
	 * @param jd Modified julian day to determine for the moon/sun
	 * @param hour Hours added to the julian day.
	 * @param longit Longitude to use for moon/sun calculation.
	 * @param coslat	Cosine of the latitude to use for moon/sun calculation.
	 * @param sinlat	Sine of the latitude to use for moon/sun calculation.
	 * @return the sine of the altitude
	 */
	private static double sineAltitude(int body, double jd, double hour, double longit,
			double coslat, double sinlat) {

		double fsa, t, te, dra, y, dec, fra;

		//degrees to radians
		double dtor  = 0.0174532925;
		//days to centuries
		double dtoc = 1 / 36525.0;
		//hours to days
		double htod = 1 / 24.0;

		// The hour may pass 24 (the callers go up to 25), which simply carries into the next day.
		fsa = jd + (hour * htod);
		//Look back to epoch 2000
		t = (fsa - 51544.5) * dtoc;

		//which rise/set are we calculating for (moon or sun)
		if (body == 1) {
			double[] moonPosition = moonPosition(t);
			dec = moonPosition[1];
			dra = moonPosition[2];
		} else {
			double[] sunPosition = sunPosition(t);
			dec = sunPosition[1];
			dra = sunPosition[2];
		}

		// The hour angle in degrees: sidereal time minus right ascension, in hours, times 15.
		fra = (siderealTimeHours(fsa, longit) - dra) * 15.0;

		te = dec * dtor;
		// sin(alt) = cos(dec) cos(lat) cos(H) + sin(dec) sin(lat).
		y = Math.cos(te) * coslat * Math.cos(fra * dtor) + Math.sin(te) * sinlat;
		return y;

	}

	/**
	 * Determines how old the moon is as of a certain date/time, in 
	 * decimal days.
	 * @param hour	Hour to determine moon age for
	 * @param day	Day to determine the moon age for
	 * @param month	Month to determine the moon age for
	 * @param year	Year to determine the moon age for
	 * @return the age of the moon in days
	 */
	public static double moonAge(int hour, int day, int month, int year) {

		double IP, NP,RP, YY, MM, K1, K2, K3, JDN;

		IP = hour / 24.0;

		// Only January and February move back a year: floor(11/10) = floor(10/10) = 1, while March
		// gives floor(0.9) = 0.
		YY = year - Math.floor((12 - month) / 10.0);
		// Months count from March: March maps to 0, January to 10 and February to 11.
		MM = month + 9;
		if (MM >= 12) {
			MM -= 12;
		}

		K1 = Math.floor(365.25 * (YY + 4712));
		K2 = Math.floor(30.6 * MM + .5);
		K3 = Math.floor(Math.floor((YY / 100) + 49) * .75) - 38;

		JDN = K1 + K2 + day + 59 + IP; 

		//Test for Gregorian calendar change.  Gregorian calendar started
		//from this Julian day forward on Oct. 15, 1582
		if (JDN > 2299160){
			JDN -= K3;
		}

		// Lunations since the reference julian day 2451550.1. The fractional part times the
		// 29.530588853 day month gives an age from 0 up to just under 29.53.
		NP = (JDN - 2451550.1) / 29.530588853;
		RP = NP - Math.floor(NP);
		if (RP < 0) {
			RP += 1;
		}
		return RP * 29.530588853;
	}

	/**
	 * Returns a rounded string presenting a time in 24 hour format from
	 * decimal hours, where 6.5 is 0630.
	 * @param time Time in decimal hours
	 * @return the time as HHMM
	 */
	private static String formatHhmm(double time)
	{
		String daytime;

		// Round to nearest minute 	
		time *= 60.0;                     
		// Example: 6.5 hours becomes 390.5 minutes, floored to 390 after adding 0.5, giving 6.5
		// hours.
		time += 0.5;
		time = Math.floor(time);
		time /= 60.0;       

		// Split into hours and minutes
		double hour = Math.floor(time);
		double mins = (time - hour);
		mins *= 60.0;
		// Rounding again absorbs floating error, for example 29.9999 minutes becoming 30.
		mins = Math.floor(mins + 0.5);

		hour *= 100.0;
		hour += mins;
		// Adding 10000 keeps leading zeros. For 6.5 hours, 630 + 10000 gives "10630.0", and
		// substring(1,5) gives "0630".
		hour += 10000;
		daytime = String.valueOf(hour);

		// Convert to a string
		return daytime.substring(1,5);
	}

	/**
	 * Solves quadratic equation. Returns five element array: {Number of zeroes (possible values are 0,1,2)
	 * , position of first zero, position of second zero, x-coordinate of middle,
	 * y-coordinate of middle}
	 * @param yMinus Value at x = -1
	 * @param y0 Value at x = 0
	 * @param yPlus Value at x = 1
	 * @return the results described above
	 */
	private static double[] solveQuadratic(double yMinus, double y0, double yPlus) {

		double znum = 0.0;
		double z1 = 0.0;
		double z2 = 0.0;
		double zx = 0.0;
		double zy = 0.0;
		double D;
		double dx;

		// Fit a parabola through the three samples
		double a = 0.5 * (yMinus + yPlus) - y0;
		double b = 0.5 * (yPlus - yMinus);
		double c = y0;

		// If a is 0 (all three samples on a line), no exception is thrown; the vertex becomes
		// infinite or NaN, and NaN roots fail the range tests below.
		zx = -b / (2 * a);
		zy = (a * zx + b) * zx + c;
		D = b * b - 4 * a * c;

		if (D > 0.0) {
			dx = 0.5 * Math.sqrt(D) / Math.abs(a);
			z1 = zx - dx;
			z2 = zx + dx;
			if (Math.abs(z1) <= 1) {
				znum +=1;
			}
			if (Math.abs(z2) <= 1) {
				znum += 1;
			}
			// Since dx > 0, z1 < z2 always. When only z2 lies in [-1, 1], it moves into z1, so a
			// count of 1 always means the root is in z1.
			if (z1 < -1.0) {
				z1 = z2;
			}
		}

		double results[] = new double[5];
		results[0] = znum;
		results[1] = z1;
		results[2] = z2;
		results[3] = zx;
		results[4] = zy;
		return results;
	}

	/**
	 * Calculates the moon rise and set times for a date.
	 * @param day Day of the month
	 * @param month Month of the year, starting at 1
	 * @param year Year
	 * @param latitude Latitude of the observer
	 * @param longitude Longitude of the observer
	 * @param timeZoneId ID of the time zone of the observer
	 * @return Time[] position zero is the rise time, position 1 is the set time.
	 */
	public static Time[] getRiseSetTimes(int day, int month, int year, double latitude, double longitude, String timeZoneId) {
	
		double jd0, sinlat, coslat, h0, t;
		double hour, y1, y2, y3, z1, z2, zy, tz_offset;
		double rise_time = 0.0, set_time = 0.0;
		boolean rise_found, set_found;
		int znum;
		double results[];

		Time riseTime = new Time();
		Time setTime = new Time();
		
		//degrees to radians
		double dtor  = 0.0174532925;
			
		// 1 selects the moon position
		int body = 1;

		// Offset at noon UTC of the asked date (modified julian day 40587 is 1970-01-01)
		tz_offset = TimeZone.getTimeZone(timeZoneId).getOffset((long) ((julianDay(day, month, year, 12) - 40587) * 86400000));
		// For example, +7,200,000 ms becomes 2.0 hours.
		tz_offset /= (1000d*60*60); // Convert millisecond offset to hour offset.

		jd0 = julianDay(day, month, year, 0);	
		Time riseset[] = new Time[2];
		riseset[0] = riseTime;
		riseset[1] = setTime;
		
		// Sine of the altitude at which the moon rises or sets
		t = 0.0023271056666666666;
		h0 = Math.sin(t); 

		// Sine & Cosine of the latitude
		t = dtor * latitude;
		sinlat = Math.sin(t);
		coslat = Math.cos(t);

		// Hours of rise and set, not found yet
		rise_found = false;
		set_found = false;

		// Shift to the start of the local day
		jd0 += (-tz_offset)/24;

		// Look for sign changes of the altitude in steps of two hours
		hour = 1;
		y1 = (sineAltitude(body, jd0, hour - 1.0, longitude, coslat, sinlat) - h0);
		// The windows are centred on hours 1, 3, … 23 and sample hour - 1, hour and hour + 1,
		// covering 0..24. The loop stops early once both events are found.
		while ((hour < 25) && (!set_found || !rise_found)) {
			y2 = (sineAltitude(body, jd0, hour, longitude, coslat, sinlat) - h0);
			y3 = sineAltitude(body, jd0, hour + 1.0, longitude, coslat, sinlat) - h0;
			results = solveQuadratic(y1, y2, y3);

			znum = (int) results[0];
			z1 = results[1];
			z2 = results[2];
			zy = results[4];

			if (znum == 1) {
				// With a single crossing, a negative value at the start of the window means the
				// body was below the line before it, so this is a rise.
				if (y1 < 0) {
					rise_time = hour + z1;
					rise_found = true;
				} else {
					set_time = hour + z1;
					set_found = true;
				}
			}

			if (znum == 2) {
				// With two crossings, a vertex below zero means the curve dips between them, so
				// the set comes first.
				if (zy < 0) {
					set_time = hour + z1;
					rise_time = hour + z2;
				} else {
					rise_time = hour + z1;
					set_time = hour + z2;
				}
				rise_found = true;
				set_found = true;
			}
			hour +=2.0;
			// The last sample becomes the next window's first, so each step costs two altitude
			// calls instead of three.
			y1 = y3;
		}

		Time today = new Time();
		// Time.set takes a zero-based month.
		today.set(day, month-1, year);
		if (rise_found || set_found) {
			// The first 9 characters of Time.toString() are yyyyMMddT, followed by HHMM and "00"
			// seconds. A missing event defaults to midnight.
			riseTime.parse(today.toString().substring(0, 9)+((rise_found)?formatHhmm(rise_time):"0000")+"00");
			setTime.parse(today.toString().substring(0, 9)+((set_found)?formatHhmm(set_time):"0000")+"00");
		} else {
			riseTime.parse(today.toString().substring(0, 9)+"000000");	
			setTime.parse(today.toString().substring(0, 9)+"000000");
		}
		
		return riseset;

	}

	/**
	 * Calculates the sun rise and set times for a date and a zenith.
	 * @param zenith_choice Index into ZENITHS of the zenith to use
	 * @param day Day of the month
	 * @param month Month of the year, starting at 1
	 * @param year Year
	 * @param latitude Latitude of the observer
	 * @param longitude Longitude of the observer
	 * @param timeZoneId ID of the time zone of the observer
	 * @return Time[] position zero is the rise time, position 1 is the set time.
	 */
	public static Time[] getRiseSetTimesByZenith(int zenith_choice, int day, int month, int year, double latitude, double longitude, String timeZoneId) {
	
		double jd0, sinlat, coslat, offsetMillis, t;
		double hour, y1, y2, y3, z1, z2, zy;
		double rise_time = 0.0, set_time = 0.0;
		boolean above_horizon;
		int znum, body;
		double results[];

		Time riseset[] = new Time[2];
		
		Time riseTime = new Time();
		riseset[0] = riseTime;
		Time setTime = new Time();
		riseset[1] = setTime;
		
		//degrees to radians
		double dtor  = 0.0174532925;
		
		boolean rise_found = false;
		boolean set_found = false;
	
		body = 2;        // 2 selects the sun position
		
		// Offset at noon UTC of the asked date (modified julian day 40587 is 1970-01-01)
		offsetMillis = TimeZone.getTimeZone(timeZoneId).getOffset((long) ((julianDay(day, month, year, 12) - 40587) * 86400000));

		jd0 = julianDay(day, month, year, 0); // Get JD for the date

		// Sine of the angle between the meridian and the horizon
		t = (90 - ZENITHS[zenith_choice]) * dtor; 
		// 3.6e6 ms in an hour, then divided by 24 to get days.
		jd0 -= (offsetMillis / 3.6e6) / 24;

		sinlat = Math.sin(dtor * latitude);
		coslat = Math.cos(dtor * latitude);

		y1 = sineAltitude(body, jd0, 0, longitude, coslat, sinlat) - Math.sin(t);
		// Whether the sun is above the zenith line at the start of the day
		above_horizon = y1 > 0;

		// Look for sign changes of the altitude in steps of two hours
		for(hour = 1; hour < 25 && (!rise_found || !set_found); hour+=2) {

			y2 = sineAltitude(body, jd0, hour, longitude, coslat, sinlat) - Math.sin(t);
			y3 = sineAltitude(body, jd0, hour + 1.0, longitude, coslat, sinlat) - Math.sin(t);
			results = solveQuadratic(y1, y2, y3);
			znum = (int) results[0];
			z1 = results[1];
			z2 = results[2];
			zy = results[4];

			if (znum == 1) {
				if (y1 < 0) {
					rise_time = hour + z1;
					rise_found = true;
				} else {
					set_time = hour + z1;
					set_found = true;
				}
			}

			if (znum == 2) {
				if (zy < 0) {
					set_time = hour + z1;
					rise_time = hour + z2;
				} else {
					rise_time = hour + z1;
					set_time = hour + z2;
				}
				rise_found = true;
				set_found = true;
			}

			y1 = y3;
		}

		Time today = new Time();
		today.set(day, month-1, year);

		//If neither was found, the sun stays above or below all day
		if (set_found || rise_found) {
			riseTime.parse(today.toString().substring(0, 9)+((rise_found)?formatHhmm(rise_time):"0000")+"00");
			setTime.parse(today.toString().substring(0, 9)+((set_found)?formatHhmm(set_time):"0000")+"00");
		} else {
			riseTime.parse(today.toString().substring(0, 9)+"000000");	
			// With no crossing, a sun above the line all day gets a set time of 23:59:59, while
			// one below all day gets midnight for both.
			setTime.parse(today.toString().substring(0, 9)+((above_horizon)?"235959":"000000"));
		}
		
		return riseset;
	}

	/**
	 * Truncates a double as an integer.
	 * @param x Value to truncate
	 * @return the integer part of x
	 */
	private static int truncate(double x)
	{
		// Rounds toward zero: 1.5 gives 1 and -1.5 gives -1.
		if (x > 0) {
			return (int) Math.floor(x);
		} else {
			return (int) Math.ceil(x);
		}
	}

	/** Returns fractional part of x as used in the position calls */
	private static double fraction(double x)
	{
		// Result lies in [0, 1). For example, -0.25 gives 0.75.
		x = x - Math.floor(x);
		if (x < 0) {
			x += 1;
		}
		return x;
	}

	private static double normalizeDegrees(double degs)
	{
		degs = degs / 360.0;
		// The sign is kept here and fixed below. For example, 725 gives 5, and -30 gives -30,
		// which becomes 330.
		degs = degs - truncate(degs);
		degs *= 360.0;
		if (degs < 0) {
			degs += 360.0;
		}
		return degs;
	}

	/**
	 * Returns the position of the sun for julian centuries since 2000:
	 * index 1 is the declination in degrees, index 2 the right ascension in hours.
	 */
	private static double[] sunPosition(double t)
	{
		double m, dl, l, sl, cl, z, rho, dec, ra;
		double[] position = new double[3];

		// Mean anomaly in radians
		m = fraction(99.997361 * t + 0.993133) * 6.283185307;

		// Equation of the center in arc seconds
		dl = Math.sin(m) * 6893.0 + Math.sin(2.0 * m) * 72.0;

		// Ecliptic longitude in radians
		l = fraction(m / 6.283185307 + 0.7859453 + (t * 6191.2 + dl) / 1296000.0) * 6.283185307;

		sl = Math.sin(l);
		cl = Math.cos(l);
		// 0.39778 and 0.91748 are the sine and cosine of the ecliptic obliquity.
		z = sl * 0.39778;
		rho = Math.sqrt(1.0 - z * z);
		dec = 57.29577951471995 * Math.atan(z / rho);
		// 2·atan(...) is the half-angle form of the angle. Multiplying by 12/π converts to hours,
		// hence the 24/π factor; negative values are wrapped into 0..24.
		ra = 7.639437268629327 * Math.atan(0.91748 * sl / (cl + rho));
		if (ra < 0) {
			ra += 24;
		}

		position[1] = dec;
		position[2] = ra;
		return position;

	}

	/**
	 * Returns the position of the moon for julian centuries since 2000:
	 * index 1 is the declination in degrees, index 2 the right ascension in hours.
	 */
	private static double[] moonPosition(double t)
	{
		double l0, l, ls, d, f, dl, s, h, n, lMoon, bMoon, cb, x, v, w, y, z, rho, dec, ra;
		double[] position = new double[3];

		// Mean longitude in revolutions
		l0 = fraction(1336.855225 * t + 0.606433);
		// Mean anomaly of the moon
		l = fraction(1325.55241 * t + 0.374897) * 6.283185307;
		// Mean anomaly of the sun
		ls = fraction(99.997361 * t + 0.993133) * 6.283185307;
		// Mean elongation of the moon
		d = fraction(1236.853086 * t + 0.827361) * 6.283185307;
		// Mean argument of latitude
		f = fraction(t * 1342.227825 + 0.259086) * 6.283185307;

		// Perturbations in longitude in arc seconds
		dl = 22640.0 * Math.sin(l) - 4586.0 * Math.sin(l - 2 * d) + 2370.0 * Math.sin(2 * d)
				+ 769.0 * Math.sin(2 * l) - 668.0 * Math.sin(ls)
				- 412.0 * Math.sin(2 * f) - 212.0 * Math.sin(2 * l - 2 * d)
				- 206.0 * Math.sin(l + ls - 2 * d) + 192.0 * Math.sin(l + 2 * d) - 165.0 * Math.sin(ls - 2 * d)
				- 125.0 * Math.sin(d) - 110.0 * Math.sin(l + ls) + 148.0 * Math.sin(l - ls)
				- 55.0 * Math.sin(2 * f - 2 * d);

		// 206264.8062 is the number of arc seconds per radian.
		s = (412.0 * Math.sin(2 * f) + dl + 541.0 * Math.sin(ls)) / 206264.8062 + f;

		// Perturbations in latitude in arc seconds
		h = f - 2 * d;
		n = -526.0 * Math.sin(h) + 44.0 * Math.sin(l + h)
				- 31.0 * Math.sin(h - l) - 23.0 * Math.sin(ls + h) + 11.0 * Math.sin(h - ls)
				- 25.0 * Math.sin(f - 2 * l) + 21.0 * Math.sin(f - l);

		// Ecliptic longitude and latitude in radians
		lMoon = fraction(l0 + dl / 1296000.0) * 6.283185307;
		bMoon = (18520.0 * Math.sin(s) + n) / 206264.8062;

		// Convert to equatorial coordinates
		cb = Math.cos(bMoon);
		x = cb * Math.cos(lMoon);
		v = cb * Math.sin(lMoon);
		w = Math.sin(bMoon);
		z = v * 0.39778 + w * 0.91748;
		y = v * 0.91748 - w * 0.39778;
		rho = Math.sqrt(1.0 - z * z);
		dec = 57.29577951471995 * Math.atan(z / rho);
		ra = 7.639437268629327 * Math.atan(y / (x + rho));
		if (ra < 0) {
			ra += 24;
		}

		position[1] = dec;
		position[2] = ra;
		return position;
	}
}
