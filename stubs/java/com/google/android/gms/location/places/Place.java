// Stand-in for the place type of a maps places library that no registry here serves: only the
// members the app calls (PlacesSuggestion). A place picked from search results.
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

public interface Place {

    CharSequence getAddress();

    CharSequence getAttributions();

    LatLng getLatLng();

    CharSequence getName();
}
