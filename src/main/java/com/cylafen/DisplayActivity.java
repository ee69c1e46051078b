/*
 * Runs a 1090 MHz ADS-B display: it configures an RTL-SDR IQ source through an external driver
 * app, starts a Scheduler that decodes aircraft, and redraws a DrawView once per second. A
 * background thread posts one message per second; the handler copies the scheduler's aircraft,
 * keeps only those with a full position, and passes them to DrawView. It also passes the GPS,
 * network and server state and the aerodrome text. GPS fixes arrive through a LocationListener and
 * network state through a broadcast receiver, and both write fields that the handler reads. When a
 * fresh fix and a network are present, the handler posts the own position to a server on a new
 * thread, and once every 11 ticks it fetches aerodrome text from that server. Lifecycle order
 * matters: onCreate builds the view, preferences, arrays and tick thread; onStart starts GPS, the
 * wake lock and the analyzer; onStop undoes this and saves the last position; onDestroy stops the
 * ticks and the source.
 */
package com.cylafen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * The source calls back into this activity through onIQSourceReady and onIQSourceError once
 * source.open(this, this) in openSource has been called.
 */
public class DisplayActivity extends Activity implements IQSourceInterface.Callback {

    static final private String LOGTAG = "DisplayActivity";

    /* Installed RTL2832U callback result code if a call has been made to start it */
    static public final int RTL2832U_RESULT_CODE = 1234;

    /**
     * Recordings are written under the external storage root in this directory, one timestamped
     * file per analyzer start.
     */
    static private final String RECORDING_DIR = "RFAnalyzer";            //Directory used for recording

    static public final int BUFF_SIZE = 24064;
    /**
     * Fixed capacity of both aircraft arrays; both are filled with empty objects in onCreate
     * before the first tick.
     */
    static public final int MAX_AVION_DETECTED = 30;     //maximal avion détecté
    /**
     * Horizontal and vertical thresholds passed to DrawView; the values 300 and 200 set in
     * onCreate are replaced by the parsed separation preferences in
     * initializeApplicationConstants.
     */
    static private long valSeuilDistance;
    static private long valSeuilDeltaZ;
    static private String affichageDirectionAvion;
    static private String affichageIdentAvion;
    static private boolean optionDirectionAvion;
    static private boolean optionIdentAvion;
    static private String seuilDistance;
    static private String seuilDeltaZ;

    /**
     * Tuning values are written in createSource and startAnalyzer, then read back from the source
     * after being applied.
     */
    static private long frequency;
    static private int sampleRate;
    static private int gain;
    static private boolean autoGainMode;
    static private boolean manuelGainMode;
    static private TextView text;
    static private TextView texteView;

