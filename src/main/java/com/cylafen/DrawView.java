/*
 * Draws a heading-up radar display of nearby aircraft and aerodromes around the device's own GPS
 * position, and turns taps on its on-screen buttons into zoom changes or a settings screen.
 * Callers push data in through the setters. setPositionGPS sets own position and heading.
 * setAerodromes and setAvionADSB load lists given by latitude and longitude, which are turned into
 * east and north offsets in kilometres, while setAvion loads offsets given directly. Most of this
 * data sits in static fields, so every instance shares it. onDraw lays itself out on its first
 * call, rotates each offset by own heading, and starts a background thread that predicts conflicts
 * over the next 30 seconds, whose result the warning light shows on the following draw.
 */
package com.cylafen;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.location.Location;
import android.media.AudioManager;
import android.view.MotionEvent;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.Arrays;

/* ===========================================================================
    Classe      : DrawView

    DrawView hérite de la classe View. Elle dessine l'écran radar et
    détecte un onTouch.
   =========================================================================== */

public class DrawView extends View implements View.OnTouchListener  {

	/**
	 * Working coordinates: onDraw overwrites x and y many times while drawing, so they carry
	 * nothing from one draw to the next.
	 */
	private int x;
    private int y;
    
    private int xc;				// centre du cercle
    private int yc;				// centre du cercle    

    /**
     * The three circle radii split the outer radius into thirds. With a width of 1080 they are
     * 180, 360 and 540 pixels, and radius4 (567) only sets the length of the compass spokes.
     */
    private int radius1; 		// rayon du petit cercle
    private int radius2;		// rayon du moyen cercle
    private int radius3;		// rayon du grand cercle
    private int radius4;		// rayon du trés grand cercle
    
    private RectF mRect;

	/**
	 * Captured once on the first draw; because isInit then stays true, a later change of canvas
	 * size does not move the layout.
	 */
	private int width;
	private int height;	

	private Paint paint = new Paint(); 
	private Paint paint2 = new Paint(); 
	
	private Context context;
	/**
	 * Targets given directly as offsets by setAvion. Each call replaces the arrays, and
	 * nbreAvionDetect says how many leading entries are filled.
	 */
	private String[] 		labelAvionDetect; 
	private static double[] dxAvionDetect;
	private static double[] dyAvionDetect;  
	private static double[] dzAvionDetect; 
	private static double[] vitAvionDetect;
	private static double[] bearingAvionDetect; 
	private static int 		nbreAvionDetect;

	/**
	 * Aerodromes from setAerodromes. dxAdDetect and dyAdDetect are kilometres east and north of
	 * own position and are recomputed only when setPositionGPS accepts a new fix.
	 */
	private static String[] labelAdDetect; 
	private static int 		nbreAdDetect = 0; 
	private static double[] dxAdDetect; 
	private static double[] dyAdDetect; 
	private static double[] latAdDetect;
	private static double[] lonAdDetect;
	private static String[] typeAdDetect;
	
	
	/**
	 * ADS-B targets from setAvionADSB. All arrays are reallocated on each call, which lets the
	 * alarm thread detect by array identity that its snapshot has been replaced.
	 */
	private static int 		nbAvionADSB = 0; 
	private int             tailleAD;
	private static double[] dxAvionADSB;
	private static double[] dyAvionADSB;
	private static double[] dzAvionADSB;
	private static double[] vitAvionADSB;
	private static double[] bearingAvionADSB;
	private static int[] 	altAvionADSB;
	private static double[] latAvionADSB;
	private static double[] lonAvionADSB;
	private static long[]   timeAvionADSB;
	private static String[] labelAvionADSB;
	private static boolean[] visibleAvionADSB;
	/**
	 * Scratch degree differences shared by setPositionGPS and setAvionADSB.
	 */
	private static double   dlat;
	private static double   dlon;
	
	// Paramètres GPS de l'avion (et Aérodromes) 
	private static double latitudeAvion; 
	/**
	 * Own state: latitude and longitude in degrees, and altitude in metres as given by Location.
	 * Bearing is in degrees and speed in metres per second.
	 */
	private static double longitudeAvion; 
	private static double altitudeAvion; 
	private static double bearingAvion; 
	/**
	 * False when there is no fix or speed is below 0.5 m/s; it decides whether the heading box
	 * shows degrees.
	 */
	private boolean 	  bearingAvionValid;
	private static double vitesseAvion; 
	/**
	 * Earth radius in kilometres, set in the first onDraw. Offsets computed from it are in
	 * kilometres, and any computed before that draw come out as zero.
	 */
	private static double rayonTerrestre;
	/**
	 * Fix times in whole seconds. A fix carrying the same second as the previous one is not
	 * accepted.
	 */
	private long newGpsTime;
	private long oldGpsTime;
	private double lastLatitudeKnowPosition;
	private double lastLongitudeKnowPosition;
	
	// Echelle de la vue 
	private double echelle; 
	/**
	 * distanceMaxDetect is the outer-circle radius in kilometres, and echelle = width / (2 ×
	 * distanceMaxDetect) converts kilometres to pixels.
	 */
	private double distanceMaxDetect;
	
	// options 
	private long valSeuilDistance;
	/**
	 * Both thresholds are compared in metres by the alarm thread: the first against predicted
	 * horizontal separation, the second against the absolute altitude difference.
	 */
	private long valSeuilDeltaZ;
	private boolean modeTest;
	/**
	 * Stays false until the first onDraw has measured the canvas and set the layout.
	 */
	private boolean isInit = false; 
	
	private boolean optionUseLastKnowPosition = false;
	private boolean optionAffichageAD = false;
	private boolean optionProjectPosition = true;
	private boolean optionCollisionAlarmEnabled = true;
	
	/**
	 * statusPositionGPS is 1 only after setPositionGPS accepted a fix with a new timestamp. The
	 * other two are 0/1 flags for the network and server lights.
	 */
	private int statusPositionGPS=0;
	private int reseauDisponible=0;
	private int serveurDisponible=0;
	/**
	 * alarmDetect is written by the alarm thread and read, then cleared, by onDraw. alarmAvionId
	 * holds one flag per ADS-B index (non-zero means conflict).
	 */
	private static boolean alarmDetect = false; 
	private static int[] alarmAvionId;
	
	/**
	 * Both flip on every draw to make the GPS light and the warning light blink.
	 */
	private boolean gps_allume;
	private boolean statusWarning = false;

