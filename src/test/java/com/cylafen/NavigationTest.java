/*
 * Drives the two-screen path to the radar with Robolectric: each activity is set up, the root view
 * of its layout is clicked, and the intent that Robolectric recorded instead of launching is
 * checked for its target class.
 */
package com.cylafen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    // Le bouton de la page d'accueil ouvre PageInfo, dont le bouton ouvre le radar
    @Test
    public void lesBoutonsMenentAuRadar() {
        Activity accueil = Robolectric.setupActivity(PageAcceuil.class);
        ((ViewGroup) accueil.findViewById(android.R.id.content)).getChildAt(0).performClick();
        // getNextStartedActivity returns null when nothing was started, so a click that launches
        // nothing fails on the next line with a NullPointerException rather than an assertion.
        Intent versInfo = shadowOf(accueil).getNextStartedActivity();
        assertEquals(PageInfo.class.getName(), versInfo.getComponent().getClassName());

        Activity info = Robolectric.buildActivity(PageInfo.class, versInfo).setup().get();
        ((ViewGroup) info.findViewById(android.R.id.content)).getChildAt(0).performClick();
        assertEquals(DisplayActivity.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
    }
}