    /**
     * Own-ship fix written by ChangementPosition.onLocationChanged and read by the handler for the
     * HTTP requests; onStop saves latitude and longitude as the last known position.
     */
    static private double altavion;
    static private double latavion = 0.0;
    static private double lonavion = 0.0;
    static private float speedavion;
    static private float bearingavion;
    /**
     * True only during a tick whose GPS time differs from the previous tick's; it also decides
     * whether onStop saves the position.
     */
    static private boolean statusPositionGPS;
    /**
     * Set by mConnReceiver; onCreate and onStart reset it to false, so it stays false until a
     * connectivity broadcast arrives after onResume registers the receiver.
     */
    private boolean dispoReseau;                                          //L'état du réseau
    static private Location positionGPS;
    /**
     * Written by both HTTP threads: true on a 200 reply, false on any other status or exception;
     * shown by DrawView each tick.
     */
    static private boolean dispoServeur = false;                     //L'état du serveur
    static private String identAvion = "";
    /**
     * GPS times in whole seconds; the handler treats a fix as new only when newGpsTime differs
     * from oldGpsTime.
     */
    static private long oldGpsTime = 0L;
    static private long newGpsTime = 0L;
    static private String ligneLue = null;
    /**
     * Handoff from the aerodrome GET thread to the handler: the thread stores the text and then
     * sets the flag, and the handler passes the text on and clears the flag.
     */
    static private String ligneLueAD = null;
    static private boolean etatLectureAD = false;
    private DrawView drawView;                                 //DrawView
    private LocationManager sysLocalisation = null;
    private Thread myThread = null;
    /**
     * Registered for GPS updates in onStart and removed in onStop.
     */
    private ChangementPosition changements = new ChangementPosition();  //Gestion des changements de position
    PowerManager.WakeLock wakeLock;
    /************ paramètre du SDR source */
    int START_REQ_CODE = 1;
    /**
     * Created lazily by createSource; closed on a source error or in onDestroy.
     */
    private IQSourceInterface source = null;
    /**
     * True from startAnalyzer until stopAnalyzer; onIQSourceReady restarts the analyzer only while
     * it is set.
     */
    private boolean running = false;
    private Bundle savedInstanceState = null;
    /**
     * A new Scheduler is built for each start with an open source, because a stopped thread cannot
     * be started again.
     */
    private Scheduler scheduler = null;
    private File recordingFile = null;
    /**
     * When true, startAnalyzer also records raw samples to a timestamped file.
     */
    private boolean recordingStatus = false;
    /**
     * avionDetected slots are replaced each tick by the scheduler's objects; avionADSBlocalised
     * keeps its own objects, whose fields are overwritten, and only the first nbAvionADSBlocalised
     * entries are current.
     */
    private aircraft[] avionDetected = new aircraft[MAX_AVION_DETECTED];
    private avionADSB[] avionADSBlocalised = new avionADSB[MAX_AVION_DETECTED];
    private static int CODE_RETOUR = 1;
    /**
     * Tick counter that runs from 0 to 10; the aerodrome list is requested only on ticks where it
     * is 0.
     */
    static private int compteur = 0;
    /**
     * Mirrors of the default SharedPreferences, loaded in onCreate and reloaded by
     * PreferenceChangeListener; the initial values are the fallbacks if loading fails.
     */
    private static Boolean param_UseLastKnowPosition = false;
    private static Boolean param_ProjectPosition = true;
    private static Boolean param_CollisionAlarmEnabled = true;
    private static Boolean param_DisplayADEnabled = true;
    private static String param_HorizontalSeparation = "200";
    private static String param_VerticalSeparation = "200";
    private static String param_LastLatitudeKnowPosition;
    private static String param_LastLongitudeKnowPosition;
    private static String param_ServerAddress = "203.0.113.10";
    private static double lastLatitudeKnowPosition;
    private static double lastLongitudeKnowPosition;
    static private String texte_affiche = "";
    static private String texte_suite = "";
    private PreferenceChangeListener mPreferenceListener;
    static private int nbAvionDetected = 0;
    static private int nbAvionADSBlocalised = 0;
    static private int status_RTL2832U = 0;        //status for  RTL2832U: 0: not initialized