	private String text_Lat = "Latitude  : ";
	private String text_Lon = "Longitude : ";
	private String text_Time = "Tps UTC : ";
	private String text_info;
	private String text_ligneLue="";
	private String text_etiquette = "";
	private String text_dispoReseau = "reseau non défini";
	
	private Location PositionGpsAvion = null; 
	private Paint labelPaint;
	
	private boolean optionAffichageDirectionAvion=true;
	private boolean optionAffichageIdentAvion=true;
	
	//sound
	private AudioManager mAudioManager;
	
	/**
	 * Half the side of a target square in pixels, scaled to screen width.
	 */
	private int tailleCible;

	// sommets du triangle de cap
	private Point p1;
	private Point p2;
	private Point p3;

    /**
     * Hit boxes of the minus, plus and config buttons. onDraw writes them and onTouch reads them,
     * and until the first draw they are all zero.
     */
    private int xtm1, ytm1, xtm2, ytm2;
    private int xtp1, ytp1, xtp2, ytp2;
    private int xtc1, ytc1, xtc2, ytc2;

    
    private static int CODE_RETOUR = 1;
    
	/**
	 * Registers itself as its own touch listener so that onTouch receives the taps on the drawn
	 * buttons.
	 */
	public DrawView(Context context) {
        super(context);
        
        this.context = context;
        
        this.setOnTouchListener(this);

    }

    // override onDraw
    @Override
    public void onDraw(Canvas canvas) {
    	
    	// Drawing order matters: compass background first, then aerodromes and targets, then the
    	// heading marker and the bitmaps of the top and bottom bars over everything.
    	int x1,y1,x2,y2;
    	double alpha;
    	double dx, dy;
    	double beta;
    	
    	// One-time layout: everything derived from the canvas size is fixed here.
    	if(isInit==false) {

    		// params 
    		statusPositionGPS = 0; 
    		// At least 50 entries so the alarm thread can index it. This replaces any array
    		// ajusterAlarmes had built before the first draw.
    		alarmAvionId = new int[Math.max(50, nbAvionADSB)];

    		modeTest=false; 
    	
            width = canvas.getWidth();
            height = canvas.getHeight();
    	
            x = width/2;
            y = height/2;
            xc = width/2;
            yc = height/2;

            // The outer circle's radius equals half the width, so it touches the left and right
            // edges of the screen.
            radius3 = xc;
            radius2 = xc * 2 / 3;
            radius1 = xc * 1 / 3;
            radius4 = (int)(radius3*1.05); 
            
            // init de la position du bouton config 
            float fe = width/24.0F;
            
            // The config button spans 12.5 to 14.6 twenty-fourths of the width, and vertically
            // 18.75 % to 81.25 % of the top bar, which is 9 % of the height.
            xtc1 = (int)(12.5*fe);               // 12,5
            xtc2 = (int)(14.6*fe);               // 14,6
            ytc1 = (int)(height*0.09*0.1875);
            ytc2 = (int)(height*0.09*0.8125);
            
        	// Target size scales with width: 12 px at 540 wide, 24 px at 1080.
        	tailleCible = (int)((float)12*width/540);
        	tailleAD = (int)(radius1/(float)5);
        
        	PositionGpsAvion = null; 
        	oldGpsTime = 0;
        
        	// Starts at 24 km. For a width of 1080 that gives 22.5 pixels per kilometre.
        	distanceMaxDetect = 24; 
        	echelle = width/(2.0*distanceMaxDetect);
        	isInit = true;
        	nbreAvionDetect = 0;
        	rayonTerrestre  = 6371.0; 
        	bearingAvionValid = false;
        	
        	gps_allume = false;
    	}
    	
    	// fond de la boussole
    	
    	// rayons tous les 10° vert foncé
        paint.setColor(0xFF006600);

    	for (double angle=0.00; angle < 360; angle+=10.00) {
        	
        	// Angles run clockwise from the top: x = r·sin and y = r·cos, and the y is subtracted
        	// on screen. For example, 90° lands at (xc + r, yc), on the right.
        	alpha = Math.toRadians(angle);
        	x = (int)(radius4 * Math.sin(alpha));
        	y = (int)(radius4 * Math.cos(alpha));
         	
    		canvas.drawLine(xc, yc, xc + x, yc - y, paint); 
    		 
		}   	
    	
    	// rayons tous les 30° vert 
    	paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xFF00FF00);

    	for (double angle=0.00; angle < 360; angle+=30.00) {
        	
        	// The brighter 30° spokes are drawn over the dim 10° ones.
        	alpha = Math.toRadians(angle);
        	x = (int)(radius4 * Math.sin(alpha));
        	y = (int)(radius4 * Math.cos(alpha));
         	
    		canvas.drawLine(xc, yc, xc + x, yc - y, paint); 
    		 
		}   	
    	
        // cadran noir 
        paint.setColor(0xFF000000);
        paint.setStyle(Paint.Style.FILL);
        // The black disc is drawn after the spokes, so only their outer 5 % between radius3 and
        // radius4 stays visible as tick marks.
        canvas.drawCircle(xc, yc, radius3, paint);
        
        // cercles verts
        paint.setColor(0xFF00FF00);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(0);
        canvas.drawCircle(xc, yc, radius1, paint);
        canvas.drawCircle(xc, yc, radius2, paint);
        canvas.drawCircle(xc, yc, radius3, paint);

        // lignes N-S & E-W vert foncé sur boussole
        paint2.setColor(0xFF006600);
        paint2.setStyle(Paint.Style.STROKE);
        canvas.drawLine(xc, yc - radius3, xc, yc + radius3, paint2); 
        canvas.drawLine(xc - radius3, yc, xc + radius3, yc, paint2);
    
        // petit avion : rouge sans position GPS, vert sinon 
        if (statusPositionGPS==0) paint.setColor(0xFFFF0000);
        else paint.setColor(0xFF00FF00);
        paint.setStyle(Paint.Style.FILL);
        
        // Own aircraft built from three rectangles (wings, fuselage, tail), always pointing up
        // because the display is heading-up.
        mRect = new RectF(  xc-radius1/2,yc-3,xc+radius1/2,yc+3);
        canvas.drawRect(mRect, paint);
        mRect = new RectF(  xc-3,yc-radius1/3,xc+3,yc+radius1/2);
        canvas.drawRect(mRect, paint);
        mRect = new RectF(  xc-radius1/4,yc-6+radius1/2,xc+radius1/4,yc+radius1/2);
        canvas.drawRect(mRect, paint);
        
        labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        
        // Debug overlay of the thresholds, the display options and the last summary line written
        // by setAvion.
        if (modeTest ==true) {
        	labelPaint.setTextSize(30);
            labelPaint.setColor(0xFFFFFFFF);
            labelPaint.setTextAlign(Paint.Align.LEFT);

            text_info = "val seuil distance ="+String.valueOf(valSeuilDistance); 
            canvas.drawText(text_info,5,150,labelPaint);
            text_info = "val seuil Delta Z ="+String.valueOf(valSeuilDeltaZ); 
            canvas.drawText(text_info,5,190,labelPaint);
    	
            text_info = "Opt Aff Dir Avion = faux";
            if (optionAffichageDirectionAvion==true) text_info = "Opt Aff Dir Avion = vrai";
            canvas.drawText(text_info,5,230,labelPaint);

            text_info = "Opt Aff Ident Avion = faux";
            if (optionAffichageIdentAvion==true) text_info = "Opt Aff Ident Avion = vrai";
            canvas.drawText(text_info,5,270,labelPaint);

            canvas.drawText(text_ligneLue,5,310,labelPaint);
            
        }
        
        // liste des aérodromes tracés

        alpha = Math.toRadians(360.00-bearingAvion);
    	
    	// Aerodromes need a live fix, not the last known position, since their offsets are
    	// recomputed only when setPositionGPS accepts a fix.
    	if (statusPositionGPS==1 && optionAffichageAD==true) { 
        	for(int i=0;i < nbreAdDetect; i++) { 
        		dx = dxAdDetect[i]*Math.cos(alpha) + dyAdDetect[i]*Math.sin(alpha);
        		dy = dyAdDetect[i]*Math.cos(alpha) - dxAdDetect[i]*Math.sin(alpha);
                
        		x = xc +(int)(dx * echelle); 
        		y = yc -(int)(dy * echelle);       
            
        		// The type code picks the look: "M" gives a red double ring, "R" a brown single
        		// ring, and any other code a yellow ring.
        		if (typeAdDetect[i].equals("M")) {
        			paint.setColor(0xFFFF0000);
        			paint.setStyle(Paint.Style.STROKE);
        			paint.setStrokeWidth(2);
        			canvas.drawCircle(x, y, tailleAD, paint);
        			paint.setStrokeWidth(1);
        			canvas.drawCircle(x, y, (int)(tailleAD*0.8), paint);
                            
        			labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        			labelPaint.setTextSize(tailleCible*4/3);
        			labelPaint.setColor(0xFFFF0000);
        			labelPaint.setTextAlign(Paint.Align.LEFT);
        			text_etiquette = String.valueOf(labelAdDetect[i]);
        			canvas.drawText(text_etiquette,x+tailleAD+4,y-tailleAD-4,labelPaint);
        		}
        		else {
        			if (typeAdDetect[i].equals("R")) {
        				paint.setColor(Color.rgb(198, 155, 16));
        				paint.setStyle(Paint.Style.STROKE);
        				paint.setStrokeWidth(2);
        				canvas.drawCircle(x, y, tailleAD, paint);
        			
        				labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        				labelPaint.setTextSize(tailleCible*4/3);
        				labelPaint.setColor(Color.rgb(198, 155, 16));
        				labelPaint.setTextAlign(Paint.Align.LEFT);
        				text_etiquette = String.valueOf(labelAdDetect[i]);
        				canvas.drawText(text_etiquette,x+tailleAD+4,y-tailleAD-4,labelPaint);	
        			}
        			else {
        				paint.setColor(0xFFFFFF00);
        				paint.setStyle(Paint.Style.STROKE);
        				paint.setStrokeWidth(2);
        				canvas.drawCircle(x, y, tailleAD, paint);
        			
        				labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        				labelPaint.setTextSize(tailleCible*4/3);
        				labelPaint.setColor(0xFFFFFF00);
        				labelPaint.setTextAlign(Paint.Align.LEFT);
        				text_etiquette = String.valueOf(labelAdDetect[i]);
        				canvas.drawText(text_etiquette,x+tailleAD+4,y-tailleAD-4,labelPaint);	
        			}
        		}

        	}
    	}	

        // liste des avions détectés tracés

    	for(int i=0;i < nbreAvionDetect; i++) { 
        	// Same rotation as the aerodromes, followed by the kilometre-to-pixel scale. Screen y
        	// is subtracted because it grows downward.
        	dx = dxAvionDetect[i]*Math.cos(alpha) + dyAvionDetect[i]*Math.sin(alpha);
        	dy = dyAvionDetect[i]*Math.cos(alpha) - dxAvionDetect[i]*Math.sin(alpha);
             
        	x = xc +(int)(dx * echelle);
        	y = yc - (int)(dy * echelle);

        	// Relative track: a target flying the same way as own aircraft gets beta = 0, and its
        	// direction line points straight up.
        	beta = Math.toRadians(bearingAvionDetect[i]-bearingAvion);
        
        	// affichage de la direction de l'avion 
    		x1 = (int)(tailleCible*4*Math.sin(beta));           
        	y1 = (int)(tailleCible*4*Math.cos(beta));      
             
    		paint.setColor(0xFFFFFF00);
    		paint.setStyle(Paint.Style.STROKE);
    		paint.setStrokeWidth(0);
    		if (optionAffichageDirectionAvion==true) canvas.drawLine(x, y,x+x1,y-y1,paint);
    		
    		paint.setColor(0xFF00FF00);		// alarmAvionId est indexé par les avions ADSB : aucune alarme calculée pour les avions détectés
 
    		paint.setStyle(Paint.Style.FILL);
        
    		// The square is 2 × tailleCible wide, filled first and then outlined in white with a
    		// second pass.
    		mRect = new RectF(x - tailleCible,y- tailleCible,x+tailleCible,y+tailleCible); 
    		canvas.drawRect(mRect, paint);
        
    		paint.setColor(0xFFFFFFFF);
    		paint.setStyle(Paint.Style.STROKE);
    		paint.setStrokeWidth(2);
    		mRect = new RectF(x - tailleCible,y- tailleCible,x+tailleCible,y+tailleCible); 
    		canvas.drawRect(mRect, paint);
            
    		labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    		labelPaint.setTextSize(tailleCible*4/3);
    		labelPaint.setColor(0xFFFFFFFF);
    		labelPaint.setTextAlign(Paint.Align.LEFT);
    		text_etiquette = String.valueOf(labelAvionDetect[i]);
    		// The identifier goes above and to the right of the square, and the altitude
    		// difference below it.
    		if (optionAffichageIdentAvion==true) canvas.drawText(text_etiquette,x+tailleCible+5,y-tailleCible-5,labelPaint);

    		// Metres to feet, truncated toward zero. For example, dz = -152.4 m gives "-500 ft",
    		// and dz = 0 gives "+0 ft".
    		int dzAvion=(int)(dzAvionDetect[i]*3.2809);
        	text_etiquette = String.valueOf(dzAvion) + " ft" ;
        	if (dzAvion >=0) text_etiquette="+"+text_etiquette;
        	canvas.drawText(text_etiquette,x+tailleCible+5,y+tailleCible+8,labelPaint);
        } 

