/*
 * Computes the moon's lunation phase, age, distance and illuminated fraction for a calendar
 * instant, and its rise and set times for a place. update turns a GregorianCalendar into a Julian
 * date through gregToJul and ucttoj, and phase then fills the public age, illuminaion, phase and
 * phaseProgress fields, using phaseIndex to map the lunation fraction to a phase code. riseset
 * samples the moon's position from moonset_moon at 0h, 12h and 24h local time and interpolates it
 * hour by hour. For each hour, test_moon writes any crossing's hour and minute into rise or set,
 * using the RAn, Dec and VHz arrays it shares with riseset. getPhaseInfo chains these steps,
 * borrows the next day's set when needed and keeps a principal phase only on the day nearest its
 * centre.
 */
package com.dorvovex.moon.phases;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class Mooninfo {
	/**
	 * kepler's Newton loop stops once the residual, in radians, is at or below this.
	 */
	private static double EPSILON = 0.000001; // Convergence value
	/**
	 * Julian date from which phase counts Day, so Day is 0 at this instant.
	 */
	private static double EPOCH = 2444238.5;

	/**
	 * Solar constants read by phase to find the sun's true longitude.
	 */
	private static double ELONGE = 278.83354; 
	private static double ELONGP = 282.596403; 
	private static double ECCENT = 0.016718; 
	private static double SUNSMAX = 149598500.0; 
	private static double SUNANGSIZ = 0.533128; 

	/**
	 * Lunar constants read by phase; MINC tilts the corrected longitude into Lambdamoon, and MSMAX
	 * with MECC sets the distance.
	 */
	private static double MMLONG = 64.975464; 
	private static double MMLONGP = 349.383063; 
	private static double MLONDE = 151.950429; 
	private static double MINC = 5.145396; 
	private static double MECC = 0.054900; 

	private static double MANGSIZ = 0.518100; 
	private static double MSMAX = 384401.0; 
	private static double MPARALLAX = 0.950700; 

	/**
	 * Mean days per lunation; phase scales the lunation fraction by it to get age.
	 */
	public static double SYNMONTH = 29.53058868; 
	private static double LUNATBASE = 2423436.0;
	/**
	 * Half-width of each principal-phase window in phaseIndex, as a fraction of a lunation: 0.02
	 * either side gives 0.04, about 1.18 days of SYNMONTH.
	 */
	public static double PRECISION = 0.02;

	/**
	 * Three-slot arrays shared by riseset and test_moon: slot 0 holds the value at the start of
	 * the current hour, slot 2 at its end and slot 1 at its midpoint; VHz holds the sine of
	 * altitude minus the horizon threshold.
	 */
	private double[] Dec;
	private double[] RAn;
	private double[] VHz;
	private double DR, K1;
	public double distance;
	public double age;
	public double rawPhase;
	/**
	 * Phase code from phaseIndex: 2, 4, 6 and 8 for the narrow first quarter, full, last quarter
	 * and new windows, and 1, 3, 5 and 7 for the spans between them.
	 */
	public int phase;
	/**
	 * Position inside the current code's span, from 0 to 100.
	 */
	public double phaseProgress;
	public double illuminaion;
	public boolean forward;
	/**
	 * Hour and minute; -1 means riseset has not run, and riseset resets both to 0, which
	 * isTimeFound reads as no event.
	 */
	public double[] rise = {-1,-1};
	public double[] set  = {-1,-1};
	/**
	 * Set by getPhaseInfo when set holds the following day's set time.
	 */
	public boolean tomorrowSet = false;
	
	public static int PHASE_NEW_MOON = 8;
	public static int PHASE_FIRST_QUARTER = 2;
	public static int PHASE_FULL_MOON = 4;
	public static int PHASE_LAST_QUARTER = 6;
	
	//2:first
	//4:full
	//6:last
	//8:new

	public Mooninfo() {
		
		// K1 is the growth of hour angle per clock hour in radians: 15 degrees an hour times the
		// sidereal-to-solar rate ratio.
		DR = ( Math.PI / 180 );
		K1 = ( 15 * DR * 1.0027379 );
	}
	
	public void update(GregorianCalendar newDate){
		// Works on a copy so the caller's calendar is not touched here; rawPhase is the lunation
		// fraction in [0, 1).
		GregorianCalendar date = (GregorianCalendar)newDate.clone();
		double jd = this.gregToJul(date, true);
		this.rawPhase = this.phase(jd);

	}
	
	/**
	 * Scores how close progress is to the centre of its span: 50 at progress 50, falling to 0 at 0
	 * or 100, so progress 30 scores 30 and progress 80 scores 20.
	 */
	private static double calcAccuracy(int phase, double progress){
		return 50 - Math.abs(progress - 50);
	}
	
	/**
	 * True when a rise or set time holds an event: an hour of -1 means none was computed, and 0:0
	 * is riseset's value for an event not found.
	 */
	public static boolean isTimeFound(double[] time){
		return time[0] != -1 && (time[0] != 0 || time[1] != 0);
	}

	/**
	 * Builds a filled Mooninfo for a date and place; a latitude or longitude of exactly 0 skips
	 * rise and set, which then stay at -1.
	 */
	public static Mooninfo getPhaseInfo(GregorianCalendar inSecureDate, double latitude, double longitude){
		GregorianCalendar date = (GregorianCalendar)inSecureDate.clone();
		
		Mooninfo moontool = new Mooninfo();

		moontool.update(date);
		
		if(latitude!=0 && longitude!=0){
			moontool.riseset(latitude,longitude,date);
			// When both events were found and the rise hour is later than the set hour (say rise
			// 14, set 3), the day's set came before the rise, so the next day's set replaces it
			// and tomorrowSet flags this; only the hours are compared.
			if(moontool.rise[0] > moontool.set[0] && !(moontool.rise[0] == 0 && moontool.rise[1] == 0) && !(moontool.set[0] == 0 && moontool.set[1] == 0)){
				moontool.tomorrowSet = true;
				Mooninfo setTomorrow = new Mooninfo();
				GregorianCalendar newDate = (GregorianCalendar)date.clone();
				newDate.add(Calendar.DATE, 1);
				setTomorrow.riseset(latitude,longitude,newDate);
				
				moontool.set[0] = setTomorrow.set[0];
				moontool.set[1] = setTomorrow.set[1];
			}
		} 
		
		
		// Even codes are principal-phase windows about 1.18 days wide, so two consecutive days can
		// both fall inside; this keeps the phase only on the day nearer the window's centre.
		if (moontool.phase % 2 == 0) {
			double accuracy = calcAccuracy(moontool.phase , moontool.phaseProgress);
			
			// Before the centre the better day may be tomorrow, and after it yesterday; sign picks
			// which neighbour to test.
			boolean begin = moontool.phaseProgress < 50;
			
			int sign;
			if(begin) sign = 1;
			else sign = -1;
			
			GregorianCalendar newDate = (GregorianCalendar)date.clone();
			newDate.add(Calendar.DATE, sign);
			
			Mooninfo newMoontool = new Mooninfo();
			newMoontool.update(newDate);
			if(newMoontool.phase == moontool.phase) {
				double newAccuracy = calcAccuracy(newMoontool.phase, newMoontool.phaseProgress);
				// The neighbour is nearer the centre, so this day takes the phase of the day on
				// the other side, computed without a location; that call runs the same check for
				// its own date.
				if(newAccuracy > accuracy) {
					GregorianCalendar prevDate = (GregorianCalendar)date.clone();
					prevDate.add(Calendar.DATE, sign * -1);
					
					moontool.phase = getPhaseInfo(prevDate,0,0).phase;
				}
			}
		}
		
		return moontool;
	}
	

	@Override
	public String toString(){
		return String.format("phase: %d; progress: %f", phase, phaseProgress);
	}
	
	private static double torad(double x){
		return  ( ( Math.PI / 180 ) * ( x ) );
	}
	
	/**
	 * Reduces any angle to [0, 360): -30 gives 330 and 725 gives 5.
	 */
	private double fixangle(double a){
		return a - Math.floor(a / 360) * 360;
	}
	
	private double todeg(double x){
		return  ( ( 180 / Math.PI ) * ( x ) );
	}
	
	private double sgn(double x){
		return ((x) < 0 ? -1 : ((x) > 0 ? 1 : 0 ));
	}
	
	/**
	 * Solves E - ecc*sin(E) = M by Newton steps starting from E = M; it takes the mean anomaly in
	 * degrees and returns E in radians.
	 */
	static double kepler(double m, double ecc){
		
		double e, delta;
		
		e = m = torad(m);
		do {
			delta = e - ecc * Math.sin(e) - m;
			e -= delta / (1 - ecc * Math.cos(e));
		} while (Math.abs(delta) > EPSILON);

		return e;
	}
	
	// Convert from Gregorian to Julian date
	private double gregToJul(GregorianCalendar greg, boolean convertToUtc){
		int hour    = greg.get(Calendar.HOUR_OF_DAY);
		int year = greg.get(Calendar.YEAR);
		int mon = greg.get(Calendar.MONTH);
		int mday = greg.get(Calendar.DAY_OF_MONTH);
		int min = greg.get(Calendar.MINUTE);
		int sec = greg.get(Calendar.SECOND);
		
		if(convertToUtc) {

			// Zone offset in minutes at this instant, with daylight saving included; subtracting
			// it gives the UTC instant through the day fraction, so 10:30 at offset +60 becomes
			// 09:30.
			int utcOffset = (greg.getTimeZone().getOffset(greg.getTime().getTime())/1000)/60;
			
			min = min - utcOffset;
			
			
		}
		
		
		double JT = this.ucttoj(year, mon, mday, hour, min, sec);
		return JT;
	}

	// Convert from UTC civil date/time to Julian date
	private double ucttoj(final long year, final int mon, int mday,
			final int hour, final int min, final int sec) {
		// Month is zero-based, as Calendar supplies it.
		assert mon >= 0 && mon < 12;
		assert mday > 0 && mday < 32;
		assert hour >= 0 && hour < 24;
		assert min >= 0 && min < 60;
		assert sec >= 0 && sec < 60;
		int m = mon + 1;
		long y = year;
		// January and February count as months 13 and 14 of the previous year, so the leap day
		// falls at the end of the counted year.
		if (m <= 2) {
			y -= 1;
			m += 12;
		}

		int b = 0;

		// From the calendar switch tested here (mon 9 is October, zero-based), the Gregorian
		// correction b = 2 - a + a/4 applies, so y = 1999 gives a = 19 and b = -13; earlier dates
		// keep b = 0.
		if (year >= 1582 // OCT
				&& (year != 1582 || mon >= 9)
				&& (year != 1582 || mon != 9 || mday >= 5))
		{
			final int a = (int) (y / 100);
			b = 2 - a + (a / 4);

		}

		// Whole days come from the integer terms and the time of day is added as a fraction, so
		// 12:00 adds 43200 / 86400 = 0.5; the -1524.5 makes midnight fall on a .5 value.
		return ((long) (365.25 * (4716 + y)) + (int) (30.6001 * (m + 1)) + mday + b - 1524.5)
				+ ((sec + 60L * (min + 60L * hour)) / 86400.0);
	}
	
	
	
	// Julian date converted to Gregorian year, month, and day
    private void jyear( double td, long yy, int mm, int dd){
    	    	
		td += 0.5; 
		double z = Math.floor( td );
		double f = td - z;
		double a, alpha;
		
		if ( z < 2299161.0 ) {
		    a = z;
		} else {
		    alpha = Math.floor(( z - 1867216.25) / 36524.25 );
		    a = z + 1 + alpha - Math.floor( alpha / 4 );
		    }
			
		double b = a + 1524;
		double c = Math.floor(( b - 122.1) / 365.25 );
		double d = Math.floor( 365.25 * c );
		double e = Math.floor(( b - d ) / 30.6001 );
		int day = (int) ( b - d - Math.floor( 30.6001 * e ) + f );
		int month = (int)( e < 14 ? e - 1 : e - 13);
		long year = (long)( month > 2 ? c - 4716 : c - 4715 );
	}

	
	/**
	 * Takes a Julian date and finds the sun's true longitude by solving Kepler's equation, then
	 * the moon's longitude from its mean longitude plus periodic corrections; it stores distance,
	 * age, illuminaion, phase and phaseProgress, and returns the lunation fraction in [0, 1).
	 */
	private double phase(double pdate){
		
		double Day, N, M, Ec, Lambdasun, ml, MM, MN, Ev, Ae, A3, MmP,
				mEc, A4, lP, V, lPP, NP, y, x, Lambdamoon,
				F, SunDist, SunAng,
				MoonAge, MoonPhase,
				MoonDist, MoonDFrac, MoonAng,
				MoonPar;

		Day = pdate - EPOCH;

		// Mean solar motion in degrees per day times the days since EPOCH.
		N = fixangle((360 / 365.242191) * Day);
		M = fixangle(N + ELONGE - ELONGP);
		Ec = kepler(M, ECCENT);
		// Turns the eccentric anomaly into the true anomaly in degrees through tan(v/2) =
		// sqrt((1+e)/(1-e)) * tan(E/2).
		Ec = Math.sqrt((1 + ECCENT) / (1 - ECCENT)) * Math.tan(Ec / 2);
		Ec = 2 * todeg(Math.atan(Ec));
		Lambdasun = fixangle(Ec + ELONGP);	
		F = ((1 + ECCENT * (Math.cos(torad(Ec)))) / (1 - ECCENT * ECCENT));
		SunDist = SUNSMAX / F;		
		SunAng = F * SUNANGSIZ;	

		// The mean longitude grows about 13.18 degrees a day; the following terms correct it step
		// by step up to lPP, the longitude used for the phase.
		ml = fixangle(13.1763966 * Day + MMLONG);

		MM = fixangle(ml - .1114041 * Day - MMLONGP);

		MN = fixangle(MLONDE - .0529539 * Day);

		Ev = 1.2739 * Math.sin(torad(2 * (ml - Lambdasun) - MM));

		Ae = .1858 * Math.sin(torad(M));

		A3 = .37 * Math.sin(torad(M));

		MmP = MM + Ev - Ae - A3;

		mEc = 6.2886 * Math.sin(torad(MmP));

		A4 = .214 * Math.sin(torad(2 * MmP));

		lP = ml + Ev + mEc - Ae + A4;

		V = .6583 * Math.sin(torad(2 * (lP - Lambdasun)));

		lPP = lP + V;

		NP = MN - .16 * Math.sin(torad(M));

		y = Math.sin(torad(lPP - NP)) * Math.cos(torad(MINC));

		x = Math.cos(torad(lPP - NP));

		Lambdamoon = todeg(Math.atan2(y, x));

		Lambdamoon += NP;
		
		double  BetaM =todeg(Math.asin(Math.sin(torad(lPP-NP)) * Math.sin(torad(MINC))));

		// ----- Phase of the Moon -----
		
		MoonAge = lPP - Lambdasun;

		// MoonAge is the moon's angle from the sun, so 0 degrees gives 0 illuminated, 90 gives 0.5
		// and 180 gives 1.
		MoonPhase = (1 - Math.cos(torad(MoonAge))) / 2;

		// Calculate distance of moon from the centre of the Earth

		MoonDist = (MSMAX * (1 - MECC * MECC)) /
		(1 + MECC * Math.cos(torad(MmP + mEc)));

		MoonDFrac = MoonDist / MSMAX;

		MoonAng = MANGSIZ / MoonDFrac;

		MoonPar = MPARALLAX / MoonDFrac;

		distance = MoonDist;
		// The same angle as a fraction of a turn: 90 degrees gives 0.25 and an age of about 7.38
		// days.
		age = SYNMONTH * (fixangle(MoonAge) / 360);
		illuminaion = MoonPhase;
		double phaseInfo = this.phaseIndex(fixangle(MoonAge) / 360);
		
		// The integer part is the phase code and the fraction times 100 is the progress, so 4.5
		// gives phase 4 with progress 50.
		phase = (int)phaseInfo;
		phaseProgress = (phaseInfo - phase)*100;
		return fixangle(MoonAge) / 360;
	}
	
	/**
	 * Maps a lunation fraction to a code plus a position, using the cut points 0.02, 0.23, 0.27,
	 * 0.48, 0.52, 0.73, 0.77, 0.98 and 1.02; for example, 0.5 first falls below 0.52 at i = 4 and
	 * gives 4 + (0.5 - 0.48) / 0.04 = 4.5.
	 */
	private double phaseIndex(double phase){
		final double NEW = 0;
		final double FIRST = 0.25;
		final double FULL = 0.5;
		final double LAST = 0.75;
		final double NEXTNEW = 1;
		
		double[] indexes =  {
							 NEW + PRECISION,
							 FIRST - PRECISION, FIRST + PRECISION,
							 FULL - PRECISION, FULL + PRECISION,
							 LAST - PRECISION, LAST + PRECISION,
							 NEXTNEW - PRECISION, NEXTNEW + PRECISION,						
		};
		
		for(int i=0; i<indexes.length; i++){
			if(phase < indexes[i]){
				
				double begin = 0;
				double end = 0;
				
				// Fractions below 0.02 and from 0.98 upward both belong to the new-moon window,
				// code 8, which wraps across 0: 0.99 gives 8.25 and 0.01 gives 8 + 0.03 / 0.04 =
				// 8.75.
				if(i==0){
					begin = indexes[7] - 1;
					end = indexes[i];
					i = 8;
				} else if(i == 8){
					begin = indexes[i-1];
					end = indexes[i];
					i = 8;
				} else {
					begin = indexes[i-1];
					end = indexes[i];
				}
				double result = (double)i + (phase - begin)/(end-begin);
				return result;
			}
		}
		return 0;
	}
	
	/**
	 * Series for the moon's position at jd, counted in days from Julian date 2451545.0 as riseset
	 * passes it; each argument is reduced to a fraction of a turn and scaled to radians. It
	 * returns right ascension in sky[0] and declination in sky[1], both in radians, and in sky[2]
	 * the value test_moon takes as plx.
	 */
	public double[] moonset_moon(double jd){
		double h = 0.606434+0.03660110129*jd;
		double m = 0.374897+0.03629164709*jd;
		double f = 0.259091+0.03674819520*jd;
		double d = 0.827362+0.03386319198*jd;
		double n = 0.347343-0.00014709391*jd;
		double g = 0.993126+0.00273777850*jd;
		h = h - Math.floor(h);
		m = m - Math.floor(m);
		f = f - Math.floor(f);
		d = d - Math.floor(d);
		n = n - Math.floor(n);
		g = g - Math.floor(g);
		h = h*2*Math.PI;
		m = m*2*Math.PI;
		f = f*2*Math.PI;
		d = d*2*Math.PI;
		n = n*2*Math.PI;
		g = g*2*Math.PI;
		double v = 0.39558*Math.sin(f+n);
		v += 0.08200*Math.sin(f);
		v += +0.03257*Math.sin(m-f-n);
		v += +0.01092*Math.sin(m+f+n);
		v += +0.00666*Math.sin(m-f);
		v += -0.00644*Math.sin(m+f-2*d+n);
		v += -0.00331*Math.sin(f-2*d+n);
		v += -0.00304*Math.sin(f-2*d);
		v += -0.00240*Math.sin(m-f-2*d-n);
		v += +0.00226*Math.sin(m+f);
		v += -0.00108*Math.sin(m+f-2*d);
		v += -0.00079*Math.sin(f-n);
		v += +0.00078*Math.sin(2*d+f+n);
		double u = 1-0.10828*Math.cos(m);
		u += -0.01880*Math.cos(m-2*d);
		u += -0.01479*Math.cos(2*d);
		u += +0.00181*Math.cos(2*m-2*d);
		u += -0.00147*Math.cos(2*m);
		u += -0.00105*Math.cos(2*d-g);
		u += -0.00075*Math.cos(m-2*d+g);
		double w = +0.10478*Math.sin(m);
		w += -0.04105*Math.sin(2*f+2*n);
		w += -0.02130*Math.sin(m-2*d);
		w += -0.01779*Math.sin(2*f+n);
		w += +0.01774*Math.sin(n);
		w += +0.00987*Math.sin(2*d);
		w += -0.00338*Math.sin(m-2*f-2*n);
		w += -0.00309*Math.sin(g);
		w += -0.00190*Math.sin(2*f);
		w += -0.00144*Math.sin(m+n);
		w += -0.00144*Math.sin(m-2*f-n);
		w += -0.00113*Math.sin(2*f+m+2*n);
		w += -0.00094*Math.sin(m-2*d+g);
		w += -0.00092*Math.sin(2*m-2*d);
		double s = +w / Math.sqrt(u-v*v);
	    double[] sky = new double[3];
	    // atan(s / sqrt(1 - s*s)) equals asin(s) for |s| < 1.
	    sky[0] = Math.atan(s/Math.sqrt(1-s*s))+h;
	    s = v/Math.sqrt(u);
	    sky[1] = Math.atan(s/Math.sqrt(1-s*s));
	    sky[2] = 60.40974*Math.sqrt(u);
	    return sky;
	}
	
    /**
     * Local sidereal time as an angle in radians, where jd is days from 2451545.0, z is the zone
     * shift in days and lon is the longitude in turns; the seconds are reduced to a fraction of a
     * day, so a half-day remainder gives pi.
     */
    public double lst(double lon, double jd, double z){
	    double s = 24110.5 + 8640184.813*jd/36525 + 86636.6*z + 86400*lon;
	    s = s/86400;
	    s = s - Math.floor(s);
	    return 360*s*DR;
    }
    
    /**
     * Quadratic through f0 at p = 0, f1 at p = 0.5 and f2 at p = 1; riseset feeds it the 0h, 12h
     * and 24h samples, so p = 1/24 gives the value one hour in.
     */
    private double interpolate(double f0, double f1, double f2, double p){
    	double a = f1-f0;
    	double b = f2 - f1 - a;
    	double f = f0 + (2*a + (2*p - 1)*b)*p;
    	return f;
    }
    
    /**
     * Tests hour k for a horizon crossing and returns the end-of-hour altitude value, which
     * riseset carries into VHz[0] for the next hour; VHz[0] is computed here only when k is 0.
     */
    private double test_moon(double k, double zone, double t0, double lat, double plx){
	    double[] ha = new double[3];
	    double hr,min,ho,nz,dz, z, time,az, a, b,d;
	    
	    // Keeps right ascension increasing across the 0/2pi wrap so the hour angles change
	    // smoothly.
	    if (RAn[2] < RAn[0]) RAn[2] = RAn[2] + 2*Math.PI;
	    ha[0] = t0 - RAn[0] + K1*k; 
	    ha[2] = t0 - RAn[2] + K1*k + K1;
	
	    // Need to interpolate to get the moon RA and Dec at fractional hour
	    ha[1] = (ha[2] + ha[0])/2;      
	    // The midpoint declination for the fit is taken as the mean of the hour's two ends.
	    Dec[1] = (Dec[2] + Dec[0])/2;
	    
	    double s = Math.sin(DR*lat);
	    double c = Math.cos(DR*lat);
	    // The event is where the sine of altitude equals z, and z depends on plx.
	    z = Math.cos(DR*(90.567 - 41.685/plx));  
	    if (k <= 0) VHz[0] = Math.sin(Dec[0])*s + Math.cos(Dec[0])*c*Math.cos(ha[0]) - z;
	    VHz[2] = Math.sin(Dec[2])*s + Math.cos(Dec[2])*c*Math.cos(ha[2]) - z;
	    if (sgn(VHz[0]) == sgn(VHz[2])) return VHz[2]; // No event this hour
	    
	    VHz[1] = Math.sin(Dec[1])*s + Math.cos(Dec[1])*c*Math.cos(ha[1])-z;
		// Fits V(t) = a t^2 + b t + VHz[0] through the start, midpoint and end of the hour, with t
		// in hours from k; d is the fit's discriminant.
		a = 2*VHz[2] -4*VHz[1] + 2*VHz[0];
		b = 4*VHz[1] - 3*VHz[0] -VHz[2];
		d = b*b - 4*a*VHz[0];
		
		if (d < 0) return VHz[2]; // No event this hour
				
		double e1 = (-b + Math.sqrt(d))/(2*a);
		// Takes the root that lies inside the hour, so e1 = 0.25 in hour 14 gives time 14.25,
		// which is hour 14, minute 15.
		if (e1 > 1 || e1 < 0) e1 = (-b - Math.sqrt(d))/(2*a);
		time = k + e1 + 0.0; // Time this happens
		hr = Math.floor(time);
		min = Math.floor((time - hr)*60);
		ho = ha[0] + (ha[2]-ha[0])*e1; // hour angle at the event
		nz = -Math.cos(Dec[1])*Math.sin(ho);
		dz = Math.sin(Dec[1])*c - Math.cos(Dec[1])*s*Math.cos(ho);
		az = Math.atan2(nz,dz)/DR; if (az<0) az = az + 360;
		// A change from negative to positive is a rise and from positive to negative a set; a
		// later crossing of the same kind in the day overwrites the earlier one.
		if ((VHz[0] < 0) && (VHz[2] > 0)){   // Check for moon raising
			rise[0] = hr; rise[1] = min;
		}
		if((VHz[0] > 0) && (VHz[2] < 0)){ // Moon setting
			set[0] = hr; set[1] = min;	
		}
		
		return VHz[2];
    }

    public int getDateTimeGMTOffset(TimeZone timezone, long time) {
		Calendar calendar = Calendar.getInstance(timezone);
		calendar.setTimeInMillis(time);
		// Zone plus DST offset in milliseconds, at the given instant.
		return calendar.get(Calendar.ZONE_OFFSET)+ calendar.get(Calendar.DST_OFFSET);
	}

    /**
     * Fills rise and set for the local day of date at lat and lon in degrees, and returns them as
     * {rise, set}, the same arrays as the fields.
     */
    public double[][] riseset(double lat, double lon, GregorianCalendar date){
		// Fresh arrays start at 0:0, so an event not found this day stays 0:0, which isTimeFound
		// treats as none.
		rise = new double[2];
		set = new double[2];

		// Midnight of the same calendar day, built in the default time zone and converted without
		// a zone shift.
		GregorianCalendar dateJtime = new GregorianCalendar(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DATE), 0, 0, 0);

		// Days since J2000 for 0 hours on present day
		double jd = gregToJul(dateJtime, false) - 2451545.0;

	    double t0, zone, lon1;
	    int k, offset;
	    double tz;
	    lon1 = lon / 360;
	    double[][] mp = new double[3][3];
	    
	    // Find the offset to GMT for this location
	    offset = getDateTimeGMTOffset(date.getTimeZone(), date.getTimeInMillis());
	    // zone is the offset in hours with its sign flipped: +2 hours (7200000 ms) gives -2 and tz
	    // = -1/12 day, so jd moves back to local midnight in UT and the hours below are local
	    // clock hours.
	    zone = -offset / 3600.0 / 1000.0;
	    tz = zone/24;
	    t0 = lst(lon1, jd, tz);// First get the sidereal time at 0h today in fraction of a circle
	    jd += tz;
	    
	    // Get moon position and parallax at 0h, 12h and 24h
	    for (k = 0; k < 3; k++) {
	      double[] sky = moonset_moon(jd); // Called at intervals of 0.5 day
	      mp[k][0] = sky[0];
	      mp[k][1] = sky[1];
	      mp[k][2] = sky[2];
	      jd = jd + 0.5;
	    }
	    
	    if (mp[1][0] <= mp[0][0]) mp[1][0] = mp[1][0] + 2*Math.PI;  // Ensure RA values always increase
	    if (mp[2][0] <= mp[1][0]) mp[2][0] = mp[2][0] + 2*Math.PI;
	    RAn = new double[3];
	    Dec = new double[3];
	    VHz = new double[3];
	    RAn[0] = mp[0][0]; // RA and declination at first midnight
	    Dec[0] = mp[0][1];
	    // ph = (k+1)/24 is the end of hour k as a fraction of the 0h to 24h sample span, so k = 0
	    // uses ph = 1/24.
	    for (k=0; k<24; k++) {
	        double ph = (k + 1) / 24.0;  // time in fraction of a day
	        RAn[2] = interpolate(mp[0][0], mp[1][0], mp[2][0], ph); // RA at time ph
	        Dec[2] = interpolate(mp[0][1], mp[1][1], mp[2][1], ph); // Dec a time ph
	        VHz[2] = test_moon(k,zone, t0, lat, mp[1][2]);      // Moon's altitude ph hours
	        RAn[0] = RAn[2];     // end of this hour becomes start of the next
	        Dec[0] = Dec[2];
	        VHz[0] = VHz[2];
	    }
    	
	    double [][] result = {rise, set};
		return result;
	}
    
}