    //1: RTL2832U ok
    //2: Permission denied
    //3: Root required
    //4: No USB device
    //5: Replug
    //6: Unknown error

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The screen-bright wake lock is acquired both in onStart and in onResume, and released in
        // onStop and onPause; being reference counted, it is fully released only after both
        // releases.
        final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "My Tag");
        sysLocalisation = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Static fields outlive a recreated activity within the same process, so the shared state
        // is reset here.
        oldGpsTime = 0;
        ligneLue = null;
        ligneLueAD = null;
        dispoReseau = false;
        etatLectureAD = false;
        statusPositionGPS = false;
        compteur = 0;
        // drawView must exist before initializeApplicationConstants, which calls
        // drawView.setParam.
        drawView = new DrawView(this);
        drawView.setBackgroundColor(Color.BLACK);
        drawView.setSoundEffectsEnabled(true);
        setContentView(drawView);

        valSeuilDistance = 300;
        valSeuilDeltaZ = 200;

        optionDirectionAvion = true;
        optionIdentAvion = true;
        seuilDistance = null;


        //params init
        //Initialisation of the Application Shared Preferences ....
        param_UseLastKnowPosition = false;
        // Defaults stay in force if reading the preferences throws.
        param_ProjectPosition = true;
        param_CollisionAlarmEnabled = true;
        param_DisplayADEnabled = true;
        param_HorizontalSeparation = "200";
        param_VerticalSeparation = "200";
        param_LastLatitudeKnowPosition = "unknown";
        param_LastLongitudeKnowPosition = "unknown";
        // Also catches a NumberFormatException from initializeApplicationConstants when a
        // separation preference is not an integer; in that case the parsing stops part way.
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // Kept in a field because SharedPreferences holds its change listeners only weakly.
            mPreferenceListener = new PreferenceChangeListener();
            prefs.registerOnSharedPreferenceChangeListener(mPreferenceListener);
            param_UseLastKnowPosition = prefs.getBoolean("prefUseLastKnownPosition", false);
            param_ProjectPosition = prefs.getBoolean("prefProjectPosition", true);
            param_DisplayADEnabled = prefs.getBoolean("prefDisplayAD", true);
            param_CollisionAlarmEnabled = prefs.getBoolean("prefCollisionAlarmEnabled", true);
            param_HorizontalSeparation = prefs.getString("prefHorizontalDistance", "200");
            param_VerticalSeparation = prefs.getString("prefVerticalDistance", "200");
            param_LastLatitudeKnowPosition = prefs.getString("prefLastLatKnowPosition", "unknown");
            param_LastLongitudeKnowPosition = prefs.getString("prefLastLonKnowPosition", "unknown");
            param_ServerAddress = prefs.getString("prefServerAddress", "203.0.113.10");

            initializeApplicationConstants();

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Prefills both arrays so that findlocalisedAvionADSB can write fields without null
        // checks, and so that ticks before the scheduler exists find valid objects.
        for (int i = 0; i < MAX_AVION_DETECTED; i++) {
            avionDetected[i] = new aircraft();
            avionADSBlocalised[i] = new avionADSB();
        }

  /*
    Instantiate a new Thread called myThread.   Thread will run continuously calling handleMessage
  */
        myThread = new Thread(new MyThread());
  /*
    Start the Thread.   run method will be executed.
  */
        myThread.start();

    }

    @Override
    protected void onStart() {
  /*
 * The activity is about to become visible.
 */
        super.onStart();

        // Clearing compteur makes the first tick with a fresh fix and a network request the
        // aerodrome list at once.
        ligneLue = null;
        ligneLueAD = null;
        dispoReseau = false;
        statusPositionGPS = false;
        compteur = 0;

        // A minimum time of 0 and a minimum distance of 0 request every fix the GPS provider
        // produces.
        sysLocalisation.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, changements);

        wakeLock.acquire();
        running = true;
        // On the first start this only creates the source and launches the driver app; the
        // scheduler starts later, when onIQSourceReady calls startAnalyzer again on an open
        // source.
        startAnalyzer();

    }

    @Override
    protected void onStop() {
  /*
      The activity is no longer visible (it is now "stopped")
   */
        super.onStop();
        sysLocalisation.removeUpdates(changements);
        wakeLock.release();             // rend celui pris par onStart (onPause rend celui de onResume)
        stopAnalyzer();

        // Saves the position only if the last tick saw a fresh fix; the commit also fires
        // PreferenceChangeListener, which pushes the new last-known position to DrawView.
        if (statusPositionGPS) {
            try {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("prefLastLatKnowPosition", Double.toString(latavion));
                editor.putString("prefLastLonKnowPosition", Double.toString(lonavion));
                editor.commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /*This method is called just before the activity is about to interact with the user  */
    @Override
    protected void onResume() {
        compteur = 0;

        //enregistre le mConnreceiver qui détecte les variations d'état réseau
        registerReceiver(mConnReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // Second acquire, paired with the release in onPause; receiver registration is likewise
        // paired with the unregister there.
        wakeLock.acquire();
        super.onResume();
    }

    @Override
    protected void onPause() {
        unregisterReceiver(mConnReceiver);
        wakeLock.release();
        super.onPause();
    }

    private void registerReceivers() {
        registerReceiver(mConnReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * The network counts as available while it is still connecting, and as unavailable when there
     * is no active network.
     */
    private BroadcastReceiver mConnReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activenetwork = cm.getActiveNetworkInfo();
            boolean isConnected = activenetwork != null && activenetwork.isConnectedOrConnecting();

            if (isConnected) {
                dispoReseau = true;
            } else {
                dispoReseau = false;
            }


        }
    };

    /**
     * Handles the result of the driver app launched by openSource. The body runs on the UI thread
     * so it can show toasts. RESULT_OK sets status 1; otherwise the exception id extra maps to
     * statuses 2 to 6.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        runOnUiThread(new Runnable() {


            @Override
            public void run() {
                if (requestCode == RTL2832U_RESULT_CODE) {
                    if (resultCode == RESULT_OK) {
                        status_RTL2832U = 1;
                    } else {
                        try {
                            // Missing data or a missing extra gives -1, which goes to default
                            // (status 6). For example, id 2 gives status 4 ("no devices found"),
                            // and an id of 3 also falls to default.
                            switch (data == null ? -1 : data.getIntExtra("marto.rtl_tcp_andro.RtlTcpExceptionId", -1)) {
                                case 0:

                                    status_RTL2832U = 2;
                                    Toast.makeText(DisplayActivity.this, "RTL2832 : permission denied", Toast.LENGTH_LONG).show();
                                    break;
                                case 1:

                                    status_RTL2832U = 3;
                                    Toast.makeText(DisplayActivity.this, "RTL2832 : root required", Toast.LENGTH_LONG).show();
                                    break;
                                case 2:

                                    status_RTL2832U = 4;
                                    Toast.makeText(DisplayActivity.this, "RTL2832 : no devices found", Toast.LENGTH_LONG).show();
                                    break;
                                case 4:

                                    status_RTL2832U = 5;
                                    Toast.makeText(DisplayActivity.this, "RTL2832 : reconnect the device", Toast.LENGTH_LONG).show();
                                    break;
                                default:

                                    status_RTL2832U = 6;
                                    Toast.makeText(DisplayActivity.this, "RTL2832 : unknown exception", Toast.LENGTH_LONG).show();
                                    break;
                            }
                        } catch (Exception e) {

                        }
                    }
                }
            }

        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        myThread.interrupt();           // arrête les messages de mise à jour des vues
        //Close a source when closing the app
        if (source != null && source.isOpen())
            source.close();


        // The driver app was started by openSource, so a second iqsrc intent is sent to it after
        // closing; if the app is absent, this is only logged.
        if (source instanceof RtlsdrSource) {        // le pilote a été lancé par openSource
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("iqsrc://-x"));
                startActivity(intent);
            } catch (android.content.ActivityNotFoundException anfe) {
                Log.e(LOGTAG, "onDestroy: RTL2832U is not installed");
            }

        }
    }


    /**
     * By now the source is open, so startAnalyzer takes its configure-and-start branch instead of
     * opening again.
     */
    @Override
    public void onIQSourceReady(final IQSourceInterface source) {
        if (running)
            startAnalyzer();
    }

    /**
     * Stops the scheduler and closes the source, so that the next startAnalyzer goes through
     * openSource again.
     */
    @Override
    public void onIQSourceError(final IQSourceInterface source, final String message) {
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(DisplayActivity.this, "Error with Source [" + source.getName() + "]: " + message, Toast.LENGTH_LONG).show();
            }
        });
        stopAnalyzer();
        if (this.source != null && this.source.isOpen())
            this.source.close();
    }

    //*****************************************************************************/
    public boolean createSource() {               //IQ Source parameters

        source = new RtlsdrSource("127.0.0.1", 1234);        //default parameters (ip, port)
        frequency = 1090000000;                    //frequency : 1090 MHz
        sampleRate = 2000000;                    //sampleRate 2 Mhz
        ((RtlsdrSource) source).setAutomaticGainControl(true);    //AGC

        source.setFrequency(frequency);
        source.setSampleRate(sampleRate);
        return true;
    }

    /**
     * For an RtlsdrSource, this first launches the driver app for a result. If the app is missing,
     * it shows an install dialog and returns false, and startAnalyzer then reports the error and
     * clears running. Otherwise it opens the source with this activity as context and callback,
     * and readiness arrives later through onIQSourceReady.
     */
    public boolean openSource() {                 //source opening, immediate or by calling RTL2832U thanks to an Intent
        if (source != null) {
            if (source instanceof RtlsdrSource) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("iqsrc://-a 127.0.0.1 -p 1234 -n 1"));
                    startActivityForResult(intent, RTL2832U_RESULT_CODE);
                } catch (android.content.ActivityNotFoundException anfe) {
                    Log.e(LOGTAG, "openSource: RTL2832U is not installed");
                    new AlertDialog.Builder(DisplayActivity.this).setTitle("RTL2832U driver not installed!").setMessage("You shall first install the (free) RTL2832U driver to use RTL-SDR dongles")
                            .setPositiveButton("Install from Google Play", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    Intent marketIntent = new Intent(
                                            Intent.ACTION_VIEW,Uri.parse("market://details?id=marto.rtl_tcp_andro"));
                                    startActivity(marketIntent);
                                }
                            }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            //dismiss the dialog
                        }
                    }).show();
                    return false;
                }
            }
        }
        return source.open(this, this);
    }


    /**
     * Runs in two phases: a call on a closed source only opens it, and a call on an open source
     * configures it and starts a Scheduler. Calling stopAnalyzer first means that a repeated call
     * never leaves two schedulers running.
     */
    public void startAnalyzer() {
        stopAnalyzer();                 //stop the source

        running = true;
        if (source == null) {           //create the source
            if (!createSource())          //Error loading Source
                return;
        }


        if (!source.isOpen()) {      //If the source isn't open
            if (!openSource()) {        //Open the source
                Toast.makeText(this, "RTL2832 Source not available", Toast.LENGTH_LONG).show();
                running = false;
                return;
            }
        } else {

            //Update all source parameters
            frequency = 1090000000;                    //frequency : 1090 MHz
            // The cast assumes an RtlsdrSource, which is the only type createSource builds.
            sampleRate = 2000000;                    //sampleRate 2 Mhz
            manuelGainMode = false;
            ((RtlsdrSource) source).setManualGain(manuelGainMode);
            source.setFrequency(frequency);
            source.setSampleRate(sampleRate);

            // Reading the values back makes the fields hold what the source reports rather than
            // what was requested.
            frequency = source.getFrequency();
            sampleRate = source.getSampleRate();

            scheduler = new Scheduler(source, this);    //Start Scheduler to parse data from Source
            scheduler.start();

            // Window flags must be changed on the UI thread, and this method can run from a source
            // callback.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);    //Keep screen ON
                }
            });

            if (recordingStatus) {           //Start recording if recording is ON
                String extDir = Environment.getExternalStorageDirectory().getAbsolutePath();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US);
                String filename = sdf.format(new Date()) + "_RTL_Sps.iq";
                recordingFile = new File(extDir + "/" + RECORDING_DIR + "/" + filename);

                // mkdir creates only the last directory level and its result is ignored; if the
                // file cannot be opened, the error is logged and the scheduler runs without
                // recording.
                recordingFile.getParentFile().mkdir();   //Create directory if not existing

                try {
                    scheduler.startRecording(new BufferedOutputStream(new FileOutputStream(recordingFile)));


                } catch (FileNotFoundException e) {
                    Log.e(LOGTAG, "startAnalyzer: File not found: " + recordingFile.getAbsolutePath());
                }
            }
        }
    }

    /**
     * Stops any recording before stopping the scheduler. It then joins the scheduler thread,
     * except when called on that thread itself, matched by name, because a thread joining itself
     * would wait forever.
     */
    public void stopAnalyzer() {
        if (scheduler != null) {
            stopRecording();
            scheduler.stopScheduler();
        }

        // Wait for scheduler thread to finish
        if (scheduler != null && !scheduler.getName().equals(Thread.currentThread().getName())) {
            try {
                scheduler.join();
            } catch (InterruptedException e) {
                Log.e(LOGTAG, "stopAnalyzer: Error while stopping Scheduler.");
            }
        }
        // Cleared here; startAnalyzer sets it again right after its own stopAnalyzer call.
        running = false;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);    //Allow screen to turn off
            }
        });

    }

    /**
     * Called only from stopAnalyzer once scheduler is known to be non-null.
     */
    public void stopRecording() {
        if (scheduler.isRecording())
            scheduler.stopRecording();
        if (recordingFile != null) {
            final String filename = recordingFile.getAbsolutePath();                   //Notification at the end of recording
            // Integer division in decimal megabytes: for example 2,500,000 bytes gives 2 MB.
            final long filesize = recordingFile.length() / (1000 * 1000);    //Get filesize
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(DisplayActivity.this, "Recording stopped: " + filename + " (" + filesize + " MB)", Toast.LENGTH_LONG).show();
                }
            });
            // Cleared so that the notice is shown once per recording.
            recordingFile = null;
        }
    }

    /**
     * Compacts the detected aircraft that have all five of latitude, longitude, altitude, speed
     * and track nonzero into avionADSBlocalised. For example, with 3 detected and the second
     * having lat 0, the count becomes 2, holding copies of detected entries 0 and 2. Entries past
     * the count keep old values, so readers must use nbAvionADSBlocalised.
     */
    public void findlocalisedAvionADSB () {

        nbAvionADSBlocalised = 0;

        for (int i = 0; i < nbAvionDetected; i++) {

            if (avionDetected[i].lat != 0 && avionDetected[i].lon != 0 && avionDetected[i].altitude != 0 && avionDetected[i].speed != 0 && avionDetected[i].track != 0) {
                //On sauvegarde les informations reçu
                avionADSBlocalised[nbAvionADSBlocalised].flight = avionDetected[i].flight;
                avionADSBlocalised[nbAvionADSBlocalised].lat = avionDetected[i].lat;
                avionADSBlocalised[nbAvionADSBlocalised].lon = avionDetected[i].lon;
                avionADSBlocalised[nbAvionADSBlocalised].altitude = avionDetected[i].altitude;
                avionADSBlocalised[nbAvionADSBlocalised].speed = avionDetected[i].speed;
                avionADSBlocalised[nbAvionADSBlocalised].track = avionDetected[i].track;
                avionADSBlocalised[nbAvionADSBlocalised].seen = avionDetected[i].seen;
                nbAvionADSBlocalised++;    //on passe au prochain
            }

        }

    }

    /**
     * Parses the separation strings into the thresholds, for example "250" gives 250, and parses
     * the saved position unless it is the "unknown" default. It then pushes all display parameters
     * to DrawView, so drawView must already exist.
     */
    private void initializeApplicationConstants() {
        valSeuilDistance = Integer.valueOf(param_HorizontalSeparation).intValue();
        valSeuilDeltaZ = Integer.valueOf(param_VerticalSeparation).intValue();
        lastLatitudeKnowPosition = 0;
        lastLongitudeKnowPosition = 0;

        if (param_LastLatitudeKnowPosition != "unknown") {
            lastLatitudeKnowPosition = Double.valueOf(param_LastLatitudeKnowPosition).doubleValue();
        }
        if (param_LastLongitudeKnowPosition != "unknown") {
            lastLongitudeKnowPosition = Double.valueOf(param_LastLongitudeKnowPosition).doubleValue();
        }

        //set params to DrawView
        drawView.setParam(valSeuilDistance, valSeuilDeltaZ, param_UseLastKnowPosition, param_DisplayADEnabled, param_ProjectPosition, param_CollisionAlarmEnabled, lastLatitudeKnowPosition, lastLongitudeKnowPosition);

    }