        // liste des ADSB tracés
    	 
    	if (statusPositionGPS==1 || optionUseLastKnowPosition==true) { 

    		// ADS-B targets are shown with a live fix or with the last-known-position option. The
    		// visible flags set in setAvionADSB hide positions older than 40 s.
    		for(int i=0;i < nbAvionADSB; i++) { 
    			if (visibleAvionADSB[i]==true) {
    				dx = dxAvionADSB[i]*Math.cos(alpha) + dyAvionADSB[i]*Math.sin(alpha);
    				dy = dyAvionADSB[i]*Math.cos(alpha) - dxAvionADSB[i]*Math.sin(alpha);
    				x = xc +(int)(dx * echelle); 
    				y = yc -(int)(dy * echelle);          
            	
    				beta = Math.toRadians(bearingAvionADSB[i]-bearingAvion);
        
    				// affichage de la direction de l'avion 
    				x1 = (int)(tailleCible*4*Math.sin(beta));           
    				y1 = (int)(tailleCible*4*Math.cos(beta));      
            	
    				paint.setColor(0xFFFFFF00);
    				paint.setStyle(Paint.Style.STROKE);
    				paint.setStrokeWidth(2);
    				if (optionAffichageDirectionAvion==true) canvas.drawLine(x, y,x+x1,y-y1,paint);
    			
            		// Red when the last alarm thread that finished with a current batch flagged
            		// this index.
            		if (alarmAvionId[i] ==0) paint.setColor(0xFF00FF00);
            		else paint.setColor(0xFFFF0000);

            		paint.setStyle(Paint.Style.FILL);
        
            		mRect = new RectF(x - tailleCible,y- tailleCible,x+tailleCible,y+tailleCible); 
            		canvas.drawRect(mRect, paint);
        
            		paint.setColor(0xFFFFFFFF);
            		paint.setStyle(Paint.Style.STROKE);
            		paint.setStrokeWidth(2);
            		mRect = new RectF(x - tailleCible,y- tailleCible,x+tailleCible,y+tailleCible); 
            		canvas.drawRect(mRect, paint);
        
            		labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            		labelPaint.setTextSize(tailleCible*4/3);
            		labelPaint.setColor(0xFFFFFFFF);
            		labelPaint.setTextAlign(Paint.Align.LEFT);
            		text_etiquette = String.valueOf(labelAvionADSB[i]);
            		if (optionAffichageIdentAvion==true) canvas.drawText(text_etiquette,x+tailleCible+5,y-tailleCible-5,labelPaint);

            		int dzAvion=(int)(dzAvionADSB[i]*3.2809);
        	
            		text_etiquette = String.valueOf(dzAvion) + " ft" ;
            		if (dzAvion >=0) text_etiquette="+"+text_etiquette;
            		canvas.drawText(text_etiquette,x+tailleCible+5,y+tailleCible+8,labelPaint);
            	}
    		}
    	}
 
    	// affichage du cap 

    	x=xc;
    	// Centres the heading box in the gap above the disc, since yc - radius3 = (height - width)
    	// / 2. For 1920 × 1080 the gap is 420, giving y = 294.
    	y=(int)((yc - radius3)*0.7); 
    
    	// Half-width is a quarter of xc and half-height is that divided by 2.8. For xc = 540 that
    	// gives 135 and about 48 pixels.
    	dx = xc/4;
    	dy = dx/2.8;
    	int xt;

    	mRect = new RectF(x - (int)dx, y - (int)dy,  x + (int)dx,  y + (int)dy); 
    	paint.setColor(Color.BLACK);
    	paint.setStyle(Paint.Style.FILL);
    	paint.setStrokeWidth(2);
    	canvas.drawRect(mRect,paint);

    	paint.setColor(0xFF00FF00);
    	paint.setStyle(Paint.Style.STROKE);
    	canvas.drawRect(mRect,paint);

    	xt = (int)(1.5*dy);
    	labelPaint.setTextSize(xt);
    	labelPaint.setTextAlign(Paint.Align.CENTER);

    	// Degrees are shown only with a valid bearing and a current fix; otherwise the box shows
    	// "North" in red.
    	if (bearingAvionValid==true && statusPositionGPS!=0) {
    		labelPaint.setColor(0xFFFFFFFF);
    		text_info = String.valueOf((int)bearingAvion)+"°";
    	} 
    	else {
    		labelPaint.setColor(0xFFFF0000);
    		text_info = "North";
    	} 
    	canvas.drawText(text_info, x , y+ (int)(dy / 1.6), labelPaint);
                
    	// Point cap et marqueur
    	
    	paint.setStrokeWidth(2);
        paint.setColor(0xFF006600);

    	paint.setStyle(Paint.Style.FILL_AND_STROKE);
    	paint.setAntiAlias(true);  

    	// The triangle runs from the top of the outer circle up to just under the heading box,
    	// marking the top of the disc as the direction of travel.
    	p1 = new Point(xc,yc-radius3-1); 
    	p2 = new Point(xc-(int)dx/3,y+(int)dy+3); 
    	p3 = new Point(xc+(int)dx/3,y+(int)dy+3);

    	Path path = new Path();
    	path.setFillType(Path.FillType.EVEN_ODD);
    	path.moveTo(p1.x, p1.y);
    	path.lineTo(p2.x, p2.y);
    	path.lineTo(p3.x, p3.y);
    	path.lineTo(p1.x, p1.y);
    	path.close();

    	canvas.drawPath(path, paint);

    	// affichage fond écran base 
    	
    	y=height-(yc + radius3); 
    	y=height-y*2/3;
    	
