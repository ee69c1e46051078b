package com.cylafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PiloteTest {

    // Le pilote est lancé par iqsrc://, son code d'erreur devient un toast, onDestroy l'arrête par iqsrc://-x et arrête les mises à jour
    @Test
    public void lePiloteEstLanceEtArrete() throws Exception {
        ActivityController<DisplayActivity> controleur = Robolectric.buildActivity(DisplayActivity.class).setup();
        ShadowActivity activite = shadowOf(controleur.get());
        // The driver is asked through startActivityForResult, so the request is read from the
        // for-result queue, not from getNextStartedActivity.
        ShadowActivity.IntentForResult demande = activite.getNextStartedActivityForResult();
        assertEquals("iqsrc://-a 127.0.0.1 -p 1234 -n 1", demande.intent.getDataString());
        // Hands the activity a cancelled result carrying error id 2; the test expects that id to
        // become the no-devices toast.
        activite.receiveResult(demande.intent, Activity.RESULT_CANCELED, new Intent().putExtra("marto.rtl_tcp_andro.RtlTcpExceptionId", 2));
        // The toast is posted, so the main looper must run before ShadowToast can see it.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.showedToast("RTL2832 : no devices found"));

        controleur.pause().stop().destroy();
        assertEquals("iqsrc://-x", activite.getNextStartedActivity().getDataString());
        // myThread is private, so it is read by reflection; the thread gets up to 3 s to end after
        // destroy.
        Field fil = DisplayActivity.class.getDeclaredField("myThread");
        fil.setAccessible(true);
        ((Thread) fil.get(controleur.get())).join(3000);
        assertFalse(((Thread) fil.get(controleur.get())).isAlive());
    }

    // Sans l'application du pilote, la boîte d'installation s'affiche
    @Test
    public void sansPiloteLaBoiteDInstallationSAffiche() {
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ActivityController<DisplayActivity> controleur = Robolectric.buildActivity(DisplayActivity.class).setup();
        AlertDialog boite = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(boite.isShowing());
        assertEquals("RTL2832U driver not installed!", shadowOf(boite).getTitle());
        assertTrue(ShadowToast.showedToast("RTL2832 Source not available"));
        controleur.pause().stop().destroy();
    }
}