//****************************Handler pour effectuer les mises à jours des vues *************************************/


    private Handler myViewUpdateHandler = new Handler() {
        // The Handler was created during construction on the main thread, so this runs on the UI
        // thread, where DrawView may be updated. Only message 1, posted once per second by
        // MyThread, does any work.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    //*****************Gestion de la position GPS *******************/

                    statusPositionGPS = false;


                    // si l'heure GPS a changé alors on suppose que la position est nouvelle

                    if (newGpsTime != 0) {
                        // For example, a fix stamped 100 s is fresh on the first tick that sees
                        // it; if no newer fix arrives, the next tick still sees 100 s and the flag
                        // stays false.
                        if (newGpsTime != oldGpsTime) {
                            statusPositionGPS = true;
                            oldGpsTime = newGpsTime;
                        }
                    }

                    if (statusPositionGPS) {
                        if (dispoReseau) {
                            if ((statusPositionGPS) && (dispoReseau)) {
                                // The values are copied at this tick so that later fixes cannot
                                // change the posted data while the thread runs.
                                final boolean statPosGps = statusPositionGPS;
                                final boolean dispRes = dispoReseau;
                                final String text_Lat = String.valueOf(latavion);
                                final String text_Lon = String.valueOf(lonavion);
                                final String text_Alt = String.valueOf(altavion);
                                final String text_Vit = String.valueOf(speedavion);
                                final String text_Bear = String.valueOf(bearingavion);
                                final String text_Time = String.valueOf(newGpsTime);

                                // Network I/O cannot run on the main thread, so each fresh fix
                                // with a network starts its own short-lived posting thread,
                                // without waiting for earlier ones.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if ((statPosGps) && (dispRes)) {
                                            try {
                                                HttpClient client = new DefaultHttpClient();
                                                // Posts the fix as form fields under a fixed ident;
                                                // the local identAvion here shadows the static field
                                                // used by the GET request.
                                                final HttpPost requete = new HttpPost("http://" + param_ServerAddress + "/receptionADSB.php");
                                                String identAvion = "X-ADSB";
                                                List<NameValuePair> donnees = new ArrayList<NameValuePair>();
                                                donnees.add(new BasicNameValuePair("identavion", identAvion));
                                                donnees.add(new BasicNameValuePair("latavion", text_Lat));
                                                donnees.add(new BasicNameValuePair("lonavion", text_Lon));
                                                donnees.add(new BasicNameValuePair("altavion", text_Alt));
                                                donnees.add(new BasicNameValuePair("vitavion", text_Vit));
                                                donnees.add(new BasicNameValuePair("bearavion", text_Bear));
                                                donnees.add(new BasicNameValuePair("timeavion", text_Time));

                                                if (identAvion.length() > 0) {
                                                    requete.setEntity(new UrlEncodedFormEntity(donnees, "utf-8"));
                                                    HttpResponse reponse = client.execute(requete); //Une fois l'execution terminée, la réponse du serveur est stockée dans la variable réponse

                                                    //Si le retour est un 200 alors la connexion c'est bien passé...yeahhhh !!!
                                                    if (reponse.getStatusLine().getStatusCode() == 200) {
                                                        dispoServeur = true;
                                                    } else {
                                                        dispoServeur = false;
                                                    }
                                                }


                                            } catch (ClientProtocolException ex) {
                                                dispoServeur = false;
                                                ex.printStackTrace();
                                            } catch (IOException ex) {
                                                dispoServeur = false;
                                                ex.printStackTrace();
                                            }
                                        }
                                    }
                                }).start();
                            }
                        }
                    }

                    // scheduler stays null until an analyzer start finds the source open, so until
                    // then no aircraft are passed on.
                    if (scheduler != null) {

                        nbAvionDetected = scheduler.getNbAviondetected();
                        //on récupère les information avion
                        for (int i = 0; i < nbAvionDetected; i++) {
                            avionDetected[i] = scheduler.getAviondetected(i);

                        }
                        //on recherche les avions localisés pour les suivants
                        findlocalisedAvionADSB();

                        //on passe les infos avion à drawView
                        drawView.setAvionADSB(nbAvionADSBlocalised, avionADSBlocalised);
                    }


                    //Pour la partie connection au serveur
                    //on est connecté au réseau alors on récupère la liste des AD
                    if ((statusPositionGPS) && (dispoReseau) && (compteur == 0)) {
                        new Thread(new Runnable() {
                            @Override


                            public void run() {
                                try {

                                    HttpClient client1 = new DefaultHttpClient();
                                    final HttpGet requete1 = new HttpGet("http://" + param_ServerAddress + "/requestAD.php?identavion=" + identAvion + "&latavion=" + latavion + "&lonavion=" + lonavion);
                                    HttpResponse reponse1 = client1.execute(requete1); //Une fois l'execution terminée, la réponse du serveur est stockée dans la variable réponse

                                    //Si le retour est un 200 alors la connexion c'est bien passé...yeahhhh !!!
                                    if (reponse1.getStatusLine().getStatusCode() == 200) {
                                        dispoServeur = true;
                                        Scanner lecture_reponse = new Scanner(reponse1.getEntity().getContent());
                                        StringBuilder page = new StringBuilder();

                                        while (lecture_reponse.hasNextLine()) {
                                            page.append(lecture_reponse.nextLine() + '\n');
                                        }

                                        ligneLueAD = page.toString();
                                        etatLectureAD = true;    //la ligne est rempli

                                    } else {
                                        ligneLueAD = null;
                                        dispoServeur = false;
                                    }


                                } catch (Exception e) {

                                    ligneLueAD = null;
                                    dispoServeur = false;
                                    e.printStackTrace();
                                }
                            }
                        }).start();

                    }
                    // Counts 0 to 10 and wraps, so a fetch is attempted about every 11 s; if the
                    // tick where the count is 0 lacks a fresh fix, the next try comes 11 ticks
                    // later.
                    compteur++;
                    if (compteur > 10)
                        compteur = 0;    //on va rafraichir la liste des AD toutes les 11 secondes

                    // The status flags are pushed on every tick, even without a fix.
                    drawView.setDispoReseau(dispoReseau);
                    drawView.setDispoServeur(dispoServeur);
                    // Each successful fetch reaches DrawView on the first tick after it completes,
                    // and only once.
                    if (etatLectureAD) {

                        drawView.setAerodromes(ligneLueAD);
                        etatLectureAD = false;

                    }

                    //on passe les informations de position gps
                    drawView.setPositionGPS(statusPositionGPS, positionGPS);

                    // Schedules one redraw that uses every value set during this tick.
                    drawView.invalidate();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /***********************************************************************************************/
    /*Classe MyThread qui envoie chaque seconde un message de mise à jour des vues
	 */
    class MyThread implements Runnable {
        /**
         * Posts one update message, then sleeps one second; the loop ends when onDestroy
         * interrupts the thread.
         */
        public void run() {
            while (!Thread.currentThread().isInterrupted()) {
                Message m = new Message();
                m.what = 1;
                myViewUpdateHandler.sendMessage(m);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // sleep clears the interrupt flag when it throws, so the flag is set again
                    // here to make the loop condition end the loop.
                    Thread.currentThread().interrupt(); // on relance l'interruption car elle a été réinitialisée par sleep
                }
            }

        }

    }

    /***********************************************************************************************/
        /*Le listener qui mémorise la dernière position GPS trouvée
	 */


    class ChangementPosition implements LocationListener {

        //dès qu'une nouvelle position gps est trouvée


        public void onLocationChanged(Location location) {
            // Stores the whole fix for DrawView and its parts for the HTTP requests; the time
            // becomes whole seconds, for example 12,345 ms gives 12, so two fixes within the same
            // second look identical to the handler.
            positionGPS = location;
            newGpsTime = (location.getTime() / 1000);
            latavion = location.getLatitude();
            lonavion = location.getLongitude();
            altavion = location.getAltitude();
            speedavion = location.getSpeed();
            bearingavion = location.getBearing();
        }

        public void onGpsStatusChanged(int statutgps) {

        }


        @Override
        public void onProviderDisabled(String fournisseur) {
            // Uses the application context because the toast is not tied to this listener.
            Toast.makeText(getApplicationContext(), "GPS disabled", Toast.LENGTH_LONG).show();


        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }


    }

    class PreferenceChangeListener implements
            SharedPreferences.OnSharedPreferenceChangeListener {
        /**
         * Any changed key, including the position saved by onStop, rereads every setting and
         * reapplies them through initializeApplicationConstants; a non-integer separation string
         * makes that call throw.
         */
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            param_UseLastKnowPosition = prefs.getBoolean("prefUseLastKnownPosition", false);
            param_ProjectPosition = prefs.getBoolean("prefProjectPosition", true);
            param_DisplayADEnabled = prefs.getBoolean("prefDisplayAD", true);
            param_CollisionAlarmEnabled = prefs.getBoolean("prefCollisionAlarmEnabled", true);
            param_HorizontalSeparation = prefs.getString("prefHorizontalDistance", "200");
            param_VerticalSeparation = prefs.getString("prefVerticalDistance", "200");
            param_LastLatitudeKnowPosition = prefs.getString("prefLastLatKnowPosition", "unknown");
            param_LastLongitudeKnowPosition = prefs.getString("prefLastLonKnowPosition", "unknown");
            param_ServerAddress = prefs.getString("prefServerAddress", "203.0.113.10");
            initializeApplicationConstants();
        }

    }

}