    	mRect = new RectF(0, y, width, height);
        
        // Picks the bar bitmap by the truncated scale, so 1.5 km matches the case 1 and 0.75 km
        // matches 0. Zoom keeps the value among 48, 24, 12, 6, 3, 1.5 and 0.75.
        if((int)distanceMaxDetect == 48)
        {
            Bitmap mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ecran_basb_48);
        	canvas.drawBitmap (mBitmap, null, mRect, null); 
        }
        if((int)distanceMaxDetect == 24)
        {
            Bitmap mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ecran_basb_24);
        	canvas.drawBitmap (mBitmap, null, mRect, null); 
        }
        if((int)distanceMaxDetect == 12)
        {
            Bitmap mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ecran_basb_12);
        	canvas.drawBitmap (mBitmap, null, mRect, null); 
        }
        if((int)distanceMaxDetect == 6)
        {
            Bitmap mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ecran_basb_6);
        	canvas.drawBitmap (mBitmap, null, mRect, null); 
        }
        if((int)distanceMaxDetect == 3)
        {
            Bitmap mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ecran_basb_3);
        	canvas.drawBitmap (mBitmap, null, mRect, null); 
        }
        if((int)distanceMaxDetect == 1)
        {
            Bitmap mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ecran_basb_1p5);
        	canvas.drawBitmap (mBitmap, null, mRect, null); 
        }
        if((int)distanceMaxDetect == 0)
        {
            Bitmap mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ecran_basb_0p75);
        	canvas.drawBitmap (mBitmap, null, mRect, null); 
        }
        
    	// affichage "-" statique 

    	float fe = width/24.0F;
    	
        // The minus button spans about 2.6 to 5.3 twenty-fourths of the width, and 20 % to 75 % of
        // the bar height. The same bounds are what onTouch tests.
        xtm1 = (int)(2.6*fe);  
        xtm2 = xtm1+(int)(2.7*fe);          // 5,3
        ytm1 = y+(int)((height-y)*0.8/4.0);
        ytm2 = y+(int)((height-y)*3.0/4.0);
        
        mRect = new RectF(xtm1,ytm1,xtm2,ytm2);

        Bitmap mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.image_button_moinsb);
    	canvas.drawBitmap (mBitmap, null, mRect, null); 
    	
     	// affichage "+" statique 

        xtp2 = (int)(21.4*fe);              // 21,4
        // The plus button mirrors the minus button from the right, ending at 21.4 twenty-fourths
        // of the width.
        xtp1 = xtp2-(int)(2.7*fe);          //18,7
        ytp1 = y+(int)((height-y)*0.8/4.0);
        ytp2 = y+(int)((height-y)*3.0/4.0);
        
        mRect = new RectF(xtp1,ytp1,xtp2,ytp2);

        mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.image_button_plusb);
    	canvas.drawBitmap (mBitmap, null, mRect, null);
    
    	// affichage fond écran haut  
    	
    	y=(int)(height*0.09); 
    	// The top bar is 9 % of the screen height, the same band the config button bounds were
    	// computed from in the first-draw setup.
    	mRect = new RectF(0, 0,width, y);

        mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ecran_hautb_xxl);
    	canvas.drawBitmap (mBitmap, null, mRect, null); 
    	
    	// The warning light is inset by 18.75 % of the bar height on the top and left, and is
    	// about 41.66 % of the width wide.
    	y1 = (int)(y*0.1875);
    	x1 = y1;
    	x2 = x1+(int)(0.4166*width);
    	y2 = (int)(y*0.8125);
    	
    	mRect = new RectF(x1,y1,x2,y2);

    	// alarmDetect here is the result of the thread started by the previous draw. While it
    	// stays set, the light alternates between its two bitmaps on each draw.
    	if (alarmDetect==true) {
    		// clignotement du témoin d'alarme
    		if (statusWarning == false) {
    			mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.warning_eteint);
    			statusWarning = true;
    		}

    		else {
        		mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.warning_allume);
        		statusWarning = false;
    		}

    	}
    		
    	else {
    		statusWarning = false;
    		// With no alarm, the unlit bitmap still shows whether collision alarms are turned on.
    		if (optionCollisionAlarmEnabled==true) mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.warning_eteint_on);
            else mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.warning_eteint_off);
    	}
    	canvas.drawBitmap (mBitmap, null, mRect, null);  

        // boutons config 
        
    	mRect = new RectF(xtc1,ytc1,xtc2,ytc2);
    	
        mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.image_button_param);
    	canvas.drawBitmap (mBitmap, null, mRect, null); 

    	// temoins

    	x1 =(int)(16.4*fe);              // 16,4
    	// The GPS light spans 16.4 to 18.4 twenty-fourths of the width, followed by the network
    	// and server lights at the same height.
    	x2 =(int)(18.4*fe);              // 18,4
    	
    	mRect = new RectF(x1,y1,x2,y2);
    	
    	// Without a fix the GPS light blinks, changing on each draw; with a fix it stays green.
    	if (statusPositionGPS==0){ 
    		
    		if(gps_allume == true)
    		{
            	mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.temoins_gps_eteint);
            	gps_allume = false;
    		}
    		else
    		{
    			mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.temoins_gps_allume);
    			gps_allume = true;
    		}
    		
    	}
    	else mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.temoins_gps_vert);

    	canvas.drawBitmap (mBitmap, null, mRect, null);   

    	x1 =(int)(18.8*fe);              // 18,8
    	x2 =(int)(20.8*fe);              // 20,8
    	mRect = new RectF(x1,y1,x2,y2);
    	// Network flag 0 shows the lit warning bitmap, otherwise green.
    	if (reseauDisponible==0) mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.temoins_reseau_allume);
    	else mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.temoins_reseau_vert);

    	canvas.drawBitmap (mBitmap, null, mRect, null);   

    	x1 =(int)(21.3*fe);              // 21,3
    	x2 =(int)(23.3*fe);              // 23,3
    	mRect = new RectF(x1,y1,x2,y2);
    	// Server flag 0 shows the unlit bitmap, otherwise green.
    	if (serveurDisponible==0) mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.temoins_serveur_eteint);
    	else mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.temoins_serveur_vert);

    	canvas.drawBitmap (mBitmap, null, mRect, null);   

    	// Cleared after the warning light has used it, so the thread started below can raise it
    	// again for the next draw.
    	alarmDetect = false; 

    	// calcul d'alarme de collision sur les 30 prochaines secondes
    	if (statusPositionGPS==1 && nbAvionADSB !=0 && optionCollisionAlarmEnabled==true) {
    		// le fil calcule sur le lot d'avions de ce dessin, même si setAvionADSB en donne un autre entre-temps
    		final int nbAvionADSB = DrawView.nbAvionADSB;
    		final double[] dxAvionADSB = DrawView.dxAvionADSB, dyAvionADSB = DrawView.dyAvionADSB, dzAvionADSB = DrawView.dzAvionADSB;
    		final double[] vitAvionADSB = DrawView.vitAvionADSB, bearingAvionADSB = DrawView.bearingAvionADSB;
    		new Thread(new Runnable() {
    			public void run() {
    				
    				double xAvion, yAvion;
    				double distanceFuturDetect, zFuturDetect;
    				
    				double[] vxAvionDetect = new double[nbAvionADSB];
    				double[] vyAvionDetect = new double[nbAvionADSB];
    				
    				double[] xAvionFutur = new double[nbAvionADSB];
    				double[] yAvionFutur = new double[nbAvionADSB];
    				
    				int[] alarmeId = new int[nbAvionADSB];

    				// Own velocity in metres per second, split into east (sin) and north (cos)
    				// from the GPS bearing.
    				double vxAvion = vitesseAvion * Math.sin(Math.toRadians(bearingAvion));
    				double vyAvion = vitesseAvion * Math.cos(Math.toRadians(bearingAvion));
    				
    				for(int k=0; k < nbAvionADSB; k++) { 
    					alarmeId[k] = 0;
                        // ADS-B speed is converted from knots to metres per second with 0.51444.
                        vxAvionDetect[k] = vitAvionADSB[k]*0.51444 * Math.sin(Math.toRadians(bearingAvionADSB[k]));
    					vyAvionDetect[k] = vitAvionADSB[k]*0.51444 * Math.cos(Math.toRadians(bearingAvionADSB[k]));
    				}

    				alarmDetect = false; 
    				
    				// Straight-line prediction, second by second up to 30 s. Own aircraft starts
    				// at the origin and each target at its offset in metres. For example, with own
    				// speed 50 m/s north and a stationary target 1 km ahead, the separation
    				// reaches 0 at t = 20.
    				for(int tps=1;tps<=30; tps+=1) {
    					xAvion = vxAvion * tps;
    					yAvion = vyAvion * tps;
    					
                    	for(int k=0; k < nbAvionADSB; k++) { 
                    		xAvionFutur[k] = 1000*dxAvionADSB[k] + vxAvionDetect[k] * tps;
                    		yAvionFutur[k] = 1000*dyAvionADSB[k] + vyAvionDetect[k] * tps;
                    		
                    		distanceFuturDetect = Math.sqrt((xAvionFutur[k] - xAvion)*(xAvionFutur[k] - xAvion) +(yAvionFutur[k]- yAvion)*(yAvionFutur[k]-yAvion));
                    		
                    		// The altitude difference is taken as it is now and does not change
                    		// over the prediction.
                    		zFuturDetect = Math.abs(dzAvionADSB[k]);	
                    		
                            // Both tests are strict, so a separation exactly equal to a threshold
                            // raises no alarm.
                            if (distanceFuturDetect < valSeuilDistance && zFuturDetect < valSeuilDeltaZ) {
                            	alarmeId[k]=1; 
                            	alarmDetect = true;
                            }
                        }            		
                    }

                	// The check works because setAvionADSB allocates a new dx array on each call,
                	// so an unchanged reference means the same batch.
                	if (dxAvionADSB == DrawView.dxAvionADSB)	// pas d'alarmes d'un lot déjà remplacé
                	for(int k=0; k < nbAvionADSB; k++) { 
                		alarmAvionId[k] = alarmeId[k]; 
                	}
    				
    			}
    		}).start();
    	} 
    }
    
    
    
    /**
     * onDraw reuses x and y as working coordinates, so values set here last only until the next
     * draw.
     */
    public void setXY(int x, int y) {
        this.x = x;
        this.y = y;
    }

    // Taille du tableau des alarmes ajustée au nombre d'avions
    private static void ajusterAlarmes(int nombre) {
    	// The first allocation holds at least 50 flags. Growing copies the old flags so existing
    	// indices keep their state, and the array never shrinks.
    	if (alarmAvionId == null) alarmAvionId = new int[Math.max(50, nombre)];
    	else if (alarmAvionId.length < nombre) alarmAvionId = Arrays.copyOf(alarmAvionId, nombre);
    }

    // Paramètres des options de configuration 
    
    public void setParam(long distance, long deltaZ, boolean optionLastKnowPosition, boolean optionAeroDrome, boolean optionProjection, boolean optionAlarme, double lastLatitudeKnowPosition, double lastLongitudeKnowPosition) {
    	// Thresholds and display options apply from the next draw or the next ADS-B update. The
    	// last known position is stored whatever the GPS state.
    	valSeuilDistance = distance;
    	valSeuilDeltaZ = deltaZ;
    	optionUseLastKnowPosition = optionLastKnowPosition; 
    	optionAffichageAD = optionAeroDrome;
    	optionProjectPosition = optionProjection;
    	optionCollisionAlarmEnabled = optionAlarme;
    	this.lastLatitudeKnowPosition = lastLatitudeKnowPosition;
    	this.lastLongitudeKnowPosition = lastLongitudeKnowPosition;
    	
    	// Without a current fix and with the option on, own position falls back to the last known
    	// one, with zero altitude, heading and speed. The display is then north-up and the heading
    	// box shows "North".
    	if (statusPositionGPS==0 && optionLastKnowPosition==true) {
    		latitudeAvion = lastLatitudeKnowPosition; 
    		longitudeAvion = lastLongitudeKnowPosition; 
    		altitudeAvion = 0; 
    		bearingAvion = 0; 
    		vitesseAvion = 0;
    		bearingAvionValid = false;
    	}
    }

    // Etat du réseau  
    
    public void setDispoReseau(boolean dispoReseau) {

    	// The flag drives the network light; the text is only kept in a field.
    	if (dispoReseau) {
    		text_dispoReseau = "reseau disponible";
            reseauDisponible = 1;
    	}
    	else {
    		text_dispoReseau = "reseau non disponible"; 
    		reseauDisponible = 0; 
    	}
    }
    
    // Etat du serveur  
    
    public void setDispoServeur(boolean dispoServeur) {

    	// The flag drives the server light in onDraw.
    	if (dispoServeur) {
    		serveurDisponible = 1;
    	}
    	else {
    		serveurDisponible = 0; 
    	}
    }
    
    // Avions détectés 
    
    public void setAvion(String ligneLue) {
    	
    	// The count is reset before parsing, so null input or a parse error leaves no detected
    	// targets drawn.
    	nbreAvionDetect = 0;
    	
    	try {

    		if (ligneLue != null) {
    			JSONArray jArray = new JSONArray(ligneLue);
              
    			nbreAvionDetect = jArray.length();
    			// Also grows the alarm array to at least this count.
    			ajusterAlarmes(nbreAvionDetect);
              
    			labelAvionDetect = new String[nbreAvionDetect];
    			dxAvionDetect = new double[nbreAvionDetect];
    			dyAvionDetect = new double[nbreAvionDetect];
    			dzAvionDetect = new double[nbreAvionDetect];
    			vitAvionDetect = new double[nbreAvionDetect];
    			bearingAvionDetect = new double[nbreAvionDetect];
              
    			int nombre = nbreAvionDetect; nbreAvionDetect = 0;	// seuls les avions lus en entier sont comptés
    			for (int i=0; i < nombre; i++) {
    				labelAvionDetect[i] = jArray.getJSONObject(i).getString("ident");
    				// Each number is read as a string and converted with Double.valueOf.
    				dxAvionDetect[i] = Double.valueOf(jArray.getJSONObject(i).getString("deltax"));
    				dyAvionDetect[i] = Double.valueOf(jArray.getJSONObject(i).getString("deltay"));
    				dzAvionDetect[i] = Double.valueOf(jArray.getJSONObject(i).getString("deltaz"));
    				vitAvionDetect[i] = Double.valueOf(jArray.getJSONObject(i).getString("vitesse"));
    				bearingAvionDetect[i] = Double.valueOf(jArray.getJSONObject(i).getString("bearing"));
    				nbreAvionDetect++;
    			}
    			
    			// Summary of the first target, shown only in the debug overlay.
    			if (nbreAvionDetect > 0)
    				text_ligneLue = "avions : " +labelAvionDetect[0] + " Dz = "+String.valueOf(dzAvionDetect[0]); 
    		}

    	} catch (JSONException je) { je.printStackTrace(); }
       	
    }

    
    // Position GPS de l'avion 
    
    public void setPositionGPS(boolean statusGPS, Location newPositionGPS) {
       
    	// Status is cleared on every call, so a call without a usable fix turns the own-aircraft
    	// symbol red and hides ADS-B targets unless the last-known-position option is on.
    	text_Lat = "Latitude  : waiting for position";
    	text_Lon = "Longitude : waiting for position";   
    	statusPositionGPS = 0;         
    	
    	if (statusGPS) {
    		
    		// Time is reduced to whole seconds. A second call within the same second is ignored
    		// and leaves the status at 0.
    		newGpsTime = newPositionGPS.getTime()/1000;
    		
    		
            if (oldGpsTime != newGpsTime) {
            	
            	statusPositionGPS = 1;
        
            	text_Lat = "Latitude  : "+newPositionGPS.getLatitude();
            	text_Lon = "Longitude : "+newPositionGPS.getLongitude();

            	latitudeAvion = newPositionGPS.getLatitude();
            	longitudeAvion = newPositionGPS.getLongitude();
            	altitudeAvion = newPositionGPS.getAltitude();
            	bearingAvion = newPositionGPS.getBearing();
            	vitesseAvion = newPositionGPS.getSpeed();
            	bearingAvionValid=true;
            	// Below 0.5 m/s the GPS bearing is not used, and the display falls back to
            	// north-up.
            	if (vitesseAvion < 0.5) {
            		bearingAvion = 0.0;
            		bearingAvionValid=false;
            	}
        	
            	text_Time = "Tps UTC : "+String.valueOf(newGpsTime);

            	PositionGpsAvion = newPositionGPS;
        	   	oldGpsTime=newGpsTime;
        	
            	// position AD 
        
            	for(int i=0; i < nbreAdDetect; i++) { 
        	
            		dlat = latAdDetect[i]-latitudeAvion;
            		dlon = lonAdDetect[i]-longitudeAvion;
             
            		// Flat-earth offsets in kilometres. For example, a latitude difference of 0.1°
            		// gives 6371 × 0.001745 ≈ 11.1 km north, and longitude is shrunk by
            		// cos(latitude).
            		dxAdDetect[i] = rayonTerrestre * Math.cos(Math.toRadians(latitudeAvion))*Math.toRadians(dlon);
            		dyAdDetect[i] = rayonTerrestre * Math.toRadians(dlat);
            	} 
            } 
    	} 

    }


    // Aérodromes  
    
    public void setAerodromes(String ligneLueAD) {
  	
    	// Null input keeps the previous list. A new list starts with zero offsets, so with a fix
    	// its aerodromes sit on own position until setPositionGPS accepts the next fix.
    	try {

    		if (ligneLueAD != null) {
    			JSONArray jArray = new JSONArray(ligneLueAD);
              
    			nbreAdDetect = jArray.length();
              
    			labelAdDetect = new String[nbreAdDetect];
    			dxAdDetect = new double[nbreAdDetect];
    			dyAdDetect = new double[nbreAdDetect];
    			latAdDetect = new double[nbreAdDetect];
    			lonAdDetect = new double[nbreAdDetect];
    			typeAdDetect = new String[nbreAdDetect];
    		
    			// On a parse error partway through the list, only the aerodromes read before it
    			// are counted.
    			int nombreAD = nbreAdDetect; nbreAdDetect = 0;	// seuls les aérodromes lus en entier sont comptés
    			for (int i=0; i < nombreAD; i++) {
    				labelAdDetect[i] = jArray.getJSONObject(i).getString("identAD");
    				latAdDetect[i] = Double.valueOf(jArray.getJSONObject(i).getString("latAD"));
    				lonAdDetect[i] = Double.valueOf(jArray.getJSONObject(i).getString("lonAD"));
    				typeAdDetect[i] = jArray.getJSONObject(i).getString("typeAD");
    				nbreAdDetect++;
    			}
    		}

    	} catch (JSONException je) { je.printStackTrace(); }
    }

    // Avions ADSB recalculés (delta x,y,z et projection de la position) 
    
    public void setAvionADSB(int nbAvionCheck, avionADSB[] avionChecked){
    
    	// Stockage dans les tableaux 
    	nbAvionADSB = nbAvionCheck; 
    	// The alarm array must cover every ADS-B index before the alarm thread runs.
    	ajusterAlarmes(nbAvionADSB);
    	
    	labelAvionADSB = new String[nbAvionADSB];
    	dxAvionADSB = new double[nbAvionADSB];
    	dyAvionADSB = new double[nbAvionADSB];
    	latAvionADSB = new double[nbAvionADSB];
    	lonAvionADSB = new double[nbAvionADSB];
    	
    	altAvionADSB = new int[nbAvionADSB];
    	dzAvionADSB = new double[nbAvionADSB];
    	
    	vitAvionADSB = new double[nbAvionADSB];
    	
    	bearingAvionADSB = new double[nbAvionADSB];
    	
    	timeAvionADSB = new long[nbAvionADSB];
    	visibleAvionADSB = new boolean[nbAvionADSB];
    	
    	// The array must hold at least nbAvionCheck entries. The label goes through
    	// String.valueOf, so a null flight becomes the text "null".
    	for (int i=0; i < nbAvionADSB; i++) {
           
    		labelAvionADSB[i] = String.valueOf(avionChecked[i].flight);
    		
    		latAvionADSB[i] = avionChecked[i].lat;
    		lonAvionADSB[i] = avionChecked[i].lon;
    		vitAvionADSB[i] = avionChecked[i].speed;
    		bearingAvionADSB[i] = avionChecked[i].track;
    		altAvionADSB[i] = avionChecked[i].altitude;
    		timeAvionADSB[i] = avionChecked[i].seen;	
    			
    	}
        	
    	// Without a fix or the last-known option, offsets stay zero and every visible flag stays
    	// false until a later call.
    	if (statusPositionGPS==1 || optionUseLastKnowPosition==true) { 
    		
    		long tempsCourant = System.currentTimeMillis();

    		for(int i=0; i < nbAvionADSB; i++) { 
        	
    			dlat = latAvionADSB[i]-latitudeAvion;
    			dlon = lonAvionADSB[i]-longitudeAvion;
              
    			dxAvionADSB[i] = rayonTerrestre * Math.cos(Math.toRadians(latitudeAvion))*Math.toRadians(dlon);
    			dyAvionADSB[i] = rayonTerrestre * Math.toRadians(dlat);
    			// ADS-B altitude is converted from feet to metres and own altitude in metres is
    			// subtracted, giving a positive value for targets above.
    			dzAvionADSB[i] = altAvionADSB[i]/3.2808-altitudeAvion;
    			
    			// ancienneté de la position ADSB (s)
    			double deltaTemps = (tempsCourant - timeAvionADSB[i])/1000.00;
    			// seen is used as a timestamp in milliseconds. A position more than 40 s old is
    			// hidden.
    			visibleAvionADSB[i] = true;
    			if (deltaTemps > 40) visibleAvionADSB[i] = false;
    			
                // Positions older than 2 s are moved forward along their track, with 0.0005144
                // converting knots to kilometres per second. For example, 120 kt on track 90° that
                // is 10 s old moves 0.617 km east. A zero speed or a track of exactly 0° skips the
                // projection.
                if (optionProjectPosition==true && visibleAvionADSB[i]==true && deltaTemps > 2.00 && vitAvionADSB[i] !=0 && bearingAvionADSB[i] !=0) {           
                    double deltaX = 0.0005144 * vitAvionADSB[i] * Math.sin(Math.toRadians(bearingAvionADSB[i]))*deltaTemps;
                    double deltaY = 0.0005144 * vitAvionADSB[i] * Math.cos(Math.toRadians(bearingAvionADSB[i]))*deltaTemps;
                    dxAvionADSB[i] = dxAvionADSB[i] + deltaX;
                    dyAvionADSB[i] = dyAvionADSB[i] + deltaY;
                    
                }
                
    		} 
    	} 

    }
    

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// Only the finger lift triggers a button, so one tap acts once.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			
			int xt=(int)event.getX(); 
			int yt=(int)event.getY();
			
			// click sur le "-" => echelle -50 % 
			if (xt>=xtm1 && xt <= xtm2 && yt >= ytm1 && yt <= ytm2) { 
		         
				if(mAudioManager == null)
		            mAudioManager = (AudioManager)getContext().getSystemService(Context.AUDIO_SERVICE);
		        // The click sound is played through the system sound effects; the AudioManager is
		        // looked up on the first tap.
		        mAudioManager.playSoundEffect(AudioManager.FX_KEYPRESS_STANDARD, 1.0f);
		        
				// Zooming in halves the range: 24, 12, 6, 3, 1.5, then 0.75, where it stops
				// because 0.75 is not above 1.
				if(distanceMaxDetect > 1)
				{
					distanceMaxDetect/=2;
	    	
					echelle = this.width/(2.0*distanceMaxDetect);
	    					
				}
				
 				invalidate();				
			}

			else
			
			// click sur le "+" => echelle x2 
			if (xt>=xtp1 && xt <= xtp2 && yt >= ytp1 && yt <= ytp2) { 
			     
				if(mAudioManager == null)
			        mAudioManager = (AudioManager)getContext().getSystemService(Context.AUDIO_SERVICE);
		        mAudioManager.playSoundEffect(AudioManager.FX_KEYPRESS_STANDARD, 1.0f);
			        
				// Zooming out doubles the range up to 48. From 0.75 it goes 1.5, 3, 6, 12, 24, 48.
				if(distanceMaxDetect < 48) 
				{
					distanceMaxDetect*=2;
						
					echelle = this.width/(2.0*distanceMaxDetect);
				}	
			        
				invalidate();	
					
				}
			
			else
			
			// click sur le bouton config 
			if (xt>=xtc1 && xt <= xtc2 && yt >= ytc1 && yt <= ytc2) {
				
			     
				if(mAudioManager == null)
			        mAudioManager = (AudioManager)getContext().getSystemService(Context.AUDIO_SERVICE);
		        mAudioManager.playSoundEffect(AudioManager.FX_KEYPRESS_STANDARD, 1.0f);
				
				// Opens the settings screen using the context passed to the constructor.
				Intent intent = new Intent(context, PrefActivity.class);
				context.startActivity(intent);
			}
		
		}	
		
		// Returning true consumes the down event as well, which Android needs in order to deliver
		// the ACTION_UP that the buttons wait for.
		return true;
	}
	
}
